/*
 * Lets native game code obtain a photo or a video chosen by the user, and hands the result back
 * through native callbacks. The constructor stores the activity and a static instance. initPath
 * then prepares the capture folder and cache file, and must run before selectPhoto or selectVideo,
 * which show a chooser dialog and launch the camera, gallery or video picker. The host activity
 * must forward its results to onActivityResult. For photos it chains the camera or gallery result
 * into a crop step, then downsamples, resizes and JPEG-encodes the crop into photo.jpg. For videos
 * it copies the picked video into copyed.mp4. Paths and sizes reach native code through
 * OnGetPhotoPathCallback and OnGetVideoPathCallback.
 */
package com.netease.messiah;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.netease.wyclx.R;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Photo {

    /**
     * Set by the constructor; static methods such as initPath reach per-object state only through
     * it.
     */
    public static Photo instance = null;
    /**
     * Static and set by each constructor call; the content resolver, the cache folder and the UI
     * thread are all reached through it.
     */
    private static Activity m_activity = null;
    /**
     * Folder under the app path that holds the camera capture, photo.jpg and copyed.mp4; null
     * until initPath runs.
     */
    private String m_pick_root = null;
    private File m_captureFile = null;
    private File m_cropFile = null;
    /**
     * False until initPath has confirmed both folders exist; while false, selectPhoto and
     * selectVideo report an empty path at once instead of showing a dialog.
     */
    private boolean m_enable = false;

    /**
     * Chooses between a square crop and a crop at the source image's own proportions; selectPhoto
     * sets it on each call.
     */
    private boolean m_asSquare = true;
    /**
     * Upper bounds for the saved photo's width and height, changed through setMaxClipSize; they
     * also drive the downsampling and the JPEG quality.
     */
    private int m_maxWidth = 1024;
    private int m_maxHeight = 1024;

    public Photo(Activity activity) {
        m_activity = activity;
        instance = this;
        // Request code for the camera intent, taken from this object's hash so it is unlikely to
        // clash with other request codes the activity handles.
        REQUEST_CAPTURE = Math.abs(hashCode());
        Log.d("Messiah Photo", String.format("Photo REQUEST_CAPTURE: %d", REQUEST_CAPTURE));
        // Update StrictMode policy
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            detectFileUriExposure();
        }
    }

    public static Photo getInstance() {
        Log.d("Messiah Photo", "getInstance");
        if(null == instance)
            Log.d("Messiah Photo", "instance is null");
        return instance;
    }

    static {
        // Loads the native library that implements the native callbacks and NativeRegisterClass
        // declared in this class.
        System.loadLibrary("Game");
    }

    /**
     * Implemented in native code; receives the saved JPEG path with its final size, or an empty
     * path with zero size when photo selection is disabled.
     */
    public static native void OnGetPhotoPathCallback(String photoPath, int width, int height);
    /**
     * Receives the copied video's path, or an empty string when picking is disabled, cancelled
     * from the dialog, or ends without RESULT_OK.
     */
    public static native void OnGetVideoPathCallback(String videoPath);

    @SuppressLint("NewApi")
    public void detectFileUriExposure() {
        // Update StrictMode policy
        StrictMode.VmPolicy.Builder b = new StrictMode.VmPolicy.Builder();
        // Installs a VM policy built from a fresh builder, which replaces whatever VM policy the
        // process had.
        StrictMode.setVmPolicy(b.build());
        b.detectFileUriExposure();
    }

    public void initialize() {
        NativeRegisterClass();
    }

    /**
     * Static, so it works on the object in instance and needs the constructor to have run first;
     * appPath is the base under which LocalData/capture_img is created.
     */
    public static void initPath(String appPath) {
        instance.m_enable = true;
        instance.m_pick_root = appPath + "/LocalData/capture_img";
        Log.d("Messiah Photo", String.format("Photo m_pick_root: %s", instance.m_pick_root));
        File pickrootdir = new File(instance.m_pick_root);
        // mkdirs can fail without throwing, so existence is checked again, and a missing folder
        // disables the feature.
        if(!pickrootdir.exists()) {
            pickrootdir.mkdirs();
            if (!pickrootdir.exists()) {
                instance.m_enable = false;
                Log.d("Messiah Photo", String.format("Fail to mkdirs: %s", pickrootdir.getPath()));
            }
        }

        // The crop output lives in the activity's cache folder, so that folder must exist too.
        if(!m_activity.getCacheDir().exists()) {
            m_activity.getCacheDir().mkdirs();
            if (!m_activity.getCacheDir().exists()) {
                instance.m_enable = false;
                Log.d("Messiah Photo", String.format("Fail to mkdirs: %s", m_activity.getCacheDir().getPath()));
            }
        }
        // The file fields are set only when both folders exist; otherwise they stay null, and
        // m_enable keeps the pick methods from touching them.
        if (instance.m_enable) {
            instance.m_captureFile = new File(pickrootdir, "messiah_capture.jpg");
            instance.m_cropFile = new File(m_activity.getCacheDir(), "cropped");
        }
    }

    /**
     * Non-positive sizes are ignored, so the previous bounds (1024 by 1024 at start) remain.
     */
    public void setMaxClipSize(int width, int height) {
        if (0 < width && 0 < height) {
            m_maxWidth = width;
            m_maxHeight = height;
        }
    }

    public void selectPhoto(final boolean asSquare) {
        Log.d("Messiah Photo", String.format("Photo selectPhoto"));
        if(!m_enable) {
            OnGetPhotoPathCallback("", 0, 0);
        }
        else {
             // Saved for onActivityResult, which reads it when the capture or gallery result
             // arrives in order to pick the crop shape.
             m_asSquare = asSquare;
             final AlertDialog.Builder builder = new AlertDialog.Builder(m_activity)
                     .setTitle(R.string.messiah_pick_image)
                     .setIcon(R.drawable.ic_launcher)
                     .setCancelable(false)
                     .setPositiveButton(R.string.messiah_pick_from_camera, new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int which) {
                             // Without camera permission the camera is not launched on this click;
                             // the permission is requested with code 3 instead.
                             if (!NationSpecial.queryPermission(android.Manifest.permission.CAMERA)) {
                                 NationSpecial.requestPermission(android.Manifest.permission.CAMERA, 3);
                             } else {
                                 if (!m_captureFile.exists()) {
                                     File dirFile = m_captureFile.getParentFile();
                                     dirFile.mkdirs();
                                 }
                                 Uri uri = Uri.fromFile(m_captureFile);
                                 Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                                 // The camera app writes the full-size image to m_captureFile;
                                 // "output" is the value of MediaStore's EXTRA_OUTPUT key.
                                 intent.putExtra("output", uri);
                                 Log.d("Messiah Photo", String.format("Photo messiah_pick_from_camera: %d", REQUEST_CAPTURE));
                                 m_activity.startActivityForResult(intent, REQUEST_CAPTURE);
                             }
                         }
                     })
                     .setNeutralButton(R.string.messiah_pick_from_library, new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface arg0, int arg1) {
                             Log.d("Messiah Photo", String.format("Photo messiah_pick_from_library"));
                             // Gallery picking goes through the crop library, and its result comes
                             // back with Crop.REQUEST_PICK.
                             Crop.pickImage(m_activity);
                         }
                     })
                     .setNegativeButton(R.string.messiah_cancel, new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {

                         }
                     });
             // Dialogs must be shown on the UI thread; stale cropped and captured files from an
             // earlier pick are removed first, so onActivityResult sees only files from this
             // selection.
             m_activity.runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     if (m_cropFile.exists()) {
                         m_cropFile.delete();
                     }
                     if (m_captureFile.exists()) {
                         m_captureFile.delete();
                     }
                     builder.create().show();
                 }
             });
        }
    }

    /**
     * Request code for the video picker; it must differ from the other codes tested in
     * onActivityResult.
     */
    private int REQUEST_PICK_VIDEO = 2;
    public void selectVideo() {
    	Log.d("Messiah Video", String.format("Video selectVideo"));
    	if(!m_enable) {
            OnGetVideoPathCallback("");
        }
        else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(m_activity)
                .setTitle(R.string.messiah_pick_video)
                .setIcon(R.drawable.ic_launcher)
                .setCancelable(false)
                .setPositiveButton(R.string.messiah_pick_from_library, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("Messiah Video", String.format("Video messiah_pick_from_library"));
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("video/*");
                        m_activity.startActivityForResult(intent, REQUEST_PICK_VIDEO);
                    }
                })
                .setNegativeButton(R.string.messiah_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike the photo dialog, cancelling here reports an empty path to native
                        // code.
                        OnGetVideoPathCallback("");
                    }
                });
	        m_activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                builder.create().show();
	            }
	        });
        }
    }

    /**
     * Picks the largest power of two that keeps both sampled sides at or above the request, and
     * grows only when both sides exceed it. Example: a 4000 by 3000 image with a 1024 by 1024
     * request gives halves 2000 and 1500. At size 1 both halves are at least 1024, so the size
     * doubles to 2. Then 1500/2 = 750 is below 1024, so the loop stops and returns 2, giving about
     * 2000 by 1500.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight && width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        Log.d("Messiah Photo", String.format("inSampleSize: %d", inSampleSize));
        return inSampleSize;
    }

    /**
     * Reads only the image bounds, without decoding pixels, and sets the crop aspect to the
     * image's own width and height so the crop keeps the source proportions.
     */
    public static Crop cropWithAspect(Context context, Uri image, Crop cp) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream iStream = context.getContentResolver().openInputStream(image);
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(iStream, null, options);
        iStream.close();
        return cp.withAspect(options.outWidth, options.outHeight);
    }

    /**
     * Decodes in two passes: a bounds-only pass fills outWidth and outHeight, then the real decode
     * uses the sample size from calculateInSampleSize. The stream is reopened because the first
     * pass consumed it. The result may be null when the data cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri image, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        InputStream iStream = context.getContentResolver().openInputStream(image);
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(iStream, null, options);
        iStream.close();
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        iStream = context.getContentResolver().openInputStream(image);
        Bitmap bmp = BitmapFactory.decodeStream(iStream, null, options);
        iStream.close();
        return bmp;
    }

    /**
     * Field initializers run before the constructor body, so this 1 is replaced by the hash-based
     * code set there.
     */
    private int REQUEST_CAPTURE = 1;
	/**
	 * Returns true when the request code belongs to this class, whether or not the result was OK,
	 * and false otherwise so the caller can pass the result on. Camera and gallery results start a
	 * crop into m_cropFile, and the crop result is turned into photo.jpg.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent result) {
        if (requestCode == REQUEST_CAPTURE) {
            Log.d("Messiah Photo", String.format("Photo onActivityResult %d %d", requestCode, resultCode));
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The camera result carries no image data of its own; the image is the file
                    // named in the output extra, so that file's existence is the success check.
                    if (m_captureFile.exists() && null != m_cropFile) {
                        Uri from = Uri.fromFile(m_captureFile);
                        Uri to = Uri.fromFile(m_cropFile);
                        if (null != from && null!= to) {
                            Crop cp = new Crop(from);
                            if (null != cp) {
                                cp = cp.output(to);
                            }
                            if (null != cp) {
                                // Square crop, or a crop matching the source proportions,
                                // depending on the flag saved in selectPhoto.
                                if (m_asSquare) {
                                    cp = cp.asSquare();
                                } else {
                                    cp = cropWithAspect(m_activity, from, cp);
                                }
                            }
                            if (null != cp) {
                                cp.start(m_activity);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        } else if (requestCode == Crop.REQUEST_PICK) {
            Log.d("Messiah Photo", String.format("Photo onActivityResult %d %d", requestCode, resultCode));
            if (resultCode == Activity.RESULT_OK) {
                try {
                    if (null != m_cropFile && null != result) {
                        // The gallery result's data URI is the chosen image and becomes the crop
                        // source.
                        Uri from = result.getData();
                        Uri to = Uri.fromFile(m_cropFile);
                        if (null != from && null!= to) {
                            Crop cp = new Crop(from);
                            if (null != cp) {
                                cp = cp.output(to);
                            }
                            if (null != cp) {
                                if (m_asSquare) {
                                    cp = cp.asSquare();
                                } else {
                                    cp = cropWithAspect(m_activity, from, cp);
                                }
                            }
                            if (null != cp) {
                                cp.start(m_activity);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        } else if (requestCode == Crop.REQUEST_CROP) {
            Log.d("Messiah Photo", String.format("Photo onActivityResult %d %d", requestCode, resultCode));
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The crop library returns the cropped image's URI, which is decoded with
                    // downsampling against the max size, so the bitmap can still exceed the
                    // bounds.
                    Uri output = Crop.getOutput(result);
                    Bitmap clipped = decodeSampledBitmapFromUri(m_activity, output, m_maxWidth, m_maxHeight);
                    // Undecodable output ends here without a callback.
                    if (null == clipped) return true;
                    // Any earlier photo.jpg is removed so the new JPEG replaces it.
                    File photo = new File(m_pick_root, "photo.jpg");
                    if (photo.exists()) {
                        photo.delete();
                    }
                    String photoPath = photo.getAbsolutePath();
                    int crop_width = clipped.getWidth();
                    int crop_height = clipped.getHeight();
                    Log.d("Messiah Photo", String.format("Origin: %d %d %d", crop_width, crop_height, Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1 ? clipped.getRowBytes() * clipped.getHeight() : clipped.getByteCount()));

                    // Each side is clamped to its own bound separately; with the 2000 by 1500
                    // example and 1024 bounds, the result is 1024 by 1024.
                    if (crop_width > m_maxWidth) {
                        crop_width = m_maxWidth;
                    }
                    if (crop_height > m_maxHeight) {
                        crop_height = m_maxHeight;
                    }
                    int quality = 100;
                    if (m_maxWidth > 256 && m_maxHeight > 256) {
                        // Quality falls linearly with output area, from 100 at 65536 pixels to 70
                        // at the full max area, clamped to that range and truncated to int. With
                        // 1024 by 1024 bounds, a 1024 by 1024 output gives 1 + 0.3/983040 * (65536
                        // - 1048576) = 0.7, so 70. The guard above keeps maxWidth*maxHeight above
                        // 65536, so the divisor is positive.
                        quality = (int) (100 * Math.min(1.0, Math.max(0.7, 1 + 0.3 / (m_maxWidth * m_maxHeight - 65536.0) * (65536 - crop_width * crop_height))));
                    }
                    Bitmap resized = Bitmap.createScaledBitmap(clipped, crop_width, crop_height, true);
                    // createScaledBitmap may return the source bitmap itself when the size is
                    // unchanged, so the source is recycled only when it is a distinct, live
                    // object.
                    if (null != clipped && !clipped.equals(resized) && !clipped.isRecycled()) {
                        clipped.recycle();
                    }
                    FileOutputStream out = new FileOutputStream(photo);
                    resized.compress(Bitmap.CompressFormat.JPEG, quality, out);
                    if (null != resized && !resized.isRecycled()) {
                        resized.recycle();
                    }
                    // The written size is read from the stream's channel before the stream is
                    // closed.
                    Log.d("Messiah Photo", String.format("OnGetPhotoPathCallback: %s %d %d %d %d", photoPath, crop_width, crop_height, quality, out.getChannel().size()));
                    out.close();
                    // Native code gets the path only after the JPEG is written and closed; the
                    // temporary capture and crop files are removed afterwards.
                    OnGetPhotoPathCallback(photoPath, crop_width, crop_height);
                    if (m_captureFile.exists()) {
                        m_captureFile.delete();
                    }
                    if (m_cropFile.exists()) {
                        m_cropFile.delete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (resultCode == Crop.RESULT_ERROR) {
                Log.d("Messiah Photo", String.format("Photo Crop Error: " + Crop.getError(result).getMessage()));
            }
            return true;
        } else if (requestCode == REQUEST_PICK_VIDEO) {
            Log.d("Messiah Video", String.format("Video onActivityResult %d %d", requestCode, resultCode));
            if (resultCode == Activity.RESULT_OK) {
                if (result != null) {
                    Uri selectedVideoUri = result.getData();
                    Log.d("Messiah Video", "selectedVideoUri: " + selectedVideoUri.toString());
                    String videoCopyedPath = copyVideoToInternalStorage(selectedVideoUri);
                    Log.d("Messiah Video", "videoCopyedPath: " + videoCopyedPath);
                    // An empty path means the copy hit an I/O error.
                    if (!videoCopyedPath.isEmpty()) {
                        OnGetVideoPathCallback(videoCopyedPath);
                    }
                }
            } else {
            	// Any result other than OK, including cancel, reports an empty path.
            	OnGetVideoPathCallback("");
                Log.d("Messiah Video", String.format("Pick Video Error"));
            }
            return true;
        }

		// Not one of this class's request codes.
		return false;
	}
    /**
     * Streams the picked video in 1024-byte chunks into copyed.mp4 under m_pick_root, overwriting
     * any earlier copy, and returns its absolute path, or an empty string on an I/O error.
     */
    private String copyVideoToInternalStorage(Uri videoUri) {
        try {
            InputStream inputStream = m_activity.getContentResolver().openInputStream(videoUri);
            File destinationFile = new File(m_pick_root, "copyed.mp4");
            FileOutputStream outputStream = new FileOutputStream(destinationFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            inputStream.close();
            outputStream.close();
            return destinationFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("Messiah Video", String.format("copyVideoToInternalStorage Error"));
            return "";
        }
    }

    public static native void NativeRegisterClass();
}
