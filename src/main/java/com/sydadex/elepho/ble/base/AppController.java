/*
 * Starts activity counting at launch and hands out the shared preferences file and a wrapper over
 * it. onCreate must have run before either static getter is called, because both go through
 * instance.
 */
package com.sydadex.elepho.ble.base;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.sydadex.elepho.ble.utils.AppUtils;

/**
 * The application class. It has AppUtils count the started activities. Its preferences file
 * "sydadex" is the one every screen reads and writes.
 */
public class AppController extends Application {

    private static AppController instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppUtils.track(this);
    }

    public static SharedPreferences getPreferences() {
        return instance.getSharedPreferences("sydadex", Context.MODE_PRIVATE);
    }

    public static AppPreferences getAppPreferences() {
        // A new wrapper is built on each call, but every wrapper reads and writes the same file.
        return new AppPreferences(getPreferences());
    }
}
