/*
 * Drives a ChartView from a Workout. Callers set the chart, the workout and a data mode.
 * createChart then picks a series type and sets titles and interaction flags, and setUpTableData
 * sizes the x axis in minutes. One create…Series method then sets the y ranges, zone bands and
 * interval bands and adds a point per snapshot. Afterwards addSnapshot appends live points through
 * addSnapshotForSeries, and updateChartForWorkoutDuration stretches the x axis and throttles
 * y-axis refits. The chart, workout, series type, data mode and last-refit time are instance state
 * shared by all these steps, so chart and workout must be set before createChart or any update
 * call.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.graphics.Color;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.workout.routine.RoutineDef;
import com.elvalio.kit.chart.ChartSeries;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.routines.ActiveRoutine;
import com.elvalio.kit.routines.ActiveRoutineInterval;
import com.elvalio.kit.targetzones.TargetHeartZone;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.targetzones.TargetPaceZone;
import com.elvalio.kit.targetzones.TargetPowerZone;
import com.elvalio.kit.targetzones.TargetPowerZoneSet;
import com.elvalio.kit.targetzones.TargetPowerZoneSetList;
import com.elvalio.kit.targetzones.TargetZone;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.util.MathUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutType;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Configures a ChartView and fills it with workout data for a given series type.
 */
public class ChartAdapter {
    private static final String TAG = "ChartAdapter";
    /**
     * Passed to every series as its minimum pixel gap between plotted points.
     */
    public static final int WORKOUT_CHART_MIN_PIXELS_BETWEEN_POINTS = 1;

    /**
     * LIVE allows rolling display and tap-to-zoom around the last point. HISTORICAL, the
     * constructor default, is the only mode with x-axis drag and pinching. The two RECOVERY modes
     * fix the x axis at 2 minutes. HOMESCREEN hides zone labels and axis labels and turns off
     * touch gestures on the heart chart.
     */
    public static final int CHART_DATAMODE_LIVE = 0;
    public static final int CHART_DATAMODE_HISTORICAL = 1;
    public static final int CHART_DATAMODE_RECOVERY_LIVE = 2;
    public static final int CHART_DATAMODE_RECOVERY_HISTORICAL = 3;
    public static final int CHART_DATAMODE_HOMESCREEN = 4;

    /**
     * AUTOMATIC and STRIDES add no series at all. RECOVERY draws into the BPM set, using the
     * recovery snapshots instead of the regular ones.
     */
    public static final int WORKOUTCHART_SERIESTYPE_AUTOMATIC = 0;
    public static final int WORKOUTCHART_SERIESTYPE_BPM = 1;
    public static final int WORKOUTCHART_SERIESTYPE_RECOVERY = 2;
    public static final int WORKOUTCHART_SERIESTYPE_PACE = 3;
    public static final int WORKOUTCHART_SERIESTYPE_SPEED = 4;
    public static final int WORKOUTCHART_SERIESTYPE_CADENCE = 5;
    public static final int WORKOUTCHART_SERIESTYPE_POWER = 6;
    public static final int WORKOUTCHART_SERIESTYPE_ELEVATION = 7;
    public static final int WORKOUTCHART_SERIESTYPE_STRIDES = 8;


    /**
     * Set ids passed to chart.getSeriesInfo. The bulk builders and addSnapshotForSeries look up
     * the same id for a given series type, so a change to one id has to be made in both places.
     */
    public static final String GRAPH_SETID_BPM = "bpmData";
    public static final String GRAPH_SETID_SPEED = "speedData";
    public static final String GRAPH_SETID_RPM = "rpmData";
    public static final String GRAPH_SETID_PACE = "paceData";
    public static final String GRAPH_SETID_POWER = "powerData";
    public static final String GRAPH_SETID_ELEVATION = "elevationData";
    private ChartView chart = null;
    private Workout workout;
    private Context context;
    private int seriesType;
    private int dataMode;
    /**
     * Elapsed minutes at the last y-axis refit in updateChartForWorkoutDuration. It starts at 0
     * and is only ever raised there, which limits refits to one per 0.1 minute of elapsed time.
     */
    private float lastYAxisUpdate;

    /**
     * Keeps the application context rather than the caller's. The adapter starts in historical
     * mode until setDataMode changes it.
     */
    public ChartAdapter(Context context) {
        this.context = context.getApplicationContext();
        dataMode = CHART_DATAMODE_HISTORICAL;
    }

    public void setChart(ChartView chart) {
        this.chart = chart;
    }

    public ChartView getChart() {
        return this.chart;
    }

    public void setSeriesType(int seriesType) {
        this.seriesType = seriesType;
    }

    public int getSeriesType() {
        return seriesType;
    }

    public void setDataMode(int mode) {
        this.dataMode = mode;
    }

    public int getDataMode() {
        return this.dataMode;
    }

    /**
     * Sets the title, its size and the gradient for pace, speed, cadence, power, elevation and
     * recovery-historical charts; the heart-rate chart gets no title here. Every type except
     * recovery also gets a units label. The workout must already be set because the units labels
     * come from it. The data mode must be set first because it decides rolling display and
     * tap-to-zoom before setUpTableData builds the series.
     */
    public void createChart(int type) {
        setSeriesType(type);
        if (seriesType == WORKOUTCHART_SERIESTYPE_PACE) {
            chart.setTitleLabel(ElvalioApplication.get().getString(R.string.pace));
            chart.setTitleLabelSize(DensityTool.adjustToDensity(context, 65f));
            chart.setUnitsLabel(String.format("min %s", workout.getFootPodSpeedTitle()));
            chart.setUnitsLabelSize(DensityTool.adjustToDensity(context, 20f));
            chart.showGradientBackground(true);
        } else if (seriesType == WORKOUTCHART_SERIESTYPE_SPEED) {
            chart.setTitleLabel(ElvalioApplication.get().getString(R.string.speed));
            chart.setTitleLabelSize(DensityTool.adjustToDensity(context, 65f));
            chart.setUnitsLabel(workout.getMPHTitle());
            chart.setUnitsLabelSize(DensityTool.adjustToDensity(context, 20f));
            chart.showGradientBackground(true);
        } else if (seriesType == WORKOUTCHART_SERIESTYPE_CADENCE) {
            chart.setTitleLabel(ElvalioApplication.get().getString(R.string.cadence));
            chart.setTitleLabelSize(DensityTool.adjustToDensity(context, 65f));
            chart.setUnitsLabel(workout.getRPMTitle());
            chart.setUnitsLabelSize(DensityTool.adjustToDensity(context, 20f));
            chart.showGradientBackground(true);
        } else if (seriesType == WORKOUTCHART_SERIESTYPE_POWER) {
            chart.setTitleLabel("Power");
            chart.setTitleLabelSize(DensityTool.adjustToDensity(context, 65f));
            chart.setUnitsLabel(workout.getWattsTitle());
            chart.setUnitsLabelSize(DensityTool.adjustToDensity(context, 20f));
            chart.showGradientBackground(true);
        } else if (seriesType == WORKOUTCHART_SERIESTYPE_ELEVATION) {
            chart.setTitleLabel(ElvalioApplication.get().getString(R.string.elevation));
            chart.setTitleLabelSize(DensityTool.adjustToDensity(context, 45f));
            chart.setUnitsLabel(workout.getAltitudeUnitsTitle());
            chart.setUnitsLabelSize(DensityTool.adjustToDensity(context, 20f));
            chart.showGradientBackground(true);
        } else if (seriesType == WORKOUTCHART_SERIESTYPE_RECOVERY && dataMode == CHART_DATAMODE_RECOVERY_HISTORICAL) {
            chart.setTitleLabel(ElvalioApplication.get().getString(R.string.recovery));
            chart.setTitleLabelSize(DensityTool.adjustToDensity(context, 55f));
        }

        // Rolling display is allowed only in the two live modes and still starts switched off.
        // Tap-to-zoom around the last point applies only to the normal live mode.
        chart.setShouldAllowRollingDisplay(dataMode == CHART_DATAMODE_LIVE || dataMode == CHART_DATAMODE_RECOVERY_LIVE);
        chart.setRollingDisplayMode(false);
        chart.setTapToZoomAroundLastPoint(dataMode == CHART_DATAMODE_LIVE);
        setUpTableData();
    }

