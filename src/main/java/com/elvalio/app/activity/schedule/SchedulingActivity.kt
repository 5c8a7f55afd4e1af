/*
 * The activity builds a schedule from Gson-encoded intent extras: a required workout type, plus an
 * optional routine and an optional existing schedule. One Calendar holds the chosen moment. The
 * date picker, the time picker and the repeat spinner each change it or its repeat, then call
 * updateDateViews to redraw the labels and the list of upcoming dates. Saving reads the same
 * Calendar and spinner position into a Schedule and a create request. On a successful reply it
 * stores the server's id, arms a reminder through LocalNotificationManager and finishes with
 * RESULT_OK.
 */
package com.elvalio.app.activity.schedule

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvalio.app.R
import com.elvalio.app.activity.BaseActivity
import com.elvalio.app.adapter.schedule.ScheduleUpcomingEventsAdapter
import com.elvalio.app.api.Weblocker
import com.elvalio.app.api.WeblockerResponse
import com.elvalio.app.model.workout.routine.Routine
import com.elvalio.app.notification.LocalNotificationManager
import com.elvalio.kit.development.DebugLog
import com.elvalio.kit.schedule.Schedule
import com.elvalio.kit.schedule.ScheduleRequest
import com.elvalio.kit.schedule.ScheduleResponse
import com.elvalio.kit.util.AlertUtil
import com.elvalio.kit.util.DateUtil
import com.elvalio.kit.workout.WorkoutTypeDef
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar
import java.util.Date

/**
 * Creates a schedule for a workout type and routine, or edits one: its date, time, repeat and
 * note, with the next dates it gives. Saving sends it to the cloud and arms its first reminder.
 */
class SchedulingActivity : BaseActivity() {

    companion object {
        // The routine picker puts the same keys as literals.
        const val SCHEDULING_BACK_IMG = "background_image_path"
        const val SCHEDULING_ACTIVITY_TYPE = "activity_type"
        const val SCHEDULING_ROUTINE = "routine"
        const val SCHEDULING_SCHEDULE = "schedule"
        private const val TAG = "SchedulingActivity"
        private const val MENU_SAVE = 1
        /**
         * This is how many dates are listed for a repeating schedule, counting the chosen one. A
         * one-time schedule lists only one.
         */
        private const val UPCOMING_EVENTS = 5

        /**
         * Opens an existing schedule, as its reminder notification does.
         */
        @JvmStatic
        fun getLaunchIntent(context: Context, workoutTypeDef: WorkoutTypeDef?, schedule: Schedule?): Intent {
            // Gson writes a null argument as the JSON text null, which onCreate reads back as
            // null. A null workout type therefore makes the screen close at once.
            val gson = Gson()
            return Intent(context, SchedulingActivity::class.java)
                .putExtra(SCHEDULING_ACTIVITY_TYPE, gson.toJson(workoutTypeDef))
                .putExtra(SCHEDULING_SCHEDULE, gson.toJson(schedule))
        }
    }

    private var workoutTypeDef: WorkoutTypeDef? = null
    private var routine: Routine? = null
    private var schedule: Schedule? = null
    /**
     * This is the single chosen moment. Every picker writes into it, and both updateDateViews and
     * saveScheduleApiCall read it.
     */
    private val calendar: Calendar = Calendar.getInstance()

