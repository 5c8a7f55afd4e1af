/*
 * Provides the pause panel for a workout, with resume, end, recovery and minimize controls.
 * initView inflates the layout into this view. It shows the recovery card only when a heart sensor
 * is enabled, and it tints icons and text white for a dark theme or black otherwise. Callers
 * attach click listeners through the setters, which store each listener in a field and attach it
 * at once. On a configuration change the whole layout is rebuilt and the stored listeners are
 * attached again, so the setters must run after construction and need not be repeated.
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.elvalio.app.R;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.sensors.SensorList;

public class WorkoutPauseView extends RelativeLayout {
    private Button btnResumeWorkout;
    private Button btnEndWorkout;
    private Button btnRecoveryWorkout;
    private ImageView minimizeButton;
    private LinearLayout llPauseDialog;
    /**
     * These fields let listeners survive the rebuild in onConfigurationChanged and stay null until
     * their setter is called.
     */
    private View.OnClickListener resumeButtonOnClickListener;
    private View.OnClickListener endButtonOnClickListener;
    private View.OnClickListener minimizeButtonOnClickListener;
    private View.OnClickListener recoveryButtonOnClickListener;


    public WorkoutPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Inflating with this as root appends the children to this layout; calling it again
        // without removeAllViews would leave two copies.
        View.inflate(getContext(), R.layout.pause_dialog, this);

        llPauseDialog = findViewById(R.id.ll_pause_dialog);
        minimizeButton = findViewById(R.id.minimize);

        btnEndWorkout = findViewById(R.id.btn_pause_end);

        btnRecoveryWorkout = findViewById(R.id.btn_pause_recovery);

        btnResumeWorkout = findViewById(R.id.btn_pause_resume);

        // Recovery visibility is decided at each inflate and can be refreshed later through the
        // public method below.
        hideShowRecoveryView();

        if (DeviceConfig.getInstance(getContext()).isDarkTheme()) {
            ImageViewCompat.setImageTintList(minimizeButton, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.elvalio_white)));
            // Index 0 of getCompoundDrawablesRelative is the start drawable, so each button must
            // define one in the layout or setColorFilter is called on null.
            btnEndWorkout.getCompoundDrawablesRelative()[0].setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.elvalio_white), PorterDuff.Mode.SRC_IN));
            btnRecoveryWorkout.getCompoundDrawablesRelative()[0].setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.elvalio_white), PorterDuff.Mode.SRC_IN));
            btnResumeWorkout.getCompoundDrawablesRelative()[0].setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.elvalio_white), PorterDuff.Mode.SRC_IN));

            btnEndWorkout.setTextColor(ContextCompat.getColor(getContext(), R.color.elvalio_white));
            btnRecoveryWorkout.setTextColor(ContextCompat.getColor(getContext(), R.color.elvalio_white));
            btnResumeWorkout.setTextColor(ContextCompat.getColor(getContext(), R.color.elvalio_white));

            // Only the dark branch swaps the minimize image; the white tint set above still
            // applies to the new image.
            minimizeButton.setImageResource(R.drawable.activity_selector_down_arrow);
        } else {
            ImageViewCompat.setImageTintList(minimizeButton, ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.elvalio_black)));
            btnEndWorkout.getCompoundDrawablesRelative()[0].setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.elvalio_black), PorterDuff.Mode.SRC_IN));
            btnRecoveryWorkout.getCompoundDrawablesRelative()[0].setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.elvalio_black), PorterDuff.Mode.SRC_IN));
            btnResumeWorkout.getCompoundDrawablesRelative()[0].setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.elvalio_black), PorterDuff.Mode.SRC_IN));

            btnEndWorkout.setTextColor(ContextCompat.getColor(getContext(), R.color.elvalio_black));
            btnRecoveryWorkout.setTextColor(ContextCompat.getColor(getContext(), R.color.elvalio_black));
            btnResumeWorkout.setTextColor(ContextCompat.getColor(getContext(), R.color.elvalio_black));
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuild the layout and reattach the stored listeners
        removeAllViews();
        this.initView();

        btnResumeWorkout.setOnClickListener(resumeButtonOnClickListener);
        btnEndWorkout.setOnClickListener(endButtonOnClickListener);
        minimizeButton.setOnClickListener(minimizeButtonOnClickListener);
        btnRecoveryWorkout.setOnClickListener(recoveryButtonOnClickListener);
    }

    public void setResumeButtonOnClickListener(OnClickListener onClickListener) {
        // Passing null clears the listener both now and after any later rebuild.
        resumeButtonOnClickListener = onClickListener;

        btnResumeWorkout.setOnClickListener(resumeButtonOnClickListener);
    }

    public void setEndButtonOnClickListener(OnClickListener onClickListener) {
        endButtonOnClickListener = onClickListener;

        btnEndWorkout.setOnClickListener(endButtonOnClickListener);
    }

    public void setMinimizeButtonOnClickListener(OnClickListener onClickListener) {
        minimizeButtonOnClickListener = onClickListener;

        minimizeButton.setOnClickListener(minimizeButtonOnClickListener);
    }

    public void setRecoveryButtonOnClickListener(OnClickListener onClickListener) {
        recoveryButtonOnClickListener = onClickListener;

        btnRecoveryWorkout.setOnClickListener(recoveryButtonOnClickListener);
    }

    public void hideShowRecoveryView() {
        SensorList sensors = SensorList.getInstance(getContext());
        if (sensors.isHeartSensorEnabled()) {
            // The card is looked up by id on each call, so the call also works on views recreated
            // after a rebuild.
            findViewById(R.id.cv_pause_recovery).setVisibility(VISIBLE);
        } else {
            findViewById(R.id.cv_pause_recovery).setVisibility(GONE);
        }
    }
}
