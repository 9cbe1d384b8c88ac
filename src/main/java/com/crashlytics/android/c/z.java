/*
 * Turns a native crash event into a tree of tagged, length-prefixed records and writes the tree to
 * an output of class e in one pass. The entry point a builds the tree through buildEvent and the
 * smaller builders, then calls writeTo on the root. writeTo writes each node's header and its own
 * data, then recurses into its children. Each node reports its size before any byte is written,
 * because a parent writes its body length ahead of the body. So each getDataSize must agree with
 * its writeData. Absent parts of the event become empty lists or EmptyField nodes that add no
 * bytes.
 */
package com.crashlytics.android.c;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

class z {
    /**
     * Shared zero-length arrays stand in for null input arrays, so the builders can loop over a
     * length of zero instead of checking for null inside each loop.
     */
    private static final MessageField[] EMPTY_FIELDS = new MessageField[0];
    private static final ThreadField[] EMPTY_THREADS = new ThreadField[0];
    private static final FrameField[] EMPTY_FRAMES = new FrameField[0];
    private static final BinaryImageField[] EMPTY_BINARY_IMAGES = new BinaryImageField[0];
    private static final KeyValueField[] EMPTY_KEY_VALUES = new KeyValueField[0];
    /**
     * Used by buildEvent when the event carries no identity, so the header still holds an identity
     * record made of two empty strings and zero.
     */
    private static final com.crashlytics.android.c.a.a.e FALLBACK_IDENTITY = new com.crashlytics.android.c.a.a.e("", "", 0L);

    // Length-delimited message: tag, body size, own data, then the nested children.
    private static abstract class MessageField {
        /**
         * Written after the node's own data, in the order the constructor received them; a null
         * array becomes EMPTY_FIELDS, so loops never see null.
         */
        private final MessageField[] children;
        private final int tag;

        public MessageField(int tag, MessageField... children) {
            this.tag = tag;
            this.children = children == null ? EMPTY_FIELDS : children;
        }

        /**
         * Size of this field's own data, excluding children. Any subclass that overrides
         * writeData(out) must override this to match, or the length prefix written in writeTo(out)
         * will disagree with the bytes that follow.
         */
        public int getDataSize() {
            return 0;
        }

        public void writeData(com.crashlytics.android.c.e out) throws IOException {
        }

        /**
         * Size of the whole record as its parent counts it: the result of e.l for the body size
         * plus the result of e.j for the tag, added to the body size itself. For example, a body
         * of 10 bytes gives e.l(10) + e.j(tag) + 10.
         */
        public int getSerializedSize() {
            int bodySize = getBodySize();
            return (e.l(bodySize) + e.j(this.tag)) + bodySize;
        }

        /**
         * Write order is tag, body size, own data, then children in constructor order. The size
         * from getBodySize() must equal the bytes written by writeData(out) plus those written by
         * the children.
         */
        public void writeTo(com.crashlytics.android.c.e out) throws IOException {
            out.g(this.tag, 2);
            out.k(getBodySize());
            writeData(out);
            for (MessageField child : this.children) {
                child.writeTo(out);
            }
        }

        /**
         * Recomputed on every call rather than cached, so a nested record walks its whole subtree
         * each time a parent asks; both writeTo and getSerializedSize rely on it giving the same
         * value each time.
         */
        public int getBodySize() {
            int dataSize = getDataSize();
            for (MessageField child : this.children) {
                dataSize += child.getSerializedSize();
            }
            return dataSize;
        }
    }

    // Writes its fields one after another, without a tag of its own.
    private static final class FieldList extends MessageField {
        /**
         * The real content; the inherited children array stays empty and the inherited tag 0 is
         * never written, because both the size method and the write method are overridden.
         */
        private final MessageField[] fields;

        public FieldList(MessageField... fields) {
            super(0, new MessageField[0]);
            this.fields = fields;
        }

