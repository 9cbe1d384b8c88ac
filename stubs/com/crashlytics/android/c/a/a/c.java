// Stand-in for the crash library's device state of a native crash event.
package com.crashlytics.android.c.a.a;

public class c {
    public int a;
    public long b;
    public long c;
    public long d;
    public long e;
    public int f;
    public int g;
    public boolean h;
}
