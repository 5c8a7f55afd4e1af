/*
 * Turns an incoming cheer (a type string, a payload and a sender object) into on-screen effects
 * and a spoken phrase, but only while the foreground activity is a WorkoutActivity. Sender fields
 * are read from the JSON on the calling thread. A UI-thread block then picks an animation and
 * phrase by cheer type, shows the sender's message card, and plays the phrase.
 */
package com.elvalio.app.app

import android.app.Activity
import com.elvalio.app.R
import com.elvalio.app.activity.workout.active.WorkoutActivity
import com.elvalio.app.voice.VoiceMessage
import com.elvalio.kit.json.JSONUtils
import org.json.JSONObject

class FDSocial {
    companion object {
        fun handleCheer(cheerType: String, cheerData: JSONObject, sentFrom: JSONObject) {
            // With any other foreground activity, or none, the cheer is dropped without effect.
            val currentActivity: Activity? = ElvalioApplication.get().currentActivity
            if (currentActivity is WorkoutActivity) {
                val name = JSONUtils.getString(sentFrom, "name") ?: "No name"
                val imageFileName = JSONUtils.getString(sentFrom, "image_filename")
                val hasImage = JSONUtils.getBoolean(sentFrom, "has_image")
                val message = JSONUtils.getString(cheerData, "message") ?: ""
                val accountId = JSONUtils.getString(sentFrom, "accountID") ?: ""

                // With has_image true, the picture path uses both accountId and imageFileName;
                // otherwise it is keyed by accountId alone, which is empty when accountID is
                // absent.
                val profilePic = if (hasImage) String.format("https://storage.googleapis.com/image_manager/profile_image/%s/%s", accountId, imageFileName) else String.format("https://my.members.example/rpc/group_member_photo/%s", accountId)

                currentActivity.runOnUiThread {
                    var textMessage = ""

                    // For routine_score or an unknown type, textMessage stays empty: no animation
                    // plays, but the card still shows and an empty clip is queued.
                    when (cheerType) {
                        "confetti" -> {
                            textMessage = String.format("%s %s", name, ElvalioApplication.get().getString(R.string.showers_you_with_confetti))
                            currentActivity.showKonfetti(R.drawable.confetti, textMessage)
                        }
                        "applause" -> {
                            textMessage = String.format("%s %s", name, ElvalioApplication.get().getString(R.string.applauses_you))
                            currentActivity.showKonfetti(R.drawable.clapping_hand_cheers, textMessage)
                        }
                        "emoji" -> {
                            textMessage = String.format("%s %s", name, ElvalioApplication.get().getString(R.string.gives_you_a_thumbs_up))
                            currentActivity.showKonfetti(R.drawable.thumbs_up, textMessage)
                        }
                        "andy" -> {
                            textMessage = String.format("%s %s", name, ElvalioApplication.get().getString(R.string.celebrate_your_effort))
                            currentActivity.showAndyAnimation()
                        }
                        "speak" -> {
                            // Only speak reads the payload message aloud; every other handled type
                            // speaks a fixed phrase after the name.
                            textMessage = String.format("%s %s", name, message)
                        }
                        "routine_score" -> {
                        }
                    }

                    // The card shows the raw payload message for every type, not textMessage.
                    currentActivity.showUserMessage(name, message, profilePic)

                    // Speak Message
                    val voiceMessage = VoiceMessage(currentActivity)
                    // The clip must be added between begin and end, before play is called.
                    voiceMessage.begin()
                    voiceMessage.addClipComponent(textMessage)
                    voiceMessage.end()
                    voiceMessage.play()
                }
            }
        }
    }
}
