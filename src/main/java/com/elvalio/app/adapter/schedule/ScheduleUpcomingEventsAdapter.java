/*
 * Lists upcoming occurrence dates, each row showing the full localized date and, separately, the
 * short localized time of the same Date. The list is shared by reference with the caller; addItems
 * replaces its contents in place and redraws.
 */
package com.elvalio.app.adapter.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.app.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ScheduleUpcomingEventsAdapter extends RecyclerView.Adapter<ScheduleUpcomingEventsAdapter.NewsViewHolder> {

    private final Context context;
    /**
     * Public and shared with the caller; getItemCount counts null as zero rows.
     */
    public final ArrayList<Date> arrayUpcomingEventDates;

    public ScheduleUpcomingEventsAdapter(Context context, ArrayList<Date> arrayUpcomingEventDates) {
        this.context = context;
        this.arrayUpcomingEventDates = arrayUpcomingEventDates;
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_upcoming_events, parent, false);
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        Date upcomingEventDate = arrayUpcomingEventDates.get(position);

        // Both texts use the default locale, so one Date yields a long date line with weekday,
        // month, day and year, and a separate hours-and-minutes line.
        holder.tvDate.setText(DateFormat.getDateInstance(DateFormat.FULL).format(upcomingEventDate));
        holder.tvTime.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(upcomingEventDate));
    }

    @Override
    public int getItemCount() {
        return arrayUpcomingEventDates == null ? 0 : arrayUpcomingEventDates.size();
    }

    /**
     * @method addItems
     * @description Add Items to RecyclerView
     */
    public void addItems(ArrayList<Date> arrayUpcomingEventDates) {
        // Clears the field's list and copies the argument's entries into it, keeping the same list
        // object.
        this.arrayUpcomingEventDates.clear();
        this.arrayUpcomingEventDates.addAll(arrayUpcomingEventDates);
        notifyDataSetChanged();
    }

    public void clearItems() {
        arrayUpcomingEventDates.clear();
    }

    /**
     * Holds the two text views of item_upcoming_events, looked up once per inflated row.
     */
    static class NewsViewHolder extends RecyclerView.ViewHolder {

        private final TextView tvDate;
        private final TextView tvTime;

        public NewsViewHolder(View itemView) {
            super(itemView);

            tvDate = itemView.findViewById(R.id.tv_date);
            tvTime = itemView.findViewById(R.id.tv_time);
        }

    }
}
