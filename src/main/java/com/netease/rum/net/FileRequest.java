/*
 * Uploads one local file as a multipart form and, once it is accepted, copies it with
 * Util.copyZipFileToSD and deletes it. exec builds the body from the stored path and name, picking
 * a data_type code from substrings of the file name. It posts the body synchronously through
 * OkHttpProxy and passes the response to handleResponse. handleResponse decides whether the local
 * file is removed and then notifies the NetCallback.
 */
package com.netease.rum.net;

import android.text.TextUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.netease.rum.Const;
import com.netease.rum.plugin.common.CommonDataProxy;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

public class FileRequest {
    /**
     * Both fields are set once by the constructor and used for the upload, the log messages and
     * the callback text.
     */
    private String filePath = null;
    private String fileName = null;

    public FileRequest(String filePath, String fileName) {
        this.filePath = filePath;
        this.fileName = fileName;
    }

    /**
     * Substrings are tested in a fixed order and the first match wins: "jank_01.zip" gets "3",
     * while a name holding both "epi" and "jank" gets "1". A name matching none returns null,
     * which makes createRequest return null too.
     */
    private RequestBody createRequestBody(String project, String app_key, String filePath, String fileName) {
        RequestBody requestBody = null;
        if (fileName.contains("epi")) {
            requestBody = createRequestBody(project, app_key, filePath, fileName, "1");
        } else if (fileName.contains("common")) {
            requestBody = createRequestBody(project, app_key, filePath, fileName,"0");
        } else if (fileName.contains("ftime")) {
            requestBody = createRequestBody(project, app_key, filePath, fileName, "2");
        } else if (fileName.contains("jank")) {
            requestBody = createRequestBody(project, app_key, filePath, fileName,"3");
        } else if (fileName.contains("context")) {
            requestBody = createRequestBody(project, app_key, filePath, fileName, "4");
        } else if (fileName.contains("unexpected_crash")) {
            requestBody = createRequestBody(project, app_key, filePath, fileName, "5");
        }

        return requestBody;
    }

    /**
     * The file part is sent under the name fileName, but its bytes come from filePath, so the two
     * need not match.
     */
    private RequestBody createRequestBody(String project, String app_key, String filePath, String fileName, String dataType) {
        RequestBody requestBody = null;

        requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("project", project)//可以看做是form表单里面写入的值
                .addFormDataPart("app_key", app_key)//同上
                .addFormDataPart("data_type", dataType)//同上
                .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("multipart/form-data"), new File(filePath)))// 第一个参数是字段名、第二个参数是文件名、第三是文件
                .build();
        return requestBody;
    }

    /**
     * exec passes the fields as these arguments, so the logged values and the checked values
     * agree.
     */
    private RequestBody createRequestBody(String filePath, String fileName) {
        LogUtil.i("RUM", "FileRequest [createRequestBody] filePath = " + this.filePath + ", fileName=" + this.fileName);
        RequestBody requestBody = null;

        // A null or empty path or name leaves the body null, so exec passes a null request on.
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(fileName)) {
            LogUtil.i("RUM", "FileRequest [createRequestBody] param error");
        } else {
            String project = CommonDataProxy.getInstance().getCommonData().getStringKey("project");
            String app_key = CommonDataProxy.getInstance().getCommonData().getStringKey("app_key");
            LogUtil.i("RUM", "FileRequest [createRequestBody] project = " + project + ", appKey=" + app_key);

            requestBody = createRequestBody(project, app_key, filePath, fileName);
        }

        return requestBody;
    }

    private Request createRequest(String url, RequestBody requestBody) {
        Request request = null;

        // A null request given to OkHttpProxy.execute fails inside its try block, comes back as a
        // null response and is reported as REQUEST_CODE_ERROR.
        if (null == requestBody) {
            LogUtil.i("RUM", "FileRequest [createRequest] param error");
        } else {
            request = new Request.Builder()
                    .header("Authorization", "Client-ID " + UUID.randomUUID())
                    .url(url)
                    .post(requestBody)
                    .build();
        }

        return request;
    }

    public void exec(String url, NetCallback callback) {
        RequestBody requestBody = createRequestBody(filePath, fileName);
        Request request = createRequest(url, requestBody);
        Response response = OkHttpProxy.getInstance().execute(request);

        handleResponse(response, callback);
    }

    /**
     * The callback receives the status code and a text naming the file, never the server body; for
     * a null response the code is Const.Net.REQUEST_CODE_ERROR.
     */
    public void handleResponse(Response response, NetCallback callback) {
        LogUtil.i("RUM", "FileRequest [handleResponse] filePath = " + this.filePath + ", fileName=" + this.fileName);

        if (null == response) {
            LogUtil.i("RUM", "FileRequest [handleResponse] filePath = " + this.filePath + ", fileName=" + this.fileName + ", 上传失败");

            if (callback != null) {
                callback.onNetCallback(Const.Net.REQUEST_CODE_ERROR, "filePath = " + this.filePath + ", fileName=" + this.fileName);
            }
        } else {
            int code = response.code();
            try {
                if (200 == code) {
                    LogUtil.i("RUM", "FileRequest [onResponseHandle] filePath = " + this.filePath + ", fileName=" + this.fileName + ", 上传成功 code=" + code);
                    // The body is closed without being read, since only the status matters on
                    // success.
                    response.body().close();
                    handleFile();
                } else {
                    String info = response.body().string();
                    LogUtil.i("RUM", "FileRequest [onResponseHandle] filePath = " + this.filePath + ", fileName=" + this.fileName + ", 上传失败 code=" + code + ", response=" + info);

                    // The file is also removed when the error body is JSON with a code of at least
                    // 1100, e.g. {"code":1101}. A code of 1099 or a missing code keeps the file on
                    // disk. A non-JSON body makes the JSONObject constructor throw, which the
                    // catch logs, and the file is kept.
                    JSONObject responseJson = new JSONObject(info);
                    if (responseJson.has("code")) {
                        int error_code = responseJson.optInt("code");
                        if (error_code >= 1100) {
                            handleFile();
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.i("RUM", "FileRequest [onResponseHandle] Exception=" + e.toString());
                e.printStackTrace();
            }

            // This runs after the try, so the callback fires even when reading or parsing the body
            // threw.
            if (callback != null) {
                LogUtil.i("RUM", "FileRequest [handleResponse] onNetCallback  filePath = " + this.filePath + ", fileName=" + this.fileName);
                callback.onNetCallback(code, "filePath = " + this.filePath + ", fileName=" + this.fileName);
            }
        }
    }

    /**
     * The copy is made before deletion, so copyZipFileToSD is given a file that still exists; a
     * missing file is skipped without a log.
     */
    private void handleFile() {
        File file = new File(filePath);
        if (null != file && file.exists()) {
            LogUtil.i("RUM", "FileRequest [handleFile] 已上传成功，本地删除zip包, filePath=" + this.filePath + ", fileName=" + this.fileName);
            Util.copyZipFileToSD(file);
            boolean result = file.delete() ;
            LogUtil.i("RUM", "FileRequest [handleFile] 删除结果 result=" + result);
        }
    }
}
