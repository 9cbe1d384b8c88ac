/*
 * Shows the "did you know" screen and registers itself through MainActivity.setBleController as
 * the receiver of connection events, all of which it ignores. The main header is hidden in
 * c(Bundle) and shown again in q(). Connect clears the saved-state preference and moves on to
 * ProgressFragment. Either settings control opens the drawer, and back sends the app's task to the
 * background.
 */
package com.sydadex.elepho.ble.main_controller.shutdown;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.b.l;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.sydadex.elepho.ble.R;
import com.sydadex.elepho.ble.base.AppController;
import com.sydadex.elepho.ble.base.PrefKeys;
import com.sydadex.elepho.ble.main_controller.MainActivity;
import com.sydadex.elepho.ble.utils.ScreenEventListener;

/**
 * SHOWS THE "DID YOU KNOW" SCREEN WITH THE CONNECT AND SETTINGS BUTTONS
 */

public class DidYouKnowFragment extends l implements View.OnClickListener,
		ScreenEventListener {

	private View rootView;
	private Button settingButton, connectButton;
	private ImageView didYouKnowButton;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	public DidYouKnowFragment() {
		// Required empty public constructor
	}

	/**
	 * The image and the settings button share one click path, so both open the drawer.
	 */
	private void bindViews(View rootView) {
		didYouKnowButton = (ImageView) rootView
				.findViewById(R.id.btn_settings_did_you_know);
		didYouKnowButton.setOnClickListener(this);

		connectButton = (Button) rootView.findViewById(R.id.btn_connect);
		settingButton = (Button) rootView.findViewById(R.id.btn_setting);

		connectButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);

	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.activity_did_you_know, container,
				false);

		bindViews(rootView);
		return rootView;
	}

	@Override
	public void c(Bundle savedInstanceState) {
		super.c(savedInstanceState);
		prefs = AppController.getPreferences();
		// One editor is kept for the life of the fragment and used by the connect click.
		prefsEditor = prefs.edit();
		// Skipped when no MainActivity instance exists. In that case no listener is registered and
		// the header is left as it is.
		if (MainActivity.instance != null) {
			MainActivity.setBleController(this);
			MainActivity.mainHeader.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_connect:
			if (MainActivity.instance != null) {
				// The saved-state flag is written as false before the progress screen opens.
				prefsEditor.putBoolean(PrefKeys.SAVED_STATE, false);
				prefsEditor.apply();
				prefsEditor.commit();
				MainActivity.instance.showFragment(new ProgressFragment());
			}
			break;

		case R.id.btn_setting:
		case R.id.btn_settings_did_you_know:
			// A null check, so a click before the drawer exists does nothing.
			if (MainActivity.drawerLayout != null) {

				// open the settings drawer
				MainActivity.drawerLayout.e(Gravity.LEFT);

			}
			break;

		}

	}

	/**
	 * These callbacks are required by ScreenEventListener and are left empty, so the events have
	 * no effect on this screen.
	 */
	@Override
	public void temperatureReceived(int temp) {

	}

	@Override
	public void rssiReceived(int rssi) {

	}

	@Override
	public void gattConnected() {
	}

	@Override
	public void gattDisconnected() {
	}

	@Override
	public void bluetoothOn() {
	}

	@Override
	public void bluetoothOff() {
	}

	@Override
	public void scanOn() {
	}

	@Override
	public void scanOff() {

	}

	@Override
	public void onBackPressed() {
		// Back does not pop this screen; it moves the whole task to the background.
		c().moveTaskToBack(true);
	}

	@Override
	public void onSettingChanged() {

	}

	@Override
	public void q() {

		super.q();
		// Shows the header again, undoing the hide done in c(Bundle).
		if (MainActivity.instance != null) {
			MainActivity.mainHeader.setVisibility(View.VISIBLE);
		}
	}
}
