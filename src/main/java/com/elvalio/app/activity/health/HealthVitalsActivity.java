/*
 * Hosts a health vitals fragment under an action bar with an up arrow, and reports the screen to
 * the analytics manager. onCreate inflates the layout, sets the title and swaps a new
 * HealthVitalsFragment into the frame. onResume sends a page view each time the screen comes back
 * to the front. onDestroy closes tracking under the class's simple name, so the two analytics
 * calls pair up over the activity's life.
 */
package com.elvalio.app.activity.health;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.kit.app.AppAnalyticsManager;

public class HealthVitalsActivity extends BaseActivity {

    private static final String TAG = "HealthVitalsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.heath_vital_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.health_vitals));
        // replace() drops whatever fragment the frame already holds, so the frame shows exactly
        // one vitals fragment after each onCreate.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_heath_vitals, new HealthVitalsFragment()).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppAnalyticsManager.getInstance().trackPageView("/"+"healthVitals");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // The up arrow just finishes this screen; it does not start a parent activity.
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return false;
    }

}
