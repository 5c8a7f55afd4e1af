/*
 * Hosts DailyActivityBaseFragment under the daily activity title, optionally over a background
 * image from the app's assets. When the intent has "background_image_path", that path is opened
 * relative to the assets root, decoded into a bitmap and shown, dimmed to 60% opacity in the dark
 * theme. Any exception while loading the image is only logged, so the screen still opens without a
 * background.
 */
package com.elvalio.app.activity.daily_activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.fragment.daily_activities.DailyActivityBaseFragment;
import com.elvalio.kit.development.DebugLog;

import java.io.InputStream;

public class DailyActivity extends BaseActivity {
    private static final String TAG = "DailyActivity";
    /**
     * Set only when a background path was passed, so it stays null otherwise; onDestroy checks for
     * that.
     */
    private ImageView backgroundView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily);

        getSupportActionBar().setTitle(getString(R.string.daily_activity));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /**
         * loads and displays asset image.
         * sets opacity in dark theme
         */
        if(getIntent().hasExtra("background_image_path")){
            String relativePath = getIntent().getExtras().getString("background_image_path");
            backgroundView = (ImageView)findViewById(R.id.activity_selector_view_image);

            try {
                // A missing asset throws an exception here that is caught below, leaving the image
                // view empty.
                InputStream ims = getAssets().open(relativePath);
                Bitmap bmp = BitmapFactory.decodeStream(ims);
                ims.close();
                backgroundView.setImageBitmap(bmp);
                // In the dark theme the image is drawn at 0.6 alpha so it sits behind the content
                // less brightly.
                if(FDTheme.isDarkTheme()) backgroundView.setAlpha(0.6f);
            }catch (Exception e){
                DebugLog.e(TAG, "Exception: " + e);
            }
        }


        DailyActivityBaseFragment dailyActivityBaseFragment = new DailyActivityBaseFragment();
        // The fragment is placed without arguments; replace swaps out anything already in the
        // container.
        getSupportFragmentManager().beginTransaction().replace(R.id.daily_activity_fragment_container, dailyActivityBaseFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow goes through onBackPressed, and the item is still passed on to the
        // superclass, whose return value is used.
        if (item.getItemId() == android.R.id.home){
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (backgroundView != null) {
            backgroundView.invalidate();
        }
    }
}
