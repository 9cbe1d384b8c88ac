/*
 * Reads and writes two booleans in the preferences it is given; each reads false until it is first
 * set.
 */
package com.sydadex.elepho.ble.base;

import android.content.SharedPreferences;

/**
 * The welcome screen's flags, kept in the app's preferences.
 */
public class AppPreferences {

    private final SharedPreferences prefs;

    public AppPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean isPermissionRationaleShown() {
        return prefs.getBoolean("permission_rationale_shown", false);
    }

    public void setPermissionRationaleShown(boolean shown) {
        // apply() makes the new value readable at once and writes the file to disk in the
        // background.
        prefs.edit().putBoolean("permission_rationale_shown", shown).apply();
    }

    public boolean isTermsAccepted() {
        return prefs.getBoolean("terms_accepted", false);
    }

    public void setTermsAccepted(boolean accepted) {
        prefs.edit().putBoolean("terms_accepted", accepted).apply();
    }
}
