/*
 * Shows total and average figures (activity count, distance, duration, calories) for one workout
 * type over a chosen timeframe: this month, this year, all time, or a custom start and end date.
 * Timeframe buttons and date pickers update the shown date range and the day count in the averages
 * header, set summaryType, and then call query. query asks ActivitySummaryList for a summary and
 * fills both tables, either at once from a returned summary or later through its listener on the
 * UI thread. Pull-to-refresh forces a new fetch, but only once every 30 seconds. onCreate needs
 * the intent extras workoutType, summaryType, customStartDate and customEndDate.
 */
package com.elvalio.app.activity.workout.summary;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.model.activitysummary.ActivitySummary;
import com.elvalio.app.model.activitysummary.ActivitySummaryList;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutSummary;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/**
 * Activity that displays summary information on workouts that have been saved
 * for the workout type passed in.
 */
public class ResultsSummaryByWorkoutTypeActivity extends BaseActivity
    implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

  private final static String TAG = "ResultsSummaryByWorkoutTypeActivity";
  
  /**
   * Minimum gap between two forced pull-to-refresh queries.
   */
  private final static int PULL_TO_REFRESH_GUARD_SECONDS = 30;
  /**
   * Starts at 0, so the first pull always passes the guard. onError sets it back to 0 so a failed
   * fetch can be retried at once.
   */
  private long lastRefreshEpoch;

  /**
   * Ordered to match ActivitySummaryType ordinals, because onCreate picks the initial button with
   * the requested summaryType index.
   */
  private int[] buttonIds = { 
      R.id.results_timeframe_month,
      R.id.results_timeframe_year,
      R.id.results_timeframe_all,
      R.id.results_timeframe_custom
  };
  private SwipeRefreshLayout refreshLayout;
  private WorkoutTypeDef workoutType;
  private ActivitySummaryList.ActivitySummaryType summaryType;
  private LinearLayout summaryTable;
  private LinearLayout averagesTable;
  private TextView customStartDateTextView;
  private TextView customEndDateTextView;
  private TextView averagesTableHeaderText;
  
  /**
   * Custom range bounds. They come from intent extras and must not be null, because query reads
   * both for every summary type.
   */
  private GregorianCalendar customEndDate;
  private GregorianCalendar customStartDate;
  /**
   * Per-type slice of the last summary received. A null value means refresh clears the tables.
   */
  private ActivitySummary.SummaryByWorkoutType currentSummary;

  
  // - LIFECYCLE -
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.results_summary_by_workout_type);

    int wt = getIntent().getExtras().getInt("workoutType");
    // The int extra is turned into its type definition. Its workout type is also the string key
    // used later to pick this type's slice of a summary.
    workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition(wt);
    getSupportActionBar().setTitle(getString(R.string.activity_summary)+workoutType.getDisplayTitle());
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
    refreshLayout = (SwipeRefreshLayout) findViewById(R.id.results_summary_swipe_refresh_layout);
    refreshLayout.setBackgroundColor(Color.TRANSPARENT);
    refreshLayout.setOnRefreshListener(this);

    // get custom start / end extras
    customStartDate = (GregorianCalendar)getIntent().getExtras().getSerializable("customStartDate");
    customEndDate = (GregorianCalendar)getIntent().getExtras().getSerializable("customEndDate");
    
    // setup counts
    summaryTable = (LinearLayout)findViewById(R.id.results_summary_by_workout_type_summary_table);
    averagesTable = (LinearLayout)findViewById(R.id.results_summary_by_workout_type_averages_table);
    averagesTableHeaderText = (TextView)findViewById(R.id.results_summary_by_workout_type_averages_table_header_text);

    // setup buttons
    findViewById(R.id.results_timeframe_month).setOnClickListener(this);
    findViewById(R.id.results_timeframe_year).setOnClickListener(this);
    findViewById(R.id.results_timeframe_all).setOnClickListener(this);
    findViewById(R.id.results_timeframe_custom).setOnClickListener(this);
    findViewById(R.id.results_timeframe_custom_start_date).setOnClickListener(this);
    findViewById(R.id.results_timeframe_custom_end_date).setOnClickListener(this);

    customStartDateTextView = (TextView)findViewById(R.id.results_timeframe_custom_start_date_text);
    customEndDateTextView = (TextView)findViewById(R.id.results_timeframe_custom_end_date_text);

    int requestedSummaryType = getIntent().getExtras().getInt("summaryType");
    // The int extra is an ordinal. A value outside the enum's range throws
    // ArrayIndexOutOfBoundsException.
    summaryType = ActivitySummaryList.ActivitySummaryType.values()[requestedSummaryType];

    // Simulates a tap on the matching timeframe button, which fills the date labels and header and
    // runs the first query. onResume then queries again without forcing.
    onClick(findViewById(buttonIds[requestedSummaryType]));

  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs query on every resume without forcing, so a summary that is already available can fill
    // the tables.
    query(false);
  }
  
  @Override
  public void onPause() {
    super.onPause();
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
  }
  
  
  // - MENU -

  /**
   * Catch the up button.
   */
  @Override 
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    // Respond to the action bar's Up/Home button
    case android.R.id.home:
      // Up closes the activity instead of going to a parent.
      finish();
      return false;
    }
    return super.onOptionsItemSelected(item);
  }

  // - DATA -

  @Override
  public void onRefresh() {
    // Worked example: a pull 10 s after the last forced refresh gives 10 < 30, so only the spinner
    // is turned off. A pull at 45 s runs query(true) and restarts the 30-second window.
    long secondsSinceLastRefresh = (System.currentTimeMillis() - lastRefreshEpoch)/1000;
    if (secondsSinceLastRefresh >= PULL_TO_REFRESH_GUARD_SECONDS) {
      lastRefreshEpoch = System.currentTimeMillis();
      query(true); 
    } else {
      // turn off spinner
      refreshLayout.setRefreshing(false);
    }
  }
  
  /**
   * Queries ActivitySummaryList for the requested ActivitySummary.
   * If a summary is returned right away, refresh is called immediately to 
   * populate the lists. Otherwise the listener refreshes the lists once the
   * summary arrives.
   * 
   * @param forceRefresh
   */
  private void query(boolean forceRefresh) {
    DebugLog.i(TAG, "refresh()");
    
    // The spinner stays on until refresh or onError turns it off. While it is on, onClick ignores
    // taps.
    refreshLayout.setRefreshing( true );
    ActivitySummaryList.ActivitySummaryListener callback = new ActivitySummaryList.ActivitySummaryListener() {
      @Override
      public void onComplete(final ActivitySummary summary) {
        DebugLog.i(TAG, "onComplete()");
        // The listener may be called off the main thread, so view and field updates are posted to
        // the UI thread.
        runOnUiThread(new Runnable() {
          public void run() {
            // The summary is keyed by the workout type number written as a string, for example 3
            // becomes "3".
            currentSummary = summary.getSummaryByWorkoutType(""+workoutType.getWorkoutType());
            refresh();
          }
        });
      }

      @Override
      public void onError() {
        DebugLog.i(TAG, "onError()");
        runOnUiThread(new Runnable() {
          public void run() {
            refreshLayout.setRefreshing( false );
            lastRefreshEpoch = 0;
            Toast.makeText(ResultsSummaryByWorkoutTypeActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
          }
        });
      }
    };
    // Custom dates are passed for every summary type, not only CUSTOM. forceRefresh is handed on
    // to ActivitySummaryList.
    ActivitySummary summary = ActivitySummaryList
        .getInstance(ResultsSummaryByWorkoutTypeActivity.this).getSummary(
            summaryType, customStartDate.getTime(), customEndDate.getTime(), callback, forceRefresh);
    // if summary is not null, refresh immediately
    if (summary != null) {
      currentSummary = summary.getSummaryByWorkoutType(""+workoutType.getWorkoutType());
      refresh();
    }
  }

  
  // - CALLBACKS -
  
  /**
   * Handle button clicks.
   */
  @Override
  public void onClick(View view) {
    // Ignores taps while a query is running, so the range and summaryType cannot change under an
    // unfinished fetch.
    if (refreshLayout.isRefreshing()) {
      return;
    }
    
    // Only the Custom button forces a refetch. Month, year and all-time reuse whatever
    // ActivitySummaryList can return.
    boolean forceRefresh = false;
    
    if (view.getId() == R.id.results_timeframe_custom_start_date) {
    
      // The date pickers work only while the custom timeframe is selected.
      if (summaryType != ActivitySummaryList.ActivitySummaryType.CUSTOM)
        return;
      
      // first, reset for a custom range
      DatePickerDialog startDialog = new DatePickerDialog(this,
          android.R.style.Theme_Holo_Dialog_NoActionBar,
          new DatePickerDialog.OnDateSetListener() {
              @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear,
              int dayOfMonth) {
            // The picked day starts at 00:00:00 local time, so the whole first day is included.
            GregorianCalendar c = new GregorianCalendar();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, monthOfYear);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            // A start date is accepted only if it is strictly before the current end. Otherwise a
            // toast is shown and nothing changes.
            if (c.before(customEndDate)) {
              customStartDate = c;
              updateDateRanges(customStartDate, customEndDate);
              updateAverageTableHeader(customStartDate, customEndDate);
              summaryType = ActivitySummaryList.ActivitySummaryType.CUSTOM;
              // do refresh
              query(true);
            } else {
              Toast.makeText(ResultsSummaryByWorkoutTypeActivity.this,
                  R.string.error_start_cannot_be_after_end, Toast.LENGTH_LONG)
                  .show();
            }
          }
        }, customStartDate.get(Calendar.YEAR),
        customStartDate.get(Calendar.MONTH),
        customStartDate.get(Calendar.DAY_OF_MONTH));
      startDialog.show(); 
      return;
      
    } else if (view.getId() == R.id.results_timeframe_custom_end_date) {
       
      if (summaryType != ActivitySummaryList.ActivitySummaryType.CUSTOM)
        return;
      
      
      DatePickerDialog midDialog = new DatePickerDialog(this,
          android.R.style.Theme_Holo_Dialog_NoActionBar,
          new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
              // The picked day ends at 23:59:59 local time, so the whole last day is included.
              GregorianCalendar c = new GregorianCalendar();
              c.set(Calendar.YEAR, year);
              c.set(Calendar.MONTH, monthOfYear);
              c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
              c.set(Calendar.HOUR_OF_DAY, 23);
              c.set(Calendar.MINUTE, 59);
              c.set(Calendar.SECOND, 59);
              // An end date is accepted only if it is strictly after the current start. Otherwise
              // a toast is shown and nothing changes.
              if (c.after(customStartDate)) {
                customEndDate = c;

                updateDateRanges(customStartDate, customEndDate);
                updateAverageTableHeader(customStartDate, customEndDate);
                summaryType = ActivitySummaryList.ActivitySummaryType.CUSTOM;
                // do refresh
                query(true);
              } else {
                Toast.makeText(ResultsSummaryByWorkoutTypeActivity.this,
                    R.string.error_end_cannot_be_before_start, Toast.LENGTH_LONG)
                    .show();
              }
            }
          }, customEndDate.get(Calendar.YEAR),
          customEndDate.get(Calendar.MONTH),
          customEndDate.get(Calendar.DAY_OF_MONTH));
      midDialog.show();
      return;

    } else if (view.getId() == R.id.results_timeframe_month) {
      
      // predict range for this month
      Calendar c = Calendar.getInstance();
      // The range runs from the first of the current month at midnight to now. It is used only for
      // the labels and the day count; ActivitySummaryList gets summaryType itself.
      GregorianCalendar start = new GregorianCalendar( c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0, 0, 0 );
      GregorianCalendar end = new GregorianCalendar();
      updateDateRanges(start, end);
      updateAverageTableHeader(start, end);
      summaryType = ActivitySummaryList.ActivitySummaryType.THIS_MONTH; 
      
    } else if (view.getId() == R.id.results_timeframe_year) {
      // predict range for this year
      Calendar c = Calendar.getInstance();
      // Month index 0 is January, so the range starts on January 1 of this year.
      GregorianCalendar start = new GregorianCalendar( c.get(Calendar.YEAR), 0, 1, 0, 0, 0 );
      GregorianCalendar end = new GregorianCalendar();
      updateDateRanges(start, end);
      updateAverageTableHeader(start, end);
      summaryType = ActivitySummaryList.ActivitySummaryType.THIS_YEAR; 
      
    } else if (view.getId() == R.id.results_timeframe_all) {
      // predict range from the first workout until now
      Calendar c = Calendar.getInstance();
      // find first workout.
      WorkoutSummary firstWorkout = WorkoutHistory.getInstance(this).getTheFirstWorkout();
      // With no workouts, c stays at today, so the range begins at today's midnight.
      if (firstWorkout != null){
        c.setTime(firstWorkout.startTime);
      }
      else {
        DebugLog.e(TAG, "first workout null in workout history.");
      }
      GregorianCalendar start = new GregorianCalendar( c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0 );
      GregorianCalendar end = new GregorianCalendar();
      updateDateRanges(start, end);
      updateAverageTableHeader(start, end);
      summaryType = ActivitySummaryList.ActivitySummaryType.ALL_TIME; 

    } else if (view.getId() == R.id.results_timeframe_custom) {
      // Tapping Custom moves the end to now, keeps the existing start, and forces a refetch.
      customEndDate = new GregorianCalendar(); // reset this to now.
      updateDateRanges(customStartDate, customEndDate);
      updateAverageTableHeader(customStartDate, customEndDate);
      summaryType = ActivitySummaryList.ActivitySummaryType.CUSTOM; 
      forceRefresh = true;
    } 
    
    query(forceRefresh);
  }
 
  private void updateDateRanges(Calendar startDate, Calendar endDate) {
    // Calendar months are zero-based, so 1 is added. For example, MONTH 2, day 7, year 2020 shows
    // "3/7/2020".
    customStartDateTextView.setText(String.format("%s/%s/%s", startDate.get(Calendar.MONTH)+1,
        startDate.get(Calendar.DAY_OF_MONTH), startDate.get(Calendar.YEAR)));
    customEndDateTextView.setText(String.format("%s/%s/%s", endDate.get(Calendar.MONTH)+1,
        endDate.get(Calendar.DAY_OF_MONTH), endDate.get(Calendar.YEAR)));
  }
  
  private void updateAverageTableHeader(Calendar startDate, Calendar endDate) {
    long end = endDate.getTimeInMillis();
    long start = startDate.getTimeInMillis();
    // toDays truncates. Worked example: from the 1st at 00:00 to the 15th at 14:00 is 14 days 14
    // hours, so the header shows 14. Math.abs makes the order of the two dates irrelevant.
    int totalDays = (int)TimeUnit.MILLISECONDS.toDays(Math.abs(end-start));
    averagesTableHeaderText.setText(String.format(getString(R.string.averages_d_days), totalDays));
  }
 
  
  // - REFRESH VIEW -
  
  private void refresh() {
    // turn off spinner
    refreshLayout.setRefreshing( false );
    
    if (currentSummary != null) {
      setupSummaryTable();
      setupAveragesTable();
    } else {
      summaryTable.removeAllViews();
      averagesTable.removeAllViews();
    }
  }
  
  private void setupSummaryTable() {
    // Old rows are removed first so repeated refreshes do not stack duplicates. Rows appear in
    // this order: activities, distance, duration, calories.
    summaryTable.removeAllViews();
    
    // Count, duration and calories are shown as given. Only distance is reformatted.
    summaryTable.addView(getSummaryTableItem(
        getString(R.string.activities), ""+currentSummary.total_workouts));
    summaryTable.addView(getSummaryTableItem(
        getString(R.string.distance), getDistanceFormattedForUnits(currentSummary.distance)));
    summaryTable.addView(getSummaryTableItem(
        getString(R.string.duration), currentSummary.duration));
    summaryTable.addView(getSummaryTableItem(
        getString(R.string.calories), currentSummary.calories));
    
  }
  
  private void setupAveragesTable() {
    // Same row layout as the summary table, without a count row.
    averagesTable.removeAllViews();
    averagesTable.addView(getSummaryTableItem(
        getString(R.string.distance), getDistanceFormattedForUnits(currentSummary.distance_average)));
    averagesTable.addView(getSummaryTableItem(
        getString(R.string.duration), currentSummary.duration_average));
    averagesTable.addView(getSummaryTableItem(
        getString(R.string.calories), currentSummary.calorie_average));
  }
  
  private String getDistanceFormattedForUnits(String distanceString) {
    // A null input returns "-".
    String distance = "-";
    if (distanceString != null) {
      float distanceMeters = 0.0f;
      try {
        // An unparseable string is logged and treated as 0, which shows as "0.00".
        distanceMeters = Float.parseFloat(distanceString);
      } catch (NumberFormatException e) {
        DebugLog.e(TAG, "formatting exception: "+e);
      }
      // convert from miles to kilometers when the profile does not use
      // standard units.
      float distanceMi = distanceMeters;
      // The parsed number goes through milesToKilometers only when the profile's
      // isUnitOfMeasureStandard returns false. Otherwise it is shown unchanged.
      boolean isUseStandard = !Profile.getInstance(this).isUnitOfMeasureStandard();
      if (isUseStandard) {
        distanceMi = UnitsUtil.milesToKilometers(distanceMeters);
      }
      // Always two decimals. For example, a value of 5 shows as "5.00".
      distance = String.format("%1.2f", distanceMi);
    }
    return distance;
  }
  
  private View getSummaryTableItem(String title, String value) {
      
    // Inflated with no parent, so the caller's addView attaches it to the table.
    View item = View.inflate(this, R.layout.results_summary_table_item, null);
    
    TextView titleTV = (TextView)item.findViewById(R.id.results_summary_table_item_left_text);
    titleTV.setText(title);
    
    TextView textTV = (TextView)item.findViewById(R.id.results_summary_table_item_right_text);
    textTV.setText(value);
    
    return item;
    
  }
  
}
