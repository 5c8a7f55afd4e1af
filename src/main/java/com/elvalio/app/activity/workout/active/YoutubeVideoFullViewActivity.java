/*
 * Plays one YouTube video, given by the selectedVideoId extra, and goes full screen as soon as the
 * player is ready. Entering or leaving full screen forces landscape or portrait and hides or shows
 * the action bar. A timer then returns orientation control to the sensor after 2000 ms. When a
 * rotation reaches onConfigurationChanged, the player enters or leaves full screen to match, which
 * forces the orientation again. One timer field holds the pending reset; it is cancelled before
 * each new one and on destroy.
 */
package com.elvalio.app.activity.workout.active;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.util.Timer;
import java.util.TimerTask;

public class YoutubeVideoFullViewActivity extends BaseActivity {
    private String selectedVideoId;
    private YouTubePlayerView youtubePlayerView;
    /**
     * At most one pending orientation reset at a time; it is replaced on each full-screen change.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_video_view_full);
        getSupportActionBar().setTitle(getString(R.string.video));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The intent must carry extras; a missing id becomes the empty string.
        selectedVideoId = getIntent().getExtras().getString("selectedVideoId", "");
        youtubePlayerView = findViewById(R.id.activity_main_youtubePlayerView);
        // Lets the player view follow this activity's lifecycle events.
        getLifecycle().addObserver(youtubePlayerView);

        youtubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                // Starts at 0 seconds and then switches to full screen, which also sets off the
                // full-screen listener below.
                youTubePlayer.loadVideo(selectedVideoId, 0);
                youtubePlayerView.enterFullScreen();
            }
        });

        youtubePlayerView.addFullScreenListener(new YouTubePlayerFullScreenListener() {

            @Override
            public void onYouTubePlayerEnterFullScreen() {
                setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
                getSupportActionBar().hide();
                // give control back to the sensor after the forced rotation
                cancelTimer();
                timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        setRequestedOrientation(SCREEN_ORIENTATION_SENSOR);
                    }
                };
                // The task runs on the Timer's own thread after 2000 ms.
                timer.schedule(task, 2000);
            }

            @Override
            public void onYouTubePlayerExitFullScreen() {
                setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
                getSupportActionBar().show();
                cancelTimer();
                timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        setRequestedOrientation(SCREEN_ORIENTATION_SENSOR);
                    }
                };
                timer.schedule(task, 2000);
            }
        });
    }

    /**
     * Does nothing when no timer exists, so callers need not check first.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelled before super so no orientation change is left pending after the activity is
        // destroyed.
        cancelTimer();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // e.g. rotating to portrait while in full screen leaves full screen, which forces portrait
        // and then hands control back to the sensor 2000 ms later.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            youtubePlayerView.enterFullScreen();
        } else {
            youtubePlayerView.exitFullScreen();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // Falls through to default, so the superclass handler still runs after back.
                onBackPressed();
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }


}
