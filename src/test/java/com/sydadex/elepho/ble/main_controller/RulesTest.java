/*
 * Robolectric tests that drive the monitoring screens through an EClipSensor and judge
 * AlertPlayer, MainActivity and the drawer only by what the screen shows and what their static
 * fields hold. Each test calls Phone.setUp, creates a sensor, and then uses monitor() or
 * Phone.monitor to get the activity before it sends anything. show() sends one reading and returns
 * the displayed text, alarm() reads the red alert, and click() presses a view, all against the
 * shared sensor and activity fields. The tone tests capture every MediaPlayer data source through
 * a ShadowMediaPlayer hook and map it back to a tone name with playedName().
 */
package com.sydadex.elepho.ble.main_controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.app.FragmentManager;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.sydadex.elepho.ble.AlertPlayer;
import com.sydadex.elepho.ble.Phone;
import com.sydadex.elepho.ble.R;
import com.sydadex.elepho.ble.base.AppController;
import com.sydadex.elepho.ble.base.PrefKeys;
import com.sydadex.elepho.ble.main_controller.shutdown.ShutDownFragment;
import com.sydadex.elepho.ble.main_controller.shutdown.TemperatureFragment;

import eclip.EClipSensor;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The rules the monitoring jobs rest on: conversion and display clamping, alarm start/keep/end,
 * delay timers, the lost-link counters, the drawer's tab switching and the choice of tone. In this
 * package for DrawerFragment.tabManager, which is package-private.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The name playedName() returns for the app's raw connection-alert resource, so that the
     * bundled tone can be compared with ringtone names in the same assertions.
     */
    private static final String BUNDLED = "bundled tone";
    /**
     * Shared by monitor() and show(); a test assigns a new one before it calls either.
     */
    private EClipSensor sensor;
    /**
     * Set by monitor() or directly by a test; alarm(), click() and show() look their views up in
     * it.
     */
    private MainActivity activity;
    /**
     * Filled by the media-info provider of the tone test each time a player is given a data
     * source, so it holds the most recent source that playedName() names.
     */
    private DataSource played;

    /** Saves the settings, starts the monitor, and opens the drawer's temperature tab, which applies them. */
    private void monitor(String unit, int hotIndex, int coldIndex, boolean alarm) {
        // Indices and delays are stored as strings, and commit() writes before it returns, so the
        // monitor started on the next line reads these values and not older ones.
        AppController.getPreferences().edit().putString(PrefKeys.TEMP_TYPE, unit)
                .putString(PrefKeys.HOT_TEMP_INDEX, "" + hotIndex).putString(PrefKeys.COLD_TEMP_INDEX, "" + coldIndex)
                .putBoolean(PrefKeys.ALERT_LOOP, alarm).putString(PrefKeys.TIME_DELAY, "0")
                .putString(PrefKeys.TEMP_DELAY, "0").commit();
        activity = Phone.monitor(sensor);
        DrawerFragment.tempTab.performClick();
        Phone.wait(100);
    }

    /** Sends a reading in °C and returns what the monitor shows for it. */
    private String show(int celsius) {
        sensor.send(celsius, 90);
        Phone.wait(10);
        TextView reading = activity.findViewById(R.id.tv_temp_reading);
        // Null rather than a crash when the current screen has no reading view, so the caller's
        // assertEquals fails with its own message.
        return reading == null ? null : reading.getText().toString();
    }

    /**
     * Returns whether the red alert layout is visible, and fails the test at once if that differs
     * from the static MainActivity.isAlert, so every alarm check also checks the flag.
     */
    private boolean alarm() {
        boolean shown = activity.findViewById(R.id.lay_alert).getVisibility() == View.VISIBLE;
        assertEquals("red alert shown as MainActivity.isAlert says", MainActivity.isAlert, shown);
        return shown;
    }

    /**
     * Clicks the activity's view with this id, then calls Phone.wait(100) so the click's effects
     * can settle before the next step.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        Phone.wait(100);
    }

    @Test
    public void fahrenheitMultipliesBeforeDividingAndReadingsPastTheScaleClampByThePreviousAlarm() {
        Phone.setUp();
        sensor = new EClipSensor();
        monitor(PrefKeys.TEMP_TYPE_FAR, 5, 0, false); // 95 °F / 50 °F
        // The pairs give integer °F = °C * 9 / 5 + 32 with the product taken first: 4 °C gives 36
        // / 5 = 7, plus 32 is 39, and 39 °C gives 351 / 5 = 70, plus 32 is 102.
        int[][] steps = {{0, 32}, {4, 39}, {5, 41}, {33, 91}, {35, 95}, {39, 102}, {40, 104}, {45, 113}};
        for (int[] step : steps) {
            assertEquals(step[0] + " °C", "" + step[1], show(step[0]));
        }
        click(R.id.img_switch); // alarm on: a hot or cold reading now records which limit it crossed
        // Past the scale means 100 °C (212 °F) and above or -10 °C (14 °F) and below, in either unit.
        String[][] fahrenheit = {{"20", "68"}, {"40", "104"}, {"40", "104"}, {"100", ">212"}, {"20", "68"},
                {"-25", "-13"}, {"-25", "<30"}, {"40", "104"}};
        // A past-scale reading shows its own value when the reading before it crossed no limit
        // (-25 after 20 gives -13), ">212" when that reading crossed the hot limit (100 after 40),
        // and "<30" when it crossed the cold limit (-25 after -25).
        for (String[] step : fahrenheit) {
            assertEquals(step[0] + " °C after the previous reading", step[1], show(Integer.parseInt(step[0])));
        }
        click(R.id.tv_cel); // 35 °C / 10 °C
        // In °C the clamped texts are ">100" and "<0"; each first past-scale reading follows 20,
        // which crosses no limit, so it shows as it is, 100 or -10.
        String[][] celsius = {{"20", "20"}, {"100", "100"}, {"100", ">100"}, {"20", "20"}, {"-10", "-10"},
                {"-10", "<0"}};
        for (String[] step : celsius) {
            assertEquals(step[0] + " °C after the previous reading", step[1], show(Integer.parseInt(step[0])));
        }
    }

    @Test
    public void alarmStartsAtEitherLimitInclusiveStaysAtTheLimitAndEndsStrictlyInside() {
        Phone.setUp();
        sensor = new EClipSensor();
        monitor(PrefKeys.TEMP_TYPE_FAR, 3, 5, true); // 91 °F / 59 °F
        // reading °C, alarm after it: 32 = 89 °F, 33 = 91 °F (86 if the division came first), 16 = 60 °F, 15 = 59 °F
        int[][] steps = {{32, 0}, {33, 1}, {33, 1}, {32, 0}, {16, 0}, {15, 1}, {15, 1}, {16, 0}};
        // Each pair is a reading and whether the alarm is on after it: reaching a limit starts the
        // alarm, a second reading at the limit keeps it, and one step back inside ends it.
        for (int[] step : steps) {
            show(step[0]);
            assertEquals(step[0] + " °C in °F", step[1] == 1, alarm());
        }
        click(R.id.tv_cel); // 33 °C / 15 °C
        // The same pairs hold in °C because indices 3 and 5 give 33 and 15 °C there, which convert
        // to exactly 91 and 59 °F.
        for (int[] step : steps) {
            show(step[0]);
            assertEquals(step[0] + " °C", step[1] == 1, alarm());
        }
    }

    @Test
    public void noAlarmWithTheSwitchOffNorWhileTheSnoozeAfterCancelHolds() {
        Phone.setUp();
        sensor = new EClipSensor();
        monitor(PrefKeys.CELSIUS, 0, 5, false); // 30 °C / 15 °C, snooze 2 s
        assertEquals("40", show(40));
        assertFalse("switch off, hot", alarm());
        assertEquals("0", show(0));
        assertFalse("switch off, cold", alarm());
        click(R.id.img_switch);
        // 30 °C equals the hot limit, which is enough to start the alarm, as the previous test
        // shows.
        show(30);
        assertTrue(alarm());
        click(R.id.img_cancel_alert);
        show(40);
        assertFalse("snoozed, hot", alarm());
        // About 1 s after the cancel, inside the 2 s snooze, so a cold reading is held off as well
        // as a hot one.
        Phone.wait(1000);
        show(0);
        assertFalse("snoozed, cold", alarm());
        // Now about 2.5 s after the cancel, past the snooze.
        Phone.wait(1500);
        show(40);
        assertTrue("snooze over", alarm());
    }

    @Test
    public void delaySettingsGiveTheTimerLengthsAndTheTimersClearTheLocksAfterIt() {
        Phone.setUp();
        sensor = new EClipSensor();
        monitor(PrefKeys.TEMP_TYPE_FAR, 5, 0, false);
        Phone.wait(3000); // the start's 2 s countdowns have ended
        long[] lengths = {2000, 30000, 60000, 120000, 180000};
        for (int setting = 0; setting < lengths.length; setting++) {
            long length = lengths[setting];
            AppController.getPreferences().edit().putString(PrefKeys.TIME_DELAY, "" + setting)
                    .putString(PrefKeys.TEMP_DELAY, "" + setting).commit();
            // As continue monitoring and the cancel button leave them.
            AlertPlayer.timeDelayLockExists = AlertPlayer.tempDelayLockExists = true;
            // 37 °C is 98 °F, over the 95 °F limit, but the alarm switch is off, so no alarm gets
            // in the way of the timers.
            show(37);
            assertEquals("TIME_DELAY " + setting, length, AlertPlayer.shortTimeoutMs);
            assertEquals("TEMP_DELAY " + setting, length, AlertPlayer.longTimeoutMs);
            // Half the length, a reading, then up to 500 ms before the full length: if the second
            // reading had restarted the countdowns, the locks would still be held at the check one
            // second later, e.g. 3 s instead of 2 s for setting 0.
            Phone.wait((int) length / 2);
            show(37); // a reading while the countdowns run does not push their end back
            Phone.wait((int) length / 2 - 500);
            assertTrue("locks held before " + length, AlertPlayer.timeDelayLockExists && AlertPlayer.tempDelayLockExists);
            Phone.wait(1000);
            assertFalse("time lock cleared after " + length, AlertPlayer.timeDelayLockExists);
            assertFalse("temp lock cleared after " + length, AlertPlayer.tempDelayLockExists);
        }
    }

    @Test
    public void linkIsLostOnTheWeakReadAfterMaxRetriesWeakOnesAndStrongerReadsDoNotReset() {
        Phone.setUp();
        sensor = new EClipSensor();
        monitor(PrefKeys.TEMP_TYPE_FAR, 5, 0, false);
        // A value equal to rssiThreshold already counts as weak; the single weak read after the
        // stronger spell is then read maxRetries + 1, which proves the count was neither reset nor
        // advanced in between.
        sensor.setRssi(AlertPlayer.rssiThreshold); // the service reads the RSSI once a second
        for (int read = 1; read <= AlertPlayer.maxRetries; read++) {
            Phone.wait(1000);
            assertTrue("weak read " + read, Phone.screen(activity) instanceof TemperatureFragment);
        }
        sensor.setRssi(AlertPlayer.rssiThreshold + 1);
        Phone.wait(3000);
        sensor.setRssi(-40);
        Phone.wait(2000);
        assertTrue("stronger reads neither count nor reset", Phone.screen(activity) instanceof TemperatureFragment);
        sensor.setRssi(-100);
        Phone.wait(1000);
        assertTrue("weak read " + (AlertPlayer.maxRetries + 1), Phone.screen(activity) instanceof ShutDownFragment);
    }

    @Test
    public void distanceBeyondFiveMetresLosesTheLinkOnReachingTheReconnectLimit() {
        Phone.setUp();
        sensor = new EClipSensor();
        // -88 dBm steady: 0.75 * -88 + 0.08 * -88 = -73.04, 10^(74.04 / 20) / 1000 = 5.04 m.
        sensor.setRssi(-88);
        monitor(PrefKeys.TEMP_TYPE_FAR, 5, 0, false);
        // Each far reading counts once; reconnectLimit of them keep the monitor and the next one
        // loses the link.
        for (int far = 1; far <= AlertPlayer.reconnectLimit; far++) {
            show(37);
            assertTrue("far reading " + far, Phone.screen(activity) instanceof TemperatureFragment);
        }
        show(37);
        assertTrue("far reading " + (AlertPlayer.reconnectLimit + 1), Phone.screen(activity) instanceof ShutDownFragment);
        // -87 dBm steady: 4.58 m, never far.
        sensor.setRssi(-87);
        // The wait lets the once-a-second RSSI read pick up the new value before continue
        // monitoring is pressed.
        Phone.wait(1000);
        click(R.id.btn_continue_monitoring);
        Phone.wait(2500); // continue monitoring's 2 s lock has ended
        for (int near = 1; near <= 2 * AlertPlayer.reconnectLimit; near++) {
            show(37);
            assertTrue("near reading " + near, Phone.screen(activity) instanceof TemperatureFragment);
        }
        // A sudden -100 dBm is averaged with the last 20 readings' -87: the first two stay near.
        sensor.setRssi(-100);
        Phone.wait(1000);
        // far starts at -1 so that the two readings the average still keeps near come first (-1
        // and 0) and the far ones are numbered 1 to reconnectLimit, as in the first loop.
        for (int far = -1; far <= AlertPlayer.reconnectLimit; far++) {
            show(37);
            assertTrue("reading " + far + " after the drop", Phone.screen(activity) instanceof TemperatureFragment);
        }
        show(37);
        assertTrue(Phone.screen(activity) instanceof ShutDownFragment);
    }

    @Test
    public void theShutDownScreenAveragesTheSignalCountsEachFarReadingOnceAndReopensOnTheLimits() {
        Phone.setUp();
        sensor = new EClipSensor();
        monitor(PrefKeys.TEMP_TYPE_FAR, 5, 0, false);
        // The screen as Android restores it, with no reason and so no mute.
        activity.showFragment(new ShutDownFragment());
        Phone.wait(100);
        Fragment screen = Phone.screen(activity);
        // Twenty readings at the steady signal fill the 20-reading average, so the drop below
        // starts from a known value.
        for (int steady = 1; steady <= 20; steady++) {
            show(37); // -60 dBm
        }
        // -100 dBm: the 20-reading average falls 2 dBm a reading and reads far from the 15th on.
        sensor.setRssi(-100);
        Phone.wait(1000);
        // Readings 1 to 14 are near and the next reconnectLimit far ones are tolerated, so the
        // screen changes first on reading 15 + reconnectLimit.
        for (int reading = 1; reading < 15 + AlertPlayer.reconnectLimit; reading++) {
            show(37);
            assertSame("reading " + reading + " after the drop", screen, Phone.screen(activity));
        }
        show(37);
        // Only shows that a different fragment is now on screen.
        assertNotSame(screen, Phone.screen(activity));

        // A weak reading, that is not far, after maxRetries weak signal reads opens the screen again.
        activity.showFragment(new ShutDownFragment());
        Phone.wait(100);
        screen = Phone.screen(activity);
        sensor.setRssi(-95);
        // Twelve seconds of once-a-second weak reads leave the screen alone; only the temperature
        // reading after them replaces it.
        Phone.wait(12000);
        assertSame(screen, Phone.screen(activity));
        show(37);
        assertNotSame(screen, Phone.screen(activity));
    }

    @Test
    public void switchingTabsDetachesTheOldFragmentAndAnUnknownTagThrows() {
        Phone.setUp();
        activity = Phone.monitor(new EClipSensor());
        // The drawer's tab fragments live in its child fragment manager and are found by their
        // tags.
        FragmentManager tabs = activity.getFragmentManager().findFragmentById(R.id.fragment_navigation_drawer)
                .getChildFragmentManager();
        Fragment baby = tabs.findFragmentByTag("baby");
        assertFalse(baby.isDetached());
        DrawerFragment.distanceTab.performClick();
        Phone.wait(100);
        Fragment distance = tabs.findFragmentByTag("distance");
        assertTrue("old tab detached", baby.isDetached());
        assertTrue(distance.isAdded() && !distance.isDetached());
        DrawerFragment.babyTab.performClick();
        Phone.wait(100);
        assertSame("the tab's fragment is reused", baby, tabs.findFragmentByTag("baby"));
        assertFalse(baby.isDetached());
        assertTrue(distance.isDetached());
        assertNull("the current tab again changes nothing", DrawerFragment.tabManager.switchTab("baby", null));
        // An unknown tag throws IllegalStateException, and the following call shows the failed
        // switch left the baby tab current.
        assertThrows(IllegalStateException.class, () -> DrawerFragment.tabManager.switchTab("settings", null));
        assertNull("still on the baby tab", DrawerFragment.tabManager.switchTab("baby", null));
    }

    @Test
    public void tonesAreChosenByTheSavedIndexAndTheVoiceNamesPlayTheBundledTone() {
        Phone.setUp();
        // Every source is accepted as a 600 ms clip with no preparation delay, and the last one
        // asked for is kept in played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played = source;
            return new ShadowMediaPlayer.MediaInfo(600, 0);
        });
        activity = Phone.monitor(new EClipSensor());
        List<String> alertNames = AlertPlayer.alertToneNames;
        List<String> disNames = AlertPlayer.disToneNames;
        assertEquals("the phone's two ringtones", 2, alertNames.size());
        // The app lists only ringtones; the voice message is added as a third choice.
        alertNames.add("Custom Voice Msg");
        assertEquals("no saved index: the first", alertNames.get(0), playAlert());
        for (int index = 0; index < alertNames.size(); index++) {
            AppController.getPreferences().edit().putString(PrefKeys.ALERT_TONE_INDEX, "" + index).commit();
            String name = alertNames.get(index);
            assertEquals(name.equals("Custom Voice Msg") ? BUNDLED : name, playAlert());
        }
        assertEquals(3, disNames.size());
        assertEquals("Remember your baby", disNames.get(0));
        // Unset, the disconnect tone index picks the first name, "Remember your baby", which plays
        // the bundled tone.
        assertEquals("no saved index: the first", BUNDLED, playDisAlert());
        for (int index = 0; index < disNames.size(); index++) {
            AppController.getPreferences().edit().putString(PrefKeys.DISCONNECT_TONE_INDEX, "" + index).commit();
            // Only the first disconnect name maps to the bundled tone; the others are found in
            // toneUris as ringtones are.
            assertEquals(index == 0 ? BUNDLED : disNames.get(index), playDisAlert());
        }
    }

    @Test
    public void aTonePlayedAgainStopsTheOldOneAndEachStopReleasesItsPlayerAndRestoresTheVolume() {
        Phone.setUp();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        activity = Phone.monitor(new EClipSensor());
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // The music volume is set to 5 beforehand, so the check after stopping proves the player
        // put back the user's level.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        AlertPlayer.playAlert(activity);
        AlertPlayer.playAlert(activity);
        AlertPlayer.playDisAlert(activity);
        AlertPlayer.playDisAlert(activity);
        // Only stopDisAlert is called, yet all four players must end released, so the calls in
        // between must have ended the alert players.
        AlertPlayer.stopDisAlert();
        assertEquals("the user's volume", 5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals("stopped and released", ShadowMediaPlayer.State.END, player.getState());
        }
    }

    /** Plays the alert tone as the alarm does, after stopping any tone; returns the tone's name. */
    private String playAlert() {
        AlertPlayer.stopAlert();
        AlertPlayer.stopDisAlert();
        AlertPlayer.playAlert(activity);
        return playedName();
    }

    private String playDisAlert() {
        AlertPlayer.stopAlert();
        AlertPlayer.stopDisAlert();
        AlertPlayer.playDisAlert(activity);
        return playedName();
    }

    /**
     * Compares the last source first with the android.resource URI of the bundled raw tone, then
     * with every entry of toneUris; a source found in neither gives a text that shows up in the
     * failing assertion.
     */
    private String playedName() {
        if (played.equals(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/"
                + R.raw.sydadex_connection_alert))) {
            return BUNDLED;
        }
        for (String name : AlertPlayer.toneUris.keySet()) {
            if (played.equals(DataSource.toDataSource(AlertPlayer.toneUris.get(name)))) {
                return name;
            }
        }
        return "an unknown source";
    }
}
