/*
 * Lets the user set temperature alert options: hot and cold thresholds chosen on two cover flows,
 * the scale, an alert tone, a loop switch and one of four alert durations. Choices are written to
 * SharedPreferences; updateTemperatures turns the stored cover-flow indexes into the static
 * hotTemp and coldTemp, and tone, loop and duration settings also go into AlertPlayer's static
 * fields. Arrow buttons step a cover flow once per tap, and after a one-second hold a background
 * thread clicks the arrow every 300 ms until release. c(Bundle) must assign prefs before bindViews
 * reads it, and a(View, Bundle) needs the hotIndex and coldIndex that bindViews fills.
 */
package com.sydadex.elepho.ble.ui;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.b.l;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydadex.elepho.ble.AlertPlayer;
import com.sydadex.elepho.ble.R;
import com.sydadex.elepho.ble.base.AppController;
import com.sydadex.elepho.ble.base.PrefKeys;
import com.sydadex.elepho.ble.main_controller.shutdown.ShutDownFragment;

import it.moondroid.coverflow.components.ui.containers.FeatureCoverFlow;

import java.util.ArrayList;

/**
 * Presentation Layer, which presents the Temperature content.
 */
public class TemperatureFragment extends l implements View.OnClickListener, View.OnTouchListener {

    /**
     * Static, so one listener serves every instance of this fragment; each call site checks it for
     * null first.
     */
    private static UnitListener unitListener;
    /**
     * Overwritten by each timer's onFinish, so after two holds in a row only the later thread can
     * be interrupted through this field.
     */
    public static Thread repeatThread;
    /**
     * The starting values match the defaults updateTemperatures picks on a fresh install: hot
     * index 5 in Fahrenheit gives 95 and cold index 0 gives 50.
     */
    public static int hotTemp = 95;
    public static int coldTemp = 50;
    public static boolean touchReleased = false;
    /**
     * Set only after a tone preview starts without throwing; nothing in this class clears it.
     */
    public static boolean soundChanged = false;

    /**
     * Set on ACTION_DOWN and compared on ACTION_UP to tell a tap from a hold; both are reset to 0
     * after each release.
     */
    private long pressStartTime;
    private long pressEndTime;
    /**
     * Raised when a scroll begins, either by the listener's a() or by an arrow step, and cleared
     * by the listener's a(int) once it has saved the position. A position event seen while the
     * flag is down is not saved.
     */
    private boolean hotScrolling;
    private boolean coldScrolling;
    /**
     * Boxed and null until updateTemperatures first runs; a(View, Bundle) unboxes them, so that
     * method must follow bindViews.
     */
    private Integer hotIndex;
    private Integer coldIndex;
    private FlowAdapter coldAdapter;
    private HotFlowAdapter hotAdapter;
    private View rootView;
    private TextView celsiusLabel;
    private TextView fahrenheitLabel;
    private TextView thirtySecLabel;
    private TextView oneMinLabel;
    private TextView twoMinLabel;
    private TextView threeMinLabel;
    private ImageView switchImage;
    private ImageView leftColdArrow;
    private ImageView rightColdArrow;
    private ImageView leftHotArrow;
    private ImageView rightHotArrow;
    private Spinner soundSpinner;
    private FeatureCoverFlow coldCoverFlow;
    /**
     * The same list objects are cleared and refilled when the scale changes, and new adapters are
     * built over them each time.
     */
    private ArrayList<FlowItem> coldItems = new ArrayList<>();
    private ArrayList<HotFlowItem> hotItems = new ArrayList<>();
    private FeatureCoverFlow hotCoverFlow;

    boolean suppressHotSave = false;

    /**
     * Assigned only in c(Bundle); every method that reads or writes preferences depends on that
     * having run.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Mirrors the saved ALERT_LOOP flag: read in bindViews, flipped in onClick.
     */
    private boolean switchOn = false;

    /**
     * Repeats clicks on the left cold arrow while it is held
     */
    private Runnable leftColdRepeat = new Runnable() {
        // synchronized here locks this Runnable, not the fragment; each click it makes still
        // enters onClick, which locks the fragment.
        @Override
        public synchronized void run() {
            waitAndClick(coldScrolling, leftColdArrow);
        }
    };

    /**
     * Repeats clicks on the right cold arrow while it is held
     */
    private Runnable rightColdRepeat = new Runnable() {
        @Override
        public synchronized void run() {
            waitAndClick(coldScrolling, rightColdArrow);
        }
    };

