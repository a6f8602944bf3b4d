/*
 * Tests Photo through a real LauncherActivity, whose onCreate sets Photo up with its capture
 * directory under filesDir/LocalData/capture_img. The test answers Photo's dialogs by clicking
 * buttons and answers the started activities through Robolectric's result delivery, which reaches
 * Photo via onActivityResult. It also writes the image or video files those apps would produce.
 * What reached the engine is read from the file named by GAME_STUB_LOG, one line per native
 * callback. Every test starts with that file deleted and a MonitorServer running.
 */
package com.netease.messiah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.netease.rum.Rig;
import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import stubs.MonitorServer;

/**
 * Photo and video as the launcher joins them, the test playing the engine (selectPhoto,
 * selectVideo) and the other apps (camera, gallery, crop screen, video picker).
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    private MonitorServer server;
    private Activity activity;
    /**
     * The directory Photo writes into: photo.jpg, the camera capture and copyed.mp4 all land here.
     */
    private File pickRoot;

    /** What the engine stand-in received through the native callbacks. */
    private static final File ENGINE_LOG = new File(System.getenv("GAME_STUB_LOG"));

    @Before
    public void setUp() throws IOException {
        // Deleted so that engineGot returns only this test's callbacks. readAllLines throws if
        // nothing was written at all.
        ENGINE_LOG.delete();
        Rig.device();
        // Started before launch, because LauncherActivity.onCreate also initializes RUM.
        server = Rig.startServer(Rig.FAST_CONFIG);
        pickRoot = new File(RuntimeEnvironment.getApplication().getFilesDir(), "LocalData/capture_img");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void launch() {
        // Built fresh in each test. setup runs onCreate through onResume, so Photo is initialized
        // before the test calls it.
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
    }

    /** Presses a button of the dialog that Photo shows. */
    private static void choose(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling the main looper runs the work the click posted, so the dialog's effects are
        // visible when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity that Photo started, checked to be the one expected. */
    private ShadowActivity.IntentForResult started(int requestCode) {
        // Takes the oldest request not yet taken, so calls must follow the order in which Photo
        // started activities.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    private void answer(ShadowActivity.IntentForResult request, int resultCode, Intent result) {
        // Robolectric delivers this to onActivityResult, which LauncherActivity forwards to Photo.
        shadowOf(activity).receiveResult(request.intent, resultCode, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void writeJpeg(File file, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // A red and green gradient, so the image is not a single colour. For example, at
                // width 1600 the red at x 800 is 800*255/1600 = 127.
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8);
            }
        }
        // ImageIO.write returns false when no jpg writer is found, so the test stops here instead
        // of at a later missing file.
        assertTrue(ImageIO.write(image, "jpg", file));
    }

    /** Plays the crop screen: writes its output where the request says and answers OK. */
    private void crop(ShadowActivity.IntentForResult request, int width, int height) throws IOException {
        // The output Uri is the one Photo put into the request, so the file lands where Photo will
        // read it.
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(output.getPath()), width, height);
        answer(request, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
    }

    private static List<String> engineGot() throws IOException {
        return Files.readAllLines(ENGINE_LOG.toPath());
    }

    /** photo.jpg is a real JPEG within the limits. */
    private void assertPhotoWithin(int maxWidth, int maxHeight) throws IOException {
        File photo = new File(pickRoot, "photo.jpg");
        byte[] bytes = Files.readAllBytes(photo.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        // decodeFile fills outWidth and outHeight in these options, which the two size checks use.
        BitmapFactory.Options options = new BitmapFactory.Options();
        assertTrue(BitmapFactory.decodeFile(photo.getPath(), options) != null);
        assertTrue(options.outWidth > 0 && options.outWidth <= maxWidth);
        assertTrue(options.outHeight > 0 && options.outHeight <= maxHeight);
    }

    @Test
    public void cameraPhotoIsCroppedAndScaledToTheLimits() throws Exception {
        launch();
        // These limits are reported to the engine exactly, as width=400 height=300 below.
        Photo.getInstance().setMaxClipSize(400, 300);

        // without the permission the camera button asks for it and starts nothing
        Photo.getInstance().selectPhoto(true);
        // BUTTON_POSITIVE is the camera choice in Photo's dialog.
        choose(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);
        // Robolectric records requestPermissions as a started ACTION_REQUEST_PERMISSIONS intent.
        // Since nothing follows it, no camera was opened.
        Intent only = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, only.getAction());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Granting the permission at application level lets the retry reach the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Photo.getInstance().selectPhoto(true);
        choose(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File captured = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(new File(pickRoot, "messiah_capture.jpg"), captured);
        writeJpeg(captured, 1600, 1200);
        // The result carries no data, so the capture can only be found through the output path
        // Photo chose.
        answer(camera, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult cropScreen = started(Crop.REQUEST_CROP);
        assertEquals(CropImageActivity.class.getName(), cropScreen.intent.getComponent().getClassName());
        assertEquals(Uri.fromFile(captured), cropScreen.intent.getData());
        // The camera crop is fixed at 1:1, unlike the gallery crop, which takes the picture's own
        // aspect.
        assertEquals(1, cropScreen.intent.getIntExtra("aspect_x", 0));
        assertEquals(1, cropScreen.intent.getIntExtra("aspect_y", 0));
        // The crop yields 1200 by 1200, which exceeds 400 by 300, so Photo has to scale it down to
        // pass the check below.
        crop(cropScreen, 1200, 1200);

        assertPhotoWithin(400, 300);
        assertEquals(List.of("Photo.OnGetPhotoPathCallback path=" + new File(pickRoot, "photo.jpg") + " width=400 height=300"),
                engineGot());
        // The capture and the crop's file in the cache are both gone once the photo has been
        // written.
        assertFalse(captured.exists());
        assertFalse(new File(activity.getCacheDir(), "cropped").exists());
    }

    @Test
    public void galleryPhotoIsCroppedWithItsAspectAndACropErrorWritesNothing() throws Exception {
        launch();
        File picture = new File(activity.getCacheDir(), "gallery.jpg");
        writeJpeg(picture, 1600, 1200);
        Uri content = Uri.parse("content://media/external/images/media/7");
        // A supplier opens a new stream on each query, because the picture is read again in each
        // of the two rounds.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(content, () -> {
            try {
                return new FileInputStream(picture);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });

        // The first round fails the crop and the second succeeds. The engine log checked at the
        // end covers both rounds.
        for (boolean fail : new boolean[] {true, false}) {
            Photo.getInstance().selectPhoto(false);
            // BUTTON_NEUTRAL is the gallery choice.
            choose(DialogInterface.BUTTON_NEUTRAL);
            answer(started(Crop.REQUEST_PICK), Activity.RESULT_OK, new Intent().setData(content));
            ShadowActivity.IntentForResult cropScreen = started(Crop.REQUEST_CROP);
            assertEquals(content, cropScreen.intent.getData());
            // The aspect comes from the picture's size, 1600 by 1200.
            assertEquals(1600, cropScreen.intent.getIntExtra("aspect_x", 0));
            assertEquals(1200, cropScreen.intent.getIntExtra("aspect_y", 0));
            if (fail) {
                // The failure is reported as Crop.RESULT_ERROR with an exception in the error
                // extra.
                answer(cropScreen, Crop.RESULT_ERROR, new Intent().putExtra("error", new IOException("no space")));
                assertFalse(new File(pickRoot, "photo.jpg").exists());
            } else {
                // 1600 by 1200 exceeds the limits. With no setMaxClipSize call in this test, the
                // engine is told 1024 by 1024.
                crop(cropScreen, 1600, 1200);
                assertPhotoWithin(1024, 1024);
                // the crop error handed nothing on
                assertEquals(List.of("Photo.OnGetPhotoPathCallback path=" + new File(pickRoot, "photo.jpg") + " width=1024 height=1024"),
                        engineGot());
            }
        }
    }

    @Test
    public void disabledPhotoAndVideoAnswerAtOnce() throws Exception {
        // a file where the capture directory should go: initPath fails
        File localData = new File(RuntimeEnvironment.getApplication().getFilesDir(), "LocalData");
        // createNewFile returns false if the file already exists, so this needs an empty files
        // directory.
        assertTrue(localData.createNewFile());
        // Launching only after the file exists makes initPath meet it during onCreate.
        launch();
        Photo.getInstance().selectPhoto(true);
        Photo.getInstance().selectVideo();
        // No dialog was shown; both calls answered at once with an empty path and a photo size of
        // 0 by 0.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of("Photo.OnGetPhotoPathCallback path= width=0 height=0", "Photo.OnGetVideoPathCallback path="),
                engineGot());
    }

    @Test
    public void pickedVideoIsCopiedAndCancelHandsOnNothing() throws Exception {
        launch();
        byte[] video = new byte[5000];
        for (int i = 0; i < video.length; i++) {
            // Bytes count up from 0 and wrap every 256, so a copy that drops or reorders bytes
            // fails the comparison.
            video[i] = (byte) i;
        }
        Uri content = Uri.parse("content://media/external/video/media/3");
        // A single stream that can be read only once, unlike the gallery test's supplier.
        shadowOf(activity.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(video));

        Photo.getInstance().selectVideo();
        choose(DialogInterface.BUTTON_POSITIVE);
        // The video picker uses request code 2.
        ShadowActivity.IntentForResult picker = started(2);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals("video/*", picker.intent.getType());
        answer(picker, Activity.RESULT_OK, new Intent().setData(content));
        File copy = new File(pickRoot, "copyed.mp4");
        // The copy under pickRoot must match byte for byte.
        assertArrayEquals(video, Files.readAllBytes(copy.toPath()));

        Photo.getInstance().selectVideo();
        choose(DialogInterface.BUTTON_POSITIVE);
        // Cancelling leaves the earlier copy untouched and gives the engine an empty path.
        answer(started(2), Activity.RESULT_CANCELED, null);
        assertArrayEquals(video, Files.readAllBytes(copy.toPath()));
        assertEquals(List.of("Photo.OnGetVideoPathCallback path=" + copy, "Photo.OnGetVideoPathCallback path="),
                engineGot());
    }
}
