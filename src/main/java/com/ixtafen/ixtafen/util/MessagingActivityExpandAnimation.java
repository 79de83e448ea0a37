/*
 * Animates a view's height between 0 and its natural height, choosing the direction from the
 * view's visibility when the animation is created. It works by rewriting the layout params' height
 * on every frame. At the end, the height goes back to WRAP_CONTENT and a collapsed view becomes
 * GONE.
 */
package com.ixtafen.ixtafen.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Shows a GONE view by growing its height from 0, or hides a VISIBLE one by shrinking it to 0.
 * The direction is decided when the animation is made.
 */
public class MessagingActivityExpandAnimation extends Animation {

    private View view;
    private boolean expanding;
    private int targetHeight;

    public MessagingActivityExpandAnimation(View view, int duration) {
        setDuration(duration);
        this.view = view;
        expanding = view.getVisibility() != View.VISIBLE;
        // Measures against the parent's current width with unbounded height to find the natural
        // height; the parent must already be laid out, or the width is 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        targetHeight = view.getMeasuredHeight();
        if (expanding) {
            // An expanding view starts at height 0 before it becomes visible, so it never shows at
            // full size first.
            view.getLayoutParams().height = 0;
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (interpolatedTime < 1.0f) {
            // For a 200-pixel target at time 0.25, expanding gives 50 and collapsing gives 150.
            view.getLayoutParams().height = (int) (targetHeight * (expanding ? interpolatedTime : 1 - interpolatedTime));
        } else {
            // At the end the height returns to WRAP_CONTENT, so later content changes still resize
            // the view.
            view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (!expanding)
                view.setVisibility(View.GONE);
        }
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the framework that the view's bounds change, so the layout is redone on each
        // frame.
        return true;
    }
}
