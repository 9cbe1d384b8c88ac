// Stand-in for android-gif-drawable's GifDrawable: shows the first frame and times the loops from the GIF's frame delays.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class b extends BitmapDrawable {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<a> listeners = new ArrayList<a>();
    private final long loopMillis;
    /**
     * The count starts at 0 here, so the GIF loops forever whatever loop count the file stores;
     * the library starts from the file's own count.
     */
    private int loopCount;
    private int loops;

    private final Runnable loopEnd = new Runnable() {
        @Override
        public void run() {
            loops++;
            // Listeners hear only once, after the last loop, with the 1-based loop count; the
            // library calls them after every loop with a 0-based number.
            if (loopCount != 0 && loops >= loopCount) {
                for (a listener : listeners) {
                    listener.a(loops);
                }
            } else {
                handler.postDelayed(this, loopMillis);
            }
        }
    };

    public b(Resources res, int id) throws IOException {
        this(res, read(res, id));
    }

    private b(Resources res, byte[] data) {
        super(res, BitmapFactory.decodeByteArray(data, 0, data.length));
        // At least 10 ms a loop, so a GIF without delays does not spin the main looper.
        loopMillis = Math.max(10, loopMillis(data));
        handler.postDelayed(loopEnd, loopMillis);
    }

    // Sets how many loops play; 0 loops forever.
    public void a(int loopCount) {
        this.loopCount = loopCount;
    }

    public void a(a listener) {
        listeners.add(listener);
    }

    private static byte[] read(Resources res, int id) throws IOException {
        try (InputStream in = res.openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    // Sums the delays of the Graphic Control Extensions (1/100 s each) into one loop's length in ms.
    private static long loopMillis(byte[] d) {
        if (d.length < 13) {
            return 0;
        }
        long total = 0;
        int i = 13;
        if ((d[10] & 0x80) != 0) {
            i += 3 << ((d[10] & 7) + 1); // global colour table
        }
        while (i < d.length) {
            int block = d[i] & 0xff;
            if (block == 0x21 && i + 5 < d.length) {
                if ((d[i + 1] & 0xff) == 0xF9 && d[i + 2] == 4) {
                    total += ((d[i + 4] & 0xff) | (d[i + 5] & 0xff) << 8) * 10L;
                }
                i = skipSubBlocks(d, i + 2);
            } else if (block == 0x2C && i + 9 < d.length) {
                int flags = d[i + 9] & 0xff;
                i += 10;
                if ((flags & 0x80) != 0) {
                    i += 3 << ((flags & 7) + 1); // local colour table
                }
                i = skipSubBlocks(d, i + 1); // past the LZW code size
            } else {
                break; // trailer or damaged data
            }
        }
        return total;
    }

    private static int skipSubBlocks(byte[] d, int i) {
        while (i < d.length && d[i] != 0) {
            i += (d[i] & 0xff) + 1;
        }
        return i + 1;
    }
}
