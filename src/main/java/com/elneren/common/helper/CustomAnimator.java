/*
 * Animates a view's layout height between zero and the stored height. animate records the view,
 * the type and the duration, and for the expand type it starts the view visible at zero height.
 * Each frame sets the height and requests a layout. The last frame hands the view back to
 * WRAP_CONTENT and sets its visibility. setHeight must be called before the frames run, since they
 * scale that value.
 */
package com.elneren.common.helper;

import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Collapses (type 1) a container from the height that it keeps to nothing, or expands (type 0) it
 * back to that height.
 */
public class CustomAnimator extends Animation {
    private static final int EXPAND = 0;

    private View view;
    private int type;
    private int height;

    public void animate(View view, int duration, int type) {
        this.view = view;
        this.type = type;
        setDuration(duration);
        if (type == EXPAND) {
            view.getLayoutParams().height = 0;
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (interpolatedTime < 1) {
            // Example: with height 200 and interpolatedTime 0.25, shown is 50. Expand sets 50, and
            // any other type collapses to 150.
            int shown = (int) (height * interpolatedTime);
            view.getLayoutParams().height = type == EXPAND ? shown : height - shown;
        } else {
            // At the end the fixed height gives way to WRAP_CONTENT so the view sizes to its
            // content again. For a collapse, show then makes the view GONE so it takes no space.
            view.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            show(view, type == EXPAND);
        }
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Returning true tells the framework that this animation changes the view's bounds.
        return true;
    }

    /**
     * Shows the container, or takes it away, at once.
     */
    public void show(View view, boolean expanded) {
        view.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
