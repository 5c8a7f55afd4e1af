/*
 * Builds a dialog with number pickers for a height. The profile height, parsed from its string as
 * inches, is converted to the picker's unit, and OK converts the picked value back to inches.
 * Standard units use a feet picker and an inches picker, metric uses one centimetre picker, and
 * Cancel only closes the dialog.
 */
package com.elvalio.app.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.elvalio.app.R;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.util.UnitsUtil;

/**
 * Asks for the height in feet and inches (US units) or in centimetres (metric), starting at the
 * profile's height. OK hands the height to the listener in inches, the unit the profile keeps.
 */
public class HeightPickerDialog extends AlertDialog {

    public interface ActionButtonClickListener {
        void onPositiveButtonClick(float height);
    }

    /**
     * Inclusive ends of the centimetre picker.
     */
    private static final int MIN_CENTIMETERS = 50;
    private static final int MAX_CENTIMETERS = 300;

    public HeightPickerDialog(Context context, final boolean isStandard, Profile profile, final ActionButtonClickListener listener) {
        super(context);
        setTitle(R.string.height);

        float inches = StringUtil.stringToFloat(profile.getHeight());
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        final NumberPicker first = new NumberPicker(context);
        final NumberPicker second = new NumberPicker(context);
        layout.addView(first);

        if (isStandard) {
            // 1 to 9 feet, then 0 to 11 inches
            setRange(first, 1, 9, "'");
            setRange(second, 0, 11, "\"");
            // Rounds to whole inches before splitting: 70.4 inches becomes 70, which is 5 feet (70
            // / 12) and 10 inches (70 % 12).
            int totalInches = Math.round(inches);
            first.setValue(totalInches / 12);
            second.setValue(totalInches % 12);
            layout.addView(second);
        } else {
            setRange(first, MIN_CENTIMETERS, MAX_CENTIMETERS, " cm");
            // Inches go to metres and then to whole centimetres: 70 inches is about 1.778 m, which
            // becomes 178 cm.
            first.setValue(Math.round(UnitsUtil.inchesToMeters(inches) * 100));
        }
        setView(layout);

        setButton(BUTTON_POSITIVE, context.getString(R.string.ok), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 5 feet 10 gives 5 * 12 + 10 = 70; 178 cm becomes 1.78 m and then about 70.08
                // inches, so a metric result is usually not a whole number.
                float height = isStandard
                        ? first.getValue() * 12 + second.getValue()
                        : UnitsUtil.metersToInches(first.getValue() / 100f);
                listener.onPositiveButtonClick(height);
            }
        });
        // With a null listener, the negative button only dismisses the dialog.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (OnClickListener) null);
    }

    /**
     * Labels one picker value per entry: min 1, max 9 and unit "'" give "1'" to "9'", so the array
     * length is max - min + 1, matching the picker's range. Wrapping is off, so the wheel stops at
     * both ends.
     */
    private static void setRange(NumberPicker picker, int min, int max, String unit) {
        String[] labels = new String[max - min + 1];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = (min + i) + unit;
        }
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setDisplayedValues(labels);
        picker.setWrapSelectorWheel(false);
    }
}
