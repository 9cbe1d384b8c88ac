/*
 * Shows a full-screen alert asking whether the child is still present, and watches sensor,
 * Bluetooth and GPS events to decide when to raise it again. Weak signal, Bluetooth or GPS
 * switching off, and a large estimated distance each lead to a new instance with reason
 * "connection_lost" passed to MainActivity.showFragment, unless AlertPlayer.muted is set. A
 * dropped sensor link only plays an alert, and out-of-range temperatures bring the app forward and
 * set MainActivity.isAlert instead. Most of the logic runs per temperature reading: onTemperature
 * converts the unit, lets the two static delay timers start, checks the limits, and updates a
 * 20-sample signal window used to estimate distance. State is shared through static flags on
 * AlertPlayer and MainActivity, which the timers, the buttons and the constructor set or clear;
 * the mute set by the reason constructor lasts until p() runs.
 */
package com.sydadex.elepho.ble.main_controller.shutdown;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.b.l;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydadex.elepho.ble.AlertPlayer;
import com.sydadex.elepho.ble.R;
import com.sydadex.elepho.ble.base.AppController;
import com.sydadex.elepho.ble.base.AppState;
import com.sydadex.elepho.ble.base.PrefKeys;
import com.sydadex.elepho.ble.main_controller.MainActivity;
import com.sydadex.elepho.ble.receiver.GpsStateReceiver;
import com.sydadex.elepho.ble.utils.AppUtils;
import com.sydadex.elepho.ble.utils.CountdownTimer;
import com.sydadex.elepho.ble.utils.GpsTurnOffListener;
import com.sydadex.elepho.ble.utils.ScreenEventListener;
import com.sydadex.elepho.ble.utils.StringListener;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Lint's ValidFragment check is suppressed because the class has a constructor that takes the
 * reason. The reason is held only in a field, so an instance built through the no-argument
 * constructor has a null reason, is not muted on construction, and skips the reason-specific
 * layout changes in a(View, Bundle).
 */
@SuppressLint("ValidFragment")
public class ShutDownFragment extends l implements ScreenEventListener, StringListener, GpsTurnOffListener {

    /**
     * Alert limits in whichever unit PrefKeys.TEMP_TYPE selects, copied from
     * TemperatureFragment.hotTemp and coldTemp in a(View, Bundle) and onSettingChanged and read by
     * both limit-test methods. Being static, the latest copy is seen by every instance.
     */
    public static int tempHigh;
    public static int tempLow;
    /**
     * Static because the static timers read it; set by onBackPressed and cleared each time
     * a(LayoutInflater, ViewGroup, Bundle) inflates a new view.
     */
    private static boolean movedToBack;

    /**
     * Filled in by bindViews; the btn entries are LinearLayouts that act as tappable buttons
     * through the click listeners set in a(View, Bundle).
     */
    LinearLayout
            layMainLayout,
            layConnectionLost,
            btnCancel,
            btnContinueMonitoring,
            btnShutDownApp,
            btnShutDown;
    RelativeLayout
            layShutDownButtonsRef,
            layShutDownButtons,
            layConnectionLostButtons;
    LinearLayout
            layShutDown;
    /**
     * Built once in c(Bundle) and reused; shown when tvReasons is tapped, and automatically at the
     * end of a(View, Bundle) when AlertPlayer.disconnectEnabled is set.
     */
    Dialog reasonsDialog;

    /**
     * Loaded from asset font files: bold and regular in a(View, Bundle), extra bold in c(Bundle).
     */
    Typeface boldTypeface, regularTypeface, extraBoldTypeface;

    /**
     * Signal values for the distance estimate in onTemperature: newRssi is the integer mean of
     * rssiHistory, oldRssi is the mean from the previous reading (0 before the first), and
     * weightedRssi is their blend.
     */
    double weightedRssi;
    private int newRssi = 0, oldRssi = 0;
    /**
     * Counts readings whose estimated distance is over 5 m. A near reading does not reset it; only
     * reaching AlertPlayer.reconnectLimit does.
     */
    int countAlert = 0;

    /**
     * powerManager and keyguardManager are fetched in c(Bundle) and used directly in a(View,
     * Bundle), so c(Bundle) has to run first.
     */
    private PowerManager.WakeLock wakeLock;
    private SharedPreferences prefs;
    private PowerManager powerManager;
    private KeyguardManager.KeyguardLock keyguardLock;


    /**
     * Last non-zero reading, updated through setTemp.
     */
    int lastTemp = 0;

    private AppUtils helper;

    /**
     * Sliding window of the most recent signal values from AppState, holding at most 20 entries;
     * when it is at the cap, the oldest entry is dropped as a new one arrives.
     */
    private ArrayList<Integer> rssiHistory = new ArrayList<>();

    private TextView tvDidYouForgetBaby, tvCheckChildOk, tvIsChildOkNew,
            tvReasons;

    private KeyguardManager keyguardManager;

