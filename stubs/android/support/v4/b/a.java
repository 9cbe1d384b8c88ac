// Stand-in for the support library's ActivityCompat/ContextCompat permission helpers.
package android.support.v4.b;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

/**
 * Calls the platform methods directly, unlike the support library, which has fallbacks below
 * Android 6.0.
 */
public class a {

    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
