// Stand-in for the crash library's protocol-buffer output, handing the encoding on to protobuf-java's CodedOutputStream.
package com.crashlytics.android.c;

import com.google.protobuf.CodedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class e {
    private final CodedOutputStream a;

    private e(CodedOutputStream out) {
        this.a = out;
    }

    public static e a(OutputStream out) {
        return new e(CodedOutputStream.newInstance(out));
    }

    public void a() throws IOException {
        this.a.flush();
    }

    // Sizes; each pairs with the write of the same field type below.
    public static int l(int value) {
        return CodedOutputStream.computeUInt32SizeNoTag(value);
    }

    public static int j(int field) {
        return CodedOutputStream.computeTagSize(field);
    }

    public static int b(int field, float value) {
        return CodedOutputStream.computeFloatSize(field, value);
    }

    public static int f(int field, int value) {
        return CodedOutputStream.computeSInt32Size(field, value);
    }

    public static int b(int field, boolean value) {
        return CodedOutputStream.computeBoolSize(field, value);
    }

    public static int d(int field, int value) {
        return CodedOutputStream.computeUInt32Size(field, value);
    }

    public static int b(int field, long value) {
        return CodedOutputStream.computeUInt64Size(field, value);
    }

    public static int b(int field, b value) {
        return CodedOutputStream.computeBytesSize(field, value.a);
    }

    // Writes.
    public void g(int field, int wireType) throws IOException {
        this.a.writeTag(field, wireType);
    }

    public void k(int value) throws IOException {
        this.a.writeUInt32NoTag(value);
    }

    public void a(int field, float value) throws IOException {
        this.a.writeFloat(field, value);
    }

    public void c(int field, int value) throws IOException {
        this.a.writeSInt32(field, value);
    }

    public void a(int field, boolean value) throws IOException {
        this.a.writeBool(field, value);
    }

    public void a(int field, int value) throws IOException {
        this.a.writeUInt32(field, value);
    }

    public void a(int field, long value) throws IOException {
        this.a.writeUInt64(field, value);
    }

    public void a(int field, b value) throws IOException {
        this.a.writeBytes(field, value.a);
    }
}
