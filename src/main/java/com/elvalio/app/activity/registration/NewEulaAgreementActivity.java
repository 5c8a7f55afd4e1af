/*
 * Shows the end-user agreement and lets the user accept or back out. The agreement text is loaded
 * as HTML from a raw resource chosen by the build flavour, and the preamble is hidden for the same
 * flavour. Cancel and the action-bar up arrow both just finish the screen. Accept stores a
 * timestamp in preferences, then opens the build's main activity and finishes. Analytics tracking
 * starts in onCreate, ends in onDestroy, and logs a page view on each resume.
 */
package com.elvalio.app.activity.registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.app.ElvalioAppBuild;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.util.StringUtil;

import java.util.Date;

public class NewEulaAgreementActivity extends BaseActivity {
    private static final String TAG = NewEulaAgreementActivity.class.getSimpleName();

    private TextView eulaTextView;
    private TextView preambleTextView;
    private Button cancelButton;
    private Button acceptButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_new_eula_agreement);

        AppAnalyticsManager.getInstance(getApplication()).startTrackingActivity(getClass().getSimpleName());

        getSupportActionBar().setTitle(R.string.elvalio_agreement);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View logo = findViewById(R.id.eula_logo);
        // The logo is set as a background, so the image comes from the build configuration rather
        // than the layout.
        logo.setBackgroundResource(ElvalioAppBuild.getLogoResource());

        preambleTextView = findViewById(R.id.eula_preamble_text);
        eulaTextView = findViewById(R.id.eula_text);
        cancelButton = findViewById(R.id.eula_cancel_button);
        acceptButton = findViewById(R.id.eula_accept_button);

        // The same build check decides both the agreement text and, below, whether the preamble is
        // shown, so the two stay consistent per flavour.
        int eulaResource = AppBuild.isBeColoradoBuild() ? R.raw.terms_and_conditions_be_colorado : R.raw.terms_and_conditions;
        eulaTextView.setText(StringUtil.loadHtmlText(getApplicationContext(), eulaResource));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAccept();
            }
        });

        if(AppBuild.isBeColoradoBuild()) {
            preambleTextView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppAnalyticsManager.getInstance().trackPageView("/elvalioNewRegistrationEula");
    }

    /**
     * Pairs with startTrackingActivity in onCreate, using the same simple class name as the key.
     */
    protected void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(getClass().getSimpleName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onCancel();
            // The up arrow is handled entirely here, so it returns false without passing the item
            // to the superclass.
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onCancel() {
        finish();
    }

    private void onAccept() {
        // save the date acknowledged
        PrefUtil.putString(getApplicationContext(),
                "should_show_new_user_agreement",
                new Date(System.currentTimeMillis()).toString());

        // CLEAR_TOP removes any activities above an existing instance of the main activity, and
        // finish() removes this screen, so back does not return to the agreement.
        Intent intent = new Intent(this, AppBuild.getMainActivityClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

}
