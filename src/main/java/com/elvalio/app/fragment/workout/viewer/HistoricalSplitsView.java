/*
 * Builds the splits screen for a recorded workout. The screen has a table with one row per split,
 * a totals row under it, and a footer row of icons that turn columns on and off. The presenter
 * must arrive through setDataModel before onCreateView, which builds the footer icons first so the
 * speed and cadence defaults exist before setupSplitsTable lays out columns and rebuilds the
 * totals row. An allowed icon tap flips a shared flag, clears mainTable and rebuilds it. For a
 * routine named "PST Assessment" only 120-second splits are listed, and tapping one can turn its
 * power into a saved power zone set.
 */
package com.elvalio.app.fragment.workout.viewer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elvalio.app.R;
import com.elvalio.app.activity.targetzones.PowerZoneEditorActivity;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetPowerZone;
import com.elvalio.kit.targetzones.TargetPowerZoneSet;
import com.elvalio.kit.targetzones.TargetPowerZoneSetList;
import com.elvalio.kit.targetzones.TargetZone;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WSplit;
import com.elvalio.kit.workout.WorkoutPresenter;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Fragment that draws every table by hand from WorkoutPresenter data. Most WorkoutFragment
 * callbacks are empty because the content is only rebuilt on a configuration change or on an icon
 * tap.
 */
public class HistoricalSplitsView extends Fragment implements WorkoutFragment {

    /**
     * Log tag passed to every DebugLog call in this class.
     */
    private final static String TAG = "WorkoutSplitsView";
    /**
     * Bold default typeface shared by every header label and value cell in all three tables.
     */
    private static final Typeface TEXT_STYLE = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
    /**
     * Passed to TextView.setTextSize(float), which treats the number as scaled pixels, so cell
     * text follows the user's font-size setting.
     */
    private final int TEXT_SIZE = 16;
    private WorkoutView.WorkoutViewListener listener;
    /**
     * Data source for every table. It stays null until setDataModel runs, and onCreateView builds
     * nothing in that case. The other builders and the click handlers dereference it with no
     * check, so they need it to be set.
     */
    private WorkoutPresenter workout;
    private TableLayout mainTable;
    private TableLayout footerTableIcon;
    private TableLayout footerTableTotal;
    /**
     * Column switches shared by the footer icons and both table builders. Time, heart and power
     * start on. Speed and cadence get their first real value in setFooterTable, and distance is
     * overwritten from hasDistanceData in onCreateView. The table builders clear isSpeedEnable and
     * isCadenceEnable whenever they drop those columns for lack of width, so the flags hold what
     * was last shown.
     */
    private boolean isTimeEnable = true;
    private boolean isHeartEnable = true;
    private boolean isPowerEnable = true;
    private boolean isSpeedEnable = false;
    private boolean isCadenceEnable = false;
    public boolean isDistanceEnable = false;
    /**
     * Current orientation, read from Resources on create and on every configuration change. It is
     * compared with Configuration.ORIENTATION_LANDSCAPE and ORIENTATION_PORTRAIT to decide whether
     * a phone has room for more than five cells in a row.
     */
    private int orientation;

    /**
     * padding is 16dp converted to pixels and is used as the top and bottom padding of each split
     * and totals row. splitsTextColor is white under the dark theme and black otherwise, and is
     * the default color of every value.
     */
    int padding, splitsTextColor;
    /**
     * Split list from the last setupSplitsTable run. setFooterTotalView reads its last entry for
     * the cumulative distance, so that method is only safe after this list has been filled.
     */
    ArrayList<WSplit> splits;
    /**
     * Display strings of the rows just built. setFooterTotalView copies the number of the last row
     * and then replaces the list with a single totals entry, so setupSplitsTable must refill it
     * before each totals rebuild.
     */
    private ArrayList<SplitTableItem> tableItems;
    /**
     * Hint label that onCreateView shows only for a "PST Assessment" routine with PST split data
     * and hides otherwise.
     */
    private TextView tvPowerZoneSetUp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment framework attaches the returned
        // view to the container itself.
        View mainView = inflater.inflate(R.layout.workout_historical_splits, container, false);

        // Captured here so the width rules in the table builders work on the first build, before
        // any configuration change arrives.
        orientation = getResources().getConfiguration().orientation;
        // set up our table attributes
        padding = DensityTool.dipToPixels(getActivity(), 16);

        // The split number, time, distance, speed and cadence cells use this color. The heart rate
        // and power cells start from it but may be recolored by zone.
        splitsTextColor = ContextCompat.getColor(getActivity(), FDTheme.isDarkTheme() ? R.color.elvalio_white : R.color.elvalio_black);

        // This lookup and the next three must run before the builders, because setFooterTable,
        // setupSplitsTable and setFooterTotalView write into these containers.
        tvPowerZoneSetUp = mainView.findViewById(R.id.tv_select_ramp_for_power_zone_set_up);

        mainTable = mainView.findViewById(R.id.workout_splits_table);
        footerTableIcon = mainView.findViewById(R.id.workout_splits_footer_table_icon);
        footerTableTotal = mainView.findViewById(R.id.workout_splits_footer_total_view);

        // With no presenter the inflated layout is returned with empty tables and no footer icons.
        if(workout != null) {
            // Distance starts visible exactly when the workout carries distance data, and the
            // distance icon only appears in that case too.
            isDistanceEnable = workout.hasDistanceData();

            // Both conditions are needed for the hint: the routine name must match exactly and the
            // presenter must return a non-empty PST split list. A missing routine definition hides
            // the hint.
            if(workout.getRoutineDef() != null && workout.getRoutineDef().getName().equals("PST Assessment") && workout.getPSTSplitsArray() != null && workout.getPSTSplitsArray().size() > 0)
                tvPowerZoneSetUp.setVisibility(View.VISIBLE);
            else
                tvPowerZoneSetUp.setVisibility(View.GONE);

            // Order matters here. setFooterTable runs while mainTable is still empty, so it sets
            // the default speed and cadence flags from the count of lit icons. setupSplitsTable
            // then reads those flags when it decides which columns to draw.
            setFooterTable();
            setupSplitsTable();
        }

