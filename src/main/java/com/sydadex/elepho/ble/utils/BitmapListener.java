/*
 * A single-method callback that hands over a Bitmap; it can be a lambda.
 */
package com.sydadex.elepho.ble.utils;

import android.graphics.Bitmap;

public interface BitmapListener {
    void onBitmap(Bitmap bitmap);
}
