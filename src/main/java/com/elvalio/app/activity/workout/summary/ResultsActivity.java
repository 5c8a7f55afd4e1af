/*
 * Hosts the results screen. It sets up the action bar with Up navigation, can paint a background
 * image loaded from the app's assets, and places a ResultsFragment in the container. That one
 * fragment instance is kept as both the ResultsView delegate and the best-results completion
 * listener, and the activity passes both callbacks straight to it. Analytics tracking starts in
 * onCreate, logs a page view on each resume and ends in onDestroy.
 */
package com.elvalio.app.activity.workout.summary;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.fragment.results.ResultsBestView;
import com.elvalio.app.view.ResultsView;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.development.DebugLog;

import java.io.InputStream;

public class ResultsActivity extends BaseActivity 
        implements ResultsView.ResultsViewDelegate, ResultsBestView.OnCompletedListener {

   private final static String TAG = "ResultsActivity";

   /**
    * Intent extra key holding a Tab ordinal as an int, read by ResultsFragment to choose the first
    * page.
    */
   public static final String START_TAB = "results_activity_start_tab";
   /**
    * Intent extra key holding a string that ResultsFragment passes to ResultsView.setCurrentPage
    * along with the tab.
    */
   public static final String START_PERIOD_TAB = "results_activity_start_period_tab";
   
   /**
    * The ordinal is the page index: ResultsFragment indexes values() with the START_TAB extra, so
    * reordering constants changes which page opens.
    */
   public enum Tab {
      Workouts,
      Summary,
      MyBests
   }


   /**
    * Both fields point at the fragment created in onCreate. The forwarding callbacks below depend
    * on them and would throw NullPointerException if called before onCreate runs.
    */
   private ResultsView.ResultsViewDelegate mResultsViewDelegate;
   private ResultsBestView.OnCompletedListener mResultViewOnCompletedListener;
   private ImageView backgroundView;


   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_workout_results);
      
      // setup toolbar 
      getSupportActionBar().setTitle(R.string.my_activities);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      
      // check for custom background
      if (getIntent().hasExtra("background_image_path")){
         // The path is relative to the assets folder, because it is opened with getAssets().open.
         String imagePath = getIntent().getExtras().getString("background_image_path");
         // setup background image
         backgroundView = findViewById(R.id.activity_result_background_view_image);
         // The try-with-resources block closes the stream. Any failure, such as a missing asset,
         // is only logged and the background keeps its layout default.
         try (InputStream ims = getAssets().open(imagePath)) {
            Bitmap drawable = BitmapFactory.decodeStream(ims);
            backgroundView.setImageBitmap(drawable);
            // In dark theme the image is dimmed to 60% opacity.
            if (FDTheme.isDarkTheme())
               backgroundView.setAlpha(0.6f);
         } catch (Exception e) {
            DebugLog.e(TAG, "Exception: " + e);
         }
      }
      
      // start analytics tracking
      AppAnalyticsManager.getInstance(getApplication())
            .startTrackingActivity(this.getClass().getSimpleName());
      
      // The same instance is stored under both interfaces so each forwarded callback reaches the
      // fragment.
      ResultsFragment fragment = new ResultsFragment();
      mResultViewOnCompletedListener = fragment;
      mResultsViewDelegate = fragment;

      getSupportFragmentManager().beginTransaction()
            .replace(R.id.workout_result_container, fragment).commit();
      

   }
   
   @Override
   protected void onResume(){
      super.onResume();
      AppAnalyticsManager.getInstance().trackPageView("/resultsListing");
   }
   
   @Override
   protected void onDestroy() {
      super.onDestroy();
      AppAnalyticsManager.getInstance().finishTrackingActivity(this.getClass().getSimpleName());
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         // Respond to the action bar's Up/Home button
         case android.R.id.home:
            // Up closes the activity instead of going to a parent.
            finish();
            return false;
      }
      return super.onOptionsItemSelected(item);
   }
   
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
       
       if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
           DebugLog.i(TAG, "configuration changed to landscape");
       } else {
           DebugLog.i(TAG, "configuration changed to portrait");
       }
   }



   @Override
   public void onCompleted() {
      // Passes the best-results completion on to the fragment, which jumps to the requested start
      // tab.
      mResultViewOnCompletedListener.onCompleted();
   }

   @Override
   public void resultsViewInvalidated() {
      // Passes the invalidation on to the fragment, which refreshes every results view.
      mResultsViewDelegate.resultsViewInvalidated();

   }
}
