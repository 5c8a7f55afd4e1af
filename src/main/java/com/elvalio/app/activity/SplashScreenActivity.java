/*
 * Shows a splash image for 1200 ms, then opens MainActivity with whatever extras started this
 * activity, and finishes itself. The pending launch is posted on a Handler field so that onDestroy
 * can cancel it; without that, MainActivity could open after the splash was already closed.
 * setBackground picks the artwork based on two AppBuild checks.
 */
package com.elvalio.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvalio.app.R;
import com.elvalio.app.app.FDTheme;
import com.elvalio.kit.app.AppBuild;
import com.elvalio.kit.development.DeviceConfig;

public class SplashScreenActivity extends AppCompatActivity {

    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set theme before calling custom child methods
        DeviceConfig config = DeviceConfig.getInstance(this);
        config.isDarkTheme();
        setTheme(FDTheme.getCurrentNoActionbarTheme());

        setContentView(R.layout.activity_splash_screen);

        setBackground();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                // Copies the incoming extras so that data sent to the app at launch reaches
                // MainActivity.
                intent.putExtras(getIntent());
                startActivity(intent);
                finish();
            }
        }, 1200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message on this handler, including the
        // delayed launch.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void setBackground() {
        ImageView mSplashYinYang = findViewById(R.id.activity_selector_view_image);
        ImageView mSplashText = findViewById(R.id.registration_launch_its_free_image);
        View mSplashViewOverlay = findViewById(R.id.splash_overlay);

        // Both checked builds get the same image with the text and overlay hidden. Any other build
        // shows them and dims the image to 60% opacity.
        if (AppBuild.isBeColoradoBuild()) {
            mSplashYinYang.setImageResource(R.drawable.elvalio_splash_xml);
            mSplashText.setVisibility(View.GONE);
            mSplashViewOverlay.setVisibility(View.GONE);
        } else if (AppBuild.isISpinBuild()) {
            mSplashYinYang.setImageResource(R.drawable.elvalio_splash_xml);
            mSplashText.setVisibility(View.GONE);
            mSplashViewOverlay.setVisibility(View.GONE);
        } else {
            // Default background
            mSplashText.setVisibility(View.VISIBLE);
            mSplashViewOverlay.setVisibility(View.VISIBLE);
            mSplashYinYang.setAlpha(0.6f);
            mSplashYinYang.setImageResource(R.drawable.elvalio_onboarding);
        }
    }
}
