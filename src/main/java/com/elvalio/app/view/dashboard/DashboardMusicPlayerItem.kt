/*
 * Shows the title and artist from the first media session reported by MediaSessionListener, and
 * sends play/pause and skip taps back to that session. Construction inflates the layout and wires
 * the click handlers; in edit mode every tap opens the metric selector instead. load stores the
 * metric and calls subscribe, which checks notification-listener access and, if granted, registers
 * a listener whose callback rebuilds the MediaControllerUtil each time the app list changes.
 * unsubscribe removes that listener and disposes the workout subscription.
 */
package com.elvalio.app.view.dashboard

import android.content.Context
import android.media.session.MediaController
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.elvalio.app.R
import com.elvalio.app.app.ElvalioApplication
import com.elvalio.app.model.dashboard.DashboardMetric
import com.elvalio.app.widgets.PausePlayButton
import com.elvalio.app.widgets.musicplayer.MediaControllerUtil
import com.elvalio.app.widgets.musicplayer.MediaSessionListener
import com.elvalio.app.widgets.musicplayer.NotificationListener
import com.elvalio.kit.workout.WorkoutManager

import io.reactivex.disposables.Disposable

class DashboardMusicPlayerItem(context: Context, editMode: Boolean, sectionIndex: Int, sectionCount: Int) : DashboardItem(context, editMode, sectionIndex, sectionCount) {

    /**
     * Subscription to the active workout's observable, kept only so unsubscribe can dispose it;
     * subscribe creates it at most once while this is non-null.
     */
    private var disposable: Disposable? = null
    lateinit var tvSongName: TextView
    lateinit var tvSingerName: TextView
    lateinit var playPauseButton: PausePlayButton
    private lateinit var skipToNext: ImageButton
    private lateinit var skipToPrevious: ImageButton
    private lateinit var noPermissionView: LinearLayout

    private var mediaSessionListener: MediaSessionListener? = null
    /**
     * Null until the first app-list callback, so the safe calls in the button handlers make taps
     * no-ops until a session has been bound.
     */
    private var mediaControllerUtil: MediaControllerUtil? = null


    init {
        setUpView()
    }

    private fun setUpView() {
        DashboardItem.inflate(context, R.layout.dashboard_music_player, this)
        noPermissionView = findViewById(R.id.dashboard_music_permission_not_allowed)
        skipToPrevious = findViewById(R.id.skip_previous)
        skipToNext = findViewById(R.id.skip_next)
        playPauseButton = findViewById(R.id.pause_play)
        tvSingerName = findViewById(R.id.dashboard_music_singer_name)
        tvSongName = findViewById(R.id.dashboard_music_song_name)

        // Both drawables must be set before onPlaybackStateChanged calls toggleImage.
        playPauseButton.setPauseDrawable(ContextCompat.getDrawable(context, R.drawable.ic_pause_white_36dp))
        playPauseButton.setPlayDrawable(ContextCompat.getDrawable(context, R.drawable.ic_play_arrow_white_36dp))

        setOnClickListener {
            if (editMode)
                selectMetric()
        }

        playPauseButton.setOnClickListener {
            if (editMode) {
                selectMetric()
            } else {
                // A null playback state counts as not playing, so the first tap sends play.
                // STATE_PLAYING sends pause, and any other state, such as paused or stopped, sends
                // play.
                val playbackState = mediaControllerUtil?.mController?.playbackState
                val isPlaying = playbackState != null && playbackState.state == PlaybackStateCompat.STATE_PLAYING
                if (!isPlaying) {
                    mediaControllerUtil?.mController?.transportControls?.play()
                } else {
                    mediaControllerUtil?.mController?.transportControls?.pause()
                }
            }
        }
        skipToPrevious.setOnClickListener {
            if (editMode) {
                selectMetric()
            } else {
                mediaControllerUtil?.mController?.transportControls?.skipToPrevious()
            }
        }
        skipToNext.setOnClickListener {
            if (editMode) {
                selectMetric()
            } else {
                mediaControllerUtil?.mController?.transportControls?.skipToNext()
            }
        }
    }

