/*
 * Shows workout routines in a RecyclerView as cards with a title, a description, a preview image
 * and an estimated duration and distance. The constructor stores the routine list, and the
 * orientation flag picks between two item layouts when views are created. Binding fills each card
 * from the Routine, falling back to its RoutineDef where the routine's own text is empty, and
 * wires the click callback. The duration and distance come from calculateTimeFromDistance, which
 * chooses a pace or speed zone set for the adapter's workout type and walks every interval of the
 * routine. Picasso loads remote images asynchronously into the holder's ImageView.
 */
package com.elvalio.app.adapter.workout.routine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.app.R;
import com.elvalio.app.model.workout.routine.IntervalDef;
import com.elvalio.app.model.workout.routine.Routine;
import com.elvalio.app.model.workout.routine.RoutineDef;
import com.elvalio.app.model.workout.routine.SegmentDef;
import com.elvalio.app.model.workout.routine.Video;
import com.elvalio.kit.targetzones.TargetPaceZoneSetList;
import com.elvalio.kit.targetzones.TargetSpeedZoneSet;
import com.elvalio.kit.targetzones.TargetSpeedZoneSetList;
import com.elvalio.kit.targetzones.TargetZoneSet;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The list is held by reference, so a caller that changes it must also notify this adapter.
 */
public class WorkoutRoutineAdapter extends RecyclerView.Adapter<WorkoutRoutineAdapter.ViewHolder> {
    private final List<Routine> routines;
    private final OnItemClickListener onItemClickListener;
    private final int orientation;
    private final Context context;
    private final Picasso picasso;
    private final WorkoutTypeDef workoutType;

    public interface OnItemClickListener {
        /**
         * hasVideo is passed through from Routine.isHasVideo(), so the receiver can branch without
         * re-reading the routine.
         */
        void onItemClick(Boolean hasVideo, Routine routine);
    }

    public WorkoutRoutineAdapter(Context context, WorkoutTypeDef workoutType, List<Routine> routines, int orientation, OnItemClickListener onItemClickListener) {
        this.context = context;
        this.routines = routines;
        this.picasso = Picasso.get();
        this.onItemClickListener = onItemClickListener;
        this.orientation = orientation;
        this.workoutType = workoutType;
    }

