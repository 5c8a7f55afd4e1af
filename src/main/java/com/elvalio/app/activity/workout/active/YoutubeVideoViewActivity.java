/*
 * Previews one YouTube video, given by the selectedVideoId extra, and lets the user pick it with a
 * "use video" text view. Picking it returns the id with RESULT_OK. Unlike the full-view screen,
 * playback starts inline. Entering full screen forces landscape and hides the action bar and the
 * picker; leaving it forces portrait and shows them again. A timer returns orientation to the
 * sensor 2000 ms after each switch. Rotations reaching onConfigurationChanged enter or leave full
 * screen to match. The single timer field is cancelled before each new timer and on destroy.
 */
package com.elvalio.app.activity.workout.active;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.elvalio.app.R;
import com.elvalio.app.activity.BaseActivity;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.util.Timer;
import java.util.TimerTask;

public class YoutubeVideoViewActivity extends BaseActivity {
    private String selectedVideoId;
    private YouTubePlayerView youtubePlayerView;
    /**
     * At most one pending orientation reset at a time; it is replaced on each full-screen change.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_video_view);
        getSupportActionBar().setTitle(getString(R.string.video));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The intent must carry extras; a missing id becomes the empty string, and that is also
        // what the picker would return.
        selectedVideoId = getIntent().getExtras().getString("selectedVideoId", "");
        youtubePlayerView = findViewById(R.id.activity_main_youtubePlayerView);
        // Lets the player view follow this activity's lifecycle events.
        getLifecycle().addObserver(youtubePlayerView);

        youtubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                // Loads the video from 0 seconds without going full screen, so the picker stays
                // visible.
                youTubePlayer.loadVideo(selectedVideoId, 0);
            }
        });
        TextView tvUseVideo = (TextView) findViewById(R.id.tv_use_video);
        // Returns the id under the same extra key it arrived with, to the activity that started
        // this one for a result.
        tvUseVideo.setOnClickListener(view -> {
            Intent i = new Intent();
            i.putExtra("selectedVideoId", selectedVideoId);
            setResult(RESULT_OK, i);
            finish();
        });

        youtubePlayerView.addFullScreenListener(new YouTubePlayerFullScreenListener() {

            @Override
            public void onYouTubePlayerEnterFullScreen() {
                setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
                getSupportActionBar().hide();
                // The picker is hidden in full screen and shown again on exit.
                tvUseVideo.setVisibility(View.GONE);
                // give control back to the sensor after the forced rotation
                cancelTimer();
                timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        setRequestedOrientation(SCREEN_ORIENTATION_SENSOR);
                    }
                };
                // Each call cancels the previous java.util.Timer and starts a new one, and the task
                // runs on that thread after 2000 ms.
                timer.schedule(task, 2000);
            }

            @Override
            public void onYouTubePlayerExitFullScreen() {
                setRequestedOrientation(SCREEN_ORIENTATION_PORTRAIT);
                getSupportActionBar().show();
                // Restores the picker hidden on entering full screen.
                tvUseVideo.setVisibility(View.VISIBLE);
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
        // e.g. rotating to landscape enters full screen, which also hides the picker and the
        // action bar.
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
