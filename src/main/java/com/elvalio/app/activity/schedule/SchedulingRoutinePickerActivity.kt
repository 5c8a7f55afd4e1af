/*
 * Lets the user pick one of their favorite workout types and then a routine for it, using two
 * vertical lists that snap to an item, and passes both choices to the scheduling screen. onCreate
 * registers a result launcher, then initViews loads an optional background image from assets,
 * fills the type list sorted by title and fills the routine list for the first type. Each time the
 * type list stops scrolling, the position of its snapped item reloads the routine list. Tapping
 * Next reads the snapped items, converts them to JSON with Gson and opens SchedulingActivity; an
 * OK result from it closes this screen as well.
 */
package com.elvalio.app.activity.schedule

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.elvalio.app.R
import com.elvalio.app.activity.BaseActivity
import com.elvalio.app.adapter.schedule.SchedulingActivityTypeAdapter
import com.elvalio.app.adapter.schedule.SchedulingRoutineAdapter
import com.elvalio.app.app.FDTheme
import com.elvalio.app.model.workout.routine.Routine
import com.elvalio.app.model.workout.routine.WorkoutRoutineList
import com.elvalio.kit.development.DebugLog
import com.elvalio.kit.workout.WorkoutTypeDef
import com.elvalio.kit.workout.WorkoutTypeDefManager
import com.google.gson.Gson

class SchedulingRoutinePickerActivity : BaseActivity() {
    private val TAG = "SchedulingRoutinePickerActivity"
    lateinit var txtActivityType: TextView
    lateinit var txtRoutine: TextView
    lateinit var rvActivityType: RecyclerView
    lateinit var rvRoutine: RecyclerView
    lateinit var btnNext: TextView
    lateinit var activitySelectorViewImage: ImageView

