/*
 * Rechecks the GPS provider on every broadcast and keeps the result in a static flag, with one
 * static listener shared by all receivers.
 */
package com.sydadex.elepho.ble.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.sydadex.elepho.ble.utils.GpsTurnOffListener;

/**
 * Keeps gpsEnabled current and tells the listener when GPS goes from on to off.
 */
public class GpsStateReceiver extends BroadcastReceiver {

    /**
     * Starts false, so the first broadcast never notifies even if GPS is off. A change from off to
     * on is recorded but never notified.
     */
    public static boolean gpsEnabled;
    private static GpsTurnOffListener gpsListener;

    public static void setGpsListener(GpsTurnOffListener listener) {
        gpsListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean wasEnabled = gpsEnabled;
        gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (wasEnabled && !gpsEnabled && gpsListener != null) {
            gpsListener.gpsTurnOff();
        }
    }
}
