/*
 * Shows a list of CreateGoalItem entries as rows inflated from item_create_goal. Each row shows
 * the item's goalType text and the drawable whose resource id is held in goalIndicator. The list
 * and the listener are passed in once and kept by reference. The adapter never edits the list, so
 * a caller that changes it must notify the adapter. A tap anywhere on a row's cl_main layout hands
 * that row's item to the OnItemClickListener.
 */
package com.elvalio.app.adapter.goal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.app.R;
import com.elvalio.app.model.goal.CreateGoalItem;

import java.util.ArrayList;

public class CreateGoalItemAdapter extends RecyclerView.Adapter<CreateGoalItemAdapter.CreateGoalViewHolder> {
    private final Context context;
    /**
     * Held by reference from the constructor. A null list counts as empty in getItemCount, so
     * onBindViewHolder is never reached for it.
     */
    private final ArrayList<CreateGoalItem> createGoalItemList;
    public OnItemClickListener onItemClickListener;

    public CreateGoalItemAdapter(final Context context, final ArrayList<CreateGoalItem> createGoalItemList,
                                 final OnItemClickListener onItemClickListener) {
        this.context = context;
        this.createGoalItemList = createGoalItemList;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public CreateGoalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_create_goal, parent, false);
        return new CreateGoalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CreateGoalViewHolder holder, int position) {
        final CreateGoalItem createGoalItem = createGoalItemList.get(position);
        holder.txtGoalType.setText(createGoalItem.goalType);
        // goalIndicator is treated as a drawable resource id and loaded through ContextCompat, so
        // it resolves against this adapter's context and theme.
        holder.imgGoalIndicator.setImageDrawable(ContextCompat.getDrawable(context, createGoalItem.goalIndicator));
        // The listener is replaced on every bind, so a recycled row reports the item it shows now,
        // not the one it showed before.
        holder.clMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.OnItemClickListener(createGoalItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        return createGoalItemList == null ? 0 : createGoalItemList.size();
    }

    /**
     * Callback for row taps. It receives the bound CreateGoalItem itself rather than its position,
     * so callers need no access to the list.
     */
    public interface OnItemClickListener {
        void OnItemClickListener(CreateGoalItem createGoalItem);
    }

    static class CreateGoalViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtGoalType;
        private final ImageView imgGoalIndicator;
        private final ImageView imgGoalAdd;
        private final ConstraintLayout clMain;

        public CreateGoalViewHolder(View itemView) {
            super(itemView);
            clMain = itemView.findViewById(R.id.cl_main);
            txtGoalType = itemView.findViewById(R.id.txt_goal_type);
            imgGoalIndicator = itemView.findViewById(R.id.img_goal);
            imgGoalAdd = itemView.findViewById(R.id.img_goal_add);
        }
    }
}
