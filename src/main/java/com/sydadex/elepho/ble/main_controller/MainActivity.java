/*
 * Runs the main screen for a Bluetooth LE temperature clip. startBle registers the GATT broadcast
 * receiver, checks Bluetooth and GPS, and starts a scan that stops itself after a fixed time. The
 * first device whose name matches stops the scan and is connected through BluetoothLeService,
 * which is bound first if it is not already running. Service discovery then turns on notifications
 * for the notify characteristic and lists every UUID in a bottom sheet. The receiver passes
 * connection, scan, RSSI, temperature and battery events to the static bleController and to
 * optional listeners, and much state sits in public static fields shared with fragments and
 * AlertPlayer.
 */
package com.sydadex.elepho.ble.main_controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.b.l;
import android.support.v4.b.v;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.e;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydadex.elepho.ble.AlertPlayer;
import com.sydadex.elepho.ble.R;
import com.sydadex.elepho.ble.base.AppController;
import com.sydadex.elepho.ble.base.AppState;
import com.sydadex.elepho.ble.base.PrefKeys;
import com.sydadex.elepho.ble.ble.BluetoothLeService;
import com.sydadex.elepho.ble.ble.GattAttributes;
import com.sydadex.elepho.ble.ble.GattIntentFilters;
import com.sydadex.elepho.ble.main_controller.shutdown.DidYouKnowFragment;
import com.sydadex.elepho.ble.main_controller.shutdown.ProgressFragment;
import com.sydadex.elepho.ble.main_controller.shutdown.ShutDownFragment;
import com.sydadex.elepho.ble.receiver.GpsStateReceiver;
import com.sydadex.elepho.ble.ui.TemperatureFragment;
import com.sydadex.elepho.ble.utils.ActivityResultListener;
import com.sydadex.elepho.ble.utils.AppUtils;
import com.sydadex.elepho.ble.utils.GpsTurnOffListener;
import com.sydadex.elepho.ble.utils.IntListener;
import com.sydadex.elepho.ble.utils.ScreenEventListener;
import com.sydadex.elepho.ble.utils.StringListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Also acts as the unit listener for TemperatureFragment and as the GPS turn-off listener
 * registered with GpsStateReceiver in onCreate.
 */
public class MainActivity extends e implements View.OnClickListener, TemperatureFragment.UnitListener, GpsTurnOffListener {

    public static String lastData = "", lastTemp = "";
    public static int tempValue;
    public static int rssiValue;
    /**
     * Built in onCreate with a 10 s or 5 min duration and cancelled in onDestroy; it is static so
     * it can be reached without this instance.
     */
    public static CountDownTimer delayTimer;
    /**
     * Set to true together with batteryLevel when a data broadcast carries the battery extra, and
     * set to false when a data broadcast lacks it; batteryLevel then keeps its last value.
     */
    public static boolean batteryAvailable;
    public static int batteryLevel;

    public static boolean isAlert;
    /**
     * Set to true by onCancelAlert and cleared 30 s later by resetAlertCooldown.
     */
    public static boolean alertCooldown = false;
    /**
     * Set to true by onContinueMonitoring and cleared 30 s later by resetWarningCooldown.
     */
    public static boolean warningCooldown = false;
    /**
     * Assigned only after the disconnect check in onCreate, so it is not set by this activity when
     * that early-return path runs.
     */
    public static MainActivity instance;
    public static ImageButton bluetoothButton;
    /**
     * True from the moment a scan is started until scanLeDevice(false) or a stop or destroy clears
     * it; onDeviceFound acts on named devices only while it is true.
     */
    public static boolean scanning;
    public static boolean connected;
    public static DrawerLayout drawerLayout;
    public static ImageButton settingButton;
    /**
     * Request codes passed to startActivityForResult; onActivityResult handles only
     * requestEnableBle itself.
     */
    public final int requestEnableBle = 1;
    public final int requestEnableGps = 2;
    /**
     * Map keys for the service name and UUID entries built in onServicesDiscovered.
     */
    public final String nameKey = "NAME";
    public final String uuidKey = "UUID";
    /**
     * Obtained from the binder in onServiceConnected and cleared to null by stopBle, onDestroy and
     * onServiceDisconnected.
     */
    public BluetoothLeService bleService;
    /**
     * Taken from the matched device before the service is bound, because onServiceConnected
     * connects to whatever address this holds.
     */
    public String deviceAddress;
    public BluetoothAdapter bluetoothAdapter;
    public IntListener tempListener;


