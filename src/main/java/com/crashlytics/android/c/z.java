package com.crashlytics.android.c;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds a tree of fields from a native crash event and writes it to the output. Every field's
 * size is computed before its bytes are written, so each size method must match its write method
 * exactly.
 */
class z {
    /**
     * Shared empty arrays stand in for null input arrays, so the builder loops run zero times.
     */
    private static final j[] b_3 = new j[0];
    private static final m[] c_3 = new m[0];
    private static final g[] d = new g[0];
    private static final b[] e_3 = new b[0];
    private static final c[] f = new c[0];
    /**
     * Fallback identity, used only when the event carries none.
     */
    private static final com.crashlytics.android.c.a.a.e a_4 = new com.crashlytics.android.c.a.a.e("", "", 0L);

    // Length-delimited message: tag, body size, own data, then the nested children.
    private static abstract class j {
        private final j[] b_3;
        private final int a;

        public j(int tag, j... children) {
            this.a = tag;
            this.b_3 = children == null ? z.b_3 : children;
        }

        /**
         * Size of this field's own data, excluding children. Any subclass that overrides a(out)
         * must override this to match, or the length prefix written in b(out) will disagree with
         * the bytes that follow.
         */
        public int a() {
            return 0;
        }

        public void a(com.crashlytics.android.c.e out) throws IOException {
        }

        /**
         * Full encoded size: the tag key, the varint of the body size, then the body itself.
         */
        public int b() {
            int bodySize = c();
            return (com.crashlytics.android.c.e.l(bodySize) + com.crashlytics.android.c.e.j(this.a)) + bodySize;
        }

        /**
         * Write order is tag, body size, own data, then children in constructor order. The size
         * from c() must equal the bytes written by a(out) plus those written by the children.
         */
        public void b(com.crashlytics.android.c.e out) throws IOException {
            out.g(this.a, 2);
            out.k(c());
            a(out);
            for (j child : this.b_3) {
                child.b(out);
            }
        }

        /**
         * Body size is own data plus each child's full size, including that child's tag and length
         * prefix.
         */
        public int c() {
            int dataSize = a();
            for (j child : this.b_3) {
                dataSize += child.b();
            }
            return dataSize;
        }
    }

    // Writes its fields one after another, without a tag of its own.
    private static final class k extends j {
        private final j[] a;

        public k(j... fields) {
            // Fields are kept in their own array, so the parent's child list stays empty.
            super(0, new j[0]);
            this.a = fields;
        }

        /**
         * Plain sum of the fields' sizes, with no tag or prefix of its own, matching b(out) below.
         */
        @Override
        public int b() {
            int i = 0;
            for (j field : this.a) {
                i += field.b();
            }
            return i;
        }

        @Override
        public void b(com.crashlytics.android.c.e out) throws IOException {
            for (j field : this.a) {
                field.b(out);
            }
        }
    }

    /**
     * Placeholder for an absent field. It counts zero bytes and writes nothing, so leaving it out
     * changes neither the parent's size nor its output.
     */
    private static final class i extends j {
        @Override
        public int b() {
            return 0;
        }

        @Override
        public void b(com.crashlytics.android.c.e out) {
        }

        public i() {
            super(0, new j[0]);
        }
    }

    private static final class d extends j {
        private final long f;
        private final boolean c;
        private final int b;
        private final int d;
        private final float a;
        private final long e_3;

        public d(float batteryLevel, int batteryVelocity, boolean proximityOn, int orientation, long usedRamBytes, long diskUsedBytes) {
            super(5, new j[0]);
            this.a = batteryLevel;
            this.b = batteryVelocity;
            this.c = proximityOn;
            this.d = orientation;
            this.e_3 = usedRamBytes;
            this.f = diskUsedBytes;
        }

