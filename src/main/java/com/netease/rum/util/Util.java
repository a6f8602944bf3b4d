/*
 * Static helpers for the RUM module: writing strings to files, reading files back as strings,
 * copying files or whole directories with a size cap, checking for Wi-Fi, and loading device
 * identifiers and a debug configuration. getUniqueData asks ModulesManager for three identifiers
 * and stores them in the static fields of GlobalParams. copyZipFileToSD and readDebugConfig depend
 * on Rum.sContext being set first, because they resolve paths under the app's external files
 * directory. copyZipFileToSD uses copy to duplicate a zip when a marker file exists.
 * readDebugConfig reads its settings with file2Str and passes each key it finds to
 * NativeInterface.
 */
package com.netease.rum.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.rum.GlobalParams;
import com.netease.rum.Rum;
import com.netease.rum.nativeInterface.NativeInterface;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.Random;

import org.json.JSONObject;

public class Util {
	private static final String TAG = "Util";

	/**
	 * Lazily created instance. Every other member is static, so the instance holds no state.
	 */
	private static Util sUtil = null;
	private Util() {

	}
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static Util getInstance() {
		if (sUtil == null) {
			sUtil = new Util();
		}
		return sUtil;
	}

	/**
	 * 保存文件
	 */
	public static boolean str2File(String strings, String fileDirPath , String fileName ) {
		LogUtil.i("RUM", "CUtil [str2File] start");
		boolean result = false;

		if (TextUtils.isEmpty(strings) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(fileDirPath)) {
			LogUtil.i("RUM", "CUtil [str2File] param error");
			return false;
		}
		LogUtil.i("RUM", "CUtil [str2File] start fileDirPath="+fileDirPath+", fileName="+fileName);
		byte[] bytes;
		try {
			bytes = strings.getBytes("UTF-8");
			BufferedOutputStream out = null;
			try {

				File directory = new File(fileDirPath);
				if (directory != null && !directory.exists()){
					// mkdirs also creates missing parent directories, so a nested path works in
					// one call.
					directory.mkdirs();
				}

				if (directory.exists()) {

					File targetFile = new File(directory.getAbsolutePath(), fileName);
					if (!targetFile.exists()) {
						targetFile.delete();
						targetFile.createNewFile();
					}
					if (targetFile.exists()) {
						// A FileOutputStream opened without the append flag truncates the file, so
						// the old content is replaced rather than extended.
						OutputStream os = new FileOutputStream(targetFile);
						out = new BufferedOutputStream(os);
						out.write(bytes);
					} else {
						LogUtil.i("RUM", "CUtil [str2File] file does not exist");
					}
				} else {
					LogUtil.i("RUM", "CUtil [str2File] directory does not exist");
				}
			} finally {
				if (out != null) {
					out.close();
				}
			}
			// This line is reached even when the directory or file could not be created, because
			// those branches only log.
			result = true;
		} catch (Exception e) {
			LogUtil.i("RUM", "CUtil [str2File] Exception=" + e);
			result = false;
		}

		return result;
	}
	
