/*
 * Drives MainActivity's monitor screen under Robolectric, with an EClipSensor feeding temperature
 * and battery readings and signal strength. Each test first calls Phone.setUp to reset the phone
 * and the shared static state. It then calls Phone.monitor to reach the monitor with one reading
 * already shown. After each action it advances phone time with Phone.wait, so that posted and
 * delayed work runs before the asserts. The tests cover units, temperature and battery alerts, the
 * shutdown screen on weak signal, a lost link, GPS or Bluetooth off, and the shut-down
 * confirmation.
 */
package com.sydadex.elepho.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.sydadex.elepho.ble.base.AppController;
import com.sydadex.elepho.ble.base.PrefKeys;
import com.sydadex.elepho.ble.main_controller.DrawerFragment;
import com.sydadex.elepho.ble.main_controller.MainActivity;
import com.sydadex.elepho.ble.main_controller.shutdown.ProgressFragment;
import com.sydadex.elepho.ble.main_controller.shutdown.ShutDownFragment;
import com.sydadex.elepho.ble.main_controller.shutdown.TemperatureFragment;

import eclip.EClipSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;

@RunWith(RobolectricTestRunner.class)
public class MonitorTest {

    /**
     * Returns the text of a TextView in the activity; the cast fails if the id names another kind
     * of view.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(MainActivity activity, int id) {
        // Returns the drawable resource id that the view's background was created from, so icons
        // can be compared as R.drawable values.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Marks the screen off in the shadow PowerManager, so the tests can check that an alarm raised
     * afterwards lifts the keyguard.
     */
    private static void screenOff(MainActivity activity) {
        shadowOf(activity.getSystemService(PowerManager.class)).setIsScreenOn(false);
    }

    private static boolean keyguardEnabled(MainActivity activity) {
        // Reads whether the keyguard is enabled through the shadow of a newly made lock, so the
        // asserts can follow what the app did to it.
        KeyguardManager.KeyguardLock lock = activity.getSystemService(KeyguardManager.class).newKeyguardLock("test");
        return ((ShadowKeyguardManager.ShadowKeyguardLock) Shadow.extract(lock)).isEnabled();
    }

