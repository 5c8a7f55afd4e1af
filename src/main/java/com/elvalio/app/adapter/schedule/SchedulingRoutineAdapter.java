/*
 * Lists routines by name, reusing the activity-type row layout with one text row per Routine.
 * Unlike the other list adapters here, it creates its own empty list, which callers fill through
 * addItems; the list is also public, so direct edits need a separate notify.
 */
package com.elvalio.app.adapter.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.app.R;
import com.elvalio.app.model.workout.routine.Routine;

import java.util.ArrayList;

public class SchedulingRoutineAdapter extends RecyclerView.Adapter<SchedulingRoutineAdapter.SchedulingRoutineViewHolder> {

    private final Context context;
    public final ArrayList<Routine> arrayRoutine;

    public SchedulingRoutineAdapter(Context context) {
        // Starting with an empty list makes getItemCount zero until addItems runs; the null check
        // there never applies, since the field is final and set here.
        arrayRoutine = new ArrayList<>();
        this.context = context;
    }

    @Override
    public SchedulingRoutineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_activity_type, parent, false);
        return new SchedulingRoutineViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SchedulingRoutineViewHolder holder, int position) {
        Routine routine = arrayRoutine.get(position);

        holder.tvActivityType.setText(routine.getName());
    }

    @Override
    public int getItemCount() {
        return arrayRoutine == null ? 0 : arrayRoutine.size();
    }

    /**
     * @method addItems
     * @description Add Items to RecyclerView
     */
    public void addItems(ArrayList<Routine> listHeadline) {
        // Copies the given routines into the owned list after clearing it, then redraws all rows.
        arrayRoutine.clear();
        arrayRoutine.addAll(listHeadline);
        notifyDataSetChanged();
    }

    static class SchedulingRoutineViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvActivityType;

        public SchedulingRoutineViewHolder(View itemView) {
            super(itemView);

            tvActivityType = itemView.findViewById(R.id.tv_activity_type);
        }

    }
}
