/*
 * Shows a free-trial offer during onboarding. It fills the shared onboarding layout with text
 * built from AppBuild.freeTrialDays(); when AppBuild.isISpinBuild() is true, it uses a custom
 * auto-sizing title and hides the image. Accepting through the Yes button or the Next menu item
 * asks PurchasingStatus to save a free-trial subscription and then calls launchNextStep without
 * waiting for the save. Skip calls launchNextStep directly. launchNextStep logs the choice for new
 * users and opens MyDataSync through a launcher registered in onCreate. When MyDataSync returns
 * its success code, this activity reports LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS to its
 * caller and finishes.
 */
package com.elvalio.app.activity.onboarding;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.widget.TextViewCompat;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.registration.LaunchActivity;
import com.elvalio.app.activity.sync.MyDataSync;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.commerce.PurchasingRequest;
import com.elvalio.kit.commerce.PurchasingStatus;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FreeTrialPermissionActivity extends BaseActivity {

    private static final String TAG = "FreeTrialPermissionActivity";

    /**
     * Read from the "is_new_user_flow_flag" extra in onCreate; it gates the onboard_trial
     * analytics event and is passed on to MyDataSync.
     */
    private boolean isNewUserFlow = false;
    /**
     * Registered at the end of onCreate, before any button can be tapped, and launched only from
     * launchNextStep.
     */
    private ActivityResultLauncher<Intent> myDataSyncResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_activity);

        setBackground();

        // Locale.US keeps the formatted day count in ASCII digits whatever the device locale is;
        // the same trial length feeds every text on this screen.
        final String freeTrialTitle =
                String.format(java.util.Locale.US,
                        getString(R.string.days_of_free_trial),
                        AppBuild.freeTrialDays());

        if (AppBuild.isISpinBuild()) {
            final String freeSpinTrialTitle =
                    String.format(java.util.Locale.US,
                            getString(R.string.days_of_free_spin_trial),
                            AppBuild.freeTrialDays());
            // Both branches check for an action bar before touching it, so with a theme that has
            // none, the screen simply shows no title.
            if (getSupportActionBar() != null) {
                TextView textView = new TextView(getApplicationContext());
                textView.setLayoutParams(new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                textView.setText(freeSpinTrialTitle);
                // The custom title is a single line that starts at the leading edge and is
                // vertically centred in the bar, drawn in white over the bar background.
                textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                textView.setTextColor(Color.WHITE);
                textView.setMaxLines(1);
                // Uniform auto-size chooses the largest size from 16, 18 and so on up to 30 that
                // fits, so a long trial title shrinks to stay on its one allowed line.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView,16, 30, 2, 2);
                // setDisplayOptions replaces all display flags at once, so only the custom view is
                // shown and the default title is hidden.
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
                getSupportActionBar().setCustomView(textView);
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(freeTrialTitle);
           }
        }

        isNewUserFlow = getIntent().getBooleanExtra("is_new_user_flow_flag",
                false);

        ImageView imageView = findViewById(R.id.onboarding_image);
        imageView.setImageResource(R.drawable.bright_star);
        // The star drawable is set first and then hidden for that build, so every other build
        // shows it.
        if (AppBuild.isISpinBuild()) {
            imageView.setVisibility(View.GONE);
        }
        TextView textView = findViewById(R.id.onboarding_text);
        final String subHeaderText =
                String.format(java.util.Locale.US,
                        getString(R.string.star_days_free),
                        AppBuild.freeTrialDays());
        if (AppBuild.isISpinBuild()) {
            final String spinSubHeaderText =
                    String.format(java.util.Locale.US,
                            getString(R.string.spinpower_days_free),
                            AppBuild.freeTrialDays());
        }

        final String detailText =
                String.format(java.util.Locale.US,
                        getString(R.string.enjoy_all_the_great_features),
                AppBuild.freeTrialDays());
        // The body text view shows the detail string with the trial length filled in.
        textView.setText(detailText);

        Button yesButton = (Button) findViewById(R.id.onboarding_yes_button);
        Button skipButton = (Button) findViewById(R.id.onboarding_skip_button);

        // Reveals the free-trial info block of the shared layout, which contains the title and
        // remaining-days views filled in below.
        findViewById(R.id.onboarding_activity_free_trial_info_text).setVisibility(View.VISIBLE);

        TextView textViewTitle = findViewById(R.id.onboarding_text_title);
        TextView textViewRemainingDays = findViewById(R.id.onboarding_text_remaining_days);
        // getString with an argument formats in the device's default locale, unlike the Locale.US
        // calls above.
        textViewRemainingDays.setText(getString(R.string.days_free, AppBuild.freeTrialDays()));
        if (AppBuild.isISpinBuild()) {
            textViewTitle.setText(getString(R.string.spinpower_connect));
        } else {
            textViewTitle.setText(getString(R.string.star));
        }

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The user accepted the Free Trial, so store the
                // Free Trial Subscription Id.
                PurchasingStatus.Companion.current(getApplicationContext()).saveSubscription(10011,
                        "-1", "FREE_TRIAL", new PurchasingStatus.ResultHandler<PurchasingRequest.Response>() {
                            @Override
                            public void onCompletion(PurchasingRequest.Response result) {

                            }

                            @Override
                            public void onError(@NonNull String message) {

                            }
                        });

                // Runs right after the save is started, not inside its callback, so the next
                // screen opens whether the save succeeds, fails or is still pending.
                launchNextStep(true);
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping saves no subscription; it only records skip and moves on to MyDataSync.
                launchNextStep(false);
            }
        });

        setUpActivityResultLauncher();
    }

    private void setBackground() {
        // For that build the layout's own background image is kept; all other builds replace it
        // with the onboarding drawable.
        if (com.elvalio.kit.app.AppBuild.isBeColoradoBuild()) {
            return;
        }
        ImageView imageView = findViewById(R.id.activity_selector_view_image);
        imageView.setImageResource(R.drawable.elvalio_onboarding);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.menu_onboarding_permission_activity, menu);

        // Scales every menu title to 130 percent with a span over its full length; a title of
        // length n gets a span from 0 to n.
        for (int i = 0; i < menu.size(); i += 1) {
            MenuItem mi = menu.getItem(i);
            SpannableString s  = new SpannableString(menu.getItem(i).getTitle().toString());
            int strlen = s.length();
            s.setSpan(new RelativeSizeSpan(1.3f), 0, strlen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mi.setTitle(s);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Next mirrors the Yes button, including the subscription save, and then falls through to
        // the base handler like any other item.
        if (itemId == R.id.permission_next) {

            // The user clicked Next, so store the
            // Free Trial Subscription Id.
            PurchasingStatus.Companion.current(getApplicationContext()).saveSubscription(10011,
                    "-1", "FREE_TRIAL", new PurchasingStatus.ResultHandler<PurchasingRequest.Response>() {
                        @Override
                        public void onCompletion(PurchasingRequest.Response result) {

                        }

                        @Override
                        public void onError(@NonNull String message) {

                        }
                    });

            // As with the button, this proceeds without waiting for the save result.
            launchNextStep(true);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back is disabled by not calling super, so leaving this screen requires Yes, Skip or Next.
     */
    @Override
    public void onBackPressed() {
        // Disable the back button
    }

    private void launchNextStep(Boolean isAccepted) {
        // log free trial user event
        // isAccepted (Boolean) - whether the user accepted the free trial
        // isNewUserFlow (Boolean) - whether this happened during onboarding
        Bundle bundle = new Bundle();
        // The action value is accept for Yes and Next, and skip for the Skip button.
        if (isAccepted) {
            bundle.putString("action", "accept");
        } else {
            bundle.putString("action", "skip");
        }

        // The onboard_trial event is sent only in the new-user flow; navigation happens either
        // way.
        if (isNewUserFlow) {
            FirebaseAnalytics.getInstance(this).logEvent("onboard_trial", bundle);
        }

        // Go to My Data
        Intent myDataIntent = new Intent(FreeTrialPermissionActivity.this, MyDataSync.class);
        // MyDataSync always receives isFromLaunchActivity as true from this screen, along with the
        // new-user flag.
        myDataIntent.putExtra("isFromLaunchActivity", true);
        myDataIntent.putExtra("is_new_user_flow_flag",
                isNewUserFlow);
        myDataSyncResultLauncher.launch(myDataIntent);

    }

    private void setUpActivityResultLauncher() {
        myDataSyncResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // Translates MyDataSync's own success code into the login-or-register
                        // success code that the caller expects. Any other result leaves the offer
                        // on screen with Back still disabled.
                        if (result.getResultCode() == MyDataSync.SYNC_ELVALIO_ACCOUNT_RESULT_SUCCESS) {
                            setResult(LaunchActivity.LOGIN_OR_REGISTER_RESULT_SUCCESS);
                            finish();
                        }
                    }
                });
    }

}
