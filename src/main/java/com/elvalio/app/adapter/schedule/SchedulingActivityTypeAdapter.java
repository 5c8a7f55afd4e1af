/*
 * Lists workout types by their display title, one text row per WorkoutTypeDef, using the
 * item_activity_type layout. The list is taken by reference from the caller and is not changed
 * here, so any change needs the caller to edit it and notify the adapter.
 */
package com.elvalio.app.adapter.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.app.R;
import com.elvalio.kit.workout.WorkoutTypeDef;

import java.util.ArrayList;

public class SchedulingActivityTypeAdapter extends RecyclerView.Adapter<SchedulingActivityTypeAdapter.NewsViewHolder> {

    private final Context context;
    /**
     * Public and shared with the caller; a null list counts as zero rows.
     */
    public final ArrayList<WorkoutTypeDef> arrayWorkoutTypeDef;

    public SchedulingActivityTypeAdapter(Context context, ArrayList<WorkoutTypeDef> arrayWorkoutTypeDef) {
        this.context = context;
        this.arrayWorkoutTypeDef = arrayWorkoutTypeDef;
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_activity_type, parent, false);
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        WorkoutTypeDef workoutTypeDef = arrayWorkoutTypeDef.get(position);

        // Shows getDisplayTitle rather than getTitle, which the schedule rows use for activity
        // schedules.
        holder.tvActivityType.setText(workoutTypeDef.getDisplayTitle());
    }

    @Override
    public int getItemCount() {
        return arrayWorkoutTypeDef == null ? 0 : arrayWorkoutTypeDef.size();
    }

    static class NewsViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvActivityType;

        public NewsViewHolder(View itemView) {
            super(itemView);

            tvActivityType = itemView.findViewById(R.id.tv_activity_type);
        }

    }
}
