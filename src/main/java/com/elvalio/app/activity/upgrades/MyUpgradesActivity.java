/*
 * Puts the upgrades fragment on screen under an action bar with the memberships title and an up
 * arrow. It sets its result once in onCreate, and the up arrow finishes it, so the caller gets
 * that result however the screen is left.
 */
package com.elvalio.app.activity.upgrades;

import android.os.Bundle;
import android.view.MenuItem;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.fragment.upgrades.MyUpgradesFragment;

/**
 * Hosts MyUpgradesFragment. It always answers RESULT_OK, which tells MainActivity to bring its
 * carousel back to the front.
 */
public class MyUpgradesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.memberships);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The result is set before the user does anything, so a back press or a system finish also
        // returns RESULT_OK.
        setResult(RESULT_OK);
        // After a recreation the fragment manager restores the fragment it already has; replacing
        // it again would throw away the restored instance and its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new MyUpgradesFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes instead of going to a parent screen, so the caller gets back the result set
        // in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
