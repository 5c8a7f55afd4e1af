/*
 * Shows goals grouped into collapsible sections, one row per MyGoal. Each row has a title header
 * and a nested RecyclerView, which a new MyGoalItemAdapter fills with that group's ActivityGoal
 * list. Tapping a header flips the group's isExpanded flag and rebinds that row, which swaps the
 * arrow icon and shows or hides the nested list. Taps on nested goals go to the single
 * OnItemClickListener passed in here, so one listener serves every section. setData swaps in a new
 * list and redraws all rows.
 */
package com.elvalio.app.adapter.goal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.app.R;
import com.elvalio.app.app.ElvalioApplication;
import com.elvalio.app.model.goal.ActivityGoal;
import com.elvalio.app.model.goal.MyGoal;
import com.elvalio.app.util.DividerItemDecorator;

import java.util.ArrayList;

public class MyGoalHeaderAdapter extends RecyclerView.Adapter<MyGoalHeaderAdapter.CreateGoalViewHolder> {
    private final Context context;
    public ArrayList<MyGoal> goalItemList;
    public OnItemClickListener onItemClickListener;

    public MyGoalHeaderAdapter(final Context context, final ArrayList<MyGoal> goalItemList,
                               final OnItemClickListener onItemClickListener) {
        this.context = context;
        this.goalItemList = goalItemList;
        this.onItemClickListener = onItemClickListener;
        // Stable ids come from getItemId and must be declared before the adapter is attached to a
        // RecyclerView.
        setHasStableIds(true);
    }

    @Override
    public CreateGoalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_my_goal_header, parent, false);
        return new CreateGoalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CreateGoalViewHolder holder, int position) {
        final MyGoal myGoal = goalItemList.get(position);
        // Group types with no title case, such as FAV, get an empty string here, and their header
        // text is hidden instead of showing a blank line.
        if (getPageTitleByLayoutType(myGoal.getId()).isEmpty()) {
            holder.txtGoalHeader.setVisibility(View.GONE);
        } else {
            holder.txtGoalHeader.setVisibility(View.VISIBLE);
            holder.txtGoalHeader.setText(getPageTitleByLayoutType(myGoal.getId()));
        }
        // The expanded flag lives on the MyGoal model rather than the holder, so a group keeps its
        // open or closed state while rows are scrolled and recycled.
        if (myGoal.isExpanded) {
            holder.txtGoalHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0);
            holder.rvGoalItem.setVisibility(View.VISIBLE);
        } else {
            holder.txtGoalHeader.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
            holder.rvGoalItem.setVisibility(View.GONE);
        }
        // A fresh inner adapter is built on each bind, so the nested list always shows the goals
        // of the group this holder now represents.
        holder.setupRecyclerView(context, new MyGoalItemAdapter(context, myGoal.getId(), myGoal.getMyGoalItemList(), onItemClickListener));
        holder.txtGoalHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myGoal.isExpanded = !myGoal.isExpanded;
                // The non-null payload marks a partial change, which lets the default item
                // animator reuse this holder instead of cross-fading a copy. The full
                // onBindViewHolder still runs, because the payload variant is not overridden.
                notifyItemChanged(position, new Object());
            }
        });
    }

    @Override
    public int getItemCount() {
        return goalItemList == null ? 0 : goalItemList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id depends only on the group's enum name; for example, a WEEKLY group always gets
        // "WEEKLY".hashCode(). That keeps ids unchanged across setData calls for the same group.
        return goalItemList.get(position).id.name().hashCode();
    }

    /**
     * Maps a group type to its localized header title through the application's string resources.
     * Types without a case fall back to "", which onBindViewHolder uses to hide the header text.
     */
    public String getPageTitleByLayoutType(final MyGoal.VIEWTYPE id) {
        String title;
        switch (id) {
            case DAILY:
                title = ElvalioApplication.get().getString(R.string.goal_daily);
                break;
            case WEEKLY:
                title = ElvalioApplication.get().getString(R.string.goal_weekly);
                break;
            case MONTHLY:
                title = ElvalioApplication.get().getString(R.string.goal_monthly);
                break;
            case ANNUAL:
                title = ElvalioApplication.get().getString(R.string.goal_yearly);
                break;
            default:
                title = "";
                break;
        }

        return title;
    }

    public interface OnItemClickListener {
        void onItemClickListener(final ActivityGoal activityGoal);
    }

    static class CreateGoalViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtGoalHeader;
        private final RecyclerView rvGoalItem;

        public CreateGoalViewHolder(View itemView) {
            super(itemView);
            txtGoalHeader = itemView.findViewById(R.id.txt_header);
            rvGoalItem = itemView.findViewById(R.id.rv_goal_item);
        }

        public void setupRecyclerView(final Context context, final MyGoalItemAdapter myGoalItemAdapter) {
            rvGoalItem.setLayoutManager(new LinearLayoutManager(context));
            // A recycled holder keeps the decorations it already has, so this check stops another
            // divider being stacked on every bind.
            if (rvGoalItem.getItemDecorationCount() == 0) {
                rvGoalItem.addItemDecoration(new DividerItemDecorator(ContextCompat.getDrawable(context, R.drawable.divider)));
            }
            rvGoalItem.setAdapter(myGoalItemAdapter);
        }
    }

    /**
     * Replaces the list reference and redraws every row. The old list is left untouched.
     */
    public void setData(final ArrayList<MyGoal> goalItemList) {
        this.goalItemList = goalItemList;
        notifyDataSetChanged();
    }
}
