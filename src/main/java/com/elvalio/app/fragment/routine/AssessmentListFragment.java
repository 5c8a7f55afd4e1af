/*
 * Shows the assessment routines that fit the selected workout type as a list, and opens the
 * assessment launcher for the routine the user taps. setWorkoutType has to run before
 * onViewCreated. The routines are filtered into the shared data list only once, in onViewCreated,
 * and a null workout type leaves that list empty. Each onResume then binds a fresh adapter over
 * the list, wires row taps and, for members without an upgrade, shows a prompt that leads to the
 * upgrades screen. When the launched screen returns the workout-launched code, the host activity
 * receives the same code and finishes.
 */
package com.elvalio.app.fragment.routine;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.elvalio.app.R;
import com.elvalio.app.activity.assessment.AssessmentLaunchActivity;
import com.elvalio.app.activity.upgrades.MyUpgradesActivity;
import com.elvalio.app.activity.workout.active.WorkoutActivity;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.app.ElvalioWorkoutTypes;
import com.elvalio.app.view.RoutesAndRoutinesFragment;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.routines.RoutineDef;
import com.elvalio.kit.routines.RoutineDefinitions;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.util.ArrayList;

/**
 * Assessment List Fragment
 */
public class AssessmentListFragment extends Fragment implements RoutesAndRoutinesFragment {

    /**
     * Tag for the two debug log lines written in onResume.
     */
    private static final String TAG = "AssessmentListFragment";

    // UI Elements
    private ListView listView = null;

    // Physical Model & Adaptors
    private ArrayList<RoutineDef> data = new ArrayList<>();
    /**
     * Created anew on every onResume; it reads data and workoutType through the enclosing fragment
     * instead of holding its own copies.
     */
    private AssessmentListAdapter adapter;

    // Workout Routines
    private RoutineDefinitions routineDefinitions;
    /**
     * Assigned only through setWorkoutType. It decides which routines setUpAssessmentData keeps,
     * the "ViewType" extra sent on launch and the icon drawn on every row.
     */
    private WorkoutTypeDef workoutType;

    // Workout Launch results
    private ActivityResultLauncher<Intent> assessmentLaunchResultLauncher;

    /**
     * Static Factory Method
     * @return new instance of AssessmentListFragment
     */
    public static AssessmentListFragment newInstance() {
        return new AssessmentListFragment();
    }

    /**
     * Default Constructor; Required empty Public constructor
     */
    public AssessmentListFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // AndroidX only lets a result launcher be registered while the fragment is being created,
        // so registration happens here rather than in onResume, where the launcher is first used.
        super.onCreate(savedInstanceState);
        // Launcher results for detail
        setUpActivityResultLauncher();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_assessment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reports this screen to analytics under the class's simple name each time a view is
        // created.
        AppAnalyticsManager.getInstance(ElvalioApplication.get())
                .startTrackingActivity(this.getClass().getSimpleName());

        // UI
        listView = view.findViewById(R.id.assessment_list_view);
        // Routine Definitions
        routineDefinitions = RoutineDefinitions.getForceInstance();

        // Must follow the routineDefinitions assignment above, because the filter loop iterates
        // that object's routines.
        setUpAssessmentData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setup List View
        adapter = new AssessmentListAdapter();
        // A new adapter is bound on each resume, so the list shows data as it stands then. The
        // adapter's inflater comes from getActivity(), which is attached by this point.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped routine is stored as the selection on the shared RoutineDefinitions
                // instance; the intent itself carries only the workout type under "ViewType". Rows
                // are only added while workoutType is non-null, so it is set when a row can be
                // tapped.
                RoutineDefinitions.getInstance().setSelectedRoutine(data.get(position));

