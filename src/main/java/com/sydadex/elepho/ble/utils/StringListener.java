/*
 * A single-method callback carrying one String; it can be a lambda target.
 */
package com.sydadex.elepho.ble.utils;

public interface StringListener {
    void onString(String value);
}