    /**
     * Sizes the x axis in minutes from the workout's elapsed time and the data mode. It then
     * dispatches to the series builder for the current type and redraws once, so the chart first
     * renders with all points and ranges in place.
     */
    private void setUpTableData() {
        float maxX;

        float currMinutes = workout.getElapsedSeconds() / 60f;
        // Live mode adds headroom of 20% of elapsed time, but at least 10 minutes: 30 minutes
        // gives 30 + max(6, 10) = 40, and 60 minutes gives 72. Recovery views are fixed at 2
        // minutes. Historical and home-screen views add 8% with a 1-minute floor, so an empty
        // workout still has a span; 30 minutes gives 32.4.
        if (dataMode == CHART_DATAMODE_LIVE) {
            maxX = currMinutes + Math.max(currMinutes * 0.2f, 10);
        } else if (dataMode == CHART_DATAMODE_RECOVERY_LIVE || dataMode == CHART_DATAMODE_RECOVERY_HISTORICAL) {
            maxX = 2.0f;
        } else {
            maxX = Math.max(1f, currMinutes * 1.08f);
        }

        float minX = 0;
        // The label step is derived from the span. Both the visible axis and its drag/zoom limits
        // are pinned to 0..maxX.
        float increment = ChartView.getLabelIncrement(maxX - minX, true, 0);

        // An alpha of 1 out of 255 makes the screen background almost fully transparent.
        chart.setScreenBackgroundColor(Color.argb(1, 0, 0, 0));
        chart.setXAxisLabelIncrement(increment);
        chart.setXAxisMin(0);
        chart.setXAxisMax(maxX);
        chart.setXMinLimit(0);
        chart.setXMaxLimit(maxX);
        chart.setXAxisLabelColor(Color.WHITE);
        chart.setGridLineWidth(1);

        // AUTOMATIC, STRIDES and any unlisted type add no series, but the chart is still redrawn
        // below.
        switch (seriesType) {
            case WORKOUTCHART_SERIESTYPE_AUTOMATIC:
            default:
                break;
            case WORKOUTCHART_SERIESTYPE_BPM:
            case WORKOUTCHART_SERIESTYPE_RECOVERY:
                createHeartSeries();
                break;
            case WORKOUTCHART_SERIESTYPE_PACE:
                createPaceSeries();
                break;
            case WORKOUTCHART_SERIESTYPE_SPEED:
                createSpeedSeries();
                break;
            case WORKOUTCHART_SERIESTYPE_CADENCE:
                createCadenceSeries();
                break;
            case WORKOUTCHART_SERIESTYPE_ELEVATION:
                createElevationSeries();
                break;
            case WORKOUTCHART_SERIESTYPE_POWER:
                createPowerSeries();
                break;
            case WORKOUTCHART_SERIESTYPE_STRIDES:
                break;
        }
        chart.redrawChart();
    }


    /**
     * Builds the heart-rate line into the BPM set, from either the recovery or the regular
     * snapshots. It sets interaction flags and derives the y range from the zone set. It lowers
     * the default floor when many readings sit under it, draws zone and interval bands, then adds
     * points, filling gaps with the previous reading.
     */
    private void createHeartSeries() {
        DebugLog.i(TAG, "Creating Heart Series");
        ArrayList<WSnapshot> snapshotArray;
        if (seriesType == WORKOUTCHART_SERIESTYPE_RECOVERY) {
            snapshotArray = workout.getRecoverySnapshotArray();
        } else {
            snapshotArray = workout.getSnapshotArray();
        }
        int size = snapshotArray.size();

        // Set up chart
        if (dataMode == CHART_DATAMODE_HOMESCREEN) {
            // Home-screen charts are static: no zone labels, tapping, dragging or pinching.
            chart.setShowZoneLabels(false);
            chart.enableTapToZoom(false);
            chart.enableDragging(false);
            chart.enablePinching(false);
        }
        chart.showHorGrid(false);
        chart.showVerGrid(false);
        chart.setDrawSmoothed(false);
        // X-axis dragging and pinching are on only for a finished workout; every other mode turns
        // them off here.
        chart.setEnableXAxisDrag(dataMode == CHART_DATAMODE_HISTORICAL);
        chart.enablePinching(dataMode == CHART_DATAMODE_HISTORICAL);
        chart.setSmoothingSpan(0);
        chart.setBackgroundColor(Color.BLACK);

        //################################
        // Set up BPM series data set info
        ChartSeries.ChartSeriesInfo seriesInfo = chart.getSeriesInfo(GRAPH_SETID_BPM);
        //noinspection ConstantConditions
        seriesInfo.lineColor = Color.WHITE;
        seriesInfo.lineWidth = DensityTool.adjustToDensity(context, 6f);
        seriesInfo.legendColor = Color.WHITE;
        seriesInfo.labelColor = Color.WHITE;
        seriesInfo.isPrimary = true;
        // Home-screen charts hide both rows of axis labels.
        seriesInfo.suppressXAxisLabels = (dataMode == CHART_DATAMODE_HOMESCREEN);
        seriesInfo.suppressYAxisLabels = (dataMode == CHART_DATAMODE_HOMESCREEN);

        TargetHeartZoneSet zoneSet = getHeartRateZoneForWorkout();

        // Without a zone set, neither on the workout nor as a profile default, none of the range
        // fields are assigned here, so they keep whatever the series info already held.
        if (zoneSet != null) {
            float maxBPM = zoneSet.getMaxBPM();
            float minBPM = zoneSet.getMinBPM();

            // Y axis range depends on the kind of zone set.
            if (!zoneSet.isDigifitZones()) {
                // For this kind of zone set the floor is fixed at 50 BPM and the top follows the
                // set's maximum. With maxBPM 190 the zoom ceiling is 220, the visible top 200, and
                // the default floor min(114, minBPM).
                seriesInfo.yMinLimit = 50;
                seriesInfo.yMaxLimit = 30 + maxBPM;
                seriesInfo.yMin = 50;
                seriesInfo.yMax = 10 + maxBPM;
                seriesInfo.labelUnitIncrement = ChartView.getLabelIncrement(seriesInfo.yMax - seriesInfo.yMin, false, 0);
                seriesInfo.yMinDefault = Math.min(0.6f * maxBPM, minBPM);
                seriesInfo.yMaxDefault = seriesInfo.yMax;
            } else {
                // For the other kind, everything scales with maxBPM. At 190 the visible range is
                // 95 to 209 with labels every 19 BPM and a zoom ceiling of 228, while the zoom
                // floor stays at 50.
                seriesInfo.yMinLimit = 50;
                seriesInfo.yMaxLimit = 1.2f * maxBPM;
                seriesInfo.yMin = 0.5f * maxBPM;
                seriesInfo.yMax = 1.1f * maxBPM;
                seriesInfo.labelUnitIncrement = 0.1f * maxBPM;
                seriesInfo.yMinDefault = seriesInfo.yMin;
                seriesInfo.yMaxDefault = seriesInfo.yMax;
            }
        }


        // If many readings fall below the default minimum, lower it.
        if (size > 10) {
            // Only runs with more than 10 snapshots spanning over 10 seconds, so short or sparse
            // recordings keep the floor taken from the zone set.
            WSnapshot snapshot1 = snapshotArray.get(size - 1);
            WSnapshot snapshot2 = snapshotArray.get(0);

            if (snapshot1.getElapsedSeconds() - snapshot2.getElapsedSeconds() > 10) {
                int zeroValueCount = 0;
                float maxValueSeen = 0;
                float minValueSeen = Float.MAX_VALUE;
                // Counts positive readings below the default floor (zeros are excluded) and tracks
                // the lowest positive reading. If over a quarter of all snapshots fall below, the
                // floor drops to that lowest reading but not under yMinLimit. Example: 100
                // readings, 30 of them under a floor of 114, lowest reading 88: the floor becomes
                // max(50, 88) = 88.
                for (int i = 0; i < size; i++) {
                    WSnapshot snapshot = snapshotArray.get(i);
                    snapshot.getCurrBPM();
                    maxValueSeen = Math.max(maxValueSeen, snapshot.getCurrBPM());
                    minValueSeen = snapshot.getCurrBPM() > 0 ? Math.min(minValueSeen, snapshot.getCurrBPM()) : minValueSeen;
                    if (snapshot.getCurrBPM() < seriesInfo.yMinDefault && snapshot.getCurrBPM() > 0) {
                        zeroValueCount++;
                    }
                }

                float percent = ((float) zeroValueCount) / size;
                if (percent > .25) {
                    seriesInfo.yMinDefault = Math.max(seriesInfo.yMinLimit, minValueSeen);
                }
            }
        }

        // set y min - max to default
        seriesInfo.yMin = seriesInfo.yMinDefault;
        seriesInfo.yMax = seriesInfo.yMaxDefault;
        seriesInfo.setMinimumPixelsBetweenPoints(WORKOUT_CHART_MIN_PIXELS_BETWEEN_POINTS);

        // 1: heart rate zones
        setupChartZoneLabels(seriesInfo, 1);
        // Zone bands are drawn first, then interval bands. The interval call returns without
        // drawing for unstructured workouts, quick-start routines and the recovery series.
        setupChartWorkoutIntervals(workout.getActiveRoutine(), 1);

        //################################
        // Add points
        float lastValue = getFirstBPMValue(snapshotArray);
        // Zero or negative readings repeat the previous value. Seeding with the first positive
        // reading makes leading gaps draw at that reading instead of at 0, so readings 0, 0, 120,
        // 0, 125 plot as 120, 120, 120, 120, 125. If no reading is positive, every point is 0.
        for (int i = 0; i < size; i++) {
            WSnapshot snapshot = snapshotArray.get(i);
            float minutes = snapshot.getElapsedSeconds() / 60f;
            if (seriesInfo != null) {
                float value = snapshot.getCurrBPM();
                if (value <= 0) {
                    value = lastValue;
                }
                lastValue = value;

                ChartSeries.ChartDataPoint point = ChartSeries.ChartDataPoint.createWithX(minutes, value);
                chart.addDataPoint(point, seriesInfo.setId);
            }
        }

    }


