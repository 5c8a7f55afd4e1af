/*
 * Inflates the auto-pause layout as children of this RelativeLayout when built from XML and adds
 * no other behavior.
 */
package com.elvalio.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvalio.app.R;

public class WorkoutAutoPauseView extends RelativeLayout
{
    public WorkoutAutoPauseView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.auto_pause_dialog, this);
    }
}
