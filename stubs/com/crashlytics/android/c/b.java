// Stand-in for the crash library's immutable byte string, wrapping protobuf-java's ByteString.
package com.crashlytics.android.c;

import com.google.protobuf.ByteString;

public final class b {
    final ByteString a;

    private b(ByteString bytes) {
        this.a = bytes;
    }

    public static b a(String text) {
        return new b(ByteString.copyFromUtf8(text));
    }
}
