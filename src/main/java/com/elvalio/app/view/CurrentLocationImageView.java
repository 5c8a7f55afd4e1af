package com.elvalio.app.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The live map's location button. It keeps the map view state it shows (0: follow the location,
 * 1: free scrolling, 2: follow with the compass heading) and the state it had before the last
 * change, and shows an icon for the current one.
 */
public class CurrentLocationImageView extends AppCompatImageView {

    private static final int[] STATE_ICONS = {
            android.R.drawable.ic_menu_mylocation,
            android.R.drawable.ic_menu_mapmode,
            android.R.drawable.ic_menu_compass
    };

    private int currentViewState = -1;
    private int lastViewState;

    public CurrentLocationImageView(Context context) {
        super(context);
    }

    public CurrentLocationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCurrentViewState() {
        return currentViewState;
    }

    public int getLastViewState() {
        return lastViewState;
    }

    /**
     * Setting the state it already has changes nothing, so the last state is kept.
     */
    public void setCurrentViewState(int viewState) {
        if (viewState == currentViewState) {
            return;
        }
        if (currentViewState >= 0) {
            lastViewState = currentViewState;
        }
        currentViewState = viewState;
        setImageResource(STATE_ICONS[Math.max(0, Math.min(STATE_ICONS.length - 1, viewState))]);
    }
}
