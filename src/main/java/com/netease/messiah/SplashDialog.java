/*
 * Shows a full-screen splash image in a dialog and lets callers write patch progress text onto it
 * through static methods. showSplash decodes the resource and stretches it to the real display
 * size. It records that size and its arguments, then init builds the dialog through Builder and
 * shows it. The dialog, its views and the last texts written live in static fields shared by every
 * method, so the show* methods act on the most recently built splash. When the display size no
 * longer matches the stored image size, onConfigurationChanged rebuilds the splash and writes the
 * stored texts into it again.
 */
package com.netease.messiah;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.wyclx.R;

public class SplashDialog extends Dialog {
    /**
     * Current dialog, or null after removeSpalsh; the view fields below point into it.
     */
    private static SplashDialog instance = null;
    private static TextView mPatchtip = null;
    private static TextView mPatchprogress = null;
    private static TextView mPatchrepair = null;
    private static View patch_confirm = null;
    private static ImageView mCodeScanner = null;
    /**
     * Arguments of the last showSplash call, kept so onConfigurationChanged can rebuild the same
     * splash.
     */
    private static int mSplashRes = 0;
    private static boolean mIsLogo = false;
    /**
     * Last texts written by showPatcherHint and showPatcherRepair.
     */
    private static String mHint = null;
    private static String mProgress = null;
    private static String mRepairTip = null;
    /**
     * Size of the bitmap last built by showSplash, which equals the real display size unless
     * scaling failed.
     */
    private static int mImageHeight = 0;
    private static int mImageWidth = 0;

    /**
     * Dialog returned by NationSpecial.onBackPressed, kept so a later back press can dismiss it
     * before a new one is stored.
     */
    private static AlertDialog alertdialog = null;

    public SplashDialog(Context context) {
        super(context);
    }

