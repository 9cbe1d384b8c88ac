/*
 * One shared holder for the latest sensor values, each 0 until first set; BluetoothLeService
 * writes rssi on every remote RSSI read.
 */
package com.sydadex.elepho.ble.base;

/**
 * The last values the sensor reported.
 */
public class AppState {

    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static final AppState instance = new AppState();

    private int lastTemp;
    private int batteryLevel;
    private int rssi;

    public static AppState getInstance() {
        return instance;
    }

    public void setTemperature(int temp) {
        lastTemp = temp;
    }

    public int getLastTemp() {
        return lastTemp;
    }

    public void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getRssi() {
        return rssi;
    }
}
