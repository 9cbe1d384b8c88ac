// Stand-in for the crash library's native crash event.
package com.crashlytics.android.c.a.a;

public class d {
    public long a;
    public e b;
    public f[] c;
    public a_2[] d;
    public b[] e;
    public c f;
}
