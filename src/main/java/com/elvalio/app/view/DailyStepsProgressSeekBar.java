/*
 * A read-only seek bar that measures exactly as its parent does and consumes every touch event
 * without passing it on, so the progress changes only when code sets it.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class DailyStepsProgressSeekBar extends AppCompatSeekBar {
    public DailyStepsProgressSeekBar(Context context) {
        super(context);
    }

    public DailyStepsProgressSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DailyStepsProgressSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only delegates to AppCompatSeekBar, so measurement is unchanged from the parent.
     */
    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // Consume all touches so the user can't drag the progress
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
