// Stands in for the monitoring server (config and upload endpoints) so that tests and the start
// command can run the library end to end against 127.0.0.1.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MonitorServer {

    /** One received upload: the text fields and the file as stored in the receive dir. */
    public static final class Upload {
        public final String project;
        public final String appKey;
        public final String dataType;
        public final String fileName;
        public final File file;

        Upload(String project, String appKey, String dataType, String fileName, File file) {
            this.project = project;
            this.appKey = appKey;
            this.dataType = dataType;
            this.fileName = fileName;
            this.file = file;
        }
    }

    private enum Mode { WITH_DATA, WITHOUT_DATA, STATUS }

    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");

    private final File receiveDir;
    private final List<String> configRequests = new ArrayList<>();
    private final List<Upload> uploads = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;
    private String config = "{}";
    private Mode mode = Mode.WITH_DATA;
    private int status = 200;

    public MonitorServer(File receiveDir) {
        this.receiveDir = receiveDir;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized String configUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/gpm/config";
    }

    public synchronized String uploadUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/gpm/upload";
    }

    public synchronized void setConfig(String json) {
        config = json;
    }

    public synchronized void answerWithData() {
        mode = Mode.WITH_DATA;
    }

    /** Answers 200 {"code":0} without "data", which the client retries. */
    public synchronized void answerWithoutData() {
        mode = Mode.WITHOUT_DATA;
    }

    public synchronized void answerStatus(int status) {
        mode = Mode.STATUS;
        this.status = status;
    }

    public synchronized List<String> configRequests() {
        return new ArrayList<>(configRequests);
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    /** Waits for an upload whose file name contains the text; null on timeout or interrupt. */
    public synchronized Upload awaitUpload(String nameContains, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Upload upload : uploads) {
                if (upload.fileName.contains(nameContains)) {
                    return upload;
                }
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try (exchange) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if ("POST".equals(method) && "/gpm/config".equals(path)) {
                handleConfig(exchange, method, path, body);
            } else if ("POST".equals(method) && "/gpm/upload".equals(path)) {
                handleUpload(exchange, method, path, body);
            } else {
                answer(exchange, method, path, 404, "{\"code\":404}", "");
            }
        }
    }

    private void handleConfig(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
        int code;
        String text;
        synchronized (this) {
            configRequests.add(new String(body, StandardCharsets.UTF_8));
            code = mode == Mode.STATUS ? status : 200;
            text = mode == Mode.WITH_DATA ? "{\"code\":0,\"data\":" + config + "}"
                    : mode == Mode.WITHOUT_DATA ? "{\"code\":0}" : "{\"code\":" + status + "}";
        }
        answer(exchange, method, path, code, text, "");
    }

    private void handleUpload(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        byte[] content = null;
        try {
            Matcher m = BOUNDARY.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            if (!m.find()) {
                throw new IllegalArgumentException("no boundary");
            }
            byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            byte[] nextDelimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            // Each part is: delimiter, CRLF, headers, CRLF CRLF, content, CRLF delimiter.
            while (pos >= 0) {
                pos += delimiter.length;
                if (pos + 2 <= body.length && body[pos] == '-' && body[pos + 1] == '-') {
                    break;
                }
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
                int end = headersEnd < 0 ? -1 : indexOf(body, nextDelimiter, headersEnd + 4);
                if (end < 0) {
                    throw new IllegalArgumentException("unterminated part");
                }
                String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
                Matcher name = NAME.matcher(headers);
                Matcher file = FILENAME.matcher(headers);
                if (!name.find()) {
                    throw new IllegalArgumentException("part without name");
                }
                byte[] value = Arrays.copyOfRange(body, headersEnd + 4, end);
                if ("file".equals(name.group(1)) && file.find()) {
                    fileName = file.group(1);
                    content = value;
                } else {
                    fields.put(name.group(1), new String(value, StandardCharsets.UTF_8));
                }
                pos = end + 2;
            }
            if (fileName == null) {
                throw new IllegalArgumentException("no file part");
            }
        } catch (IllegalArgumentException e) {
            answer(exchange, method, path, 400, "{\"code\":400}", " (" + e.getMessage() + ")");
            return;
        }
        File stored = store(fileName, content);
        Upload upload = new Upload(fields.get("project"), fields.get("app_key"), fields.get("data_type"), fileName, stored);
        synchronized (this) {
            uploads.add(upload);
            notifyAll();
        }
        answer(exchange, method, path, 200, "{\"code\":0}", " project=" + upload.project + " app_key=" + upload.appKey
                + " data_type=" + upload.dataType + " file=" + fileName + " (" + content.length + " bytes)");
    }

    /** Writes the bytes under the file's own name, or with a counter prefix when that name is taken. */
    private synchronized File store(String fileName, byte[] content) throws IOException {
        receiveDir.mkdirs();
        String base = new File(fileName).getName();
        File target = new File(receiveDir, base);
        for (int i = 1; target.exists(); i++) {
            target = new File(receiveDir, i + "_" + base);
        }
        Files.write(target.toPath(), content);
        return target;
    }

    private static void answer(HttpExchange exchange, String method, String path, int code, String text, String info)
            throws IOException {
        System.err.println("[MonitorServer] " + method + " " + path + info + " -> " + code);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
