/*
 * Wraps Google Fit and Google Sign-In behind one process-wide singleton. It links the app to Fit,
 * reads daily activity history and today's totals, writes finished workouts as Fit sessions,
 * deletes them again, and subscribes to live step and distance sensor data. Read methods build a
 * DataReadRequest, block on Tasks.await with a timeout, and fold the returned buckets into plain
 * numbers or DailyActivityEntry lists, falling back to zero or an empty list when permission is
 * missing or the call fails. Write, delete and sensor methods send asynchronous requests whose
 * outcome is only logged or handed to caller callbacks. Delegates registered through the static
 * methods receive progress text during the long history read, which shares the singleton's monitor
 * with registration.
 */
package com.elvalio.app.model.googlefit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;

import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.Workout;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessOptions;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataDeleteRequest;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Tasks;
import com.google.common.collect.Lists;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class GoogleFitClient {
    /**
     * Receives progress text from queryDailyActivity, called on whatever thread runs that query
     * while the singleton's monitor is held, so an implementation should return quickly and not
     * block on this client.
     */
    public interface GoogleFitClientDelegate {
        /**
         * Gets one human-readable message per three-month window, naming the year in which that
         * window ends.
         */
        void onQueryStatusUpdate(String status);
    }

    public static final String TAG = "FDGoogleFitClient";

    /**
     * Names the private SharedPreferences file that holds only the partner-linked flag; renaming
     * it makes the flag read as false for anyone who saved it under the old name.
     */
    private static final String GOOGLE_FIT_PARTNER_SHARED_PREFERENCE_FILE = "googleFitPartner";
    /**
     * Key of the boolean flag inside that file, shared by the constructor read and the setter
     * write so both must keep using the same string.
     */
    private static final String GOOGLE_FIT_PARTNER_LINKED_SHARED_PREFERENCES_KEY = "googleFitPartnerLinkedKey";

    public final static int REQUEST_OAUTH_REQUEST_CODE = 1012;
    public static final long GOOGLE_FIT_DEPLOYMENT_DATE_EPOCH = 1403679600;
    private static final boolean SHOULD_QUERY_RESTING_ENERGY_SLOW_METHOD = false;


    /**
     * Lazily created singleton that stays null until getInstance first runs; the static delegate
     * methods test it to decide whether to do anything at all.
     */
    private static GoogleFitClient instance;
    /**
     * Status listeners; every access goes through a block synchronized on the singleton, so
     * registration cannot change the list while queryDailyActivity is iterating it.
     */
    private List<GoogleFitClientDelegate> delegates = new ArrayList<>();

    /**
     * In-memory copy of the persisted partner-linked flag, loaded once in the constructor and
     * written through by setGoogleFitPartnerLinked.
     */
    private boolean isGoogleFitPartnerLinked;

    /**
     * Private so that only getInstance creates the object; reads the stored flag through the
     * application context, defaulting to false when it was never saved.
     */
    private GoogleFitClient() {
        isGoogleFitPartnerLinked = getContext().getSharedPreferences(
                GOOGLE_FIT_PARTNER_SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE
        ).getBoolean(GOOGLE_FIT_PARTNER_LINKED_SHARED_PREFERENCES_KEY, false);
    }

    /**
     * Static synchronized, so the lock is the class object and concurrent first callers still end
     * up with a single shared instance.
     */
    public synchronized static GoogleFitClient getInstance() {
        if (instance == null){
            instance = new GoogleFitClient();
        }

        return instance;
    }

    /**
     * Silently drops the delegate when getInstance has not run yet, so callers must obtain the
     * instance first or the listener is lost. Duplicates are allowed, and a delegate added twice
     * is notified twice per message.
     */
    public static void addDelegate(GoogleFitClientDelegate delegate) {
        if (instance == null) {
            return;
        }

        synchronized (instance) {
            instance.delegates.add(delegate);
        }
    }

    /**
     * Removes one matching occurrence; does nothing when the singleton does not exist yet or the
     * delegate was never added.
     */
    public static void removeDelegate(GoogleFitClientDelegate delegate) {
        if (instance == null) {
            return;
        }

        synchronized (instance) {
            instance.delegates.remove(delegate);
        }
    }

    /**
     * Every Fit, sign-in and preferences call here goes through the application context, so the
     * client keeps no reference to any activity and can outlive screens.
     */
    public Context getContext() {
        return ElvalioApplication.get();
    }

    /**
     * Starts the Google sign-in flow only when the last signed-in account lacks at least one of
     * the fitness permissions; when all are granted it returns without doing anything. The outcome
     * arrives through the caller's launcher callback, never through this method.
     */
    public void connect(ActivityResultLauncher<Intent> activityLauncher) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getContext());
        FitnessOptions fitnessOptions = getFitnessOptions();

        // A null account fails the permission check as well, so a user who has never signed in
        // also gets the sign-in intent.
        if (!GoogleSignIn.hasPermissions(account, fitnessOptions)) {
            // The fitness options are added as an extension to default sign-in so one consent
            // screen asks for the account and every Fit scope together.
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .addExtension(fitnessOptions)
                            .build();

            // Builds the intent from a client configured with those options; launching it is left
            // to the caller-supplied launcher so the activity result lands in the caller.
            Intent intent = GoogleSignIn.getClient(getContext(), signInOptions).getSignInIntent();
            activityLauncher.launch(intent);
        }
    }

    /**
     * Single place listing the requested scopes; the same options are used for permission checks,
     * for the sign-in extension and for picking the account for writes and sensor calls. Adding a
     * type here changes what hasPermissions requires, so a previously linked account fails that
     * check and the reads return empty until the user signs in again. Heart rate, distance, speed
     * and location are requested for writing only.
     */
    public static FitnessOptions getFitnessOptions() {
        return FitnessOptions.builder()
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.AGGREGATE_STEP_COUNT_DELTA, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.AGGREGATE_MOVE_MINUTES, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.AGGREGATE_MOVE_MINUTES, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_MOVE_MINUTES, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_MOVE_MINUTES, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_CALORIES_EXPENDED, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.AGGREGATE_ACTIVITY_SUMMARY, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.AGGREGATE_ACTIVITY_SUMMARY, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.AGGREGATE_CALORIES_EXPENDED, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.AGGREGATE_CALORIES_EXPENDED, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_HEART_RATE_BPM, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_DISTANCE_DELTA, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_SPEED, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_LOCATION_SAMPLE, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_STEP_COUNT_CADENCE, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_STEP_COUNT_CADENCE, FitnessOptions.ACCESS_WRITE)
                .addDataType(DataType.TYPE_CYCLING_PEDALING_CADENCE, FitnessOptions.ACCESS_READ)
                .addDataType(DataType.TYPE_CYCLING_PEDALING_CADENCE, FitnessOptions.ACCESS_WRITE)
                .build();
    }

    /**
     * Revokes the app's Fit access through a sign-in client built with the fitness extension; the
     * returned task is not observed, and the stored partner-linked flag is left as it was.
     */
    public void disconnect() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder()
                        .addExtension(getFitnessOptions())
                        .build();

        GoogleSignInClient signInClient =
                GoogleSignIn.getClient(getContext(), signInOptions);

        signInClient.revokeAccess();
    }

    /**
     * Updates the field first and then persists with apply, which writes to disk asynchronously;
     * readers in this process see the new value immediately through isGoogleFitPartnerLinked.
     */
    public void setGoogleFitPartnerLinked(boolean googleFitPartnerLinked) {
        isGoogleFitPartnerLinked = googleFitPartnerLinked;

        SharedPreferences.Editor prefsEditor =
                getContext().getSharedPreferences(GOOGLE_FIT_PARTNER_SHARED_PREFERENCE_FILE, Context.MODE_PRIVATE).edit();
        prefsEditor.putBoolean(GOOGLE_FIT_PARTNER_LINKED_SHARED_PREFERENCES_KEY, isGoogleFitPartnerLinked);
        prefsEditor.apply();
    }

    public boolean isGoogleFitPartnerLinked() {
        // Returns the cached field only; it does not re-read preferences or check the live sign-in
        // state.
        return isGoogleFitPartnerLinked;
    }

    /**
     * Reads daily activity from startDate up to now by walking forward in three-month windows,
     * calling queryDailyActivityBatch for each and concatenating results in chronological order.
     * For a start ten months ago the loop makes four calls: three full windows and a last one
     * clipped to the current time. Everything runs on the caller's thread and blocks for the whole
     * series, so it must run off the main thread.
     */
    public List<DailyActivityEntry> queryDailyActivity(Date startDate) {
        // The loop's stop time is fixed here at entry; each window end is still clipped against a
        // fresh current time below.
        Date endDate = new Date();

        DebugLog.i(TAG, "queryDailyActivityFull: " + startDate + " : " + endDate);

        List<DailyActivityEntry> dailyActivityEntryList = new ArrayList<>();

        Calendar startCal = Calendar.getInstance();
        startCal.setTime(startDate);
        // A startDate at or after now skips the loop and returns an empty list without any Fit
        // call.
        while (startCal.getTimeInMillis() < endDate.getTime()) {
            Date currentStartDate = startCal.getTime();

            // Moving the cursor to the window end makes the next iteration start exactly there, so
            // windows abut with no gap or overlap.
            startCal.add(Calendar.MONTH, 3);
            Date currentEndDate = startCal.getTime();
            // Keeps the last window from reaching into the future; only the final window can be
            // shortened by this.
            if (currentEndDate.getTime() > new Date().getTime()) {
                currentEndDate = new Date();
            }

            // Locks on the singleton, matching addDelegate and removeDelegate, so the list cannot
            // change mid-iteration. The year reported is read after the cursor moved, so it is the
            // year in which the window ends.
            synchronized (GoogleFitClient.instance) {
                for (GoogleFitClientDelegate delegate : delegates) {
                    delegate.onQueryStatusUpdate("Reading Google Fit Activity from " + startCal.get(Calendar.YEAR));
                }
            }

            // Each window is fetched synchronously before the next message goes out, so delegates
            // see one message per window, in order, just before that window's read.
            List<DailyActivityEntry> dailyActivityEntries = queryDailyActivityBatch(currentStartDate, currentEndDate);

            // A failed window contributes nothing, so the combined list silently omits that span
            // rather than aborting the whole history read.
            dailyActivityEntryList.addAll(dailyActivityEntries);
        }

        return dailyActivityEntryList;
    }

    /**
     * Reads one window of history bucketed by day and returns one DailyActivityEntry per day that
     * had any activity. Requires the last signed-in account to hold all fitness permissions;
     * without them, or on failure or timeout, it returns an empty list instead of throwing.
     */
    public List<DailyActivityEntry> queryDailyActivityBatch(Date startDate, Date endDate) {
        DebugLog.i(TAG, "queryDailyActivityBatch: " + startDate + " : " + endDate);

        long queryBatchStart = System.currentTimeMillis();
        // Aggregates steps from the derived estimated_steps stream published by the
        // com.google.android.gms package rather than from the step type as a whole.
        DataSource estimatedStepsSource = new DataSource.Builder()
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_DERIVED)
                .setStreamName("estimated_steps")
                .setAppPackageName("com.google.android.gms")
                .build();
        // All four aggregates share one request so every day bucket carries steps, calories
        // expended, the basal metabolic rate summary and the activity summary together.
        // enableServerQueries lets Fit answer from its server as well as from data on the device.
        DataReadRequest.Builder readDailyActivityRequestBuilder =
                new DataReadRequest.Builder()
                        .aggregate(estimatedStepsSource, DataType.AGGREGATE_STEP_COUNT_DELTA)
                        .aggregate(DataType.TYPE_CALORIES_EXPENDED, DataType.AGGREGATE_CALORIES_EXPENDED)
                        .aggregate(DataType.TYPE_BASAL_METABOLIC_RATE, DataType.AGGREGATE_BASAL_METABOLIC_RATE_SUMMARY)
                        .aggregate(DataType.TYPE_ACTIVITY_SEGMENT, DataType.AGGREGATE_ACTIVITY_SUMMARY)
                        .bucketByTime(1, TimeUnit.DAYS)
                        .setTimeRange(startDate.getTime(), endDate.getTime(), TimeUnit.MILLISECONDS)
                        .enableServerQueries()
                ;
        // The request is immutable once built and is reused only by the single read below.
        DataReadRequest readDailyActivityRequest = readDailyActivityRequestBuilder.build();
        DebugLog.i(TAG, "finished daily activity query: " + (System.currentTimeMillis() - queryBatchStart) + "ms");

        long compileDailyActivityStart = System.currentTimeMillis();


        DebugLog.i(TAG, "finished compiling daily activity data: " + (System.currentTimeMillis() - compileDailyActivityStart) + "ms");

        long executeQueryDailyActivityStart = System.currentTimeMillis();

        // Starts empty so every path that skips or fails the read still returns a non-null list.
        List<DailyActivityEntry> dailyActivityEntries = new ArrayList<>();

        try {
            // Invoke the History API to fetch the data with the query and await the result of
            // the read request.

            //noinspection WrongThread
            if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(getContext()), getFitnessOptions())) {
                // Tasks.await blocks this thread for up to 60 seconds and throws
                // IllegalStateException when called on the main thread.
                DataReadResponse dataReadResponse =
                        Tasks.await(
                                Fitness.getHistoryClient(getContext(), GoogleSignIn.getLastSignedInAccount(getContext())).readData(readDailyActivityRequest),
                                60, TimeUnit.SECONDS
                        );

                // Only a successful read replaces the empty list, so a timeout yields an empty
                // result for the window, indistinguishable from a window with no activity at all.
                dailyActivityEntries = processDataReadResult(dataReadResponse);
                Log.i(TAG, "finished daily activity query: " + (System.currentTimeMillis() - executeQueryDailyActivityStart) + "ms");
            }
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            // All three exception types are printed and swallowed; callers never learn that a read
            // failed.
            e.printStackTrace();
        }

        return dailyActivityEntries;
    }

    /**
     * Folds each day bucket into totals by matching every data point's type name, then subtracts
     * resting energy from calories so the entry carries active calories. Points of any other type
     * are ignored.
     */
    private List<DailyActivityEntry> processDataReadResult(DataReadResponse dataReadResponse) {
        List<DailyActivityEntry> dailyActivityEntries = new ArrayList<>();

        for (Bucket bucket : dataReadResponse.getBuckets()) {
            // Bucket bounds become the entry's start and end, so each entry spans the day Fit
            // assigned to that bucket.
            long bucketStartTime = bucket.getStartTime(TimeUnit.MILLISECONDS);
            long bucketEndTime = bucket.getEndTime(TimeUnit.MILLISECONDS);
            int steps = 0;
            float burnedCalories = 0;

            float restingEnergyLow = 0;
            float restingEnergyHigh = 0;
            float restingEnergyAvg = 0;

            int activeMinutes = 0;

            // A bucket can hold several data sets, one per requested aggregate, and all of them
            // are scanned with the same per-point type check.
            for (DataSet dataSet : bucket.getDataSets()) {
                List<DataPoint> datapoints = dataSet.getDataPoints();

                for (DataPoint datapoint : datapoints) {
                    // Comparing type names rather than DataType objects makes the match depend
                    // only on the name string each point reports.
                    String dataType = datapoint.getDataType().getName();
                    if (dataType.equals(DataType.TYPE_STEP_COUNT_DELTA.getName())) {
                        // Steps and calories are summed across all matching points, so several
                        // points in one day add up instead of replacing each other.
                        steps += datapoint.getValue(Field.FIELD_STEPS).asInt();
                    }
                    else if (dataType.equals(DataType.TYPE_CALORIES_EXPENDED.getName())) {
                        burnedCalories += datapoint.getValue(Field.FIELD_CALORIES).asFloat();
                    }
                    else if (dataType.equals(DataType.AGGREGATE_ACTIVITY_SUMMARY.getName())) {
                        // Activity summary points carry a duration per activity; time labelled
                        // in_vehicle or still is left out of active minutes.
                        String activityId = datapoint.getValue(Field.FIELD_ACTIVITY).asActivity();
                        if (!(activityId.equals("in_vehicle") || activityId.equals("still"))) {
                            // The duration is treated as milliseconds, converted to whole seconds
                            // and then whole minutes, truncating per activity. 150,000 ms becomes
                            // 150 s and 2 minutes, and two such activities give 4 minutes although
                            // together they span 5.
                            int duration = datapoint.getValue(Field.FIELD_DURATION).asInt() / 1000;
                            activeMinutes += duration / 60;
                        }
                    }
                    else if (dataType.equals(DataType.AGGREGATE_BASAL_METABOLIC_RATE_SUMMARY.getName())){
                        // Each BMR summary point overwrites the previous values, so only the last
                        // one seen in the bucket counts.
                        restingEnergyAvg = datapoint.getValue(Field.FIELD_AVERAGE).asFloat();
                        restingEnergyLow = datapoint.getValue(Field.FIELD_MIN).asFloat();
                        restingEnergyHigh = datapoint.getValue(Field.FIELD_MAX).asFloat();
                    }
                }
            }

            // Turns total calories into active calories: a day with 2,400 kcal expended and an
            // average BMR of 1,600 keeps 800. Without a BMR point the total is kept unchanged.
            burnedCalories -= restingEnergyAvg;

            // Days with nothing recorded are dropped, so the result can have gaps and is not one
            // entry per calendar day; a day with only a BMR value is still kept.
            if (steps > 0 || burnedCalories > 0 || restingEnergyAvg > 0 || activeMinutes > 0) {
                dailyActivityEntries.add(
                        new DailyActivityEntry(
                                bucketStartTime,
                                bucketEndTime,
                                steps,
                                burnedCalories,
                                restingEnergyAvg,
                                activeMinutes
                        )
                );
            }
        }

        return dailyActivityEntries;
    }

    /**
     * Returns the estimated step total for the day containing forDate, with bounds from DateUtil,
     * and zero when the read fails or times out. Unlike the other reads it issues the request
     * without checking permissions first.
     */
    public int querySteps(Date forDate) {
        int steps = 0;

        Date startDate = DateUtil.startOfDayForDate(forDate);
        Date endDate = DateUtil.endOfDayForDate(forDate);

        // Same estimated_steps source as the batch query, so the two return comparable step
        // counts.
        DataSource estimatedStepsSource = new DataSource.Builder()
                .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                .setType(DataSource.TYPE_DERIVED)
                .setStreamName("estimated_steps")
                .setAppPackageName("com.google.android.gms")
                .build();

        // A one-day bucket over a single day's bounds gives one bucket for that day.
        DataReadRequest.Builder readStepsRequestBuilder =
                new DataReadRequest.Builder()
                        .aggregate(estimatedStepsSource, DataType.AGGREGATE_STEP_COUNT_DELTA)
                        .bucketByTime(1, TimeUnit.DAYS)
                        .setTimeRange(startDate.getTime(), endDate.getTime(), TimeUnit.MILLISECONDS)
                    ;

        DataReadRequest readStepsRequest = readStepsRequestBuilder.build();

        try {
            // Invoke the History API to fetch the data with the query and await the result of
            // the read request.
            //noinspection WrongThread
            DataReadResponse dataReadResponse =
                    Tasks.await(
                            Fitness.getHistoryClient(getContext(), GoogleSignIn.getLastSignedInAccount(getContext())).readData(readStepsRequest),
                            30, TimeUnit.SECONDS
                    );

            // All buckets and data sets are walked anyway, so the sum stays correct if Fit splits
            // the range into more than one bucket.
            for (Bucket bucket : dataReadResponse.getBuckets()) {
                for (DataSet dataSet : bucket.getDataSets()) {
                    List<DataPoint> datapoints = dataSet.getDataPoints();

                    for (DataPoint dp : datapoints) {
                        // Skips zero-length points, which carry no interval to attribute steps to.
                        if (dp.getEndTime(TimeUnit.MILLISECONDS) > dp.getStartTime(TimeUnit.MILLISECONDS)) {
                            int val = dp.getValue(Field.FIELD_STEPS).asInt();
                            steps += val;
                        }
                    }
                }
            }
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            e.printStackTrace();
        }

        // Still zero when the account had no step data or any exception occurred.
        return steps;
    }

    /**
     * Estimates resting energy for one day by splitting calories expended into buckets per
     * activity type and summing only those whose activity name contains still or in_vehicle.
     * Returns zero when permissions are missing or the read fails.
     */
    public float queryRestingEnergy(Date forDate) {
        long startTime = System.currentTimeMillis();

        Date startDate = DateUtil.startOfDayForDate(forDate);
        Date endDate = DateUtil.endOfDayForDate(forDate);

        DataReadRequest readRestingEnergyRequest =
                new DataReadRequest.Builder()
                        .aggregate(DataType.TYPE_CALORIES_EXPENDED, DataType.AGGREGATE_CALORIES_EXPENDED)
                        .bucketByActivityType(1, TimeUnit.MILLISECONDS)
                        .setTimeRange(startDate.getTime(), endDate.getTime(), TimeUnit.MILLISECONDS)
                        .build();

        // Stays zero when no bucket matches, for example on a day with only movement recorded.
        float restingEnergy = 0;

        DebugLog.i(TAG, "resting energy query complete: " + forDate);
        try {
            // Invoke the History API to fetch the data with the query and await the result of
            // the read request.
            //noinspection WrongThread
            if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(getContext()), getFitnessOptions())) {
                DataReadResponse dataReadResponse =
                        Tasks.await(
                                Fitness.getHistoryClient(getContext(), GoogleSignIn.getLastSignedInAccount(getContext())).readData(readRestingEnergyRequest),
                                30, TimeUnit.SECONDS
                        );

                for (Bucket bucket : dataReadResponse.getBuckets()) {
                    String activityType = bucket.getActivity();
                    // contains rather than equals also matches any activity name that merely
                    // includes one of these words.
                    if (activityType.contains("still") || activityType.contains("in_vehicle")) {
                        for (DataSet dataSet : bucket.getDataSets()) {
                            List<DataPoint> dataPoints = dataSet.getDataPoints();

                            for (DataPoint dp : dataPoints) {
                                // Zero-length points are skipped, as in querySteps.
                                if (dp.getEndTime(TimeUnit.MILLISECONDS) > dp.getStartTime(TimeUnit.MILLISECONDS)) {
                                    float val = dp.getValue(Field.FIELD_CALORIES).asFloat();
                                    restingEnergy += val;
                                }
                            }
                        }
                    }
                }
            }
            // Reached only when no exception occurs, so the timing log is missing for failed
            // reads.
            DebugLog.i(TAG, "time to query resting energy: " + (System.currentTimeMillis() - startTime) + "ms");
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            e.printStackTrace();
        }

        return restingEnergy;
    }

    /**
     * Reads today's step total with readDailyTotal, which returns one already aggregated data set
     * for the current day, so only the first point is used. Returns zero when not permitted, when
     * nothing is recorded, or on failure.
     */
    public int queryCurrentStepsTotal() {
        int steps = 0;

        try {
            // Invoke the History API to fetch the data with the query and await the result of
            // the read request.
            //noinspection WrongThread
            if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(getContext()), getFitnessOptions())) {
                // Waits up to 30 seconds; like the other awaits it must run off the main thread.
                DataSet dataSet = Tasks.await(
                        Fitness.getHistoryClient(getContext(), GoogleSignIn.getLastSignedInAccount(getContext()))
                                .readDailyTotal(DataType.TYPE_STEP_COUNT_DELTA),
                        30, TimeUnit.SECONDS
                );

                // An empty set means no steps recorded yet today, and get(0) would throw on it.
                if (!dataSet.isEmpty()) {
                    steps = dataSet.getDataPoints().get(0).getValue(Field.FIELD_STEPS).asInt();
                }
            }
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            e.printStackTrace();
        }

        return steps;
    }

    /**
     * Follows the step-total pattern for move minutes and returns the duration field of the first
     * point unconverted.
     */
    public int queryCurrentActiveMinutes() {
        int steps = 0;

        try {
            // Invoke the History API to fetch the data with the query and await the result of
            // the read request.
            //noinspection WrongThread
            if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(getContext()), getFitnessOptions())) {
                DataSet dataSet = Tasks.await(
                        Fitness.getHistoryClient(getContext(), GoogleSignIn.getLastSignedInAccount(getContext()))
                                .readDailyTotal(DataType.AGGREGATE_MOVE_MINUTES),
                        30, TimeUnit.SECONDS
                );

                if (!dataSet.isEmpty()) {
                    // The int value is returned exactly as Fit stores it in the duration field.
                    steps = dataSet.getDataPoints().get(0).getValue(Field.FIELD_DURATION).asInt();
                }
            }
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            e.printStackTrace();
        }

        return steps;
    }

    /**
     * Follows the same pattern for calories expended today, returned as a float.
     */
    public float queryCurrentCaloriesTotal() {
        float val = 0;

        try {
            // Invoke the History API to fetch the data with the query and await the result of
            // the read request.
            //noinspection WrongThread
            if (GoogleSignIn.hasPermissions(GoogleSignIn.getLastSignedInAccount(getContext()), getFitnessOptions())) {
                DataSet dataSet = Tasks.await(
                        Fitness.getHistoryClient(getContext(), GoogleSignIn.getLastSignedInAccount(getContext()))
                                .readDailyTotal(DataType.TYPE_CALORIES_EXPENDED),
                        30, TimeUnit.SECONDS
                );

                if (!dataSet.isEmpty()) {
                    // Only the first point is read, relying on the daily total being a single
                    // aggregated point.
                    val = dataSet.getDataPoints().get(0).getValue(Field.FIELD_CALORIES).asFloat();
                }
            }
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            e.printStackTrace();
        }

        return val;
    }

    private void readActivities() {
        Calendar cal = Calendar.getInstance();
        Date now = new Date();
        cal.setTime(now);
        long endTime = cal.getTimeInMillis();
        // Steps the calendar back one day from now, giving a window that ends at the current time.
        cal.add(Calendar.DAY_OF_YEAR, -1);
        long startTime = cal.getTimeInMillis();

        DataReadRequest readRequest = new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_ACTIVITY_SEGMENT, DataType.AGGREGATE_ACTIVITY_SUMMARY)
                // Analogous to a "Group By" in SQL, defines how data should be aggregated.
                .bucketBySession(1, TimeUnit.MINUTES)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Logs a read result for debugging: aggregated requests return buckets, so those are logged
     * with their activity; plain data sets are logged only when there are no buckets.
     */
    public static void printData(DataReadResult dataReadResult) {
        // If the DataReadRequest object specified aggregated data, dataReadResult will be returned
        // as buckets containing DataSets, instead of just DataSets.
        if (dataReadResult.getBuckets().size() > 0) {
            DebugLog.i(TAG, "Number of returned buckets of DataSets is: "
                    + dataReadResult.getBuckets().size());
            for (Bucket bucket : dataReadResult.getBuckets()) {
                DebugLog.i(TAG, "*Bucket: " + bucket.getActivity());
                List<DataSet> dataSets = bucket.getDataSets();
                for (DataSet dataSet : dataSets) {
                    dumpDataSet(dataSet);
                }
            }
        } else if (dataReadResult.getDataSets().size() > 0) {
            DebugLog.i(TAG, "Number of returned DataSets is: "
                    + dataReadResult.getDataSets().size());
            for (DataSet dataSet : dataReadResult.getDataSets()) {
                dumpDataSet(dataSet);
            }
        }
    }

    /**
     * Logs the data set's type, then for each point its type, start and end time, and every field
     * of its data type with its value.
     */
    private static void dumpDataSet(DataSet dataSet) {
        DebugLog.i(TAG, "Data returned for Data type: " + dataSet.getDataType().getName());
        // A fresh formatter per call means no DateFormat instance is shared between threads, since
        // this method is static.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();

        for (DataPoint dp : dataSet.getDataPoints()) {
            DebugLog.i(TAG, "Data point:");
            DebugLog.i(TAG, "\tType: " + dp.getDataType().getName());
            DebugLog.i(TAG, "\tStart: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
            DebugLog.i(TAG, "\tEnd: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
            // Iterates the fields declared by the point's own data type, so the output adapts to
            // any type without a per-type branch.
            for(Field field : dp.getDataType().getFields()) {
                DebugLog.i(TAG, "\tField: " + field.getName() +
                        " Value: " + dp.getValue(field));
            }
        }
    }

    /**
     * Writes a finished workout to Google Fit as one session identified by the workout id, sent as
     * several independent asynchronous inserts. The first carries the whole-workout summary data
     * sets; then heart rate, power, location and speed samples follow in chunks of at most 250
     * points, plus heart-rate and power summaries. Inserts are not chained, so they can complete
     * in any order, and a failed one is only logged while the rest go ahead.
     */
    public void createSessionInsertRequest(Workout workout) {
        // End time is the start plus elapsed seconds: a workout starting at 10:00:00 with 1,830
        // elapsed seconds ends at 10:30:30.
        Calendar cal = Calendar.getInstance();
        cal.setTime(workout.getStartTime());
        long startTime = cal.getTimeInMillis();
        cal.add(Calendar.SECOND, workout.getElapsedSeconds());
        long endTime = cal.getTimeInMillis();

        // Unknown workout types map to "other", so the session is still written with a generic
        // activity.
        String fitnessActivity = getGoogleFitFitnessActivityFromWorkoutType(workout.getWorkoutType());

        DebugLog.e("fitnessActivities", " " + fitnessActivity);

        // Using the workout id as the session identifier lets every later insert that reuses this
        // Session attach its data to the same Fit session.
        String sessionId = workout.getWorkoutId();
        // One Session object is shared by all the inserts below, so name, description, activity
        // and time range stay identical across them.
        Session session = new Session.Builder()
                .setName(workout.getWorkoutTypeDef().getTitle())
                .setDescription(workout.getDesc())
                .setIdentifier(sessionId)
                .setActivity(fitnessActivity)
                .setStartTime(startTime, TimeUnit.MILLISECONDS)
                .setEndTime(endTime, TimeUnit.MILLISECONDS)
                .build();

        // Build a session insert request
        SessionInsertRequest.Builder insertRequestBuilder = new SessionInsertRequest.Builder()
                // Set the session
                .setSession(session);

        {
            // Activity segment spanning the whole workout records which activity the session
            // covers; each source's stream name is built from the workout type title.
            DataSource segmentDataSource = new DataSource.Builder()
                    .setAppPackageName(ElvalioApplication.get())
                    .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
                    .setStreamName(workout.getWorkoutTypeDef().getTitle() + " -activity segments")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            // Then, create a data set for activity segments during the time period
            DataPoint segmentDataPoint = DataPoint.builder(segmentDataSource)
                    .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                    .setActivityField(Field.FIELD_ACTIVITY, fitnessActivity)
                    .build();

            // Each summary data set holds exactly one point covering the full workout interval.
            DataSet segmentDataSet = DataSet.builder(segmentDataSource)
                    .add(segmentDataPoint)
                    .build();

            insertRequestBuilder.addDataSet(segmentDataSet);
        }
        {
            DataSource moveMinutesDataSource = new DataSource.Builder()
                    .setAppPackageName(ElvalioApplication.get())
                    .setDataType(DataType.TYPE_MOVE_MINUTES)
                    .setStreamName(workout.getWorkoutTypeDef().getTitle() + " -move minutes")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            // Elapsed seconds are truncated to whole minutes, so 1,830 s is written as 30 and a
            // workout under a minute writes 0.
            DataPoint moveMinutesDataPoint = DataPoint.builder(moveMinutesDataSource)
                    .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                    .setField(Field.FIELD_DURATION, (int) TimeUnit.SECONDS.toMinutes(workout.getElapsedSeconds()))
                    .build();

            DataSet moveMinutesDataSet = DataSet.builder(moveMinutesDataSource)
                    .add(moveMinutesDataPoint)
                    .build();

            insertRequestBuilder.addDataSet(moveMinutesDataSet);
        }
        //distance
        if (workout.getTotalDistanceValueInMetric() > 0) {
            // The metric distance is treated as kilometres and converted to meters; this and the
            // following blocks run only for positive values, so missing metrics are omitted rather
            // than written as zero.
            DataSource speedDataSource = new DataSource.Builder()
                    .setAppPackageName(ElvalioApplication.get())
                    .setDataType(DataType.TYPE_DISTANCE_DELTA)
                    .setStreamName(workout.getWorkoutTypeDef().getTitle() + " - distance")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            // A single point spreads the whole distance across the workout interval.
            DataPoint dataPoint = DataPoint.builder(speedDataSource)
                    .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                    .setField(Field.FIELD_DISTANCE, UnitsUtil.kilometersToMeters(workout.getTotalDistanceValueInMetric()))
                    .build();

            DataSet speedDataSet = DataSet.builder(speedDataSource)
                    .add(dataPoint)
                    .build();

            insertRequestBuilder.addDataSet(speedDataSet);
        }

        //calories
        if (workout.getCaloriesValue() > 0){
            // Calories go in as one point over the whole workout, under the same session.
            DataSource caloriesDataSource = new DataSource.Builder()
                    .setAppPackageName(ElvalioApplication.get())
                    .setDataType(DataType.TYPE_CALORIES_EXPENDED)
                    .setStreamName(workout.getWorkoutTypeDef().getTitle() + " - calories")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            DataPoint dataPoint = DataPoint.builder(caloriesDataSource)
                    .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                    .setField(Field.FIELD_CALORIES, workout.getCaloriesValue())
                    .build();

            DataSet caloriesDataSet = DataSet.builder(caloriesDataSource)
                    .add(dataPoint)
                    .build();

            insertRequestBuilder.addDataSet(caloriesDataSet);
        }

        if (workout.getStepsValue() > 0) {
            // Steps are written as one delta point covering the full interval.
            DataSource stepsDataSource = new DataSource.Builder()
                    .setAppPackageName(ElvalioApplication.get())
                    .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                    .setStreamName(workout.getWorkoutTypeDef().getTitle() + " - step count")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            DataPoint dataPoint = DataPoint.builder(stepsDataSource)
                    .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                    .setField(Field.FIELD_STEPS, workout.getStepsValue())
                    .build();

            DataSet stepsDataSet = DataSet.builder(stepsDataSource)
                    .add(dataPoint)
                    .build();

            insertRequestBuilder.addDataSet(stepsDataSet);
        }

        //rpm
        if (workout.getAvgRPMValue() > 0) {
            // Average pedaling cadence is written as one point covering the full interval.
            DataSource rpmDataSource = new DataSource.Builder()
                    .setAppPackageName(ElvalioApplication.get())
                    .setDataType(DataType.TYPE_CYCLING_PEDALING_CADENCE)
                    .setStreamName(workout.getWorkoutTypeDef().getTitle() + " - RPM")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            DataPoint dataPoint = DataPoint.builder(rpmDataSource)
                    .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                    .setField(Field.FIELD_RPM, workout.getAvgRPMValue())
                    .build();

            DataSet caloriesDataSet = DataSet.builder(rpmDataSource)
                    .add(dataPoint)
                    .build();

            insertRequestBuilder.addDataSet(caloriesDataSet);
        }

        //spm
        if (workout.getStepsPerMinuteValue() > 0) {
            // Average steps per minute is written as one cadence point for the whole workout.
            DataSource spmDataSource = new DataSource.Builder()
                    .setAppPackageName(ElvalioApplication.get())
                    .setDataType(DataType.TYPE_STEP_COUNT_CADENCE)
                    .setStreamName(workout.getWorkoutTypeDef().getTitle() + " - Steps per Minutes")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            // The value is cast to float before being stored in the FIELD_RPM field.
            DataPoint dataPoint = DataPoint.builder(spmDataSource)
                    .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                    .setField(Field.FIELD_RPM, (float) workout.getStepsPerMinuteValue())
                    .build();

            DataSet stepsDataSet = DataSet.builder(spmDataSource)
                    .add(dataPoint)
                    .build();

            insertRequestBuilder.addDataSet(stepsDataSet);
        }

        //insert workout into google fit
        Fitness.getSessionsClient(
                ElvalioApplication.get(),
                GoogleSignIn.getAccountForExtension(ElvalioApplication.get(), getFitnessOptions())
        )
                .insertSession(insertRequestBuilder.build())
                .addOnSuccessListener(aVoid -> DebugLog.i(TAG,"Workout Session insert was successful!"))
                .addOnFailureListener(e -> DebugLog.e(TAG, "There was a problem inserting the session: " +
                    e.getMessage()));

        //heart rate
        if (workout.getAvgBPM() > 0) {
            // The heart-rate samples and summary are written only when the workout has a positive
            // average BPM.
            DataSource bpmDataSource = new DataSource.Builder()
                    .setAppPackageName(ElvalioApplication.get())
                    .setDataType(DataType.TYPE_HEART_RATE_BPM)
                    .setStreamName(workout.getWorkoutTypeDef().getTitle() + " - heart rate")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            // Collects one point per snapshot with positive elapsed time, in snapshot order.
            List<DataPoint> bpmDataPoints = new ArrayList<>();

            // Cursor for sample intervals starts at the workout start and advances by each
            // snapshot's share of elapsed time, so consecutive points abut.
            Calendar currentElapsedTime = Calendar.getInstance();
            currentElapsedTime.setTime(workout.getStartTime());

            for (int i = 0; i < workout.getSnapshotArray().size(); i++) {
                WSnapshot currentWSnapshot = workout.getSnapshotArray().get(i);

                // Snapshots at elapsed zero produce no point and leave the cursor where it was.
                if (currentWSnapshot.getElapsedSeconds() > 0) {

                    long startSnapShotTime_MS = currentElapsedTime.getTimeInMillis();
                    int currWSnapShotTime = workout.getSnapshotArray().get(i).getElapsedSeconds();

                    if (i > 0) {
                        // Interval length is the gap to the previous snapshot's elapsed time,
                        // while the first snapshot uses its own elapsed time. Elapsed values 5, 10
                        // and 15 give three 5 s intervals covering 0 to 5, 5 to 10 and 10 to 15
                        // seconds after the start.
                        int previousSnapShotTime = workout.getSnapshotArray().get(i).getElapsedSeconds() - workout.getSnapshotArray().get(i - 1).getElapsedSeconds();

                        currWSnapShotTime = previousSnapShotTime;
                    }

                    // Advancing the shared cursor makes this interval's end the next interval's
                    // start.
                    currentElapsedTime.add(Calendar.SECOND, currWSnapShotTime);

                    long endSnapShotTime_Ms = currentElapsedTime.getTimeInMillis();

                    // Each point carries the snapshot's current BPM over its interval.
                    DataPoint dataPoint = DataPoint.builder(bpmDataSource)
                            .setTimeInterval(startSnapShotTime_MS, endSnapShotTime_Ms, TimeUnit.MILLISECONDS)
                            .setField(Field.FIELD_BPM, currentWSnapshot.getCurrBPM())
                            .build();

                    bpmDataPoints.add(dataPoint);
                }
            }

            //Create and partition into sub-sessions of 250 data points.
            List<List<DataPoint>> dataPointListList = Lists.partition(bpmDataPoints, 250);
            // Lists.partition yields consecutive slices of at most 250 points; 600 points give
            // chunks of 250, 250 and 100, each sent as its own insert. An empty list produces no
            // chunk and no insert.
            for (List<DataPoint> dataPointList : dataPointListList) {

                DataSet bpmDataSet = DataSet.builder(bpmDataSource)
                        .addAll(dataPointList)
                        .build();

                SessionInsertRequest.Builder sessionInsertBuilder;

                sessionInsertBuilder = new SessionInsertRequest.Builder()
                        // Set the session
                        .setSession(session);

                // Each chunk gets its own request with the same Session, so all chunks land in one
                // Fit session.
                sessionInsertBuilder.addDataSet(bpmDataSet);

                // Each chunk insert is asynchronous and independent; a failure is only logged and
                // leaves a gap in the samples.
                Fitness.getSessionsClient(
                        ElvalioApplication.get(),
                        GoogleSignIn.getAccountForExtension(ElvalioApplication.get(), getFitnessOptions())
                )
                        .insertSession(sessionInsertBuilder.build())
                        .addOnSuccessListener(aVoid -> DebugLog.i(TAG,"Heart Rate Session insert was successful!"))
                        .addOnFailureListener(e -> DebugLog.e(TAG, "There was a problem inserting the session: " +
                            e.getMessage()));

            }
            // A separate insert carries the heart-rate summary for the whole workout.
            SessionInsertRequest.Builder bpmInsertRequestBuilder = new SessionInsertRequest.Builder()
                    // Set the session
                    .setSession(session);
            {
                DataSource dataSource = new DataSource.Builder()
                        .setAppPackageName(ElvalioApplication.get())
                        .setDataType(DataType.AGGREGATE_HEART_RATE_SUMMARY)
                        .setStreamName(workout.getWorkoutTypeDef().getTitle() + "-heart rate")
                        .setType(DataSource.TYPE_RAW)
                        .build();

                // The summary point stores average, maximum and minimum BPM over the full workout
                // interval.
                DataPoint dataPoint = DataPoint.builder(dataSource)
                        .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                        .setField(Field.FIELD_AVERAGE, workout.getAvgBPM())
                        .setField(Field.FIELD_MAX, workout.getMaxBPM())
                        .setField(Field.FIELD_MIN, workout.getMinBPM())
                        .build();

                DataSet dataSet = DataSet.builder(dataSource)
                        .add(dataPoint)
                        .build();

                bpmInsertRequestBuilder.addDataSet(dataSet);
            }
            // Sent after the sample chunks are queued, but as an independent task with no ordering
            // against them.
            Fitness.getSessionsClient(
                    ElvalioApplication.get(),
                    GoogleSignIn.getAccountForExtension(ElvalioApplication.get(), getFitnessOptions())
            )
                    .insertSession(bpmInsertRequestBuilder.build())
                    .addOnSuccessListener(aVoid -> DebugLog.i(TAG,"Heart Rate Session insert was successful!"))
                    .addOnFailureListener(e -> DebugLog.e(TAG,"There was a problem inserting the session: " +
                        e.getMessage()));
        }

        //watts
        if (workout.getAvgWattsValue() > 0) {
            {
                // The power summary uses the same single-point, whole-interval shape as the
                // heart-rate summary and is sent before the power samples are built.
                DataSource dataSource = new DataSource.Builder()
                        .setAppPackageName(ElvalioApplication.get())
                        .setDataType(DataType.AGGREGATE_POWER_SUMMARY)
                        .setStreamName(workout.getWorkoutTypeDef().getTitle() + "-power")
                        .setType(DataSource.TYPE_RAW)
                        .build();

                // Average, maximum and minimum watts go into one summary point.
                DataPoint dataPoint = DataPoint.builder(dataSource)
                        .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                        .setField(Field.FIELD_AVERAGE, workout.getAvgWattsValue())
                        .setField(Field.FIELD_MAX, workout.getMaxWattsValue())
                        .setField(Field.FIELD_MIN, workout.getMinWattsValue())
                        .build();

                DataSet dataSet = DataSet.builder(dataSource)
                        .add(dataPoint)
                        .build();

                Fitness.getSessionsClient(
                        ElvalioApplication.get(),
                        GoogleSignIn.getAccountForExtension(ElvalioApplication.get(), getFitnessOptions())
                )
                        .insertSession(new SessionInsertRequest.Builder()
                                .setSession(session)
                                .addDataSet(dataSet)
                                .build())
                        .addOnSuccessListener(aVoid -> DebugLog.i(TAG,"Watts Session insert was successful!"))
                        .addOnFailureListener(e -> DebugLog.e(TAG,"There was a problem inserting the session: " +
                            e.getMessage()));
            }
            // The power samples follow the same cursor and interval rules as the heart-rate
            // samples.
            DataSource wattsDataSource = new DataSource.Builder()
                    .setAppPackageName(ElvalioApplication.get())
                    .setDataType(DataType.TYPE_POWER_SAMPLE)
                    .setStreamName(workout.getWorkoutTypeDef().getTitle() + " -power")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            List<DataPoint> wattsDataPoints = new ArrayList<>();

            Calendar currentElapsedTime = Calendar.getInstance();
            currentElapsedTime.setTime(workout.getStartTime());

            // Loop identical to the heart-rate one, so power and heart-rate points for the same
            // snapshot share the same time interval.
            for (int i = 0; i < workout.getSnapshotArray().size(); i++) {
                WSnapshot currentWSnapshot = workout.getSnapshotArray().get(i);

                if (currentWSnapshot.getElapsedSeconds() > 0) {

                    long startSnapShotTime_MS = currentElapsedTime.getTimeInMillis();
                    int currWSnapShotTime = workout.getSnapshotArray().get(i).getElapsedSeconds();

                    if (i > 0) {
                        int previousSnapShotTime = workout.getSnapshotArray().get(i).getElapsedSeconds() - workout.getSnapshotArray().get(i - 1).getElapsedSeconds();

                        currWSnapShotTime = previousSnapShotTime;
                    }

                    currentElapsedTime.add(Calendar.SECOND, currWSnapShotTime);

                    long endSnapShotTime_Ms = currentElapsedTime.getTimeInMillis();

                    // Each point carries the snapshot's current watts.
                    DataPoint dataPoint = DataPoint.builder(wattsDataSource)
                            .setTimeInterval(startSnapShotTime_MS, endSnapShotTime_Ms, TimeUnit.MILLISECONDS)
                            .setField(Field.FIELD_WATTS, currentWSnapshot.getCurrWatts())
                            .build();

                    wattsDataPoints.add(dataPoint);
                }
            }

            //Create and partition into sub-sessions of 250 data points.
            List<List<DataPoint>> wattsDataPointListList = Lists.partition(wattsDataPoints, 250);
            // Chunked into at most 250 points per insert, as for heart rate.
            for (List<DataPoint> dataPointList : wattsDataPointListList) {

                DataSet wattsDataSet = DataSet.builder(wattsDataSource)
                        .addAll(dataPointList)
                        .build();

                SessionInsertRequest.Builder sessionInsertBuilder;

                sessionInsertBuilder = new SessionInsertRequest.Builder()
                        // Set the session
                        .setSession(session);

                sessionInsertBuilder.addDataSet(wattsDataSet);

                Fitness.getSessionsClient(
                        ElvalioApplication.get(),
                        GoogleSignIn.getAccountForExtension(ElvalioApplication.get(), getFitnessOptions())
                )
                        .insertSession(sessionInsertBuilder.build())
                        .addOnSuccessListener(aVoid -> DebugLog.i(TAG,"Watts Session insert was successful!"))
                        .addOnFailureListener(e -> DebugLog.e(TAG,"There was a problem inserting the session: " +
                            e.getMessage()));

            }

        }

        //gps data
        if (workout.hasGPSData()) {
            // GPS points are written only when the workout reports location data.
            DataSource locationDataSource = new DataSource.Builder()
                    .setAppPackageName(ElvalioApplication.get())
                    .setDataType(DataType.TYPE_LOCATION_SAMPLE)
                    .setStreamName(workout.getWorkoutTypeDef().getTitle() + " - GPS Data")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            ArrayList<WSnapshot> snapshots = workout.getSnapshotArray();
            List<DataPoint> pointArray = new ArrayList<>();

            Calendar currentElapsedTime = Calendar.getInstance();
            currentElapsedTime.setTime(workout.getStartTime());

            for (int i = 0; i < snapshots.size(); i++) {
                WSnapshot currentSnapShot = snapshots.get(i);

                if (currentSnapShot.getElapsedSeconds() > 0) {

                    // Interval start is captured before any validity check, so timing stays
                    // aligned with the other sample streams.
                    long startSnapShotTime_MS = currentElapsedTime.getTimeInMillis();

                    int currSnapShotTimeSeconds = workout.getSnapshotArray().get(i).getElapsedSeconds();

                    if (i > 0) {
                        int previousSnapShotTimeSeconds = workout.getSnapshotArray().get(i).getElapsedSeconds() - workout.getSnapshotArray().get(i - 1).getElapsedSeconds();

                        currSnapShotTimeSeconds = previousSnapShotTimeSeconds;
                    }

                    // The cursor advances even when the position turns out invalid below, so later
                    // points keep their correct times.
                    currentElapsedTime.add(Calendar.SECOND, currSnapShotTimeSeconds);

                    long endSnapShotTime_Ms = currentElapsedTime.getTimeInMillis();

                    // Invalid positions are skipped, so the location stream can have gaps but
                    // never shifted times.
                    if (isValidSnapshot(currentSnapShot)) {
                        float altitude = currentSnapShot.getAltitudeInUnits(false);
                        // Altitudes outside plus or minus 100,000 are written as 0 rather than
                        // dropping the point.
                        if (altitude < -100000.0f || altitude > 100000.0f) {
                            altitude = 0.0f;
                        }

                        // Latitude and longitude are narrowed to float, and every point gets a
                        // fixed accuracy of 50.
                        DataPoint locationDataPoint = DataPoint.builder(locationDataSource)
                                .setTimeInterval(startSnapShotTime_MS, endSnapShotTime_Ms, TimeUnit.MILLISECONDS)
                                .setField(Field.FIELD_LATITUDE, (float) currentSnapShot.getLatitude())
                                .setField(Field.FIELD_LONGITUDE, (float) currentSnapShot.getLongitude())
                                .setField(Field.FIELD_ALTITUDE, altitude)
                                .setField(Field.FIELD_ACCURACY, 50.0f)
                                .build();

                        pointArray.add(locationDataPoint);
                    }
                }

            }

            //Create and partition into sub-sessions of 250 data points.
            List<List<DataPoint>> dataPointListList = Lists.partition(pointArray, 250);
            // Chunked into at most 250 points per insert, each reusing the session.
            for (List<DataPoint> dataPointList : dataPointListList) {

                DataSet locationDataSet = DataSet.builder(locationDataSource)
                        .addAll(dataPointList)
                        .build();

                SessionInsertRequest.Builder sessionInsertBuilder;

                sessionInsertBuilder = new SessionInsertRequest.Builder()
                        // Set the session
                        .setSession(session);

                // Add the DataSet to the request
                sessionInsertBuilder.addDataSet(locationDataSet);

                Fitness.getSessionsClient(
                        ElvalioApplication.get(),
                        GoogleSignIn.getAccountForExtension(ElvalioApplication.get(), getFitnessOptions())
                )
                        .insertSession(sessionInsertBuilder.build())
                        .addOnSuccessListener(aVoid -> DebugLog.i(TAG,"Location Session insert was successful!"))
                        .addOnFailureListener(e -> DebugLog.e(TAG,"There was a problem inserting the session: " +
                            e.getMessage()));

            }
        }

        //speed
        if (workout.hasSpeedData()) {
            // Speed samples are written only when the workout reports speed data.
            DataSource speedDataSource = new DataSource.Builder()
                    .setAppPackageName(ElvalioApplication.get())
                    .setDataType(DataType.TYPE_SPEED)
                    .setStreamName(workout.getWorkoutTypeDef().getTitle() + " - Speed")
                    .setType(DataSource.TYPE_RAW)
                    .build();

            ArrayList<WSnapshot> snapshots = workout.getSnapshotArray();
            List<DataPoint> pointArray = new ArrayList<>();

            Calendar currentElapsedTime = Calendar.getInstance();
            currentElapsedTime.setTime(workout.getStartTime());

            for (int i = 0; i < snapshots.size(); i++) {
                WSnapshot currentSnapShot = snapshots.get(i);

                // Unlike location, every snapshot with positive elapsed time yields a point; there
                // is no coordinate check.
                if (currentSnapShot.getElapsedSeconds() > 0) {

                    long startSnapShotTime_MS = currentElapsedTime.getTimeInMillis();

                    int currSnapShotTimeSeconds = workout.getSnapshotArray().get(i).getElapsedSeconds();

                    if (i > 0) {
                        int previousSnapShotTimeSeconds = workout.getSnapshotArray().get(i).getElapsedSeconds() - workout.getSnapshotArray().get(i - 1).getElapsedSeconds();

                        currSnapShotTimeSeconds = previousSnapShotTimeSeconds;
                    }

                    currentElapsedTime.add(Calendar.SECOND, currSnapShotTimeSeconds);

                    long endSnapShotTime_Ms = currentElapsedTime.getTimeInMillis();

                    // Bike speed in km/h is converted to m/s, and negative results are clamped to
                    // 0 below.
                    float currentSpeed = UnitsUtil.kphToMeterPerSec(currentSnapShot.getBikeSpeed(false));

                    if (currentSpeed < 0.0f) {
                        currentSpeed = 0.0f;
                    }

                    DataPoint locationDataPoint = DataPoint.builder(speedDataSource)
                            .setTimeInterval(startSnapShotTime_MS, endSnapShotTime_Ms, TimeUnit.MILLISECONDS)
                            .setField(Field.FIELD_SPEED, currentSpeed)
                            .build();

                    pointArray.add(locationDataPoint);
                }
            }
            //Create and partition into sub-sessions of 250 data points.
            List<List<DataPoint>> dataPointListList = Lists.partition(pointArray, 250);
            // Chunked into at most 250 points per insert, each reusing the session.
            for (List<DataPoint> dataPointList : dataPointListList) {

                DataSet speedDataSet = DataSet.builder(speedDataSource)
                        .addAll(dataPointList)
                        .build();

                SessionInsertRequest.Builder sessionInsertBuilder;

                sessionInsertBuilder = new SessionInsertRequest.Builder()
                        // Set the session
                        .setSession(session);

                // Add the DataSet to the request
                sessionInsertBuilder.addDataSet(speedDataSet);

                Fitness.getSessionsClient(
                        ElvalioApplication.get(),
                        GoogleSignIn.getAccountForExtension(ElvalioApplication.get(), getFitnessOptions())
                )
                        .insertSession(sessionInsertBuilder.build())
                        .addOnSuccessListener(aVoid -> DebugLog.i(TAG,"Speed Session insert was successful!"))
                        .addOnFailureListener(e -> DebugLog.e(TAG,"There was a problem inserting the session: " +
                            e.getMessage()));
            }
        }

    }

    /**
     * Deletes everything recorded between the workout start and start plus elapsed seconds: all
     * data types and all sessions in that interval, not only those with this workout's id. The
     * request runs asynchronously and its result is only logged.
     */
    public void removeWorkoutFromGoogleFit(Workout workout) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(workout.getStartTime());
        long startTime = cal.getTimeInMillis();
        cal.add(Calendar.SECOND, workout.getElapsedSeconds());
        long endTime = cal.getTimeInMillis();

        // The interval is computed exactly as in createSessionInsertRequest, so it covers the same
        // span that was written.
        DataDeleteRequest request = new DataDeleteRequest.Builder()
                .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
                .deleteAllData()
                .deleteAllSessions()
                .build();

        // Uses the account for the fitness extension, as the insert path does, rather than the
        // last signed-in account.
        GoogleSignInAccount account = GoogleSignIn.getAccountForExtension(ElvalioApplication.get(), getFitnessOptions());

        Fitness.getHistoryClient(ElvalioApplication.get(), account)
                .deleteData(request)
                .addOnSuccessListener(aVoid -> DebugLog.i(TAG,"Data deleted successfully!"))
                .addOnFailureListener(e -> DebugLog.e(TAG,"There was an error with the deletion request" + e.getMessage()));
    }

    /**
     * Any one of four exact comparisons rejects the snapshot: latitude equal to -91.0, longitude
     * equal to -181.0, or either coordinate exactly zero, so a point lying on the equator or the
     * prime meridian is also rejected.
     */
    private boolean isValidSnapshot(WSnapshot snapshot) {
        return snapshot.getLatitude() != -91.0 && snapshot.getLongitude() != -181.0 && snapshot.getLatitude() != 0 && snapshot.getLongitude() != 0;
    }

    /**
     * Looks up derived step and distance sources and registers the same listener on each matching
     * source at a 3-second sampling rate. The success and failure callbacks are attached to every
     * registration, so they can fire once per source; failure also fires when the lookup itself
     * fails. If the lookup succeeds but finds no matching source, neither callback fires.
     */
    public void checkAndConnectAvailableGoogleFitSensorClient(OnDataPointListener listener, OnSuccessListener<Void> success, OnFailureListener failure){
        Fitness.getSensorsClient(ElvalioApplication.get(), GoogleSignIn.getAccountForExtension(ElvalioApplication.get(), getFitnessOptions()))
                .findDataSources(
                        new DataSourcesRequest.Builder()
                                .setDataTypes(DataType.TYPE_STEP_COUNT_DELTA, DataType.TYPE_DISTANCE_DELTA)
                                .setDataSourceTypes(DataSource.TYPE_DERIVED)
                                .build())
                .addOnSuccessListener(
                    dataSources -> {
                        // Logs the count and each source's stream identifier and type for
                        // debugging.
                        DebugLog.i(TAG, "Data source found! " + dataSources.size());
                        for (DataSource dataSource : dataSources) {
                            DebugLog.i(TAG, "Data source found: " + dataSource.getStreamIdentifier());
                            DebugLog.i(TAG, "Data Source type: " + dataSource.getDataType().getName());

                            // Sources of other types are ignored; only the two requested types
                            // lead to a registration.
                            if (dataSource.getDataType().equals(DataType.TYPE_STEP_COUNT_DELTA)){
                                DebugLog.i(TAG, "Data Source type: TYPE_STEP_COUNT_DELTA Found");
                                // A fresh sensors client per registration; the listener is shared,
                                // so one callback receives both step and distance points.
                                Fitness.getSensorsClient(ElvalioApplication.get(), GoogleSignIn.getAccountForExtension(ElvalioApplication.get(), getFitnessOptions()))
                                        .add(
                                            new SensorRequest.Builder()
                                                    .setDataSource(dataSource)
                                                    .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                                                    .setSamplingRate(3, TimeUnit.SECONDS)
                                                    .build(),
                                                    listener
                                        )
                                        .addOnSuccessListener(success)
                                        .addOnFailureListener(failure);
                            } else if (dataSource.getDataType().equals(DataType.TYPE_DISTANCE_DELTA)) {
                                DebugLog.i(TAG, "Data Source type: TYPE_DISTANCE_DELTA Found");
                                // Same registration shape as for steps, differing only in data
                                // type.
                                Fitness.getSensorsClient(ElvalioApplication.get(), GoogleSignIn.getAccountForExtension(ElvalioApplication.get(), getFitnessOptions()))
                                        .add(
                                            new SensorRequest.Builder()
                                                    .setDataSource(dataSource)
                                                    .setDataType(DataType.TYPE_DISTANCE_DELTA)
                                                    .setSamplingRate(3, TimeUnit.SECONDS)
                                                    .build(),
                                                    listener
                                        )
                                        .addOnSuccessListener(success)
                                        .addOnFailureListener(failure);
                            }
                        }
                    })
                .addOnFailureListener(failure);
    }

    /**
     * Unregisters the listener from every source it was added to in one call; the resulting task
     * is not observed.
     */
    public void removeGoogleFitSensorClient(OnDataPointListener listener){
        Fitness.getSensorsClient(ElvalioApplication.get(), GoogleSignIn.getAccountForExtension(ElvalioApplication.get(), getFitnessOptions())).remove(listener);
    }

    // Maps a workout type id to a Google Fit activity name.
    private String getGoogleFitFitnessActivityFromWorkoutType(int workoutType){
        // Unlisted ids fall through to "other"; some names are shared by several ids, such as the
        // three ids that map to "biking.spinning".
        switch (workoutType) {
            case -3:
            case -2:
            case 4:
                return "biking.spinning";
            case 2:
                return "biking";
            case 83:
                return "stair_climbing";
            case 128:
                return "running";
            case 68:
            case 256:
                return "walking";
            case 512:
                return "hiking";
            case 10:
                return "aerobics";
            case 11:
                return "badminton";
            case 13:
                return "baseball";
            case 14:
                return "basketball";
            case 15:
                return "skiing.cross_country";
            case 16:
                return "crossfit";
            case 17:
                return "curling";
            case 18:
                return "dancing";
            case 19:
                return "diving";
            case 20:
                return "skiing.downhill";
            case 21:
                return "elliptical";
            case 22:
                return "ergometer";
            case 23:
                return "football.american";
            case 25:
                return "golf";
            case 26:
                return "gymnastics";
            case 27:
                return "handball";
            case 28:
                return "horseback_riding";
            case 29:
                return "hockey";
            case 30:
                return "skating.inline";
            case 32:
                return "jump_rope";
            case 33:
                return "kayaking";
            case 34:
                return "skiing.kite";
            case 35:
                return "kitesurfing";
            case 36:
                return "martial_arts";
            case 38:
                return "biking.mountain";
            case 39:
                return "walking.nordic";
            case 40:
                return "p90x";
            case 41:
                return "standup_paddleboarding";
            case 42:
                return "paragliding";
            case 43:
                return "pilates";
            case 44:
                return "rock_climbing";
            case 45:
                return "rowing";
            case 46:
                return "rugby";
            case 47:
                return "sailing";
            case 48:
                return "skateboarding";
            case 49:
                return "skating";
            case 50:
                return "sledding";
            case 51:
                return "snowboarding";
            case 52:
                return "snowshoeing";
            case 53:
                return "football.soccer";
            case 54:
                return "squash";
            case 56:
                return "surfing";
            case 57:
                return "swimming";
            case 58:
                return "table_tennis";
            case 59:
                return "tennis";
            case 60:
                return "running.treadmill";
            case 61:
                return "walking.treadmill";
            case 62:
                return "volleyball";
            case 63:
                return "weightlifting";
            case 64:
                return "windsurfing";
            case 65:
                return "yoga";
            case 66:
                return "zumba";
            case 67:
                return "boxing";
            case 69:
                return "ice_skating";
            case 70:
                return "skiing";
            case 75:
                return "interval_training.high_intensity";
            case 76:
                return "strength_training";
            case 78:
                return "circuit_training";
            case 79:
                return "standup_paddleboarding";
            case 80:
                return "kettlebell_training";
            case 81:
                return "biking.mountain";
            default:
                return "other";
        }
    }

    /**
     * Returns a fixed comma-separated scope string that does not depend on getFitnessOptions or on
     * any account state.
     */
    public String getScope() {
        return "location_read_write,activity_read_write,body_read_write,nutrition_read_write";
    }
}