        /**
         * Plain sum of the fields' sizes, with no tag or prefix of its own, matching writeTo(out)
         * below.
         */
        @Override
        public int getSerializedSize() {
            int i = 0;
            for (MessageField field : this.fields) {
                i += field.getSerializedSize();
            }
            return i;
        }

        @Override
        public void writeTo(com.crashlytics.android.c.e out) throws IOException {
            for (MessageField field : this.fields) {
                field.writeTo(out);
            }
        }
    }

    /**
     * Placeholder for an absent part: both overrides make it contribute zero bytes, so it leaves a
     * parent's length prefix unchanged.
     */
    private static final class EmptyField extends MessageField {
        @Override
        public int getSerializedSize() {
            return 0;
        }

        @Override
        public void writeTo(com.crashlytics.android.c.e out) {
        }

        public EmptyField() {
            super(0, new MessageField[0]);
        }
    }

    /**
     * Tag 5 record with six scalar fields numbered 1 to 6; buildDeviceState passes in derived
     * values, not the raw state.
     */
    private static final class DeviceStateField extends MessageField {
        private final long diskUsedBytes;
        private final boolean proximityOn;
        private final int batteryVelocity;
        private final int orientation;
        private final float batteryLevel;
        private final long usedRamBytes;

        public DeviceStateField(float batteryLevel, int batteryVelocity, boolean proximityOn, int orientation, long usedRamBytes, long diskUsedBytes) {
            super(5, new MessageField[0]);
            this.batteryLevel = batteryLevel;
            this.batteryVelocity = batteryVelocity;
            this.proximityOn = proximityOn;
            this.orientation = orientation;
            this.usedRamBytes = usedRamBytes;
            this.diskUsedBytes = diskUsedBytes;
        }

        @Override
        public final int getDataSize() {
            // Each term uses the same field number and value as the matching call in writeData
            // below; changing one without the other breaks the parent's length prefix.
            return ((((e.b(1, this.batteryLevel) + e.f(2, this.batteryVelocity)) + e.b(3, this.proximityOn)) + e.d(4, this.orientation)) + e.b(5, this.usedRamBytes)) + e.b(6, this.diskUsedBytes);
        }

        @Override
        public final void writeData(com.crashlytics.android.c.e out) throws IOException {
            out.a(1, this.batteryLevel);
            out.c(2, this.batteryVelocity);
            out.a(3, this.proximityOn);
            out.a(4, this.orientation);
            out.a(5, this.usedRamBytes);
            out.a(6, this.diskUsedBytes);
        }
    }

    /**
     * Tag 6 record that wraps the log data taken from the log store, written as field 1.
     */
    private static final class LogField extends MessageField {
        b log;

        public LogField(b log) {
            super(6, new MessageField[0]);
            this.log = log;
        }

        @Override
        public final int getDataSize() {
            return e.b(1, this.log);
        }

        @Override
        public final void writeData(com.crashlytics.android.c.e out) throws IOException {
            out.a(1, this.log);
        }
    }

    /**
     * Root record, tag 10: a timestamp and a type string as its own data, then the child records
     * that buildEvent passes in.
     */
    private static final class EventField extends MessageField {
        private final long timestamp;
        private final String type;

        public EventField(long timestamp, String type, MessageField... children) {
            super(10, children);
            this.timestamp = timestamp;
            this.type = type;
        }

        @Override
        public final int getDataSize() {
            // The type string goes through b.a in both the size and the write, so both measure the
            // same value.
            return e.b(1, this.timestamp) + e.b(2, b.a(this.type));
        }

        @Override
        public final void writeData(com.crashlytics.android.c.e out) throws IOException {
            out.a(1, this.timestamp);
            out.a(2, b.a(this.type));
        }
    }

    /**
     * Tag 3 record with no data of its own: the header followed by the key/value list.
     */
    private static final class PayloadField extends MessageField {
        public PayloadField(HeaderField headerField, FieldList keyValueList) {
            super(3, headerField, keyValueList);
        }
    }

