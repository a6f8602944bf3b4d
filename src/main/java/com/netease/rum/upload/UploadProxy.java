/*
 * Uploads zip files from one directory. init stores the directory and registers the Handler
 * callback with TimeHandler. upload only posts a message; the callback then runs uploadAllZip,
 * which checks the Wi-Fi-only setting and calls uploadAllFileByFilter. That method gets names from
 * filter, which also deletes expired files, and sends each file through uploadSingleFile to
 * Const.URL.UPLOAD_URL. The mCount field, shared across batches, counts per-file responses to
 * detect when a batch is finished. init must run with a non-empty path first; otherwise
 * mUploadFilePath stays null and uploadAllFileByFilter stops with a parameter warning.
 */
package com.netease.rum.upload;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.netease.rum.Const;
import com.netease.rum.Rum;
import com.netease.rum.config.ConfigProxy;
import com.netease.rum.net.FileRequest;
import com.netease.rum.net.NetCallback;
import com.netease.rum.plugin.TimeHandler;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Singleton that uploads zip files from one directory; work is posted to TimeHandler as the
 * handleUploadAllZip message and runs in the callback.
 */
public class UploadProxy {
    private static UploadProxy sRumUploadProxy = null;
    private static final String ZIP_FILE = ".zip";
    private String mUploadFilePath = null;
    /**
     * Counts responses in the current batch and is reset to 0 when a batch starts or completes.
     */
    private int mCount = 0;


