// Stand-in for the support library's DrawerLayout: a FrameLayout whose start-gravity child is shown or hidden.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {

    public static final int LOCK_MODE_LOCKED_OPEN = 2;

    private DrawerListener listener;
    private int lockMode;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View drawer = findDrawer(Gravity.START);
        if (drawer != null) {
            drawer.setVisibility(GONE);
        }
    }

    // Start and left are the same side here; the one drawer lives there.
    private static boolean isLeft(int gravity) {
        return gravity != -1 && (Gravity.getAbsoluteGravity(gravity, LAYOUT_DIRECTION_LTR)
                & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
    }

    private View findDrawer(int gravity) {
        if (!isLeft(gravity)) {
            return null;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isLeft(((LayoutParams) child.getLayoutParams()).gravity)) {
                return child;
            }
        }
        return null;
    }

    // Opens the drawer.
    public void e(int gravity) {
        // Silent when no left drawer exists; the library's openDrawer throws
        // IllegalArgumentException.
        View drawer = findDrawer(gravity);
        if (drawer == null || drawer.getVisibility() == VISIBLE) {
            return;
        }
        drawer.setVisibility(VISIBLE);
        if (listener != null) {
            // Both fire at once; the library reports the slide step by step while it animates.
            listener.a(drawer, 1f);
            listener.a(drawer);
        }
    }

    // Closes the drawer.
    public void f(int gravity) {
        // Likewise silent where closeDrawer throws.
        View drawer = findDrawer(gravity);
        if (drawer == null || drawer.getVisibility() != VISIBLE) {
            return;
        }
        drawer.setVisibility(GONE);
        if (listener != null) {
            listener.a(drawer, 0f);
            listener.b(drawer);
        }
    }

    // Whether the drawer is open.
    public boolean g(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    public void setDrawerLockMode(int lockMode) {
        // Only stored; in the library, LOCK_MODE_LOCKED_OPEN also opens the drawer.
        this.lockMode = lockMode;
    }

    public interface DrawerListener {
        // Opened.
        void a(View drawerView);

        // Closed.
        void b(View drawerView);

        // Slid.
        void a(View drawerView, float slideOffset);
    }
}
