/*
 * Shows a title-less countdown dialog before a workout starts and forwards its taps to a delegate.
 * The constructor inflates the layout and gives the pause/resume text, the start-now text, the
 * dismiss icon and the info icon a shared dimming touch listener plus a click handler. The first
 * three handlers call the matching delegate method, and the info icon shows a snackbar hint. The
 * owner pushes the countdown and instruction text in through setters. It also keeps a counter here
 * that the dialog itself never reads. The weather row is filled only when the workout reports
 * weather.
 */
package com.elvalio.app.widgets;

import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.util.StringUtil;
import com.elvalio.kit.workout.ActiveWorkout;
import com.google.android.material.snackbar.Snackbar;

public class WorkoutCountdownAlert extends Dialog
{
    private final static String TAG = "WorkoutCountdownAlert";
    
    /**
     * Has one callback per tappable control; tapping the dismiss icon only reports the tap and
     * does not close the dialog itself.
     */
    public interface WorkoutCountdownAlertDelegate    {
        void onPauseResumeTapped();
        void onStartNowTapped();
        void onDismissAlertTapped();
    }

    private TextView
            countdownDisplay,
            pauseResumeText,
            startNowText,
            temperature;
    private ImageView
            dismissButton,
            infoButton,
            weatherIcon;
            
    private WorkoutCountdownAlertDelegate delegate;
    /**
     * Is held for the caller; nothing in this class reads or changes it except the two accessors
     * at the end.
     */
    private int countDownCount;

    // Dims the touched view while it is pressed
    private View.OnTouchListener darkenOnTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            int action = event.getAction();
            // A press or drag sets alpha to 0.4, and any other action, such as ACTION_UP or
            // ACTION_CANCEL, restores full opacity.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                v.setAlpha(0.40f);
            }
            else {
                v.setAlpha(1.0f);
            }
            // Returning false leaves the event unconsumed, so the view's normal click handling
            // still runs and its OnClickListener fires.
            return false;
        }
    };

    public WorkoutCountdownAlert(Context context, int theme, ActiveWorkout workout)
    {
        super(context, theme);
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.workout_countdown_alert_dialog);

        countdownDisplay = (TextView) findViewById(R.id.workout_countdown_display);

        pauseResumeText = (TextView) findViewById(R.id.workout_countdown_pause_resume);
        pauseResumeText.setOnTouchListener(darkenOnTouchListener);
        pauseResumeText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onPauseResume();
            }
        });

        startNowText = (TextView) findViewById(R.id.workout_countdown_start_now);
        startNowText.setOnTouchListener(darkenOnTouchListener);
        startNowText.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onStartNow();
            }
        });

        dismissButton = (ImageView)findViewById(R.id.workout_countdown_dismiss_button);
        dismissButton.setOnTouchListener(darkenOnTouchListener);
        dismissButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onDismiss();
            }
        });

        infoButton = (ImageView)findViewById(R.id.workout_countdown_info_button);
        infoButton.setOnTouchListener(darkenOnTouchListener);
        infoButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                onInfoButton();
            }
        });

        temperature = (TextView) findViewById(R.id.workout_countdown_temperature);
        weatherIcon = (ImageView) findViewById(R.id.workout_countdown_weather_icon);
        // Without weather, the icon and temperature keep whatever the layout defines.
        if (workout.hasWeather()) {
            int degrees = workout.getTemperature();
            weatherIcon.setImageResource(workout.getWeatherIcon());
            temperature.setText(String.format(StringUtil.formatTemperature(degrees)));
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Runs after the default back handling; forceStop dismisses only if the window is still
        // showing, and no delegate callback is made on back.
        forceStop();
    }

    public void forceStop()
    {
        DebugLog.i(TAG, "forceStop()");

        if (this.isShowing()) {
            // dismiss can throw IllegalArgumentException when the window is no longer attached,
            // for example after its activity has gone, so the error is logged and dropped.
            try {
                dismiss();
            }
            catch (IllegalArgumentException ex) {
                DebugLog.e(TAG, "exception caught: " + ex);
            }
        }
    }

    public void setDelegate(WorkoutCountdownAlertDelegate value)
    {
        delegate = value;
    }

    private void onPauseResume()
    {
        // Each tap handler checks for a delegate, so taps before setDelegate is called are
        // ignored.
        if (null != delegate) {
            delegate.onPauseResumeTapped();
        }
    }
    
    private void onStartNow()
    {
        if (null != delegate) {
            delegate.onStartNowTapped();
        }
    }

    private void onDismiss()
    {
        if (null != delegate) {
            delegate.onDismissAlertTapped();
        }
    }

    private void onInfoButton()
    {
        final Context context = getContext();
        String hint = context.getString(R.string.hint_you_can_modify_the_quickstart_countdown_time_from_the_activity_options_etc);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(hint);
        // The span runs from 0 to the hint's length, so the whole message takes the theme accent
        // color.
        ssb.setSpan(new ForegroundColorSpan(FDTheme.getThemeAccentColor()), 0, hint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Snackbar snackbar;
        // The snackbar is anchored on the start-now text, so it appears inside this dialog's
        // window.
        snackbar = Snackbar.make(startNowText, ssb, Snackbar.LENGTH_LONG);
        snackbar.show();
    }
    
    public void setCountdownDisplay(String countdown)
    {
        DebugLog.i(TAG, "setDisplay: " + countdown);
        // Only shows the text; the caller decides the string and how often it changes.
        countdownDisplay.setText(countdown);
    }

    public void setTapInstructionsText(String message)
    {
        // The message replaces the label on the pause/resume control.
        pauseResumeText.setText(message);
    }

    public int getCountdownCount() { return countDownCount; }
    public void setCountdownCount(int value) { countDownCount = value; }
}
