/*
 * A callback that GpsStateReceiver invokes when GPS goes from enabled to disabled.
 */
package com.sydadex.elepho.ble.utils;

public interface GpsTurnOffListener {
    void gpsTurnOff();
}
