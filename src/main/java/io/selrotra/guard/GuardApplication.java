/*
 * Reads the stored theme choice from the UI preferences file and applies it in
 * Application.onCreate, which runs before any activity is created.
 */
package io.selrotra.guard;

import android.app.Application;

import io.selrotra.guard.ui.ThemeSetting;

/**
 * Application class for Guard.
 * Applies the saved theme preference on startup.
 */
public class GuardApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Apply the user's saved theme as early as possible
        ThemeSetting.apply(ThemeSetting.get(getSharedPreferences(Common.UI_PREFS, MODE_PRIVATE)));
    }
}
