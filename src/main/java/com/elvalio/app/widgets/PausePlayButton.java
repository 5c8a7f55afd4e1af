/*
 * Keeps the last playing state, so setting either drawable re-applies the image for that state in
 * whatever order the drawables and state arrive.
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * A button that shows the pause image while something plays and the play image otherwise.
 */
public class PausePlayButton extends AppCompatImageButton {

    private Drawable pauseDrawable;
    private Drawable playDrawable;
    /**
     * False until toggleImage is called, so the play drawable shows first.
     */
    private boolean playing;

    public PausePlayButton(Context context) {
        super(context);
    }

    public PausePlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPauseDrawable(Drawable pauseDrawable) {
        this.pauseDrawable = pauseDrawable;
        toggleImage(playing);
    }

    public void setPlayDrawable(Drawable playDrawable) {
        this.playDrawable = playDrawable;
        toggleImage(playing);
    }

    public void toggleImage(boolean isPlaying) {
        playing = isPlaying;
        // A drawable that has not been set yet is null, which leaves the button with no image.
        setImageDrawable(isPlaying ? pauseDrawable : playDrawable);
    }
}
