/*
 * Base for settings screens. On creation it puts an empty preference fragment in the content area
 * and fills it from the XML resource a subclass names. Subclasses may also supply a theme, and can
 * rescale preference icons to one square size taken from a dimension resource. The fragment field
 * is set in onCreate, so getPreferenceManager and anything else that reaches the fragment must run
 * after it.
 */
package com.elvalio.app.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.elvalio.app.R;

public abstract class BasePreferenceActivity extends BaseActivity {

    protected PreferenceFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set theme before calling custom child methods
        if (getPreferencesStyleResource() != 0) {
            setTheme(getPreferencesStyleResource());
        }

        fragment = new PreferenceFragment();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        // Runs the replace now rather than later, so the fragment is created and has its
        // preference manager before preferences are inflated into it below.
        getSupportFragmentManager().executePendingTransactions();

        fragment.addPreferencesFromResource(getPreferencesXMLResource());
    }

    protected abstract int getPreferencesXMLResource();

    protected int getPreferencesStyleResource() {
        return 0;
    }

    protected int getPreferenceIconSize() {
        // TODO: How to get the navigation menu icon size so that all our icons are equal?
        return (int) getResources().getDimension(R.dimen.design_navigation_icon_size);
    }

    protected void setIcon(Preference preference, int resource) {
        int iconSize = getPreferenceIconSize();
        Bitmap decodedImage = BitmapFactory.decodeResource(getResources(), resource);
        if (decodedImage != null) {
            // Scales to a square iconSize by iconSize bitmap, so icons from sources of different
            // shapes come out the same size.
            decodedImage = Bitmap.createScaledBitmap(decodedImage, iconSize, iconSize, true);
            Drawable icon = new BitmapDrawable(getResources(), decodedImage);
            preference.setIcon(icon);
        } else {
            // When the resource does not decode to a bitmap, a transparent icon is set in place of
            // an image.
            preference.setIcon(android.R.color.transparent);
        }
    }

    protected void resizeIcon(Preference preference) {
        int iconSize = getPreferenceIconSize();
        Drawable icon = preference.getIcon();
        if (icon != null) {
            // Takes the bitmap out of the current icon, which is read as a BitmapDrawable, and
            // replaces the icon with a scaled copy.
            Bitmap decodedImage = ((BitmapDrawable) icon).getBitmap();
            decodedImage = Bitmap.createScaledBitmap(decodedImage, iconSize, iconSize, true);
            icon = new BitmapDrawable(getResources(), decodedImage);
            preference.setIcon(icon);
        }
    }

    protected PreferenceManager getPreferenceManager() {
        return fragment.getPreferenceManager();
    }

    public static class PreferenceFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }
    }

}