        /**
         * Each size term must use the encoder that pairs with the matching write below. Field 2 is
         * sized with e.f and written with out.c, unlike the other int field.
         */
        @Override
        public final int a() {
            return (((((0 + com.crashlytics.android.c.e.b(1, this.a)) + com.crashlytics.android.c.e.f(2, this.b)) + com.crashlytics.android.c.e.b(3, this.c)) + com.crashlytics.android.c.e.d(4, this.d)) + com.crashlytics.android.c.e.b(5, this.e_3)) + com.crashlytics.android.c.e.b(6, this.f);
        }

        @Override
        public final void a(com.crashlytics.android.c.e out) throws IOException {
            out.a(1, this.a);
            out.c(2, this.b);
            out.a(3, this.c);
            out.a(4, this.d);
            out.a(5, this.e_3);
            out.a(6, this.f);
        }
    }

    private static final class h extends j {
        com.crashlytics.android.c.b a;

        public h(com.crashlytics.android.c.b log) {
            super(6, new j[0]);
            this.a = log;
        }

        @Override
        public final int a() {
            return com.crashlytics.android.c.e.b(1, this.a);
        }

        @Override
        public final void a(com.crashlytics.android.c.e out) throws IOException {
            out.a(1, this.a);
        }
    }

    private static final class e extends j {
        private final long a;
        private final String b_4;

        public e(long timestamp, String type, j... children) {
            super(10, children);
            this.a = timestamp;
            this.b_4 = type;
        }

        @Override
        public final int a() {
            return com.crashlytics.android.c.e.b(1, this.a) + com.crashlytics.android.c.e.b(2, com.crashlytics.android.c.b.a(this.b_4));
        }

        @Override
        public final void a(com.crashlytics.android.c.e out) throws IOException {
            out.a(1, this.a);
            out.a(2, com.crashlytics.android.c.b.a(this.b_4));
        }
    }

    private static final class a_2 extends j {
        public a_2(f headerField, k keyValueList) {
            super(3, headerField, keyValueList);
        }
    }

    private static final class f extends j {
        public f(l identityField, k threadList, k binaryImageList) {
            // Children are written as threads, identity, binary images, which is not the parameter
            // order.
            super(1, threadList, identityField, binaryImageList);
        }
    }

    private static final class m extends j {
        private final int b_4;
        private final String a;

        public m(com.crashlytics.android.c.a.a.f thread, k frameList) {
            super(1, frameList);
            this.a = thread.a;
            this.b_4 = thread.b;
        }

        /**
         * A null or empty name is omitted from both the size and the output, so these two methods
         * stay in step.
         */
        private boolean d() {
            return this.a != null && this.a.length() > 0;
        }

        @Override
        public final int a() {
            int nameSize = d() ? com.crashlytics.android.c.e.b(1, com.crashlytics.android.c.b.a(this.a)) : 0;
            return nameSize + com.crashlytics.android.c.e.d(2, this.b_4);
        }

        @Override
        public final void a(com.crashlytics.android.c.e out) throws IOException {
            if (d()) {
                out.a(1, com.crashlytics.android.c.b.a(this.a));
            }
            out.a(2, this.b_4);
        }
    }

    private static final class g extends j {
        private final long d;
        private final long a;
        private final String c;
        private final int e_3;
        private final String b_4;

        public g(com.crashlytics.android.c.a.a.f.a_2 frame) {
            super(3, new j[0]);
            this.a = frame.a;
            this.b_4 = frame.b;
            this.c = frame.c;
            this.d = frame.d;
            this.e_3 = frame.e;
        }

        @Override
        public final int a() {
            return (((((com.crashlytics.android.c.e.b(1, this.a) + com.crashlytics.android.c.e.b(2, com.crashlytics.android.c.b.a(this.b_4))) + com.crashlytics.android.c.e.b(3, com.crashlytics.android.c.b.a(this.c))) + com.crashlytics.android.c.e.b(4, this.d)) + com.crashlytics.android.c.e.d(5, this.e_3)) + 0) + 0;
        }

        @Override
        public final void a(com.crashlytics.android.c.e out) throws IOException {
            out.a(1, this.a);
            out.a(2, com.crashlytics.android.c.b.a(this.b_4));
            out.a(3, com.crashlytics.android.c.b.a(this.c));
            out.a(4, this.d);
            out.a(5, this.e_3);
        }
    }

