/*
 * Lets the user pick a text-to-speech voice from a number picker and saves the choice. onCreate
 * takes the shared TextToSpeech engine from VoiceFeedback, then initViews sets up the toolbar,
 * binds the picker and fills it in setData, which must run after the picker is bound. The picker's
 * value is used directly as an index into voiceArray, which is sorted by locale display name so
 * the labels and the stored voices line up. Each change applies the voice to the engine, saves it
 * through DeviceConfig and speaks a sample line, and onPause stops any speech.
 */
package com.elvalio.app.activity.settings

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.MenuItem
import android.widget.NumberPicker
import com.elvalio.app.R
import com.elvalio.app.activity.BaseActivity
import com.elvalio.app.voice.VoiceFeedback
import com.elvalio.kit.development.DeviceConfig
import com.elvalio.kit.util.AlertUtil

class VoiceSettingActivity : BaseActivity() {
  lateinit var tts: TextToSpeech
  /**
   * Holds the voices in the same order as the picker labels, so a picker value is an index into
   * this list.
   */
  private var voiceArray = ArrayList<Voice>()
  lateinit var numberPicker: NumberPicker

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_voice_setting)
    tts = VoiceFeedback.getInstance(applicationContext).tts
    initViews()
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    val id = item.itemId
    if (id == android.R.id.home) {
      onBackPressed()
    }
    return super.onOptionsItemSelected(item)
  }

  /**
   * Initialize all view;
   */
  private fun initViews() {
    setToolbar()
    findViewById()
    setData()
  }

  private fun setToolbar() {
    if (supportActionBar != null)
      supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    if (supportActionBar != null)
      supportActionBar!!.title = getString(R.string.change_voice_type)
  }

  private fun findViewById() {
    numberPicker = findViewById(R.id.number_picker)

  }

  private fun setData() {
    // When getVoices returns null, a dialog is shown instead, and dismissing it finishes the
    // activity.
    if (tts.getVoices() != null) {
      voiceArray = ArrayList(tts.getVoices())
      // Sorts by locale display name, ignoring case; several voices can share one locale, so
      // labels may repeat.
      voiceArray.sortWith(Comparator { o1, o2 -> o1.locale.displayName.compareTo(o2.locale.displayName, ignoreCase = true) })
      val list = ArrayList<String>()

      for (i in voiceArray.indices) {
        list.add(voiceArray[i].locale.displayName);
      }
      val voiceNames = list.toTypedArray()
      // With an empty voice set, the picker is left unconfigured and no change listener is
      // attached.
      if ((voiceNames.size > 0)) {
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(voiceNames.size - 1)
        numberPicker.setWrapSelectorWheel(false);
        numberPicker.setDisplayedValues(voiceNames);

        val tempVoice = DeviceConfig.getInstance(applicationContext).getVoice(applicationContext);
        if (tempVoice != null) {

          // Finds the saved voice by name; with no match, index ends equal to voiceArray.size (for
          // example 3 for three voices), so the picker keeps its default selection.
          var index = 0;
          for (i in voiceArray) {
            if (i.name.equals(tempVoice.name)) {
              break;
            }
            index++
          }
          if (index < voiceArray.size) numberPicker.setValue(index)
        }
        numberPicker.setOnValueChangedListener(object : NumberPicker.OnValueChangeListener {
          override fun onValueChange(view: NumberPicker, i: Int, i1: Int) {
            val num = numberPicker.value
            tts.voice = voiceArray.get(num)
            DeviceConfig.getInstance(applicationContext).setVoice(applicationContext, voiceArray.get(num))
            // Cuts off any sample still playing before the new voice speaks.
            if (tts.isSpeaking)
              tts.stop()
            tts.speak(getString(R.string.coach_text), TextToSpeech.QUEUE_FLUSH, null, null)

          }
        })
      }


    } else {
      AlertUtil.show(this, "", "No Voice available") { dialog, which -> dialog.dismiss(); finish() }


    }


  }

  override fun onPause() {
    tts.stop()
    super.onPause()
  }


}
