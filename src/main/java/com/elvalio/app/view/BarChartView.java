package com.elvalio.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.elvalio.app.app.FDTheme;

import java.util.ArrayList;

/*
 * BarChartView
 *
 * Draws one vertical bar per model, side by side from the left. A bar's height is its value in
 * percent of the space left between the top and bottom text rows; the top text sits above the
 * bar, the center text inside it and the bottom text under the chart.
 */
public class BarChartView extends View {

    private ArrayList<BarChartModel> bars = new ArrayList<>();
    private int barDimension;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChartView(Context context) {
        this(context, null);
    }

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Width of each bar slot in pixels; 0 shares the view width among the bars.
     */
    public void setBarDimension(int barDimension) {
        this.barDimension = barDimension;
        invalidate();
    }

    public void addOrUpdateBar(ArrayList<BarChartModel> bars) {
        this.bars = new ArrayList<>(bars);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bars.isEmpty()) {
            return;
        }
        float slot = barDimension > 0 ? barDimension : (float) getWidth() / bars.size();
        float textRow = textPaint.getTextSize() * 1.5f;
        float chartTop = textRow;
        float chartBottom = getHeight() - textRow;
        textPaint.setColor(FDTheme.getTextColor());

        for (int i = 0; i < bars.size(); i++) {
            BarChartModel bar = bars.get(i);
            float left = i * slot + slot * 0.1f;
            float right = (i + 1) * slot - slot * 0.1f;
            float centerX = (left + right) / 2;
            int value = Math.max(0, Math.min(100, bar.barValue));
            float top = chartBottom - (chartBottom - chartTop) * value / 100f;

            barPaint.setColor(bar.barColor);
            canvas.drawRect(left, top, right, chartBottom, barPaint);

            if (bar.barTopText != null) {
                canvas.drawText(bar.barTopText, centerX, top - textRow / 3, textPaint);
            }
            if (bar.barCenterText != null) {
                canvas.drawText(bar.barCenterText, centerX, (top + chartBottom + textPaint.getTextSize()) / 2, textPaint);
            }
            if (bar.barBottomText != null) {
                canvas.drawText(bar.barBottomText, centerX, getHeight() - textRow / 3, textPaint);
            }
        }
    }

    /**
     * One bar: a color, a value in percent (0 to 100) and three labels.
     */
    public static class BarChartModel {
        private int barColor;
        private int barValue;
        private String barTopText;
        private String barCenterText;
        private String barBottomText;

        public int getBarColor() {
            return barColor;
        }

        public void setBarColor(int barColor) {
            this.barColor = barColor;
        }

        public void setBarValue(int barValue) {
            this.barValue = barValue;
        }

        public String getBarTopText() {
            return barTopText;
        }

        public void setBarTopText(String barTopText) {
            this.barTopText = barTopText;
        }

        public String getBarCenterText() {
            return barCenterText;
        }

        public void setBarCenterText(String barCenterText) {
            this.barCenterText = barCenterText;
        }

        public String getBarBottomText() {
            return barBottomText;
        }

        public void setBarBottomText(String barBottomText) {
            this.barBottomText = barBottomText;
        }
    }
}