    private static final class l extends j {
        private final String a;
        private final long c;
        private final String b_4;

        public l(com.crashlytics.android.c.a.a.e identity) {
            super(3, new j[0]);
            this.a = identity.a;
            this.b_4 = identity.b;
            this.c = identity.c;
        }

        @Override
        public final int a() {
            return (com.crashlytics.android.c.e.b(1, com.crashlytics.android.c.b.a(this.a)) + com.crashlytics.android.c.e.b(2, com.crashlytics.android.c.b.a(this.b_4))) + com.crashlytics.android.c.e.b(3, this.c);
        }

        @Override
        public final void a(com.crashlytics.android.c.e out) throws IOException {
            out.a(1, com.crashlytics.android.c.b.a(this.a));
            out.a(2, com.crashlytics.android.c.b.a(this.b_4));
            out.a(3, this.c);
        }
    }

    private static final class b extends j {
        private final long a;
        private final String d;
        private final long b_4;
        private final String c;

        public b(com.crashlytics.android.c.a.a.a_2 image) {
            super(4, new j[0]);
            this.a = image.a;
            this.b_4 = image.b;
            this.c = image.c;
            this.d = image.d;
        }

        @Override
        public final int a() {
            return ((com.crashlytics.android.c.e.b(1, this.a) + com.crashlytics.android.c.e.b(2, this.b_4)) + com.crashlytics.android.c.e.b(3, com.crashlytics.android.c.b.a(this.c))) + com.crashlytics.android.c.e.b(4, com.crashlytics.android.c.b.a(this.d));
        }

        @Override
        public final void a(com.crashlytics.android.c.e out) throws IOException {
            out.a(1, this.a);
            out.a(2, this.b_4);
            out.a(3, com.crashlytics.android.c.b.a(this.c));
            out.a(4, com.crashlytics.android.c.b.a(this.d));
        }
    }

    private static final class c extends j {
        private final String a;
        private final String b_4;

        public c(com.crashlytics.android.c.a.a.b keyValue) {
            super(2, new j[0]);
            this.a = keyValue.a;
            this.b_4 = keyValue.b;
        }

        @Override
        public final int a() {
            // A null value is sized and written as the empty string. Both methods apply the same
            // substitution; the key gets none.
            String value = this.b_4 == null ? "" : this.b_4;
            return com.crashlytics.android.c.e.b(1, com.crashlytics.android.c.b.a(this.a)) + com.crashlytics.android.c.e.b(2, com.crashlytics.android.c.b.a(value));
        }

        @Override
        public final void a(com.crashlytics.android.c.e out) throws IOException {
            String value;
            if (this.b_4 == null) {
                value = "";
            } else {
                value = this.b_4;
            }
            out.a(1, com.crashlytics.android.c.b.a(this.a));
            out.a(2, com.crashlytics.android.c.b.a(value));
        }
    }

    /**
     * Builds the whole event tree, then writes it in a single pass.
     */
    public static void a(com.crashlytics.android.c.a.a.d event, u logStore, Map<String, String> map, com.crashlytics.android.c.e out) throws IOException {
        a(event, logStore, map).b(out);
    }

    private static e a(com.crashlytics.android.c.a.a.d event, u logStore, Map<String, String> map) {
        com.crashlytics.android.c.a.a.e identity;
        if (event.b != null) {
            identity = event.b;
        } else {
            identity = a_4;
        }
        l identityField = new l(identity);
        k threadList = a(event.c);
        k binaryImageList = a(event.d);
        f headerField = new f(identityField, threadList, binaryImageList);
        com.crashlytics.android.c.a.a.b[] mergedKeyValues = a(event.e, map);
        k keyValueList = a(mergedKeyValues);
        a_2 eventPayloadField = new a_2(headerField, keyValueList);
        j signalField = a(event.f);
        // The log is read before b() is called on the store, and b() runs whether or not a log was
        // found.
        com.crashlytics.android.c.b log = logStore.a();
        if (log == null) {
            a.a.a.a.c.h().a("CrashlyticsCore", "No log data to include with this event.");
        }
        logStore.b();
        j logField = log != null ? new h(log) : new i();
        // Child order is payload, device state, log. Absent parts are placeholders that add no
        // bytes.
        return new e(event.a, "ndk-crash", eventPayloadField, signalField, logField);
    }