    /**
     * These setters forward straight to the chart, so setChart must have been called first.
     */
    public void setShowZoneLabels(boolean visible) {
        chart.setShowZoneLabels(visible);
    }

    public void setFontSize(int size) {
        chart.setFontSize(size);
    }

    public void setChartPaddingTop(int p) {
        chart.setChartPaddingTop(p);
    }

    public void setChartPaddingBottom(int p) {
        chart.setChartPaddingBottom(p);
    }

    public void setChartPaddingLeft(int p) {
        chart.setChartPaddingLeft(p);
    }

    public void setChartPaddingRight(int p) {
        chart.setChartPaddingRight(p);
    }

    public void setTouchEnabled(boolean enabled) {
        chart.setTouchEnabled(enabled);
    }

    /**
     * Builds the pace line in the profile's unit system. Y defaults depend on standard versus
     * metric units and on whether the workout is a walk or hike, and the range widens when many
     * paces exceed the default top. In live mode points go through addSnapshotForSeries; otherwise
     * they are added here with gaps held at the last value. Colors and label flags are assigned
     * after the points are added.
     */
    private void createPaceSeries() {
        ArrayList<WSnapshot> snapshotArray = workout.getSnapshotArray();
        int size = snapshotArray.size();

        chart.setGridBackgroundColor(Color.argb(255, 0, 0, 0));
        chart.showHorGrid(true);
        chart.showVerGrid(false);
        chart.setDrawSmoothed(true);
        chart.setEnableXAxisDrag(dataMode == CHART_DATAMODE_HISTORICAL);
        chart.enablePinching(dataMode == CHART_DATAMODE_HISTORICAL);
        chart.setSmoothingSpan(10);

        // Walks and hikes get a slower pace band: in standard units 10 to 55 with labels every 10,
        // against 4 to 18 every 2 for other workouts.
        boolean isLongRangeWorkout = workout.getWorkoutType() == WorkoutType.WALK || workout.getWorkoutType() == WorkoutType.HIKE;

        //################################
        // Set up pace series
        ChartSeries.ChartSeriesInfo seriesInfo = chart.getSeriesInfo(GRAPH_SETID_PACE);
        // Determine graph grid lines / desired pace range.
        if (Profile.getInstance(context).isUnitOfMeasureStandard()) {
            if (isLongRangeWorkout) {
                seriesInfo.yMinLimit = 4;
                seriesInfo.yMaxLimit = 60;
                seriesInfo.yMinDefault = 10;
                seriesInfo.yMaxDefault = 55;
                seriesInfo.labelUnitIncrement = 10;
            } else {
                seriesInfo.yMinLimit = 4;
                seriesInfo.yMaxLimit = 60;
                seriesInfo.yMinDefault = 4;
                seriesInfo.yMaxDefault = 18;
                seriesInfo.labelUnitIncrement = 2;
            }
        } else {
            if (isLongRangeWorkout) {
                seriesInfo.yMinLimit = 3;
                seriesInfo.yMaxLimit = 40;
                seriesInfo.yMinDefault = 3;
                seriesInfo.yMaxDefault = 30;
                seriesInfo.labelUnitIncrement = 5;
            } else {
                seriesInfo.yMinLimit = 3;
                seriesInfo.yMaxLimit = 40;
                seriesInfo.yMinDefault = 3;
                seriesInfo.yMaxDefault = 12;
                seriesInfo.labelUnitIncrement = 1;
            }
        }

        // Widen the range if many values lie above the default maximum
        if (size > 10) {
            WSnapshot snapshot1 = snapshotArray.get(size - 1);
            WSnapshot snapshot2 = snapshotArray.get(0);

            // Widening needs more than a quarter of all snapshots above the default top; paces of
            // 50 or more are not counted. The new top is at least yMaxLimit and at most 60, so
            // metric units with a highest pace of 45 give min(60, max(40, 45)) = 45. The label
            // step is then recomputed from the new span.
            if (snapshot1.getElapsedSeconds() - snapshot2.getElapsedSeconds() > 10) {
                int maxValueCount = 0;
                float maxValueSeen = 0;
                float minValueSeen = 0;
                for (int i = 0; i < size; i++) {
                    WSnapshot snapshot = snapshotArray.get(i);
                    float value;
                    // Workouts flagged for legacy speed read pace through getPaceLegacy. The same
                    // choice is repeated when the points are added below.
                    if (workout.checkLegacySpeedSupport()) {
                        value = snapshot.getPaceLegacy(Profile.getInstance(context).isUnitOfMeasureStandard());
                    } else {
                        value = snapshot.getPace(Profile.getInstance(context).isUnitOfMeasureStandard());
                    }
                    float max = Math.max(maxValueSeen, value);
                    maxValueSeen = max;
                    minValueSeen = Math.max(minValueSeen, value);
                    if (value > seriesInfo.yMaxDefault && value < 50) {
                        maxValueCount++;
                    }
                }

                float percent = ((float) maxValueCount) / size;
                if (percent > .25) {
                    seriesInfo.yMaxDefault = Math.min(60, Math.max(seriesInfo.yMaxLimit, maxValueSeen));
                    seriesInfo.yMinDefault = Math.max(4, Math.min(seriesInfo.yMinLimit, minValueSeen));
                    seriesInfo.yMaxLimit = Math.max(seriesInfo.yMaxDefault, seriesInfo.yMaxLimit);
                    seriesInfo.labelUnitIncrement = ChartView.getLabelIncrement(seriesInfo.yMaxDefault - seriesInfo.yMinDefault, true, 0);
                }
            }
        }
        // 2: pace zones
        setupChartWorkoutIntervals(workout.getActiveRoutine(), 2);
        seriesInfo.yMin = seriesInfo.yMinDefault;
        seriesInfo.yMax = seriesInfo.yMaxDefault;
        seriesInfo.isLabelUnitTimeBased = true;
        //################################
        // Add points
        float lastValue = 0;
        for (int i = 0; i < size; i++) {
            WSnapshot snapshot = snapshotArray.get(i);
            // Live points go through addSnapshotForSeries, which always uses getPace and skips
            // negative values instead of repeating the last one. It also redraws interval bands
            // for each added point.
            if (dataMode == CHART_DATAMODE_LIVE) {
                addSnapshotForSeries(snapshot, seriesType);
            } else {
                float minutes = snapshot.getElapsedSeconds() / 60f;
                if (seriesInfo != null) {
                    float value;
                    if (workout.checkLegacySpeedSupport()) {
                        value = snapshot.getPaceLegacy(Profile.getInstance(context).isUnitOfMeasureStandard());
                    } else {
                        value = snapshot.getPace(Profile.getInstance(context).isUnitOfMeasureStandard());
                    }

                    // Negative paces repeat the previous value, starting from 0; a pace of zero is
                    // kept as a real point.
                    if (value < 0) {
                        value = lastValue;
                    }
                    lastValue = value;

                    ChartSeries.ChartDataPoint point = ChartSeries.ChartDataPoint.createWithX(minutes, value);
                    chart.addDataPoint(point, seriesInfo.setId);
                }
            }
        }

        //################################
        // Set up Pace series data set info
        //noinspection ConstantConditions
        seriesInfo.lineColor = ColorUtil.getDigifitBlue();
        seriesInfo.lineWidth = DensityTool.adjustToDensity(context, 6f);
        seriesInfo.legendColor = Color.WHITE;
        seriesInfo.labelColor = Color.WHITE;
        seriesInfo.isPrimary = true;
        // These fields are set after the points are added and take effect at the redraw that
        // setUpTableData issues once this method returns.
        seriesInfo.suppressHighestLabel = true;
        seriesInfo.setMinimumPixelsBetweenPoints(WORKOUT_CHART_MIN_PIXELS_BETWEEN_POINTS);
    }

