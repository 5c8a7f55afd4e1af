/*
 * Shows the user's saved schedules as sectioned lists fetched from the server, and lets them open,
 * create or delete one. The list is fetched on every resume. A successful response replaces
 * allScheduledActivities, and reload() then runs queryActivities, sortActivites and reloadData in
 * turn: it splits the list into repeat buckets, sorts each bucket, and hands the non-empty buckets
 * to the adapter as sections. A long press saves the item's WorkoutTypeDef in workTypeDef and asks
 * for confirmation. Deleting then cancels that schedule's local alarm and fetches the list again.
 */
package com.elvalio.app.activity.schedule

import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elvalio.app.R
import com.elvalio.app.activity.BaseActivity
import com.elvalio.app.adapter.schedule.ScheduleHeaderAdapter
import com.elvalio.app.api.Weblocker
import com.elvalio.app.api.WeblockerRequest
import com.elvalio.app.api.WeblockerResponse
import com.elvalio.app.app.FDTheme
import com.elvalio.app.notification.LocalNotificationManager
import com.elvalio.kit.development.DebugLog
import com.elvalio.kit.schedule.Schedule
import com.elvalio.kit.schedule.ScheduleData
import com.elvalio.kit.schedule.ScheduleRequest
import com.elvalio.kit.schedule.ScheduleResponse
import com.elvalio.kit.schedule.ScheduleSection
import com.elvalio.kit.util.AlertUtil
import com.elvalio.kit.workout.WorkoutTypeDef
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as its own click and long-click listener for the header adapter, which is why the adapter
 * is built with this twice.
 */
class ScheduleActivity : BaseActivity(), ScheduleHeaderAdapter.OnItemClickListener, ScheduleHeaderAdapter.OnLongItemClickListener {

    private val TAG = "RoutesAndRoutinesActivity"
    /**
     * Asset path of the header image, taken from the intent and forwarded to the picker and editor
     * screens so they show the same background.
     */
    var backgroundImagePath: String? = ""
    /**
     * Set from the intent extra and cleared in onPause, so the progress dialog appears only on the
     * first fetch after the screen is opened that way, not on later resumes.
     */
    var fromScheduleActivity: Boolean = false

    lateinit var rvSchedule: RecyclerView
    lateinit var clNoSchedule: ConstraintLayout
    lateinit var clSchedule: ConstraintLayout
    lateinit var tvQuote: TextView
    lateinit var tvName: TextView
    lateinit var activitySelectorVewImage: ImageView
    private var adapter: ScheduleHeaderAdapter? = null
    /**
     * Shared with the adapter at construction. Later content arrives through addItems rather than
     * through this list.
     */
    var scheduleList: ArrayList<ScheduleSection> = arrayListOf()
    /**
     * The full server result. The five bucket lists below are rebuilt from it on every reload.
     */
    var allScheduledActivities = arrayListOf<Schedule>()
    var nonRepeatActivities = arrayListOf<Schedule>()
    var dailyActivities = arrayListOf<Schedule>()
    var weeklyActivities = arrayListOf<Schedule>()
    var monthlyActivities = arrayListOf<Schedule>()
    var yearlyActivities = arrayListOf<Schedule>()
    /**
     * Saved by the long-click handler so the delete callback can cancel the right alarm. It is the
     * value from the most recent long press.
     */
    var workTypeDef: WorkoutTypeDef? = null

