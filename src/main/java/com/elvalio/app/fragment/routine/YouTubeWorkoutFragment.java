/*
 * Shows the YouTube workout routines for one workout type, with a filter sheet, layout options and
 * an empty state. On its first resume the fragment either loads routines or first asks the user to
 * accept the YouTube terms. Loading goes through WorkoutRoutineList; then handleWorkoutResponse
 * keeps routines with a matching video, getFilteredWorkoutData narrows them by the sheet's search,
 * length, category and class-type choices, and showYouTubeWorkoutData builds one header and
 * RecyclerView pair per section. Two lists are shared: routesAndRoutineList holds the type-matched
 * routines, and routineList holds the filtered ones that the menu and the sheet redraw from. When
 * nothing is left, a server search with no filters supplies the library count shown in the empty
 * view.
 */
package com.elvalio.app.fragment.routine;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvalio.app.R;
import com.elvalio.app.activity.routine.RoutesAndRoutinesDetailActivity;
import com.elvalio.app.activity.video.YoutubeWorkoutSearchActivity;
import com.elvalio.app.activity.workout.active.WorkoutActivity;
import com.elvalio.app.adapter.workout.routine.MultipleSelectionFilterRecyclerAdapter;
import com.elvalio.app.adapter.workout.routine.WorkoutRoutineAdapter;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.workout.routine.Routine;
import com.elvalio.app.model.workout.routine.WorkoutRoutineList;
import com.elvalio.app.view.RoutesAndRoutinesFragment;
import com.elvalio.app.widgets.UpgradeInfoAlert;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own pull-to-refresh listener. The workout type, view type and workout view type come
 * in through setters from the host and live in base class fields, so they must be set before the
 * first load runs.
 */