                Intent intent = new Intent(getContext(), AssessmentLaunchActivity.class);
                intent.putExtra("ViewType", workoutType.getWorkoutType());
                // Launching through the registered launcher routes the returned result to the
                // callback built in setUpActivityResultLauncher.
                assessmentLaunchResultLauncher.launch(intent);
            }
        });

        // Checked on every resume, so the upgrade prompt reappears each time the screen returns
        // while the member is not upgraded; the list and its tap handler are bound either way.
        if (MembershipAccess.isNotUpgraded(ElvalioApplication.get())) {
            DebugLog.i(TAG, "Cardio Assessments are DISABLED");
            AlertUtil.showWithCancel(
                    getContext(),
                    getString(R.string.in_app_upgrades),
                    getString(R.string.upgrade_required_to_use_fitness_assessments),
                    getString(R.string.proceed_to_in_app_upgrades),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The prompt is dismissed first, then the upgrades screen is started
                            // on top of this one.
                            dialog.cancel();
                            startActivity(new Intent(getContext(), MyUpgradesActivity.class));
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
        } else {
            DebugLog.i(TAG, "Cardio Assessments are ENABLED");
        }
    }

    private void setUpActivityResultLauncher() {
        assessmentLaunchResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // There are no request codes; 254 asks to finish the host activity too
                        if (result.getResultCode() == WorkoutActivity.WORKOUT_LAUNCHED) {
                            // The result code is passed up unchanged before finishing, so whatever
                            // started the host activity also learns that a workout began; any
                            // other code leaves this screen open.
                            getActivity().setResult(result.getResultCode());
                            getActivity().finish();
                        }
                    }
                });
    }

    /**
     * Fills data from every known routine, keeping only the assessments that apply to the selected
     * workout type. It adds nothing when workoutType is null, which is the case if setWorkoutType
     * was not called first.
     */
    private void setUpAssessmentData() {
        // Return early: sanity check
        if (workoutType == null) { return; }

        // Iterate Routines and keep hits on Assessments
        for (RoutineDef routineDef : routineDefinitions.getRoutinesArray()) {
            // The routine's own type. It is compared with the selected type and also forms the
            // suffix of the walking assessment ids below.
            int workout_type = routineDef.getWorkoutType();

            // "PSTAssess" is kept only for bike spin types, whatever its own workout type. A
            // "PSTAssess" routine that is not an assessment falls through to the general type
            // check instead.
            if (routineDef.getId().equals("PSTAssess") &&
                    routineDef.isAssessment()) {
                if (WorkoutTypeDefManager.isWorkoutTypeDefinitionBikeSpin(workoutType)) {
                    data.add(routineDef);
                }
            } else if (workout_type == workoutType.getWorkoutType() ||
                    workout_type == 1) {
                // Must be assessment
                if (routineDef.isAssessment()) {
                    // No need for 2 cardio assess
                    if ((workoutType.getWorkoutType() == 128 ||
                         workoutType.getWorkoutType() == 2) &&
                        routineDef.getId().equals("CP30CardioAssess")) {
                        // Only that one id is skipped; other assessments for types 128 and 2 still
                        // go on to the walking check.
                        continue;
                    }
                    // Skip the walking assessment that doesn't match the unit of measure
                    if (workoutType.isWorkoutTypeDefinitionRunWalkHike()) {
                        // User prefers Standard
                        if (Profile.getInstance(ElvalioApplication.get()).isUnitOfMeasureStandard()) {
                            // With standard units the metric walking id is excluded. For a routine
                            // whose own type is 1, the id "RockportWalkingAssessMetric1" is
                            // dropped, while "RockportWalkingAssess1" and all other assessments
                            // are kept.
                            if (!routineDef.getId().equals(
                                    String.format("%s%d",
                                            "RockportWalkingAssessMetric",
                                            workout_type))) {
                                data.add(routineDef);
                            }
                        } else {
                            // User prefers Metric
                            if (!routineDef.getId().equals(
                                    String.format("%s%d",
                                            "RockportWalkingAssess",
                                            workout_type))) {
                                // Mirror of the standard case: "RockportWalkingAssess" plus the
                                // routine's own type, e.g. "RockportWalkingAssess1", is dropped
                                // here, and the metric variant stays.
                                data.add(routineDef);
                            }
                        }

                    } else {
                        // If not walking pass it along
                        data.add(routineDef);
                    }
                }
            }
        }
    }


    /**
     * Both view-type setters ignore their argument; setWorkoutType is the only one that changes
     * this fragment.
     */
    @Override
    public void setViewType(int viewType) {
        // Not implemented
    }

    @Override
    public void setWorkoutViewType(Integer workoutViewType) {
        // Not implemented
    }

    @Override
    public void setWorkoutType(WorkoutTypeDef workoutTypeDef) {
        // Must be called before onViewCreated to affect which routines are listed. A later call
        // still changes the launch extra and the row icons, but it does not refilter data.
        this.workoutType = workoutTypeDef;
    }

    //  Data Adapter For ListView

    private class AssessmentListAdapter extends BaseAdapter {
        /**
         * Obtained from the host activity in the constructor, so the adapter can only be created
         * while the fragment is attached.
         */
        private LayoutInflater inflater;

        public AssessmentListAdapter() {
            inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so a row has no identity beyond its place in data.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RoutineDef item = data.get(position);

            ViewHolder holder;
            // Recycled rows carry their ViewHolder in the view tag, so the child-view lookups
            // happen once per row view rather than once per bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.assessment_list_item, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            if (item.getName() != null) {
                holder.getPrimaryText().setText(item.getName());
                TextView textView = holder.getSecondaryText();
                // Every routine except "PSTAssess" shows its duration as minutes and seconds. 600
                // seconds gives 10, 0 and a padding "0", so "10:00 min"; 90 seconds gives "1:30
                // min". "PSTAssess" hides the secondary line instead.
                if (!item.getId().equals("PSTAssess")) {

                    // TODO: Localize String
                    String secondary_text = String.format("%d:%d%s min",
                            (item.getDurationInSeconds()) / 60,
                            (item.getDurationInSeconds() % 60),
                            ((item.getDurationInSeconds() % 60)) == 0 ? "0" : "");

                    textView.setText(secondary_text);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }

            // Every row gets the same icon, chosen from the selected workout type rather than from
            // the row's own routine.
            holder.getWorkoutImage().setImageResource(
                    ElvalioWorkoutTypes.getImageResourceByWorkoutType(
                        ElvalioApplication.get(), workoutType));

            return convertView;
        }
    }

    /**
     * Holds one row's three child views. Each is looked up on first access and cached, so a lookup
     * runs at most once per row.
     */
    private static class ViewHolder {

        private View row;

        private ImageView workoutImage = null;
        private TextView primaryText = null;
        private TextView secondaryText = null;

        public ViewHolder(View row) {
            this.row = row;
        }

        ImageView getWorkoutImage() {
            if (workoutImage == null) {
                workoutImage = (ImageView) row.findViewById(R.id.assessment_list_item_image_icon);
            }
            return workoutImage;
        }

        TextView getPrimaryText() {
            if (primaryText == null) {
                primaryText = (TextView)row.findViewById(
                        R.id.assessment_list_item_primary_text);
            }
            return primaryText;
        }

        TextView getSecondaryText() {
            if (secondaryText == null) {
                secondaryText = (TextView)row.findViewById(
                        R.id.assessment_list_item_secondary_text);
            }
            return secondaryText;
        }

    }

}
