package com.elvalio.app.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elvalio.app.app.FDTheme;

/**
 * Base of every screen. It starts in the light or dark theme the user picked; screens without an
 * action bar switch to the matching no-action-bar theme themselves.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(FDTheme.getCurrentTheme());
        super.onCreate(savedInstanceState);
    }
}
