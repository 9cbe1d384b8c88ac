/*
 * Mirrors Activity.onActivityResult: the request code, the result code and the returned intent.
 */
package com.sydadex.elepho.ble.utils;

import android.content.Intent;

public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
