/*
 * Read-only queries on a video player's position, duration, readiness, ad, window and mute state.
 */
package com.elvalio.app.view.video;

public interface ExoPlayerStatus {
    long getCurrentPosition();
    long getDuration();
    boolean isPlayerPrepared();
    boolean isPlayingAd();
    boolean isPlayerCreated();
    int getCurrentWindowIndex();
    boolean isPlayerVideoMuted();
}
