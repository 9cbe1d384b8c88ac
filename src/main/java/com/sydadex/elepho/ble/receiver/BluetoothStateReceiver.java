/*
 * Maps the adapter's state-change extra to ACTION_BLUETOOTH_ON or ACTION_BLUETOOTH_OFF, sent as
 * new broadcasts from the given context.
 */
package com.sydadex.elepho.ble.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sydadex.elepho.ble.ble.BluetoothLeService;

/**
 * Turns the adapter's state changes into the app's Bluetooth on and off broadcasts.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as ERROR, and the turning-on and turning-off states fall through
        // as well, so none of these sends anything.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON) {
            context.sendBroadcast(new Intent(BluetoothLeService.ACTION_BLUETOOTH_ON));
        } else if (state == BluetoothAdapter.STATE_OFF) {
            context.sendBroadcast(new Intent(BluetoothLeService.ACTION_BLUETOOTH_OFF));
        }
    }
}