    /**
     * Shared by every instance. scheduleShutDownDelay rebuilds it with a duration taken from the
     * TIME_DELAY preference. When it finishes, it clears AlertPlayer.timeDelayLockExists, which
     * holds back the distance alert in onTemperature, and timeRunnableRunning, which lets the next
     * reading schedule it again. Its first duration is whatever AlertPlayer.shortTimeoutMs holds
     * when the class is loaded.
     */
    public static CountdownTimer shutDownTimer = new CountdownTimer(AlertPlayer.shortTimeoutMs, 1000) {

        @Override
        public void onFinish() {
            // The lock flags are cleared only if the task has not been moved to the back. After
            // onBackPressed they stay set, and the alerts they gate stay suppressed until a new
            // view is inflated and a later countdown finishes.
            if (!movedToBack) {
                Log.d("ShutDownFragment", "--------- onFinish countDownTimerOfShut ");
                AlertPlayer.timeDelayLockExists = false;
                AlertPlayer.timeRunnableRunning = false;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Log.d("ShutDownFragment", "--------- onTick countDownTimerOfShut " + millisUntilFinished);
        }
    };
    /**
     * Counterpart of shutDownTimer for the TEMP_DELAY preference. Its finish clears
     * AlertPlayer.tempDelayLockExists and tempRunnableRunning. While the lock is set, the limit
     * test in handleFahrenheitTemp and handleCelsiusTemp returns early, so no temperature alert
     * starts. The same movedToBack rule applies.
     */
    public static CountdownTimer tempRefreshTimer = new CountdownTimer(AlertPlayer.longTimeoutMs, 1000) {
        @Override
        public void onFinish() {
            if (!movedToBack) {
                Log.d("ShutDownFragment", "--------- onFinish countDownTimerOfShut ");
                AlertPlayer.tempDelayLockExists = false;
                AlertPlayer.tempRunnableRunning = false;
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            Log.d("ShutDownFragment", "--------- onTick countDownTimerOfShut " + millisUntilFinished);
        }
    };
    /**
     * Chooses the panel setup in a(View, Bundle); only "shutdown" and "connection_lost" change
     * anything.
     */
    String reason;

    /**
     * Sets AlertPlayer.muted as soon as the object exists, before it is shown. Every path that
     * checks muted before showing this screen then skips, so repeated events do not stack further
     * instances; p() lifts the mute.
     */
    public ShutDownFragment(String reason) {
        this.reason = reason;
        AlertPlayer.muted = true;
    }

    /**
     * Leaves reason null and does not touch AlertPlayer.muted.
     */
    public ShutDownFragment() {
    }


    /**
     * Maps the TIME_DELAY preference, an index stored as a string with default "1", to a
     * countdown: 0, 1, 2, 3 and 4 give 2000, 30000, 60000, 120000 and 180000 ms. For "2",
     * shortTimeoutMs becomes 60000, timeRunnableRunning is set, and shutDownTimer is stopped,
     * rebuilt for 60 s with a 1000 ms interval, and started. Any other number leaves everything
     * unchanged, and non-numeric text makes Integer.parseInt throw NumberFormatException to the
     * caller.
     */
    private synchronized void scheduleShutDownDelay() {
        Log.e("ShutDownFragment", "------- distanceAlertTimeDelayOfShut() ------ Config.timeRunnableRunning = " + AlertPlayer.timeRunnableRunning);

        String savedTimeDelayString = prefs.getString(PrefKeys.TIME_DELAY, "1");
        Log.e("ShutDownFragment", " time ---------- savedTimeDelay = " + savedTimeDelayString);
        Log.e("ShutDownFragment", " time ---------- Config.timeDelayLockExists = " + AlertPlayer.timeDelayLockExists);
        // Runs on every temperature reading, so this guard keeps a running countdown from being
        // restarted. Only the timer's finish, or a button that clears timeRunnableRunning, reopens
        // it. An empty preference skips scheduling.
        if ((AlertPlayer.timeRunnableRunning) || savedTimeDelayString.equalsIgnoreCase("")) {
            return;
        }
        switch (Integer.parseInt(savedTimeDelayString)) {
            case 0:
                Log.e("ShutDownFragment", " time ---------- case 0: ");

                AlertPlayer.shortTimeoutMs = 2000L;
                // Each case sets timeRunnableRunning before starting the timer, so a reading that
                // arrives during the countdown returns at the guard above.
                AlertPlayer.timeRunnableRunning = true;
                shutDownTimer.stop();
                AlertPlayer.shortTimeoutMs = 2000L;

                shutDownTimer.createTimer(AlertPlayer.shortTimeoutMs, 1000);

                shutDownTimer.start();
                break;
            case 1:
                Log.e("ShutDownFragment", " time ---------- case 1: ");

                AlertPlayer.shortTimeoutMs = 30000L;
                AlertPlayer.timeRunnableRunning = true;
                shutDownTimer.stop();

                AlertPlayer.shortTimeoutMs = 30000L;
                shutDownTimer.createTimer(AlertPlayer.shortTimeoutMs, 1000);

                shutDownTimer.start();
                break;
            case 2:
                Log.e("ShutDownFragment", " time ----------  case 2: ");

                AlertPlayer.shortTimeoutMs = 60000L;
                AlertPlayer.timeRunnableRunning = true;
                shutDownTimer.stop();

                AlertPlayer.shortTimeoutMs = 60000L;
                shutDownTimer.createTimer(AlertPlayer.shortTimeoutMs, 1000);

                shutDownTimer.start();
                break;
            case 3:
                Log.e("ShutDownFragment", " time ----------  case 3: ");

                AlertPlayer.shortTimeoutMs = 120000L;
                Log.e("ShutDownFragment", " time ----------  Config.millisInFuture " + AlertPlayer.shortTimeoutMs);
                AlertPlayer.timeRunnableRunning = true;
                shutDownTimer.stop();

                AlertPlayer.shortTimeoutMs = 120000L;
                shutDownTimer.createTimer(AlertPlayer.shortTimeoutMs, 1000);

                shutDownTimer.start();
                break;
            case 4:
                Log.e("ShutDownFragment", " time ----------  case 4: ");
                AlertPlayer.shortTimeoutMs = 180000L;
                Log.e("ShutDownFragment", " time ----------  Config.millisInFuture " + AlertPlayer.shortTimeoutMs);
                AlertPlayer.timeRunnableRunning = true;
                shutDownTimer.stop();

                AlertPlayer.shortTimeoutMs = 180000L;
                shutDownTimer.createTimer(AlertPlayer.shortTimeoutMs, 1000);

                shutDownTimer.start();
                break;
        }


    }

    /**
     * Same scheme as scheduleShutDownDelay, applied to the TEMP_DELAY preference with default "3"
     * (120000 ms); it writes AlertPlayer.longTimeoutMs and restarts tempRefreshTimer. The guard on
     * tempRunnableRunning keeps each countdown from being restarted by later readings. Unknown
     * indexes do nothing, and non-numeric text throws NumberFormatException.
     */
    private synchronized void scheduleTempRefreshDelay() {

        Log.e("ShutDownFragment", "---------- tempRefreshDelayOfShut() ------- Config.tempRunnableRunning = " + AlertPlayer.tempRunnableRunning);
        String tempDelaySavedString = prefs.getString(PrefKeys.TEMP_DELAY, "3");
        Log.e("ShutDownFragment", " ------------- tempDelay = " + tempDelaySavedString);
        Log.e("ShutDownFragment", "-------- tempDelayLockExists = " + AlertPlayer.tempDelayLockExists);


        if ((AlertPlayer.tempRunnableRunning) || tempDelaySavedString.equalsIgnoreCase("")) {
            return;
        }
        switch (Integer.parseInt(tempDelaySavedString)) {
            case 0:
                Log.e("ShutDownFragment", "------- Temp Refresh ----- case 0: ");

                AlertPlayer.longTimeoutMs = 2000L;
                AlertPlayer.tempRunnableRunning = true;
                tempRefreshTimer.stop();
                AlertPlayer.longTimeoutMs = 2000L;

                tempRefreshTimer.createTimer(AlertPlayer.longTimeoutMs, 1000);

                tempRefreshTimer.start();
                break;
            case 1:
                Log.e("ShutDownFragment", "------  Temp Refresh ----- case 1: ");

                AlertPlayer.longTimeoutMs = 30000L;
                AlertPlayer.tempRunnableRunning = true;
                tempRefreshTimer.stop();

                AlertPlayer.longTimeoutMs = 30000L;
                tempRefreshTimer.createTimer(AlertPlayer.longTimeoutMs, 1000);

                tempRefreshTimer.start();
                break;
            case 2:
                Log.e("ShutDownFragment", "-----  Temp Refresh ----  case 2: ");

                AlertPlayer.longTimeoutMs = 60000L;
                AlertPlayer.tempRunnableRunning = true;
                tempRefreshTimer.stop();

                AlertPlayer.longTimeoutMs = 60000L;
                tempRefreshTimer.createTimer(AlertPlayer.longTimeoutMs, 1000);

                tempRefreshTimer.start();
                break;
            case 3:
                Log.e("ShutDownFragment", "----  Temp Refresh ---   case 3: ");

                AlertPlayer.longTimeoutMs = 120000L;
                AlertPlayer.tempRunnableRunning = true;
                tempRefreshTimer.stop();

                AlertPlayer.longTimeoutMs = 120000L;
                tempRefreshTimer.createTimer(AlertPlayer.longTimeoutMs, 1000);

                tempRefreshTimer.start();
                break;
            case 4:
                Log.e("ShutDownFragment", "----  Temp Refresh ---   case 4: ");
                AlertPlayer.longTimeoutMs = 180000L;
                AlertPlayer.tempRunnableRunning = true;
                tempRefreshTimer.stop();

                AlertPlayer.longTimeoutMs = 180000L;
                tempRefreshTimer.createTimer(AlertPlayer.longTimeoutMs, 1000);

                tempRefreshTimer.start();
                break;

        }
    }

    /**
     * Reached through gattDisconnected. It brings MainActivity forward when the app is in the
     * background, then calls AlertPlayer.playAlert and logs any exception. Unlike the other loss
     * paths, it neither checks AlertPlayer.muted nor shows a new instance.
     */
    private void onDisconnected() {
        Log.e("ShutDownFragment", "--------- disconnected () line 559 ");


        // Relaunch pattern shared by several methods. An explicit component targets MainActivity,
        // and FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application context.
        // SINGLE_TOP reuses an instance already at the top, and the "alert" extra is set to true.
        if (AppUtils.isAppInBackground()) {
            Intent intent = new Intent("intent.my.action");
            intent.setComponent(new ComponentName(MainActivity.instance.getPackageName(), MainActivity.class.getName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("alert", true);
            MainActivity.instance.getApplicationContext().startActivity(intent);
        }

        Log.e("DisIssue", "---- newrssi = " + newRssi);
        if (b() != null) {
            Log.e("DisIssue", "---- shut frag --- occurring from line 1000 ");
        }
        try {
            AlertPlayer.playAlert(b());
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Called from rssiReceived after repeated weak readings. It relaunches the app if needed and,
     * unless AlertPlayer.muted is set, shows a new instance with reason "connection_lost", whose
     * constructor sets muted again.
     */
    private void onConnectionLost() {
        Log.e("ShutDownFragment", "------------- ConnectionLost ");

        if (AppUtils.isAppInBackground()) {
            Intent intent = new Intent("intent.my.action");
            intent.setComponent(new ComponentName(MainActivity.instance.getPackageName(), MainActivity.class.getName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("alert", true);
            MainActivity.instance.getApplicationContext().startActivity(intent);
        }


        Log.e("DisIssue", "---- shut frag --- occurring from line 1069 ");
        if (!AlertPlayer.muted) {
            MainActivity.instance.showFragment(new ShutDownFragment("connection_lost"));
        }
    }

    /**
     * Only logs; a restored link neither dismisses this screen nor clears any flag.
     */
    @Override
    public void gattConnected() {
        Log.e("ShutDownFragment", "------------ gattConnected() ");
        Log.e("ShutDownFragment", "------------ MainActivity.mConnected = " + MainActivity.connected);
    }

    @Override
    public void gattDisconnected() {
        onDisconnected();
    }

    /**
     * Clears the flag that bluetoothOff sets; nothing else changes here.
     */
    @Override
    public void bluetoothOn() {
        AlertPlayer.silenced = false;
    }

    /**
     * Relaunches the app when it is in the background, and shows a connection-lost instance unless
     * AlertPlayer.muted is set.
     */
    @Override
    public void bluetoothOff() {


        // silenced stays set until bluetoothOn clears it.
        AlertPlayer.silenced = true;

        if (AppUtils.isAppInBackground()) {
            Intent intent = new Intent("intent.my.action");
            intent.setComponent(new ComponentName(MainActivity.instance.getPackageName(), MainActivity.class.getName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("alert", true);
            MainActivity.instance.getApplicationContext().startActivity(intent);
        }

        Log.e("DisIssue", "---- shut frag --- occurring from line 1042 ");
        if (MainActivity.instance != null) {
            if (!AlertPlayer.muted) {
                MainActivity.instance.showFragment(new ShutDownFragment("connection_lost"));
            }
        }
    }

    /**
     * scanOn and scanOff have no effect here.
     */
    @Override
    public void scanOn() {

    }

    @Override
    public void scanOff() {

    }

    /**
     * Counts weak signal readings and is shared by two sources. rssiReceived compares each raw
     * value with AlertPlayer.rssiThreshold using <=, and the near-distance branch of onTemperature
     * compares the window mean using <, so both advance the same count.
     */
    private int rssiAlertCount = 0;

    /**
     * Sends the whole task to the background rather than removing this screen, so the alert is
     * still there when the app returns.
     */
    @Override
    public void onBackPressed() {
        movedToBack = true;
        c().moveTaskToBack(true);
    }

    /**
     * Re-reads the limits when settings change. The unit is not checked here, so the stored values
     * must already match PrefKeys.TEMP_TYPE.
     */
    @Override
    public void onSettingChanged() {
        tempHigh = com.sydadex.elepho.ble.ui.TemperatureFragment.hotTemp;
        tempLow = com.sydadex.elepho.ble.ui.TemperatureFragment.coldTemp;
    }

    /**
     * Inflates the alert layout, resets movedToBack so the timers can clear their locks again, and
     * writes the prompts. With a saved name of Ana, the texts become "Did you forget Ana?", "Check
     * if Ana is ok." and "IS Ana" over "WITH YOU?", with the first and third shown in capitals.
     * With no name, string resources and a fixed text are used. Only extraBoldTypeface, which
     * c(Bundle) creates, is applied here.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        movedToBack = false;
        View view = inflater.inflate(R.layout.activity_shut_down, container, false);

        tvDidYouForgetBaby = (TextView) view.findViewById(R.id.tv_did_you_forget_baby);
        tvCheckChildOk = (TextView) view.findViewById(R.id.tv_check_your_child_ok);


        tvIsChildOkNew = (TextView) view.findViewById(R.id.tv_is_child_ok_new);

        tvReasons = (TextView) view.findViewById(R.id.tv_reasons);

        tvIsChildOkNew.setTypeface(extraBoldTypeface);

        tvReasons.setTypeface(extraBoldTypeface);
        // OR-ing keeps the existing paint flags and adds underlining.
        tvReasons.setPaintFlags(tvReasons.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvReasons.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                reasonsDialog.show();

            }
        });
        // Hides the shared header while this screen is built; nothing here shows it again.
        if (MainActivity.mainHeader != null) {
            if (MainActivity.mainHeader.getVisibility() == View.VISIBLE) {
                MainActivity.mainHeader.setVisibility(View.GONE);
            }
        }
        String babyNameSavedString = AppController.getPreferences().getString("baby_name", "");
        Log.e("ShutDownFragment", "------- baby name = " + babyNameSavedString);
        // An empty saved name falls back to the string resources.
        if (!TextUtils.isEmpty(babyNameSavedString)) {
            tvDidYouForgetBaby.setText("Did you forget " + babyNameSavedString + "?");
            tvDidYouForgetBaby.setAllCaps(true);
            tvCheckChildOk.setText("Check if " + babyNameSavedString + " is ok.");
            tvIsChildOkNew.setText("IS " + babyNameSavedString + "\nWITH YOU?");
        } else {
            tvDidYouForgetBaby.setText(d().getString(R.string.did_you_forget_your_baby));
            tvDidYouForgetBaby.setAllCaps(true);
            tvCheckChildOk.setText(d().getString(R.string.check_your_child_is_ok));
            tvIsChildOkNew.setText("IS YOUR BABY\nWITH YOU?");
        }
        tvIsChildOkNew.setAllCaps(true);

        return view;
    }


    /**
     * Finishes setup once the view exists: status bar colour, limits, preferences, fonts, view
     * binding, button handlers, waking the screen, the reason-specific layout, and starting the
     * disconnect alert. prefs, helper and the bound views are assigned here, and onTemperature and
     * the handlers depend on them.
     */
    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        // setStatusBarColor and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exist only from API 21, so older
        // devices keep their status bar. The colour applies only once translucent status is
        // cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            c().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            c().getWindow()
                    .addFlags(
                            WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            c().getWindow().setStatusBarColor(d().getColor(R.color.noti_color));
        }

        tempHigh = com.sydadex.elepho.ble.ui.TemperatureFragment.hotTemp;
        tempLow = com.sydadex.elepho.ble.ui.TemperatureFragment.coldTemp;
        // helper is used later by launchAppToForeground to test whether the app is in the
        // background.
        helper = AppUtils.setContext(c());
        // prefs must be set before onTemperature or either schedule method runs, because they read
        // it directly.
        prefs = c().getSharedPreferences("sydadex", Context.MODE_PRIVATE);
        boldTypeface = Typeface.createFromAsset(c().getAssets(), "bold.ttf");
        regularTypeface = Typeface.createFromAsset(c().getAssets(), "regular.ttf");

        // Must come before the listener setup below, which dereferences the bound buttons.
        bindViews(view);
        // Seeds lastTemp from AppState; a stored 0 leaves it unchanged.
        setTemp(AppState.getInstance().getLastTemp());
        Log.e("bb2", AppState.getInstance().getLastTemp() + "");
        // Stops both alerts, sets timeDelayLockExists and clears timeRunnableRunning. The next
        // reading then calls scheduleShutDownDelay, which starts shutDownTimer, and until that
        // timer finishes the distance alert in onTemperature returns early. With TIME_DELAY "1",
        // that quiet period is 30 s plus the wait for the next reading. MainActivity.connected
        // then picks TemperatureFragment or ProgressFragment.
        btnContinueMonitoring.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.e("ShutDownFragment", "------------ on Click continue_monitoring ");
                AlertPlayer.stopDisAlert();
                AlertPlayer.stopAlert();
                AlertPlayer.timeDelayLockExists = true;
                AlertPlayer.timeRunnableRunning = false;

                MainActivity.instance.onContinueMonitoring();
                if (MainActivity.connected) {
                    MainActivity.instance.showFragment(new TemperatureFragment());
                } else {
                    MainActivity.instance.showFragment(new ProgressFragment());
                }
            }
        });
        // Asks for confirmation before closing. A full-screen Dialog with the confirm_shutdown
        // layout gets a blurred capture of the current screen as its background. Yes ends the
        // activity with finishAndRemoveTask on API 21 and above, which also removes the task from
        // recents, or with finish below that; No only dismisses.
        btnShutDownApp.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                new AlertDialog.Builder(b(), R.style.Theme_D1NoTitleDim)
                        .setView(c().getLayoutInflater().inflate(R.layout.confirm_shutdown, null));

                final Dialog dialog = new Dialog(b(), android.R.style.Theme_Black_NoTitleBar);
                dialog.setContentView(R.layout.confirm_shutdown);
                TextView textForDialog = (TextView) dialog.findViewById(R.id.tv_confirm_shut_down_text);
                textForDialog.setTextColor(c().getResources().getColor(R.color.white));

                // The capture is taken before the dialog shows, so it is of the alert screen
                // behind it.
                Bitmap mainBitmap = AppUtils.captureScreen(c());

                Bitmap blurredBitmap = AppUtils.blurBitmap(
                        mainBitmap, 50);

                BitmapDrawable dr = new BitmapDrawable(d(),
                        blurredBitmap);
                dialog.getWindow().setBackgroundDrawable(dr);

                Button okButton = (Button) dialog.findViewById(R.id.btn_yes);
                Button cancelButton = (Button) dialog.findViewById(R.id.btn_no);

                okButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (c() != null) {
                                c().finishAndRemoveTask();
                            }
                        } else {
                            if (c() != null) {
                                c().finish();
                            }
                        }
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        dialog.dismiss();

                    }
                });

                // Any exception from show is logged, and the tap has no further effect.
                try {
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Same confirmation flow as btnShutDownApp, with three differences: the text colour stays
        // as the layout sets it, c() is not checked before finishing, and the dialog is shown only
        // when it is not already showing.
        btnShutDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(b(), R.style.Theme_D1NoTitleDim)
                        .setView(c().getLayoutInflater().inflate(R.layout.confirm_shutdown, null));

                final Dialog dialog = new Dialog(b(), android.R.style.Theme_Black_NoTitleBar);
                dialog.setContentView(R.layout.confirm_shutdown);
                Bitmap mainBitmap = AppUtils.captureScreen(c());

                Bitmap blurredBitmap = AppUtils.blurBitmap(
                        mainBitmap, 50);

                BitmapDrawable dr = new BitmapDrawable(d(),
                        blurredBitmap);

                dialog.getWindow().setBackgroundDrawable(dr);

                Button okButton = (Button) dialog.findViewById(R.id.btn_yes);
                Button cancelButton = (Button) dialog.findViewById(R.id.btn_no);

                okButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            c().finishAndRemoveTask();
                        } else {
                            c().finish();
                        }
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        dialog.dismiss();

                    }
                });

