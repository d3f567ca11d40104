/*
 * Keeps ModSettings readable for the module, which reads it through XSharedPreferences from inside
 * other apps: the file, its shared_prefs folder and the data folder above it are made readable by
 * others at start, and, while a screen is visible, again after each change (every write of the
 * file sets it back to private). The work runs on one background thread.
 */
package io.selrotra.guard;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import io.selrotra.guard.ui.UIUtils;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class PrefFileManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    /** SharedPreferences.apply writes the file a moment after the change is announced. */
    private static final long WRITE_DELAY_MILLIS = 500;

    private static PrefFileManager instance;

    private final Context context;
    private final SharedPreferences modPref;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(
            runnable -> {
                Thread thread = new Thread(runnable, "XLR8Guard-prefs");
                thread.setDaemon(true);
                return thread;
            });

    private PrefFileManager(Context context) {
        this.context = context;
        this.modPref = UIUtils.modPref(context);
    }

    public static synchronized PrefFileManager getInstance(Context context) {
        if (instance == null) {
            instance = new PrefFileManager(context.getApplicationContext());
        }
        return instance;
    }

    public void fixFolderPermissionsAsync() {
        worker.execute(this::fixFolderPermissions);
    }

    public void onResume() {
        modPref.registerOnSharedPreferenceChangeListener(this);
    }

    public void onPause() {
        modPref.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        worker.schedule(this::fixFolderPermissions, WRITE_DELAY_MILLIS, TimeUnit.MILLISECONDS);
    }

    private void fixFolderPermissions() {
        Context storage = ContextCompat.createDeviceProtectedStorageContext(context);
        File dataDir = ContextCompat.getDataDir(storage != null ? storage : context);
        File prefsDir = new File(dataDir, "shared_prefs");
        for (File folder : new File[]{dataDir, prefsDir}) {
            folder.setExecutable(true, false);
            folder.setReadable(true, false);
        }
        new File(prefsDir, Common.MOD_PREFS + ".xml").setReadable(true, false);
    }
}
