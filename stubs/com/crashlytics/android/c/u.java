// Stand-in for the crash library's log store, keeping the log in a file.
package com.crashlytics.android.c;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class u {
    private final File a;

    public u(File file) {
        this.a = file;
    }

    // The stored log, or null when there is none.
    public b a() {
        if (!this.a.isFile() || this.a.length() == 0) {
            return null;
        }
        try {
            return b.a(new String(Files.readAllBytes(this.a.toPath()), StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    // Clears the store.
    public void b() {
        this.a.delete();
    }
}
