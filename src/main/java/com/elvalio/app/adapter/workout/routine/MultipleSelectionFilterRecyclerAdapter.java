/*
 * Shows a checkbox list over a list of labels, each wrapped by the constructor in an unchecked
 * SelectedItems. A click updates that wrapper's flag, adds it to or removes it from chosenItems,
 * passes the whole wrapper list to the listener and rebinds the row. clearSelection empties
 * chosenItems and rebuilds every wrapper unchecked from the original labels.
 */
package com.elvalio.app.adapter.workout.routine;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.app.R;

import java.util.ArrayList;
import java.util.List;

public class MultipleSelectionFilterRecyclerAdapter extends RecyclerView.Adapter<MultipleSelectionFilterRecyclerAdapter.ViewHolder> {

    /**
     * Source labels, kept so clearSelection can rebuild the wrappers.
     */
    private final List<String> contentList;
    /**
     * Wrappers the user has checked, in click order; they are the same objects as in
     * selectedItemsList, and getChosenItems returns this live list.
     */
    private final List<SelectedItems> chosenItems = new ArrayList<>();
    private OnMultiSelectionListener onMultiSelectionListener;

    /**
     * One wrapper per label, in the same order; clearSelection reassigns it, and its size is the
     * row count.
     */
    private List<SelectedItems> selectedItemsList = new ArrayList<>();

    public interface OnMultiSelectionListener {
        void OnMultiSpinnerSelected(List<SelectedItems> selectedItemsList);
    }


    public MultipleSelectionFilterRecyclerAdapter(List<String> contentList, OnMultiSelectionListener listener) {
        this.contentList = contentList;
        this.onMultiSelectionListener = listener;
        for (String item : contentList) {
            selectedItemsList.add(new SelectedItems(item));
        }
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
            if (selectedItemsList.get(position) != null) {
                holder.spinnerText.setText(selectedItemsList.get(position).getItemString());
            }
        } catch (Exception e) {
            holder.spinnerText.setVisibility(View.GONE);
            e.printStackTrace();
        }

        // Set from the wrapper on every bind because a recycled checkbox keeps the last row's
        // state.
        holder.spinnerCheck.setChecked(selectedItemsList.get(position).isChecked());

        // Toggle the item's selection when its checkbox is clicked
        holder.spinnerCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CheckBox toggles itself before its click listener runs, so this is already the
                // new state.
                boolean isChecked = holder.spinnerCheck.isChecked();
                selectedItemsList.get(position).setChecked(isChecked);

                if (isChecked) {
                    chosenItems.add(selectedItemsList.get(position));
                } else {
                    // SelectedItems does not override equals, so remove matches this exact
                    // wrapper; two rows with the same label stay distinct.
                    chosenItems.remove(selectedItemsList.get(position));
                }

                if (onMultiSelectionListener != null) {
                    // The listener gets every wrapper, checked or not, rather than chosenItems.
                    onMultiSelectionListener.OnMultiSpinnerSelected(selectedItemsList);
                }

                notifyItemChanged(holder.getAdapterPosition());
            }
        });

        holder.spinnerCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return selectedItemsList.size();
    }

    public List<SelectedItems> getChosenItems() {
        return chosenItems;
    }

    public void clearSelection() {
        chosenItems.clear();
        // Fresh wrappers replace the old ones instead of resetting their flags, so lists already
        // handed to the listener keep their old flags; notifyDataSetChanged then rebinds every row
        // unchecked.
        selectedItemsList = new ArrayList<>();
        for (String item : contentList) {
            selectedItemsList.add(new SelectedItems(item));
        }
        notifyDataSetChanged();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private final CheckBox spinnerCheck;
        private final TextView spinnerText;

        ViewHolder(View view) {
            super(view);
            spinnerCheck = view.findViewById(R.id.checkSpinnerItem);
            spinnerText = view.findViewById(R.id.tvSpinnerContent);

        }
    }

    /**
     * A label with a checked flag; the one-argument constructor leaves it unchecked.
     */
    public static class SelectedItems {

        private String itemString;
        private boolean isChecked;

        public SelectedItems(String itemString) {
            this.itemString = itemString;
        }

        public SelectedItems(String itemString, boolean isChecked) {
            this.itemString = itemString;
            this.isChecked = isChecked;
        }

        public String getItemString() {
            return itemString;
        }

        public void setItemString(String itemString) {
            this.itemString = itemString;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }
    }
}
