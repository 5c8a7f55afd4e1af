/*
 * Shows one workout type's personal bests as a titled list of up to ten text rows inflated from a
 * fixed layout. The caller must pass the list to setAchievements before calling setWorkoutType,
 * because setWorkoutType works out the title text and icon and then runs setup right away, and
 * setup reads the stored list. setup writes each achievement into its own row, then turns the row
 * after the last achievement into the "all time best" caption.
 */
package com.elvalio.app.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioWorkoutTypes;
import com.elvalio.app.model.activitybests.ActivityBests;
import com.elvalio.kit.util.ColorUtil;
import com.elvalio.kit.workout.WorkoutTypeDef;

import java.util.List;

public class AchievementNotes extends LinearLayout {

    /**
     * Read only by setup, so it must be set before setWorkoutType runs; it may hold at most nine
     * entries because setup also uses the row after the last one.
     */
    private List<ActivityBests.Achievement> achievements;
    private WorkoutTypeDef workoutType;

    /**
     * Drawable resource id and title text, both built in setWorkoutType and then applied by setup.
     */
    private int imageResource;
    private String workoutString;

    public AchievementNotes(Context context) {
        super(context);
        View.inflate(context, R.layout.notes_achievements_layout, this);
    }

    public AchievementNotes(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.notes_achievements_layout, this);
    }

    /**
     * Only stores the list; nothing is redrawn until setWorkoutType calls setup.
     */
    public void setAchievements(List<ActivityBests.Achievement> achievements) {
        this.achievements = achievements;
    }

    public void setWorkoutType(WorkoutTypeDef workoutType) {
        this.workoutType = workoutType;
        // The prefix string and display title are joined with no separator, so any spacing between
        // them must come from the string resource.
        this.workoutString = getContext().getString(R.string.my_best_) + workoutType.getDisplayTitle();
        this.imageResource = ElvalioWorkoutTypes.getImageResourceByWorkoutType(getContext(), workoutType);

        setup();
    }

    /**
     * Puts the icon at the left of the title, sets the title text and colours it with the workout
     * type's colour, then fills the achievement rows.
     */
    private void setup() {
        Drawable imageDrawable = ResourcesCompat.getDrawable(getResources(), imageResource, null);
        TextView workoutTitleTextView = (TextView) findViewById(R.id.workout_type_title);
        workoutTitleTextView.setCompoundDrawablesWithIntrinsicBounds(imageDrawable, null, null, null);
        ((TextView) findViewById(R.id.workout_type_title)).setText(workoutString);
        ((TextView) findViewById(R.id.workout_type_title)).setTextColor(ColorUtil.getColorForWorkoutType(workoutType.getWorkoutType(),  false));

        // Achievement i goes into row i+1. For example, three achievements fill rows 1 to 3 and
        // row 4 gets the caption, while rows 5 to 10 keep the visibility the layout gives them.
        for(int i = 0; i < achievements.size(); i++) {
            ActivityBests.Achievement achievement = achievements.get(i);

            TextView left = (TextView) findViewById(leftTextViews[i]);
            TextView right = (TextView) findViewById(rightTextViews[i]);

            left.setVisibility(View.VISIBLE);
            right.setVisibility(View.VISIBLE);
            left.setText(achievement.getBestMeasure());
            right.setText(achievement.getDescription());

        }

        // The row after the last achievement shows the "all time best" caption
        findViewById(leftTextViews[achievements.size()]).setVisibility(View.INVISIBLE);
        // The left cell is made INVISIBLE rather than GONE so that it still takes up its width and
        // the caption lines up with the description column.
        findViewById(rightTextViews[achievements.size()]).setVisibility(View.VISIBLE);
        ((TextView) findViewById(rightTextViews[achievements.size()])).setText(R.string.all_time_best);
        ((TextView) findViewById(rightTextViews[achievements.size()])).setTextColor(ColorUtil.getColorForWorkoutType(workoutType.getWorkoutType(), false));
    }

    /**
     * Index i in these arrays maps to layout row i+1, and the two arrays are indexed together, one
     * for the left cell and one for the right.
     */
    private int[] leftTextViews = new int[] {
            R.id.row1_left,
            R.id.row2_left,
            R.id.row3_left,
            R.id.row4_left,
            R.id.row5_left,
            R.id.row6_left,
            R.id.row7_left,
            R.id.row8_left,
            R.id.row9_left,
            R.id.row10_left,
    };

    private int[] rightTextViews = new int[] {
            R.id.row1_right,
            R.id.row2_right,
            R.id.row3_right,
            R.id.row4_right,
            R.id.row5_right,
            R.id.row6_right,
            R.id.row7_right,
            R.id.row8_right,
            R.id.row9_right,
            R.id.row10_right,
    };



}
