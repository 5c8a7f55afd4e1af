package com.elvalio.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.elvalio.app.app.FDTheme;

/**
 * A horizontal progress fill: the left part of the view, in percent of its width, is painted in
 * the theme's accent color. Values are clamped to 0..100.
 */
public class PercentageLinearView extends View {

    private final Paint fillPaint = new Paint();
    private float percentageValue;

    public PercentageLinearView(Context context) {
        this(context, null);
    }

    public PercentageLinearView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(FDTheme.getThemeAccentColor());
    }

    /**
     * Clears the fill and takes the current accent color.
     */
    public void init() {
        fillPaint.setColor(FDTheme.getThemeAccentColor());
        setPercentageValue(0);
    }

    public void setPercentageValue(float percentageValue) {
        this.percentageValue = Math.max(0, Math.min(100, percentageValue));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, getWidth() * percentageValue / 100f, getHeight(), fillPaint);
    }
}
