/*
 * Keeps one GATT link to the sensor and turns its callbacks into app-wide broadcasts, which
 * GattIntentFilters lists. A client binds, gets the service through LocalBinder, and must call
 * initialize() before connect(). Reads and notification setup need a live GATT object, and their
 * results come back through gattCallback, which parses readings in broadcastReading. The connected
 * flag, set by that callback, keeps the one-second RSSI loop running on the main-thread handler.
 */
package com.sydadex.elepho.ble.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.sydadex.elepho.ble.base.AppState;

import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT connection to the sensor and broadcasts what it reports.
 */
public class BluetoothLeService extends Service {

    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED =
            "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String ACTION_DATA_RSSI = "com.example.bluetooth.le.ACTION_DATA_RSSI";
    public static final String ACTION_BLUETOOTH_ON = "com.example.bluetooth.le.ACTION_BLUETOOTH_ON";
    public static final String ACTION_BLUETOOTH_OFF = "com.example.bluetooth.le.ACTION_BLUETOOTH_OFF";
    /**
     * Intent extra keys; both values are sent as decimal strings, not as numbers.
     */
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    public static final String BATTERY_DATA = "com.example.bluetooth.le.BATTERY_DATA";

    private final IBinder binder = new LocalBinder();
    /**
     * A main-looper handler, so RSSI reads are posted to the main thread whichever thread
     * delivered the GATT callback that started the loop.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;
    private String deviceAddress;
    private boolean connected;

    /** Reads the remote RSSI once a second while connected. */
    private final Runnable rssiReader = new Runnable() {
        @Override
        public void run() {
            // The loop stops by itself: once connected is false or close() has cleared the GATT
            // object, no next read is posted.
            if (connected && bluetoothGatt != null) {
                bluetoothGatt.readRemoteRssi();
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Other states, such as connecting or disconnecting, are ignored, and status is not
            // checked.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                // Service discovery starts here, and its result comes back in
                // onServicesDiscovered.
                gatt.discoverServices();
                handler.postDelayed(rssiReader, 1000);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                // Drops any pending read, so a later reconnect, which posts again, runs only one
                // loop.
                handler.removeCallbacks(rssiReader);
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends nothing, so listeners get no broadcast at all.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastReading(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastReading(characteristic);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            AppState.getInstance().setRssi(rssi);
            // The extra's key is the action string itself, and it holds the RSSI as an int.
            sendBroadcast(new Intent(ACTION_DATA_RSSI).putExtra(ACTION_DATA_RSSI, rssi));
        }
    };

    /** The first byte is the temperature in °C (signed), the second the battery percent. */
    private void broadcastReading(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (!GattAttributes.NOTIFY_CHARACTERISTIC.equalsIgnoreCase(characteristic.getUuid().toString())
                || value == null || value.length == 0) {
            return;
        }
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        // Kept signed: byte 0x25 gives "37" and byte 0xFB gives "-5".
        intent.putExtra(EXTRA_DATA, String.valueOf(value[0]));
        if (value.length > 1) {
            // Masked to 0..255, so byte 0xC8 gives "200" rather than "-56". A one-byte value sends
            // no battery extra.
            intent.putExtra(BATTERY_DATA, String.valueOf(value[1] & 0xff));
        }
        sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Must run before connect(). It returns false when the device has no Bluetooth adapter, and
     * connect() then always fails.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * True means a connection was requested, not made; the outcome arrives as
     * ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            return false;
        }
        // The same address with a live GATT object reconnects over that object instead of opening
        // a second one. After close(), a new object is made.
        if (address.equals(deviceAddress) && bluetoothGatt != null) {
            return bluetoothGatt.connect();
        }
        // autoConnect false asks for a direct connection now. getRemoteDevice throws
        // IllegalArgumentException on a malformed address.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        deviceAddress = address;
        return true;
    }

    /**
     * Keeps the GATT object, so connect() with the same address can reuse it.
     */
    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    /**
     * Releases the GATT object; the next connect() builds a new one.
     */
    public void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt != null) {
            bluetoothGatt.readCharacteristic(characteristic);
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (bluetoothGatt == null) {
            return;
        }
        // This only lets Android deliver the changes; the descriptor write below asks the sensor
        // to send them. Without that descriptor, nothing more is done.
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }
}
