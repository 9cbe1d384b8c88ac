/*
 * Empty Robolectric shadows for TabHost, with no overriding methods, so the framework's own code
 * runs.
 */
package com.sydadex.elepho.ble;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost and TabSpec run under Robolectric, as on a phone, in place of
 * Robolectric's simplified shadows, which keep the tabs out of the TabWidget.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * TabSpec gets its own empty shadow for the same reason.
     */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
