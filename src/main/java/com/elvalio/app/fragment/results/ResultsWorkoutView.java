/*
 * Shows the stored workout history as a scrollable card list, with a draggable ticker of this
 * week's totals, a filter sheet, pull-to-refresh sync and long-press delete. Data flows from the
 * WorkoutHistory singleton's sorted list into originalData, then through filterData, which narrows
 * it by the sheet's search text, activity types, duration and distance buckets, into filteredData,
 * and then through setAdapter, which inserts or strips ad rows before the adapter reads
 * filteredData by position. Dismissing the filter sheet, clearing filters, a local delete and
 * refresh() each rerun filterData and then setAdapter, in that order. Remote deletes and finished
 * syncs instead ask the hosting activity, which must implement ResultsView.ResultsViewDelegate, to
 * invalidate the results view.
 */
package com.elvalio.app.fragment.results;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvalio.app.R;
import com.elvalio.app.activity.registration.UserReauthenticationActivity;
import com.elvalio.app.activity.workout.summary.WorkoutViewer;
import com.elvalio.app.adapter.workout.routine.MultipleSelectionFilterRecyclerAdapter;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.app.app.ElvalioWorkoutTypes;
import com.elvalio.app.model.activitybests.ActivityBestsList;
import com.elvalio.app.model.activitysummary.ActivitySummaryList;
import com.elvalio.app.view.ResultsView;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.app.view.draggableview.DraggableView;
import com.elvalio.app.widgets.MetricView;
import com.elvalio.app.widgets.TickerTextView;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncStatusObject;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.WorkoutHistory;
import com.elvalio.kit.workout.WorkoutPresenter;
import com.elvalio.kit.workout.WorkoutSummary;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as a WorkoutFragment page, but the live-workout callbacks of that interface are left
 * empty; only refresh, setListener and setOrientation do work here.
 */
public class ResultsWorkoutView extends Fragment implements WorkoutFragment, SwipeRefreshLayout.OnRefreshListener, ResultsFilterView.DismissListener {

  private static final String TAG = "ResultsWorkoutView";

  /**
   * Minimum gap between accepted pull-to-refresh requests; onRefresh compares it against whole
   * seconds elapsed since lastRefreshEpoch.
   */
  private static final int PULL_TO_REFRESH_GUARD_SECONDS = 30;

  private WorkoutHistory workoutHistory;
  private View view;
  private RecyclerView listView;
  private RecyclerView.LayoutManager layoutManager;
  private RecyclerView.Adapter adapter;
  /**
   * Rows the adapter renders, indexed by adapter position; after setAdapter it may hold synthetic
   * ad rows (type 1) that do not exist in originalData.
   */
  private ArrayList<WorkoutSummary> filteredData;
  /**
   * Unfiltered snapshot of WorkoutHistory.sortedWorkouts(); reloaded only by setupListViewData,
   * the local branch of deleteWorkout and refresh().
   */
  private List<WorkoutSummary> originalData;
  /**
   * Created on the first tap of the filter button; while null, filterData treats it as no filter
   * selected.
   */
  private ResultsFilterView resultsFilterView;
  private FloatingActionButton fabWorkoutFilter;
  private TextView tvClearFilters;
  private TextView tvFilterCount;
  private RelativeLayout noWorkoutsLayout;
  private ProgressDialog progDialog;
  private TextView tvResultsNoWorkouts;
  /**
   * Wall-clock milliseconds of the last accepted pull; it starts at 0, so the very first pull
   * always passes the guard.
   */
  private long lastRefreshEpoch;
  private SwipeRefreshLayout refreshLayout;
  private ArrayList<WorkoutSummary> tempFilteredData;
  private WorkoutView.WorkoutViewListener listener;
  private SyncManager syncManager;
  /**
   * Non-null while a sync is running; onRefresh starts a new SyncTask only when this is null, and
   * only syncCompleted resets it.
   */
  private SyncTask task = null;

  public ResultsWorkoutView() {

  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflated without attaching, because the fragment manager adds the returned view to container
    // itself.
    view = inflater.inflate(R.layout.results_workouts, container, false);

    refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.results_swipe_refresh_layout);
    // Color value 0 is fully transparent.
    refreshLayout.setBackgroundColor(0);
    refreshLayout.setOnRefreshListener(this);

    listView = (RecyclerView) view.findViewById(R.id.results_workout_list);
    ViewCompat.setNestedScrollingEnabled(listView, true);

    noWorkoutsLayout = (RelativeLayout) view.findViewById(R.id.results_no_workouts_image);
    tvResultsNoWorkouts = (TextView) view.findViewById(R.id.tv_results_no_workouts);

    // Must run before setupListViewData, because filterData writes to the clear-filter, count and
    // empty-message views that are looked up here and above.
    setUpFilterView();
    setupListViewData();

    // ticker message
    String tickerText = generateTickerText();

