/*
 * Builds the workout screen's bottom control bar as a RelativeLayout that inflates one layout and
 * then shows one of two control sets, chosen by AppBuild.isISpinBuild(): image buttons for start,
 * pause, lap, cancel and gear, or text start and cancel buttons with a slide-to-pause SeekBar and
 * a play/pause image. The hosting screen wires click, slider and gesture handlers through the
 * setters. It then moves the bar through its states with setActive, setPaused, onPauseConfirmed,
 * onResumePressed, setResumed, setMinimized and setInRecoveryMode. Three flags, isWorkoutPaused,
 * daylightModeEnabled and liveTrackingConnected, are shared by refreshViews, the pause and resume
 * handlers and playButtonAnimation to choose drawables, colors and the tint animation. Views of
 * the other build stay null, so methods that touch them branch on the build first.
 */
package com.elvalio.app.widgets;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.elvalio.app.R;
import com.elvalio.app.activity.workout.active.WorkoutActivity;
import com.elvalio.app.app.Config;
import com.elvalio.app.app.FDTheme;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.util.AlertUtil;
import com.elvalio.kit.util.DensityTool;

public class WorkoutControls extends RelativeLayout {


    /**
     * Set by onPauseConfirmed and cleared by onResumePressed; refreshViews reads it to choose
     * between the play and pause drawables, so a theme refresh keeps the current state.
     */
    private boolean isWorkoutPaused = false;
    /**
     * Cached copy of the profile's daylight setting, written only by refreshViews;
     * refreshDaylightModeIfChanged compares the profile against it to decide whether to redraw.
     */
    private boolean daylightModeEnabled;
    /**
     * Set only from outside through setLiveTrackingConnected and read on the next refresh, pause
     * or resume; changing it redraws nothing by itself.
     */
    private boolean liveTrackingConnected = false;

    /**
     * Receives onConfirmRecoveryCanceled when the user confirms the recovery cancel dialog; it may
     * stay null, which the dialog handler checks.
     */
    private WorkoutControlsListener listener;


    /**
     * Attached to the slider as its SeekBar change listener in setActive and again in
     * onResumePressed.
     */
    private WorkoutActivity.onSliderListener sliderListener;

    private GestureDetector gestureDetectorForSwipeUp;
    /**
     * Built in setOnDoubleTapListener; the touch listeners installed by setActive call it without
     * a null check, so that setter has to run before touches arrive in non-spin builds.
     */
    private GestureDetector gestureDetectorForDoubleTap;

    /**
     * Created lazily by the first playButtonAnimation and reused afterwards; a non-null value is
     * how the resume paths know a tint may need clearing.
     */
    private ObjectAnimator anim;
    /**
     * Length in milliseconds of one pass of the play button tint animation before it reverses.
     */
    private static final long PLAY_BUTTON_ANIMATION_TIME = 3200;

    public ImageView ivPlayPauseButton;

    private SeekBar slideToPause;
    private Button startButton;
    private ImageButton pauseButtonSpinning;
    private ImageButton lapButtonSpinning;
    private ImageButton startButtonSpinning;
    private Button cancelButton;
    private ImageButton cancelButtonSpinning;
    private ImageView gearButton;
    private ImageView gearButtonSpinning;
    private ImageView liveTrackingButton;



