package com.sydadex.elepho.ble.main_controller.shutdown;

import static com.sydadex.elepho.ble.AlertPlayer.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.design.widget.Snackbar;
import android.support.v4.b.l;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydadex.elepho.ble.AlertPlayer;
import com.sydadex.elepho.ble.R;
import com.sydadex.elepho.ble.base.AppController;
import com.sydadex.elepho.ble.base.AppState;
import com.sydadex.elepho.ble.base.PrefKeys;
import com.sydadex.elepho.ble.main_controller.MainActivity;
import com.sydadex.elepho.ble.receiver.GpsStateReceiver;
import com.sydadex.elepho.ble.ui.BabyProfileFragment;
import com.sydadex.elepho.ble.utils.AppUtils;
import com.sydadex.elepho.ble.utils.BitmapListener;
import com.sydadex.elepho.ble.utils.CountdownTimer;
import com.sydadex.elepho.ble.utils.GpsTurnOffListener;
import com.sydadex.elepho.ble.utils.ScreenEventListener;
import com.sydadex.elepho.ble.utils.StringListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class TemperatureFragment extends l implements View.OnClickListener, ScreenEventListener,
        StringListener, GpsTurnOffListener,BitmapListener {

    /**
     * Countdown behind the snooze on temperature alerts. tempRefreshDelay() rebuilds it with the
     * chosen length. When it runs out it clears tempDelayLockExists, so the update methods may
     * raise alerts again, and tempRunnableRunning, so the next checkTemp() starts a fresh
     * countdown. While isPaused is true, the finish leaves both flags set.
     */
    public static CountdownTimer tempRefreshTimer = new CountdownTimer(longTimeoutMs,1000) {
        @Override
        public void onFinish() {
            if (!isPaused) {
                Log.d("TempViewFragment", "--------- onFinish myCountDownTimerTemp ");
                tempDelayLockExists = false;
                tempRunnableRunning = false;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Log.d("TempViewFragment", "--------- onTick countDownTimer " + millisUntilFinished);
        }
    };
    /**
     * Countdown for the delay on distance and GPS alerts. distanceAlertTimeDelay() restarts it.
     * Its finish clears timeDelayLockExists, which handleConnectionLost(), gpsTurnOff() and
     * checkTemp() test before showing the connection-lost screen. It also clears
     * timeRunnableRunning, so the next reading can start the countdown again.
     */
    public static CountdownTimer timeDelayTimer = new CountdownTimer(shortTimeoutMs, 1000) {
        @Override
        public void onFinish() {
            if (!isPaused) {
                Log.d("TempViewFragment", "--------- onFinish countDownTimer ");
                timeDelayLockExists = false;
                timeRunnableRunning = false;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Log.d("TempViewFragment", "--------- onTick countDownTimer " + millisUntilFinished);
        }
    };
    private TextView okButton;
    /**
     * Views are kept in static fields so the static setBatteryAlert() can repaint them. Each holds
     * whatever the latest setupViews() found, and stays null until that has run.
     */
    private static ImageView batteryImage;
    private static ImageView elephoImage;
    public static ImageView settingsIcon;
    static int sampleCount;
    /**
     * Alert limits copied from ui.TemperatureFragment at view setup and in onSettingChanged().
     * They are compared unchanged with whichever reading checkTemp() produced, Fahrenheit or
     * Celsius. A reading at or above hotTemp, or at or below coldTemp, counts as out of range.
     */
    public static int hotTemp;
    public static int coldTemp;
    /**
     * Both timers check this flag, and it is set false each time the view is built. While it is
     * true, a finishing countdown leaves its lock and running flags set.
     */
    public static boolean isPaused;
    /**
     * True for 12 seconds after a low-battery alert is painted, or 10 seconds after a very-low
     * one. While it is set, setBatteryAlert() only changes the icon, so repeated level reports do
     * not repaint the alert.
     */
    private static boolean battAlertShown = false;
    private static int batteryLevel = 0;
    /**
     * Set in c(Bundle) for the static setBatteryAlert(), which has no instance to ask for
     * resources or the window.
     */
    private static Context appContext;
    private static Activity appActivity;
    /**
     * Set when launchAlertFlag() paints the red alert screen. The in-range branch of either update
     * method tests it, so the tone is stopped and the keyguard re-enabled only when a red alert
     * was actually up.
     */
    private static boolean redAlertPresent = false;
    private static LinearLayout backgroundLayout;
    private static CircleImageView babyPicture;
    private static ImageView eleWhiteImage;
    private static ImageView cancelAlertImage;
    private static LinearLayout alertLayout;
    private static TextView alertMessage;
    private static TextView warningText;
    private static TextView changeBatteryMsg;
    private static TextView battPercentText;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private KeyguardManager keyguardManager;
    private KeyguardManager.KeyguardLock keyguardLock;
    private TextView batteryInfoText;
    private ImageView batteryD;
    /**
     * Counts readings whose estimated distance is over 5 m since the last trigger. A nearer
     * reading leaves it unchanged, and checkTemp() resets it to 0 when it reaches reconnectLimit.
     */
    int countAlert=0;
    double weightedRssi;
    private Dialog dialog;
    private Animation blink;
    private ImageView bluetoothImage;
    private LinearLayout tempBackground;
    private TextView tempValueText;
    private ImageView unitImage;
    /**
     * Created during view setup so checkTemp() has a toast to cancel. It is replaced by a new one
     * on each reading while showRssiToast is set.
     */
    private Toast mToast;
    private int tempValue;
    private SharedPreferences sharedPrefs;
    private AppUtils deviceUtils;
    /**
     * Sliding window of the latest 20 RSSI values taken from AppState, one per checkTemp() call.
     */
    private ArrayList<Integer> rssiSamples = new ArrayList<>();
    /**
     * oldRssi holds the average from the previous checkTemp() call, and newRssi holds the latest
     * one. handleDisconnected() also reads newRssi to choose between its two screens.
     */
    private int oldRssi=0;
    private int newRssi=0;
    /**
     * Counts weak-signal readings toward maxRetries. It goes back to 0 only when it reaches the
     * limit and triggers a connection-lost check.
     */
    private int rssiAlertCount =0;
    /**
     * Set once launchAlertFlag() has sounded the tone and painted the screen red. An in-range
     * reading with no battery alert clears it, and so does the cancel button, so each excursion
     * sounds the alert only once.
     */
    private boolean alertLaunched = false;
    /**
     * Unit of the last reading checkTemp() handled. The cancel button uses it to choose the F or C
     * unit image.
     */
    private boolean isFahrenheit = true;

    /**
     * Starts the time-delay countdown when none is running. TIME_DELAY holds a code from 0 to 4,
     * mapped to 2, 30, 60, 120 or 180 seconds, and the default "1" gives 30 s. timeRunnableRunning
     * stays true until the timer finishes, so the calls made by each checkTemp() in between do
     * nothing and the countdown is not restarted on every reading. A code outside 0 to 4 matches
     * no case and starts nothing.
     */
    private synchronized void distanceAlertTimeDelay() {

        String savedTimeDelay = sharedPrefs.getString(PrefKeys.TIME_DELAY, "1");

        if(debugLogs) {
            Log.e("TempViewFragment", "------- distanceAlertTimeDelay() ------ Config.timeRunnableRunning = " + timeRunnableRunning);
            Log.e("TempViewFragment", " time ---------- savedTimeDelay = " + savedTimeDelay);
            Log.e("TempViewFragment", " time ---------- Config.timeDelayLockExists = " + timeDelayLockExists);
        }

        // An empty string is skipped because Integer.parseInt would throw on it. Any other
        // non-numeric value still throws here.
        if (!timeRunnableRunning && !savedTimeDelay.equalsIgnoreCase("")) {
            switch (Integer.parseInt(savedTimeDelay)) {
                case 0:
                    if(debugLogs)
                        Log.e("TempViewFragment", " time ---------- case 0: ");
                    shortTimeoutMs = 2000;
                    timeRunnableRunning = true;

                    timeDelayTimer.stop();
                    shortTimeoutMs = 2000;
                    timeDelayTimer.createTimer(shortTimeoutMs, 1000);
                    timeDelayTimer.start();
                    break;
                case 1:
                    if(debugLogs)
                        Log.e("TempViewFragment", " time ---------- case 1: ");
                    shortTimeoutMs = 30000;

                    timeRunnableRunning = true;
                    timeDelayTimer.stop();
                    shortTimeoutMs = 30000;
                    timeDelayTimer.createTimer(shortTimeoutMs, 1000);
                    timeDelayTimer.start();
                    break;
                case 2:
                    if(debugLogs)
                        Log.e("TempViewFragment", " time ----------  case 2: ");
                    shortTimeoutMs = 60000;

                    timeRunnableRunning = true;
                    timeDelayTimer.stop();
                    shortTimeoutMs = 60000;
                    timeDelayTimer.createTimer(shortTimeoutMs, 1000);
                    timeDelayTimer.start();
                    break;
                case 3:
                    shortTimeoutMs = 120000;
                    if(debugLogs) {
                        Log.e("TempViewFragment", " time ----------  case 3: ");
                        Log.e("TempViewFragment", " time ----------  Config.millisInFuture " + shortTimeoutMs);
                    }
                    timeRunnableRunning = true;
                    timeDelayTimer.stop();
                    shortTimeoutMs = 120000;
                    timeDelayTimer.createTimer(shortTimeoutMs, 1000);
                    timeDelayTimer.start();
                    break;
                case 4:
                    shortTimeoutMs = 180000;
                    if(debugLogs) {
                        Log.e("TempViewFragment", " time ----------  case 4: ");
                        Log.e("TempViewFragment", " time ----------  Config.millisInFuture " + shortTimeoutMs);
                    }
                    timeRunnableRunning = true;
                    timeDelayTimer.stop();
                    shortTimeoutMs = 180000;
                    timeDelayTimer.createTimer(shortTimeoutMs, 1000);
                    timeDelayTimer.start();

                    break;
            }
        }
    }

    /**
     * Uses the same scheme as distanceAlertTimeDelay() for the snooze countdown. TEMP_DELAY codes
     * 0 to 4 give 2, 30, 60, 120 or 180 seconds, and the default "3" gives 120 s. It starts a
     * countdown only when tempRunnableRunning is false: at first use, after the timer finishes, or
     * after the cancel button clears the flag. Because the cancel button also sets
     * tempDelayLockExists, the countdown started here is the snooze length.
     */
    private synchronized void tempRefreshDelay() {

        String tempDelay = sharedPrefs.getString(PrefKeys.TEMP_DELAY, "3");

        if(debugLogs) {
            Log.e("TempViewFragment", "---------- tempRefreshDelay() ------- Config.tempRunnableRunning = " + tempRunnableRunning);
            Log.e("TempViewFragment", " ------------- tempDelay = " + tempDelay);
            Log.e("TempViewFragment", "-------- tempDelayLockExists = " + tempDelayLockExists);
        }

        if (!tempRunnableRunning && !tempDelay.equalsIgnoreCase("")) {
            switch (Integer.parseInt(tempDelay)) {
                case 0:
                    if(debugLogs)
                        Log.e("TempViewFragment", "------- Temp Refresh ----- case 0: ");
                    longTimeoutMs = 2000;
                    tempRunnableRunning = true;
                    tempRefreshTimer.stop();
                    longTimeoutMs = 2000;
                    tempRefreshTimer.createTimer(longTimeoutMs, 1000);
                    tempRefreshTimer.start();
                    break;
                case 1:
                    if(debugLogs)
                        Log.e("TempViewFragment", "------  Temp Refresh ----- case 1: ");
                    longTimeoutMs = 30000;
                    tempRunnableRunning = true;
                    tempRefreshTimer.stop();
                    longTimeoutMs = 30000;
                    tempRefreshTimer.createTimer(longTimeoutMs, 1000);
                    tempRefreshTimer.start();
                    break;
                case 2:
                    if(debugLogs)
                        Log.e("TempViewFragment", "-----  Temp Refresh ----  case 2: ");
                    longTimeoutMs = 60000;
                    tempRunnableRunning = true;
                    tempRefreshTimer.stop();
                    longTimeoutMs = 60000;
                    tempRefreshTimer.createTimer(longTimeoutMs, 1000);
                    tempRefreshTimer.start();
                    break;
                case 3:
                    if(debugLogs)
                        Log.e("TempViewFragment", "----  Temp Refresh ---   case 3: ");
                    longTimeoutMs = 120000;
                    tempRunnableRunning = true;
                    tempRefreshTimer.stop();
                    longTimeoutMs = 120000;
                    tempRefreshTimer.createTimer(longTimeoutMs, 1000);
                    tempRefreshTimer.start();
                    break;
                case 4:
                    if(debugLogs)
                        Log.e("TempViewFragment", "----  Temp Refresh ---   case 4: ");
                    longTimeoutMs = 180000;
                    tempRunnableRunning = true;

                    tempRefreshTimer.stop();
                    longTimeoutMs = 180000;
                    tempRefreshTimer.createTimer(longTimeoutMs, 1000);
                    tempRefreshTimer.start();
                    break;
            }
        }
    }

    @Override
    public void gattConnected() {

    }

    /**
     * Reached from rssiReceived() after repeated weak readings. Brings MainActivity to the front
     * if the app is in the background, then shows the lost-connection screen unless the time-delay
     * countdown is still holding it off.
     */
    private void handleConnectionLost() {

        Log.e("TempViewFragment", "---------- ConnectionLost ");
        if (AppUtils.isAppInBackground()) {
            // Explicit intent to MainActivity. FLAG_ACTIVITY_NEW_TASK is required because it is
            // started from the application context, and SINGLE_TOP hands it to an instance already
            // on top instead of stacking a new one. The alert extra marks the launch as
            // alert-driven.
            Intent intent = new Intent("intent.my.action");
            intent.setComponent(new ComponentName(MainActivity.instance.getPackageName(), MainActivity.class.getName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra("alert", true);

            MainActivity.instance.getApplicationContext().startActivity(intent);
        }

        Log.e("DisIssue", "---- temp frag --- occurring from line 1437 ");
        if (!timeDelayLockExists)
            MainActivity.instance.showFragment(new ShutDownFragment("connection_lost"));

    }

    /**
     * Runs 2 s after a GATT disconnect, unless Bluetooth was switched off in the meantime. It
     * picks the screen from newRssi, the last averaged signal from checkTemp(). At -95 or
     * stronger, for example -90, the "shutdown" screen shows. Weaker, for example -100, shows
     * "connection_lost". Unlike handleConnectionLost(), it ignores timeDelayLockExists and always
     * plays the disconnect tone.
     */
    private void handleDisconnected() {

        Log.e("TempViewFragment", "---------- disconnected () line 559 ");
        Log.e("TempViewFragment", "------------ MainActivity.mConnected = " + MainActivity.connected);

        if (AppUtils.isAppInBackground()) {
            Intent intent = new Intent("intent.my.action");
            intent.setComponent(new ComponentName(MainActivity.instance.getPackageName(), MainActivity.class.getName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra("alert", true);

            MainActivity.instance.getApplicationContext().startActivity(intent);
        }

        Log.e("DisIssue", "---- temp frag --- occurring from line 1456 ");
        Log.e("DisIssue","---- newrssi = "+newRssi);
        if(newRssi >=-95)

            MainActivity.instance.showFragment(new ShutDownFragment("shutdown"));
        else
            MainActivity.instance.showFragment(new ShutDownFragment("connection_lost"));

        AlertPlayer.playDisAlert(b());
    }

    @Override
    public void gattDisconnected() {

        Log.e("TempViewFragment", "------- in gattDisconnected()  Config.btOff = " + silenced);


        // A Handler made with no arguments runs the task on the creating thread's looper after
        // 2000 ms. If bluetoothOff() arrives within that window, it sets silenced and this
        // disconnect screen is skipped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Set by bluetoothOff(). The Bluetooth-off path has already shown its own
                // screen, so this one stays quiet.
                if (silenced) {
                    return;
                }
                handleDisconnected();
            }
        }, 2000);

    }

    /**
     * Clears silenced so the next GATT disconnect is reported again.
     */
    @Override
    public void bluetoothOn() {

        Log.e("TempViewFragment", "--------- isBluetoothOn() ");
        silenced = false;
    }

    /**
     * Sets silenced before anything else so that a pending gattDisconnected() task returns without
     * showing its screen. Then it brings MainActivity forward if needed and shows the
     * connection-lost screen. It neither checks timeDelayLockExists nor plays a tone.
     */
    @Override
    public void bluetoothOff() {

        Log.e("TempViewFragment", "------- in isBluetoothOff()  Config.btOff  = " + silenced);

        silenced = true;

            if (AppUtils.isAppInBackground()) {
                Intent intent = new Intent("intent.my.action");
                intent.setComponent(new ComponentName(MainActivity.instance.getPackageName(), MainActivity.class.getName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);

                intent.putExtra("alert", true);

                MainActivity.instance.getApplicationContext().startActivity(intent);
            }


        if (MainActivity.instance != null) {
            Log.e("DisIssue", "---- temp frag --- occurring from line 1343 ");
            MainActivity.instance.showFragment(new ShutDownFragment("connection_lost"));

        }

    }

    /**
     * Looks up every view the alert code paints and wires three click handlers. Most views go into
     * static fields, so setBatteryAlert() paints the layout inflated most recently. The blink
     * animation is loaded here for showBatteryDialog().
     */
    private void setupViews(View rootView) {

        blink =  AnimationUtils.loadAnimation(b(),R.anim.blink);
        warningText = (TextView) rootView.findViewById(R.id.tv_warning);
        changeBatteryMsg = (TextView) rootView.findViewById(R.id.tv_change_battery_msg);
        battPercentText = (TextView) rootView.findViewById(R.id.tv_batt_per);

        backgroundLayout = (LinearLayout) rootView.findViewById(R.id.root_bg);
        elephoImage = (ImageView) rootView.findViewById(R.id.img_elepho);
        eleWhiteImage = (ImageView) rootView.findViewById(R.id.img_ele_white);
        cancelAlertImage = (ImageView) rootView.findViewById(R.id.img_cancel_alert);
        settingsIcon = (ImageView) rootView.findViewById(R.id.img_settings_icon);
        babyPicture = (CircleImageView) rootView.findViewById(R.id.img_baby);
        batteryImage = (ImageView) rootView.findViewById(R.id.img_battery);
        bluetoothImage = (ImageView) rootView.findViewById(R.id.img_bluetooth);
        tempBackground = (LinearLayout) rootView.findViewById(R.id.lay_temp_box);
        tempValueText = (TextView) rootView.findViewById(R.id.tv_temp_reading);
        alertLayout = (LinearLayout) rootView.findViewById(R.id.lay_alert);
        alertMessage = (TextView) rootView.findViewById(R.id.tv_msg_alert);
        unitImage = (ImageView) rootView.findViewById(R.id.img_unit);

        // The battery dialog opens only once MainActivity has a level. Before that, a short
        // snackbar asks the user to wait.
        batteryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.batteryAvailable) {
                    showBatteryDialog(MainActivity.batteryLevel);
                } else {
                    Snackbar.a(view, "Fetching Battery Status, Please wait.", Snackbar.LENGTH_SHORT)
                            .a();
                }
            }
        });

        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MainActivity.drawerLayout != null) {
                    MainActivity.drawerLayout.e(Gravity.START);
                }
            }
        });

        // Cancels whatever alert is showing. Setting tempDelayLockExists starts the snooze, and
        // clearing tempRunnableRunning makes the next checkTemp() start tempRefreshTimer at its
        // full length. Until that countdown finishes, neither update method raises a temperature
        // alert. Both the temperature tone and the disconnect tone are stopped, and the screen
        // returns to its white layout.
        cancelAlertImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing batteryAlertState lets the temperature code repaint the screen again
                // after a battery alert.
                batteryAlertState = 0;
                tempDelayLockExists = true;
                tempRunnableRunning = false;
                alertLaunched = false;
                MainActivity.isAlert = false;
                redAlertPresent = false;
                // keyguardLock is non-null only if launchAlertFlag() once found the screen off and
                // disabled the keyguard.
                if (keyguardLock != null) keyguardLock.reenableKeyguard();
                try {
                    AlertPlayer.stopAlert();
                    AlertPlayer.stopDisAlert();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                    backgroundLayout.setBackground(d().getDrawable(R.drawable.bg_white_circle));
                    elephoImage.setVisibility(View.VISIBLE);
                    eleWhiteImage.setVisibility(View.INVISIBLE);
                    settingsIcon.setVisibility(View.VISIBLE);
                    cancelAlertImage.setVisibility(View.GONE);
                    babyPicture.setVisibility(View.VISIBLE);
                    alertLayout.setVisibility(View.INVISIBLE);
                    tempBackground.setBackground(d().getDrawable(R.drawable.box_white));
                    tempValueText.setTextColor(d().getColor(R.color.dark_blue_text));

                    // isFahrenheit comes from the last checkTemp(), so the unit image matches the
                    // value on screen.
                    if (isFahrenheit) {
                        unitImage.setBackground(d().getDrawable(R.drawable.f_blue_new));
                    } else {
                        unitImage.setBackground(d().getDrawable(R.drawable.c_blue_new));
                    }



                // Grey is the status bar colour of the normal screen; the alert paths turn it red.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                    c().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    c().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    c().getWindow().setStatusBarColor(Color.GRAY);
                }

            }
        });

    }

    /**
     * Shows profile.jpg from the given directory in the round picture and clears its placeholder
     * background. When the file is absent, or reading it throws IOException, the happy-face
     * drawable is shown instead. If the file exists but does not decode, BitmapFactory returns
     * null and the picture is left empty with no placeholder.
     */
    private void loadProfileImage(String path) {
        try {

            File f = new File(path, "profile.jpg");
            if (f.exists()) {
                FileInputStream in = new FileInputStream(f);
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                in.close();
                babyPicture.setImageBitmap(bitmap);
                babyPicture.setBackground(null);
            } else {
                babyPicture.setBackground(d().getDrawable(R.drawable.happy_face));
            }

        } catch (IOException e) {
            e.printStackTrace();
            babyPicture.setBackground(d().getDrawable(R.drawable.happy_face));
        }
    }

    /**
     * Static, and paints through the static views and appContext, so c(Bundle) and setupViews()
     * must have run first. The icon follows bands: 81 to 100 full, then 61 to 80, 41 to 60 and 21
     * to 40 by level, 11 to 20 low, 10 and below crossed, and anything above 100 the loading icon.
     * Bands above 20 also clear batteryAlertState. For example, level 15 shows the low icon and,
     * unless battAlertShown is set, the red screen with "15%".
     */
    public static void setBatteryAlert(int level) {

        batteryLevel = level;

        if(debugLogs)
            Log.e("TempViewFragment", "--------- setBatteryAlert() level = " + batteryLevel + " and battAlertShown = " + battAlertShown);

        if (batteryLevel <= 100 && batteryLevel > 80) {
            batteryAlertState = 0;
            batteryImage.setBackground(appContext.getResources().getDrawable(R.drawable.batt_full));
        } else if (batteryLevel <= 80 && batteryLevel > 60) {
            batteryAlertState = 0;
            batteryImage.setBackground(appContext.getResources().getDrawable(R.drawable.batt_4_level));
        } else if (batteryLevel <= 60 && batteryLevel > 40) {
            batteryAlertState = 0;
            batteryImage.setBackground(appContext.getResources().getDrawable(R.drawable.batt_3_level));
        } else if (batteryLevel <= 40 && batteryLevel > 20) {
            batteryAlertState = 0;
            batteryImage.setBackground(appContext.getResources().getDrawable(R.drawable.batt_2_level));
        } else if (batteryLevel <= 20 && batteryLevel > 10) {
            batteryImage.setBackground(appContext.getResources().getDrawable(R.drawable.batt_1_level));
            if (!battAlertShown) {
                // State 1 marks a battery alert as active. The temperature code checks it and will
                // neither grey the status bar nor start its own alert over this screen.
                batteryAlertState = 1;
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                    appActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    appActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    appActivity.getWindow().setStatusBarColor(Color.RED);
                }

                backgroundLayout.setBackground(appContext.getResources().getDrawable(R.drawable.bg_red_alert));
                elephoImage.setVisibility(View.INVISIBLE);
                eleWhiteImage.setVisibility(View.VISIBLE);
                settingsIcon.setVisibility(View.GONE);
                cancelAlertImage.setVisibility(View.VISIBLE);
                babyPicture.setVisibility(View.INVISIBLE);
                alertLayout.setVisibility(View.VISIBLE);
                warningText.setVisibility(View.GONE);
                battPercentText.setText((batteryLevel + "%"));
                battPercentText.setVisibility(View.VISIBLE);
                alertMessage.setText("BATTERY LEVEL\nLOW");
                changeBatteryMsg.setVisibility(View.VISIBLE);
                changeBatteryMsg.setText(appContext.getResources()
                        .getString(R.string.please_change_sydadex_battery_n_as_soon_as_possible));
                battAlertShown = true;
                // Once 12 s pass, battAlertShown is cleared, so the next report in this band
                // paints the alert again, even if the cancel button dismissed it meanwhile.
                new CountDownTimer(12000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Log.e("TempViewFragment", " --------- on Tick  batt alert");
                    }

                    @Override
                    public void onFinish() {
                        Log.e("TempViewFragment", " --------- on Finish  batt alert");
                        battAlertShown = false;
                    }
                }.start();
            }
        } else if (batteryLevel <= 10) {
            // Ten and below, including any negative value, shows the crossed icon and the "very
            // low" alert. That alert is blocked from repainting for 10 s rather than 12.
            batteryImage.setBackground(appContext.getResources().getDrawable(R.drawable.batt_cross));
            if (!battAlertShown) {
                batteryAlertState = 1;
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                    appActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    appActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    appActivity.getWindow().setStatusBarColor(Color.RED);
                }

                backgroundLayout.setBackground(appContext.getResources().getDrawable(R.drawable.bg_red_alert));
                elephoImage.setVisibility(View.INVISIBLE);
                eleWhiteImage.setVisibility(View.VISIBLE);
                settingsIcon.setVisibility(View.GONE);
                cancelAlertImage.setVisibility(View.VISIBLE);
                babyPicture.setVisibility(View.INVISIBLE);
                alertLayout.setVisibility(View.VISIBLE);
                warningText.setVisibility(View.GONE);
                battPercentText.setText((batteryLevel + "%"));
                battPercentText.setVisibility(View.VISIBLE);
                alertMessage.setText("BATTERY LEVEL\n VERY LOW");
                changeBatteryMsg.setVisibility(View.VISIBLE);
                changeBatteryMsg.setText(appContext.getResources().
                        getString(R.string.please_change_sydadex_battery_nthe_device_will_shut_down_very_soon));
                battAlertShown = true;
                new CountDownTimer(10000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Log.e("TempViewFragment", " --------- on Tick  batt alert");
                    }

                    @Override
                    public void onFinish() {
                        Log.e("TempViewFragment", " --------- on Finish  batt alert");
                        battAlertShown = false;
                    }
                }.start();
            }
        } else {
            // Only levels above 100 reach this branch.
            batteryImage.setBackground(appContext.getResources().getDrawable(R.drawable.batt_loading));
        }
    }

    /**
     * Paints a Fahrenheit reading and decides on alerts in two passes. The first chain records
     * lastTempAlert and may call launchAlertFlag(). For a reading strictly between the limits, it
     * undoes a red alert screen instead. The second chain always runs and colours the reading box:
     * red with white text at or past either limit, white with blue text otherwise. Each of its
     * branches returns without touching the box when the app is in the background. For example,
     * with hotTemp 100 a reading of 104 sets lastTempAlert to 2 and ends in a red box showing
     * "104".
     */
    private synchronized void updateTempFahrenheit(int currentFahrenheitTemp) {

        String sign = "";
        int currentTemp = currentFahrenheitTemp;

        // 212 and above, or 14 and below: the readings that the Celsius path clamps (100 °C and
        // above, -10 °C and below). lastTempAlert still holds the previous reading's result. After a
        // hot reading the value shows as ">212" and 212 is used; after a cold one, "<30" and 30.
        // After a normal one the value passes through unchanged.
        if (currentFahrenheitTemp >= 212 || currentFahrenheitTemp <= 14) {
            if (lastTempAlert == 1) {
                sign = "<";
                currentTemp = 30;
            } else if (lastTempAlert == 2) {
                sign = ">";
                currentTemp = 212;
            } else if (lastTempAlert == 0) {
                sign = "";
            }
        } else {
            sign = "";
        }

        if(debugLogs) {
            Log.e("TempViewFragment", " -------------- in update UI For Fahrenheit () ");
            Log.e("TempViewFragment", " -------------- currentFahrenheit = " + currentTemp);
            Log.e("TempViewFragment", " -------------- hotTemp = " + hotTemp);
            Log.e("TempViewFragment", " -------------- coldTemp = " + coldTemp);
            Log.e("TempViewFragment", " -------------- MainActivity.isAlert = " + MainActivity.isAlert);
            Log.e("TempViewFragment", " -------------- Config.tempSwitchOn = " + looping);
        }

        // An alert starts only when none is active, no snooze is running and looping is set. It is
        // launched only once autoStart is true; before that, only lastTempAlert is recorded.
        if (currentTemp >= hotTemp && !MainActivity.isAlert &&
                !tempDelayLockExists && looping) {
            lastTempAlert = 2;
            if(debugLogs) {
                Log.e("TempViewFragment", " -------------- first case ");
                Log.e("TempViewFragment", " -------------- Config.fiveMinuteDelayOver = " + autoStart);
                Log.e("TempViewFragment", " -------------- alertLaunched = " + alertLaunched);
            }
            // Only this hot branch tests alertLaunched before calling launchAlertFlag(). That
            // method tests it again before sounding, but wakes the screen on every call.
            if (autoStart && !alertLaunched) {
                launchAlertFlag(currentTemp);
                alertMessage.setText(d().getString(R.string.sydadex_high_temperature_alert));
            }

        }else if (currentTemp <= coldTemp && !MainActivity.isAlert &&
                !tempDelayLockExists && looping) {

            lastTempAlert = 1;
            if(debugLogs)
                Log.e("TempViewFragment", " -------------- 2nd case ");
            if (autoStart) {
                launchAlertFlag(currentTemp);
                alertMessage.setText(d().getString(R.string.sydadex_low_temperature_alert));
            }
        } else if (currentTemp < hotTemp && currentTemp > coldTemp) {
            // A reading strictly between the limits ends a temperature alert. It does nothing
            // while a battery alert holds batteryAlertState at 1.
            lastTempAlert = 0;
            if(debugLogs)
                Log.e("TempViewFragment", " --------- 3rd case ");

            if (batteryAlertState == 0) {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                    c().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    c().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    c().getWindow().setStatusBarColor(Color.GRAY);
                }

                alertLaunched = false;
                // redAlertPresent confines the tone stop and keyguard re-enable to a screen that
                // was actually red. The layout reset after this block runs on every in-range
                // reading that has no battery alert.
                if (redAlertPresent) {
                    redAlertPresent = false;
                    if (keyguardLock != null) keyguardLock.reenableKeyguard();
                    MainActivity.isAlert = false;
                    try {
                        AlertPlayer.stopAlert();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    backgroundLayout.setBackground(d().getDrawable(R.drawable.bg_white_circle));
                    elephoImage.setVisibility(View.VISIBLE);
                    eleWhiteImage.setVisibility(View.INVISIBLE);
                    settingsIcon.setVisibility(View.VISIBLE);
                    cancelAlertImage.setVisibility(View.GONE);
                    babyPicture.setVisibility(View.VISIBLE);
                    alertLayout.setVisibility(View.INVISIBLE);
                }
                // These repeat the reset inside the block above, so the normal layout is enforced
                // on every in-range reading even when no red alert was flagged.
                elephoImage.setVisibility(View.VISIBLE);
                eleWhiteImage.setVisibility(View.INVISIBLE);
                settingsIcon.setVisibility(View.VISIBLE);
                cancelAlertImage.setVisibility(View.GONE);
                babyPicture.setVisibility(View.VISIBLE);
                alertLayout.setVisibility(View.INVISIBLE);
                backgroundLayout.setBackground(d().getDrawable(R.drawable.bg_white_circle));
            }


            // In-range readings get their text here even while the app is in the background,
            // unlike in the chain below. The second chain then paints the box again.
            try {
                tempValueText.setText(sign + currentTemp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            tempValueText.setTextColor(d().getColor(R.color.dark_blue_text));
            unitImage.setBackground(d().getDrawable(R.drawable.f_blue_new));
            tempBackground.setBackground(d().getDrawable(R.drawable.box_white));

        } if (currentTemp >= hotTemp) {

            if (batteryAlertState == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    c().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    c().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    c().getWindow().setStatusBarColor(Color.GRAY);
                }
            }
            // In the background the status bar is still greyed, but the reading box is left as it
            // was.
            if (AppUtils.isAppInBackground()) return;

            try {
                tempValueText.setText(sign + currentTemp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            unitImage.setBackground(d().getDrawable(R.drawable.f_white_new));
            tempValueText.setTextColor(d().getColor(R.color.white));
            tempBackground.setBackground(d().getDrawable(R.drawable.box_red));
        } else if (currentTemp <= coldTemp) {

            if (batteryAlertState == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    c().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    c().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    c().getWindow().setStatusBarColor(Color.GRAY);
                }

            }

            if (AppUtils.isAppInBackground()) return;

            tempValueText.setText(sign + currentTemp);
            unitImage.setBackground(d().getDrawable(R.drawable.f_white_new));
            tempValueText.setTextColor(d().getColor(R.color.white));
            tempBackground.setBackground(d().getDrawable(R.drawable.box_red));
        } else if (currentTemp >= 86) {

            // From 86 up to just under hotTemp, and for every other in-range value, the box is
            // painted white with blue text, as in the in-range branch above.
            if (AppUtils.isAppInBackground()) return;

            tempValueText.setText(sign + currentTemp);
            tempValueText.setTextColor(d().getColor(R.color.dark_blue_text));
            unitImage.setBackground(d().getDrawable(R.drawable.f_blue_new));
            tempBackground.setBackground(d().getDrawable(R.drawable.box_white));
        } else if (currentTemp > 59 && currentTemp < 30) {

            if (AppUtils.isAppInBackground()) return;

            tempValueText.setText(sign + currentTemp);
            unitImage.setBackground(d().getDrawable(R.drawable.f_blue_new));
            tempValueText.setTextColor(d().getColor(R.color.dark_blue_text));
            tempBackground.setBackground(d().getDrawable(R.drawable.box_white));
        } else {

            if (AppUtils.isAppInBackground()) return;

            tempValueText.setText(sign + currentTemp);
            tempValueText.setTextColor(d().getColor(R.color.dark_blue_text));
            unitImage.setBackground(d().getDrawable(R.drawable.f_blue_new));
            tempBackground.setBackground(d().getDrawable(R.drawable.box_white));
        }
    }

    /**
     * Wakes the device and raises the red temperature alert. The screen-waking part runs on every
     * call. The tone, the relaunch and the red layout run only when alertLaunched is false and
     * batteryAlertState is not 1. A second call during the same alert therefore only wakes the
     * screen again.
     */
    private synchronized void launchAlertFlag(int temperature) {

        Log.d("TempViewFragment", "-------- inside launchAlertFlag() ");

        int wakeFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP;

        // A fresh wake lock replaces the field on each call. The delayed release below reads the
        // field when it runs, so it acts on whichever lock the field holds 5 s later.
        wakeLock = powerManager.newWakeLock(wakeFlags, "My Tag");

        if (!powerManager.isScreenOn()) {

            Log.d("TempViewFragment", "-------- screen on false ");
            wakeLock.acquire();
            // The keyguard lock is created once and reused, so the cancel button, an in-range
            // reading or p() can re-enable the same object later.
            if (keyguardLock == null) keyguardLock = keyguardManager.newKeyguardLock("name");
            keyguardLock.disableKeyguard();


            // The wake lock is released after 5 s. The keyguard is re-enabled when the alert ends
            // or this screen goes.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }, 5000);
        } else
            Log.d("TempViewFragment", "-------- screen on true ");

        // During a battery alert the screen is still woken, but the battery alert screen stays in
        // place and no tone starts.
        if (batteryAlertState == 1)
            return;

        if (!alertLaunched) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                c().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                c().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                c().getWindow().setStatusBarColor(Color.RED);
            }

            alertLaunched = true;
            launchAppToForeground(temperature);
            // While isAlert is true, both update methods stay out of their alert branches. An
            // in-range reading, the cancel button or a new view setup clears it.
            MainActivity.isAlert = true;

            // A failure in the player is printed and does not stop the red layout below from being
            // shown.
            try {

                AlertPlayer.stopAlert();
                Log.d("TempViewFragment", "-------- Starting Alert Tone! ");
                AlertPlayer.playAlert(b());


            } catch (Exception e) {
                e.printStackTrace();
            }


            backgroundLayout.setBackground(c().getResources().getDrawable(R.drawable.bg_red_alert));
            elephoImage.setVisibility(View.INVISIBLE);
            eleWhiteImage.setVisibility(View.VISIBLE);
            settingsIcon.setVisibility(View.GONE);
            cancelAlertImage.setVisibility(View.VISIBLE);
            babyPicture.setVisibility(View.INVISIBLE);
            alertLayout.setVisibility(View.VISIBLE);
            warningText.setVisibility(View.VISIBLE);
            changeBatteryMsg.setVisibility(View.GONE);
            battPercentText.setVisibility(View.GONE);
            redAlertPresent = true;
        }

    }

    /**
     * Celsius version of updateTempFahrenheit(), with the same two passes. Its hot branch does not
     * test alertLaunched before calling launchAlertFlag(). In its second chain the background
     * check comes before the status bar is greyed, so in the background the status bar is left
     * alone as well.
     */
    private synchronized void updateTempCelsius(int currentCelsiusTemp) {

        String sign = "";
        int currentTemp = currentCelsiusTemp;

        // Three or more characters means 100 and above, or -10 and below: "100" and "-10" have
        // three, while "99" and "-9" have two. After a cold alert such a reading shows as "<0" and
        // is treated as 0. After a hot alert it shows as ">100" and is treated as 100. Otherwise
        // it passes through unchanged.
        if (String.valueOf(currentCelsiusTemp).length() >= 3) {
            if (lastTempAlert == 1) {
                sign = "<";
                currentTemp = 0;
            } else if (lastTempAlert == 2) {
                sign = ">";
                currentTemp = 100;
            } else if (lastTempAlert == 0) {
                sign = "";
            }
        } else {
            sign = "";
        }

        if(debugLogs) {
            Log.e("TempViewFragment", " -------------- in update UI For Celsius () ");
            Log.e("TempViewFragment", " -------------- currentCelsius = " + currentTemp);
            Log.e("TempViewFragment", " -------------- hotTemp = " + hotTemp);
            Log.e("TempViewFragment", " -------------- coldTemp = " + coldTemp);
        }

        if (currentTemp >= hotTemp && !MainActivity.isAlert && !tempDelayLockExists && looping) {

            Log.e("TempViewFragment", " ----- C ------ 1st case ");
            lastTempAlert = 2;
            if (autoStart) {
                launchAlertFlag(currentTemp);
                alertMessage.setText(d().getString(R.string.sydadex_high_temperature_alert));
            }

        } else if (currentTemp <= coldTemp && !MainActivity.isAlert && !tempDelayLockExists && looping) {

            Log.e("TempViewFragment", " ----- C ------ 2nd case ");
            lastTempAlert = 1;
            if (autoStart) {
                launchAlertFlag(currentTemp);
                alertMessage.setText(d().getString(R.string.sydadex_low_temperature_alert));
            }
        } else if (currentTemp < hotTemp && currentTemp > coldTemp) {

            Log.e("TempViewFragment", " ----- C ------ 3rd case ");

            lastTempAlert = 0;

            // As in the Fahrenheit path, nothing on screen changes while a battery alert holds
            // batteryAlertState at 1, but lastTempAlert is still cleared to 0.
            if (batteryAlertState == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    c().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    c().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    c().getWindow().setStatusBarColor(Color.GRAY);
                }

                alertLaunched = false;
                if (redAlertPresent) {
                    redAlertPresent = false;
                    if (keyguardLock != null) keyguardLock.reenableKeyguard();
                    MainActivity.isAlert = false;
                    try {
                        AlertPlayer.stopAlert();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    backgroundLayout.setBackground(d().getDrawable(R.drawable.bg_white_circle));
                    elephoImage.setVisibility(View.VISIBLE);
                    eleWhiteImage.setVisibility(View.INVISIBLE);
                    settingsIcon.setVisibility(View.VISIBLE);
                    cancelAlertImage.setVisibility(View.GONE);
                    babyPicture.setVisibility(View.VISIBLE);
                    alertLayout.setVisibility(View.INVISIBLE);
                }

                elephoImage.setVisibility(View.VISIBLE);
                eleWhiteImage.setVisibility(View.INVISIBLE);
                settingsIcon.setVisibility(View.VISIBLE);
                cancelAlertImage.setVisibility(View.GONE);
                babyPicture.setVisibility(View.VISIBLE);
                alertLayout.setVisibility(View.INVISIBLE);
                backgroundLayout.setBackground(d().getDrawable(R.drawable.bg_white_circle));
            }


            // Always written for an in-range reading, including in the background. The second
            // chain below then paints the box again when in the foreground.
            tempValueText.setText(sign + currentTemp);
            tempValueText.setTextColor(d().getColor(R.color.dark_blue_text));
            unitImage.setBackground(d().getDrawable(R.drawable.c_blue_new));
            tempBackground.setBackground(d().getDrawable(R.drawable.box_white));

        }

        if (currentTemp >= hotTemp) {

            if (AppUtils.isAppInBackground()) return;

            if (batteryAlertState == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    c().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    c().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    c().getWindow().setStatusBarColor(Color.GRAY);
                }

            }

            tempValueText.setText(sign + currentTemp);
            tempValueText.setTextColor(d().getColor(R.color.white));
            unitImage.setBackground(d().getDrawable(R.drawable.c_white_new));
            tempBackground.setBackground(d().getDrawable(R.drawable.box_red));

        } else if (currentTemp <= coldTemp) {

            if (AppUtils.isAppInBackground()) return;

            if (batteryAlertState == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    c().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    c().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    c().getWindow().setStatusBarColor(Color.GRAY);
                }

            }

            tempValueText.setText(sign + currentTemp);
            tempValueText.setTextColor(d().getColor(R.color.white));
            unitImage.setBackground(d().getDrawable(R.drawable.c_white_new));
            tempBackground.setBackground(d().getDrawable(R.drawable.box_red));

        } else if (currentTemp >= 30) {

            // The remaining three branches all paint the same white box with blue text.
            if (AppUtils.isAppInBackground()) return;

            tempValueText.setText(sign + currentTemp);
            tempValueText.setTextColor(d().getColor(R.color.dark_blue_text));
            unitImage.setBackground(d().getDrawable(R.drawable.c_blue_new));
            tempBackground.setBackground(d().getDrawable(R.drawable.box_white));

        } else if (currentTemp <= 15) {

            if (AppUtils.isAppInBackground()) return;

            tempValueText.setText(sign + currentTemp);
            tempValueText.setTextColor(d().getColor(R.color.dark_blue_text));
            unitImage.setBackground(d().getDrawable(R.drawable.c_blue_new));
            tempBackground.setBackground(d().getDrawable(R.drawable.box_white));
        } else {

            if (AppUtils.isAppInBackground()) return;

            tempValueText.setText(sign + currentTemp);
            tempValueText.setTextColor(d().getColor(R.color.dark_blue_text));
            unitImage.setBackground(d().getDrawable(R.drawable.c_blue_new));
            tempBackground.setBackground(d().getDrawable(R.drawable.box_white));
        }

    }

    /**
     * Uses the same relaunch as the loss paths, with the reading added as a temp extra. It does
     * nothing while the app is in the foreground.
     */
    private synchronized void launchAppToForeground(int temp) {

        if(debugLogs) {
            Log.d("TempViewFragment", "------- launchAppToForeground() ");
        }
        if (AppUtils.isAppInBackground()) {


            Intent intent = new Intent("intent.my.action");
            intent.setComponent(new ComponentName(MainActivity.instance.getPackageName(), MainActivity.class.getName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra("alert", true);
            intent.putExtra("temp", temp);
            MainActivity.instance.getApplicationContext().startActivity(intent);
        }
    }

    /**
     * Inflates the temperature layout, wires its views through setupViews(), resets isPaused so
     * both countdowns can clear their flags again, and greys the status bar.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.e("TempViewFragment", "----------- onCreateView ");

        View rootView = inflater.inflate(R.layout.activity_temperature_view, container, false);
        setupViews(rootView);
        isPaused = false;

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            c().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            c().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            c().getWindow().setStatusBarColor(Color.GRAY);
        }
        return rootView;
    }

    /**
     * Builds the starting state once the view exists: a toast for checkTemp() to cancel, the
     * profile picture, the alert limits and a white Celsius-styled box. It finishes with a first
     * checkTemp() on the last temperature AppState holds. isAlert is cleared just before that call
     * so the stored reading can raise a fresh alert.
     */
    @Override
    public void a(View view, Bundle savedInstanceState) {

        Log.e("TempViewFragment", "------------ onViewCreated ");

        super.a(view, savedInstanceState);

        mToast = new Toast(c());

        isPaused = false;
        // Registering here lets onBitmap() receive a new profile picture chosen on the profile
        // screen.
        BabyProfileFragment.setImageListener(this);

        // imageDirectory is set to the private imageDir folder here, before loadProfileImage()
        // reads profile.jpg from it.
        imageDirectory = c().getDir("imageDir", Context.MODE_PRIVATE).getAbsolutePath();

        loadProfileImage(imageDirectory);
        // Copies of ui.TemperatureFragment's limits. onSettingChanged() refreshes them, so
        // changes made elsewhere are not seen until then.
        hotTemp = com.sydadex.elepho.ble.ui.TemperatureFragment.hotTemp;
        coldTemp = com.sydadex.elepho.ble.ui.TemperatureFragment.coldTemp;

        initView(view);

        // The box starts with the Celsius unit image, and checkTemp() below paints over it in the
        // chosen unit.
        tempValueText.setTextColor(d().getColor(R.color.dark_blue_text));
        unitImage.setBackground(d().getDrawable(R.drawable.c_blue_new));
        tempBackground.setBackground(d().getDrawable(R.drawable.box_white));


        AppState appState = AppState.getInstance();
        MainActivity.isAlert = false;
        checkTemp(appState.getLastTemp());
    }

    @Override
    public void scanOn() {

    }

    @Override
    public void scanOff() {

    }

    /**
     * Asks for confirmation before closing. The dialog is full-screen, with a blurred capture of
     * the current screen (blur radius 50) as its background. Yes closes the activity, and on API
     * 21 and later also removes its task. No only dismisses the dialog. If showing the dialog
     * throws, the exception is printed.
     */
    @Override
    public void onBackPressed() {

        Log.e("TempViewFragment", "------------ onBackPressed ");

        AlertDialog.Builder builder = new AlertDialog.Builder(b(), R.style.Theme_D1NoTitleDim);
        LayoutInflater inflater = c().getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.confirm_shutdown, null));

        final Dialog dialog = new Dialog(b(), android.R.style.Theme_Black_NoTitleBar);
        dialog.setContentView(R.layout.confirm_shutdown);

        TextView shutDownText = (TextView) dialog.findViewById(R.id.tv_confirm_shut_down_text);
        shutDownText.setTextColor(c().getResources().getColor(R.color.main_red));

        Bitmap screenshot = AppUtils.captureScreen(c());
        Bitmap blurred = AppUtils.blurBitmap(screenshot, 50);
        BitmapDrawable background = new BitmapDrawable(d(), blurred);

        dialog.getWindow().setBackgroundDrawable(background);
        Button yesButton = (Button) dialog.findViewById(R.id.btn_yes);
        Button noButton = (Button) dialog.findViewById(R.id.btn_no);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if(c()!=null)
                    c().finishAndRemoveTask();
                } else {

                    if(c()!=null) {
                        c().finish();
                    }
                }
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });

        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Re-copies the alert limits. The next reading is compared against them, while an alert
     * already raised stays until it is cleared.
     */
    @Override
    public void onSettingChanged() {

        Log.e("TempViewFragment", "------------ onSettingChanged ");
        hotTemp = com.sydadex.elepho.ble.ui.TemperatureFragment.hotTemp;
        coldTemp = com.sydadex.elepho.ble.ui.TemperatureFragment.coldTemp;
    }

    public void initView(View view) {

        Log.e("TempViewFragment", "------------ initView ");

    }

    /**
     * Re-enables a keyguard that launchAlertFlag() disabled. keyguardLock is null when no alert
     * ever found the screen off, and then nothing more happens.
     */
    @Override
    public void p() {
        super.p();
        if (keyguardLock != null) keyguardLock.reenableKeyguard();
    }

    /**
     * Receives a new profile picture through the listener registered with BabyProfileFragment and
     * shows it at once.
     */
    @Override
    public void onBitmap(Bitmap bitmap) {
        babyPicture.setImageBitmap(bitmap);
    }

    /**
     * The string is a battery level in percent. A non-numeric one makes Integer.parseInt throw
     * before setBatteryAlert() runs.
     */
    @Override
    public void onString(String string) {
        Log.e("TempViewFragment", "--------- in passData ");
        setBatteryAlert(Integer.parseInt(string));
    }

    /**
     * Each temperature reading goes straight to checkTemp(), which also takes an RSSI sample, so
     * the distance checks run once per temperature reading.
     */
    @Override
    public void temperatureReceived(int temp) {
        Log.e("TempViewFragment", "--------- getValue ");
        checkTemp(temp);
    }


    /**
     * Registers this fragment with MainActivity for BLE events and battery updates, and with the
     * GPS receiver. It also prepares what later steps read: the static context and activity for
     * setBatteryAlert(), shared preferences for checkTemp(), the power and keyguard services for
     * launchAlertFlag(), and the battery dialog.
     */
    @Override
    public void c(Bundle savedInstanceState) {

        Log.e("TempViewFragment", "------------- onCreate ");

        super.c(savedInstanceState);

        // Without a MainActivity instance nothing is registered with it and the header is left
        // alone, but the rest of the setup still runs.
        if (MainActivity.instance != null) {

            MainActivity.setBleController(this);
            MainActivity.instance.setBatteryListener(this);

            MainActivity.mainHeader.setVisibility(View.GONE);
        }

        appContext = c();
        appActivity = c();
        deviceUtils = AppUtils.setContext(c());
        sharedPrefs = AppController.getPreferences();

        GpsStateReceiver.setGpsListener(this);

        powerManager = (PowerManager) b().getSystemService(Context.POWER_SERVICE);
        keyguardManager = (KeyguardManager) b().getSystemService(Context.KEYGUARD_SERVICE);

        // Built once and reused by showBatteryDialog(). It is not cancelable, so only the OK
        // button closes it.
        dialog = new Dialog(b());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alert_battery);

        okButton = (TextView) dialog.findViewById(R.id.okBt);
        batteryInfoText = (TextView) dialog.findViewById(R.id.dialog_info);
        batteryD = (ImageView) dialog.findViewById(R.id.batterydImg);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if (dialog != null && dialog.isShowing()) dialog.dismiss();
            }
        });
    }

    /**
     * Handles one raw RSSI reading. A reading at or below rssiThreshold counts toward maxRetries.
     * When the count already equals maxRetries, it resets and handleConnectionLost() runs, so with
     * maxRetries 3 the fourth weak reading triggers. Stronger readings do not reset the count. The
     * Bluetooth icon then shows the strength in four steps, but only while the app is in the
     * foreground.
     */
    @Override
    public void rssiReceived(int rssi) {
        Log.e("TempViewFragment", "---------- getRSSIValue " + rssi);
        if (rssi <= rssiThreshold) {
            if(debugLogs) {
                Log.d("TempViewFragment", "--------- rssi <= Constants.RSSIVALUE ");
                Log.d("TempViewFragment", "--------- rssi = " + rssi + " ------- Threshold set = " + rssiThreshold);
            }

            // rssiAlertCount is shared with checkTemp(), so weak readings from both paths add up.
            if (rssiAlertCount >= maxRetries) {
                rssiAlertCount = 0;
               handleConnectionLost();
            }
            else {
                rssiAlertCount = rssiAlertCount + 1;
            }
        }

        // The sign is dropped so the steps compare upward. For example, -80 becomes 80, which is
        // at least 78 but under 90, so the one-layer icon shows; -65 gives 65 and the full icon.
        int rssiMagnitude = rssi * -1;
        if (!AppUtils.isAppInBackground()) {
            if (rssiMagnitude >= 90) {
                bluetoothImage.setBackground(d().getDrawable(R.drawable.bt_red));
            } else if (rssiMagnitude >= 78) {
                bluetoothImage.setBackground(d().getDrawable(R.drawable.bt_1_layer));
            } else if (rssiMagnitude >= 68) {
                bluetoothImage.setBackground(d().getDrawable(R.drawable.bt_2_layer));
            } else {
                bluetoothImage.setBackground(d().getDrawable(R.drawable.bt_full));
            }
        }
    }

    /**
     * Uses the same relaunch as the other loss paths. The connection-lost screen and the
     * disconnect tone follow only while no time-delay lock is set.
     */
    @Override
    public void gpsTurnOff() {

        Log.e("TempViewFragment", " -------- in gpsTurnedOff()");

        if (AppUtils.isAppInBackground()) {


            Intent intent = new Intent("intent.my.action");
            intent.setComponent(new ComponentName(MainActivity.instance.getPackageName(), MainActivity.class.getName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra("alert", true);

            MainActivity.instance.getApplicationContext().startActivity(intent);
        }

        Log.e("DisIssue", "---- temp frag --- occurring from line 1289 ");
        if (!timeDelayLockExists) {
            MainActivity.instance.showFragment(new ShutDownFragment("connection_lost"));
            AlertPlayer.playDisAlert(b());
        }

    }

    /**
     * Central step for each reading. It converts to Fahrenheit when TEMP_TYPE asks for it,
     * refreshes both countdowns before painting so the lock flags are current, and hands the value
     * to the matching update method. Then it feeds the RSSI window and estimates the distance from
     * the smoothed average. Finally it runs two separate range checks: distance over 5 m, counted
     * by countAlert, and a weak average signal, counted by rssiAlertCount.
     */
    synchronized void checkTemp(int tempdata) {

        tempValue = tempdata;
        // This call needs the toast created during view setup. It also removes an RSSI toast still
        // showing from the previous reading.
        mToast.cancel();
        if(debugLogs) {
            Log.e("TempViewFragment", "\n************************************************************************************************");
            Log.e("TempViewFragment", "************************************************************************************************");
            Log.d("TempViewFragment", "---------- in checkTemp() and temp data = " + tempdata);
            Log.d("TempViewFragment", "---------- fiveMinuteDelayOver = " + autoStart);
        }

        // Fahrenheit is the default when no TEMP_TYPE is stored.
        if (sharedPrefs.getString(PrefKeys.TEMP_TYPE, PrefKeys.TEMP_TYPE_FAR).equals(PrefKeys.TEMP_TYPE_FAR)) {

            if(debugLogs)
                Log.e("TempViewFragment", "------ Constants.TEMP_TYPE = Far ");

            // Integer arithmetic, multiplied first as ShutDownFragment does: 33 gives 91, 37 gives 98.
            int currentFahrenheitTemp = 9 * tempdata / 5 + 32;

            distanceAlertTimeDelay();
            tempRefreshDelay();
            updateTempFahrenheit(currentFahrenheitTemp);
            isFahrenheit = true;
        } else {

            if(debugLogs)
                Log.e("TempViewFragment", "------ Constants.TEMP_TYPE = Cel ");
            distanceAlertTimeDelay();
            tempRefreshDelay();
            updateTempCelsius(tempdata);
            isFahrenheit = false;
        }


        int rssiSum=0;
        int sample=0;

        // The window holds at most 20 samples: the 21st drops the first, so the average covers the
        // latest 20 calls at most.
        if(rssiSamples.size() < 20){
            rssiSamples.add(AppState.getInstance().getRssi());
        }
        else {
            rssiSamples.remove(0);
            rssiSamples.add(AppState.getInstance().getRssi());
        }

        for(int i = 0;i<rssiSamples.size();i++)
        {
            sample=rssiSamples.get(i);
            rssiSum=rssiSum+sample;

        }

        // Never divides by zero, because a sample was just added. Integer division truncates
        // toward zero, so two samples summing to -163 give -81, not -82.
        newRssi = rssiSum/rssiSamples.size();

        // Weighted RSSI, then converted to an estimated distance
        weightedRssi = (newRssi*0.75)+(oldRssi*(1 - 0.92));

        if(debugLogs) {
            Log.d("TempViewFragment","------- newrssi = " + newRssi + " and oldrssi    " + oldRssi);
            Log.d("TempViewFragment", "------ asd = " + weightedRssi);
        }

        // oldRssi is updated only after the weighted value has used it, so the next reading sees
        // this average as its previous one.
        oldRssi = newRssi;

        // distance = 10^((1 - w) / 20) / 1000. With newRssi and oldRssi both -80, w = -60 - 6.4 =
        // -66.4, exp = 3.37 and distance ≈ 2.34. A weighted value of -73 gives 10^3.7 ≈ 5012, so
        // distance ≈ 5.01.
        double exp = (1- weightedRssi) / (10 * 2.0);
        double distance = Math.pow(10, exp);
        distance=distance/1000;

        // Rounded to two decimals with US symbols so the text uses a dot, which Float.parseFloat
        // accepts. For example, 2.3448 becomes "2.34". Below 1 the pattern drops the leading zero,
        // so 0.5 formats as ".50", which still parses.
        Float metres = Float.parseFloat(new DecimalFormat("##.00", new DecimalFormatSymbols(Locale.US)).format(distance));

        if(debugLogs) {
            Log.e("TempViewFragment", " ------- Float d = " + metres + "m");
            Log.e("TempViewFragment", " -------  countAlert = " + countAlert);
        }

        // Shows the averaged signal on screen for each reading while showRssiToast is set.
        if (showRssiToast) {
            mToast = Toast.makeText(b(), "rssi = " + newRssi, Toast.LENGTH_SHORT);
            mToast.show();
        }

        // Beyond 5 m, countAlert counts far readings and acts when it equals reconnectLimit, then
        // restarts from 0. With a limit of 8, the ninth far reading since the last trigger acts.
        if ( metres >5.0) {

            if (countAlert == reconnectLimit)
            {

                if(debugLogs)
                    Log.e("TempViewFragment", " -------- if of countAlert == Config.countAlert i.e 8 " );
                countAlert = 0;

                // muted is tested and then set here, so while it stays true, later far-distance
                // triggers only reset countAlert and show nothing.
                if (!muted && !timeDelayLockExists) {

                    muted = true;
                    if (AppUtils.isAppInBackground()) {
                        Intent intent = new Intent("intent.my.action");
                        intent.setComponent(new ComponentName(MainActivity.instance.getPackageName(), MainActivity.class.getName()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("alert", true);
                        MainActivity.instance.getApplicationContext().startActivity(intent);
                    }

                    Log.e("DisIssue", "---- temp frag --- occurring from line 470 ");
                    MainActivity.instance.showFragment(new ShutDownFragment("connection_lost"));

                }
            }  else
            {
                countAlert++;
                if(debugLogs)
                    Log.e("TempViewFragment", " -------- countAlert++ = " + countAlert );
            }
        }
        else {
            // Uses strict less-than, while rssiReceived() uses less-or-equal on the same
            // threshold.
            if (newRssi < rssiThreshold) {

                Log.e("DisIssue"," Temp Frag: rssICountAlert = "+rssiAlertCount+" newrssi = "+newRssi);

                // Trigger and reset work as in rssiReceived(). The counter resets whether or not a
                // screen follows. The screen needs a MainActivity instance and no time-delay lock.
                if (rssiAlertCount >= maxRetries) {
                    rssiAlertCount = 0;

                    if (MainActivity.instance != null) {

                        if (AppUtils.isAppInBackground()) {
                            Intent intent = new Intent("intent.my.action");
                            intent.setComponent(new ComponentName(MainActivity.instance.getPackageName(), MainActivity.class.getName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("alert", true);
                            MainActivity.instance.getApplicationContext().startActivity(intent);
                        }

                        Log.e("DisIssue", "---- temp frag --- occurring from line 504 ");
                        if (!timeDelayLockExists) {
                            MainActivity.instance.showFragment(new ShutDownFragment("connection_lost"));
                            // This path does not test muted before showing the screen; it only
                            // sets it afterwards.
                            muted = true;
                        }
                    }
                } else
                    rssiAlertCount = rssiAlertCount + 1;

            }
        }
    }

    @Override
    public void onClick(View v) {

        v.getId();

    }

    /**
     * Fills in and shows the shared battery dialog. The icon bands match setBatteryAlert() from 11
     * to 100. Every other value gets the crossed icon with the blink animation: 10 and below,
     * negatives, and anything above 100. Each of the other bands clears that animation.
     */
    private void showBatteryDialog(int level) {

        batteryInfoText.setText("Your battery level is " + level + "%");

        if (level <= 100 && level > 80) {
            batteryD.setImageDrawable(d().getDrawable(R.drawable.batt_full));
            batteryD.clearAnimation();
        } else if (level <= 80 && level > 60) {
            batteryD.setImageDrawable(d().getDrawable(R.drawable.batt_4_level));
            batteryD.clearAnimation();
        } else if (level <= 60 && level > 40) {
            batteryD.setImageDrawable(d().getDrawable(R.drawable.batt_3_level));
            batteryD.clearAnimation();
        } else if (level <= 40 && level > 20) {
            batteryD.setImageDrawable(d().getDrawable(R.drawable.batt_2_level));
            batteryD.clearAnimation();
        } else if (level <= 20 && level > 10) {
            batteryD.setImageDrawable(d().getDrawable(R.drawable.batt_1_level));
            batteryD.clearAnimation();
        } else {
            batteryD.setImageDrawable(d().getDrawable(R.drawable.batt_cross));
            batteryD.startAnimation(blink);
        }

        dialog.show();
    }

}
