/*
 * Shows a completed workout's assessment results beside the user's current profile values and lets
 * the user save them as default zones. onCreateView builds the result rows through
 * addItemsToLayout only when setDataModel has already supplied a workout, and refresh rebuilds
 * them. The set-all button opens a three-way dialog. Either save choice writes the results to the
 * profile, stores a new SyncManager in the syncManager field and runs SyncTask, which reads that
 * field on a background thread while a blocking progress dialog is shown. responseFromSend reads a
 * server reply for uploaded zone sets, marks failed ones and saves the zone set list.
 */
package com.elvalio.app.fragment.workout.viewer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elvalio.app.R;
import com.elvalio.app.view.WorkoutFragment;
import com.elvalio.app.view.WorkoutView;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.targetzones.TargetHeartZoneSet;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.weblocker.SyncManager;
import com.elvalio.kit.weblocker.SyncStatusObject;
import com.elvalio.kit.workout.AssessmentResults;
import com.elvalio.kit.workout.WSnapshot;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutPresenter;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HistoricalAssessmentView extends Fragment implements WorkoutFragment {

    public static final int ALERT_TAG_SET_ALL_PROFILE = 1;
    public static final int ALERT_TAG_SET_V02MAX_PROFILE = 2;
    public static final int ALERT_TAG_SET_FITRANK_PROFILE = 3;
    public static final int ALERT_TAG_SET_LTHR_PROFILE = 4;
    public static final int ALERT_TAG_SET_MHR_PROFILE = 5;
    public static final int ALERT_TAG_SET_RHR_PROFILE = 6;
    public static final int ALERT_TAG_SET_HR_ZONES = 7;
    public static final int ALERT_TAG_SET_PACE_ZONES = 8;

    private static final String TAG = "HistoricalAssessmentView";

    TextView footer;
    Button setAllButton;
    LinearLayout assessmentLayout;
    /**
     * results, tempAssessmentHeartZoneSet and currentHeartZoneSet are reloaded on every
     * addItemsToLayout call; results is also what the dialog's save buttons write to the profile.
     */
    AssessmentResults results;
    TargetHeartZoneSet tempAssessmentHeartZoneSet;
    TargetHeartZoneSet currentHeartZoneSet;
    Profile profile;

    private int seriesType;
    private WorkoutView.WorkoutViewListener listener;
    private WorkoutPresenter workout;
    /**
     * Replaced by each save choice in the dialog and read by SyncTask.doInBackground, so it must
     * be assigned before the task is executed.
     */
    private SyncManager syncManager;


    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        // Fetched here because onCreate runs before onCreateView, and addItemsToLayout reads the
        // profile both for the current values and for the default heart zone set id.
        profile = Profile.getInstance(getActivity());
    }

    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.workout_historical_assessment, container, false);

        // setDataModel must be called before the view is created; without a workout the layout is
        // returned with no rows, and footer, setAllButton and assessmentLayout stay null.
        if (workout != null) {
            footer = (TextView) v.findViewById(R.id.workout_assessment_view_footer);
            footer.setText(workout.getRoutineDef().getName());

            setAllButton = (Button) v.findViewById(R.id.workout_assessment_view_set_all_button);
            setAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSaveDefaultZoneAlert();

                }
            });

            assessmentLayout = (LinearLayout) v.findViewById(R.id.assessment_layout);
            addItemsToLayout();
        }


        return v;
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
     * Adds one row per non-zero result, then a heart zone row when both the assessment's zone set
     * and the profile's default zone set exist. position counts the rows added so far. Before its
     * increment it picks the colour by cycling through four colours; after it, position - 1 is the
     * insertion index, so rows keep the order of these checks. Example: with FitRank 0 and VO2Max
     * and LTHR set, VO2Max gets index 0 and green, and LTHR gets index 1 and red. A fifth row
     * would wrap back to green.
     */
    private void addItemsToLayout() {
        results = workout.getAssessmentResults();
        tempAssessmentHeartZoneSet = results.createHeartZones((Workout) workout);
        currentHeartZoneSet = TargetHeartZoneSetList.getInstance(getActivity()).getZoneSetById(profile.getDefaultHeartRateZoneSetId());

        TextView type;
        TextView result;
        TextView current;
        Button setButton;
        int position = 0;

        int[] colors = {ColorUtil.getWidgetColorGreen(),ColorUtil.getWidgetColorRed(),ColorUtil.getWidgetColorOrange(),ColorUtil.getWidgetColorBlue()};

        if (results.getFitRank() != 0) {
            LinearLayout item = inflateNewAssessmentResultItem();
            //FitRank
            type = item.findViewById(R.id.workout_assessment_view_item_type);
            type.setText(getString(R.string.fitrank));
            result = item.findViewById(R.id.workout_assessment_view_item_result);
            result.setText("" + results.getFitRank());
            result.setTextColor(colors[position++ % 4]);
            current = item.findViewById(R.id.workout_assessment_view_item_current);
            // When the profile has no FitRank string, the fitness level times ten is shown
            // instead, e.g. level 7 displays "70".
            current.setText(profile.getFitRank() == null ? "" + profile.getFitnessLevelInt() * 10 : profile.getFitRank());
            setButton = item.findViewById(R.id.workout_assessment_view_item_set_button);
            // The per-row set button is hidden in every row, so saving goes only through
            // setAllButton and its dialog.
            setButton.setVisibility(View.GONE);

            assessmentLayout.addView(item, 0);
        }

        if (results.getVO2Max() != 0) {
            LinearLayout item = inflateNewAssessmentResultItem();
            //VO2Max
            type = item.findViewById(R.id.workout_assessment_view_item_type);
            type.setText(getString(R.string.vo2_max));
            result = item.findViewById(R.id.workout_assessment_view_item_result);
            // Math.round shows the result as a whole number, e.g. 47.6 displays as "48".
            result.setText("" + Math.round(results.getVO2Max()));
            result.setTextColor(colors[position++ % 4]);
            current = item.findViewById(R.id.workout_assessment_view_item_current);
            current.setText(profile.getVO2Max());
            setButton = item.findViewById(R.id.workout_assessment_view_item_set_button);
            setButton.setVisibility(View.GONE);

            assessmentLayout.addView(item, position - 1);
        }

        if (results.getLthr() != 0) {
            //LTHR
            LinearLayout item = inflateNewAssessmentResultItem();
            type = item.findViewById(R.id.workout_assessment_view_item_type);
            type.setText(R.string.lthr);
            result = item.findViewById(R.id.workout_assessment_view_item_result);
            result.setText("" + Math.round(results.getLthr()));
            result.setTextColor(colors[position++ % 4]);
            current = item.findViewById(R.id.workout_assessment_view_item_current);
            current.setText(profile.getLactateThreshold());
            setButton = item.findViewById(R.id.workout_assessment_view_item_set_button);
            setButton.setVisibility(View.GONE);

            assessmentLayout.addView(item, position - 1);
        }

        if (results.getMaxHR() != 0) {
            LinearLayout item = inflateNewAssessmentResultItem();
            //Max Heart Rate
            type = item.findViewById(R.id.workout_assessment_view_item_type);
            type.setText(getString(R.string.max_hr));
            result = item.findViewById(R.id.workout_assessment_view_item_result);
            result.setText("" + Math.round(results.getMaxHR()));
            result.setTextColor(colors[position++ % 4]);
            current = item.findViewById(R.id.workout_assessment_view_item_current);
            current.setText(profile.getHeartRateMax());
            setButton = item.findViewById(R.id.workout_assessment_view_item_set_button);
            setButton.setVisibility(View.GONE);
            assessmentLayout.addView(item, position - 1);
        }

        if (results.getRestingHR() != 0) {
            LinearLayout item = inflateNewAssessmentResultItem();
            //Resting Heart Rate
            type = item.findViewById(R.id.workout_assessment_view_item_type);
            type.setText(getString(R.string.resting_heart_rate));
            result = item.findViewById(R.id.workout_assessment_view_item_result);
            result.setText("" + Math.round(results.getRestingHR()));
            result.setTextColor(colors[position++ % 4]);

            current = item.findViewById(R.id.workout_assessment_view_item_current);
            current.setText(profile.getHeartRateSitting());
            setButton = item.findViewById(R.id.workout_assessment_view_item_set_button);
            setButton.setVisibility(View.GONE);
            assessmentLayout.addView(item, position - 1);
        }

        if (tempAssessmentHeartZoneSet != null && currentHeartZoneSet != null){
            LinearLayout item = inflateNewAssessmentResultItem();
            //HeartZone Set
            type = item.findViewById(R.id.workout_assessment_view_item_type);
            type.setText(R.string.hr_zones);
            result = item.findViewById(R.id.workout_assessment_view_item_result);
            // Min and max BPM are cast to int, which truncates, e.g. 142.9 becomes 142; Locale.US
            // keeps ASCII digits whatever the device locale.
            result.setText(String.format(Locale.US,"%d-%d",(int) tempAssessmentHeartZoneSet.getMinBPM(), (int) tempAssessmentHeartZoneSet.getMaxBPM()));
            result.setTextColor(colors[position++ % 4]);
            current = item.findViewById(R.id.workout_assessment_view_item_current);
            current.setText(String.format(Locale.US,"%d-%d",(int) currentHeartZoneSet.getMinBPM(), (int) currentHeartZoneSet.getMaxBPM()));
            setButton = item.findViewById(R.id.workout_assessment_view_item_set_button);
            setButton.setVisibility(View.GONE);
            assessmentLayout.addView(item, position - 1);
        }
    }

    /**
     * An "error" object in the reply is only logged. Otherwise each entry of "customZoneSets" is
     * matched to a local zone set by tempId when present, else by id. The first entry with no code
     * or code 0 opens the save-defaults dialog and ends the loop. Entries before it with other
     * codes get status "PUpload", except code 162, which clears the status. The list is saved
     * after the loop, also after the break, but an empty array returns before anything is saved.
     */
    public void responseFromSend(JSONObject response){

        if(response.has("error")) {
            JSONObject errorObject = JSONUtils.getJSONObject(response,"error");
            DebugLog.e(TAG,String.format("Error: Code = %s, Message = %s",JSONUtils.getString(errorObject,"code"),JSONUtils.getString(errorObject,"message")));
        }else {
            DebugLog.i(TAG,"SyncDate: " + JSONUtils.getString(response,"syncDate"));

            JSONArray zoneSets = JSONUtils.getJSONArray(response, "customZoneSets");

            if (zoneSets.length() == 0) { return; }

            DebugLog.d(TAG,"Server Response contains " + zoneSets.length() +  " zoneSets");

            TargetHeartZoneSetList zset = TargetHeartZoneSetList.getInstance(getContext());

            for(int i = 0; i < zoneSets.length(); i++) {

                JSONObject zs = JSONUtils.getJSONObjectFromArray(zoneSets, i);
                String id = JSONUtils.getString(zs, "id");
                String errorCode = JSONUtils.getString(zs, "code");
                String tempId = JSONUtils.getString(zs, "tempId");
                JSONUtils.getString(zs, "key");

                TargetHeartZoneSet zoneSet = (tempId != null ? zset.getZoneSetById(tempId) : zset.getZoneSetById(id));

                // Integer.parseInt throws NumberFormatException for a non-numeric code, which ends
                // the method before the list is saved.
                if (errorCode == null || Integer.parseInt(errorCode) == 0) {
                    showSaveDefaultZoneAlert();
                    break;
                }else{
                    DebugLog.i(TAG,String.format("Upload of zone item %s failed with error code %s",id,errorCode));

                    if(Integer.parseInt(errorCode) != 162)
                        zoneSet.setStatus("PUpload");
                    else
                        zoneSet.setStatus(null);
                }
            }

            TargetHeartZoneSetList.save(getContext());

        }
    }

    /**
     * Both save choices write the results to the profile, then build a fresh SyncManager and start
     * a SyncTask. The manager is stored before execute() because the task's background step reads
     * the field.
     */
    private void showSaveDefaultZoneAlert(){

        DebugLog.i(TAG,"showSaveDefaultZoneAlert");

        // The workout type's title fills %1$s and the localized "only" text follows after a space,
        // e.g. a title "Run" gives "Run " followed by that text.
        AlertUtil.showWithCancelNeutral(getContext(),
                getString(R.string.default_zones),
                getString(R.string.set_default_zones_for),
                String.format("%1$s " + getString(R.string.only),workout.getWorkoutTypeDef().getTitle()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Passing the workout's own type limits the saved zones to that type,
                        // unlike the -1 used by the second button.
                        results.saveToProfile((Workout) workout, workout.getWorkoutType());

                        syncManager = new SyncManager(getContext());
                        syncManager.configure(4);

                        new SyncTask().execute();
                    }
                },
                getString(R.string.all_activities),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // -1 applies the zones to all workout types
                        results.saveToProfile((Workout) workout, -1);

                        syncManager = new SyncManager(getContext());
                        syncManager.configure(4);

                        new SyncTask().execute();



                    }
                },
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        dialogInterface.dismiss();
                    }
                }
        );
    }

    /**
     * The item is inflated with a null parent, so its root layout_ attributes are not applied;
     * addView in addItemsToLayout then gives it the parent's default layout parameters.
     */
    private LinearLayout inflateNewAssessmentResultItem(){

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int layoutId = R.layout.workout_historical_assessment_item;

        LinearLayout assessmentResultItemLayout = (LinearLayout) inflater.inflate(layoutId, null);

        return assessmentResultItemLayout;
    }

    @Override
    public void refresh(){
        DebugLog.i(TAG,"refreshWidgets()");

        // Every row is cleared before rebuilding, so repeated refreshes do not stack duplicate
        // rows; assessmentLayout exists only if onCreateView ran with a workout set.
        assessmentLayout.removeAllViews();
        addItemsToLayout();
    }

    @Override
    public void onActiveWorkoutSnapshot(WSnapshot snapshot, boolean isSnapshotFinished, boolean paintGlance) {
    }

    @Override
    public void onPaused(boolean isCurrentlyPaused){
    }

    @Override
    public void onSelected(boolean isSelected, boolean isRestore){
    }




    @Override
    public void setListener(WorkoutView.WorkoutViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void setDataModel(WorkoutPresenter dataModel) {
        this.workout = dataModel;
    }

    @Override
    public void setSeriesType(int type) {
        this.seriesType = type;
    }

    @Override
    public void setOrientation(int orientation) {



    }

    @Override
    public void setDaylightMode(boolean isDaylightMode) {

    }

    /**
     * Shows a non-cancelable progress dialog, then runs the sync on the background thread with
     * itself as the step listener. It dismisses the dialog on each completed step, on each failed
     * step and when the sync ends. As an inner class it reads syncManager and calls getContext and
     * getString on the enclosing fragment.
     */
    private class SyncTask extends AsyncTask<Void, Void, Void> implements  SyncManager.SyncStepListener{

        ProgressDialog alert;
        protected void onPreExecute() {
            alert = ProgressDialog.show(getContext(), getString(R.string.please_wait_), getString(R.string.syncing_zonesets));
            // With cancelling turned off, back or an outside touch cannot close the dialog while
            // the sync runs; only the listener callbacks close it.
            alert.setCancelable(false);
            alert.show();

        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // The task passes itself, so results come back only through the SyncStepListener
            // callbacks below; onPostExecute does nothing.
            syncManager.beginSyncing(this);

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            DebugLog.i(TAG,"onProgressUpdate()");
        }

        @Override
        protected void onCancelled() {
            DebugLog.i(TAG,"Cancelled");
        }

        @Override
        public void onPostExecute(Void result) {


        }

        @Override
        public void onSyncStatus(SyncStatusObject status) {

        }

        @Override
        public void syncStepComplete(SyncManager.SyncStep syncStep, JSONObject response) {

            alert.dismiss();
            // Only the zone set upload shows the "set default" confirmation toast; every
            // completed step closes the dialog.
            if(syncStep.getSyncStep() == SyncManager.SYNC_STEP_SEND_CUSTOM_DEFAULT_ZONE) {
                // Steps complete on the sync thread; a toast needs the UI thread.
                getActivity().runOnUiThread(() -> Toast.makeText(getContext(),getString(R.string.set_default),Toast.LENGTH_LONG).show());
            }

            DebugLog.i(TAG,"syncStepComplete() " + response);

        }

        @Override
        public void syncStepFailed(SyncManager.SyncStep syncStep, String errorMessage) {
            alert.dismiss();
            DebugLog.i(TAG,"syncStepFailed(): " + errorMessage);
        }

        @Override
        public void syncCompleted(boolean sessionExpired) {
            alert.dismiss();
        }
    }


}
