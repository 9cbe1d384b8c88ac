/*
 * Encodes the sample event with its key list swapped, a log file holding "hi" and a key map, then
 * walks the bytes as protobuf. walk records each non-message field as path=text in s, and the
 * assertions check those entries.
 */
package com.crashlytics.android.c;

import static org.junit.Assert.*;

import com.google.protobuf.CodedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.junit.Test;

public class CrashEventEncoderTest {
    private final List<String> s = new ArrayList<>();

    @Test
    public void prefixesMatchKeysMergeAndLogIsCleared() throws Exception {
        com.crashlytics.android.c.a.a.d ev = CrashEventExample.sample();
        // Keys are given out of order, and "b" also appears in the map below with another value.
        ev.e = new com.crashlytics.android.c.a.a.b[] {new com.crashlytics.android.c.a.a.b("c", "3"), new com.crashlytics.android.c.a.a.b("b", "9")};
        File log = File.createTempFile("crash", ".log");
        Files.writeString(log.toPath(), "hi");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        e out = e.a(bytes);
        z.a(ev, new u(log), Map.of("b", "2", "a", "1"), out);
        out.a();
        byte[] b = bytes.toByteArray();
        // The top-level walk must account for every byte, with nothing short and nothing left
        // over.
        assertEquals(b.length, walk(CodedInputStream.newInstance(b), "", b.length));
        // The log file is expected to be gone after writing.
        assertFalse(log.exists());
        assertTrue(s.contains("10.6.1=hi"));
        List<String> kv = new ArrayList<>();
        for (String x : s) if (x.startsWith("10.3.2.")) kv.add(x.substring(7));
        assertEquals(Arrays.asList("1=a", "2=1", "1=b", "2=9", "1=c", "2=3"), kv);
    }

    // Reads fields until len bytes are used; each message's prefix must equal its children's bytes.
    private int walk(CodedInputStream in, String path, int len) throws Exception {
        int start = in.getTotalBytesRead();
        while (in.getTotalBytesRead() - start < len) {
            int tag = in.readTag();
            // tag >>> 3 is the field number: tag 82 gives field 10, with wire type 82 & 7 = 2.
            String p = path + (tag >>> 3);
            if ((tag & 7) == 0) in.readRawVarint64();
            else if ((tag & 7) == 5) in.readRawLittleEndian32();
            else {
                int n = in.readRawVarint32();
                if (CrashEventExample.MSG.containsKey(p)) assertEquals(p, n, walk(in, p + ".", n));
                else s.add(p + "=" + new String(in.readRawBytes(n), "UTF-8"));
            }
        }
        return in.getTotalBytesRead() - start;
    }
}
