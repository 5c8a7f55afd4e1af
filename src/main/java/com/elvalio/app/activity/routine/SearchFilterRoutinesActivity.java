/*
 * Hosts one search-and-filter fragment for a workout type and list kind, both taken from intent
 * extras, with a matching title and an optional background image from assets. The fragment is
 * configured before it is attached and can report favorite changes through isFavoriteChanged.
 * After such a change, back navigation finishes with a favorite-changed result instead of the
 * default one.
 */
package com.elvalio.app.activity.routine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.workout.active.WorkoutActivity;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.fragment.routine.SearchFilterRoutinesFragment;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.io.InputStream;
import java.util.Locale;

public class SearchFilterRoutinesActivity extends BaseActivity {
    private static final String TAG = SearchFilterRoutinesActivity.class.getSimpleName();

    private ImageView backgroundView;
    private int viewType;
    private Integer workoutViewType;
    private WorkoutTypeDef workoutTypeDef;

    private boolean isFavoriteChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_filter_routines);
        // viewType picks the list kind, using the numbering documented where
        // RoutesAndRoutinesActivity builds its intent; a missing extra reads as 0.
        viewType = getIntent().getExtras().getInt("viewType");
        workoutViewType = getIntent().getExtras().getInt("workoutViewType");
        workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutViewType);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only 4 and 1 get their own titles; every other value, including 2 and 3, shows the
        // routes-and-routines title.
        if  (viewType == 4) {
            getSupportActionBar().setTitle(String.format(Locale.US,getString(R.string.youtube_workout_library),workoutTypeDef.getTitle()));
        } else if (viewType == 1){
            getSupportActionBar().setTitle(getString(R.string.routines));
        } else {
            getSupportActionBar().setTitle(getString(R.string.routes_and_routines));
        }
        if (getIntent().hasExtra("background_image_path")) {
            String imgPath = getIntent().getExtras().getString("background_image_path");
            backgroundView = (ImageView) findViewById(R.id.activity_selector_view_image);
            // A failed asset open or decode is only logged, so the screen still appears without
            // the image.
            try (InputStream imgStream = getAssets().open(imgPath)) {
                Bitmap bitmap = BitmapFactory.decodeStream(imgStream);
                backgroundView.setImageBitmap(bitmap);

                if (FDTheme.isDarkTheme()) {
                    float ALPHA = 0.6f;
                    backgroundView.setAlpha(ALPHA);
                }
            } catch (Exception e) {
                DebugLog.e(TAG, "Exception: " + e);
            }
        }

        // The fragment receives its settings through setters before the transaction is committed.
        SearchFilterRoutinesFragment searchFragment = SearchFilterRoutinesFragment.newInstance();
        searchFragment.setViewType(viewType);
        searchFragment.setWorkoutType(workoutTypeDef);
        searchFragment.setWorkoutViewType(workoutViewType);
        getSupportFragmentManager().beginTransaction().replace(R.id.search_routine_container, searchFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Once a change is flagged, back sets ROUTINE_WORKOUT_FAVORITE as the result and finishes.
        // The toolbar home button also lands here, so both exits report it.
        if (isFavoriteChanged) {
            // tells the caller that favorites were changed
            setResult(WorkoutActivity.ROUTINE_WORKOUT_FAVORITE);
            finish();
        } else {
            // With no change, default back handling leaves the result unset, which reaches a
            // caller as RESULT_CANCELED.
            super.onBackPressed();
        }
    }

    /**
     * Despite its name this is a setter; calling it with false clears an earlier change.
     */
    public void isFavoriteChanged(boolean favoriteChanged) {
        this.isFavoriteChanged = favoriteChanged;
    }
}