    var schedulingActivityTypeAdapter: SchedulingActivityTypeAdapter? = null
    var schedulingRoutineAdapter: SchedulingRoutineAdapter? = null
    lateinit var resultLauncher: ActivityResultLauncher<Intent>
    var backgroundImagePath: String? = ""
    /**
     * These hold the choices sent on Next: setRoutineList sets the type, and getValues overwrites
     * both from the snapped rows.
     */
    private var selectedWorkTypeDef: WorkoutTypeDef? = null
    private var routine: Routine? = null
    /**
     * Replaced in setupAdapter, and positions in the type list index straight into this list.
     */
    private var arrayScheduleList = ArrayList<WorkoutTypeDef>()
    /**
     * One list instance reused for every reload: it is cleared and refilled, then handed to the
     * routine adapter.
     */
    private val arrayRoutinePhaseList = ArrayList<Routine>()
    /**
     * The view each helper snaps to the middle of its list is what this screen treats as the
     * selected item.
     */
    val snapHelperActivityType = LinearSnapHelper()
    val snapHelperRoutineType = LinearSnapHelper()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scheduling_routine_picker)

        // Registered in onCreate because a launcher has to be registered before the activity
        // reaches the started state.
        resultLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data
                // Closing here means Back from the finished scheduling flow skips this picker.
                finish()
            }
        }

        initViews()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Order matters: views must be bound before the image and lists are used, and setupAdapter
     * must create the routine adapter before setRoutineList(0) gives it items.
     */
    private fun initViews() {
        setToolbar()
        findViewById()
        getIntentValues()
        setupAdapter()
        setRoutineList(0)
        clickListener()
    }

    private fun setToolbar() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.schedule)
    }

    private fun findViewById() {
        txtActivityType = findViewById(R.id.txt_activity_type)
        txtRoutine = findViewById(R.id.txt_routine)
        rvActivityType = findViewById(R.id.rv_activity_type)
        rvRoutine = findViewById(R.id.rv_routine)
        btnNext = findViewById(R.id.btn_next)
        activitySelectorViewImage = findViewById(R.id.activity_selector_view_image)
    }

    private fun getIntentValues() {
        if (intent.hasExtra("background_image_path")) {
            backgroundImagePath = intent.extras?.getString("background_image_path")
            try {
                // The extra is read as an asset path. A missing or unreadable file throws, the
                // error is logged and the layout's own image stays.
                val inputStream = backgroundImagePath?.let { assets.open(it) }
                val bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                activitySelectorViewImage.setImageBitmap(bitmap)
                // In dark theme the background is dimmed to 60% opacity.
                if (FDTheme.isDarkTheme()) {
                    activitySelectorViewImage.alpha = 0.60f
                }
            } catch (e: Exception) {
                DebugLog.e(TAG, "Exception: $e")
            }
        }
    }

    private fun setupAdapter() {
        arrayScheduleList = WorkoutTypeDefManager.queryFavoriteWorkoutTypeDefinition()
        // Sorted by title, so list positions follow title order rather than query order.
        arrayScheduleList.sortWith { o1, o2 ->
            o1.title.compareTo(o2.title)
        }
        schedulingActivityTypeAdapter =
            SchedulingActivityTypeAdapter(
                this,
                arrayScheduleList
            )
        rvActivityType.layoutManager =
            LinearLayoutManager(this)
        snapHelperActivityType.attachToRecyclerView(rvActivityType)
        rvActivityType.adapter = schedulingActivityTypeAdapter
        rvActivityType.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Only reacts once scrolling has settled. For example, if the list settles on its
                // third row, position 2 loads the routines for arrayScheduleList[2].
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val snappedView = snapHelperActivityType.findSnapView(rvActivityType.layoutManager)
                    val position = (rvActivityType.layoutManager as LinearLayoutManager).getPosition(snappedView!!)

                    Log.e("Snapped Item Position:", "" + position)
                    setRoutineList(position)
                }
            }
        })
        schedulingRoutineAdapter = SchedulingRoutineAdapter(this)
        rvRoutine.layoutManager = LinearLayoutManager(this)
        snapHelperRoutineType.attachToRecyclerView(rvRoutine)
        rvRoutine.adapter = schedulingRoutineAdapter
    }

    private fun setRoutineList(pos: Int) {
        arrayRoutinePhaseList.clear()
        // With no favorites, selectedWorkTypeDef keeps its earlier value, null at first, and the
        // query runs with a null workout type.
        if (arrayScheduleList.size > 0) {
            selectedWorkTypeDef = arrayScheduleList[pos]
        }
        val routines = WorkoutRoutineList.getInstance()
            .getRoutinesByWorkoutType(selectedWorkTypeDef?.workoutType)
        val arrayRoutine = ArrayList(routines)
        // "Open" is added before the sorted routines are appended, so it stays at index 0 whatever
        // the routine names are.
        val routine = Routine("Open")
        arrayRoutinePhaseList.add(routine)
        arrayRoutine.sortWith { o1, o2 ->
            o1.name.compareTo(o2.name)
        }
        arrayRoutinePhaseList.addAll(arrayRoutine)
        schedulingRoutineAdapter?.addItems(arrayRoutinePhaseList)
    }

    private fun clickListener() {
        btnNext.setOnClickListener {
            getValues()
            val gson = Gson()
            val i = Intent(this@SchedulingRoutinePickerActivity, SchedulingActivity::class.java)
            i.putExtra("background_image_path", backgroundImagePath)
            // Gson turns a null selection into the JSON text null, so SchedulingActivity always
            // receives both extras.
            i.putExtra("activity_type", gson.toJson(selectedWorkTypeDef))
            i.putExtra("routine", gson.toJson(routine))
            resultLauncher.launch(i)
        }

    }

    /**
     * Each position comes from the view a snap helper reports; when it reports none, the earlier
     * selection is kept unchanged.
     */
    private fun getValues() {
        val centerviewPositionActivityType =
            snapHelperActivityType.findSnapView(rvActivityType.layoutManager)?.let {
                rvActivityType.getChildAdapterPosition(
                    it
                )
            }
        if (centerviewPositionActivityType != null) {
            selectedWorkTypeDef =
                schedulingActivityTypeAdapter?.arrayWorkoutTypeDef?.get(centerviewPositionActivityType)
        }
        val centerviewPositionRoutine =
            snapHelperActivityType.findSnapView(rvRoutine.layoutManager)?.let {
                rvRoutine.getChildAdapterPosition(
                    it
                )
            }
        if (centerviewPositionRoutine != null) {
            routine = schedulingRoutineAdapter?.arrayRoutine?.get(centerviewPositionRoutine)
        }
    }


}
