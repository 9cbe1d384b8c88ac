// Stand-in for the crash library's binary image of a native crash event.
package com.crashlytics.android.c.a.a;

public class a_2 {
    public long a;
    public long b;
    public String c;
    public String d;
}
