/*
 * Picks light or dark style resources from DeviceConfig's dark-theme flag, and resolves colors and
 * theme attributes through the application context.
 */
package com.elvalio.app.app;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.core.content.ContextCompat;

import com.elvalio.app.R;
import com.elvalio.kit.development.DeviceConfig;

/**
 * Theme and color helpers. All of them go through ElvalioApplication.get(), so none may run
 * before ElvalioApplication.onCreate has set the instance.
 */
public class FDTheme {

    public static int getCurrentTheme() {
        return isDarkTheme() ? R.style.AppTheme_Dark : R.style.AppTheme;
    }

    public static int getCurrentNoActionbarTheme() {
        return isDarkTheme() ? R.style.AppTheme_Dark_NoActionBar : R.style.AppTheme_NoActionBar;
    }

    public static boolean isDarkTheme() {
        return DeviceConfig.getInstance(ElvalioApplication.get()).isDarkTheme();
    }

    /**
     * Context.getColor exists only from API 23 (M), so older devices go through ContextCompat.
     */
    public static int getColor(int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ElvalioApplication.get().getColor(colorId);
        } else {
            return ContextCompat.getColor(ElvalioApplication.get(), colorId);
        }
    }

    /**
     * Reads android:textColor from the current style, not the context's own theme, falling back to
     * gray when it is absent. Recycling returns the TypedArray for reuse.
     */
    public static int getTextColor() {
        int[] attrs = new int[] {android.R.attr.textColor};
        TypedArray ta = ElvalioApplication.get().getTheme().obtainStyledAttributes(getCurrentTheme(), attrs);
        int textColor = ta.getColor(0, Color.GRAY);
        ta.recycle();
        return textColor;
    }

    public static int getThemePrimaryColor() {
        return getAttributeColor(android.R.attr.colorPrimary);
    }

    public static int getThemePrimaryDarkColor() {
        return getAttributeColor(android.R.attr.colorPrimaryDark);
    }

    public static int getThemeAccentColor() {
        return getAttributeColor(android.R.attr.colorAccent);
    }

    /**
     * Wraps the application context in the current light or dark style, so the attribute resolves
     * against that style whatever theme the context carries. Passing true follows references to
     * the final value, and tv.data then holds the color. If nothing resolves, tv.data keeps its
     * initial 0.
     */
    public static int getAttributeColor(int color) {
        final TypedValue tv = new TypedValue();
        new ContextThemeWrapper(ElvalioApplication.get(), FDTheme.getCurrentTheme()).getTheme().resolveAttribute(color, tv, true);
        return tv.data;
    }
}