    /**
     * Builds the bike-speed line with a default range of 0 to 40, labels every 5 and zoom up to
     * 80. Negative readings hold the last value. No zone or interval bands are drawn for speed.
     */
    private void createSpeedSeries() {
        ArrayList<WSnapshot> snapshotArray = workout.getSnapshotArray();

        int size = snapshotArray.size();

        chart.setGridBackgroundColor(Color.argb(255, 0, 0, 0));
        chart.showHorGrid(true);
        chart.showVerGrid(false);
        chart.setDrawSmoothed(true);
        chart.setEnableXAxisDrag(dataMode == CHART_DATAMODE_HISTORICAL);
        chart.enablePinching(dataMode == CHART_DATAMODE_HISTORICAL);
        chart.setSmoothingSpan(15);

        //################################
        // Set up speed series
        ChartSeries.ChartSeriesInfo seriesInfo = chart.getSeriesInfo(GRAPH_SETID_SPEED);
        // Determine graph grid lines / desired speed range.
        if (Profile.getInstance(context).isUnitOfMeasureStandard()) {
            // Both unit branches assign the same values, so the range does not depend on the unit
            // system.
            seriesInfo.yMinLimit = 0;
            seriesInfo.yMaxLimit = 80;
            seriesInfo.yMinDefault = 0;
            seriesInfo.yMaxDefault = 40;
            seriesInfo.labelUnitIncrement = 5;
        } else {
            seriesInfo.yMinLimit = 0;
            seriesInfo.yMaxLimit = 80;
            seriesInfo.yMinDefault = 0;
            seriesInfo.yMaxDefault = 40;
            seriesInfo.labelUnitIncrement = 5;
        }

        // set y min - max to default
        seriesInfo.yMin = seriesInfo.yMinDefault;
        seriesInfo.yMax = seriesInfo.yMaxDefault;
        seriesInfo.isLabelUnitTimeBased = true;

        //################################
        // Add points
        float lastValue = 0;
        for (int i = 0; i < size; i++) {
            WSnapshot snapshot = snapshotArray.get(i);
            float minutes = snapshot.getElapsedSeconds() / 60f;
            if (seriesInfo != null) {
                float value = snapshot.getBikeSpeed(Profile.getInstance(context).isUnitOfMeasureStandard());
                if (value < 0) {
                    value = lastValue;
                }
                lastValue = value;

                ChartSeries.ChartDataPoint point = ChartSeries.ChartDataPoint.createWithX(minutes, value);
                chart.addDataPoint(point, seriesInfo.setId);
            }
        }

        //################################
        // Set up Speed series data set info

        //noinspection ConstantConditions
        seriesInfo.lineColor = ColorUtil.getDigifitBlue();
        seriesInfo.lineWidth = DensityTool.adjustToDensity(context, 6f);
        seriesInfo.legendColor = Color.WHITE;
        seriesInfo.labelColor = Color.WHITE;
        seriesInfo.isPrimary = true;
        seriesInfo.suppressHighestLabel = true;
        seriesInfo.setMinimumPixelsBetweenPoints(WORKOUT_CHART_MIN_PIXELS_BETWEEN_POINTS);
    }

