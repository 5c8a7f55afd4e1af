/*
 * Wraps one SimpleExoPlayer. The constructor creates it, attaches it to the given view, loads each
 * URL as a media item in order and prepares it; playback starts once ready if autoplay was set.
 * Play and pause only change playWhenReady, and release frees the player.
 */
package com.elvalio.app.view.video;

import android.content.Context;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a list of video URLs, one after the other, in a PlayerView. Build it with Builder; after
 * releasePlayer it must not be used again.
 */
public class ExoPlayerHelper {

    private final SimpleExoPlayer player;

    private ExoPlayerHelper(Builder builder) {
        // Each helper creates its own player, and the player view is then pointed at it.
        player = new SimpleExoPlayer.Builder(builder.context).build();
        builder.playerView.setUseController(builder.uiControllersVisible);
        builder.playerView.setPlayer(player);

        List<MediaItem> mediaItems = new ArrayList<>();
        for (String url : builder.videoUrls) {
            mediaItems.add(MediaItem.fromUri(url));
        }
        // True resets the position to the start of the first item.
        player.setMediaItems(mediaItems, true);
        player.setPlayWhenReady(builder.autoPlay);
        // prepare starts loading the media; while playWhenReady is true, playback begins once the
        // player is ready.
        player.prepare();
    }

    public void playerPlay() {
        player.setPlayWhenReady(true);
    }

    public void playerPause() {
        player.setPlayWhenReady(false);
    }

    public void releasePlayer() {
        // Once released, the player cannot be used again.
        player.release();
    }

    public static class Builder {
        private final Context context;
        private final PlayerView playerView;
        private boolean uiControllersVisible;
        private boolean autoPlay;
        /**
         * Empty by default, so without setVideoUrls the player is prepared with no items.
         */
        private String[] videoUrls = new String[0];

        public Builder(Context context, PlayerView playerView) {
            this.context = context;
            this.playerView = playerView;
        }

        public Builder setUiControllersVisibility(boolean visible) {
            this.uiControllersVisible = visible;
            return this;
        }

        public Builder setAutoPlayOn(boolean autoPlay) {
            this.autoPlay = autoPlay;
            return this;
        }

        public Builder setVideoUrls(String... videoUrls) {
            this.videoUrls = videoUrls;
            return this;
        }

        public ExoPlayerHelper createAndPrepare() {
            return new ExoPlayerHelper(this);
        }
    }
}
