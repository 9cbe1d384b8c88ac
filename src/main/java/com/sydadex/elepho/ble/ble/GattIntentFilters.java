/*
 * Builds a fresh filter on each call, with the service's seven actions plus two scan actions that
 * are written only as literals here.
 */
package com.sydadex.elepho.ble.ble;

import android.content.IntentFilter;

/**
 * The broadcasts that MainActivity's receiver handles.
 */
public class GattIntentFilters {

    public static IntentFilter create() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        filter.addAction(BluetoothLeService.ACTION_DATA_RSSI);
        filter.addAction(BluetoothLeService.ACTION_BLUETOOTH_ON);
        filter.addAction(BluetoothLeService.ACTION_BLUETOOTH_OFF);
        // These two must match the senders' strings exactly; a typo quietly stops the receiver
        // from getting them.
        filter.addAction("com.example.bluetooth.le.ACTION_SCAN_ON");
        filter.addAction("com.example.bluetooth.le.ACTION_SCAN_OFF");
        return filter;
    }
}
