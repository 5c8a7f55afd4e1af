/*
 * Wraps a media controller for one session at a time and relays its playback state, metadata and
 * session-destroyed events to the callback given at construction. setupMediaController builds the
 * controller from a session token and detaches the relay from the previous controller. It then
 * attaches the relay to the new controller and pushes the current state and metadata right away.
 * release only detaches the relay; mController keeps its reference.
 */
package com.elvalio.app.widgets.musicplayer

import android.os.RemoteException
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import com.elvalio.app.app.ElvalioApplication
import com.elvalio.kit.development.DebugLog

class MediaControllerUtil(private val mediaControllerUpdateCallback: MediaControllerUpdateCallback) {

    /**
     * Null until setupMediaController first succeeds.
     */
    var mController: MediaControllerCompat?=null

    /**
     * One shared instance, so release unregisters exactly the object that setupMediaController
     * registered.
     */
    private val mCallback: MediaControllerCompat.Callback = object : MediaControllerCompat.Callback() {

        override fun onPlaybackStateChanged(playbackState: PlaybackStateCompat) {
            mediaControllerUpdateCallback.onPlaybackStateChanged(playbackState)
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            mediaControllerUpdateCallback.onMediaInfoUpdate(metadata)
        }

        override fun onSessionDestroyed() {
            mediaControllerUpdateCallback.onSessionDestroyed()
        }
    }

    /**
     * Connects to the session behind [sessionToken], registers for its updates and
     * passes the current playback state and metadata on to the callback.
     */
    fun setupMediaController(sessionToken: MediaSessionCompat.Token){
        // Only RemoteException is caught; if construction throws, the previous controller keeps
        // its registration.
        try{
            @Suppress("RedundantNullableReturnType")
            val mediaController: MediaControllerCompat?=
                MediaControllerCompat(ElvalioApplication.get(), sessionToken)
            // Must run before the reassignment below so it unregisters from the old controller
            // rather than the new one.
            release()
            mController=mediaController
            mController?.registerCallback(mCallback)

            // Skipped when the session has no state yet; the callback then only hears of later
            // changes.
            if (mController?.playbackState !=null){
                mCallback.onPlaybackStateChanged(mController?.playbackState )
            }

            if(mController?.metadata !=null){
                mCallback.onMetadataChanged(mController?.metadata ?: null )
            }
        }catch (e: RemoteException){
            DebugLog.e(
                TAG,"Failed to create MediaController from session token: ${e.message}"
            )
            e.printStackTrace()
        }

    }

    /**
     * Stops the current controller's session events from reaching the callback.
     */
    fun release() {
        mController?.unregisterCallback(mCallback)
    }

    interface MediaControllerUpdateCallback{
        fun onMediaInfoUpdate(mediaAppEntries: MediaMetadataCompat?)
        fun onSessionDestroyed()
        fun onPlaybackStateChanged(playbackState: PlaybackStateCompat)
    }

    companion object{
        val TAG: String = MediaControllerUtil::class.java.name
    }
}
