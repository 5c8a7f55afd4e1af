/*
 * A full-screen dialog that collects results filters: a free-text search plus multi-select lists
 * of activity types, durations and distances. onViewCreated wires the toolbar and search view,
 * then builds three collapsible lists, each backed by its own multi-select adapter. Adapters are
 * kept in fields and reused if the view is recreated, so chosen items persist and a list with
 * choices reopens expanded. The public getters read the search view and adapters, which are only
 * set once onViewCreated has run. Dismissing the dialog notifies the single registered
 * DismissListener.
 */
package com.elvalio.app.fragment.results;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.app.R;
import com.elvalio.app.adapter.workout.routine.MultipleSelectionFilterRecyclerAdapter;
import com.elvalio.app.app.FDTheme;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResultsFilterView extends DialogFragment {

    /**
     * Numeric ranges that pair by index with the distance labels, so index 2 {2, 4} matches "2 -
     * 4m" or "2 - 4km". Adjacent ranges share an endpoint, and Integer.MAX_VALUE stands in for the
     * open top of "20m+".
     */
    static final int[][] DISTANCE_VALUES = new int[][]{new int[]{0, 1}, new int[]{1, 2}, new int[]{2, 4},
            new int[]{4, 6}, new int[]{6, 10}, new int[]{10, 20}, new int[]{20, Integer.MAX_VALUE}};

    /**
     * Same order as DISTANCE_VALUES; setUpClassTypeFilter picks this set or the metric one from
     * the profile's unit setting.
     */
    public static final String[] DISTANCE_ITEMS_STANDARD = new String[]{"0 - 1m", "1 - 2m", "2 - 4m", "4 - 6m", "6 - 10m", "10 - 20m", "20m+"};
    public static final String[] DISTANCE_ITEMS_METRIC = new String[]{"0 - 1km", "1 - 2km", "2 - 4km", "4 - 6km", "6 - 10km", "10 - 20km", "20km+"};

    /**
     * Labels that pair by index with DURATION_VALUE. Unlike the distance ranges these do not share
     * endpoints: {0, 5} is followed by {6, 20}, and the last range runs from 61 to
     * Integer.MAX_VALUE.
     */
    public static final String[] DURATION_ITEMS = new String[]{"0m to 5m", "6m to 20m", "21m to 30m", "31m to 45m", "46m to 60m", "Above 60m"};
    public static final int[][] DURATION_VALUE = new int[][]{new int[]{0, 5}, new int[]{6, 20},
            new int[]{21, 30}, new int[]{31, 45}, new int[]{46, 60}, new int[]{61, Integer.MAX_VALUE}};

    /**
     * Each adapter is created the first time its setUp method runs and then reused, so its chosen
     * items outlive a recreated view.
     */
    private MultipleSelectionFilterRecyclerAdapter activityTypesFilterAdapter;
    private MultipleSelectionFilterRecyclerAdapter durationFilterAdapter;
    private MultipleSelectionFilterRecyclerAdapter distanceFilterAdapter;

    private LinearLayout workoutFilterBottomSheetView;
    private SearchView searchViewWorkout;

    /**
     * Workout type ids that decide which definitions appear in the activity list; it starts empty,
     * so without addActivityTypes that list shows nothing.
     */
    private List<Integer> activityTypes;
    /**
     * Holds at most one listener; addOnDismissListener replaces it rather than adding another.
     */
    private DismissListener dismissListener = null;

    public interface DismissListener {
        void onFilterDismiss();
    }

    static ResultsFilterView newInstance() {
        return new ResultsFilterView();
    }

    public ResultsFilterView() {
        activityTypes = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is chosen here because setStyle has to run before the dialog is created.
        if (FDTheme.isDarkTheme()) {
            setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog_Dark);
        } else {
            setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_FullScreenDialog_Light);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        if (dialog != null) {
            // Stretches the dialog window to full screen with a slide animation. The null check
            // covers fragments that are not shown as a dialog.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(R.style.AppTheme_Slide);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.workout_filter_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        workoutFilterBottomSheetView = view.findViewById(R.id.workout_filter_view);
        Toolbar filterToolbar = view.findViewById(R.id.results_filter_toolbar);
        // The back arrow hides the keyboard using the search view's window token, then dismisses,
        // which leads to onDismiss and the listener. searchViewWorkout is assigned further down,
        // but it is only read when the button is clicked.
        filterToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(searchViewWorkout.getWindowToken(), 0);
                checkAnyFilterSelected();
                dismiss();
            }
        });

        // Sets the sheet background to black or white to match the theme chosen in onCreate.
        if (FDTheme.isDarkTheme()){
            int backgroundColor = ContextCompat.getColor(getActivity(), R.color.elvalio_black);
            workoutFilterBottomSheetView.setBackgroundColor(backgroundColor);
        }
        else {
            int backgroundColor = ContextCompat.getColor(getActivity(), R.color.elvalio_white);
            workoutFilterBottomSheetView.setBackgroundColor(backgroundColor);
        }

        searchViewWorkout = view.findViewById(R.id.search_view_workout);

        setUpCategoryFilter();
        setUpLengthFilter();
        setUpClassTypeFilter();
    }

    /**
     * Each adapter may still be null if its setUp method has not run, hence the separate checks.
     */
    private void clearAdapterSelection() {
        if (distanceFilterAdapter != null) {
            distanceFilterAdapter.clearSelection();
        }
        if (durationFilterAdapter != null) {
            durationFilterAdapter.clearSelection();
        }
        if (activityTypesFilterAdapter != null) {
            activityTypesFilterAdapter.clearSelection();
        }
    }

    /**
     * Sets up the expandable list of activity types the user can filter by
     */
    private void setUpCategoryFilter() {
        TextView tvActivityTypeFilter = workoutFilterBottomSheetView.findViewById(R.id.tv_activity_type_filter);
        final RecyclerView rvActivityFilter = workoutFilterBottomSheetView.findViewById(R.id.rv_activity_filter);
        rvActivityFilter.setLayoutManager(new LinearLayoutManager(getContext()));
        rvActivityFilter.setNestedScrollingEnabled(false);

        // Keeps only definitions whose type id is in activityTypes, in the order
        // queryAllWorkoutTypeDefinitions returns them. Only titles reach the adapter, so a chosen
        // item identifies a type by its place in this filtered list.
        List<String> activityTypeList = new ArrayList<>();
        List<WorkoutTypeDef> workoutTypeDefList = WorkoutTypeDefManager.queryAllWorkoutTypeDefinitions();
        for (WorkoutTypeDef workoutTypeDef : workoutTypeDefList) {
            if (activityTypes.contains(workoutTypeDef.getWorkoutType()))
                activityTypeList.add(workoutTypeDef.getTitle());
        }
        // On the first setup the adapter is built from the list above; on later setups the list is
        // ignored and the existing adapter is kept. In that case the section is expanded when it
        // already has choices, so they stay visible.
        if (activityTypesFilterAdapter == null) {
            activityTypesFilterAdapter = new MultipleSelectionFilterRecyclerAdapter(activityTypeList, new MultipleSelectionFilterRecyclerAdapter.OnMultiSelectionListener() {
                @Override
                public void OnMultiSpinnerSelected(List<MultipleSelectionFilterRecyclerAdapter.SelectedItems> selectedItemsList) {
                    // Do Nothing
                }
            });
        } else if (!activityTypesFilterAdapter.getChosenItems().isEmpty()) {
            rvActivityFilter.setVisibility(View.VISIBLE);
        }
        rvActivityFilter.setAdapter(activityTypesFilterAdapter);
        // Each tap flips the list between shown and gone and swaps the header arrow to point up
        // when open and down when closed.
        tvActivityTypeFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rvActivityFilter.getVisibility() == View.VISIBLE) {
                    rvActivityFilter.setVisibility(View.GONE);
                    tvActivityTypeFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_down_arrow), null);
                } else {
                    rvActivityFilter.setVisibility(View.VISIBLE);
                    tvActivityTypeFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_up_arrow), null);
                }
            }
        });
    }

    /**
     * Sets up the expandable list of durations the user can filter by
     */
    private void setUpLengthFilter() {
        TextView tvDurationFilter = workoutFilterBottomSheetView.findViewById(R.id.tv_duration_filter);
        final RecyclerView rvDurationFilter = workoutFilterBottomSheetView.findViewById(R.id.rv_duration_filter);
        rvDurationFilter.setLayoutManager(new LinearLayoutManager(getContext()));
        rvDurationFilter.setNestedScrollingEnabled(false);
        if (durationFilterAdapter == null) {
            // The selection callback does nothing; choices are read later through getChosenItems.
            durationFilterAdapter = new MultipleSelectionFilterRecyclerAdapter(Arrays.asList(DURATION_ITEMS), new MultipleSelectionFilterRecyclerAdapter.OnMultiSelectionListener() {
                @Override
                public void OnMultiSpinnerSelected(List<MultipleSelectionFilterRecyclerAdapter.SelectedItems> selectedItemsList) {
                    // Do Nothing
                }
            });
        } else if (!durationFilterAdapter.getChosenItems().isEmpty()) {
            rvDurationFilter.setVisibility(View.VISIBLE);
        }
        rvDurationFilter.setAdapter(durationFilterAdapter);
        tvDurationFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rvDurationFilter.getVisibility() == View.VISIBLE) {
                    rvDurationFilter.setVisibility(View.GONE);
                    tvDurationFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_down_arrow), null);
                } else {
                    rvDurationFilter.setVisibility(View.VISIBLE);
                    // Expanding scrolls to the last entry; with six duration items that is
                    // position 5, "Above 60m".
                    rvDurationFilter.scrollToPosition(durationFilterAdapter.getItemCount() - 1);
                    tvDurationFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_up_arrow), null);
                }
            }
        });
    }

    /**
     * Sets up the expandable list of distances the user can filter by
     */
    private void setUpClassTypeFilter() {
        TextView tvDistanceFilter = workoutFilterBottomSheetView.findViewById(R.id.tv_distance_filter);
        final RecyclerView rvClassTypeFilter = workoutFilterBottomSheetView.findViewById(R.id.rv_distance_filter);
        rvClassTypeFilter.setLayoutManager(new LinearLayoutManager(getContext()));
        rvClassTypeFilter.setNestedScrollingEnabled(false);

        List<String> classTypeList = new ArrayList<>();

        List<String> stringList;
        Profile profile = Profile.getInstance();
        // The unit setting only matters when the adapter is first built; a reused adapter keeps
        // whichever labels it started with.
        if (profile.isUnitOfMeasureStandard()) {
            stringList = Arrays.asList(DISTANCE_ITEMS_STANDARD);
        } else {
            stringList = Arrays.asList(DISTANCE_ITEMS_METRIC);
        }
        if (distanceFilterAdapter == null) {
            distanceFilterAdapter = new MultipleSelectionFilterRecyclerAdapter(stringList, new MultipleSelectionFilterRecyclerAdapter.OnMultiSelectionListener() {
                @Override
                public void OnMultiSpinnerSelected(List<MultipleSelectionFilterRecyclerAdapter.SelectedItems> selectedItemsList) {
                    // Do Nothing
                }
            });
        } else if (!distanceFilterAdapter.getChosenItems().isEmpty()) {
            rvClassTypeFilter.setVisibility(View.VISIBLE);
        }
        rvClassTypeFilter.setAdapter(distanceFilterAdapter);
        tvDistanceFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rvClassTypeFilter.getVisibility() == View.VISIBLE) {
                    rvClassTypeFilter.setVisibility(View.GONE);
                    tvDistanceFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_down_arrow), null);
                } else {
                    rvClassTypeFilter.setVisibility(View.VISIBLE);
                    // As with durations, opening scrolls to the last entry; with seven distance
                    // labels that is position 6, "20m+" or "20km+".
                    rvClassTypeFilter.scrollToPosition(distanceFilterAdapter.getItemCount() - 1);
                    tvDistanceFilter.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.fit_digits_up_arrow), null);
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener runs after the framework has finished its own dismissal handling.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onFilterDismiss();
        }
    }

    /**
     * Passing true submits the empty query, so any query listener on the search view sees it, and
     * then every adapter's choices are cleared. It needs the view to have been created, since
     * searchViewWorkout is only set there.
     */
    public void clearFilter() {
        searchViewWorkout.setQuery("", true);
        clearAdapterSelection();
    }

    /**
     * True when the trimmed query is non-blank or any adapter has a chosen item; a query of "  "
     * with nothing chosen gives false. It reads all three adapters, which exist once onViewCreated
     * has run.
     */
    public boolean checkAnyFilterSelected() {
        return !(searchViewWorkout.getQuery().toString().trim().equalsIgnoreCase("")) || durationFilterAdapter.getChosenItems().size() > 0 ||
                distanceFilterAdapter.getChosenItems().size() > 0 || activityTypesFilterAdapter.getChosenItems().size() > 0;
    }

    public void addOnDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Returns the query as typed, without the trimming checkAnyFilterSelected applies.
     */
    public String getSearchQueryString() {
        return searchViewWorkout.getQuery().toString();
    }

    /**
     * Returns whatever list the adapter reports for its chosen activity entries.
     */
    public List<MultipleSelectionFilterRecyclerAdapter.SelectedItems> getSelectedActivityTypes() {
        return activityTypesFilterAdapter.getChosenItems();
    }

    public List<MultipleSelectionFilterRecyclerAdapter.SelectedItems> getSelectedDurations() {
        return durationFilterAdapter.getChosenItems();
    }

    public List<MultipleSelectionFilterRecyclerAdapter.SelectedItems> getSelectedDistance() {
        return distanceFilterAdapter.getChosenItems();
    }

    /**
     * Stores the caller's list itself. It must be called before the view is set up, because the
     * activity titles are built only when that adapter is first created.
     */
    public void addActivityTypes(List<Integer> activityTypes) {
        this.activityTypes =  activityTypes;
    }
}
