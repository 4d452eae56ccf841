/*
 * SurfaceView subclass whose four constructors pass their arguments straight to SurfaceView's
 * matching constructors, so the view can be created in code or inflated from a layout with
 * attributes and styles.
 */
package cn.garvivik.bpcsimulator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class MySurfaceView extends SurfaceView {
    public MySurfaceView(Context context) {
        super(context);
    }

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MySurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MySurfaceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Only delegates to SurfaceView, so clicks behave exactly as in the base class.
     */
    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
