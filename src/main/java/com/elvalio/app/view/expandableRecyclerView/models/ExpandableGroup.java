package com.elvalio.app.view.expandableRecyclerView.models;

import java.util.List;

/**
 * A group row of an ExpandableRecyclerViewAdapter with the child items shown under it when
 * expanded. A group without items has none.
 */
public class ExpandableGroup<T> {

    protected List<T> items;

    public ExpandableGroup(List<T> items) {
        this.items = items;
    }

    public List<T> getItems() {
        return items;
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
