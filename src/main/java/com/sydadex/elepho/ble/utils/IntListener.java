/*
 * A single-method callback carrying one int; it can be a lambda target.
 */
package com.sydadex.elepho.ble.utils;

public interface IntListener {
    void onValue(int value);
}
