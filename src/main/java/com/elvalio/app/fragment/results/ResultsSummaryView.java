/*
 * Fragment that shows totals and per-workout averages of the user's training history for a chosen
 * time frame, plus a list of workout types ranked by how many workouts each has. The time-frame
 * buttons and the custom start and end pickers set summaryType and the custom calendars, then call
 * query(). query() asks the shared ActivitySummaryList for a summary: a cached result is shown at
 * once, and the asynchronous listener posts fresh results to the UI thread. Both paths store the
 * result in currentSummary and call refresh(), which stops the pull-to-refresh spinner and
 * rebuilds the three tables. The spinner also serves as a busy flag, because onClick ignores
 * time-frame and date taps while it is showing.
 */
package com.elvalio.app.fragment.results;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvalio.app.R;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.workout.summary.ResultsSummaryByWorkoutTypeActivity;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.app.model.activitysummary.ActivitySummary;
import com.elvalio.app.model.activitysummary.ActivitySummaryList;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.app.widgets.UpgradeInfoAlert;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.elvalio.kit.workout.WorkoutSummary;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 *
 * Displays a summary of the users training history including: distance, duration, calories, etc.
 *
 * Summary can be displayed with various date ranges
 *
 */
public class ResultsSummaryView extends Fragment
        implements WorkoutFragment, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    /**
     * Tag passed to every DebugLog call in this fragment.
     */
    private static final String TAG = "ResultsSummaryView";

    /**
     * Minimum gap between two pull-to-refresh queries, compared in onRefresh against whole seconds
     * since lastRefreshEpoch.
     */
    private static final int PULL_TO_REFRESH_GUARD_SECONDS = 30;

    /**
     * Time of last refresh
     */
    private long lastRefreshEpoch;

    /**
     * Pull to refresh
     */
    private SwipeRefreshLayout refreshLayout;

    /**
     * Real estate for google Ad
     */
    private LinearLayout adLayout;
    /**
     * Reserves the banner's space, sized in setupAds, so the layout does not jump when the ad
     * loads.
     */
    private LinearLayout adPlaceholder;
    /**
     * Kept in a field, so it outlives a recreated view hierarchy; setupAds reattaches it to the
     * current adLayout instead of building a new one.
     */
    private AdView googleAdView;

    /**
     * Time frame buttons tops to bottom
     */
    private int[] buttonIds = {
            R.id.results_timeframe_month,
            R.id.results_timeframe_year,
            R.id.results_timeframe_all,
            R.id.results_timeframe_custom
    };

    /**
     * Current summary type
     */
    private ActivitySummaryList.ActivitySummaryType summaryType = ActivitySummaryList.ActivitySummaryType.THIS_MONTH;

    /**
     * Custom start date
     */
    private GregorianCalendar customStartDate = new GregorianCalendar(
            Calendar.getInstance().get(Calendar.YEAR),
            Calendar.getInstance().get(Calendar.MONTH),
            1,
            0,
            0,
            0 );

    /**
     * Custom end date text
     */
    private TextView customEndDateTextView;

    /**
     * Custom end date
     */
    private GregorianCalendar customEndDate = new GregorianCalendar();

    /**
     * Custom start date text
     */
    private TextView customStartDateTextView;

    /**
     * Current summary update via query
     */
    private ActivitySummary currentSummary;

    /**
     * Rows for count, distance, duration and calories totals, rebuilt by setupSummaryTable on
     * every refresh.
     */
    private LinearLayout summaryTable;
    /**
     * Rows for per-workout averages of distance, duration and calories, rebuilt by
     * setupAveragesTable.
     */
    private LinearLayout averagesTable;
    /**
     * Shows the day count of the selected range, written by updateAverageTableHeader.
     */
    private TextView averagesTableHeaderText;

    /**
     * All available workout types / total workouts for summary
     */
    private LinearLayout summaryByWorkoutTypeList;

    /**
     * List item click
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        // Opens the per-type detail screen for the tapped row, passing along the current time
        // frame so the detail uses the same range.
        @Override
        public void onClick(View v) {

            // The tag is set in getSummaryByWorkoutTypeListItem, the only place this listener is
            // attached, so the cast matches.
            WorkoutTypeDef workoutTypeDef = (WorkoutTypeDef)v.getTag();

            Bundle bundle = new Bundle();
            bundle.putInt("workoutType", workoutTypeDef.getWorkoutType() );
            // Sent as the enum ordinal, so the receiving activity must map it back with the same
            // constant order; reordering ActivitySummaryType would change what this number means.
            bundle.putInt("summaryType", summaryType.ordinal() );
            // Both custom calendars are sent whatever the summary type is; for non-custom types
            // they may hold an older custom range.
            bundle.putSerializable("customStartDate", customStartDate );
            bundle.putSerializable("customEndDate", customEndDate );

            Intent intent = new Intent( getActivity(), ResultsSummaryByWorkoutTypeActivity.class );
            intent.putExtras( bundle );

            getActivity().startActivity( intent );
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, wires every click target to this fragment, and fills the date labels
     * and header before any data arrives; data is loaded later, in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.results_summary, container, false);

        adLayout = (LinearLayout)fragmentView.findViewById(R.id.google_ad_view);
        adPlaceholder = (LinearLayout)fragmentView.findViewById(R.id.google_ad_placeholder);
        // Must run after adLayout and adPlaceholder are looked up, because setupAds changes their
        // visibility and size.
        setupAds();

        refreshLayout = (SwipeRefreshLayout)fragmentView.findViewById(R.id.results_summary_swipe_refresh_layout);
        refreshLayout.setBackgroundColor(Color.TRANSPARENT);
        refreshLayout.setOnRefreshListener(this);

        // Timeframe buttons
        fragmentView.findViewById( R.id.results_timeframe_month ).setOnClickListener( this );
        // All four time-frame buttons share onClick, which tells them apart by view id.
        fragmentView.findViewById( R.id.results_timeframe_year ).setOnClickListener( this );
        fragmentView.findViewById( R.id.results_timeframe_all ).setOnClickListener( this );
        fragmentView.findViewById( R.id.results_timeframe_custom ).setOnClickListener( this );

        // Custom date range
        fragmentView.findViewById( R.id.results_timeframe_custom_start_date ).setOnClickListener( this );
        // Tapping the start or end label opens a date picker, but only while the custom time frame
        // is active (checked in onClick).
        fragmentView.findViewById( R.id.results_timeframe_custom_end_date ).setOnClickListener( this );
        customStartDateTextView = (TextView)fragmentView.findViewById( R.id.results_timeframe_custom_start_date_text );
        customEndDateTextView = (TextView)fragmentView.findViewById( R.id.results_timeframe_custom_end_date_text );
        // The custom fields start at midnight on the first of the current month and end at
        // construction time, which matches the default THIS_MONTH, so the labels show this month's
        // range before any tap.
        updateDateRanges( customStartDate, customEndDate );

        // Summary report
        summaryTable = (LinearLayout)fragmentView.findViewById( R.id.results_summary_table );
        averagesTable = (LinearLayout)fragmentView.findViewById( R.id.results_averages_table );
        averagesTableHeaderText = (TextView) fragmentView.findViewById(R.id.results_averages_table_header_text);
        // For example, if the view is created on the 10th at 15:00, the range is 9 days 15 hours,
        // so the header shows 9.
        updateAverageTableHeader(customStartDate, customEndDate);

        //
        // Heart rate analysis
        //
        fragmentView.findViewById( R.id.results_summary_advanced_heart_rate_analysis_header )
            .setOnClickListener(new View.OnClickListener() {
                // Both the header and the image open the same analysis screen.
                @Override
                public void onClick(View v) {
                    onHeartRateAnalysis();
                }
            });

        fragmentView.findViewById( R.id.results_summary_advanced_heart_rate_analysis_image )
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onHeartRateAnalysis();
                    }
                });

        // Summary by workout type list
        summaryByWorkoutTypeList = (LinearLayout)fragmentView.findViewById( R.id.results_summary_by_workout_type_list );

        return fragmentView;
    }

    /**
     * Setup add support - do spatial allocation now
     */
    private void setupAds() {

        // When no ad should be shown, the ad layouts keep whatever visibility the layout file
        // gives them.
        if ( ElvalioAppBuild.shouldShowAd( getContext() ) == false ) {
            return;
        }

        //
        // Enable ad layouts
        //
        adPlaceholder.setVisibility( View.VISIBLE );
        adLayout.setVisibility( View.VISIBLE );

        //
        // Size the placeholder to a large banner
        //
        ViewGroup.LayoutParams lp = adPlaceholder.getLayoutParams();
        // LARGE_BANNER is converted to pixels for this device's density, so the reserved area
        // matches the banner that will load.
        lp.height = AdSize.LARGE_BANNER.getHeightInPixels( getContext() );
        lp.width = AdSize.LARGE_BANNER.getWidthInPixels( getContext() );

        adPlaceholder.setLayoutParams( lp );

        //
        // No need to instantiate it again
        //
        if ( googleAdView != null ) {
            // After onCreateView inflates a new layout, the kept ad view still sits in the old
            // container. It is detached there and added to the new adLayout. When it already
            // belongs to adLayout, for example on a return to portrait, nothing is re-added.
            if ( googleAdView.getParent() != adLayout ) {
                if ( googleAdView.getParent() != null ) {
                    ((ViewGroup)googleAdView.getParent()).removeView( googleAdView );
                }
                adLayout.addView( googleAdView );
            }
            return;
        }

        // Production ad unit id for this screen.
        String unitId = getString( R.string.admob_unit_id_result_summary_view );

        // Debug builds switch to the test unit id.
        if ( ElvalioAppBuild.isDebugBuild() ) {
            unitId = getString( R.string.admob_test_unit_id );
        }

        // Only reached when no ad view exists yet; the view is then reused on later calls.
        googleAdView = ElvalioAppBuild.getBannerGoogleAdView( getContext(), unitId );
        adLayout.addView(googleAdView);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume without forcing, so a cached summary can appear immediately.
        query( false );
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
     * Throttles manual refreshes. lastRefreshEpoch starts at 0, so the first pull always queries.
     * A pull 12 s after the last accepted one gives 12 < 30 and only stops the spinner. Integer
     * division means 29.9 s counts as 29 and is still blocked.
     */
    @Override
    public void onRefresh() {
        long timeSinceRefreshSeconds = ( System.currentTimeMillis() - lastRefreshEpoch ) / 1000;

        if ( timeSinceRefreshSeconds >= PULL_TO_REFRESH_GUARD_SECONDS ) {
            // The time is stamped before the query, so a slow response still blocks pulls during
            // the next 30 seconds.
            lastRefreshEpoch = System.currentTimeMillis();
            query( true );
        } else {
            // The swipe gesture turned the spinner on, so it must be cleared here or it would keep
            // spinning and onClick would keep ignoring taps.
            refreshLayout.setRefreshing( false );
        }
    }

    /**
     * Loads the summary for the current summaryType and range. forceRefresh asks
     * ActivitySummaryList to go past its cache. The result reaches the screen either as the cached
     * return value or through the listener, and both end in refresh().
     */
    private void query( boolean forceRefresh ) {

        DebugLog.i( TAG, "refresh()" );

        // Set before the request, so the isRefreshing guard in onClick blocks further taps until
        // refresh() or onError clears it.
        refreshLayout.setRefreshing( true );

        //
        // Query
        //
        ActivitySummary activitySummary = ActivitySummaryList
                .getInstance( getActivity() )
                .getSummary( summaryType,
                            customStartDate.getTime(),
                            customEndDate.getTime(),
                            new ActivitySummaryList.ActivitySummaryListener() {
                                // May arrive after the user has left the screen, so the result is
                                // dropped when there is no activity or it is finishing.
                                @Override
                                public void onComplete(final ActivitySummary summary) {

                                    DebugLog.i( TAG, "onComplete()" );

                                    if ( getActivity() != null && getActivity().isFinishing() == false ) {

                                        // Views may only be touched on the main thread, so the
                                        // update is posted there; runOnUiThread runs it at once if
                                        // this is already the main thread.
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                // Update
                                                currentSummary = summary;

                                                // Refresh summary list
                                                refresh();
                                            }
                                        });
                                    }
                                }

                                // On failure the spinner is stopped and the current tables are
                                // left as they were.
                                @Override
                                public void onError() {

                                    DebugLog.i( TAG, "onError()" );

                                    if ( getActivity() != null && getActivity().isFinishing() == false ) {

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                refreshLayout.setRefreshing( false );
                                                // Resetting to 0 lets the next pull-to-refresh pass
                                                // the 30-second guard right away after a failure.
                                                lastRefreshEpoch = 0;
                                                // Toast shown to the user when the summary request
                                                // fails.
                                                Toast.makeText( getActivity(), R.string.connection_error, Toast.LENGTH_SHORT ).show();
                                            }
                                        });
                                    }
                                }
                            },
                            forceRefresh );

        //
        // Update with cached data
        //
        if ( activitySummary != null ) {

            // A non-null return is cached data delivered synchronously. refresh() also clears the
            // spinner, which re-enables the buttons guarded in onClick.
            currentSummary = activitySummary;

            // Refresh summary list
            refresh();
        }
    }

    /**
     * Displays heart rate analysis screen
     */
    public void onHeartRateAnalysis() {

        // Premium members get a web page, and other users get an upgrade alert for this feature.
        DebugLog.i( TAG, "onHeartRateAnalysis()" );

        //
        // Heart rate analysis is only available to members
        //
        if ( MembershipAccess.isPremiumMember( getContext() ) == true ) {

            // The URL is built in pieces: the configured base for the path plus "?", then
            // device_id when the account is registered, then the embed parameters string appended
            // as DeviceConfig returns it.
            String url = DeviceConfig.getInstance( getActivity() ).getURLStringWithPath( "hr-analysis" ) + "?";

            if ( ElvalioAccount.getInstance( getActivity() ).hasRegistered() == true ) {

                // append device id!
                url += "device_id=" + ElvalioAccount.getInstance( getActivity() ).getDeviceId();
            }

            // append embed params
            url += DeviceConfig.getInstance( getActivity() ).getEmbedParamsAsString();

            DebugLog.i( TAG, "Launching: %s", url);

            // The advanced heart rate analysis string is used as the web view title.
            WebViewActivity.launch( getActivity(), getString( R.string.advanced_heart_rate_analysis ), url );

        } else {

            //
            // Upgrade required - show feature upgrade alert
            //
            int dialogStyle = FDTheme.isDarkTheme() ? R.style.Notes_Editor_Dialog_Dark : R.style.Notes_Editor_Dialog;

            // The dialog style follows the current light or dark theme.
            UpgradeInfoAlert alert = UpgradeInfoAlert.newInstance( getContext(), dialogStyle );
            alert.setFeatureInfoLink("https://support.elvalio.com/tips-and-how-tos/advanced-heart-rate-analysis/");
            alert.setFeatureIcon( R.drawable.advanced_heart_rate_analysis_horizontal_full );
            alert.setFeatureName( getString( R.string.advanced_heart_rate_analysis ) );

            // Shows the upgrade alert, filled with the feature's link, icon and name.
            alert.show();
        }
    }

    /**
     * Click timeframe reload data
     * @param view
     */
    @Override
    public void onClick(View view) {

        // Ignore duplicate requests while updating
        if ( refreshLayout.isRefreshing() == true ) {
            // isRefreshing is true from query() until refresh() or onError, so taps during a load
            // do nothing.
            return;
        }

        // Custom selections force a fresh query. The month, year and all-time buttons drop to
        // false and may be served from the cache.
        boolean shouldForceRefresh = true;

        // The two date-label branches only show a picker and return; the query runs from onDateSet
        // once a valid date is chosen.
        if ( view.getId() == R.id.results_timeframe_custom_start_date ) {

            //
            // Only do anything is timeframe is custom
            //
            if ( this.summaryType != ActivitySummaryList.ActivitySummaryType.CUSTOM ) {
                return;
            }

            // Builds the new start as midnight of the chosen day and accepts it only if it is
            // before the current end.
            DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    // The calendar starts at the current time. Year, month, day, hour, minute and
                    // second are overwritten, but the millisecond field keeps its current value.
                    GregorianCalendar selectedDate = new GregorianCalendar();
                    selectedDate.set( Calendar.YEAR, year );
                    selectedDate.set( Calendar.MONTH, monthOfYear );
                    selectedDate.set( Calendar.DAY_OF_MONTH, dayOfMonth );

                    // start of the day
                    selectedDate.set( Calendar.HOUR_OF_DAY, 0 );
                    selectedDate.set( Calendar.MINUTE, 0 );
                    selectedDate.set( Calendar.SECOND, 0 );

                    //
                    // Valid selection?
                    //
                    if ( selectedDate.before( customEndDate ) == true ) {
                        // For example, if the end is 23:59:59 on some day, picking that same day
                        // gives 00:00:00, which is before the end and is accepted. Picking the
                        // following day is rejected with a toast.
                        customStartDate = selectedDate;
                        updateDateRanges( customStartDate, customEndDate );
                        updateAverageTableHeader( customStartDate, customEndDate );
                        summaryType = ActivitySummaryList.ActivitySummaryType.CUSTOM;
                        // Forced, because a newly picked range has no cached answer to reuse.
                        query( true );
                    } else {
                        Toast.makeText( getActivity(), R.string.error_start_cannot_be_after_end, Toast.LENGTH_LONG ).show();
                    }
                }
            };

            // The picker opens on the current start date.
            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    getActivity(),
                    android.R.style.Theme_Holo_Dialog_NoActionBar,
                    dateSetListener,
                    customStartDate.get( Calendar.YEAR ),
                    customStartDate.get( Calendar.MONTH ),
                    customStartDate.get( Calendar.DAY_OF_MONTH ) );

            datePickerDialog.show();
            return;

        } else if ( view.getId() == R.id.results_timeframe_custom_end_date ) {

            //
            // Only do anything is timeframe is custom
            //
            if ( this.summaryType != ActivitySummaryList.ActivitySummaryType.CUSTOM ) {
                // Date labels are inert outside the custom time frame.
                return;
            }

            // Mirrors the start picker, but the end is the last second of the chosen day and must
            // be after the current start.
            DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
                public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    GregorianCalendar selectedDate = new GregorianCalendar();
                    selectedDate.set( Calendar.YEAR, year );
                    selectedDate.set( Calendar.MONTH, monthOfYear );
                    selectedDate.set( Calendar.DAY_OF_MONTH, dayOfMonth );

                    // end of the day
                    selectedDate.set( Calendar.HOUR_OF_DAY, 23 );
                    // Using 23:59:59 makes the chosen day count as part of the range.
                    selectedDate.set( Calendar.MINUTE, 59 );
                    selectedDate.set( Calendar.SECOND, 59 );

                    //
                    // Valid selection?
                    //
                    if ( selectedDate.after( customStartDate ) == true ) {
                        // For example, picking the same day as the start gives 00:00:00 to
                        // 23:59:59, which is accepted as a one-day range. The averages header then
                        // shows 0, because the gap is just under one day and toDays truncates.
                        customEndDate = selectedDate;
                        updateDateRanges( customStartDate, customEndDate );
                        updateAverageTableHeader( customStartDate, customEndDate );
                        summaryType = ActivitySummaryList.ActivitySummaryType.CUSTOM;
                        query( true );
                    } else {
                        // The end is left unchanged when the chosen day is not after the start.
                        Toast.makeText( getActivity(), R.string.error_end_cannot_be_before_start, Toast.LENGTH_LONG ).show();
                    }
                }
            };

            DatePickerDialog datePickerDialog = new DatePickerDialog(
                    getActivity(),
                    android.R.style.Theme_Holo_Dialog_NoActionBar,
                    dateSetListener,
                    customEndDate.get( Calendar.YEAR ),
                    customEndDate.get( Calendar.MONTH ),
                    customEndDate.get( Calendar.DAY_OF_MONTH ) );

            datePickerDialog.show();
            return;

        } else if ( view.getId() == R.id.results_timeframe_month ) {

            // First day of month, current date
            Calendar currentCalendar = Calendar.getInstance();

            // Start is midnight on the first of this month and end is now. Only the labels and
            // header use this range; customStartDate and customEndDate are left as they were.
            GregorianCalendar start = new GregorianCalendar(
                    currentCalendar.get(Calendar.YEAR),
                    currentCalendar.get(Calendar.MONTH),
                    1,
                    0,
                    0,
                    0 );

            GregorianCalendar end = new GregorianCalendar();

            // new range
            this.updateDateRanges( start, end );
            this.updateAverageTableHeader( start, end );
            this.summaryType = ActivitySummaryList.ActivitySummaryType.THIS_MONTH;
            // Not forced, so a cached month summary can be returned at once.
            shouldForceRefresh = false;

        } else if ( view.getId() == R.id.results_timeframe_year ) {

            // First day of year, current date
            Calendar calendar = Calendar.getInstance();

            // Calendar months are zero-based, so 0 with day 1 is January 1st at midnight of the
            // current year.
            GregorianCalendar start = new GregorianCalendar(
                    calendar.get( Calendar.YEAR ), 0, 1, 0, 0, 0 );
            GregorianCalendar end = new GregorianCalendar();

            // new range
            this.updateDateRanges( start, end );
            this.updateAverageTableHeader( start, end );
            this.summaryType = ActivitySummaryList.ActivitySummaryType.THIS_YEAR;
            shouldForceRefresh = false;

        } else if ( view.getId() == R.id.results_timeframe_all ) {

            // Day of the first workout, current date
            Calendar calendar = Calendar.getInstance();

            // With no workouts, calendar stays at now, so the start is today's midnight and the
            // header shows 0 days.
            WorkoutSummary theFirstWorkoutEver = WorkoutHistory.getInstance( getActivity() ).getTheFirstWorkout();

            if ( theFirstWorkoutEver != null ) {

                calendar.setTime( theFirstWorkoutEver.startTime );
            }

            // The first workout's time of day is dropped, so the range starts at midnight of that
            // day.
            GregorianCalendar start = new GregorianCalendar(
                    calendar.get( Calendar.YEAR ),
                    calendar.get( Calendar.MONTH ),
                    calendar.get( Calendar.DAY_OF_MONTH ),
                    0,
                    0,
                    0 );

            GregorianCalendar end = new GregorianCalendar();

            // new range
            this.updateDateRanges( start, end );
            this.updateAverageTableHeader( start, end );
            // ALL_TIME is passed to the query; the dates computed here only feed the labels and
            // header.
            this.summaryType = ActivitySummaryList.ActivitySummaryType.ALL_TIME;
            shouldForceRefresh = false;

        } else if ( view.getId() == R.id.results_timeframe_custom ) {

            // Entering custom resets the end to now but keeps the start, which is either the
            // first-of-month default or the last start picked.
            this.customEndDate = new GregorianCalendar();

            // new range
            this.updateDateRanges( customStartDate, customEndDate );
            this.updateAverageTableHeader( customStartDate, customEndDate );
            // shouldForceRefresh stays true for this button, so the custom query skips the cache.
            this.summaryType = ActivitySummaryList.ActivitySummaryType.CUSTOM;
        } else {
            // Any other view id reruns the query without forcing.
            shouldForceRefresh = false;
        }

        // Reached only by the four time-frame buttons and the fallback; the date-label branches
        // returned earlier.
        this.query(shouldForceRefresh);
    }

    /**
     * Updates button labels with current from and to date selection
     */
    private void updateDateRanges( Calendar from, Calendar to ) {

        // Calendar.MONTH is zero-based, hence the +1. The format is month/day/year without zero
        // padding, so MONTH 2 and day 7 give "3/7/" followed by the year.
        String fromString = String.format( "%s/%s/%s",
                from.get( Calendar.MONTH ) + 1 /* index zero!! */,
                from.get( Calendar.DAY_OF_MONTH ),
                from.get( Calendar.YEAR ) );

        String toString = String.format( "%s/%s/%s",
                to.get( Calendar.MONTH ) + 1 /* index zero!! */,
                to.get( Calendar.DAY_OF_MONTH ),
                to.get( Calendar.YEAR ) );

        // These labels are the custom start and end fields, but every time frame writes its own
        // range into them.
        customStartDateTextView.setText( fromString );
        customEndDateTextView.setText( toString );
    }

    /**
     * Shows the number of days in the selected range
     */
    private void updateAverageTableHeader( Calendar from, Calendar to ) {
        long startTimeMsec = from.getTimeInMillis();
        long endTimeMsec = to.getTimeInMillis();
        // toDays truncates, so 2 days and 23 hours counts as 2. Math.abs keeps the count positive
        // if the dates are passed in reverse order.
        int dayDiff = (int) TimeUnit.MILLISECONDS.toDays( Math.abs( endTimeMsec - startTimeMsec ) );

        // The d_days resource is used as a format pattern, with the day count as its single
        // argument.
        averagesTableHeaderText.setText( String.format( getString( R.string.d_days ), dayDiff ) );
    }

    /**
     * Called only from refresh() after currentSummary was checked for null. Clears the table, then
     * adds four rows in a fixed order.
     */
    private void setupSummaryTable() {

        //
        // Remove current components
        //
        summaryTable.removeAllViews();

        //
        // Total activities
        //
        int total = currentSummary.getTotal();
        // The count is turned into text by string concatenation.
        summaryTable.addView( getSummaryTableItem( getString( R.string.activities ), total + "" ) );

        //
        // Distance
        //
        ActivitySummary.SummaryForMetric distanceSummary = currentSummary.getDistanceSummary();
        // Only distance is reformatted for the user's units; the other rows show the summary's
        // strings as they come.
        summaryTable.addView( getSummaryTableItem( getString( R.string.distance ), getDistanceFormattedForUnits( distanceSummary.total ) ) );

        //
        // Duration
        //
        ActivitySummary.SummaryForMetric durationSummary = currentSummary.getDurationSummary();
        // The duration total is shown exactly as the summary provides it.
        summaryTable.addView( getSummaryTableItem( getString( R.string.duration ), durationSummary.total ) );

        //
        // Calories
        //
        ActivitySummary.SummaryForMetric calorieSummary = currentSummary.getCalorieSummary();
        // Calories are shown unchanged as well.
        summaryTable.addView( getSummaryTableItem( getString( R.string.calories ), calorieSummary.total ) );
    }

    /**
     * Same layout as the summary table, but with per-workout averages and no count row.
     */
    private void setupAveragesTable() {

        // Clear existing values
        averagesTable.removeAllViews();

        //
        // Distance
        //
        ActivitySummary.SummaryForMetric distanceSummary = currentSummary.getDistanceSummary();
        // Average distance goes through the same unit conversion as the total.
        averagesTable.addView( getSummaryTableItem( getString( R.string.distance ), getDistanceFormattedForUnits( distanceSummary.workout_average ) ) );

        //
        // Duration
        //
        ActivitySummary.SummaryForMetric durationSummary = currentSummary.getDurationSummary();
        // The average duration string is shown unchanged.
        averagesTable.addView( getSummaryTableItem( getString( R.string.duration ), durationSummary.workout_average ) );

        //
        // Calories
        //
        ActivitySummary.SummaryForMetric calorieSummary = currentSummary.getCalorieSummary();
        averagesTable.addView( getSummaryTableItem( getString( R.string.calories ), calorieSummary.workout_average ) );
    }

    /**
     *
     * @param distanceString in standard units (miles)
     */
    private String getDistanceFormattedForUnits( String distanceString ) {

        // A missing metric shows a dash instead of a number.
        if ( distanceString == null ) {
            return "-";
        }

        // If parsing fails, this stays 0, so a malformed value shows "0.00" instead of crashing
        // the table.
        float distance = 0.0f;

        // Safe conversion
        try {
            distance = Float.parseFloat( distanceString );
        } catch ( NumberFormatException e ) {
            // The parse error is logged only; formatting continues with 0.
            DebugLog.e( TAG, "formatting exception: " + e);
        }

        // Default units in the profile are standard (miles)
        if ( Profile.getInstance( getActivity() ).isUnitOfMeasureStandard() == false ) {

            // The summary's distances are in miles, so they are converted when the profile does
            // not use standard units.
            float distanceInKilometers = UnitsUtil.milesToKilometers( distance );
            return String.format("%1.2f", distanceInKilometers );
        }

        // Two decimal places in the default locale, so "3.1" shows as "3.10", with a comma
        // separator in locales that use one.
        return String.format("%1.2f", distance );
    }

    /**
     * Inflates one title/value row with no parent; the caller adds it to the right table.
     */
    private View getSummaryTableItem( String title, String value ) {

        View summaryTableItem = View.inflate( getActivity(), R.layout.results_summary_table_item, null );

        ((TextView)summaryTableItem.findViewById( R.id.results_summary_table_item_left_text ))
                .setText( title );

        ((TextView)summaryTableItem.findViewById( R.id.results_summary_table_item_right_text ))
                .setText( value );

        return summaryTableItem;
    }

    /**
     * Rebuilds the per-type list in descending workout-count order. Entries are skipped when the
     * key is null, not a number, or has no workout type definition.
     */
    private void setupSummaryByWorkoutTypeList() {

        //
        // Remove current components
        //
        summaryByWorkoutTypeList.removeAllViews();

        //
        // Workout type summaries
        //
        Map<String,ActivitySummary.SummaryByWorkoutType> summariesByWorkoutType = currentSummary.getSummariesByWorkoutType();

        //
        // Catch null data
        //
        if ( summariesByWorkoutType == null ) {

            // A null map is treated as bad cached data.
            DebugLog.e( TAG, "corrupt cache data... purging!!!" );

            // The whole shared summary cache is cleared, and the list is left empty for this pass.
            ActivitySummaryList.getInstance( getActivity() ).clear();

            return;
        }

        //
        // Sort most workouts type per summary!
        //
        Map<String,ActivitySummary.SummaryByWorkoutType> summariesByWorkoutTypeSorted
                = sortByTotalWorkouts(summariesByWorkoutType );

        // Iterates the LinkedHashMap from sortByTotalWorkouts, so rows are added highest count
        // first.
        for ( Map.Entry<String, ActivitySummary.SummaryByWorkoutType> entry : summariesByWorkoutTypeSorted.entrySet() ) {

            //
            // Workout type
            //
            String workoutTypeKeyString = entry.getKey();

            if ( workoutTypeKeyString == null ) {
                continue;
            }

            //
            // Workout type def
            //
            int workoutTypeKeyInt = -1;

            // Keys are workout type numbers stored as strings, so "3" becomes 3; a key such as
            // "run" is logged and skipped.
            try {
                workoutTypeKeyInt = Integer.parseInt( workoutTypeKeyString );

            } catch ( NumberFormatException e ) {
                DebugLog.e( TAG, "error parsing workout type: " + e );
                continue;
            }

            // Types with no definition are skipped, because the row needs its icon and title.
            WorkoutTypeDef workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition( workoutTypeKeyInt );

            if ( workoutTypeDef == null ) {
                continue;
            }

            //
            // Total workouts
            //
            int totalWorkouts = entry.getValue().total_workouts;

            //
            // Add the summary
            //
            summaryByWorkoutTypeList.addView( getSummaryByWorkoutTypeListItem( workoutTypeDef, totalWorkouts ) );
        }
    }

    /**
     * Sorts summary by workout type in descending order
     */
    public static Map<String, ActivitySummary.SummaryByWorkoutType> sortByTotalWorkouts( Map<String, ActivitySummary.SummaryByWorkoutType> map ) {

        // The entries are copied into a list, because a map cannot be sorted in place; the input
        // map is not modified.
        List<Map.Entry<String, ActivitySummary.SummaryByWorkoutType>> list = new LinkedList<Map.Entry<String, ActivitySummary.SummaryByWorkoutType>>(
                map.entrySet() );

        // Collections.sort is stable, so ties keep the input map's iteration order. For example,
        // a=2, b=7, c=2 in that order becomes b, a, c.
        Collections.sort( list, new Comparator<Map.Entry<String, ActivitySummary.SummaryByWorkoutType>>() {
            public int compare( Map.Entry<String, ActivitySummary.SummaryByWorkoutType> o1,
                                Map.Entry<String, ActivitySummary.SummaryByWorkoutType> o2 ) {

                // Each count is boxed to an Integer so compareTo can be used.
                Integer count1 = o1.getValue().total_workouts;
                Integer count2 = o2.getValue().total_workouts;

                // Comparing count2 against count1 reverses the natural order, giving a descending
                // sort.
                return count2.compareTo( count1 );
            }
        } );

        // A LinkedHashMap keeps insertion order, which keeps the sorted order for the caller's
        // loop.
        Map<String, ActivitySummary.SummaryByWorkoutType> result = new LinkedHashMap<String, ActivitySummary.SummaryByWorkoutType>();
        for ( Map.Entry<String, ActivitySummary.SummaryByWorkoutType> entry : list ) {
            result.put( entry.getKey(), entry.getValue() );
        }
        return result;
    }

    /**
     * Builds one clickable row with the type's icon, title and workout count, tagged with its
     * WorkoutTypeDef for the shared listener.
     */
    private View getSummaryByWorkoutTypeListItem( WorkoutTypeDef workoutTypeDef, int totalWorkouts ) {

        View item = View.inflate( getActivity(), R.layout.results_summary_by_workout_type_item, null );

        // The drawable is found by name at runtime; getIdentifier returns 0 when no drawable has
        // that name.
        int resourceId = getActivity().getResources().getIdentifier(
                workoutTypeDef.getIconName(),
                "drawable",
                getActivity().getPackageName() );

        // Display title shown in the row's workout type text.
        String workoutTypenName = workoutTypeDef.getDisplayTitle();

        ((ImageView)item.findViewById( R.id.results_summary_by_workout_type_item_image )).setImageResource( resourceId );
        ((TextView)item.findViewById( R.id.results_summary_by_workout_type_item_workout_type_text )).setText( workoutTypenName );
        ((TextView)item.findViewById( R.id.results_summary_by_workout_type_item_total_text )).setText( totalWorkouts + "" );

        // Save the workout type
        item.setTag( workoutTypeDef );

        // Open the workout type summary on click
        item.setOnClickListener( listener );

        return item;
    }

    /**
     * Live workout snapshots do not change this screen; its data only changes through query().
     */
    @Override
    public void onActiveWorkoutSnapshot( WSnapshot snapshot, boolean isSnapshotFinished, boolean paintGlance ) {
        //
        // Active workout
        //
    }

    /**
     * The single point where results reach the screen, called from both query paths. The spinner
     * is cleared in both branches.
     */
    @Override
    public void refresh() {
        // Clearing the spinner here also re-enables the timeframe and date taps guarded in
        // onClick.
        refreshLayout.setRefreshing( false );

        // Only a non-null summary rebuilds the three tables.
        if (currentSummary != null) {

            //
            // Refresh Views
            //
            setupSummaryTable();

            //
            // Refresh Views
            //
            setupAveragesTable();

            //
            // Workout types
            //
            setupSummaryByWorkoutTypeList();
        } else {

            //
            // We have a null summary so remove everything from the view
            //
            summaryTable.removeAllViews();
            // With no summary, all three containers are emptied so rows from an earlier range do
            // not remain.
            averagesTable.removeAllViews();
            summaryByWorkoutTypeList.removeAllViews();
        }
    }

    @Override
    public void setSeriesType(int metricType) {
        // not used
    }

    /**
     * Landscape hides the ad on phones only; tablets keep it. Portrait runs setupAds again, which
     * shows the layouts when ads are enabled and reattaches the kept ad view.
     */
    @Override
    public void setOrientation(int orientation) {

        if ( orientation == Configuration.ORIENTATION_LANDSCAPE ) {

            DebugLog.i( TAG, "configuration changed to landscape" );

            //
            // Hide ads in landscape mode on phones
            //

            if ( getResources().getBoolean( R.bool.isTablet ) == false ) {

                // Both the placeholder and the ad container are hidden, so no empty banner area
                // remains.
                adPlaceholder.setVisibility( View.GONE );
                adLayout.setVisibility( View.GONE );
            }

        } else {

            // Portrait case: the ad layout is rebuilt.
            DebugLog.i( TAG, "configuration changed to portrait" );

            // update the ad position
            setupAds();
        }
    }

    @Override
    public void onSelected(boolean selected, boolean isRestore) {

        //
        // Not used
        //
    }

    @Override
    public void onPaused(boolean paused) {

        //
        // Not used
        //
    }

    @Override
    public void setDataModel(WorkoutPresenter presenter) {

        //
        // No data model
        //
    }

    /**
     * The workout view listener is not stored; this screen is driven only by its own clicks and
     * lifecycle.
     */
    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {
    }

    @Override
    public void setDaylightMode(boolean daylightMode) {

        //
        // Daylight modes is not used with results summary
        //

    }
}
