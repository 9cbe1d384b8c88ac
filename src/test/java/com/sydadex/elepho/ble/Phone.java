/*
 * Prepares the Robolectric phone for each test and holds the helpers the tests share. setUp must
 * run first in every test: it turns on Bluetooth LE and GPS, grants the permissions and binds
 * BluetoothLeService to its running instance. It also adds two ringtones and resets AlertPlayer
 * and MainActivity static fields, which would otherwise carry over between tests in the same JVM.
 * monitor then brings MainActivity up to the monitor screen, wait advances the main looper's
 * clock, and texts and screen let the asserts read what is shown.
 */
package com.sydadex.elepho.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydadex.elepho.ble.base.AppController;
import com.sydadex.elepho.ble.base.PrefKeys;
import com.sydadex.elepho.ble.ble.BluetoothLeService;
import com.sydadex.elepho.ble.main_controller.MainActivity;

import eclip.EClipSensor;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The phone that hosts the app under Robolectric: Bluetooth LE and GPS on, permissions granted. */
public class Phone {

    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // Bluetooth and GPS start on, so that tests can switch one of them off to open the
        // shutdown screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Binding the BLE service hands over the running service's binder, as Android does.
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
        // Two ringtones on the phone, and a media player that plays anything.
        for (String title : new String[]{"Beep", "Chime"}) {
            ContentValues tone = new ContentValues();
            tone.put(MediaStore.Audio.Media.TITLE, title);
            tone.put(MediaStore.Audio.Media.TITLE_KEY, title);
            tone.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
            app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, tone);
        }
        // Every data source reports a 600 ms duration with no preparation delay, so playback
        // starts at once without real audio files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
        // A new test is a new start of the app's process: its static state starts afresh.
        AlertPlayer.stopAlert();
        AlertPlayer.stopDisAlert();
        AlertPlayer.prefs = AppController.getPreferences();
        AlertPlayer.alertToneNames.clear();
        AlertPlayer.disToneNames.clear();
        AlertPlayer.muted = AlertPlayer.silenced = AlertPlayer.looping = AlertPlayer.timedPlayback = false;
        AlertPlayer.timeDelayLockExists = AlertPlayer.tempDelayLockExists = false;
        AlertPlayer.timeRunnableRunning = AlertPlayer.tempRunnableRunning = false;
        AlertPlayer.batteryAlertState = AlertPlayer.lastTempAlert = 0;
        MainActivity.isAlert = MainActivity.connected = MainActivity.scanning = false;
        return app;
    }

    /** Starts MainActivity past the "did you know" screen, connected to the sensor, on to the monitor. */
    public static MainActivity monitor(EClipSensor sensor) {
        // This must be committed before the activity is built, because setup() runs onCreate at
        // once.
        AppController.getPreferences().edit().putBoolean(PrefKeys.SAVED_STATE, false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first reading, 37 °C at 90%, plus 3.5 s of phone time brings up the monitor; tests
        // that check the first value see this reading.
        sensor.send(37, 90);
        wait(3500);
        return activity;
    }

    /** Runs the main looper for that many milliseconds of phone time. */
    public static void wait(int millis) {
        // idleFor runs, in order, every task that falls due within the span, including delayed
        // ones, and moves the clock on; 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The texts of the visible views, one a line. */
    public static String texts(View view) {
        // A hidden view adds nothing, and neither does its whole subtree.
        if (!view.isShown()) {
            return "";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty TextView adds no blank line.
            return text.length() == 0 ? "" : text + "\n";
        }
        StringBuilder out = new StringBuilder();
        // Children are visited in order, so lines come out depth first in layout order; views that
        // are neither TextViews nor groups add nothing.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The screen that MainActivity shows in its container. */
    public static Fragment screen(MainActivity activity) {
        // Returns null when the container holds no fragment.
        return activity.getFragmentManager().findFragmentById(R.id.fl_container_body);
    }

    public static String texts(Activity activity) {
        // Starts from the activity window's decor view, so text in dialogs, which have their own
        // windows, is left out.
        return texts(activity.getWindow().getDecorView());
    }
}
