/*
 * Lists SuggestedGoalItem entries as single-text rows inflated from item_suggested_goal, each
 * showing the item's goalType. Only the text view, not the whole row, takes taps. A tap hands the
 * bound item to the OnItemClickListener given at construction. The list is kept by reference and
 * never changed here, and a null list shows no rows.
 */
package com.elvalio.app.adapter.goal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.app.R;
import com.elvalio.app.model.goal.SuggestedGoalItem;

import java.util.ArrayList;

public class SuggestedGoalItemAdapter extends RecyclerView.Adapter<SuggestedGoalItemAdapter.CreateGoalViewHolder> {
    private final Context context;
    private final ArrayList<SuggestedGoalItem> createGoalItemList;
    public OnItemClickListener onItemClickListener;

    public SuggestedGoalItemAdapter(final Context context, final ArrayList<SuggestedGoalItem> createGoalItemList,
                                    final OnItemClickListener onItemClickListener) {
        this.context = context;
        this.createGoalItemList = createGoalItemList;
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public CreateGoalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_suggested_goal, parent, false);
        return new CreateGoalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CreateGoalViewHolder holder, int position) {
        final SuggestedGoalItem suggestedGoalItem = createGoalItemList.get(position);
        // The listener is reattached on each bind, so a recycled row reports the suggestion it
        // shows now, not an earlier one.
        holder.txtSuggestedGoal.setText(suggestedGoalItem.goalType);
        holder.txtSuggestedGoal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onItemClickListener(suggestedGoalItem);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so no bind ever indexes into it.
        return createGoalItemList == null ? 0 : createGoalItemList.size();
    }

    /**
     * Receives the SuggestedGoalItem itself rather than its position, so callers need no access to
     * the list.
     */
    public interface OnItemClickListener {
        void onItemClickListener(SuggestedGoalItem suggestedGoalItem);
    }

    static class CreateGoalViewHolder extends RecyclerView.ViewHolder {
        private final TextView txtSuggestedGoal;

        public CreateGoalViewHolder(View itemView) {
            super(itemView);
            txtSuggestedGoal = itemView.findViewById(R.id.txt_suggested_goal);
        }
    }
}
