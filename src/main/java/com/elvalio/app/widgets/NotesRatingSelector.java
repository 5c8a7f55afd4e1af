/*
 * Five toggle buttons form a cumulative rating bar. Clicking a button checks it and every button
 * before it, and unchecks every button after it. getRating() reports the last checked position, so
 * it equals the clicked position. This selector reacts to clicks, unlike the sibling selectors,
 * which listen for checked-state changes.
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.elvalio.app.R;

@SuppressWarnings("unused")
public class NotesRatingSelector extends LinearLayout {
    private ToggleButton[] buttonArray = new ToggleButton[5];

    public NotesRatingSelector(Context context) {
        super(context);
        inflate(context, R.layout.notes_rating_layout, this);
        setup();
    }

    public NotesRatingSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.notes_rating_layout, this);
        setup();
    }

    void setup() {
        buttonArray[0] = (ToggleButton) this.findViewById(R.id.notes_rating_selector_one);
        buttonArray[1] = (ToggleButton) this.findViewById(R.id.notes_rating_selector_two);
        buttonArray[2] = (ToggleButton) this.findViewById(R.id.notes_rating_selector_three);
        buttonArray[3] = (ToggleButton) this.findViewById(R.id.notes_rating_selector_four);
        buttonArray[4] = (ToggleButton) this.findViewById(R.id.notes_rating_selector_five);

        for (int i = 0; i < buttonArray.length; i++) {
            buttonArray[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View btn) {
                    CompoundButton thisButton = (CompoundButton) btn;
                    thisButton.setChecked(true);
                    boolean foundPrevious = false;
                    // foundPrevious stays false until the loop reaches the clicked button, so
                    // earlier buttons are set to true and later ones to false; clicking the third
                    // button checks 1 to 3 and clears 4 and 5.
                    for (int i = 0; i < buttonArray.length; i++) {
                        if (thisButton.equals(buttonArray[i])) {
                            buttonArray[i].setChecked(!foundPrevious);
                            foundPrevious = true;
                            continue;
                        }
                      buttonArray[i].setChecked(!foundPrevious);
                    }
                }
            });
        }
    }

    /**
     * Checks the first rating buttons and stops at index rating without unchecking the buttons
     * above it; setRating(2) checks buttons one and two, 0 checks none, and 5 or more checks all
     * five.
     */
    public void setRating(int rating) {
        for (int i = 0; i < buttonArray.length; i++) {
            if (i == rating) return;
            buttonArray[i].setChecked(true);
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public int getRating() {
        // Returns the highest checked position, which the click handler keeps equal to the size of
        // the checked run, or 0 when none is checked.
        int rating = 0;
        for (int i = 0; i < buttonArray.length; i++) {
            if (buttonArray[i].isChecked()) rating = i + 1;
        }
        return rating;
    }
}