    /**
     * Repeats clicks on the left hot arrow while it is held
     */
    private Runnable leftHotRepeat = new Runnable() {
        @Override
        public synchronized void run() {
            waitAndClick(hotScrolling, leftHotArrow);
        }
    };

    /**
     * Repeats clicks on the right hot arrow while it is held
     */
    private Runnable rightHotRepeat = new Runnable() {
        @Override
        public synchronized void run() {
            waitAndClick(hotScrolling, rightHotArrow);
        }
    };

    /**
     * Runs once for 1000 ms; onFinish fires only if the arrow is still held, because ACTION_UP and
     * ACTION_CANCEL cancel the timer first. onTick has no work since only the end of the wait
     * matters.
     */
    CountDownTimer rightHotTimer = new CountDownTimer(1000L, 1000L) {
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            // A new thread is made per hold; the previous one is neither joined nor kept once this
            // field is reassigned.
            repeatThread = new Thread(rightHotRepeat);
            repeatThread.start();
        }
    };

    CountDownTimer leftHotTimer = new CountDownTimer(1000L, 1000L) {
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            repeatThread = new Thread(leftHotRepeat);
            repeatThread.start();
        }
    };

    CountDownTimer rightColdTimer = new CountDownTimer(1000L, 1000L) {
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            repeatThread = new Thread(rightColdRepeat);
            repeatThread.start();
        }
    };

    CountDownTimer leftColdTimer = new CountDownTimer(1000L, 1000L) {
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            repeatThread = new Thread(leftColdRepeat);
            repeatThread.start();
        }
    };

    /**
     * Creates the scroll listener for the cold cover flow
     *
     * @return listener
     */
    private FeatureCoverFlow.c createColdScrollListener() {

        // a() only raises coldScrolling; a(int) gets a position i and either saves it or compares
        // it with the saved one.
        return new FeatureCoverFlow.c() {
            @Override
            public void a() {
                coldScrolling = true;
            }

            @Override
            public void a(int i) {

                //check to see if user has just stopped making selections
                if (coldScrolling) {
                    //reset, scroller is stopping after user selection, so save scroller ending position.
                    prefsEditor.putString(PrefKeys.COLD_TEMP_INDEX, String.valueOf(i));
                    prefsEditor.apply();

                    // Cleared before the next position event, so later events without a fresh a()
                    // are treated as not user-made.
                    coldScrolling = false;
                    // Recomputes coldTemp from the index just saved, e.g. index 3 in Fahrenheit
                    // gives 55.
                    updateTemperatures();
                } else {

                    // The "0" default must match the cold default in updateTemperatures, or the
                    // shown position and the temperature would disagree.
                    int val = Integer.valueOf(prefs.getString(PrefKeys.COLD_TEMP_INDEX, "0"));

                    // Example: saved index 2, an event at position 3 with the flag down, so
                    // coldCoverFlow.a(2) is called with the saved value.
                    if (i != val) {

                        //oops, this scroller tried to change itself, so reset it.
                        coldCoverFlow.a(val);
                    }
                }
                // Runs after every position event, saved or not, and always passes the key
                // PrefKeys.TEMP_TYPE rather than a temperature.
                if (unitListener != null) {
                    unitListener.onUnitSelected(PrefKeys.TEMP_TYPE);
                }
            }
        };
    }

    /**
     * Creates the scroll listener for the hot cover flow
     *
     * @return listener
     */
    private FeatureCoverFlow.c createHotScrollListener() {
        return new FeatureCoverFlow.c() {

            @Override
            public void a() {
                hotScrolling = true;

            }

            @Override
            public void a(int i) {
                //check to see if user has just stopped making selections
                if (hotScrolling) {
                    //reset, scroller is stopping after user selection, so save scroller ending position.
                    prefsEditor.putString(PrefKeys.HOT_TEMP_INDEX, String.valueOf(i));
                    // Stored as a string because updateTemperatures and the default below parse it
                    // with Integer.valueOf.
                    prefsEditor.apply();

                    hotScrolling = false;
                    updateTemperatures();
                    suppressHotSave = false;
                } else {

                    // The "5" default must match the hot default in updateTemperatures; on a fresh
                    // install this is the last item, 95 or 35.
                    int val = Integer.valueOf(prefs.getString(PrefKeys.HOT_TEMP_INDEX, "5"));

                    if (i != val) {

                        //oops, this scroller tried to change itself, so reset it.
                        hotCoverFlow.a(val);
                    }
                }

                if (unitListener != null) {
                    unitListener.onUnitSelected(PrefKeys.TEMP_TYPE);
                }
            }
        };
    }


    /**
     * Despite the parameter names, each id is a colour resource used as a label background. Only
     * paints; nothing is saved, so it serves to restore the highlight from TEMP_DELAY.
     */
    private void highlightLabels(int thirtySecTextId, int oneMinTextId, int twoMinTextId, int threeMinTextId) {

        thirtySecLabel.setBackgroundColor(d().getColor(thirtySecTextId));
        oneMinLabel.setBackgroundColor(d().getColor(oneMinTextId));
        twoMinLabel.setBackgroundColor(d().getColor(twoMinTextId));
        threeMinLabel.setBackgroundColor(d().getColor(threeMinTextId));
    }

    /**
     * level (1..4) is stored as TEMP_DELAY and read back in a(View, Bundle) to restore the
     * highlight. time is the timeout in ms, e.g. one minute is 60000.
     */
    private void selectDuration(int textColorIdForThirty, int textColorIdForOne, int textColorIdForTwo, int textColorIdForThree, int level, int time) {
        thirtySecLabel.setBackgroundColor(d().getColor(textColorIdForThirty));
        oneMinLabel.setBackgroundColor(d().getColor(textColorIdForOne));
        twoMinLabel.setBackgroundColor(d().getColor(textColorIdForTwo));
        threeMinLabel.setBackgroundColor(d().getColor(textColorIdForThree));

        // The level goes both into AlertPlayer's static field and into prefs, so the running
        // player and the next restore agree.
        AlertPlayer.tempDelayLevel = level;
        prefsEditor.putString(PrefKeys.TEMP_DELAY, String.valueOf(level));
        prefsEditor.apply();
        prefsEditor.commit();

        // Example: the one-minute label passes level 2 and 60000, so TEMP_DELAY becomes "2" and
        // shortTimeoutMs 60000; the two flags are reset together with the new timeout.
        AlertPlayer.shortTimeoutMs = time;
        AlertPlayer.durationChanged = true;
        AlertPlayer.durationTimerStarted = false;

        // Written with its full package name because that class shares the simple name
        // TemperatureFragment with this one. Each refresh timer is restarted only if it exists.
        if (com.sydadex.elepho.ble.main_controller.shutdown.TemperatureFragment.tempRefreshTimer != null) {
            com.sydadex.elepho.ble.main_controller.shutdown.TemperatureFragment.tempRefreshTimer.restart();
        }

        if (ShutDownFragment.tempRefreshTimer != null) {
            ShutDownFragment.tempRefreshTimer.restart();
        }
    }

    /**
     * Create all spinners with default values, unique to this fragment
     *
     * @param spinner  sets a custom spinner to be initialized
     * @param optionsList sets the complete list of spinner options
     */
    private void fillSpinner(Spinner spinner, final ArrayList<String> optionsList) {

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                c(), android.R.layout.simple_spinner_item, optionsList) {

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {
                // The cast relies on simple_spinner_item having a TextView as its root.
                View v = super.getView(position, convertView, parent);

                TextView tv = (TextView) v;
                tv.setText(optionsList.get(position));
                tv.setPadding(20, 0, 0, 0);
                // COMPLEX_UNIT_PX is used because getDimension already returns pixels; passing sp
                // here would scale the size a second time.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        d().getDimension(R.dimen.fourteen_sp));
                tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                tv.setTextColor(android.support.v4.c.a_2.c(tv.getContext(),
                        R.color.dark_blue_text));
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                // Dropdown rows only get their text; they keep the default style of
                // simple_list_item_single_choice.
                View v = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) v;
                tv.setText(optionsList.get(position));
                return v;
            }
        };

        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Call interface to comminicate with other classes e.g. fragments, activities
     *
     * @param _unitListener listener to initialize
     */
    public static void setUnitListener(UnitListener _unitListener) {
        // Replaces any listener set before, for all instances, since the field is static.
        unitListener = _unitListener;
    }

    private void waitAndClick(boolean scrolling, View view) {
        // touchReleased is static and shared by all four arrows. A release on any arrow ends
        // whichever repeat loop is running. The release also interrupts the sleep, which ends the
        // loop without another click.
        while (!touchReleased) {
            try {
                // 300 ms between steps gives about three cover-flow steps per second while held.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
            // scrolling is the flag value passed in when run() began; if it was true, the loop
            // sleeps without clicking until released.
            if (!scrolling) {
                view.callOnClick();
            }
        }
    }

    /**
     * Handles touch events from the arrow buttons
     *
     * @param event touch event
     */
    private synchronized boolean handleRepeatTouch(MotionEvent event, CountDownTimer timer, View view) {

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Cancelling here means a release before one second never starts a repeat thread.
            timer.cancel();
            pressEndTime = System.currentTimeMillis();
            // Worked cases: a 200 ms press clicks once below; a 500 ms press ends with no click
            // and no repeat; a 1600 ms press was already repeating from 1000 ms, so the release
            // only stops it.
            if (pressEndTime - pressStartTime > 300) {
                touchReleased = true;
                if (repeatThread != null) {
                    // interrupt cuts the current 300 ms sleep short and ends the loop.
                    // repeatThread holds only the most recently started thread.
                    repeatThread.interrupt();
                }
                pressEndTime = 0;
                pressStartTime = 0;
            } else {
                touchReleased = true;
                if (repeatThread != null) {
                    repeatThread.interrupt();
                }
                pressEndTime = 0;
                pressStartTime = 0;
                // A tap makes exactly one step through onClick.
                view.callOnClick();
            }
            // Returning true on ACTION_UP keeps the view from handling the release itself, so a
            // tap is not counted as a second click.
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressStartTime = System.currentTimeMillis();
            // Cleared before the timer starts, so a thread begun by onFinish loops until the next
            // release or cancel.
            touchReleased = false;
            timer.start();
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // A touch taken over by a parent view ends the repeat as a release does, without a
            // step.
            timer.cancel();
            touchReleased = true;
            if (repeatThread != null) {
                repeatThread.interrupt();
            }
        }
        // ACTION_DOWN and moves return false so the view still gets them.
        return false;
    }

    /**
     * Switch to fahrenheit temperature scale
     */
    private void switchToFahrenheit() {
        // The unit is saved before updateTemperatures runs, because that method reads TEMP_TYPE
        // from prefs.
        fahrenheitLabel.setBackground(d().getDrawable(R.drawable.far_blue));
        celsiusLabel.setBackground(d().getDrawable(R.drawable.celcius_gray));
        // Saved before updateTemperatures runs, since that method reads TEMP_TYPE to choose the
        // table.
        prefsEditor.putString(PrefKeys.TEMP_TYPE, PrefKeys.TEMP_TYPE_FAR);
        prefsEditor.apply();

        loadFahrenheitItems();

        // New adapters because the item lists were refilled with the other scale's values.
        coldAdapter = new FlowAdapter(b(), coldItems);
        hotAdapter = new HotFlowAdapter(b(), hotItems);

        coldCoverFlow.setAdapter(coldAdapter);
        hotCoverFlow.setAdapter(hotAdapter);
        // The stored indexes stay the same, so the chosen position is kept and only its value
        // changes: hot index 2 reads 90 here and 32 after switching to Celsius.
        updateTemperatures();
        // The listener receives the key PrefKeys.TEMP_TYPE, not the chosen unit value.
        if (unitListener != null) {
            unitListener.onUnitSelected(PrefKeys.TEMP_TYPE);
        }
        e().a().a(this).b(this).a();
    }

    /**
     * Switch to celsius temperature scale.
     */
    private void switchToCelsius() {
        celsiusLabel.setBackground(d() .getDrawable(R.drawable.celcius));
        fahrenheitLabel.setBackground(d().getDrawable(R.drawable.far));
        // Any TEMP_TYPE other than TEMP_TYPE_FAR takes the Celsius branch in updateTemperatures.
        prefsEditor.putString(PrefKeys.TEMP_TYPE, PrefKeys.CELSIUS);
        prefsEditor.apply();
        loadCelsiusItems();

        coldAdapter = new FlowAdapter(b(), coldItems);
        hotAdapter = new HotFlowAdapter(b(), hotItems);
        coldCoverFlow.setAdapter(coldAdapter);
        hotCoverFlow.setAdapter(hotAdapter);
        updateTemperatures();
        if (unitListener != null) {
            unitListener.onUnitSelected(PrefKeys.TEMP_TYPE);
        }
        e().a().a(this).b(this).a();
    }

    private synchronized void scrollColdPrevious() {
        // The flag is raised before the scroll so the listener's a(int) saves the position this
        // step reaches.
        coldScrolling = true;
        final int ind = coldCoverFlow.getScrollPosition() - 1;
        // Repeat steps arrive from the background thread through callOnClick, so the cover-flow
        // call is posted to the UI thread; the target index is read on the calling thread.
        c().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                coldCoverFlow.a(ind);
            }
        });
    }

    private synchronized void scrollColdNext() {
        coldScrolling = true;
        final int ind = coldCoverFlow.getScrollPosition() + 1;
        c().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                coldCoverFlow.a(ind);
            }
        });
    }

    private synchronized void scrollHotPrevious() {
        hotScrolling = true;
        final int ind = hotCoverFlow.getScrollPosition() - 1;
        c().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hotCoverFlow.a(ind);
            }
        });
    }

    private synchronized void scrollHotNext() {
        hotScrolling = true;
        final int ind = hotCoverFlow.getScrollPosition() + 1;
        c().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hotCoverFlow.a(ind);
            }
        });
    }

    //Current Available temperature range in Fahrenheit
    private void loadFahrenheitItems() {
        // Six items per list; the position of each value is the index that updateTemperatures maps
        // back to the same value.
        hotItems.clear();
        hotItems.add(new HotFlowItem(86));
        hotItems.add(new HotFlowItem(88));
        hotItems.add(new HotFlowItem(90));
        hotItems.add(new HotFlowItem(91));
        hotItems.add(new HotFlowItem(93));
        hotItems.add(new HotFlowItem(95));

        coldItems.clear();
        coldItems.add(new FlowItem(50));
        coldItems.add(new FlowItem(52));
        coldItems.add(new FlowItem(54));
        coldItems.add(new FlowItem(55));
        coldItems.add(new FlowItem(57));
        coldItems.add(new FlowItem(59));
    }

    //Current Available temperature range in Celsius
    private void loadCelsiusItems() {
        // Same six positions as the Fahrenheit lists, so a saved index means the same slot on
        // either scale.
        hotItems.clear();
        hotItems.add(new HotFlowItem(30));
        hotItems.add(new HotFlowItem(31));
        hotItems.add(new HotFlowItem(32));
        hotItems.add(new HotFlowItem(33));
        hotItems.add(new HotFlowItem(34));
        hotItems.add(new HotFlowItem(35));

        coldItems.clear();
        coldItems.add(new FlowItem(10));
        coldItems.add(new FlowItem(11));
        coldItems.add(new FlowItem(12));
        coldItems.add(new FlowItem(13));
        coldItems.add(new FlowItem(14));
        coldItems.add(new FlowItem(15));
    }

    /**
     * Method called to initialize all view variables and set onClickListeners
     *
     * @param pView view to be passed that contains view ID definitions
     */
    private void bindViews(View pView) {

        thirtySecLabel = (TextView) pView.findViewById(R.id.tv_thirty_sec);
        oneMinLabel = (TextView) pView.findViewById(R.id.tv_one_min);
        twoMinLabel = (TextView) pView.findViewById(R.id.tv_two_min);
        threeMinLabel = (TextView) pView.findViewById(R.id.tv_three_min);

        switchImage = (ImageView) pView.findViewById(R.id.img_switch);
        leftColdArrow = (ImageView) pView.findViewById(R.id.img_left_cold_arrow);
        rightColdArrow = (ImageView) pView.findViewById(R.id.img_right_cold_arrow);
        leftHotArrow = (ImageView) pView.findViewById(R.id.img_left_hot_arrow);
        rightHotArrow = (ImageView) pView.findViewById(R.id.img_right_hot_arrow);

        switchImage.setOnClickListener(this);
        leftColdArrow.setOnClickListener(this);
        rightColdArrow.setOnClickListener(this);
        leftHotArrow.setOnClickListener(this);
        rightHotArrow.setOnClickListener(this);

        thirtySecLabel.setOnClickListener(this);
        oneMinLabel.setOnClickListener(this);
        twoMinLabel.setOnClickListener(this);
        threeMinLabel.setOnClickListener(this);

        // Syncs AlertPlayer.looping with the saved switch as soon as the view is built, before any
        // click.
        if (prefs.getBoolean(PrefKeys.ALERT_LOOP, false)) {
            switchImage.setImageResource(R.drawable.switch_active);
            AlertPlayer.looping = true;
            switchOn = true;

        } else {
            switchImage.setImageResource(R.drawable.switch_off);
            AlertPlayer.looping = false;
            switchOn = false;
        }

        coldCoverFlow = (FeatureCoverFlow) pView.findViewById(R.id.coverflow);
        hotCoverFlow = (FeatureCoverFlow) pView.findViewById(R.id.coverflow_hot);
        fahrenheitLabel = (TextView) pView.findViewById(R.id.tv_far);
        celsiusLabel = (TextView) pView.findViewById(R.id.tv_cel);

        // Runs before the branch below so the copies into the other class get values for the saved
        // indexes.
        updateTemperatures();

        // If TEMP_TYPE holds neither TEMP_TYPE_FAR nor CELSIUS, no items are loaded and both cover
        // flows get empty lists.
        if (prefs != null && prefs.getString(PrefKeys.TEMP_TYPE, PrefKeys.TEMP_TYPE_FAR).equals(PrefKeys.TEMP_TYPE_FAR)) {
            fahrenheitLabel.setBackground(d().getDrawable(R.drawable.far_blue));
            celsiusLabel.setBackground(d().getDrawable(R.drawable.celcius_gray));
            loadFahrenheitItems();
            // Copies this class's static temperatures into the shutdown package class of the same
            // simple name.
            com.sydadex.elepho.ble.main_controller.shutdown.TemperatureFragment.hotTemp = hotTemp;
            com.sydadex.elepho.ble.main_controller.shutdown.TemperatureFragment.coldTemp = coldTemp;
        } else if (prefs != null
                && prefs.getString(PrefKeys.TEMP_TYPE, PrefKeys.TEMP_TYPE_FAR).equals(PrefKeys.CELSIUS)) {
            celsiusLabel.setBackground(d().getDrawable(R.drawable.celcius));
            fahrenheitLabel.setBackground(d().getDrawable(R.drawable.far));
            loadCelsiusItems();
            com.sydadex.elepho.ble.main_controller.shutdown.TemperatureFragment.hotTemp = hotTemp;
            com.sydadex.elepho.ble.main_controller.shutdown.TemperatureFragment.coldTemp = coldTemp;
        }

        // Adapters are built after the lists are filled; if neither branch ran, they wrap empty
        // lists.
        coldAdapter = new FlowAdapter(b(), coldItems);
        hotAdapter = new HotFlowAdapter(b(), hotItems);
        coldCoverFlow.setAdapter(coldAdapter);
        hotCoverFlow.setAdapter(hotAdapter);
        // The unit labels get their click listener only after the first adapters are in place.
        fahrenheitLabel.setOnClickListener(this);
        celsiusLabel.setOnClickListener(this);
    }

    /**
     * Method called to define and initialize the spinner view
     *
     * @param pView view to be passed that contains view ID definitions
     */
    private void initSoundSpinner(View pView) {

        soundSpinner = (Spinner) pView.findViewById(R.id.spin_temp_sound);
        // The spinner shows AlertPlayer.alertToneNames directly as its option list.
        fillSpinner(soundSpinner, AlertPlayer.alertToneNames);

        soundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int pos, long row) {

                // Any selection, even a skipped one, stops both alerts first.
                AlertPlayer.stopAlert();
                AlertPlayer.stopDisAlert();

                if (arg0.getChildCount() < 0) {
                    //Ignore early calls during init
                } else if (pos == Integer.parseInt(prefs.getString(PrefKeys.ALERT_TONE_INDEX,"0"))) {
                    //Ignore callback for the already saved selection
                } else {
                    // A fresh local editor that hides the field of the same name.
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putString(PrefKeys.ALERT_TONE_INDEX, pos+"").apply();
                    prefsEditor.apply();
                    try {
                        // timedPlayback is set before playAlert so the preview call sees it.
                        AlertPlayer.timedPlayback = true;
                        AlertPlayer.playAlert(b());
                        // Reached only if playAlert returns; on an exception the trace is printed
                        // and soundChanged stays as it was.
                        soundChanged = true;
                    } catch (Exception ie) {
                        ie.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }

    /**
     * Sets the state of the sound enable button
     */
    private void setSwitchState(boolean setEnabled) {

        // Switching on saves ALERT_LOOP and sets looping; switching off also stops a playing
        // alert.
        if (setEnabled) {
            switchImage.setImageResource(R.drawable.switch_active);
            AlertPlayer.looping = true;
            prefsEditor.putBoolean(PrefKeys.ALERT_LOOP, true);
            prefsEditor.apply();
            prefsEditor.commit();
        } else {
            switchImage.setImageResource(R.drawable.switch_off);
            AlertPlayer.looping = false;
            prefsEditor.putBoolean(PrefKeys.ALERT_LOOP, false);
            prefsEditor.apply();
            prefsEditor.commit();
            AlertPlayer.stopAlert();
        }
    }

    /**
     * Update all global hot or cold temperatures based on the current values in the preferences file
     */
    public void updateTemperatures() {
        // A missing TEMP_TYPE is read as Fahrenheit, the same default bindViews uses.
        String currentTempScale = prefs.getString(PrefKeys.TEMP_TYPE, PrefKeys.TEMP_TYPE_FAR);

        // Integer.valueOf throws NumberFormatException if a stored index is not a number.
        hotIndex = Integer.valueOf(prefs.getString(PrefKeys.HOT_TEMP_INDEX, "5"));
        coldIndex = Integer.valueOf(prefs.getString(PrefKeys.COLD_TEMP_INDEX, "0"));
        // These tables must list the same values, in the same order, as loadFahrenheitItems and
        // loadCelsiusItems. A stored index selects a cover-flow position, and this method turns it
        // into a temperature. Any scale other than TEMP_TYPE_FAR uses the Celsius values.
        if (currentTempScale.equals(PrefKeys.TEMP_TYPE_FAR)) {
            // An index outside 0..5 matches no branch and leaves the earlier hotTemp in place.
            if (hotIndex == 0) {
                hotTemp = 86;
            } else if (hotIndex == 1) {
                hotTemp = 88;
            } else if (hotIndex == 2) {
                hotTemp = 90;
            } else if (hotIndex == 3) {
                hotTemp = 91;
            } else if (hotIndex == 4) {
                hotTemp = 93;
            } else if (hotIndex == 5) {
                hotTemp = 95;
            }
            if (coldIndex == 0) {
                coldTemp = 50;
            } else if (coldIndex == 1) {
                coldTemp = 52;
            } else if (coldIndex == 2) {
                coldTemp = 54;
            } else if (coldIndex == 3) {
                coldTemp = 55;
            } else if (coldIndex == 4) {
                coldTemp = 57;
            } else if (coldIndex == 5) {
                coldTemp = 59;
            }
        } else {
            // Same positions as the Fahrenheit table, e.g. hot index 5 gives 35 and cold index 0
            // gives 10.
            if (hotIndex == 0) {
                hotTemp = 30;
            } else if (hotIndex == 1) {
                hotTemp = 31;
            } else if (hotIndex == 2) {
                hotTemp = 32;
            } else if (hotIndex == 3) {
                hotTemp = 33;
            } else if (hotIndex == 4) {
                hotTemp = 34;
            } else if (hotIndex == 5) {
                hotTemp = 35;
            }
            if (coldIndex == 0) {
                coldTemp = 10;
            } else if (coldIndex == 1) {
                coldTemp = 11;
            } else if (coldIndex == 2) {
                coldTemp = 12;
            } else if (coldIndex == 3) {
                coldTemp = 13;
            } else if (coldIndex == 4) {
                coldTemp = 14;
            } else if (coldIndex == 5) {
                coldTemp = 15;
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frag_temperature, container, false);
        // bindViews runs first because the lines below use the cover flows and arrows it looks up.
        bindViews(rootView);
        // Listeners are attached after bindViews set the adapters.
        hotCoverFlow.setOnScrollPositionListener(createHotScrollListener());
        coldCoverFlow.setOnScrollPositionListener(createColdScrollListener());
        initSoundSpinner(rootView);
        // Touch handling drives the hold-to-repeat; the click listeners from bindViews handle
        // single steps.
        rightHotArrow.setOnTouchListener(this);
        leftHotArrow.setOnTouchListener(this);
        rightColdArrow.setOnTouchListener(this);
        leftColdArrow.setOnTouchListener(this);

        return rootView;
    }

    @Override
    public void a(View pView, Bundle pSavedInstanceState) {

        super.a(pView, pSavedInstanceState);
        // hotIndex was filled by updateTemperatures during bindViews.
        hotCoverFlow.a(hotIndex);
        String strSavedSound = AppController.getPreferences().getString(PrefKeys.ALERT_TONE_INDEX, "0");

        // The selection is the saved index, so onItemSelected skips it and no preview plays.
        soundSpinner.setSelection(Integer.parseInt(strSavedSound));

        // With nothing saved, "3" highlights the two-minute label.
        String alertInt = prefs.getString(PrefKeys.TEMP_DELAY, "3");

        // A value outside 1..4 matches no case and leaves the labels as they are.
        switch (Integer.parseInt(alertInt)) {
            case 1:
                highlightLabels(R.color.dark_blue_text, R.color.gray,
                        R.color.gray, R.color.gray);
                break;
            case 2:
                highlightLabels(R.color.gray, R.color.dark_blue_text,
                        R.color.gray, R.color.gray);
                break;
            case 3:
                highlightLabels(R.color.gray, R.color.gray,
                        R.color.dark_blue_text, R.color.gray);
                break;
            case 4:
                highlightLabels(R.color.gray, R.color.gray,
                        R.color.gray, R.color.dark_blue_text);
                break;
        }
        coldCoverFlow.a(coldIndex);
    }

    @Override
    public void c(Bundle pSavedInstanceState) {

        super.c(pSavedInstanceState);

        // Must run before a(LayoutInflater, ...), whose bindViews reads prefs straight away.
        prefs = AppController.getPreferences();
        // One editor is kept and reused by every save in this class except the tone spinner.
        prefsEditor = prefs.edit();
    }

    @Override
    public synchronized void onClick(View pView) {
        // Arrow cases also run from the repeat thread through callOnClick; synchronized serialises
        // them with handleRepeatTouch.
        switch (pView.getId()) {
            case R.id.img_left_cold_arrow:
                scrollColdPrevious();
                break;
            case R.id.img_left_hot_arrow:
                scrollHotPrevious();
                break;
            case R.id.img_right_cold_arrow:
                scrollColdNext();
                break;
            case R.id.img_right_hot_arrow:
                scrollHotNext();
                break;
            case R.id.img_switch:

                //Toggle switch state
                if (!switchOn) {
                    switchOn = true;
                    setSwitchState(true);
                } else {
                    switchOn = false;
                    setSwitchState(false);
                }

                break;
            case R.id.tv_far:
                switchToFahrenheit();
                break;
            case R.id.tv_cel:
                switchToCelsius();
                break;
            case R.id.tv_thirty_sec:
                // Levels 1 to 4 pair with 30, 60, 120 and 180 seconds in milliseconds.
                selectDuration(R.color.dark_blue_text, R.color.gray, R.color.gray, R.color.gray, 1, 30000);
                break;
            case R.id.tv_one_min:
                selectDuration(R.color.gray, R.color.dark_blue_text, R.color.gray, R.color.gray, 2, 60000);
                break;
            case R.id.tv_two_min:
                selectDuration(R.color.gray, R.color.gray, R.color.dark_blue_text, R.color.gray, 3, 120000);
                break;
            case R.id.tv_three_min:
                selectDuration(R.color.gray, R.color.gray, R.color.gray, R.color.dark_blue_text, 4, 180000);
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // Each arrow gets its own timer so the thread that starts clicks the same arrow that was
        // pressed.
        switch (view.getId()) {
            case R.id.img_left_cold_arrow:
                return handleRepeatTouch(event, leftColdTimer, leftColdArrow);
            case R.id.img_left_hot_arrow:
                return handleRepeatTouch(event, leftHotTimer, leftHotArrow);
            case R.id.img_right_cold_arrow:
                return handleRepeatTouch(event, rightColdTimer, rightColdArrow);
            case R.id.img_right_hot_arrow:
                return handleRepeatTouch(event, rightHotTimer, rightHotArrow);
            default:
                // Other views fall back to their normal touch handling.
                return false;
        }
    }

    /**
     * Interface for communication with other fragments to pass values
     */
    public interface UnitListener {
        /**
         * Every call in this class passes the key PrefKeys.TEMP_TYPE, never the chosen unit or
         * temperature.
         */
        void onUnitSelected(String unit);
    }
}
