/*
 * Confirms and performs a logout. If the account has registered, a dialog shows how many workout
 * files are stored on the device. Confirming wipes local files, preferences, singletons and
 * notifications, then shows a logged-out notice whose button opens the main activity; cancelling
 * just closes this screen. Activity tracking starts in onCreate and ends in onDestroy, with a page
 * view on each resume.
 */
package com.elvalio.app.activity.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.elvalio.app.R;
import com.elvalio.app.model.activitybests.ActivityBestsList;
import com.elvalio.app.model.activitysummary.ActivitySummaryList;
import com.elvalio.app.model.dashboard.DashboardList;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.ads.AdSettings;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.filestorage.FileUtil;
import com.elvalio.kit.partners.SharePartner;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.targetzones.TargetHeartZoneSetList;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.video.CurrentVideo;
import com.elvalio.kit.workout.WorkoutHistory;

public class LogoutActivity extends Activity {

    private static final String TAG = "LogoutActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.i(TAG, "onCreate()");

        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

        // Without a registered account the screen closes at once; the return keeps the dialog from
        // being built on a finishing activity.
        if (ElvalioAccount.getInstance(getApplicationContext()).hasRegistered() == false) {
            Toast.makeText(getApplicationContext(), "You are not logged in.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        final int workoutsOnDevice = FileUtil.retrieveDirectory(getApplicationContext(), "workouts").list().length;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.are_you_sure_you_would_like_to_logout);
        // The count prefixes the warning, so three files give "3 " followed by the warning text.
        builder.setMessage(workoutsOnDevice + " " + getString(R.string.locally_stored_workouts_will_be_lost_including));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();

                // Workout files and cached lists are removed first, then preferences, account,
                // profile and the other stores are cleared in turn.
                clearLocalData();
                PrefUtil.clearData(getApplicationContext());
                PrefUtil.clearDeviceConfigData(getApplicationContext());
                ElvalioAccount.getInstance(getApplicationContext()).clear();
                Profile.getInstance(getApplicationContext()).clear();
                WorkoutHistory.getInstance(getApplicationContext()).clear();
                ActivitySummaryList.getInstance(getApplicationContext()).clear();
                ActivityBestsList.getInstance(getApplicationContext()).clear();
                SharePartner.clear();
                DeviceConfig.getInstance().clear();
                // Any notifications this app still has posted are removed as well.
                NotificationManagerCompat.from(getApplicationContext()).cancelAll();
                AdSettings.getInstance(getApplicationContext()).clear();

                // clear the stored profile of every workout type
                WorkoutProfile.getInstance(getApplicationContext(),2).clear();
                WorkoutProfile.getInstance(getApplicationContext(),1).clear();
                WorkoutProfile.getInstance(getApplicationContext(),512).clear();
                WorkoutProfile.getInstance(getApplicationContext(),1024).clear();
                WorkoutProfile.getInstance(getApplicationContext(),128).clear();
                WorkoutProfile.getInstance(getApplicationContext(),4).clear();
                WorkoutProfile.getInstance(getApplicationContext(),256).clear();

                // clear the current video of every workout type
                new CurrentVideo(getApplicationContext(),2).clear();
                new CurrentVideo(getApplicationContext(),1).clear();
                new CurrentVideo(getApplicationContext(),512).clear();
                new CurrentVideo(getApplicationContext(),1024).clear();
                new CurrentVideo(getApplicationContext(),128).clear();
                new CurrentVideo(getApplicationContext(),4).clear();
                new CurrentVideo(getApplicationContext(),256).clear();

                // The notice has an empty message, and its button is the only way on to the main
                // activity.
                AlertUtil.show(LogoutActivity.this, getString(R.string.you_have_been_logged_out), "", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent intent = new Intent(LogoutActivity.this, AppBuild.getMainActivityClass());
                        // FLAG_ACTIVITY_CLEAR_TOP with finish() means neither this screen nor any
                        // screen above the main activity stays in the stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });
        // Cancelling clears nothing and just closes the screen.
        builder.setNegativeButton(R.string.cancel_negative_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                finish();
            }
        });
        builder.show();

    }

    @Override
    protected void onResume() {
        super.onResume();

        AppAnalyticsManager.getInstance().trackPageView("/registrationLogout");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
    }

    /**
     * Clears the dashboard list and target heart zones, then deletes each file in the workouts
     * directory by name. The logged count is the number of files listed before deletion, not the
     * number actually deleted.
     */
    void clearLocalData() {
        DashboardList.getInstance().clear();
        TargetHeartZoneSetList.clear(getApplicationContext());


        // delete workout files
        final String[] filesList = FileUtil.retrieveDirectory(getApplicationContext(), "workouts").list();
        for (int i=0;i <filesList.length; ++i) {
            String e = filesList[i];
            FileUtil.deleteFile(getApplicationContext(), "workouts", e);
        }
        DebugLog.i(TAG, filesList.length + " locally stored workouts have been removed from storage");
     }
}
