/*
 * Shows connection progress as one of three layouts, searching, connected or cannot connect,
 * switched by the ScreenEventListener callbacks once c(Bundle) registers the fragment. When the
 * view is created it picks the connected or searching layout from AlertPlayer.lowVolume, then
 * clicks try-again, which starts Bluetooth unless a scan or connection is already active. The
 * first temperature reading shows the connected layout and schedules an auto-start of monitoring
 * after 3 s. Each scan start schedules a 10 s check that falls back to the cannot-connect layout.
 * p() cancels both pending timers.
 */
package com.sydadex.elepho.ble.main_controller.shutdown;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.b.l;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydadex.elepho.ble.AlertPlayer;
import com.sydadex.elepho.ble.R;
import com.sydadex.elepho.ble.base.AppController;
import com.sydadex.elepho.ble.main_controller.MainActivity;
import com.sydadex.elepho.ble.utils.AppUtils;
import com.sydadex.elepho.ble.utils.ScreenEventListener;

/**
 * SHOWS THE CONNECTION PROGRESS: SEARCHING, CONNECTED (MONITORING STARTS
 * AUTOMATICALLY AFTER 3SECS) OR CANNOT CONNECT.
 */

public class ProgressFragment extends l implements View.OnClickListener, ScreenEventListener {

	/**
	 * Static and set again by every bindViews call, so they refer to the views of the latest
	 * instance.
	 */
	public static ImageView imgLoading, imgBabyProgress, imgLoadingFinish, imgBabyConnected;
	private RelativeLayout batteryAlertLayout;
	private ImageView closeAlertButton;
	/**
	 * Loaded in c(Bundle), and bindViews applies them.
	 */
	Typeface boldFont, regularFont;
	private TextView batteryText;
	LinearLayout pleaseWaitLayout, cannotConnectLayout, startMonitorLayout;
	Button tryAgainButton, startMonitorButton;
	TextView cantConnectText, checkBtText, switchedOnText, deviceCloseText, inProgressText, appConnectedText;
	/**
	 * Null until the first temperature reading. removeCallbacks is guarded against that.
	 */
	private Handler handler;
	private Handler timeoutHandler = new Handler();
	private SharedPreferences prefs;
	/**
	 * True only while the searching layout is shown. onBackPressed uses it to choose where back
	 * goes.
	 */
	private boolean searching = false;
	/**
	 * Makes the 3 second auto-start fire once per connection. Repeated temperatureReceived calls are
	 * ignored until a(View, Bundle) or the disconnected state clears it.
	 */
	private boolean hasDelayedConnect;
	/**
	 * Checks the connection again when it fires, so a disconnect within the 3 s stops monitoring
	 * from starting.
	 */
	Runnable autoStartRunnable = new Runnable() {
		@Override
		public void run() {
			if (MainActivity.connected) {
				startMonitorButton.performClick();
			}
		}
	};

	public ProgressFragment() {

	}

	private void showConnected() {
		searching = false;

		AppUtils.updateProfileImage(AlertPlayer.imageDirectory, "connected");
		pleaseWaitLayout.setVisibility(View.GONE);
		cannotConnectLayout.setVisibility(View.GONE);
		startMonitorLayout.setVisibility(View.VISIBLE);
	}

	private void showSearching() {
		searching = true;

		AppUtils.updateProfileImage(AlertPlayer.imageDirectory, "searching");
		pleaseWaitLayout.setVisibility(View.VISIBLE);
		cannotConnectLayout.setVisibility(View.GONE);
		startMonitorLayout.setVisibility(View.GONE);
	}

