/*
 * Shows a screen asking whether to turn on voice coaching, then forwards the user to the daily
 * activity tracking onboarding screen. The yes and skip buttons write the choice to DeviceConfig,
 * refresh the default voice setting and mark the WorkoutProfile as changed. The toolbar item only
 * updates the profile and proceeds as an acceptance. startNextActivity logs the choice for new
 * users and launches the next screen, and the result callback ends this screen when that one
 * reports success.
 */
package com.elvalio.app.activity.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.preferences.ActivityTypeDefinitions;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.WorkoutProfile;
import com.google.firebase.analytics.FirebaseAnalytics;

public class VoiceCoachOnboardingActivity extends BaseActivity {

    private static final String TAG = "VoiceCoachOnBoardingActivity";

    WorkoutProfile profile;
    private ActivityResultLauncher<Intent> dailyActivityTrackingOnboardingResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_activity);
        setBackground();
        // Fetched once in onCreate and shared by the button and menu handlers, so it must be set
        // before any of them can fire.
        profile = WorkoutProfile.getInstance(getApplicationContext(), 0);
        getSupportActionBar().setTitle(R.string.voice_coaching_permission);
        // Missing extra means false; this flag decides analytics logging and is passed on to the
        // next screen.
        isNewUserFlow = getIntent().getBooleanExtra("is_new_user_flow_flag", false);
        ImageView onboardingImage = (ImageView)  findViewById(R.id.onboarding_image);
        onboardingImage.setImageResource(R.drawable.voice_coaching);
        TextView shareTextView = (TextView) findViewById(R.id.onboarding_text);
        shareTextView.setText(R.string.would_you_like_to_enable_voice_coaching);
        Button yesButton = (Button) findViewById(R.id.onboarding_yes_button);
        Button skipButton = (Button) findViewById(R.id.onboarding_skip_button);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acceptance is recorded in DeviceConfig, the activity-type defaults and the
                // profile, in that order, before moving on.
                DeviceConfig.getInstance( ElvalioApplication.get() ).setVoiceMasterSwitchOn( true );
                ActivityTypeDefinitions.getInstance().changeDefaultVoiceSetting();
                profile.setMasterSwitchOnOff(true);
                profile.setVoiceProfileChanged(true);
                startNextActivity(true);
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the yes handler with the switch off, and still counts as a voice profile
                // change.
                DeviceConfig.getInstance( ElvalioApplication.get()). setVoiceMasterSwitchOn( false );
                ActivityTypeDefinitions.getInstance().changeDefaultVoiceSetting();
                profile.setMasterSwitchOnOff(false);
                profile.setVoiceProfileChanged(true);
                startNextActivity(false);
            }
        });
        setUpActivityResultLauncher();
    }

    private void setBackground() {

        //only non-BeColorado builds set the onboarding background image
        if (AppBuild.isBeColoradoBuild()) {
        }
        else {
            ImageView imageView = (ImageView) findViewById(R.id.activity_selector_view_image);
            imageView.setImageResource(R.drawable.elvalio_onboarding);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_onboarding_permission_activity, menu);
        // Each menu title gets a 1.3x size span over its full length, so a nine-character title is
        // spanned from 0 to 9.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            SpannableString s = new SpannableString(menu.getItem(i).getTitle().toString());
            int l = s.length();
            s.setSpan(new RelativeSizeSpan(1.3f), 0,l, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mi.setTitle(s);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unlike the yes button, this path updates only the profile and does not touch
        // DeviceConfig or ActivityTypeDefinitions.
        if ( item.getItemId() == R.id.permission_next ) {
            profile.setMasterSwitchOnOff(true);
            profile.setVoiceProfileChanged(true);
            startNextActivity(true);
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isNewUserFlow = false;
    private boolean clicked = false;
    private void startNextActivity(Boolean accept) {
        Bundle bundle = new Bundle();
        // true is logged as "accept" and false as "skip" under the event "onboard_audio".
        if (accept) {
            bundle.putString("action", "accept");
        } else {
            bundle.putString("action", "skip");
        }
        if (isNewUserFlow) {
            FirebaseAnalytics.getInstance(VoiceCoachOnboardingActivity.this).logEvent("onboard_audio", bundle);
        }

        // clicked stays set until the next screen returns. Later taps still log analytics, but the
        // next screen opens at most once at a time.
        if (!clicked) {
            clicked = true;
            Log.e("Hello","in");
            Intent startActivitydailyActivityTrackingOnboardingIntent =
                    new Intent(this.getApplicationContext(), DailyActivityTrackingOnboardingActivity.class);
            startActivitydailyActivityTrackingOnboardingIntent.putExtra("is_new_user_flow_flag", isNewUserFlow);
            // The invite code is forwarded only when this screen received one, so later screens
            // can see it.
            if (getIntent().hasExtra("inviteCode")) {
                startActivitydailyActivityTrackingOnboardingIntent.putExtra("inviteCode", getIntent().getExtras().getString("inviteCode"));
            }
            dailyActivityTrackingOnboardingResultLauncher.launch(startActivitydailyActivityTrackingOnboardingIntent);
        }
    }

    @Override
    public void onBackPressed() {
// Prevent the system from finishing the activity
    }

    /**
     * Must be registered during onCreate, before the activity starts.
     */
    private void setUpActivityResultLauncher() {
        dailyActivityTrackingOnboardingResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // clicked is cleared for any result code, so after the next screen returns
                        // without success the user can tap again and relaunch it.
                        clicked = false;
                        // On success this screen passes the same code back to its caller and
                        // finishes, so the user does not come back here.
                        if (result.getResultCode() == LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS) {
                            Intent dataFromDailyActivitytrackingActivity = result.getData();
                            setResult(LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS);
                            finish();
                        }
                    }
                }
        );
    }
}
