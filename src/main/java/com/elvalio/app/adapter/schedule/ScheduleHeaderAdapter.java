/*
 * Shows schedules grouped into titled sections, each row carrying its own nested vertical list.
 * Binding a section sets its title and hands its schedules, with both click listeners, to a
 * ScheduleItemAdapter, so taps on nested rows reach the caller with the tapped schedule and its
 * workout type. addItems and clearItems change the shared section list in place and then redraw
 * everything.
 */
package com.elvalio.app.adapter.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.app.R;
import com.elvalio.kit.schedule.Schedule;
import com.elvalio.kit.schedule.ScheduleSection;
import com.elvalio.kit.workout.WorkoutTypeDef;

import java.util.ArrayList;

/**
 * Outer adapter of a two-level list: each position is one ScheduleSection, rendered through
 * item_schedule_header.
 */
public class ScheduleHeaderAdapter extends RecyclerView.Adapter<ScheduleHeaderAdapter.NewsViewHolder> {

    private final Context context;
    /**
     * Held by reference, not copied, so the caller's list and this adapter see the same changes;
     * getItemCount treats null as empty.
     */
    public ArrayList<ScheduleSection> scheduleSectionList;
    public OnItemClickListener onItemClickListener;
    public OnLongItemClickListener onLongItemClickListener;

    public interface OnItemClickListener { void OnItemClickListener(Schedule schedule, WorkoutTypeDef workoutTypeDef); }
    public interface OnLongItemClickListener { void OnLongItemClickListener(Schedule schedule, WorkoutTypeDef workoutTypeDef); }

    public ScheduleHeaderAdapter(Context context, ArrayList<ScheduleSection> scheduleSectionList, OnItemClickListener onItemClickListener, OnLongItemClickListener onLongItemClickListener) {
        this.context = context;
        this.scheduleSectionList = scheduleSectionList;
        this.onItemClickListener = onItemClickListener;
        this.onLongItemClickListener = onLongItemClickListener;
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_schedule_header, parent, false);
        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, final int position) {
        final ScheduleSection news = scheduleSectionList.get(position);
        holder.setScheduleTitle(news.getTitle());
        // A new child adapter is built on every bind, so a recycled row shows the current section;
        // the section position is passed along as the child's parentPos.
        holder.setupRecyclerView(context, new ScheduleItemAdapter(context, position, news.getScheduleArrayList(), onItemClickListener, onLongItemClickListener));
    }

    @Override
    public int getItemCount() {
        return scheduleSectionList == null ? 0 : scheduleSectionList.size();
    }

    /**
     * @method addItems
     * @description Add Items to RecyclerView
     */
    public void addItems(ArrayList<ScheduleSection> listHeadline) {
        // Replaces the contents in place rather than swapping the reference, so the caller's list
        // and this field stay the same object.
        scheduleSectionList.clear();
        scheduleSectionList.addAll(listHeadline);
        // Single rows are not tracked, so the whole list and every nested list is rebuilt.
        notifyDataSetChanged();
    }

    public void clearItems() {
        scheduleSectionList.clear();
        notifyDataSetChanged();
    }

    static class NewsViewHolder extends RecyclerView.ViewHolder {

        private final TextView txtSourceName;
        private final RecyclerView rvHeadline;

        public NewsViewHolder(View itemView) {
            super(itemView);
            txtSourceName = itemView.findViewById(R.id.tv_schedule);
            rvHeadline = itemView.findViewById(R.id.rv_schedule_item);
        }

        public void setScheduleTitle(String title) {
            txtSourceName.setText(title);
        }

        public void setupRecyclerView(Context context, ScheduleItemAdapter newsItemAdapter) {
            rvHeadline.setLayoutManager(new LinearLayoutManager(context));
            // Holders are recycled, so without this check each rebind would stack another divider
            // onto the same nested list.
            if (rvHeadline.getItemDecorationCount() == 0)
                rvHeadline.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
            rvHeadline.setAdapter(newsItemAdapter);
        }
    }

}
