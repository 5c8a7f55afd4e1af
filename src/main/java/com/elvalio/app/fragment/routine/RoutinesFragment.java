/*
 * Shows the user's workout routines as titled lists and lets the user search, filter, refresh,
 * open and create routines. onViewCreated wires the views and the filter sheet, then asks
 * WorkoutRoutineList for routines. The answer comes back on the UI thread and is kept in
 * routesAndRoutineList. getFilteredWorkoutData narrows it into routineList, which
 * showRouteAndRoutineData draws. Two stored flags, "by_category" and "is_carousel_view", choose
 * between one name-sorted list or one section per category, and between horizontal or vertical
 * rows; the options menu flips them. Results from the detail screen and the create web view either
 * finish the host activity or force a fresh fetch.
 */
package com.elvalio.app.fragment.routine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvalio.app.R;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.routine.RoutesAndRoutinesDetailActivity;
import com.elvalio.app.activity.workout.active.WorkoutActivity;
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
import com.elvalio.kit.workout.WorkoutType;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RoutinesFragment extends RoutesAndRoutinesBaseFragment implements RoutesAndRoutinesFragment, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = RoutinesFragment.class.getSimpleName();
    /**
     * Its spinner is turned on by each fetch and off by every outcome of that fetch. It is hidden
     * while the filter sheet is open and shown again when the sheet closes.
     */
    private SwipeRefreshLayout swipeRefreshWorkoutRoutine;
    /**
     * The two containers swap visibility: llNoRoutinesWorkoutView is the zero state, and
     * llRoutinesWorkout holds the generated title and list pairs.
     */
    private LinearLayout llNoRoutinesWorkoutView, llRoutinesWorkout;
    /**
     * The floating button that opens the filter sheet. It is hidden while the sheet is expanded
     * and while the zero state shows with no filter active.
     */
    private FloatingActionButton tvRoutesWorkoutFilter;
    private BottomSheetBehavior<LinearLayout> routineFilterBottomSheetBehavior;
    private LinearLayout routineFilterBottomSheetView;


    /**
     * Both lists start empty. routesAndRoutineList is replaced when
     * handleRoutesRoutineWorkoutData stores the first response, and getFilteredWorkoutData
     * iterates it.
     */
    private List<Routine> routesAndRoutineList = new ArrayList<>(), routineList = new ArrayList<>();
    /**
     * All three adapters are built in setUpFilterView. They hold the chosen length, class-type and
     * category options that filtering and checkAnyFilterSelected read.
     */
    private MultipleSelectionFilterRecyclerAdapter lengthFilterAdapter, classTypeFilterAdapter, categoryFilterAdapter;
    private SearchView searchViewRoutines;
    /**
     * Time in milliseconds of the last accepted pull-to-refresh. It starts at 0, so the first pull
     * always passes the guard in onRefresh.
     */
    private long lastRefreshEpoch;
    /**
     * The inflated root is kept so that emptyViewClickListeners can find the zero-state buttons
     * after onCreateView returns.
     */
    private View view;

    public static RoutinesFragment newInstance() {
        return new RoutinesFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // called, and the view-mode items never appear.
        setHasOptionsMenu(true);
        // Activity-result launchers must be registered before the fragment reaches the created
        // state. Doing it here guarantees both launchers exist before any click can use them.
        setUpActivityResultLauncher();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_routines, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup pull to refresh container
        swipeRefreshWorkoutRoutine = view.findViewById(R.id.workout_routine_refresh);
        swipeRefreshWorkoutRoutine.setOnRefreshListener(this);

        llNoRoutinesWorkoutView = view.findViewById(R.id.ll_routines_no_workout_view);
        llRoutinesWorkout = view.findViewById(R.id.ll_workout_routine);

        routineFilterBottomSheetView = view.findViewById(R.id.routine_filter_view);
        // BottomSheetBehavior.from requires the view's parent to be a CoordinatorLayout with a
        // bottom-sheet behavior set in the layout.
        routineFilterBottomSheetBehavior = BottomSheetBehavior.from(routineFilterBottomSheetView);

        // the bottom sheet can't be dragged closed
        routineFilterBottomSheetBehavior.setDraggable(false);

        tvRoutesWorkoutFilter = view.findViewById(R.id.tv_routes_workout_filter);
        tvRoutesWorkoutFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the sheet hides the floating button and the list, so only the filter
                // sheet is visible. The close handler in setUpFilterView restores both.
                tvRoutesWorkoutFilter.setVisibility(View.GONE);
                swipeRefreshWorkoutRoutine.setVisibility(View.GONE);
                routineFilterBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        searchViewRoutines = view.findViewById(R.id.searchViewRoutines);

        // Order matters here. setUpFilterView creates the filter adapters, and
        // getFilteredWorkoutData and checkAnyFilterSelected dereference those adapters when the
        // first fetch returns. The fetch therefore starts last.
        emptyViewClickListeners();
        setUpFilterView();
        // The cached list may be served here. Only pull-to-refresh and returning results pass
        // true.
        getWorkoutRoutines(false);
    }

    /**
     * Wires the three buttons of the zero-state view: open the library, open the routes page in an
     * external viewer, and create a routine.
     */
    private void emptyViewClickListeners() {
        // click listeners for zero view, search, learn more, create buttons.
        view.findViewById(R.id.tv_routine_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRoutesRoutineLibraryView();
            }
        });

        view.findViewById(R.id.tv_routine_learn_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = DeviceConfig.getInstance(getActivity()).getURLStringWithPath("routes");
                // The embed parameters go after a bare "?". For example, path URL P becomes "P?"
                // followed by whatever getEmbedParamsAsString returns.
                url = url + "?" + DeviceConfig.getInstance(getActivity()).getEmbedParamsAsString();
                DebugLog.e(TAG, "routes URL:", url);
                // ACTION_VIEW hands the URL to whatever app on the device handles it, such as a
                // browser. If no app handles it, startActivity throws.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        view.findViewById(R.id.tv_routine_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only legacy or premium members reach the create page. Everyone else gets the
                // upgrade dialog.
                if (MembershipAccess.isLegacyOrPremiumMember(getActivity())) {

                    String webAppUrl = DeviceConfig.getInstance(getContext()).getURLStringWithPath("/myroutines/create");
                    // A registered account adds its device id as the first query parameter. The
                    // next line then chooses "&" or "?" so that workoutType joins correctly.
                    String fullURI = ElvalioAccount.getInstance(getContext()).hasRegistered() ? webAppUrl + "?device_id=" + ElvalioAccount.getInstance(getContext()).getDeviceId() : webAppUrl;
                    int workoutType = workoutViewType;
                    // Types that WorkoutType.isOther accepts are sent as the fixed value 1024, and
                    // all other types are sent as is. For example, a registered device with type 3
                    // gives ".../myroutines/create?device_id=D&workoutType=3". An unregistered one
                    // gives "...create?workoutType=3".
                    fullURI += (fullURI.contains("?") ? "&" : "?") + "workoutType=" + (WorkoutType.isOther(workoutType) ? 1024 : workoutType);
                    // The embed parameter string is appended directly, with no separator added
                    // here.
                    fullURI += DeviceConfig.getInstance(getContext()).getEmbedParamsAsString();
                    // The result goes to webViewLaunchResultLauncher, which refetches with
                    // forceRefresh on RESULT_OK.
                    WebViewActivity.launchForResult(getActivity(), webViewLaunchResultLauncher, getString(R.string.create_routine), fullURI);
                } else {
                    int styleRef = FDTheme.isDarkTheme() ? R.style.Notes_Editor_Dialog_Dark : R.style.Notes_Editor_Dialog;
                    UpgradeInfoAlert alert = UpgradeInfoAlert.newInstance(getActivity(), styleRef);
                    alert.setFeatureInfoLink("https://support.vendor.example/tips-and-how-tos/routes-routines");
                    alert.setFeatureIcon(R.drawable.custom_routines);
                    alert.setFeatureName(getString(R.string.routes_and_routines));
                    alert.show();
                }
            }
        });
    }

    /**
     * Starts an asynchronous load and shows the spinner. The listener's two callbacks may arrive
     * off the main thread, so each one posts its view work to the UI thread and stops the spinner.
     */
    private void getWorkoutRoutines(boolean forceRefresh) {
        swipeRefreshWorkoutRoutine.setRefreshing(true);
        try {
            WorkoutRoutineList.WorkoutRoutineListListener allWorkoutRouteList = new WorkoutRoutineList.WorkoutRoutineListListener() {
                @Override
                public void onComplete(List<Routine> routineList) {
                    // Once the fragment is detached, requireActivity would throw, so late
                    // responses are dropped.
                    if (isAdded()) {
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The routine list is handed to handleWorkoutResponse before the
                                // spinner stops.
                                handleWorkoutResponse(routineList);
                                swipeRefreshWorkoutRoutine.setRefreshing(false);
                            }
                        });
                    }
                }

                @Override
                public void onError() {
                    DebugLog.e(TAG, "onError: ");
                    if (isAdded()) {
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshWorkoutRoutine.setRefreshing(false);
                            }
                        });
                    }
                }
            };
            WorkoutRoutineList.getInstance().getWorkoutRoutineList(allWorkoutRouteList, forceRefresh);
        } catch (Exception e) {
            e.printStackTrace();
            swipeRefreshWorkoutRoutine.setRefreshing(false);
            DebugLog.e(TAG, viewType + " Routine Workout exception: " + e);
        }
    }


    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Six items are added, but onPrepareOptionsMenu hides one item of each view-mode pair, so
        // at most four are visible at once.
        menu.add(Menu.NONE, R.id.routine_library, Menu.NONE, R.string.library).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, R.id.routine_create, Menu.NONE, R.string.create_routine).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, R.id.by_category, Menu.NONE, R.string.by_category).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, R.id.full_list, Menu.NONE, R.string.full_list).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, R.id.carousel_view, Menu.NONE, R.string.carousel_view).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menu.add(Menu.NONE, R.id.table_view, Menu.NONE, R.string.table_view).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);

    }

    /**
     * Each flag pair shows only the item that switches away from the current mode. For example,
     * with "by_category" true the menu offers "full list" and hides "by category".
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem byCategory = menu.findItem(R.id.by_category);
        MenuItem fullList = menu.findItem(R.id.full_list);

        MenuItem carouselView = menu.findItem(R.id.carousel_view);
        MenuItem tableView = menu.findItem(R.id.table_view);

        if (!PrefUtil.getBoolean(requireActivity(), "by_category")) {
            byCategory.setVisible(true);
            fullList.setVisible(false);
        } else {
            byCategory.setVisible(false);
            fullList.setVisible(true);
        }

        if (!PrefUtil.getBoolean(requireActivity(), "is_carousel_view")) {
            carouselView.setVisible(true);
            tableView.setVisible(false);
        } else {
            carouselView.setVisible(false);
            tableView.setVisible(true);
        }
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Both library branches open the same screen.
        if (item.getItemId() == R.id.routine_library) {
            openRoutesRoutineLibraryView();
        } else if (item.getItemId() == R.id.routine_library) {
            openRoutesRoutineLibraryView();
        } else if (item.getItemId() == R.id.routine_create) {
            // Same membership gate and URL building as the zero-state create button. Here
            // workoutViewType is sent unchanged, without the isOther mapping.
            if (MembershipAccess.isLegacyOrPremiumMember(getActivity())) {

                String webAppUrl = DeviceConfig.getInstance(getActivity()).getURLStringWithPath("/myroutines/create");
                String fullURI = ElvalioAccount.getInstance(getActivity()).hasRegistered() ? webAppUrl + "?device_id=" + ElvalioAccount.getInstance(getActivity()).getDeviceId() : webAppUrl;
                fullURI += (fullURI.contains("?") ? "&" : "?") + "workoutType=" + workoutViewType;
                fullURI += DeviceConfig.getInstance(getActivity()).getEmbedParamsAsString();
                WebViewActivity.launchForResult(getActivity(), webViewLaunchResultLauncher, getString(R.string.create_routine), fullURI);
            } else {
                int styleRef = FDTheme.isDarkTheme() ? R.style.Notes_Editor_Dialog_Dark : R.style.Notes_Editor_Dialog;
                UpgradeInfoAlert alert = UpgradeInfoAlert.newInstance(getActivity(), styleRef);
                alert.setFeatureInfoLink("https://support.vendor.example/tips-and-how-tos/routes-routines");
                alert.setFeatureIcon(R.drawable.custom_routines);
                alert.setFeatureName(getString(R.string.routes_and_routines));
                alert.show();
            }
        } else if (item.getItemId() == R.id.by_category) {
            // Each view-mode item stores its flag and redraws the current routineList at once. The
            // visible menu items change the next time the menu is prepared.
            PrefUtil.putBoolean(requireActivity(), "by_category", true);
            // update current data
            showRouteAndRoutineData(routineList);
        } else if (item.getItemId() == R.id.full_list) {
            PrefUtil.putBoolean(requireActivity(), "by_category", false);
            // update current data
            showRouteAndRoutineData(routineList);
        } else if (item.getItemId() == R.id.carousel_view) {
            PrefUtil.putBoolean(requireActivity(), "is_carousel_view", true);
            // update current data
            showRouteAndRoutineData(routineList);
        } else if (item.getItemId() == R.id.table_view) {
            PrefUtil.putBoolean(requireActivity(), "is_carousel_view", false);
            // update current data
            showRouteAndRoutineData(routineList);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by showRouteAndRoutineData when the list to draw is empty.
     */
    @Override
    public void handleEmptyView() {
        handleNoRoutineView();
    }

    /**
     * Receives routines fetched from the server. The full set is kept for later refiltering, and
     * only the filtered subset is stored in routineList and drawn.
     */
    @Override
    public void handleRoutesRoutineWorkoutData(List<Routine> data) {
        routesAndRoutineList = data;
        // get filtered data
        List<Routine> filteredData = getFilteredWorkoutData();
        routineList = filteredData;
        showRouteAndRoutineData(routineList);
    }

    /**
     * Rebuilds llRoutinesWorkout from scratch each time. The order is an optional Favorites
     * section, then either one name-sorted full list or one section per category plus an
     * Uncategorized section. Every section is a TextView title followed by its own RecyclerView.
     */
    private void showRouteAndRoutineData(List<Routine> data) {
        boolean isByCategory = PrefUtil.getBoolean(requireActivity(), "by_category");
        boolean isCarouselView = PrefUtil.getBoolean(requireActivity(), "is_carousel_view");
        // skip if the fragment isn't visible
        if (!isVisible())
            return;

        // if response is empty
        if (data.isEmpty()) {
            handleEmptyView();
        } else {
            llNoRoutinesWorkoutView.setVisibility(View.GONE);
            // The filter button stays hidden while the sheet is open, so results redrawn behind
            // the sheet don't bring it back.
            if (routineFilterBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED)
                tvRoutesWorkoutFilter.setVisibility(View.VISIBLE);
            ArrayList<SectionType> sectionTypeList = new ArrayList<>();
            List<Routine> favoriteRoutineList = new ArrayList<>();
            List<Routine> uncategorizedRoutineList = new ArrayList<>();

            // One pass per category over all routines fills that category's section. A routine
            // with several categories appears in several sections. Routines with null or empty
            // categories are collected once as uncategorized. For example, with categories A and
            // B, a routine tagged [A, B] lands in both sections, and an untagged one only in
            // Uncategorized.
            for (String categoryItem : CATEGORY_ITEMS) {
                SectionType sectionType = new SectionType();
                sectionType.title = categoryItem;

                ArrayList<Routine> routineArrayList = new ArrayList<>();
                for (Routine route : data) {
                    if (route.getCategories() != null && !route.getCategories().isEmpty()) {
                        if (route.getCategories().contains(categoryItem)) {
                            routineArrayList.add(route);
                        }
                    } else {
                        // the routes are visited once per category, so guard against duplicates
                        if (!uncategorizedRoutineList.contains(route)) {
                            uncategorizedRoutineList.add(route);
                        }
                    }

                    // Favorites are collected inside the category loop, so each routine is seen
                    // once per category. The contains check keeps each favorite once.
                    if (route.isIs_favorite()) {
                        if (!favoriteRoutineList.contains(route)) {
                            favoriteRoutineList.add(route);
                        }
                    }
                }

                sectionType.routineArrayList = routineArrayList;
                sectionTypeList.add(sectionType);
            }

            // Removing the old children first keeps repeated calls, such as those from onResume or
            // a menu change, from stacking duplicate sections.
            llRoutinesWorkout.removeAllViews();
            llRoutinesWorkout.setVisibility(View.VISIBLE);
            llRoutinesWorkout.invalidate();

            if (!favoriteRoutineList.isEmpty()) {
                TextView title = new TextView(getActivity());
                title.setText(getString(R.string.favorite));
                title.setTextSize(22);
                title.setPadding(10, 0, 0, 0);
                Drawable d = getResources().getDrawable(R.drawable.notes_star_on);
                // The star is drawn at 75% of its intrinsic size. For example, a 48×48 px drawable
                // is given bounds of 36×36.
                d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * 0.75F), (int) (d.getIntrinsicHeight() * 0.75F));
                title.setCompoundDrawables(d, null, null, null);
                title.setCompoundDrawablePadding(10);
                // This four-sided 8 dp padding replaces the left-only padding set a few lines
                // above.
                title.setPadding(DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8));


                // set up recycler view to show data.
                RecyclerView recyclerViewChildRoutines = new RecyclerView(getActivity());
                LinearLayout.LayoutParams layoutParamsChild = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                recyclerViewChildRoutines.setNestedScrollingEnabled(true);

                // Carousel mode uses a horizontal row and passes 0 to the adapter. Table mode uses
                // a vertical list and passes 1. All five section builders below follow this same
                // pattern.
                if (isCarouselView) {
                    recyclerViewChildRoutines.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerViewChildRoutines.getContext(), DividerItemDecoration.HORIZONTAL);
                    recyclerViewChildRoutines.addItemDecoration(dividerItemDecoration);
                    WorkoutRoutineAdapter adapter = new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, favoriteRoutineList, 0, new WorkoutRoutineAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Boolean isFreemium, Routine routine) {
                            startWorkOutActivity(isFreemium, routine);
                        }
                    });
                    recyclerViewChildRoutines.setAdapter(adapter);
                } else {
                    recyclerViewChildRoutines.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerViewChildRoutines.getContext(), DividerItemDecoration.VERTICAL);
                    recyclerViewChildRoutines.addItemDecoration(dividerItemDecoration);
                    WorkoutRoutineAdapter adapter = new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, favoriteRoutineList, 1, new WorkoutRoutineAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Boolean isFreemium, Routine routine) {
                            startWorkOutActivity(isFreemium, routine);
                        }
                    });
                    recyclerViewChildRoutines.setAdapter(adapter);
                }

                // add to the final view
                llRoutinesWorkout.addView(title, layoutParamsChild);
                llRoutinesWorkout.addView(recyclerViewChildRoutines, layoutParamsChild);
            }


            if (!isByCategory) {
                TextView title = new TextView(getActivity());
                title.setText(getString(R.string.full_list));
                title.setTextSize(22);
                title.setPadding(10, 0, 0, 0);
                title.setPadding(DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8));


                // set up recycler view to show data.
                RecyclerView recyclerViewChildRoutines = new RecyclerView(getActivity());
                LinearLayout.LayoutParams layoutParamsChild = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                recyclerViewChildRoutines.setNestedScrollingEnabled(true);

                // sort routines
                Collections.sort(data, new Comparator<Routine>() {
                    @Override
                    public int compare(Routine o1, Routine o2) {
                        return o1.getName().toString().compareTo(o2.getName().toString());
                    }
                });
                if (isCarouselView) {
                    recyclerViewChildRoutines.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerViewChildRoutines.getContext(), DividerItemDecoration.HORIZONTAL);
                    recyclerViewChildRoutines.addItemDecoration(dividerItemDecoration);
                    WorkoutRoutineAdapter adapter = new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, data, 0, new WorkoutRoutineAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Boolean isFreemium, Routine routine) {
                            startWorkOutActivity(isFreemium, routine);
                        }
                    });
                    recyclerViewChildRoutines.setAdapter(adapter);
                } else {
                    recyclerViewChildRoutines.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerViewChildRoutines.getContext(), DividerItemDecoration.VERTICAL);
                    recyclerViewChildRoutines.addItemDecoration(dividerItemDecoration);
                    WorkoutRoutineAdapter adapter = new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, data, 1, new WorkoutRoutineAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Boolean isFreemium, Routine routine) {
                            startWorkOutActivity(isFreemium, routine);
                        }
                    });
                    recyclerViewChildRoutines.setAdapter(adapter);
                }

                // add to the final view
                llRoutinesWorkout.addView(title, layoutParamsChild);
                llRoutinesWorkout.addView(recyclerViewChildRoutines, layoutParamsChild);
            } else {
                for (SectionType sectionType : sectionTypeList) {
                    // Sections with an empty title or no matching routines are skipped, so only
                    // categories that have routines get a heading.
                    if (!sectionType.title.isEmpty() && !sectionType.routineArrayList.isEmpty()) {
                        TextView title = new TextView(getActivity());
                        title.setText(String.valueOf(sectionType.title));
                        title.setTextSize(22);
                        title.setPadding(DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(),8), DensityTool.dipToPixels(getActivity(), 8));

                        // set up recycler view to show data.
                        RecyclerView recyclerViewChildRoutines = new RecyclerView(getActivity());
                        LinearLayout.LayoutParams layoutParamsChild = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        recyclerViewChildRoutines.setNestedScrollingEnabled(true);

                        if (isCarouselView) {
                            recyclerViewChildRoutines.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerViewChildRoutines.getContext(), DividerItemDecoration.HORIZONTAL);
                            recyclerViewChildRoutines.addItemDecoration(dividerItemDecoration);
                            WorkoutRoutineAdapter adapter = new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, sectionType.routineArrayList, 0, new WorkoutRoutineAdapter.OnItemClickListener() {
                                @Override
                                public void onItemClick(Boolean isFreemium, Routine routine) {
                                    startWorkOutActivity(isFreemium, routine);
                                }
                            });
                            recyclerViewChildRoutines.setAdapter(adapter);
                        } else {
                            recyclerViewChildRoutines.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerViewChildRoutines.getContext(), DividerItemDecoration.VERTICAL);
                            recyclerViewChildRoutines.addItemDecoration(dividerItemDecoration);
                            WorkoutRoutineAdapter adapter = new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, sectionType.routineArrayList, 1, new WorkoutRoutineAdapter.OnItemClickListener() {
                                @Override
                                public void onItemClick(Boolean isFreemium, Routine routine) {
                                    startWorkOutActivity(isFreemium, routine);
                                }
                            });
                            recyclerViewChildRoutines.setAdapter(adapter);
                        }

                        // add to the final view
                        llRoutinesWorkout.addView(title, layoutParamsChild);
                        llRoutinesWorkout.addView(recyclerViewChildRoutines, layoutParamsChild);
                    }
                }

                // add only if uncategorized routines exist
                if (!uncategorizedRoutineList.isEmpty()) {
                    TextView title = new TextView(getActivity());
                    title.setText(getString(R.string.uncategorized));
                    title.setTextSize(22);
                    title.setPadding(DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8), DensityTool.dipToPixels(getActivity(), 8));


                    // set up recycler view to show data.
                    RecyclerView recyclerViewChildRoutines = new RecyclerView(getActivity());
                    LinearLayout.LayoutParams layoutParamsChild = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    recyclerViewChildRoutines.setNestedScrollingEnabled(true);

                    if (isCarouselView) {
                        recyclerViewChildRoutines.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerViewChildRoutines.getContext(), DividerItemDecoration.HORIZONTAL);
                        recyclerViewChildRoutines.addItemDecoration(dividerItemDecoration);
                        WorkoutRoutineAdapter adapter = new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, uncategorizedRoutineList, 0, new WorkoutRoutineAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(Boolean isFreemium, Routine routine) {
                                startWorkOutActivity(isFreemium, routine);
                            }
                        });
                        recyclerViewChildRoutines.setAdapter(adapter);
                    } else {
                        recyclerViewChildRoutines.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
                        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerViewChildRoutines.getContext(), DividerItemDecoration.VERTICAL);
                        recyclerViewChildRoutines.addItemDecoration(dividerItemDecoration);
                        WorkoutRoutineAdapter adapter = new WorkoutRoutineAdapter(ElvalioApplication.get(), workoutTypeDef, uncategorizedRoutineList, 1, new WorkoutRoutineAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(Boolean isFreemium, Routine routine) {
                                startWorkOutActivity(isFreemium, routine);
                            }
                        });
                        recyclerViewChildRoutines.setAdapter(adapter);
                    }

                    // add to the final view
                    llRoutinesWorkout.addView(title, layoutParamsChild);
                    llRoutinesWorkout.addView(recyclerViewChildRoutines, layoutParamsChild);
                }
            }
        }
    }

    /**
     * Shows the zero-state view. The filter button stays visible while any filter is active, so a
     * user whose filter matched nothing can still reopen the sheet and clear it.
     */
    private void handleNoRoutineView() {
        llRoutinesWorkout.setVisibility(View.GONE);
        llNoRoutinesWorkoutView.setVisibility(View.VISIBLE);
        if (checkAnyFilterSelected()) {
            tvRoutesWorkoutFilter.setVisibility(View.VISIBLE);
        } else {
            tvRoutesWorkoutFilter.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the detail screen for one routine, identified by its key, along with the current view
     * type and workout type. The result returns through routesAndRoutinesDetailResultLauncher.
     */
    @Override
    public void startWorkOutActivity(Boolean isFreemium, Routine routine) {
        Intent intent = new Intent(getActivity(), RoutesAndRoutinesDetailActivity.class);
        intent.putExtra("viewType", viewType);
        intent.putExtra("workoutTypeInt", workoutViewType);
        intent.putExtra("routineKey", routine.getKey());
        routesAndRoutinesDetailResultLauncher.launch(intent);
    }


    private void setUpActivityResultLauncher() {
        routesAndRoutinesDetailResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // When a workout was launched from the detail screen, the same result code
                        // is passed to the host activity, which is then finished.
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
                        // Only a successful return from the create page triggers a refetch.
                        // Cancelling leaves the current list as it is.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            getWorkoutRoutines(true);
                        }
                    }
                });
    }

    /**
     * Saves the given config's id under the "lastWorkoutSelection" key through PrefUtil.
     */
    private void storeLastWorkoutSelection(ActivityConfig config) {
        PrefUtil.putInt(getContext(), "lastWorkoutSelection", config.getId());
    }

    @Override
    public void onRefresh() {
        // Elapsed time is truncated to whole seconds before the comparison. For example, with a
        // guard of 30, a pull 29.9 s after the last accepted one counts as 29 and is rejected, and
        // the spinner is simply stopped. lastRefreshEpoch advances only on accepted pulls.
        if ((System.currentTimeMillis() - lastRefreshEpoch) / 1000 >= PULL_TO_REFRESH_GUARD_SECONDS) {
            lastRefreshEpoch = System.currentTimeMillis();
            getWorkoutRoutines(true);
        } else {
            swipeRefreshWorkoutRoutine.setRefreshing(false);
        }
    }

    /**
     * The setters below only store values in inherited fields. Adapters, intents and create URLs
     * read those fields later, so they must be set before those paths run.
     */
    @Override
    public void setWorkoutType(WorkoutTypeDef type) {
        workoutTypeDef = type;
    }

    @Override
    public void setWorkoutViewType(Integer workoutViewType) {
        this.workoutViewType = workoutViewType;
    }

    @Override
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /**
     * Filter choices take effect only when the sheet is closed. The three adapters' selection
     * callbacks are empty, and getFilteredWorkoutData reads their chosen items at close time.
     */
    private void setUpFilterView() {
        TextView tvCloseFilterView = routineFilterBottomSheetView.findViewById(R.id.tv_routine_filter_close);
        tvCloseFilterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The soft keyboard may still be open from the search field inside the sheet, so
                // it is dismissed first.
                imm.hideSoftInputFromWindow(searchViewRoutines.getWindowToken(), 0);
                tvRoutesWorkoutFilter.setVisibility(View.VISIBLE);
                // The keyboard is hidden immediately. The sheet collapse, filter reapplication and
                // menu rebuild run 200 ms later on the main thread's Handler. The rebuilt list
                // comes from routesAndRoutineList, so no network fetch happens. A fragment left
                // within the delay is no longer attached and does nothing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        routineFilterBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        tvRoutesWorkoutFilter.setVisibility(View.VISIBLE);
                        swipeRefreshWorkoutRoutine.setVisibility(View.VISIBLE);

                        // reload new data
                        List<Routine> filteredData = getFilteredWorkoutData();
                        routineList = filteredData;
                        showRouteAndRoutineData(routineList);
                        // Invalidating the menu makes onPrepareOptionsMenu run again and match the
                        // view-mode items to the stored flags.
                        getActivity().invalidateOptionsMenu();
                    }
                }, 200);
            }
        });

        setUpCategoryFilter();
        setUpLengthFilter();
        setUpClassTypeFilter();
    }

    /**
     * A routine is kept if it matches any active filter: the name search, any chosen length range,
     * any chosen category, or any chosen class type. Filters are combined as a union, not an
     * intersection. With no filter active, the full list object itself is returned, not a copy.
     */
    private List<Routine> getFilteredWorkoutData() {
        List<Routine> workoutFilteredLis = new ArrayList<>();
        if (checkAnyFilterSelected()) {
            for (Routine routine : routesAndRoutineList) {

                // filter by routine name
                if (!searchViewRoutines.getQuery().toString().trim().equalsIgnoreCase("")) {
                    if (routine.getName().toLowerCase().contains(searchViewRoutines.getQuery().toString().trim().toLowerCase())) {
                        workoutFilteredLis.add(routine);
                    }
                }


                // filtering by length
                if (lengthFilterAdapter != null) {
                    if (lengthFilterAdapter.getChosenItems().size() > 0) {
                        int maxLength, minLength;
                        List<String> arrayLengthList = Arrays.asList(LENGTH_ITEMS);

                        int routineLength = calculateTimeFromDistance(routine);
                        for (MultipleSelectionFilterRecyclerAdapter.SelectedItems selectedItems : lengthFilterAdapter.getChosenItems()) {
                            // Each chosen label is mapped back to its position in LENGTH_ITEMS to
                            // read its bounds from LENGTH_VALUES. Both bounds are inclusive. For
                            // example, with a range of 20 to 30, routines of length 20, 25 and 30
                            // all match, and 31 does not.
                            int index = arrayLengthList.indexOf(selectedItems.getItemString());
                            minLength = LENGTH_VALUES[index][0];
                            maxLength = LENGTH_VALUES[index][1];

                            if (routineLength >= minLength && routineLength <= maxLength)
                                if (!workoutFilteredLis.contains(routine))
                                    workoutFilteredLis.add(routine);
                        }
                    }
                }

                // filtering by category
                if (categoryFilterAdapter != null) {
                    if (categoryFilterAdapter.getChosenItems().size() > 0) {
                        List<String> tempCategoryList = routine.getCategories();
                        for (MultipleSelectionFilterRecyclerAdapter.SelectedItems selectedItems : categoryFilterAdapter.getChosenItems()) {
                            // A category counts only if the chosen item is also checked and the
                            // routine's category list is non-null and contains that exact string.
                            if (tempCategoryList != null && tempCategoryList.contains(selectedItems.getItemString()) && selectedItems.isChecked()) {
                                if (!workoutFilteredLis.contains(routine))
                                    workoutFilteredLis.add(routine);
                            }
                        }
                    }
                }

                // filtering by class type
                if (classTypeFilterAdapter != null) {
                    if (classTypeFilterAdapter.getChosenItems().size() > 0) {
                        String temoClassType = routine.getClassType();
                        for (MultipleSelectionFilterRecyclerAdapter.SelectedItems selectedItems : classTypeFilterAdapter.getChosenItems()) {
                            // Class types are compared ignoring case, and the chosen item must
                            // also be checked.
                            if (temoClassType.equalsIgnoreCase(selectedItems.getItemString()) && selectedItems.isChecked()) {
                                if (!workoutFilteredLis.contains(routine))
                                    workoutFilteredLis.add(routine);
                            }
                        }
                    }
                }
            }
            return workoutFilteredLis;
        } else {
            return routesAndRoutineList;
        }
    }

    /**
     * Builds the category option list from CATEGORY_ITEMS. Tapping the header collapses or expands
     * the list and flips its arrow icon.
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
                    tvCategoryFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_down_arrow), null);
                } else {
                    rvCategoryFilter.setVisibility(View.VISIBLE);
                    tvCategoryFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_up_arrow), null);
                }
            }
        });
    }

    /**
     * Builds the length option list from LENGTH_ITEMS. Its labels are the same strings that
     * getFilteredWorkoutData looks up to find each range.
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
                    tvLengthFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_down_arrow), null);
                } else {
                    rvLengthFilter.setVisibility(View.VISIBLE);
                    // On expand, the list scrolls to its last option.
                    rvLengthFilter.scrollToPosition(lengthFilterAdapter.getItemCount() - 1);
                    tvLengthFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_up_arrow), null);
                }
            }
        });
    }

    /**
     * Builds the class-type option list from CLASS_TYPE_VALUES. Expanding it also scrolls to the
     * last option.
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
                    tvClassTypeFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_down_arrow), null);
                } else {
                    rvClassTypeFilter.setVisibility(View.VISIBLE);
                    rvClassTypeFilter.scrollToPosition(classTypeFilterAdapter.getItemCount() - 1);
                    tvClassTypeFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_up_arrow), null);
                }
            }
        });
    }


    /**
     * Returns true when the trimmed search text is non-empty or any of the three adapters has a
     * chosen item. All three adapters must already exist, so this may only run after
     * setUpFilterView.
     */
    private boolean checkAnyFilterSelected() {
        return !searchViewRoutines.getQuery().toString().trim().equalsIgnoreCase("") || lengthFilterAdapter.getChosenItems().size() > 0 || classTypeFilterAdapter.getChosenItems().size() > 0 || categoryFilterAdapter.getChosenItems().size() > 0;
    }

    @Override
    public void onResume() {
        // Redraws from the stored routineList without fetching, so view-mode changes made
        // elsewhere and redraws skipped while the fragment was hidden show up on return.
        super.onResume();
        // update existing view as per user selected view type (category/full list, carousel/table)
        if (routineList != null)
            showRouteAndRoutineData(routineList);
    }

}
