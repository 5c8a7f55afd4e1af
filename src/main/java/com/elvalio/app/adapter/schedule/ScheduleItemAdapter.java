/*
 * Renders the schedules of one section as tappable rows. Binding looks up a workout type
 * definition from the schedule's module value, then the holder formats the time by repeat kind,
 * picks a title from either that definition or the attached routine, and sets the type image and
 * routine badge. Taps and long taps look the definition up again and pass it with the schedule to
 * the listeners supplied by ScheduleHeaderAdapter.
 */
package com.elvalio.app.adapter.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.app.R;
import com.elvalio.app.activity.schedule.ScheduleActivity;
import com.elvalio.app.app.ElvalioWorkoutTypes;
import com.elvalio.app.model.workout.routine.Routine;
import com.elvalio.kit.schedule.Schedule;
import com.elvalio.kit.util.DateUtil;
import com.elvalio.kit.workout.WorkoutTypeDef;
import com.elvalio.kit.workout.WorkoutTypeDefManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ScheduleItemAdapter extends RecyclerView.Adapter<ScheduleItemAdapter.NewsViewHolder> {

    private final Context context;
    private final ArrayList<Schedule> scheduleSectionList;
    /**
     * Shared by every row and overwritten on each bind and each tap, so it holds the definition of
     * whichever row was handled last.
     */
    public WorkoutTypeDef workoutTypeDef;
    public ScheduleHeaderAdapter.OnItemClickListener onItemClickListener;
    public ScheduleHeaderAdapter.OnLongItemClickListener onLongItemClickListener;
    /**
     * Position of the owning section in ScheduleHeaderAdapter.
     */
    public int parentPos;

    public ScheduleItemAdapter(Context context, int parentPos, ArrayList<Schedule> scheduleArrayList, ScheduleHeaderAdapter.OnItemClickListener onItemClickListener, ScheduleHeaderAdapter.OnLongItemClickListener onLongItemClickListener) {
        this.context = context;
        this.parentPos = parentPos;
        this.scheduleSectionList = scheduleArrayList;
        this.onItemClickListener = onItemClickListener;
        this.onLongItemClickListener = onLongItemClickListener;
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_schedule, parent, false);
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        final Schedule schedule = scheduleSectionList.get(position);

        // A definition is looked up only when the schedule has a module value; otherwise null is
        // passed on, and an activity schedule then gets empty title text.
        if (schedule.getEcomodule() != null) {
            workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(schedule.getEcomodule());
        } else {
            workoutTypeDef = null;
        }

        holder.setScheduleDate(schedule);
        holder.setScheduleType(context, schedule, workoutTypeDef);
        holder.setScheduleDescription(schedule.getDescription());
        holder.setWorkoutTypeImage(context, workoutTypeDef);
        holder.setRoutineImage(schedule);

        // Listeners are replaced on every bind so a recycled row reports the schedule it now
        // shows, captured here as the final local.
        holder.clMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up again at tap time because the shared field may by now hold another
                // row's definition.
                workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(schedule.getEcomodule());
                onItemClickListener.OnItemClickListener(schedule, workoutTypeDef);
            }
        });

        holder.clMain.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                workoutTypeDef = WorkoutTypeDefManager.getWorkoutTypeDefinition(schedule.getEcomodule());
                onLongItemClickListener.OnLongItemClickListener(schedule, workoutTypeDef);
                // Returning true consumes the long press, so the normal click does not also fire.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return scheduleSectionList == null ? 0 : scheduleSectionList.size();
    }

    static class NewsViewHolder extends RecyclerView.ViewHolder {

        private final ImageView ivBike;
        private final TextView txtSourceName;
        private final TextView tvScheduleType;
        private final TextView tvScheduleDescription;
        private final ImageView ivRoutineIcon;
        private final ConstraintLayout clMain;

        public NewsViewHolder(View itemView) {
            super(itemView);

            ivBike = itemView.findViewById(R.id.iv_bike);

            txtSourceName = itemView.findViewById(R.id.tv_time);
            tvScheduleType = itemView.findViewById(R.id.tv_schedule_type);
            tvScheduleDescription = itemView.findViewById(R.id.tv_schedule_description);

            ivRoutineIcon = itemView.findViewById(R.id.iv_routine_icon);

            clMain = itemView.findViewById(R.id.cl_main);
        }

        public void setScheduleDate(Schedule schedule) {
            // With a null schedule nothing is set, and the text view keeps whatever it showed
            // before.
            if (schedule != null) {
                // The stored string is read as UTC in year-month-day hours:minutes:seconds form;
                // the short time parts below use the default locale.
                Date date = DateUtil.dateFromUTCString(schedule.getScheduleDate(), "yyyy-MM-dd HH:mm:ss");

                String displayDate;

                // Flags are checked in the order daily, weekly, monthly, yearly, and the first one
                // set wins; null counts as unset. A weekly schedule, for example, shows the
                // weekday name then the short time, a monthly one the month name and day then the
                // time.
                if (schedule.getDaily() != null && schedule.getDaily()) {
                    displayDate = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
                } else if (schedule.getWeekly() != null && schedule.getWeekly()) {
                    displayDate = DateUtil.formatDate(date, "EEEE")  + " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
                } else if (schedule.getMonthly() != null && schedule.getMonthly()) {
                    displayDate = DateUtil.formatDate(date, "MMMM dd")  + " " + DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
                } else if (schedule.getYearly() != null && schedule.getYearly()) {
                    // Yearly and one-off schedules share one layout: short time, the word on, then
                    // month/day.
                    displayDate = DateFormat.getTimeInstance(DateFormat.SHORT).format(date) + " on " + DateUtil.formatDate(date, "MM/dd");
                } else {
                    displayDate = DateFormat.getTimeInstance(DateFormat.SHORT).format(date) +  " on " + DateUtil.formatDate(date, "MM/dd");
                }

                txtSourceName.setText(displayDate);
            }
        }

        public void setScheduleType(Context context, Schedule schedule, WorkoutTypeDef workoutTypeDef) {
            tvScheduleType.setText(getTitle(context, schedule, workoutTypeDef));
        }

        private String getTitle(Context context, Schedule schedule, WorkoutTypeDef workoutTypeDef) {

            // The schedulable type is compared with the enum ordinal: activity schedules take
            // their title from the workout type, any other type from the routine's name, with
            // empty text when that source is missing.
            if (schedule.getSchedulableType() == ScheduleActivity.Schedulable.activity.ordinal()) {
                return workoutTypeDef != null ? workoutTypeDef.getTitle() : "";
            } else {
                Routine routine = schedule.getRoutine();

                if (routine != null) {
                    return routine.getName() + "";
                }
            }
            return "";
        }

        public void setWorkoutTypeImage(Context context, WorkoutTypeDef workoutTypeDef) {
            ivBike.setImageResource(ElvalioWorkoutTypes.getImageResourceByWorkoutType(context, workoutTypeDef));
        }

        public void setScheduleDescription(String description) {
            tvScheduleDescription.setText(description);
        }

        public void setRoutineImage(Schedule schedule) {
            // The badge shows only for a non-null, non-empty routine id; setting GONE otherwise
            // also clears a badge left on a recycled row.
            if (schedule != null && schedule.getRoutine_id() != null && !schedule.getRoutine_id().equals("")) {
                ivRoutineIcon.setVisibility(View.VISIBLE);
                ivRoutineIcon.setImageResource(R.drawable.custom_routines);
            } else {
                ivRoutineIcon.setVisibility(View.GONE);
            }
        }
    }
}
