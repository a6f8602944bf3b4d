/*
 * Packs RUM log files from an upload directory into zip archives that sit beside them, and deletes
 * the source files once an archive is written. Both public entry points first run fileFilter,
 * which lists a directory, deletes entries older than the configured expiry and collects the rest.
 * zipFromFilePath then streams the collected files into one archive, handing directories to the
 * recursive compress helper. init must be called with a non-empty path first, or mUploadFilePath
 * stays null and the filter step rejects the input.
 */
package com.netease.rum.zip;

import android.text.TextUtils;

import com.netease.rum.config.ConfigProxy;
import com.netease.rum.util.LogUtil;
import com.netease.rum.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipProxy {
	/**
	 * Created lazily by getInstance on first call and then shared by every caller.
	 */
	private static ZipProxy sRumZipProxy = null;
	private String mUploadFilePath = null; // 压缩文件存储的文件夹路径
	/**
	 * Result codes returned by the zip methods; UNKNOWN is also what callers get when parameters
	 * are empty or no file survives filtering.
	 */
	public static final int SUCCESS=0, FAIL=-1, UNKNOWN=-2,INIT=1;
	private final static String CAP_FILE=".lag",TXT_FILE=".txt";

	private ZipProxy(){
		
	}
	
	public static ZipProxy getInstance(){
		if(sRumZipProxy==null){
			sRumZipProxy=new ZipProxy();
		}
		return sRumZipProxy;
	}
	/**
	 * 初始化数据 1.用于保存上传文件 的文件夹路径
	 */
	public void init(String uploadFilePath) {
		LogUtil.i("RUM", "RumZipProxy [init] start");
		LogUtil.i("RUM", "RumZipProxy [init] mUploadFilePath="+uploadFilePath);
		// An empty or null argument leaves the previous path in place rather than clearing it.
		if(!TextUtils.isEmpty(uploadFilePath)){
			mUploadFilePath=uploadFilePath;
		}
	}

	/*
	 * 压缩上传目录中的common文件
	 */
	public String zipCommonFiles() {
		LogUtil.i("RUM", "RumZipProxy [zipCommonFiles] start");
		// The value from Util.createRandom(6) prefixes the archive name so that repeated calls
		// produce different archives in the same directory.
		String fileRandom=String.valueOf(Util.createRandom(6));
		String zipName = fileRandom + "_common_android.zip";
		// Selects only files whose names contain "common" and end with ".txt"; the archive is
		// written into the same directory it reads from.
		zipFilesFromFilter(mUploadFilePath, "common", 
				mUploadFilePath + File.separator + zipName , TXT_FILE);
		// Returns the bare file name, not the full path, and does not reflect the result code of
		// the zip step.
		return zipName;
	}

	/*
	 * 压缩指定的文件夹
	 */
	public String zipContextFiles(String path) {
		LogUtil.i("RUM", "RumZipProxy [zipCommonFiles] start");
		String fileRandom = String.valueOf(Util.createRandom(6));
		String zipName = fileRandom + "_context_android.zip";
		// The whole directory at path is archived into the upload directory, and on success its
		// files and the directory itself are deleted by zipFromDir.
		zipFromDir(path,mUploadFilePath + File.separator + zipName);
		return zipName;
	}
	
	/**
	 * 过滤出详细的的文件
	 * @param dirPath 文件夹目录
	 * @param zipAllDirFiles  true表示zipAll文件夹的全部压缩，false表示需要过滤有哪些需要压缩的
	 * @param fileNameContainTag  过滤的分类名,zipAllDirFiles为true时为空
	 * @return 需要压缩的文件路径列表
	 */
	private ArrayList<String> fileFilter(final String dirPath,final boolean zipAllDirFiles,
			final String fileNameContainTag,final String fileStyle) {
		LogUtil.i("RUM", "ZipBase [fileFilter] dirPath="+dirPath+", fileNameContainTag="+fileNameContainTag);
		// Filled as a side effect of the FilenameFilter callback; the array returned by list is
		// ignored.
		final ArrayList<String> fileList = new ArrayList<String>();
		if(TextUtils.isEmpty(dirPath)) {
			LogUtil.i("RUM", "ZipBase [fileFilter] param error");
		} else {
			File logDir = new File(dirPath);
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String fileName) {
					boolean bFind = false;
					LogUtil.i("RUM", "ZipBase [fileFilter] fileName = "+fileName);
					try {
						File file = new File(dir.getAbsolutePath() + File.separator + fileName);
						LogUtil.i("RUM", "ZipBase [fileFilter] file = "+file.getAbsolutePath()+", fileStyle="
								+fileStyle+", fileNameContainTag="+fileNameContainTag);
						// With zipAllDirFiles true, neither fileStyle nor fileNameContainTag is
						// read, so zipFromDir can pass null for both.
						if (zipAllDirFiles==false) {
							if (fileName.endsWith(fileStyle)&&fileName.contains(fileNameContainTag)) {
								LogUtil.i("RUM", "ZipBase [fileFilter] 需要压缩");
								long lastModified = file.lastModified();
								long currentTimeMillis = System.currentTimeMillis();
								// Age in whole days, truncated: a file modified 36 hours ago gives
								// 129,600,000 ms / 86,400,000 = 1.
								long day = (currentTimeMillis - lastModified) / 1000 / 60 / 60 / 24;
								LogUtil.i("RUM", "ZipBase [fileFilter] lastModified = "+lastModified+", currentTimeMillis="+currentTimeMillis+", day="+day);
								// Only an age strictly greater than the expiry deletes the file,
								// so with an expiry of 1 the 36-hour-old file above is kept.
								if(day > ConfigProxy.sConfigData.getExpire()) {
									LogUtil.i("RUM", "ZipBase [fileFilter] file too old, file delete");
									file.delete();
									bFind = false;
								}  else {
									bFind = true;
									fileList.add(file.getAbsolutePath());
								}
								
							} else {
								LogUtil.i("RUM", "ZipBase [fileFilter] 不需要压缩");
							}
						} else {
							LogUtil.i("RUM", "ZipBase [fileFilter] 需要压缩");
							long lastModified = file.lastModified();
							long currentTimeMillis = System.currentTimeMillis();
							long day = (currentTimeMillis - lastModified) / 1000 / 60 / 60 / 24;
							LogUtil.i("RUM", "ZipBase [fileFilter] lastModified = "+lastModified+", currentTimeMillis="+currentTimeMillis+", day="+day);
							if(day > ConfigProxy.sConfigData.getExpire()) {
								LogUtil.i("RUM", "ZipBase [fileFilter] file too old, file delete");
								file.delete();
								bFind = false;
							} else {
								bFind = true;
								fileList.add(file.getAbsolutePath());
							}
						}
					} catch (Exception e) {
						// Any failure on one file only rejects that file; the remaining entries
						// are still examined.
						LogUtil.i("RUM", "ZipBase [fileFilter] Exception ="+e.toString());
						e.printStackTrace();
						bFind = false;
					}
					return bFind;
				}
			};
			
			// If dirPath is not a readable directory, list invokes no callback and the returned
			// list is empty.
			logDir.list(filter);
			LogUtil.i("RUM", "ZipBase [filter] 需要压缩 , fileList="+fileList.toString());
		}
		return fileList;
	}
	
	/**
	 * 压缩文件夹中名称包含指定字符串且以指定后缀结尾的文件
	 * @param dirPath 文件夹目录
	 * @param fileNameContainTag 文件名中需包含的字符串
	 * @return 返回 0表示成功；-1表示失败；-2表示未知错误
	 */
	public int zipFilesFromFilter(String dirPath,String fileNameContainTag,String zipDirPath,String fileStyle) {
		LogUtil.i("RUM", "ZipBase [zipFilesFromFilter] start");
		int lResult = UNKNOWN;
		if(TextUtils.isEmpty(dirPath) || TextUtils.isEmpty(fileNameContainTag) || TextUtils.isEmpty(zipDirPath)) {
			LogUtil.w("RUM", "ZipBase [zipFilesFromFilter] param error");
		} else {
			LogUtil.i("RUM", "ZipBase [zipFilesFromFilter] dirPath="+dirPath+", fileNameContainTag="
					+fileNameContainTag+", zipName="+zipDirPath+", fileStyle="+fileStyle);
			// When the list comes back empty, no archive is created and UNKNOWN is returned.
			ArrayList<String> fileList = fileFilter(dirPath,false,fileNameContainTag,fileStyle);
			if(fileList!=null && fileList.size()>0) {
				LogUtil.i("RUM", "ZipBase [zipFilesFromFilter] fileList="+fileList.toString());
				lResult = zipFromFilePath(fileList, zipDirPath);
				LogUtil.i("RUM", "ZipBase [zipFilesFromFilter] result11="+lResult);
			}
			LogUtil.i("RUM", "ZipBase [zipFilesFromFilter] result="+lResult+", zipName="+zipDirPath);
		}
		return lResult;
	}
	
	/**
	 * 文件压缩
	 * @param fileList 文件列表
	 * @param zipFilePath  压缩文件路径 (上传文件)
	 * @return 返回 0表示成功；-1表示失败；-2表示未知错误
	 */
	private int zipFromFilePath(final ArrayList<String> fileList, final String zipFilePath) {
		LogUtil.i("RUM", "ZipBase [zipFromFilePath] start");
		int lResult = UNKNOWN;
		if(fileList==null ||  fileList.size()<0 || TextUtils.isEmpty(zipFilePath)) {
			LogUtil.i("RUM", "ZipBase [zipFromFilePath] param error");
		} else {
			ZipOutputStream out = null;
			BufferedInputStream bis = null;
			try {
				 LogUtil.i("RUM", "ZipBase [zipFromFilePath] zipDirPath="+zipFilePath);
				 File file=new File(zipFilePath);
				 // Missing parent directories and an empty target file are created before the
				 // stream opens it.
				 if(file!=null){
					 if(!file.getParentFile().exists()){
						 LogUtil.i("RUM", "ZipBase [zipFromFilePath] 创建父目录="+zipFilePath);
						 file.getParentFile().mkdirs();
					 }
					 if(!file.exists()){
						 LogUtil.i("RUM", "ZipBase [zipFromFilePath] zipDirPath="+zipFilePath);
						 file.createNewFile();
					 }
				 }
				 
				 out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
				 final int BUFFER_SIZE = 1024;
				 byte[] data = new byte[BUFFER_SIZE];
				 for (int i = 0; i < fileList.size(); i++) {
					 ZipEntry entry = null;
					 File tempFile = new File(fileList.get(i));
					 if (!tempFile.exists()) {
						 LogUtil.i("RUM", "ZipBase [zipFromFilePath] file name:" + fileList.get(i)+" is not exist");
						 continue;
					 }
					 if(tempFile.isFile()){
						 LogUtil.i("RUM", "ZipBase [zipFromFilePath] file name:" + tempFile.getAbsolutePath() + "  size:"
								 + tempFile.length() +", file contents="+Util.file2Str(tempFile.getParentFile().getAbsolutePath(), tempFile.getName()));
						 //以下为文件压缩，文件夹压缩使用另外一个函数实现
						 FileInputStream fi = new FileInputStream(new File(fileList.get(i)));
						 bis = new BufferedInputStream(fi, BUFFER_SIZE);
						 // Each entry is named by the last path segment only, so every listed file
						 // lands at the root of the archive.
						 entry = new ZipEntry(fileList.get(i).substring(fileList.get(i).lastIndexOf(File.separator)+1));
						 // putNextEntry also closes the previous entry, which is why the loop
						 // never calls closeEntry itself.
						 out.putNextEntry(entry);
						 int count = 0;
						 while ((count = bis.read(data, 0, BUFFER_SIZE)) != -1) {
							 out.write(data, 0, count);
						 }
						 bis.close();
					 } else {
						 //如果是文件夹
						 LogUtil.i("RUM", "ZipBase [zipFromFilePath] file name:" + tempFile.getAbsolutePath()+" is a directory");
						 // Directories keep their inner structure beneath an entry prefix equal to
						 // their own name.
						 compress(tempFile, out, 
								 fileList.get(i).substring(fileList.get(i).lastIndexOf(File.separator)+1), true);
					 }
				 }
				 
				 // Reached only when every listed path was written without an exception; any
				 // exception sets FAIL instead, and then no source is deleted.
				 lResult = SUCCESS;
			} catch (Exception e) {
				LogUtil.i("RUM", "ZipBase [zipFromFilePath] Exception="+e);
				e.printStackTrace();
				lResult = FAIL;
			} finally {
				// bis may already have been closed inside the loop; closing it again here covers
				// the case where an exception interrupted the copy.
				try {
					if (bis != null) {
						bis.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					LogUtil.w("RUM", "ZipBase [zipFromFilePath] IOException="+e);
					e.printStackTrace();
				}
			}
			//压缩成功，则删除已压缩的文件
			if(lResult == SUCCESS) {
				// Runs only after the archive stream is closed, so sources are removed only once
				// their data has been flushed to the zip.
				for (int i = 0; i < fileList.size(); i++) {
					File tempFile = new File(fileList.get(i));
					if(tempFile != null && tempFile.exists()) {
						LogUtil.i("RUM", "ZipBase [zipFromFilePath] file =" + tempFile.getAbsolutePath()+", 压缩成功，删除该文件");
						// For a directory path, File.delete removes it only if it is empty.
						tempFile.delete();
					}
				}
			}
			
			LogUtil.i("RUM", "ZipBase [zipFromFilePath] zipName ="+zipFilePath
					+ ", result = "+lResult);
		}
		return lResult;
	}
	
	/**
	 * 文件夹压缩
	 * @param dirPath 文件夹路径
	 * @param zipFilePath  压缩zip文件的路径
	 */
	public int zipFromDir(String dirPath, String zipFilePath) {
		LogUtil.i("RUM", "ZipBase [zipFromDir] start");
		int lResult = UNKNOWN;
		if(TextUtils.isEmpty(dirPath) || TextUtils.isEmpty(zipFilePath)) {
			LogUtil.w("RUM", "ZipBase [zipFromDir] param error");
		} else {
			LogUtil.i("RUM", "ZipBase [zipFromDir] dirPath="+dirPath+", zipName="+zipFilePath);
			// Includes every entry of the directory, subject only to the expiry check.
			ArrayList<String> fileList = fileFilter(dirPath,true,null,null);
			if(fileList!=null && fileList.size()>0) {
				LogUtil.i("RUM", "ZipBase [zipFromDir] fileList="+fileList.toString());
				lResult = zipFromFilePath(fileList, zipFilePath);
				LogUtil.i("RUM", "ZipBase [zipFromDir] result11="+lResult);
			}
			//文件压缩成功情况下将，文件夹删除
			if(lResult == SUCCESS) {
				// Runs after zipFromFilePath has deleted the directory's contents; File.delete
				// removes a directory only when it is empty.
				File dirfile = new File(dirPath);
				if(dirfile != null && dirfile.exists()) {
					boolean  bDel = dirfile.delete();
					LogUtil.i("RUM", "ZipBase [zipFromDir] 文件夹内文件压缩成功，删除文件夹="+bDel);
				}
			}
			LogUtil.i("RUM", "ZipBase [zipFromDir] result="+lResult+", zipName="+zipFilePath);
		}
		return lResult;
	}

	/*
	 * 将文件夹里面的内容进行压缩
	 */
	private static void compress(File sourceFile, ZipOutputStream zos, String name,
			boolean KeepDirStructure) throws Exception {
		LogUtil.i("RUM", "ZipBase [compress] start");
		// 2 KB copy buffer, allocated again at each level of recursion.
		byte[] buf = new byte[2 * 1024];
		// The name argument is the full path inside the archive: for a directory "logs" containing
		// "a/b.txt", the nested call uses "logs" + separator + "a" + separator + "b.txt".
		if (sourceFile.isFile()) {
			// 压缩单个文件
			// 压缩后的文件名
			zos.putNextEntry(new ZipEntry(name));
			// copy文件到zip输出流中
			int len;
			FileInputStream in = new FileInputStream(sourceFile);
			try {
				while ((len = in.read(buf)) != -1) {
					zos.write(buf, 0, len);
				}
				// Closes this entry before the input stream is closed, so the next putNextEntry
				// starts a fresh entry.
				zos.closeEntry();
			} finally {
				in.close();
			}
		} else {
			File[] listFiles = sourceFile.listFiles();
			// listFiles returns null when the directory cannot be read; this is handled the same
			// way as an empty directory.
			if (listFiles == null || listFiles.length == 0) {
				// 需要保留原来的文件结构时,需要对空文件夹进行处理
				if (KeepDirStructure) {
					// 空文件夹的处理
					zos.putNextEntry(new ZipEntry(name + File.separator));
					// 没有文件，不需要文件的copy
					zos.closeEntry();
				}

			} else {
				// Recursion goes as deep as the directory tree, with one call per file or
				// subdirectory.
				for (File file : listFiles) {
					// 判断是否需要保留原来的文件结构
					if (KeepDirStructure) {
						// 注意：file.getName()前面需要带上父文件夹的名字加一斜杠,
						// 不然最后压缩包中就不能保留原来的文件结构,即：所有文件都跑到压缩包根目录下了
						compress(file, zos, name + File.separator + file.getName(), KeepDirStructure);
					} else {
						// Without KeepDirStructure, every file is placed at the archive root under
						// its own name, so equal names from different subdirectories produce
						// duplicate entries.
						compress(file, zos, file.getName(), KeepDirStructure);
					}

				}
			}
		}
	}
	
}
