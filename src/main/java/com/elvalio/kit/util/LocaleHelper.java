/*
 * Builds a Configuration for a chosen language and pushes it into the context's Resources and the
 * process-wide locale defaults. The special value "Default" resolves to the language stored in
 * Profile as the device default. setLocale returns a context created from the new configuration,
 * for wrapping in attachBaseContext through onAttach, while updateConfigurationForApplication
 * applies the same changes without returning a context.
 */
package com.elvalio.kit.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.elvalio.kit.profile.Profile;

import java.util.Locale;

public class LocaleHelper {

    /**
     * The configuration is copied so that edits happen on a fresh object before being applied
     * through updateConfiguration.
     */
    public static Context setLocale(Context context, String language) {
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());

        Locale locale;
        // Only an explicit language also changes Locale.getDefault(); the "Default" branch leaves
        // the JVM default as it was.
        if (language.equals("Default")) {
            Profile profile = Profile.getInstance(context);
            locale = new Locale(profile.getDeviceDefaultLanguage());
        } else {
            locale = new Locale(language);
            Locale.setDefault(locale);
        }
        // Sets right-to-left or left-to-right layout from the locale, e.g. Arabic flips layouts.
        config.setLayoutDirection(locale);

        // From API 24 the configuration holds a LocaleList, so both the list and the process
        // default list are set; older versions use the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
        } else {
            config.locale = locale;
            config.setLocale(locale);
        }
        // this updates settings
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        // The returned context carries the new configuration; callers must use it to see the
        // localized resources.
        return context.createConfigurationContext(config);
    }

    /**
     * Same steps as setLocale but without creating a context; useful when only the existing
     * Resources should change.
     */
    public static void updateConfigurationForApplication(Context context, String language) {
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());

        Locale locale;
        if (language.equals("Default")) {
            Profile profile = Profile.getInstance(context);
            locale = new Locale(profile.getDeviceDefaultLanguage());
        } else {
            locale = new Locale(language);
            Locale.setDefault(locale);
        }
        config.setLayoutDirection(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            config.setLocales(localeList);
        } else {
            config.locale = locale;
            config.setLocale(locale);
        }
        // this updates settings
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static Context onAttach(Context context, String defaultLanguage) {
        return setLocale(context, defaultLanguage);
    }

}
