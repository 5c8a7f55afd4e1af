/*
 * Five toggle buttons from its layout form a mood picker in which at most one stays checked,
 * because each newly checked button clears the others. The choice is read back as a rating from 1
 * to 5, or 0 for none.
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.elvalio.app.R;

@SuppressWarnings("unused")
public class NotesMoodSelector extends LinearLayout {
    private ToggleButton[] buttonArray = new ToggleButton[5];

    public NotesMoodSelector(Context context) {
        super(context);
        inflate(context, R.layout.notes_mood_layout, this);
        setup();
    }

    public NotesMoodSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.notes_mood_layout, this);
        setup();
    }

    void setup() {
        buttonArray[0] = (ToggleButton) this.findViewById(R.id.notes_mood_selector_one);
        buttonArray[1] = (ToggleButton) this.findViewById(R.id.notes_mood_selector_two);
        buttonArray[2] = (ToggleButton) this.findViewById(R.id.notes_mood_selector_three);
        buttonArray[3] = (ToggleButton) this.findViewById(R.id.notes_mood_selector_four);
        buttonArray[4] = (ToggleButton) this.findViewById(R.id.notes_mood_selector_five);

        for (int i = 0; i < buttonArray.length; i++) {
            buttonArray[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton thisButton, boolean isChecked) {
                    // Only a newly checked button clears the others; each uncheck it causes calls
                    // this listener again with false and stops at this line.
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
     * A rating from 1 to 5 checks the button at index rating - 1, and the listener then clears the
     * previous choice; any other value changes nothing.
     */
    public void setRating(int rating) {
        for (int i = 0; i < buttonArray.length; i++) {
            if (i == rating - 1) buttonArray[i].setChecked(true);
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public int getRating() {
        // Scans every button and keeps the highest checked position; with the single-choice
        // listener, that is the only checked one.
        int rating = 0;
        for (int i = 0; i < buttonArray.length; i++) {
            if (buttonArray[i].isChecked()) rating = i + 1;
        }
        return rating;
    }
}
