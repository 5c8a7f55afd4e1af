/*
 * Lets the user pick one sharing or export target for a workout and returns that choice to the
 * caller as an activity result. onCreate requires the "workout_viewer_workout_id" extra; without
 * it the screen logs an error and closes. When the extra is present, it wires ten target rows to
 * this click handler and starts five content checkboxes as checked. A click builds a result intent
 * carrying the clicked view's id under "SHARE", sets RESULT_OK and finishes; the up arrow instead
 * returns RESULT_CANCELED.
 */
package com.elvalio.app.activity.workout;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.kit.development.DebugLog;

import java.util.HashMap;

/**
 * Companion activity to WorkoutViewer to show available options for sharing a workout.
 */
public class ShareWorkoutActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = ShareWorkoutActivity.class.getName();

    private String workoutId;
    private CheckBox cbMetrics;
    private CheckBox cbCharts;
    private CheckBox cbMaps;
    private CheckBox cbNotes;
    private CheckBox cbOnlieWebLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_workout);
        getSupportActionBar().setTitle(getString(R.string.share_workout));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();

        // Click listeners and checkbox fields are set up only in this branch, so the screen is
        // usable only when the id extra is present.
        if (bundle != null && bundle.getString("workout_viewer_workout_id") != null) {
            workoutId = bundle.getString("workout_viewer_workout_id");

            findViewById(R.id.share_copy).setOnClickListener(this);
            findViewById(R.id.share_email).setOnClickListener(this);
            findViewById(R.id.share_facebook).setOnClickListener(this);
            findViewById(R.id.share_export_gpx).setOnClickListener(this);
            findViewById(R.id.share_export_tcx).setOnClickListener(this);
            findViewById(R.id.share_export_csv).setOnClickListener(this);
            findViewById(R.id.share_run_keeper).setOnClickListener(this);
            findViewById(R.id.share_strava).setOnClickListener(this);
            findViewById(R.id.share_training_peaks).setOnClickListener(this);
            findViewById(R.id.share_google_fit).setOnClickListener(this);

            cbMetrics = (CheckBox) findViewById(R.id.cb_metric);
            cbCharts = (CheckBox) findViewById(R.id.cb_chart);
            cbMaps = (CheckBox) findViewById(R.id.cb_maps);
            cbNotes = (CheckBox) findViewById(R.id.cb_notes);
            cbOnlieWebLink = (CheckBox) findViewById(R.id.cb_online_web_link);

            // All five content options start checked, so an untouched email share asks for every
            // section.
            boolean selectAll = true;

            cbMetrics.setChecked(selectAll);
            cbCharts.setChecked(selectAll);
            cbMaps.setChecked(selectAll);
            cbNotes.setChecked(selectAll);
            cbOnlieWebLink.setChecked(selectAll);

        } else {
            DebugLog.e(TAG, "WorkoutViewer requires workout id to instantiate!");
            finish();
        }
    }

    @Override
    public void onClick(View v) {

        // The result carries the clicked row's resource id, which the caller compares against the
        // same R.id values to decide what to do.
        Intent intent = new Intent();

        switch (v.getId()) {
            case R.id.share_copy:
                intent.putExtra("SHARE", R.id.share_copy);
                break;
            case R.id.share_email:
                // Only email carries the checkbox states: a HashMap (Serializable, so putExtra
                // accepts it) from "Metrics", "Charts", "Maps", "Notes" and "Online_Web_Link" to
                // each box's checked state. For example, with notes unchecked the map holds
                // Notes=false and the other four true.
                HashMap<String, Boolean> hashMap = new HashMap<>();
                hashMap.put("Metrics", cbMetrics.isChecked());
                hashMap.put("Charts", cbCharts.isChecked());
                hashMap.put("Maps", cbMaps.isChecked());
                hashMap.put("Notes", cbNotes.isChecked());
                hashMap.put("Online_Web_Link", cbOnlieWebLink.isChecked());

                intent.putExtra("SHARE", R.id.share_email);
                intent.putExtra("States", hashMap);
                break;
            case R.id.share_facebook:
                intent.putExtra("SHARE", R.id.share_facebook);
                break;
            case R.id.share_export_gpx:
                intent.putExtra("SHARE", R.id.share_export_gpx);
                break;
            case R.id.share_export_tcx:
                intent.putExtra("SHARE", R.id.share_export_tcx);
                break;
            case R.id.share_export_csv:
                intent.putExtra("SHARE", R.id.share_export_csv);
                break;
            case R.id.share_run_keeper:
                intent.putExtra("SHARE", R.id.share_run_keeper);
                break;
            case R.id.share_strava:
                intent.putExtra("SHARE", R.id.share_strava);
                break;
            case R.id.share_training_peaks:
                intent.putExtra("SHARE", R.id.share_training_peaks);
                break;

            case R.id.share_google_fit:
                intent.putExtra("SHARE", R.id.share_google_fit);
                break;

        }

        // Listeners are set only on the ten handled rows, so any click that reaches here has put
        // "SHARE" into the intent before it returns as RESULT_OK.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Cancelling tells the caller that no target was chosen; the superclass handler still
            // runs after finish.
            setResult(RESULT_CANCELED);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
