/*
 * Shows a card that announces a heart-rate zone change. setZoneDetails fills in the texts, stores
 * the workout profile, and colors the zone title and percentage with the active workout's current
 * zone color. The close icon hides the card and counts closes. On the third close it asks, through
 * a Yes/No dialog, whether to turn zone notices off, and Yes disables the popup on the stored
 * profile. setZoneDetails must therefore have run before that third close.
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.WorkoutProfile;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.workout.WorkoutManager;

public class WorkoutZoneTransitionPopupView extends CardView {
    private static final String TAG = WorkoutZoneTransitionPopupView.class.getSimpleName();

    private final TextView
            tvZoneRangePercentage,
            tvZoneTitle,
            tvZoneRange,
            tvZoneTransitionTitle;
    public WorkoutProfile vProfile;

    /**
     * The count is per view instance and never reset, so the prompt appears on the third close
     * only; the fourth and later closes skip it.
     */
    private int tapCount = 0;

    public WorkoutZoneTransitionPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);

        final View view = inflate(context, R.layout.workout_zone_transition_popup_view, this);
        tvZoneTransitionTitle = view.findViewById(R.id.tv_zone_transition_text);
        tvZoneTitle = view.findViewById(R.id.tv_zone_title);
        tvZoneRangePercentage = view.findViewById(R.id.tv_zone_range_percentage);
        tvZoneRange = view.findViewById(R.id.tv_zone_range);
        ImageView ivCloseZoneTransitionPopup = view.findViewById(R.id.iv_close_zone_transition_popup);

        ivCloseZoneTransitionPopup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing only hides the card; showing it again is up to the caller.
                setVisibility(GONE);
                tapCount++;

                // After the third close, offer to turn zone notices off
                if (tapCount == 3) {
                    AlertUtil.showWithCancel(getContext(), getContext().getString(R.string.turn_off_zone_notices_title), getContext().getString(R.string.turn_off_zone_notices_body), getContext().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Uses the profile passed to the latest setZoneDetails call.
                                    vProfile.setHeartRateZonePopupEnabled(false);
                                }
                            }, getContext().getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
            }
        });

        View dividerView = view.findViewById(R.id.divider_view);
        FDTheme.isDarkTheme();
        dividerView.setBackgroundColor(ContextCompat.getColor(context, R.color.elvalio_white));
    }

    public void setZoneDetails(String text, String title, String range, String zonePercentage, WorkoutProfile vProfile) {
        tvZoneTransitionTitle.setText(text);
        tvZoneTitle.setText(title);
        tvZoneRangePercentage.setText(zonePercentage);
        tvZoneRange.setText(range);
        this.vProfile = vProfile;

        // The chained lookup needs an active workout; a value of -1 means no zone color, and since
        // -1 is also opaque white as ARGB, white cannot serve as a zone color.
        int zoneColor = WorkoutManager.getInstance().getActiveWorkout().getWorkout().getCurrentZoneColor();
        DebugLog.i(TAG, "current zone color: " + zoneColor);

        // When there is no zone color, both views keep their earlier colors, either from a
        // previous call or from the layout.
        if (zoneColor != -1)
        {
            tvZoneTitle.setTextColor(zoneColor);
            tvZoneRangePercentage.setTextColor(zoneColor);
        }
        else    { DebugLog.i(TAG, "no zone color");  }
    }
}
