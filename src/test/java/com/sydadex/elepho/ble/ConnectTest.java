/*
 * Robolectric tests of MainActivity's connection flow, with a sensor created or not: the welcome
 * screen, the wait, monitoring, a lost Bluetooth link, giving up after ten seconds, and the bottom
 * sheet. Each test starts with Phone.setUp(), and the waits set the moment at which each screen is
 * checked.
 */
package com.sydadex.elepho.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydadex.elepho.ble.base.AppController;
import com.sydadex.elepho.ble.base.PrefKeys;
import com.sydadex.elepho.ble.ble.GattAttributes;
import com.sydadex.elepho.ble.main_controller.MainActivity;

import eclip.EClipSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void didYouKnowConnectsAndItsSettingsButtonsOpenTheDrawer() {
        Phone.setUp();
        new EClipSensor();
        // Unlike the other tests, SAVED_STATE is not set to false first, and the "Did you know?"
        // screen is expected.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Phone.texts(activity).contains("Did you know?"));

        // Both settings buttons are checked against the left drawer in the same way.
        activity.findViewById(R.id.btn_setting).performClick();
        assertTrue(MainActivity.drawerLayout.g(Gravity.LEFT));
        MainActivity.drawerLayout.f(Gravity.LEFT);
        activity.findViewById(R.id.btn_settings_did_you_know).performClick();
        assertTrue(MainActivity.drawerLayout.g(Gravity.LEFT));
        MainActivity.drawerLayout.f(Gravity.LEFT);

        activity.findViewById(R.id.btn_connect).performClick();
        Phone.wait(0);
        assertTrue(Phone.texts(activity).contains("Searching for your e-Clip..."));
        // Read with a default of true, so the assertion passes only if false was actually stored;
        // the welcome screen is then not shown at the next start.
        assertFalse(AppController.getPreferences().getBoolean(PrefKeys.SAVED_STATE, true));
    }

    @Test
    public void theSensorInRangeIsConnectedAndMonitoredThreeSecondsLater() {
        Phone.setUp();
        EClipSensor sensor = new EClipSensor();
        // commit() writes synchronously, so the activity built next reads false.
        AppController.getPreferences().edit().putBoolean(PrefKeys.SAVED_STATE, false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_please_wait).getVisibility());

        sensor.send(37, 90);
        Phone.wait(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_start_monitoring).getVisibility());
        // These waits put the monitoring screen between 2.9 s and 3.1 s after the reading: it is
        // absent at 100 + 2800 ms and present at 3100 ms.
        Phone.wait(2800);
        assertTrue(activity.findViewById(R.id.tv_temp_reading) == null);
        Phone.wait(200);
        // 98 is 37 °C in Fahrenheit with the fraction dropped: 37 × 9 / 5 + 32 = 98.6.
        assertEquals("98", ((TextView) activity.findViewById(R.id.tv_temp_reading)).getText().toString());
    }

    @Test
    public void aLinkLostBeforeMonitoringStartsIsMonitoredOnceTheSensorIsBack() {
        Phone.setUp();
        EClipSensor sensor = new EClipSensor();
        AppController.getPreferences().edit().putBoolean(PrefKeys.SAVED_STATE, false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        sensor.send(37, 90);
        Phone.wait(100);
        // Bluetooth goes off while the start-monitoring screen is up, before the three seconds
        // have passed.
        bluetooth(activity, false);
        Phone.wait(3500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_cannot_connect).getVisibility());

        // A reading after Bluetooth is back must start the same three-second path again.
        bluetooth(activity, true);
        Phone.wait(1000);
        sensor.send(37, 90);
        Phone.wait(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_start_monitoring).getVisibility());
        Phone.wait(3000);
        assertEquals("98", ((TextView) activity.findViewById(R.id.tv_temp_reading)).getText().toString());
    }

    private static void bluetooth(MainActivity activity, boolean on) {
        // Both the shadow adapter's state and the broadcast change, and the extra carries the
        // state that BluetoothStateReceiver reads.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
    }

    @Test
    public void withNoSensorItCannotConnectAfterTenSecondsAndTriesAgainAndLeavingStopsTheScan() {
        Phone.setUp();
        AppController.getPreferences().edit().putBoolean(PrefKeys.SAVED_STATE, false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // No sensor is created. 9900 ms falls just short of ten seconds, and 200 ms more passes
        // them.
        Phone.wait(9900);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_cannot_connect).getVisibility());
        Phone.wait(200);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_cannot_connect).getVisibility());

        activity.findViewById(R.id.try_again).performClick();
        Phone.wait(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_please_wait).getVisibility());
        // A tap on try again shows the wait screen and sets the static scanning flag.
        assertTrue(MainActivity.scanning);

        controller.pause().stop().destroy();
        // After destroy, no scan callback may remain registered with the shadow scanner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void theBottomSheetListsTheServicesAndATapExpandsAndCollapsesIt() {
        Phone.setUp();
        MainActivity activity = Phone.monitor(new EClipSensor());
        TextView header = activity.findViewById(R.id.tv_notified_character);
        // The header text keeps the spelling "Expend", so this test must change along with it.
        assertEquals("Click to Expend\n" + GattAttributes.NOTIFY_CHARACTERISTIC, header.getText().toString());
        LinearLayout list = activity.findViewById(R.id.ll_character);
        assertEquals(GattAttributes.SENSOR_SERVICE, ((TextView) list.getChildAt(0)).getText().toString());
        TextView readings = (TextView) list.getChildAt(1);
        // Characteristic rows are indented with a tab under their service row, and the notifying
        // one is green.
        assertEquals("\t" + GattAttributes.NOTIFY_CHARACTERISTIC, readings.getText().toString());
        assertEquals(Color.GREEN, readings.getCurrentTextColor());

        View sheet = activity.findViewById(R.id.cv_login_bottom);
        // The height is read from the layout params, so it is the value the click code sets, not a
        // measured size.
        int collapsed = sheet.getLayoutParams().height;
        header.performClick();
        assertTrue(sheet.getLayoutParams().height > collapsed);
        header.performClick();
        // A second tap returns the sheet to exactly its first height.
        assertEquals(collapsed, sheet.getLayoutParams().height);
    }
}
