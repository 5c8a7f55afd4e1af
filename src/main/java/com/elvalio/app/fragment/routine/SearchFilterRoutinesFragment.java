/*
 * Shows a searchable, filterable list of workout routines fetched from a server, with a bottom
 * sheet for category, class-type and length filters next to a search field. onViewCreated wires
 * the views and sends the first request through getWorkoutRoutines. Closing the filter sheet,
 * pulling to refresh or clearing the search sends new requests. Each reply passes through
 * handleWorkoutResponse, which trims the list, keeps it in routineList and hands it either to
 * handleRoutesRoutineWorkoutData or to the empty view. Two preferences, read on every render and
 * flipped from the options menu, choose between one full list or per-category sections, and
 * between horizontal carousels or vertical lists.
 */
package com.elvalio.app.fragment.routine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvalio.app.R;
import com.elvalio.app.activity.routine.RoutesAndRoutinesDetailActivity;
import com.elvalio.app.activity.routine.SearchFilterRoutinesActivity;
import com.elvalio.app.activity.settings.GettingStartedInfoHelpActivity;
import com.elvalio.app.activity.video.YoutubeWorkoutSearchActivity;
import com.elvalio.app.activity.workout.active.WorkoutActivity;
import com.elvalio.app.adapter.workout.routine.MultipleSelectionFilterRecyclerAdapter;
import com.elvalio.app.adapter.workout.routine.WorkoutRoutineAdapter;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.Config;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.workout.routine.Routine;
import com.elvalio.app.model.workout.routine.WorkoutRoutineList;
import com.elvalio.app.view.RoutesAndRoutinesFragment;
import com.elvalio.app.widgets.UpgradeInfoAlert;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.workout.WorkoutType;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The host must be a SearchFilterRoutinesActivity, because the activity-result callback casts its
 * activity to that type. setWorkoutType, setWorkoutViewType and setViewType have to run before the
 * view is created, because the first request and the empty view read the fields they set.
 */