    /**
     * Builds the cadence line. Bike workouts default to 30–120 with labels every 20, other
     * workouts to 60–120 with labels every 10. The visible range then grows to include every
     * plotted value. No zone or interval bands are drawn for cadence.
     */
    private void createCadenceSeries() {
        ArrayList<WSnapshot> snapshotArray = workout.getSnapshotArray();
        int size = snapshotArray.size();

        chart.setGridBackgroundColor(Color.argb(255, 0, 0, 0));
        chart.showHorGrid(true);
        chart.showVerGrid(false);
        chart.setDrawSmoothed(true);
        chart.setEnableXAxisDrag(dataMode == CHART_DATAMODE_HISTORICAL);
        chart.enablePinching(dataMode == CHART_DATAMODE_HISTORICAL);
        chart.setSmoothingSpan(5);

        //################################
        // Set up cadence series
        ChartSeries.ChartSeriesInfo seriesInfo = chart.getSeriesInfo(GRAPH_SETID_RPM);
        // Determine graph grid lines / desired rpm range.

        seriesInfo.yMinLimit = 0;
        seriesInfo.yMaxLimit = 200;
        if (workout.getWorkoutType() == WorkoutType.BIKE) {
            seriesInfo.yMinDefault = 30;
            seriesInfo.yMaxDefault = 120;
            seriesInfo.labelUnitIncrement = 20;
        } else {
            seriesInfo.yMinDefault = 60;
            seriesInfo.yMaxDefault = 120;
            seriesInfo.labelUnitIncrement = 10;
        }
        // The running bounds start at the defaults, so the final range can only widen: defaults of
        // 30–120 with a peak of 140 give 30–140.
        float minValue = seriesInfo.yMinDefault;
        float maxValue = seriesInfo.yMaxDefault;

        //################################
        // Add points
        float lastValue = 0;
        for (int i = 0; i < size; i++) {
            WSnapshot snapshot = snapshotArray.get(i);
            float minutes = snapshot.getElapsedSeconds() / 60f;
            if (seriesInfo != null) {
                float value = snapshot.getCurrRPM();
                // Negative readings, and readings under 1 that follow a value above 20, repeat the
                // last value. With a last value of 85, a 0 draws as 85; with a last value of 10, a
                // 0 stays 0.
                if (value < 0 || value < 1 && lastValue > 20) {
                    value = lastValue;
                }
                lastValue = value;

                ChartSeries.ChartDataPoint point = ChartSeries.ChartDataPoint.createWithX(minutes, value);
                chart.addDataPoint(point, seriesInfo.setId);

                minValue = minValue > value ? value : minValue;
                maxValue = maxValue < value ? value : maxValue;
            }
        }

        // adjust to min-max values
        seriesInfo.yMin = Math.min(seriesInfo.yMinDefault, minValue);
        seriesInfo.yMax = Math.max(seriesInfo.yMaxDefault, maxValue);

        //################################
        // Set up series data set info
        //noinspection ConstantConditions
        seriesInfo.lineColor = ColorUtil.getDigifitBlue();
        seriesInfo.lineWidth = DensityTool.adjustToDensity(context, 6f);
        seriesInfo.legendColor = Color.WHITE;
        seriesInfo.labelColor = Color.WHITE;
        seriesInfo.isPrimary = true;
        seriesInfo.suppressHighestLabel = true;
        seriesInfo.setMinimumPixelsBetweenPoints(WORKOUT_CHART_MIN_PIXELS_BETWEEN_POINTS);
    }

    /**
     * Builds the power line with a 0–1000 zoom range and labels every 100, widens the view to
     * cover every plotted value, and draws power zones last. The line is white when a power zone
     * set is found and blue otherwise.
     */
    private void createPowerSeries() {
        ArrayList<WSnapshot> snapshotArray = workout.getSnapshotArray();
        int size = snapshotArray.size();

        chart.setGridBackgroundColor(Color.argb(255, 0, 0, 0));
        chart.showHorGrid(true);
        chart.showVerGrid(false);
        // Power is the only series besides heart rate drawn without smoothing.
        chart.setDrawSmoothed(false);
        chart.setEnableXAxisDrag(dataMode == CHART_DATAMODE_HISTORICAL);
        chart.enablePinching(dataMode == CHART_DATAMODE_HISTORICAL);
        chart.setSmoothingSpan(5);

        //################################
        // Set up power series
        ChartSeries.ChartSeriesInfo seriesInfo = chart.getSeriesInfo(GRAPH_SETID_POWER);
        // Determine graph grid lines / desired watts range.

        seriesInfo.yMinLimit = 0;
        seriesInfo.yMaxLimit = 1000;

        seriesInfo.yMinDefault = 0;
        // The default top is 30% above the workout's peak watts, but at least 200: a peak of 250 W
        // gives 325, and a peak of 100 W gives 200.
        seriesInfo.yMaxDefault = (float) Math.max(200, workout.getMaxWattsValue() * 1.3);
        seriesInfo.labelUnitIncrement = 100;

        float minValue = seriesInfo.yMinDefault;
        float maxValue = seriesInfo.yMaxDefault;

        //################################
        // Add points
        float lastValue = 0;
        for (int i = 0; i < size; i++) {
            WSnapshot snapshot = snapshotArray.get(i);
            float minutes = snapshot.getElapsedSeconds() / 60f;
            float value = snapshot.getCurrWatts();
            // Negative watts repeat the previous value; zero is plotted as it is.
            if (value < 0) {
                value = lastValue;
            }
            lastValue = value;

            ChartSeries.ChartDataPoint point = ChartSeries.ChartDataPoint.createWithX(minutes, value);
            chart.addDataPoint(point, seriesInfo.setId);

            minValue = minValue > value ? value : minValue;
            maxValue = maxValue < value ? value : maxValue;
        }

        // adjust to min-max values
        seriesInfo.yMin = Math.min(seriesInfo.yMinDefault, minValue);
        seriesInfo.yMax = Math.max(seriesInfo.yMaxDefault, maxValue);

        //################################
        // Set up series data set info
        seriesInfo.lineColor = (getPowerZoneForWorkout() != null) ? Color.WHITE : ColorUtil.getDigifitBlue();
        seriesInfo.lineWidth = DensityTool.adjustToDensity(context, 6f);
        seriesInfo.legendColor = Color.WHITE;
        seriesInfo.labelColor = Color.WHITE;
        seriesInfo.isPrimary = true;
        seriesInfo.suppressHighestLabel = true;
        seriesInfo.setMinimumPixelsBetweenPoints(WORKOUT_CHART_MIN_PIXELS_BETWEEN_POINTS);

        // 5: power zones
        setupChartZoneLabels(seriesInfo, 5);
    }