        return mainView;
    }

    /**
     * Rebuilds the table and then the icon row for the new orientation. The table goes first
     * because the footer's speed and cadence checks read the cell count of the rebuilt first row.
     * The totals row is rebuilt inside setupSplitsTable.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = getResources().getConfiguration().orientation;

        // Clearing is required because setupSplitsTable returns at once while mainTable still has
        // children.
        mainTable.removeAllViews();
        setupSplitsTable();

        // Without this clear a second icon row would be stacked under the old one, since
        // setFooterTable only appends.
        footerTableIcon.removeAllViews();
        setFooterTable();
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

    /**
     * Does nothing. The tables change only through onConfigurationChanged and the footer icon
     * handlers.
     */
    @Override
    public void refresh() {
    }

    /**
     * Display strings for one table row, either a split or the totals. bpm and power stay null
     * unless the presenter reports that kind of data, and the builders only read them under the
     * matching has...Data check.
     */
    private static class SplitTableItem {
        String currentSplit;
        String time;
        String bpm = null;
        String power = null;
        String distance;
        String pace;
        String cadence;
    }

    /**
     * Fills mainTable with one TableRow per kept split. Each row is a sequence of vertical
     * LinearLayout cells, and the cells of the first row also carry the column header above their
     * value. It finishes by rebuilding the totals row. Callers must clear mainTable first, or the
     * guard below makes the call do nothing.
     */
    public void setupSplitsTable() {

        DebugLog.i(TAG, "Setting Up Splits Table");
        // A table that is already filled is left alone. This guard is why every rebuild path calls
        // mainTable.removeAllViews() first.
        if(mainTable.getChildCount() > 0)
            return;

        // A null split list leaves the table and the totals row exactly as they were.
        if (workout.getSplitsArray() != null) {
            // An empty split list returns at once, since the total row reads the last split.
            if (workout.getSplitsArray().isEmpty()) {
                //not enough data for splits calculation
                return;
            }

            tableItems = new ArrayList<>();

            SplitTableItem blankItem = new SplitTableItem();
            blankItem.currentSplit = "";
            if (isTimeEnable)
                blankItem.time = "";
            if (workout.hasHeartData() && isHeartEnable)
                blankItem.bpm = "";

            if (workout.hasPowerData() && isPowerEnable)
                blankItem.power = "";

            if (isDistanceEnable)
                blankItem.distance = "";

            if (workout.hasSpeedData() && isSpeedEnable)
                blankItem.pace = "";

            if (workout.hasCadenceData() && isCadenceEnable)
                blankItem.cadence = "";

            // Kept in the field so setFooterTotalView can read the cumulative distance from the
            // last split.
            splits = workout.getSplitsArray();
            double currentSplit;
            // Counts only the rows actually kept, so numbering has no gaps when PST splits are
            // skipped. For PST split durations of 120, 45 and 120 seconds, the rows read "1" and
            // "2".
            int splitsIndex = 1;
            for (int index = 0; index < splits.size(); index++) {

                SplitTableItem splitItem = new SplitTableItem();
                // getTotalSeconds is cumulative, so each split's own duration is its total minus
                // the previous total. For totals of 120, 240 and 300, the durations are 120, 120
                // and 60.
                currentSplit = splits.get(index).getTotalSeconds();
                if(index > 0) {
                    currentSplit = splits.get(index).getTotalSeconds() - splits.get(index-1).getTotalSeconds();
                }
                // Other routines keep every split. A routine named "PST Assessment" keeps only
                // splits lasting exactly 120 seconds, and the test is an exact double comparison,
                // so 119.9 is dropped.
                if(currentSplit == 120 || workout.getRoutineDef() == null || !workout.getRoutineDef().getName().equals("PST Assessment")) {
                    // Locale.US keeps the number in ASCII digits whatever the device language.
                    splitItem.currentSplit = String.format(Locale.US, "%d", splitsIndex++);
                    // The cast drops the fraction before formatting, so a 125.7-second split is
                    // shown as 125 seconds.
                    splitItem.time = StringUtil.formatSeconds((int) currentSplit, false, false);
                    if (workout.hasHeartData()) {
                        // Lap lookups use the split's position in the presenter list, not the
                        // display number, so values stay matched to their split when PST rows are
                        // skipped.
                        splitItem.bpm = workout.getAvgBPMStringForLap(index);
                    }
                    if (workout.hasPowerData()) {
                        // Average power is rounded up to a whole watt, so 201.2 becomes "202". The
                        // whole-number string is later parsed back with Integer.parseInt for the
                        // zone color and the PST zone calculation.
                        splitItem.power = String.valueOf((int) Math.ceil(workout.getAvgWattValueForLap(index)));
                    }
                    if (workout.hasSpeedData()) {
                        // Run, walk and hike workouts show pace in this column. All other workout
                        // types show speed in the same column.
                        if (workout.getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()) {
                            splitItem.pace = workout.getAvgPaceStringForLap(index);
                        } else {
                            splitItem.pace = workout.getAvgSpeedStringForLap(index);
                        }
                    }
                    if (workout.hasDistanceData()) {
                        splitItem.distance = workout.getDistanceStringForLap(index);
                    }
                    if (workout.hasCadenceData()) {
                        double value = workout.getAvgRPMForLap(index);
                        // The value is rounded up before formatting, so an average of 84.1 rpm is
                        // shown as "85".
                        splitItem.cadence = String.format(Locale.US, "%.0f", Math.ceil(value));
                    }
                    tableItems.add(splitItem);
                }
            }

            // Room for ten cells per row, of which at most seven are filled: the split number plus
            // six metrics. counter picks the next free slot.
            View[][] tableRows = new View[tableItems.size()][10];
            TableRow[] rows = new TableRow[tableItems.size()];
            for (int index = 0; index < tableItems.size(); index++) {
                rows[index] = new TableRow(getActivity());
                rows[index].setPadding(0, padding, 0, padding); // left, top, right, bottom

                final SplitTableItem item = tableItems.get(index);

                // In the PST layout the first column's header on the top row is the text from
                // R.string.ramp, 36dp high, in place of an icon.
                if(workout.getRoutineDef() != null && workout.getRoutineDef().getName().equals("PST Assessment")) {
                    tableRows[index][0] = new LinearLayout(getActivity());
                    ((LinearLayout) tableRows[index][0]).setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout) tableRows[index][0]).setGravity(Gravity.CENTER);
                    if (index == 0) {
                        // column header on the first row
                        TextView tv = new TextView(getActivity());
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, DensityTool.dipToPixels(getActivity(),36));
                        tv.setLayoutParams(layoutParams);
                        tv.setGravity(Gravity.CENTER);
                        tv.setTypeface(TEXT_STYLE);
                        tv.setTextSize(TEXT_SIZE);
                        tv.setTextColor(splitsTextColor);
                        tv.setText(getString(R.string.ramp));

                        ((LinearLayout) tableRows[index][0]).addView(tv);
                    }

                    TextView tv = new TextView(getActivity());
                    tv.setGravity(Gravity.CENTER);
                    tv.setTypeface(TEXT_STYLE);
                    tv.setTextSize(TEXT_SIZE);
                    tv.setTextColor(splitsTextColor);
                    tv.setText(item.currentSplit);
                    ((LinearLayout) tableRows[index][0]).setGravity(Gravity.CENTER);
                    ((LinearLayout) tableRows[index][0]).addView(tv);

                    rows[index].addView(tableRows[index][0]);
                }else {
                    // In the normal layout the first column's header on the top row is an empty
                    // 36dp ImageView. It takes up the same height as the icon headers, so the
                    // split numbers line up with the other values.
                    tableRows[index][0] = new LinearLayout(getActivity());
                    ((LinearLayout) tableRows[index][0]).setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout) tableRows[index][0]).setGravity(Gravity.CENTER);
                    if (index == 0) {
                        // column header on the first row
                        ImageView iv = new ImageView(getActivity());
                        iv.setLayoutParams(new LinearLayout.LayoutParams(
                                DensityTool.dipToPixels(getActivity(), 36), DensityTool.dipToPixels(getActivity(), 36)));
                        ((LinearLayout) tableRows[index][0]).addView(iv);
                    }

                    TextView tv = new TextView(getActivity());
                    tv.setGravity(Gravity.CENTER);
                    tv.setTypeface(TEXT_STYLE);
                    tv.setTextSize(TEXT_SIZE);
                    tv.setTextColor(splitsTextColor);
                    tv.setText(item.currentSplit);
                    ((LinearLayout) tableRows[index][0]).addView(tv);

                    rows[index].addView(tableRows[index][0]);
                }

                // counter only advances for columns that are drawn, so the cells of a row pack
                // together with no empty slots between them.
                int counter = 0;
                if (isTimeEnable) {
                    tableRows[index][++counter] = new LinearLayout(getActivity());
                    ((LinearLayout) tableRows[index][counter]).setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout) tableRows[index][counter]).setGravity(Gravity.CENTER);
                    if (index == 0) {
                        // column header on the first row
                        ImageView iv = new ImageView(getActivity());
                        iv.setLayoutParams(new LinearLayout.LayoutParams(
                                DensityTool.dipToPixels(getActivity(), 36), DensityTool.dipToPixels(getActivity(), 36)));
                        iv.setScaleType(ImageView.ScaleType.CENTER);
                        iv.setImageResource(R.drawable.widget_stopwatch_icon_orange);
                        ((LinearLayout) tableRows[index][counter]).addView(iv);
                    }
                    TextView tv = new TextView(getActivity());
                    tv.setGravity(Gravity.CENTER);
                    tv.setTypeface(TEXT_STYLE);
                    tv.setTextSize(TEXT_SIZE);
                    tv.setTextColor(splitsTextColor);
                    tv.setText(item.time);
                    ((LinearLayout) tableRows[index][counter]).addView(tv);

                    rows[index].addView(tableRows[index][counter]);
                }

                // The heart column needs both the presenter's heart data and the user's switch.
                if (workout.hasHeartData() && isHeartEnable) {
                    tableRows[index][++counter] = new LinearLayout(getActivity());
                    ((LinearLayout) tableRows[index][counter]).setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout) tableRows[index][counter]).setGravity(Gravity.CENTER);
                    if (index == 0) {
                        // column header on the first row
                        ImageView iv = new ImageView(getActivity());
                        iv.setLayoutParams(new LinearLayout.LayoutParams(
                                DensityTool.dipToPixels(getActivity(), 36), DensityTool.dipToPixels(getActivity(), 36)));
                        iv.setScaleType(ImageView.ScaleType.CENTER);
                        iv.setImageResource(R.drawable.widget_heart_icon_red);
                        ((LinearLayout) tableRows[index][counter]).addView(iv);
                    }
                    TextView tv = new TextView(getActivity());
                    tv.setGravity(Gravity.CENTER);
                    tv.setTypeface(TEXT_STYLE);
                    tv.setTextSize(TEXT_SIZE);
                    // The cell defaults to the plain text color. A numeric bpm is mapped through
                    // getZoneNumberForBPM, and zones below 6 take the matching chart fill color.
                    // Empty text and "-" skip the lookup. Text that fails to parse, such as a
                    // decimal, is logged and keeps the default color.
                    int hrzoneColor = splitsTextColor;
                    if(!item.bpm.isEmpty() && !item.bpm.equals("-")) {
                        try {
                            int zone = workout.getZoneNumberForBPM(Integer.parseInt(item.bpm));
                            if(zone < 6)
                                hrzoneColor = ColorUtil.getChartZoneFillColor(zone);
                        } catch (NumberFormatException e) {
                            DebugLog.e(TAG, "Error on HR Zone numbers - colors: " + e);
                        }
                    }
                    tv.setTextColor(hrzoneColor);
                    tv.setText(item.bpm);
                    ((LinearLayout) tableRows[index][counter]).addView(tv);

                    rows[index].addView(tableRows[index][counter]);
                }

                if (workout.hasPowerData() && isPowerEnable) {
                    tableRows[index][++counter] = new LinearLayout(getActivity());
                    ((LinearLayout) tableRows[index][counter]).setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout) tableRows[index][counter]).setGravity(Gravity.CENTER);
                    if (index == 0) {
                        // column header on the first row
                        ImageView iv = new ImageView(getActivity());
                        iv.setLayoutParams(new LinearLayout.LayoutParams(
                                DensityTool.dipToPixels(getActivity(), 36), DensityTool.dipToPixels(getActivity(), 36)));
                        iv.setScaleType(ImageView.ScaleType.CENTER);
                        iv.setImageResource(R.drawable.white_icons_power);
                        iv.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_yellow));
                        ((LinearLayout) tableRows[index][counter]).addView(iv);
                    }
                    TextView tv = new TextView(getActivity());
                    tv.setGravity(Gravity.CENTER);
                    tv.setTypeface(TEXT_STYLE);
                    tv.setTextSize(TEXT_SIZE);
                    // Power is colored by getPowerZoneColor on the parsed whole-watt value. If
                    // parsing fails, the error is logged and the default color stays.
                    int powerColor = splitsTextColor;
                    if(!item.power.isEmpty()) {
                        try {
                            powerColor = workout.getPowerZoneColor(Integer.parseInt(item.power));
                        } catch (NumberFormatException e) {
                            DebugLog.e(TAG, "Error on HR Zone numbers - colors: " + e);
                        }
                    }
                    tv.setTextColor(powerColor);
                    tv.setText(item.power);
                    ((LinearLayout) tableRows[index][counter]).addView(tv);

                    rows[index].addView(tableRows[index][counter]);
                }

                // Distance depends only on its switch, because onCreateView already tied the
                // switch's starting value to hasDistanceData.
                if (isDistanceEnable) {
                    tableRows[index][++counter] = new LinearLayout(getActivity());
                    ((LinearLayout) tableRows[index][counter]).setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout) tableRows[index][counter]).setGravity(Gravity.CENTER);
                    if (index == 0) {
                        // column header on the first row
                        ImageView iv = new ImageView(getActivity());
                        iv.setLayoutParams(new LinearLayout.LayoutParams(
                                DensityTool.dipToPixels(getActivity(), 36), DensityTool.dipToPixels(getActivity(), 36)));
                        iv.setScaleType(ImageView.ScaleType.CENTER);
                        iv.setImageResource(R.drawable.widget_location_icon_orange);
                        ((LinearLayout) tableRows[index][counter]).addView(iv);
                    }
                    TextView tv = new TextView(getActivity());
                    tv.setGravity(Gravity.CENTER);
                    tv.setTypeface(TEXT_STYLE);
                    tv.setTextSize(TEXT_SIZE);
                    tv.setTextColor(splitsTextColor);
                    tv.setText(item.distance);
                    ((LinearLayout) tableRows[index][counter]).addView(tv);

                    rows[index].addView(tableRows[index][counter]);
                }

                // Width rule: speed is drawn only if the row has fewer than five cells so far, or
                // the screen is landscape, or the isTablet resource is true. On a portrait phone
                // showing split, time, heart, power and distance (five cells), speed is dropped
                // and isSpeedEnable is cleared, so later rows and the footer icon also treat it as
                // off.
                if (workout.hasSpeedData() && isSpeedEnable
                        && ((rows[index].getChildCount() < 5 || orientation == Configuration.ORIENTATION_LANDSCAPE) || getResources().getBoolean(R.bool.isTablet))) {
                    tableRows[index][++counter] = new LinearLayout(getActivity());
                    ((LinearLayout) tableRows[index][counter]).setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout) tableRows[index][counter]).setGravity(Gravity.CENTER);
                    if (index == 0) {
                        // column header on the first row
                        ImageView iv = new ImageView(getActivity());
                        iv.setLayoutParams(new LinearLayout.LayoutParams(
                                DensityTool.dipToPixels(getActivity(), 36), DensityTool.dipToPixels(getActivity(), 36)));
                        iv.setPadding(DensityTool.dipToPixels(getActivity(), 5), DensityTool.dipToPixels(getActivity(), 5),
                                DensityTool.dipToPixels(getActivity(), 5), DensityTool.dipToPixels(getActivity(), 5));
                        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        iv.setImageResource(R.drawable.white_speed_icon);
                        iv.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_green), PorterDuff.Mode.SRC_IN);
                        ((LinearLayout) tableRows[index][counter]).addView(iv);
                    }
                    TextView tv = new TextView(getActivity());
                    tv.setGravity(Gravity.CENTER);
                    tv.setTypeface(TEXT_STYLE);
                    tv.setTextSize(TEXT_SIZE);
                    tv.setTextColor(splitsTextColor);
                    tv.setText(item.pace);
                    ((LinearLayout) tableRows[index][counter]).addView(tv);

                    rows[index].addView(tableRows[index][counter]);
                } else
                    isSpeedEnable = false;

                // Same width rule for cadence. Here a speed cell drawn just before counts toward
                // the five.
                if (workout.hasCadenceData() && isCadenceEnable
                        && ((rows[index].getChildCount() < 5 || orientation == Configuration.ORIENTATION_LANDSCAPE) || getResources().getBoolean(R.bool.isTablet))) {
                    tableRows[index][++counter] = new LinearLayout(getActivity());
                    ((LinearLayout) tableRows[index][counter]).setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout) tableRows[index][counter]).setGravity(Gravity.CENTER);
                    if (index == 0) {
                        // column header on the first row
                        ImageView iv = new ImageView(getActivity());
                        iv.setLayoutParams(new LinearLayout.LayoutParams(
                                DensityTool.dipToPixels(getActivity(), 36), DensityTool.dipToPixels(getActivity(), 36)));
                        iv.setScaleType(ImageView.ScaleType.CENTER);
                        iv.setImageResource(R.drawable.white_icons_cadence);
                        iv.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_blue), PorterDuff.Mode.SRC_IN);
                        ((LinearLayout) tableRows[index][counter]).addView(iv);
                    }
                    TextView tv = new TextView(getActivity());
                    tv.setGravity(Gravity.CENTER);
                    tv.setTypeface(TEXT_STYLE);
                    tv.setTextSize(TEXT_SIZE);
                    tv.setTextColor(splitsTextColor);
                    tv.setText(item.cadence);
                    ((LinearLayout) tableRows[index][counter]).addView(tv);

                    rows[index].addView(tableRows[index][counter]);
                } else
                    isCadenceEnable = false;

                if(index < tableItems.size()) {
                    // Each row captures its own item. For a PST routine with more than one split,
                    // a tap passes that row's power text to onCalculatePowerZones. For other
                    // routines the tap does nothing.
                    rows[index].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (workout.getRoutineDef() != null && workout.getRoutineDef().getName().equals("PST Assessment")) {
                                if (workout.getSplitsArray() != null && workout.getSplitsArray().size() > 1)
                                    onCalculatePowerZones(item.power);
                            }
                        }
                    });
                }else {
                    if(workout.getRoutineDef() == null || !workout.getRoutineDef().getName().equals("PST Assessment"))
                        rows[index].setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.divider_drawable));
                }
                // Rows are appended in split order, so the header cells of row 0 sit at the top of
                // the table.
                mainTable.addView(rows[index]);
            }

            // The old totals row is cleared first, because setFooterTotalView only appends. This
            // also keeps the totals columns matched to the switches just applied.
            footerTableTotal.removeAllViews();
            setFooterTotalView();
        }
    }

    /**
     * Builds the single totals row in footerTableTotal from whole-workout values rather than by
     * summing rows. It must run right after setupSplitsTable, because it indexes the last element
     * of splits and tableItems. That method's early return on an empty list keeps those indexes
     * valid.
     */
    private void setFooterTotalView(){

        DebugLog.i(TAG,"Setting Footer Total View");
        float totalDistance;
        // Cumulative distance is taken from the last split. Run, walk and hike workouts read the
        // footpod total and all other types read the bike sensor total.
        if (workout.getWorkoutTypeDef().isWorkoutTypeDefinitionRunWalkHike()){
            totalDistance = splits.get(splits.size()-1).getTotalFootpodDistance();
        }else {
            totalDistance = splits.get(splits.size()-1).getTotalBikeSensorDistance();
        }

        float distance;
        // When the profile does not use standard units, the total goes through milesToKilometers.
        // That means the split totals are treated as miles.
        if (!Profile.getInstance(getActivity()).isUnitOfMeasureStandard())
            distance = UnitsUtil.milesToKilometers(totalDistance);
        else
            distance = totalDistance;

        // PST routines get no totals row at all.
        if(workout.getRoutineDef() == null || !workout.getRoutineDef().getName().equals("PST Assessment")) {
            SplitTableItem item = new SplitTableItem();
            // The split column repeats the last row's number, so a five-row table shows "5" in the
            // totals.
            item.currentSplit = tableItems.get(tableItems.size()-1).currentSplit;
            item.time = workout.getElapsedTime();
            if (workout.hasHeartData())
                item.bpm = String.format(Locale.US, "%1.0f", workout.getAvgBPM());
            if (workout.hasPowerData())
                item.power = String.format(Locale.US, "%1.0f", workout.getAvgWattsValue());
            if (workout.hasSpeedData())
                item.pace = workout.getAvgSpeed();
            if (workout.hasDistanceData()) {
                // A negative total is shown as "0.00". Otherwise the value is printed with two
                // decimals, so 12.3 becomes "12.30".
                if (distance >= 0) {
                    item.distance = String.format(Locale.US, "%.2f", distance);
                }else{
                    item.distance = "0.00";
                }
            }
            if (workout.hasCadenceData()) {
                double value = workout.getAvgRPMValue();
                item.cadence = String.format(Locale.US, "%.0f", Math.ceil(value));
            }

            // tableItems now holds only the totals entry. The next totals rebuild depends on
            // setupSplitsTable refilling the list first.
            tableItems = new ArrayList<>();
            tableItems.add(item);
            // The loop runs once, for the single totals entry.
            View[][] tableRows = new View[tableItems.size()][10];
            TableRow[] rows = new TableRow[tableItems.size()];
            for (int index = 0; index < tableItems.size(); index++) {
                rows[index] = new TableRow(getActivity());
                rows[index].setPadding(0, padding, 0, padding); // left, top, right, bottom

                final SplitTableItem item2 = tableItems.get(index);

                if (workout.getRoutineDef() != null && workout.getRoutineDef().getName().equals("PST Assessment")) {
                    tableRows[index][0] = new LinearLayout(getActivity());
                    ((LinearLayout) tableRows[index][0]).setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout) tableRows[index][0]).setGravity(Gravity.CENTER);
                    if (index == 0) {
                        // column header on the first row
                        TextView tv = new TextView(getActivity());
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, DensityTool.dipToPixels(getActivity(), 36));
                        tv.setLayoutParams(layoutParams);
                        tv.setGravity(Gravity.CENTER);
                        tv.setTypeface(TEXT_STYLE);
                        tv.setTextSize(TEXT_SIZE);
                        tv.setTextColor(splitsTextColor);
                        tv.setText(getString(R.string.ramp));

                        ((LinearLayout) tableRows[index][0]).addView(tv);
                    }

                    TextView tv = new TextView(getActivity());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, DensityTool.dipToPixels(getActivity(), 36));
                    tv.setLayoutParams(layoutParams);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTypeface(TEXT_STYLE);
                    tv.setTextSize(TEXT_SIZE);
                    tv.setTextColor(splitsTextColor);
                    tv.setText(item2.currentSplit);
                    ((LinearLayout) tableRows[index][0]).setGravity(Gravity.CENTER);
                    ((LinearLayout) tableRows[index][0]).addView(tv);

                    rows[index].addView(tableRows[index][0]);
                } else {
                    tableRows[index][0] = new LinearLayout(getActivity());
                    ((LinearLayout) tableRows[index][0]).setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout) tableRows[index][0]).setGravity(Gravity.CENTER);
                    // The totals row has no header icons. Each value cell is fixed at 36dp high.
                    TextView tv = new TextView(getActivity());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, DensityTool.dipToPixels(getActivity(), 36));
                    tv.setLayoutParams(layoutParams);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTypeface(TEXT_STYLE);
                    tv.setTextSize(TEXT_SIZE);
                    tv.setTextColor(splitsTextColor);
                    tv.setText(item2.currentSplit);
                    ((LinearLayout) tableRows[index][0]).addView(tv);
                    rows[index].addView(tableRows[index][0]);
                }

                int counter = 0;
                if (isTimeEnable) {
                    tableRows[index][++counter] = new LinearLayout(getActivity());
                    ((LinearLayout) tableRows[index][counter]).setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout) tableRows[index][counter]).setGravity(Gravity.CENTER);
                    TextView tv = new TextView(getActivity());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, DensityTool.dipToPixels(getActivity(), 36));
                    tv.setLayoutParams(layoutParams);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTypeface(TEXT_STYLE);
                    tv.setTextSize(TEXT_SIZE);
                    tv.setTextColor(splitsTextColor);
                    tv.setText(item2.time);
                    ((LinearLayout) tableRows[index][counter]).addView(tv);

                    rows[index].addView(tableRows[index][counter]);
                }

                if (workout.hasHeartData() && isHeartEnable) {
                    tableRows[index][++counter] = new LinearLayout(getActivity());
                    ((LinearLayout) tableRows[index][counter]).setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout) tableRows[index][counter]).setGravity(Gravity.CENTER);
                    TextView tv = new TextView(getActivity());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, DensityTool.dipToPixels(getActivity(), 36));
                    tv.setLayoutParams(layoutParams);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTypeface(TEXT_STYLE);
                    tv.setTextSize(TEXT_SIZE);
                    int hrzoneColor = splitsTextColor;
                    if(!item2.bpm.isEmpty() && !item2.bpm.equals("-")) {
                        try {
                            int zone = workout.getZoneNumberForBPM(Integer.parseInt(item2.bpm));
                            if(zone < 6)
                                hrzoneColor = ColorUtil.getChartZoneFillColor(zone);
                        } catch (NumberFormatException e) {
                            DebugLog.e(TAG, "Error on HR Zone numbers - colors: " + e);
                        }
                    }
                    tv.setTextColor(hrzoneColor);
                    tv.setText(item2.bpm);
                    ((LinearLayout) tableRows[index][counter]).addView(tv);

                    rows[index].addView(tableRows[index][counter]);
                }

                if (workout.hasPowerData() && isPowerEnable) {
                    tableRows[index][++counter] = new LinearLayout(getActivity());
                    ((LinearLayout) tableRows[index][counter]).setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout) tableRows[index][counter]).setGravity(Gravity.CENTER);

                    TextView tv = new TextView(getActivity());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, DensityTool.dipToPixels(getActivity(), 36));
                    tv.setLayoutParams(layoutParams);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTypeface(TEXT_STYLE);
                    tv.setTextSize(TEXT_SIZE);
                    int powerColor = splitsTextColor;
                    if(!item2.power.isEmpty()) {
                        try {
                            powerColor = workout.getPowerZoneColor(Integer.parseInt(item2.power));
                        } catch (NumberFormatException e) {
                            DebugLog.e(TAG, "Error on HR Zone numbers - colors: " + e);
                        }
                    }
                    tv.setTextColor(powerColor);
                    tv.setText(item2.power);
                    ((LinearLayout) tableRows[index][counter]).addView(tv);

                    rows[index].addView(tableRows[index][counter]);
                }

                if (isDistanceEnable) {
                    tableRows[index][++counter] = new LinearLayout(getActivity());
                    ((LinearLayout) tableRows[index][counter]).setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout) tableRows[index][counter]).setGravity(Gravity.CENTER);
                    TextView tv = new TextView(getActivity());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, DensityTool.dipToPixels(getActivity(), 36));
                    tv.setLayoutParams(layoutParams);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTypeface(TEXT_STYLE);
                    tv.setTextSize(TEXT_SIZE);
                    tv.setTextColor(splitsTextColor);
                    tv.setText(item2.distance);
                    ((LinearLayout) tableRows[index][counter]).addView(tv);

                    rows[index].addView(tableRows[index][counter]);
                }

                // The same five-cell width rule as in the split rows. Dropping speed here also
                // clears isSpeedEnable.
                if (workout.hasSpeedData() && isSpeedEnable &&
                        ((rows[index].getChildCount() < 5 || orientation == Configuration.ORIENTATION_LANDSCAPE) || getResources().getBoolean(R.bool.isTablet))) {
                    tableRows[index][++counter] = new LinearLayout(getActivity());
                    ((LinearLayout) tableRows[index][counter]).setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout) tableRows[index][counter]).setGravity(Gravity.CENTER);

                    TextView tv = new TextView(getActivity());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, DensityTool.dipToPixels(getActivity(), 36));
                    tv.setLayoutParams(layoutParams);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTypeface(TEXT_STYLE);
                    tv.setTextSize(TEXT_SIZE);
                    tv.setTextColor(splitsTextColor);
                    tv.setText(item2.pace);
                    ((LinearLayout) tableRows[index][counter]).addView(tv);

                    rows[index].addView(tableRows[index][counter]);
                } else
                    isSpeedEnable = false;

                if (workout.hasCadenceData() && isCadenceEnable
                        && ((rows[index].getChildCount() < 5 || orientation == Configuration.ORIENTATION_LANDSCAPE) || getResources().getBoolean(R.bool.isTablet))) {
                    tableRows[index][++counter] = new LinearLayout(getActivity());
                    ((LinearLayout) tableRows[index][counter]).setOrientation(LinearLayout.VERTICAL);
                    ((LinearLayout) tableRows[index][counter]).setGravity(Gravity.CENTER);
                    TextView tv = new TextView(getActivity());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, DensityTool.dipToPixels(getActivity(), 36));
                    tv.setLayoutParams(layoutParams);
                    tv.setGravity(Gravity.CENTER);
                    tv.setTypeface(TEXT_STYLE);
                    tv.setTextSize(TEXT_SIZE);
                    tv.setTextColor(splitsTextColor);
                    tv.setText(item2.cadence);
                    ((LinearLayout) tableRows[index][counter]).addView(tv);

                    rows[index].addView(tableRows[index][counter]);
                } else
                    isCadenceEnable = false;
                // The totals row goes into its own table, separate from mainTable.
                footerTableTotal.addView(rows[index]);
            }
        }
    }

    /**
     * Builds the single row of toggle icons in footerTableIcon. The time icon is always present,
     * and the other icons appear only when the presenter has that kind of data. counterFilter
     * counts the lit icons, in order, and is used for the first-build defaults of speed and
     * cadence. Each icon's handler flips its switch, clears mainTable, rebuilds it and recolors
     * the icon.
     */
    private void setFooterTable(){

        TableRow row = new TableRow(getActivity());
        row.setPadding(0, 0, 0, 10); // left, top, right, bottom
        // Number of icons drawn as enabled so far. The speed and cadence defaults compare it with
        // 4.
        int counterFilter = 0;
        LinearLayout imageStopWatch = new LinearLayout(getActivity());
        imageStopWatch.setOrientation(LinearLayout.HORIZONTAL);
        imageStopWatch.setGravity(Gravity.CENTER);
        ImageView iv = new ImageView(getActivity());
        iv.setLayoutParams(new LinearLayout.LayoutParams(
                DensityTool.dipToPixels(getActivity(), 36), DensityTool.dipToPixels(getActivity(), 36)));
        iv.setImageResource(R.drawable.widget_stopwatch_icon_orange);
        // An SRC_IN dark-gray filter paints the whole icon gray to mark it off. A MULTIPLY filter
        // with white leaves the original colors unchanged, because multiplying by white keeps
        // every channel as it is.
        if (!isTimeEnable) {
            iv.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_dark_gray), PorterDuff.Mode.SRC_IN);
        } else {
            iv.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_white), PorterDuff.Mode.MULTIPLY);
            counterFilter++;
        }
        imageStopWatch.addView(iv);
        imageStopWatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning a column off is always allowed: flip the switch, rebuild the table, then
                // recolor the icon from the new value.
                if (isTimeEnable) {
                    isTimeEnable = !isTimeEnable;
                    mainTable.removeAllViews();
                    setupSplitsTable();

                    if (!isTimeEnable) {
                        iv.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_dark_gray), PorterDuff.Mode.SRC_IN);
                    } else {
                        iv.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_white), PorterDuff.Mode.MULTIPLY);
                    }
                } else {
                    // Turning a column on is allowed only if the table is empty, its first row has
                    // fewer than five cells, the screen is landscape, or the device is a tablet.
                    // On a portrait phone whose first row already has five cells, including the
                    // split number, the notice popup appears and nothing changes.
                    if (mainTable.getChildCount() == 0 || ((TableRow) mainTable.getChildAt(0)).getChildCount() < 5
                            || orientation == Configuration.ORIENTATION_LANDSCAPE || getResources().getBoolean(R.bool.isTablet)) {
                        isTimeEnable = !isTimeEnable;
                        mainTable.removeAllViews();
                        setupSplitsTable();

                        if (!isTimeEnable) {
                            iv.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_dark_gray), PorterDuff.Mode.SRC_IN);
                        } else {
                            iv.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_white), PorterDuff.Mode.MULTIPLY);
                        }
                    } else {
                        showNoticePopup();
                    }
                }
            }
        });
        row.addView(imageStopWatch);

        // The heart icon appears only when the workout has heart data. Its handler follows the
        // same off-always, on-if-room rule as the time icon.
        if (workout.hasHeartData()) {
            LinearLayout imageHeart = new LinearLayout(getActivity());
            imageHeart.setOrientation(LinearLayout.HORIZONTAL);
            imageHeart.setGravity(Gravity.CENTER);

            ImageView iv2 = new ImageView(getActivity());
            iv2.setLayoutParams(new LinearLayout.LayoutParams(
                    DensityTool.dipToPixels(getActivity(), 36), DensityTool.dipToPixels(getActivity(), 36)));
            iv2.setImageResource(R.drawable.widget_heart_icon_red);
            if (!isHeartEnable) {
                iv2.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_dark_gray), PorterDuff.Mode.SRC_IN);
            } else {
                iv2.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_white), PorterDuff.Mode.MULTIPLY);
                counterFilter++;
            }
            imageHeart.addView(iv2);
            imageHeart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isHeartEnable) {
                        isHeartEnable = !isHeartEnable;
                        mainTable.removeAllViews();
                        setupSplitsTable();

                        if (!isHeartEnable) {
                            iv2.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_dark_gray), PorterDuff.Mode.SRC_IN);
                        } else {
                            iv2.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_white), PorterDuff.Mode.MULTIPLY);
                        }
                    } else {
                        if (mainTable.getChildCount() == 0 || ((TableRow) mainTable.getChildAt(0)).getChildCount() < 5
                                || orientation == Configuration.ORIENTATION_LANDSCAPE || getResources().getBoolean(R.bool.isTablet)) {
                            isHeartEnable = !isHeartEnable;
                            mainTable.removeAllViews();
                            setupSplitsTable();

                            if (!isHeartEnable) {
                                iv2.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_dark_gray), PorterDuff.Mode.SRC_IN);
                            } else {
                                iv2.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_white), PorterDuff.Mode.MULTIPLY);
                            }
                        } else {
                            showNoticePopup();
                        }
                    }
                }
            });
            row.addView(imageHeart);
        }

        // The power icon uses a yellow MULTIPLY filter when on, where the other white-based icons
        // use white.
        if (workout.hasPowerData()) {
            LinearLayout imagePower = new LinearLayout(getActivity());
            imagePower.setOrientation(LinearLayout.HORIZONTAL);
            imagePower.setGravity(Gravity.CENTER);

            ImageView iv3 = new ImageView(getActivity());
            iv3.setLayoutParams(new LinearLayout.LayoutParams(
                    DensityTool.dipToPixels(getActivity(), 36), DensityTool.dipToPixels(getActivity(), 36)));
            iv3.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iv3.setImageResource(R.drawable.white_icons_power);
            if (!isPowerEnable) {
                iv3.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_dark_gray), PorterDuff.Mode.SRC_IN);
            } else {
                iv3.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_yellow), PorterDuff.Mode.MULTIPLY);
                counterFilter++;
            }
            imagePower.addView(iv3);
            imagePower.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPowerEnable) {
                        isPowerEnable = !isPowerEnable;
                        mainTable.removeAllViews();
                        setupSplitsTable();

                        if (!isPowerEnable) {
                            iv3.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_dark_gray), PorterDuff.Mode.SRC_IN);
                        } else {
                            iv3.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_yellow), PorterDuff.Mode.MULTIPLY);
                        }
                    } else {
                        if (mainTable.getChildCount() == 0 || ((TableRow) mainTable.getChildAt(0)).getChildCount() < 5
                                || orientation == Configuration.ORIENTATION_LANDSCAPE || getResources().getBoolean(R.bool.isTablet)) {
                            isPowerEnable = !isPowerEnable;
                            mainTable.removeAllViews();
                            setupSplitsTable();

                            if (!isPowerEnable) {
                                iv3.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_dark_gray), PorterDuff.Mode.SRC_IN);
                            } else {
                                iv3.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_yellow), PorterDuff.Mode.MULTIPLY);
                            }
                        } else {
                            showNoticePopup();
                        }
                    }
                }
            });
            row.addView(imagePower);
        }

        // The distance icon appears only with distance data, which is also what set
        // isDistanceEnable in onCreateView.
        if (workout.hasDistanceData()) {
            LinearLayout imageGPS = new LinearLayout(getActivity());
            imageGPS.setOrientation(LinearLayout.HORIZONTAL);
            imageGPS.setGravity(Gravity.CENTER);

            ImageView iv4 = new ImageView(getActivity());
            iv4.setLayoutParams(new LinearLayout.LayoutParams(
                    DensityTool.dipToPixels(getActivity(), 36), DensityTool.dipToPixels(getActivity(), 36)));
            iv4.setImageResource(R.drawable.widget_location_icon_orange);
            if (!isDistanceEnable) {
                iv4.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_dark_gray), PorterDuff.Mode.SRC_IN);
            } else {
                iv4.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_white), PorterDuff.Mode.MULTIPLY);
                counterFilter++;
            }
            imageGPS.addView(iv4);
            imageGPS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isDistanceEnable) {
                        isDistanceEnable = !isDistanceEnable;
                        mainTable.removeAllViews();
                        setupSplitsTable();

                        if (!isDistanceEnable) {
                            iv4.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_dark_gray), PorterDuff.Mode.SRC_IN);
                        } else {
                            iv4.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_white), PorterDuff.Mode.MULTIPLY);
                        }
                    } else {
                        if (mainTable.getChildCount() == 0 || ((TableRow) mainTable.getChildAt(0)).getChildCount() < 5
                                || orientation == Configuration.ORIENTATION_LANDSCAPE || getResources().getBoolean(R.bool.isTablet)) {
                            isDistanceEnable = !isDistanceEnable;
                            mainTable.removeAllViews();
                            setupSplitsTable();

                            if (!isDistanceEnable) {
                                iv4.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_dark_gray), PorterDuff.Mode.SRC_IN);
                            } else {
                                iv4.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_white), PorterDuff.Mode.MULTIPLY);
                            }
                        } else {
                            showNoticePopup();
                        }
                    }
                }
            });
            row.addView(imageGPS);
        }

        if (workout.hasSpeedData()) {

            // The default is set only on the first build, while mainTable is still empty. Speed
            // starts on if fewer than four icons are lit so far, or on a tablet. With time, heart,
            // power and distance lit, the count is 4 and speed starts off on a phone.
            if (mainTable.getChildCount() == 0) {
                isSpeedEnable = counterFilter < 4 || getResources().getBoolean(R.bool.isTablet);
            }

            LinearLayout imageSpeed = new LinearLayout(getActivity());
            imageSpeed.setOrientation(LinearLayout.HORIZONTAL);
            imageSpeed.setGravity(Gravity.CENTER);

            ImageView iv5 = new ImageView(getActivity());
            iv5.setLayoutParams(new LinearLayout.LayoutParams(
                    DensityTool.dipToPixels(getActivity(), 36), DensityTool.dipToPixels(getActivity(), 36)));
            iv5.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iv5.setImageResource(R.drawable.white_icons_speed);
            // Drawn gray when speed is off, or when a portrait phone's first row already has more
            // than five cells. Otherwise it is drawn green and counted.
            if (!isSpeedEnable || (mainTable.getChildCount() > 0 && ((TableRow) mainTable.getChildAt(0)).getChildCount() > 5
                    && orientation == Configuration.ORIENTATION_PORTRAIT && !getResources().getBoolean(R.bool.isTablet))) {
                iv5.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_dark_gray), PorterDuff.Mode.SRC_IN);
            } else {
                iv5.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_green), PorterDuff.Mode.SRC_IN);
                // Counting the lit speed icon here affects the cadence default that follows.
                counterFilter++;
            }
            imageSpeed.addView(iv5);
            imageSpeed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isSpeedEnable) {
                        isSpeedEnable = !isSpeedEnable;
                        mainTable.removeAllViews();
                        setupSplitsTable();

                        if (!isSpeedEnable) {
                            iv5.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_dark_gray), PorterDuff.Mode.SRC_IN);
                        } else {
                            iv5.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_green), PorterDuff.Mode.SRC_IN);
                        }
                    } else {
                        if (mainTable.getChildCount() == 0 || ((TableRow) mainTable.getChildAt(0)).getChildCount() < 5
                                || orientation == Configuration.ORIENTATION_LANDSCAPE || getResources().getBoolean(R.bool.isTablet)) {
                            isSpeedEnable = !isSpeedEnable;
                            mainTable.removeAllViews();
                            setupSplitsTable();

                            if (!isSpeedEnable) {
                                iv5.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_dark_gray), PorterDuff.Mode.SRC_IN);
                            } else {
                                iv5.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_green), PorterDuff.Mode.SRC_IN);
                            }
                        } else {
                            showNoticePopup();
                        }
                    }
                }
            });
            row.addView(imageSpeed);
        }

        if (workout.hasCadenceData()) {
            // Cadence gets the same first-build default rule as speed. On later builds, a portrait
            // phone whose first row has more than five cells forces cadence off.
            if (mainTable.getChildCount() == 0) {
                isCadenceEnable = counterFilter < 4 || getResources().getBoolean(R.bool.isTablet);
            } else if (mainTable.getChildCount() > 0) {
                if (((TableRow) mainTable.getChildAt(0)).getChildCount() > 5 && orientation == Configuration.ORIENTATION_PORTRAIT && !getResources().getBoolean(R.bool.isTablet)) {
                    isCadenceEnable = false;
                }
            }

            LinearLayout imageCadence = new LinearLayout(getActivity());
            imageCadence.setOrientation(LinearLayout.HORIZONTAL);
            imageCadence.setGravity(Gravity.CENTER);

            ImageView iv6 = new ImageView(getActivity());
            iv6.setLayoutParams(new LinearLayout.LayoutParams(
                    DensityTool.dipToPixels(getActivity(), 36), DensityTool.dipToPixels(getActivity(), 36)));
            iv6.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iv6.setImageResource(R.drawable.white_icons_cadence);

            // Java precedence groups this as "off, or (wide first row in portrait and not a
            // tablet)", which matches the speed icon's test.
            if (!isCadenceEnable || (mainTable.getChildCount() > 0 && ((TableRow) mainTable.getChildAt(0)).getChildCount() > 5
                    && orientation == Configuration.ORIENTATION_PORTRAIT) && !getResources().getBoolean(R.bool.isTablet)) {
                iv6.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_dark_gray), PorterDuff.Mode.SRC_IN);
            } else {
                iv6.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_blue), PorterDuff.Mode.SRC_IN);
            }
            imageCadence.addView(iv6);
            imageCadence.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isCadenceEnable) {
                        isCadenceEnable = !isCadenceEnable;
                        mainTable.removeAllViews();
                        setupSplitsTable();

                        if (!isCadenceEnable) {
                            iv6.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_dark_gray), PorterDuff.Mode.SRC_IN);
                        } else {
                            iv6.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_white), PorterDuff.Mode.MULTIPLY);
                        }
                    } else {
                        if (mainTable.getChildCount() == 0 || ((TableRow) mainTable.getChildAt(0)).getChildCount() < 5
                                || orientation == Configuration.ORIENTATION_LANDSCAPE || getResources().getBoolean(R.bool.isTablet)) {
                            isCadenceEnable = !isCadenceEnable;
                            mainTable.removeAllViews();
                            setupSplitsTable();

                            if (!isCadenceEnable) {
                                iv6.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_dark_gray), PorterDuff.Mode.SRC_IN);
                            } else {
                                iv6.setColorFilter(ContextCompat.getColor(getActivity(), R.color.elvalio_blue), PorterDuff.Mode.SRC_IN);
                            }
                        } else {
                            showNoticePopup();
                        }
                    }
                }
            });
            row.addView(imageCadence);
        }

        // Only one row is ever appended, so onConfigurationChanged clears footerTableIcon before
        // calling this again.
        footerTableIcon.addView(row);
    }

    /**
     * Shown when a column cannot be turned on for lack of width. The message comes from string
     * resources, and the single button only dismisses the dialog.
     */
    private void showNoticePopup() {
        AlertUtil.show(getActivity(), getString(R.string.landscape_mode),
                getString(R.string.metric_notice_popup_message),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Stores the listener passed in by the host.
     */
    @Override
    public void setListener(com.elvalio.app.view.WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }

    /**
     * Must be called before onCreateView. A presenter set later has no effect until the tables are
     * rebuilt.
     */
    @Override
    public void setDataModel(WorkoutPresenter workout) {
        this.workout = workout;
    }

    /**
     * Does nothing. The orientation field is read from Resources instead.
     */
    @Override
    public void setOrientation(int orientation) {

    }

    @Override
    public void setSeriesType(int type) {

    }

    @Override
    public void setDaylightMode(boolean daylightMode) {
    }

    @Override
    public void onSelected(boolean selected, boolean isRestore) {
    }

    @Override
    public void onPaused(boolean paused) {
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean isSnapshotFinished, boolean paintGlance) {

    }

    /**
     * Treats the tapped row's whole-watt power as the reference value and derives zone lower
     * bounds at 60%, 85%, 105% and 120% of it. Zone 5's upper bound is the 120% value plus 1000.
     * For 200 W the bounds are 120, 170, 210 and 240, with 1240 as the top. Zone 1 starts at "0".
     */
    private void onCalculatePowerZones(String power) {
        DebugLog.i(TAG, "onCalculatePowerZones");
        // getAsFloat accepts only integer text. Anything else shows an error alert and gives 0,
        // which makes every bound "0".
        float ftpWattValue = getAsFloat(power);

        String zone2min = String.format(Locale.US, "%1.0f", ftpWattValue * 0.6d);
        String zone3min = String.format(Locale.US, "%1.0f", ftpWattValue * 0.85d);
        String zone4min = String.format(Locale.US, "%1.0f", ftpWattValue * 1.05d);
        String zone5min = String.format(Locale.US, "%1.0f", ftpWattValue * 1.20d);
        String zone5max = String.format(Locale.US, "%1.0f", (ftpWattValue * 1.20d) + 1000);

        // The set name is "PST" followed by the workout's date and hour-minute. saveNewZones
        // matches existing sets by this name, so repeating the action for the same workout updates
        // that set instead of adding another.
        final String strZoneSetName = String.format("PST %s %s", workout.getDate(), workout.getTimeHourMinute());
        final String zone5minLoc = zone5min, zone5maxLoc = zone5max,
                zone4minLoc = zone4min, zone3minLoc = zone3min, zone2minLoc = zone2min;

        // Confirmation dialog: OK saves the computed bounds and the other button only dismisses.
        // The bounds are captured as final locals for the anonymous listeners.
        AlertUtil.showWithCancel(getActivity(), getString(R.string.pst_power_zones),
                getString(R.string.pst_power_zone_msg, strZoneSetName),
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        saveNewZones(strZoneSetName,
                                zone5maxLoc, zone5minLoc, zone4minLoc, zone3minLoc, zone2minLoc, "0");
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
    }

    /**
     * Parses with Integer.parseInt and widens the result to float, so "250" gives 250.0 while
     * "250.5" fails. On failure it logs, shows an error alert containing the text, and returns 0.
     */
    float getAsFloat(String s)
    {
        try{
            return Integer.parseInt(s);
        }catch(NumberFormatException nfe) {
            DebugLog.e(TAG, "Error on: " + s);
            AlertUtil.show(getActivity(), getString(R.string.error), getString(R.string.number_formatting_problem_try_changing) + s.toString(), null);
        }
        return 0;
    }

    private void saveNewZones(String title, final String z5max, final String z5min, final String z4min, final String z3min,
                              final String z2min, final String z1min)
    {
        // The page view is recorded before the title check, so an empty title is tracked too.
        AppAnalyticsManager.getInstance().trackPageView(String.format("/Customized_Saved_<%s>", title));

        // A null or empty title stops the save with an error alert and changes nothing.
        if(title == null || title.equals(""))
        {
            AlertUtil.show(getActivity(), getString(R.string.error), getString(R.string.please_enter_a_title), null);
            return;
        }
        // first look for an existing zone set, using the title as the key

        TargetPowerZoneSetList zones = TargetPowerZoneSetList.getInstance(getActivity());
        // Walks the whole zone set list and logs only sets whose status is not "PD". The first set
        // whose name equals the title is updated in place and opened in the editor.
        for(TargetPowerZoneSet set : zones.getZoneSets())
        {
            // log only zone sets that are not pending delete
            if(!"PD".equals(set.getStatus()))
                DebugLog.i(TAG, "Current Title: " + title + " and  title: " + set.getName());

            if(set.getName().equals(title))
            {
                if(set.getId().equals(null))
                    continue;

                // The existing set is rewritten and saved by updatePowerZone. The editor is then
                // opened on the same id through the "power_zone_editor_activity_bundle_id" extra.
                updatePowerZone(set.getId(), title,z5max, z5min, z4min, z3min, z2min, z1min);

                Bundle bundle = new Bundle();
                bundle.putString("power_zone_editor_activity_bundle_id", set.getId());
                Intent intent = new Intent(getActivity(), PowerZoneEditorActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                return;
            }
        }


        // A new set is created only if the bounds are non-increasing from the top of zone 5 down
        // to zone 1. The 200 W example, 1240 ≥ 240 ≥ 210 ≥ 170 ≥ 120 ≥ 0, passes.
        if(isOrdered(z5max, z5min, z4min, z3min, z2min, z1min))
        {
            // The set is created with a null id, and its id is then read back from the set. That
            // id is used both as the profile default and as the editor extra.
            TargetPowerZoneSet set = zones.createZoneSetWithId(null);
            set.setStatus("PUpload");
            set.setName(title);
            set.setDataSource(10);

            // Read before the zones are added, so the same id reaches both Profile and the editor
            // intent.
            String zoneSetId = set.getId();

            // now add the zones.. the default if you will
            float zoneMin;
            float zoneMax;
            int color;
            // Each zone's upper bound is the next zone's lower bound, so adjacent zones share a
            // boundary. Colors come from the chart fill palette, indices 1 to 5, the same palette
            // the heart rate column uses.
            color = ColorUtil.getChartZoneFillColor(1);
            zoneMin = getAsFloat(z1min);
            zoneMax = getAsFloat(z2min);
            set.addZoneToZoneSet(set, "ZONE 1", "ZONE 1",TargetZone.ZONE_TYPE_VALUE,zoneMin,zoneMax, color, "Zone 1");

            color = ColorUtil.getChartZoneFillColor(2);
            zoneMin = getAsFloat(z2min);
            zoneMax = getAsFloat(z3min);
            set.addZoneToZoneSet(set, "ZONE 2", "ZONE 2",TargetZone.ZONE_TYPE_VALUE,zoneMin,zoneMax, color, "Zone 2");

            color = ColorUtil.getChartZoneFillColor(3);
            zoneMin = getAsFloat(z3min);
            zoneMax = getAsFloat(z4min);
            set.addZoneToZoneSet(set, "ZONE 3", "ZONE 3",TargetZone.ZONE_TYPE_VALUE,zoneMin,zoneMax, color, "Zone 3");

            color = ColorUtil.getChartZoneFillColor(4);
            zoneMin = getAsFloat(z4min);
            zoneMax = getAsFloat(z5min);
            set.addZoneToZoneSet(set, "ZONE 4", "ZONE 4",TargetZone.ZONE_TYPE_VALUE,zoneMin,zoneMax, color, "Zone 4");

            color = ColorUtil.getChartZoneFillColor(5);
            zoneMin = getAsFloat(z5min);
            zoneMax = getAsFloat(z5max);
            set.addZoneToZoneSet(set, "ZONE 5", "ZONE 5",TargetZone.ZONE_TYPE_VALUE,zoneMin,zoneMax, color, "Zone 5");
            zones.addZoneSet(set);


            // make this the default power zone set

            Profile.getInstance().setDefaultPowerRateZoneSetId(zoneSetId);

            // take them to edit the zone
            Bundle bundle = new Bundle();
            bundle.putString("power_zone_editor_activity_bundle_id", zoneSetId);
            Intent intent = new Intent(getActivity(), PowerZoneEditorActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }else {
            // Bounds that are out of order add nothing and only show the ordering error.
            AlertUtil.show(getActivity(), getString(R.string.error), getString(R.string.bpms_must_be_in_numerical_order), null);
            return;
        }

    }

    /**
     * Overwrites the bounds, descriptions and tile descriptions of the zones at indices 0 to 4 in
     * the set with the given id, using the same boundary pattern as a new set. It then marks the
     * set "PUpload" and saves the whole list. It assumes the id resolves to a set holding at least
     * those five zones.
     */
    private void updatePowerZone(String zoneSetId, String title, String z5max, String z5min, String z4min, String z3min, String z2min, String z1min)
    {
        TargetPowerZoneSetList zones = TargetPowerZoneSetList.getInstance(getActivity());
        TargetPowerZoneSet zoneSet = zones.getZoneSetById(zoneSetId);

        // The name is rewritten with the title that was just used to find this set, so it stays
        // the same.
        zoneSet.setName(title);

        TargetPowerZone zone = zoneSet.getTargetPowerZone(0);
        zone.setLowerValue(getAsFloat(z1min));
        zone.setUpperValue(getAsFloat(z2min));
        zone.setDesc("ZONE 1");
        zone.setTileDesc("ZONE 1");

        zone = zoneSet.getTargetPowerZone(1);
        zone.setLowerValue(getAsFloat(z2min));
        zone.setUpperValue(getAsFloat(z3min));
        zone.setDesc("ZONE 2");
        zone.setTileDesc("ZONE 2");

        zone = zoneSet.getTargetPowerZone(2);
        zone.setLowerValue(getAsFloat(z3min));
        zone.setUpperValue(getAsFloat(z4min));
        zone.setDesc("ZONE 3");
        zone.setTileDesc("ZONE 3");

        zone = zoneSet.getTargetPowerZone(3);
        zone.setLowerValue(getAsFloat(z4min));
        zone.setUpperValue(getAsFloat(z5min));
        zone.setDesc("ZONE 4");
        zone.setTileDesc("ZONE 4");

        zone = zoneSet.getTargetPowerZone(4);
        zone.setLowerValue(getAsFloat(z5min));
        zone.setUpperValue(getAsFloat(z5max));
        zone.setDesc("ZONE 5");
        zone.setTileDesc("ZONE 5");

        // Uses the same status string that saveNewZones gives a newly created set.
        zoneSet.setStatus("PUpload");
        TargetPowerZoneSetList.save(getActivity());
    }


    /**
     * True when each bound is greater than or equal to the one below it, from zone 5's maximum
     * down to zone 1's minimum, so equal neighbors pass. Each value is parsed again at every
     * comparison, so one unparseable string can show several error alerts and is compared as 0.
     */
    private boolean isOrdered(String z5max, String z5min, String z4min, String z3min, String z2min, String z1min)
    {
        return getAsFloat(z5max) >= getAsFloat(z5min) && getAsFloat(z5min) >= getAsFloat(z4min)
                && getAsFloat(z4min) >= getAsFloat(z3min) && getAsFloat(z3min) >= getAsFloat(z2min)
                && getAsFloat(z2min) >= getAsFloat(z1min);
    }

}
