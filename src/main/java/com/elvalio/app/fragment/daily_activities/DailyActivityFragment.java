/*
 * Shows step count, calories and active time for one period (daily, weekly or monthly), with a
 * progress bar toward the matching step goal. The host calls setViewType and then
 * setDailyActivityGoal once the view exists, because goal matching reads the period name and every
 * display path writes to the views. setDailyActivityGoal picks the goal, then fills the numbers
 * from fixed simulation values, from the goal's evaluation results, or, for the daily view, from
 * GoogleFitClient queries on worker threads. setUpView draws the goal bar, walker and dog markers
 * and confetti from the shared fields stepsTotal, activityGoal and goalProgressPercentage. Taps on
 * the bar and the history link open web pages in WebViewActivity.
 */
package com.elvalio.app.fragment.daily_activities;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.elvalio.app.R;
import com.elvalio.app.activity.WebViewActivity;
import com.elvalio.app.activity.goal.CreateGoalActivity;
import com.elvalio.app.konfetti.KonfettiView;
import com.elvalio.app.konfetti.models.Shape;
import com.elvalio.app.konfetti.models.Size;
import com.elvalio.app.model.best.BestActivityRecords;
import com.elvalio.app.model.goal.ActivityGoal;
import com.elvalio.app.model.goal.GoalProgress;
import com.elvalio.app.model.googlefit.DailyActivityEntry;
import com.elvalio.app.model.googlefit.GoogleFitClient;
import com.elvalio.app.view.DailyActivityViewFragment;
import com.elvalio.app.view.DailyStepsProgressSeekBar;
import com.elvalio.kit.account.ElvalioAccount;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DeviceConfig;
import com.elvalio.kit.util.UnitsUtil;
import com.google.common.collect.Iterables;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DailyActivityFragment extends Fragment implements View.OnClickListener, DailyActivityViewFragment {
    private KonfettiView konfettiView;

    private DailyStepsProgressSeekBar dailyActivityProgressBar;
    private RelativeLayout rlGoalProgressView;

    private TextView tvDailyActivityGoalStepsCount;
    private TextView tvDailyActivityGoalStepsPercentage;
    private ImageView ivDailyActivityGoalAndyWalking;
    private ImageView ivDailyActivityGoalDog;

    private TextView tvDailyActivityCalories;
    private TextView tvDailyActivityTime;
    private TextView tvDailyActivityViewHistory;

    private GoogleFitClient googleFitClient;
    private LinearLayout llDailyViewGoogleFitNotConnected;
    private ConstraintLayout constraintDailyViewGoogleFitConnected;

    private TextView tvDailyActivityStepCount;

    /**
     * Percent of the goal reached, set by setUpView and read by onDoubleTap; it can exceed 100,
     * and confetti needs a value of at least 100.
     */
    private int goalProgressPercentage;
    private LinearLayout llSetGoal;

    public static DailyActivityFragment newInstance() {
        return new DailyActivityFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_daily_activity, container, false);
    }

    /**
     * Receives every touch on the progress bar through the touch listener set in onViewCreated. A
     * single tap opens the selected goal's web page, and a double tap replays the confetti once
     * the goal is reached.
     */
    GestureDetector mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            if (activityGoal != null) {
                // The URL is built in a fixed order: "goals/<id>?", then device_id for registered
                // accounts, then the embed params, then "&appversion=".
                String url = DeviceConfig.getInstance(getActivity()).getURLStringWithPath(String.format("goals/%s?", activityGoal.getGoalID()));
                // device_id is added after the '?' only for registered accounts. Embed params and
                // appversion are appended after it.
                if (ElvalioAccount.getInstance(getActivity()).hasRegistered()) {
                    url += "device_id=" + ElvalioAccount.getInstance(getActivity()).getDeviceId();
                }
                url += DeviceConfig.getInstance(getActivity()).getEmbedParamsAsString();
                url = String.format("%s&appversion=%s",url, AppBuild.getAppVersion());
                WebViewActivity.launch(getActivity(), getString(R.string.goal), url);
            }
            return super.onSingleTapConfirmed(event);
        }

        @Override
        public void onLongPress(MotionEvent event) {
        }

        @Override
        public boolean onDown(MotionEvent event) {
            // Returning false makes the touch listener return false for the down event, so the
            // seek bar's own touch handling still runs.
            return false;
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }

        @Override
        public boolean onScroll(MotionEvent event, MotionEvent event1, float v, float v1) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent event, MotionEvent event1, float v, float v1) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {
            if (goalProgressPercentage >= 100) {
                konfettiView.build()
                        .addColors(
                                ContextCompat.getColor(DailyActivityFragment.this.getContext(), R.color.elvalio_blue),
                                ContextCompat.getColor(DailyActivityFragment.this.getContext(), R.color.elvalio_teal),
                                ContextCompat.getColor(DailyActivityFragment.this.getContext(), R.color.elvalio_green),
                                ContextCompat.getColor(DailyActivityFragment.this.getContext(), R.color.elvalio_yellow),
                                ContextCompat.getColor(DailyActivityFragment.this.getContext(), R.color.elvalio_orange),
                                ContextCompat.getColor(DailyActivityFragment.this.getContext(), R.color.elvalio_red))
                        .setDirection(0.0, 359.0)
                        .setSpeed(2f, 5f)
                        .setFadeOutEnabled(true)
                        .setTimeToLive(5000L)
                        .addShapes(Shape.Square.INSTANCE, Shape.Circle.INSTANCE)
                        .addSizes(new Size(12, 5f))
                        .setPosition(-50f, konfettiView.getWidth() + 50f, -50f, -50f)
                        .streamFor(100, 5000L);
            }
            return super.onDoubleTap(event);
        }

    });
    /**
     * Bound to the main looper so the query threads in queryDailyCurrentStepsTotal can post view
     * updates back to the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Only stored and logged; nothing else in this class reads it.
     */
    private boolean isMenuVisible = false;
    private float goalTarget = 0;
    /**
     * Written by the step-query worker thread and read on the main thread by the posted setUpView;
     * between goal lists it keeps its old value if no new source sets it.
     */
    private int stepsTotal = 0;
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Shared GoogleFitClient instance, used both for the link check and for all of today's
        // queries.
        googleFitClient = GoogleFitClient.getInstance();

        llDailyViewGoogleFitNotConnected = view.findViewById(R.id.daily_view_google_fit_not_connected);
        constraintDailyViewGoogleFitConnected = view.findViewById(R.id.daily_view_google_fit_connected);
        tvDailyActivityStepCount = view.findViewById(R.id.tv_step_count_from_google_fit);
        tvDailyActivityCalories = view.findViewById(R.id.tv_daily_activity_calories);
        tvDailyActivityTime = view.findViewById(R.id.tv_daily_activity_active_time);

        tvDailyActivityViewHistory = view.findViewById(R.id.tv_daily_activity_view_history);
        // The fragment itself is the click listener, and onClick acts only on this history link.
        tvDailyActivityViewHistory.setOnClickListener(this);

        dailyActivityProgressBar = view.findViewById(R.id.seekbar_daily_activity_progress);
        // The touch result is the gesture detector's result, so the detector sees every event on
        // the bar.
        dailyActivityProgressBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return mGestureDetector.onTouchEvent(motionEvent);
            }
        });
        ivDailyActivityGoalDog = view.findViewById(R.id.iv_daily_goal_dog_walking);
        ivDailyActivityGoalAndyWalking = view.findViewById(R.id.iv_daily_goal_andy_walking);
        tvDailyActivityGoalStepsCount = view.findViewById(R.id.tv_daily_activity_goal_steps);
        tvDailyActivityGoalStepsPercentage = view.findViewById(R.id.tv_daily_activity_goal_percentage);

        llSetGoal = view.findViewById(R.id.ll_set_goal);
        llSetGoal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNewGoal();
            }
        });


        rlGoalProgressView = view.findViewById(R.id.daily_activity_progressbar_view);

        konfettiView = view.findViewById(R.id.viewKonfetti);

        // Only toggles the connected and not-connected layouts; the numbers are filled later, when
        // setDailyActivityGoal is called.
        updateDailyActivityView();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_daily_activity_view_history) {
            // Built as "dailyactivity?", then device_id for registered accounts, then the embed
            // params; unlike the goal URL, no appversion is appended.
            String url = DeviceConfig.getInstance(getContext()).getURLStringWithPath("dailyactivity") + "?";
            if (ElvalioAccount.getInstance(getContext()).hasRegistered()) {
                url += "device_id=" + ElvalioAccount.getInstance(getContext()).getDeviceId();
            }
            url += DeviceConfig.getInstance(getContext()).getEmbedParamsAsString();
            WebViewActivity.launch(getActivity(), getString(R.string.daily_activity), url);
        }
    }

    private void updateDailyActivityView() {
        // Simulation mode shows the connected layout even when no Google Fit partner is linked.
        if (googleFitClient.isGoogleFitPartnerLinked() || DeviceConfig.getInstance(getActivity()).isSimulationMode()) {
            llDailyViewGoogleFitNotConnected.setVisibility(View.GONE);
            constraintDailyViewGoogleFitConnected.setVisibility(View.VISIBLE);

        } else {
            llDailyViewGoogleFitNotConnected.setVisibility(View.VISIBLE);
            constraintDailyViewGoogleFitConnected.setVisibility(View.GONE);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        isMenuVisible = menuVisible;
        Log.e("isMenuVisible", " " + isMenuVisible);
    }

    /**
     * Set by the host; it chooses which goals match and where the numbers come from. It must be
     * set before setDailyActivityGoal, whose matching calls name() on it.
     */
    private VIEWTYPE viewtypeDailyActivity;
    @Override
    public void setViewType(VIEWTYPE viewtypeDailyActivity) {
        this.viewtypeDailyActivity = viewtypeDailyActivity;
    }

    private ActivityGoal activityGoal;
    @Override
    public void setDailyActivityGoal(List<ActivityGoal> mActivityGoals) {
        // Cleared first so a goal from an earlier list does not survive when the new list has no
        // match.
        activityGoal = null;
        getActivityGoalRecords(mActivityGoals);
    }

    private void getActivityGoalRecords(List<ActivityGoal> mActivityGoals) {
            // The BEST view type skips everything here, so no numbers or goal bar are drawn for
            // it.
            if (this.viewtypeDailyActivity != VIEWTYPE.BEST) {
                // Every goal is checked, so if several match both the period and the numSteps
                // metric, the last one in the list wins. The period compare ignores case, so
                // "daily" matches DAILY.
                for (ActivityGoal activityGoal1 : mActivityGoals) {
                    if (activityGoal1.getEvalResults().getGoalPeriod()
                            .equalsIgnoreCase(this.viewtypeDailyActivity.name())) {
                        if (activityGoal1.getInstructions().getEvalInstruction().getActivityMetric()
                                .equals("numSteps")) {
                            this.activityGoal =  activityGoal1;
                        }
                    }
                }
                // The daily path calls setUpView itself, either at once in simulation mode or
                // after the step query thread finishes.
                if (this.viewtypeDailyActivity == VIEWTYPE.DAILY) {
                    queryDailyCurrentStepsTotal();
                } else {
                    // Simulation mode shows fixed sample totals, and no goal data is read.
                    if (DeviceConfig.getInstance(getActivity()).isSimulationMode()) {
                        if (this.viewtypeDailyActivity == VIEWTYPE.WEEKLY) {
                            this.stepsTotal = 59349;
                            tvDailyActivityCalories.setText(String.format("%.0f", 2837F));
                            tvDailyActivityTime.setText(getString(R.string.active_time, 12, 34));

                        } else if (this.viewtypeDailyActivity == VIEWTYPE.MONTHLY) {
                            this.stepsTotal = 154156;
                            tvDailyActivityCalories.setText(String.format("%.0f", 5676F));
                            tvDailyActivityTime.setText(getString(R.string.active_time, 41, 11));
                        }
                    } else {
                        // Without a matching goal, stepsTotal and the texts keep whatever an
                        // earlier call left, and setUpView then shows the set-goal prompt.
                        if (this.activityGoal != null) {
                            // The goal's evaluation is the period total, truncated to int, e.g.
                            // 59349.7 becomes 59349.
                            this.stepsTotal = (int) activityGoal.getEvalResults().getEvaluation();
                            // An empty progress list leaves the calories and time texts unchanged;
                            // otherwise the last entry's cumulative values are used.
                            if (!activityGoal.getEvalResults().getGoalProgress().isEmpty()) {
                                GoalProgress lastProgress = Iterables.getLast(activityGoal.getEvalResults().getGoalProgress());
                                tvDailyActivityCalories.setText(NumberFormat.getNumberInstance(Locale.US).format(lastProgress.getCumCalories()));

                                float activeMinutes = lastProgress.getCumMinutes();
                                // Minutes split into hours and minutes, e.g. 154.0 gives 2 and 34.
                                tvDailyActivityTime.setText(getString(R.string.active_time, (int) (activeMinutes/60), (int) (activeMinutes % 60)));
                            }
                        }
                    }

                    setUpView();
                }
            }
    }


    private void setUpView() {
        // Zero or a negative total shows "-" instead of a number.
        if (this.stepsTotal  > 0) {
            tvDailyActivityStepCount.setText(NumberFormat.getNumberInstance(Locale.US).format(stepsTotal));
        } else {
            tvDailyActivityStepCount.setText("-");
        }
        if (this.activityGoal  != null) {
            llSetGoal.setVisibility(View.GONE);
            rlGoalProgressView.setVisibility(View.VISIBLE);
            this.goalTarget = activityGoal.getEvalResults().getGoalTarget();
            // The goal label uses the short count form from UnitsUtil; the percentage label below
            // shows the precise figure.
            String goalTargetStr = UnitsUtil.getShortStringForCount((long) goalTarget);
            tvDailyActivityGoalStepsCount.setText(goalTargetStr);
            // A completion shown by an earlier call is undone here; the checks below set it again.
            tvDailyActivityGoalStepsCount.setVisibility(View.VISIBLE);
            ivDailyActivityGoalAndyWalking.setImageResource(R.drawable.workout_type_walker);
            // Reset so a target of zero shows 0 % instead of the previous value.
            goalProgressPercentage = 0;

            // Rounded up, e.g. 11342 steps against a 10000 target gives 1134200 / 10000.0 =
            // 113.42, so 114. The value is not capped, and the bar receives it as is.
            if (goalTarget > 0 )
                goalProgressPercentage = (int) Math.ceil(stepsTotal*100/goalTarget);
            dailyActivityProgressBar.setProgress(goalProgressPercentage);

            tvDailyActivityGoalStepsPercentage.setText(goalProgressPercentage + " %");

            Point point = new Point();
            RelativeLayout.LayoutParams andyWalkingParams = (RelativeLayout.LayoutParams) ivDailyActivityGoalAndyWalking.getLayoutParams();

            point.x = rlGoalProgressView.getWidth();
            // Left margin is the bar width times the percent, less half a pixel per percent, e.g.
            // width 1000 at 40 % gives 400 - 20 = 380. Widths come from the current layout, so
            // they read 0 before the first layout pass.
            int step_position = (int) (point.x * (float) goalProgressPercentage/100 - goalProgressPercentage * 0.5);
            // Keeps the image inside the bar: if fewer pixels remain than the image is wide, it is
            // pinned to the right edge, e.g. 114 % on width 1000 gives 1083, which is clamped to
            // 1000 minus the image width.
            if (point.x - step_position < ivDailyActivityGoalAndyWalking.getWidth()) {
                andyWalkingParams.leftMargin = point.x - ivDailyActivityGoalAndyWalking.getWidth();
            } else {
                andyWalkingParams.leftMargin = step_position;
            }
            ivDailyActivityGoalAndyWalking.setLayoutParams(andyWalkingParams);

            // Only weekly and monthly views show the dog, which marks how much of the period has
            // elapsed; the daily view hides neither it nor sets it here.
            if (viewtypeDailyActivity == VIEWTYPE.WEEKLY || viewtypeDailyActivity == VIEWTYPE.MONTHLY) {
                ivDailyActivityGoalDog.setVisibility(View.VISIBLE);
                float currentDateProgressPercentage;
                Calendar calendar = Calendar.getInstance();
                if (viewtypeDailyActivity == VIEWTYPE.WEEKLY) {
                    // Calendar numbers Sunday as 1, so Wednesday (4) gives 4 / 7 * 100 = 57.1 %.
                    // Monthly uses the day against the month's length, e.g. day 15 of 30 gives 50
                    // %.
                    currentDateProgressPercentage = ((float) calendar.get(Calendar.DAY_OF_WEEK))/((float) 7)*100;
                } else {
                    currentDateProgressPercentage = ((float) calendar.get(Calendar.DAY_OF_MONTH))/((float) calendar.getActualMaximum(Calendar.DAY_OF_MONTH))*100;
                }
                RelativeLayout.LayoutParams dogWalkingParams = (RelativeLayout.LayoutParams) ivDailyActivityGoalDog.getLayoutParams();
                point = new Point();
                point.x = rlGoalProgressView.getWidth();
                // Same placement and right-edge clamp as the walker, but driven by the
                // elapsed-period percentage.
                step_position = (int) (point.x * currentDateProgressPercentage/100 - currentDateProgressPercentage * 0.5);
                if (point.x - step_position < ivDailyActivityGoalDog.getWidth()) {
                    dogWalkingParams.leftMargin = point.x - ivDailyActivityGoalDog.getWidth();
                } else {
                    dogWalkingParams.leftMargin = step_position;
                }
                ivDailyActivityGoalDog.setLayoutParams(dogWalkingParams);

                // The thumbs-up image appears when step progress is at or ahead of the elapsed
                // share of the period, e.g. 60 % of the goal on a Wednesday (57.1 %).
                if (goalProgressPercentage >= currentDateProgressPercentage) {
                    ivDailyActivityGoalAndyWalking.setImageResource(R.drawable.goal_progress_andy_thumbsup);
                }
            }


            // Completion overrides the thumbs-up: the completed image is shown and the target
            // label is hidden. Each call with 100 % or more starts a new confetti stream.
            if (goalProgressPercentage >= 100) {
                ivDailyActivityGoalAndyWalking.setImageResource(R.drawable.goal_progress_andy_complete);
                tvDailyActivityGoalStepsCount.setVisibility(View.GONE);
                konfettiView.build()
                        .addColors(
                                ContextCompat.getColor(DailyActivityFragment.this.getContext(), R.color.elvalio_blue),
                                ContextCompat.getColor(DailyActivityFragment.this.getContext(), R.color.elvalio_teal),
                                ContextCompat.getColor(DailyActivityFragment.this.getContext(), R.color.elvalio_green),
                                ContextCompat.getColor(DailyActivityFragment.this.getContext(), R.color.elvalio_yellow),
                                ContextCompat.getColor(DailyActivityFragment.this.getContext(), R.color.elvalio_orange),
                                ContextCompat.getColor(DailyActivityFragment.this.getContext(), R.color.elvalio_red))
                        .setDirection(0.0, 359.0)
                        .setSpeed(2f, 5f)
                        .setFadeOutEnabled(true)
                        .setTimeToLive(5000L)
                        .addShapes(Shape.Square.INSTANCE, Shape.Circle.INSTANCE)
                        .addSizes(new Size(12, 5f))
                        .setPosition(-50f, konfettiView.getWidth() + 50f, -50f, -50f)
                        .streamFor(100, 5000L);
            }
        } else {
            // Without a goal, the set-goal prompt replaces the progress bar.
            llSetGoal.setVisibility(View.VISIBLE);
            rlGoalProgressView.setVisibility(View.GONE);
        }
    }

    private void queryDailyCurrentStepsTotal() {

        // Simulation mode shows fixed sample values
        if (DeviceConfig.getInstance(getActivity()).isSimulationMode()) {
            // Fixed daily sample, drawn at once without any query threads.
            stepsTotal = 11342;
            tvDailyActivityCalories.setText(String.format("%.0f", 521F));
            tvDailyActivityTime.setText(getString(R.string.active_time, 3, 26));
            setUpView();
            return;
        }

        // With no linked partner nothing is queried and setUpView is not called, so the views keep
        // their previous state.
        if (!googleFitClient.isGoogleFitPartnerLinked()) {
            return ;
        }

        // Three independent threads fetch steps, calories and active time, and their results can
        // arrive in any order. Only the steps thread triggers setUpView. Each thread posts only
        // while the fragment is attached to an activity.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (DeviceConfig.getInstance(getActivity()).isSimulationMode()) {
                    stepsTotal = 11342;
                } else {
                    stepsTotal = googleFitClient.queryCurrentStepsTotal();
                }
                if (getActivity() != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setUpView();
                        }
                    });
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Calories come from their own query and update only the calories text, not the
                // goal bar.
                final float activeCalories = googleFitClient.queryCurrentCaloriesTotal();
                googleFitClient.queryRestingEnergy(new Date());

                if (getActivity() != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tvDailyActivityCalories.setText(String.format("%.0f", activeCalories));
                        }
                    });
                }
            }
        }).start();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Start of today: hour, minute and second are set to zero, and milliseconds keep
                // their current value.
                Calendar midnightCalendar = Calendar.getInstance();
                midnightCalendar.set(Calendar.HOUR_OF_DAY, 0);
                midnightCalendar.set(Calendar.SECOND, 0);
                midnightCalendar.set(Calendar.MINUTE, 0);

                Date start = midnightCalendar.getTime();
                Date end = new Date();
                List<DailyActivityEntry> dailyEntries = googleFitClient.queryDailyActivityBatch(start, end);

                float activeMinutes = 0;
                // Active minutes of every entry from midnight until now are summed, e.g. entries
                // of 20 and 45 give 65, shown as 1 and 5.
                for (DailyActivityEntry entry: dailyEntries) {
                    activeMinutes = activeMinutes + entry.getActiveMinutes();
                }
                final float finalActiveMinutes = activeMinutes;
                if (getActivity() != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            tvDailyActivityTime.setText(getString(R.string.active_time, (int) (finalActiveMinutes/60), (int) (finalActiveMinutes % 60)));
                        }
                    });
                }
            }
        }).start();
    }

    private void onNewGoal() {
        // Opens the goal creation screen with no extras; the goal list here is refreshed only when
        // the host calls setDailyActivityGoal again.
        Intent intent = new Intent(getActivity(), CreateGoalActivity.class);
        startActivity(intent);
    }

    @Override
    public void setBestActivityRecord(BestActivityRecords records) {

    }
}
