/*
 * Shows the detail screen for one saved or shared workout routine, fetched from the server by the
 * routine key passed in the launch intent. Each onResume refetches the routine, and the reply
 * replaces the routine field. It then drives setUpRoutineDetailView, calculateTimeFromDistance and
 * a menu rebuild, so those three assume a loaded routine. The time and distance estimate walks the
 * routine's segments and intervals against a pace or speed zone set. Favorite, save, unsave and
 * delete requests go through the Weblocker API and update the local routine and views on success.
 * Edit, history and details open web pages, and the start button launches a workout.
 */
package com.elvalio.app.activity.routine;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.schedule.ScheduleActivity;
import com.elvalio.app.activity.workout.active.WorkoutActivity;
import com.elvalio.app.activity.workout.active.YoutubeVideoFullViewActivity;
import com.elvalio.app.api.Weblocker;
import com.elvalio.app.api.WeblockerResponse;
import com.elvalio.app.app.ActivityConfig;
import com.elvalio.app.app.Config;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.model.workout.WorkoutSuccessResponse;
import com.elvalio.app.model.workout.routine.IntervalDef;
import com.elvalio.app.model.workout.routine.Routine;
import com.elvalio.app.model.workout.routine.SegmentDef;
import com.elvalio.app.model.workout.routine.WorkoutRoutine;
import com.elvalio.app.model.workout.routine.ZoneRef;
import com.elvalio.app.widgets.UpgradeInfoAlert;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.commerce.MembershipAccess;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.json.JSONUtils;
import com.elvalio.kit.profile.PrefUtil;
import com.elvalio.kit.routines.RoutineDefinitions;
import com.elvalio.kit.targetzones.TargetPaceZoneSet;
import com.elvalio.kit.targetzones.TargetPaceZoneSetList;
import com.elvalio.kit.targetzones.TargetSpeedZoneSet;
import com.elvalio.kit.targetzones.TargetSpeedZoneSetList;
import com.elvalio.kit.targetzones.TargetZone;
import com.elvalio.kit.targetzones.TargetZoneSet;
import com.elvalio.kit.workout.WorkoutManager;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RoutesAndRoutinesDetailActivity extends BaseActivity {

    private static final String TAG = "RoutesAndRoutinesDetailActivity";

    private TextView tvWorkoutDuration;
    private TextView tvWorkoutDistance;
    private ImageView ivWorkoutDistance;
    private MenuItem routesRoutineSaveMenu;
    /**
     * Null until the first successful detail fetch; onPrepareOptionsMenu checks for that, while
     * the click handlers and the setup methods read it directly.
     */
    private Routine routine;
    private ImageView workoutFavoriteIcon;
    private TextView workoutRoutineTitle;
    private TextView workoutRoutineTitleDescription;
    private TextView workoutRoutineAuthorName;
    private ImageView ivRoutineDetailThumbnail;
    /**
     * Read from the launch extras in onCreate and sent in the detail request on every resume.
     */
    private String routineKey;
    /**
     * Resolved once from the workoutTypeInt extra. It picks pace or speed zones in the estimate,
     * decides whether distance is shown, and supplies the carousel photo name for scheduling.
     */
    private WorkoutTypeDef workoutType;
    /**
     * Spinner shown while the detail request runs; kept in a field so a later fetch can dismiss
     * one still on screen before replacing it.
     */
    private ProgressDialog progDialog;
    private boolean isChangeRoutineFavoriteCalled = false;
    /**
     * The viewType extra, defaulting to 1. Value 4 picks the YouTube title and changes menu
     * visibility, 1 picks the routines title, and any other value the combined title.
     */
    private int youTubeVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routes_and_routines_detail);
        youTubeVideo = getIntent().getExtras().getInt("viewType", 1);
        int workoutTypeInt = getIntent().getExtras().getInt("workoutTypeInt", -1);
        routineKey = getIntent().getExtras().getString("routineKey");
        workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition(workoutTypeInt);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (youTubeVideo == 4){
            getSupportActionBar().setTitle(getString(R.string.youtube_workouts));
        } else if (youTubeVideo == 1){
            getSupportActionBar().setTitle(getString(R.string.routines));
        } else {
            getSupportActionBar().setTitle(getString(R.string.routes_and_routines));
        }
        // Only binds views here; their contents come from the fetch started in onResume, which
        // runs after onCreate.
        initViews();

    }

    /**
     * Looks up every view field from the current layout and wires the details link. It must run
     * again after any setContentView, since the old references would point at views no longer
     * shown.
     */
    private void initViews() {
        tvWorkoutDuration = findViewById(R.id.routine_detail_duration_text);
        tvWorkoutDistance = findViewById(R.id.routine_detail_distance_text);
        ivWorkoutDistance = findViewById(R.id.routine_detail_location_image);
        workoutFavoriteIcon = findViewById(R.id.routine_detail_workout_favorite);
        workoutRoutineTitle = findViewById(R.id.routine_detail_title_text);
        workoutRoutineTitleDescription = findViewById(R.id.routine_detail_description_text);
        workoutRoutineAuthorName = findViewById(R.id.routine_detail_video_author_name);
        ivRoutineDetailThumbnail = findViewById(R.id.routine_detail_thumbnail);

        findViewById(R.id.routine_detail_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the details page address from the routine key: the path, then '?', then
                // device_id when the account is registered, then the embed parameters. This link
                // uses getKey, while edit and history use getId.
                String bodyString = DeviceConfig.getInstance(RoutesAndRoutinesDetailActivity.this).getURLStringWithPath(String.format("/myroutines/%s/detail", routine.getKey())) + "?";
                if (ElvalioAccount.getInstance(RoutesAndRoutinesDetailActivity.this).hasRegistered()) {
                    bodyString = bodyString + "device_id=" + ElvalioAccount.getInstance(RoutesAndRoutinesDetailActivity.this).getDeviceId();
                }
                bodyString = bodyString + DeviceConfig.getInstance(RoutesAndRoutinesDetailActivity.this).getEmbedParamsAsString();
                WebViewActivity.launch(RoutesAndRoutinesDetailActivity.this, getString(R.string._details), bodyString);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetching on every resume means that returning from the edit or history web pages, or
        // from scheduling, shows the server's current state.
        getRoutineDetails();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reinflating discards the old views, so initViews must rebind the fields before the
        // routine is drawn again and the estimate is written into the new text views.
        setContentView(R.layout.activity_routes_and_routines_detail);
        initViews();
        setUpRoutineDetailView();
        invalidateOptionsMenu();
        calculateTimeFromDistance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_routes_and_routines_activity, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Runs before the first fetch completes too; with routine still null it falls through to
        // the else branch.
        routesRoutineSaveMenu = menu.findItem(R.id.routes_routines_save);

        // Shared routines (model RoutineShare) can be saved or unsaved but never edited; delete,
        // history and schedule apply only once the routine is saved.
        if (routine != null && routine.getModel() != null && routine.getModel().equals("RoutineShare")) {
            routesRoutineSaveMenu.setVisible(!routine.isSaved());

            menu.findItem(R.id.routes_routines_delete).setVisible(routine.isSaved());
            menu.findItem(R.id.routes_routines_edit).setVisible(false);
            menu.findItem(R.id.routes_routines_history).setVisible(routine.isSaved());
            menu.findItem(R.id.routes_routines_schedule).setVisible(routine.isSaved());

            // For viewType 4, a saved share shows the same set as above, while an unsaved one
            // shows only Save.
            if (youTubeVideo == 4 && routine.isSaved()) {
                routesRoutineSaveMenu.setVisible(!routine.isSaved());
                menu.findItem(R.id.routes_routines_edit).setVisible(false);
                menu.findItem(R.id.routes_routines_delete).setVisible(routine.isSaved());
                menu.findItem(R.id.routes_routines_schedule).setVisible(true);
                menu.findItem(R.id.routes_routines_history).setVisible(true);
            }

            if (youTubeVideo == 4 && !routine.isSaved()) {
                routesRoutineSaveMenu.setVisible(true);
                menu.findItem(R.id.routes_routines_edit).setVisible(false);
                menu.findItem(R.id.routes_routines_delete).setVisible(false);
                menu.findItem(R.id.routes_routines_schedule).setVisible(false);
                menu.findItem(R.id.routes_routines_history).setVisible(false);
            }
        } else {
            // Any other model, or no routine yet, gets the owner's full set of actions without
            // Save.
            routesRoutineSaveMenu.setVisible(false);
            menu.findItem(R.id.routes_routines_delete).setVisible(true);
            menu.findItem(R.id.routes_routines_edit).setVisible(true);
            menu.findItem(R.id.routes_routines_history).setVisible(true);
            menu.findItem(R.id.routes_routines_schedule).setVisible(true);
        }

        // Share is hidden in every case.
        menu.findItem(R.id.routes_routines_share).setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.routes_routines_save) {
            // Saving requires legacy or premium membership; other users see the upgrade prompt,
            // styled to match the current dark or light theme.
            if (MembershipAccess.isLegacyOrPremiumMember(this)) {
                saveWorkoutAPICall(routine.getKey());
            } else {
                UpgradeInfoAlert alertBuilder = UpgradeInfoAlert.newInstance(this, FDTheme.isDarkTheme() ? R.style.Notes_Editor_Dialog_Dark : R.style.Notes_Editor_Dialog);
                alertBuilder.setFeatureInfoLink("https://support.fitness-service.example/tips-and-how-tos/routes-routines");
                alertBuilder.setFeatureIcon(R.drawable.custom_routines);
                alertBuilder.setFeatureName(getString(R.string.routes_and_routines));
                alertBuilder.show();
            }
        } else if (item.getItemId() == R.id.routes_routines_delete) {
            // Delete means two things. A RoutineH is deleted on the server, while a RoutineShare
            // is only unsaved, because delete is visible for a share only when it is saved, so the
            // toggle sends unsetSaved.
            if (routine.getModel().equals("RoutineH")) {
                deleteRoutineAPICall();
            } else if (routine.getModel().equals("RoutineShare")) {
                saveUnSaveRoutineShareAPICall(routine.getKey());
            }
        } else if (item.getItemId() == R.id.routes_routines_edit) {
            // Edit addresses the routine by getId rather than the key; the query string is built
            // the same way as the details link.
            String bodyString = DeviceConfig.getInstance(this).getURLStringWithPath(String.format("/myroutines/%s/", routine.getId())) + "?";
            if (ElvalioAccount.getInstance(this).hasRegistered()) {
                bodyString = bodyString + "device_id=" + ElvalioAccount.getInstance(this).getDeviceId();
            }
            bodyString = bodyString + DeviceConfig.getInstance(this).getEmbedParamsAsString();
            WebViewActivity.launch(this, getString(R.string.edit), bodyString);
        } else if (item.getItemId() == R.id.routes_routines_history) {
            // History opens the same detail path as the details link, but keyed by the id instead
            // of the key.
            String bodyString = DeviceConfig.getInstance(this).getURLStringWithPath(String.format("/myroutines/%s/detail", routine.getId())) + "?";
            if (ElvalioAccount.getInstance(this).hasRegistered()) {
                bodyString = bodyString + "device_id=" + ElvalioAccount.getInstance(this).getDeviceId();
            }
            bodyString = bodyString + DeviceConfig.getInstance(this).getEmbedParamsAsString();
            WebViewActivity.launch(this, getString(R.string.history), bodyString);
        } else if (item.getItemId() == R.id.routes_routines_schedule) {
            // The schedule screen gets a background image path of the form Carousel/ followed by
            // the workout type's carousel photo name.
            String backgroundImagePath = String.format("Carousel/%s", workoutType.getCarouselPhotoName());
            Intent intent = new Intent(this, ScheduleActivity.class);
            intent.putExtra("background_image_path", backgroundImagePath);
            intent.putExtra("from_schedule_activity", true);
            startActivity(intent);
        } else if (item.getItemId() == R.id.routes_routines_share) {
            // Share builds its address like edit, with a share path.
            String bodyString = DeviceConfig.getInstance(this).getURLStringWithPath(String.format("/myroutines/%s/share", routine.getId())) + "?";
            if (ElvalioAccount.getInstance(this).hasRegistered()) {
                bodyString = bodyString + "device_id=" + ElvalioAccount.getInstance(this).getDeviceId();
            }
            bodyString = bodyString + DeviceConfig.getInstance(this).getEmbedParamsAsString();
            WebViewActivity.launch(this, getString(R.string.share), bodyString);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Every back press, including the Up button, returns ROUTINE_WORKOUT_FAVORITE to the
        // caller, whatever changed on this screen.
        setResult(WorkoutActivity.ROUTINE_WORKOUT_FAVORITE);
        finish();
    }

    /**
     * Estimates the routine's total time and distance and writes them to the duration and distance
     * views. Time-based intervals add their seconds and convert them to distance through the
     * midpoint of the referenced zone. Distance-based intervals add their miles and convert them
     * to seconds the same way. If no zone set is found, nothing is written.
     */
    private void calculateTimeFromDistance() {

        TargetZoneSet set = null;

        if (workoutType.isDefaultUsePace()) {
            // Use pace zone sets

            TargetPaceZoneSetList paceList = TargetPaceZoneSetList.getInstance(this);
            List<TargetPaceZoneSet> paceZoneSets = paceList.getZoneSets();

            // An exact activity match wins and stops the search. A set listing -1 is kept only as
            // a fallback: the last such set seen is used, and it is replaced if an exact match
            // appears later in the list.
            for (TargetPaceZoneSet zoneSet : paceZoneSets) {

                if (zoneSet.getActivities().contains(workoutType.getWorkoutType())) {
                    set = zoneSet;
                    break;
                } else if (zoneSet.getActivities().contains(-1)) {
                    set = zoneSet;
                }
            }

            if (set == null) {
                // With neither kind of match, the set stored under the default id is used; if set
                // is still null after this, the views are left unchanged.
                set = paceList.getZoneSetById("default_pace_zone");
            }

        } else {

            // Use speed zone sets
            TargetSpeedZoneSetList speedZoneSetList = TargetSpeedZoneSetList.getInstance(this);
            List<TargetSpeedZoneSet> speedZoneSets = speedZoneSetList.getZoneSets();

            for (TargetSpeedZoneSet zoneSet : speedZoneSets) {

                if (zoneSet.getActivities().contains(workoutType.getWorkoutType())) {
                    set = zoneSet;
                    break;
                } else if (zoneSet.getActivities().contains(-1)) {
                    set = zoneSet;
                }
            }

            if (set == null) {
                set = speedZoneSetList.getZoneSetById("default_speed_zone");
            }
        }

        float totalRoutineDuration = 0.0f;// in seconds
        float totalRoutineDistance = 0.0f;//in miles
        // All the view updates below happen only inside this check.
        if (set != null) {

            IntervalDef intervalDef;
            SegmentDef segmentDef;
            // Each segment's intervals are counted repeats times. A segment with repeats 2 and
            // intervals of 60 s and 120 s adds 360 s, and repeats of 0 adds nothing.
            List<SegmentDef> segmentDefArray = routine.getRoutineDef().getSegmentDef();
            for (int i = 0; i < segmentDefArray.size(); i++) {//Segment def
                segmentDef = segmentDefArray.get(i);
                for (int sr = 0; sr < segmentDef.repeats; sr++) {
                    for (int ir = 0; ir < segmentDef.intervalDef.size(); ir++) {
                        intervalDef = segmentDef.intervalDef.get(ir);
                        // Only the first ZoneRef of each interval is read.
                        if (intervalDef.durationUnits == 1) {//duration unit is time
                            float duration = intervalDef.duration;//duration in seconds
                            totalRoutineDuration = totalRoutineDuration + duration;


                            // Position -1 is read from zone 0, and positions 0 to 4 index the zone
                            // directly. Any other position adds the time but no distance.
                            if (intervalDef.getZoneRef().get(0).getZonePos() == -1) {//Half Goal Pace
                                int zonePosToUse = intervalDef.getZoneRef().get(0).getZonePos() + 1;
                                float midPace = (set.getZones().get(zonePosToUse).getLowerValue() +
                                        set.getZones().get(zonePosToUse).getUpperValue()) / 2;
                                float distance;
                                if (set instanceof TargetSpeedZoneSet) {
                                    // A speed midpoint is divided by 3600 to give distance per
                                    // second: midpoint 6 over 600 s gives 600 * 6 / 3600 = 1.0. A
                                    // pace midpoint is multiplied by 60 to give seconds per unit:
                                    // midpoint 10 over 600 s gives 600 / 600 = 1.0.
                                    distance = duration * (midPace / 60 / 60);
                                } else {
                                    distance = duration / (midPace * 60);
                                }
                                totalRoutineDistance = totalRoutineDistance + distance;

                            } else if (intervalDef.getZoneRef().get(0).getZonePos() >= 0 && intervalDef.getZoneRef().get(0).getZonePos() <= 4) {
                                int zonePosToUse = intervalDef.getZoneRef().get(0).getZonePos();
                                float midPace = (set.getZones().get(zonePosToUse).getLowerValue() +
                                        set.getZones().get(zonePosToUse).getUpperValue()) / 2;
                                float distance;
                                if (set instanceof TargetSpeedZoneSet) {
                                    distance = duration * (midPace / 60 / 60);
                                } else {
                                    distance = duration / (midPace * 60);
                                }
                                totalRoutineDistance = totalRoutineDistance + distance;

                            }


                        } else if (intervalDef.durationUnits == 2.0f) {//duration in distance

                            float duration = intervalDef.duration;
                            totalRoutineDistance = totalRoutineDistance + duration;

                            if (intervalDef.getZoneRef().get(0).getZonePos() == -1) {//Half Goal Pace
                                int zonePosToUse = intervalDef.getZoneRef().get(0).getZonePos() + 1;
                                float midPace = (set.getZones().get(zonePosToUse).getLowerValue() +
                                        set.getZones().get(zonePosToUse).getUpperValue()) / 2;
                                float time;
                                if (set instanceof TargetSpeedZoneSet) {
                                    // This inverts the conversion above. With speed midpoint 6,
                                    // 1.0 mile takes 1.0 / (6 / 3600) = 600 s; with pace midpoint
                                    // 10, it takes 10 * 60 * 1.0 = 600 s. Positions outside -1 to
                                    // 4 add distance but no time.
                                    time = duration / (midPace / 60 / 60);
                                } else {
                                    time = (midPace * 60) * duration;
                                }
                                totalRoutineDuration = totalRoutineDuration + time;

                            } else if (intervalDef.getZoneRef().get(0).getZonePos() >= 0 && intervalDef.getZoneRef().get(0).getZonePos() <= 4) {
                                int zonePostToUse = intervalDef.getZoneRef().get(0).getZonePos();
                                float midPace = (set.getZones().get(zonePostToUse).getLowerValue() +
                                        set.getZones().get(zonePostToUse).getUpperValue()) / 2;
                                float time;
                                if (set instanceof TargetSpeedZoneSet) {
                                    time = duration / (midPace / 60 / 60);
                                } else {
                                    time = (midPace * 60) * duration;
                                }
                                totalRoutineDuration = totalRoutineDuration + time;
                            }
                        }
                    }
                }

            }

            // Seconds are rounded up, then split into hours and leftover minutes, and leftover
            // seconds are dropped. For 3725.2 s, 3726 s gives 1 h and 62 - 60 = 2 min, shown as 1h
            // 2m.
            int totalSeconds = (int) Math.ceil(totalRoutineDuration);
            long hours = TimeUnit.SECONDS.toHours(totalSeconds);
            long minutes = TimeUnit.SECONDS.toMinutes(totalSeconds) -
                    TimeUnit.HOURS.toMinutes(hours);
            String timeString = "";
            if (hours > 0) {
                timeString += hours + "h ";
            }

            if (minutes > 0) {
                timeString += minutes + "m ";
            }

            // A total under one minute, or an empty routine, shows -- instead of a blank.
            if (timeString.trim().isEmpty()) {
                timeString = "-- ";
            }

            tvWorkoutDuration.setText(timeString.trim());

            // Distance is shown only for workout types that track it and only when positive;
            // INVISIBLE keeps the layout space either way.
            if (workoutType.shouldTrackDistance() && totalRoutineDistance > 0) {
                // Formatted with the default locale, so the decimal separator follows the device
                // setting.
                tvWorkoutDistance.setText(String.format("%1.2f mi", totalRoutineDistance));
                tvWorkoutDistance.setVisibility(View.VISIBLE);
                ivWorkoutDistance.setVisibility(View.VISIBLE);
            } else {
                tvWorkoutDistance.setVisibility(View.INVISIBLE);
                ivWorkoutDistance.setVisibility(View.INVISIBLE);
            }
            DebugLog.e(TAG, "routine total Duration: " + totalRoutineDuration);
            DebugLog.e(TAG, "routine total Distance: " + totalRoutineDistance);
        }
    }

    /**
     * Fills the header, thumbnail and buttons from the loaded routine. It is called after each
     * fetch, after save or unsave of a share, and after a configuration change.
     */
    private void setUpRoutineDetailView() {

        if (routine.isIs_favorite()) {
            workoutFavoriteIcon.setImageResource(R.drawable.notes_star_on);
        } else {
            workoutFavoriteIcon.setImageResource(R.drawable.notes_star_off);
        }
        // A shared routine can be favorited only once saved, so its star stays hidden until then;
        // other models always show the star.
        if (routine.getModel().equals("RoutineShare")) {
            workoutFavoriteIcon.setVisibility(routine.isSaved() ? View.VISIBLE : View.GONE);
        } else {
            workoutFavoriteIcon.setVisibility(View.VISIBLE);
        }

        workoutFavoriteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click reads the routine field at click time, so it acts on whichever routine
                // the latest fetch stored.
                favouriteUnFavouriteAPICall(routine.getKey());
            }
        });

        workoutRoutineTitle.setText(String.valueOf(routine.getRoutineDef().getName()));
        // A non-empty custom name overrides the definition's name, and a null or empty one falls
        // back to it; the description follows the same rule.
        if (routine.getName() != null && !routine.getName().isEmpty()) {
            workoutRoutineTitle.setText(routine.getName());
        } else {
            workoutRoutineTitle.setText(routine.getRoutineDef().getName());
        }

        if (routine.getDescription() != null && !routine.getDescription().isEmpty()) {
            workoutRoutineTitleDescription.setText(routine.getDescription());
        } else {
            workoutRoutineTitleDescription.setText(routine.getRoutineDef().getdESCRIPTION());
        }

        if (routine.getRoutineDef().getVideo() != null) {
            workoutRoutineAuthorName.setVisibility(View.VISIBLE);
            workoutRoutineAuthorName.setText(String.valueOf(routine.getRoutineDef().getVideo().getAuthor()));
        } else {
            workoutRoutineAuthorName.setVisibility(View.GONE);
        }

        Picasso picasso = Picasso.get();

        // The video thumbnail is used only when the routine reports a video and the thumbnail URL
        // is non-blank; otherwise a map or graph image is requested.
        if (routine.isHasVideo() && routine.getRoutineDef().getVideo() != null && routine.getRoutineDef().getVideo().getThumbnailURL() != null && !routine.getRoutineDef().getVideo().getThumbnailURL().trim().isEmpty()) {
            String videoThumbNail = routine.getRoutineDef().getVideo().getThumbnailURL();
            // The default thumbnail is swapped for the high-quality one. A URL already ending in
            // /hqdefault.jpg passes the contains check but does not match /default.jpg, so it is
            // left as is.
            if (videoThumbNail.contains("default.jpg")) {
                videoThumbNail = videoThumbNail.replace("/default.jpg", "/hqdefault.jpg");
            }
            picasso.load(videoThumbNail).placeholder(R.drawable.custom_routines).into(ivRoutineDetailThumbnail);
            // A YouTube video plays full screen when its thumbnail is tapped.
            if ("youtube".equalsIgnoreCase(routine.getRoutineDef().getVideo().getVideoType())) {
                ivRoutineDetailThumbnail.setOnClickListener(v -> startActivity(new Intent(this, YoutubeVideoFullViewActivity.class)
                        .putExtra("selectedVideoId", routine.getRoutineDef().getVideo().getId())));
            }
        } else {
            // Routines with a ghost workout value show a map image for it with the routes
            // placeholder; others show a graph image keyed by the routine key.
            if (routine.getGhost_workout() != null && !routine.getGhost_workout().isEmpty()) {
                picasso.load(String.format("https://my.fitness-service.example/api/ping/seo/map_only?key=%s&size=320,240", routine.getGhost_workout())).placeholder(R.drawable.routes_icon).into(ivRoutineDetailThumbnail);
            } else {
                String routineImageUrlString = "https://my.fitness-service.example/api/ping/seo/routine_graph?key=%s&size=320,240";
                routineImageUrlString = String.format(routineImageUrlString, routine.getKey());
                picasso.load(routineImageUrlString).placeholder(R.drawable.custom_routines).into(ivRoutineDetailThumbnail);
            }
        }

        findViewById(R.id.routine_detail_start_workout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWorkOutActivity();
            }
        });

        // The save-workout button appears only for shared routines that are saved.
        findViewById(R.id.routine_detail_save_workout).setVisibility(routine.isSaved() && routine.getModel().equals("RoutineShare") ? View.VISIBLE : View.GONE);
    }

    /***
     * Sets up a workout with the selected routine and starts the workout activity
     */
    public void startWorkOutActivity() {
        // The last selection and the favorite flag are stored, and the type definitions saved,
        // before the workout is set up. The selected routine in RoutineDefinitions is cleared, and
        // this routine is passed directly to the workout setup instead.
        ActivityConfig config = Config.activityConfig(workoutType.getWorkoutType());
        storeLastWorkoutSelection(config);
        config.setFavoriteActivity(true);
        WorkoutTypeDefManager.save();
        RoutineDefinitions.getInstance().setSelectedRoutine(null);

        // This local shadows the field and is looked up again from the config id; it feeds both
        // the analytics page name and the workout setup.
        WorkoutTypeDef workoutType = WorkoutTypeDefManager.getWorkoutTypeDefinition(config.getId());
        AppAnalyticsManager.getInstance().trackPageView(String.format("/%s_Quickstart", workoutType.getAnalyticsPageName()));

        WorkoutManager.getInstance(RoutesAndRoutinesDetailActivity.this).setupWorkoutWithRoutineWithGhost(workoutType, true, routine, null);

        Intent intent = new Intent(RoutesAndRoutinesDetailActivity.this, WorkoutActivity.class);
        // NEW_TASK with CLEAR_TOP starts the workout screen and clears any activities above an
        // existing instance of it in its task. This screen then returns WORKOUT_LAUNCHED and
        // closes.
        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        setResult(WorkoutActivity.WORKOUT_LAUNCHED);
        finish();
    }

    /***
     * Store the user's last workout selection
     *
     * @param config The selected activity config
     */
    private void storeLastWorkoutSelection(ActivityConfig config) {
        PrefUtil.putInt(this, "lastWorkoutSelection", config.getId());
    }

    /**
     * Shows a non-cancelable spinner, then requests the routine by routineKey. The dialog is
     * dismissed on every outcome: success, HTTP error and network failure.
     */
    private void getRoutineDetails() {
        // Dismissing a dialog still showing from an earlier resume keeps only one spinner on
        // screen before the field is replaced.
        if (progDialog != null && progDialog.isShowing()) {
            progDialog.dismiss();
        }
        progDialog = new ProgressDialog(this);
        progDialog.setCancelable(false);
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setMessage(getString(R.string.please_wait_));
        progDialog.show();
        WorkoutRoutine.WorkoutRoutineDetailRequest workoutRoutineDetailRequest = new WorkoutRoutine.WorkoutRoutineDetailRequest(routineKey);

        Weblocker.api().getRoutineDetails(workoutRoutineDetailRequest).enqueue(new retrofit2.Callback<WeblockerResponse<Routine>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<Routine>> call, Response<WeblockerResponse<Routine>> response) {
                DebugLog.e(TAG, "onResponse: " + response);
                if (response.isSuccessful()) {
                    DebugLog.e(TAG, "sendAppPreferences: successful");
                    progDialog.dismiss();

                    // A successful reply with an empty body leaves the screen as it was, after
                    // hiding the spinner.
                    if (response.body() != null) {
                        Routine responseRoutine = response.body().extract();
                        // The routine must be assigned before the three calls below, which all
                        // read the field. An error reply keeps the previous routine and shows a
                        // toast instead.
                        if (responseRoutine.getWeblockerError() == null) {
                            routine = responseRoutine;

                            setUpRoutineDetailView();
                            calculateTimeFromDistance();
                            invalidateOptionsMenu();
                        } else if (responseRoutine.getWeblockerError() != null) {
                            DebugLog.e(TAG, "onResponse: routine response error: " + responseRoutine.getWeblockerError().getMessage());
                            DebugLog.e(TAG, "onResponse: routine response code: " + responseRoutine.getWeblockerError().getCode());
                            Toast.makeText(RoutesAndRoutinesDetailActivity.this, "Error while getting response from server.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // HTTP errors and network failures are only logged; the screen keeps whatever
                    // routine it had, which is null on the first load.
                    DebugLog.e(TAG, "sendAppPreferences: failed: " + response.errorBody());
                    progDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<Routine>> call, Throwable t) {
                DebugLog.e(TAG, "onFailure: " + call);
                progDialog.dismiss();
            }
        });
    }

    /**
     * Sends setFavorite or unsetFavorite depending on the current flag. On success it flips the
     * local flag and star icon without refetching, and failures are only logged.
     */
    private void favouriteUnFavouriteAPICall(String key) {
        isChangeRoutineFavoriteCalled = true;
        WorkoutSuccessResponse.WorkoutFavoriteUnFavoriteRequest workoutFavoriteUnFavoriteRequest = new WorkoutSuccessResponse.WorkoutFavoriteUnFavoriteRequest(key);

        Call<WeblockerResponse<WorkoutSuccessResponse>> call;

        if (!routine.isIs_favorite()) {
            call = Weblocker.api().setFavorite(workoutFavoriteUnFavoriteRequest);
        } else {
            call = Weblocker.api().unsetFavorite(workoutFavoriteUnFavoriteRequest);
        }

        call.enqueue(new retrofit2.Callback<WeblockerResponse<WorkoutSuccessResponse>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<WorkoutSuccessResponse>> call, Response<WeblockerResponse<WorkoutSuccessResponse>> response) {
                DebugLog.e(TAG, "onResponse: " + response);
                if (response.isSuccessful()) {
                    DebugLog.e(TAG, "sendAppPreferences: successful");

                    if (response.body() != null) {
                        WorkoutSuccessResponse favoriteUnFavoriteResponse = response.body().extract();
                        if (favoriteUnFavoriteResponse.success) {
                            routine.setIs_favorite(!routine.isIs_favorite());
                            if (routine.isIs_favorite()) {
                                workoutFavoriteIcon.setImageResource(R.drawable.notes_star_on);
                            } else {
                                workoutFavoriteIcon.setImageResource(R.drawable.notes_star_off);
                            }
                        }
                        // The menu is rebuilt whenever a body arrives, even when the server
                        // reports no success.
                        invalidateOptionsMenu();
                    }
                } else {
                    DebugLog.e(TAG, "sendAppPreferences: failed: " + response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<WorkoutSuccessResponse>> call, Throwable t) {
                DebugLog.e(TAG, "onFailure: " + call);
            }
        });
    }

    /**
     * Toggles the saved state of a shared routine: setSaved when unsaved, unsetSaved when saved.
     * On success the local flag flips, and the whole detail view is redrawn, since saved state
     * governs the star and the save-workout button.
     */
    private void saveUnSaveRoutineShareAPICall(String key) {
        isChangeRoutineFavoriteCalled = true;
        WorkoutSuccessResponse.WorkoutFavoriteUnFavoriteRequest workoutFavoriteUnFavoriteRequest = new WorkoutSuccessResponse.WorkoutFavoriteUnFavoriteRequest(key);

        Call<WeblockerResponse<WorkoutSuccessResponse>> call;

        if (!routine.isSaved()) {
            call = Weblocker.api().setSaved(workoutFavoriteUnFavoriteRequest);
        } else {
            call = Weblocker.api().unsetSaved(workoutFavoriteUnFavoriteRequest);
        }

        call.enqueue(new retrofit2.Callback<WeblockerResponse<WorkoutSuccessResponse>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<WorkoutSuccessResponse>> call, Response<WeblockerResponse<WorkoutSuccessResponse>> response) {
                DebugLog.e(TAG, "onResponse: " + response);
                if (response.isSuccessful()) {
                    DebugLog.e(TAG, "sendAppPreferences: successful");

                    if (response.body() != null) {
                        WorkoutSuccessResponse saveUnSaveResponse = response.body().extract();
                        if (saveUnSaveResponse.success) {
                            routine.setSaved(!routine.isSaved());

                        }
                        // The redraw and menu rebuild run whenever a body arrives, success or not.
                        setUpRoutineDetailView();
                        invalidateOptionsMenu();
                    }
                } else {
                    DebugLog.e(TAG, "sendAppPreferences: failed: " + response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<WorkoutSuccessResponse>> call, Throwable t) {
                DebugLog.e(TAG, "onFailure: " + call);
            }
        });
    }

    /**
     * Used by the Save menu item. It sends a save request flagged true through setSaved and, on
     * success, flips the local saved flag and applies the same star visibility rule as
     * setUpRoutineDetailView. The save-workout button is not updated here.
     */
    private void saveWorkoutAPICall(String key) {
        isChangeRoutineFavoriteCalled = true;
        WorkoutSuccessResponse.WorkoutSaveRequest workoutSaveRequest = new WorkoutSuccessResponse.WorkoutSaveRequest(key, true);

        Call<WeblockerResponse<WorkoutSuccessResponse>> call;

        call = Weblocker.api().setSaved(workoutSaveRequest);

        call.enqueue(new retrofit2.Callback<WeblockerResponse<WorkoutSuccessResponse>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<WorkoutSuccessResponse>> call, Response<WeblockerResponse<WorkoutSuccessResponse>> response) {
                DebugLog.e(TAG, "onResponse: " + response);
                if (response.isSuccessful()) {
                    DebugLog.e(TAG, "sendAppPreferences: successful");

                    if (response.body() != null) {
                        WorkoutSuccessResponse saveUnSaveResponse = response.body().extract();
                        if (saveUnSaveResponse.success) {
                            routine.setSaved(!routine.isSaved());

                            workoutFavoriteIcon.setVisibility(routine.getModel().equals("RoutineShare") ? (routine.isSaved() ? View.VISIBLE : View.GONE) : View.VISIBLE);

                            invalidateOptionsMenu();
                        }
                    }
                } else {
                    DebugLog.e(TAG, "sendAppPreferences: failed: " + response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<WorkoutSuccessResponse>> call, Throwable t) {
                DebugLog.e(TAG, "onFailure: " + call);
            }
        });
    }

    /**
     * Deletes an owned routine through routineOperations with the body {deviceId, routines:
     * [{action: D, id}]}. The body is built with org.json and reparsed into a Gson JsonObject, the
     * type the API call takes.
     */
    private void deleteRoutineAPICall() {
        isChangeRoutineFavoriteCalled = true;

        JSONObject deleteRoutineObject = new JSONObject();
        JSONUtils.put(deleteRoutineObject, "deviceId", ElvalioAccount.getInstance(this).getDeviceId());

        JSONObject deleteRoutineSubObject = new JSONObject();
        JSONUtils.put(deleteRoutineSubObject, "action", "D");
        JSONUtils.put(deleteRoutineSubObject, "id", routine.getId());

        JSONArray jsonArray = new JSONArray();
        jsonArray.put(deleteRoutineSubObject);

        JSONUtils.put(deleteRoutineObject, "routines", jsonArray);

        JsonObject gsonObject = (JsonObject) JsonParser.parseString(deleteRoutineObject.toString());

        Weblocker.api().routineOperations(gsonObject).enqueue(new retrofit2.Callback<WeblockerResponse<WorkoutSuccessResponse>>() {
            @Override
            public void onResponse(Call<WeblockerResponse<WorkoutSuccessResponse>> call, Response<WeblockerResponse<WorkoutSuccessResponse>> response) {
                DebugLog.e(TAG, "onResponse: " + response);
                if (response.isSuccessful()) {
                    DebugLog.e(TAG, "sendAppPreferences: successful");

                    if (response.body() != null) {
                        WorkoutSuccessResponse deleteResponse = response.body().extract();

                        // Only a reply whose success field is set closes the screen after the
                        // toast.
                        if (deleteResponse.success) {
                            Toast.makeText(RoutesAndRoutinesDetailActivity.this, getString(R.string.successfully_deleted), Toast.LENGTH_LONG).show();

                            finish();
                        }
                    }
                } else {
                    // Errors and failures are only logged, and the screen stays open.
                    DebugLog.e(TAG, "sendAppPreferences: failed: " + response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<WeblockerResponse<WorkoutSuccessResponse>> call, Throwable t) {
                DebugLog.e(TAG, "onFailure: " + call);
            }
        });
    }

}