    @NonNull
    @Override
    public WorkoutRoutineAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Orientation 0 inflates the carousel layout; any other value gets the vertical list
        // layout, and both must contain the five view ids that ViewHolder looks up.
        if (orientation == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.workout_routine_carousal_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.workout_routine_item, parent, false);
        }
        return new WorkoutRoutineAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WorkoutRoutineAdapter.ViewHolder holder, int position) {
        Routine routine = routines.get(position);
        RoutineDef routineDef = routine.getRoutineDef();
        Video video = routineDef.getVideo();
        String imageURL = "";

        if (routine.getName() != null && !routine.getName().isEmpty()) {
            holder.routineTitle.setText((routine.getName()));
        } else {
            holder.routineTitle.setText((routine.getRoutineDef().getName()));
        }

        if (routine.getDescription() != null && !routine.getDescription().isEmpty()) {
            holder.routineDescription.setText((routine.getDescription()));
        } else {
            holder.routineDescription.setText((routineDef.getdESCRIPTION()));
        }
        // Only a YouTube video gets a thumbnail; any other routine falls through to a generated
        // image keyed by its ghost workout or its own key.
        if (video != null && video.getVideoType().equalsIgnoreCase("youtube")) {
            imageURL = routine.getRoutineDef().getVideo().getThumbnailURL();
            // use the high quality variant of the YouTube thumbnail
            if (imageURL != null && imageURL.contains("default.jpg")) {
                imageURL = imageURL.replace("/default.jpg", "/hqdefault.jpg");
            } else {
                imageURL = "";
            }
            if (imageURL.isEmpty()) {
                holder.routineImage.setImageResource(R.drawable.youtube_icon);
            } else {
                picasso.load(imageURL).error(R.drawable.youtube_icon).into(holder.routineImage);
            }
        } else {
            String id = routine.getKey();
            // A non-empty ghost workout id takes priority over the routine key and switches the
            // request to the map image with the route placeholder.
            if (routine.getGhost_workout() != null && !routine.getGhost_workout().isEmpty()) {
                id = routine.getGhost_workout();
                imageURL = String.format("https://my.routines.example/api/ping/seo/map_only?key=%s&size=300,200", id);
                picasso.load(imageURL).placeholder(R.drawable.routes_icon).into(holder.routineImage);
            } else {
                imageURL = String.format("https://my.routines.example/api/ping/seo/routine_graph?key=%s&size=320,240", id);
                picasso.load(imageURL).placeholder(R.drawable.custom_routines).into(holder.routineImage);
            }
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The anonymous listener captures this position's routine, so a recycled holder
                // gets a fresh listener on every bind.
                onItemClickListener.onItemClick(routine.isHasVideo(), routine);
            }
        });
        String[] durationDistance = calculateTimeFromDistance(routine);
        holder.tvRoutineDuration.setText(durationDistance[0]);
        holder.tvRoutineDistance.setText(durationDistance[1]);
    }

    /**
     * Returns {duration text, distance text}; both stay empty strings when no zone set is found,
     * so the card's fields are cleared rather than shown as " -- ".
     */
    private String[] calculateTimeFromDistance(Routine routine) {
        //default zone set
        TargetZoneSet defaultZoneSet;
        if (workoutType.isDefaultUsePace()) {
            // Pace Zones
            defaultZoneSet = null;
            TargetPaceZoneSetList paceZoneSetList = TargetPaceZoneSetList.getInstance(context);
            // The first zone set listing this workout type wins and stops the loop; until then the
            // last set tagged -1 is kept, so a typed match always beats a default.
            for (TargetZoneSet zoneSet : paceZoneSetList.getZoneSets()) {
                //zoneSet has a matching workoutType, use it
                if (zoneSet.getActivities().contains(workoutType.getWorkoutType())) {
                    defaultZoneSet = zoneSet;
                    break;
                }
                //use this zoneSet if we only have the default (a -1 activity means it is the default)
                if (zoneSet.getActivities().contains(-1)) defaultZoneSet = zoneSet;
            }
            //fall back to the default pace zone set if nothing matched
            if (defaultZoneSet == null) {
                defaultZoneSet = paceZoneSetList.getZoneSetById("default_pace_zone");
            }
        } else {
            //SpeedZones
            defaultZoneSet = null;
            TargetSpeedZoneSetList speedZoneSetList = TargetSpeedZoneSetList.getInstance(context);
            for (TargetZoneSet zoneSet : speedZoneSetList.getZoneSets()) {
                //zoneSet has a matching workoutType, use it
                if (zoneSet.getActivities().contains(workoutType.getWorkoutType())) {
                    defaultZoneSet = zoneSet;
                    break;
                }
                //use this zoneSet if we only have the default (a -1 activity means it is the default)
                if (zoneSet.getActivities().contains(-1)) defaultZoneSet = zoneSet;
            }
            //fall back to the default speed zone set if nothing matched
            if (defaultZoneSet == null) {
                defaultZoneSet = speedZoneSetList.getZoneSetById("default_speed_zone");
            }

        }
        // Duration accumulates in seconds; distance accumulates in whatever unit the zone values
        // use, later printed as miles.
        float duration = 0, distance = 0;
        String[] values = {"", ""};
        String time = "";
        if (defaultZoneSet != null) {
            List<SegmentDef> segmentDefs = routine.getRoutineDef().getSegmentDef();
            for (int j = 0; j < segmentDefs.size(); j++) {
                SegmentDef segmentDef = segmentDefs.get(j);
                // Each repeat adds the segment's intervals again, so a segment of two intervals
                // repeated 3 times contributes six intervals.
                for (int k = 0; k < segmentDef.repeats; k++) {
                    for (int m = 0; m < segmentDef.intervalDef.size(); m++) {
                        IntervalDef intervalDef = segmentDef.intervalDef.get(m);
                        // Time intervals add their seconds directly and estimate distance from the
                        // zone's midpoint; distance intervals do the reverse, and any other unit
                        // adds nothing.
                        if (intervalDef.durationUnits == 1) {
                            //Time
                            duration += intervalDef.duration;
                            if (intervalDef.getZoneRef().get(0).getZonePos() != -1) {
                                int position = (intervalDef.getZoneRef().get(0).getZonePos());
                                // A zone position outside 0..4, other than -1, still counts the
                                // interval's time but adds no distance.
                                if (position >= 0 && position <= 4) {
                                    // The midpoint of the zone bounds stands in for the expected
                                    // effort, e.g. bounds 8 and 10 give 9.
                                    float value = (defaultZoneSet.getZones().get(position).getLowerValue() + defaultZoneSet.getZones().get(position).getUpperValue()) / 2;
                                    if (defaultZoneSet instanceof TargetSpeedZoneSet) { // speed
                                        // Speed is per hour, so value/3600 is per second; at
                                        // midpoint 6 a 1800 s interval adds 1800 * 6/3600 = 3.0.
                                        distance += intervalDef.duration * (value / 60 / 60);
                                    } else { // pace
                                        // Pace is minutes per unit, so value*60 is seconds per
                                        // unit; at midpoint 9 a 1800 s interval adds 1800 / 540 =
                                        // 3.33.
                                        distance += intervalDef.duration / (value * 60);
                                    }
                                }
                            } else {
                                // A position of -1 becomes index 0, so an unset zone is estimated
                                // with the first zone of the set.
                                int position = (intervalDef.getZoneRef().get(0).getZonePos() + 1);
                                float value = (defaultZoneSet.getZones().get(position).getLowerValue() + defaultZoneSet.getZones().get(position).getUpperValue()) / 2;
                                if (defaultZoneSet instanceof TargetSpeedZoneSet) { // speed
                                    distance += intervalDef.duration * (value / 60 / 60);
                                } else { // pace
                                    distance += intervalDef.duration / (value * 60);

                                }
                            }
                        } else if (intervalDef.durationUnits == 2) {
                            //Distance
                            distance += intervalDef.duration;
                            if (intervalDef.getZoneRef().get(0).getZonePos() != -1) {
                                int position = (intervalDef.getZoneRef().get(0).getZonePos());
                                if (position >= 0 && position <= 4) {
                                    float value = (defaultZoneSet.getZones().get(position).getLowerValue() + defaultZoneSet.getZones().get(position).getUpperValue()) / 2;
                                    if (defaultZoneSet instanceof TargetSpeedZoneSet) { // speed
                                        // Dividing distance by speed per second gives seconds,
                                        // e.g. 3.0 at speed 6 gives 3.0 / (6/3600) = 1800 s.
                                        duration += intervalDef.duration / (value / 60 / 60);
                                    } else { // pace
                                        // Distance times seconds per unit gives seconds, e.g. 3.0
                                        // at pace 9 gives 3.0 * 540 = 1620 s.
                                        duration += intervalDef.duration * (value * 60);
                                    }
                                }
                            } else {
                                // Same -1 to index 0 mapping as for time intervals.
                                int position = (intervalDef.getZoneRef().get(0).getZonePos() + 1);
                                float value = (defaultZoneSet.getZones().get(position).getLowerValue() + defaultZoneSet.getZones().get(position).getUpperValue()) / 2;
                                if (defaultZoneSet instanceof TargetSpeedZoneSet) { // speed
                                    duration += intervalDef.duration / (value / 60 / 60);
                                } else { // pace
                                    duration += intervalDef.duration * (value * 60);

                                }
                            }
                        }

                    }
                }
            }
            // Rounding up keeps a fractional second from being lost; seconds under a full minute
            // are then dropped from the text, e.g. 3725 s shows as "1h 2m".
            int time1 = (int) Math.ceil(duration);
            long hours = TimeUnit.SECONDS.toHours(time1);
            long minutes = TimeUnit.SECONDS.toMinutes(time1) - TimeUnit.HOURS.toMinutes(hours);
            if (hours > 0) {
                time = time + hours + "h ";
            }
            if (minutes > 0) {
                time = time + minutes + "m";
            }
            // When both hours and minutes are zero, such as for a routine under a minute, the text
            // falls back to "--" after trimming.
            values[0] = (time.trim().isEmpty() ? " -- " : time).trim();

            // Workout types that do not track distance, or a total of zero, show "--"; otherwise
            // two decimals, e.g. 3.333 becomes "3.33 mi".
            if (this.workoutType.shouldTrackDistance() && distance > 0) {
                values[1] = String.format("%1.2f mi", distance);
            } else {
                values[1] = " -- ";
            }
        }
        return values;
    }

    @Override
    public int getItemCount() {
        return routines.size();
    }

    /**
     * Looks up the five card views once per inflated layout so binding does not repeat
     * findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView routineTitle;
        private final TextView routineDescription;
        private final ImageView routineImage;
        private final TextView tvRoutineDuration;
        private final TextView tvRoutineDistance;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            routineTitle = itemView.findViewById(R.id.tv_routine_title);
            routineDescription = itemView.findViewById(R.id.tv_routine_description);
            routineImage = itemView.findViewById(R.id.iv_routine_image);
            tvRoutineDuration = itemView.findViewById(R.id.tv_routine_duration);
            tvRoutineDistance = itemView.findViewById(R.id.tv_routine_distance);
        }
    }
}
