// Stand-in for the crash library's custom key/value of a native crash event.
package com.crashlytics.android.c.a.a;

public class b {
    public String a;
    public String b;

    public b(String a, String b) {
        this.a = a;
        this.b = b;
    }
}
