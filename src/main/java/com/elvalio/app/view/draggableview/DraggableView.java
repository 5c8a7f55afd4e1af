/*
 * Makes a view draggable with a touch listener that is installed when the Builder builds it. A
 * down records the offset between the view's position and the finger's screen position. A move
 * places the view at the finger plus that offset. An up or cancel settles the view inside its
 * parent's bounds. Only the view, the animation flag and the last offset are kept.
 */
package com.elvalio.app.view.draggableview;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the user drag a view around inside its parent. In NON_STICKY mode the view stays where it
 * is dropped, pulled back inside the parent's bounds, with an animation when animated is set.
 */
public class DraggableView<T extends View> {

    /**
     * NON_STICKY: the view stays where it is dropped.
     */
    public enum Mode {
        NON_STICKY
    }

    private final T view;
    private final boolean animated;
    /**
     * Set on each down; raw screen coordinates stay steady while the view moves under the finger,
     * which view-relative coordinates would not.
     */
    private float touchOffsetX;
    private float touchOffsetY;

    private DraggableView(Builder<T> builder) {
        this.view = builder.view;
        this.animated = builder.animated;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setup() {
        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchOffsetX = v.getX() - event.getRawX();
                    touchOffsetY = v.getY() - event.getRawY();
                    // Returning true on down is what keeps the following move and up events coming
                    // to this listener.
                    return true;
                case MotionEvent.ACTION_MOVE:
                    v.setX(event.getRawX() + touchOffsetX);
                    v.setY(event.getRawY() + touchOffsetY);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    settle(v);
                    return true;
                default:
                    return false;
            }
        });
    }

    private void settle(View v) {
        View parent = (View) v.getParent();
        if (parent == null) {
            return;
        }
        // Clamps to 0..parent size minus view size: with a parent 1000 wide and a view 200 wide, a
        // drop at 900 becomes 800 and a drop at -50 becomes 0. A view wider than its parent ends
        // at 0.
        float x = Math.max(0, Math.min(parent.getWidth() - v.getWidth(), v.getX()));
        float y = Math.max(0, Math.min(parent.getHeight() - v.getHeight(), v.getY()));
        if (animated) {
            // Animates to the clamped position; without the flag, the view jumps there.
            v.animate().x(x).y(y).start();
        } else {
            v.setX(x);
            v.setY(y);
        }
    }

    public static class Builder<T extends View> {
        private final T view;
        private Mode mode = Mode.NON_STICKY;
        private boolean animated;

        public Builder(T view) {
            this.view = view;
        }

        public Builder<T> setStickyMode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public Builder<T> setAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public DraggableView<T> build() {
            DraggableView<T> draggableView = new DraggableView<>(this);
            // Installing the listener here makes the view draggable as soon as build returns,
            // replacing any touch listener the view had.
            draggableView.setup();
            return draggableView;
        }
    }
}
