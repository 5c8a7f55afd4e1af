/*
 * Every launch helper builds its intent through getLaunchIntent, so the title and URL always
 * travel under the fragment's own keys. The zone helper may send the user to a native list
 * instead, and the goals helper adds one extra flag. onCreate reads the same extras back: the
 * title goes to the action bar, and the whole extras bundle is handed unchanged to the fragment.
 * That fragment is placed in the content view only on a fresh start.
 */
package com.elvalio.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultLauncher;

import com.elvalio.app.activity.targetzones.HeartZoneListActivity;
import com.elvalio.app.activity.targetzones.PowerZoneListActivity;
import com.elvalio.app.fragment.WebViewFragment;

/**
 * Shows one web page, titled, in WebViewFragment. Extras "web_view_title" and "web_view_url" (and
 * "web_view_is_goals_view") go to the fragment as its arguments. Closing the page reports
 * RESULT_OK, so a caller that waits for a page to be done (create routine) reloads.
 */
public class WebViewActivity extends BaseActivity {

    /**
     * Only launchGoals sets this key, and the fragment receives it along with every other extra.
     */
    private static final String WEB_VIEW_IS_GOALS_VIEW = "web_view_is_goals_view";

    public static Intent getLaunchIntent(Context context, String title, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(WebViewFragment.WEB_VIEW_TITLE_KEY, title);
        intent.putExtra(WebViewFragment.WEB_VIEW_URL_KEY, url);
        return intent;
    }

    public static void launch(Activity activity, String title, String url) {
        activity.startActivity(getLaunchIntent(activity, title, url));
    }

    public static void launchCalendar(Activity activity, String title, String url) {
        launch(activity, title, url);
    }

    /**
     * Heart and power zones have the app's own zone set lists; the other kinds open the web page.
     */
    public static void launchHeartZoneView(Activity activity, String title, String url) {
        // This is a plain substring test on the URL. For example, a URL containing
        // "zonetype=power" opens the power zone list and drops the title and URL, while a URL
        // matching neither test opens the web page.
        if (url.contains("zonetype=heart")) {
            activity.startActivity(new Intent(activity, HeartZoneListActivity.class));
        } else if (url.contains("zonetype=power")) {
            activity.startActivity(new Intent(activity, PowerZoneListActivity.class));
        } else {
            launch(activity, title, url);
        }
    }

    public static void launchGoals(Activity activity, String title, String url, String goalId) {
        Intent intent = getLaunchIntent(activity, title, url);
        intent.putExtra(WEB_VIEW_IS_GOALS_VIEW, true);
        activity.startActivity(intent);
    }

    public static void launchForResult(Activity activity, ActivityResultLauncher<Intent> launcher, String title, String url) {
        launcher.launch(getLaunchIntent(activity, title, url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getIntent().getStringExtra(WebViewFragment.WEB_VIEW_TITLE_KEY));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The result is set before anything can close the screen, so both the up button and back
        // report RESULT_OK.
        setResult(RESULT_OK);

        // After rotation or restore, the fragment manager brings back the earlier fragment itself;
        // replacing it again here would build a second one.
        if (savedInstanceState == null) {
            WebViewFragment fragment = new WebViewFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen instead of navigating to a parent, so the caller still gets the
        // result set in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
