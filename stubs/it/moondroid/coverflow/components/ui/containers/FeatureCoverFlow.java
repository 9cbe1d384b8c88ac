// Stand-in for the coverflow library's FeatureCoverFlow: shows the adapter's item at the current position, one step per swipe.
package it.moondroid.coverflow.components.ui.containers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class FeatureCoverFlow extends FrameLayout {

    private Adapter adapter;
    private c listener;
    private int position;
    private float downX;

    public FeatureCoverFlow(Context context) {
        super(context);
    }

    public FeatureCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeatureCoverFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        position = clamp(position);
        show();
    }

    public void setOnScrollPositionListener(c listener) {
        this.listener = listener;
    }

    // Moves to a position, stopping at either end, and reports it.
    public void a(int position) {
        this.position = clamp(position);
        show();
        if (listener != null) {
            listener.a(this.position);
        }
    }

    public int getScrollPosition() {
        return position;
    }

    /**
     * Stops at the first and last item, unlike the library's FeatureCoverFlow, which loops through
     * the adapter endlessly.
     */
    private int clamp(int pos) {
        int count = adapter == null ? 0 : adapter.getCount();
        return Math.max(0, Math.min(pos, count - 1));
    }

    /**
     * Only the current item is shown, built afresh each time; the library lays out several covers
     * around the centre one.
     */
    private void show() {
        removeAllViews();
        if (adapter != null && adapter.getCount() > 0) {
            addView(adapter.getView(position, null, this));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                if (listener != null) {
                    listener.a();
                }
                a(dx < 0 ? position + 1 : position - 1);
            }
        }
        return true;
    }

    public interface c {
        // The user started scrolling.
        void a();

        // Came to rest at a position.
        void a(int position);
    }
}
