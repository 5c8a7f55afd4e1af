/*
 * Dialog that shows the result of an assessment workout. The constructor picks a light or dark
 * style and keeps the workout. onCreate sets the layout and sizes the window to a share of the
 * display, records a page view and makes the done button cancel the dialog. It then chooses the
 * animation type, with confetti only when the assessment was completed, and calls setUpDetails to
 * fill the text rows. The animation's start is called again on each window focus change.
 */
package com.elvalio.app.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.konfetti.KonfettiView;
import com.elvalio.app.konfetti.models.Shape;
import com.elvalio.app.konfetti.models.Size;
import com.elvalio.app.widgets.AndyAnimation;
import com.elvalio.kit.app.AppAnalyticsManager;
import com.elvalio.kit.workout.AssessmentResults;
import com.elvalio.kit.workout.Workout;

public class AssessmentResultsView extends Dialog {
        private AssessmentResults results;
        private Workout workout;

        private Button doneButton;
        private KonfettiView konfettiView;

        private AndyAnimation andy;


        public AssessmentResultsView(Context context, Workout workout) {
            // The style is chosen once here, so a theme change after construction does not restyle
            // this dialog.
            super(context,  FDTheme.isDarkTheme() ? R.style.Assessment_Result_Dialog_Dark : R.style.Assessment_Result_Dialog);

            this.workout = workout;

        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.setContentView(R.layout.assessment_results_view);

            // The casts drop any fraction: a 1080 x 2340 px display gives a dialog of 972 x 1872
            // px.
            int dialogWidth = (int)(getContext().getResources().getDisplayMetrics().widthPixels * 0.90);
            int dialogHeight = (int)(getContext().getResources().getDisplayMetrics().heightPixels * 0.80);

            this.getWindow().setLayout(dialogWidth, dialogHeight);


            AppAnalyticsManager.getInstance().trackPageView("/assessmentResultsView");


            andy = (AndyAnimation) findViewById(R.id.assessment_results_andy);
            doneButton = (Button) findViewById(R.id.assessment_results_done_button);
            konfettiView = (KonfettiView) findViewById(R.id.assessment_view_konfetti);


            doneButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View view) {
                    // cancel rather than dismiss, so a cancel listener runs as well as any dismiss
                    // listener.
                    AssessmentResultsView.this.cancel();
                }

            });

            // A completed assessment gets an animation type matched to the background, plus
            // confetti. An incomplete one gets the "hands_at_side" type and no confetti.
            if(workout.isAssessmentCompleted()) {
                andy.setType(FDTheme.isDarkTheme() ? "black_bg" : "white_bg");

                // Particles start at y = -50, just above the top edge, across an x range from 50
                // px left of the dialog to 50 px past its width. They fly in any direction from 0
                // to 359 degrees and fade out within their 5000 ms lifetime.
                konfettiView.build()
                        .addColors(ContextCompat.getColor(getContext(), R.color.elvalio_blue),
                                ContextCompat.getColor(getContext(), R.color.elvalio_teal),
                                ContextCompat.getColor(getContext(), R.color.elvalio_green),
                                ContextCompat.getColor(getContext(), R.color.elvalio_yellow),
                                ContextCompat.getColor(getContext(), R.color.elvalio_orange),
                                ContextCompat.getColor(getContext(), R.color.elvalio_red))
                        .setDirection(0.0, 359.0)
                        .setSpeed(2f, 5f)
                        .setFadeOutEnabled(true)
                        .setTimeToLive(5000L)
                        .addShapes(Shape.Square.INSTANCE, Shape.Circle.INSTANCE)
                        .addSizes(new Size(12, 5f))
                        .setPosition(-50f, dialogWidth + 50f, -50f, -50f)
                        .streamFor(100, 5000L);
            } else {
                andy.setType("hands_at_side");
            }

            // Called after setType so that the chosen type is in place when the animation is
            // built.
            andy.instantiate();

            setUpDetails();

        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            // Runs whether focus is gained or lost.
            andy.start();
        }

        @Override
        protected void onStop() {
            super.onStop();
        }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
        }

        /**
         * Fills either the failure notice or the result rows. It reads the results from the
         * workout each time it is called.
         */
        void setUpDetails() {
            results = workout.getAssessmentResults();

            ((TextView) findViewById(R.id.title_text)).setText(workout.getRoutineDef().getName());

            if (!workout.isAssessmentCompleted()) {
                String reason = results.getStrFailureReason();
                // With a reason of "Heart rate lost" the text reads "...not completed. Heart rate
                // lost. It is still logged as a workout."; a null reason leaves only "." in that
                // spot.
                String failureMessage = String.format("Sorry, the assessment was not completed. %s It is still logged as a workout.", reason != null ? reason + "." : ".");

                ((TableRow) findViewById(R.id.assessment_incomplete)).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.text_assessment_incomplete)).setText(String.format("%s\n%s", failureMessage, ""));

                ((TableRow) findViewById(R.id.row1_title)).setVisibility(View.GONE);
                ((TableRow) findViewById(R.id.row1_data)).setVisibility(View.GONE);
                ((TableRow) findViewById(R.id.row2_title)).setVisibility(View.GONE);
                ((TableRow) findViewById(R.id.row2_data)).setVisibility(View.GONE);


            } else {
                // Two title/data pairs in layout order. Each result shown uses two slots, so i
                // moves forward by two.
                TextView textViews[] = {
                        (TextView) findViewById(R.id.row1_title_text),
                        (TextView) findViewById(R.id.row1_data_text),
                        (TextView) findViewById(R.id.row2_title_text),
                        (TextView) findViewById(R.id.row2_data_text)
                };

                int fitnessLevel = results.getFitnessLevel();
                float lthr = results.getLthr();
                float vo2Max = results.getVO2Max();
                float maxHeartRate = results.getMaxHR();

                int i = 0;

                // Fill the title/data rows in order with the available results
                if (fitnessLevel > 0) {
                    textViews[i++].setText(R.string.fitness_level);
                    textViews[i++].setText(getContext().getResources().getStringArray(R.array.pref_fitness_level_entries)[fitnessLevel - 1]);
                }

                // The i < 4 checks mean only the first two positive results are shown, in the
                // order fitness level, VO2 max, lactate threshold, max heart rate. For example,
                // fitness 0 with all three others positive shows VO2 max and lactate threshold,
                // and leaves out max heart rate; empty slots keep their layout text.
                if (vo2Max > 0 && i < 4) {
                    textViews[i++].setText(R.string.vo2_max);
                    // Format without an explicit locale, so 45.5 becomes "45.50" with the device's
                    // decimal separator.
                    textViews[i++].setText(String.format("%.2f", vo2Max));
                }

                if (lthr > 0 && i < 4) {
                    textViews[i++].setText(R.string.lactate_threshold);
                    textViews[i++].setText(String.format("%.2f", lthr));
                }
                if (maxHeartRate > 0 && i < 4) {
                    textViews[i++].setText(R.string.max_heart_rate);
                    textViews[i++].setText(String.format("%.2f", maxHeartRate));
                }
            }
        }
}