public class YouTubeWorkoutFragment extends RoutesAndRoutinesBaseFragment implements RoutesAndRoutinesFragment, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = YouTubeWorkoutFragment.class.getSimpleName();

    /**
     * Every routine that passed the type and video checks in handleWorkoutResponse.
     * getFilteredWorkoutData reads from it. When no filter is active it returns this same list
     * object, so sorting the displayed list also reorders this one.
     */
    private List<Routine> routesAndRoutineList = new ArrayList<>();
    /**
     * Wall-clock milliseconds of the last accepted pull-to-refresh. It starts at 0, so the first
     * pull always passes the guard in onRefresh.
     */
    private long lastRefreshEpoch;
    /**
     * The inflated root, kept so setUpEmptyView can find the learn-more control long after
     * onCreateView has returned.
     */
    private View view;
    private SearchView searchViewRoutines;
    private SwipeRefreshLayout swipeRefreshWorkoutRoutine;
    /**
     * True until the first onResume, so the terms check and the initial load happen once per
     * fragment instance.
     */
    private boolean mFirstTimeVisible = true;
    private FloatingActionButton txtYoutubeWorkoutFilter;
    /**
     * The routines currently drawn, which is routesAndRoutineList after the sheet's filters. Menu
     * layout toggles redraw from this list without filtering again.
     */
    private List<Routine> routineList = new ArrayList<>();
    private TextView txtYoutubeRoutineCreate, txtYoutubeRoutineView, txtYoutubeWorkoutCountTextOfSearchLibrary, txtYoutubeWorkoutCountOfSearchLibrary, txtYoutubeSearchCreateYourOwn, txtYouTubeWorkoutNoVideoSavedView;
    /**
     * Assigned in setUpFilterView. Their chosen items drive both checkAnyFilterSelected and
     * getFilteredWorkoutData.
     */
    private MultipleSelectionFilterRecyclerAdapter lengthFilterAdapter, classTypeFilterAdapter, categoryFilterAdapter;
    private List<MultipleSelectionFilterRecyclerAdapter.SelectedItems> selectedCategoryFilterList;
    /**
     * Controls the filter sheet inside the layout; only code changes its state because dragging is
     * switched off in onViewCreated.
     */
    private BottomSheetBehavior<LinearLayout> routineFilterBottomSheetBehavior;
    /**
     * llYoutubeWorkoutRoutine holds the generated sections and llYouTubeWorkoutEmptyView the empty
     * state; the code keeps exactly one of the two visible at a time.
     */
    private LinearLayout routineFilterBottomSheetView, llYoutubeWorkoutRoutine, llYouTubeWorkoutEmptyView;
    /**
     * Size of the unfiltered server search for this workout type, set by
     * getWorkoutLibraryVideoCount. A value of 0 or less switches the empty view to its search
     * wording.
     */
    private int libraryWorkoutCount = 0;
    /**
     * Set to true in onCreateView and changed nowhere in this class, so onPrepareOptionsMenu shows
     * the create item whenever it runs.
     */
    private boolean showYouTubeAddWorkoutIcon;

    public static YouTubeWorkoutFragment newInstance() {
        return new YouTubeWorkoutFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework would not call onCreateOptionsMenu, and the library,
        // create and layout items would never appear.
        setHasOptionsMenu(true);
        // androidx requires the result launcher to be registered before the fragment is started,
        // so it is registered here in onCreate. startWorkOutActivity launches it later.
        setUpActivityResultLauncher();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container yet; the framework adds the view. Every findViewById call
        // happens afterwards, in onViewCreated.
        view = inflater.inflate(R.layout.fragment_youtube_workout, container, false);
        FirebaseRemoteConfig.getInstance();
        showYouTubeAddWorkoutIcon = true;
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshWorkoutRoutine = view.findViewById(R.id.workout_youtube_routine_refresh);
        swipeRefreshWorkoutRoutine.setOnRefreshListener(this);
        // The pull distance, in pixels, needed before onRefresh fires.
        swipeRefreshWorkoutRoutine.setDistanceToTriggerSync(150);
        llYoutubeWorkoutRoutine = view.findViewById(R.id.ll_youtube_workout_routine);
        routineFilterBottomSheetView = view.findViewById(R.id.routine_filter_view);
        // The filter sheet is opened and closed only by code. Dragging is switched off, the
        // floating filter button expands it, and the sheet's close control collapses it.
        routineFilterBottomSheetBehavior = BottomSheetBehavior.from(routineFilterBottomSheetView);
        routineFilterBottomSheetBehavior.setDraggable(false);
        llYouTubeWorkoutEmptyView = view.findViewById(R.id.ll_youtube_workout_routine_empty_view);
        txtYouTubeWorkoutNoVideoSavedView = view.findViewById(R.id.txt_youtube_no_video_saved_view);
        txtYoutubeWorkoutCountTextOfSearchLibrary = view.findViewById(R.id.txt_youtube_workout_count_text);
        txtYoutubeWorkoutCountOfSearchLibrary = view.findViewById(R.id.txt_youtube_workout_count_of_search_library);
        txtYoutubeRoutineView = view.findViewById(R.id.txt_youtube_routine_view);
        txtYoutubeRoutineCreate = view.findViewById(R.id.txt_youtube_routine_create);
        txtYoutubeSearchCreateYourOwn = view.findViewById(R.id.txt_youtube_search_create_your_own);
        txtYoutubeWorkoutFilter = view.findViewById(R.id.txt_youtube_workout_filter);
        txtYoutubeWorkoutFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the sheet hides both the filter button and the list, so only the sheet
                // is on screen. The close handler in setUpFilterView brings both back.
                txtYoutubeWorkoutFilter.setVisibility(View.GONE);
                routineFilterBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                swipeRefreshWorkoutRoutine.setVisibility(View.GONE);
            }
        });
        NestedScrollView nestedScrollViewRoutine = view.findViewById(R.id.workout_youtube_routine_nested_scrollview);
        nestedScrollViewRoutine.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(@NonNull NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Scrolling down, where scrollY grows, hides the floating filter button. A scroll
                // up, or no vertical change, shows it again. For example, 400 after 300 hides it,
                // and 250 after 300 shows it.
                if (scrollY > oldScrollY) {
                    txtYoutubeWorkoutFilter.hide();
                } else {
                    txtYoutubeWorkoutFilter.show();
                }
            }
        });
        // Assigns the three filter adapters and the search view that checkAnyFilterSelected and
        // getFilteredWorkoutData read. This runs here, before onResume can start the first load.
        setUpFilterView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFirstTimeVisible) {
            // The terms flag lives in a private preferences file named after the package. Until
            // the user has agreed, the dialog is shown instead of loading. The dialog's agree
            // button stores the flag and starts the same non-refresh load.
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getActivity().getPackageName() + "_app_prefs", Context.MODE_PRIVATE);
            boolean showAlertMemberUpgrade = sharedPreferences.getBoolean("show_youtube_privacy_prefs", false);
            if (showAlertMemberUpgrade) {
                getWorkoutRoutines(false);
            } else {
                showAlertYoutubePrivacy();
            }
        }
        // Cleared on every resume, including when the dialog was shown, so a later resume neither
        // loads nor asks again.
        mFirstTimeVisible = false;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Every item is added each time the menu is created. onPrepareOptionsMenu then hides one
        // item from the by-category/full-list pair and one from the carousel/table pair.
        menu.add(0, R.id.youtube_workout_library, 0, R.string.library).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, R.id.youtube_workout_create, 0, R.string.create_youtube_workout).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, R.id.by_category, 0, R.string.by_category).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, R.id.full_list, 0, R.string.full_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, R.id.carousel_view, 0, R.string.carousel_view).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, R.id.table_view, 0, R.string.table_view).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Items are looked up by the ids given in onCreateOptionsMenu; each is present because
        // that method always adds all six.
        MenuItem youTubeAddWorkoutItem = menu.findItem(R.id.youtube_workout_create);
        MenuItem youTubeViewWorkoutItem = menu.findItem(R.id.youtube_workout_library);
        MenuItem bycategoryItem = menu.findItem(R.id.by_category);
        MenuItem fullListItem = menu.findItem(R.id.full_list);
        MenuItem carouselViewItem = menu.findItem(R.id.carousel_view);
        MenuItem tableViewItem = menu.findItem(R.id.table_view);
        // Library is visible in both branches; only the create item depends on the flag.
        if (showYouTubeAddWorkoutIcon) {
            youTubeAddWorkoutItem.setVisible(true);
            youTubeViewWorkoutItem.setVisible(true);
        } else {
            youTubeAddWorkoutItem.setVisible(false);
            youTubeViewWorkoutItem.setVisible(true);
        }
        // Each pair offers the option that switches away from the stored mode. When the
        // by-category flag is not true, by category is offered and full list is hidden; the
        // reverse holds once it is true.
        if (!PrefUtil.getBoolean(requireActivity(), "by_category_for_youtube")) {
            bycategoryItem.setVisible(true);
            fullListItem.setVisible(false);
        } else {
            bycategoryItem.setVisible(false);
            fullListItem.setVisible(true);
        }
        // The same rule for layout: with the carousel flag not true, carousel view is offered and
        // table view hidden, and the reverse when it is true.
        if (!PrefUtil.getBoolean(requireActivity(), "is_carousel_view_for_youtube")) {
            carouselViewItem.setVisible(true);
            tableViewItem.setVisible(false);
        } else {
            carouselViewItem.setVisible(false);
            tableViewItem.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Layout choices are saved through PrefUtil before the redraw, because
        // showYouTubeWorkoutData reads both flags back from preferences rather than taking them as
        // arguments. Each redraw uses routineList as it is, without filtering again.
        if (item.getItemId() == R.id.youtube_workout_create) {
            openCreateYoutubeWorkout();
        } else if (item.getItemId() == R.id.youtube_workout_library) {
            openRoutesRoutineLibraryView();
        } else if (item.getItemId() == R.id.by_category) {
            PrefUtil.putBoolean(requireActivity(), "by_category_for_youtube", true);
            showYouTubeWorkoutData(routineList);
        } else if (item.getItemId() == R.id.full_list) {
            PrefUtil.putBoolean(requireActivity(), "by_category_for_youtube", false);
            showYouTubeWorkoutData(routineList);
        } else if (item.getItemId() == R.id.carousel_view) {
            PrefUtil.putBoolean(requireActivity(), "is_carousel_view_for_youtube", true);
            showYouTubeWorkoutData(routineList);
        } else if (item.getItemId() == R.id.table_view) {
            PrefUtil.putBoolean(requireActivity(), "is_carousel_view_for_youtube", false);
            showYouTubeWorkoutData(routineList);
        }
        // The event is reported as consumed for any item, including ones this fragment did not
        // add.
        return true;
    }

    @Override
    public void handleWorkoutResponse(List<Routine> routines) {
        if (routines != null) {
            // Works on a copy, so removing routines never changes the list the loader passed in.
            final List<Routine> listRoutine = new ArrayList<>(routines);
            // Filtering applies only when viewType is the YouTube view type; for any other view
            // type every routine is kept.
            if (this.viewType == VIEWTYPE_YOUTUBE_WORKOUT) {
                for (Iterator<Routine> iterator = listRoutine.iterator(); iterator.hasNext(); ) {
                    Routine routine = iterator.next();
                    // When AppBuild.isISpinBuild() is true, a routine is kept whenever it has a
                    // video whose type is set, whatever its workout type or video type.
                    if (AppBuild.isISpinBuild()) {
                        if (!routine.isHasVideo() || routine.getRoutineDef().video == null || routine.getRoutineDef().video.videoType == null) {
                            iterator.remove();
                        }
                    } else if (!((routine.getRoutineDef().workoutType == this.workoutViewType || routine.getRoutineDef().workoutType == -1) && (routine.isHasVideo() && routine.getRoutineDef().video != null && routine.getRoutineDef().video.videoType != null && routine.getRoutineDef().video.videoType.equalsIgnoreCase("youtube")))) {
                        iterator.remove();
                    }
                }
            }
            // Both a null result and a result filtered down to nothing end in the empty view. That
            // view then asks the server for the library count. An empty result also replaces the
            // stored lists, so the menu and the filter no longer redraw routines that are gone.
            if (listRoutine.size() > 0) {
                handleRoutesRoutineWorkoutData(listRoutine);
                // The spinner stops after drawing. On the empty branch it stops later, in
                // handleNoYoutubeWorkoutView, once the count request answers.
                swipeRefreshWorkoutRoutine.setRefreshing(false);
            } else {
                routesAndRoutineList = listRoutine;
                routineList = listRoutine;
                handleEmptyView();
            }
        } else {
            handleEmptyView();
        }

    }

    @Override
    public void handleRoutesRoutineWorkoutData(List<Routine> routines) {
        // The full list is kept so later filter changes can work from it. The sheet's current
        // choices are applied again right away, so a reload keeps the user's filters.
        routesAndRoutineList = routines;
        routineList = getFilteredWorkoutData();
        showYouTubeWorkoutData(routineList);
    }

    @Override
    public void handleEmptyView() {
        // The empty view is drawn only after the library count request answers, so its text can
        // include the count.
        getWorkoutLibraryVideoCount();
    }

    @Override
    public void startWorkOutActivity(Boolean isDownload, final Routine routine) {
        // Only the routine key, the view type and the workout view type travel as extras. The
        // screen's result comes back through the launcher created in setUpActivityResultLauncher.
        Intent routinesIntent = new Intent(getActivity(), RoutesAndRoutinesDetailActivity.class);
        routinesIntent.putExtra("viewType", viewType);
        routinesIntent.putExtra("workoutTypeInt", workoutViewType);
        routinesIntent.putExtra("routineKey", routine.getKey());
        routesAndRoutinesDetailResultLauncher.launch(routinesIntent);
    }

    private void setUpActivityResultLauncher() {
        // Runs from onCreate, once per fragment instance; the registered callback stays valid
        // across configuration changes in the usual androidx way.
        routesAndRoutinesDetailResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // A started workout closes this screen and passes the same result code on to the
                // host's caller. A favorite change reloads with the refresh flag set, so the
                // favorite section is rebuilt. Any other result code does nothing.
                if (result.getResultCode() == WorkoutActivity.WORKOUT_LAUNCHED) {
                    getActivity().setResult(result.getResultCode());
                    getActivity().finish();
                } else if (result.getResultCode() == WorkoutActivity.ROUTINE_WORKOUT_FAVORITE) {
                    getWorkoutRoutines(true);
                }
            }
        });
    }

    private void storeLastWorkoutSelection(ActivityConfig activityConfig) {
        PrefUtil.putInt(getContext(), "lastWorkoutSelection", activityConfig.getId());
    }

    @Override
    public void onRefresh() {
        // Elapsed time is cut to whole seconds before it is compared with
        // PULL_TO_REFRESH_GUARD_SECONDS, so 59,999 ms counts as 59 s. A pull inside the guard
        // window only stops the spinner; it neither loads nor moves lastRefreshEpoch.
        if ((System.currentTimeMillis() - lastRefreshEpoch) / 1000 >= PULL_TO_REFRESH_GUARD_SECONDS) {
            lastRefreshEpoch = System.currentTimeMillis();
            getWorkoutRoutines(true);
        } else {
            swipeRefreshWorkoutRoutine.setRefreshing(false);
        }
    }

    @Override
    public void setWorkoutType(WorkoutTypeDef workoutTypeDef) {
        // workoutTypeDef supplies the titles in the empty view, the type sent to the create screen
        // and the type given to each adapter, so it must be set before any of those run.
        this.workoutTypeDef = workoutTypeDef;
    }

    @Override
    public void setWorkoutViewType(Integer workoutViewType) {
        // Compared against each routine's workout type in handleWorkoutResponse, and also sent as
        // the type in the library count request and the detail screen extras.
        this.workoutViewType = workoutViewType;
    }

    @Override
    public void setViewType(int viewType) {
        // Only VIEWTYPE_YOUTUBE_WORKOUT turns on the video filter in handleWorkoutResponse; the
        // value is also forwarded to the detail screen.
        this.viewType = viewType;
    }

    private void setUpEmptyView() {
        // Each of the three texts is a format string filled with the workout type's title,
        // formatted with the US locale so number and letter handling stays the same on every
        // device.
        txtYouTubeWorkoutNoVideoSavedView.setText(String.format(Locale.US, getString(R.string.you_have_no_youtube_video_saved), workoutTypeDef.getTitle()));
        txtYoutubeWorkoutCountTextOfSearchLibrary.setText(String.format(Locale.US, getString(R.string.youtube_video_in_the_local_library), workoutTypeDef.getTitle()));
        // The count sets the wording. At 0 or less the view button reads search and both count
        // views are hidden; at 12 it reads view, and 12 is shown beside the local library text.
        if (libraryWorkoutCount <= 0) {
            txtYoutubeRoutineView.setText(R.string.search);
            txtYoutubeWorkoutCountOfSearchLibrary.setVisibility(View.GONE);
            txtYoutubeWorkoutCountTextOfSearchLibrary.setVisibility(View.GONE);
        } else {
            txtYoutubeRoutineView.setText(R.string.view);
            txtYoutubeWorkoutCountOfSearchLibrary.setVisibility(View.VISIBLE);
            txtYoutubeWorkoutCountTextOfSearchLibrary.setVisibility(View.VISIBLE);
            txtYoutubeWorkoutCountOfSearchLibrary.setText(String.valueOf(libraryWorkoutCount));
        }
        txtYoutubeSearchCreateYourOwn.setText(String.format(Locale.US, getString(R.string.search_video_on_youtube_and_create_your_own_favourite), workoutTypeDef.getTitle()));
        // Both buttons lead to the same actions as the menu's library and create items.
        txtYoutubeRoutineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRoutesRoutineLibraryView();
            }
        });
        txtYoutubeRoutineCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCreateYoutubeWorkout();
            }
        });
        view.findViewById(R.id.tv_youtube_learn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page address is the DeviceConfig URL for the youtube/overview path, with its
                // embed parameters added after a question mark. It opens in whatever app handles
                // ACTION_VIEW.
                String homeURL = DeviceConfig.getInstance(getActivity()).getURLStringWithPath("youtube/overview") + "?" + DeviceConfig.getInstance(getActivity()).getEmbedParamsAsString();
                DebugLog.e(TAG, "youtube/overview URL:", homeURL);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(homeURL));
                startActivity(i);
            }
        });
    }

    private void getWorkoutRoutines(boolean isSwipeToRefresh) {

        // The spinner is turned on for every load, including the first one after the terms dialog.
        // A drawn list, onError, a thrown exception and the empty view each turn it off again.
        swipeRefreshWorkoutRoutine.setRefreshing(true);
        try {
            // isSwipeToRefresh goes to the loader unchanged. Pull-to-refresh and favorite changes
            // pass true; the first load, with or without the terms dialog, passes false.
            WorkoutRoutineList.getInstance().getWorkoutRoutineList(new WorkoutRoutineList.WorkoutRoutineListListener() {
                @Override
                public void onComplete(List<Routine> routines) {
                    // Results are passed to the UI thread before any view is touched, and only
                    // while the fragment is still attached.
                    if (getActivity() == null || !isAdded()) return;
                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleWorkoutResponse(routines);
                        }
                    });

                }

                @Override
                public void onError() {
                    DebugLog.e(TAG, "onError: ");
                    // On error the list already on screen stays as it is; only the spinner stops.
                    if (getActivity() != null && isAdded()) {
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshWorkoutRoutine.setRefreshing(false);
                            }
                        });
                    }
                }
            }, isSwipeToRefresh);
        } catch (Exception ex) {
            // Only exceptions thrown while starting the request land here. Later failures arrive
            // through onError.
            ex.printStackTrace();
            swipeRefreshWorkoutRoutine.setRefreshing(false);
            DebugLog.e(TAG, viewType + " Routine Workout exception: " + ex);
        }
    }

    /**
     * Asks the server for this workout type with an empty query and empty filter lists. The number
     * of routines returned becomes the library count. An unsuccessful response or a failed call
     * leaves the count unchanged and shows the empty view with it; a null body leaves the count
     * and the views unchanged.
     */
    private void getWorkoutLibraryVideoCount() {
        try {
            // The final true and the empty int array go to the request as they are. Only
            // workoutViewType ties the count to the current screen.
            WorkoutRoutineList.WorkoutRoutineSearchByFilterRequest request = new WorkoutRoutineList.WorkoutRoutineSearchByFilterRequest(workoutViewType, "", new ArrayList<>(), new ArrayList<>(), new int[]{}, true);
            Weblocker.api().getRoutinesSearchByFilter(request).enqueue(new Callback<WeblockerResponse<WorkoutRoutineList.WorkoutRoutineResponse>>() {
                @Override
                public void onResponse(Call<WeblockerResponse<WorkoutRoutineList.WorkoutRoutineResponse>> call, Response<WeblockerResponse<WorkoutRoutineList.WorkoutRoutineResponse>> response) {
                    DebugLog.e(TAG, "onResponse: " + response);
                    // Views are touched only while the fragment is still attached.
                    if (!isAdded()) return;
                    if (response.isSuccessful()) {
                        if (response.body() != null) {
                            WorkoutRoutineList.WorkoutRoutineResponse workoutRoutineResponse = response.body().extract();
                            if (workoutRoutineResponse != null) {
                                // For example, 7 routines in the response make the empty view show
                                // 7 with the view wording. An empty routine list gives 0 and the
                                // search wording.
                                libraryWorkoutCount = workoutRoutineResponse.getRoutines().size();
                                handleNoYoutubeWorkoutView();
                            }
                        }
                    } else {
                        DebugLog.e(TAG, "WorkoutRoutineSearchByFilterRequest: failed: " + response.errorBody());
                        // A failed response still shows the empty view, using whatever count the
                        // field held before; that is 0 on a fresh instance.
                        handleNoYoutubeWorkoutView();
                    }
                }

                @Override
                public void onFailure(Call<WeblockerResponse<WorkoutRoutineList.WorkoutRoutineResponse>> call, Throwable t) {
                    DebugLog.e(TAG, "onFailure: " + call);
                    DebugLog.e(TAG, "onFailure error" + t.getLocalizedMessage());
                    // The attachment check guards the view work in handleNoYoutubeWorkoutView,
                    // which would otherwise reach views and resources of a detached fragment.
                    if (isAdded()) handleNoYoutubeWorkoutView();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            DebugLog.e(TAG, viewType + " Routine Workout exception: " + ex);
        }
    }

    private void handleNoYoutubeWorkoutView() {
        // Texts and click handlers are rebuilt from the latest libraryWorkoutCount before the
        // empty view is shown.
        setUpEmptyView();
        llYouTubeWorkoutEmptyView.setVisibility(View.VISIBLE);
        llYoutubeWorkoutRoutine.setVisibility(View.GONE);
        // With a filter active the button stays visible, so the sheet that emptied the list can be
        // opened again. With no filter it is hidden.
        if (checkAnyFilterSelected()) {
            txtYoutubeWorkoutFilter.setVisibility(View.VISIBLE);
        } else {
            txtYoutubeWorkoutFilter.setVisibility(View.GONE);
        }
        swipeRefreshWorkoutRoutine.setRefreshing(false);
    }

    private void openCreateYoutubeWorkout() {
        // Only premium members reach the search screen, which receives the workout type under
        // ViewType. Others see an upgrade alert themed to match the current light or dark theme.
        if (MembershipAccess.isPremiumMember(getActivity())) {
            Intent intent = new Intent(getActivity(), YoutubeWorkoutSearchActivity.class);
            intent.putExtra("ViewType", workoutTypeDef.getWorkoutType());
            startActivity(intent);
        } else {
            final int themeResId = FDTheme.isDarkTheme() ? R.style.Notes_Editor_Dialog_Dark : R.style.Notes_Editor_Dialog;
            final UpgradeInfoAlert upgradeInfoAlert = UpgradeInfoAlert.newInstance(getContext(), themeResId);
            upgradeInfoAlert.setFeatureInfoLink("https://portal.example/youtube/overview");
            upgradeInfoAlert.setFeatureIcon(R.drawable.youtube_icon);
            upgradeInfoAlert.setFeatureName(getString(R.string.youtube_workouts));
            upgradeInfoAlert.show();
        }
    }

    private void showAlertYoutubePrivacy() {
        // There are three buttons. Agree stores the terms flag and starts loading, cancel closes
        // the host activity, and more info opens the YouTube terms page.
        AlertUtil.showWithCancelNeutral(getActivity(),
                getString(R.string.youtube_terms_of_service_title),
                getString(R.string.youtube_youtube_terms_of_service_message),
                getString(R.string.i_agree),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getActivity().getPackageName() + "_app_prefs", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("show_youtube_privacy_prefs", true);
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so the stored agreement is visible to the next check
                        // right away.
                        editor.apply();
                        getWorkoutRoutines(false);
                    }
                },
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Refusing the terms closes the whole host activity, not just this
                        // fragment.
                        getActivity().finish();
                    }
                },
                getString(R.string.more_info),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int whichButton) {
                        try {
                            // A browser-specific URI scheme is tried first. When no installed app
                            // handles it, startActivity throws ActivityNotFoundException and the
                            // plain https address is opened instead.
                            Uri uri = Uri.parse("googlechrome://navigate?url=https://www.youtube.com/t/terms");
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            // NEW_TASK lets the page open as a separate task from this screen.
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            Uri uri = Uri.parse("https://www.youtube.com/t/terms");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                });
    }

    //region Youtube Workout Filter

    private void setUpFilterView() {
        // The search view has no query listener in this class, so its text takes effect only when
        // the sheet is closed and the filters are applied.
        searchViewRoutines = routineFilterBottomSheetView.findViewById(R.id.searchViewRoutines);
        TextView tvRoutineFilterClose = routineFilterBottomSheetView.findViewById(R.id.tv_routine_filter_close);
        tvRoutineFilterClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden first, so it does not stay over the list once the sheet
                // goes away.
                inputManager.hideSoftInputFromWindow(searchViewRoutines.getWindowToken(), 0);
                txtYoutubeWorkoutFilter.setVisibility(View.VISIBLE);
                // Filters are applied only here, on close. routineList is rebuilt from
                // routesAndRoutineList and redrawn, or the empty view is requested when nothing
                // matches.
                routineList = getFilteredWorkoutData();
                showYouTubeWorkoutData(routineList);
                // Refreshes the menu so its layout pair matches the stored flags before the sheet
                // collapses.
                getActivity().invalidateOptionsMenu();
                // Collapsing the sheet and showing the list again are delayed 200 ms after the
                // re-render. The menu is refreshed before the delay, and after it while the
                // fragment is still attached.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        routineFilterBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        swipeRefreshWorkoutRoutine.setVisibility(View.VISIBLE);
                        if (isAdded()) getActivity().invalidateOptionsMenu();
                    }
                }, 200);
            }
        });
        // Each call assigns one of the three adapter fields and wires its heading to show or hide
        // the option list.
        setUpCategoryFilter();
        setUpLengthFilter();
        setUpClassTypeFilter();
    }

    private List<Routine> getFilteredWorkoutData() {
        List<Routine> routines = new ArrayList<>();
        // With no filter active, the stored list itself is returned, not a copy.
        if (checkAnyFilterSelected()) {
            // Filters combine as a union: a routine is kept when it matches the search text or any
            // chosen length, category or class type. The contains checks stop a routine that
            // matches several filters from being added twice. For example, a routine named Morning
            // Yoga of a chosen length, searched with the query yoga, appears once.
            for (Routine routine : this.routesAndRoutineList) {
                if (!searchViewRoutines.getQuery().toString().trim().equalsIgnoreCase("")) {
                    // A case-insensitive substring match on the trimmed query: ' YOGA ' matches
                    // Morning Yoga, and a blank query matches nothing here.
                    if (routine.getName().toLowerCase().contains(searchViewRoutines.getQuery().toString().trim().toLowerCase())) {
                        routines.add(routine);
                    }
                }
                if (lengthFilterAdapter != null) {
                    if (lengthFilterAdapter.getChosenItems().size() > 0) {
                        // calculateTimeFromDistance gives the routine's length. Each chosen label
                        // is looked up in LENGTH_ITEMS, and the same index in LENGTH_VALUES holds
                        // an inclusive minimum and maximum. For a range of {20, 30}, lengths 20
                        // and 30 match and 31 does not.
                        int routineTimeLength = calculateTimeFromDistance(routine);
                        List<String> listItems = Arrays.asList(LENGTH_ITEMS);
                        for (MultipleSelectionFilterRecyclerAdapter.SelectedItems selectedValues : lengthFilterAdapter.getChosenItems()) {
                            int selectedFilterIndex = listItems.indexOf(selectedValues.getItemString());
                            int minValue = LENGTH_VALUES[selectedFilterIndex][0];
                            int maxValue = LENGTH_VALUES[selectedFilterIndex][1];
                            if (routineTimeLength >= minValue && routineTimeLength <= maxValue) {
                                if (!routines.contains(routine)) {
                                    routines.add(routine);
                                }
                            }
                        }
                    }
                }
                if (categoryFilterAdapter != null) {
                    if (categoryFilterAdapter.getChosenItems().size() > 0) {
                        // A routine matches when any chosen, checked category is in its category
                        // list. Routines without categories never match here.
                        List<String> categoryList = routine.getCategories();
                        for (MultipleSelectionFilterRecyclerAdapter.SelectedItems categoryItems : categoryFilterAdapter.getChosenItems()) {
                            if (categoryList != null && categoryList.contains(categoryItems.getItemString()) && categoryItems.isChecked()) {
                                if (!routines.contains(routine)) {
                                    routines.add(routine);
                                }
                            }
                        }
                    }
                }
                if (classTypeFilterAdapter != null) {
                    if (classTypeFilterAdapter.getChosenItems().size() > 0) {
                        // The class type is compared, ignoring case, with each chosen and checked
                        // entry.
                        String classType = routine.getClassType();
                        for (MultipleSelectionFilterRecyclerAdapter.SelectedItems classTypeItems : classTypeFilterAdapter.getChosenItems()) {
                            if (classType.equalsIgnoreCase(classTypeItems.getItemString()) && classTypeItems.isChecked()) {
                                if (!routines.contains(routine)) {
                                    routines.add(routine);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            routines = routesAndRoutineList;
        }
        return routines;
    }
    //endregion

    //region Youtube Workout View
    private void showYouTubeWorkoutData(List<Routine> routines) {
        // Both layout flags are read from preferences on every draw, so the menu handlers only
        // need to store them.
        boolean bycategory = PrefUtil.getBoolean(requireActivity(), "by_category_for_youtube");
        boolean carouselView = PrefUtil.getBoolean(requireActivity(), "is_carousel_view_for_youtube");
        // An empty list leads to the library count request and then the empty view, not to an
        // empty list layout.
        if (routines.isEmpty()) {
            handleEmptyView();
            return;
        }

        ArrayList<SectionType> sectionTypeArrayList = new ArrayList<>();
        ArrayList<Routine> favoriteRoutinesList = new ArrayList<>();
        ArrayList<Routine> uncategorizedList = new ArrayList<>();

        // Sections follow CATEGORY_ITEMS order. The inner loop sees every routine once per
        // category, which is why favorites and uncategorized routines are added only when not yet
        // present; with 4 categories a favorite is checked 4 times and stored once. A routine in
        // two categories lands in both sections.
        for (String categoryName : CATEGORY_ITEMS) {
            SectionType sectionType = new SectionType();
            sectionType.title = categoryName;

            ArrayList<Routine> routineArrayList = new ArrayList<>();
            for (Routine routine : routines) {
                // Routines with a null or empty category list go only to the uncategorized
                // section.
                if (routine.getCategories() == null || routine.getCategories().isEmpty()) {
                    if (!uncategorizedList.contains(routine)) {
                        uncategorizedList.add(routine);
                    }
                } else if (routine.getCategories().contains(categoryName)) {
                    routineArrayList.add(routine);
                }
                if (routine.isIs_favorite()) {
                    if (!favoriteRoutinesList.contains(routine)) {
                        favoriteRoutinesList.add(routine);
                    }
                }
            }
            sectionType.routineArrayList = routineArrayList;
            sectionTypeArrayList.add(sectionType);
        }

        // One 8 dp value, turned into pixels for this screen's density, pads the favorite and
        // full-list headers on all four sides.
        int textViewHeightWidthPadding = DensityTool.dipToPixels(getActivity(), 8);
        // Old headers and lists are removed, so each call rebuilds the whole layout from scratch.
        llYoutubeWorkoutRoutine.removeAllViews();
        llYouTubeWorkoutEmptyView.setVisibility(View.GONE);
        txtYoutubeWorkoutFilter.setVisibility(View.VISIBLE);
        llYoutubeWorkoutRoutine.setVisibility(View.VISIBLE);

        //Favorite Layout Configuration
        if (!favoriteRoutinesList.isEmpty()) {
            TextView txtViewFavoriteRoutine = new TextView(getActivity());
            txtViewFavoriteRoutine.setText(getString(R.string.favorite));
            txtViewFavoriteRoutine.setTextSize(22);
            txtViewFavoriteRoutine.setPadding(10, 0, 0, 0);
            txtViewFavoriteRoutine.setPadding(textViewHeightWidthPadding, textViewHeightWidthPadding, textViewHeightWidthPadding, textViewHeightWidthPadding);
            Drawable d = getResources().getDrawable(R.drawable.notes_star_on);
            // The star is drawn at three quarters of its natural size, so a 48x48 drawable gets
            // bounds of 36x36.
            int w = (int) (d.getIntrinsicWidth() * 0.75f);
            int h = (int) (d.getIntrinsicHeight() * 0.75f);
            d.setBounds(0, 0, w, h);
            txtViewFavoriteRoutine.setCompoundDrawables(d, null, null, null);
            txtViewFavoriteRoutine.setCompoundDrawablePadding(10);
            RecyclerView recyclerViewFavoriteRoutine = new RecyclerView(getActivity());
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            recyclerViewFavoriteRoutine.setNestedScrollingEnabled(true);
            //Favorite Carousel View
            if (carouselView) {
                recyclerViewFavoriteRoutine.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                recyclerViewFavoriteRoutine.addItemDecoration(new DividerItemDecoration(recyclerViewFavoriteRoutine.getContext(), DividerItemDecoration.HORIZONTAL));
                // The adapter's int argument is 0 wherever the layout is horizontal and 1 wherever
                // it is vertical, in every section built by this method.
                WorkoutRoutineAdapter workoutRoutineAdapter = new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, favoriteRoutinesList, 0, new WorkoutRoutineAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Boolean isDownload, Routine routine) {
                        // Every section's click listener goes to startWorkOutActivity, so all taps
                        // open the same detail screen.
                        startWorkOutActivity(isDownload, routine);
                    }
                });
                recyclerViewFavoriteRoutine.setAdapter(workoutRoutineAdapter);
            }
            //Favorite Table View
            else {
                recyclerViewFavoriteRoutine.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                recyclerViewFavoriteRoutine.addItemDecoration(new DividerItemDecoration(recyclerViewFavoriteRoutine.getContext(), DividerItemDecoration.VERTICAL));
                WorkoutRoutineAdapter workoutRoutineAdapter = new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, favoriteRoutinesList, 1, new WorkoutRoutineAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Boolean isDownload, Routine routine) {
                        startWorkOutActivity(isDownload, routine);
                    }
                });
                recyclerViewFavoriteRoutine.setAdapter(workoutRoutineAdapter);
            }
            // Header and list share one params object: full width, height wrapping the content.
            llYoutubeWorkoutRoutine.addView(txtViewFavoriteRoutine, llParams);
            llYoutubeWorkoutRoutine.addView(recyclerViewFavoriteRoutine, llParams);
        }

        //FullList View
        if (!bycategory) {
            TextView txtViewFullListRoutine = new TextView(getActivity());
            txtViewFullListRoutine.setText(getString(R.string.full_list));
            txtViewFullListRoutine.setTextSize(22);
            txtViewFullListRoutine.setPadding(10, 0, 0, 0);
            txtViewFullListRoutine.setPadding(textViewHeightWidthPadding, textViewHeightWidthPadding, textViewHeightWidthPadding, textViewHeightWidthPadding);
            RecyclerView recyclerViewFullListRoutine = new RecyclerView(getActivity());
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            recyclerViewFullListRoutine.setNestedScrollingEnabled(true);
            // Sorts routines in place by name with String.compareTo, which puts upper case before
            // lower case, so Zumba comes before abs. When no filter is active, this list is
            // routesAndRoutineList itself.
            Collections.sort(routines, new Comparator<Routine>() {
                @Override
                public int compare(Routine routine, Routine routine1) {
                    return routine.getName().toString().compareTo(routine1.getName().toString());
                }
            });
            //Carousel View
            if (carouselView) {
                recyclerViewFullListRoutine.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                recyclerViewFullListRoutine.addItemDecoration(new DividerItemDecoration(recyclerViewFullListRoutine.getContext(), DividerItemDecoration.HORIZONTAL));
                recyclerViewFullListRoutine.setAdapter(new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, routines, 0, new WorkoutRoutineAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Boolean isDownload, Routine routine) {
                        startWorkOutActivity(isDownload, routine);
                    }
                }));
            }
            //Table View
            else {
                recyclerViewFullListRoutine.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                recyclerViewFullListRoutine.addItemDecoration(new DividerItemDecoration(recyclerViewFullListRoutine.getContext(), DividerItemDecoration.VERTICAL));
                recyclerViewFullListRoutine.setAdapter(new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, routines, 1, new WorkoutRoutineAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Boolean isDownload, Routine routine) {
                        startWorkOutActivity(isDownload, routine);
                    }
                }));
            }
            llYoutubeWorkoutRoutine.addView(txtViewFullListRoutine, llParams);
            llYoutubeWorkoutRoutine.addView(recyclerViewFullListRoutine, llParams);
        }
        //By Category View
        else {
            //Category and uncategorized Routines Layout Configuration
            for (SectionType sectionTypeItem : sectionTypeArrayList) {
                // A category section is drawn only when its title is not empty and it holds
                // routines. The uncategorized section comes after all of them.
                if (!sectionTypeItem.title.isEmpty() && !sectionTypeItem.routineArrayList.isEmpty()) {
                    TextView txtViewRoutineByCategory = new TextView(getActivity());
                    txtViewRoutineByCategory.setText(String.valueOf(sectionTypeItem.title));
                    txtViewRoutineByCategory.setTextSize(22);
                    txtViewRoutineByCategory.setPadding(DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8));
                    RecyclerView recyclerViewRoutineBycategory = new RecyclerView(getActivity());
                    LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    recyclerViewRoutineBycategory.setNestedScrollingEnabled(true);
                    //Category Carousel View
                    if (carouselView) {
                        recyclerViewRoutineBycategory.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                        recyclerViewRoutineBycategory.addItemDecoration(new DividerItemDecoration(recyclerViewRoutineBycategory.getContext(), DividerItemDecoration.HORIZONTAL));
                        recyclerViewRoutineBycategory.setAdapter(new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, sectionTypeItem.routineArrayList, 0, new WorkoutRoutineAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(Boolean isDownload, Routine routine) {
                                startWorkOutActivity(isDownload, routine);
                            }
                        }));
                    }
                    //Category Table View
                    else {
                        recyclerViewRoutineBycategory.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                        recyclerViewRoutineBycategory.addItemDecoration(new DividerItemDecoration(recyclerViewRoutineBycategory.getContext(), DividerItemDecoration.VERTICAL));
                        recyclerViewRoutineBycategory.setAdapter(new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, sectionTypeItem.routineArrayList, 1, new WorkoutRoutineAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(Boolean isDownload, Routine routine) {
                                startWorkOutActivity(isDownload, routine);
                            }
                        }));
                    }
                    llYoutubeWorkoutRoutine.addView(txtViewRoutineByCategory, llParams);
                    llYoutubeWorkoutRoutine.addView(recyclerViewRoutineBycategory, llParams);
                }
            }
            //Uncategorized Layout
            if (!uncategorizedList.isEmpty()) {
                TextView txtViewUncategorizedRoutine = new TextView(getActivity());
                txtViewUncategorizedRoutine.setText(getString(R.string.uncategorized));
                txtViewUncategorizedRoutine.setTextSize(22);
                txtViewUncategorizedRoutine.setPadding(DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8));
                RecyclerView recyclerViewUncategorized = new RecyclerView(getActivity());
                LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                recyclerViewUncategorized.setNestedScrollingEnabled(true);
                //Uncategorized Carousel View
                if (carouselView) {
                    recyclerViewUncategorized.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                    recyclerViewUncategorized.addItemDecoration(new DividerItemDecoration(recyclerViewUncategorized.getContext(), DividerItemDecoration.HORIZONTAL));
                    WorkoutRoutineAdapter workoutRoutineAdapter = new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, uncategorizedList, 0, new WorkoutRoutineAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Boolean isDownload, Routine routine) {
                            startWorkOutActivity(isDownload, routine);
                        }
                    });
                    recyclerViewUncategorized.setAdapter(workoutRoutineAdapter);

                }
                //Uncategorized Table View
                else {
                    recyclerViewUncategorized.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                    recyclerViewUncategorized.addItemDecoration(new DividerItemDecoration(recyclerViewUncategorized.getContext(), DividerItemDecoration.VERTICAL));
                    WorkoutRoutineAdapter workoutRoutineAdapter = new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, uncategorizedList, 1, new WorkoutRoutineAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Boolean isDownload, Routine routine) {
                            startWorkOutActivity(isDownload, routine);
                        }
                    });
                    recyclerViewUncategorized.setAdapter(workoutRoutineAdapter);
                }
                llYoutubeWorkoutRoutine.addView(txtViewUncategorizedRoutine, llParams);
                llYoutubeWorkoutRoutine.addView(recyclerViewUncategorized, llParams);
            }
        }

    }
    //endregion

    //region Category Filter
    private void setUpCategoryFilter() {
        TextView mTvCategoryFilter = routineFilterBottomSheetView.findViewById(R.id.tv_category_filter);
        RecyclerView mRvCategoryFilter = routineFilterBottomSheetView.findViewById(R.id.rv_category_filter);
        mRvCategoryFilter.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvCategoryFilter.setNestedScrollingEnabled(false);
        // The options come from CATEGORY_ITEMS, the same names showYouTubeWorkoutData groups by,
        // so a chosen category matches a section title.
        categoryFilterAdapter = new MultipleSelectionFilterRecyclerAdapter(Arrays.asList(CATEGORY_ITEMS),
                new MultipleSelectionFilterRecyclerAdapter.OnMultiSelectionListener() {
                    @Override
                    public void OnMultiSpinnerSelected(List<MultipleSelectionFilterRecyclerAdapter.SelectedItems> list) {
                        // Chosen items are read when the filter sheet is closed
                    }
                });
        mRvCategoryFilter.setAdapter(categoryFilterAdapter);

        mTvCategoryFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the heading shows or hides the option list and swaps the arrow to match:
                // down when hidden, up when shown.
                if (mRvCategoryFilter.getVisibility() == View.VISIBLE) {
                    mRvCategoryFilter.setVisibility(View.GONE);
                    mTvCategoryFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_down_arrow), null);
                } else {
                    mRvCategoryFilter.setVisibility(View.VISIBLE);
                    mTvCategoryFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_up_arrow), null);
                }
            }
        });
    }
    //endregion Category Filter

    //region Length Filter
    private void setUpLengthFilter() {
        TextView mTvLengthFilter = routineFilterBottomSheetView.findViewById(R.id.tv_length_filter);
        RecyclerView mRvLengthFilter = routineFilterBottomSheetView.findViewById(R.id.rv_length_filter);
        mRvLengthFilter.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvLengthFilter.setNestedScrollingEnabled(false);
        // The labels come from LENGTH_ITEMS, and getFilteredWorkoutData maps each chosen label
        // back to its LENGTH_VALUES range by index.
        lengthFilterAdapter = new MultipleSelectionFilterRecyclerAdapter(Arrays.asList(LENGTH_ITEMS),
                new MultipleSelectionFilterRecyclerAdapter.OnMultiSelectionListener() {
                    @Override
                    public void OnMultiSpinnerSelected(List<MultipleSelectionFilterRecyclerAdapter.SelectedItems> list) {
                        // Chosen items are read when the filter sheet is closed
                    }
                });
        mRvLengthFilter.setAdapter(lengthFilterAdapter);

        mTvLengthFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRvLengthFilter.getVisibility() == View.VISIBLE) {
                    mRvLengthFilter.setVisibility(View.GONE);
                    mTvLengthFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_down_arrow), null);
                } else {
                    mRvLengthFilter.setVisibility(View.VISIBLE);
                    // When opened, the length list scrolls so its last option is in view.
                    mRvLengthFilter.scrollToPosition(lengthFilterAdapter.getItemCount() - 1);
                    mTvLengthFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_up_arrow), null);
                }
            }
        });
    }
    //endregion Length Filter

    //region Youtube Workout ClassType Filter

    private void setUpClassTypeFilter() {
        TextView mTvClassTypeFilter = routineFilterBottomSheetView.findViewById(R.id.tv_class_type_filter);
        RecyclerView mRvClassTypeFilter = routineFilterBottomSheetView.findViewById(R.id.rv_class_type_filter);
        mRvClassTypeFilter.setLayoutManager(new LinearLayoutManager(getContext()));
        mRvClassTypeFilter.setNestedScrollingEnabled(false);
        // The options come from CLASS_TYPE_VALUES and are matched against each routine's class
        // type, ignoring case.
        classTypeFilterAdapter = new MultipleSelectionFilterRecyclerAdapter(Arrays.asList(CLASS_TYPE_VALUES),
                new MultipleSelectionFilterRecyclerAdapter.OnMultiSelectionListener() {
                    @Override
                    public void OnMultiSpinnerSelected(List<MultipleSelectionFilterRecyclerAdapter.SelectedItems> list) {
                        // Chosen items are read when the filter sheet is closed
                    }
                });
        mRvClassTypeFilter.setAdapter(classTypeFilterAdapter);

        mTvClassTypeFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRvClassTypeFilter.getVisibility() == View.VISIBLE) {
                    mRvClassTypeFilter.setVisibility(View.GONE);
                    mTvClassTypeFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_down_arrow), null);
                } else {
                    mRvClassTypeFilter.setVisibility(View.VISIBLE);
                    // As with length, opening the list scrolls to its last option; the category
                    // list does not scroll.
                    mRvClassTypeFilter.scrollToPosition(classTypeFilterAdapter.getItemCount() - 1);
                    mTvClassTypeFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_up_arrow), null);
                }
            }
        });
    }
    //endregion ClassType Filter

    private boolean checkAnyFilterSelected() {
        // Any non-blank search text, or any chosen item in the three adapters, counts as an active
        // filter. It reads every adapter without null checks, so it relies on setUpFilterView
        // having run in onViewCreated.
        if (!searchViewRoutines.getQuery().toString().trim().equalsIgnoreCase("") || lengthFilterAdapter.getChosenItems().size() > 0 || classTypeFilterAdapter.getChosenItems().size() > 0 || categoryFilterAdapter.getChosenItems().size() > 0) {
            return true;
        }
        return false;
    }

}
