/*
 * Every method is abstract with no default, so each screen must implement all ten, and adding one
 * breaks every implementer.
 */
package com.sydadex.elepho.ble.utils;

/**
 * What MainActivity tells the shown screen: link and Bluetooth events, scan start and stop, Back,
 * a changed setting, a temperature reading and an RSSI reading.
 */
public interface ScreenEventListener {
    void gattConnected();

    void gattDisconnected();

    void bluetoothOn();

    void bluetoothOff();

    void scanOn();

    void scanOff();

    void onBackPressed();

    void onSettingChanged();

    void temperatureReceived(int temp);

    void rssiReceived(int rssi);
}
