/*
 * Reports upload results: one call per file, and one call when the whole set finishes.
 */
package com.netease.rum.upload;

public interface UpLoadCallback {

    // 单个文件的上传结果返回
    void onFileUploadResult(int errorCode, String errorString);

    // 全部文件的上传结果返回
    void onAllFileUploadResult(boolean isAllUpload);
}
