/*
 * Builds the share text for a finished workout: a plain-text line and property block for Facebook,
 * a hashtagged one-liner for Twitter, and an HTML body and subject for email. Every method is
 * static and reads only the passed Workout and the AppBuild flags, so the methods can be called in
 * any order. Built-in workout types are described from their raw code with a fixed verb, while
 * other type definitions fall back to their display title. The AppBuild checks pick between three
 * branded variants, and the last branch is the default.
 */
package com.elvalio.kit.social;

import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.workout.Workout;
import com.elvalio.kit.workout.WorkoutTypeDef;

public class WorkoutDescriptions {

    // Raw workout type codes: 128 run, 256 walk, 512 hike, 2 bike, 1 and 1024 generic workout, 4 spinning

    public static String getDescriptionForFacebook(Workout workout) {
        // Starts empty, so a built-in type code that matches no branch yields just the newline
        // added below.
        String message = "";
        WorkoutTypeDef workoutTypeDef = workout.getWorkoutTypeDef();
        if (workoutTypeDef.isWorkoutTypeDefinitionAnOriginalWorkoutType()) {
            int workoutTypeRaw = workoutTypeDef.getWorkoutType();
            if (workoutTypeRaw == 128) {
                message += String.format("I ran for "+ workout.getElapsedTime());
            } else if (workoutTypeRaw == 256) {
                message += String.format("I walked for "+ workout.getElapsedTime());
            } else if (workoutTypeRaw == 512) {
                message += String.format("I hiked for "+ workout.getElapsedTime());
            } else if (workoutTypeRaw == 2) {
                message += String.format("I biked for "+ workout.getElapsedTime());
            } else if (workoutTypeRaw == 1
                    || workoutTypeRaw == 1024) {
                message += String.format("I worked out for "+ workout.getElapsedTime());
            } else if (workoutTypeRaw == 4) {
                message += String.format("I did a Spinning workout for "+ workout.getElapsedTime());
            }
        } else {
            message += String.format("I did a %s workout for %s", workoutTypeDef.getDisplayTitle(), workout.getElapsedTime());
        }

        // The trailing newline lets callers append further text, such as the properties block,
        // directly after the sentence.
        message += "\n";

        return message;
    }

    /**
     * Each line is "label: value" followed by a newline, and only the date line is unconditional.
     * The RPM line gets no trailing newline, so it must stay last if more lines are added.
     */
    public static String getPropertiesForFacebook(Workout workout, boolean useStandardUnitsDistanceFormat) {
        workout.getWorkoutTypeDef();

        String properties = "Date: " + workout.getShortDate() + "\n";
        if (workout.getTotalDistanceValue() > 0) {
            // The unit name doubles as the label, so a 3.1-mile walk with standard units gives
            // "miles: " followed by the formatted distance.
            properties += (useStandardUnitsDistanceFormat ? "miles" : "km") + ": " + workout.getTotalDistance() + "\n";
        }
        if (workout.getCaloriesValue() > 0) {
            properties += "Calories: " + workout.getCalories() + "\n";
        }
        // Gated on the count of RPM readings rather than the average, so a workout with no
        // readings gets no RPM line at all.
        if (workout.getNumRpmReadings() > 0) {
            properties += "RPM: " + workout.getAvgRPM();
        }

        return properties;
    }

    /**
     * Result has the form "<type>: [<title> ]<time>, [<calories> cal, ]#tag <share url>"; optional
     * parts are included only when present.
     */
    public static String getTextForTwitter(Workout workout) {
        String message = workout.getWorkoutTypeDef().getDisplayTitle() + ": ";
        if (workout.getNotes().title != null && !workout.getNotes().title.equals(""))
            message += workout.getNotes().title + " ";
        String timeText = workout.getElapsedTime();
        // Time text starting with "0" loses its first two characters to save space, e.g. "0:25:10"
        // becomes "25:10"; other text is used unchanged.
        message += (!timeText.startsWith("0") ? timeText : timeText.substring(2, timeText.length())) + ", ";
        if (workout.getCaloriesValue() > 0)
            message += workout.getCalories() + " cal, ";

        // The BeColorado build and the default build currently emit the same hashtag.
        if (AppBuild.isISpinBuild()) {
            message += "#spinninghq ";
        } else if (AppBuild.isBeColoradoBuild()) {
            message += "#elvalio ";
        } else {
            message += "#elvalio ";
        }

        // The share URL always goes last, even when the workout lacks share permission; only the
        // email body checks that.
        message += workout.getShareUrl();

        return message;
    }

