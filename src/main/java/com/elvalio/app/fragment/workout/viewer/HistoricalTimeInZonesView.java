/*
 * Shows a finished workout's heart-rate time in zones as a table and footer, plus a pie chart, a
 * bar chart or a heart-rate line chart, which two icons switch between. Views are built only once
 * a presenter has been given through setDataModel. That happens in onCreateView, or again in
 * setOrientation, which inflates the layout a second time. setupViews binds the widgets, installs
 * the click handlers, loads the zone dictionary and feeds it to the table and charts. Zone indexes
 * 0 to 6 map to dictionary keys, and each chart reads that dictionary by index.
 */
package com.elvalio.app.fragment.workout.viewer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.view.BarChartView;
import com.elvalio.app.view.ChartAdapter;
import com.elvalio.app.view.ChartView;
import com.elvalio.app.view.PieChartView;
import com.elvalio.app.view.TimeInZonesTable;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.TimeInZoneData;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutPresenter;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class HistoricalTimeInZonesView extends Fragment implements WorkoutFragment {
    private static final String TAG = "HistoricalTimeInZonesView";

    /**
     * Null until setDataModel runs; setupHeartChart casts it to Workout, so the presenter passed
     * in must also be a Workout.
     */
    private WorkoutPresenter workout;
    /**
     * setupHeartChart sets this to 1 each time views are built, replacing any value given through
     * setSeriesType.
     */
    private int seriesType;

    private int orientation;

    private TextView zoneName;
    private TextView totalDuration;
    private TextView totalPercentage;
    private TimeInZonesTable table;
    /**
     * Keyed by the strings from getZoneKeyForZoneIndex; shared by the table, the pie chart and the
     * bar chart.
     */
    private Map<String, TimeInZoneData> timeZoneDictionary;

    private LinearLayout footer;
    private PieChartView pieChart;
    private BarChartView barChartView;
    private ChartView heartChart;
    private ConstraintLayout icHeart;

    private ConstraintLayout clChartType;
    /**
     * The tag on each icon ("pie", "zone" or "heart") decides what its next click shows, and each
     * branch below rewrites both tags so the icons keep offering the two views not on screen.
     */
    ImageView leftChartIcon;
    ImageView rightChartIcon;

    private ViewGroup viewContainer;
    private ChartAdapter chartAdapter;

    private WorkoutView.WorkoutViewListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.workout_historical_timeinzones, container, false);
        // Kept so setupHeartChart can cast it to ViewPager, so the fragment must be placed in a
        // ViewPager.
        viewContainer = container;

        // Without a presenter the inflated layout is returned unpopulated.
        if (workout != null) {
            setupViews(view);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setupViews(View view) {
        table = view.findViewById(R.id.workout_timeinzones_table);
        footer = view.findViewById(R.id.workout_timezones_footer);
        pieChart = view.findViewById(R.id.workout_timeinzones_pie_chart);
        barChartView = view.findViewById(R.id.workout_timeinzonesbar_chart);
        heartChart = view.findViewById(R.id.chart);
        icHeart = view.findViewById(R.id.tiz_heart);
        clChartType = view.findViewById(R.id.tiz_chart_type_cl);
        zoneName = view.findViewById(R.id.workout_timeinzone_zonename);
        zoneName.setText(workout.getTargetHeartZoneSet().getName());

        totalDuration = view.findViewById(R.id.workout_timeinzones_totaltime);
        totalDuration.setText(workout.getFinalSnapshotTime());

        totalPercentage = view.findViewById(R.id.workout_timeinzones_totalPercentage);
        leftChartIcon = view.findViewById(R.id.tiz_left_icon);
        rightChartIcon = view.findViewById(R.id.tiz_right_icon);

        leftChartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object buttonTag = leftChartIcon.getTag();
                // Pie view: the table and pie are shown, and the left icon now offers the bar
                // chart.
                if ("pie".equals(buttonTag)) {
                    resetView(false);
                    table.setVisibility(View.VISIBLE);
                    footer.setVisibility(View.VISIBLE);
                    heartChart.setVisibility(View.GONE);
                    barChartView.setVisibility(View.GONE);
                    pieChart.setVisibility(View.VISIBLE);
                    leftChartIcon.setImageResource(R.drawable.tiz_bar_chart_icon);
                    leftChartIcon.setTag("zone");

                    rightChartIcon.setImageResource(R.drawable.ic_heart_horizontal);
                    rightChartIcon.setTag("heart");

                } else if ("zone".equals(buttonTag)) {
                    resetView(false);
                    table.setVisibility(View.VISIBLE);
                    footer.setVisibility(View.VISIBLE);
                    heartChart.setVisibility(View.GONE);
                    pieChart.setVisibility(View.GONE);
                    barChartView.setVisibility(View.VISIBLE);
                    setUpBarChart();

                    leftChartIcon.setImageResource(R.drawable.tiz_pie_chart_icon);
                    leftChartIcon.setTag("pie");

                    rightChartIcon.setImageResource(R.drawable.ic_heart_horizontal);
                    rightChartIcon.setTag("heart");
                }
            }
        });

        rightChartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object buttonTag = rightChartIcon.getTag();
                if ("zone".equals(buttonTag)) {
                    resetView(false);
                    table.setVisibility(View.VISIBLE);
                    footer.setVisibility(View.VISIBLE);
                    heartChart.setVisibility(View.GONE);
                    pieChart.setVisibility(View.GONE);
                    barChartView.setVisibility(View.VISIBLE);
                    setUpBarChart();

                    leftChartIcon.setImageResource(R.drawable.tiz_pie_chart_icon);
                    leftChartIcon.setTag("pie");

                    rightChartIcon.setImageResource(R.drawable.ic_heart_horizontal);
                    rightChartIcon.setTag("heart");
                } else if ("heart".equals(buttonTag)) {
                    resetView(true);
                    table.setVisibility(View.GONE);
                    footer.setVisibility(View.GONE);
                    barChartView.setVisibility(View.GONE);
                    pieChart.setVisibility(View.GONE);
                    heartChart.setVisibility(View.VISIBLE);

                    leftChartIcon.setImageResource(R.drawable.tiz_pie_chart_icon);
                    leftChartIcon.setTag("pie");

                    rightChartIcon.setImageResource(R.drawable.tiz_bar_chart_icon);
                    rightChartIcon.setTag("zone");
                }
            }
        });
        // The dictionary must load before setupPieChart and table.setup, which both read it.
        setupTimeInZonesDictionary();
        setupPieChart();
        setupHeartChart();

        table.setup(timeZoneDictionary);
        // The initial state gets the tinted, dimmed heart icon, the same as the heart-rate view.
        resetView(true);
    }

    /**
     * Replaces the heart icon with a fresh ImageView each call; removeAllViews stops icons from
     * piling up. With true, it tints the icon white on the dark theme or black otherwise, at alpha
     * 60 of 255. With false, it keeps the drawable's own colors at full alpha.
     */
    private void resetView(boolean isTimeInZones) {
        icHeart.removeAllViews();
        ImageView imageView = new ImageView(getContext());
        // ConstraintSet addresses views by id, so the new view needs one before the set is built.
        imageView.setId(View.generateViewId());
        imageView.setImageResource(R.drawable.ic_heart);
        if(isTimeInZones) {
            if (FDTheme.isDarkTheme())
                imageView.setColorFilter(ContextCompat.getColor(requireContext(),R.color.elvalio_white), PorterDuff.Mode.SRC_IN);
            else
                imageView.setColorFilter(ContextCompat.getColor(requireContext(),R.color.elvalio_black), PorterDuff.Mode.SRC_IN);
            imageView.setImageAlpha(60);
        }
        icHeart.addView(imageView);

        ConstraintSet cs = new ConstraintSet();
        // Cloned after addView so the set already contains the new image.
        cs.clone(icHeart);
        cs.constrainWidth(imageView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        cs.constrainHeight(imageView.getId(), ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // Pins the icon's top to the parent's top with a 16-pixel margin.
        cs.connect(imageView.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 16);
        cs.applyTo(icHeart);
    }

    /**
     * In portrait the chart spans the screen width and half that height, and each bar is a seventh
     * of the width: 1080 px gives a 540 px tall chart with 154 px bars. In landscape the layout's
     * own sizing is kept.
     */
    private void setUpBarChart() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth, screenWidth / 2);
            barChartView.setLayoutParams(lp);
            int barDim = screenWidth / 7;
            barChartView.setBarDimension(barDim);
        }

        ArrayList<BarChartView.BarChartModel> entryList = new ArrayList<>();
        // Indexes 0 to 6 cover Below, Zone 1 to 5 and Above; absent keys are skipped, so there may
        // be fewer than seven bars.
        for (int i = 0; i < 7; i++) {
            TimeInZoneData data = getZoneDataByZoneIndex(i);
            if (null != data) {
                // The bar height uses the rounded percent, e.g. 12.6 becomes 13.
                int percentDuration = Math.round(data.durationPercent);
                // The color index is shifted by one, so Below passes -1, Zone 1 passes 0 and Above
                // passes 5.
                int color = ColorUtil.getChartZoneFillColor(i - 1);
                BarChartView.BarChartModel model = new BarChartView.BarChartModel();
                model.setBarColor(color);
                model.setBarValue(percentDuration);
                model.setBarTopText(getTextForBarTop(data));
                model.setBarCenterText(getTextForBarCenter(data));
                model.setBarBottomText(getTextForBarBottom(i));
                entryList.add(model);
            }
        }
        barChartView.addOrUpdateBar(entryList);
    }

    private void setupTimeInZonesDictionary() {
        timeZoneDictionary = workout.getTimeInZonesDictionary();
    }

    /**
     * Wedges are laid end to end starting at 270 degrees, each percent * 360 / 100 wide. For
     * example, 25% gives 90 degrees, so the next wedge starts at 360. All seven keys are read with
     * no null check, so the dictionary must hold each one.
     */
    private void setupPieChart() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            // In portrait the pie is a square half the screen width wide; in landscape the layout
            // sizes it.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth / 2, screenWidth / 2);
            pieChart.setLayoutParams(lp);
        }

        float startAngle = 270;
        for (int i = 0; i < 7; i++) {
            TimeInZoneData data = getZoneDataByZoneIndex(i);
            float percentDuration = data.durationPercent;
            float degreesWedge = percentDuration * 360 / 100;
            int color = ColorUtil.getChartZoneFillColor(i - 1);
            PieChartView.PieWedge wedgeA = PieChartView.PieWedge.create(startAngle, degreesWedge, color);
            pieChart.addDataPoint(wedgeA);
            startAngle += degreesWedge;
        }
    }

    /**
     * Wires the line chart to the ViewPager parent and a new ChartAdapter. The adapter gets the
     * chart and workout before createChart, and the chart is redrawn after.
     */
    private void setupHeartChart() {
        if (null != workout) {
            // heart rate series
            seriesType = 1;
            heartChart.setViewParent((ViewPager) viewContainer);
            chartAdapter = new ChartAdapter(getActivity());
            chartAdapter.setChart(heartChart);
            chartAdapter.setWorkout((Workout) workout);
            chartAdapter.createChart(seriesType);
            heartChart.redrawChart();
        }
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean isSnapshotFinished, boolean paintGlance) {
    }

    @Override
    public void onPaused(boolean isWorkoutPaused) {
        //Nothing to do here
    }

    @Override
    public void onSelected(boolean newSelectionState, boolean isRestore) {
        //Not used here
    }

    @Override
    public void refresh() {
    }

    @Override
    public void setDaylightMode(boolean daylightMode) {
        //Not Used Here
    }

    /**
     * Provides the key for the Zone in the Dictionary
     */
    private String getZoneKeyForZoneIndex(int zone) {
        // 0 gives "Below", 1 to 5 give "Zone n" (US digits so keys match), and 6 or more give
        // "Above".
        String sZone;
        if (0 == zone) {
            sZone = "Below";
        } else if (zone < 6) {
            sZone = String.format(Locale.US, "Zone %d", zone);
        } else {
            sZone = "Above";
        }

        return sZone;
    }

    /**
     * Only zones 1 to 5 get a number under their bar; Below and Above show "-".
     */
    private String getTextForBarBottom(int zone) {
        String sText = "-";

        if (0 == zone) {
            sText = "-";
        } else if (zone < 6) {
            sText = String.format(Locale.US, "%d", zone);
        } else {
            sText = "-";
        }

        return sText;
    }

    /**
     * Bars with a zero percent get no duration label.
     */
    private String getTextForBarTop(TimeInZoneData data) {
        String sText = "";

        if (0 < data.durationPercent) {
            sText = String.format(Locale.US, "%s", data.durationFormatted);
        }

        return sText;
    }

    /**
     * Rounds to a whole percent with a literal sign, e.g. 37.6 becomes "38%".
     */
    private String getTextForBarCenter(TimeInZoneData data) {
        String sText = "";

        if (0 < data.durationPercent) {
            sText = String.format(Locale.US, "%1.0f%%", data.durationPercent);
        }

        return sText;
    }

    /**
     * Returns null when the dictionary has no entry for the zone's key.
     */
    private TimeInZoneData getZoneDataByZoneIndex(int zone) {
        TimeInZoneData data = null;

        String sZone = getZoneKeyForZoneIndex(zone);
        data = timeZoneDictionary.get(sZone);

        return data;
    }

    /**
     * A bound of -1 marks an open end: min -1 and max 120 give "< 120", min 160 and max -1 give ">
     * 160", and 120 and 140 give "120 - 140". The percent is duration * 100 / total, so 300 of
     * 1200 seconds gives 25. A total of zero or less gives 0 rather than dividing.
     */
    private TimeInZoneData getZoneData(float duration, float minBPM, float maxBPM, float totalDuration) {
        TimeInZoneData data = new TimeInZoneData();
        // Fractional seconds are dropped by the cast before formatting.
        data.duration = (long) duration;
        data.durationFormatted = StringUtil.formatSeconds((int) data.duration, false, false);
        data.minBPM = minBPM;
        data.maxBPM = maxBPM;

        if (-1 == minBPM) {
            data.rangeDesc = String.format("< %1.0f", maxBPM);
        } else if (-1 == maxBPM) {
            data.rangeDesc = String.format("> %1.0f", minBPM);
        } else {
            data.rangeDesc = String.format("%1.0f - %1.0f", minBPM, maxBPM);
        }

        if (0 < totalDuration) {
            data.durationPercent = ((duration * 100f) / totalDuration);
        } else {
            data.durationPercent = 0;
        }

        return data;
    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDataModel(WorkoutPresenter dataModel) {
        workout = dataModel;
    }

    @Override
    public void setSeriesType(int seriesType) {
        this.seriesType = seriesType;
    }

    /**
     * When the fragment already has a view, its root is cleared and the layout is inflated into it
     * again, then rebuilt. setupViews runs here with no null check, so a presenter must already be
     * set. The root must be a ConstraintLayout for the cast to succeed.
     */
    @Override
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        ConstraintLayout view = (ConstraintLayout) getView();
        if(view != null){
            view.removeAllViews();
            // Passing the root as parent attaches the new children to it, so setupViews finds them
            // through the same view.
            View.inflate(getActivity(), R.layout.workout_historical_timeinzones, view);
            setupViews(view);
        }
    }
}