    TickerTextView historicalTickerTextView = (TickerTextView) view.findViewById(R.id.historical_tickertextview);
    // An empty string means no workout started in the last seven days, so the ticker is hidden
    // instead of scrolling.
    if (tickerText.isEmpty()) {
      historicalTickerTextView.setVisibility(View.GONE);
    }
    else {
      historicalTickerTextView.setVisibility(View.VISIBLE);
      historicalTickerTextView.setText(tickerText);
      historicalTickerTextView.setAllCaps(true);
      historicalTickerTextView.startScroll();
    }

    //noinspection unchecked
    new DraggableView.Builder<>(historicalTickerTextView)
            .setStickyMode(DraggableView.Mode.NON_STICKY)
            .setAnimated(true)
            .build();

    return view;
  }

  /**
   * Builds the weekly ticker line by summing the count, calories and distance of every history
   * workout that started less than seven days before now. Distance is treated as miles and is
   * converted to kilometres for metric profiles; it is left out when zero. Example: two workouts
   * of 300 and 250 calories covering 3.1 miles in total give "2 workouts", "550 calories" and
   * "3.10 miles", each part followed by five spaces. Returns an empty string when no workout
   * qualified.
   */
  private String generateTickerText() {
    // totals of the workouts started within the last week (in seconds)
    String tickerText = "";
    int workoutCount = 0;
    float calories = 0.0f;
    float distance = 0.0f;

    for (WorkoutSummary summary : WorkoutHistory.getInstance(getActivity()).getAllWorkouts()) {
      // Workouts with no start time are skipped; 7*24*60*60 equals 604800 seconds.
      if (summary.startTime != null
              && DateUtil.timeIntervalSinceDate(new Date(), summary.startTime) < 7 * 24 * 60 * 60) {
        workoutCount++;
        calories += summary.calories;
        distance += summary.distance;
      }
    }

    tickerText += getString(R.string.this_week_) + "     ";

    // The singular string is used only when the count is exactly one.
    tickerText += String.format(Locale.getDefault(), "%d %s     ", workoutCount,
            getString(workoutCount == 1 ? R.string.workout : R.string.workouts));

    // %.0f rounds calories to a whole number.
    tickerText += String.format(Locale.getDefault(), "%.0f %s     ", calories, getString(R.string.calories));

    boolean isStandard = Profile.getInstance(getActivity()).isUnitOfMeasureStandard();

    if (distance > 0) {
      if (isStandard) {
        tickerText += String.format(Locale.getDefault(), "%.2f %s     ", distance, getString(R.string.miles));
      } else {
        distance = UnitsUtil.milesToKilometers(distance);
        tickerText += String.format(Locale.getDefault(), "%.2f km     ", distance);
      }
    }

    // Drops everything built above when nothing qualified, which makes the caller hide the ticker.
    if (0 == workoutCount)
      tickerText = "";

    return tickerText;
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
   * Pull-to-refresh handler. It logs an analytics event, then starts a background sync only if at
   * least 30 seconds have passed since the last accepted pull and no SyncTask is running;
   * otherwise it stops the spinner at once. Example: a pull 12 seconds after the last one gives
   * howFar 12 and is dropped. An accepted pull leaves the spinner running until a SyncTask
   * callback stops it.
   */
  @Override
  public void onRefresh() {
    AppAnalyticsManager.getInstance().trackEvent("ButtonClick","resultsPullToRefreshSync","", 0);

    // ignore pull-to-refresh requests that come too soon after the last one
    long howFar = (System.currentTimeMillis() - lastRefreshEpoch) / 1000;
    if (howFar >= PULL_TO_REFRESH_GUARD_SECONDS) {
      // The timestamp is updated before the task check, so a pull refused because a sync is
      // running still restarts the 30-second window.
      lastRefreshEpoch = System.currentTimeMillis();
      if (null == task) {
        // A new SyncManager is built for each accepted sync; SyncTask reads this field from its
        // background thread.
        syncManager = new SyncManager(getActivity());
        syncManager.configure(5);
        task = (SyncTask) new SyncTask().execute();
      }
      else {
        refreshLayout.setRefreshing(false);
      }
    }
    else {
      refreshLayout.setRefreshing(false);
    }
  }

  /**
   * Stop any ongoing scrolling activity
   */
  public void stopScroll() {
    listView.stopScroll();
  }

  /**
   * Loads the sorted history, filters it, and either binds the adapter or shows the empty-state
   * layout. When nothing passes the filter, no adapter is created here; setAdapter creates one on
   * its first later call. The layout manager is replaced on every call.
   */
  public void setupListViewData() {

    workoutHistory = WorkoutHistory.getInstance(getActivity());

    originalData = workoutHistory.sortedWorkouts();
    filterData();

    if (filteredData.isEmpty()) {
      DebugLog.i(TAG, "No activity history data");
      noWorkoutsLayout.setVisibility(View.VISIBLE);
      listView.setVisibility(View.GONE);
    } else {
      setAdapter();
    }

    // Tells RecyclerView that changes to its content do not change the list's own size, which lets
    // it skip some layout passes.
    listView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(getActivity());
    listView.setLayoutManager(layoutManager);

  }

  /**
   * Prepares filteredData for display, then binds or notifies the adapter. With ads enabled it
   * rebuilds the list and puts a type-1 ad row before the 1st, 6th, 11th and later real workouts.
   * Example: 7 workouts become ad, w1 to w5, ad, w6, w7, which is 9 rows. With ads disabled,
   * type-1 rows are taken out of the list in place. Finally it shows the list or the empty layout,
   * depending on whether any rows remain.
   */
  void setAdapter() {
    // Ad in the list
    if (ElvalioAppBuild.shouldShowAd(getContext())) {
      tempFilteredData = filteredData;
      ArrayList<WorkoutSummary> tempFilteredDataAd = new ArrayList<>();
      int workoutCount = 0;
      for (int i = 0; i < filteredData.size(); i++) {
        // Ad rows already present are skipped and workoutCount counts only real workouts, so
        // repeated calls (refresh, orientation change) do not stack ads.
        if (filteredData.get(i).type == 1) continue;
        if (workoutCount++ % 5 == 0) {
          WorkoutSummary workoutSummary1 = new WorkoutSummary();
          workoutSummary1.type = 1;// Google Ad type
          tempFilteredDataAd.add(workoutSummary1);
        }
        tempFilteredDataAd.add(filteredData.get(i));
      }
      // Only the field is reassigned; the adapter reads the field on every call, so it sees the
      // new list.
      filteredData = tempFilteredDataAd;
    } else {
      for (int i = 0; i < filteredData.size(); i++) {
        WorkoutSummary ws = filteredData.get(i);
        int workoutType = ws.type;
        if (workoutType == 1) {
          filteredData.remove(filteredData.get(i));
        }
      }
    }

    // The adapter is created once and reused; later calls only notify it, since it always reads
    // the current filteredData.
    if (null == adapter) {
      adapter = new WorkoutAdapter();
      listView.setAdapter(adapter);
    } else {
      adapter.notifyDataSetChanged();
    }
    if (filteredData.size() > 0) {
      noWorkoutsLayout.setVisibility(View.GONE);
      listView.setVisibility(View.VISIBLE);
    } else {
      noWorkoutsLayout.setVisibility(View.VISIBLE);
      listView.setVisibility(View.GONE);
    }
  }

  /**
   * position is an adapter position into filteredData; ad rows get no click listener, so only
   * workout rows reach this method.
   */
  private void onItemClick(int position) {
    WorkoutViewer.launch(getActivity(), filteredData.get(position).workoutId, false, false);
  }

  /**
   * Long-press handler. It asks for confirmation and passes the same adapter position to
   * deleteWorkout only when OK is pressed; Cancel just closes the dialog.
   */
  public void onItemDelete(final int position) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.delete_this_activity);
    builder.setMessage(R.string.caution_there_will_be_no_backup)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                deleteWorkout(position);
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
              }
            });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  public void onItemShare(int position) {
  }

  /**
   * Looks the row's id up in history. A workout recorded since the last sync is removed locally
   * and the list is rebuilt at once. A synced workout goes through a server delete whose callback
   * updates history. An id not found in history shows an error toast and changes nothing.
   */
  public void deleteWorkout(final int position) {

    final String workoutId = filteredData.get(position).workoutId;
    WorkoutSummary workout = workoutHistory.getWorkoutById(workoutId);

    if (null == workout) {
      Toast.makeText(getActivity(), R.string.error_deleting_please_try_again, Toast.LENGTH_LONG).show();
      return;
    }

    if (workout.isNewWorkoutSinceLastSync()) {
      WorkoutHistory.getInstance(getContext()).removeLocalWorkout(workout.workoutId);
      originalData = workoutHistory.sortedWorkouts();
      filterData();
      setAdapter();
    }
    else {
      deleteWorkoutAPICall(workout.workoutId);
    }
  }

  /**
   * Shows a progress indicator, then sends an upload request whose workout entry carries action D
   * and this id, as raw JSON with an octet-stream type. The call is enqueued, so it runs
   * asynchronously. On success the cloud copy is removed from history, the cached bests and
   * summary lists are cleared unless the id starts with TID, and the host activity is asked to
   * invalidate the results. An HTTP error or a network failure only shows a toast.
   */
  private void deleteWorkoutAPICall(final String workoutId) {

    AlertUtil.showProgress(getContext(), getString(R.string.task), getString(R.string.deleting_activity));
    String deviceId = ElvalioAccount.getInstance(getContext()).getDeviceId();
    String postBody =
            "{" +
                    "\"deviceId\":" + "\"" + deviceId + "\"" +
                    ",\"workout\":{" +
                    "\"action\":" + "\"" + "D" + "\"" +
                    ",\"id\":\"" + workoutId + "\"" +
                    ",\"summary\":{" +
                    "\"className\":\"ActiveWorkout\"" +
                    "}}" +
                    "}";
    RequestBody body = RequestBody.create(
            postBody,
            MediaType.parse("application/octet-stream"));

    Call<WeblockerResponse<JsonObject>> call = Weblocker.api().uploadWorkouts(body);
    Callback<WeblockerResponse<JsonObject>> callback = new Callback<WeblockerResponse<JsonObject>>() {
      @Override
      public void onResponse(Call<WeblockerResponse<JsonObject>> call,
                             Response<WeblockerResponse<JsonObject>> response) {
        // The progress indicator is dismissed, if it is still showing, before either outcome is
        // handled.
        if (AlertUtil.isShowing()) AlertUtil.dismissProgress();
        if (response.isSuccessful()) {
          DebugLog.d(TAG, "deleteWorkoutAPICall onSuccess: " + response);

          WorkoutHistory.getInstance(getContext()).removeCloudWorkout(workoutId, true);

          // Delete best
          if (!workoutId.startsWith("TID")) {
            ActivityBestsList.getInstance(ResultsWorkoutView.this.getContext()).clear();
            ActivitySummaryList.getInstance(ResultsWorkoutView.this.getContext()).clear();
          }

          // Skipped when the fragment is detached or the activity is finishing; the cast requires
          // the host activity to implement ResultsViewDelegate.
          if (getActivity() != null && !getActivity().isFinishing()) {
            ((ResultsView.ResultsViewDelegate) getActivity()).resultsViewInvalidated();
          }

        } else {
          DebugLog.e(TAG, "deleteWorkoutAPICall response: null ");
          Toast.makeText(getActivity(), R.string.error_deleting_please_try_again, Toast.LENGTH_LONG).show();
        }
      }

      @Override
      public void onFailure(Call<WeblockerResponse<JsonObject>> call, Throwable t) {
        DebugLog.e(TAG, "deleteWorkoutAPICall onFailure: " + call);
        if (AlertUtil.isShowing()) AlertUtil.dismissProgress();
        Toast.makeText(getActivity(), R.string.error_deleting_please_try_again, Toast.LENGTH_LONG).show();
      }
    };

    call.enqueue(callback);
  }

  /**
   * Wires the filter button and the clear-filters link. On the first tap the filter sheet is
   * created and given the type of every workout in originalData, one entry per workout so
   * duplicates are included; later taps reuse that same sheet.
   */
  private void setUpFilterView() {
    fabWorkoutFilter = (FloatingActionButton) view.findViewById(R.id.tv_workout_filter);
    tvClearFilters = (TextView) view.findViewById(R.id.tv_results_filter_clear);
    tvFilterCount = (TextView) view.findViewById(R.id.tv_results_filter_count);

    fabWorkoutFilter.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // With no workouts at all, the sheet is never created and only a toast is shown.
        if (null == originalData || originalData.isEmpty()) {
          Toast.makeText(getActivity(),
                  getString(R.string.no_workout_found),
                  Toast.LENGTH_SHORT).show();
          return;
        }
        List<Integer> activityTypes = null;
        if (null == resultsFilterView) {
          activityTypes = new ArrayList<>();
          for (WorkoutSummary summary : originalData) {
            activityTypes.add(summary.getWorkoutTypeDef().getWorkoutType());
          }
          resultsFilterView = ResultsFilterView.newInstance();
          resultsFilterView.addOnDismissListener(ResultsWorkoutView.this);
          resultsFilterView.addActivityTypes(activityTypes);
        }
        // Keeps the same dialog fragment from being shown twice when the button is tapped while
        // the sheet is already open.
        if (!resultsFilterView.isVisible()) {
          resultsFilterView.show(getChildFragmentManager(), "ResultsWorkoutView");
        }

      }
    });

    tvClearFilters.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Does nothing before the sheet exists, since no filter can be set yet.
        if (resultsFilterView != null) {
          resultsFilterView.clearFilter();
          filterData();
          setAdapter();
        }
      }
    });
  }

  /**
   * Called when the filter sheet closes; reapplies whatever selections it now holds.
   */
  @Override
  public void onFilterDismiss() {
    filterData();
    setAdapter();
  }

  /**
   * Rebuilds filteredData from originalData. With no sheet or no selection, it copies every
   * workout, hides the clear link and the count, and sets the empty text to the nothing-recorded
   * message. Otherwise it keeps only workouts that pass all four predicates (search text, activity
   * type, duration bucket, distance bucket), shows the match count, and switches the empty text to
   * the no-match message when none pass. Within one category a workout passes if it matches any
   * selected item, and an empty category passes every workout.
   */
  private void filterData() {
    if (resultsFilterView == null || !resultsFilterView.checkAnyFilterSelected()) {
      filteredData = new ArrayList<>(originalData);
      tvClearFilters.setVisibility(View.GONE);
      tvFilterCount.setVisibility(View.GONE);
      tvResultsNoWorkouts.setText(getString(R.string.no_workouts_recorded_yet_etc));
      return;
    }

    tvClearFilters.setVisibility(View.VISIBLE);
    tvFilterCount.setVisibility(View.VISIBLE);

    final String searchQuery = resultsFilterView.getSearchQueryString();
    final List<MultipleSelectionFilterRecyclerAdapter.SelectedItems> activityTypes =
            resultsFilterView.getSelectedActivityTypes();
    final List<MultipleSelectionFilterRecyclerAdapter.SelectedItems> durationsList =
            resultsFilterView.getSelectedDurations();
    final List<MultipleSelectionFilterRecyclerAdapter.SelectedItems> distanceList =
            resultsFilterView.getSelectedDistance();

    ArrayList<WorkoutSummary> results;
    filteredData.clear();
    filteredData = new ArrayList<>(originalData);

    // An empty query passes everything. Otherwise the match is a case-insensitive substring of the
    // notes title, or of the type's display title when there is no notes title, or an exact tag
    // equal to the lowercased query. Example: query "Run" matches the title "Morning run" and the
    // tag "run", but not the tag "running".
    Predicate<WorkoutSummary> queryPredicate = new Predicate<WorkoutSummary>() {
      @Override
      public boolean apply(WorkoutSummary ws) {
        if (ws != null) {
          int workoutType = ws.getWorkoutType();
          ArrayList<String> tags = ws.getAryTags();
          WorkoutTypeDef workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutType);
          return searchQuery.isEmpty() ||
                  (StringUtil.isStringEmpty(ws.notesTitle) ?
                          workoutTypeDef.getDisplayTitle() :
                          ws.notesTitle)
                          .toLowerCase()
                          .contains(searchQuery.toLowerCase()) ||
                  (tags != null && tags.contains(searchQuery.toLowerCase()));
        }
        return false;
      }
    };

    // Each selected item's label is mapped back to a workout type through its title, and the
    // workout passes if its type equals any of them.
    Predicate<WorkoutSummary> activityPredicate = new Predicate<WorkoutSummary>() {
      @Override
      public boolean apply(WorkoutSummary ws) {
        if (ws != null) {
          if (activityTypes != null && activityTypes.size() > 0) {
            int workoutType = ws.getWorkoutType();

            for (MultipleSelectionFilterRecyclerAdapter.SelectedItems items : activityTypes) {
              String activityTypeString = items.getItemString();
              WorkoutTypeDef workoutTypeDef =
                      WorkoutTypeDefManager.getWorkoutTypeDefinitionForWorkoutTypeTitle(activityTypeString);
              int wktp = workoutTypeDef.getWorkoutType();
              if (workoutType == wktp)
                return true;
            }
            return false;
          }
          return true;
        }
        return false;
      }
    };

    Predicate<WorkoutSummary> durationPredicate = new Predicate<WorkoutSummary>() {
      @Override
      public boolean apply(WorkoutSummary ws) {
        if (ws != null) {
          if (durationsList != null && durationsList.size() > 0) {

            // Elapsed seconds are truncated to whole minutes, so 899 seconds (14:59) counts as 14
            // minutes.
            int activityDuration = ws.elapsedSeconds / 60;
            List<String> durationItemsList = Arrays.asList(ResultsFilterView.DURATION_ITEMS);

            for (MultipleSelectionFilterRecyclerAdapter.SelectedItems items : durationsList) {
              String durationString = items.getItemString();
              // The selected label's index in DURATION_ITEMS also picks its inclusive minute range
              // in DURATION_VALUE, so the two arrays must stay in the same order. If that range
              // were {30, 60}, workouts of 30 and 60 minutes would pass and one of 61 minutes
              // would fail.
              int filterDuration = durationItemsList.indexOf(durationString);
              int rangeStart = ResultsFilterView.DURATION_VALUE[filterDuration][0];
              int rangeEnd = ResultsFilterView.DURATION_VALUE[filterDuration][1];

              if (activityDuration >= rangeStart && activityDuration <= rangeEnd) {
                return true;
              }
            }
            return false;
          }
          return true;
        }
        return false;
      }
    };

    Predicate<WorkoutSummary> distancePredicate = new Predicate<WorkoutSummary>() {
      @Override
      public boolean apply(WorkoutSummary ws) {
        if (ws != null) {
          if (distanceList != null && distanceList.size() > 0) {
            // The stored distance is treated as miles and converted to kilometres for metric
            // profiles. The label list is also chosen by unit, while DISTANCE_VALUES is shared by
            // both lists.
            float distance = ws.distance;
            if (!Profile.getInstance(getContext()).isUnitOfMeasureStandard())
              distance = UnitsUtil.milesToKilometers(distance);
            List<String> distanceItemsList;
            if (Profile.getInstance().isUnitOfMeasureStandard()) {
              distanceItemsList = Arrays.asList(ResultsFilterView.DISTANCE_ITEMS_STANDARD);
            }
            else {
              distanceItemsList = Arrays.asList(ResultsFilterView.DISTANCE_ITEMS_METRIC);
            }
            for (MultipleSelectionFilterRecyclerAdapter.SelectedItems item : distanceList) {
              String distanceString = item.getItemString();
              int filterDistance = distanceItemsList.indexOf(distanceString);
              // The label's index in the unit-specific list selects an inclusive range in
              // DISTANCE_VALUES. The float distance is compared with int bounds, so 5.0 passes a
              // range ending at 5, but 5.01 does not.
              int rangeStart = ResultsFilterView.DISTANCE_VALUES[filterDistance][0];
              int rangeEnd = ResultsFilterView.DISTANCE_VALUES[filterDistance][1];
              if (distance >= rangeStart && distance <= rangeEnd) {
                return true;
              }
            }
            return false;
          }
          return true;
        }
        return false;
      }
    };

    // Each stage filters the previous stage's output into a new list, so the result is the
    // intersection of all four predicates, kept in originalData's order.
    results = Lists.newArrayList(Iterables.filter(filteredData, queryPredicate));
    results = Lists.newArrayList(Iterables.filter(results, activityPredicate));
    results = Lists.newArrayList(Iterables.filter(results, durationPredicate));
    results = Lists.newArrayList(Iterables.filter(results, distancePredicate));
    filteredData = results;
    // The count excludes ad rows, because setAdapter adds those after this method returns.
    tvFilterCount.setText(getString(R.string._found, results.size()));
    if (filteredData.isEmpty()) {
      DebugLog.i(TAG, "No Filter data");
      tvResultsNoWorkouts.setText(getString(R.string.no_workouts_found_matching_filters));
    }
  }

  /**
   * Sizes the placeholder to large-banner dimensions for this screen's density and picks an ad
   * unit id: the test id in debug builds, otherwise one id for rows at positions 0 to 2 and
   * another for later rows. A banner is added only if the ad container is still empty, so a
   * recycled ad row keeps the banner it first received.
   */
  private void setupAds(final LinearLayout placeHolderAd, final LinearLayout googleAdView, final int position) {
    //Create dynamic params for ad placeholder
    ViewGroup.LayoutParams layoutParams = placeHolderAd.getLayoutParams();
    layoutParams.height = AdSize.LARGE_BANNER.getHeightInPixels(getContext());
    layoutParams.width = AdSize.LARGE_BANNER.getWidthInPixels(getContext());
    placeHolderAd.setLayoutParams(layoutParams);

    AdView adView = new AdView(getContext());
    String adID;
    if (position < 3)
      adID = ElvalioAppBuild.isDebugBuild() ? getString(R.string.admob_test_unit_id) : getString(R.string.admob_unit_id_activity_listing_view);
    else
      adID = ElvalioAppBuild.isDebugBuild() ? getString(R.string.admob_test_unit_id) : getString(R.string.admob_unit_id_activity_listing_feed_view);

    adView = ElvalioAppBuild.getBannerGoogleAdView(getContext(), adID);

    if (0 == googleAdView.getChildCount())
      googleAdView.addView(adView);
  }

  /**
   * Stacks the workout-type image under the assessment icon; LayerDrawable draws its layers in
   * array order, so the first one is at the bottom.
   */
  private static Drawable getWorkoutTypeAssessmentDrawable(Context context, WorkoutTypeDef workoutTypeDef) {
    Drawable[] layers = new Drawable[]{
            // Your Workout Image Layer
            context.getResources().getDrawable(ElvalioWorkoutTypes.getImageResourceByWorkoutType(context, workoutTypeDef)),
            // Your Assessment Icon Layer
            context.getResources().getDrawable(R.drawable.assessment_icon_med)};

    return new LayerDrawable(layers);
  }

  /**
   * Reloads only when the sorted history differs from the held snapshot, the history reports a
   * change, or exactly one workout is held. Each reload refilters and rebinds the list.
   */
  @Override
  public void refresh() {
    DebugLog.i(TAG, "refresh()");
    if (!originalData.equals(workoutHistory.sortedWorkouts())
            || workoutHistory.isChanged() ||
            this.originalData.size() == 1) {
      // The change flag is cleared before reloading, so a later refresh with unchanged data skips
      // the rebuild.
      workoutHistory.setChanged(false);
      originalData = workoutHistory.sortedWorkouts();
      filterData();
      setAdapter();
    }
  }

  @Override
  public void setListener(WorkoutView.WorkoutViewListener listener) {
    this.listener = listener;
  }

  /**
   * Reruns setAdapter on the existing filteredData; ad rows already there are skipped and inserted
   * again, so their number stays the same.
   */
  @Override
  public void setOrientation(int orientation) {
    setAdapter();
  }

  // irrelevant methods
  @Override
  public void setDataModel(WorkoutPresenter dataModel) {
  }

  @Override
  public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean isSnapshotFinished, boolean paintGlance) {
  }

  @Override
  public void onPaused(boolean isPaused) {
  }

  @Override
  public void setSeriesType(int seriesType) {
  }

  @Override
  public void setDaylightMode(boolean enable) {
  }

  @Override
  public void onSelected(boolean selected, boolean isRestore) {
    // ignored
  }

  /**
   * Renders filteredData by reading the fragment's field on every call rather than keeping its own
   * copy, so the reassignments in setAdapter take effect after notifyDataSetChanged. View type 0
   * is a workout card and type 1 is an ad row.
   */
  private class WorkoutAdapter extends RecyclerView.Adapter<ViewHolder> {

    private static final String CHART_THUMBNAIL_URL = "";
    private static final String MAP_THUMBNAIL_URL = "";
    private static final String WORKOUT_THUMBNAIL_URL_BY_KEY = "https://app.example/api/ping/seo/thumbnail?key=%s";
    /**
     * Format arguments are the workout id and then the device id; onBindViewHolder uses it to
     * fetch each card's thumbnail.
     */
    private static final String WORKOUT_THUMBNAIL_URL = "https://app.example/api/ping/seo/thumbnail?id=%s&deviceId=%s";

    /**
     * A single listener is shared by all rows, and the position is resolved at click time rather
     * than at bind time, so it stays correct after rows move.
     */
    private final View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        int position = listView.getChildAdapterPosition(view);
        // NO_POSITION is returned while a view is being removed or before a pending layout
        // settles; such taps are ignored.
        if (position == RecyclerView.NO_POSITION) return;
        onItemClick(position);
      }
    };

    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        int position = listView.getChildAdapterPosition(view);
        // Returns true in every case so the long press is consumed and no click follows it.
        if (position == RecyclerView.NO_POSITION) return true;
        onItemDelete(position);
        return true;
      }
    };

    /**
     * Picasso.get() returns the shared global instance.
     */
    private Picasso picasso = Picasso.get();

    public WorkoutAdapter() {
    }

    //Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Ad rows are inflated against the parent so their layout params apply, and they get no
      // click listeners.
      if (viewType == 1) {// Google Ads Type
        // Inflate the layout for Google Ads
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.google_ads_item, parent, false);
        return new ViewHolder(v);
      } else {
        // Workout rows are inflated with a null parent, so the layout params of the XML root are
        // not applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.workout_results_item, null);
        v.setOnClickListener(onClickListener);
        v.setOnLongClickListener(onLongClickListener);
        return new ViewHolder(v);
      }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

      Toolbar mToolbar = holder.getToolbar();
      ImageView wIcon = holder.getActivityTypeIcon();
      ImageView wImageView = holder.getImage();
      TextView tvTitle = holder.getTitle();
      TextView tvDate = holder.getDate();
      ImageView btnShare = holder.getPendingImage();
      MetricView metricLeft = holder.getMetricLeft();
      MetricView metricCenter = holder.getMetricCenter();
      MetricView metricRight = holder.getMetricRight();
      LinearLayout googleAdView = holder.getGoogleAdView();
      LinearLayout placeHolderAd = holder.getGoogleAdPlaceHolderView();

      WorkoutSummary ws = filteredData.get(position);

      if (ws.type == 1) {

        setupAds(placeHolderAd, googleAdView, position);
      }
      else {

        int workoutType = ws.getWorkoutType();
        // A type of -1 is logged and replaced with 1024 before the definition lookup.
        if (-1 == workoutType) {
          DebugLog.e(TAG, "workout type is -1!");
          workoutType = 1024;
        }
        WorkoutTypeDef workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutType);

        if (StringUtil.isStringEmpty(ws.notesTitle))
          tvTitle.setText(workoutTypeDef.getDisplayTitle());
        else
          tvTitle.setText(ws.notesTitle);

        // Uses the short date style of the default locale.
        tvDate.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(ws.startTime));

        // Completed assessments get the layered icon; all other workouts get the plain type image.
        if (ws.isCompletedAssessment()) {
          wIcon.setImageDrawable(getWorkoutTypeAssessmentDrawable(getActivity(), workoutTypeDef));
        }
        else {
          wIcon.setImageResource(
                  ElvalioWorkoutTypes.getImageResourceByWorkoutType(getActivity(), workoutTypeDef));
        }
        wIcon.setVisibility(View.VISIBLE);

        // The thumbnail is requested by workout id and device id; if loading fails, the type image
        // is shown instead.
        picasso.load(String.format(WORKOUT_THUMBNAIL_URL, ws.workoutId, ElvalioAccount.getInstance(getActivity()).getDeviceId()))
                .error(ElvalioWorkoutTypes.getImageResourceByWorkoutType(getActivity(), workoutTypeDef))
                .into(wImageView);

        //Left Metric
        metricLeft.setWorkoutSummary(ws);
        metricLeft.setMetricId(MetricView.MetricId.METRIC_ID_DURATION);
        metricLeft.refresh();
        //Center Metric
        metricCenter.setWorkoutSummary(ws);
        metricCenter.setMetricId(MetricView.MetricId.METRIC_ID_CALORIES);
        metricCenter.refresh();
        //Right Metric
        metricRight.setWorkoutSummary(ws);
        // Indoor-only types show calories per minute on the right; all others show distance.
        if (workoutTypeDef.isWorkoutTypeDefinitionIndoorsOnly())
          metricRight.setMetricId(MetricView.MetricId.METRIC_ID_CALORIES_PER_MINUTE);
        else
          metricRight.setMetricId(MetricView.MetricId.METRIC_ID_DISTANCE);
        metricRight.refresh();

        // The marker appears for workouts not yet synced. For other workouts setImageResource(0)
        // clears the image and leaves visibility unchanged.
        if (ws.isNewWorkoutSinceLastSync()) {
          DebugLog.i(TAG, "Workout with title \"" + ws.notesTitle + "\" is locally stored");
          btnShare.setImageResource(R.drawable.yellow_heart);
          btnShare.setVisibility(View.VISIBLE);
        }
        else {
          btnShare.setImageResource(0);
        }
      }
    }

    //Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
      // Includes ad rows.
      return filteredData.size();
    }

    /**
     * Any type other than 0 or 1 yields -1, which onCreateViewHolder treats as a workout row,
     * since it checks only for 1.
     */
    @Override
    public int getItemViewType(int position) {
      //0 - Workout
      //1 - Ad
      switch (filteredData.get(position).type) {
        case 0:
          return 0;
        case 1:
          return 1;
        default:
          return -1;
      }
    }

  }

  /**
   * Each getter looks its view up on first use and then caches it; caching is sound because
   * RecyclerView reuses a holder only for rows of the same view type.
   */
  private static class ViewHolder extends RecyclerView.ViewHolder {

    private Toolbar toolbar;
    private ImageView activityTypeIcon = null;
    private TextView title = null;
    private TextView date = null;
    private ImageView pendingImage = null;
    private ImageView image = null;
    private MetricView metricLeft = null;
    private MetricView metricCenter = null;
    private MetricView metricRight = null;
    private LinearLayout googleAdView = null;
    private LinearLayout placeHolderAd = null;

    public ViewHolder(View itemView) {
      super(itemView);
    }

    Toolbar getToolbar() {
      if (null == toolbar)
        toolbar = (Toolbar) itemView.findViewById(R.id.card_toolbar);
      return toolbar;
    }

    ImageView getActivityTypeIcon() {
      if (null == activityTypeIcon)
        activityTypeIcon = (ImageView) itemView.findViewById(R.id.workout_item_toolbar_icon);
      return activityTypeIcon;
    }

    TextView getTitle() {
      if (null == title)
        title = (TextView) itemView.findViewById(R.id.workout_item_toolbar_title);
      return title;
    }

    TextView getDate() {
      if (null == date)
        date = (TextView) itemView.findViewById(R.id.workout_item_toolbar_date);
      return date;
    }

    ImageView getPendingImage() {
      if (null == pendingImage)
        pendingImage = (ImageView) itemView.findViewById(R.id.workout_item_toolbar_pending_icon);
      return pendingImage;
    }

    ImageView getImage() {
      if (null == image)
        image = (ImageView) itemView.findViewById(R.id.workout_item_image);
      return image;
    }

    MetricView getMetricLeft() {
      if (null == metricLeft)
        metricLeft = (MetricView) itemView.findViewById(R.id.workout_results_item_left_metric);
      return metricLeft;
    }

    MetricView getMetricCenter() {
      if (null == metricCenter)
        metricCenter = (MetricView) itemView.findViewById(R.id.workout_results_item_center_metric);
      return metricCenter;
    }

    MetricView getMetricRight() {
      if (null == metricRight)
        metricRight = (MetricView) itemView.findViewById(R.id.workout_results_item_right_metric);
      return metricRight;
    }


    LinearLayout getGoogleAdView() {
      if (null == googleAdView)
        googleAdView = (LinearLayout) itemView.findViewById(R.id.google_ad_view);
      return googleAdView;
    }

    LinearLayout getGoogleAdPlaceHolderView() {
      if (null == placeHolderAd)
        placeHolderAd = (LinearLayout) itemView.findViewById(R.id.google_ad_placeholder);
      return placeHolderAd;
    }

  }

  /**
   * Runs SyncManager.beginSyncing on a background thread with itself as the step listener. The
   * callbacks post their UI work through runOnUiThread, and only while the activity exists and is
   * not finishing.
   */
  private class SyncTask extends AsyncTask<Void, Void, Void>
          implements SyncManager.SyncStepListener {

    @Override
    protected Void doInBackground(Void... voids) {
      // The listener callbacks drive the UI; this method returns null and no onPostExecute is
      // defined.
      syncManager.beginSyncing(this);
      return null;
    }

    @Override
    public void onSyncStatus(SyncStatusObject statusObject) {
    }

    @Override
    public void syncStepComplete(SyncManager.SyncStep step, JSONObject data) {
      DebugLog.i(TAG, "syncStepComplete()");
    }

    /**
     * A failed step only stops the spinner; task stays set, so later pulls are refused until
     * syncCompleted runs.
     */
    @Override
    public void syncStepFailed(SyncManager.SyncStep step, String failureReason) {
      DebugLog.i(TAG, "syncStepFailed(): " + failureReason);
      if (null != getActivity() && !getActivity().isFinishing()) {
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Failed to sync
            refreshLayout.setRefreshing(false);
          }
        });
      }
    }

    /**
     * Clears task so the next pull can start a sync. An expired session opens reauthentication as
     * a new task and leaves the spinner running; otherwise the spinner stops and the host activity
     * is told to reload the results.
     */
    @Override
    public void syncCompleted(final boolean isSessionExpired) {
      DebugLog.i(TAG, "syncCompleted()");

      if (null != getActivity() && !getActivity().isFinishing()) {
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            task = null;
            if (isSessionExpired) {
              Intent intent = new Intent(getActivity(), UserReauthenticationActivity.class);
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(intent);
            }
            else {
              refreshLayout.setRefreshing(false);
              ((ResultsView.ResultsViewDelegate) getActivity()).resultsViewInvalidated();
            }
          }
        });
      }
    }


  }
}
