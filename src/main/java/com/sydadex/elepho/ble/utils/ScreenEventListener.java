package com.sydadex.elepho.ble.utils;

/**
 * What MainActivity tells the shown screen: link and Bluetooth events, scan start and stop, Back,
 * a changed setting, a temperature reading and an RSSI reading.
 */
public interface ScreenEventListener {
    void gattConnected();

    void gattDisconnected();

    void isBluetoothOn();

    void isBluetoothOff();

    void gattServicesDiscovered();

    void gattDataAvailable();

    void onBackPressed();

    void onSettingChanged();

    void getValue(int value);

    void getRSSIValue(int rssi);
}
