package com.elvalio.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.kit.chart.ChartSeries.ChartDataPoint;
import com.elvalio.kit.chart.ChartSeries.ChartIntervalZone;
import com.elvalio.kit.chart.ChartSeries.ChartSeriesInfo;
import com.elvalio.kit.chart.ChartSeries.ChartZone;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.util.DensityTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChartView extends View {

  private static final int INVALID_POINTER_ID = -1;
  private static final int ZOOM_HORIZONTAL = 0;
  private static final int ZOOM_VERTICAL = 1;
  private static final int ZOOM_BOTH = 2;
  private static final int PINCH_BEGAN = 0;
  private static final int PINCH_CHANGED = 1;
  private static final int PINCH_ENDED = 2;
  private int paddingTop = 20;
  private int paddingLeft = 20;
  private int paddingBottom = 20;
  private int paddingRight = 20;
  private Map<String, ArrayList<ChartDataPoint>> dataSets;
  private Map<String, ChartSeriesInfo> seriesInfo;
  private ArrayList<ChartIntervalZone> intervalZones;
  private int xLabelOffset;
  private int yLabelOffset;
  // Start out with some values; these can be changed later
  private float xMin;
  private float xMinDefault;
  private float xMax;
  private float xMaxDefault;
  private float xMinLimit;
  private float xMaxLimit;
  private float xMinSpanLimit;
  private boolean touchEnabled;
  private boolean optimizeDataDrawing;
  private boolean tapToZoomAroundLastPoint;
  private boolean showZoneLabels;
  private boolean tapToZoomEnabled;
  private boolean shouldAllowRollingDisplay;
  private boolean rollingDisplayMode;
  private boolean daylightMode;
  private boolean enableDragging;
  private boolean enablePinching;
  private int xAxisLabelColor;
  private float gridLineWidth;
  private boolean drawSmoothed;
  private int smoothingSpan;
  private boolean drawRawData;
  private Paint backgroundPaint;
  private Paint titlePaint;
  private Paint zoneColorPaint;
  private Paint zoneTitlePaint;
  private Paint labelPaint;
  private Paint gridPaint;
  private Paint linePaint;
  private Paint leadPaint;
  private int screenBackgroundColor;
  private int gridBackgroundColor;
  private int gridColor;
  // booleans indicating whether to show the grid horizontal and vertical lines
  private boolean showHorGrid;
  private boolean showVerGrid;
  private boolean showGradientBackground;
  // title and units labels drawn near the top of the grid
  private String titleLabel;
  private String unitsLabel;
  // size of the title and units labels
  private int titleLabelSize;
  private int unitsLabelSize;
  // current zoom level; 1 is full scale
  private float zoomLevel;
  private GestureDetector gestureDetectorForDoubleTap;
  private GestureDetector gestureDetectorForSingleTap;
  // Determines whether pinching will impact Y-axis
  private boolean enableYAxisZoom;
  private boolean enableYAxisDrag;
  // Determines whether pinching will impact X-axis
  private boolean enableXAxisZoom;
  private boolean enableXAxisDrag;
  private int viewWidth;
  private int viewHeight;
  private Rect theBigRect; // this is the master rect
  private int chartLeft;
  private int chartTop;
  private int chartWidth;
  private int chartHeight;
  private int gridLeft;
  private int gridTop;
  private int gridWidth;
  private int gridHeight;
  private Rect gridRect;
  private PointF gridPointOrigin;
  private float xLabelUnitIncrement;
  private int primaryPointerId = INVALID_POINTER_ID;
  private int secondaryPointerId = INVALID_POINTER_ID;
  // Used in calculating pinch zoom
  private PointF startPinchCenter;
  private int zoomDirection;
  private float xPivot;
  // Details about our touch events
  private long touchStartTime;
  private int touchEventCount;
  private float startTouchX;
  private float startTouchY;
  private float startTouchXMin;
  private float startTouchXMax;
  private float startTouchYMin;
  private float startTouchYMax;
  // used to continuously calculate the span between pinch fingers
  private float previousSpan;
  private float currentSpan;
  // ratio of the current pinch span to the span when the pinch began
  private float scale;
  // used to keep the page viewer from scrolling horizontally while we are
  // panning the chart.
  private ViewPager parent;
  // used in drawing the labels on the x- and y-axes
  private int labelWidth = 0;
  /**
   * Field initializers run after the View constructor, so the resources are already available
   * here.
   */
  private int scaledSize = getResources().getDimensionPixelSize(R.dimen.chart_label_font_size);

  public ChartView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Draw in software rather than with hardware acceleration
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    dataSets = new HashMap<>();
    seriesInfo = new HashMap<>();
    // set up the offsets to vary with Android density setting
    xLabelOffset = DensityTool.adjustToDensity(context, 10);
    yLabelOffset = DensityTool.adjustToDensity(context, 10);
    xMin = 0;
    xMax = 0;
    xMinLimit = 0;
    xMaxLimit = 0;
    xMinSpanLimit = 2;
    touchEnabled = true;
    optimizeDataDrawing = true;
    tapToZoomAroundLastPoint = true;
    showZoneLabels = true;
    tapToZoomEnabled = true;
    shouldAllowRollingDisplay = false;
    rollingDisplayMode = false;
    daylightMode = false;
    enableDragging = true;
    enablePinching = true;
    xAxisLabelColor = Color.BLACK;
    gridLineWidth = 1f;
    screenBackgroundColor = Color.BLACK;
    gridBackgroundColor = Color.BLACK;
    gridColor = Color.GRAY;
    showHorGrid = true;
    showVerGrid = true;
    showGradientBackground = false;
    titleLabel = null;
    zoomLevel = 1;
    enableYAxisZoom = true;
    enableXAxisZoom = true;
    enableYAxisDrag = true;
    enableXAxisDrag = true;
    gestureDetectorForDoubleTap = new GestureDetector(context, new handleDoubleTapGesture());
    backgroundPaint = new Paint();
    titlePaint = new Paint();
    zoneColorPaint = new Paint();
    zoneTitlePaint = new Paint();
    labelPaint = new Paint();
    gridPaint = new Paint();
    gridPaint.setStrokeWidth(gridLineWidth);
    gridPaint.setAntiAlias(true);
    gridPaint.setStyle(Style.STROKE);
    gridPaint.setColor(Color.LTGRAY);
    linePaint = new Paint();
    leadPaint = new Paint();
  }

  /**
   * redrawChart
   * <p>
   * Invalidates the view so that the entire chart is redrawn.
   */
  public void redrawChart() {
    invalidate();  // triggers onDraw()
  }

  /**
   * onSizeChanged
   * <p/>
   * Stores view width and height
   *
   * @param w    width
   * @param h    height
   * @param oldw old width
   * @param oldh old height
   */
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    viewWidth = w;
    viewHeight = h;
  }

  /**
   * onDraw
   * <p>
   * Lays out the chart and draws background, grid, labels, zones, title and data series.
   *
   * @param c View's canvas.
   */
  @Override
  public void onDraw(Canvas c) {
    super.onDraw(c);
    System.currentTimeMillis();
    initLineChartView(c);
    drawChartBackground(c);
    drawGridAndLabels(c);
    // drawZones clips the canvas to the grid and the clip is never restored. Grid and axis labels,
    // which lie outside the grid, must be drawn before this, and everything after it is limited to
    // the grid.
    drawZones(c);
    if (intervalZones != null) {
      drawIntervalZones(c);
    }
    drawTitle(c);
    drawChart(c);
  }

  /**
   * initLineChartView(Canvas c)
   * <p/>
   * Computes the chart and grid geometry for the current view size.
   *
   * @param c
   */
  void initLineChartView(Canvas c) {
    // What we actually have to work with here is just a rect
    theBigRect = new Rect(0, 0, viewWidth, viewHeight);
    chartLeft = theBigRect.left;
    chartTop = theBigRect.top;
    chartWidth = theBigRect.width();
    chartHeight = theBigRect.height();
    // The primary series is read here without a null check, so one must be marked primary before
    // the first draw.
    ChartSeriesInfo csi = getPrimarySeries();
    int tempColor = isDaylightMode() ? Color.BLACK : Color.WHITE;
    // labelPaint must get its size and typeface before getAxisLabelWidth and getAxisLabelHeight
    // below, because both measure text with it.
    labelPaint.setColor(tempColor);
    labelPaint.setTextSize(getFontSize());
    labelPaint.setTypeface(getTypeface());
    labelPaint.setTextAlign(Align.RIGHT);
    labelPaint.setAntiAlias(true);
    // Leave room for the axis labels
    if (!csi.suppressXAxisLabels) {
      paddingBottom = getAxisLabelHeight();
    }
    if (!csi.suppressYAxisLabels) {
      paddingLeft = getAxisLabelWidth(csi);
    }
    // Instantiate the gridRect
    gridLeft = chartLeft + paddingLeft;
    gridTop = chartTop + paddingTop;
    gridWidth = chartWidth - paddingLeft - paddingRight;
    gridHeight = chartHeight - paddingTop - paddingBottom;
    gridRect = new Rect(gridLeft, gridTop, gridLeft + gridWidth, gridTop + gridHeight);
    // The lower left corner of the grid is the origin that
    // all other locations are calculated in reference to
    gridPointOrigin = new PointF(gridLeft, gridTop + gridHeight);
  }

  /**
   * drawChartBackground
   * <p>
   * Paints the two background levels..
   *
   * @param c
   */
  void drawChartBackground(Canvas c) {
    int outsideGridColor = isDaylightMode() ? Color.WHITE : Color.BLACK;
    backgroundPaint.setColor(outsideGridColor);
    c.drawRect(theBigRect, backgroundPaint);
    // Draw the inner grid box
    Rect rInner = gridRect;
    backgroundPaint.setColor(gridBackgroundColor);
    c.drawRect(rInner, backgroundPaint);
    if (showGradientBackground) {
      // Draw the shader
      drawGridGradientBackground(c, rInner);
    }
  }

  void drawGridGradientBackground(Canvas c, Rect r) {
    Drawable gradient;
    if (isDaylightMode()) {
      gradient = getResources().getDrawable(R.drawable.chart_gradient_day);
    } else {
      gradient = getResources().getDrawable(R.drawable.chart_gradient);
    }
    gradient.setBounds(r);
    ImageView iv = new ImageView(getContext());
    iv.setImageDrawable(gradient);
    iv.draw(c);
  }

  /**
   * drawTitle
   * <p/>
   * Draws all title strings.
   *
   * @param c
   */
  void drawTitle(Canvas c) {
    int titleColor = isDaylightMode() ? ColorUtil.getDigifitDarkGray()
      : ColorUtil.getDigifitLightGray();
    titlePaint.setColor(titleColor);
    titlePaint.setAlpha(100);
    titlePaint.setTextAlign(Align.CENTER);
    titlePaint.setTypeface(getTypeface());
    if (titleLabel != null) {
      titlePaint.setTextSize(titleLabelSize);
      c.drawText(titleLabel, gridRect.centerX(), gridRect.top
        + DensityTool.adjustToDensity(getContext(), 80), titlePaint);
      if (unitsLabel != null) {
        titlePaint.setTextSize(unitsLabelSize);
        c.drawText(unitsLabel, gridRect.centerX(), gridRect.top
          + DensityTool.adjustToDensity(getContext(), 100), titlePaint);
      }
    }
  }

  /**
   * clearIntervalZones
   *
   */
  void clearIntervalZones() {
    // intervalZones stays null until this is called. addIntervalZone needs it first, and onDraw
    // skips interval zones while it is null.
    intervalZones = new ArrayList<>();
  }

  /**
   * drawIntervalZones
   * <p/>
   *
   * @param c
   */
  void drawIntervalZones(Canvas c) {
    int outsideGridColor = isDaylightMode() ? Color.WHITE : Color.BLACK;
    // Dim the whole chart before drawing the interval zones
    Paint tempPaint = new Paint();
    tempPaint.setColor(outsideGridColor);
    tempPaint.setAlpha(75);
    // Dims the whole view with a translucent layer in the outside-grid color (alpha 75 of 255)
    // before the interval zones are painted over it.
    c.drawRect(theBigRect, tempPaint);
    c.clipRect(gridRect);
    ChartSeriesInfo csi = getPrimarySeries();
    float yRange = csi.getSpan();
    float xRange = xMax - xMin;
    int intervalsToDraw = intervalZones.size();
    for (int ii = 0; ii < intervalsToDraw; ii++) {
      ChartIntervalZone cz = intervalZones.get(ii);
      Rect r = new Rect();
      float x2 = gridPointOrigin.x + ((cz.xMax - xMin) / xRange) * gridWidth;
      r.left = (int) (gridPointOrigin.x + ((cz.xMin - xMin) / xRange) * gridWidth);
      r.right = (int) x2;
      float y1 = Math.round(gridPointOrigin.y - ((cz.yMax - csi.yMin) / yRange) * gridHeight);
      float y2 = Math.round(gridPointOrigin.y - ((cz.yMin - csi.yMin) / yRange) * gridHeight);
      r.top = (y1 < gridRect.top ? gridRect.top : (int) y1);
      r.bottom = (y2 > gridRect.bottom ? gridRect.bottom : (int) y2);
      Paint zonePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      zonePaint.setColor(cz.color);
      c.drawRect(r, zonePaint);
    }
  }

  /**
   * addIntervalZone
   *
   * @param x1
   * @param x2
   * @param y1
   * @param y2
   * @param color
   */
  void addIntervalZone(float x1, float x2, float y1, float y2, int color) {
    intervalZones.add(ChartIntervalZone.create(x1, x2, y1, y2, color));
  }

  /**
   * drawZones
   * <p/>
   * NOTE: the first real transformation of screen y coordinates into quantized y values occurs
   * here. The zone rects which will be drawn are also created here.
   * <p/>
   * The main thing to keep in mind is that when we draw, things get drawn down and right, rather
   * than up and right as we normally think of it. So we need to be aware here of the actual y
   * coords of objects so that everything looks as we would like, the way we normally think about
   * up/down in relation to our yData.
   *
   * @param c
   */
  void drawZones(Canvas c) {
    c.clipRect(gridRect);
    zoneColorPaint.setAntiAlias(true);
    zoneTitlePaint.setTextSize(getFontSize());
    zoneTitlePaint.setAntiAlias(true);
    zoneTitlePaint.setTypeface(getTypeface());
    zoneTitlePaint.setShadowLayer(1, 0, 1, Color.WHITE);
    // Here we pull from the ChartSeriesInfo for the primary line.
    ChartSeriesInfo csi = getPrimarySeries();
    int numZonesToDraw = csi.getNumZones();
    float yRange = csi.getSpan();
    for (int ii = 0; ii < numZonesToDraw; ii++) {
      ChartZone cz = csi.getZone(ii);
      Rect r = new Rect();
      // snap it to the right side of the chart
      r.right = (int) (gridRect.right + gridLineWidth);
      // and fit to the left margin
      r.left = gridRect.left;
      // Normalize the zone's yMax and yMin to the zone's percentage of the entire chart's span,
      // then multiply by the grid height
      float y1 = Math.round(gridPointOrigin.y - ((cz.yMax - csi.yMin) / yRange) * gridHeight);
      float y2 = Math.round(gridPointOrigin.y - ((cz.yMin - csi.yMin) / yRange) * gridHeight);
      // The following allows the zone to be clipped if it exceeds the bounds of the grid.
      r.top = (y1 < gridRect.top ? gridRect.top : (int) y1);
      r.bottom = (y2 > gridRect.bottom ? gridRect.bottom : (int) y2);
      // If any part of the zone falls within the y bounds, then the zone is
      // displayed.
      boolean zoneIsVisible = true;
      // A zone is hidden only when it lies wholly above or wholly below the grid; a partly visible
      // zone is drawn with its rect trimmed to the grid.
      if (y2 < gridRect.top) {
        zoneIsVisible = false;
      }
      if (y1 > gridRect.bottom) {
        zoneIsVisible = false;
      }
      if (zoneIsVisible) {
        zoneColorPaint.setColor(cz.color);
        c.drawRect(r, zoneColorPaint);
        if (showZoneLabels && cz.description != null) {
          zoneTitlePaint.setColor(cz.labelColor);
          c.drawText(cz.description, r.left + DensityTool.adjustToDensity(getContext(), 15),
            r.exactCenterY(), zoneTitlePaint);
        }
      }
    }
  }

  /**
   * drawGridAndLabels
   * <p>
   * Does not create value labels along y-axis if there is no primary series..
   *
   * @param c
   */
  void drawGridAndLabels(Canvas c) {
    c.drawRect(gridRect, gridPaint);
    float lineOffset;
    float lineX = 0;
    float lineY = 0;
    // Draw GRID.
    ChartSeriesInfo csi = getPrimarySeries();
    if (csi != null) {
      // horizontal grid lines
      if (showHorGrid) {
        float yRange = csi.getSpan();
        int numHorLinesToDraw = Math.round(yRange / csi.labelUnitIncrement);
        // Despite its name, this holds pixels per y unit.
        float unitsPerPixelY = gridHeight / yRange;
        // The lines start at the label step found by truncating yMin / labelUnitIncrement. Two
        // extra steps past the rounded count cover partial steps at both ends, and lines outside
        // the grid are skipped. For example, yMin 13, yMax 47 and step 10 try 10 through 50 and
        // draw 20, 30 and 40.
        int firstLabelToPrint = (int) (csi.yMin / csi.labelUnitIncrement);
        for (int ii = 0; ii <= (numHorLinesToDraw + 1); ii++) {
          // the lines start at the lowest label step at or below yMin; lines that fall
          // outside the grid are not drawn.
          lineOffset = (int) ((((firstLabelToPrint + ii) * csi.labelUnitIncrement) - csi.yMin) * unitsPerPixelY);
          lineY = Math.round(gridPointOrigin.y - lineOffset);
          if (lineY >= (gridPointOrigin.y - gridHeight)) {
            if (lineY <= (gridPointOrigin.y)) {
              c.drawLine(gridPointOrigin.x, lineY, gridPointOrigin.x + gridWidth, lineY, gridPaint);
            }
          }
        }
      }
      drawYAxisLabels(c, csi);
      // Vertical grid lines
      if (showVerGrid) {
        float xRange = xMax - xMin;
        int numVerticalLinesToDraw = Math.round(xRange
          / xLabelUnitIncrement);
        float unitsPerPixelX = gridWidth / xRange;
        int firstLabelToPrint = (int) (xMin / xLabelUnitIncrement);
        for (int i = 0; i <= numVerticalLinesToDraw + 1; i++) {
          lineOffset = (int) ((((firstLabelToPrint + i) * xLabelUnitIncrement) - xMin)
            * unitsPerPixelX);
          lineX = Math
            .round(gridPointOrigin.x + lineOffset);
          if (lineX >= gridPointOrigin.x) {
            if (lineX <= (gridPointOrigin.x + gridWidth)) {
              c.drawLine(lineX, gridPointOrigin.y, lineX, gridPointOrigin.y
                - gridHeight, gridPaint);
            }
          }
        }
      }
      // The y labels above are right-aligned against the grid edge, while the x labels are
      // centered under their lines. initLineChartView sets right alignment again on the next draw.
      labelPaint.setTextAlign(Align.CENTER);
      drawXAxisLabels(c, csi);
    }
  }

  /**
   * drawXAxisLabels
   *
   * @param c
   * @param csi
   */
  void drawXAxisLabels(Canvas c, ChartSeriesInfo csi) {
    float labelY;
    float labelX = 0;
    float xValueToPrint;
    float lineOffset;
    int textOffset = getAxisLabelHeight();
    if (!csi.suppressXAxisLabels) {
      // Draw the labels that should appear for x-values
      float xRange = xMax - xMin;
      int numLabels = Math.round(xRange / xLabelUnitIncrement);
      float unitsPerPixelX = gridWidth / xRange;
      // Labels start at the lowest label step at or below xMin; xMin is subtracted
      // before converting to pixels.
      int firstLabelToPrint = (int) (xMin / xLabelUnitIncrement);
      for (int ii = 0; ii <= (numLabels + 1); ii++) {
        xValueToPrint = (firstLabelToPrint + ii) * xLabelUnitIncrement;
        lineOffset = (int) ((((firstLabelToPrint + ii) * xLabelUnitIncrement) - xMin) * unitsPerPixelX);
        labelX = Math.round(gridPointOrigin.x + lineOffset);
        boolean drawLabel = true;
        if (xValueToPrint < xMin) {
          drawLabel = false;
        }
        if (xValueToPrint > xMax) {
          drawLabel = false;
        }
        if (labelX > (gridPointOrigin.x + gridWidth) || labelX < (gridPointOrigin.x)) {
          drawLabel = false;
        }
        // Labels within 10 px of the grid's left edge are dropped so they do not run into the
        // y-axis labels.
        if (labelX < (gridPointOrigin.x + 10)) {
          drawLabel = false;
        }
        if (drawLabel) {
          labelY = gridPointOrigin.y + textOffset - DensityTool.adjustToDensity(getContext(), 5);
          String xLabel = getXAxisLabel(xValueToPrint);
          if (xAxisLabelColor != Color.WHITE) {
            labelPaint.setColor(xAxisLabelColor);
          } else {
            int themeLabelColor = isDaylightMode() ? Color.BLACK : Color.WHITE;
            labelPaint.setColor(themeLabelColor);
          }
          if (xLabel != null) {
            c.drawText(xLabel, labelX, labelY, labelPaint);
          }
        }
      }
    }
  }

  /**
   * @param c
   * @param csi
   */
  void drawYAxisLabels(Canvas c, ChartSeriesInfo csi) {
    // suppressYAxisLabels may be set so that no Y-axis labels are drawn at all
    if (!csi.suppressYAxisLabels) {
      // Draw the labels that should appear along the left side of the grid rect
      float yRange = csi.getSpan();
      int numLabels = Math.round(yRange / csi.labelUnitIncrement);
      float unitsPerPixelY = gridHeight / yRange;
      // Labels start at the lowest label step at or below yMin; yMin is subtracted
      // before converting to pixels.
      int firstLabelToPrint = (int) (csi.yMin / csi.labelUnitIncrement);
      float yLabelValueToPrint;
      float lineOffset;
      float textY;
      float textX;
      for (int ii = 0; ii <= (numLabels + 1); ii++) {
        yLabelValueToPrint = (firstLabelToPrint + ii) * csi.labelUnitIncrement;
        lineOffset = (int) ((((firstLabelToPrint + ii) * csi.labelUnitIncrement) - csi.yMin) * unitsPerPixelY);
        // drawText positions text by its baseline, so adding yLabelOffset drops each label below
        // its grid line.
        textY = Math.round(gridPointOrigin.y - lineOffset + yLabelOffset);
        getAxisLabelWidth(csi);
        int labelHeight = getAxisLabelHeight();
        if (textY > (gridPointOrigin.y + gridHeight)) {
          textY = textY - (labelHeight / 2);
        }
        boolean drawLabel = true;
        if (yLabelValueToPrint < csi.yMin) {
          drawLabel = false;
        }
        if (yLabelValueToPrint > csi.yMax) {
          drawLabel = false;
        }
        // Labels whose line is within half a label height of the top of the grid are dropped so
        // the text is not clipped there.
        if (lineOffset > (gridHeight - (labelHeight / 2))) {
          drawLabel = false;
        }
        if (drawLabel) {
          textX = gridPointOrigin.x - yLabelOffset
            + DensityTool.adjustToDensity(getContext(), 5);
          String textToDraw = getYAxisLabel(yLabelValueToPrint, csi);
          if (csi.labelColor != Color.WHITE) {
            labelPaint.setColor(csi.labelColor);
          } else {
            labelPaint.setColor(isDaylightMode() ? Color.BLACK : Color.WHITE);
          }
          if (textToDraw != null) {
            c.drawText(textToDraw, textX, textY, labelPaint);
          }
        }
      }
    }
  }

  /**
   * getXAxisLabel
   * <p>
   * Converts quantized float value into a string to be displayed as the x-axis label.
   *
   * @param value
   * @return
   */
  String getXAxisLabel(float value) {
    String formattedLabel;
    int leftOfDecimal = (int) value;
    // With sub-unit steps, whole values print as the bare number and fractions print as sixtieths
    // after a colon. For example, 3.0 prints "3" and 2.5 prints ":30".
    if (xLabelUnitIncrement < 1) {
      if (value == leftOfDecimal) {
        formattedLabel = String.format("%01d", leftOfDecimal);
      } else {
        int remainingFraction = (int) ((value - leftOfDecimal) * 60);
        formattedLabel = String.format(":%02d", remainingFraction);
      }
    } else {
      formattedLabel = "" + (int) (value);
    }
    return formattedLabel;
  }

  /**
   * getYAxisLabel
   * <p>
   * Converts quantized float value into a string to be displayed as the y-axis label.
   *
   * @param value
   * @return
   */
  String getYAxisLabel(float value, ChartSeriesInfo csi) {
    String formattedLabel;
    if (csi.labelUnitIncrement < 1) {
      // Pace values print as whole part and sixtieths, so 5.25 prints "5:15". Other sub-unit
      // values print with one decimal place.
      if (csi.setId.equals("paceData")) {
        int fraction = (int) value;
        int remainingFraction = (int) ((value - fraction) * 60);
        formattedLabel = String.format("%01d:%02d", fraction, remainingFraction);
      } else {
        formattedLabel = String.format("%1.1f", value);
      }
    } else {
      formattedLabel = "" + (int) (value);
    }
    return formattedLabel;
  }

  /**
   * getAxisLabelWidth
   * <p/>
   * Measures every y-axis label that can be shown for the current range and returns the widest
   * one plus the label offset.
   *
   * @return
   */
  public int getAxisLabelWidth(ChartSeriesInfo csi) {
    // This measures every label the y loop in drawYAxisLabels may print, including the extra step,
    // so the left padding fits the widest one.
    labelWidth = 0;
    int firstLabelToPrint = (int) (csi.yMin / csi.labelUnitIncrement);
    int numToPrint = Math.round(csi.getSpan() / csi.labelUnitIncrement);
    float labelValueToMeasure;
    for (int ii = 0; ii <= (numToPrint + 1); ii++) {
      labelValueToMeasure = (firstLabelToPrint + ii) * csi.labelUnitIncrement;
      String labelString = getYAxisLabel(labelValueToMeasure, csi);
      labelWidth = (int) Math.max(labelWidth, (int) labelPaint.measureText(labelString));
    }
    return labelWidth += yLabelOffset;
  }

  @Override
  public int getPaddingLeft() {
    return paddingLeft;
  }

  @Override
  public int getPaddingRight() {
    return paddingRight;
  }

  int getAxisLabelHeight() {
    Rect r = new Rect();
    // A four-digit sample string gives the digit height used for the x-label band.
    labelPaint.getTextBounds("9999", 0, 4, r);
    return r.height() + xLabelOffset;
  }

  /**
   * drawChart
   * <p/>
   * Traverses list of data series, drawing each in the style requested.
   *
   * @param c
   */
  void drawChart(Canvas c) {
    System.currentTimeMillis();
    for (Map.Entry<String, ArrayList<ChartDataPoint>> entry : dataSets
      .entrySet()) {
      String key = entry.getKey();
      ChartSeriesInfo csi = getSeriesInfo(key);
      ArrayList<ChartDataPoint> dataSet = dataSets.get(key);
      // plotting styles: 1 = vertical bars, 0 = line, 2 = fixed band
      if (csi.plottingStyle == 1) {
        drawChartSeriesAsVerticalBars(c, csi, dataSet);
      } else if (csi.plottingStyle == 0) {
        drawChartSeriesAsLine(c, csi, dataSet);
      } else if (csi.plottingStyle == 2) {
        drawChartSeriesAsFixedBand(c, csi, dataSet);
      }
    }
  }

  /**
   * setOnClickListener
   *
   * @param ct
   */
  @Override
  public void setOnClickListener(View.OnClickListener ct) {
    super.setOnClickListener(ct);
  }

  /**
   * drawChartSeriesAsLine
   * <p>
   * Converts the data set to screen points (optionally smoothed with a moving average) and draws
   * them as connected line segments, with a lead marker on the last point.
   *
   * @param c
   * @param dataSet
   */
  void drawChartSeriesAsLine(Canvas c, ChartSeriesInfo csi,
                             ArrayList<ChartDataPoint> dataSet) {
    boolean drawPoint;
    c.clipRect(gridRect);
    PointF lastPoint = new PointF();
    lastPoint.x = gridPointOrigin.x;
    lastPoint.y = gridPointOrigin.y;
    int numDataPoints = dataSet.size();
    if (numDataPoints <= 0) {
      return;
    }
    ChartDataPoint[] chartPointsForSmoothed = new ChartDataPoint[numDataPoints];
    ChartDataPoint[] chartPointsForRaw = new ChartDataPoint[numDataPoints];
    float yRange = csi.getSpan();
    float xRange = xMax - xMin;
    // Stride through the data so that roughly one point per pixel of grid width is visited.
    int plottedPointsIncrement = getLinePlottingIncrement(dataSet.size());
    float gridWidth = getWidthOfPlottableArea();
    smoothingSpan = Math.max(smoothingSpan, 0);
    boolean drawSmoothed = this.drawSmoothed && (numDataPoints > 2)
      && smoothingSpan > 1;
    int pixelsBetweenPoints = 2;
    if (!drawSmoothed) {
      pixelsBetweenPoints = csi.getMinimumPixelsBetweenPoints();
    }
    // The series is drawn inside a band of the grid given by yMinGridPercent and yMaxGridPercent.
    // With 0 and 100 it fills the grid. With 10 and 60 it starts 10% up from the bottom and uses
    // half the grid height.
    float yScale = (csi.yMaxGridPercent - csi.yMinGridPercent) / 100f;
    float gridPixelHeight = gridHeight * yScale;
    float yPercentMin = csi.yMinGridPercent / 100f;
    float gridYOrigin = gridPointOrigin.y - (gridHeight * yPercentMin);
    if (drawSmoothed) {
      float total = 0f;
      // Establish the initial yAxisSmooth values
      for (int ii = 0; ii < Math.min(smoothingSpan, numDataPoints); ii++) {
        total += dataSet.get(ii).yAxis;
      }
      for (int ii = 0; ii < Math.min(smoothingSpan, numDataPoints); ii++) {
        // The smoothed values are written back into the caller's data points and later read by
        // adjustYAxisToZoomAndSpan.
        dataSet.get(ii).yAxisSmooth = total / (Math.min(smoothingSpan, numDataPoints));
      }
      // Moving average over the remaining points
      for (int ii = Math.min(smoothingSpan, numDataPoints); ii < numDataPoints; ii++) {
        ChartDataPoint cPointAdded = dataSet.get(ii);
        ChartDataPoint cPointToSubtract = dataSet.get(ii - smoothingSpan);
        // Running total: add the point entering the window and drop the one leaving it, so each
        // step costs O(1) whatever the span.
        total = total + cPointAdded.yAxis - cPointToSubtract.yAxis;
        cPointAdded.yAxisSmooth = total / (Math.min(smoothingSpan, numDataPoints));
      }
    }
    // Set once the increment has been dropped to 1 so that the last point is reached
    boolean adjustedIncrementForEnd = false;
    // Pass through once for unsmoothed
    int rawNewPointsIndex = 0;
    for (int ii = 0; ii < numDataPoints; ii += plottedPointsIncrement) {
      ChartDataPoint cPoint = dataSet.get(ii);
      // normalize the value of the current point according to the current
      // range for the y axis...
      float normalizedY = ((cPoint.yAxis - csi.yMin) / yRange) * gridPixelHeight;
      // ...then subtract it from the y origin
      float calculatedPointY = gridYOrigin - normalizedY;
      float calculatedPointX = gridPointOrigin.x
        + ((cPoint.xAxis - xMin) / xRange) * gridWidth;
      if (ii == 0) {
        lastPoint.x = calculatedPointX;
        lastPoint.y = calculatedPointY;
      }
      // except for the very first point, only draw points that are at least a
      // predetermined number of pixels from the last point that was plotted
      if (ii > 0) {
        // The gap test compares against the x of the last plotted point, so points are expected in
        // ascending x order. Points closer than pixelsBetweenPoints are dropped.
        if ((calculatedPointX - lastPoint.x) < pixelsBetweenPoints) {
          drawPoint = false;
        } else {
          drawPoint = true;
        }
      } else {
        drawPoint = true;
      }
      if (drawPoint) {
        // Each result point carries screen coordinates in its xAxis and yAxis fields, which is
        // what drawLineSegment and drawLead read.
        ChartDataPoint chartPoint = ChartDataPoint.createWithX(
          calculatedPointX, calculatedPointY, cPoint.color);
        chartPointsForRaw[rawNewPointsIndex] = chartPoint;
        rawNewPointsIndex += 1;
        lastPoint.x = calculatedPointX;
        lastPoint.y = calculatedPointY;
        // When the next stride would pass the end, ii steps back and the loop continues one point
        // at a time, so the tail of the data is still considered. For example, with 10 points and
        // stride 3, after plotting index 9 the loop revisits 8 and 9. Those revisits fail the gap
        // test because they are not to the right of the last plotted point.
        if (ii + plottedPointsIncrement >= numDataPoints
          && plottedPointsIncrement > 1 && !adjustedIncrementForEnd) {
          ii = numDataPoints - plottedPointsIncrement;
          adjustedIncrementForEnd = true;
          plottedPointsIncrement = 1;
        }
      }
    }
    // Second pass over the data, this time with the smoothed values
    if (drawSmoothed) {
      adjustedIncrementForEnd = false;
      int newPointsIndex = 0;
      for (int ii = 0; ii < numDataPoints; ii += plottedPointsIncrement) {
        ChartDataPoint cPoint = dataSet.get(ii);
        // normalize the value of the current point according to the current
        // range for the y axis...
        float normalizedY = ((cPoint.yAxisSmooth - csi.yMin) / yRange) * gridPixelHeight;
        // ...then subtract it from the y origin
        float calculatedPointY = gridYOrigin - normalizedY;
        float calculatedPointX = gridPointOrigin.x
          + ((cPoint.xAxis - xMin) / xRange) * gridWidth;
        if (ii < 3) {
          lastPoint.x = calculatedPointX;
          lastPoint.y = calculatedPointY;
        }
        // skip the first points, then only draw points that are at least a
        // predetermined number of pixels from the last point that was plotted
        if (ii > 3) {
          drawPoint = true;
          if (ii > 0) {
            if ((calculatedPointX - lastPoint.x) < pixelsBetweenPoints) {
              drawPoint = false;
            }
          }
        } else {
          drawPoint = false;
        }
        if (drawPoint) {
          ChartDataPoint chartPoint = ChartDataPoint.createWithX(
            calculatedPointX, calculatedPointY, cPoint.color);
          chartPointsForSmoothed[newPointsIndex] = chartPoint;
          newPointsIndex += 1;
          lastPoint.x = calculatedPointX;
          lastPoint.y = calculatedPointY;
          if (ii + plottedPointsIncrement >= numDataPoints
            && plottedPointsIncrement > 1 && !adjustedIncrementForEnd) {
            ii = numDataPoints - plottedPointsIncrement;
            plottedPointsIncrement = 1;
            adjustedIncrementForEnd = true;
          }
        }
      }
    }
    // Cut off any null elements
    ChartDataPoint[] smooth = removeNullElements(chartPointsForSmoothed);
    ChartDataPoint[] raw = removeNullElements(chartPointsForRaw);
    ChartDataPoint[] smoothChartPoints = smooth; // points for the main line
    ChartDataPoint[] rawDataPoints = null;
    if (drawSmoothed) {
      rawDataPoints = raw;  // raw points drawn underneath the smoothed line
    } else {
      smoothChartPoints = raw;
    }
    linePaint.setAntiAlias(true);
    linePaint.setStrokeWidth(gridLineWidth);
    linePaint.setStyle(Style.STROKE);
    linePaint.setColor(Color.LTGRAY);
    if (drawRawData) {
      // Draw the lines, using the raw point values
      if (rawDataPoints != null) {
        if (rawDataPoints.length > 0) {
          for (int ii = 1; ii < rawDataPoints.length; ii++) {
            ChartDataPoint pt1 = rawDataPoints[ii - 1];
            ChartDataPoint pt2 = raw[ii];
            drawLineSegment(c, pt1, pt2);
          }
        }
      }
    }
    linePaint.setStrokeCap(Cap.ROUND);
    linePaint.setAntiAlias(true);
    linePaint.setColor(csi.lineColor);
    linePaint.setStrokeWidth(csi.lineWidth);
    leadPaint.setColor(csi.lineColor);
    leadPaint.setStyle(Style.STROKE);
    leadPaint.setShadowLayer(1, 0, 1, Color.BLACK);
    leadPaint.setStrokeWidth(DensityTool.adjustToDensity(getContext(), 4));
    leadPaint.setAntiAlias(true);
    if (smoothChartPoints != null) {
      if (smoothChartPoints.length > 0) {
        for (int ii = 1; ii < smoothChartPoints.length; ii++) {
          ChartDataPoint pt1 = smoothChartPoints[ii - 1];
          ChartDataPoint pt2 = smoothChartPoints[ii];
          drawLineSegment(c, pt1, pt2);
          if (ii == smoothChartPoints.length - 1) {
            // mark the last point as the lead point
            drawLead(c, pt2);
          }
        }
      }
    }
  }

  /**
   * removeNullElements
   *
   * @param aInputArray
   * @return
   */
  public static ChartDataPoint[] removeNullElements(
    ChartDataPoint[] aInputArray) {
    int numNonNullElements = 0;
    for (int ii = 0; ii < aInputArray.length; ii++) {
      if (aInputArray[ii] != null) {
        numNonNullElements += 1;
      }
    }
    // The result is sized to the non-null count; an all-null or empty input gives an empty array.
    ChartDataPoint[] newWithoutNull = new ChartDataPoint[numNonNullElements];
    int newInd = 0;
    for (ChartDataPoint cobj : aInputArray) {
      if (cobj != null) {
        newWithoutNull[newInd++] = cobj;
      }
    }
    return newWithoutNull;
  }

  /**
   * drawChartSeriesAsFixedBand
   *
   * @param c
   * @param acsi
   */
  void drawChartSeriesAsFixedBand(Canvas c, ChartSeriesInfo acsi,
                                  ArrayList<ChartDataPoint> dataSet) {
    // Nothing for the moment.
  }

  /**
   * drawChartSeriesAsVerticalBars
   *
   * @param c
   * @param csi
   */
  void drawChartSeriesAsVerticalBars(Canvas c, ChartSeriesInfo csi,
                                     ArrayList<ChartDataPoint> dataSet) {
    // Nothing for the moment.
  }

  /**
   * drawLineSegment
   * <p>
   * Draws a line between two chart points.
   *
   * @param p1
   * @param p2
   */
  void drawLineSegment(Canvas c, ChartDataPoint p1, ChartDataPoint p2) {
    c.drawLine(p1.xAxis, p1.yAxis, p2.xAxis, p2.yAxis, linePaint);
  }

  /**
   * drawLead
   * <p/>
   * Draws a circle at the final point, to make that point stand out and indicate that it is the
   * 'lead' point.
   *
   * @param point
   */
  void drawLead(Canvas c, ChartDataPoint point) {
    c.drawCircle(
      point.xAxis,
      point.yAxis,
      DensityTool.adjustToDensity(getContext(), 12),
      leadPaint);
  }

  /**
   * getLinePlottingIncrement
   *
   * @return
   */
  int getLinePlottingIncrement(int numberOfPoints) {
    int increment = 1;
    int maxPointsToPlot = (int) getWidthOfPlottableArea();
    if (optimizeDataDrawing) {
      if (numberOfPoints > maxPointsToPlot) {
        // For example, 2500 points on an 800 px grid gives a stride of floor(3.125) = 3. With
        // optimizeDataDrawing off, every point is visited.
        increment = (int) (Math.floor((float) numberOfPoints / maxPointsToPlot));
      }
    }
    return increment;
  }

  /**
   * getWidthOfPlottableArea
   * <p/>
   * Note that this is just the gridWidth...but we want to maintain this level of abstraction.
   *
   * @return
   */
  float getWidthOfPlottableArea() {
    return gridWidth;
  }

  int getFontSize() {
    return scaledSize;
  }

  public void setFontSize(int scaled) {
    scaledSize = scaled;
  }

  Typeface getTypeface() {
    return Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
  }

  /**
   * addDataPoint
   * <p/>
   * Adds the point to the data set with the given id, creating the set if needed.
   *
   * @param cPoint
   */
  public void addDataPoint(ChartDataPoint cPoint, String setId) {
    // Points are appended as given, with no sorting or de-duplication; line drawing expects
    // ascending x.
    ArrayList<ChartDataPoint> ds = dataSets.get(setId);
    if (ds == null) {
      ds = new ArrayList<>();
      dataSets.put(setId, ds);
    }
    ds.add(cPoint);
  }

  /**
   * clearDataPoints
   */
  public void clearDataPoints() {
    if (!dataSets.isEmpty()) {
      dataSets.clear();
    }
  }

  public ChartSeriesInfo getSeriesInfo(String setId) {
    ChartSeriesInfo csi = seriesInfo.get(setId);
    if (csi == null) {
      // Asking for an unknown id creates and stores a default info, so this never returns null and
      // it grows getSeriesCount.
      csi = new ChartSeriesInfo();
      csi.setId = setId;
      seriesInfo.put(setId, csi);
    }
    return csi;
  }

  /**
   * getPrimarySeries
   * <p>
   * Returns the info for the series marked as primary, or null if there is none.
   */
  public ChartSeriesInfo getPrimarySeries() {
    // seriesInfo is a HashMap, so if several series are marked primary, which one is returned
    // depends on hash order.
    ChartSeriesInfo csi = null;
    for (Map.Entry<String, ChartSeriesInfo> entry : seriesInfo.entrySet()) {
      csi = entry.getValue();
      if (csi.isPrimary) {
        break;
      } else {
        csi = null;
      }
    }
    return csi;
  }

  /**
   * getSecondSeries
   * <p>
   * Returns the info for the first series that is not primary, or null if there is none.
   */
  public ChartSeriesInfo getSecondSeries() {
    // Iteration order is that of the HashMap, not the order in which series were added.
    ChartSeriesInfo csi = null;
    for (Map.Entry<String, ChartSeriesInfo> entry : seriesInfo.entrySet()) {
      csi = entry.getValue();
      if (!csi.isPrimary) {
        break;
      } else {
        csi = null;
      }
    }
    return csi;
  }

  /**
   * getSeriesCount
   * <p/>
   *
   * @return
   */
  public int getSeriesCount() {
    return seriesInfo.size();
  }

  public void adjustXAxisToZoomAndSpan() {
    ChartSeriesInfo csi = getPrimarySeries();
    if (rollingDisplayMode) {
      ArrayList<ChartDataPoint> ds = dataSets.get(csi.setId);
      if (ds == null) {
        return;
      }
      // The rolling window is centered on the x of the newest point and never starts below 0. For
      // example, last x 25 at zoom 2 gives swath 10 and the window 20..30. The primary set must
      // already hold at least one point here.
      float centerForXSpan = ds.get(ds.size() - 1).xAxis;
      float swath = xMaxDefault - xMinDefault;
      // Zoom levels of 7 or more show a 2-unit window, 3 or more show 4 units, 2 or more show 10
      // units, and anything lower keeps the default span.
      if (zoomLevel >= 7) {
        swath = 2;
      } else if (zoomLevel >= 3) {
        swath = 4;
      } else if (zoomLevel >= 2) {
        swath = 10;
      }
      xMin = Math.max(0, centerForXSpan - (swath / 2));
      // The window keeps the full swath even if clamping at 0 moves it off center.
      xMax = xMin + swath;
    } else {
      // Show all.
      xMin = xMinDefault;
      xMax = xMaxDefault;
    }
    xLabelUnitIncrement = getLabelIncrement(xMax - xMin, true, gridWidth);
  }

  /**
   * adjustYAxisToZoomAndSpan
   * <p/>
   * Sets the primary series' y range for the current zoom level.
   */
  public void adjustYAxisToZoomAndSpan() {
    ChartSeriesInfo csi = getPrimarySeries();
    float yRangeDefault = csi.yMaxDefault - csi.yMinDefault;
    if ((int) zoomLevel == 1) {
      csi.yMin = csi.yMinDefault;
      // Back at full scale, yMax keeps the larger of its current and default values, so a range
      // already widened past the default is not shrunk.
      csi.yMax = Math.max(csi.yMax, csi.yMaxDefault);
      xMin = xMinDefault;
      xMax = xMaxDefault;
    } else {
      // The zoomed range is the default range divided by the zoom, centered on the pivot and
      // clamped to the limits. For example, default 60..180 at zoom 4 gives a 30-unit span, and
      // pivot 150 gives 135..165.
      float zoomedYRange = yRangeDefault / zoomLevel;
      ArrayList<ChartDataPoint> ds = dataSets.get(csi.setId);
      if (ds == null) {
        return;
      }
      int numElmnts = ds.size();
      if (tapToZoomAroundLastPoint && numElmnts > 0) {
        ChartDataPoint lastPoint = ds.get(numElmnts - 1);
        // The smoothed value of the last point is used as the pivot only when smoothing is
        // actually in effect and that value has been filled in, that is, when it is positive.
        boolean useSmoothYvalue = (drawSmoothed && numElmnts > 2 && smoothingSpan > 1
          && lastPoint.yAxisSmooth > 0);
        csi.yPivot = useSmoothYvalue ? lastPoint.yAxisSmooth : lastPoint.yAxis;
      } else {
        csi.yPivot = (csi.yMin + csi.yMax) / 2;
      }
      csi.yMin = Math.max(csi.yMinLimit, csi.yPivot - (zoomedYRange / 2));
      csi.yMax = Math.min(csi.yMaxLimit, csi.yPivot + (zoomedYRange / 2));
    }
    csi.labelUnitIncrement = getLabelIncrement(csi.getSpan(),
      csi.isLabelUnitTimeBased, gridHeight);
  }

  /**
   * setChartPaddingTop
   *
   * @param padding
   */
  public void setChartPaddingTop(int padding) {
    paddingTop = padding;
  }

  /**
   * setChartPaddingBottom
   *
   * @param padding
   */
  public void setChartPaddingBottom(int padding) {
    paddingBottom = padding;
  }

  /**
   * setChartPaddingLeft
   *
   * @param padding
   */
  public void setChartPaddingLeft(int padding) {
    paddingLeft = padding;
  }

  /**
   * setChartPaddingRight
   *
   * @param padding
   */
  public void setChartPaddingRight(int padding) {
    paddingRight = padding;
  }

  /**
   * setSingleTapHandler
   * <p>
   * The detector is fed every touch event received by the chart.
   *
   * @param detector
   */
  public void setSingleTapHandler(GestureDetector detector) {
    gestureDetectorForSingleTap = detector;
  }

  /**
   * handlePinchGesture
   * <p/>
   * This value is supplied from the onTouchEvent.
   *
   * @param scale
   */
  void handlePinchGesture(int stage, MotionEvent arg1, float scale) {
    if (!enablePinching) {
      return;
    }
    if (!(enableYAxisZoom || enableXAxisZoom)) {
      return;
    }
    if (stage == PINCH_BEGAN) {
      float px1 = arg1.getX(0);
      float py1 = arg1.getY(0);
      float px2 = arg1.getX(1);
      float py2 = arg1.getY(1);
      float absDx = Math.abs(px2 - px1);
      float absDy = Math.abs(py2 - py1);
      // Establish the starting center point
      startPinchCenter = new PointF();
      startPinchCenter.x = (px1 + px2) / 2;
      startPinchCenter.y = (py1 + py2) / 2;
      if (enableYAxisZoom && enableXAxisZoom) {
        // Finger are currently right/left; zoom x
        if (absDx > absDy * 2) {
          zoomDirection = ZOOM_HORIZONTAL;
          // Fingers are currently high/low; zoom y
        } else if (absDy > absDx * 2) {
          zoomDirection = ZOOM_VERTICAL;
        } else {
          zoomDirection = ZOOM_BOTH;
        }
      } else if (enableXAxisZoom) {
        zoomDirection = ZOOM_HORIZONTAL;
      } else if (enableYAxisZoom) {
        zoomDirection = ZOOM_VERTICAL;
      }
      // Establish the xPivot
      float xPivotScaled = Math
        .abs((startPinchCenter.x - gridPointOrigin.x) / gridWidth);
      // The y pivot is stored on the primary series so the PINCH_CHANGED stage can read it back.
      xPivot = xMin + (xPivotScaled * (xMax - xMin));
      ChartSeriesInfo csi = getPrimarySeries();
      // Establish the yPivot
      float yPivotScaled = Math
        .abs((startPinchCenter.y - gridPointOrigin.y) / gridHeight);
      float yRange = csi.getSpan();
      csi.yPivot = (yPivotScaled * yRange) + csi.yMin;
    } else if (stage == PINCH_CHANGED) {
      boolean zoomY = zoomDirection == ZOOM_VERTICAL
        || zoomDirection == ZOOM_BOTH;
      boolean zoomX = zoomDirection == ZOOM_HORIZONTAL
        || zoomDirection == ZOOM_BOTH;
      if (zoomX) {
        // The starting span comes from the bounds saved at the first finger down, and the new span
        // is that span divided by scale. For example, 60 units at scale 2 gives 30. The 0.1 floor
        // caps zooming out at ten times the start span, and xMinSpanLimit caps zooming in.
        float xs = startTouchXMax - startTouchXMin;
        // Make sure we don't allow dividing by 0.
        float scaleUsed = Math.max(0.1f, scale);
        // Calculate new x span
        float newXSpan = Math.max((xs / scaleUsed), xMinSpanLimit);
        // Reset the xMin -- will be limited by xMinLimit.
        xMin = Math.max(xMinLimit, xPivot - (newXSpan / 2));
        // Reset the xMax -- will be limited by xMaxLimit.
        xMax = Math.min(xMaxLimit, xPivot + (newXSpan / 2));
        xLabelUnitIncrement = getLabelIncrement(xMax - xMin, true, gridWidth);
      }
      if (zoomY) {
        ChartSeriesInfo csi = getPrimarySeries();
        float ys = startTouchYMax - startTouchYMin;
        // Zooming in on y stops at 5% of the full limit range. For example, limits 0..200 allow a
        // span no smaller than 10.
        float yRangeLimit = (csi.yMaxLimit - csi.yMinLimit) * 0.05f;
        // Make sure we don't allow dividing by 0.
        float thisScale = Math.max(0.1f, scale);
        // Calculate new y span
        float newYSpan = Math.max((ys / thisScale), yRangeLimit);
        // Reset the y-min -- will be limited by yMinLimit.
        csi.yMin = Math.max(csi.yMinLimit, csi.yPivot - (newYSpan / 2));
        // Reset the y-max -- will be limited by yMaxLimit.
        csi.yMax = Math.min(csi.yMaxLimit, csi.yPivot + (newYSpan / 2));
        csi.labelUnitIncrement = getLabelIncrement(csi.yMax - csi.yMin,
          false, gridHeight);
      }
      redrawChart();
    }
  }

  /**
   * onTouchEvent
   *
   * @param event
   * @return boolean
   */
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (!touchEnabled) {
      return false;
    }
    // pass every touch to the single tap handler, if one is set
    if (gestureDetectorForSingleTap != null) {
      gestureDetectorForSingleTap.onTouchEvent(event);
    }
    float currentX;
    float currentY;
    switch (event.getAction() & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        primaryPointerId = event.getPointerId(event.getActionIndex());
        startTouchX = event.getX();
        startTouchY = event.getY();
        startTouchXMin = xMin;
        startTouchXMax = xMax;
        ChartSeriesInfo csi = getPrimarySeries();
        startTouchYMin = csi.yMin;
        startTouchYMax = csi.yMax;
        touchStartTime = event.getEventTime();
        touchEventCount = 0;
        break;
      case MotionEvent.ACTION_MOVE:
        currentX = event.getX();
        currentY = event.getY();
        long eventTimeTaken = event.getEventTime() - touchStartTime;
        // Moves within 150 ms of touch-down are ignored and reported as unhandled. Until then the
        // ViewPager parent may still take the gesture, and the double-tap detector at the end does
        // not see these events.
        if (eventTimeTaken <= 150) {
          return false;
        } else {
          if (parent != null) {
            // Once a drag or pinch is under way, the ViewPager must not take the gesture to change
            // pages.
            parent.requestDisallowInterceptTouchEvent(true);
          }
          touchEventCount += 1;
        }
        if (secondaryPointerId != INVALID_POINTER_ID) {
          currentSpan = spacing(event);
          // Spans of 10 px or less are skipped so a near-zero finger distance never becomes the
          // divisor of a later scale.
          if (currentSpan > 10f) {
            // previousSpan is only set when the second finger lands, so scale is relative to the
            // start of the pinch, not to the previous move. Spreading the fingers to twice their
            // distance gives scale = 2.
            scale = currentSpan / previousSpan;
            handlePinchGesture(PINCH_CHANGED, event, scale);
          }
        } else if (enableDragging) {
          // Allow dragging (panning) of the graph if appropriate.
          if (enableXAxisDrag) {
            float moves = currentX - startTouchX;
            // W = MaxX - MinX
            float xRange = xMax - xMin;
            // Drag is measured from where the finger first went down and applied to the axis
            // bounds saved at that moment, not added per move event. For example, a 10-unit range
            // over 500 px with the finger 100 px to the right gives diffX = 2, so xMin =
            // startTouchXMin - 2.
            float uPerPixelX = xRange / gridWidth;
            float diffX = moves * uPerPixelX;
            // Only the edge the window moves toward is clamped. The other edge is then derived
            // from it, so the span stays xRange even when the window hits xMinLimit or xMaxLimit.
            if (diffX < 0) {
              xMax = Math.min(xMaxLimit, startTouchXMax - diffX);
              xMin = xMax - xRange;
            } else {
              xMin = Math.max(xMinLimit, startTouchXMin - diffX);
              xMax = xMin + xRange;
            }
          }
          if (enableYAxisDrag) {
            // H = MaxY - MinY
            float yMoved = currentY - startTouchY;
            ChartSeriesInfo csiY = getPrimarySeries();
            float yRange = csiY.yMax - csiY.yMin;
            float uPerPixelY = yRange / gridHeight;
            float diffY = yMoved * uPerPixelY;
            // Screen y grows downward, so a downward drag (positive diffY) raises both y bounds
            // and the plotted data follows the finger down.
            if (diffY > 0) {
              csiY.yMax = Math.min(csiY.yMaxLimit, startTouchYMax + diffY);
              csiY.yMin = csiY.yMax - yRange;
            } else {
              csiY.yMin = Math.max(csiY.yMinLimit, startTouchYMin + diffY);
              csiY.yMax = csiY.yMin + yRange;
            }
          }
        }
        redrawChart();
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // Clearing both pointer ids ends any pinch, so later moves of a new touch are treated as
        // drags.
        primaryPointerId = INVALID_POINTER_ID;
        secondaryPointerId = INVALID_POINTER_ID;
        if (parent != null) {
          parent.requestDisallowInterceptTouchEvent(false);
        }
        break;
      case MotionEvent.ACTION_POINTER_DOWN:
        int ptrId = event.getPointerId(event.getActionIndex());
        // A second finger starts a pinch only if it is not the finger that started the touch.
        if (ptrId != primaryPointerId) {
          if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
          }
          secondaryPointerId = ptrId;
          previousSpan = spacing(event);
          if (previousSpan > 10f) {
            handlePinchGesture(PINCH_BEGAN, event, -1);
          }
        }
        break;
      case MotionEvent.ACTION_POINTER_UP:
        handlePinchGesture(PINCH_ENDED, event, scale);
        int keptIndex = event.getActionIndex() == 0 ? 1 : 0;
        primaryPointerId = event.getPointerId(keptIndex);
        secondaryPointerId = INVALID_POINTER_ID;
        startTouchX = event.getX(keptIndex);
        startTouchY = event.getY(keptIndex);
        startTouchXMin = xMin;
        startTouchXMax = xMax;
        ChartSeriesInfo csiUp = getPrimarySeries();
        startTouchYMin = csiUp.yMin;
        startTouchYMax = csiUp.yMax;
        break;
    }
    gestureDetectorForDoubleTap.onTouchEvent(event);
    return true;
  }

  /**
   * Obtains a measurement of the distance between two fingers on the screen
   *
   * @param event
   * @return
   */
  private float spacing(MotionEvent event) {
    // With fewer than two pointers this returns 0, which the 10 px checks treat as no pinch.
    if (event.getPointerCount() < 2) {
      return 0;
    }
    float x = event.getX(0) - event.getX(1);
    float y = event.getY(0) - event.getY(1);
    return (float) Math.sqrt((x * x) + (y * y));
  }

  /**
   * getLabelIncrement
   * <p/>
   * Picks a label step that gives round label values for the given range.
   *
   * @param labelRange
   * @return
   */
  public static float getLabelIncrement(float labelRange,
                                        boolean isTimeBasedValue, int heightINpixels) {
    float labelUnitIncrement = 0;
    if (isTimeBasedValue) {
      // Time-based ranges get steps in sixtieths below 3.1 units, then whole units. For example, a
      // range of 0.5 gives 5/60, 5 gives 1, and 50 gives 10. Past the table, the step is a tenth
      // of the integer range, so 2500 gives 250.
      if (Math.abs(labelRange) < 0.2) {
        labelUnitIncrement = 1 / (float) 60;
      } else if (Math.abs(labelRange) < 0.6) {
        labelUnitIncrement = (float) 5 / 60;
      } else if (Math.abs(labelRange) < 1) {
        labelUnitIncrement = (float) 10 / 60;
      } else if (Math.abs(labelRange) < 1.2) {
        labelUnitIncrement = (float) 10 / 60;
      } else if (Math.abs(labelRange) < 2.1) {
        labelUnitIncrement = (float) 15 / 60;
      } else if (Math.abs(labelRange) < 3.1) {
        labelUnitIncrement = (float) 30 / 60;
      } else if (Math.abs(labelRange) < 6.1) {
        labelUnitIncrement = (float) 1;
      } else if (Math.abs(labelRange) < 16.1) {
        labelUnitIncrement = (float) 2;
      } else if (Math.abs(labelRange) < 45.1) {
        labelUnitIncrement = (float) 5;
      } else if (Math.abs(labelRange) < 60.1) {
        labelUnitIncrement = (float) 10;
      } else if (Math.abs(labelRange) < 90.1) {
        labelUnitIncrement = (float) 15;
      } else if (Math.abs(labelRange) < 120.1) {
        labelUnitIncrement = (float) 30;
      } else if (Math.abs(labelRange) < 400.1) {
        labelUnitIncrement = (float) 60;
      } else if (Math.abs(labelRange) < 1200) {
        labelUnitIncrement = (float) 120;
      } else {
        labelUnitIncrement = (int) (labelRange) / 10;
      }
    } else {
      // General values
      if (Math.abs(labelRange) < 1) {
        labelUnitIncrement = (float) 0.1;
      } else if (Math.abs(labelRange) < 1.2) {
        labelUnitIncrement = (float) 0.2;
      } else if (Math.abs(labelRange) < 2) {
        labelUnitIncrement = (float) 0.5;
      } else if (Math.abs(labelRange) < 3) {
        labelUnitIncrement = (float) 0.5;
      } else if (Math.abs(labelRange) < 6) {
        labelUnitIncrement = (float) 1;
      } else if (Math.abs(labelRange) < 12) {
        labelUnitIncrement = (float) 2;
      } else if (Math.abs(labelRange) < 30) {
        labelUnitIncrement = (float) 5;
      } else if (Math.abs(labelRange) < 60) {
        labelUnitIncrement = (float) 10;
      } else if (Math.abs(labelRange) < 160) {
        labelUnitIncrement = (float) 20;
      } else if (Math.abs(labelRange) < 300) {
        labelUnitIncrement = (float) 50;
      } else if (Math.abs(labelRange) < 600) {
        labelUnitIncrement = (float) 100;
      } else if (Math.abs(labelRange) < 1600) {
        labelUnitIncrement = (float) 200;
      } else if (Math.abs(labelRange) < 3000) {
        labelUnitIncrement = (float) 500;
      } else if (Math.abs(labelRange) < 6000) {
        labelUnitIncrement = (float) 1000;
      } else if (Math.abs(labelRange) < 16000) {
        labelUnitIncrement = (float) 2000;
      } else if (Math.abs(labelRange) < 30000) {
        labelUnitIncrement = (float) 5000;
      } else if (Math.abs(labelRange) < 60000) {
        labelUnitIncrement = (float) 10000;
      } else {
        labelUnitIncrement = (int) (labelRange) / 10;
      }
    }
    return labelUnitIncrement;
  }

  /**
   * setTouchEnabled
   *
   * @param enabled
   */
  public void setTouchEnabled(boolean enabled) {
    touchEnabled = enabled;
  }

  /**
   * setEnableXAxisDrag
   *
   * @param doDrag
   */
  public void setEnableXAxisDrag(boolean doDrag) {
    enableXAxisDrag = doDrag;
  }

  /**
   * isEnableXAxisDrag
   *
   * @return
   */
  public boolean isEnableXAxisDrag() {
    return enableXAxisDrag;
  }

  /**
   * setEnableYAxisDrag
   *
   * @param doDrag
   */
  public void setEnableYAxisDrag(boolean doDrag) {
    enableYAxisDrag = doDrag;
  }

  /**
   * isEnableYAxisDrag
   *
   * @return
   */
  public boolean isEnableYAxisDrag() {
    return enableYAxisDrag;
  }

  /**
   * setXMinLimit
   *
   * @param limitMin
   */
  public void setXMinLimit(float limitMin) {
    this.xMinLimit = limitMin;
  }

  /**
   * setXMaxLimit
   *
   * @param limitMax
   */
  public void setXMaxLimit(float limitMax) {
    this.xMaxLimit = limitMax;
  }

  /**
   * setXMinDefault
   *
   * @param xMin
   */
  public void setXMinDefault(float xMin) {
    this.xMinDefault = xMin;
  }

  /**
   * setXMaxDefault
   *
   * @param xMax
   */
  public void setXMaxDefault(float xMax) {
    this.xMaxDefault = xMax;
  }

  /**
   * setXAxisMin
   * <p/>
   *
   * @param min
   */
  public void setXAxisMin(float min) {
    xMin = min;
    xMinDefault = min;
  }

  /**
   * getXAxisMin
   *
   * @return
   */
  public float getXAxisMin() {
    return xMin;
  }

  /**
   * setXAxisMax
   *
   * @param max
   */
  public void setXAxisMax(float max) {
    xMax = max;
    xMaxDefault = max;
  }

  /**
   * getXAxisMax
   *
   * @return
   */
  public float getXAxisMax() {
    return xMax;
  }

  /**
   * isShowZoneLabels
   *
   * @return boolean
   */
  public boolean isShowZoneLabels() {
    return showZoneLabels;
  }

  /**
   * setXAxisLabelColor
   *
   * @param axisColor
   */
  public void setXAxisLabelColor(int axisColor) {
    this.xAxisLabelColor = axisColor;
  }

  /**
   * setScreenBackgroundColor
   *
   * @param background
   */
  public void setScreenBackgroundColor(int background) {
    this.screenBackgroundColor = background;
  }

  /**
   * setGridBackgroundColor
   *
   * @param background
   */
  public void setGridBackgroundColor(int background) {
    this.gridBackgroundColor = background;
  }

  /**
   * setGridColor
   *
   * @param color
   */
  public void setGridColor(int color) {
    this.gridColor = color;
    gridPaint.setColor(color);
  }

  public Rect getGridRect() {
    return gridRect;
  }

  /**
   * setXAxisLabelIncrement
   *
   * @param interval
   */
  public void setXAxisLabelIncrement(float interval) {
    xLabelUnitIncrement = interval;
  }

  /**
   * setGridLineWidth
   *
   * @param lineWidth
   */
  public void setGridLineWidth(float lineWidth) {
    this.gridLineWidth = lineWidth;
  }

  /**
   * showGrid
   *
   * @param grid
   */
  public void showGrid(boolean grid) {
    this.showHorGrid = grid;
    this.showVerGrid = grid;
  }

  /**
   * showHorGrid
   *
   * @param horGrid
   */
  public void showHorGrid(boolean horGrid) {
    this.showHorGrid = horGrid;
  }

  /**
   * showVerGrid
   *
   * @param verGrid
   */
  public void showVerGrid(boolean verGrid) {
    this.showVerGrid = verGrid;
  }

  /**
   * setTitleLabel
   *
   * @param titleLabel
   */
  public void setTitleLabel(String titleLabel) {
    this.titleLabel = titleLabel;
  }

  /**
   * setTitleLabelSize
   *
   * @param titleLabelSize
   */
  public void setTitleLabelSize(int titleLabelSize) {
    this.titleLabelSize = titleLabelSize;
  }

  /**
   * setUnitsLabel
   *
   * @param unitsLabel
   */
  public void setUnitsLabel(String unitsLabel) {
    this.unitsLabel = unitsLabel;
  }

  /**
   * setUnitsLabelSize
   *
   * @param unitsLabelSize
   */
  public void setUnitsLabelSize(int unitsLabelSize) {
    this.unitsLabelSize = unitsLabelSize;
  }

  /**
   * showGradientBackground
   *
   * @param showGradient
   */
  public void showGradientBackground(boolean showGradient) {
    this.showGradientBackground = showGradient;
  }

  /**
   * setDaylightMode
   *
   * @param daylight
   */
  public void setDaylightMode(boolean daylight) {
    // Only a real change triggers a redraw.
    if (this.daylightMode != daylight) {
      this.daylightMode = daylight;
      redrawChart();
    }
  }

  /**
   * isDaylightMode
   * <p/>
   * Follows the app theme unless rolling display is allowed, in which case the daylight mode
   * setting is used.
   *
   * @return
   */
  public boolean isDaylightMode() {
    // Unless rolling display is allowed, the app theme decides and the value set by
    // setDaylightMode is ignored.
    return (!shouldAllowRollingDisplay) ? (!FDTheme.isDarkTheme())
      : daylightMode;
  }

  /**
   * showZoneLabels
   *
   * @param show
   */
  public void showZoneLabels(boolean show) {
    showZoneLabels = show;
  }

  /**
   * enableTapToZoom
   *
   * @param enable
   */
  public void enableTapToZoom(boolean enable) {
    tapToZoomEnabled = enable;
  }

  /**
   * enablePinching
   *
   * @param enable
   */
  public void enablePinching(boolean enable) {
    enablePinching = enable;
  }

  /**
   * enableDragging
   *
   * @param enable
   */
  public void enableDragging(boolean enable) {
    enableDragging = enable;
  }

  /**
   * setDrawSmoothed
   *
   * @param smoothed
   */
  public void setDrawSmoothed(boolean smoothed) {
    this.drawSmoothed = smoothed;
  }

  /**
   * setSmoothingSpan
   *
   * @param smoothingSpan
   */
  public void setSmoothingSpan(int smoothingSpan) {
    this.smoothingSpan = smoothingSpan;
  }

  /**
   * setDrawRawData
   *
   * @param raw
   */
  public void setDrawRawData(boolean raw) {
    this.drawRawData = raw;
  }

  /**
   * setShouldAllowRollingDisplay
   *
   * @param shouldAllow
   */
  public void setShouldAllowRollingDisplay(boolean shouldAllow) {
    this.shouldAllowRollingDisplay = shouldAllow;
  }

  /**
   * setRollingDisplayMode
   *
   * @param rolling
   */
  public void setRollingDisplayMode(boolean rolling) {
    this.rollingDisplayMode = rolling;
  }

  /**
   * setTapToZoomAroundLastPoint
   *
   * @param zoomAroundLastPoint
   */
  public void setTapToZoomAroundLastPoint(boolean zoomAroundLastPoint) {
    this.tapToZoomAroundLastPoint = zoomAroundLastPoint;
  }

  /**
   * setShowZoneLabels
   *
   * @param showLabels
   */
  public void setShowZoneLabels(boolean showLabels) {
    this.showZoneLabels = showLabels;
  }

  /**
   * setViewParent
   *
   */
  public void setViewParent(ViewPager viewPagerParent) {
    this.parent = viewPagerParent;
  }

  /**
   * handleDoubleTapGesture
   */
  private class handleDoubleTapGesture extends
    SimpleOnGestureListener {

    /**
     * onDoubleTap
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
      float xTapped = e.getX();
      float yTapped = e.getY();
      DebugLog.i(TAG, "Double Tap: Tapped at: (" + xTapped + "," + yTapped
        + ")");
      PointF ptTapped = new PointF(xTapped, yTapped);
      if (tapToZoomEnabled) {
        // Rolling display is only entered when it is allowed, and it is dropped again when the
        // zoom wraps back to 1.
        rollingDisplayMode = shouldAllowRollingDisplay;
        // Each double tap doubles the zoom, and anything past 7 resets to full scale, so repeated
        // taps cycle 1, 2, 4, 1.
        zoomLevel = zoomLevel * 2;
        if (zoomLevel > 7) {
          zoomLevel = 1;
          rollingDisplayMode = false;
        }
        // The tapped y is taken relative to the grid origin to get the fraction of the
        // current y range used as the pivot.
        float yPercent = Math.abs((gridPointOrigin.y - ptTapped.y) / gridHeight);
        // 1. Adjust the YAxis, using either the last point or the tapped point as the pivot
        if (tapToZoomAroundLastPoint) {
          adjustYAxisToZoomAndSpan();
        } else {
          // zoom around the tapped point
          ChartSeriesInfo csi = getPrimarySeries();
          float yDefaultRange = csi.yMaxDefault - csi.yMinDefault;
          float yRangeCurrent = Math.max(0.1f, csi.yMax - csi.yMin);
          if ((int) zoomLevel == 1) {
            csi.yMin = csi.yMinDefault;
            csi.yMax = Math.max(csi.yMax, csi.yMaxDefault);
            xMin = xMinDefault;
            xMax = xMaxDefault;
          } else {
            float zoomedYRange = yDefaultRange / zoomLevel;
            csi.yPivot = (yRangeCurrent * yPercent) + csi.yMin;
            csi.yMin = Math.max(csi.yMinLimit, csi.yPivot
              - (zoomedYRange / 2));
            csi.yMax = Math.min(csi.yMaxLimit, csi.yPivot
              + (zoomedYRange / 2));
          }
          csi.labelUnitIncrement = getLabelIncrement(csi.yMax - csi.yMin,
            false, gridHeight);
        }
        // 2. For the x-axis, zoom around the tapped point or use the rolling display span
        if (!shouldAllowRollingDisplay) {
          if (zoomLevel > 1 && enableXAxisZoom) {
            float xDefaultRange = xMaxDefault - xMinDefault;
            // The tap is taken as a fraction of the grid width and mapped into the current x
            // range. The new span of default range / zoom is then centered on that point.
            float xPercent = Math.abs((ptTapped.x - gridPointOrigin.x)
              / gridWidth);
            float zoomedXRange = xDefaultRange / zoomLevel;
            float xRangeCurrent = Math.max(0.1f, xMax - xMin);
            xPivot = (xRangeCurrent * xPercent) + xMin;
            xMin = xPivot - (zoomedXRange / 2);
            xMax = xPivot + (zoomedXRange / 2);
          } else {
            // show the whole area
            xMax = xMaxDefault;
            xMin = xMinDefault;
          }
        } else {
          if (rollingDisplayMode) {
            adjustXAxisToZoomAndSpan();
          } else {
            // show the whole area
            xMax = xMaxDefault;
            xMin = xMinDefault;
          }
        }
        // adjust the xLabelUnitIncrement based on the newly calculated xMin/xMax values
        xLabelUnitIncrement = getLabelIncrement(xMax - xMin, true, gridWidth);
        redrawChart();
      }
      return true;
    }
  } // handleDoubleTapGesture
  private static final String TAG = "ChartView";

} // ChartView
