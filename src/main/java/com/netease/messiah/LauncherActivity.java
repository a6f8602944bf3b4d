/*
 * Starts the app. onCreate binds NationSpecial to this Activity, starts RUM and Photo, points
 * Photo at the files directory and shows the splash. Activity results go on to Photo and
 * configuration changes go on to SplashDialog.
 */
package com.netease.messiah;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.netease.wyclx.R;

/**
 * The app's start: sets the engine bridge and the monitoring library going and shows the splash.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is not kept, because the constructor only stores this Activity in
        // NationSpecial's static field.
        new NationSpecial(this);
        new RUM(this).initialize();
        RUM.getInstance().InitRUM();
        new Photo(this).initialize();
        Photo.initPath(getFilesDir().getAbsolutePath());
        SplashDialog.showSplash(this, R.drawable.splash, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Photo starts its camera, gallery, crop and picker screens from this Activity, so their
        // results come back through here.
        Photo.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SplashDialog.onConfigurationChanged(this);
    }
}
