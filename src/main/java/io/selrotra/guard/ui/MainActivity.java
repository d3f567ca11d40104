/*
 * Lists installed apps with their blocking stats and lets the user choose the global mode, search
 * by name and open the settings. onResume and pull-to-refresh call loadApps, which reads packages
 * and the stats database on one background thread and posts both back to the main thread. showApps
 * filters the cached list by the current query and hands it, with the stats, to the adapter. The
 * mode menu writes the mode preference only when the user picks a mode, and loading apps also
 * seeds default settings for system apps that have none.
 */
package io.selrotra.guard.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import io.selrotra.guard.Common;
import io.selrotra.guard.PrefFileManager;
import io.selrotra.guard.R;
import io.selrotra.guard.blocker.Util;
import io.selrotra.guard.stats.AppStats;
import io.selrotra.guard.stats.StatsDatabase;
import io.selrotra.guard.ui.adapter.AppsAdapter;
import io.selrotra.guard.ui.dialog.SettingsDialogFragment;
import io.selrotra.guard.ui.models.AppDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    private SharedPreferences modPref;
    private PrefFileManager prefFileManager;
    /**
     * UI-only preferences, holding here whether system apps are listed.
     */
    private SharedPreferences uiPref;
    private AppsAdapter adapter;
    private TextView modeHint;
    private SwipeRefreshLayout swipeRefresh;
    private final ExecutorService appLoader = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Full sorted list from the last load; showApps filters it without reloading.
     */
    private List<AppDetails> apps = new ArrayList<>();
    private Map<String, AppStats> stats = Collections.emptyMap();
    /**
     * Current search text; empty means every loaded app is shown.
     */
    private String query = "";

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Created here, before onCreate and onStart, both of which use it.
        prefFileManager = PrefFileManager.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onPause in onStop, so the manager is told when the screen starts and stops
        // being visible.
        prefFileManager.onResume();
    }

    @Override
    protected void onStop() {
        prefFileManager.onPause();
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefFileManager.fixFolderPermissionsAsync();
        uiPref = getSharedPreferences(Common.UI_PREFS, Context.MODE_PRIVATE);
        modPref = UIUtils.modPref(this);

        setContentView(R.layout.activity_main);
        setSupportActionBar(findViewById(R.id.toolbar));

        // Banner shows whenever Util.xposedEnabled() reports false.
        findViewById(R.id.inactive_banner).setVisibility(
                Util.xposedEnabled() ? View.GONE : View.VISIBLE);

        // Must exist before setUpModeMenu, since showMode passes the mode to the adapter.
        adapter = new AppsAdapter(this, modPref);
        RecyclerView appList = findViewById(R.id.app_list);
        appList.setLayoutManager(new LinearLayoutManager(this));
        appList.setAdapter(adapter);

        modeHint = findViewById(R.id.mode_hint);
        setUpModeMenu(findViewById(R.id.mode_menu));

        swipeRefresh = findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(this::loadApps);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back sends the task to the background instead of finishing this activity.
                moveTaskToBack(true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume so changes made on an app's page show up in the list.
        loadApps();
    }

    @Override
    protected void onDestroy() {
        appLoader.shutdownNow();
        super.onDestroy();
    }

    private void setUpModeMenu(MaterialAutoCompleteTextView modeMenu) {
        // Labels follow the enum's declaration order, so the clicked position indexes straight
        // back into modes.
        BlockingMode[] modes = BlockingMode.values();
        String[] labels = new String[modes.length];
        for (int i = 0; i < modes.length; i++) {
            labels[i] = getString(modes[i].label);
        }
        modeMenu.setSimpleItems(labels);
        modeMenu.setOnItemClickListener((parent, view, position, id) ->
                showMode(modes[position], true));

        BlockingMode selected = BlockingMode.fromPref(
                modPref.getString(Common.KEY_MODE, Common.VALUE_MODE_BLACKLIST));
        // Passing false keeps the dropdown from filtering its items by this text; showMode is told
        // the change is not from the user, so the stored mode is not rewritten.
        modeMenu.setText(getString(selected.label), false);
        showMode(selected, false);
    }

    private void showMode(BlockingMode mode, boolean changedByUser) {
        if (changedByUser) {
            modPref.edit().putString(Common.KEY_MODE, mode.prefValue).apply();
        }
        modeHint.setText(mode.hint);
        adapter.setMode(mode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setQueryHint(getString(R.string.search_hint));
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Submitting is left to the default handling; filtering already happens on every
                // text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                query = text;
                showApps();
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            SettingsDialogFragment.newInstance().show(getSupportFragmentManager(), "settings");
            return true;
        }
        if (id == R.id.action_about) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://repo.example/ad-shield")));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Reloads the installed apps and their stats in the background. */
    public void loadApps() {
        // The spinner is also shown for loads started by onResume, and is cleared in the posted
        // task unless the activity is gone.
        swipeRefresh.setRefreshing(true);
        boolean withSystem = uiPref.getBoolean(Common.KEY_SHOW_SYSTEM_APPS, false);
        PackageManager pm = getPackageManager();
        StatsDatabase db = StatsDatabase.get(this);

        // The package manager, database and system-app flag are fetched on the main thread; only
        // the reads run in the background.
        appLoader.execute(() -> {
            List<AppDetails> installed = readInstalledApps(pm, withSystem);
            Map<String, AppStats> recent = db.readAll();
            mainHandler.post(() -> {
                if (isDestroyed()) {
                    return;
                }
                apps = installed;
                stats = recent;
                showApps();
                swipeRefresh.setRefreshing(false);
            });
        });
    }

    private List<AppDetails> readInstalledApps(PackageManager pm, boolean withSystem) {
        List<AppDetails> installed = new ArrayList<>();
        SharedPreferences.Editor defaults = null;

        for (PackageInfo pack : pm.getInstalledPackages(0)) {
            // System apps are listed only when the setting asks for them, but seeding their
            // defaults happens whether or not they are listed.
            boolean system = (pack.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (withSystem || !system) {
                installed.add(new AppDetails(
                        pack.applicationInfo.loadLabel(pm).toString(),
                        pack.packageName, pack.applicationInfo));
            }
            // Only apps with no stored per-package boolean are seeded: false for the package key
            // and true for its whitelist key, so they are not blocked in SELECTED or
            // ALL_EXCEPT_SELECTED mode. One editor is created lazily and applied once after the
            // loop.
            if (system && !modPref.contains(pack.packageName)) {
                // system apps without a stored setting default to not blocked
                if (defaults == null) {
                    defaults = modPref.edit();
                }
                defaults.putBoolean(pack.packageName, false)
                        .putBoolean(Common.getWhiteListKey(pack.packageName), true);
            }
        }
        if (defaults != null) {
            defaults.apply();
        }

        // Case-insensitive order by the displayed label.
        Collections.sort(installed, new Comparator<AppDetails>() {
            @Override
            public int compare(AppDetails a, AppDetails b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        return installed;
    }

    private void showApps() {
        // Both sides are lower-cased with Locale.ROOT, so "MAPS" matches an app named "Maps"; a
        // new list is built each time.
        String filter = query.toLowerCase(Locale.ROOT);
        List<AppDetails> shown = new ArrayList<>();
        for (AppDetails app : apps) {
            if (filter.isEmpty() || app.getName().toLowerCase(Locale.ROOT).contains(filter)) {
                shown.add(app);
            }
        }
        adapter.setApps(shown, stats);
    }
}
