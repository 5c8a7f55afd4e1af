/*
 * Item decoration that shifts each item after adapter position 0 left by vertOverlap pixels so it
 * overlaps the item before it.
 */
package com.elvalio.app.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewOverlapDecoration extends RecyclerView.ItemDecoration{

    private int position = 0;
    private int vertOverlap = 0;

    public RecyclerViewOverlapDecoration(int position, int vertOverlap) {
        this.position = position;
        this.vertOverlap = vertOverlap;

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        super.getItemOffsets(outRect, view, parent, state);

        int pos = parent.getChildAdapterPosition(view);

        // A negative left offset pulls the item over its predecessor: with vertOverlap 20, items
        // from position 1 onward start 20 pixels inside the previous one.
        if (pos != 0)
            outRect.set(-vertOverlap, 0, 0, 0);
    }
}
