/*
 * Shows a user's record activity totals in three tables: steps, calories and active minutes. Each
 * table has rows for the best year, month, week and day. The view must be created first, which
 * stores the root view; the host then passes a BestActivityRecords to setBestActivityRecord, which
 * fills the tables at once. setUpView picks each category's data and table, and
 * setupCategoryBestTable styles the header by category and fills every period row that has a
 * record, parsing its date string and formatting its value. Tables and rows are only ever made
 * visible, never hidden, so missing data leaves whatever visibility the layout gives them.
 */
package com.elvalio.app.fragment.daily_activities;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;

import com.elvalio.app.R;
import com.elvalio.app.model.best.Best;
import com.elvalio.app.model.best.BestActivity;
import com.elvalio.app.model.best.BestActivityRecords;
import com.elvalio.app.model.goal.ActivityGoal;
import com.elvalio.app.view.DailyActivityViewFragment;
import com.elvalio.kit.util.DateUtil;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BestActivityFragment extends Fragment implements DailyActivityViewFragment {

    /**
     * These keys tell setupCategoryBestTable which header text, tint colour and icon to use; any
     * other string leaves the header text empty.
     */
    private static final String STEPS_CATEGORY = "STEPS_CATEGORY";
    private static final String CALORIES_CATEGORY = "CALORIES_CATEGORY";
    private static final String ACTIVE_MIN_CATEGORY = "ACTIVE_MIN_CATEGORY";
    private static final Integer[] tableIds = {R.id.results_best_steps_table, R.id.results_best_calories_table, R.id.results_best_active_minutes_table};
    private DailyActivityViewFragment.VIEWTYPE viewtypeDailyActivity;
    private BestActivityRecords bestActivityRecords;
    private View rootView;

    public BestActivityFragment() {
        //required
    }

    public static BestActivityFragment newInstance() {
        return new BestActivityFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_best_activity, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Kept so that setUpView can find the tables later, when the records arrive.
        rootView = view;
    }

    @Override
    public void setViewType(VIEWTYPE viewtypeDailyActivity) {
        this.viewtypeDailyActivity = viewtypeDailyActivity;
    }

    /**
     * Drawing starts right away, so this must be called after onViewCreated with non-null records.
     * Before that, rootView is null.
     */
    @Override
    public void setBestActivityRecord(BestActivityRecords best) {
        this.bestActivityRecords = best;
        setUpView();
    }

    @Override
    public void setDailyActivityGoal(List<ActivityGoal> goals) {

    }

    /**
     * Fills the tables in the order active minutes, steps, calories. A category whose getter
     * returns null leaves its table as the layout set it.
     */
    private void setUpView() {
        ConstraintLayout constraintLayoutAM = rootView.findViewById(R.id.results_best_active_minutes_table);

        //active min records
        BestActivity bestActivityAM = bestActivityRecords.getActiveMin();
        if (bestActivityAM != null) {
            setupCategoryBestTable(constraintLayoutAM, bestActivityAM, ACTIVE_MIN_CATEGORY);
        }


        ConstraintLayout constraintLayoutStep = rootView.findViewById(R.id.results_best_steps_table);
        BestActivity bestActivityStep = bestActivityRecords.getSteps();
        if (bestActivityStep != null) {
            setupCategoryBestTable(constraintLayoutStep, bestActivityStep, STEPS_CATEGORY);
        }

        ConstraintLayout constraintLayoutCalorie = rootView.findViewById(R.id.results_best_calories_table);
        BestActivity bestActivityCalorie = bestActivityRecords.getCalories();
        if (bestActivityCalorie != null) {
            setupCategoryBestTable(constraintLayoutCalorie, bestActivityCalorie, CALORIES_CATEGORY);
        }


    }

    /**
     * Styles the table, then fills the year, month, week and day rows from the matching Best
     * values, each row only when its Best is non-null. Every row reuses the child ids
     * tv_duration_label, tv_duration_date and tv_value, so each lookup is scoped to that row's own
     * layout rather than to the whole table.
     */
    private void setupCategoryBestTable(ConstraintLayout constraintLayout, BestActivity bestActivity, String category) {
        // The table becomes visible only once a non-null BestActivity reaches it.
        constraintLayout.setVisibility(View.VISIBLE);
        String headerString = "";
        int color = -1;
        int background = -1;
        // The chosen colour is used twice below, as the icon tint and as the underline background,
        // so the two always match.
        switch (category) {
            case STEPS_CATEGORY:
                headerString = getString(R.string.steps);
                color = ContextCompat.getColor(getActivity(), R.color.elvalio_blue);
                background = R.drawable.white_icons_steps;
                break;
            case CALORIES_CATEGORY:
                headerString = getString(R.string.calories);
                color = ContextCompat.getColor(getActivity(), R.color.elvalio_orange);
                background = R.drawable.achieve_header_calorie;
                break;
            case ACTIVE_MIN_CATEGORY:
                headerString = getString(R.string.active_minutes);
                color = ContextCompat.getColor(getActivity(), R.color.elvalio_green);
                background = R.drawable.white_icons_time;
                break;
            default:
                break;
        }

        TextView headerTextView = constraintLayout.findViewById(R.id.tv_best_daily_header);
        headerTextView.setText(headerString);
        ImageView imageView = constraintLayout.findViewById(R.id.iv_best_daily_header_image);
        imageView.setImageResource(background);
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        // The tint goes through ImageViewCompat so it also applies on older platform versions that
        // lack tint lists on ImageView.
        ImageViewCompat.setImageTintList(imageView, colorStateList);

        View viewBG = constraintLayout.findViewById(R.id.steps_underline);
        viewBG.setBackgroundColor(color);


        //year
        if (bestActivity.getBestYear() != null) {

            Best bestAcYear = bestActivity.getBestYear();

            ConstraintLayout constraintLayoutYear = constraintLayout.findViewById(R.id.best_activity_year);
            constraintLayoutYear.setVisibility(View.VISIBLE);
            TextView labelYear = constraintLayoutYear.findViewById(R.id.tv_duration_label);
            labelYear.setText(getString(R.string.year));

            TextView yearDateTV = constraintLayoutYear.findViewById(R.id.tv_duration_date);
            // The date string is parsed and formatted through the UTC helpers, and only its yyyy
            // part is shown.
            Date yearDate = DateUtil.dateFromUTCString(bestAcYear.getDateOfRecord(), "yyyy-MM-dd'T'HH:mm:ss");
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(yearDate);
            String yearString = DateUtil.formatDateUTC(yearDate, "yyyy");
            yearDateTV.setText(yearString);

            TextView valueTextViewYear = constraintLayoutYear.findViewById(R.id.tv_value);
            NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
            // The value is cast to int, which drops any fraction, then grouped with US separators,
            // so 12345.7 is shown as 12,345.
            String formattedTotal = numberFormat.format((int) bestAcYear.getValue());
            valueTextViewYear.setText(formattedTotal);
        }

        //month
        if (bestActivity.getBestMonth() != null) {

            Best bestAcMonth = bestActivity.getBestMonth();
            ConstraintLayout constraintLayoutMonth = constraintLayout.findViewById(R.id.best_activity_month);
            constraintLayoutMonth.setVisibility(View.VISIBLE);
            TextView labelMonth = constraintLayoutMonth.findViewById(R.id.tv_duration_label);
            labelMonth.setText(getString(R.string.month));

            TextView monthDateTV = constraintLayoutMonth.findViewById(R.id.tv_duration_date);
            Date monthDate = DateUtil.dateFromUTCString(bestAcMonth.getDateOfRecord(), "yyyy-MM-dd'T'HH:mm:ss");
            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(monthDate);
            // The pattern "MMM, yyyy" gives an abbreviated month name, a comma and the four-digit
            // year.
            String monthString = String.valueOf(DateUtil.formatDateUTC(monthDate, "MMM, yyyy"));
            monthDateTV.setText(monthString);

            TextView valueMonthTextView = constraintLayoutMonth.findViewById(R.id.tv_value);
            NumberFormat numberFormat2 = NumberFormat.getNumberInstance(Locale.US);
            String formatted2 = numberFormat2.format((int) bestAcMonth.getValue());
            valueMonthTextView.setText(formatted2);
        }


        //week
        if (bestActivity.getBestWeek() != null) {

            Best bestAcWeek = bestActivity.getBestWeek();
            ConstraintLayout constraintLayoutWeek = constraintLayout.findViewById(R.id.best_activity_week);
            constraintLayoutWeek.setVisibility(View.VISIBLE);
            TextView labelWeek = constraintLayoutWeek.findViewById(R.id.tv_duration_label);
            labelWeek.setText(getString(R.string.week));
            TextView weekDateTextView = constraintLayoutWeek.findViewById(R.id.tv_duration_date);
            // The week record's date is taken as the first day of the week, and the label runs
            // from it to six days later.
            Date weekDate = DateUtil.dateFromUTCString(bestAcWeek.getDateOfRecord(), "yyyy-MM-dd'T'HH:mm:ss");
            Calendar cal3 = Calendar.getInstance();
            cal3.setTime(weekDate);
            String dateString = DateUtil.formatDateUTC(weekDate, "MMM dd");
            // Adding 6 days rather than 7 keeps the range inclusive: a week starting on the 6th
            // reads "MMM 06 - MMM 12, yyyy", with the year shown only on the end date. Calendar
            // moves to the next month or year when the range crosses into it.
            cal3.add(Calendar.DATE, 6);
            dateString = dateString + " - ";
            dateString = dateString + DateUtil.formatDateUTC(cal3.getTime(), "MMM dd, yyyy");
            weekDateTextView.setText(String.valueOf(dateString));

            TextView valueWeekTextView = constraintLayoutWeek.findViewById(R.id.tv_value);
            NumberFormat numberFormat3 = NumberFormat.getNumberInstance(Locale.US);
            String formatted3 = numberFormat3.format((int) bestAcWeek.getValue());
            valueWeekTextView.setText(formatted3);
        }

        //day
        if (bestActivity.getBestDay() != null) {

            Best bestAcDay = bestActivity.getBestDay();
            ConstraintLayout constraintLayoutDay = constraintLayout.findViewById(R.id.best_activity_day);
            constraintLayoutDay.setVisibility(View.VISIBLE);
            TextView labelDay = constraintLayoutDay.findViewById(R.id.tv_duration_label);
            labelDay.setText(getString(R.string.day));
            TextView dayDateTextView = constraintLayoutDay.findViewById(R.id.tv_duration_date);
            // The day row shows the full date in "MMM dd, yyyy" form, the same form as the end of
            // the week label.
            Date dayDate = DateUtil.dateFromUTCString(bestAcDay.getDateOfRecord(), "yyyy-MM-dd'T'HH:mm:ss");
            Calendar cal4 = Calendar.getInstance();
            cal4.setTime(dayDate);
            String dateString4 = DateUtil.formatDateUTC(dayDate, "MMM dd, yyyy");
            dayDateTextView.setText(String.valueOf(dateString4));
            TextView valueDayTextView = constraintLayoutDay.findViewById(R.id.tv_value);
            NumberFormat numberFormat4 = NumberFormat.getNumberInstance(Locale.US);
            String formatted4 = numberFormat4.format((int) bestAcDay.getValue());
            valueDayTextView.setText(formatted4);
        }

    }
}