    override fun selectMetric() {
        val metricSelector = DashboardMetricSelectorDialog()
        // The cast throws unless the view's context is an AppCompatActivity. The dialog receives
        // this view and the removal listener after show is called.
        metricSelector.show((context as AppCompatActivity).supportFragmentManager, "metricSelectorDialog")
        metricSelector.setMetricView(this)
        metricSelector.setOnMetricRemovedListener(listener)
    }

    /**
     * Stored in the inherited field that selectMetric passes to each new selector dialog.
     */
    override fun setOnMetricRemovedListener(listener: DashboardMetricSelectorDialog.OnMetricRemovedListener) {
        this.listener = listener
    }

    /**
     * The refresh and daylight hooks are empty because the displayed text comes from media session
     * callbacks rather than from the metric.
     */
    override fun refresh(metricScale: Float) {}

    override fun setDaylightMode(isDaylightEnabled: Boolean) {}

    override fun refresh() {}

    override fun load(metric: DashboardMetric) {
        dashboardMetric = metric
        refresh()
        subscribe()
    }

    override fun subscribe() {
        // Without notification-listener access, no session list can be obtained. The permission
        // notice is shown and the method returns before any listener or workout subscription is
        // created.
        val isNotificationListenerRunning = NotificationListener.isEnabled(ElvalioApplication.get())
        if (!isNotificationListenerRunning) {
            noPermissionView.visibility = LinearLayout.VISIBLE
            return
        } else {
            noPermissionView.visibility = View.GONE
        }

        // Removes the previous listener first, so repeated subscribe calls from load do not leave
        // several listeners registered.
        mediaSessionListener?.removeMediaSessionListener()
        mediaSessionListener = MediaSessionListener(mSessionAppsUpdated)

        if (disposable == null) {
            if (WorkoutManager.getInstance().activeWorkout != null && !editMode) {
                disposable = WorkoutManager.getInstance().activeWorkout.workout.observable.subscribe { }
            }
        }
    }

    override fun unsubscribe() {
        mediaSessionListener?.removeMediaSessionListener()
        // The field is reset to null after disposing, so a later subscribe passes the null check
        // and can subscribe again.
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
            disposable = null
        }
    }

    private val mSessionAppsUpdated = object : MediaSessionListener.AppListUpdatedCallback {
        override fun onAppListUpdated(mediaAppEntries: List<MediaController>) {
            // Releases the old helper before replacing it, so at most one controller stays bound
            // across app-list updates.
            mediaControllerUtil?.release()
            mediaControllerUtil = MediaControllerUtil(object : MediaControllerUtil.MediaControllerUpdateCallback {
                override fun onMediaInfoUpdate(mediaMetadata: MediaMetadataCompat?) {
                    if (mediaMetadata != null) {
                        // For example, title "Song" with album "Album" becomes "Song / Album". An
                        // empty title with album "Album" shows "Album". A title with no album
                        // shows the title alone. Null metadata leaves the previous text in place.
                        var trackTitle = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) ?: ""
                        val albumTitle = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM) ?: ""
                        if (trackTitle.isEmpty()) {
                            trackTitle = albumTitle
                        } else if (trackTitle.isNotEmpty() && albumTitle.isNotEmpty()) {
                            trackTitle += " / $albumTitle"
                        }
                        tvSongName.text = trackTitle
                        val artist = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)
                        tvSingerName.text = artist ?: ""
                    }
                }

                override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
                    playPauseButton.toggleImage(state.state == PlaybackStateCompat.STATE_PLAYING)
                }

                override fun onSessionDestroyed() {}
            })
            // Only the first entry is controlled. An empty list leaves the new helper without a
            // controller, so the buttons do nothing until a later update arrives.
            if (!mediaAppEntries.isEmpty()) {
                // The framework session token is wrapped as a compat token. If that wrapping
                // returns null, controller setup is skipped.
                val token = MediaSessionCompat.Token.fromToken(mediaAppEntries[0].getSessionToken())
                if (token != null) {
                    mediaControllerUtil?.setupMediaController(token)
                }
            }
        }
    }

    companion object {
        private val TAG = "DashboardMusicPlayerItem"
    }
}