    enum class Schedulable {
        activity, routine, assesment
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_schedule)
        initViews()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Add the create schedule menu option
        menu?.add(0, 1, 0, getString(R.string.create_schedule))?.setIcon(R.drawable.ic_health_add)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Item id 1 is the "create schedule" entry added in onCreateOptionsMenu, so the two ids must
     * stay in step.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                return false
            }
            1 -> {
                val intent = Intent(this, SchedulingRoutinePickerActivity::class.java)
                intent.putExtra("background_image_path", this.backgroundImagePath)
                startActivity(intent)
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Order matters: views must be bound before getIntentValues sets the header image, and before
     * setupAdapter attaches to the RecyclerView.
     */
    private fun initViews() {
        setToolbar()
        findViewById()
        getIntentValues()
        setupAdapter()
    }

    private fun setToolbar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(getString(R.string.schedule))
    }

    private fun findViewById() {
        activitySelectorVewImage = findViewById(R.id.activity_selector_view_image)
        clSchedule = findViewById(R.id.cl_schedule)
        tvQuote = findViewById(R.id.tv_quote)
        tvName = findViewById(R.id.tv_name)
        clNoSchedule = findViewById(R.id.cl_no_schedule)
        rvSchedule = findViewById(R.id.rv_schedule)
    }

    private fun getIntentValues() {
        if (intent.hasExtra("background_image_path")) {
            backgroundImagePath = intent?.extras?.getString("background_image_path")
            try {
                // The path names a file inside the app's assets. A missing file or a failed decode
                // throws, which is caught below and only logged, leaving the image unset.
                activitySelectorVewImage.setImageBitmap(backgroundImagePath?.let { assets.open(it).use { s -> BitmapFactory.decodeStream(s) } })
                if (FDTheme.isDarkTheme()){
                   activitySelectorVewImage.setAlpha(0.6f)
                }
            } catch (e: Exception) {
                DebugLog.e(TAG, "Exception: $e")
            }
        }
        if (intent.hasExtra("from_schedule_activity")) {
            fromScheduleActivity = intent?.extras?.getBoolean("from_schedule_activity")!!
        }
    }

    private fun setupAdapter() {
        adapter = ScheduleHeaderAdapter(this, scheduleList, this, this)
        rvSchedule.layoutManager = LinearLayoutManager(this)
        rvSchedule.adapter = adapter
    }

    /**
     * Only fills the empty-state quote. When schedules exist, the text views are left as they are.
     */
    private fun setupQuote() {
        if (allScheduledActivities.size == 0) {
            tvQuote.text = getString(R.string.a_plan_is_what)
            tvName.text = getString(R.string.peter_turla)
        }
    }

    /**
     * Toggles between the empty-state layout and the list, then rebuilds the sections even when
     * the list is empty.
     */
    private fun reload() {
        if (allScheduledActivities.size > 0) {
            clNoSchedule.visibility = View.GONE
            clSchedule.visibility = View.VISIBLE
        } else {
            clSchedule.visibility = View.GONE
            clNoSchedule.visibility = View.VISIBLE
        }
        setupQuote()
        queryActivities()
    }

    /**
     * Section order is fixed: daily, weekly, monthly, yearly, then one-time. Empty buckets are
     * skipped, so two daily items and one one-time item give exactly two sections.
     */
    private fun reloadData() {
        var mlist = arrayListOf<ScheduleSection>()
        if (this.dailyActivities.size > 0) {
            mlist.add(ScheduleSection(getString(R.string.daily), this.dailyActivities))
        }
        if (this.weeklyActivities.size > 0) {
            mlist.add(ScheduleSection(getString(R.string.weekly), this.weeklyActivities))
        }
        if (this.monthlyActivities.size > 0) {
            mlist.add(ScheduleSection(getString(R.string.monthly), this.monthlyActivities))
        }
        if (this.yearlyActivities.size > 0) {
            mlist.add(ScheduleSection(getString(R.string.yearly), this.yearlyActivities))
        }
        if (this.nonRepeatActivities.size > 0) {
            mlist.add(ScheduleSection(getString(R.string.one_time_tag), this.nonRepeatActivities))
        }
        adapter?.addItems(mlist)
    }

    private fun queryActivities() {
        nonRepeatActivities.clear()
        dailyActivities.clear()
        weeklyActivities.clear()
        monthlyActivities.clear()
        yearlyActivities.clear()
        for (s in allScheduledActivities) {
            // The first true flag wins. A schedule with both daily and weekly set to true lands
            // only in daily. Flags that are null or false all fall through to the one-time bucket.
            when {
                s.daily == true -> dailyActivities.add(s)
                s.weekly == true -> weeklyActivities.add(s)
                s.monthly == true -> monthlyActivities.add(s)
                s.yearly == true -> yearlyActivities.add(s)
                else -> nonRepeatActivities.add(s)
            }
        }
        sortActivites()
    }

    /**
     * Each bucket is sorted ascending by scheduleDate, and a bucket with one item or none is left
     * as is.
     */
    private fun sortActivites() {
        if (this.nonRepeatActivities.size > 1 && this.nonRepeatActivities.size > 1) {
            this.nonRepeatActivities.sortBy { it.scheduleDate }
        }
        if (this.dailyActivities.size > 1 && this.dailyActivities.size > 1) {
            this.dailyActivities.sortBy { it.scheduleDate }
        }
        if (this.weeklyActivities.size > 1 && this.weeklyActivities.size > 1) {
            this.weeklyActivities.sortBy { it.scheduleDate }
        }
        if (this.monthlyActivities.size > 1 && this.monthlyActivities.size > 1) {
            this.monthlyActivities.sortBy { it.scheduleDate }
        }
        if (this.yearlyActivities.size > 1 && this.yearlyActivities.size > 1) {
            this.yearlyActivities.sortBy { it.scheduleDate }
        }
        reloadData()
    }

    /**
     * Captured before the call so the callback dismisses only a dialog this call showed, even if
     * onPause has cleared the field meanwhile.
     */
    private fun getScheduleApiCall() {
        val showedProgress = fromScheduleActivity
        if (fromScheduleActivity == true) {
            AlertUtil.showProgress(this, "", getString(R.string.please_wait_))
        }
        val request: WeblockerRequest = ScheduleRequest.GetSchedule()
        Weblocker.api().getSchedule(request)!!.enqueue(object : Callback<WeblockerResponse<ScheduleData>> {
            override fun onResponse(call: Call<WeblockerResponse<ScheduleData>>, response: Response<WeblockerResponse<ScheduleData>>) {
                if (response.isSuccessful) {
                    DebugLog.d(TAG, "createSchedule: Successed: " + response.body().toString())
                    // A null body leaves both the adapter and the layout untouched.
                    if (response.body() != null) {
                        adapter?.clearItems()
                        // When scheduleData is null, the previous list is kept and re-added after
                        // the adapter is cleared, so the screen shows the old data rather than
                        // going empty.
                        if (response.body()?.extract()?.scheduleData != null) {
                            allScheduledActivities = response.body()?.extract()?.scheduleData!!
                        }
                        reload()
                    }
                } else {
                    DebugLog.e(TAG, "createSchedule: failed: " + response.errorBody())
                }
                if (showedProgress && AlertUtil.isShowing()) {
                    AlertUtil.dismissProgress()
                }
            }

            override fun onFailure(call: Call<WeblockerResponse<ScheduleData>>, t: Throwable) {
                DebugLog.e(TAG, "createSchedule: onFailure: " + call)
                if (showedProgress && AlertUtil.isShowing()) {
                    AlertUtil.dismissProgress()
                }
            }
        })
    }

    /**
     * Always shows a progress dialog. A successful delete cancels the local alarm first, then
     * refetches, which redraws the sections.
     */
    private fun deleteScheduleApiCall(activity: Schedule) {
        AlertUtil.showProgress(this, getString(R.string.deleting_schedule), getString(R.string.please_wait_))
        val request: WeblockerRequest = ScheduleRequest.DeleteSchedule(activity.scheduleId)
        Weblocker.api().deleteSchedule(request)!!.enqueue(object : Callback<WeblockerResponse<ScheduleResponse>> {
            override fun onResponse(call: Call<WeblockerResponse<ScheduleResponse>>, response: Response<WeblockerResponse<ScheduleResponse>>) {
                if (response.isSuccessful) {
                    DebugLog.d(TAG, "deleteScheduleApiCall: Successed: " + response.body().toString())
                    // Uses workTypeDef as set by the long press that opened the confirmation
                    // dialog.
                    LocalNotificationManager.getInstance()
                            .cancelExistingScheduleLocalNotificationAlarm(workTypeDef, activity)
                    // This refetch shows its own dialog only if fromScheduleActivity is still
                    // true. Either way, the delete dialog is dismissed right after it is queued.
                    getScheduleApiCall()
                } else {
                    DebugLog.e(TAG, "deleteScheduleApiCall: failed: ${response.errorBody()}")
                }
                if (AlertUtil.isShowing()) {
                    AlertUtil.dismissProgress()
                }
            }

            override fun onFailure(call: Call<WeblockerResponse<ScheduleResponse>>, t: Throwable) {
                DebugLog.e(TAG, "deleteScheduleApiCall: onFailure: " + call)
                if (AlertUtil.isShowing()) {
                    AlertUtil.dismissProgress()
                }
            }
        })
    }

    /**
     * The schedule and its type are passed as Gson JSON strings, so SchedulingActivity must parse
     * them back with matching classes. A null schedule is passed through as whatever Gson writes
     * for null.
     */
    override fun OnItemClickListener(schedule: Schedule?, workoutTypeDef: WorkoutTypeDef) {
        val gson = Gson()
        val intent = Intent(this, SchedulingActivity::class.java)
        intent.putExtra(SchedulingActivity.SCHEDULING_BACK_IMG, backgroundImagePath)
        intent.putExtra(SchedulingActivity.SCHEDULING_SCHEDULE, gson.toJson(schedule))
        intent.putExtra(SchedulingActivity.SCHEDULING_ACTIVITY_TYPE, gson.toJson(workoutTypeDef))
        startActivity(intent)
    }

    override fun OnLongItemClickListener(schedule: Schedule?, workoutTypeDef: WorkoutTypeDef?) {
        // Stored before the dialog opens because the delete callback reads this field rather than
        // a parameter.
        this.workTypeDef = workoutTypeDef
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.delete_schedule_activity)
        builder.setMessage(getString(R.string.are_you_sure_you_want_to_delete))
        builder.setPositiveButton(R.string.ok) { dialog, _ ->
            dialog.cancel()
            // A null schedule closes the dialog without deleting anything.
            schedule?.let {
                deleteScheduleApiCall(it)
            }
        }
        builder.setNegativeButton(R.string.cancel_negative_button) { dialog, _ -> dialog.cancel() }
        builder.show()
    }

    /**
     * Refetching here means that returning from the create or edit screens picks up their changes.
     */
    override fun onResume() {
        super.onResume()
        getScheduleApiCall()
    }

    /**
     * Resetting here limits the progress dialog to the first fetch after launch.
     */
    override fun onPause() {
        super.onPause()
        fromScheduleActivity = false
    }
}