    /**
     * Inflating into this view has to come before initView, which looks up every child by id.
     */
    public WorkoutControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.workout_controls, this);
        initView();
    }

    /**
     * Looks up the views of the current build, installs the press feedback listener, sizes the
     * slider and play/pause image for tablet and orientation, and ends with refreshViews so
     * theme-dependent drawables match the profile. darkenOnTouchListener is already set here
     * because field initializers run after super() and before the rest of the constructor body.
     */
    private void initView() {
        if (AppBuild.isISpinBuild()) {
            (findViewById(R.id.workout_controls_elvalio_layout)).setVisibility(GONE);
            (findViewById(R.id.workout_controls_spinning_layout)).setVisibility(VISIBLE);

            startButtonSpinning = (ImageButton) findViewById(R.id.workout_controls_spinning_start_button);
            startButtonSpinning.setOnTouchListener(darkenOnTouchListener);
            cancelButtonSpinning = (ImageButton) findViewById(R.id.workout_controls_spinning_cancel_button);
            cancelButtonSpinning.setOnTouchListener(darkenOnTouchListener);
            gearButtonSpinning = (ImageView) findViewById(R.id.workout_controls_gear_button_spinning);
            gearButtonSpinning.setOnTouchListener(darkenOnTouchListener);
            // daylightModeEnabled still holds its default false here; refreshViews() reads the
            // profile at the end of initView() and sets the icon again.
            gearButtonSpinning.setImageResource(daylightModeEnabled ? R.drawable.gear_icon : R.drawable.gear_icon_dark);
            pauseButtonSpinning = (ImageButton) findViewById(R.id.workout_controls_spinning_pause_button);
            // Pause and lap get click listeners only through their setters and no press feedback
            // listener.
            lapButtonSpinning = (ImageButton) findViewById(R.id.workout_controls_spinning_lap_button);

        } else {
            startButton = (Button) findViewById(R.id.workout_controls_start_button);
            startButton.setOnTouchListener(darkenOnTouchListener);
            cancelButton = (Button) findViewById(R.id.workout_controls_cancel_button);
            cancelButton.setOnTouchListener(darkenOnTouchListener);
            gearButton = (ImageView) findViewById(R.id.workout_controls_gear_button);
            gearButton.setOnTouchListener(darkenOnTouchListener);
            // In non-spin builds refreshViews replaces this background with the gear drawable
            // matching the profile's theme.
            gearButton.setBackgroundResource(R.drawable.gear_icon);
        }

        liveTrackingButton = (ImageView) findViewById(R.id.workout_controls_live_tracking_button);
        liveTrackingButton.setOnTouchListener(darkenOnTouchListener);
        liveTrackingButton.setBackgroundResource(R.drawable.livetracking_animation);
        // Nothing in this class makes it visible again; the host reaches it through
        // getLiveTrackingButton, and non-spin builds start its animated background in
        // refreshViews.
        liveTrackingButton.setVisibility(GONE);

        ivPlayPauseButton = (ImageView) findViewById(R.id.workout_controls_iv_play_pause);

        slideToPause = (SeekBar) findViewById(R.id.workout_controls_slide_to_pause);
        slideToPause.setVisibility(View.INVISIBLE);
        // Both slider and play/pause image start hidden; setActive or setResumed reveal them.
        ivPlayPauseButton.setVisibility(View.INVISIBLE);

        slideToPause.setThumb(daylightModeEnabled ? ContextCompat.getDrawable(getContext(), R.drawable.workout_controls_slide_to_pause_heart_thumb) : ContextCompat.getDrawable(getContext(), R.drawable.workout_controls_slide_to_pause_heart_thumb_dark));
        // The 6 dp offset is converted to pixels for the device density. A newly set drawable
        // starts at level 0, which is why refreshViews repeats these three steps after each thumb
        // swap.
        slideToPause.setThumbOffset(DensityTool.dipToPixels(getContext(), 6));
        slideToPause.getThumb().setLevel(1);

        // Tablets enlarge the play/pause image to 72 dp and drop the slider, so on tablets
        // setActive attaches the double tap handling to the image instead.
        if (getContext().getResources().getBoolean(R.bool.isTablet)){
            // The cast requires the play/pause image to sit inside a ConstraintLayout in the
            // inflated layout; any other parent throws ClassCastException.
            ConstraintLayout.LayoutParams viewPlayPauseLayout = (ConstraintLayout.LayoutParams) ivPlayPauseButton.getLayoutParams();
            viewPlayPauseLayout.height = DensityTool.dipToPixels(getContext(), 72);
            ivPlayPauseButton.setLayoutParams(viewPlayPauseLayout);

            slideToPause.setVisibility(View.GONE);

            // gearButton is null in spin builds, hence the check.
            if (gearButton != null){
                LinearLayout.LayoutParams imageLayoutParams = (LinearLayout.LayoutParams) gearButton.getLayoutParams();
                imageLayoutParams.width = DensityTool.dipToPixels(getContext(), 54);
                imageLayoutParams.height = DensityTool.dipToPixels(getContext(), 54);
            }

        }

        // Same ConstraintLayout cast requirement as above, here for the slider.
        ConstraintLayout.LayoutParams slideLayout = (ConstraintLayout.LayoutParams) slideToPause.getLayoutParams();

        // Landscape gives the slider 30% of the constraint width and pins its end to the
        // play/pause image; portrait spans the full width from the parent start.
        // onConfigurationChanged repeats these rules, so both blocks must change together.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            slideLayout.matchConstraintPercentWidth = 0.3f;
            slideLayout.startToStart = ConstraintLayout.LayoutParams.UNSET;
            slideLayout.endToEnd = ivPlayPauseButton.getId();

        } else {
            slideLayout.matchConstraintPercentWidth = 1f;
            slideLayout.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        }
        slideToPause.setLayoutParams(slideLayout);

        refreshViews();
    }

    /**
     * Reapplies the slider sizing when the configuration changes while this view is kept; when the
     * activity is recreated instead, initView applies the same rules to the new view.
     */
    protected void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        ConstraintLayout.LayoutParams slideLayout = (ConstraintLayout.LayoutParams) slideToPause.getLayoutParams();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            slideLayout.matchConstraintPercentWidth = 0.3f;
            slideLayout.startToStart = ConstraintLayout.LayoutParams.UNSET;
            slideLayout.endToEnd = ivPlayPauseButton.getId();
        } else {
            slideLayout.matchConstraintPercentWidth = 1f;
            slideLayout.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        }
        slideToPause.setLayoutParams(slideLayout);
    }

    public void setListener(WorkoutControlsListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null in spin builds, where the text cancel button is never looked up.
     */
    public Button getCancelButton() {
        return cancelButton;
    }

    public ImageView getLiveTrackingButton() {
        return liveTrackingButton;
    }

    public void setOnSliderListener(WorkoutActivity.onSliderListener sliderListener) {
        this.sliderListener = sliderListener;
    }

    /**
     * Wraps the handler in a new GestureDetector on each call; the installed touch listeners read
     * the field when a touch arrives, so a later call takes effect without calling setActive
     * again.
     */
    public void setOnDoubleTapListener(WorkoutActivity.HandleDoubleTapGesture gestureDetectorForDoubleTap) {
        this.gestureDetectorForDoubleTap = new GestureDetector(getContext(), gestureDetectorForDoubleTap);
    }

    public void setOnSwipeUpListener(WorkoutActivity.HandleSwipeUpGesture gestureDetectorForSwipeUp) {
        this.gestureDetectorForSwipeUp = new GestureDetector(getContext(), gestureDetectorForSwipeUp);
    }

    /**
     * Routes the listener to whichever start button the current build uses.
     */
    public void setStartOnClickListener(View.OnClickListener onClickListener) {
        if (AppBuild.isISpinBuild()) {
            startButtonSpinning.setOnClickListener(onClickListener);
        } else {
            startButton.setOnClickListener(onClickListener);
        }
    }

    /**
     * Pause and lap buttons exist only in spin builds; in other builds this setter and
     * setLapOnClickListener do nothing.
     */
    public void setPauseOnClickListener(OnClickListener onClickListener) {
        if (AppBuild.isISpinBuild()) {
            pauseButtonSpinning.setOnClickListener(onClickListener);
        }
    }

    public void setLapOnClickListener(OnClickListener onClickListener) {
        if (AppBuild.isISpinBuild()) {
            lapButtonSpinning.setOnClickListener(onClickListener);
        }
    }

    /**
     * In non-spin builds setInRecoveryMode later replaces the listener set here with its own
     * dialog handler.
     */
    public void setCancelOnClickListener(OnClickListener onClickListener) {
        if (AppBuild.isISpinBuild()) {
            cancelButtonSpinning.setOnClickListener(onClickListener);
        } else {
            cancelButton.setOnClickListener(onClickListener);
        }
    }

    public void setLiveTrackingOnClickListener(OnClickListener onClickListener) {
        liveTrackingButton.setOnClickListener(onClickListener);
    }

    public void setGearOnClickListener(OnClickListener onClickListener) {
        if (AppBuild.isISpinBuild()) {
            gearButtonSpinning.setOnClickListener(onClickListener);
        } else {
            gearButton.setOnClickListener(onClickListener);
        }
    }

    /**
     * This re-reads the daylight setting every time. Spin builds only recolor the backgrounds and
     * swap the gear icon.
     * Other builds also swap the slider, live tracking and gear drawables and sync the play/pause
     * icon with isWorkoutPaused.
     */
    public void refreshViews() {
        if(AppBuild.isISpinBuild()) {
            daylightModeEnabled = Profile.getInstance(getContext()).isDaylightEnabled();
            gearButtonSpinning.setImageResource(daylightModeEnabled ? R.drawable.gear_icon : R.drawable.gear_icon_dark);
            if(daylightModeEnabled){
                setBackgroundColor(FDTheme.getColor(R.color.elvalio_white));
                pauseButtonSpinning.setBackgroundColor(FDTheme.getColor(R.color.elvalio_very_light_gray));
                lapButtonSpinning.setBackgroundColor(FDTheme.getColor(R.color.elvalio_very_light_gray));
            }else {
                setBackgroundColor(FDTheme.getColor(R.color.elvalio_black));
                pauseButtonSpinning.setBackgroundColor(FDTheme.getColor(R.color.elvalio_very_dark_gray));
                lapButtonSpinning.setBackgroundColor(FDTheme.getColor(R.color.elvalio_very_dark_gray));
            }
     }
        else {

            daylightModeEnabled = Profile.getInstance(getContext()).isDaylightEnabled();

            int backColorWhite = ContextCompat.getColor(getContext(), R.color.elvalio_white);
            int backColorBlack = ContextCompat.getColor(getContext(), R.color.elvalio_black);

            setBackgroundColor(daylightModeEnabled ? backColorWhite : backColorBlack);

            // Paused state: the slider gets the slide-to-play guide, the image shows play and the
            // pulsing tint starts, the same steps as onPauseConfirmed.
            if (isWorkoutPaused) {
                slideToPause.setBackgroundResource(daylightModeEnabled ? R.drawable.workout_controls_slide_to_play_guide_animation : R.drawable.workout_controls_slide_to_play_guide_animation_dark);
                ivPlayPauseButton.setImageResource(R.drawable.workout_control_play);
                playButtonAnimation();
            } else {
                slideToPause.setBackgroundResource(daylightModeEnabled ? R.drawable.workout_controls_slide_to_pause_guide_animation : R.drawable.workout_controls_slide_to_pause_guide_animation_dark);

                // Cancelling the animator leaves its last tint on the image, so the color filter
                // is cleared afterwards; anim stays non-null and is restarted by the next
                // playButtonAnimation.
                if(anim != null) {
                    ivPlayPauseButton.clearAnimation();
                    anim.cancel();

                    ivPlayPauseButton.invalidate();
                    ivPlayPauseButton.clearColorFilter();
                }

                // The pause icon choice flips with the connection: with daylight on, connected
                // gives workout_control_pause_dark and disconnected gives workout_control_pause,
                // and the reverse with daylight off.
                if (liveTrackingConnected) {
                    ivPlayPauseButton.setImageResource(daylightModeEnabled ? R.drawable.workout_control_pause_dark : R.drawable.workout_control_pause);
                } else {
                    ivPlayPauseButton.setImageResource(daylightModeEnabled ? R.drawable.workout_control_pause : R.drawable.workout_control_pause_dark);
                }
            }

            // Starting the frame animation is posted so it runs on a later pass of the UI loop,
            // after the new background is in place. The cast requires every guide resource used
            // here to be an animation-list drawable, or it throws ClassCastException.
            slideToPause.post(new Runnable() {
                @Override
                public void run() {
                    ((AnimationDrawable) slideToPause.getBackground()).start();
                }
            });

            liveTrackingButton.setBackgroundResource(daylightModeEnabled ? R.drawable.livetracking_animation : R.drawable.livetracking_animation_dark);
            liveTrackingButton.post(new Runnable() {
                @Override
                public void run() {
                    ((AnimationDrawable) liveTrackingButton.getBackground()).start();
                }
            });
            // gearButton is non-null here because this branch runs only in non-spin builds.
            gearButton.setBackgroundResource(daylightModeEnabled ? R.drawable.gear_icon : R.drawable.gear_icon_dark);
            slideToPause.setThumb(daylightModeEnabled ? ContextCompat.getDrawable(getContext(), R.drawable.workout_controls_slide_to_pause_heart_thumb) : ContextCompat.getDrawable(getContext(), R.drawable.workout_controls_slide_to_pause_heart_thumb_dark));
            slideToPause.setThumbOffset(DensityTool.dipToPixels(getContext(), 6));
            slideToPause.getThumb().setLevel(1);

            DeviceConfig.getInstance().isDarkTheme();
        }
    }

    /**
     * Redraws only when the profile setting differs from the cached flag; refreshViews updates the
     * cache, so repeated calls without a change do nothing.
     */
    public void refreshDaylightModeIfChanged() {
        boolean isDaylightEnabled = Profile.getInstance(getContext()).isDaylightEnabled();

        if (daylightModeEnabled != isDaylightEnabled) {
            refreshViews();
            // Runs after refreshViews and overrides its white or black background with green when
            // live tracking is connected and red otherwise. When the daylight setting is unchanged
            // this recolor is skipped too.
            if(Config.appConfig().liveTrackingEnabled()) {
                setBackgroundColor(ContextCompat.getColor(getContext(), liveTrackingConnected ? R.color.elvalio_green : R.color.elvalio_red));
            }

        }
    }

    /**
     * Callback to the host for the one decision this view makes itself: the user confirming the
     * end of recovery.
     */
    public interface WorkoutControlsListener {
        void onConfirmRecoveryCanceled();
    }


    /**
     * Switches from the pre-start controls to the running ones. In spin builds start and cancel
     * give way to pause and lap; otherwise start and cancel hide, the play/pause image shows, the
     * slider shows on phones, and the slider listener is attached.
     */
    public void setActive() {

        if (AppBuild.isISpinBuild()) {
            startButtonSpinning.setVisibility(INVISIBLE);
            cancelButtonSpinning.setVisibility(INVISIBLE);
            pauseButtonSpinning.setVisibility(VISIBLE);
            lapButtonSpinning.setVisibility(VISIBLE);
            slideToPause.setVisibility(GONE);
            ivPlayPauseButton.setVisibility(GONE);
        } else {
            startButton.setVisibility(INVISIBLE);
            cancelButton.setVisibility(INVISIBLE);
            if (!getContext().getResources().getBoolean(R.bool.isTablet)){
                slideToPause.setVisibility(VISIBLE);
            }

            ivPlayPauseButton.setVisibility(VISIBLE);
            // sliderListener is read at this moment, so a later setOnSliderListener takes effect
            // only when onResumePressed attaches it again.
            slideToPause.setOnSeekBarChangeListener(sliderListener);

            if (!getContext().getResources().getBoolean(R.bool.isTablet)){
                // Touches go to the double tap detector, on the slider for phones and on the
                // play/pause image for tablets, where the slider is hidden. When the detector
                // returns false, the touch falls through to the view's own handling, such as
                // dragging the SeekBar.
                slideToPause.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return gestureDetectorForDoubleTap.onTouchEvent(event);
                    }
                });

            } else {
                ivPlayPauseButton.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return gestureDetectorForDoubleTap.onTouchEvent(event);
                    }
                });
            }
        }

    }

    /**
     * In non-spin builds this only hides the cancel button; the play icon and guide swap happen in
     * onPauseConfirmed.
     */
    public void setPaused() {
        if (AppBuild.isISpinBuild()) {
            startButtonSpinning.setVisibility(VISIBLE);
            cancelButtonSpinning.setVisibility(VISIBLE);
            pauseButtonSpinning.setVisibility(INVISIBLE);
            lapButtonSpinning.setVisibility(INVISIBLE);
        } else {
            cancelButton.setVisibility(GONE);
        }
    }


    /**
     * Applies the same visibility as setActive without attaching listeners or touching
     * isWorkoutPaused; onResumePressed does the state and drawable work.
     */
    public void setResumed() {
        if (AppBuild.isISpinBuild()) {
            startButtonSpinning.setVisibility(INVISIBLE);
            cancelButtonSpinning.setVisibility(INVISIBLE);
            pauseButtonSpinning.setVisibility(VISIBLE);
            lapButtonSpinning.setVisibility(VISIBLE);
            slideToPause.setVisibility(GONE);
            ivPlayPauseButton.setVisibility(GONE);
        } else {

            if (!getContext().getResources().getBoolean(R.bool.isTablet)){
                slideToPause.setVisibility(View.VISIBLE);
            }

            ivPlayPauseButton.setVisibility(VISIBLE);
        }

    }



    /**
     * Puts the slider thumb back at the start so it is not left mid-slide.
     */
    public void setMinimized() {
        if (!AppBuild.isISpinBuild()) {
            slideToPause.setProgress(0);
        }
    }

    /**
     * Non-spin builds only: hides the slider and play/pause image, leaves the cancel button as the
     * sole control and replaces its click handling with a confirmation dialog.
     */
    public void setInRecoveryMode() {
        if(!AppBuild.isISpinBuild()) {
            slideToPause.setVisibility(INVISIBLE);
            ivPlayPauseButton.setVisibility(INVISIBLE);
            startButton.setVisibility(GONE);
            cancelButton.setVisibility(VISIBLE);
            cancelButton.setText(getContext().getString(R.string.cancel_capital));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppAnalyticsManager.getInstance().trackPageView(String.format("/CancelRecovery"));
                    // Yes dismisses the dialog and notifies the listener if one is set; No only
                    // dismisses it.
                    AlertUtil.showWithCancel(getContext(), getContext().getString(R.string.cancel_recovery), getContext().getString(R.string.are_you_sure_you_want_to_end_recovery), "Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (listener != null) {
                                listener.onConfirmRecoveryCanceled();
                            }
                        }
                    }, "No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }
            });
        }
    }

    /**
     * Records the pause before redrawing so a later refreshViews keeps the play look; spin builds
     * only record the flag, and setPaused switches their buttons.
     */
    public void onPauseConfirmed() {
        isWorkoutPaused = true;

        if (!AppBuild.isISpinBuild()) {
            slideToPause.setBackgroundResource(daylightModeEnabled ? R.drawable.workout_controls_slide_to_play_guide_animation : R.drawable.workout_controls_slide_to_play_guide_animation_dark);
            ivPlayPauseButton.setImageResource(R.drawable.workout_control_play);
            playButtonAnimation();

            slideToPause.post(new Runnable() {
                @Override
                public void run() {
                    ((AnimationDrawable) slideToPause.getBackground()).start();
                }
            });
        }
    }


    /**
     * Clears the pause flag and restores the running look; the non-spin branch removes the tint,
     * picks the pause icon with the same rule as refreshViews, restarts the guide animation and
     * resets the slider.
     */
    public void onResumePressed() {
        isWorkoutPaused = false;

        if (AppBuild.isISpinBuild()) {
            startButtonSpinning.setVisibility(INVISIBLE);
            cancelButtonSpinning.setVisibility(INVISIBLE);
            pauseButtonSpinning.setVisibility(VISIBLE);
            lapButtonSpinning.setVisibility(VISIBLE);
            slideToPause.setVisibility(GONE);
            ivPlayPauseButton.setVisibility(GONE);
        } else {
            slideToPause.setBackgroundResource(daylightModeEnabled ? R.drawable.workout_controls_slide_to_pause_guide_animation : R.drawable.workout_controls_slide_to_pause_guide_animation_dark);

            if(anim != null) {
                ivPlayPauseButton.clearAnimation();
                anim.cancel();

                ivPlayPauseButton.clearColorFilter();
            }

            if (liveTrackingConnected) {
                ivPlayPauseButton.setImageResource(daylightModeEnabled ? R.drawable.workout_control_pause_dark : R.drawable.workout_control_pause);
            } else {
                ivPlayPauseButton.setImageResource(daylightModeEnabled ? R.drawable.workout_control_pause : R.drawable.workout_control_pause_dark);
            }

            slideToPause.post(new Runnable() {
                @Override
                public void run() {
                    ((AnimationDrawable) slideToPause.getBackground()).start();
                }
            });

            // The listener is attached before the progress reset, so it may receive
            // onProgressChanged with fromUser false when the slider was not already at 0.
            slideToPause.setOnSeekBarChangeListener(sliderListener);
            slideToPause.setProgress(0);
        }
    }

    /**
     * Only stores the flag; the icon and tint follow at the next refreshViews, onPauseConfirmed or
     * onResumePressed.
     */
    public void setLiveTrackingConnected(boolean liveTrackingConnected) {
        this.liveTrackingConnected = liveTrackingConnected;
    }

    /**
     * Starts the looping tint that makes the play icon pulse while paused.
     */
    private void playButtonAnimation() {
        // Base tint: green when live tracking is disconnected, otherwise white with daylight on
        // and black with it off.
        int colorNormal = 0;

        if(liveTrackingConnected) {
            if(daylightModeEnabled) {
                colorNormal = ContextCompat.getColor(getContext(), R.color.elvalio_white);
            } else {
                colorNormal = ContextCompat.getColor(getContext(), R.color.elvalio_black);
            }
        } else {
            colorNormal = ContextCompat.getColor(getContext(), R.color.elvalio_green);
        }

        // The animator is built only once, so its colors come from the flags at the first pause;
        // later daylight or connection changes keep that original base color.
        if (anim == null) {
            // ObjectAnimator calls setColorFilter(int) on the image, with ArgbEvaluator blending
            // the colors. The four values are evenly spaced, so over 3200 ms the tint holds the
            // base color for about 1067 ms, fades to yellow over the next 1067 ms and holds yellow
            // for the rest. REVERSE then plays it backwards, repeating without end.
            anim = ObjectAnimator.ofInt(ivPlayPauseButton, "colorFilter", colorNormal, colorNormal, ContextCompat.getColor(getContext(), R.color.elvalio_yellow), ContextCompat.getColor(getContext(), R.color.elvalio_yellow));
            anim.setDuration(PLAY_BUTTON_ANIMATION_TIME);
            anim.setEvaluator(new ArgbEvaluator());
            anim.setRepeatMode(ValueAnimator.REVERSE);
            anim.setRepeatCount(ValueAnimator.INFINITE);

        }

        // Keeps a running pulse from restarting, for example when refreshViews calls this again
        // while paused.
        if (!anim.isStarted()) {
            anim.start();
        }
    }

    /**
     * Press feedback: the view dims to 40% opacity while a finger is down or moving and returns to
     * full opacity on up, cancel or any other action. Returning false leaves the event unconsumed,
     * so the view's click listener still fires.
     */
    private OnTouchListener darkenOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                v.setAlpha(0.4f);
            } else {
                v.setAlpha(1.0f);
            }
            return false;
        }
    };
}