    /**
     * Produces an HTML fragment: notes first, then the type sentence, the available metrics, the
     * date, a branded footer link and, optionally, a link to the online view.
     */
    public static String getDescriptionForEmail(Workout workout, boolean useStandardUnitsDistanceFormat, boolean addShareLink) {
        String message = "";
        WorkoutTypeDef workoutTypeDef = workout.getWorkoutTypeDef();

        // With a title and comments the output starts "<br />Title<br />Comments<br /><br />".
        // With a title alone, the branch below adds one more break so a blank line still follows
        // the title. With neither, only a single leading break remains.
        if (workout.getNotes().title != null && !workout.getNotes().title.equals("")) {
            message += "<br />" + workout.getNotes().title + "<br />";
        } else {
            message += "<br />";
        }
        if (workout.getNotes().comments != null && !workout.getNotes().comments.equals("")) {
            message += workout.getNotes().comments + "<br /><br />";
        } else if (workout.getNotes().title != null && !workout.getNotes().title.equals("")) {
            message += "<br />";
        }

        // Same code-to-verb mapping as the Facebook description, but each sentence ends with an
        // HTML break instead of a newline.
        if (workoutTypeDef.isWorkoutTypeDefinitionAnOriginalWorkoutType()) {
            int workoutTypeRaw = workoutTypeDef.getWorkoutType();
            if (workoutTypeRaw == 128) {
                message += "I ran for "+ workout.getElapsedTime()+"<br />";
            } else if (workoutTypeRaw == 256) {
                message += "I walked for "+ workout.getElapsedTime()+"<br />";
            } else if (workoutTypeRaw == 512) {
                message += "I hiked for "+ workout.getElapsedTime()+"<br />";
            } else if (workoutTypeRaw == 2) {
                message += "I biked for "+ workout.getElapsedTime()+"<br />";
            } else if (workoutTypeRaw == 1
                    || workoutTypeRaw == 1024) {
                message += "I worked out for "+ workout.getElapsedTime()+"<br />";
            } else if (workoutTypeRaw == 4) {
                message += "I did a Spinning workout for "+ workout .getElapsedTime()+"<br />";
            }
        } else {
            message += String.format("I did a %s workout for %s<br />", workoutTypeDef.getDisplayTitle(), workout.getElapsedTime());
        }

        if (workout.getTotalDistanceValue() > 0) {
            // Value comes before the unit here ("3.10 miles"), unlike the "miles: 3.10" label
            // order in the Facebook properties.
            message += workout.getTotalDistance() + " " + (useStandardUnitsDistanceFormat ? "miles" : "km") + "<br />";
        }
        if (workout.getCaloriesValue() > 0) {
            message += workout.getCalories() + " calories burned<br />";
        }
        // Average and maximum heart rate both depend on the BPM read count, so either both lines
        // appear or neither does; values are rounded to whole numbers.
        if (workout.getBpmReadCount() > 0) {
            message += (Math.round(workout.getAvgBPM())) + " avg BPM<br />";
        }
        if (workout.getBpmReadCount() > 0) {
            message += (Math.round(workout.getMaxBPM())) + " max BPM<br />";
        }
        if (workout.getNumRpmReadings() > 0) {
            message += (Math.round(workout.getAvgRPMValue())) + " avg RPM<br />";
        }

        message += workout.getShortDate() + "<br />";

        // Footer link text and target depend on the build, with the generic Elvalio link as the
        // fallback.
        if (AppBuild.isISpinBuild()) {
            message += String.format("<a href=\"%s\">Spinning Tracker&reg;</a><br /><br />", "http://tracker.example");
        } else if (AppBuild.isBeColoradoBuild()) {
            message += String.format("<a href=\"%s\">CU Health. Move.&reg;</a><br /><br />",
                    "http://move.partner.example/?utm_medium=email&utm_campaign=inapp-share&utm_content=partner-share&utm_source=email");
        } else {
            message += String.format("<a href=\"%s\">Elvalio&reg;</a><br /><br />", "http://my.fitness.example");
        }

        // The online link requires share permission, an existing share id and the caller's
        // request; a missing id alone suppresses the link.
        if (workout.sharePermission && workout.shareId != null && addShareLink) {
            message += "View Online<br />";
            String url = workout.getShareUrl();
            if (AppBuild.isISpinBuild()) {
                message += String.format("<a href=\"%s\">%s</a>", url, url);
            } else if (AppBuild.isBeColoradoBuild()) {
                message += String.format("<a href=\"%s\">%s</a>", url, url);
            } else {
                message += String.format("<a href=\"%s\">%s</a>", url, url);
            }
        }

        return message;
    }

    /**
     * A non-empty note title becomes "<Brand> Workout | <title>". Otherwise a fixed "<Brand>
     * Workout Results" subject is used.
     */
    public static String getTitleForEmail(Workout workout) {
        if (workout.getNotes().title != null && !workout.getNotes().title.equals("")) {
            if (AppBuild.isISpinBuild()) {
                return String.format("Spinning Workout | %s", workout.getNotes().title);
            } else if (AppBuild.isBeColoradoBuild()) {
                return String.format("BeColorado Workout | %s", workout.getNotes().title);
            } else {
                return String.format("Elvalio Workout | %s", workout.getNotes().title);
            }
        }

        if (AppBuild.isISpinBuild()) {
            return "Spinning Workout Results";
        } else if (AppBuild.isBeColoradoBuild()) {
            return "BeColorado Workout Results";
        } else {
            return "Elvalio Workout Results";
        }
    }


    /**
     * Uses the bare note title when one is set. Unlike the email title, no brand prefix is added.
     */
    public static String getTitleForFacebook(Workout workout) {
        if (workout.getNotes().title != null && !workout.getNotes().title.equals(""))
            return workout.getNotes().title;

        if (AppBuild.isISpinBuild()) {
            return "Spinning Workout Results";
        } else if (AppBuild.isBeColoradoBuild()) {
            return "BeColorado Workout Results";
        } else {
            return "Elvalio Workout Results";
        }
    }


    /**
     * Fixed domain-style captions for the two branded builds; all other builds use the app name.
     */
    public static String getCaptionForFacebook() {
        if (AppBuild.isISpinBuild()) {
            return "tracker.activity.example";
        }  else if (AppBuild.isBeColoradoBuild()) {
            return "move.partner.example/move/";
        } else {
            return AppBuild.getAppName();
        }
    }
}
