/*
 * Shows the new all-time records that one saved workout set, taken from the "workoutId" and
 * "workoutType" extras. onCreate fills a header with the workout type's title, white icon and
 * colour. It then asks the activity-bests list to evaluate achievements for that workout and
 * writes up to five of them into fixed two-column rows, one row per record. When there are more
 * than five, the fifth row instead reads "and more". A "done" menu item and the up arrow both
 * close the screen.
 */
package com.elvalio.app.activity.workout;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.app.ElvalioWorkoutTypes;
import com.elvalio.app.model.activitybests.ActivityBests;
import com.elvalio.app.model.activitybests.ActivityBestsList;
import com.elvalio.app.widgets.AndyAnimation;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.util.List;

public class NewAchievementMetActivity extends BaseActivity {
    String workoutId;
    WorkoutTypeDef workoutTypeDef;
    AndyAnimation andy;
    /**
     * Row cells in pairs: entry i*2 is row i's left cell (the best measure) and i*2+1 its right
     * cell (the description), so the ten ids serve exactly five rows.
     */
    int[] textViews =
            new int[]{
                    R.id.row1_left,
                    R.id.row1_right,
                    R.id.row2_left,
                    R.id.row2_right,
                    R.id.row3_left,
                    R.id.row3_right,
                    R.id.row4_left,
                    R.id.row4_right,
                    R.id.row5_left,
                    R.id.row5_right,
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.achievement);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        ((TextView) findViewById(R.id.text_view)).setText(R.string.a_new_record);

        // instantiate() runs here during setup, while start() is left until the window gains
        // focus.
        andy = (AndyAnimation) findViewById(R.id.andy_test);
        andy.instantiate();

        workoutId = getIntent().getExtras().getString("workoutId");
        workoutTypeDef =
                WorkoutTypeDefManager.getWorkoutTypeDefinition(getIntent().getExtras().getInt("workoutType"));

        ((TextView) findViewById(R.id.title_text)).setText(workoutTypeDef.getDisplayTitle());
        findViewById(R.id.title_image)
                .setBackgroundResource(ElvalioWorkoutTypes.getWhiteWorkoutIconForWorkoutType(this, workoutTypeDef));

        findViewById(R.id.title_row)
                .setBackgroundColor(
                        ColorUtil.getColorForWorkoutType(workoutTypeDef.getWorkoutType(), false));

        List<ActivityBests.Achievement> achievementList =
                ActivityBestsList.getInstance(this)
                        .evaluateAchievementsForWorkout(workoutId, ActivityBestsList.ActivityBestsType.ALL_TIME);

        // With more than five achievements, the last row is kept for the "and more" note
        boolean tooMany = achievementList.size() > 5;
        // Examples: 3 achievements gives count 3; 5 gives count 5 with no note; 7 sets tooMany, so
        // count is 4, rows 1–4 show records and row 5 shows the note. An empty list gives count 0
        // and fills no rows.
        int count = Math.min(achievementList.size(), tooMany ? 4 : 5);

        for (int i = 0; i < count; i++) {
            ActivityBests.Achievement a = achievementList.get(i);

            TextView left = (TextView) findViewById(textViews[i * 2]);
            TextView right = (TextView) findViewById(textViews[(i * 2) + 1]);

            // Each filled row is made visible here; rows past count keep whatever visibility the
            // layout gives them.
            left.setVisibility(View.VISIBLE);
            right.setVisibility(View.VISIBLE);
            left.setTextColor(
                    ColorUtil.getColorForWorkoutType(workoutTypeDef.getWorkoutType(), false));

            left.setText(a.getBestMeasure());
            right.setText(a.getDescription());
        }

        // Only the right cell of row 5 is used for the note, in the workout colour like the
        // measure cells; row5_left is not touched.
        if (tooMany) {
            TextView tv = (TextView) findViewById(R.id.row5_right);
            tv.setTextColor(
                    ColorUtil.getColorForWorkoutType(workoutTypeDef.getWorkoutType(), false));
            tv.setText(R.string.and_more);

            tv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // start() runs on every focus change, whether focus is gained or lost.
        andy.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is given id 0, which onOptionsItemSelected matches to finish the screen.
        MenuItem item = menu.add(0, 0, 0, getString(R.string.done));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Up returns false without calling the superclass, while the "done" branch finishes
            // and then falls through to it.
            return false;
        } else if (item.getItemId() == 0) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
