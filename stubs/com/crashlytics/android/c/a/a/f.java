// Stand-in for the crash library's thread of a native crash event.
package com.crashlytics.android.c.a.a;

public class f {
    public String a;
    public int b;
    public a_2[] c;

    // A stack frame.
    public static class a_2 {
        public long a;
        public String b;
        public String c;
        public long d;
        public int e;
    }
}
