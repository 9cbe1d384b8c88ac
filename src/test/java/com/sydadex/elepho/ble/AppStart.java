/*
 * Finds the launcher activity through the package manager rather than naming it, so it follows
 * whatever the manifest declares.
 */
package com.sydadex.elepho.ble;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import eclip.EClipSensor;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app's launcher activity as a phone would, with the e-Clip in range, runs
 * the splash, prints the texts on screen and saves a picture of it as target/start.png. Not a test:
 * run it with mvn -q test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = Phone.setUp();
        new EClipSensor();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Lets 8000 ms pass for the splash before the screen is read.
        Phone.wait(8000);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + "\n" + Phone.texts(activity));
        View root = activity.getWindow().getDecorView();
        // Unlike AppUtils.captureScreen, there is no minimum of 1, so a zero-sized decor view
        // makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist; try-with-resources closes the file even if
        // compress fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }
}