    /**
     * Builds the elevation line from snapshot altitudes in the profile's units, skipping values at
     * or below -1000. With more than 10 plotted values the y range is fitted to them. Otherwise it
     * falls back to 0–2000, with zoom limits of -1000 to 27000.
     */
    private void createElevationSeries() {
        ArrayList<WSnapshot> snapshotArray = workout.getSnapshotArray();
        int size = snapshotArray.size();

        chart.setGridBackgroundColor(Color.BLACK);
        chart.showHorGrid(true);
        chart.showVerGrid(false);
        chart.setDrawSmoothed(true);
        chart.setEnableXAxisDrag(dataMode == CHART_DATAMODE_HISTORICAL);
        chart.enablePinching(dataMode == CHART_DATAMODE_HISTORICAL);
        chart.setSmoothingSpan(15);
        chart.setDrawRawData(true);
        //################################
        // Set up elevation series
        ChartSeries.ChartSeriesInfo seriesInfo = chart.getSeriesInfo(GRAPH_SETID_ELEVATION);

        // Both bounds start outside the accepted altitudes, so the first plotted value replaces
        // each of them.
        float minElevation = 30000;
        float maxElevation = -30000;
        int numRealPointsFound = 0;
        for (int i = 0; i < size; i++) {
            WSnapshot snapshot = snapshotArray.get(i);
            float minutes = snapshot.getElapsedSeconds() / 60f;
            if (seriesInfo != null) {
                float value = snapshot.getAltitudeInUnits(Profile.getInstance(context).isUnitOfMeasureStandard());
                // add a point only if value is real
                if (value > -1000) {
                    ChartSeries.ChartDataPoint point = ChartSeries.ChartDataPoint.createWithX(minutes, value);
                    chart.addDataPoint(point, seriesInfo.setId);
                    maxElevation = Math.max(maxElevation, value);
                    minElevation = Math.min(minElevation, value);
                    numRealPointsFound++;
                }
            }
        }

        // If we have enough real points, use those for zoom range
        // otherwise, use the default
        if (numRealPointsFound > 10) {
            // The fitted bounds come from the round-down and round-up helpers with a step of 50.
            // The zoom limits are set equal to them, so panning cannot go past the recorded range.
            seriesInfo.yMinDefault = MathUtil.roundDownToNearest(minElevation, 50f);
            seriesInfo.yMaxDefault = MathUtil.roundUpToNearest(maxElevation, 50f);
            seriesInfo.yMinLimit = seriesInfo.yMinDefault;
            seriesInfo.yMaxLimit = seriesInfo.yMaxDefault;
        } else {
            seriesInfo.yMinLimit = -1000;
            seriesInfo.yMaxLimit = 27000;
            seriesInfo.yMinDefault = 0;
            seriesInfo.yMaxDefault = 2000;
            seriesInfo.labelUnitIncrement = 200;
        }

        // set y min - max to default
        seriesInfo.yMin = seriesInfo.yMinDefault;
        seriesInfo.yMax = seriesInfo.yMaxDefault;
        // The label step set in either branch is replaced here, using the span and the chart's
        // current height, so the 200 from the fallback branch never takes effect.
        seriesInfo.labelUnitIncrement = ChartView.getLabelIncrement(seriesInfo.yMax - seriesInfo.yMin, false, chart.getHeight());
        seriesInfo.isLabelUnitTimeBased = false;

        //################################
        // Set up series data set info
        //noinspection ConstantConditions
        seriesInfo.lineColor = ColorUtil.getDigifitBlue();
        seriesInfo.lineWidth = DensityTool.adjustToDensity(context, 6f);
        seriesInfo.legendColor = Color.WHITE;
        seriesInfo.labelColor = Color.WHITE;
        seriesInfo.isPrimary = true;
        seriesInfo.suppressHighestLabel = true;
        seriesInfo.setMinimumPixelsBetweenPoints(WORKOUT_CHART_MIN_PIXELS_BETWEEN_POINTS);
    }

    public void redrawChart() {
        chart.redrawChart();
    }

    /**
     * Keeps the axes in step with elapsed time during a workout. Recovery modes pin the default x
     * window to 0–2 minutes and refit y based on the latest recovery snapshot. Other modes stretch
     * the default x window to 15% past elapsed time, at least 10 minutes (40 minutes gives 46),
     * and refit x on every call. Y is refit only once elapsed time passes the previous refit by
     * more than 0.1 minute.
     */
    public void updateChartForWorkoutDuration() {
        DebugLog.i(TAG, "updateChartForWorkoutDuration()");
        if (dataMode == CHART_DATAMODE_RECOVERY_LIVE || dataMode == CHART_DATAMODE_RECOVERY_HISTORICAL) {
            chart.setXMinDefault(0);
            chart.setXMaxDefault(2);
            // An empty recovery list leaves the y axis untouched.
            WSnapshot snapshot = workout.getRecoverySnapshotArray().isEmpty() ? null : workout.getRecoverySnapshotArray().get(workout.getRecoverySnapshotArray().size() - 1);
            if (snapshot != null) {
                float minutes = (float) snapshot.getElapsedSeconds() / 60f;
                if (minutes > lastYAxisUpdate + 0.1) {
                    chart.adjustYAxisToZoomAndSpan();
                    lastYAxisUpdate = minutes;
                }
            }
        } else {
            float minutes = (float) workout.getElapsedSeconds() / 60f;
            chart.setXMinDefault(0);
            chart.setXMaxDefault(Math.max(10, minutes * 1.15f));
            if (minutes > (lastYAxisUpdate + 0.1)) {
                // On walks and hikes the BPM defaults follow the workout's own range. The floor is
                // the minimum minus 5 but not under 50, and the top is the maximum plus 5 but at
                // least 10 above that floor. Both go through the rounding helpers with steps of 5
                // and 10; a minimum of 92 and a maximum of 148 give 87 and 153 before rounding.
                if (workout.getWorkoutType() == WorkoutType.WALK || workout.getWorkoutType() == WorkoutType.HIKE) {
                    int minBPM = (int) Math.max(50, workout.getMinBPM() - 5);
                    int maxBPM = (int) Math.max(minBPM + 10, workout.getMaxBPM() + 5);
                    ChartSeries.ChartSeriesInfo seriesInfo = chart.getSeriesInfo(GRAPH_SETID_BPM);
                    if (seriesInfo != null) {
                        seriesInfo.yMinDefault = MathUtil.roundDownToNearest(minBPM, 5f);
                        seriesInfo.yMaxDefault = MathUtil.roundUpToNearest(maxBPM, 10f);
                        DebugLog.i(TAG, String.format(Locale.US, "Updating chart axis: %1.1f, %1.1f", seriesInfo.yMinDefault, seriesInfo.yMaxDefault));
                    }
                }
                chart.adjustYAxisToZoomAndSpan();
                lastYAxisUpdate = minutes;
            }
            chart.adjustXAxisToZoomAndSpan();
        }
    }

    /**
     * Sets the visible x window and recomputes its label step. Unlike setUpTableData, it leaves
     * the x drag limits unchanged.
     */
    void updateXAxis(float min, float max) {
        float increment = ChartView.getLabelIncrement(max - min, true, 0);
        chart.setXAxisLabelIncrement(increment);
        chart.setXAxisMin(min);
        chart.setXAxisMax(max);

        DebugLog.i(TAG, String.format(Locale.US, "updateXAxis() : %1.1f, %1.1f", min, max));
    }

    /**
     * Truncates the chart's x maximum to a whole number.
     */
    int getXAxisMax() {
        return (int) chart.getXAxisMax();
    }

    public Workout getWorkout() {
        return workout;
    }

    public void setWorkout(Workout workout) {
        this.workout = workout;
    }

    /**
     * Appends a live snapshot to the series selected by the last createChart or setSeriesType
     * call.
     */
    public void addSnapshot(WSnapshot snapshot) {
        addSnapshotForSeries(snapshot, seriesType);
    }


