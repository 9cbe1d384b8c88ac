// Stand-in for the design library's Snackbar, showing its message as a Toast.
package android.support.design.widget;

import android.view.View;
import android.widget.Toast;

public class Snackbar {

    /**
     * Toast's short length, not the library's Snackbar.LENGTH_SHORT, which is -1.
     */
    public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;

    private final View view;
    private final CharSequence text;
    private final int duration;

    private Snackbar(View view, CharSequence text, int duration) {
        this.view = view;
        this.text = text;
        this.duration = duration;
    }

    public static Snackbar a(View view, CharSequence text, int duration) {
        return new Snackbar(view, text, duration);
    }

    // Shows the message.
    public void a() {
        Toast.makeText(view.getContext(), text, duration).show();
    }
}
