/*
 * String constants only. Code that reads or writes the preferences must use these exact keys, and
 * renaming a key loses any value already stored under the old one.
 */
package com.sydadex.elepho.ble.base;

/**
 * Preference keys, and the values that some of them take.
 */
public class PrefKeys {

    public static final String ALERT_TONE_INDEX = "alert_tone_index";
    public static final String DISCONNECT_TONE_INDEX = "disconnect_tone_index";
    /** "1".."4": 30 s, 1, 2 or 3 minutes before a lost link is told again. */
    public static final String TIME_DELAY = "time_delay";
    /** "1".."4": 30 s, 1, 2 or 3 minutes of snooze after a temperature alarm. */
    public static final String TEMP_DELAY = "temp_delay";
    /**
     * Holds either TEMP_TYPE_FAR or CELSIUS.
     */
    public static final String TEMP_TYPE = "temp_type";
    public static final String TEMP_TYPE_FAR = "fahrenheit";
    public static final String CELSIUS = "celsius";
    /** True while the "did you know" screen is to be shown at start. */
    public static final String SAVED_STATE = "saved_state";
    /**
     * The same key string as TEMP_TYPE, so writing through either name changes the one entry.
     */
    public static final String UNIT_REFRESH = TEMP_TYPE;
    public static final String UNIT_KEEP = "unit_keep";
    public static final String HOT_TEMP_INDEX = "hot_temp_index";
    public static final String COLD_TEMP_INDEX = "cold_temp_index";
    public static final String ALERT_LOOP = "alert_loop";
    public static final String LAUNCH_STATE = "launch_state";
    public static final String DELAY_STATE = "delay_state";
}
