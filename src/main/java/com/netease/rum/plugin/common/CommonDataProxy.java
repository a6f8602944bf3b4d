/*
 * Drives collection and upload of the common payload through a lazily created singleton that owns
 * a single CommonData. start first removes older common zips and fills the payload from SrcData.
 * It then registers a TimeHandler callback and posts a delayed message that makes that callback
 * call zipAndUpload. zipAndUpload refreshes the payload, writes it to a text file in the upload
 * directory, zips it through ZipProxy and hands the zip to UploadProxy. A non-200 result leads to
 * a delayed retry while mReTryCount is below 10.
 */
package com.netease.rum.plugin.common;

import android.os.Handler;
import android.os.Message;

import com.netease.rum.Const;
import com.netease.rum.Rum;
import com.netease.rum.plugin.TimeHandler;
import com.netease.rum.srcData.SrcData;
import com.netease.rum.upload.UpLoadCallback;
import com.netease.rum.upload.UploadProxy;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;
import com.netease.rum.zip.ZipProxy;

import java.io.File;

public class CommonDataProxy {
    private static final String TAG = "CommonDataProxy";

    private CommonData mCommonData = null;
    /**
     * Counts retries after failed uploads; it rises by one after each retried zipAndUpload.
     */
    private int mReTryCount;

    /**
     * Holds the one instance returned by getInstance.
     */
    private static CommonDataProxy sCommonDataProxy = null;

    private CommonDataProxy(){
        if(mCommonData == null){
            mCommonData = new CommonData();
        }
    }

    /**
     * Creates the instance on the first call and returns the same object on every later call.
     */
    public static CommonDataProxy getInstance(){
        if(sCommonDataProxy == null){
            sCommonDataProxy = new CommonDataProxy();
        }
        return sCommonDataProxy;
    }

    /**
     * Order matters here. Stale common zips are removed before a new one is made, the payload is
     * assembled once, and the upload fires one second later through the handleCommonModule
     * message.
     */
    public void start() {
        deleteLastCommonZip();

        parseCommonData();

        TimeHandler.getInstance().registerCallback(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only handleCommonModule triggers an upload. Returning true marks every message
                // as handled.
                switch (msg.what) {
                    case Const.HandlerWhat.handleCommonModule:
                        LogUtil.i("RUM",TAG+" [start] call [upload]");
                        zipAndUpload();
                        break;
                    default:
                        break;
                }

                return true;
            }
        });

        // This 1000 ms delayed post is what schedules the upload; without it the callback
        // registered above never receives handleCommonModule.
        TimeHandler.getInstance().sendEmptyMessageDelayed(Const.HandlerWhat.handleCommonModule,1000L);
    }

    private void deleteLastCommonZip() {
        LogUtil.i("RUM",TAG + " [deleteLastCommonZip] clear history");
        // The same upload directory is where zipAndUpload writes the text file and where upload
        // looks for the zip.
        File dir = new File(Rum.sUploadDirAbsolutePath);
        // listFiles returns null when the directory does not exist or cannot be read, hence the
        // null check.
        File files[] = dir.listFiles();
        if(files != null){
            try {
                for(File f: files){
                    // Matching is by substring, so any file whose name contains the suffix is
                    // removed, e.g. "123456_common_android.zip".
                    if(f != null && f.getName().contains("_common_android.zip")){
                        LogUtil.i("RUM",TAG + " [deleteLastCommonZip] delete history");
                        f.delete();
                    }

                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Only builds the payload; unlike start, it schedules no upload.
     */
    public void init() {
        parseCommonData();    //基础数据，一开启加载就组装
    }

    /**
     * Passes SrcData's current object and rebuilds; the payload is overwritten in place each time.
     */
    private void parseCommonData() {
        if(mCommonData != null){
            mCommonData.setSrcData(SrcData.getInstance().getSrcDataJson());
            mCommonData.handleCommonDataJson();
        }
    }

    public void zipAndUpload(){
        if(mCommonData == null){
            LogUtil.w("RUM",TAG + " [zipAndUpload] mCommonData is null");
            return;
        }

        // Rebuilding right before sending picks up any change made to SrcData since start.
        parseCommonData();

        String commonInfo = mCommonData.toString();
        LogUtil.i("RUM",TAG +" [upload] commom上传数据 commonInfo="+commonInfo);

        //保存common数据到本地
        Util.str2File(commonInfo,Rum.sUploadDirAbsolutePath,Util.createRandom(6) + "_common_android.txt" ,true);

        //压缩文件并上传
        String commonZipFileName = ZipProxy.getInstance().zipCommonFiles();

        // The zip name returned by ZipProxy serves both as the file path suffix and as the name
        // sent with the upload.
        upload(commonZipFileName);

    }

    private void upload(String zipCommonFileName) {
        // The full path is built as directory + "/" + name, e.g. ".../upload" and "x.zip" give
        // ".../upload/x.zip".
        UploadProxy.getInstance().uploadSingleFile(Rum.sUploadDirAbsolutePath+"/"+zipCommonFileName, zipCommonFileName,new UpLoadCallback(){

            @Override
            public void onFileUploadResult(int status, String fileName) {
                LogUtil.i("RUM",TAG +" [upload] [onFileUploadResult] 上传结果 code="+status+", fileName="+fileName);

                //重试判断
                if(200 != status){
                    // Once the count reaches 10, a failed upload is only logged and not retried.
                    if(mReTryCount < 10){
                        retryUpload();
                    }
                }
            }

            @Override
            public void onAllFileUploadResult(boolean success) {
            }
        });
    }

    /**
     * Blocks the calling thread for 10 seconds, then rebuilds, rezips and resends; the counter is
     * increased only after zipAndUpload returns.
     */
    private void retryUpload(){
        try {
            Thread.sleep(10000L);
            zipAndUpload();
            mReTryCount++;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public CommonData getCommonData() {
        return mCommonData;
    }
}