    private static final class HeaderField extends MessageField {
        /**
         * Children are written in the order handed to super: thread list, then identity, then
         * binary images. This differs from the parameter order.
         */
        public HeaderField(IdentityField identityField, FieldList threadList, FieldList binaryImageList) {
            super(1, threadList, identityField, binaryImageList);
        }
    }

    private static final class ThreadField extends MessageField {
        private final int importance;
        private final String name;

        /**
         * The frame list is the only child, so the frames are written after the name and the
         * importance.
         */
        public ThreadField(com.crashlytics.android.c.a.a.f thread, FieldList frameList) {
            super(1, frameList);
            this.name = thread.a;
            this.importance = thread.b;
        }

        /**
         * A null or empty name leaves field 1 out of both the size and the output, which keeps the
         * two in step; importance is always written.
         */
        private boolean hasName() {
            return this.name != null && this.name.length() > 0;
        }

        @Override
        public final int getDataSize() {
            int nameSize = hasName() ? e.b(1, b.a(this.name)) : 0;
            return nameSize + e.d(2, this.importance);
        }

        @Override
        public final void writeData(com.crashlytics.android.c.e out) throws IOException {
            if (hasName()) {
                out.a(1, b.a(this.name));
            }
            out.a(2, this.importance);
        }
    }

    private static final class FrameField extends MessageField {
        private final long offset;
        private final long address;
        private final String file;
        private final int importance;
        private final String symbol;

        /**
         * Tag 3 record for one stack frame. The same tag number is also used by IdentityField and
         * PayloadField under other parents. Values are copied into final fields when the record is
         * built.
         */
        public FrameField(com.crashlytics.android.c.a.a.f.a_2 frame) {
            super(3, new MessageField[0]);
            this.address = frame.a;
            this.symbol = frame.b;
            this.file = frame.c;
            this.offset = frame.d;
            this.importance = frame.e;
        }

        @Override
        public final int getDataSize() {
            return (((e.b(1, this.address) + e.b(2, b.a(this.symbol))) + e.b(3, b.a(this.file))) + e.b(4, this.offset)) + e.d(5, this.importance);
        }

        @Override
        public final void writeData(com.crashlytics.android.c.e out) throws IOException {
            out.a(1, this.address);
            out.a(2, b.a(this.symbol));
            out.a(3, b.a(this.file));
            out.a(4, this.offset);
            out.a(5, this.importance);
        }
    }

    /**
     * Tag 3 record holding two strings and a number; buildEvent substitutes FALLBACK_IDENTITY when
     * the event has none.
     */
    private static final class IdentityField extends MessageField {
        private final String primary;
        private final long number;
        private final String secondary;

        public IdentityField(com.crashlytics.android.c.a.a.e identity) {
            super(3, new MessageField[0]);
            this.primary = identity.a;
            this.secondary = identity.b;
            this.number = identity.c;
        }

        @Override
        public final int getDataSize() {
            return (e.b(1, b.a(this.primary)) + e.b(2, b.a(this.secondary))) + e.b(3, this.number);
        }

        @Override
        public final void writeData(com.crashlytics.android.c.e out) throws IOException {
            out.a(1, b.a(this.primary));
            out.a(2, b.a(this.secondary));
            out.a(3, this.number);
        }
    }

    /**
     * Tag 4 record for one binary image, with two numbers and two strings in fields 1 to 4.
     */
    private static final class BinaryImageField extends MessageField {
        private final long baseAddress;
        private final String buildId;
        private final long size;
        private final String path;

        public BinaryImageField(com.crashlytics.android.c.a.a.a_2 image) {
            super(4, new MessageField[0]);
            this.baseAddress = image.a;
            this.size = image.b;
            this.path = image.c;
            this.buildId = image.d;
        }