    Animation blinkAnimation;
    StringListener batteryListener;
    SharedPreferences prefs;
    SharedPreferences.Editor preferencesEditor;

    private DrawerFragment drawerFragment;
    public static ImageView closeDrawerView;
    private Handler scanHandler;
    private TextView versionView;
    private ScanResultCallback scanCallback;
    private BottomSheetBehavior<View> bottomSheetBehavior;
    private View bottomSheet;
    /**
     * Replaced by a new empty list each time services are discovered.
     */
    public ArrayList<ArrayList<BluetoothGattCharacteristic>> gattServices;
    private TextView notifyView;
    /**
     * The characteristic that currently has notifications enabled; it is switched off before a new
     * read is issued during a later discovery.
     */
    public BluetoothGattCharacteristic notifyCharacteristic;

    private LinearLayout characterList;
    public static FrameLayout mainHeader;
    private RelativeLayout batteryLayout;
    /**
     * Read from preferences in onCreate with a default of true. While it stays true, onCreate and
     * onActivityResult skip startBle; startBle itself sets it to false.
     */
    private boolean useSavedState;
    /**
     * Guards registration of gattReceiver so that repeated startBle calls register it only once,
     * and so that onDestroy unregisters it only when it is registered.
     */
    private boolean bleStarted = false;
    private android.support.v7.app.d gpsDialog;

    /**
     * Most receiver branches call bleController without a null check, so a controller must be set
     * before startBle lets broadcasts arrive.
     */
    public static void setBleController(ScreenEventListener bleController) {
        MainActivity.bleController = bleController;
    }

    /**
     * The listener gets every activity result before this class handles its own request codes.
     */
    public static void setActivityResultListener(ActivityResultListener listener) {
        MainActivity.listener = listener;
    }

