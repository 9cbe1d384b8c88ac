/*
 * Lets the user pick the tone and the interval for the distance alert. The spinner lists
 * AlertPlayer.disToneNames, and choosing a new position stores it, stops any playing alert and
 * plays a preview through AlertPlayer.playDisAlert. The four interval labels call selectInterval,
 * which highlights the chosen label, stores its level, and pushes the new timing into AlertPlayer
 * and into the temperature and shut-down timers. prefs and prefsEditor are set only in c(Bundle),
 * and both the listeners and a(View, Bundle) read them, so c(Bundle) has to run first.
 */
package com.sydadex.elepho.ble.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.b.l;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.sydadex.elepho.ble.AlertPlayer;
import com.sydadex.elepho.ble.R;
import com.sydadex.elepho.ble.base.AppController;
import com.sydadex.elepho.ble.base.PrefKeys;
import com.sydadex.elepho.ble.main_controller.shutdown.ShutDownFragment;
import com.sydadex.elepho.ble.main_controller.shutdown.TemperatureFragment;

import java.util.ArrayList;

/**
 * Distance-alert settings: a tone picked in the spinner (its position stored under
 * DISCONNECT_TONE_INDEX) and one of four intervals (index 1–4 stored under TIME_DELAY).
 */
public class DistanceFragment extends l implements View.OnClickListener{

    private View rootView;
    private Spinner distanceSpinner;

    private TextView thirtySecView;
    private TextView oneMinView;
    private TextView twoMinView;
    private TextView threeMinView;

    private Context context;
    private SharedPreferences prefs;
    /**
     * One editor is kept for the fragment's life and reused by every selectInterval call.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Handler bound to the looper of the thread that creates the fragment. onItemSelected removes
     * pending resetTask runs from it.
     */
    private Handler handler = new Handler();

    /**
     * Static flag set to true after a preview starts without throwing. Nothing in this class sets
     * it back to false.
     */
    public static boolean alertToneStarted = false;

    /**
     * Gives each interval label a background color. Callers pass dark_blue_text for the selected
     * label and gray for the other three.
     */
    private void applyTextColors(int thirtySec, int oneMin, int twoMin, int threeMin) {
        thirtySecView.setBackgroundColor(d().getColor(thirtySec));
        oneMinView.setBackgroundColor(d().getColor(oneMin));
        twoMinView.setBackgroundColor(d().getColor(twoMin));
        threeMinView.setBackgroundColor(d().getColor(threeMin));
    }

    /**
     * Each button passes an index and its length in ms, e.g. two minutes gives 3 and 120000. The
     * index goes to timeDelayLevel and the TIME_DELAY pref, and the ms value goes to
     * shortTimeoutMs. The flags then mark a new interval as not yet applied, and running timers
     * restart to pick it up.
     */
    private void selectInterval(int thirtySec, int oneMin, int twoMin, int threeMin, int level, int interval) {
        thirtySecView.setBackgroundColor(d().getColor(thirtySec));
        oneMinView.setBackgroundColor(d().getColor(oneMin));
        twoMinView.setBackgroundColor(d().getColor(twoMin));
        threeMinView.setBackgroundColor(d().getColor(threeMin));

        AlertPlayer.timeDelayLevel = level;
        prefsEditor.putString(PrefKeys.TIME_DELAY,String.valueOf(level));
        prefsEditor.apply();
        prefsEditor.commit();
        AlertPlayer.shortTimeoutMs = interval;

        AlertPlayer.intervalChanged = true;
        AlertPlayer.intervalApplied = false;
        // Each timer restarts only if its static instance exists; a null one is skipped.
        if (TemperatureFragment.timeDelayTimer != null) {
            TemperatureFragment.timeDelayTimer.restart();
        }
        if (ShutDownFragment.shutDownTimer != null) {
            ShutDownFragment.shutDownTimer.restart();
        }
    }

