/*
 * Groups static helpers with one lifecycle-callback instance. Only track(), called from
 * AppController.onCreate, registers that instance. isAppInBackground() reads its start/stop count,
 * so it throws NullPointerException if called before track().
 */
package com.sydadex.elepho.ble.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.sydadex.elepho.ble.main_controller.shutdown.ProgressFragment;

import java.io.File;

/**
 * Helpers shared by the screens. The instance that AppController has track() register counts the
 * app's started activities, so that isAppInBackground() knows when none is in the foreground.
 */
public class AppUtils implements Application.ActivityLifecycleCallbacks {

    private static AppUtils tracker;
    /**
     * Goes up one on each onActivityStarted and down one on each onActivityStopped. A started (1),
     * B started (2), A stopped (1) is still the foreground; only 0 means none is started.
     */
    private int startedActivities;
    private Activity activity;

    public static void track(Application application) {
        tracker = new AppUtils();
        application.registerActivityLifecycleCallbacks(tracker);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which is reported as not connected.
        return info != null && info.isConnected();
    }

    public static int dpToPx(int dp, Context context) {
        // Rounded, not truncated: 10 dp at density 2.625 is 26.25, giving 26.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static void hideKeyboard(Activity activity) {
        // Uses the decor view's window token, so it works whichever view has focus.
        View view = activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static AppUtils setContext(Activity activity) {
        // A new instance, separate from the tracker and never registered, so it counts nothing.
        AppUtils utils = new AppUtils();
        utils.activity = activity;
        return utils;
    }

    public static boolean isAppInBackground() {
        return tracker.startedActivities == 0;
    }

    public static Bitmap captureScreen(Activity activity) {
        View view = activity.getWindow().getDecorView().getRootView();
        // Math.max keeps the size at least 1 by 1, since createBitmap throws on a zero width or
        // height before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Shrinks the picture by the radius and stretches it back with filtering. */
    public static Bitmap blurBitmap(Bitmap bitmap, int radius) {
        // For example, 1080 by 1920 with radius 8 shrinks to 135 by 240. Radius 0 throws
        // ArithmeticException, and a radius larger than a side clamps that side to 1 pixel.
        Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / radius),
                Math.max(1, bitmap.getHeight() / radius), true);
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    /** Shows directory/profile.jpg on the connection screen's baby image for that state. */
    public static void updateProfileImage(String directory, String state) {
        // Any state other than these two selects no view and nothing changes; the views are static
        // fields of ProgressFragment.
        ImageView image = "searching".equals(state) ? ProgressFragment.imgBabyProgress
                : "connected".equals(state) ? ProgressFragment.imgBabyConnected : null;
        File file = new File(directory, "profile.jpg");
        // A missing file also leaves the image as it was.
        if (image != null && file.exists()) {
            image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