    /**
     * Compares the class name with every running service the system reports (Integer.MAX_VALUE
     * removes the count limit) and returns true on the first match.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void onStateChanged(String str) {
    }

    /**
     * Broadcasts a bare action intent; scanLeDevice uses it so that gattReceiver, when its filter
     * includes the scan actions, turns scan changes into scanOn or scanOff calls.
     */
    private void sendAction(String action) {
        Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Looks up the views and stores several of them in static fields. The bottom sheet is sized to
     * half the screen height, so a 1920 px tall display gives a 960 px sheet, and its 50 dp value
     * is converted to pixels for the current screen density.
     */
    private void initViews() {
        closeDrawerView = (ImageView) findViewById(R.id.img_close_drawer);
        closeDrawerView.setOnClickListener(this);

        mainHeader = (FrameLayout) findViewById(R.id.fl_main_header);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        settingButton = (ImageButton) findViewById(R.id.ib_main_setting);
        bluetoothButton = (ImageButton) findViewById(R.id.ib_main_bluetooth);
        versionView = (TextView) findViewById(R.id.app_version);
        settingButton.setOnClickListener(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        bottomSheet = findViewById(R.id.cv_login_bottom);
        bottomSheet.getLayoutParams().height = displayMetrics.heightPixels / 2;
        bottomSheetBehavior = BottomSheetBehavior.a(bottomSheet);
        bottomSheetBehavior.b(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.a(AppUtils.dpToPx(50, this));
        notifyView = (TextView) findViewById(R.id.tv_notified_character);
        notifyView.setText(GattAttributes.NOTIFY_CHARACTERISTIC);
        batteryLayout = (RelativeLayout) findViewById(R.id.batteryRl);
    }


    /**
     * Dispatches each GATT broadcast by its action string, updating the static connection state
     * and the Bluetooth icon and forwarding the event to bleController.
     */
    BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                connected = true;
                bleController.gattConnected();
                bluetoothButton.setImageResource(R.drawable.bluetooth);
                onStateChanged("Gatt Connected");
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {


                Log.e("MainActivity", " ------------- Disconnected ");
                connected = false;
                bleController.gattDisconnected();
                bluetoothButton.setImageResource(R.drawable.bluetooth_red);
                onStateChanged("Gatt Disconnected");
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                if (bleService != null) {
                    // Services are read from bleService only when it is bound; otherwise the
                    // broadcast is ignored apart from the state call.
                    onServicesDiscovered(bleService.getSupportedGattServices());
                }
                onStateChanged("Gatt Display services");
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.e("BattIssue"," -------- MainActivity, ACTION_DATA_AVAILABLE ");
                // The EXTRA_DATA value must be a decimal integer string; Integer.parseInt throws
                // NumberFormatException for any other text, including null.
                AppState.getInstance().setTemperature(Integer.parseInt(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")));

                // The battery extra is optional: when present it updates AppState, the battery
                // listener and the static battery fields, and when absent it marks the battery as
                // unavailable.
                String data = intent.getStringExtra("com.example.bluetooth.le.BATTERY_DATA");
                Log.e("BattIssue"," -------- MainActivity, data = " + data);
                if (data != null) {
                    int battLevel = Integer.parseInt(data);
                    AppState.getInstance().setBatteryLevel(battLevel);
                    Log.e("BattIssue"," -------- MainActivity, calling passData(), battLevel = " + battLevel);
                    if (batteryListener != null) {
                        batteryListener.onString(String.valueOf(battLevel));
                    }
                    batteryAvailable = true;
                    batteryLevel = battLevel;
                } else {
                    batteryAvailable = false;

                }
                // The same temperature goes first to the optional tempListener and then to
                // bleController, in that order.
                int temp = Integer.parseInt(intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA"));
                Log.e("MainActivity", " ------------- Sending Temp Data , temp = " + temp);
                if (tempListener != null) {
                    tempListener.onValue(temp);
                }
                bleController.temperatureReceived(temp);
            } else if ("com.example.bluetooth.le.ACTION_BLUETOOTH_ON".equals(action)) {
                bleController.bluetoothOn();
                onStateChanged("Bluetooth On");
            } else if ("com.example.bluetooth.le.ACTION_BLUETOOTH_OFF".equals(action)) {
                bleController.bluetoothOff();
                // Bluetooth turning off also tears down the service and clears the adapter, so a
                // later startBle must fetch the adapter again.
                stopBle();
                onStateChanged("Bluetooth Off");
            } else if ("com.example.bluetooth.le.ACTION_SCAN_ON".equals(action)) {
                bleController.scanOn();
                onStateChanged("Scan on");
            } else if ("com.example.bluetooth.le.ACTION_SCAN_OFF".equals(action)) {
                bleController.scanOff();
                onStateChanged("Scan off");
            } else if ("com.example.bluetooth.le.ACTION_DATA_RSSI".equals(action)) {
                // An RSSI broadcast without the extra is reported as 0.
                int rssi = intent.getIntExtra("com.example.bluetooth.le.ACTION_DATA_RSSI", 0);
                bleController.rssiReceived(rssi);
                Log.e("MainActivity", "----------- ACTION_DATA_RSSI: " + rssi);
            }
        }
    };

    /**
     * Synchronized because both the legacy callback and ScanResultCallback deliver devices here. A
     * device with no name restarts the scan if it has stopped; named devices are handled on the UI
     * thread, where the view can be changed.
     */
    private synchronized void onDeviceFound(final BluetoothDevice device) {
        Log.d("MainActivity", " --------- device " + device);

        if (device.getName() == null) {
            Log.e("MainActivity", "running scan device null");
            if (!scanning) {
                scanLeDevice(true);
            }
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bluetoothButton.setImageResource(R.drawable.bluetooth);
                Log.e("MainActivity", "running scan " + device.getType());
                // Only the first device matching the fixed name, compared without case, is used
                // while scanning; stopping the scan clears scanning, so later results are ignored.
                if (scanning && device.getName().equalsIgnoreCase("e-Clip")) {
                    scanLeDevice(false);
                    Log.w("MainActivity", "ScanCallback scanning " + device.getName());
                    deviceAddress = device.getAddress();
                    // A running service is told to connect straight away; otherwise binding
                    // creates it, and onServiceConnected connects once the binder arrives.
                    if (isServiceRunning(BluetoothLeService.class)) {
                        if (bleService != null) {
                            bleService.connect(deviceAddress);
                        }
                    } else {
                        Intent gattServiceIntent = new Intent(MainActivity.this, BluetoothLeService.class);
                        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
                    }
                }
            }
        });
    }

    // Stops the scan once its timeout has passed.
    Runnable scanStopper = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
        }
    };

    public void setBatteryListener(StringListener batteryListener) {
        this.batteryListener = batteryListener;
    }

