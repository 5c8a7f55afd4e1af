/*
 * Shows one workout figure as a title above a value, and a MetricId chooses which figure. Callers
 * set the metric id, a WorkoutSummary and an optional title override, then call refresh(); the
 * setters alone change nothing on screen. refresh() reads elapsed seconds, calories, distance and
 * total beats from the summary and formats the chosen figure, with "--" when it is unavailable.
 * setup() fixes the text sizes once from an isTablet boolean resource.
 */
package com.elvalio.app.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.kit.development.DebugLog;
import com.elvalio.kit.profile.Profile;
import com.elvalio.kit.routines.LiveRoutine;
import com.elvalio.kit.util.UnitsUtil;
import com.elvalio.kit.workout.WorkoutSummary;

import java.util.Locale;

@SuppressWarnings("unused")
public class MetricView extends LinearLayout {
    public enum MetricId {
        // todo: make sure the order of these corresponds to the constant choices below (METRIC_ID_DISTANCE = 0)
        METRIC_ID_DISTANCE,
        METRIC_ID_CALORIES,
        METRIC_ID_CALORIES_PER_MINUTE,
        METRIC_ID_BPM,
        METRIC_ID_AVGBPM,
        METRIC_ID_DURATION
    }
    /**
     * Labels come in the same order as the MetricId constants, so a chosen index i corresponds to
     * MetricId.values()[i].
     */
    public static String[] getMetricIdChoices() {
        return new String[]{
            "Distance",
            "Calories",
            "Calories Per Minute",
            "BPM",
            "Avg BPM",
            "Duration",
        };
    }

    private static final String TAG = "MetricView";
    private static final int METRIC_VIEW_TITLE_SIZE_TABLET = 18;
    private static final int METRIC_VIEW_VALUE_SIZE_TABLET = 40;
    private static final int METRIC_VIEW_TITLE_SIZE_PHONE = 14;
    private static final int METRIC_VIEW_VALUE_SIZE_PHONE = 32;

    TextView            title;
    TextView            value;
    LiveRoutine         routine;
    WorkoutSummary      workoutSummary;
    MetricId            metricId;
    String              titleOverride;

    public MetricView(Context context) {
        super(context);
        inflate(context, R.layout.activity_metric_view, this);
        setup();
    }

