package com.elvalio.app.fragment.results;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvalio.app.R;
import com.elvalio.app.activity.workout.summary.WorkoutViewer;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.app.model.activitybests.ActivityBests;
import com.elvalio.app.model.activitybests.ActivityBestsList;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.elvalio.kit.workout.WorkoutSummary;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ResultsBestView extends Fragment implements WorkoutFragment, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener
{
    private static final String TAG = "ResultsBestView";

    // type of comparison to use for pairing a category best table with a comparison type
    private static final String[] tableSetupOrderByComparisonType = {
            "WORKOUT_COMPARE_TIME",
            "WORKOUT_COMPARE_DISTANCE",
            "WORKOUT_COMPARE_CALORIES_MAX",
            "WORKOUT_COMPARE_CALORIES_PER_MINUTE",
            "WORKOUT_COMPARE_HR_RECOVERY",
            "WORKOUT_COMPARE_BPM_MAX",
            "WORKOUT_COMPARE_BPM_HIGH_AVG",
            "WORKOUT_COMPARE_HEARTBEATS_TOTAL",
            "WORKOUT_COMPARE_BEATS_PER_MILE_MIN"
    };

    // all possible bests tables for showing
    private static final Integer[] tableIds = new Integer[]{
            R.id.results_best_time_table,
            R.id.results_best_distance_table,
            R.id.results_best_calories_table,
            R.id.results_best_calories_per_min_table,
            R.id.results_best_hr_recovery_table,
            R.id.results_best_max_bpm_table,
            R.id.results_best_max_avg_bpm_table,
            R.id.results_best_most_heartbeats_table,
            R.id.results_best_beats_per_min_mile_table,
    };

    // subset of table Ids to show ( based on unit of measure )
    private Integer[] tableIdsToInflate = tableIds;

    // 30 secs refresh limiter
    private static final int PULL_TO_REFRESH_GUARD_SECONDS = 30;
    private long lastRefreshEpoch;

    // category best type enums are mapped to resource ids of that type's icon to be added to tables
    private int[] categoryIcons = {
            R.drawable.settings_fuel_and_nutrition,
            R.drawable.icon_heart,
            R.drawable.widget_location_icon_orange,
            R.drawable.widget_stopwatch_icon_green,
    };

    // swipe refresh layout for showing a refresh busy indicator
    private SwipeRefreshLayout refreshLayout;

    // icon image view for when bests are empty
    private RelativeLayout noBestsImage;

    // timeframe button
    private Button yearButton;
    private Button allButton;
    private Button monthButton;

    // bests for the currently selected time frame
    private ActivityBests currentBests;

    // the type of activity bests to display based on timeframe selection
    private ActivityBestsList.ActivityBestsType bestsType = ActivityBestsList.ActivityBestsType.CUSTOM;

    // custom date range
    private TextView customStartDateTextView;
    private TextView customEndDateTextView;
    private GregorianCalendar customStartDate = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), 1, 0, 0, 0);
    private GregorianCalendar customEndDate = new GregorianCalendar();

    // top most rootview used to find views
    private View rootView;

    // GoogleAds
    private AdView googleAdView;
    private LinearLayout adLayout;
    private LinearLayout adPlaceholder;


    // timeframe button Ids
    private int[] buttonIds = new int[]{
            R.id.results_timeframe_month,
            R.id.results_timeframe_year,
            R.id.results_timeframe_all,
            R.id.results_timeframe_custom,
    };

    // listener when a category best item is tapped on
    private View.OnClickListener listener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag is always a CategoryBestItem, set in getCategoryBestTableItem.
            ActivityBests.CategoryBestItem categoryBestItem = (ActivityBests.CategoryBestItem) v.getTag();
            WorkoutViewer.launch(getActivity(), categoryBestItem.workoutID, false, false);
        }
    };
    private OnCompletedListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.results_best, container, false);
        adLayout = (LinearLayout) rootView.findViewById(R.id.google_ad_view);
        adPlaceholder = (LinearLayout) rootView.findViewById(R.id.google_ad_placeholder);
        setupAds();

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.results_bests_swipe_refresh_layout);
        refreshLayout.setBackgroundColor(Color.TRANSPARENT);
        refreshLayout.setOnRefreshListener(this);

        monthButton = rootView.findViewById(R.id.results_timeframe_month);
        monthButton.setOnClickListener(this);
        yearButton = rootView.findViewById(R.id.results_timeframe_year);
        yearButton.setOnClickListener(this);
        allButton = rootView.findViewById(R.id.results_timeframe_all);
        allButton.setOnClickListener(this);
        rootView.findViewById(R.id.results_timeframe_custom).setOnClickListener(this);
        rootView.findViewById(R.id.results_timeframe_custom_start_date).setOnClickListener(this);
        rootView.findViewById(R.id.results_timeframe_custom_end_date).setOnClickListener(this);

        customStartDateTextView = (TextView) rootView.findViewById(R.id.results_timeframe_custom_start_date_text);
        customEndDateTextView = (TextView) rootView.findViewById(R.id.results_timeframe_custom_end_date_text);
        // This replaces the first-of-month start from the field initializer with 30 days before
        // now. Because bestsType starts as CUSTOM, the first onResume query uses this range.
        customStartDate = new GregorianCalendar();
        customStartDate.add(Calendar.DATE, -30);
        updateDateRanges(customStartDate, customEndDate);

        noBestsImage = (RelativeLayout) rootView.findViewById(R.id.results_best_no_bests_image);

        // The host is told once the view and its buttons exist, so it can call setCurrentTimeFrame
        // safely.
        if (mListener != null) {
            mListener.onCompleted();
        }

        return rootView;
    }

    private void setupAds()
    {
        // When ads are off, both ad containers keep their layout visibility.
        if(ElvalioAppBuild.shouldShowAd(getContext()) == false)
            return;

        adPlaceholder.setVisibility(View.VISIBLE);
        adLayout.setVisibility(View.VISIBLE);

        // The placeholder is sized to a large banner so the layout keeps its space.
        ViewGroup.LayoutParams layoutParams = adPlaceholder.getLayoutParams();
        layoutParams.height =  AdSize.LARGE_BANNER.getHeightInPixels(getContext()); // height in pixels
        layoutParams.width = AdSize.LARGE_BANNER.getWidthInPixels(getContext()); // width in pixels
        adPlaceholder.setLayoutParams(layoutParams);

        // The ad view is created once per fragment instance. Later calls, such as returning to
        // portrait, only re-show and resize the containers.
        if(googleAdView != null)
            return;

        String unitId = getString(R.string.admob_unit_id_result_best_view);
        // Debug builds request the test ad unit instead of the live one.
        if(ElvalioAppBuild.isDebugBuild())
        {
            unitId = getString(R.string.admob_test_unit_id);
        }

        googleAdView = ElvalioAppBuild.getBannerGoogleAdView(getContext(), unitId);

        adLayout.addView(googleAdView);
    }

    public interface OnCompletedListener {
        // Container Activity must implement this interface
        public void onCompleted();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // A host that doesn't implement OnCompletedListener fails here at attach time. Because
            // of that, mListener is set before onCreateView runs.
            mListener = (OnCompletedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnCompleteListener");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Every resume queries again without forcing, so cached bests can be shown at once.
        query(false);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onRefresh()
    {
        // enforce refresh limiter
        long now = System.currentTimeMillis();
        // Integer division rounds down, so a pull 29.9 seconds after the last one counts as 29 and
        // is refused. lastRefreshEpoch starts at 0, so the first pull always passes.
        long secondsSinceLastRefresh = (now - lastRefreshEpoch) / 1000;
        if ( secondsSinceLastRefresh >= PULL_TO_REFRESH_GUARD_SECONDS)
        {
            // The timestamp is taken before the query starts, so pulls that come while it runs are
            // measured from its start.
            lastRefreshEpoch = System.currentTimeMillis();
            query(true);
        }
        else
        {
            refreshLayout.setRefreshing(false);
        }
    }

    private void query(boolean forceRefresh)
    {
        DebugLog.i(TAG, "refresh()");
        refreshLayout.setRefreshing(true);
        // refresh based on selection mode
        ActivityBests bests = ActivityBestsList.getInstance(getActivity()).getBests(bestsType, customStartDate.getTime(), customEndDate.getTime(), new ActivityBestsList.ActivityBestsListener()
        {
            @Override
            public void onComplete(final ActivityBests bests)
            {
                DebugLog.i(TAG, "onComplete()");
                // The callback can arrive after the fragment has left its activity; without this
                // check getActivity() would be null below.
                if (getActivity() == null || getActivity().isFinishing())
                    return;

                // The result is applied through runOnUiThread, so the fields and views are only
                // touched on the UI thread.
                getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run()
                    {
                        currentBests = bests;
                        refresh();
                    }
                });
            }

            @Override
            public void onError()
            {
                DebugLog.i(TAG, "onError()");
                if (getActivity() == null || getActivity().isFinishing())
                    return;

                getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run()
                    {
                        refreshLayout.setRefreshing(false);
                        // Clearing the timestamp after a failure lets the next pull retry at once
                        // instead of waiting out the 30 seconds.
                        lastRefreshEpoch = 0;
                        Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, forceRefresh);

        // if the bests were returned, refresh
        if(bests != null)
        {
            // update current bests view
            currentBests = bests;
            refresh();
        }
    }

    /**
     * Set the currently active timeframe and query for bests
     * @param timeFrame     "all", "year", or "month"
     */
    public void setCurrentTimeFrame(String timeFrame)
    {
        // performClick goes through onClick, so the same guards apply. Any other string does
        // nothing, and calling this before onCreateView finds null buttons.
        if("all".equals(timeFrame))
        {
            allButton.performClick();
        }
        else if("year".equals(timeFrame))
        {
            yearButton.performClick();
        }
        else if("month".equals(timeFrame))
        {
            monthButton.performClick();
        }
    }

    @Override
    public void onClick(View v)
    {
        // Taps are ignored while a query is running, including calls from setCurrentTimeFrame. The
        // spinner is stopped by refresh() on success or by onError.
        if(refreshLayout.isRefreshing())
            return;

        boolean forceRefresh = true;

        if(v.getId() == R.id.results_timeframe_custom_start_date)
        {
            // The date pickers only act while the custom timeframe is selected.
            if(bestsType != ActivityBestsList.ActivityBestsType.CUSTOM)
                return;

            DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(),
                    android.R.style.Theme_Holo_Dialog_NoActionBar,
                    new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker datepicker, int selectedyear,
                                              int selectedmonth, int selectedday) {

                            GregorianCalendar newStartDate = new GregorianCalendar();
                            newStartDate.set(Calendar.YEAR, selectedyear);
                            newStartDate.set(Calendar.MONTH, selectedmonth);
                            newStartDate.set(Calendar.DAY_OF_MONTH, selectedday);
                            // The start is set to midnight so the chosen day is fully included.
                            newStartDate.set(Calendar.HOUR_OF_DAY, 0);
                            newStartDate.set(Calendar.MINUTE, 0);
                            newStartDate.set(Calendar.SECOND, 0);

                            // The start must be strictly before the end. Because the end is
                            // 23:59:59 of its day, choosing the same day for both still passes.
                            if(newStartDate.before(customEndDate))
                            {
                                customStartDate = newStartDate;
                                updateDateRanges(customStartDate, customEndDate);
                                // bestsType is already CUSTOM here, since the picker only opens in
                                // that mode.
                                bestsType = ActivityBestsList.ActivityBestsType.CUSTOM;
                                query(true);
                            }
                            else
                            {
                                Toast.makeText(getActivity(), R.string.error_start_cannot_be_after_end, Toast.LENGTH_LONG).show();
                            }
                        }
                    }, customStartDate.get(Calendar.YEAR), customStartDate.get(Calendar.MONTH), customStartDate.get(Calendar.DAY_OF_MONTH));
            mDatePicker.show();
        }
        else if(v.getId() == R.id.results_timeframe_custom_end_date)
        {
            if(bestsType != ActivityBestsList.ActivityBestsType.CUSTOM)
                return;

            DatePickerDialog mDatePicker = new DatePickerDialog(getActivity(),
                    android.R.style.Theme_Holo_Dialog_NoActionBar,
                    new DatePickerDialog.OnDateSetListener() {
                        public void onDateSet(DatePicker datepicker, int selectedyear,
                                              int selectedmonth, int selectedday) {

                            GregorianCalendar newEndDate = new GregorianCalendar();
                            newEndDate.set(Calendar.YEAR, selectedyear);
                            newEndDate.set(Calendar.MONTH, selectedmonth);
                            newEndDate.set(Calendar.DAY_OF_MONTH, selectedday);
                            // The end is set to 23:59:59 so the whole chosen day is included.
                            newEndDate.set(Calendar.HOUR_OF_DAY, 23);
                            newEndDate.set(Calendar.MINUTE, 59);
                            newEndDate.set(Calendar.SECOND, 59);

                            // The end must be strictly after the start; a failing choice only
                            // shows a toast and keeps the old range.
                            if(newEndDate.after(customStartDate))
                            {
                                customEndDate = newEndDate;
                                updateDateRanges(customStartDate, customEndDate);
                                bestsType = ActivityBestsList.ActivityBestsType.CUSTOM;
                                query(true);
                            }
                            else
                            {
                                Toast.makeText(getActivity(), R.string.error_end_cannot_be_before_start, Toast.LENGTH_LONG).show();
                            }
                        }
                    }, customEndDate.get(Calendar.YEAR), customEndDate.get(Calendar.MONTH), customEndDate.get(Calendar.DAY_OF_MONTH));
            mDatePicker.show();
        }
        else
        {
            if(v.getId() == R.id.results_timeframe_month)
            {
                Calendar cal = Calendar.getInstance();
                updateDateRanges(new GregorianCalendar(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH), 1, 0, 0, 0), new GregorianCalendar());
                // Preset timeframes do not force a refresh, so ActivityBestsList may answer from
                // data it already holds. Only the custom timeframe and date changes pass true.
                forceRefresh = false;
                bestsType = ActivityBestsList.ActivityBestsType.THIS_MONTH;
            }
            else if(v.getId() == R.id.results_timeframe_year)
            {
                Calendar cal = Calendar.getInstance();
                updateDateRanges(new GregorianCalendar(cal.get(Calendar.YEAR), 0, 1, 0, 0, 0), new GregorianCalendar());
                forceRefresh = false;
                bestsType = ActivityBestsList.ActivityBestsType.THIS_YEAR;
            }
            else if(v.getId() == R.id.results_timeframe_all)
            {
                Calendar cal = Calendar.getInstance();
                // All-time labels start at the first recorded workout. With no workouts the label
                // shows today.
                WorkoutSummary firstWorkout = WorkoutHistory.getInstance(getActivity()).getTheFirstWorkout();
                if(firstWorkout != null)
                {
                    cal.setTime(firstWorkout.startTime);
                }

                updateDateRanges(new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0), new GregorianCalendar());
                forceRefresh = false;
                bestsType = ActivityBestsList.ActivityBestsType.ALL_TIME;
            }
            else if(v.getId() == R.id.results_timeframe_custom)
            {
                // Choosing custom moves the end to now but keeps the start the user last picked.
                customEndDate = new GregorianCalendar();
                updateDateRanges(customStartDate, customEndDate);
                bestsType = ActivityBestsList.ActivityBestsType.CUSTOM;
            }
            else
            {
                forceRefresh = false;
            }

            query(forceRefresh);
        }
    }

    /**
     * The parameters hide the fields of the same name, so this only rewrites the two labels. The
     * month, year and all presets show their range here while customStartDate and customEndDate
     * keep the custom range. Calendar months start at 0, hence the +1: a MONTH of 0 on day 7 of
     * year 2000 shows as "1/7/2000".
     */
    private void updateDateRanges(Calendar customStartDate, Calendar customEndDate)
    {
        customStartDateTextView.setText(String.format("%s/%s/%s", ( customStartDate.get(Calendar.MONTH) + 1 ), customStartDate.get(Calendar.DAY_OF_MONTH), customStartDate.get(Calendar.YEAR) ));
        customEndDateTextView.setText(String.format("%s/%s/%s", ( customEndDate.get(Calendar.MONTH) + 1 ), customEndDate.get(Calendar.DAY_OF_MONTH), customEndDate.get(Calendar.YEAR) ));
    }

    private void setupNoBests()
    {
        // re-show the medal image
        noBestsImage.setVisibility(View.VISIBLE);

        // remove all category best tables
        for(int i = 0; i < tableIdsToInflate.length; i++)
        {
            // Before any bests have been drawn, tableIdsToInflate is the full list, so every table
            // is hidden.
            LinearLayout tableLayout = (LinearLayout) rootView.findViewById(tableIdsToInflate[i]);
            tableLayout.setVisibility(View.GONE);
        }
    }

    private void setupActivityBestsTables()
    {
        noBestsImage.setVisibility(View.GONE);

        // if the user does not have standard units ( English ) then remove the 'Beats Per Mile Minute' category best table
        if(Profile.getInstance(getActivity()).isUnitOfMeasureStandard() == false)
        {
            List<Integer> tablesToInflate = new ArrayList<>(Arrays.asList(tableIds));
            // The cast to Integer makes this List.remove(Object), which removes the matching id.
            // Without it, the int would be read as a list position and remove the wrong element or
            // throw.
            tablesToInflate.remove((Integer) R.id.results_best_beats_per_min_mile_table);
            tableIdsToInflate = new Integer[tablesToInflate.size()];
            tableIdsToInflate = tablesToInflate.toArray(tableIdsToInflate);
        }
        else
        {
            tableIdsToInflate = tableIds;
        }

        for(int i = 0; i < tableIdsToInflate.length; i++)
        {
            LinearLayout tableLayout = (LinearLayout) rootView.findViewById(tableIdsToInflate[i]);

            // The comparison is picked by the same index as the table, so
            // tableSetupOrderByComparisonType and tableIds must stay in the same order. Dropping
            // the beats-per-mile table for metric users keeps the rest aligned only because that
            // table is last in both arrays. Remove any other table and every later table gets the
            // wrong category.
            ActivityBests.CategoryBest bestsType = currentBests.getCategoryBestByComparisonType(tableSetupOrderByComparisonType[i]);
            // A comparison the bests don't contain, or one with no items, leaves its table hidden.
            tableLayout.setVisibility(View.GONE);
            if(bestsType != null)
            {
                setupCategoryBestTable(tableLayout, bestsType);
            }
        }
    }

    /**
     * Populates table rows with category best item data including the text, category icon, content for the text and icons for that CategoryBestType,
     * workout type icon, and a listener for workout items which opens up the workout viewer
     * @param tableLayout       the LinerLayout which holds all the table rows
     * @param categoryBestItem  the category best item for adding to the table
     */
    private void setupCategoryBestTable(LinearLayout tableLayout, ActivityBests.CategoryBest categoryBestItem)
    {
        // An empty or null item list also returns before the table is made visible.
        if(categoryBestItem.items == null || categoryBestItem.items.isEmpty())
            return;

        // show the table layout
        tableLayout.setVisibility(View.VISIBLE);

        // get the header for the table
        TextView resultsBestTableLayoutHeader = (TextView) tableLayout.findViewById(R.id.results_best_table_layout_header);
        resultsBestTableLayoutHeader.setText(categoryBestItem.description);
        resultsBestTableLayoutHeader.setCompoundDrawablePadding(DensityTool.adjustToDensity(getActivity(), 5f));
        // The icon comes from categoryIcons by the position of categoryType in its enum. The
        // array's order must follow the enum's order, and an enum position of 4 or more runs past
        // this array.
        resultsBestTableLayoutHeader.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getActivity(), categoryIcons[categoryBestItem.categoryType.ordinal()]), null, null, null);

        // remove previously added table rows
        LinearLayout resultsBestTableLayoutTable = (LinearLayout) tableLayout.findViewById(R.id.results_best_table_layout_table);
        // Rows from the previous result are removed so that repeated refreshes don't stack rows.
        resultsBestTableLayoutTable.removeAllViews();

        // setup the category best item table items
        for(ActivityBests.CategoryBestItem cbi : categoryBestItem.items)
        {
            View tableItemRow = getCategoryBestTableItem(cbi, categoryBestItem);
            resultsBestTableLayoutTable.addView(tableItemRow);
        }
    }

    /**
     *  Inflate a CategoryBestItem row view
     * @param categoryBestItem      category best data
     * @param categoryBest          category best
     * @return                      inflated CategoryBestItem row layout
     */
    private View getCategoryBestTableItem(ActivityBests.CategoryBestItem categoryBestItem, ActivityBests.CategoryBest categoryBest)
    {
        ActivityBests.CategoryType categoryType = categoryBest.categoryType;

        View resultsBestTableItem = View.inflate(getActivity(), R.layout.results_best_table_item, null);

        int activityTypeIcon = getCategoryBestActivityTypeIcon(categoryBestItem);

        // set the image ( workout type icon )
        ((ImageView) resultsBestTableItem.findViewById(R.id.results_best_table_item_image_icon)).setImageResource(activityTypeIcon);

        String formattedMeasure = getBestMeasureFormattedForCategoryType(categoryBestItem.bestMeasure , categoryType);

        // primary text of category best ( exp. 4.00 miles )
        ((TextView) resultsBestTableItem.findViewById(R.id.results_best_table_item_primary_text)).setText(formattedMeasure);

        // sub measure text
        if(getBestSubTitleForCategoryType(categoryBest).isEmpty())
        {
            ((TextView) resultsBestTableItem.findViewById(R.id.results_best_table_item_sub_metric_text)).setVisibility(View.GONE);
        }
        else
        {
            ((TextView) resultsBestTableItem.findViewById(R.id.results_best_table_item_sub_metric_text)).setText(getBestSubTitleForCategoryType(categoryBest));
            ((TextView) resultsBestTableItem.findViewById(R.id.results_best_table_item_sub_metric_text)).setVisibility(View.VISIBLE);
        }

        // secondary text ( date )
        String formattedDate = formatDateForCategoryBestItem(categoryBestItem);
        ((TextView) resultsBestTableItem.findViewById(R.id.results_best_table_item_second_text)).setText(formattedDate);

        if(categoryBestItem.title != null && !categoryBestItem.title.isEmpty()) {
            ((TextView) resultsBestTableItem.findViewById(R.id.results_best_table_item_third_text)).setText(categoryBestItem.title);
            ((TextView) resultsBestTableItem.findViewById(R.id.results_best_table_item_third_text)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) resultsBestTableItem.findViewById(R.id.results_best_table_item_third_text)).setVisibility(View.GONE);
        }

        // attach the item to the view so we can read it later for click events
        resultsBestTableItem.setTag(categoryBestItem);
        resultsBestTableItem.setOnClickListener(listener);

        return resultsBestTableItem;
    }

    /**
     *  Get the drawable ID for the icon that matches the workout type
     * @param categoryBestItem      workout / category best item data
     * @return                      drawable resource ID of the proper workout type
     */
    private int getCategoryBestActivityTypeIcon(ActivityBests.CategoryBestItem categoryBestItem)
    {
        // The icon stays 0 when no definition is found; getIdentifier also returns 0 for an
        // unknown name.
        int activityTypeIcon = 0;

        // categoryBestItem.eco_module will point to the type of eco module for use when fetching the activity icon for the category best item view
        int ecoModuleIndex = 0;
        try
        {
            // If eco_module is not a number, the index stays 0 and that workout type's definition
            // is looked up.
            ecoModuleIndex = Integer.parseInt(categoryBestItem.eco_module);
        }
        catch(NumberFormatException ex)
        {
            DebugLog.e(TAG, "error parsing workout type: " + ex);
        }

        WorkoutTypeDef workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(ecoModuleIndex);
        if(workoutTypeDef != null)
        {
            // get the activity / workout type icon based on the eco_module setting on the category item
            String imageResource = workoutTypeDef.getIconName();

            activityTypeIcon = getActivity().getResources().getIdentifier(imageResource, "drawable", getActivity().getPackageName());
        }

        return activityTypeIcon;
    }

    /**
     *  Format the primary numeric / measure for the category best item
     * @param categoryTypeIndex     raw measure value of the category best item
     * @param categoryType          the category best type
     * @return                      formatted measure for display in the best table
     */
    private String getBestMeasureFormattedForCategoryType(String categoryTypeIndex, ActivityBests.CategoryType categoryType)
    {
        String label = "";
        switch(categoryType)
        {
            case DISTANCE:
            {
                float distance = 0f;
                try {
                    distance = Float.parseFloat(categoryTypeIndex);
                } catch (NumberFormatException ex) {
                    DebugLog.e(TAG, "formatting exception: " + ex);
                }
                // the distance measure is in miles
                // if the user is non-standard ( metric ) then convert the units to metric / kilometers
                if(Profile.getInstance(getActivity()).isUnitOfMeasureStandard() == false)
                {
                    distance = UnitsUtil.milesToKilometers(distance);
                }

                // Two decimals in the default locale. For example, 4.0 miles shown to a metric
                // user becomes 6.437 km and prints as "6.44".
                label = String.format("%1.2f", distance);
            }
            break;
            case TIME:
            {
                // Unlike distance, a value that isn't a whole number is not caught here.
                int seconds = Integer.parseInt(categoryTypeIndex);
                label = StringUtil.formatSeconds(seconds, false, false);
            }
            break;
            default:
            {
                // Other categories are shown as the raw string they arrive in.
                label = categoryTypeIndex;
            }
            break;
        }
        return label;
    }

    /**
     *  Sub label text for display under the category best item
     * @param categoryBest      category best data including type and sub labels
     * @return                  units ( unit of measure ) or the proper label for the category best table item
     */
    private String getBestSubTitleForCategoryType(ActivityBests.CategoryBest categoryBest)
    {
        String subTitle = "";
        switch(categoryBest.comparison)
        {
            case "WORKOUT_COMPARE_DISTANCE":
                // This unit label must match the miles-to-kilometers conversion in
                // getBestMeasureFormattedForCategoryType.
                subTitle = (Profile.getInstance(getActivity()).isUnitOfMeasureStandard())?getString(R.string.mi) : getString(R.string.km);
                break;
            case "WORKOUT_COMPARE_CALORIES_MAX":
                subTitle = getString(R.string.cals);
                break;
            case "WORKOUT_COMPARE_CALORIES_PER_MINUTE":
                subTitle = getString(R.string.cpm);
                break;
            case "WORKOUT_COMPARE_BPM_MAX":
            case "WORKOUT_COMPARE_BPM_HIGH_AVG":
                subTitle = getString(R.string.bpm);
                break;
            default:
                subTitle = "";
                break;
        }

        return subTitle;
    }

    /**
     *  Generates a formatted date string for the category best item
     * @param categoryBestItem          category best data for the table item
     * @return                          formatted date string for the target category best item
     */
    private String formatDateForCategoryBestItem(ActivityBests.CategoryBestItem categoryBestItem)
    {
        // The date is formatted with the device's locale and default time zone.
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        return df.format(categoryBestItem.date);
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot currentSnapshot, boolean isSnapshotFinished, boolean paintGlance)
    {
        // do not need to implement method
    }

    @Override
    public void setDataModel(WorkoutPresenter dataModel)
    {
        // do not need to implement method
    }

    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener)
    {
        // do not need to implement method
    }

    @Override
    public void setDaylightMode(boolean daylightGraphicsOn)
    {
        // do not need to implement method
    }

    @Override
    public void refresh()
    {
        // The spinner is stopped whether or not there are bests.
        refreshLayout.setRefreshing(false);
        // Both "nothing loaded yet" (null) and an empty result show the medal image.
        if(currentBests == null || currentBests.isEmpty())
        {
            setupNoBests();
        }
        else
        {
            setupActivityBestsTables();
        }
    }

    @Override
    public void setOrientation(int orientation)
    {
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            DebugLog.i(TAG, "configuration changed to landscape");
            // Only phones drop the ad in landscape; tablets keep it.
            if(!getResources().getBoolean(R.bool.isTablet)) {
                adPlaceholder.setVisibility(View.GONE);
                adLayout.setVisibility(View.GONE);
            }
        }
        else
        {
            DebugLog.i(TAG, "configuration changed to portrait");
            // Returning to portrait goes back through setupAds, which reuses the existing ad view.
            setupAds();
        }
    }

    @Override
    public void onPaused(boolean isPaused)
    {
        // do not need to implement method
    }

    @Override
    public void onSelected(boolean isSelected, boolean isRestore)
    {
        // do not need to implement method
    }

    @Override
    public void setSeriesType(int seriesType)
    {
        // do not need to implement method
    }

}