        @Override
        public final int getDataSize() {
            return ((e.b(1, this.baseAddress) + e.b(2, this.size)) + e.b(3, b.a(this.path))) + e.b(4, b.a(this.buildId));
        }

        @Override
        public final void writeData(com.crashlytics.android.c.e out) throws IOException {
            out.a(1, this.baseAddress);
            out.a(2, this.size);
            out.a(3, b.a(this.path));
            out.a(4, b.a(this.buildId));
        }
    }

    /**
     * Tag 2 record for one key/value pair; the key is used as given, while a null value is written
     * as an empty string.
     */
    private static final class KeyValueField extends MessageField {
        private final String key;
        private final String value;

        public KeyValueField(com.crashlytics.android.c.a.a.b keyValue) {
            super(2, new MessageField[0]);
            this.key = keyValue.a;
            this.value = keyValue.b;
        }

        @Override
        public final int getDataSize() {
            // Same null-to-empty substitution as in writeData, so the measured value and the
            // written value match.
            String value = this.value == null ? "" : this.value;
            return e.b(1, b.a(this.key)) + e.b(2, b.a(value));
        }

        @Override
        public final void writeData(com.crashlytics.android.c.e out) throws IOException {
            String value;
            if (this.value == null) {
                value = "";
            } else {
                value = this.value;
            }
            out.a(1, b.a(this.key));
            out.a(2, b.a(value));
        }
    }

    public static void a(com.crashlytics.android.c.a.a.d event, u logStore, Map<String, String> map, com.crashlytics.android.c.e out) throws IOException {
        // The whole tree is built first, so every size can be computed before writeTo emits the
        // first byte.
        buildEvent(event, logStore, map).writeTo(out);
    }

    private static EventField buildEvent(com.crashlytics.android.c.a.a.d event, u logStore, Map<String, String> map) {
        com.crashlytics.android.c.a.a.e identity;
        if (event.b != null) {
            identity = event.b;
        } else {
            identity = FALLBACK_IDENTITY;
        }
        // Identity is wrapped first, but the header writes it between the thread list and the
        // binary image list.
        IdentityField identityField = new IdentityField(identity);
        FieldList threadList = buildThreads(event.c);
        FieldList binaryImageList = buildBinaryImages(event.d);
        HeaderField headerField = new HeaderField(identityField, threadList, binaryImageList);
        // Merged and key-sorted pairs feed the key/value list; see mergeKeyValues.
        com.crashlytics.android.c.a.a.b[] mergedKeyValues = mergeKeyValues(event.e, map);
        FieldList keyValueList = buildKeyValues(mergedKeyValues);
        PayloadField eventPayloadField = new PayloadField(headerField, keyValueList);
        MessageField deviceStateField = buildDeviceState(event.f);
        // The log is read before logStore.b() runs, and b() runs whether or not a log was found.
        com.crashlytics.android.c.b log = logStore.a();
        if (log == null) {
            a.a.a.a.c.h().a("CrashlyticsCore", "No log data to include with this event.");
        }
        logStore.b();
        // A missing log becomes an EmptyField, so the event always has three children and the
        // absent part adds no bytes.
        MessageField logField = log != null ? new LogField(log) : new EmptyField();
        // The event's a value becomes the timestamp field, and the type is the fixed string shown.
        return new EventField(event.a, "ndk-crash", eventPayloadField, deviceStateField, logField);
    }