    @Test
    public void readingsShowInTheUnitAndAHotOneRaisesTheAlarmUntilCancelled() {
        Phone.setUp();
        AppController.getPreferences().edit().putString(PrefKeys.TEMP_TYPE, PrefKeys.CELSIUS).commit();
        EClipSensor sensor = new EClipSensor();
        MainActivity activity = Phone.monitor(sensor);
        // With Celsius saved, Phone.monitor's first reading of 37 °C shows unchanged as 37.
        assertEquals("37", text(activity, R.id.tv_temp_reading));

        // The user switches to Fahrenheit and the alarm on in the settings drawer.
        MainActivity.settingButton.performClick();
        // Phone.wait(0) runs the drawer's posted work, so the temperature tab's views exist before
        // they are clicked.
        DrawerFragment.tempTab.performClick();
        Phone.wait(0);
        activity.findViewById(R.id.tv_far).performClick();
        activity.findViewById(R.id.img_switch).performClick();
        activity.findViewById(R.id.img_close_drawer).performClick();
        Phone.wait(0);
        // 34 °C is 93.2 °F and shows as 93 with the fraction dropped; it raises no alert.
        sensor.send(34, 90);
        Phone.wait(10);
        assertEquals("93", text(activity, R.id.tv_temp_reading));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lay_alert).getVisibility());

        // With the screen off, a 37 °C reading must bring up every part of the alarm: the alert
        // layout and its message, the sound and the lifted keyguard.
        screenOff(activity);
        sensor.send(37, 90);
        Phone.wait(10);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lay_alert).getVisibility());
        assertEquals(activity.getString(R.string.sydadex_high_temperature_alert), text(activity, R.id.tv_msg_alert));
        assertTrue(AlertPlayer.alertPlaying);
        assertFalse("the alarm shows over the lock screen", keyguardEnabled(activity));

        // Cancelling must undo each part: the layout is hidden, the sound stops,
        // MainActivity.isAlert is cleared and the keyguard is back.
        activity.findViewById(R.id.img_cancel_alert).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lay_alert).getVisibility());
        assertFalse(AlertPlayer.alertPlaying);
        assertFalse(MainActivity.isAlert);
        assertTrue("the lock screen is back", keyguardEnabled(activity));
    }

    @Test
    public void batteryLevelsSetTheIconAndLowOnesRaiseTheirAlerts() {
        Phone.setUp();
        EClipSensor sensor = new EClipSensor();
        MainActivity activity = Phone.monitor(sensor);
        sensor.send(30, 90);
        Phone.wait(10);
        // A 90% reading shows the full icon, and 50% shows the three-bar icon without raising an
        // alert.
        assertEquals(R.drawable.batt_full, background(activity, R.id.img_battery));
        sensor.send(30, 50);
        Phone.wait(10);
        assertEquals(R.drawable.batt_3_level, background(activity, R.id.img_battery));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.lay_alert).getVisibility());

        // At 15% the icon drops to one bar, and the low-battery message shows with the percentage.
        sensor.send(30, 15);
        Phone.wait(10);
        assertEquals(R.drawable.batt_1_level, background(activity, R.id.img_battery));
        assertEquals("BATTERY LEVEL\nLOW", text(activity, R.id.tv_msg_alert));
        assertEquals("15%", text(activity, R.id.tv_batt_per));

        // After 12 s of phone time a 10% reading shows the crossed icon, and the stronger message
        // replaces the low one.
        Phone.wait(12000);
        sensor.send(30, 10);
        Phone.wait(10);
        assertEquals(R.drawable.batt_cross, background(activity, R.id.img_battery));
        assertEquals("BATTERY LEVEL\n VERY LOW", text(activity, R.id.tv_msg_alert));

        // Tapping the battery icon opens a dialog that quotes the last reading.
        activity.findViewById(R.id.img_battery).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Your battery level is 10%",
                ((TextView) dialog.findViewById(R.id.dialog_info)).getText().toString());
    }

    @Test
    public void aWeakSignalOpensTheShutDownScreenAndContinueGoesBackToTheMonitor() {
        Phone.setUp();
        // The saved name is put into every line of the shutdown screen's question.
        AppController.getPreferences().edit().putString("baby_name", "Mia").commit();
        EClipSensor sensor = new EClipSensor();
        MainActivity activity = Phone.monitor(sensor);
        // An RSSI of -95 with the screen off must not open the shutdown screen by 12 s of phone
        // time, but must by 14 s.
        sensor.setRssi(-95);
        screenOff(activity);
        Phone.wait(12000);
        assertFalse(Phone.screen(activity) instanceof ShutDownFragment);
        Phone.wait(2000);
        assertTrue(Phone.screen(activity) instanceof ShutDownFragment);
        assertTrue(Phone.texts(activity).contains("Did you forget Mia?\nCheck if Mia is ok.\nIS Mia\nWITH YOU?"));
        assertTrue(AlertPlayer.disAlertPlaying);
        assertFalse("the screen shows over the lock screen", keyguardEnabled(activity));

        // Continue stops the disconnect sound, restores the lock screen and returns to the
        // monitor; 37 °C now shows as 98, which is 98.6 °F with the fraction dropped, as no unit
        // was saved in this test.
        activity.findViewById(R.id.btn_continue_monitoring).performClick();
        Phone.wait(0);
        assertFalse(AlertPlayer.disAlertPlaying);
        assertTrue("the lock screen is back", keyguardEnabled(activity));
        assertEquals("98", text(activity, R.id.tv_temp_reading));
    }

    @Test
    public void aLostLinkOpensTheShutDownScreenAndContinueSearchesAgainAndMonitorsAsBefore() {
        Phone.setUp();
        AppController.getPreferences().edit().putString(PrefKeys.TIME_DELAY, "0").commit(); // continue's lock: 2 s
        EClipSensor sensor = new EClipSensor();
        MainActivity activity = Phone.monitor(sensor);
        // Once the link drops, 2.1 s of phone time is enough for the shutdown screen, its question
        // without a name, and the disconnect sound.
        sensor.disconnect();
        Phone.wait(2100);
        assertTrue(Phone.screen(activity) instanceof ShutDownFragment);
        assertTrue(Phone.texts(activity).contains(activity.getString(R.string.did_you_forget_your_baby)));
        assertTrue(AlertPlayer.disAlertPlaying);

        // Continue starts a new search, which ProgressFragment shows.
        activity.findViewById(R.id.btn_continue_monitoring).performClick();
        Phone.wait(0);
        assertTrue(Phone.screen(activity) instanceof ProgressFragment);

        Phone.wait(1000);
        // A reading 1 s into the search brings back the monitor within a further 3.5 s.
        sensor.send(37, 90);
        Phone.wait(3500);
        assertTrue(Phone.screen(activity) instanceof TemperatureFragment);
        // Twelve seconds of weak signal is short of the 14 s the weak-signal test needed, so the
        // monitor must stay up; a shutdown screen here would mean weak reads were counted more
        // than once.
        sensor.setRssi(-95);
        Phone.wait(12000);
        assertTrue("each weak read counts once", Phone.screen(activity) instanceof TemperatureFragment);
    }

    @Test
    public void gpsSwitchedOffOpensTheShutDownScreen() {
        Phone.setUp();
        MainActivity activity = Phone.monitor(new EClipSensor());
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider changes, and 10 ms of phone time is enough for the shutdown screen
        // and its sound.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Phone.wait(10);
        assertTrue(Phone.screen(activity) instanceof ShutDownFragment);
        assertTrue(AlertPlayer.disAlertPlaying);
    }

    @Test
    public void bluetoothSwitchedOffOpensTheShutDownScreenAndStopsBle() {
        Phone.setUp();
        MainActivity activity = Phone.monitor(new EClipSensor());
        // The test sets both the adapter's state and the STATE_OFF broadcast, so the app sees
        // Bluetooth off whichever one it checks; the app must then clear MainActivity.connected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Phone.wait(10);
        assertTrue(Phone.screen(activity) instanceof ShutDownFragment);
        assertFalse(MainActivity.connected);
    }

    @Test
    public void backAndShutDownAskForConfirmationAndYesClosesTheApp() {
        Phone.setUp();
        MainActivity activity = Phone.monitor(new EClipSensor());
        // Back on the monitor asks for confirmation; No closes the dialog and leaves the activity
        // running.
        activity.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals("Are you sure you want to shut down?",
                ((TextView) confirm.findViewById(R.id.tv_confirm_shut_down_text)).getText().toString());
        confirm.findViewById(R.id.btn_no).performClick();
        assertFalse(confirm.isShowing());
        assertFalse(activity.isFinishing());

        // The shutdown screen's own button asks the same question, and Yes finishes the activity.
        activity.showFragment(new ShutDownFragment("shutdown"));
        Phone.wait(0);
        activity.findViewById(R.id.btn_shut_down_app).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(activity.isFinishing());
    }
}