    lateinit var tvDate: TextView
    lateinit var tvTime: TextView
    lateinit var spRepeat: Spinner
    lateinit var etDescription: EditText
    /**
     * The adapter is created lazily with an empty list and filled by each updateDateViews call.
     */
    private val upcomingEventsAdapter by lazy { ScheduleUpcomingEventsAdapter(this, ArrayList()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scheduling)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.schedule))

        val gson = Gson()
        // Gson returns null for a missing extra, so a new schedule arrives with schedule null, and
        // routine may be null too.
        workoutTypeDef = gson.fromJson(intent.getStringExtra(SCHEDULING_ACTIVITY_TYPE), WorkoutTypeDef::class.java)
        routine = gson.fromJson(intent.getStringExtra(SCHEDULING_ROUTINE), Routine::class.java)
        schedule = gson.fromJson(intent.getStringExtra(SCHEDULING_SCHEDULE), Schedule::class.java)
        // Everything below relies on a non-null type, including the unwrapping of workoutTypeDef
        // when saving.
        if (workoutTypeDef == null) {
            DebugLog.e(TAG, "SchedulingActivity requires a workout type")
            finish()
            return
        }
        // The path is looked up in the app's assets. A missing or unreadable file is only logged,
        // and the layout's own image stays.
        intent.getStringExtra(SCHEDULING_BACK_IMG)?.let {
            try {
                findViewById<ImageView>(R.id.activity_selector_view_image).setImageBitmap(assets.open(it).use { stream -> BitmapFactory.decodeStream(stream) })
            } catch (e: Exception) {
                DebugLog.e(TAG, "Exception: $e")
            }
        }

        tvDate = findViewById(R.id.scheduling_date)
        tvTime = findViewById(R.id.scheduling_time)
        spRepeat = findViewById(R.id.scheduling_repeat)
        etDescription = findViewById(R.id.scheduling_description)
        val rvUpcoming = findViewById<RecyclerView>(R.id.scheduling_upcoming)
        rvUpcoming.layoutManager = LinearLayoutManager(this)
        rvUpcoming.adapter = upcomingEventsAdapter

        spRepeat.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf(
            getString(R.string.one_time_tag), getString(R.string.daily), getString(R.string.weekly),
            getString(R.string.monthly), getString(R.string.yearly)))

        // An edited schedule starts from its own values, a new one from the next full hour.
        val editedSchedule = schedule
        if (editedSchedule != null) {
            // The edited schedule's own routine wins, and the routine extra is used only when the
            // schedule has none.
            routine = editedSchedule.routine ?: routine
            calendar.time = DateUtil.dateFromUTCString(editedSchedule.scheduleDate, "yyyy-MM-dd HH:mm:ss")
            etDescription.setText(editedSchedule.description)
            // The first true flag decides the spinner position, in the same order
            // saveScheduleApiCall maps positions back to flags.
            spRepeat.setSelection(when {
                editedSchedule.daily == true -> 1
                editedSchedule.weekly == true -> 2
                editedSchedule.monthly == true -> 3
                editedSchedule.yearly == true -> 4
                else -> 0
            })
        } else {
            // This rounds up to the next full hour. For example, 14:37 becomes 15:37, and clearing
            // the minutes and seconds gives 15:00.
            calendar.add(Calendar.HOUR_OF_DAY, 1)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
        }
        val routineName = routine?.name
        // The routine's name is added only when both its name and key are non-empty, giving "type
        // title: routine name"; otherwise only the type title is shown.
        findViewById<TextView>(R.id.scheduling_activity_type).text =
            if (routineName.isNullOrEmpty() || routine?.key.isNullOrEmpty()) workoutTypeDef?.title
            else "${workoutTypeDef?.title}: $routineName"

        tvDate.setOnClickListener {
            // Setting year, month and day keeps the time of day already chosen. The month is
            // zero-based in both the picker and Calendar, so it passes straight through.
            DatePickerDialog(this, { _, year, month, day ->
                calendar.set(year, month, day)
                updateDateViews()
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
        }
        tvTime.setOnClickListener {
            TimePickerDialog(this, { _, hour, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                // Seconds are cleared so the saved time is on the exact minute picked.
                calendar.set(Calendar.SECOND, 0)
                updateDateViews()
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(this)).show()
        }
        // A change of repeat only changes the listed dates; the chosen moment itself stays the
        // same.
        spRepeat.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateDateViews()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // This fills the labels and list once at start, including for an edited schedule whose
        // values were set above.
        updateDateViews()
    }

    /**
     * Shows the chosen date and time, and the next dates the repeat gives.
     */
    private fun updateDateViews() {
        tvDate.text = java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL).format(calendar.time)
        tvTime.text = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(calendar.time)
        // Spinner positions map to the Calendar field that one repeat step advances. Position 0,
        // one time, maps to no field.
        val field = when (spRepeat.selectedItemPosition) {
            1 -> Calendar.DAY_OF_MONTH
            2 -> Calendar.WEEK_OF_YEAR
            3 -> Calendar.MONTH
            4 -> Calendar.YEAR
            else -> null
        }
        // A clone is stepped so the chosen moment itself is not moved. For example, weekly from a
        // Monday at 15:00 lists that Monday and the next four Mondays at 15:00.
        val next = calendar.clone() as Calendar
        val dates = ArrayList<Date>()
        dates.add(next.time)
        // With no field, only the chosen date is listed, and the loop never runs.
        while (field != null && dates.size < UPCOMING_EVENTS) {
            next.add(field, 1)
            dates.add(next.time)
        }
        upcomingEventsAdapter.addItems(dates)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.add(0, MENU_SAVE, 0, getString(R.string.save))?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            MENU_SAVE -> {
                saveScheduleApiCall()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Creates the schedule, or updates it when it already has an id. The date and time are sent
     * in UTC, as schedules come back.
     */
    private fun saveScheduleApiCall() {
        val repeat = spRepeat.selectedItemPosition
        // A routine without a key, or no routine at all, makes this an activity schedule and sends
        // an empty routine id.
        val routineKey = routine?.key ?: ""
        val saved = Schedule().apply {
            // An id of 0 marks a new schedule; an edited one keeps its own id.
            scheduleId = schedule?.scheduleId ?: 0L
            schedulableType = if (routineKey.isEmpty()) ScheduleActivity.Schedulable.activity.ordinal
                              else ScheduleActivity.Schedulable.routine.ordinal
            scheduleDate = DateUtil.formatDateUTC(calendar.time, "yyyy-MM-dd HH:mm:ss")
            description = etDescription.text.toString()
            ecomodule = workoutTypeDef!!.workoutType
            daily = repeat == 1
            weekly = repeat == 2
            monthly = repeat == 3
            yearly = repeat == 4
            routine = this@SchedulingActivity.routine
            routine_id = routineKey
        }
        // Every value unwrapped here was set in the apply block just above. The time and date are
        // sent as separate parts formatted from the same moment, alongside the full date in the
        // Schedule.
        val request = ScheduleRequest.CreateScheduleRequest(
            saved.schedulableType!!, saved.scheduleId!!, saved.ecomodule.toString(),
            saved.daily!!, saved.weekly!!, saved.monthly!!, saved.yearly!!, saved.description!!,
            DateUtil.formatDateUTC(calendar.time, "HH:mm:ss"), routineKey,
            DateUtil.formatDateUTC(calendar.time, "yyyy-MM-dd"))
        AlertUtil.showProgress(this, "", getString(R.string.please_wait_))
        Weblocker.api().createSchedule(request).enqueue(object : Callback<WeblockerResponse<ScheduleResponse>> {
            override fun onResponse(call: Call<WeblockerResponse<ScheduleResponse>>, response: Response<WeblockerResponse<ScheduleResponse>>) {
                // The progress dialog is dismissed first in both the response and failure paths,
                // so it never outlives the request.
                AlertUtil.dismissProgress()
                val scheduleResponse = response.body()?.extract()
                if (response.isSuccessful && scheduleResponse != null) {
                    // The id from the server replaces the one sent, so a new schedule's reminder
                    // refers to the id it was saved under.
                    saved.scheduleId = scheduleResponse.scheduleId
                    // Later reminders are armed by the receiver each time one fires.
                    LocalNotificationManager.getInstance().setScheduleNotification(workoutTypeDef, saved, false)
                    // RESULT_OK tells the caller the schedule was saved. A failed save keeps the
                    // screen open so the user can retry.
                    setResult(RESULT_OK)
                    finish()
                } else {
                    DebugLog.e(TAG, "createSchedule: failed: " + response.errorBody())
                    Toast.makeText(this@SchedulingActivity, R.string.connection_error_please_try_again_later, Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<WeblockerResponse<ScheduleResponse>>, t: Throwable) {
                AlertUtil.dismissProgress()
                DebugLog.e(TAG, "createSchedule: onFailure: $t")
                Toast.makeText(this@SchedulingActivity, R.string.connection_error_please_try_again_later, Toast.LENGTH_LONG).show()
            }
        })
    }
}