    public MetricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.activity_metric_view, this);
        setup();
    }

    private void setup() {
        this.title = (TextView) findViewById(R.id.activity_metric_view_title);
        this.value = (TextView) findViewById(R.id.activity_metric_view_value);
        // Title/value sizes in dip are 18/40 on tablets and 14/32 on phones.
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isTablet ? METRIC_VIEW_TITLE_SIZE_TABLET : METRIC_VIEW_TITLE_SIZE_PHONE);
        value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isTablet ? METRIC_VIEW_VALUE_SIZE_TABLET : METRIC_VIEW_VALUE_SIZE_PHONE);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onMetricClicked();
            }
        });
    }

    private void onMetricClicked() {
    }

    @SuppressWarnings("unused")
    public void setRoutine(LiveRoutine routine) {
        this.routine = routine;
    }
    @SuppressWarnings("WeakerAccess")
    public void setWorkoutSummary(WorkoutSummary workoutSummary) {
        this.workoutSummary = workoutSummary;
    }

    public void setMetricId(MetricId metricId) {
        this.metricId = metricId;
    }
    public MetricId getMetricId() {
        return this.metricId;
    }

    public void setTitleOverride(String titleOverride) {
        this.titleOverride = titleOverride;
    }

    public void setTitle(String title) {
        this.title.setText(title);
    }

    @SuppressWarnings("unused")
    public void setValue(String value) {
        this.value.setText(value);
    }

    public void setValue(SpannableString value) {
        this.value.setText(value);
    }

    @SuppressWarnings("UnusedReturnValue")
    @SuppressLint("DefaultLocale")
    public void refresh() {
        // A metric id and a summary are both needed to format anything, so without either the view
        // keeps its previous text.
        if (this.metricId == null || this.workoutSummary == null) {
            DebugLog.e(TAG, "metric id is null");
            return;
        }

        int     secondsElapsed  = this.workoutSummary.elapsedSeconds;
        float   calories        = this.workoutSummary.calories;
        float   distance        = this.workoutSummary.distance;
        float   beats           = this.workoutSummary.totalBeats;
        String  notAvailable    = "--";

        switch (this.metricId) {
            case METRIC_ID_DISTANCE:
            {
                DebugLog.i(TAG, "refreshing distance");
                String defaultTitle = getContext().getString(R.string.distance);
                this.setTitle((this.titleOverride != null ? this.titleOverride : defaultTitle).toUpperCase(Locale.getDefault()));
                // A distance of -1 marks "not available" and is not converted; any other value is
                // treated as miles and converted to kilometres when the profile does not use
                // standard units.
                if (distance != -1 && !Profile.getInstance(getContext()).isUnitOfMeasureStandard()) {
                    distance = UnitsUtil.milesToKilometers(distance);
                }
                String value = String.format(Locale.getDefault(), "%1.1f",  distance);
                // For example, 3.14159 is shown as "3.1", and the -1 marker is shown as "--".
                this.setValue((distance == -1) ? notAvailable : value);
            } break;
            case METRIC_ID_CALORIES:
            {
                DebugLog.i(TAG, "refreshing calories");
                String defaultTitle = getContext().getString(R.string.calories);
                this.setTitle((this.titleOverride != null ? this.titleOverride : defaultTitle).toUpperCase(Locale.getDefault()));
                // Calories are truncated to a whole number, so 152.8 is shown as "152"; -1 is
                // shown as "--".
                String value = String.format(Locale.getDefault(), "%d", (int)calories);
                this.setValue((calories == -1) ? notAvailable : value);
            } break;
            case METRIC_ID_CALORIES_PER_MINUTE:
            {
                DebugLog.i(TAG, "refreshing calories per minute");
                // The override is used exactly as given here, without the uppercasing applied to
                // the distance, calories and duration titles.
                this.setTitle(this.titleOverride != null ? this.titleOverride : "CPM");
                // Calories per minute: 300 calories over 600 seconds gives 10 minutes and "30.0".
                // The quotient is also computed when secondsElapsed is 0, but the check below then
                // shows "--" instead.
                float minutes = (float)secondsElapsed / 60.0f;
                float cpm = calories / minutes;
                String value = String.format(Locale.getDefault(), "%1.1f", cpm);
                this.setValue((calories == -1 || secondsElapsed == 0) ? notAvailable : value);
            } break;
            case METRIC_ID_AVGBPM:
            {
                DebugLog.i(TAG, "refreshing average bpm");
                this.setTitle(this.titleOverride != null ? this.titleOverride : "AVG BPM");
                // Divides total beats by elapsed seconds and truncates the result to an int; a
                // result of 0 is shown as "--".
                float avgBPM = beats / (float) secondsElapsed;
                String value = String.format(Locale.getDefault(), "%d", (int) avgBPM);
                this.setValue(avgBPM != 0 ? value : notAvailable);
            } break;
            case METRIC_ID_BPM:
            {
                DebugLog.i(TAG, "refreshing bpm");
                this.setTitle(this.titleOverride != null ? this.titleOverride : "BPM");
                // Shows totalBeats itself, truncated to an int; 0 is shown as "--".
                String value = String.format(Locale.getDefault(), "%d", (int) beats);
                this.setValue((beats != 0) ? value : notAvailable);
            } break;
            case METRIC_ID_DURATION:
            {
                DebugLog.i(TAG, "refreshing elapsed time workout");
                String defaultTitle = getContext().getString(R.string.duration);
                this.setTitle((this.titleOverride != null ? this.titleOverride : defaultTitle).toUpperCase(Locale.getDefault()));
                // The value starts as "--:--", so a workout with no elapsed time shows this
                // placeholder.
                SpannableString value = new SpannableString("--:--");
                if (secondsElapsed > 0) {
                    String durationString = getDurationString(secondsElapsed);
                    value = new SpannableString(durationString);
                    // size the m/h indicators
                    for (int ci = 0; ci < durationString.length(); ci++) {
                        char c = durationString.charAt(ci);
                        // Each 'h' and 'm' unit letter is shrunk to 40% of the value size so the
                        // digits stand out; "1h 02m" has two shrunk characters.
                        if (c == 'h' || c == 'm') {
                            value.setSpan(new RelativeSizeSpan(0.4f), ci, ci + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                }
                this.setValue(value);
            } break;
        }
    }


    /**
     * Formats whole seconds as minutes below an hour, otherwise as hours plus two-digit minutes.
     * For example, 125 s gives "2m", 3725 s gives "1h 02m" (62 % 60 = 2) and 40000 s gives "11h
     * 06m". Zero returns "0", but refresh() never passes it because it checks secondsElapsed > 0
     * first.
     */
    static String getDurationString(int seconds) {
        if (seconds == 0) return "0";
        int hours   = seconds / 3600;
        int minutes = seconds / 60;
        if (hours == 0) {
            return String.format(Locale.getDefault(), "%dm", minutes % 60);
        } else if (hours < 10) {
            return String.format(Locale.getDefault(), "%01dh %02dm", hours, minutes % 60);
        } else {
            return String.format(Locale.getDefault(), "%02dh %02dm", hours, minutes % 60);
        }
    }
}