                try {
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Applies the same flag and alert reset as btnContinueMonitoring, so the distance alert
        // waits for the next shutDownTimer countdown. It notifies MainActivity through
        // onCancelAlert instead of onContinueMonitoring.
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.e("ShutDownFragment", "------------ on Click lay_cancel ");

                AlertPlayer.stopDisAlert();
                AlertPlayer.stopAlert();
                AlertPlayer.timeDelayLockExists = true;
                AlertPlayer.timeRunnableRunning = false;

                MainActivity.instance.onCancelAlert();

                if (MainActivity.connected) {
                    MainActivity.instance.showFragment(new TemperatureFragment());
                } else {
                    MainActivity.instance.showFragment(new ProgressFragment());
                }
            }
        });
        if (prefs.contains("baby_name")) {
            if (!prefs.getString("baby_name", "").equals("")) {
                prefs.getString("baby_name", "").length();
            }
        }

        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "My Tag");
        // Only when the screen is off: wakes the screen, drops the keyguard so the alert is
        // visible until p() restores it, and releases the wake lock after 5000 ms. The Handler
        // posts to the looper of the calling thread.
        if (!powerManager.isScreenOn()) {
            wakeLock.acquire();
            keyguardLock = keyguardManager.newKeyguardLock("name");
            keyguardLock.disableKeyguard();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }, 5000);
        }

        // "shutdown" and "connection_lost" both switch to the blue background and show the
        // connection-lost panel and buttons. "connection_lost" also rewrites the prompt texts the
        // same way a(LayoutInflater, ViewGroup, Bundle) does. Any other reason, or null, leaves
        // the inflated layout as it is.
        if (reason != null) {
            if (reason.equals("shutdown")) {
                layMainLayout.setBackgroundResource(R.drawable.bg_blue_new);
                layConnectionLost.setVisibility(View.VISIBLE);
                layConnectionLostButtons.setVisibility(View.VISIBLE);
            } else if (reason.equals("connection_lost")) {
                layMainLayout.setBackgroundResource(R.drawable.bg_blue_new);
                layConnectionLost.setVisibility(View.VISIBLE);
                layConnectionLostButtons.setVisibility(View.VISIBLE);


                String babyNameSavedString = AppController.getPreferences().getString("baby_name", "");

                if (!TextUtils.isEmpty(babyNameSavedString)) {
                    tvDidYouForgetBaby.setText("Did you forget " + babyNameSavedString + "?");
                    tvDidYouForgetBaby.setAllCaps(true);
                    tvCheckChildOk.setText("Check if " + babyNameSavedString + " is ok.");
                    tvIsChildOkNew.setText("IS " + babyNameSavedString + "\nWITH YOU?");
                } else {
                    tvDidYouForgetBaby.setText(d().getString(R.string.did_you_forget_your_baby));
                    tvDidYouForgetBaby.setAllCaps(true);
                    tvCheckChildOk.setText(d().getString(R.string.check_your_child_is_ok));
                    tvIsChildOkNew.setText("IS YOUR BABY\nWITH YOU?");
                }
                tvIsChildOkNew.setAllCaps(true);
            }
        }

        // Stops any running alert, then starts the disconnect alert unless
        // TemperatureFragment.isPaused is set. Exceptions from AlertPlayer are logged and do not
        // stop the setup.
        try {
            AlertPlayer.stopDisAlert();
            AlertPlayer.stopAlert();

            if (!TemperatureFragment.isPaused) {
                AlertPlayer.playDisAlert(b());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // When AlertPlayer.disconnectEnabled is set, the reasons dialog opens on top at once.
        if (AlertPlayer.disconnectEnabled) {
            reasonsDialog.show();
        }
    }

    /**
     * Casts must match the view types in activity_shut_down or a ClassCastException follows.
     * layShutDownButtons and layShutDownButtonsRef are looked up by the same id,
     * lay_shut_down_buttons.
     */
    public void bindViews(View view) {
        layMainLayout = (LinearLayout) view.findViewById(R.id.layout_main_layout);
        layConnectionLost = (LinearLayout) view.findViewById(R.id.lay_connection_lost);

        layShutDown = (LinearLayout) view.findViewById(R.id.lay_shut_down);
        btnCancel = (LinearLayout) view.findViewById(R.id.btn_cancel);
        layShutDownButtons = (RelativeLayout) view.findViewById(R.id.lay_shut_down_buttons);
        btnContinueMonitoring = (LinearLayout) view.findViewById(R.id.btn_continue_monitoring);
        btnShutDownApp = (LinearLayout) view.findViewById(R.id.btn_shut_down_app);
        btnShutDown = (LinearLayout) view.findViewById(R.id.btn_shut_down);
        layShutDownButtonsRef = (RelativeLayout) view.findViewById(R.id.lay_shut_down_buttons);
        layConnectionLostButtons = (RelativeLayout) view.findViewById(R.id.lay_connection_lost_buttons);
    }

    /**
     * Parses the text as an integer, and non-numeric text throws NumberFormatException. "0" leaves
     * lastTemp unchanged. The value only updates lastTemp and runs none of the alert logic in
     * onTemperature.
     */
    @Override
    public void onString(String data) {
        Log.e("data2", data);
        setTemp(Integer.parseInt(data));
    }

    /**
     * Sensor readings enter the alert logic here.
     */
    @Override
    public void temperatureReceived(int temp) {
        Log.e("ShutDownFragment", "---- ShutDownFragment ------ in getValue() ------ temp = " + temp);
        onTemperature(temp);
    }


    /**
     * Registers this instance as the GPS listener and, when MainActivity.instance exists, as the
     * BLE controller and battery listener, so the callbacks in this class start arriving. It also
     * fetches the power and keyguard services and builds the reasons dialog once, with no title
     * and the bg_blu background.
     */
    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);

        GpsStateReceiver.setGpsListener(this);
        powerManager = (PowerManager) b().getSystemService(Context.POWER_SERVICE);
        keyguardManager = (KeyguardManager) b().getSystemService(Context.KEYGUARD_SERVICE);
        if (MainActivity.instance != null) {
            MainActivity.setBleController(this);
            MainActivity.instance.setBatteryListener(this);
        }
        extraBoldTypeface = Typeface.createFromAsset(c().getAssets(), "volkswagen-extra-bold.otf");

        reasonsDialog = new Dialog(b(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        reasonsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reasonsDialog.setContentView(R.layout.layout_dialog_reasons);
        reasonsDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_blu);
    }

    /**
     * Counts raw readings at or below AlertPlayer.rssiThreshold. The count must already equal
     * maxRetries when another weak reading arrives, so with maxRetries of 3 the fourth weak
     * reading resets it to 0 and calls onConnectionLost. Stronger readings do not reset the count.
     */
    @Override
    public void rssiReceived(int rssi) {
        if (rssi <= AlertPlayer.rssiThreshold) {
            if (rssiAlertCount >= AlertPlayer.maxRetries) {
                rssiAlertCount = 0;
                onConnectionLost();
            } else {
                rssiAlertCount++;
            }

        }
    }


    /**
     * Relaunches the app when it is in the background, shows a connection-lost instance unless
     * muted, then plays the disconnect alert.
     */
    @Override
    public void gpsTurnOff() {
        if (AppUtils.isAppInBackground()) {
            Intent intent = new Intent("intent.my.action");
            intent.setComponent(new ComponentName(MainActivity.instance.getPackageName(), MainActivity.class.getName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("alert", true);
            MainActivity.instance.getApplicationContext().startActivity(intent);
        }
        // Unlike onConnectionLost, the disconnect alert plays here even when the screen is muted.
        // Playback failures are only logged.
        if (b() != null) {
            Log.e("DisIssue", "---- shut frag --- occurring from line 1329 ");
            if (!AlertPlayer.muted) {
                ((MainActivity) b()).showFragment(new ShutDownFragment("connection_lost"));
            }
        }
        try {
            AlertPlayer.playDisAlert(b());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 0 is taken as no reading and ignored; any other value, including a negative one, replaces
     * lastTemp.
     */
    void setTemp(int temp) {
        if (temp != 0)
            lastTemp = temp;
    }

    @Override
    public void e(Bundle savedInstanceState) {
        super.e(savedInstanceState);
    }

    /**
     * Runs for each sensor reading. It converts the reading to the chosen unit, gives both delay
     * timers a chance to start, and checks the limits. It then updates the signal window and
     * estimates the distance to decide on a connection-lost alert. Fahrenheit is the default when
     * PrefKeys.TEMP_TYPE is unset.
     */
    synchronized void onTemperature(int temp) {
        int displayTemp = 0;
        if (prefs.getString(PrefKeys.TEMP_TYPE, PrefKeys.TEMP_TYPE_FAR).equals(PrefKeys.TEMP_TYPE_FAR)) {
            Log.e("ShutDownFragment", "------ Constants.TEMP_TYPE = Far ");
            // Integer arithmetic truncates toward zero. For example, 37 becomes 333 / 5 = 66, plus
            // 32 = 98 (not 98.6), and -1 becomes 31. tempHigh and tempLow are compared against
            // this converted value, so they must be in the unit selected by PrefKeys.TEMP_TYPE.
            displayTemp = (9 * temp / 5) + 32;
            scheduleShutDownDelay();
            scheduleTempRefreshDelay();
            handleFahrenheitTemp(displayTemp);
        } else {
            Log.e("ShutDownFragment", "------ Constants.TEMP_TYPE = Cel ");
            displayTemp = temp;
            scheduleShutDownDelay();
            scheduleTempRefreshDelay();
            handleCelsiusTemp(displayTemp);
        }
        // Keeps the last 20 samples. AppState.getRssi is read here, not the argument, so the
        // window advances once per temperature reading.
        if (rssiHistory.size() < 20) {
            rssiHistory.add(AppState.getInstance().getRssi());
        } else {
            rssiHistory.remove(0);
            rssiHistory.add(AppState.getInstance().getRssi());
        }
        newRssi = 0;
        for (int i = 0; i < rssiHistory.size(); i++) {
            newRssi += rssiHistory.get(i);
        }
        // The list holds at least one entry after the add, so this never divides by zero. Integer
        // division truncates toward zero: a sum of -301 over 5 gives -60.
        newRssi = newRssi / rssiHistory.size();
        // Blends 0.75 of the new mean with 0.08 of the previous one. The weights sum to 0.83, so a
        // steady mean r gives 0.83 r: r = -60 gives -49.8, exp = 2.54 and about 0.35 m. On the
        // first reading oldRssi is 0, so -60 gives -45 and about 0.20 m. To pass the 5 m test, a
        // steady mean must be about -88 or lower.
        weightedRssi = (0.75) * newRssi + (1 - 0.92) * oldRssi;
        Log.d("ShutDownFragment", "------- newrssi = " + newRssi + " and oldrssi    " + oldRssi);
        Log.d("ShutDownFragment", "------ asd = " + weightedRssi);
        oldRssi = newRssi;

        // Estimate the distance to the sensor in metres from the smoothed RSSI.
        double exp = (1 - (weightedRssi)) / (10 * 2);
        // Worked example: weightedRssi of -59 gives exp = 60 / 20 = 3 and distanceMm = 1000, so
        // metres is 1.00. A weightedRssi of -79 gives exp = 4 and metres = 10.00. The metres > 5
        // test below is crossed once weightedRssi falls below about -73.
        double distanceMm = Math.pow(10d, exp);
        // Locale.US fixes '.' as the decimal separator so Float.valueOf can parse the text. The
        // pattern rounds to two decimals: 346.7 mm gives 0.3467, formatted as ".35", which parses
        // as 0.35.
        Float metres = Float.valueOf(new DecimalFormat("##.00", DecimalFormatSymbols.getInstance(Locale.US)).format(distanceMm / 1000));
        Log.e("ShutDownFragment", " ------- Float d = " + metres + "m");
        Log.e("ShutDownFragment", " -------  countAlert = " + countAlert);
        // Far branch. countAlert rises by one per far reading until it equals
        // AlertPlayer.reconnectLimit, and the next far reading resets it and tries to alert. With
        // a limit of 8, the ninth far reading is the first to try.
        if (metres > 5) {

            if (countAlert == AlertPlayer.reconnectLimit) {
                Log.e("ShutDownFragment", " -------- if of countAlert == Config.countAlert i.e 8 ");

                // The counter is reset before the checks below, so an alert that returns early at
                // any of them still starts a fresh count.
                countAlert = 0;
                if (i()) {
                    return;
                }
                if (AlertPlayer.timeDelayLockExists) {
                    return;
                }
                Log.e("DisIssue", "---- shut frag --- occurring from line 1224 ");

                if (AlertPlayer.muted) {
                    return;
                }
                MainActivity.instance.showFragment(new ShutDownFragment("connection_lost"));
            } else {
                countAlert++;
                Log.e("ShutDownFragment", " -------- countAlert++ = " + countAlert);
            }
        } else if (newRssi < AlertPlayer.rssiThreshold) {
            Log.e("DisIssue", " shut Frag : rssICountAlert = " + rssiAlertCount + " newrssi = " + newRssi);
            if (rssiAlertCount >= AlertPlayer.maxRetries) {
                rssiAlertCount = 0;
                if (AppUtils.isAppInBackground()) {
                    Intent intent = new Intent("intent.my.action");
                    intent.setComponent(new ComponentName(MainActivity.instance.getPackageName(), MainActivity.class.getName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("alert", true);
                    MainActivity.instance.getApplicationContext().startActivity(intent);
                }
                if (MainActivity.instance == null) {
                    return;
                }
                Log.e("DisIssue", "---- shut frag --- occurring from line 1246 ");
                if (AlertPlayer.muted) {
                    return;
                }
                AlertPlayer.muted = true;
                MainActivity.instance.showFragment(new ShutDownFragment("connection_lost"));
            } else {
                rssiAlertCount++;
            }
        }
    }

    /**
     * Limit test for Fahrenheit readings; tempHigh and tempLow must be in Fahrenheit here. With
     * tempHigh 90, tempLow 60 and no flags set, a reading of 95 or 90 reaches startTempAlert,
     * while 75 returns.
     */
    private void handleFahrenheitTemp(int temp) {

        // The method returns early while the reading is strictly between the limits, or while any
        // of MainActivity.isAlert, tempDelayLockExists or looping is set. A reading equal to tempHigh
        // or tempLow counts as out of range. An alert can only start when none of those flags is
        // set and autoStart is on.
        if ((temp < tempHigh || MainActivity.isAlert || AlertPlayer.tempDelayLockExists || AlertPlayer.looping)
                && (temp > tempLow || MainActivity.isAlert || AlertPlayer.tempDelayLockExists || AlertPlayer.looping)) {
            // A reading strictly inside the limits ends a temperature alert that this instance
            // started. MainActivity.isAlert is not cleared here, so while it stays set, later
            // out-of-range readings keep returning early.
            if (temp < tempHigh && temp > tempLow) {
                if (launchedByTemp) {
                    AlertPlayer.stopAlert();
                    launchedByTemp = false;
                }
            }
            return;
        }

        // With AlertPlayer.autoStart off, out-of-range readings are ignored.
        if (!AlertPlayer.autoStart) {
            return;
        }
        startTempAlert(temp);
    }

    /**
     * Brings the app forward with the reading, then marks the alert as running and owned by this
     * instance.
     */
    private void startTempAlert(int temp) {
        launchAppToForeground(temp);
        // Setting MainActivity.isAlert makes the early-return test in the handle methods pass on later
        // readings, so the app is not relaunched for every out-of-range sample.
        MainActivity.isAlert = true;
        launchedByTemp = true;
    }

    /**
     * Per instance, so only the instance that started a temperature alert stops it when readings
     * return to range; a new instance starts with false.
     */
    private boolean launchedByTemp = false;
    /**
     * Same limit test and stop rule as handleFahrenheitTemp, for Celsius readings; the limits must
     * then be in Celsius.
     */
    private void handleCelsiusTemp(int temp) {

        if ((temp < tempHigh || MainActivity.isAlert || AlertPlayer.tempDelayLockExists || AlertPlayer.looping)
                && (temp > tempLow || MainActivity.isAlert || AlertPlayer.tempDelayLockExists || AlertPlayer.looping)) {
            if (temp < tempHigh && temp > tempLow) {
                if (launchedByTemp) {
                    AlertPlayer.stopAlert();
                    launchedByTemp=false;
                }
            }
            return;
        }

        if (!AlertPlayer.autoStart) {
            return;
        }
        startTempAlert(temp);
    }

    /**
     * Starts MainActivity only when the app is in the background, adding the reading as the "temp"
     * extra. In the foreground it does nothing, and the caller still sets MainActivity.isAlert.
     */
    private void launchAppToForeground(int temp) {
        Log.d("ShutDownFragment", "------- launchAppToForeground() ");
        if (helper.isAppInBackground()) {
            Intent intent = new Intent("intent.my.action");
            intent.setComponent(new ComponentName(MainActivity.instance.getPackageName(), MainActivity.class.getName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("alert", true);
            // Carries the reading that triggered the alert along with the alert extra. The value
            // is in the unit chosen by PrefKeys.TEMP_TYPE.
            intent.putExtra("temp", temp);
            MainActivity.instance.getApplicationContext().startActivity(intent);
        }
    }

    @Override
    public void p() {
        super.p();

        // Lifts the mute set by the reason constructor, so later signal, GPS or distance events
        // can show this screen again. Failures from stopDisAlert are only logged. A keyguard that
        // this screen dropped is restored.
        AlertPlayer.muted = false;
        try {
            AlertPlayer.stopDisAlert();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }
    }


}
