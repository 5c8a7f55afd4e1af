/*
 * Shows the user's workout routines as sections rebuilt in code inside llRouteWorkout. A favorites
 * section comes first, then either one name-sorted full list or one section per category plus an
 * uncategorized one. Each section is a horizontal or vertical RecyclerView, chosen by two stored
 * preferences. Data is requested through getWorkoutRoutines, and the list passed to
 * handleRoutesRoutineWorkoutData is stored unfiltered in routesAndRoutineList. The search query
 * and three multi-select filter adapters in a bottom sheet narrow it into routineList, which every
 * redraw uses. An info bottom sheet replaces the list when nothing is left to show. Tapping a
 * routine opens a detail activity whose result can finish the host activity or force a reload.
 */
package com.elvalio.app.fragment.routine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvalio.app.R;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.routine.RoutesAndRoutinesDetailActivity;
import com.elvalio.app.activity.workout.active.WorkoutActivity;
import com.elvalio.app.activity.workout.summary.ResultsActivity;
import com.elvalio.app.adapter.workout.routine.MultipleSelectionFilterRecyclerAdapter;
import com.elvalio.app.adapter.workout.routine.WorkoutRoutineAdapter;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.workout.routine.Routine;
import com.elvalio.app.model.workout.routine.WorkoutRoutineList;
import com.elvalio.app.view.RoutesAndRoutinesFragment;
import com.elvalio.app.widgets.UpgradeInfoAlert;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.util.DensityTool;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RoutesFragment extends RoutesAndRoutinesBaseFragment implements RoutesAndRoutinesFragment, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "RoutesFragment";
    private View view;
    private ProgressDialog progDialog;
    /**
     * Time in milliseconds of the last pull-to-refresh that passed the guard in onRefresh. It
     * starts at 0, so the first pull is measured from the epoch start.
     */
    private long lastRefreshEpoch;
    private SwipeRefreshLayout swipeRefreshWorkoutRoutine;
    /**
     * Drives the info sheet. It is made non-draggable in onViewCreated, so only code in this class
     * expands or collapses it.
     */
    private BottomSheetBehavior<LinearLayout> routeInfoBottomSheetBehavior;
    /**
     * bottomSheetView is the info sheet layout. llRouteWorkout is the container that
     * showRouteAndRoutineData empties and refills on every draw.
     */
    private LinearLayout bottomSheetView, llRouteWorkout;
    /**
     * The full, unfiltered list last handed in. getFilteredWorkoutData always reads from it, so
     * clearing the filters restores every routine without a new request.
     */
    private List<Routine> routesAndRoutineList = new ArrayList<>();
    /**
     * The filtered list that is currently drawn. Menu choices and onResume redraw from it without
     * filtering again.
     */
    private List<Routine> routineList = new ArrayList<>();
    /**
     * Floating button that opens the filter sheet. It is hidden while that sheet is open and shown
     * again by the sheet's close handler.
     */
    private FloatingActionButton tvRoutesWorkoutFilter;
    private LinearLayout routineFilterBottomSheetView;
    private BottomSheetBehavior<LinearLayout> routineFilterBottomSheetBehavior;
    private SearchView searchViewRoutines;
    /**
     * These stay null until setUpFilterView runs in onViewCreated. checkAnyFilterSelected reads
     * all three without a null check, so filtering must not run before that point.
     */
    private MultipleSelectionFilterRecyclerAdapter lengthFilterAdapter, categoryFilterAdapter, classTypeFilterAdapter;
    private MenuItem clearMenu;

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     * Configuration arrives later through the setters.
     */
    public RoutesFragment() {
    }

    /**
     * Takes no arguments. The caller must set the workout type, workout view type and view type
     * through the setters before the view is used.
     */
    public static RoutesFragment newInstance() {
        return new RoutesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Both result launchers are registered here, during creation. registerForActivityResult
        // must be called before the fragment reaches the started state.
        setUpActivityResultLauncher();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated root is kept in the field view, and the layout is not attached to the
        // container.
        view = inflater.inflate(R.layout.fragment_routes, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Wires the two bottom sheets, the filter button and the search view. It then starts the
        // first forced load.
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshWorkoutRoutine = view.findViewById(R.id.workout_routine_refresh);
        swipeRefreshWorkoutRoutine.setOnRefreshListener(this);
        llRouteWorkout = view.findViewById(R.id.ll_workout_routes);

        //setting info bottom sheet
        bottomSheetView = view.findViewById(R.id.create_routine_info_view);
        routeInfoBottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        // A sheet that cannot be dragged changes state only through the setState calls in this
        // class.
        routeInfoBottomSheetBehavior.setDraggable(false);

        view.findViewById(R.id.iv_workout_routine_info).setVisibility(View.VISIBLE);

        // Opening the info sheet also hides the swipe-refresh container, so the sheet is not drawn
        // over the list. The close handler below makes the container visible again.
        view.findViewById(R.id.iv_workout_routine_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetView.findViewById(R.id.tv_route_close).setVisibility(View.VISIBLE);
                routeInfoBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                swipeRefreshWorkoutRoutine.setVisibility(View.GONE);
            }
        });

        bottomSheetView.findViewById(R.id.tv_routine_workout_result).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), ResultsActivity.class);
                // Builds the background path as "Carousel/" followed by the photo name of
                // workoutTypeDef. workoutTypeDef must therefore be set through setWorkoutType
                // before this button is tapped.
                String path = String.format("Carousel/%s", workoutTypeDef.getCarouselPhotoName());
                intent.putExtra("background_image_path", path);
                startActivity(intent);
            }
        });

        bottomSheetView.findViewById(R.id.tv_route_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                routeInfoBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                // Closing the info sheet shows the list container again and forces a fresh reload.
                swipeRefreshWorkoutRoutine.setVisibility(View.VISIBLE);
                getWorkoutRoutines(true);
            }
        });


        //setting filter bottom sheet
        routineFilterBottomSheetView = view.findViewById(R.id.routine_filter_view);
        // The filter sheet is also made non-draggable. It opens from the floating button and
        // closes through its own close text in setUpFilterView.
        routineFilterBottomSheetBehavior = BottomSheetBehavior.from(routineFilterBottomSheetView);
        routineFilterBottomSheetBehavior.setDraggable(false);

        tvRoutesWorkoutFilter = view.findViewById(R.id.tv_routes_workout_filter);
        // Hides the button, the info sheet and the list container before it expands the filter
        // sheet, so only the filter sheet is visible. The close handler in setUpFilterView
        // restores the list and the button.
        tvRoutesWorkoutFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvRoutesWorkoutFilter.setVisibility(View.GONE);
                routeInfoBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                llRouteWorkout.setVisibility(View.GONE);
                routineFilterBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        // The search view must be found before setUpFilterView and the first load. Filtering reads
        // its query, and the filter close handler hides the keyboard through its window token.
        searchViewRoutines = view.findViewById(R.id.searchViewRoutines);
        setUpFilterView();
        // The first load is forced. It runs after the filter adapters exist, because the response
        // path reaches getFilteredWorkoutData.
        getWorkoutRoutines(true);

    }

    /**
     * Shows the refresh spinner and asks the shared WorkoutRoutineList for the routines.
     * forceRequest is passed through unchanged, and every call in this class passes true. Each
     * outcome, success, error or a synchronous exception, stops the spinner.
     */
    private void getWorkoutRoutines(boolean forceRequest) {
        swipeRefreshWorkoutRoutine.setRefreshing(true);
        try {
            WorkoutRoutineList.getInstance().getWorkoutRoutineList(new WorkoutRoutineList.WorkoutRoutineListListener() {
                @Override
                public void onComplete(List<Routine> routineList) {
                    // The listener may be called off the main thread, so view updates are posted
                    // to the UI thread, and only while the fragment is still attached.
                    if (!isAdded()) return;
                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The received list goes to handleWorkoutResponse first. The spinner
                            // stops only after that handling has run on the UI thread.
                            handleWorkoutResponse(routineList);
                            swipeRefreshWorkoutRoutine.setRefreshing(false);
                        }
                    });
                }

                @Override
                public void onError() {
                    DebugLog.e(TAG, "onError: ");
                    // A fragment that is no longer attached cannot reach its activity, so an error
                    // that arrives late is only logged.
                    if (!isAdded()) return;
                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshWorkoutRoutine.setRefreshing(false);
                        }
                    });
                }
            }, forceRequest);

        } catch (Exception e) {
            // Covers exceptions thrown while the request is being set up. These run on the calling
            // thread, so the spinner can be stopped directly. The log message starts with the
            // current viewType.
            e.printStackTrace();
            swipeRefreshWorkoutRoutine.setRefreshing(false);
            String debugDescription = viewType + " Routine Workout exception: " + e.getLocalizedMessage();
            DebugLog.e(TAG, debugDescription);
        }
    }

    @Override
    public void handleEmptyView() {
        handleNoRoutesView();
    }

    @Override
    public void handleRoutesRoutineWorkoutData(List<Routine> combineList) {
        // Only the reference is stored. With no filter active, routineList becomes this same
        // object, so the name sort in the full-list view also reorders this list.
        routesAndRoutineList = combineList;
        routineList = getFilteredWorkoutData();
        showRouteAndRoutineData(routineList);
    }

    /**
     * Rebuilds every section from scratch. It does nothing when the fragment is not visible. An
     * empty list shows the info sheet instead of sections. Otherwise it collapses the info sheet
     * and shows the filter button unless the filter sheet is open.
     */
    private void showRouteAndRoutineData(List<Routine> viewRoutineList) {
        // Both layout choices are read from preferences on each draw. A menu change therefore
        // takes effect on the next call without any other state.
        boolean categoryViewSelected = PrefUtil.getBoolean(requireActivity(), "by_category");
        boolean isCarouselView = PrefUtil.getBoolean(requireActivity(), "is_carousel_view");
        if (!isVisible()) {
            return;
        }
        if (viewRoutineList.isEmpty()) {
            handleEmptyView();
            return;
        }
        routeInfoBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // The filter button is left hidden while the filter sheet is expanded, because the sheet's
        // close handler is what shows it again.
        if (routineFilterBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED)
            tvRoutesWorkoutFilter.setVisibility(View.VISIBLE);

        ArrayList<SectionType> sectionTypeArrayList = new ArrayList<SectionType>();
        ArrayList<Routine> favoriteRoutineList = new ArrayList<>();
        ArrayList<Routine> uncategorizedRoutineList = new ArrayList<>();

        // Builds one section per entry in CATEGORY_ITEMS. It also collects favorites and
        // uncategorized routines in the same pass. The inner loop repeats for every category, so
        // the contains checks keep each routine in those two lists once. For example, a routine
        // with categories A and B lands in both sections. A routine with a null or empty category
        // list appears only under uncategorized. If CATEGORY_ITEMS is empty, the favorites and
        // uncategorized lists stay empty too.
        for (String CATEGORY_ITEM : CATEGORY_ITEMS) {
            SectionType favType = new SectionType();
            favType.title = CATEGORY_ITEM;
            ArrayList<Routine> dataList1 = new ArrayList<>();
            for (Routine routine : viewRoutineList) {
                if (routine.getCategories() != null && !routine.getCategories().isEmpty()) {
                    if (routine.getCategories().contains(CATEGORY_ITEM)) {
                        dataList1.add(routine);
                    }
                } else {
                    if (!uncategorizedRoutineList.contains(routine))
                        uncategorizedRoutineList.add(routine);
                }

                if (routine.isIs_favorite() && !favoriteRoutineList.contains(routine)) {
                    favoriteRoutineList.add(routine);
                }
            }

            favType.routineArrayList = dataList1;
            sectionTypeArrayList.add(favType);
        }

        llRouteWorkout.setVisibility(View.VISIBLE);
        // All earlier sections are removed first, so repeated draws do not stack duplicate headers
        // and lists.
        llRouteWorkout.removeAllViews();

        // The favorites section is drawn first whenever any favorite exists, in both full-list and
        // category mode.
        if (!favoriteRoutineList.isEmpty()) {
            TextView textView = new TextView(getActivity());
            textView.setText(getString(R.string.favorite));
            textView.setTextSize(22.0f);
            textView.setPadding(10, 0, 0, 0);

            Drawable icon = getResources().getDrawable(R.drawable.notes_star_on);
            // Scales the star to 75% of its intrinsic size. For a 48 by 48 icon that gives 36 by
            // 36, with the int cast dropping any fraction. setCompoundDrawables uses these bounds
            // as set.
            icon.setBounds(0, 0, (int) (icon.getIntrinsicWidth() * 0.75f), (int) (icon.getIntrinsicHeight() * 0.75f));
            textView.setCompoundDrawables(icon, null, null, null);
            textView.setCompoundDrawablePadding(10); // padding between icon and text

            RecyclerView recyclerView = new RecyclerView(getActivity());
            // One params object, full width and content height, is shared by the header and the
            // list of this section.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            recyclerView.setNestedScrollingEnabled(true);

            // The carousel preference chooses horizontal rows. Otherwise the list is vertical, and
            // the divider uses the same orientation as the list.
            if (isCarouselView) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL));
                // Taps in the favorites list go through getRoutineDetails, which opens the detail
                // activity.
                recyclerView.setAdapter(new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, favoriteRoutineList, LinearLayoutManager.HORIZONTAL, new WorkoutRoutineAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Boolean networkOnline, Routine routine) {
                        getRoutineDetails(networkOnline, routine);
                    }
                }));
            } else {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL));
                recyclerView.setAdapter(new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, favoriteRoutineList, LinearLayoutManager.VERTICAL, new WorkoutRoutineAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Boolean networkOnline, Routine routine) {
                        getRoutineDetails(networkOnline, routine);

                    }
                }));
            }

            llRouteWorkout.addView(textView, layoutParams);
            llRouteWorkout.addView(recyclerView, layoutParams);

        }

        // In full-list mode, one header and a single list of every routine are drawn after the
        // favorites, sorted by name.
        if (!categoryViewSelected) { // setting full list
            TextView textView = new TextView(getActivity());
            textView.setText(getString(R.string.full_list));
            textView.setTextSize(22.0f);
            textView.setPadding(10, 0, 0, 0);
            // Pads 8 dp on each side, converted to pixels for the screen density.
            textView.setPadding(DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8),
                    DensityTool.dipToPixels(getActivity(), 8));

            RecyclerView recyclerView = new RecyclerView(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            recyclerView.setNestedScrollingEnabled(true);

            // Sorts in place with String.compareTo, which is case-sensitive. For example, "Zumba"
            // comes before "abs" because uppercase letters have lower code points. The list sorted
            // is the one passed in, normally routineList.
            Collections.sort(viewRoutineList, new Comparator<Routine>() {
                @Override
                public int compare(Routine r1, Routine r2) {
                    return r1.getName().toString().compareTo(r2.getName().toString());
                }
            });

            if (isCarouselView) {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL));
                recyclerView.setAdapter(new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, viewRoutineList, LinearLayoutManager.HORIZONTAL, new WorkoutRoutineAdapter.OnItemClickListener() {

                    @Override
                    public void onItemClick(Boolean networkOnline, Routine data) {
                        // Full-list taps call startWorkOutActivity directly. This reaches the same
                        // detail activity as getRoutineDetails.
                        startWorkOutActivity(networkOnline, data);
                    }
                }));
            } else {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL));
                recyclerView.setAdapter(new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, viewRoutineList, LinearLayoutManager.VERTICAL, new WorkoutRoutineAdapter.OnItemClickListener() {

                    @Override
                    public void onItemClick(Boolean networkOnline, Routine data) {
                        startWorkOutActivity(networkOnline, data);
                    }
                }));
            }

            llRouteWorkout.addView(textView, layoutParams);
            llRouteWorkout.addView(recyclerView, layoutParams);

        } else {//setting up category view
            // Draws a header and a list only for categories with a non-empty title and at least
            // one routine. A category that no shown routine carries is skipped.
            for (SectionType type : sectionTypeArrayList) {
                if (!type.title.isEmpty() && !type.routineArrayList.isEmpty()) {
                    TextView textView = new TextView(getActivity());
                    textView.setText(String.valueOf(type.title));
                    textView.setTextSize(22.0f);
                    textView.setPadding(DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8),
                            DensityTool.dipToPixels(getActivity(), 8));

                    RecyclerView recyclerView = new RecyclerView(getActivity());
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Nested scrolling is turned off for category lists. The favorites, full and
                    // uncategorized lists turn it on.
                    recyclerView.setNestedScrollingEnabled(false);

                    if (isCarouselView) {
                        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL));
                        recyclerView.setAdapter(new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, type.routineArrayList, LinearLayoutManager.HORIZONTAL, new WorkoutRoutineAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(Boolean networkOnline, Routine routine) {
                                getRoutineDetails(networkOnline, routine);
                            }

                        }));

                    } else {
                        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL));
                        recyclerView.setAdapter(new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, type.routineArrayList, LinearLayoutManager.VERTICAL, new WorkoutRoutineAdapter.OnItemClickListener() {

                            @Override
                            public void onItemClick(Boolean networkOnline, Routine routine) {
                                getRoutineDetails(networkOnline, routine);
                            }
                        }));

                    }

                    llRouteWorkout.addView(textView, layoutParams);
                    llRouteWorkout.addView(recyclerView, layoutParams);
                }
            }

            // The uncategorized section is drawn last and only in category mode. The full list
            // already includes these routines.
            if (!uncategorizedRoutineList.isEmpty()) {
                TextView textView = new TextView(getActivity());
                textView.setText(getString(R.string.uncategorized));
                textView.setTextSize(22.0f);
                textView.setPadding(DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8),
                        DensityTool.dipToPixels(getActivity(), 8));

                RecyclerView recyclerView = new RecyclerView(getActivity());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                recyclerView.setNestedScrollingEnabled(true);

                if (isCarouselView) {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                    recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL));
                    recyclerView.setAdapter(new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, uncategorizedRoutineList, LinearLayoutManager.HORIZONTAL, new WorkoutRoutineAdapter.OnItemClickListener() {

                        @Override
                        public void onItemClick(Boolean networkOnline, Routine routine) {
                            getRoutineDetails(networkOnline, routine);
                        }
                    }));
                } else {
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                    recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), LinearLayoutManager.VERTICAL));
                    recyclerView.setAdapter(new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, uncategorizedRoutineList, LinearLayoutManager.VERTICAL, new WorkoutRoutineAdapter.OnItemClickListener() {

                        @Override
                        public void onItemClick(Boolean networkOnline, Routine routine) {
                            getRoutineDetails(networkOnline, routine);
                        }
                    }));
                }
                llRouteWorkout.addView(textView, layoutParams);
                llRouteWorkout.addView(recyclerView, layoutParams);
            }
        }
    }

    /**
     * Expands the info sheet and its close text in place of the list. The filter button stays
     * visible only when a search or filter is active, so the user can change the criteria that
     * emptied the list.
     */
    private void handleNoRoutesView() {
        routeInfoBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetView.findViewById(R.id.tv_route_close).setVisibility(View.VISIBLE);

        if (checkAnyFilterSelected()) {
            tvRoutesWorkoutFilter.setVisibility(View.VISIBLE);
        } else {
            tvRoutesWorkoutFilter.setVisibility(View.GONE);
        }
    }

    @Override
    public void startWorkOutActivity(Boolean networkOnline, Routine data) {
        Intent intent = new Intent(getActivity(), RoutesAndRoutinesDetailActivity.class);
        intent.putExtra("viewType", viewType);
        intent.putExtra("workoutTypeInt", workoutViewType);
        intent.putExtra("routineKey", data.getKey());
        routesAndRoutinesDetailResultLauncher.launch(intent);
    }

    /**
     * Registers two launchers. The detail launcher either finishes the host activity or reloads.
     * The web view launcher reloads after the create-routine page returns RESULT_OK.
     */
    private void setUpActivityResultLauncher() {
        routesAndRoutinesDetailResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // When a workout was started from the detail screen, the same result code
                        // is passed up and the host activity is closed. A favorite change reloads
                        // instead, so the favorites section matches the server. Other codes are
                        // ignored.
                        if (result.getResultCode() == WorkoutActivity.WORKOUT_LAUNCHED) {
                            getActivity().setResult(result.getResultCode());
                            getActivity().finish();
                        } else if (result.getResultCode() == WorkoutActivity.ROUTINE_WORKOUT_FAVORITE) {
                            getWorkoutRoutines(true);
                        }
                    }
                });


        webViewLaunchResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Only RESULT_OK from the web page triggers a forced reload. A cancelled
                        // page leaves the list as it is.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            getWorkoutRoutines(true);
                        }
                    }
                });
    }

    /**
     * Stores the id of the given config under the preference key "lastWorkoutSelection".
     */
    private void storeLastWorkoutSelection(ActivityConfig config) {
        PrefUtil.putInt(getContext(), "lastWorkoutSelection", config.getId());
    }

    @Override
    public void onRefresh() {
        long now = System.currentTimeMillis();
        if (((now - lastRefreshEpoch) / 1000) >= PULL_TO_REFRESH_GUARD_SECONDS) {
            lastRefreshEpoch = System.currentTimeMillis();
            getWorkoutRoutines(true);
        } else {
            swipeRefreshWorkoutRoutine.setRefreshing(false);
        }
    }

    @Override
    public void setWorkoutType(WorkoutTypeDef workoutTypeDef) {
        this.workoutTypeDef = workoutTypeDef;
    }

    @Override
    public void setWorkoutViewType(Integer workoutTypeInt) {
        this.workoutViewType = workoutTypeInt;
    }

    @Override
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /**
     * Forwards to startWorkOutActivity with the same arguments. The favorites, category and
     * uncategorized lists all call this method.
     */
    private void getRoutineDetails(Boolean networkOnline, Routine data) {
        startWorkOutActivity(networkOnline, data);
    }

    /**
     * Sets up the filter sheet's close handler, then builds the category, length and class type
     * sections. All three adapters exist once this returns.
     */
    private void setUpFilterView() {
        //filter view management
        TextView tvRoutineFilterClose = routineFilterBottomSheetView.findViewById(R.id.tv_routine_filter_close);
        tvRoutineFilterClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Closes the keyboard that the search view may have opened before the sheet
                // collapses.
                imm.hideSoftInputFromWindow(searchViewRoutines.getWindowToken(), 0);
                // Runs on the main thread after a 200 ms delay, once the keyboard has been asked
                // to hide. It restores the list and filter button, reapplies the filters, and
                // redraws. invalidateOptionsMenu makes onPrepareOptionsMenu run again. A fragment
                // left within the delay is no longer attached and does nothing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        swipeRefreshWorkoutRoutine.setVisibility(View.VISIBLE);
                        routineFilterBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        tvRoutesWorkoutFilter.setVisibility(View.VISIBLE);
                        routineList = getFilteredWorkoutData();
                        showRouteAndRoutineData(routineList);
                        getActivity().invalidateOptionsMenu();
                    }
                }, 200);

            }
        });

        // The three filter sections are independent. Each only has to exist before
        // checkAnyFilterSelected or getFilteredWorkoutData runs.
        setUpCategoryFilter();
        setUpLengthFilter();
        setUpClassTypeFilter();

    }

    /**
     * With no active criterion, it returns routesAndRoutineList itself rather than a copy.
     * Otherwise a routine is kept when it matches any active criterion: a name match, a chosen
     * length range, a checked category or a checked class type. For example, with the query "run"
     * and a length range chosen, "Morning Run" is kept even if its length is outside the range.
     * Results keep the order of the source list, and the contains checks keep each routine once.
     */
    private List<Routine> getFilteredWorkoutData() {
        List<Routine> filteredRoutines = new ArrayList<>();
        if (checkAnyFilterSelected()) {
            for (Routine routine : routesAndRoutineList) {
                //routine name search
                if (!searchViewRoutines.getQuery().toString().trim().equalsIgnoreCase("")) {
                    // Case-insensitive substring match on the trimmed query. It is the first test
                    // for each routine, so the routine cannot already be in the result and needs
                    // no duplicate check.
                    if (routine.getName().toLowerCase().contains(searchViewRoutines.getQuery().toString().trim().toLowerCase())) {
                        filteredRoutines.add(routine);
                    }
                }

                //setting  up filtered data as per length selection
                if (lengthFilterAdapter != null && lengthFilterAdapter.getChosenItems().size() > 0) {
                    // The routine's length is computed once, before the chosen ranges are
                    // compared.
                    int length = calculateTimeFromDistance(routine);
                    List<String> lengthItemsList = Arrays.asList(LENGTH_ITEMS);
                    for (MultipleSelectionFilterRecyclerAdapter.SelectedItems data : lengthFilterAdapter.getChosenItems()) {

                        // Chosen labels come from LENGTH_ITEMS, because the adapter was built from
                        // that array in setUpLengthFilter. Their position picks the matching row
                        // of LENGTH_VALUES, a minimum and a maximum.
                        int index = lengthItemsList.indexOf(data.getItemString());
                        int minValue = LENGTH_VALUES[index][0];
                        int maxValue = LENGTH_VALUES[index][1];

                        // Both bounds are inclusive. With a row of 20 to 30, a length of 30
                        // matches and 31 does not. A length that falls in several chosen ranges is
                        // still added once.
                        if (length >= minValue && length <= maxValue) {
                            if (!filteredRoutines.contains(routine)) {
                                filteredRoutines.add(routine);
                            }
                        }
                    }
                }

                //setting  up filtered data as per category selection
                if (categoryFilterAdapter != null && categoryFilterAdapter.getChosenItems().size() > 0) {
                    List<String> categories = routine.getCategories();
                    for (MultipleSelectionFilterRecyclerAdapter.SelectedItems data : categoryFilterAdapter.getChosenItems()) {
                        // A routine without categories never matches a category filter. The chosen
                        // item must also report isChecked.
                        if (categories != null && categories.contains(data.getItemString())) {
                            if (data.isChecked()) {
                                if (!filteredRoutines.contains(routine)) {
                                    filteredRoutines.add(routine);
                                }
                            }
                        }
                    }
                }

                //setting  up filtered data as per class type selection
                if (classTypeFilterAdapter != null && classTypeFilterAdapter.getChosenItems().size() > 0) {
                    String classType = routine.getClassType();
                    for (MultipleSelectionFilterRecyclerAdapter.SelectedItems data : classTypeFilterAdapter.getChosenItems()) {
                        // Class types are compared ignoring case and must also be checked, so
                        // "Outdoor" matches a chosen "outdoor".
                        if (classType.equalsIgnoreCase(data.getItemString())) {
                            if (data.isChecked()) {
                                if (!filteredRoutines.contains(routine)) {
                                    filteredRoutines.add(routine);
                                }
                            }
                        }
                    }
                }

            }
        } else {
            // Returning the same list object lets later code, such as the full-list sort, act on
            // the stored source.
            filteredRoutines = routesAndRoutineList;
        }


        return filteredRoutines;
    }

    /**
     * Fills the category section from CATEGORY_ITEMS. The selection callback is empty, so choices
     * are read only when the filter sheet closes. Tapping the header shows or hides the list and
     * swaps the arrow, pointing down when the list is hidden and up when it is shown.
     */
    private void setUpCategoryFilter() {
        TextView tvCategoryFilter = routineFilterBottomSheetView.findViewById(R.id.tv_category_filter);
        RecyclerView rvCategoryFilter = routineFilterBottomSheetView.findViewById(R.id.rv_category_filter);
        rvCategoryFilter.setLayoutManager(new LinearLayoutManager(getContext()));
        rvCategoryFilter.setNestedScrollingEnabled(false);

        categoryFilterAdapter = new MultipleSelectionFilterRecyclerAdapter(Arrays.asList(CATEGORY_ITEMS), new MultipleSelectionFilterRecyclerAdapter.OnMultiSelectionListener() {
            @Override
            public void OnMultiSpinnerSelected(List<MultipleSelectionFilterRecyclerAdapter.SelectedItems> selectedItems) {
            }
        });

        rvCategoryFilter.setAdapter(categoryFilterAdapter);

        tvCategoryFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rvCategoryFilter.getVisibility() == View.VISIBLE) {
                    rvCategoryFilter.setVisibility(View.GONE);
                    tvCategoryFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), (R.drawable.fit_digits_down_arrow)), null);
                } else {
                    rvCategoryFilter.setVisibility(View.VISIBLE);
                    tvCategoryFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), (R.drawable.fit_digits_up_arrow)), null);
                }
            }
        });

    }

    /**
     * Same structure as the category section, built from LENGTH_ITEMS. When the list opens, it
     * scrolls to its last item.
     */
    private void setUpLengthFilter() {
        TextView tvLengthFilter = routineFilterBottomSheetView.findViewById(R.id.tv_length_filter);
        RecyclerView rvLengthFilter = routineFilterBottomSheetView.findViewById(R.id.rv_length_filter);
        rvLengthFilter.setLayoutManager(new LinearLayoutManager(getContext()));
        rvLengthFilter.setNestedScrollingEnabled(false);

        lengthFilterAdapter = new MultipleSelectionFilterRecyclerAdapter(Arrays.asList(LENGTH_ITEMS), new MultipleSelectionFilterRecyclerAdapter.OnMultiSelectionListener() {
            @Override
            public void OnMultiSpinnerSelected(List<MultipleSelectionFilterRecyclerAdapter.SelectedItems> selectedItems) {
            }
        });

        rvLengthFilter.setAdapter(lengthFilterAdapter);

        tvLengthFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rvLengthFilter.getVisibility() == View.VISIBLE) {
                    rvLengthFilter.setVisibility(View.GONE);
                    tvLengthFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), (R.drawable.fit_digits_down_arrow)), null);
                } else {
                    rvLengthFilter.setVisibility(View.VISIBLE);
                    rvLengthFilter.scrollToPosition(lengthFilterAdapter.getItemCount() - 1);
                    tvLengthFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), (R.drawable.fit_digits_up_arrow)), null);
                }
            }
        });

    }

    /**
     * Same structure as the length section, built from CLASS_TYPE_VALUES, including the scroll to
     * the last item when the list opens.
     */
    private void setUpClassTypeFilter() {
        TextView tvClassTypeFilter = routineFilterBottomSheetView.findViewById(R.id.tv_class_type_filter);
        RecyclerView rvClassTypeFilter = routineFilterBottomSheetView.findViewById(R.id.rv_class_type_filter);
        rvClassTypeFilter.setLayoutManager(new LinearLayoutManager(getContext()));
        rvClassTypeFilter.setNestedScrollingEnabled(false);

        classTypeFilterAdapter = new MultipleSelectionFilterRecyclerAdapter(Arrays.asList(CLASS_TYPE_VALUES), new MultipleSelectionFilterRecyclerAdapter.OnMultiSelectionListener() {
            @Override
            public void OnMultiSpinnerSelected(List<MultipleSelectionFilterRecyclerAdapter.SelectedItems> selectedItems) {
            }
        });

        rvClassTypeFilter.setAdapter(classTypeFilterAdapter);

        tvClassTypeFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rvClassTypeFilter.getVisibility() == View.VISIBLE) {
                    rvClassTypeFilter.setVisibility(View.GONE);
                    tvClassTypeFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), (R.drawable.fit_digits_down_arrow)), null);
                } else {
                    rvClassTypeFilter.setVisibility(View.VISIBLE);
                    rvClassTypeFilter.scrollToPosition(classTypeFilterAdapter.getItemCount() - 1);
                    tvClassTypeFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), (R.drawable.fit_digits_up_arrow)), null);
                }
            }
        });

    }

    /**
     * True when the trimmed search text is not blank or any of the three adapters has chosen
     * items. It needs all three adapters to be created, and it decides both the filtering path and
     * whether the filter button appears in the empty view.
     */
    private boolean checkAnyFilterSelected() {
        return ((!searchViewRoutines.getQuery().toString().trim().equalsIgnoreCase("")) ||
                lengthFilterAdapter.getChosenItems().size() > 0 || categoryFilterAdapter.getChosenItems().size() > 0 || classTypeFilterAdapter.getChosenItems().size() > 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(0, R.id.routine_library, 0, R.string.library).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, R.id.routine_create, 0, R.string.create_routine).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, R.id.by_category, 0, R.string.by_category).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, R.id.full_list, 0, R.string.full_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, R.id.carousel_view, 0, R.string.carousel_view).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(0, R.id.table_view, 0, R.string.table_view).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem byCategoryMenu = menu.findItem(R.id.by_category);
        MenuItem fullListMenu = menu.findItem(R.id.full_list);
        MenuItem carouselViewMenu = menu.findItem(R.id.carousel_view);
        MenuItem tableViewMenu = menu.findItem(R.id.table_view);

        boolean categoryViewSelected = PrefUtil.getBoolean(requireActivity(), "by_category");
        if (!categoryViewSelected) {
            byCategoryMenu.setVisible(true);
            fullListMenu.setVisible(false);
        } else {
            byCategoryMenu.setVisible(false);
            fullListMenu.setVisible(true);
        }

        boolean isCarouselView = PrefUtil.getBoolean(requireActivity(), "is_carousel_view");
        if (!isCarouselView) {
            carouselViewMenu.setVisible(true);
            tableViewMenu.setVisible(false);
        } else {
            carouselViewMenu.setVisible(false);
            tableViewMenu.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.routine_library) {
            openRoutesRoutineLibraryView();
        } else if (menuItem.getItemId() == R.id.routine_library) {
            openRoutesRoutineLibraryView();
        } else if (menuItem.getItemId() == R.id.routine_create) {
            if (MembershipAccess.isLegacyOrPremiumMember(getActivity())) {
                // Builds the create-routine URL. A registered device adds "?device_id=" followed
                // by its id. workoutType is then joined with "&" if a "?" is already there, or "?"
                // if not. For example, an unregistered device gives
                // "/myroutines/create?workoutType=3", before the embed parameters are appended.
                String url = DeviceConfig.getInstance(getActivity()).getURLStringWithPath("/myroutines/create");
                if (ElvalioAccount.getInstance(getActivity()).hasRegistered()) {
                    url += "?device_id=" + ElvalioAccount.getInstance(getActivity()).getDeviceId();
                }
                url += (url.contains("?") ? "&" : "?") + "workoutType=" + workoutViewType;
                url += DeviceConfig.getInstance(getActivity()).getEmbedParamsAsString();

                // Opened through webViewLaunchResultLauncher, so a RESULT_OK from the page reloads
                // the routines.
                WebViewActivity.launchForResult(getActivity(), webViewLaunchResultLauncher, getString(R.string.create_routine), url);
            } else {
                // The alert's dialog style follows the app's dark or light theme.
                int theme = FDTheme.isDarkTheme() ?
                        R.style.Notes_Editor_Dialog_Dark : R.style.Notes_Editor_Dialog;
                UpgradeInfoAlert upgradeInfoAlert = UpgradeInfoAlert.newInstance(getActivity(), theme);
                upgradeInfoAlert.setFeatureInfoLink("https://support.vendor.example/tips-and-how-tos/routes-routines");
                upgradeInfoAlert.setFeatureIcon(R.drawable.custom_routines);
                upgradeInfoAlert.setFeatureName(getString(R.string.routes_and_routines));
                upgradeInfoAlert.show();

            }
        } else if (menuItem.getItemId() == R.id.by_category) {
            // Only the preference changes. The redraw reads it again and uses the existing
            // routineList.
            PrefUtil.putBoolean(requireActivity(), "by_category", true);
            showRouteAndRoutineData(routineList);
        } else if (menuItem.getItemId() == R.id.full_list) {
            PrefUtil.putBoolean(requireActivity(), "by_category", false);
            showRouteAndRoutineData(routineList);
        } else if (menuItem.getItemId() == R.id.carousel_view) {
            PrefUtil.putBoolean(requireActivity(), "is_carousel_view", true);
            showRouteAndRoutineData(routineList);
        } else if (menuItem.getItemId() == R.id.table_view) {
            PrefUtil.putBoolean(requireActivity(), "is_carousel_view", false);
            showRouteAndRoutineData(routineList);
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (routineList != null) {
            showRouteAndRoutineData(routineList);
        }
    }
}