    /**
     * Adds one point at the snapshot's elapsed minutes. Invalid readings are skipped here, unlike
     * the bulk builders, which repeat the last value. Each adding case dereferences the series
     * info for its set id, so createChart must have built that series first.
     */
    private void addSnapshotForSeries(WSnapshot snapshot, int seriesType) {

        float minutes = snapshot.getElapsedSeconds() / 60.0f;
        switch (seriesType) {
            case WORKOUTCHART_SERIESTYPE_AUTOMATIC:
                break;
            case WORKOUTCHART_SERIESTYPE_BPM:
            case WORKOUTCHART_SERIESTYPE_RECOVERY: {
                float value = snapshot.getCurrBPM();
                // Heart readings of 30 or less are skipped. Interval bands are still redrawn for
                // every snapshot, including skipped ones.
                if (value > 30) {
                    ChartSeries.ChartSeriesInfo seriesInfo = chart.getSeriesInfo((GRAPH_SETID_BPM));
                    chart.addDataPoint(ChartSeries.ChartDataPoint.createWithX(minutes, value), seriesInfo.setId);
                }
                setupChartWorkoutIntervals(workout.getActiveRoutine(), 1);
                break;
            }
            case WORKOUTCHART_SERIESTYPE_PACE:
                // Pace interval bands are redrawn only when a point is actually added.
                float value = snapshot.getPace(Profile.getInstance(context).isUnitOfMeasureStandard());
                if (value >= 0) {
                    ChartSeries.ChartSeriesInfo seriesInfo = chart.getSeriesInfo((GRAPH_SETID_PACE));
                    chart.addDataPoint(ChartSeries.ChartDataPoint.createWithX(minutes, value), seriesInfo.setId);
                    setupChartWorkoutIntervals(workout.getActiveRoutine(), 2);
                }
                break;
            case WORKOUTCHART_SERIESTYPE_ELEVATION: {
                float altitudeValue = snapshot.getAltitudeInUnits(Profile.getInstance(context).isUnitOfMeasureStandard());
                if (altitudeValue > -1000) {
                    ChartSeries.ChartSeriesInfo seriesInfo = chart.getSeriesInfo((GRAPH_SETID_ELEVATION));
                    chart.addDataPoint(ChartSeries.ChartDataPoint.createWithX(minutes, altitudeValue), seriesInfo.setId);
                }
                break;
            }
            case WORKOUTCHART_SERIESTYPE_SPEED: {
                float speedValue = snapshot.getBikeSpeed(Profile.getInstance(context).isUnitOfMeasureStandard());
                if (speedValue >= 0) {
                    ChartSeries.ChartSeriesInfo seriesInfo = chart.getSeriesInfo((GRAPH_SETID_SPEED));
                    ChartSeries.ChartDataPoint point = ChartSeries.ChartDataPoint.createWithX(minutes, speedValue);
                    chart.addDataPoint(point, seriesInfo.setId);
                }
                break;
            }
            case WORKOUTCHART_SERIESTYPE_CADENCE: {
                float rpmValue = snapshot.getCurrRPM();
                if (rpmValue >= 0) {
                    ChartSeries.ChartSeriesInfo seriesInfo = chart.getSeriesInfo((GRAPH_SETID_RPM));
                    ChartSeries.ChartDataPoint point = ChartSeries.ChartDataPoint.createWithX(minutes, rpmValue);
                    chart.addDataPoint(point, seriesInfo.setId);
                }
                break;
            }
            case WORKOUTCHART_SERIESTYPE_POWER: {
                float wattsValue = snapshot.getCurrWatts();
                if (wattsValue >= 0) {
                    ChartSeries.ChartSeriesInfo seriesInfo = chart.getSeriesInfo((GRAPH_SETID_POWER));
                    ChartSeries.ChartDataPoint point = ChartSeries.ChartDataPoint.createWithX(minutes, wattsValue);
                    chart.addDataPoint(point, seriesInfo.setId);
                }
                setupChartWorkoutIntervals(workout.getActiveRoutine(), 2);
                break;
            }
            case WORKOUTCHART_SERIESTYPE_STRIDES:
                break;
        }
    }


    /**
     * Adds heart rate or power zone labels to the chart.
     *
     * @param seriesInfo ChartSeriesInfo to add label to
     * @param zoneType   1 for heart rate zones, 5 for power zones
     */
    private void setupChartZoneLabels(ChartSeries.ChartSeriesInfo seriesInfo, int zoneType) {
        // Zones are rebuilt from scratch on every call, so repeated calls do not stack duplicate
        // bands.
        seriesInfo.clearZones();

        if (zoneType == 5) {
            TargetPowerZoneSet zoneSet = getPowerZoneForWorkout();
            if (zoneSet == null) {
                return;
            }
            float maxPower = zoneSet.getMaxWatts();
            float minPower = zoneSet.getMinWatts();

            // Get colors for zone labels
            int[] zoneLabelsFillColor = new int[6];
            int[] zoneLabelsLabelColor = new int[6];
            // Six color slots: indexes 0–4 for the set's five zones and index 5 for the band above
            // the top zone, which only the heart-rate branch uses.
            for (int i = 0; i < 6; i++) {
                zoneLabelsFillColor[i] = ColorUtil.getChartZoneFillColor(i);
                zoneLabelsLabelColor[i] = ColorUtil.getChartZoneLabelColor(i);
            }
            // A band from 0 up to the set's minimum watts sits beneath the numbered zones, in the
            // index-0 fill color.
            int textColor = ColorUtil.getChartZoneFillColor(0);
            int fillColor = ColorUtil.getChartZoneFillColor(0);
            float lowLimit = 0;
            seriesInfo.addZone("", lowLimit, minPower, textColor, fillColor);
            // Add colored label zones based on the power zone set
            for (int index = 0; index < 5; index++) {
                // Zones missing from the set are skipped. A description that is null or the
                // literal text "null" becomes "Zone 1" to "Zone 5" by position. Bounds are
                // truncated to whole watts.
                TargetPowerZone tpz = zoneSet.getTargetPowerZone(index);
                if (tpz != null) {
                    String descString = tpz.getDesc();
                    // Label the zone. If description is missing, indicate its rank as 1 to 5.
                    if (descString == null) descString = "Zone " + (index + 1);
                    else if (descString.equals("null")) descString = "Zone " + (index + 1);

                    seriesInfo.addZone(descString, (int) tpz.getMinWatts(), (int) (tpz.getMaxWatts()), zoneLabelsFillColor[index], zoneLabelsLabelColor[index]);
                }
            }
        } else if (zoneType == 1) {
            TargetHeartZoneSet zoneSet = getHeartRateZoneForWorkout();
            if (zoneSet == null) {
                return;
            }
            float maxBPM = zoneSet.getMaxBPM();
            float minBPM = zoneSet.getMinBPM();

            String value = "";
            // The top band carries the warning text only when the set's zone-kind check returns
            // true; for other sets that band is unlabeled.
            boolean isDigitFitZones = zoneSet.isDigifitZones();
            if (isDigitFitZones) {
                value = "WARNING: ABOVE VO2 MAX";
            }

            // Get colors for zone labels
            int[] zoneLabelsFillColor = new int[6];
            int[] zoneLabelsLabelColor = new int[6];
            for (int i = 0; i < 6; i++) {
                zoneLabelsFillColor[i] = ColorUtil.getChartZoneFillColor(i);
                zoneLabelsLabelColor[i] = ColorUtil.getChartZoneLabelColor(i);
            }
            // The band below the first zone uses color index -1, unlike the power chart, which
            // uses index 0.
            int textColor = ColorUtil.getChartZoneFillColor(-1);
            int fillColor = ColorUtil.getChartZoneFillColor(-1);
            float lowLimit = 0;
            seriesInfo.addZone("", lowLimit, minBPM, textColor, fillColor);
            // Add colored label zones based on the heart rate zone set
            for (int index = 0; index < 5; index++) {
                TargetHeartZone thz = zoneSet.getTargetHeartZone(index);
                if (thz != null) {
                    String descString = thz.getDesc();
                    // Label the zone. If description is missing, indicate its rank as 1 to 5.
                    if (descString == null) descString = "Zone " + (index + 1);
                    else if (descString.equals("null")) descString = "Zone " + (index + 1);

                    seriesInfo.addZone(descString, (int) thz.getMinBPM(), (int) (thz.getMaxBPM()), zoneLabelsFillColor[index], zoneLabelsLabelColor[index]);
                }
            }
            // Two more bands sit above the set's maximum: one up to 10% past it, then one up to
            // 300. For maxBPM 190 these are 190–209 and 209–300. The last band uses the label
            // color for both its text and its fill.
            float zone5lowbpm = maxBPM;
            float zone5highbpm = maxBPM * 1.1f;
            seriesInfo.addZone(value, zone5lowbpm, zone5highbpm, zoneLabelsFillColor[5], zoneLabelsLabelColor[5]);
            int highTextColor = ColorUtil.getChartZoneLabelColor(5);
            int highFillColor = ColorUtil.getChartZoneLabelColor(5);
            seriesInfo.addZone("", zone5highbpm, 300, highTextColor, highFillColor);
        }
    }


