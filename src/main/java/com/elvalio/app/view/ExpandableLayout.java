/*
 * Shows or hides its children by scaling its measured height with an expansion fraction from 0
 * (collapsed) to 1 (expanded). Every public call goes through one private setter, which either
 * jumps to the target or animates the fraction from its current value. Each step of the fraction
 * sets the visibility and requests a layout, so that onMeasure applies the new height.
 */
package com.elvalio.app.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that shows its children when expanded and takes no height when collapsed. It
 * starts expanded; expand and collapse can animate the height.
 */
public class ExpandableLayout extends FrameLayout {

    private static final int ANIMATION_DURATION_MS = 300;

    private float expansion = 1f;
    private ValueAnimator animator;

    public ExpandableLayout(Context context) {
        super(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return expansion == 1f;
    }

    public void setExpanded(boolean expanded) {
        setExpanded(expanded, false);
    }

    public void expand(boolean animate) {
        setExpanded(true, animate);
    }

    public void collapse(boolean animate) {
        setExpanded(false, animate);
    }

    private void setExpanded(boolean expanded, boolean animate) {
        float target = expanded ? 1f : 0f;
        // A running animation is cancelled first so that two animators never write the fraction at
        // once, for example when a collapse starts in the middle of an expand.
        if (animator != null) {
            animator.cancel();
        }
        if (!animate) {
            setExpansion(target);
            return;
        }
        // The animation starts from the current fraction, not from 0 or 1, so a reversed animation
        // continues from where the height is now.
        animator = ValueAnimator.ofFloat(expansion, target);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.addUpdateListener(animation -> setExpansion((float) animation.getAnimatedValue()));
        animator.start();
    }

    private void setExpansion(float expansion) {
        this.expansion = expansion;
        // The view is GONE only at exactly 0, so a collapsed layout takes no space, while any
        // partial fraction stays visible.
        setVisibility(expansion == 0f ? GONE : VISIBLE);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children are measured at full size and only the reported height is scaled: at expansion
        // 0.5, content 200 px tall measures round(200 * 0.5) = 100 px.
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * expansion));
    }
}
