/*
 * Lets the user pick a wheel size for one sensor and stores that choice in a preference list
 * shared by all sensors. On creation it reads the sensor id and type from the intent, looks up
 * that sensor's saved tire, falling back to the fourth built-in size, and shows its description
 * and circumference. Tapping the size opens a single-choice dialog. Each pick updates or appends
 * that sensor's entry in the list saved under kSelectedWheelKey and refreshes both labels. Leaving
 * by back or up navigation always reports RESULT_OK.
 */
package com.elvalio.app.activity.sensors

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.TextView
import com.elvalio.app.R
import com.elvalio.app.activity.BaseActivity
import com.elvalio.kit.profile.PrefUtil
import com.elvalio.kit.sensors.CycleTire
import com.elvalio.kit.util.AppConstantUtil

class WheelSizeActivity : BaseActivity() {
    private val TAG = this::class.java.simpleName
    lateinit var wheelSizeText: TextView
    lateinit var wheelCircumferenceText: TextView
    var arrayWheelSize = ArrayList<CycleTire>()
    var selectedCycleTire: CycleTire? = null
    /**
     * Index of the row the dialog shows as checked; 3 is also the fallback when no tire is saved
     * for the sensor.
     */
    var selectedIndex = 3
    /**
     * Together with sensorType this identifies the sensor's entry in the saved list; both keep
     * their defaults, empty and 0, when the intent lacks the extras.
     */
    var sensorId: String = ""
    var sensorType: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wheel_size)
        initViews()
    }

    /**
     * Up navigation returns RESULT_OK and finishes, and returns false instead of passing the item
     * on.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            this.setResult(Activity.RESULT_OK)
            finish()
            false
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Order matters: getIntentValues must fill the sensor keys and findViewById must bind the
     * labels before clickListener and setDefaultData use them.
     */
    private fun initViews() {
        arrayWheelSize = CycleTire.cycleTireSizes()
        setToolbar()
        getIntentValues()
        findViewById()
        clickListener()
        setDefaultData()
    }

    private fun getIntentValues() {
        if (intent.hasExtra("sensor_id_bundle_key")) {
            sensorId = intent.getStringExtra("sensor_id_bundle_key").toString()
            Log.i(TAG, "sensorId: $sensorId")
        }
        if (intent.hasExtra("sensor_name_bundle_key")) {
            sensorType = intent.getIntExtra("sensor_name_bundle_key", 0)
            Log.i(TAG, "sensorType: $sensorType")
        }
    }

    private fun setToolbar() {
        supportActionBar?.setTitle(R.string.wheel_size)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun findViewById() {
        wheelSizeText = findViewById(R.id.wheel_size)
        wheelCircumferenceText = findViewById(R.id.wheel_circumference)
    }

    /**
     * When no saved tire is found, the index from the lookup is discarded and item 3 of a fresh
     * size list is used, so the labels always show a size.
     */
    private fun setDefaultData() {
        selectedCycleTire = CycleTire.getTireDetailForSensor(this, sensorId, sensorType)
        selectedIndex = CycleTire.getTireIndexWithDesc(selectedCycleTire?.cycleTyreWithDesc)
        if(selectedCycleTire == null){
            selectedIndex = 3
            selectedCycleTire = CycleTire.cycleTireSizes()[3]
        }
        wheelSizeText.text = selectedCycleTire?.cycleTyreWithDesc
        wheelCircumferenceText.text = selectedCycleTire?.sizeInMM.toString()
    }

    private fun clickListener(){
        wheelSizeText.setOnClickListener {
            val tireDescArray = CycleTire.getTireDescArray()
            val context = this
            val builder = AlertDialog.Builder(context)
            builder.setSingleChoiceItems(
                ArrayAdapter(context, R.layout.checked_text_view_auto_sync, android.R.id.text1, tireDescArray),
                selectedIndex
            ){di:DialogInterface?, which:Int ->
                selectedIndex = which
                // The picked position indexes arrayWheelSize, which initViews loads once, while
                // the dialog rows come from getTireDescArray.
                selectedCycleTire = arrayWheelSize[which]

                // Read-modify-write of the whole saved list: the loop looks for the entry whose
                // sensorId and sensorType both match this sensor.
                var listCycleTire = PrefUtil.getList(context, kSelectedWheelKey)
                var isSensorFound = false
                var foundedPosition = 0
                listCycleTire?.let { list ->
                    for(i in list.indices){
                        if(list[i].sensorId == sensorId && list[i].sensorType == sensorType){
                            isSensorFound = true
                            foundedPosition = i
                            break
                        }
                    }
                }
                // Example: with saved entries for ("A",1) and ("B",2), a pick for ("B",2)
                // overwrites entry 1 in place, while a pick for ("C",1) is appended as a third
                // entry; a missing list starts as a new one.
                if(isSensorFound){
                    listCycleTire!![foundedPosition].cycleTyreWithDesc = selectedCycleTire?.cycleTyreWithDesc
                    listCycleTire[foundedPosition].sizeInMM = selectedCycleTire?.sizeInMM
                }
                else{
                    val aTire = CycleTire(sensorId, sensorType, selectedCycleTire?.cycleTyreWithDesc, selectedCycleTire?.sizeInMM)
                    if (listCycleTire == null) {
                        listCycleTire = ArrayList()
                    }
                    listCycleTire.add(aTire)
                }
                // Writes back the entire list, so entries for other sensors are kept.
                PrefUtil.setList(context, kSelectedWheelKey, listCycleTire)

                wheelSizeText.text = selectedCycleTire?.cycleTyreWithDesc
                wheelCircumferenceText.text = selectedCycleTire?.sizeInMM.toString()
                di!!.dismiss()
            }

            val dialog = builder.create()
            dialog.show()
            val window = dialog.window
            // Sizes the dialog after show() to the full screen width and half the screen height.
            window?.setLayout(AppConstantUtil.getScreenWidth(this), AppConstantUtil.getScreenHeight(this) / 2)

        }
    }

    /**
     * Sets the same RESULT_OK as up navigation, then runs the default back handling.
     */
    override fun onBackPressed() {
        this.setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    companion object{
        const val kSelectedWheelKey = "sensor_wheel_details"
    }
}
