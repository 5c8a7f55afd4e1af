/*
 * Lets the user pick at most one label from a checkbox list that reuses the multi-selection row
 * layout. selectedPosition holds the chosen row, or -1 for none, and each bind checks only the row
 * at that position. A checkbox click in the holder updates selectedPosition, tells the listener
 * and rebinds all rows, so a previously checked row is cleared. clearSelection resets to -1
 * without calling the listener.
 */
package com.elvalio.app.adapter.workout.routine;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.app.R;

import java.util.List;

public class SingleSelectionFilterRecyclerAdapter extends RecyclerView.Adapter<SingleSelectionFilterRecyclerAdapter.ViewHolder> {

    /**
     * -1 means no row is chosen; any value that matches no position also leaves every row
     * unchecked.
     */
    private int selectedPosition = -1;
    private final List<String> contentList;
    private OnSingleSelectionListener onSingleSelectionListener;

    public interface OnSingleSelectionListener {
        void OnSingleSpinnerSelected(int selectedPosition);

        void OnSingleSpinnerUnSelected();
    }

    /**
     * Leaves the listener null; clicks then change neither selectedPosition nor the other rows,
     * because the click handler does all its work inside the listener check.
     */
    public SingleSelectionFilterRecyclerAdapter(List<String> contentList) {
        this.contentList = contentList;
    }

    public SingleSelectionFilterRecyclerAdapter(List<String> contentList,
                                                int selectedPosition,
                                                OnSingleSelectionListener onSingleSelectionListener) {
        this.contentList = contentList;
        this.selectedPosition = selectedPosition;
        this.onSingleSelectionListener = onSingleSelectionListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_adapter_multi_selection, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.spinnerCheck.setTag(position);
        holder.spinnerText.setTag(position);

        try {
            if (contentList.get(position) != null) {
                holder.spinnerText.setText(contentList.get(position));
            }
        } catch (Exception e) {
            holder.spinnerText.setVisibility(View.GONE);
            e.printStackTrace();
        }

        // Set both ways because a recycled checkbox keeps its previous state.
        if (selectedPosition != position) {
            holder.spinnerCheck.setChecked(false);
        } else {
            holder.spinnerCheck.setChecked(true);
        }

    }

    @Override
    public int getItemCount() {
        return contentList.size();
    }

    public void clearSelection() {
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Non-static so the click handler can update selectedPosition and reach the listener.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        private final CheckBox spinnerCheck;
        private final TextView spinnerText;

        ViewHolder(View view) {
            super(view);
            spinnerCheck = view.findViewById(R.id.checkSpinnerItem);
            spinnerText = view.findViewById(R.id.tvSpinnerContent);

            spinnerCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (onSingleSelectionListener != null) {
                        // The box has already toggled when onClick runs. For example, with row 0
                        // chosen, checking row 2 sets selectedPosition to 2 and the full rebind
                        // unchecks row 0; unchecking row 2 sets it back to -1.
                        if (spinnerCheck.isChecked()) {
                            selectedPosition = getAdapterPosition();
                            onSingleSelectionListener.OnSingleSpinnerSelected(getAdapterPosition());
                        } else {
                            selectedPosition = -1;
                            onSingleSelectionListener.OnSingleSpinnerUnSelected();
                        }
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