	private void showDisconnected() {
		searching = false;
		// Re-arms the one-shot auto-start and drops any pending one, so the next temperature
		// reading schedules a fresh 3 s start.
		hasDelayedConnect = false;
		if (handler != null) {
			handler.removeCallbacks(autoStartRunnable);
		}

		AppUtils.updateProfileImage(AlertPlayer.imageDirectory, "disconnected");
		pleaseWaitLayout.setVisibility(View.GONE);
		cannotConnectLayout.setVisibility(View.VISIBLE);
		startMonitorLayout.setVisibility(View.GONE);
		// The Bluetooth icon turns red only when disconnectEnabled is false.
		if (!AlertPlayer.disconnectEnabled) {
			MainActivity.bluetoothButton.setImageResource(R.drawable.bluetooth_red);
		}
	}

	// shows the disconnected state if still not connected after 10 seconds
	private void scheduleDisconnectTimeout() {
		// 10000 ms. Shows the disconnected state only if still not connected by then. Each
		// scanOn call schedules another check; p() drops those still waiting.
		timeoutHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!MainActivity.connected) {
					showDisconnected();
				}
			}
		}, 10000);
	}

	@Override
	public void gattConnected() {
		// A connection alone leaves the screen searching. Only a temperature reading moves it to
		// connected.
		showSearching();
	}

	@Override
	public void gattDisconnected() {
		showSearching();
		// The retry click returns at once if MainActivity still reports scanning or connected.
		tryAgainButton.performClick();
	}

	@Override
	public void bluetoothOn() {
		showSearching();
		tryAgainButton.performClick();
	}

	@Override
	public void bluetoothOff() {
		showDisconnected();
	}

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_progress_screen, container, false);
		bindViews(rootView);
		// Shows the header again if an earlier screen, such as DidYouKnowFragment, hid it.
		if (MainActivity.mainHeader != null && MainActivity.mainHeader.getVisibility() == View.GONE) {
			MainActivity.mainHeader.setVisibility(View.VISIBLE);
		}

		return rootView;
	}

	@Override
	public void a(View view, Bundle savedInstanceState) {
		super.a(view, savedInstanceState);

		// Must be set before the show methods run, because each of them passes this directory to
		// updateProfileImage.
		AlertPlayer.imageDirectory = c().getDir("imageDir", Context.MODE_PRIVATE).getAbsolutePath();
		if (AlertPlayer.lowVolume) {
			showConnected();
		} else {
			showSearching();
		}

		// Auto-connection
		hasDelayedConnect = false;
		// Starts connecting as soon as the view is ready, with the same checks as a manual retry.
		tryAgainButton.performClick();

	}

	@Override
	public void scanOn() {
		showSearching();
		// Every scan start adds another 10 s check. None of them replaces an earlier one.
		scheduleDisconnectTimeout();
	}

	@Override
	public void scanOff() {
	}

	@Override
	public void onBackPressed() {
		// While searching, back goes to ShutDownFragment. In any other state the task is moved to
		// the background.
		if (searching) {
			Log.e("Issue", "---- progress frag --- occurring from line 366 ");
			MainActivity.instance.showFragment(new ShutDownFragment("shutdown"));
		} else {

			c().moveTaskToBack(true);
		}
	}

	@Override
	public void onSettingChanged() {

	}

	public void bindViews(View rootView) {
		imgLoading = (ImageView) rootView.findViewById(R.id.img_loading_prog);
		imgBabyProgress = (ImageView) rootView.findViewById(R.id.img_baby_progress);
		imgLoadingFinish = (ImageView) rootView.findViewById(R.id.img_loading_finish);
		imgBabyConnected = (ImageView) rootView.findViewById(R.id.img_baby_connected);
		tryAgainButton = (Button) rootView.findViewById(R.id.try_again);
		startMonitorButton = (Button) rootView.findViewById(R.id.start_monitor);
		inProgressText = (TextView) rootView.findViewById(R.id.txt_in_progress);
		cantConnectText = (TextView) rootView.findViewById(R.id.txt_cant_connect);
		checkBtText = (TextView) rootView.findViewById(R.id.txt_chk_bt_enabled);
		switchedOnText = (TextView) rootView.findViewById(R.id.txt_switched_on);
		deviceCloseText = (TextView) rootView.findViewById(R.id.txt_sydadex_close);
		appConnectedText = (TextView) rootView.findViewById(R.id.txt_app_connected);

		pleaseWaitLayout = (LinearLayout) rootView.findViewById(R.id.layout_please_wait);
		cannotConnectLayout = (LinearLayout) rootView.findViewById(R.id.layout_cannot_connect);
		startMonitorLayout = (LinearLayout) rootView.findViewById(R.id.layout_start_monitoring);

		cantConnectText.setTypeface(boldFont);
		checkBtText.setTypeface(regularFont);
		switchedOnText.setTypeface(regularFont);
		deviceCloseText.setTypeface(regularFont);
		inProgressText.setTypeface(boldFont);
		appConnectedText.setTypeface(boldFont);

		tryAgainButton.setTypeface(boldFont);
		startMonitorButton.setTypeface(boldFont);

		batteryText = (TextView) rootView.findViewById(R.id.batteryTextAlert);
		batteryAlertLayout = (RelativeLayout) rootView.findViewById(R.id.batteryAlertRl);
		// The battery alert starts hidden. The close image hides it again.
		batteryAlertLayout.setVisibility(View.GONE);

		closeAlertButton = (ImageView) rootView.findViewById(R.id.closeAlertImg);

		startMonitorButton.setOnClickListener(this);
		tryAgainButton.setOnClickListener(this);
		closeAlertButton.setOnClickListener(this);

	}

	@Override
	public void temperatureReceived(int temp) {
		// Runs once per connection. For example, readings at 0 s and 1 s give a single start at 3
		// s.
		if (!hasDelayedConnect) {
			showConnected();
			hasDelayedConnect = true;

			handler = new Handler();
			handler.postDelayed(autoStartRunnable, 3000);
		}

	}

	@Override
	public void c(Bundle savedInstanceState) {
		super.c(savedInstanceState);

		if (MainActivity.instance != null) {
			MainActivity.setBleController(this);
		}

		prefs = AppController.getPreferences();

		boldFont = Typeface.createFromAsset(c().getAssets(), "bold.ttf");
		regularFont = Typeface.createFromAsset(c().getAssets(), "regular.ttf");

	}

	@Override
	public void rssiReceived(int rssi) {

		// Only an exact match with the threshold counts as lost. All other values are ignored.
		if (rssi == AlertPlayer.rssiThreshold) {
			Log.d("Temperature_view", "goto connection lost");
			showDisconnected();
		}
	}

	@Override
	public synchronized void onClick(View v) {
		switch (v.getId()) {
		case R.id.closeAlertImg:
			batteryAlertLayout.setVisibility(View.GONE);
			break;
		case R.id.try_again:

			Log.e("ProgressFragment", " ---- Scanning = " + MainActivity.scanning + " ---- Connected = " + MainActivity.connected);

			// Does nothing while a scan or connection is active, so retries do not start Bluetooth
			// twice.
			if (MainActivity.scanning || MainActivity.connected) {
				Log.e("ProgressFragment", " ------- returning!! ");
				break;
			}
			Log.e("ProgressFragment", " ------- calling start ble from progress frag() ");
			// Starts Bluetooth and resets the icon only when disconnectEnabled is false.
			if (!AlertPlayer.disconnectEnabled) {
				MainActivity.instance.startBle();
				MainActivity.bluetoothButton.setImageResource(R.drawable.bluetooth);
			}
			break;
		case R.id.start_monitor:
			// Silencing is cleared before the temperature screen is shown.
			AlertPlayer.silenced = false;
			if (MainActivity.instance != null) {
				MainActivity.instance.showFragment(new TemperatureFragment());
			}
			break;
		}
	}

	@Override
	public void p() {
		super.p();
		if (handler != null) {
			handler.removeCallbacks(autoStartRunnable);
		}
		// Removes every pending disconnect check, so none can change this fragment's views after
		// p().
		timeoutHandler.removeCallbacksAndMessages(null);
	}

}