    /**
     * labels is final because the anonymous adapter reads it in both view methods. The closed
     * spinner shows the selected label in bold, padded 20 px on the left and colored
     * dark_blue_text. The drop-down uses single-choice rows, so the current tone shows as checked.
     */
    private void setupSpinner(Spinner spinner,final ArrayList<String> labels) {

        ArrayAdapter adapter = new ArrayAdapter<String>(c(),
                android.R.layout.simple_spinner_item,
                labels
        ){

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                String lbl = labels.get(position);
                tv.setText(lbl);
                return view;
            }

            @Override
            public View getView(int position,View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv = (TextView) view;
                String lbl = labels.get(position);
                
                tv.setText(lbl);
                tv.setPadding(20, 0, 0, 0);
                tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                // getDimension returns pixels already scaled for the display, so the size is
                // applied as COMPLEX_UNIT_PX to avoid scaling it a second time.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, d().getDimension(R.dimen.fourteen_sp));
                tv.setTextColor(android.support.v4.c.a_2.c(tv.getContext(),R.color.dark_blue_text));

                return view;
            }



        };
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        spinner.setAdapter(adapter);
    }
    private void bindViews(View rootView) {

        distanceSpinner = (Spinner) rootView.findViewById(R.id.spin_dis_sound);
        // The tone names are loaded into the spinner before the selection listener is attached
        // below.
        setupSpinner(distanceSpinner, AlertPlayer.disToneNames);

        thirtySecView = (TextView) rootView.findViewById(R.id.tv_thirty_sec_dis);
        oneMinView = (TextView) rootView.findViewById(R.id.tv_one_min_dis);
        twoMinView = (TextView) rootView.findViewById(R.id.tv_two_min_dis);
        threeMinView = (TextView) rootView.findViewById(R.id.tv_three_min_dis);
        thirtySecView.setOnClickListener(this);
        oneMinView.setOnClickListener(this);
        twoMinView.setOnClickListener(this);
        threeMinView.setOnClickListener(this);

        // A spinner reports a selection once its adapter is laid out, and again after setSelection
        // in a(View, Bundle), not only when the user taps. The stored-index check below returns
        // early in those cases, so restoring the stored tone plays no preview.
        distanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, final int i, long l) {
                Log.e("FragDistance", "----------  onItemSelected distance");
                // Any playing alert and distance alert are stopped, and any pending resetTask is
                // dropped, before the choice is checked. This happens even when the choice turns
                // out to be unchanged.
                handler.removeCallbacks(resetTask);
                AlertPlayer.stopAlert();
                AlertPlayer.stopDisAlert();

                if (adapterView.getChildCount()<0) {
                    return;
                }

                Log.e("FragDistance", "----------  parent.getChildAt(0) instanceof TextView ");
                boolean sensor = (adapterView.getChildAt(0) instanceof TextView);

                Log.e("FragDistance", "----------  selectedringing == position ");
                // The stored index is a string such as "2". It is parsed and compared with
                // position i, and a match returns before anything is written or played.
                if (Integer.parseInt(prefs.getString(PrefKeys.DISCONNECT_TONE_INDEX, "0")) == i) {
                    return;
                }
                Log.e("FragDistance", "----------  editor stuff ");
                SharedPreferences.Editor editor = prefs.edit();
                // commit writes synchronously and returns whether the write succeeded, which is
                // then logged. The position is stored as a string, e.g. 3 becomes "3".
                boolean writtenSuccess = editor.putString(PrefKeys.DISCONNECT_TONE_INDEX, i + "").commit();
                editor.apply();
                Log.e("FragDistance", "----------  editor.putString    selectedringing = " + i);
                Log.d("FragDistance", "----------  writtenSuccess = " + writtenSuccess);

                // Any exception from starting playback is only printed, and alertToneStarted then
                // keeps its earlier value.
                try {

                    Log.e("FragDistance", "----------  startAlertTone ");
                    Log.d("FragDistance", "-------- Drawer Frag Starting Alert Tone! ");
                    // Set before playback starts: playDisAlert then plays the preview once for its
                    // own length and clears the flag.
                    AlertPlayer.timedPlayback = true;
                    AlertPlayer.playDisAlert(b());

                    alertToneStarted = true;
                    Log.d("FragDistance", "-----------  starting alert Tone");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frag_distance, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);


        // Restores the stored tone position, "0" if none is stored, into the spinner. The stored
        // value must be a valid index into disToneNames.
        String storedRingingPosDis = AppController.getPreferences().getString(PrefKeys.DISCONNECT_TONE_INDEX,"0");
        Log.e("FragDistance", "--------------- storedRingingPosDis = "+storedRingingPosDis);
        distanceSpinner.setSelection(Integer.parseInt(storedRingingPosDis));

        // TIME_DELAY defaults to "1", the thirty-second level, so with no stored value that label
        // is highlighted. Stored values other than 1 to 4 leave the label colors as the layout set
        // them.
        String storedTimeValue = prefs.getString(PrefKeys.TIME_DELAY,"1");
        int storedIntTimeVal = Integer.parseInt(storedTimeValue);
        Log.e("FragDistance", "--------------- storedTimeValue = "+storedTimeValue);
        switch (storedIntTimeVal) {

            case 1: {
                applyTextColors(R.color.dark_blue_text, R.color.gray, R.color.gray, R.color.gray);
            }
            break;
            case 2: {
                applyTextColors(R.color.gray, R.color.dark_blue_text, R.color.gray, R.color.gray);
            }
            break;
            case 3: {
                applyTextColors(R.color.gray, R.color.gray, R.color.dark_blue_text, R.color.gray);
            }
            break;
            case 4: {
                applyTextColors(R.color.gray, R.color.gray, R.color.gray, R.color.dark_blue_text);
            }
            break;

        }

    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        context = b();
        prefs = AppController.getPreferences();
        prefsEditor = prefs.edit();

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){


            // Each label maps to a level and a length in ms: 30 s is 1 and 30000, 1 min is 2 and
            // 60000, 2 min is 3 and 120000, and 3 min is 4 and 180000.
            case R.id.tv_thirty_sec_dis: {
                selectInterval(R.color.dark_blue_text, R.color.gray, R.color.gray, R.color.gray, 1, 30000);
            }
                break;
            case R.id.tv_one_min_dis: {
                selectInterval(R.color.gray, R.color.dark_blue_text, R.color.gray, R.color.gray, 2, 60000);
            }
                break;
            case R.id.tv_two_min_dis: {
                selectInterval(R.color.gray, R.color.gray, R.color.dark_blue_text, R.color.gray, 3, 120000);
            }
                break;
            case R.id.tv_three_min_dis: {
                selectInterval(R.color.gray, R.color.gray, R.color.gray, R.color.dark_blue_text, 4, 180000);
            }
                break;

        }

    }

    /**
     * Stops the distance alert and clears timedPlayback. onItemSelected removes pending runs of it
     * from handler before each new preview.
     */
    private Runnable resetTask = new Runnable() {
        @Override
        public void run() {
            try {
                AlertPlayer.stopDisAlert();
                AlertPlayer.timedPlayback = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
