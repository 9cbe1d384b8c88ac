// Stand-in for the crash library's event identity.
package com.crashlytics.android.c.a.a;

public class e {
    public String a;
    public String b;
    public long c;

    public e(String a, String b, long c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