    // Event key/values override the given map; the result is sorted by key.
    private static com.crashlytics.android.c.a.a.b[] a(com.crashlytics.android.c.a.a.b[] keyValues, Map<String, String> map) {
        // The TreeMap copy leaves the caller's map untouched and orders entries by key. A null
        // map, or a null key in either source, throws NullPointerException. For map {a=1, b=2} and
        // event {b=9, c=3}, the result is [a=1, b=9, c=3], because event values win.
        Map<String, String> treeMap = new TreeMap<>(map);
        if (keyValues != null) {
            for (com.crashlytics.android.c.a.a.b keyValue : keyValues) {
                treeMap.put(keyValue.a, keyValue.b);
            }
        }
        Map.Entry[] entries = (Map.Entry[]) treeMap.entrySet().toArray(new Map.Entry[treeMap.size()]);
        com.crashlytics.android.c.a.a.b[] merged = new com.crashlytics.android.c.a.a.b[entries.length];
        for (int i = 0; i < merged.length; i++) {
            merged[i] = new com.crashlytics.android.c.a.a.b((String) entries[i].getKey(), (String) entries[i].getValue());
        }
        return merged;
    }

    /**
     * A null array gives an empty list. Every element of a non-null array must itself be non-null.
     */
    private static k a(com.crashlytics.android.c.a.a.f[] threads) {
        m[] threadFieldArr;
        if (threads != null) {
            threadFieldArr = new m[threads.length];
        } else {
            threadFieldArr = c_3;
        }
        for (int i = 0; i < threadFieldArr.length; i++) {
            com.crashlytics.android.c.a.a.f thread = threads[i];
            threadFieldArr[i] = new m(thread, a(thread.c));
        }
        return new k(threadFieldArr);
    }

    private static k a(com.crashlytics.android.c.a.a.f.a_2[] frames) {
        g[] frameFieldArr;
        if (frames != null) {
            frameFieldArr = new g[frames.length];
        } else {
            frameFieldArr = d;
        }
        for (int i = 0; i < frameFieldArr.length; i++) {
            frameFieldArr[i] = new g(frames[i]);
        }
        return new k(frameFieldArr);
    }

    private static k a(com.crashlytics.android.c.a.a.b[] keyValues) {
        c[] keyValueFieldArr;
        if (keyValues != null) {
            keyValueFieldArr = new c[keyValues.length];
        } else {
            keyValueFieldArr = f;
        }
        for (int i = 0; i < keyValueFieldArr.length; i++) {
            keyValueFieldArr[i] = new c(keyValues[i]);
        }
        return new k(keyValueFieldArr);
    }

    private static k a(com.crashlytics.android.c.a.a.a_2[] images) {
        b[] binaryImageFieldArr;
        if (images != null) {
            binaryImageFieldArr = new b[images.length];
        } else {
            binaryImageFieldArr = e_3;
        }
        for (int i = 0; i < binaryImageFieldArr.length; i++) {
            binaryImageFieldArr[i] = new b(images[i]);
        }
        return new k(binaryImageFieldArr);
    }

    /**
     * Without state, the device field becomes a placeholder.
     */
    private static j a(com.crashlytics.android.c.a.a.c state) {
        if (state == null) {
            return new i();
        }
        // f is scaled down by 100, so 85 becomes 0.85. Used RAM is b - d, so 3000 - 1200 = 1800;
        // disk is c - e in the same way.
        return new d(((float) state.f) / 100.0f, state.g, state.h, state.a, state.b - state.d, state.c - state.e);
    }
}