    /**
     * UNIT_REFRESH makes bleController reapply settings; UNIT_KEEP and any other value change
     * nothing.
     */
    @Override
    public void onUnitSelected(String unit) {
        if (unit.equalsIgnoreCase(PrefKeys.UNIT_REFRESH)) {
            bleController.onSettingChanged();
        } else if (unit.equalsIgnoreCase(PrefKeys.UNIT_KEEP)) {
        }
    }

    /**
     * Used for scans on API levels below Lollipop.
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int i, byte[] bytes) {
            onDeviceFound(device);
        }
    };

    /**
     * Used for scans on Lollipop and newer; results go to the same onDeviceFound as the legacy
     * callback.
     */
    @SuppressLint("NewApi")
    class ScanResultCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Log.d("MainActivity", " --------- result " + result.getDevice());
            onDeviceFound(result.getDevice());
        }
    }

    /**
     * Rebuilds the UUID list shown in the bottom sheet, then looks through every characteristic of
     * every service for the notify UUID. A match with the read property first switches off any
     * earlier notification and requests a read; with the notify property it becomes
     * notifyCharacteristic and has notifications enabled. Because the switch-off runs before the
     * new one is stored, a characteristic that can both be read and notify ends with notifications
     * on.
     */
    public void onServicesDiscovered(List<BluetoothGattService> services) {
        if (services == null)
            return;

        // Loops through available GATT Services.
        String unknownServiceString = getResources().getString(R.string.unknown_service);
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        gattServices = new ArrayList<>();

        displayServices(services);
        boolean notified = false;
        for (BluetoothGattService gattService : services) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            String serviceUuid = gattService.getUuid().toString();
            currentServiceData.put(nameKey, GattAttributes.lookup(serviceUuid, unknownServiceString));
            currentServiceData.put(uuidKey, serviceUuid);
            gattServiceData.add(currentServiceData);
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            Log.e("uuid1", "uuid " + serviceUuid);
            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                String characteristicUuid = gattCharacteristic.getUuid().toString();
                Log.e("uuid", "uuid " + characteristicUuid);
                if (characteristicUuid.equalsIgnoreCase(GattAttributes.NOTIFY_CHARACTERISTIC)) {
                    notified = true;
                    final int charaProp = gattCharacteristic.getProperties();
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                        if (notifyCharacteristic != null) {
                            bleService.setCharacteristicNotification(notifyCharacteristic, false);
                            notifyCharacteristic = null;
                        }
                        bleService.readCharacteristic(gattCharacteristic);

                    }
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        notifyCharacteristic = gattCharacteristic;
                        bleService.setCharacteristicNotification(gattCharacteristic, true);

                    }
                }

                // The auxiliary characteristic's property bits are only written to the log.
                if (characteristicUuid.equalsIgnoreCase(GattAttributes.AUX_CHARACTERISTIC)) {
                    int charaProp = gattCharacteristic.getProperties();
                    Log.e("charaProp", " ");
                    Log.e("charaProp", " " + charaProp);
                }
            }
        }
        // notified stays false when no characteristic carries the notify UUID.
        if (!notified)
            onStateChanged("UUID NOT MATCHED :" + GattAttributes.NOTIFY_CHARACTERISTIC);
    }

    /**
     * Any exception thrown while building or committing the transaction is printed and swallowed,
     * so callers get no failure signal.
     */
    public void showFragment(l fragment) {
        v transaction;
        try {
            transaction = e().a();
            transaction.a(R.id.fl_container_body, fragment);
            transaction.b();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Clears and refills the characteristic list each time, with one line per service followed by
     * indented lines for its characteristics.
     */
    public void displayServices(List<BluetoothGattService> gattUuids) {
        if (gattUuids == null) {
            return;
        } else {
            notifyView.setText("Click to Expend" + "\n" + GattAttributes.NOTIFY_CHARACTERISTIC);
            notifyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes STATE_EXPANDED when a() reports STATE_COLLAPSED, and STATE_COLLAPSED
                    // otherwise.
                    bottomSheetBehavior.b(bottomSheetBehavior.a() == BottomSheetBehavior.STATE_COLLAPSED ? BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
                }
            });
            characterList = (LinearLayout) findViewById(R.id.ll_character);
            characterList.removeAllViews();
            for (BluetoothGattService gattService : gattUuids) {
                HashMap<String, String> currentServiceData = new HashMap<>();
                String serviceUuid = gattService.getUuid().toString();
                TextView textView = new TextView(this);
                textView.setText(serviceUuid);
                textView.setPadding(10, 10, 10, 10);
                characterList.addView(textView);
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    String characteristicUuid = gattCharacteristic.getUuid().toString();
                    Log.e("uuid", " " + characteristicUuid);
                    textView = new TextView(this);
                    textView.setText("\t" + characteristicUuid);
                    textView.setPadding(10, 10, 10, 10);
                    // The characteristic the app subscribes to is shown in green.
                    if (characteristicUuid.equalsIgnoreCase(GattAttributes.NOTIFY_CHARACTERISTIC)) {
                        textView.setTextColor(Color.GREEN);
                    }
                    characterList.addView(textView);
                }
            }
        }
    }


    /**
     * Without an adapter it returns before any broadcast or flag change. Enabling broadcasts the
     * scan-on action, sets scanning, schedules scanStopper for 10000 ms, then starts the scan API
     * that suits the SDK level. Disabling cancels the pending stopper, broadcasts scan-off and
     * stops the same API, so this path needs a scanHandler from an earlier enable.
     */
    public void scanLeDevice(boolean enable) {
        Log.e("MainActivity","--------------- scanLeDevice() ");

        if (bluetoothAdapter == null)
            return;
        if (enable) {
            sendAction("com.example.bluetooth.le.ACTION_SCAN_ON");
            scanning = true;
            scanHandler = new Handler();
            scanHandler.postDelayed(scanStopper, 10000);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.startLeScan(leScanCallback);
            } else {
                // The callback object is reused so that stopScan gets the same instance that
                // startScan registered.
                if (scanCallback == null)
                    scanCallback = new ScanResultCallback();

                bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
            }
        } else {
            scanHandler.removeCallbacks(scanStopper);
            sendAction("com.example.bluetooth.le.ACTION_SCAN_OFF");
            scanning = false;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            } else {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
        }
    }

    /**
     * Called when GPS is turned off; it only dismisses the GPS prompt if the prompt is showing.
     */
    @Override
    public void gpsTurnOff() {
        if (gpsDialog != null && gpsDialog.isShowing()) {
            gpsDialog.dismiss();
        }
    }

    /**
     * Order matters: the receiver is registered first, then BLE support and the adapter are
     * checked, then Bluetooth enablement, and finally GPS. Scanning starts only when all of these
     * pass; a disabled adapter instead leads to onActivityResult, which calls startBle again on
     * success.
     */
    public synchronized void startBle() {
        useSavedState = false;

        if (!bleStarted) {
            registerReceiver(gattReceiver, GattIntentFilters.create());
            bleStarted = true;
        }

        // Returns before the adapter is stored, so bluetoothAdapter stays as it was and
        // scanLeDevice does nothing.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        // Initializes a Bluetooth adapter through BluetoothManager.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        // Ensures Bluetooth is enabled on the device.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, requestEnableBle);
        } else {
            final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Scanning requires the GPS provider; the result is also copied into
            // GpsStateReceiver.gpsEnabled for other code to read.
            if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                GpsStateReceiver.gpsEnabled = true;
                scanLeDevice(true);
            } else {
                GpsStateReceiver.gpsEnabled = false;
                showGpsDialog();
            }
        }
    }

    /**
     * Builds the GPS prompt with one button that dismisses it and opens the location settings; the
     * result for requestEnableGps reaches only the external listener in onActivityResult.
     */
    private synchronized void showGpsDialog() {
        android.support.v7.app.d.a builder = new android.support.v7.app.d.a(this);
        builder.b("GPS is disabled in your device. Would you like to enable it?")
                .a(false)
                .a("Goto Settings Page To Enable GPS",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                if (gpsDialog != null && gpsDialog.isShowing()) {
                                    gpsDialog.dismiss();
                                }
                                startActivityForResult(callGPSSettingIntent, requestEnableGps);
                            }
                        });
        gpsDialog = builder.b();
        gpsDialog.show();
    }

    /**
     * The service is unbound, closed and stopped, and the receiver unregistered, only when the
     * service is bound and still running. The fields below are reset in every case.
     */
    public void stopBle() {
        if (bleService != null) {
            if (isServiceRunning(BluetoothLeService.class)) {
                if (serviceConnection != null) {
                    unbindService(serviceConnection);
                }

                bleService.disconnect();
                bleService.close();
                bleService.stopSelf();
                unregisterReceiver(gattReceiver);
                bleStarted = false;
            }
        }
        bleService = null;
        bluetoothAdapter = null;
        connected = false;
        scanning = false;
    }

    /**
     * Connects to deviceAddress once the local binder is available; if initialize fails, the
     * service is kept but no connection is attempted.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bleService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            if (!bleService.initialize()) {
                Log.e("MainActivity", "Unable to initialize Bluetooth");
                return;
            }
            bleService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService.disconnect();
            bleService.close();
            bleService = null;
        }
    };

    /**
     * The Handler is created on the calling thread, so that thread needs a Looper; the flag is
     * cleared after 30000 ms.
     */
    public void resetAlertCooldown() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                alertCooldown = false;
            }
        }, 30000);
    }

    /**
     * Blocks warnings for 30 s after the user chooses to keep monitoring.
     */
    public void onContinueMonitoring() {
        warningCooldown = true;
        resetWarningCooldown();
    }

    /**
     * Blocks alerts for 30 s after the user cancels one.
     */
    public void onCancelAlert() {
        alertCooldown = true;
        resetAlertCooldown();
    }

    public void resetWarningCooldown() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                warningCooldown = false;
            }
        }, 30000);
    }

    static ActivityResultListener listener;

    /**
     * When the Bluetooth enable request is refused, the same request is issued again, so the
     * prompt repeats until the user enables Bluetooth. When it is accepted, startBle runs unless
     * the saved-state mode is active.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("MainActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (listener != null) {
            listener.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == requestEnableBle) {
            if (resultCode == Activity.RESULT_OK) {
                if (!useSavedState) {
                    Log.e("MainActivity", " ------- calling start ble from on Acti Result ");
                    startBle();
                }
            } else {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, requestEnableBle);
            }
        }
    }

    /**
     * Receives all connection, scan and data events from gattReceiver, and back presses when one
     * is set.
     */
    public static ScreenEventListener bleController;

   /**
    * Falls through three cases: the drawer is handled first, then bleController, and only when no
    * controller is set does it use the default back handling and then move the task to the back.
    */
   @Override
  public void onBackPressed() {
        Log.e("MainActivity", "----- on Back Press ");
        if (drawerLayout != null && drawerLayout.g(Gravity.LEFT)) {
            Log.e("MainActivity", "----- isDrawerOpen ");
            drawerLayout.f(Gravity.LEFT);
        } else if (bleController != null) {
            Log.e("MainActivity", "----- != null ");
            bleController.onBackPressed();
        } else {
            Log.e("MainActivity", "----- super. ");

            super.onBackPressed();
           moveTaskToBack(true);
        }
    }


    @Override
    public void onClick(View view) {

        // Both checks run for every click; the close-drawer image acts on Gravity.START, while the
        // settings button acts on Gravity.LEFT.
        if (view.getId() == R.id.img_close_drawer && drawerLayout != null) {
            drawerLayout.f(Gravity.START);
        }

        if (view == settingButton) {
            if (drawerLayout != null)
                drawerLayout.e(Gravity.LEFT);
        } else if (view == bluetoothButton) {
        }
    }

    /**
     * When AlertPlayer.disconnectEnabled is set, it only hides the header and shows
     * DidYouKnowFragment, skipping every later step, including instance, views, timers and BLE
     * start. Otherwise it loads preferences and tones, sets up the views, chooses the first
     * fragment, resets the AlertPlayer flags, builds the delay timer, wires the drawer and starts
     * BLE unless saved state applies.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        GpsStateReceiver.setGpsListener(this);
        if (AlertPlayer.disconnectEnabled) {

            mainHeader = (FrameLayout) findViewById(R.id.fl_main_header);
            mainHeader.setVisibility(View.GONE);

            showFragment(new DidYouKnowFragment());

            return;
        }
        blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
        instance = this;
        prefs = AppController.getPreferences();
        preferencesEditor = prefs.edit();
        AlertPlayer.toneUris = AlertPlayer.loadToneMap(this);
        initViews();

        useSavedState = prefs.getBoolean(PrefKeys.SAVED_STATE, true);

        // When the launching intent carries a true "alert" extra, no body fragment is added here.
        if (!getIntent().getBooleanExtra("alert", false)) {
            showFragment(useSavedState ? new DidYouKnowFragment() : new ProgressFragment());
        }

        // Resets the shared alert flags so that nothing from a previous session remains active.
        AlertPlayer.autoStart = true;
        AlertPlayer.alertRunning = false;
        AlertPlayer.vibrateOnly = false;
        AlertPlayer.delayRunning = false;
        AlertPlayer.alertQueued = false;
        AlertPlayer.alertHandled = false;
        preferencesEditor.putString(PrefKeys.LAUNCH_STATE, String.valueOf(1));
        preferencesEditor.apply();
        preferencesEditor.commit();

        // Low volume shortens the delay to 10000 ms; otherwise it is 300000 ms (5 min), with a log
        // line on each 1000 ms tick.
        long timeOut = AlertPlayer.lowVolume ? 10 * 1000 : 5 * 60 * 1000;
        delayTimer = new CountDownTimer(timeOut, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.e("MainActivity", "----------- onTick 5 minute delay " + millisUntilFinished);
            }

            @Override
            public void onFinish() {
                Log.e("MainActivity", "---------- onFinish 5 minute delay ");
                // On finish, the delay state is stored and the auto-start and delay flags are
                // reset.
                preferencesEditor.putString(PrefKeys.DELAY_STATE, String.valueOf(4));
                preferencesEditor.apply();
                preferencesEditor.commit();
                AlertPlayer.autoStart = true;
                AlertPlayer.delayRunning = false;

                AlertPlayer.delayStarted = false;
            }
        };
        drawerFragment = (DrawerFragment) e().a(R.id.fragment_navigation_drawer);
        drawerFragment.setupDrawerToggle(R.id.fragment_navigation_drawer, drawerLayout);
        TemperatureFragment.setUnitListener(this);

        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionView.setText("App Version - " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (!useSavedState) {
            Log.e("MainActivity", " ------- calling start ble from onCreate() ");
            startBle();
        }

        // The fixed tone name goes into the disconnect list first, then tone keys are added until
        // each list holds 12 entries. Starting from empty lists with 15 keys, for example, the
        // disconnect list gets the fixed name plus 11 keys and the alert list gets 12 keys.
        AlertPlayer.disToneNames.add("Remember your baby");

        for (String key : AlertPlayer.toneUris.keySet()) {
            Log.e("MainActivity", "----------- key = " + key);
            Log.e("MainActivity", "----------- value = " + AlertPlayer.toneUris.get(key));

            System.out.println(key);

            if (AlertPlayer.disToneNames.size() < 12) {
                AlertPlayer.disToneNames.add(key);
            }
            if (AlertPlayer.alertToneNames.size() < 12) {
                AlertPlayer.alertToneNames.add(key);
            }
        }

        drawerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(MainActivity.this, "hello!", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stops the alert and every static timer held by the fragments, then releases the service, the
     * receiver and the scan, and resets the shared connection fields before the superclass call.
     */
    @Override
    public void onDestroy() {
        // Clean up variables
        AlertPlayer.autoStart = true;
        AlertPlayer.stopAlert();
        if (delayTimer != null) {
            delayTimer.cancel();
        }
        if (com.sydadex.elepho.ble.main_controller.shutdown.TemperatureFragment.timeDelayTimer != null) {
            com.sydadex.elepho.ble.main_controller.shutdown.TemperatureFragment.timeDelayTimer.stop();
        }
        if (ShutDownFragment.shutDownTimer != null) {
            ShutDownFragment.shutDownTimer.stop();
        }
        if (com.sydadex.elepho.ble.main_controller.shutdown.TemperatureFragment.tempRefreshTimer != null) {
            com.sydadex.elepho.ble.main_controller.shutdown.TemperatureFragment.tempRefreshTimer.stop();
        }
        if (ShutDownFragment.tempRefreshTimer != null) {
            ShutDownFragment.tempRefreshTimer.stop();
        }


        if (bleService != null) {
            if (isServiceRunning(BluetoothLeService.class)) {
                if (serviceConnection != null) {
                    unbindService(serviceConnection);
                }

                bleService.disconnect();
                bleService.close();
                bleService.stopSelf();
            }
        }
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so
        // bleStarted is checked first.
        if (bleStarted) {
            unregisterReceiver(gattReceiver);
        }
        // The scanHandler check matters because the stop path of scanLeDevice removes callbacks
        // from that handler.
        if (scanning && scanHandler != null) {
            scanLeDevice(false);
        }
        bleService = null;
        bluetoothAdapter = null;
        connected = false;
        scanning = false;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