    // Event key/values override the given map; the result is sorted by key.
    private static com.crashlytics.android.c.a.a.b[] mergeKeyValues(com.crashlytics.android.c.a.a.b[] keyValues, Map<String, String> map) {
        // Copying into a TreeMap leaves the caller's map unchanged and orders entries by natural
        // key order. map must be non-null, and as TreeMap requires, keys must be non-null.
        Map<String, String> treeMap = new TreeMap<>(map);
        if (keyValues != null) {
            for (com.crashlytics.android.c.a.a.b keyValue : keyValues) {
                // Event pairs are put after the map's entries, so on a duplicate key the event
                // value wins. Example: map {b=1, a=2} with event pairs [(a,9)] gives [(a,9),
                // (b,1)].
                treeMap.put(keyValue.a, keyValue.b);
            }
        }
        // Entries are copied into new pair objects in ascending key order.
        Map.Entry[] entries = treeMap.entrySet().toArray(new Map.Entry[treeMap.size()]);
        com.crashlytics.android.c.a.a.b[] merged = new com.crashlytics.android.c.a.a.b[entries.length];
        for (int i = 0; i < merged.length; i++) {
            merged[i] = new com.crashlytics.android.c.a.a.b((String) entries[i].getKey(), (String) entries[i].getValue());
        }
        return merged;
    }

    private static FieldList buildThreads(com.crashlytics.android.c.a.a.f[] threads) {
        ThreadField[] threadFieldArr;
        if (threads != null) {
            threadFieldArr = new ThreadField[threads.length];
        } else {
            threadFieldArr = EMPTY_THREADS;
        }
        // When threads is null, the loop bound is the empty array's length of zero, so threads is
        // never indexed. Each thread's frames (thread.c) become its nested frame list.
        for (int i = 0; i < threadFieldArr.length; i++) {
            com.crashlytics.android.c.a.a.f thread = threads[i];
            threadFieldArr[i] = new ThreadField(thread, buildFrames(thread.c));
        }
        return new FieldList(threadFieldArr);
    }

    private static FieldList buildFrames(com.crashlytics.android.c.a.a.f.a_2[] frames) {
        FrameField[] frameFieldArr;
        if (frames != null) {
            frameFieldArr = new FrameField[frames.length];
        } else {
            frameFieldArr = EMPTY_FRAMES;
        }
        // A null frames array gives an empty list, so a thread without frames still writes its
        // name and importance.
        for (int i = 0; i < frameFieldArr.length; i++) {
            frameFieldArr[i] = new FrameField(frames[i]);
        }
        return new FieldList(frameFieldArr);
    }

    private static FieldList buildKeyValues(com.crashlytics.android.c.a.a.b[] keyValues) {
        KeyValueField[] keyValueFieldArr;
        if (keyValues != null) {
            keyValueFieldArr = new KeyValueField[keyValues.length];
        } else {
            keyValueFieldArr = EMPTY_KEY_VALUES;
        }
        // Elements are used in the order given, which after mergeKeyValues is ascending key order.
        for (int i = 0; i < keyValueFieldArr.length; i++) {
            keyValueFieldArr[i] = new KeyValueField(keyValues[i]);
        }
        return new FieldList(keyValueFieldArr);
    }

    private static FieldList buildBinaryImages(com.crashlytics.android.c.a.a.a_2[] images) {
        BinaryImageField[] binaryImageFieldArr;
        if (images != null) {
            binaryImageFieldArr = new BinaryImageField[images.length];
        } else {
            binaryImageFieldArr = EMPTY_BINARY_IMAGES;
        }
        // A null image array gives an empty list, so the header still writes its thread and
        // identity records.
        for (int i = 0; i < binaryImageFieldArr.length; i++) {
            binaryImageFieldArr[i] = new BinaryImageField(images[i]);
        }
        return new FieldList(binaryImageFieldArr);
    }

    private static MessageField buildDeviceState(com.crashlytics.android.c.a.a.c state) {
        // With no state, an EmptyField takes the slot, so the event has no tag 5 record.
        if (state == null) {
            return new EmptyField();
        }
        // Battery level is divided by 100, so 85 becomes 0.85. The two byte counts are differences
        // of the state's fields; for example, b = 4000 and d = 1500 give 2500.
        return new DeviceStateField(state.f / 100.0f, state.g, state.h, state.a, state.b - state.d, state.c - state.e);
    }
}