public class SearchFilterRoutinesFragment extends RoutesAndRoutinesBaseFragment
        implements RoutesAndRoutinesFragment, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "SearchFilterRoutinesFragment";
    /**
     * Root view kept from onViewCreated so that later methods can look up the empty view, the
     * search summary bar and the shortcut labels by id.
     */
    private View view;
    private SwipeRefreshLayout swipeRefreshWorkoutRoutine;
    private FloatingActionButton tvYoutubeWorkoutFilter;
    private LinearLayout llWorkoutRoutines;
    /**
     * True only while a non-empty list is rendered. The scroll listener reads it so that scrolling
     * up never brings the filter button back over the empty view.
     */
    private boolean isDataAvailable = false;
    /**
     * Last server list after handleWorkoutResponse has trimmed it. The layout menu items re-render
     * from it without a new request. It stays empty until the first reply arrives.
     */
    private List<Routine> routineList = new ArrayList<>();
    private MenuItem clearMenu;
    private SearchView searchViewRoutines;
    private LinearLayout routineFilterBottomSheetView;
    /**
     * Controls the filter sheet. onViewCreated makes it non-draggable, so it only expands from the
     * filter button and only collapses through the sheet's close label.
     */
    private BottomSheetBehavior<LinearLayout> routineFilterBottomSheetBehavior;
    /**
     * The three filter adapters stay null until setUpFilterView runs. That happens after the first
     * request has already been built, which is why getWorkoutRoutines checks each one for null.
     */
    private MultipleSelectionFilterRecyclerAdapter categoryFilterAdapter;
    private MultipleSelectionFilterRecyclerAdapter classTypeFilterAdapter;
    private MultipleSelectionFilterRecyclerAdapter lengthFilterAdapter;

    /**
     * Wall-clock milliseconds of the last pull-to-refresh that was allowed through. It starts at
     * zero, so the elapsed time on the first pull is huge and that pull always passes the guard in
     * onRefresh.
     */
    private long lastRefreshEpoch;

    public SearchFilterRoutinesFragment() {
        //required no args constructor
    }

    public static SearchFilterRoutinesFragment newInstance() {
        return new SearchFilterRoutinesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onPrepareOptionsMenu would
        // never be invoked for the host's menu.
        setHasOptionsMenu(true);
        // registerForActivityResult has to be called before the fragment reaches STARTED. The
        // launcher is therefore registered here, not when a routine is tapped.
        setUpActivityResultLauncher();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_filter_routines, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        swipeRefreshWorkoutRoutine = view.findViewById(R.id.workout_routine_refresh);
        swipeRefreshWorkoutRoutine.setOnRefreshListener(this);
        llWorkoutRoutines = view.findViewById(R.id.ll_search_workout_routine);
        routineFilterBottomSheetView = view.findViewById(R.id.routine_filter_view);
        routineFilterBottomSheetBehavior = BottomSheetBehavior.from(routineFilterBottomSheetView);
        // The sheet is opened and closed only in code, from the filter button and from the close
        // label in setUpFilterView.
        routineFilterBottomSheetBehavior.setDraggable(false);
        searchViewRoutines = view.findViewById(R.id.searchViewRoutines);
        // This call runs before setUpFilterView, so the filter adapters are still null. The first
        // request therefore carries only the search text, with no category, class or length
        // choices.
        getWorkoutRoutines();
        setUpFilterView();
        tvYoutubeWorkoutFilter = view.findViewById(R.id.tv_youtube_workout_filter);
        // Tapping the button hides itself and the list, then expands the sheet. The sheet's close
        // label undoes all three steps.
        tvYoutubeWorkoutFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvYoutubeWorkoutFilter.setVisibility(View.GONE);
                swipeRefreshWorkoutRoutine.setVisibility(View.GONE);
                routineFilterBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        NestedScrollView nsv = view.findViewById(R.id.workout_search_routine_nested_scrollview);
        nsv.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Hide the filter button while scrolling down, show it again while scrolling up.
                if (scrollY > oldScrollY) {
                    tvYoutubeWorkoutFilter.hide();
                } else {
                    // Scrolling up brings the button back only when routines are shown, so it
                    // never appears on top of the empty view.
                    if (isDataAvailable) {
                        tvYoutubeWorkoutFilter.show();
                    }
                }
            }
        });
    }

    /**
     * Reads the current search text and filter selections, turns them into one search request and
     * sends it asynchronously. The reply is passed to handleWorkoutResponse, and the refresh
     * spinner is stopped when a reply or a failure comes back.
     */
    private void getWorkoutRoutines() {
        swipeRefreshWorkoutRoutine.setRefreshing(true);
        String textToSearch = searchViewRoutines.getQuery().toString();
        ArrayList<String> selectedRitems = new ArrayList<>();
        // Chosen categories are sent as their display strings. When no adapter exists yet or
        // nothing is chosen, the list stays empty.
        if (categoryFilterAdapter != null && categoryFilterAdapter.getChosenItems().size() > 0)
            for (MultipleSelectionFilterRecyclerAdapter.SelectedItems i : categoryFilterAdapter.getChosenItems())
                selectedRitems.add(i.getItemString());
        ArrayList<String> selectedClassItems = new ArrayList<>();
        if (classTypeFilterAdapter != null && classTypeFilterAdapter.getChosenItems().size() > 0)
            for (MultipleSelectionFilterRecyclerAdapter.SelectedItems i : classTypeFilterAdapter.getChosenItems())
                selectedClassItems.add(i.getItemString());

        // An empty array is sent when no length bucket is chosen.
        int[] selectedLengthMinuteRange = {};
        // Several chosen length buckets are merged into one span from the smallest start to the
        // largest end. For example, chosen buckets mapping to {10,20} and {30,45} give {10,45}, so
        // the gap from 20 to 30 is included as well.
        if (lengthFilterAdapter != null && lengthFilterAdapter.getChosenItems().size() > 0) {
            int minimumLength = -1, maximumLength = -1;
            List<String> items = Arrays.asList(LENGTH_ITEMS);
            for (MultipleSelectionFilterRecyclerAdapter.SelectedItems i : lengthFilterAdapter.getChosenItems()) {
                // The chosen strings come from the adapter built over LENGTH_ITEMS, so indexOf
                // finds each one. That position then picks the matching start/end pair in
                // LENGTH_VALUES, which is why both arrays have to stay in the same order.
                int index = items.indexOf(i.getItemString());
                int[] lengthValue = LENGTH_VALUES[index];
                if (minimumLength == -1 || minimumLength > lengthValue[0])
                    minimumLength = lengthValue[0];
                if (maximumLength == -1 || maximumLength < lengthValue[1])
                    maximumLength = lengthValue[1];
            }
            selectedLengthMinuteRange = new int[]{minimumLength, maximumLength};
        }

        boolean includePopularVideos = false;
        // Popular videos are requested only when the view type is VIEWTYPE_YOUTUBE_WORKOUT.
        if (viewType == VIEWTYPE_YOUTUBE_WORKOUT)
            includePopularVideos = true;
        try {
            int selectedWorkoutType = workoutViewType;
            // Other activity types are searched with type 1024
            if (WorkoutType.isOther(workoutViewType)) {
                selectedWorkoutType = 1024;
            }
            WorkoutRoutineList.WorkoutRoutineSearchByFilterRequest searchByFilterRequest = new WorkoutRoutineList.WorkoutRoutineSearchByFilterRequest(selectedWorkoutType, textToSearch, selectedRitems, selectedClassItems, selectedLengthMinuteRange, includePopularVideos);
            Call<WeblockerResponse<WorkoutRoutineList.WorkoutRoutineResponse>> call = Weblocker.api().getRoutinesSearchByFilter(searchByFilterRequest);
            // Retrofit on Android delivers these callbacks on the main thread, so the views can be
            // touched directly inside them.
            call.enqueue(new Callback<WeblockerResponse<WorkoutRoutineList.WorkoutRoutineResponse>>() {
                @Override
                public void onResponse(Call<WeblockerResponse<WorkoutRoutineList.WorkoutRoutineResponse>> call, Response<WeblockerResponse<WorkoutRoutineList.WorkoutRoutineResponse>> callResponse) {
                    DebugLog.e(TAG, "onResponse: " + callResponse);
                    // A reply that arrives after the user has left the screen is dropped.
                    if (!isAdded()) return;
                    if (callResponse.isSuccessful()) {
                        if (callResponse.body() != null) {
                            // A null body or a null payload leaves the current list on screen
                            // untouched; the only effect is that the spinner stops.
                            WorkoutRoutineList.WorkoutRoutineResponse workoutRoutineResponse = callResponse.body().extract();
                            if (workoutRoutineResponse != null) {
                                handleWorkoutResponse(workoutRoutineResponse.getRoutines());
                            }
                        }
                    } else {
                        DebugLog.e(TAG, "sendAppPreferences: failed: " + callResponse.errorBody());
                    }
                    swipeRefreshWorkoutRoutine.setRefreshing(false);
                }

                @Override
                public void onFailure(Call<WeblockerResponse<WorkoutRoutineList.WorkoutRoutineResponse>> call, Throwable t) {
                    DebugLog.e(TAG, "onFailure: " + call);
                    DebugLog.e(TAG, "onFailure error" + t.getLocalizedMessage());
                    swipeRefreshWorkoutRoutine.setRefreshing(false);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.e(TAG, viewType + " Routine Workout exception: " + e);
        }
    }

    /**
     * Trims the reply for the routines view, stores it and chooses between the list and the empty
     * view. A null reply goes to the empty view and leaves routineList as it was.
     */
    @Override
    public void handleWorkoutResponse(List<Routine> response) {
        if (response != null) {
            if (viewType == VIEWTYPE_ROUTINES) {
                // Drop ghost routines and routines with a YouTube video
                for (Iterator<Routine> iterator = response.iterator(); iterator.hasNext(); ) {
                    Routine routine = iterator.next();
                    // A routine is dropped when it has any non-null ghost, or when it has a video
                    // whose type equals "youtube" ignoring case.
                    if (routine.getGhost() != null || (routine.isHasVideo() && routine.getRoutineDef().getVideo().getVideoType().equalsIgnoreCase("youtube"))) {
                        iterator.remove();
                    }
                }
            }
            // Stored even when empty, so a later layout switch from the menu re-renders exactly
            // what the last reply held.
            this.routineList = response;
            // A reply that the trimming above has emptied also leads to the empty view.
            if (response.size() > 0) {
                handleRoutesRoutineWorkoutData(response);
            } else {
                handleEmptyView();
            }
        } else {
            handleEmptyView();
        }
    }

    @Override
    public void handleEmptyView() {
        handleNoRoutineView();
    }

    /**
     * When routines available
     *
     * @param response list of routines
     */
    @Override
    public void handleRoutesRoutineWorkoutData(List<Routine> response) {
        isDataAvailable = true;
        tvYoutubeWorkoutFilter.setVisibility(View.VISIBLE);
        ArrayList<SectionType> categorizedRoutinesList = new ArrayList<>();
        // Both layout choices are read fresh from preferences on every call, so writing a
        // preference and calling this method again is enough to switch the layout.
        boolean showByCategory = PrefUtil.getBoolean(requireActivity(), "by_category_for_youtube_library");
        boolean showAsCarousel = PrefUtil.getBoolean(requireActivity(), "is_carousel_view_for_youtube_library");
        // The flag and the filter button above are set first, so they change even when the
        // fragment is not visible and the layout itself is left as it was.
        if (!isVisible()) {
            return;
        }
        // Gathers routines whose category list is null or empty. It is shown as the last section
        // in category mode.
        ArrayList<Routine> uncategorizedRoutines = new ArrayList<>();
        // Sections are built in CATEGORY_ITEMS order. A routine listing two matching categories
        // appears in both sections.
        for (String category : CATEGORY_ITEMS) {
            SectionType type = new SectionType();
            type.title = category;
            ArrayList<Routine> categoryRoutines = new ArrayList<>();
            for (Routine routine : response) {
                if (routine.getCategories() == null || routine.getCategories().isEmpty()) {
                    // The inner loop runs once for every category, so without this check a routine
                    // with no categories would be added once per entry in CATEGORY_ITEMS.
                    if (!uncategorizedRoutines.contains(routine)) {
                        uncategorizedRoutines.add(routine);
                    }
                } else if (routine.getCategories().contains(category)) {
                    categoryRoutines.add(routine);
                }
            }
            type.routineArrayList = categoryRoutines;
            categorizedRoutinesList.add(type);
        }
        llWorkoutRoutines.setVisibility(View.VISIBLE);
        view.findViewById(R.id.ll_youtube_workout_routine_empty_view).setVisibility(View.GONE);
        // Clearing first lets a re-render from the menu replace the old rows instead of adding a
        // second copy below them.
        llWorkoutRoutines.removeAllViews();

        // Full-list mode shows one header and one list holding the whole response. The sections
        // built above are not used in this mode.
        if (!showByCategory) {
            TextView textView = new TextView(getActivity());
            textView.setText(getString(R.string.full_list));
            textView.setTextSize(22);
            textView.setPadding(10, 0, 0, 0);
            textView.setPadding(DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8));
            RecyclerView recyclerView = new RecyclerView(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            recyclerView.setNestedScrollingEnabled(true);
            // Carousel mode uses a horizontal layout with adapter mode 0. Otherwise the list is
            // vertical and uses adapter mode 1. The same choice is repeated for each section
            // below.
            if (showAsCarousel) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL);
                recyclerView.addItemDecoration(dividerItemDecoration);
                recyclerView.setAdapter(new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, response, 0, new WorkoutRoutineAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Boolean mFavorite, Routine routine) {
                        startWorkOutActivity(mFavorite, routine);
                    }
                }));
            } else {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL);
                recyclerView.addItemDecoration(dividerItemDecoration);
                recyclerView.setAdapter(new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, response, 1, new WorkoutRoutineAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Boolean mFavorite, Routine routine) {
                        startWorkOutActivity(mFavorite, routine);
                    }
                }));
            }
            // The header and the list share one params object, each added at full width and
            // wrapped height.
            llWorkoutRoutines.addView(textView, params);
            llWorkoutRoutines.addView(recyclerView, params);
        } else {

            // Sections with an empty title or no matching routines are skipped, so categories with
            // no matches draw nothing.
            for (SectionType section : categorizedRoutinesList) {
                if (section.title.isEmpty() || section.routineArrayList.isEmpty())
                    continue;

                TextView textView = new TextView(getActivity());
                textView.setText(String.valueOf(section.title));
                textView.setTextSize(22);
                textView.setPadding(DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8));
                RecyclerView recyclerView = new RecyclerView(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                recyclerView.setNestedScrollingEnabled(true);
                if (showAsCarousel) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                    final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL);
                    recyclerView.addItemDecoration(dividerItemDecoration);
                    recyclerView.setAdapter(new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, section.routineArrayList, 0, new WorkoutRoutineAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Boolean mFavorite, Routine routine) {
                            startWorkOutActivity(mFavorite, routine);
                        }
                    }));
                } else {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                    final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL);
                    recyclerView.addItemDecoration(dividerItemDecoration);
                    recyclerView.setAdapter(new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, section.routineArrayList, 1, new WorkoutRoutineAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Boolean mFavorite, Routine routine) {
                            startWorkOutActivity(mFavorite, routine);
                        }
                    }));
                }

                llWorkoutRoutines.addView(textView, params);
                llWorkoutRoutines.addView(recyclerView, params);
            }
            // The uncategorized section is added after all category sections, and only when at
            // least one routine had no categories.
            if (!uncategorizedRoutines.isEmpty()) {
                TextView textView = new TextView(getActivity());
                textView.setText(getString(R.string.uncategorized));
                textView.setTextSize(22);
                textView.setPadding(DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8));
                RecyclerView recyclerView = new RecyclerView(getActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                recyclerView.setNestedScrollingEnabled(true);
                if (showAsCarousel) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                    final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL);
                    recyclerView.addItemDecoration(dividerItemDecoration);
                    recyclerView.setAdapter(new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, uncategorizedRoutines, 0, new WorkoutRoutineAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Boolean mFavorite, Routine routine) {
                            startWorkOutActivity(mFavorite, routine);
                        }
                    }));
                } else {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                    final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL);
                    recyclerView.addItemDecoration(dividerItemDecoration);
                    recyclerView.setAdapter(new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, uncategorizedRoutines, 1, new WorkoutRoutineAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Boolean mFavorite, Routine routine) {
                            startWorkOutActivity(mFavorite, routine);
                        }
                    }));
                }

                llWorkoutRoutines.addView(textView, params);
                llWorkoutRoutines.addView(recyclerView, params);
            }
        }
    }

    /**
     * Shows the empty screen with a support-contact link and shortcut labels for some favorite
     * activities. It also clears isDataAvailable and hides the filter button.
     */
    private void handleNoRoutineView() {
        isDataAvailable = false;
        llWorkoutRoutines.setVisibility(View.GONE);
        tvYoutubeWorkoutFilter.setVisibility(View.GONE);
        view.findViewById(R.id.ll_youtube_workout_routine_empty_view).setVisibility(View.VISIBLE);
        TextView tvYoutubePopularCategories = view.findViewById(R.id.tv_youtube_routine_popular_categories);
        // The message is built from workoutTypeDef's title, so workoutTypeDef must have been set
        // before any reply arrives.
        tvYoutubePopularCategories.setText(String.format(Locale.US, getString(R.string.there_are_no_current_youtube_workouts_for), workoutTypeDef.getTitle()));
        ImageView youtubeLogo = view.findViewById(R.id.iv_youtube_icon);
        // The logo is picked to match the current theme, dark or light.
        youtubeLogo.setImageResource(FDTheme.isDarkTheme() ? R.drawable.youtube_white : R.drawable.youtube_black);
        TextView tvContactUs = view.findViewById(R.id.tv_contact_us);
        tvContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GettingStartedInfoHelpActivity.emailSupport(getActivity());
            }
        });

        TextView tvCardio = view.findViewById(R.id.tv_youtube_routine_cardio);
        TextView tvHiit = view.findViewById(R.id.tv_youtube_routine_hiit);
        TextView tvWalk = view.findViewById(R.id.tv_youtube_routine_walk);
        TextView tvYoga = view.findViewById(R.id.tv_youtube_routine_yoga);

        // A label is shown for each favorite activity whose id matches one of the four handled
        // ids. Any other id is ignored.
        for (ActivityConfig activityConfig : Config.appConfig().favoriteActivities(false)) {
            if (activityConfig.getId() == 1) {
                tvCardio.setVisibility(View.VISIBLE);
            } else if (activityConfig.getId() == 75) {
                tvHiit.setVisibility(View.VISIBLE);
            } else if (activityConfig.getId() == 256) {
                tvWalk.setVisibility(View.VISIBLE);
            } else if (activityConfig.getId() == 65) {
                tvYoga.setVisibility(View.VISIBLE);
            }
        }
        // When none of the four labels is visible, the text above them is hidden too.
        if (tvCardio.getVisibility() == View.GONE && tvHiit.getVisibility() == View.GONE && tvWalk.getVisibility() == View.GONE && tvYoga.getVisibility() == View.GONE) {
            view.findViewById(R.id.tv_youtube_routine_popular_categories).setVisibility(View.GONE);
        }
        // Each label passes the same id that made it visible above.
        tvCardio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHomeScreen(1);
            }
        });

        tvHiit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHomeScreen(75);
            }
        });
        tvWalk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHomeScreen(256);
            }
        });
        tvYoga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHomeScreen(65);
            }
        });
    }

    /**
     * Saves the chosen workout type as the last selection, then restarts the main activity with a
     * flag marking that it was opened from this view.
     */
    private void openHomeScreen(int workoutTypeId) {
        PrefUtil.putInt(requireActivity(), "lastWorkoutSelection", workoutTypeId);
        Intent intent = new Intent(requireActivity(), AppBuild.getMainActivityClass());
        intent.putExtra("fromYoutubeLibraryView", true);
        startActivity(intent);
        // finishAffinity finishes this activity and the ones below it in the task that share its
        // affinity, so the main activity started above is left as the screen to return to.
        requireActivity().finishAffinity();
    }

    /**
     * The detail screen gets the view type, workout type and routine key. It is opened through the
     * launcher, so its result reaches the callback in setUpActivityResultLauncher.
     */
    @Override
    public void startWorkOutActivity(Boolean mFavorite, Routine routine) {
        Intent intent;
        intent = new Intent(getActivity(), RoutesAndRoutinesDetailActivity.class);
        intent.putExtra("viewType", viewType);
        intent.putExtra("workoutTypeInt", workoutViewType);
        intent.putExtra("routineKey", routine.getKey());
        routesAndRoutinesDetailResultLauncher.launch(intent);
    }

    private void setUpActivityResultLauncher() {
        routesAndRoutinesDetailResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult activityResult) {
                        // When a workout was launched, the same result code is handed to the
                        // host's caller and the host is finished.
                        if (activityResult.getResultCode() == WorkoutActivity.WORKOUT_LAUNCHED) {
                            getActivity().setResult(activityResult.getResultCode());
                            getActivity().finish();
                        } else if (activityResult.getResultCode() == WorkoutActivity.ROUTINE_WORKOUT_FAVORITE) {
                            ((SearchFilterRoutinesActivity) getActivity()).isFavoriteChanged(true);
                        }
                    }
                });
    }

    /**
     * Writes the same preference key that openHomeScreen writes, using the given activity's id.
     */
    private void storeLastWorkoutSelection(ActivityConfig activityConfig) {
        PrefUtil.putInt(getContext(), "lastWorkoutSelection", activityConfig.getId());
    }

    /**
     * All six items are added in code. onPrepareOptionsMenu then shows only one item of each
     * layout pair.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(0, R.id.saved_videos, 0, R.string.saved_videos)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, R.id.youtube_workout_create, 0, R.string.create_youtube_workout)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(0, R.id.by_category, 0, R.string.by_category)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, R.id.full_list, 0, R.string.full_list)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, R.id.carousel_view, 0, R.string.carousel_view)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, R.id.table_view, 0, R.string.table_view)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem viewCategory = menu.findItem(R.id.by_category);
        MenuItem viewList = menu.findItem(R.id.full_list);
        MenuItem viewCarousel = menu.findItem(R.id.carousel_view);
        MenuItem viewTable = menu.findItem(R.id.table_view);
        // Each pair shows the option that switches to the mode not currently active. For example,
        // while the full list is active only "by category" is offered.
        if (!PrefUtil.getBoolean(requireActivity(), "by_category_for_youtube_library")) {
            viewCategory.setVisible(true);
            viewList.setVisible(false);
        } else {
            viewCategory.setVisible(false);
            viewList.setVisible(true);
        }

        if (!PrefUtil.getBoolean(requireActivity(), "is_carousel_view_for_youtube_library")) {
            viewCarousel.setVisible(true);
            viewTable.setVisible(false);
        } else {
            viewCarousel.setVisible(false);
            viewTable.setVisible(true);
        }
    }

    /**
     * Saved videos just finishes the host activity. The four layout items write their preference
     * and re-render from routineList without a new request.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.saved_videos) {
            if (getActivity() != null)
                getActivity().finish();
        } else if (item.getItemId() == R.id.youtube_workout_create) {
            openCreateYoutubeWorkout();
        } else if (item.getItemId() == R.id.by_category) {
            PrefUtil.putBoolean(requireActivity(), "by_category_for_youtube_library", true);
            handleRoutesRoutineWorkoutData(routineList);
        } else if (item.getItemId() == R.id.full_list) {
            PrefUtil.putBoolean(requireActivity(), "by_category_for_youtube_library", false);
            handleRoutesRoutineWorkoutData(routineList);
        } else if (item.getItemId() == R.id.carousel_view) {
            PrefUtil.putBoolean(requireActivity(), "is_carousel_view_for_youtube_library", true);
            handleRoutesRoutineWorkoutData(routineList);
        } else if (item.getItemId() == R.id.table_view) {
            PrefUtil.putBoolean(requireActivity(), "is_carousel_view_for_youtube_library", false);
            handleRoutesRoutineWorkoutData(routineList);
        }
        // The superclass result is returned for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Premium members go to the video search screen. Everyone else sees an upgrade alert styled
     * for the current theme.
     */
    private void openCreateYoutubeWorkout() {
        if (MembershipAccess.isPremiumMember(getActivity())) {
            Intent intent = new Intent(getActivity(), YoutubeWorkoutSearchActivity.class);
            // This extra key is "ViewType" with a capital V, unlike the "viewType" extra sent to
            // the detail screen.
            intent.putExtra("ViewType", workoutTypeDef.getWorkoutType());
            startActivity(intent);
        } else {
            int styleId = FDTheme.isDarkTheme() ? R.style.Notes_Editor_Dialog_Dark : R.style.Notes_Editor_Dialog;
            UpgradeInfoAlert alert = UpgradeInfoAlert.newInstance(getContext(), styleId);
            alert.setFeatureInfoLink("https://my.app.example/youtube/overview");
            alert.setFeatureIcon(R.drawable.youtube_icon);
            alert.setFeatureName(getString(R.string.youtube_workouts));
            alert.show();
        }
    }

    /**
     * Runs a new search only when enough whole seconds have passed since the last accepted pull.
     * The division truncates, so 29,999 ms counts as 29 seconds.
     */
    @Override
    public void onRefresh() {
        if ((System.currentTimeMillis() - lastRefreshEpoch) / 1000 >= PULL_TO_REFRESH_GUARD_SECONDS) {
            //Pull-to-refresh cooldown time is 30 seconds
            lastRefreshEpoch = System.currentTimeMillis();
            getWorkoutRoutines();
        } else {
            // The layout turns its spinner on by itself when pulled, so a rejected pull has to
            // turn it off here.
            swipeRefreshWorkoutRoutine.setRefreshing(false);
        }
    }

    @Override
    public void setWorkoutType(WorkoutTypeDef workoutTypeDef) {
        // Read later when a request is sent, by the empty view's message and by every adapter.
        this.workoutTypeDef = workoutTypeDef;
    }

    @Override
    public void setWorkoutViewType(Integer workoutType) {
        // Sent as the workout type of each search unless it is an "other" type.
        this.workoutViewType = workoutType;
    }

    @Override
    public void setViewType(int viewType) {
        // Decides whether routines are trimmed in handleWorkoutResponse and whether popular videos
        // are requested.
        this.viewType = viewType;
    }

    private void clearFilter() {
        //Clear the search query
        searchViewRoutines.setQuery("", true);
        // The selections are reset before the request is built, so the new search goes out with no
        // text or filter at all.
        clearAdapterSelection();
        getWorkoutRoutines();
        // Hides the summary bar that setSearchFilterView showed.
        invalidateSearchView();
    }

    private void clearAdapterSelection() {
        if (classTypeFilterAdapter != null) {
            classTypeFilterAdapter.clearSelection();
        }
        if (lengthFilterAdapter != null) {
            lengthFilterAdapter.clearSelection();
        }
        if (categoryFilterAdapter != null) {
            categoryFilterAdapter.clearSelection();
        }
    }

    /**
     * Whitespace-only search text counts as empty. All three adapters are read without a null
     * check, so this may only be called after setUpFilterView.
     */
    private boolean checkAnyFilterSelected() {
        return !searchViewRoutines.getQuery().toString().trim().equalsIgnoreCase("") || lengthFilterAdapter.getChosenItems().size() > 0 || classTypeFilterAdapter.getChosenItems().size() > 0 || categoryFilterAdapter.getChosenItems().size() > 0;
    }

    /**
     * Wires the sheet's close label and builds the three filter lists. It has to run after the
     * sheet view has been looked up in onViewCreated.
     */
    private void setUpFilterView() {
        TextView tvFilterClose = routineFilterBottomSheetView.findViewById(R.id.tv_routine_filter_close);
        tvFilterClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard the search field may have opened before the sheet closes.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchViewRoutines.getWindowToken(), 0);
                tvYoutubeWorkoutFilter.setVisibility(View.VISIBLE);
                // With no text or selection, no request is sent and the current list stays on
                // screen.
                if (checkAnyFilterSelected()) {
                    getWorkoutRoutines();
                    // Shows the summary bar, whose clear label runs clearFilter.
                    setSearchFilterView();
                }
                // The sheet collapses and the list reappears 500 ms later on the thread's looper,
                // while the filter button is shown at once.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        routineFilterBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        swipeRefreshWorkoutRoutine.setVisibility(View.VISIBLE);
                    }
                }, 500);
            }
        });
        setUpCategoryFilter();
        setUpLengthFilter();
        setUpClassTypeFilter();
    }

    /**
     * Shows the bar that signals an active search and attaches clearFilter to its clear label.
     */
    private void setSearchFilterView() {
        view.findViewById(R.id.ll_search_routines_workout).setVisibility(View.VISIBLE);
        view.findViewById(R.id.tv_search_routines_workout_clear_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearFilter();
            }
        });
    }

    private void invalidateSearchView() {
        view.findViewById(R.id.ll_search_routines_workout).setVisibility(View.GONE);
    }

    /**
     * Builds the category filter from CATEGORY_ITEMS. Its header label toggles the list open or
     * shut and flips the arrow icon to match.
     */
    private void setUpCategoryFilter() {
        TextView tvCategoryFilter = routineFilterBottomSheetView.findViewById(R.id.tv_category_filter);
        RecyclerView rvCategoryFilter = routineFilterBottomSheetView.findViewById(R.id.rv_category_filter);
        rvCategoryFilter.setLayoutManager(new LinearLayoutManager(getContext()));
        rvCategoryFilter.setNestedScrollingEnabled(false);
        // The selection listener does nothing; choices are read from getChosenItems only when a
        // request is built.
        categoryFilterAdapter = new MultipleSelectionFilterRecyclerAdapter(Arrays.asList(CATEGORY_ITEMS), new MultipleSelectionFilterRecyclerAdapter.OnMultiSelectionListener() {
            @Override
            public void OnMultiSpinnerSelected(List<MultipleSelectionFilterRecyclerAdapter.SelectedItems> itemList) {

            }
        });
        rvCategoryFilter.setAdapter(categoryFilterAdapter);
        tvCategoryFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rvCategoryFilter.getVisibility() == View.VISIBLE) {
                    rvCategoryFilter.setVisibility(View.GONE);
                    tvCategoryFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_down_arrow), null);
                } else {
                    rvCategoryFilter.setVisibility(View.VISIBLE);
                    tvCategoryFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_up_arrow), null);
                }
            }
        });
    }


    private void setUpLengthFilter() {
        TextView tvLengthFilter = routineFilterBottomSheetView.findViewById(R.id.tv_length_filter);
        RecyclerView rvLengthFilter = routineFilterBottomSheetView.findViewById(R.id.rv_length_filter);
        rvLengthFilter.setLayoutManager(new LinearLayoutManager(getContext()));
        rvLengthFilter.setNestedScrollingEnabled(false);
        // Built from LENGTH_ITEMS, so each chosen string can be mapped back to its LENGTH_VALUES
        // pair in getWorkoutRoutines.
        lengthFilterAdapter = new MultipleSelectionFilterRecyclerAdapter(Arrays.asList(LENGTH_ITEMS), new MultipleSelectionFilterRecyclerAdapter.OnMultiSelectionListener() {
            @Override
            public void OnMultiSpinnerSelected(List<MultipleSelectionFilterRecyclerAdapter.SelectedItems> itemList) {

            }
        });
        rvLengthFilter.setAdapter(lengthFilterAdapter);
        tvLengthFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rvLengthFilter.getVisibility() == View.VISIBLE) {
                    rvLengthFilter.setVisibility(View.GONE);
                    tvLengthFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_down_arrow), null);
                } else {
                    rvLengthFilter.setVisibility(View.VISIBLE);
                    // On opening, the list scrolls to its last item; the category filter does not
                    // do this.
                    rvLengthFilter.scrollToPosition(lengthFilterAdapter.getItemCount() - 1);
                    tvLengthFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_up_arrow), null);
                }
            }
        });
    }

    private void setUpClassTypeFilter() {
        TextView tvClassTypeFilter = routineFilterBottomSheetView.findViewById(R.id.tv_class_type_filter);
        RecyclerView rvClassTypeFilter = routineFilterBottomSheetView.findViewById(R.id.rv_class_type_filter);
        rvClassTypeFilter.setLayoutManager(new LinearLayoutManager(getContext()));
        rvClassTypeFilter.setNestedScrollingEnabled(false);
        // Class types are shown and sent using the same CLASS_TYPE_VALUES strings.
        classTypeFilterAdapter = new MultipleSelectionFilterRecyclerAdapter(Arrays.asList(CLASS_TYPE_VALUES), new MultipleSelectionFilterRecyclerAdapter.OnMultiSelectionListener() {
            @Override
            public void OnMultiSpinnerSelected(List<MultipleSelectionFilterRecyclerAdapter.SelectedItems> itemList) {
            }
        });
        rvClassTypeFilter.setAdapter(classTypeFilterAdapter);
        tvClassTypeFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rvClassTypeFilter.getVisibility() == View.VISIBLE) {
                    rvClassTypeFilter.setVisibility(View.GONE);
                    tvClassTypeFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_down_arrow), null);
                } else {
                    rvClassTypeFilter.setVisibility(View.VISIBLE);
                    // As with the length filter, opening the list scrolls it to its last item.
                    rvClassTypeFilter.scrollToPosition(classTypeFilterAdapter.getItemCount() - 1);
                    tvClassTypeFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_up_arrow), null);
                }
            }
        });
    }
}
