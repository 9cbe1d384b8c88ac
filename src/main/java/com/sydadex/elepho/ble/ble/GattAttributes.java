/*
 * UUID strings for the sensor, and a lookup from a UUID to a display name that falls back to the
 * caller's default.
 */
package com.sydadex.elepho.ble.ble;

import java.util.HashMap;

/**
 * The e-Clip sensor's GATT service and characteristics.
 */
public class GattAttributes {

    public static final String SENSOR_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    /** Carries the readings: temperature in °C (signed byte), then battery percent. */
    public static final String NOTIFY_CHARACTERISTIC = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String AUX_CHARACTERISTIC = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Keys are the lowercase strings above and matching is exact, so an uppercase UUID, or
     * CLIENT_CHARACTERISTIC_CONFIG, returns defaultName.
     */
    private static final HashMap<String, String> names = new HashMap<>();

    static {
        names.put(SENSOR_SERVICE, "e-Clip Sensor");
        names.put(NOTIFY_CHARACTERISTIC, "Readings");
        names.put(AUX_CHARACTERISTIC, "Auxiliary");
    }

    public static String lookup(String uuid, String defaultName) {
        String name = names.get(uuid);
        // A null uuid also gives defaultName, since HashMap.get accepts null.
        return name == null ? defaultName : name;
    }
}
