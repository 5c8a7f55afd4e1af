/*
 * Scrolls a single line of text across the view in an endless loop. startScroll is the entry
 * point. resumeScroll runs a linear Scroller from the saved x offset mXPaused, and pauseScroll
 * records the current x and stops it. computeScroll restarts from the right edge whenever a scroll
 * finishes while not paused. mDuration is the time for one full pass.
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import androidx.appcompat.widget.AppCompatTextView;

public class TickerTextView extends AppCompatTextView {
    private Scroller    mSlr;
    /**
     * Milliseconds for one full pass; a pass resumed after a pause gets a proportional share of
     * this time.
     */
    private int         mDuration = 10 * 1000;
    private int         mXPaused = 0;
    private boolean     mPaused = false;

        public TickerTextView(Context context) {
        super(context);
            // Single line with no ellipsis, so the full text width is drawn and can scroll.
            setSingleLine();
    setEllipsize(null);
    }

        public TickerTextView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.textViewStyle);
            setSingleLine();
    setEllipsize(null);
    }

        public TickerTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
            setSingleLine();
    setEllipsize(null);
    }

        public void startScroll() {
        // begin from the very right side
        mXPaused = -1 * getWidth();
        // assume it's paused, and call resume to start scrolling
        mPaused = true;
        resumeScroll();
        }

        public void resumeScroll() {
        if (!mPaused)
            return;

        setHorizontallyScrolling(true);

        // use LinearInterpolator for steady scrolling
        mSlr = new Scroller(this.getContext(), new LinearInterpolator());
        setScroller(mSlr);

        int scrollingLen = calculateScrollingLen();
        // Remaining distance to the end position. For example, width 300 and text 500 give
        // scrollingLen 800; from the start offset -300 the distance is 800 and the duration the
        // full 10000 ms, while resuming from x 100 leaves 400 px and 5000 ms.
        int distance = scrollingLen - (getWidth() + mXPaused);
        int duration = (int) (mDuration * (double) distance / scrollingLen);

        mSlr.startScroll(mXPaused, 0, distance, 0, duration);
        invalidate();
        mPaused = false;
    }

        private int calculateScrollingLen() {
        TextPaint tp = getPaint();
        Rect rect = new Rect();
        String strTxt = getText().toString();
        tp.getTextBounds(strTxt, 0, strTxt.length(), rect);
        // Text width plus view width: the text enters at the right edge and travels until its end
        // has left the left edge.
        return rect.width() + getWidth();
    }

        public void pauseScroll() {
        if (null == mSlr)
            return;

        if (mPaused)
            return;

        mPaused = true;

        // abortAnimation sets the current X to be the final X,
        // and sets isFinished to be true
        // so current position shall be saved
        mXPaused = mSlr.getCurrX();

        mSlr.abortAnimation();
    }

        @Override
        public void computeScroll() {
        super.computeScroll();

        if (null == mSlr) return;

        if (mSlr.isFinished() && (!mPaused)) {
            this.startScroll();
        }
    }

        public int getDuration() {
        return mDuration;
    }

        public void setDuration(int time) {
        mDuration = time;
    }

        public boolean isPaused() {
        return mPaused;
    }
}
