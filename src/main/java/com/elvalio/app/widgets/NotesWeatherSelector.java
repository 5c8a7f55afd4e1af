/*
 * Seven toggle buttons act as a single-choice weather picker in which checking one clears the
 * other six. getRating() reports the checked position from 1 to 7, or 0 when none is checked.
 * Every checked-state change, including the unchecks it triggers, logs the current rating.
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;

@SuppressWarnings("unused")
public class NotesWeatherSelector extends LinearLayout {
    private static final String TAG = "NotesWeatherSelector";

    private ToggleButton[] buttonArray = new ToggleButton[7];

    public NotesWeatherSelector(Context context) {
        super(context);
        inflate(context, R.layout.notes_weather_layout, this);
        setup();
    }

    public NotesWeatherSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.notes_weather_layout, this);
        setup();
    }

    void setup() {
        buttonArray[0] = (ToggleButton) this.findViewById(R.id.notes_weather_selector_one);
        buttonArray[1] = (ToggleButton) this.findViewById(R.id.notes_weather_selector_two);
        buttonArray[2] = (ToggleButton) this.findViewById(R.id.notes_weather_selector_three);
        buttonArray[3] = (ToggleButton) this.findViewById(R.id.notes_weather_selector_four);
        buttonArray[4] = (ToggleButton) this.findViewById(R.id.notes_weather_selector_five);
        buttonArray[5] = (ToggleButton) this.findViewById(R.id.notes_weather_selector_six);
        buttonArray[6] = (ToggleButton) this.findViewById(R.id.notes_weather_selector_seven);

        for (int i = 0; i < buttonArray.length; i++) {
            buttonArray[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton thisButton, boolean isChecked) {
                    // Only a newly checked button clears the others; the setChecked(false) calls
                    // call this listener again with isChecked false, skip this block and only log.
                    if (isChecked) {
                        for (int i = 0; i < buttonArray.length; i++) {
                            if (!thisButton.equals(buttonArray[i])) {
                                buttonArray[i].setChecked(false);
                            }
                        }
                    }

                    // CompoundButton notifies only on an actual change, so one selection logs once
                    // for the previously checked button it clears and then once for the new
                    // button.
                    DebugLog.i(TAG, "getRating(): " + getRating());
                }
            });
        }
    }

    /**
     * A rating from 1 to 7 checks index rating - 1, and the listener then clears the old choice;
     * any other value leaves the selection unchanged.
     */
    public void setRating(int rating) {
        for (int i = 0; i < buttonArray.length; i++) {
            if (i == rating - 1) buttonArray[i].setChecked(true);
        }
    }

    @SuppressWarnings("UnusedReturnValue")
    public int getRating() {
        // Keeps the highest checked position, or 0 if no button is checked.
        int rating = 0;
        for (int i = 0; i < buttonArray.length; i++) {
            if (buttonArray[i].isChecked()) rating = i + 1;
        }
        return rating;
    }
}
