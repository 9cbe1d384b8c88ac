/*
 * Serves as a runnable demo and as a test fixture. main passes sample(), a log file and one key to
 * z, writing into a byte stream, and print dumps the bytes as an indented tree. MSG decides which
 * length-delimited fields are descended into; any other is read as a UTF-8 string.
 * CrashEventEncoderTest reuses both MSG and sample().
 */
package com.crashlytics.android.c;

import com.crashlytics.android.c.a.a.a_2;
import com.crashlytics.android.c.a.a.d;
import com.crashlytics.android.c.a.a.f;
import com.google.protobuf.CodedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

/** Writes a native crash event with z, then reads its fields back with CodedInputStream. */
public class CrashEventExample {
    // Length-delimited fields that are messages, by path of field numbers; the rest are strings.
    static final Map<String, String> MSG = Map.of("10", "event", "10.3", "payload", "10.3.1", "header",
            "10.3.1.1", "thread", "10.3.1.1.3", "frame", "10.3.1.3", "identity", "10.3.1.4", "binary image",
            "10.3.2", "key/value", "10.5", "device state", "10.6", "log");

    public static void main(String[] args) throws IOException {
        File log = File.createTempFile("crash", ".log");
        Files.writeString(log.toPath(), "last log line");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        e out = e.a(bytes);
        z.a(sample(), new u(log), Map.of("build", "debug"), out);
        out.a();
        // Prints whether the log file still exists; the encoder test expects it to be removed.
        System.out.println(bytes.size() + " bytes written; log file left behind: " + log.exists());
        print(CodedInputStream.newInstance(bytes.toByteArray()), "", "");
    }

    // An event with two threads, a binary image, a custom key and a device state.
    static d sample() {
        // Builds new objects on each call, so a caller may overwrite fields such as e without
        // affecting other calls.
        d event = new d();
        event.a = 1700000000L;
        event.b = new com.crashlytics.android.c.a.a.e("session-1", "1.0", 42L);
        // Thread "main" has two frames and thread "worker" has one.
        event.c = new f[] {thread("main", 4, frame(0x7f001000L, "crash_here", "libnative.so", 16, 4),
                frame(0x7f002000L, "caller", "libnative.so", 64, 0)), thread("worker", 0, frame(0x7f003000L, "wait", "libc.so", 8, 0))};
        a_2 image = new a_2();
        image.a = 0x7f000000L;
        image.b = 0x10000L;
        image.c = "/data/app/lib/libnative.so";
        image.d = "build-id-abc";
        event.d = new a_2[] {image};
        event.e = new com.crashlytics.android.c.a.a.b[] {new com.crashlytics.android.c.a.a.b("user", "tester")};
        com.crashlytics.android.c.a.a.c state = new com.crashlytics.android.c.a.a.c();
        state.a = 1;
        state.b = 3000;
        state.c = 64000;
        state.d = 1200;
        state.e = 16000;
        state.f = 85;
        state.g = -2;
        state.h = true;
        event.f = state;
        return event;
    }

    /**
     * The varargs frames become the thread's array exactly as passed, with no copy.
     */
    static f thread(String name, int importance, f.a_2... frames) {
        f t = new f();
        t.a = name;
        t.b = importance;
        t.c = frames;
        return t;
    }

    static f.a_2 frame(long address, String symbol, String file, long offset, int importance) {
        f.a_2 fr = new f.a_2();
        fr.a = address;
        fr.b = symbol;
        fr.c = file;
        fr.d = offset;
        fr.e = importance;
        return fr;
    }

    // Walks the tags; descends into messages, prints the other fields as "number = value".
    static void print(CodedInputStream in, String path, String indent) throws IOException {
        // isAtEnd also stops at a limit set by pushLimit, which ends the loop at the close of a
        // nested message.
        while (!in.isAtEnd()) {
            int tag = in.readTag();
            int n = tag >>> 3;
            String p = path + n;
            if ((tag & 7) == 0) {
                long v = in.readRawVarint64();
                // Only path 10.5.2 is zigzag-decoded as signed: a raw 3 prints as -2 and a raw 4
                // as 2. Other varints print raw.
                System.out.println(indent + n + " = " + (p.equals("10.5.2") ? CodedInputStream.decodeZigZag32((int) v) : v));
            } else if ((tag & 7) == 5) {
                // Wire type 5 is four little-endian bytes, shown here as a float.
                System.out.println(indent + n + " = " + Float.intBitsToFloat(in.readRawLittleEndian32()));
            } else if (MSG.containsKey(p)) {
                System.out.println(indent + MSG.get(p) + " (" + n + ")");
                // pushLimit returns the outer limit, which popLimit restores so the following
                // sibling fields can be read.
                int old = in.pushLimit(in.readRawVarint32());
                print(in, p + ".", indent + "  ");
                in.popLimit(old);
            } else {
                // Throws InvalidProtocolBufferException if the bytes are not valid UTF-8.
                System.out.println(indent + n + " = \"" + in.readStringRequireUtf8() + "\"");
            }
        }
    }
}
