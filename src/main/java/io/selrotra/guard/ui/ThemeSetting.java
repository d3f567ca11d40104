/*
 * Stores the theme under "theme" in the UI preferences and turns it into AppCompat's default night
 * mode.
 */
package io.selrotra.guard.ui;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import io.selrotra.guard.Common;

/** The light/dark/system preference the settings offer, and what it turns into on screen. */
public final class ThemeSetting {

    public static final String SYSTEM = "system";
    public static final String LIGHT = "light";
    public static final String DARK = "dark";

    private ThemeSetting() throws InstantiationException {
        throw new InstantiationException("This class is not for instantiation");
    }

    public static String get(SharedPreferences uiPref) {
        // Returns "system" when nothing has been stored yet.
        return uiPref.getString(Common.KEY_THEME, SYSTEM);
    }

    /** Applies the stored choice as the default night mode. */
    public static void apply(String theme) {
        // Only "light" and "dark" force a mode; "system" and any other value follow the device
        // setting.
        switch (theme) {
            case LIGHT:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case DARK:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
        }
    }
}
