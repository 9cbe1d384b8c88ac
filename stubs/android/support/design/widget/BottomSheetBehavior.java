// Stand-in for the design library's BottomSheetBehavior: sizes the sheet to its peek height or its full height.
package android.support.design.widget;

import android.view.View;

public class BottomSheetBehavior<V extends View> {

    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;

    private final V view;
    private final int expandedHeight;
    private int state = STATE_COLLAPSED;
    private int peekHeight;

    private BottomSheetBehavior(V view) {
        this.view = view;
        expandedHeight = view.getLayoutParams().height;
    }

    /**
     * Accepts any view; the library's from() throws unless it is a CoordinatorLayout child with
     * this behavior.
     */
    public static <V extends View> BottomSheetBehavior<V> a(V view) {
        return new BottomSheetBehavior<V>(view);
    }

    public int a() {
        return state;
    }

    // Sets the peek height.
    public void a(int peekHeight) {
        this.peekHeight = peekHeight;
        if (state == STATE_COLLAPSED) {
            apply();
        }
    }

    // Sets the state.
    public void b(int state) {
        this.state = state;
        apply();
    }

    private void apply() {
        view.getLayoutParams().height = state == STATE_COLLAPSED ? peekHeight : expandedHeight;
        view.requestLayout();
    }
}
