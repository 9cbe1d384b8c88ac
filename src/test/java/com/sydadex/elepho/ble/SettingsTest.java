/*
 * Exercises the settings drawer from a connected monitor. Each test calls Phone.setUp and opens
 * the drawer, then clicks, picks and waits short spans of phone time. It then checks saved
 * preferences, AlertPlayer state, the tones played and what the monitor shows. The media player
 * shadow records every data source into played, so its last entry is the tone previewed most
 * recently. The click and tab helpers always wait 10 ms afterwards, so posted work runs before the
 * asserts.
 */
package com.sydadex.elepho.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabWidget;

import com.sydadex.elepho.ble.base.AppController;
import com.sydadex.elepho.ble.base.PrefKeys;
import com.sydadex.elepho.ble.main_controller.MainActivity;
import com.sydadex.elepho.ble.main_controller.shutdown.TemperatureFragment;

import eclip.EClipSensor;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The settings drawer: baby profile, distance and temperature tabs, and the drawer itself. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set by openSettings or directly by a test; every view helper reads from it.
     */
    private MainActivity activity;
    /**
     * Data sources in the order the media player opened them.
     */
    private final List<DataSource> played = new ArrayList<>();

    /** The monitor with the e-Clip connected, and the drawer opened with its settings icon. */
    private EClipSensor openSettings() {
        // Set before the activity is built, so every tone the activity prepares is recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(600, 0);
        });
        EClipSensor sensor = new EClipSensor();
        activity = Phone.monitor(sensor);
        click(R.id.img_settings_icon);
        return sensor;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        Phone.wait(10);
    }

    /**
     * Tabs are clicked through the TabWidget's own child views, which relies on the framework
     * TabHost that RealTabHost lets run.
     */
    private void tab(int index) {
        ((TabWidget) view(android.R.id.tabs)).getChildTabViewAt(index).performClick();
        Phone.wait(10);
    }

    /**
     * Selects as a tap on the drop-down does: the spinner lays out and tells its listener once.
     * (Robolectric's setSelection(int) would also tell it at once, a second time.)
     */
    private void pick(int spinnerId, int position) {
        ((Spinner) view(spinnerId)).setSelection(position, false);
        Phone.wait(10);
    }

    /** The data source of the tone last played, as the tone named by the spinner's selection. */
    private void assertPlayed(int spinnerId) {
        // toneUris maps the tone name shown by the spinner to its URI string, which is compared,
        // as a DataSource, with the last one recorded.
        String tone = AlertPlayer.toneUris.get(((Spinner) view(spinnerId)).getSelectedItem());
        assertEquals(DataSource.toDataSource(tone), played.get(played.size() - 1));
    }

    private int color(int id) {
        // These labels have plain ColorDrawable backgrounds; any other drawable would fail the
        // cast.
        return ((ColorDrawable) view(id).getBackground()).getColor();
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static String saved(String key) {
        // Returns null when the key was never saved.
        return AppController.getPreferences().getString(key, null);
    }

    @Test
    public void babyProfileSavesNameAndPhotoThatReachesTheMonitor() {
        Application app = Phone.setUp();
        openSettings();
        EditText name = (EditText) view(R.id.edt_baby_name);
        // Saving an empty name sets an error on the field and writes nothing.
        click(R.id.tv_save_baby_name);
        assertEquals("empty!", String.valueOf(name.getError()));
        assertNull(saved("baby_name"));
        name.setText("Mia");
        click(R.id.tv_save_baby_name);
        assertEquals("Mia", saved("baby_name"));

        // The gallery hands back an 8x6 photo.
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // Decoding this URI reports an 8x6 bitmap under Robolectric.
        ShadowBitmapFactory.provideWidthAndHeightHints(photo, 8, 6);
        click(R.id.img_set_baby);
        // Item 1 of the photo-source dialog goes to the gallery chooser; item 0, used in the next
        // test, goes to the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        Phone.wait(10);

        // The photo must be copied into the app's private imageDir as profile.jpg at its full
        // size, and the monitor's baby image must show it at once.
        File file = new File(app.getDir("imageDir", 0), "profile.jpg");
        assertTrue(file.exists());
        assertEquals("8x6", size(BitmapFactory.decodeFile(file.getPath())));
        Drawable monitor = ((ImageView) view(R.id.img_baby)).getDrawable();
        assertTrue("the monitor shows no photo", monitor instanceof BitmapDrawable);
        assertEquals("8x6", size(((BitmapDrawable) monitor).getBitmap()));
        // Shown again, the monitor loads the saved photo in place of the happy face.
        activity.showFragment(new TemperatureFragment());
        Phone.wait(10);
        assertNull(view(R.id.img_baby).getBackground());
    }

    @Test
    public void aCameraPhotoIsSavedInTheAppAndLeavesNoCaptureFileBehind() {
        Application app = Phone.setUp();
        openSettings();
        click(R.id.img_set_baby);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File shared = Environment.getExternalStorageDirectory();
        // Counting the files in shared storage before and after the result shows that no capture
        // file is left there; the cache dir must be empty as well.
        int files = shared.exists() ? shared.list().length : 0;
        Bitmap photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // The camera result carries the bitmap in the data extra.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        Phone.wait(10);
        assertEquals("8x6", size(BitmapFactory.decodeFile(new File(app.getDir("imageDir", 0), "profile.jpg").getPath())));
        assertEquals(files, shared.exists() ? shared.list().length : 0);
        assertEquals(0, app.getCacheDir().list().length);
    }

    @Test
    public void distanceSettingsSaveDelayAndPreviewTone() {
        Phone.setUp();
        openSettings();
        tab(1);
        // The two-minute option saves delay index 3.
        click(R.id.tv_two_min_dis);
        assertEquals("3", saved(PrefKeys.TIME_DELAY));
        // Leaving the tab and coming back rebuilds its views, so the colours come from the saved
        // value: the chosen option is dark blue and the others are gray.
        tab(0);
        tab(1);
        assertEquals(activity.getColor(R.color.dark_blue_text), color(R.id.tv_two_min_dis));
        assertEquals(activity.getColor(R.color.gray), color(R.id.tv_thirty_sec_dis));

        // Picking tone 2 saves its index and previews it as the disconnect sound.
        pick(R.id.spin_dis_sound, 2);
        assertEquals("2", saved(PrefKeys.DISCONNECT_TONE_INDEX));
        assertTrue(AlertPlayer.disAlertPlaying);
        assertPlayed(R.id.spin_dis_sound);
    }

    @Test
    public void temperatureSettingsMoveLimitsSwitchUnitAndReachTheMonitor() {
        Phone.setUp();
        EClipSensor sensor = openSettings();
        tab(2);
        // One tap on each arrow moves the hot limit to 93 at index 4 and the cold limit to 52 at
        // index 1, both in Fahrenheit.
        click(R.id.img_left_hot_arrow);
        click(R.id.img_right_cold_arrow);
        assertEquals("93\n", Phone.texts(view(R.id.coverflow_hot)));
        assertEquals("52\n", Phone.texts(view(R.id.coverflow)));
        assertEquals("4", saved(PrefKeys.HOT_TEMP_INDEX));
        assertEquals("1", saved(PrefKeys.COLD_TEMP_INDEX));

        // Celsius relabels the same indexes: 93 °F is 33.9 °C, shown as 34, and 52 °F is 11.1 °C,
        // shown as 11.
        click(R.id.tv_cel);
        assertEquals(PrefKeys.CELSIUS, saved(PrefKeys.TEMP_TYPE));
        assertEquals("34\n", Phone.texts(view(R.id.coverflow_hot)));
        assertEquals("11\n", Phone.texts(view(R.id.coverflow)));

        // The switch saves the looping alarm as on, and picking tone 1 previews it as the
        // temperature alarm.
        click(R.id.img_switch);
        assertTrue(AppController.getPreferences().getBoolean(PrefKeys.ALERT_LOOP, false));
        pick(R.id.spin_temp_sound, 1);
        assertEquals("1", saved(PrefKeys.ALERT_TONE_INDEX));
        assertTrue(AlertPlayer.alertPlaying);
        assertPlayed(R.id.spin_temp_sound);
        // The one-minute option saves delay index 2.
        click(R.id.tv_one_min);
        assertEquals("2", saved(PrefKeys.TEMP_DELAY));

        // 34 °C is below the old 93 °F limit, but at the new 34 °C one.
        click(R.id.img_close_drawer);
        sensor.send(34, 90);
        Phone.wait(100);
        String screen = Phone.texts(activity);
        // The whole screen text is the failure message, so a failure shows what was on screen.
        assertTrue(screen, screen.contains("34\n") && screen.contains("e-Clip high temperature alert"));
    }

    @Test
    public void temperatureSettingsStartFromTheSavedSwitchAndLimitsAndKeepThem() {
        Phone.setUp();
        // The switch is saved on and both limits are saved at index 1 before the drawer opens.
        AppController.getPreferences().edit().putBoolean(PrefKeys.ALERT_LOOP, true)
                .putString(PrefKeys.HOT_TEMP_INDEX, "1").putString(PrefKeys.COLD_TEMP_INDEX, "1").commit();
        openSettings();
        tab(2);
        click(R.id.img_switch);
        assertFalse("one tap turns the saved alarm off", AppController.getPreferences().getBoolean(PrefKeys.ALERT_LOOP, true));
        // The cover flows move by themselves, and go back to the saved limits.
        ((FeatureCoverFlow) view(R.id.coverflow_hot)).a(3);
        ((FeatureCoverFlow) view(R.id.coverflow)).a(3);
        // Index 1 is 88 on the hot flow and 52 on the cold one, so both flows came back to the
        // saved limits.
        assertEquals("88\n", Phone.texts(view(R.id.coverflow_hot)));
        assertEquals("52\n", Phone.texts(view(R.id.coverflow)));
    }

    @Test
    public void aHeldArrowStopsRepeatingWhenItsTouchIsCancelled() throws InterruptedException {
        Phone.setUp();
        openSettings();
        tab(2);
        View arrow = view(R.id.img_right_cold_arrow);
        // A touch down on the arrow starts a repeating thread, held in a static field of the ui
        // TemperatureFragment, not the monitor's fragment of the same name.
        arrow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Phone.wait(1000);
        Thread repeat = com.sydadex.elepho.ble.ui.TemperatureFragment.repeatThread;
        assertTrue(repeat.isAlive());
        // A cancel must end the thread just as a lift would; join waits at most 1 s, so a stuck
        // thread fails the test and does not hang it.
        arrow.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        repeat.join(1000);
        assertFalse("still repeating", repeat.isAlive());
    }

    @Test
    public void drawerOpensClosesAndSwitchesTabs() {
        Phone.setUp();
        // Built without a sensor, which shows the drawer works before any connection.
        AppController.getPreferences().edit().putBoolean(PrefKeys.SAVED_STATE, false).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View drawer = view(R.id.img_close_drawer);
        // An open drawer shows its close icon and hides the settings button; closing it, by the
        // icon or by back, reverses both.
        MainActivity.settingButton.performClick();
        Phone.wait(10);
        assertTrue(drawer.isShown());
        assertFalse(MainActivity.settingButton.isShown());
        click(R.id.img_close_drawer);
        assertFalse(drawer.isShown());
        assertTrue(MainActivity.settingButton.isShown());
        MainActivity.settingButton.performClick();
        Phone.wait(10);
        activity.onBackPressed();
        assertFalse(drawer.isShown());

        MainActivity.settingButton.performClick();
        Phone.wait(10);
        assertTrue(view(R.id.edt_baby_name).isShown());
        assertTabIcons(R.drawable.baby_selected, R.drawable.distance_unselected, R.drawable.temp_unselected);
        tab(1);
        assertTrue(view(R.id.spin_dis_sound).isShown());
        // Only the selected tab's views exist; the other tabs' views are gone from the hierarchy.
        assertNull(view(R.id.edt_baby_name));
        assertTabIcons(R.drawable.baby_unselected, R.drawable.distance_selected, R.drawable.temp_unselected);
        tab(2);
        assertTrue(view(R.id.coverflow_hot).isShown());
        assertNull(view(R.id.spin_dis_sound));
        assertTabIcons(R.drawable.baby_unselected, R.drawable.distance_unselected, R.drawable.temp_selected);
        tab(0);
        assertTrue(view(R.id.edt_baby_name).isShown());
        assertTabIcons(R.drawable.baby_selected, R.drawable.distance_unselected, R.drawable.temp_unselected);
    }

    /**
     * Each tab's background must be the selected or unselected drawable that matches the current
     * tab.
     */
    private void assertTabIcons(int... icons) {
        TabWidget tabs = (TabWidget) view(android.R.id.tabs);
        for (int i = 0; i < icons.length; i++) {
            assertEquals(icons[i], shadowOf(tabs.getChildTabViewAt(i).getBackground()).getCreatedFromResId());
        }
    }
}
