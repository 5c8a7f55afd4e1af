/*
 * Callbacks a video view fires for ad clicks, taps, playback state, errors and buffering.
 */
package com.elvalio.app.view.video;

public interface ExoAdListener {
    void onAdClicked();
    void onAdTapped();
    void onAdPlay();
    void onAdPause();
    void onAdResume();
    void onAdError();
    void onAdEnded();
    void onBuffering();
}
