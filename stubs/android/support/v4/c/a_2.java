// Stand-in for the support library's ContextCompat colour lookup.
package android.support.v4.c;

import android.content.Context;

public class a_2 {

    public static int c(Context context, int id) {
        return context.getColor(id);
    }
}