    /**
     * Only handleUploadAllZip does work, but true is returned for every message, including ones
     * ignored here.
     */
    Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
           switch (msg.what){
               case Const.HandlerWhat.handleUploadAllZip:
                   uploadAllZip();
                   break;
               default:
                   break;
           }
            return true;
        }
    };

    private UploadProxy() {
    }

    public static UploadProxy getInstance() {
        if (sRumUploadProxy == null) {
            sRumUploadProxy = new UploadProxy();
        }
        return sRumUploadProxy;
    }

    /**
     * An empty or null path is ignored completely: neither the path is stored nor the callback
     * registered.
     */
    public void init(String uploadFilePath) {
        LogUtil.i("RUM", "RumUploadProxy [init] uploadFilePath=" + uploadFilePath);
        if (!TextUtils.isEmpty(uploadFilePath)) {
            mUploadFilePath = uploadFilePath;
            TimeHandler.getInstance().registerCallback(callback);
        }
    }

    /**
     * Returns at once; the work and its result happen later in the handler callback.
     */
    public void upload() {
        TimeHandler.getInstance().sendEmptyMessage(Const.HandlerWhat.handleUploadAllZip);
    }

    public void uploadAllZip() {
        LogUtil.i("RUM", "RumUploadProxy [uploadInner] isEpiWifiOnly=" + ConfigProxy.sConfigData.isEpiWifiOnly()
                + ", isConnectedWifi=" + Util.isConnectedWifi(Rum.sContext));

        // Uploads when Wi-Fi-only is off, or when it is on and Wi-Fi is connected. On mobile data
        // with Wi-Fi-only on, nothing is uploaded or deleted and the files wait for a later call.
        if (!ConfigProxy.sConfigData.isEpiWifiOnly() || Util.isConnectedWifi(Rum.sContext)) {
                // The extra "_android.zip" argument makes filter also require that substring.
                // "a_android.zip" qualifies; "a_ios.zip" ends in ".zip" but is skipped.
                uploadAllFileByFilter(mUploadFilePath, ZIP_FILE, new UpLoadCallback() {
                    @Override
                    public void onAllFileUploadResult(boolean isAllUpload) {
                        LogUtil.i("RUM", "RumUploadProxy [uploadInner] [onUploadResult] 全部文件上传完成");
                    }

                    @Override
                    public void onFileUploadResult(int errorCode, String errorString) {
                        LogUtil.i("RUM", "RumUploadProxy [uploadInner] [onFileUploadResult] 上传结果 code=" + errorCode
                                + ", fileName=" + errorString);
                    }
                }, "_android.zip");
        }
    }


    /**
     * 上传单文件接口
     *
     * @param srcAbsoluteFilePath  待上传文件的绝对路径
     * @param desFileName          待上传文件目标文件名
     * @param singleUploadCallback 上传结果回调
     */
    public void uploadSingleFile(final String srcAbsoluteFilePath, final String desFileName,
                                  final UpLoadCallback singleUploadCallback) {
        LogUtil.i("RUM", "UploadProxy [uploadSingleFile] srcAbsoluteFilePath="
                + srcAbsoluteFilePath + ", desFileName=" + desFileName);
        // If any argument is missing, only a warning is logged and the callback is never called,
        // so a caller waiting for a result gets none.
        if (!TextUtils.isEmpty(srcAbsoluteFilePath) && !TextUtils.isEmpty(desFileName) && singleUploadCallback != null) {
            FileRequest fileRequest = new FileRequest(srcAbsoluteFilePath, desFileName);
            fileRequest.exec(Const.URL.UPLOAD_URL, new NetCallback() {
                @Override
                public void onNetCallback(int respCode, String respString) {
                    LogUtil.i("RUM", "EpiDataProxy [uploadFromFilter] code=" + respCode + ", info="
                            + respString);
                    // The response code and text are passed through unchanged; no code is treated
                    // as success or failure here.
                    singleUploadCallback.onFileUploadResult(respCode, respString);
                }
            });
        } else {
            LogUtil.w("RUM", "UploadProxy [uploadSingleFile] param error");
        }
    }

    /**
     * 上传指定路径下的所有特定类型的文件
     *
     * @param uploadDirPath        待上传文件的夹路径
     * @param fileType             指定的文件类型
     * @param singleUploadCallback 每个文件上传结果回调
     */
    private void uploadAllFileByFilter(final String uploadDirPath, final String fileType,
                                      final UpLoadCallback singleUploadCallback, final String... args) {
        LogUtil.i("RUM", "UploadProxy [uploadFromFilter] uploadDirPath=" + uploadDirPath + ", fileType=" + fileType);
        if (!TextUtils.isEmpty(uploadDirPath) && !TextUtils.isEmpty(fileType) && singleUploadCallback != null) {
            // The full list is built, and any expired files deleted, before the first upload
            // starts.
            final ArrayList<String> list = filter(uploadDirPath, fileType, args);
            mCount = 0;
            if (list != null && list.size() > 0) {
                for (String fileName : list) {
                    // The file is uploaded under its own name as the destination name.
                    uploadSingleFile(uploadDirPath + File.separator + fileName, fileName,
                            new UpLoadCallback() {

                                @Override
                                public void onFileUploadResult(int errorCode, String errorString) {
                                    LogUtil.i("RUM", "EpiDataProxy [onFileUploadResult] code=" + errorCode + ", info=" + errorString
                                            + ", mCount=" + mCount + ", list.size()=" + list.size());
                                    // Every response counts, whether it succeeded or failed, so
                                    // the later isAllUpload is true even when some files failed.
                                    // If fewer responses arrive than there are files, the all-done
                                    // callback never fires.
                                    mCount++;
                                    // For three files, the first and second responses leave mCount
                                    // at 1 and 2. The third reaches 3 == size, resets mCount to 0
                                    // and reports all-done before the last per-file result.
                                    if (mCount == list.size()) {
                                        mCount = 0;
                                        singleUploadCallback.onAllFileUploadResult(true);
                                    }
                                    singleUploadCallback.onFileUploadResult(errorCode, errorString);
                                }

                                @Override
                                public void onAllFileUploadResult(boolean isAllUpload) {

                                }
                            });
                }
            } else {
                LogUtil.i("RUM", "UploadProxy [upload] 没有zip包需要上传");
                // With no matching files, completion is reported at once as true.
                mCount = 0;
                singleUploadCallback.onAllFileUploadResult(true);
            }
        } else {
            LogUtil.w("RUM", "UploadProxy [uploadFromFilter] param error");
        }
    }

    /**
     * 文件过滤器
     *
     * @param uploadFilePath 待过滤的文件夹路径
     * @param fileType       指定的文件类型
     * @param args           过滤参数，可为空
     */
    private ArrayList<String> filter(final String uploadFilePath, final String fileType, final String... args) {
        final ArrayList<String> fileList = new ArrayList<String>();
        if (TextUtils.isEmpty(uploadFilePath) || TextUtils.isEmpty(fileType)) {
            LogUtil.i("RUM", "UploadProxy [filter] param error");
        } else {
            // If the path is not a readable directory, File.list returns null without calling
            // accept, and an empty list comes back.
            File file = new File(uploadFilePath);
            FilenameFilter filenameFilter = new FilenameFilter() { // 过滤掉所有不是zip格式的文件
                @Override
                public boolean accept(File dir, String fileName) {
                    LogUtil.i("RUM", "UploadProxy [filter] fileName = " + fileName);
                    try {
                        File fileFilter = new File(dir.getAbsolutePath() + File.separator + fileName);

                        // Each arg must appear in the name or the file is rejected. Because this
                        // check comes before the expiry check, files not matching the args are
                        // never deleted.
                        if (args != null) {
                            for (String arg : args) {
                                LogUtil.i("RUM", "UploadProxy [filter] arg = " + arg);
                                if (!fileName.contains(arg)) {
                                    return false;
                                }
                            }
                        }
                        if (fileName.endsWith(fileType)) {
                            long lastTime = fileFilter.lastModified();
                            long currentTime = System.currentTimeMillis();
                            // Age in whole days, truncated. A file 7.9 days old gives 7; with an
                            // expire setting of 7 it is kept, while one 8 days old gives 8 and is
                            // deleted.
                            long day = ((currentTime - lastTime) / 1000 / 60 / 60 / 24);
                            LogUtil.i("RUM", "UploadProxy [filter] lastModified = " + lastTime
                                    + ", currentTimeMillis=" + currentTime + ", day=" + day
                                    + ", mExpire=" + ConfigProxy.sConfigData.getExpire());
                            if (day > ConfigProxy.sConfigData.getExpire()) {
                                LogUtil.i("RUM", "UploadProxy [filter] 文件已过期, 不需要上传，删除文件");
                                // The delete result is not checked; the file is dropped from this
                                // batch either way.
                                fileFilter.delete();
                                return false;
                            } else {
                                LogUtil.i("RUM", "UploadProxy [filter] 需要上传");
                                fileList.add(fileName);
                                return true;
                            }
                        }
                        LogUtil.i("RUM", "UploadProxy [filter] 不需要上传");
                        return false;
                    } catch (Exception e) {
                        LogUtil.i("RUM", "UploadProxy [filter] Exception =" + e.toString());
                        e.printStackTrace();
                    }
                    return false;
                }
            };
            // 拿到了zip压缩文件的名字
            file.list(filenameFilter);
            LogUtil.i("RUM", "UploadProxy [filter] need to zip , fileList=" + fileList.toString());
        }
        return fileList;
    }

}
