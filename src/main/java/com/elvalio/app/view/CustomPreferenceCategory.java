package com.elvalio.app.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceCategory;

/**
 * A preference category whose header row can be tapped: a plain category is neither selectable
 * nor enabled, so it would not pass clicks to its click listener.
 */
public class CustomPreferenceCategory extends PreferenceCategory {

    public CustomPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSelectable(true);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
