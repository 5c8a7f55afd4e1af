package com.elvalio.app.widgets.musicplayer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.MediaSessionManager.OnActiveSessionsChangedListener
import android.provider.Settings

import com.elvalio.app.app.ElvalioApplication

import java.util.ArrayList

/**
 * Reports the active media sessions to the callback when created, and again whenever that list
 * changes.
 */
class MediaSessionListener(private var mSessionAppsUpdated: AppListUpdatedCallback) {

    private var mMediaSessionManager: MediaSessionManager? = null

    private val mSessionsChangedListener: OnActiveSessionsChangedListener =
        OnActiveSessionsChangedListener {
            // The platform may pass null here, so an empty list is reported instead.
            mSessionAppsUpdated.onAppListUpdated(it ?: ArrayList())
        }

    interface AppListUpdatedCallback{
        fun onAppListUpdated(mediaAppEntries: List<MediaController>)
    }

    /**
     * Fetching starts in the constructor, so the callback can run before construction finishes.
     */
    init {
        this.mMediaSessionManager=ElvalioApplication.get().getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager

        fetchAllActiveSessions()
    }

    /**
     * Fetches all of the active sessions and triggers the onAppListUpdated callback
     */
    private fun fetchAllActiveSessions() {
        //First check if the notification settings are enabled. Otherwise ask the user to enable them
        if (!NotificationListener.isEnabled(ElvalioApplication.get())) {
            // The activity is started from the application context, which needs
            // FLAG_ACTIVITY_NEW_TASK.
            ElvalioApplication.get().startActivity(
                Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // No listener is registered on this path, so this instance never reports sessions,
            // even after access is granted.
            return
        }
        if (mMediaSessionManager == null) return
        val componentName =
            ComponentName(ElvalioApplication.get(), NotificationListener::class.java)

        // OnActiveSessionsChangedListener is triggered when the list of active sessions changes
        // The NotificationListener component is needed to get access to the sessions
        this.mMediaSessionManager?.addOnActiveSessionsChangedListener(
            mSessionsChangedListener,
            componentName
        )
        // Report the sessions that are active right now
        mSessionAppsUpdated.onAppListUpdated(this.mMediaSessionManager?.getActiveSessions(componentName) ?: ArrayList())
    }

    /**
     * Call this when you don't want auto-updates anymore
     */
    fun removeMediaSessionListener() {
        if (mMediaSessionManager == null) return
        this.mMediaSessionManager?.removeOnActiveSessionsChangedListener(mSessionsChangedListener)
    }
}