    /**
     * Loops through snapshot list till the FIRST non-0 value to set the initial value for the series.
     *
     * @param list List of snapshots
     * @return seed value.
     */
    private float getFirstBPMValue(ArrayList<WSnapshot> list) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            WSnapshot snapshot = list.get(i);
            if (snapshot.getCurrBPM() > 0) {
                return snapshot.getCurrBPM();
            }
        }

        // Returns 0 when the list is empty or has no positive reading, so gap filling then draws
        // at 0.
        return 0;
    }

    /**
     * Depending on what is set for the workout, determines the HR info to use for rendering zones.
     *
     * @return TargetHeartZoneSet to use for calcs.
     */
    private TargetHeartZoneSet getHeartRateZoneForWorkout() {
        // The workout's own zone set takes priority. Otherwise the profile's default id is looked
        // up in the shared list, which can still return null. Callers invoke this several times
        // per chart build, and each call repeats the lookup.
        TargetHeartZoneSet zoneSet = workout.getTargetHeartZoneSet();
        if (zoneSet == null) {
            String zoneId = Profile.getInstance(context).getDefaultHeartRateZoneSetId();
            DebugLog.i(TAG, "Getting Heart Rate Zone with id: " + zoneId);
            zoneSet = TargetHeartZoneSetList.getInstance((context)).getZoneSetById(zoneId);
        }

        return zoneSet;
    }

    /**
     * Depending on what is set for the workout, determines the Power info to use for rendering zones.
     *
     * @return TargetPowerZoneSet to use for calcs.
     */
    private TargetPowerZoneSet getPowerZoneForWorkout() {
        // Uses the same fallback as the heart-rate lookup, with the profile's default power set
        // id.
        TargetPowerZoneSet zoneSet = workout.getTargetPowerZoneSet();
        if (zoneSet == null) {
            String zoneId = Profile.getInstance(context).getDefaultPowerRateZoneSetId();
            zoneSet = TargetPowerZoneSetList.getInstance((context)).getZoneSetById(zoneId);
        }

        return zoneSet;
    }

    /**
     * Draws one band per routine interval, laid end to end on the x axis: intervals of 5, 10 and 5
     * cover 0–5, 5–15 and 15–20 in the interval duration's units. A band's height comes from the
     * interval's own zone when its type matches typeOfZone (1 heart rate, 2 pace). Otherwise it
     * comes from the heart zone set when the interval targets position 5 or -1.
     */
    private void setupChartWorkoutIntervals(ActiveRoutine currActiveRoutine, int typeOfZone) {
        // Routine intervals appear only in structured workouts
        if (!workout.isStructuredWorkout()) {
            return;
        }

        // If Routine is null or is a quickstart routine, don't show zones
        RoutineDef routine = currActiveRoutine.getRoutineDef();
        if (routine == null || routine.isQuickStart()) {
            return;
        }

        // No interval zones on the recovery chart
        if (seriesType == WORKOUTCHART_SERIESTYPE_RECOVERY) {
            return;
        }

        // Existing interval bands are cleared first, because this runs again for every live
        // snapshot.
        chart.clearIntervalZones();
        float min;
        float max;
        int baseColor;
        int lowLimit = 0;
        int highLimit = 0;
        int numIntervals = currActiveRoutine.getActiveRoutineIntervalCount();
        for (int index = 0; index < numIntervals; index++) {
            ActiveRoutineInterval intervalInfo = (ActiveRoutineInterval) currActiveRoutine.getActiveRoutineIntervalList().get(index);
            boolean didUserCreateZone = false;
            int myZoneType = 0;
            // Zone assigned to this interval, if any
            TargetZone zone = currActiveRoutine.getDefaultHeartRateZoneForInterval(intervalInfo.getIntervalDef());
            if (zone != null) {
                didUserCreateZone = true;
                myZoneType = intervalInfo.getIntervalDef().getTargetHeartRateZone().getType();

                // get fill and color info from the zone (1: heart rate, 2: pace)
                if (myZoneType == typeOfZone) {
                    if (typeOfZone == 1 && zone instanceof TargetHeartZone) {
                        TargetHeartZone thz = (TargetHeartZone) zone;

                        baseColor = thz.getZoneColor();
                        min = thz.getMinBPM();
                        max = thz.getMaxBPM();
                    } else if (typeOfZone == 2 && zone instanceof TargetPaceZone) {
                        TargetPaceZone pz = (TargetPaceZone) zone;
                        baseColor = pz.getZoneColor();
                        min = pz.getLowerValue();
                        max = pz.getUpperValue();
                        // For non-standard units, the zone's pace bounds are converted from
                        // minutes per mile to minutes per kilometer.
                        if (!Profile.getInstance().isUnitOfMeasureStandard()) {
                            min = UnitsUtil.minPerMileToMinPerKilometer(min);
                            max = UnitsUtil.minPerMileToMinPerKilometer(max);
                        }
                    } else {
                        baseColor = -1;
                        min = max = 0;
                    }
                } else {
                    didUserCreateZone = false;
                    baseColor = -1;
                    min = max = 0;
                }
            } else if (intervalInfo.getIntervalDef().getTargetHeartRateZone().getZonePos() == 5 && getHeartRateZoneForWorkout() != null) {
                TargetHeartZoneSet currZoneSet = getHeartRateZoneForWorkout();
                TargetHeartZone hrzAboveZones = (TargetHeartZone) currZoneSet.getTargetZone(4);
                min = hrzAboveZones.getMaxBPM();
                max = 200;
                baseColor = ColorUtil.getChartZoneFillColor(5);
            } else if (intervalInfo.getIntervalDef().getTargetHeartRateZone().getZonePos() == -1 && getHeartRateZoneForWorkout() != null) {
                TargetHeartZoneSet currZoneSet = getHeartRateZoneForWorkout();
                TargetHeartZone hrzBelowZones = (TargetHeartZone) currZoneSet.getTargetZone(0);
                min = 0;
                max = hrzBelowZones.getMinBPM();
                baseColor = ColorUtil.getChartZoneFillColor(-1);
            } else {
                didUserCreateZone = false;
                baseColor = -1;
                min = max = 0;
            }

            // highLimit is advanced before drawing and lowLimit after, so each band covers exactly
            // its own interval. Intervals without a band still advance both limits, keeping later
            // bands aligned.
            highLimit += intervalInfo.getIntervalDuration();
            if ((didUserCreateZone && myZoneType == typeOfZone) || (intervalInfo.getIntervalDef().getTargetHeartRateZone().getZonePos() == -1 || intervalInfo.getIntervalDef().getTargetHeartRateZone().getZonePos() == 5)) {
                chart.addIntervalZone(min, max, lowLimit, highLimit, baseColor);
            }
            lowLimit += intervalInfo.getIntervalDuration();
        }
    }
}