	/**
	 * Appends the string followed by "\r\n" as one line. With overwrite true, an existing file is
	 * deleted first, so the file ends up holding just this line. With overwrite false, the line is
	 * added to the end of the current content.
	 */
	public static boolean str2File(String str, String fileDirPath, String fileName, boolean overwrite) {
		LogUtil.i("RUM", "Util [str2File] start");
		boolean result = true;
		BufferedWriter bw = null;
		
		if (TextUtils.isEmpty(str) || TextUtils.isEmpty(fileName) || TextUtils.isEmpty(fileDirPath)) {
			LogUtil.i("RUM", "Util [str2File] param error");
			return false;
		}
		LogUtil.i("RUM", "Util [str2File] start fileDirPath="+fileDirPath+", fileName="+fileName + ", isNew=" + overwrite);
		
		try {
			File directory = new File(fileDirPath);

			if (directory != null && !directory.exists()){
				directory.mkdirs();
			}
			if (directory.exists()) {
				File targetFile = new File(directory.getAbsolutePath(), fileName);
				if (targetFile.exists() && overwrite) {
					targetFile.delete();
				}
				if (!targetFile.exists()) {
					targetFile.createNewFile();
				}
				if (targetFile.exists()) {
					// Opened in append mode, using the platform default charset instead of the
					// explicit UTF-8 of the other overload.
					bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(targetFile, true)));
					if (bw != null) {
						bw.write(str + "\r\n");
					}
				} else {
					LogUtil.i("RUM", "Util [str2File] file does not exist");
				}
			} else {
				LogUtil.i("RUM", "Util [str2File] directory does not exist");
			}
		}catch (Exception e) {
			LogUtil.i("RUM", "Util [str2File] Exception=" + e);
			result = false;
		}finally {
			if (bw != null) {
				try {
					bw.flush();
					bw.close();
				} catch (IOException e) {
					LogUtil.w("RUM", "Util [str2File] config="+e.toString());
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * 获取文件内容
	 */
	public static String file2Str (String filePath, String fileName){
		InputStream inputStream = null;
		BufferedReader bufferedReader = null;
		if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(filePath)) {
			LogUtil.i("RUM", "Util [file2Str] param error");
			return "";
		}
		File f = new File(filePath, fileName);
		if (f == null || (!f.exists())) {
			LogUtil.i("RUM", "Util [file2Str] file is not exists");
			return "";
		}

		StringBuilder sb = new StringBuilder();

		try {
			inputStream = new FileInputStream(new File(filePath, fileName));
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

			String line;
			while((line = bufferedReader.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.w("RUM", "Util [file2Str] Exception =" + e.toString());
		}finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
				LogUtil.i("RUM", "Util [file2Str] Exception=" + e);
				return null;
			}
		}
		return sb.toString();
	}

	/**
	 * 生成随机数
	 */
	public static int createRandom(int n){
		LogUtil.i("RUM", "Util [createRandom] start");
		LogUtil.i("RUM", "Util [createRandom] n="+n);

		int ret = 0;
		try {
			Random rand = new Random();
			// For n of 10 or more, 10^n is larger than the int range, and intValue clamps it to
			// Integer.MAX_VALUE. A negative n gives a bound of 0, nextInt throws, and the catch
			// below leaves ret at 0.
			ret = rand.nextInt(Double.valueOf(Math.pow(10,n)).intValue());
		}catch (Exception e) {
			LogUtil.i("RUM", "Util [createRandom] Exception="+e.toString());
			e.printStackTrace();
		}
		return ret;
	}

	/** 
	 * 读取文件内容
	 */
	public static int readFile(String fileName, int defaultValue){
		LogUtil.i("RUM", "Util [readFile] start");
		int i = defaultValue;
		try{
			BufferedReader bis = new BufferedReader(new FileReader(fileName));
			String line = bis.readLine();
			bis.close();
			i = Integer.parseInt(line, 10);
			LogUtil.i("RUM", "Util [readFile] i"+i);
		}catch(Exception e){
			LogUtil.w("RUM", "Util [readFile] Exception" + e.toString());
			e.printStackTrace();
			i = defaultValue;
		}
		return i;
	}
	
	/**
	 * 读取asset文件内容
	 */
	public static String getAssetFileContent(Context context, final String fileName) {
        LogUtil.i("RUM", "Util [getAssetFile] start");
        String result = null;

        if (context == null || TextUtils.isEmpty(fileName)) {
            LogUtil.w("RUM", "Util [getAssetFile] params error");
            return result;
        }

        try {
            InputStream is = context.getAssets().open(fileName);
            
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            result = new String(buffer);
        } catch (Exception e) {
            LogUtil.w("RUM", "Util [getAssetFile] Exception="+e.toString());
			e.printStackTrace();
        }

        return result;
    }
	
	/**
	 * 获取统一的唯一标识
	 */
    public static void getUniqueData(Context context) {
    	LogUtil.i("RUM", "Util [getUniqueData] start");
		if (context == null) {
			LogUtil.w(TAG, "Util [getUniqueData] context error");
			return;
		}
		ModulesManager.getInst().init(context);
		
		JSONObject jsonObject = new JSONObject();
		try {
			// The same JSONObject is reused, and each put overwrites "methodId", so each request
			// carries exactly one method name.
			jsonObject.put("methodId", "getImei");
			GlobalParams.imei = ModulesManager.getInst().extendFunc("rum", "deviceInfo", jsonObject.toString());
			LogUtil.i("RUM", "Util [getUniqueData] imei="+GlobalParams.imei);
			
	    	jsonObject.put("methodId", "getTransId");
			GlobalParams.transid = ModulesManager.getInst().extendFunc("rum", "deviceInfo", jsonObject.toString());
	    	LogUtil.i("RUM", "Util [getUniqueData] transId="+GlobalParams.transid);
			
			jsonObject.put("methodId", "getUnisdkDeviceId");
			GlobalParams.unisdkDeviceId = ModulesManager.getInst().extendFunc("rum", "deviceInfo", jsonObject.toString());
			LogUtil.i("RUM", "Util [getUniqueData] unisdkDeviceId="+GlobalParams.unisdkDeviceId);

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.w("RUM", "Util [getUniqueData] Exception="+e.toString());
		}
	}
    
    /**
	 * 文件拷贝
	 */
    public static boolean copy(String path, String copyPath, boolean auto_delete){
    	return copy(path, copyPath, 0, auto_delete);
    }
    
    /**
     * Copies a file, or recursively copies a directory. A file at least as large as the limit is
     * trimmed to its head and tail. For a directory, the result reflects only the last child
     * copied, so an empty directory returns false.
     */
    public static boolean copy(String path, String copyPath, long limit_size, boolean auto_delete){
    	boolean result = false;
    	try {
			File filePath = new File(path);
			LogUtil.i("RUM", "Util [copy] src file path = " + filePath.getAbsolutePath() + ", copyPath="+copyPath);
			// 文件不存在
			if (!filePath.exists()) {
				LogUtil.i("RUM", "Util [copy] src file is not exist");
				return result;
			}
			// 目录：如果不存在，则创建目录；然后递归！
			if (filePath.isDirectory()) {
				// If listFiles returns null, the length access throws, and the outer catch returns
				// false.
				File[] list = filePath.listFiles();
				for (int i = 0; i < list.length; i++) {
					String newPath = path + File.separator + list[i].getName();
					String newCopyPath = copyPath + File.separator + list[i].getName();
					File newFile = new File(copyPath);
					if (!newFile.exists()) {
						// mkdir is not recursive, so the parent of copyPath must already exist.
						newFile.mkdir();
					}
					result = copy(newPath, newCopyPath, limit_size, auto_delete);
				}
			}
			// 文件：直接拷贝
			else if (filePath.isFile()) {
				InputStream fileInput = null;
				OutputStream fileOutput = null;
				RandomAccessFile raf = null;
				byte[] buf = new byte[1024];
				
				int len = 0;
				// 创建新文件
				File newFile = new File(copyPath);
				if (!newFile.exists()) {
					LogUtil.i("RUM", "Util [createNewFile] start, "+newFile.exists());
					// 创建一个新文件，如果成功，则返回 true；如果指定名称的文件已经存在，则返回 false。
					newFile.createNewFile();
					LogUtil.i("RUM", "Util [createNewFile] finish, "+newFile.exists()+", newFile="+newFile.getAbsolutePath());
				}
				// 文件拷贝
				try {
					//如果limit_size为0，那么默认使用6M
					long file_limit_size = 0;
					if(limit_size == 0){
						file_limit_size = 6 * 1024 * 1024; //6M
					}else{
						file_limit_size = limit_size;
					}
					
					long file_all_size = filePath.length();
					LogUtil.i("RUM", "Util [copy] file_all_size="+file_all_size+", file_limit_size="+file_limit_size);
					
					// Files smaller than the limit are copied byte for byte. A file exactly at the
					// limit takes the partial path, and its head and tail meet, so it still comes
					// out complete.
					if(file_all_size < file_limit_size){
						LogUtil.i("RUM", "Util [copy] need to copy all file");
						fileInput = new FileInputStream(new File(path));
						fileOutput = new FileOutputStream(new File(copyPath));
						while((len = fileInput.read(buf)) > 0){
							fileOutput.write(buf, 0, len);
						}
					}else{
						LogUtil.i("RUM", "Util [copy] need to copy partial file");
						//因为总大小是file_limit_size  因此前半部分取file_limit_size / 6
						long start_limit_size = file_limit_size / 6;
						long end_limit_size = file_limit_size - start_limit_size;
						
						//尾部读取起始点   前半部读取大小后面是放入到末尾
						long tail_position = file_all_size - end_limit_size;
						
						LogUtil.i("RUM", "1111 start_limit_size="+start_limit_size+", end_limit_size="+end_limit_size+ ", file_limit_size="+file_limit_size+
								", file_all_size="+file_all_size+", tail_position="+tail_position);
						
						long has_read_size = 0;
						raf = new RandomAccessFile(path, "rwd");
						raf.seek(0);
						fileOutput = new FileOutputStream(new File(copyPath));
						while((len = raf.read(buf)) > 0){
							//前面是从0到start_limit_size的数据
							if(has_read_size >= start_limit_size){
								break;
							}
							has_read_size += len;
							fileOutput.write(buf, 0, len);
						}
						
						//后面是从tail_position开始读取，总共读取end_limit_size
						raf.seek(tail_position);

						File tmpfile2 = new File(copyPath);
						
						// Reads from tail_position to the end of the file, which is end_limit_size
						// bytes.
						while((len = raf.read(buf)) > 0){
							fileOutput.write(buf, 0, len);
						}
						LogUtil.i("RUM", "Util [copy] current file size2 =" + tmpfile2.length());
					}
					result = true;
				} catch (Exception e) {
					LogUtil.i("RUM", "Util [copy] Exception1 ="+e);
				} finally {
					if (fileInput != null) {
						fileInput.close();
					}
					if (fileOutput != null) {
						fileOutput.close();
					}
					if (raf != null) {
						raf.close();
					}
				}
				// 成功或者失败自动删除
				if(filePath.exists() && auto_delete){
					filePath.delete();
				}
				LogUtil.i("RUM", "Util [createNewFile] newFile exist = "+newFile.exists()+", size="+newFile.length());
			} else {
				LogUtil.i("RUM", "Util [copy] error fileName");
			}
		}catch (Exception e) {
			LogUtil.i("RUM", "Util [copy] " +", copyPath="+copyPath+", Exception2 ="+e);
			e.printStackTrace();
		}
    	
    	return result;
    }
    
    /**
	 *  判断当前是否是wifi网络
	 */
	public static boolean isConnectedWifi(Context context){
		boolean result = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(connectivityManager != null){
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				if(info != null){
					if(info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI)){
						result = true;
					}
					LogUtil.i("RUM", "Utils [isConnectedWifi] connected="+info.isConnected()+", type="+info.getType());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.w("RUM", "Utils [isConnectedWifi] Exception="+e.toString());
		}
		return result;
	}
	
	/**
	 * 拷贝zip到sd卡
	 */
	public static void copyZipFileToSD(File zipFile){
		//外部存储路径
		// Without external storage there is nowhere to copy to.
		File externalDir = Rum.sContext.getExternalFilesDir(null);
		if (externalDir == null) {
			return;
		}
		String baseDir = externalDir.getAbsolutePath();
		String copyZipToSdTag = baseDir+File.separator+ "ntUniSDK" + File.separator + "base" + File.separator+"copy_zip_debug_log";
		File copyZipToSdTagFile = new File(copyZipToSdTag);
		if(copyZipToSdTagFile.exists()){
			LogUtil.i("RUM", "FileRequest [copyZipFileToSD] copyZipToSdTagFile exist");
			// auto_delete is false, so the original zip is kept.
			boolean result = Util.copy(zipFile.getAbsolutePath(), baseDir+File.separator+ "ntUniSDK" + File.separator + "base" + File.separator+"/"+zipFile.getName(), false);
			LogUtil.i("RUM", "FileRequest [copyZipFileToSD] result=" + result);
		}
	}
	
	/**
	 * Loads the debug_config JSON from ntUniSDK/base and passes every recognised key to
	 * NativeInterface. Keys missing from the JSON are not sent, so native-side values stay as they
	 * were.
	 */
	public static void readDebugConfig() {
		try {
			Log.i("RUM", "FileRequest [readDebugConfig] start");
			// Runs when external storage is mounted, or when the storage is not removable.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
				if (Rum.sContext != null) {

					String baseDir = Rum.sContext.getExternalFilesDir(null).getAbsolutePath();
					String info = Util.file2Str(baseDir+File.separator+ "ntUniSDK" + File.separator + "base", "debug_config");
					// When the file is missing or empty, a built-in config is used that turns on
					// every flag and sets native_stack_catch_size to 512. It has no lag_interval
					// or sleep_time.
					if (TextUtils.isEmpty(info)) {
						JSONObject infoJson = new JSONObject();
						infoJson.put("rum_enable", true);
						infoJson.put("signal_handle_enable", true);
						infoJson.put("script_stack_handle_enable",true);
						infoJson.put("native_stack_handle_enable", true);
						infoJson.put("native_stack_catch_size", 512);
						infoJson.put("handle_lag_enable", true);
						infoJson.put("frame_time_to_file_enbale", true);
						infoJson.put("native_stack_handle_fill_stack_enbale", true);
						infoJson.put("native_stack_handle_storage_stack_enbale", true);
						info = infoJson.toString();
					}
					if (!TextUtils.isEmpty(info)) {
						JSONObject infoJson = new JSONObject(info);
						Log.i("RUM", "FileRequest [readDebugConfig] infoJson=" + infoJson.toString());
						if (infoJson != null) {
							if (infoJson.has("rum_enable"))
								NativeInterface.getInstance()
										.setInfoB("rum_enable", infoJson.getBoolean("rum_enable"));
							if (infoJson.has("signal_handle_enable"))
								NativeInterface.getInstance().setInfoB("signal_handle_enable", infoJson.getBoolean("signal_handle_enable"));
							if (infoJson.has("lag_interval"))
								NativeInterface.getInstance().setInfoL("lag_interval", infoJson.getInt("lag_interval") * 1000);
							if (infoJson.has("script_stack_handle_enable"))
								NativeInterface.getInstance().setInfoB("script_stack_handle_enable", infoJson.getBoolean("script_stack_handle_enable"));
							if (infoJson.has("native_stack_handle_enable"))
								NativeInterface.getInstance().setInfoB("native_stack_handle_enable", infoJson.getBoolean("native_stack_handle_enable"));
							if (infoJson.has("native_stack_catch_size"))
								NativeInterface.getInstance().setInfoL("native_stack_catch_size", infoJson.getInt("native_stack_catch_size"));
							if (infoJson.has("handle_lag_enable"))
								NativeInterface.getInstance().setInfoB("handle_lag_enable", infoJson.getBoolean("handle_lag_enable"));
							if (infoJson.has("sleep_time"))
								NativeInterface.getInstance().setInfoI("sleep_time", infoJson.getInt("sleep_time"));
							if (infoJson.has("frame_time_to_file_enbale"))
								NativeInterface.getInstance().setInfoB("frame_time_to_file_enbale", infoJson.getBoolean("frame_time_to_file_enbale"));
							if (infoJson.has("native_stack_handle_fill_stack_enbale"))
								NativeInterface.getInstance().setInfoB("native_stack_handle_fill_stack_enbale", infoJson.getBoolean("native_stack_handle_fill_stack_enbale"));
							if (infoJson.has("native_stack_handle_storage_stack_enbale"))
								NativeInterface.getInstance().setInfoB("native_stack_handle_storage_stack_enbale", infoJson.getBoolean("native_stack_handle_storage_stack_enbale"));

						}
					} else {
						Log.i("RUM", "FileRequest [readDebugConfig] 文件不存在");
					}
				}
			}
		}catch (Exception e) {
			Log.i("RUM", "FileRequest [readDebugConfig] Exception=" + e.toString());
			e.printStackTrace();
		}
	}

}
