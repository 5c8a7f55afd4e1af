/*
 * Collects a birth date from a month chooser and from day and year text fields, checks it, and
 * returns it to the caller. Initial values arrive as the int extras "month" (a zero-based index
 * into the month string array), "day" and "year". The confirm button runs validateDate, which on
 * success finishes with RESULT_OK and a Calendar under "selected_date"; the close icon and the
 * negative button finish with RESULT_CANCELED. mSelectedMonth holds the month and is written only
 * by onCreate and by the month dialog.
 */
package com.elvalio.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.app.util.DateValidator;
import com.elvalio.kit.util.DateUtil;

import java.util.Calendar;
import java.util.Date;

public class BirthDayPickerActivity extends BaseActivity {

    private EditText etBirthdayPickerMonth;
    private EditText etBirthdayPickerDay;
    private EditText etBirthdayPickerYear;
    private TextView tvErrorString;
    private TextView tvBirthdayPickerPositive;
    private String[] monthArray;
    /**
     * Zero-based month, numbered the same way as Calendar.MONTH, and also used to index
     * monthArray.
     */
    private int mSelectedMonth = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set theme before calling custom child methods
        setTheme(FDTheme.getCurrentNoActionbarTheme());

        setContentView(R.layout.activity_birth_day_picker);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        monthArray = this.getResources().getStringArray(R.array.month_values);
        // With no extras the form starts at month index 0, day 5 and year 1958.
        int selectedMonth = getIntent().getIntExtra("month", 0);
        int selectedDay = getIntent().getIntExtra("day", 5);
        int selectedYear = getIntent().getIntExtra("year", 1958);

        etBirthdayPickerMonth = (EditText) findViewById(R.id.et_birthday_picker_month);
        mSelectedMonth = selectedMonth;

        etBirthdayPickerDay = (EditText) findViewById(R.id.et_birthday_picker_day);
        etBirthdayPickerDay.setText("" + selectedDay);

        etBirthdayPickerYear = (EditText) findViewById(R.id.et_birthday_picker_year);
        etBirthdayPickerYear.setText("" + selectedYear);

        tvBirthdayPickerPositive = (TextView) findViewById(R.id.birth_day_picker_positive);
        tvErrorString = (TextView) findViewById(R.id.tv_error_string);

        // The month field shows the month's name. Its text is never read back; mSelectedMonth is
        // what validation uses.
        etBirthdayPickerMonth.setText(monthArray[mSelectedMonth]);
        etBirthdayPickerMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthPicker();
            }
        });

        tvBirthdayPickerPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateDate();
            }
        });

        ImageView ivClose = findViewById(R.id.iv_close_birth_picker);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        TextView tvBirthdaypickerNegative = findViewById(R.id.birth_day_picker_negative);
        tvBirthdaypickerNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

    }

    private void validateDate() {

        String daySelected, yearSelected;

        daySelected = etBirthdayPickerDay.getText().toString().trim();
        yearSelected = etBirthdayPickerYear.getText().toString().trim();

        // An empty day and year gets one message and a single empty field gets another, so past
        // these two checks both fields hold text.
        if (yearSelected.isEmpty() && daySelected.isEmpty()) {
            tvErrorString.setVisibility(View.VISIBLE);
            tvErrorString.setText(getString(R.string.error_valid_date));
        } else if (yearSelected.isEmpty() || daySelected.isEmpty()) {
            tvErrorString.setVisibility(View.VISIBLE);
            tvErrorString.setText(getString(R.string.error_date_selected));
        } else {


            Calendar calendar = Calendar.getInstance();
            DateValidator dateValidator = new DateValidator();
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(daySelected));
            cal.set(Calendar.YEAR, Integer.parseInt(yearSelected));
            // The month comes from the dialog index, not from the field's text.
            cal.set(Calendar.MONTH, mSelectedMonth);
            Date currentDate = cal.getTime();

            // minimum date
            Calendar minCal = Calendar.getInstance();
            int dd, mm, yy;
            dd = calendar.get(Calendar.DAY_OF_MONTH);
            mm = calendar.get(Calendar.MONTH);
            yy = calendar.get(Calendar.YEAR);
            // The bounds keep today's day and month and shift back by whole years. If today is
            // March 10 of year Y, the earliest accepted date is March 10 of Y-105 and the latest
            // is March 10 of Y-13.
            minCal.set(yy - 105, mm, dd);
            Date minimalDate = minCal.getTime();

            // maximum date
            Calendar maxCal = Calendar.getInstance();
            maxCal.set(yy - 13, mm, dd);
            Date maximalDate = maxCal.getTime();

            // The validator receives day/month/year with the month made one-based, so index 0 with
            // day 5 and year 1958 becomes "5/1/1958". Text the validator rejects gets the plain
            // invalid-date message and never reaches the range check.
            if (!dateValidator.validate(daySelected + "/" + (mSelectedMonth+1) + "/" + yearSelected)) {
                tvErrorString.setVisibility(View.VISIBLE);
                tvErrorString.setText(getString(R.string.error_valid_date));
            } else if (currentDate.after(maximalDate) || currentDate.before(minimalDate)) {
                tvErrorString.setVisibility(View.VISIBLE);
                tvErrorString.setText(getString(R.string.min_max_date_error, DateUtil.formatDate(minimalDate, "MMMM dd, yyyy"), DateUtil.formatDate(maximalDate, "MMMM dd, yyyy")));
            } else {
                tvErrorString.setVisibility(View.GONE);

                Intent intent = new Intent();
                // The Calendar itself goes into the result, so the caller gets day, month and year
                // along with the time of day taken when it was created.
                intent.putExtra("selected_date", cal);
                setResult(RESULT_OK, intent);
                finish();
            }


        }


    }

    private void monthPicker() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.checked_text_view, android.R.id.text1, monthArray);

        // Opens with the current month checked. Picking a month updates mSelectedMonth and the
        // field text together and closes the dialog, so no separate confirm step is needed.
        builder.setSingleChoiceItems(arrayAdapter, mSelectedMonth, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSelectedMonth = which;
                etBirthdayPickerMonth.setText(monthArray[which]);
                dialog.dismiss();
            }
        });

        builder.create().show();
    }


}
