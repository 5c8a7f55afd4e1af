/*
 * Plays a slide animation on an icon when the button is tapped and shows a long toast once it
 * ends. The activity registers itself as the animation's listener, and only the end callback does
 * any work; the start and repeat callbacks are left empty.
 */
package com.elvalio.app.activity;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elvalio.app.R;

public class AnimationActivity extends AppCompatActivity implements Animation.AnimationListener {
    Button btnStart;
    ImageView imageIcon;
    Animation animMoveToTop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animation);

        imageIcon = (ImageView) findViewById(R.id.icon);
        btnStart = (Button) findViewById(R.id.btnStart);
        // Loaded once and reused, so each tap restarts the same Animation object.
        animMoveToTop = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_top_to_bottom);
        animMoveToTop.setAnimationListener(this);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Made visible before starting, since an animation on a hidden view would not be
                // seen.
                imageIcon.setVisibility(View.VISIBLE);
                imageIcon.startAnimation(animMoveToTop);
            }
        });
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The identity check ties the toast to this one animation instance.
        if (animation == animMoveToTop) {
            Toast.makeText(getApplicationContext(), "Animation Stopped", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
