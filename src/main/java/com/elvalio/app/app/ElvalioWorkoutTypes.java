/*
 * Maps a workout type definition to the drawable resource id of its icon, in a regular or a white
 * variant. Built-in types are matched on their numeric type code, and codes without a case of
 * their own fall to a default icon. Custom types are looked up at runtime by their icon name in
 * the app's own package. Both methods return 0 for a null definition.
 */
package com.elvalio.app.app;

import android.content.Context;

import com.elvalio.app.R;
import com.elvalio.kit.workout.WorkoutTypeDef;

public class ElvalioWorkoutTypes {


    /**
     * Returns the regular icon. A code with no case here, such as 4, gets the cardio drawable,
     * just like code 1.
     */
    public static int getImageResourceByWorkoutType(Context ctx, WorkoutTypeDef workoutType) {
        if(workoutType == null) return 0;
        int imgResId;
        if(workoutType.isWorkoutTypeDefinitionAnOriginalWorkoutType()) {
            switch (workoutType.getWorkoutType()) {
                case 128:
                    imgResId = R.drawable.workout_type_runner;
                    break;
                case 2:
                    imgResId = R.drawable.workout_type_biker;
                    break;
                case 256:
                    imgResId = R.drawable.workout_type_walker;
                    break;
                case 512:
                    imgResId = R.drawable.workout_type_hiker;
                    break;
                case 1024:
                    imgResId = R.drawable.workout_type_other;
                    break;
                case 1:
                default:
                    imgResId = R.drawable.workout_type_cardio;
                    break;
            }
        } else {
            //it's a custom workout type - look up the icon by name
            imgResId = ctx.getResources().getIdentifier(workoutType.getIconName(), "drawable", ctx.getPackageName());
        }

        // In the custom branch, getIdentifier yields 0 when no drawable has that name, so callers
        // must treat 0 as "no icon" here as well as for null input.
        return imgResId;
    }

    /**
     * Does the same lookup for the white icon set, which has its own drawable for code 4. Code 1
     * and any unknown code get the heart icon.
     */
    public static int getWhiteWorkoutIconForWorkoutType(Context ctx, WorkoutTypeDef workoutType) {
        if(workoutType == null) return 0;
        if(workoutType.isWorkoutTypeDefinitionAnOriginalWorkoutType()) {

            switch (workoutType.getWorkoutType()) {
                case 128:
                    return R.drawable.white_icon_runner;
                case 2:
                    return R.drawable.white_icon_bike;
                case 256:
                    return R.drawable.white_icon_walker;
                case 4:
                    return R.drawable.white_icon_spin;
                case 512:
                    return R.drawable.white_icon_hiker;
                case 1024:
                    return R.drawable.white_icon_other;
                case 1:


                default:
                    return R.drawable.white_icon_heart;
            }
        } else {
            return ctx.getResources().getIdentifier(workoutType.getIconName(), "drawable", ctx.getPackageName());
        }
    }
}
