/*
 * Edits the custom audio settings of one workout profile: the text, how often it triggers and
 * whether it repeats. The profile is chosen by the workoutType intent extra, which is 0 when
 * absent, and its current values fill the views. The repeat switch and the trigger dialog write to
 * the profile at once. The text is saved only when leaving through back or up navigation.
 */
package com.elvalio.app.activity.settings

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.elvalio.app.R
import com.elvalio.app.activity.BaseActivity
import com.elvalio.kit.profile.PrefUtil
import com.elvalio.kit.profile.WorkoutProfile

class CustomAudioSettingActivity : BaseActivity() {
    lateinit var etContent : EditText
    lateinit var clTrigger : ConstraintLayout
    lateinit var tvTime : TextView
    lateinit var switchRepeat : SwitchCompat
    lateinit var workoutProfile : WorkoutProfile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_audio_setting)
        initViews()
    }

    private fun initViews() {
        setToolbar()
        findViewById()
        clickListener()
        setData()
    }

    private fun setToolbar(){
        supportActionBar?.setTitle(R.string.custom_audio)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun findViewById(){
        etContent = findViewById(R.id.et_content)
        clTrigger = findViewById(R.id.cl_trigger)
        switchRepeat = findViewById(R.id.switch_repeat)
        tvTime = findViewById(R.id.tv_time)
    }

    private fun setData(){
        val workoutType = intent.getIntExtra("workoutType", 0)
        workoutProfile = WorkoutProfile.getInstance(applicationContext, workoutType)
        etContent.setText(workoutProfile.customAudioContentText)
        tvTime.text = workoutProfile.getCustomAudioTrigger(this)
        switchRepeat.isChecked = workoutProfile.isCustomAudioInRepeatMode
    }

    private fun clickListener(){
        clTrigger.setOnClickListener { showAlertDialog() }
        // Each toggle is written to the profile immediately, separate from the text save in
        // onBackPressed.
        switchRepeat.setOnCheckedChangeListener { _, isChecked ->
            workoutProfile.setCustomAudioInRepeatMode(isChecked)
        }
    }

    /**
     * Trigger options are shown and stored as these label strings.
     */
    private fun showAlertDialog(){
        val context = this
        val builder = AlertDialog.Builder(context)
        builder.setTitle("")
        val items = arrayOf(getString(R.string.off), "1 Minute", "2 Minutes", "3 Minutes", "5 Minutes", "10 Minutes", "20 Minutes", "30 Minutes", "1 Hour")
        val selectedValue = workoutProfile.getCustomAudioTrigger(context)
        // The current value is matched by text, so a stored string not in the list gives index -1
        // and no row is checked.
        val oldIndex = items.indexOf(selectedValue)
        builder.setSingleChoiceItems(items, oldIndex){ di:DialogInterface, index:Int->
            di.dismiss()
            // Saves the label string itself, not a number of minutes.
            workoutProfile.setCustomAudioTrigger(items[index])
            tvTime.text = items[index]
        }
        builder.setNegativeButton(getString(R.string.cancel)){ di:DialogInterface, _:Int->
            di.dismiss()
        }
        builder.create().show()
    }
    override fun onBackPressed() {
        super.onBackPressed()
        // The text is trimmed before saving, so leading and trailing spaces are never stored.
        val s = etContent.text.toString().trim()
        workoutProfile.setCustomAudioContentText(s)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up navigation goes through onBackPressed, so the text is saved on that path too, and the
        // item is still passed to super afterwards.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
