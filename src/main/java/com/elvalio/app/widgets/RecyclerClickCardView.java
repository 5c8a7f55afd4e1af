package com.elvalio.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

/**
 * class to consume touch events for a cardview. This is needed for a recycler view that checks for
 * clicks in the recycler view itself when the card view also has a click listener.
 */
public class RecyclerClickCardView extends CardView {

    public RecyclerClickCardView(@NonNull Context context) {
        super(context);
    }

    public RecyclerClickCardView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerClickCardView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Intercepting every event keeps touches from the card's children, so only the card's own
     * listeners respond.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // by doing this it takes the touch event away from the recyclerview
        // and will allow the view's onClick to be called
        return true;
    }
}
