/*
 * Keeps the id, title and thumbnail of the current video for one workout type in an Android
 * SharedPreferences file whose name is derived from that type. The constructor resolves the file
 * name once and holds the preferences handle. Each setter writes one key, clear empties the file,
 * and each getter reads its key back, treating an empty or absent value as not set and returning
 * null.
 */
package com.elvalio.kit.video;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

public class CurrentVideo {
    
    public static final String TAG = "CurrentVideo";
    
    /**
     * Preferences file picked in the constructor; every read and write in this class goes through
     * it.
     */
    private SharedPreferences sp;
    /**
     * Set as a side effect of getStringForWorkoutType, so it holds the last type passed to that
     * method.
     */
    private int workoutType;
    
    public static final String TPREF_VIDEO_ID = "videoId";
    public static final String TPREF_VIDEO_TITLE = "videoTitle";
    public static final String TPREF_VIDEO_THUMBNAIL = "videoThumbnail";
    
    public CurrentVideo(Context context, int workoutType) {
        String str = getStringForWorkoutType(workoutType);
        // Mode 0 is Context.MODE_PRIVATE, so the file is only readable by this app.
        sp = context.getSharedPreferences(str, 0);
    }
    

    /**
     * Fixed codes map to fixed file names, and 4 and 256 share the walk file. Any other code is
     * looked up as a workout definition whose title id plus "_workout_profile" names the file, so
     * a definition with title id 7 gives "7_workout_profile". An unknown code is logged and shares
     * the 1024 file.
     */
    public String getStringForWorkoutType(int workoutType)
    {
        this.workoutType = workoutType;
        
        switch (workoutType)
        {
            case 1:
                return "digifit_voice_prefs_cardio_file";
                
            case 128:
                return "digifit_voice_prefs_run_file";
           
            case 4:
            case 256:
                return "digifit_voice_prefs_walk_file";
           
            case 2:
                return "digifit_voice_prefs_bike_file";
                
            case 512:
                return "digifit_voice_prefs_hike_file";
            
            case 1024:
                return "digifit_voice_prefs_other_file";
                
            default:

                WorkoutTypeDef workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutType);
                if (workoutTypeDef == null ) {
                    DebugLog.e(TAG,"workout type did not exist: " + workoutType);
                }
                else {
                    return workoutTypeDef.getTitleId() + "_workout_profile";
                }
              
                // Reached only when the lookup found no definition, so control falls through to
                // the shared fallback name.
                break;
        }
            
        // default
        return "digifit_voice_prefs_other_file";
    }
    

    /**
     * Removes every key in this type's file, not only the three video keys.
     */
    public void clear() {
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.apply();
        editor.commit();
    }
    
    
    public void setCurrentVideoId(String id) {
        
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TPREF_VIDEO_ID, id);
        editor.apply();
        editor.commit();
    }
    
    
    public void setCurrentVideoTitle(String title) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TPREF_VIDEO_TITLE, title);
        editor.apply();
        editor.commit();
    }
    
    
    public void setCurrentVideoThumbnail(String thumbnailUrl) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(TPREF_VIDEO_THUMBNAIL, thumbnailUrl);
        editor.apply();
        editor.commit();
    }
    
    
    public String getCurrentVideoId() {
        // With an empty-string default, a stored empty id and a missing id look the same, and both
        // return null; the title and thumbnail getters follow the same rule.
        String currentVideoId = sp.getString(TPREF_VIDEO_ID, "");
        return currentVideoId.isEmpty() ? null : currentVideoId;
    }
    
    
    public String getCurrentVideoTitle(){
        String currentVideoTitle = sp.getString(TPREF_VIDEO_TITLE, "");
        return currentVideoTitle.isEmpty() ? null : currentVideoTitle;
    }
    
    
    public String getCurrentVideoThumbnail() {
        String currentVideoThumbnail = sp.getString(TPREF_VIDEO_THUMBNAIL, "");
        return currentVideoThumbnail.isEmpty() ? null : currentVideoThumbnail;
    }
    
}