    public SplashDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Does not call super, so back never dismisses the splash itself; the listener passed in
     * dismisses the stored dialog and clears the field.
     */
    @Override
    public void onBackPressed() {
        if (alertdialog != null) {
            alertdialog.dismiss();
        }
        alertdialog = NationSpecial.onBackPressed(new OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                Log.d("SplashDialog", "SplashDialog onBackPressed");
                if (alertdialog != null) {
                    alertdialog.dismiss();
                }
                alertdialog = null;
            }
        });

    }

    /**
     * Does nothing unless a splash exists; for example, a 1080x2340 image after rotation to
     * 2340x1080 no longer matches, so the splash is rebuilt.
     */
    public static void onConfigurationChanged(Activity activity) {
        if (instance != null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            int w_screen = point.x;
            int h_screen = point.y;

            if (w_screen != mImageWidth || h_screen != mImageHeight) {
                // Removal clears the view fields and Builder sets new ones, so the texts written
                // next land on the new views.
                removeSpalsh();
                showSplash(activity, mSplashRes, mIsLogo);
                // Both texts must be stored, which happens only when the views existed when
                // showPatcherHint ran.
                if (mProgress != null && mHint != null)
                    showPatcherHint(mHint, mProgress);
                if (mRepairTip != null)
                    showPatcherRepair(mRepairTip);
            }
        }
    }

    /**
     * getRealSize includes the system bar areas, so the image covers the whole screen behind the
     * full-screen, hide-navigation flags set in create.
     */
    public static void showSplash(Activity activity, int splashres, boolean logo) {

        Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), splashres);
        Bitmap scaledBmp;
        try {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);
            int w_screen = point.x;
            int h_screen = point.y;
            scaledBmp = Bitmap.createScaledBitmap(bmp, w_screen, h_screen,
                    true);
        } catch (Exception e) {
            scaledBmp = bmp;
        }

        // onConfigurationChanged compares this size with the display to decide whether to rebuild.
        mImageHeight = scaledBmp.getHeight();
        mImageWidth = scaledBmp.getWidth();
        mSplashRes = splashres;
        mIsLogo = logo;
        init(activity, scaledBmp, logo);
    }
    /**
     * Always builds the translucent theme and replaces whatever instance held.
     */
    public static void init(Activity activity, Bitmap image, boolean logo) {

        Builder builder = new Builder(activity);
        builder.setImage(image);
        instance = builder.create(false, logo);
        // Outside touches do not cancel and back is overridden, so the splash stays until
        // removeSpalsh.
        instance.setCanceledOnTouchOutside(false);
        // Keeps the screen on while the splash window is shown.
        instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        instance.show();

    }

    /**
     * View references are cleared so the show* methods do nothing until the next splash, and the
     * patch panel is built again on the next splash. The stored texts are kept for replay.
     */
    public static void removeSpalsh() {
        if (instance != null) {
            instance.dismiss();
            instance = null;
            patch_confirm = null;
            mPatchprogress = null;
            mPatchtip = null;
            mPatchrepair = null;
            mCodeScanner = null;
        }
    }

    /**
     * Writes and stores only when the non-logo layout's views exist; otherwise the texts are
     * dropped.
     */
    public static void showPatcherHint(String tip, String progress) {
        if (mPatchprogress != null && mPatchtip != null) {
            mPatchprogress.setText(progress);
            mPatchtip.setText(tip);
            mHint = tip;
            mProgress = progress;
        }
    }

    /**
     * The panel is inflated and attached once per splash, to the instance that exists on the first
     * call, so a splash must be showing then. Later calls only toggle its visibility.
     */
    public static void showSwitchPatchUI(Context activity, boolean visible) {
        if (patch_confirm == null) {

            LayoutInflater infla = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            patch_confirm = infla.inflate(R.layout.patch_select,
                    null);
            instance.addContentView(patch_confirm,
                    new WindowManager.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
            );
            // Starts hidden; the visibility is then set from the argument below.
            patch_confirm.setVisibility(View.GONE);

            ImageView bg = (ImageView) patch_confirm.findViewById(R.id.img_patch_select_bg);
            WindowManager wm = (WindowManager) activity
                    .getSystemService(Context.WINDOW_SERVICE);
            int win_height = wm.getDefaultDisplay().getHeight();
            // scale maps bg_height to the window height: with 1080 px, scale is 1080 / 734, about
            // 1.471.
            int bg_height = 734;
            // scale the selection panel so its background fits the screen height
            float scale = 1.0f * win_height / bg_height;
            bg.setScaleX(scale);
            bg.setScaleY(scale);
            ImageView btn1 = (ImageView) patch_confirm.findViewById(R.id.img_patch_select_btn1);
            btn1.setScaleX(scale);
            btn1.setScaleY(scale);
            // Buttons sit at plus and minus 0.36 of bg_height across and 0.33 down, scaled alike;
            // at scale 1.471 btn1 gets x about -389 and y about 356.
            btn1.setX(bg_height * -0.36f * scale);
            btn1.setY(bg_height * 0.33f * scale);
            ImageView btn2 = (ImageView) patch_confirm.findViewById(R.id.img_patch_select_btn2);
            btn2.setScaleX(scale);
            btn2.setScaleY(scale);
            btn2.setX(bg_height * 0.36f * scale);
            btn2.setY(bg_height * 0.33f * scale);

        }
        if (patch_confirm != null) {
            if (visible) {
                patch_confirm.setVisibility(View.VISIBLE);
            } else {
                patch_confirm.setVisibility(View.GONE);
            }

        }


    }

    /**
     * Only the non-logo layout has this view, so in logo mode the tip is neither shown nor stored.
     */
    public static void showPatcherRepair(String tip) {
        if (mPatchrepair != null) {
            mPatchrepair.setText(tip);
            mRepairTip = tip;
        }
    }

    /**
     * The scanner starts hidden in the non-logo layout; only building a new splash hides it again.
     */
    public static void showCodeScanner() {
        if (mCodeScanner != null) {
            mCodeScanner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the context and bitmap for create; setImage must come before create, since the
     * non-logo branch reads the image height.
     */
    public static class Builder {
        private Bitmap image = null;
        private Context context = null;

        public Builder(Context context) {
            this.context = context;
        }

        public Bitmap getImage() {
            return image;
        }

        public void setImage(Bitmap image) {
            this.image = image;
        }

        /**
         * dark picks an opaque black full-screen theme and otherwise a translucent one; logo picks
         * the layout, and only the non-logo branch sets the static patch view fields.
         */
        public SplashDialog create(boolean dark, boolean logo) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            SplashDialog d = null;
            if (dark) {
                d = new SplashDialog(context,
                        android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            } else {
                d = new SplashDialog(context,
                        android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            }
            Window window = d.getWindow();
            // These flags let content draw under the status and navigation bars and hide them;
            // immersive sticky exists only from KitKat, so it is added only there.
            int flag = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                flag |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            window.getDecorView().setSystemUiVisibility(flag);

            Log.d("SplashDialog", "SplashDialog Build.VERSION.SDK_INT" + Build.VERSION.SDK_INT);
            // From Android P, short-edges cutout mode lets the window extend into a display
            // cutout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }

            View layout = null;
            if (logo) {
                layout = inflater.inflate(R.layout.splashlogo, null);
                d.addContentView(layout, new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                ImageView img = (ImageView) layout.findViewById(R.id.img_splash);
                img.setImageBitmap(getImage());
            } else {
                layout = inflater.inflate(R.layout.splashdialog, null);
                d.addContentView(layout, new WindowManager.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                ImageView img = (ImageView) layout.findViewById(R.id.img_splash);
                img.setImageBitmap(getImage());

                // Text positions come from the image height, which showSplash set to the display
                // height: for 2340 px the tip margin is 1521 and the progress margin 1638.
                int height = image.getHeight();

                TextView patchtip = (TextView) layout.findViewById(R.id.patchtip);
                RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                param.setMargins(0, (int) (height * 0.65), 0, 0);
                param.alignWithParent = true;
                param.addRule(RelativeLayout.CENTER_HORIZONTAL);
                patchtip.setLayoutParams(param);
                mPatchtip = patchtip;

                TextView patchprogress = (TextView) layout.findViewById(R.id.patchprogress);
                RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                param2.setMargins(0, (int) (height * 0.70), 0, 0);
                param2.alignWithParent = true;
                param2.addRule(RelativeLayout.CENTER_HORIZONTAL);
                patchprogress.setLayoutParams(param2);
                mPatchprogress = patchprogress;

                // The repair text keeps the position its layout defines.
                mPatchrepair = (TextView) layout.findViewById(R.id.patchrepair);
                mCodeScanner = (ImageView) layout.findViewById(R.id.codescanner);
                // Hidden until showCodeScanner is called.
                mCodeScanner.setVisibility(View.GONE);
            }
            return d;
        }
    }
}
