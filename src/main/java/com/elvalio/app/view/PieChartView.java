/*
 * Custom view that draws a pie from a list of wedges whose angles the caller supplies. Callers add
 * PieWedge entries with addDataPoint, or empty the list with clearDataPoints, and then call
 * redrawChart, which only invalidates the view. On each onDraw the bounds are rebuilt from the
 * size recorded in onSizeChanged, every wedge is filled in its own color, and a second pass
 * outlines them all in white.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.elvalio.kit.development.DebugLog;

import java.util.ArrayList;

/*
 * PieChartView
 *
 * This class is used to draw any pie chart . It consists of multiple PieWedge
 *  objects, one for each slice of the pie.
 */
public class PieChartView extends View {

    public static final int   GRID_MARGIN = 15;
    private static final String TAG = "PieChartView";
    /**
     * In Canvas.drawArc degrees, which start at three o'clock and run clockwise, 270 points
     * straight up.
     */
    public static final float COMMON_START_ANGLE = 270;


    // Background drawing
    boolean realTimeMode;
    boolean showPieLabels;
    boolean showPieBorderLine;
    boolean showCircularGrid;
    boolean showRadialGrid;
    PointF gridPointOrigin;
    RectF gridRect;
    int screenBackgroundColor = Color.BLACK;
    int gridBackgroundColor;
    float gridLineWidth = 1.0f;
    float pieLineWidth;
    int gridLineColor = Color.GRAY;
    boolean showGradientBackground = false;
    boolean daylightMode;

    // Batch Drawing
    boolean suppressDrawRect;

    // INTERNAL VARIABLES
    ArrayList<PieWedge> ary = new ArrayList<>();

    private int w;
    private int h;
    private Paint piePaint;


    /*
     * PieChartView Constructor
     */
    public PieChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


  /**
   * One slice in drawArc degrees; the view does no normalizing, so the caller lays wedges out. A
   * quarter slice starting at the top is startAngle 270, sweep 90, and the next slice would then
   * start at 360.
   */
  public static class PieWedge {

    float startAngle;
    float sweep;
    int color;

    public static PieWedge create(float startAngle, float sweep, int color) {
      PieWedge wedge = new PieWedge();
      wedge.startAngle = startAngle;
      wedge.sweep = sweep;
      wedge.color = color;
      return wedge;
    }
  }

    /**
     * Only schedules a redraw; changes made through addDataPoint or clearDataPoints don't appear
     * until this or another invalidation runs.
     */
    public void redrawChart() {
        DebugLog.i(TAG, "redrawing chart");
        invalidate();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Kept for initPieChartView, which sizes the pie from these on every draw.
        this.w = w;
        this.h = h;
    }

    /*
     * onDraw
     *
     * draw the pie chart
     */

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long startTime = System.currentTimeMillis();

        initPieChartView(canvas);

        drawPieChart(canvas);

        long endTime = System.currentTimeMillis();

        DebugLog.i(TAG, "TOTAL TIME TO DRAW PIE CHART: " + (endTime - startTime) + " milliseconds");
    }


    /*
     * Initialize the PieChartView
     */
    void initPieChartView(Canvas canvas) {

        // The bounds are rebuilt on every draw from the current size. With w=300 and h=200 the
        // rect is (15, 15, 285, 185). A non-square rect draws elliptical slices.
        gridRect = new RectF();
        gridRect.left = GRID_MARGIN;
        gridRect.top = GRID_MARGIN;
        gridRect.right = w - GRID_MARGIN;
        gridRect.bottom = h - GRID_MARGIN;

    }

    /*
     * Draw the pie chart
     */
    void drawPieChart(Canvas canvas) {

        if (ary != null) {

            // A fresh anti-aliased fill paint each draw; the same paint is switched to stroke for
            // the border pass.
            piePaint = new Paint();
            piePaint.setAntiAlias(true);
            piePaint.setStyle(Paint.Style.FILL);

            for(int i=0;i<ary.size();i++) {
              PieWedge wedge = ary.get(i);
              piePaint.setColor (wedge.color);
              float startAngle = wedge.startAngle;
              float sweepAngle = wedge.sweep;
              // useCenter true joins the arc ends to the center, giving a filled wedge rather than
              // a chord segment.
              canvas.drawArc(gridRect, startAngle, sweepAngle, true, piePaint);
            }

            // Borders are drawn after all fills so no later wedge's fill covers an earlier wedge's
            // outline; each edge is 2 pixels wide and white whatever the wedge color.
            piePaint.setStyle(Paint.Style.STROKE);
            piePaint.setStrokeWidth(2);
            for(int i=0;i<ary.size();i++) {
              PieWedge wedge = ary.get(i);
              piePaint.setColor (Color.WHITE);
              float startAngle = wedge.startAngle;
              float sweepAngle = wedge.sweep;
              canvas.drawArc(gridRect, startAngle, sweepAngle, true, piePaint);
            }

        }
    }

    /*
     * add DataPoint() and settor methods.
     */
    public void addDataPoint(PieWedge data) {
        // Recreates the list if it was set to null; duplicates are kept, so adding the same wedge
        // twice draws it twice.
        if (this.ary == null) {
            this.ary = new ArrayList<>();
        }
        ary.add(data);
    }

    public void clearDataPoints() {
        if (ary != null) {
            ary.clear();
        }
    }
}
