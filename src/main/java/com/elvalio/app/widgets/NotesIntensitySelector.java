/*
 * Five toggle buttons from the layout act as a single-choice intensity selector from 1 to 5.
 * Checking one button unchecks the other four, and getRating() reports the checked position.
 * setRating() only checks a button and relies on that listener to clear the others.
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.elvalio.app.R;

@SuppressWarnings("unused")
public class NotesIntensitySelector extends LinearLayout {
    private ToggleButton[] buttonArray = new ToggleButton[5];

    public NotesIntensitySelector(Context context) {
        super(context);
        inflate(context, R.layout.notes_intensity_layout, this);
        setup();
    }

    @SuppressWarnings("unused")
    public NotesIntensitySelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.notes_intensity_layout, this);
        setup();
    }

    void setup() {
        buttonArray[0] = (ToggleButton) this.findViewById(R.id.notes_intensity_selector_one);
        buttonArray[1] = (ToggleButton) this.findViewById(R.id.notes_intensity_selector_two);
        buttonArray[2] = (ToggleButton) this.findViewById(R.id.notes_intensity_selector_three);
        buttonArray[3] = (ToggleButton) this.findViewById(R.id.notes_intensity_selector_four);
        buttonArray[4] = (ToggleButton) this.findViewById(R.id.notes_intensity_selector_five);

        for (int i = 0; i < buttonArray.length; i++) {
            buttonArray[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton thisButton, boolean isChecked) {
                    // Unchecking a button, including the setChecked(false) calls below, calls this
                    // listener again with isChecked false and returns here, so the clearing does
                    // not cascade.
                    if (!isChecked) return;

                    for (int i = 0; i < buttonArray.length; i++) {
                        if (! thisButton.equals(buttonArray[i])) {
                            buttonArray[i].setChecked(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Maps a 1-based rating to index rating - 1, so 3 checks the third button; 0, negatives and
     * values above 5 match no index and leave the current selection as it is.
     */
    public void setRating(int rating) {
        for (int i = 0; i < buttonArray.length; i++) {
            if (i == rating - 1) buttonArray[i].setChecked(true);
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public int getRating() {
        // Returns the 1-based position of the last checked button, or 0 when no button is checked.
        int rating = 0;
        for (int i = 0; i < buttonArray.length; i++) {
            if (buttonArray[i].isChecked()) rating = i + 1;
        }
        return rating;
    }
}
