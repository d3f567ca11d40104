/*
 * Drives the main screen after a launch through the package manager's launcher intent, as a home
 * screen would. Tests cover the title and default mode, the app list with stats, icons and search,
 * and opening an app's page. They also cover how the mode menu and per-app switches change
 * blocking, the inactive banner, the about link and the stored theme. launch, list and row are
 * shared with SettingsDialogTest, which opens its dialogs on a launched MainActivity.
 */
package io.selrotra.guard.ui;

import static io.selrotra.guard.Screens.install;
import static io.selrotra.guard.Screens.texts;
import static io.selrotra.guard.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import io.selrotra.guard.Common;
import io.selrotra.guard.GuardApplication;
import io.selrotra.guard.R;
import io.selrotra.guard.Screens;
import io.selrotra.guard.providers.AdEvent;
import io.selrotra.guard.stats.StatsDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Screens.newProcess();
    }

    /** Starts the app as the launcher does. */
    @SuppressWarnings("unchecked")
    public static MainActivity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(Common.PACKAGE_NAME);
        ResolveInfo target = app.getPackageManager().resolveActivity(launcher, 0);
        MainActivity activity = Robolectric.buildActivity(
                (Class<MainActivity>) Class.forName(target.activityInfo.name), launcher).setup().get();
        waitFor(() -> list(activity).getAdapter().getItemCount() > 0);
        return activity;
    }

    public static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.app_list);
    }

    /** The row that shows the app name, laid out. */
    static View row(MainActivity activity, String name) {
        RecyclerView list = list(activity);
        // RecyclerView only creates child views after a layout pass; fixed 1000 by 4000 bounds lay
        // out enough rows to find one. Returns null when no row shows the name.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static Toolbar toolbar(MainActivity activity) {
        return activity.findViewById(R.id.toolbar);
    }

    @Test
    public void startsThroughTheLauncherAndShowsItsScreen() throws Exception {
        // Checks that the manifest's application class is the one Robolectric created.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GuardApplication);
        MainActivity activity = launch();
        assertEquals("XLR8 Guard", activity.getSupportActionBar().getTitle().toString());
        assertNotNull(toolbar(activity).getMenu().findItem(R.id.action_search));
        // Prints every text on the screen as a diagnostic; nothing is asserted on it.
        for (String line : texts(activity.getWindow().getDecorView())) {
            System.out.println(line);
        }
        assertEquals("Selected apps",
                ((MaterialAutoCompleteTextView) activity.findViewById(R.id.mode_menu)).getText().toString());
    }

    @Test
    public void listsInstalledAppsWithTheirStatsAndSearchFiltersThem() throws Exception {
        install("com.maps", "Maps", false);
        install("com.notes", "Notes", false);
        // A system app is hidden by default; SettingsDialogTest shows the count growing by one
        // once system apps are shown.
        install("com.system.ui", "System UI", true);
        StatsDatabase.get(RuntimeEnvironment.getApplication()).recordEvents("com.maps",
                Collections.singletonList(new AdEvent(AdEvent.Kind.BLOCKED, "unityads", "UnityAds",
                        System.currentTimeMillis(), 3)));
        MainActivity activity = launch();
        assertEquals(3, list(activity).getAdapter().getItemCount());
        // The blocked event's count of 3 appears in the Maps row; Notes has no stats, so its stats
        // view is hidden.
        assertTrue(texts(row(activity, "Maps")).contains("3 ads blocked"));
        assertEquals(View.GONE, row(activity, "Notes").findViewById(R.id.app_stats).getVisibility());
        ImageView icon = row(activity, "Maps").findViewById(R.id.app_icon);
        // Icons load in the background.
        waitFor(() -> icon.getDrawable() != null);

        SearchView search = (SearchView) toolbar(activity).getMenu().findItem(R.id.action_search)
                .getActionView();
        // Search ignores case, so "MAP" leaves only Maps.
        search.setQuery("MAP", false);
        assertEquals(1, list(activity).getAdapter().getItemCount());

        row(activity, "Maps").performClick();
        // Clicking a row starts AppPageActivity with the package in the "package" extra.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppPageActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("com.maps", page.getStringExtra("package"));
    }

    @Test
    public void modeMenuAndAppSwitchesDecideWhereAdsAreBlocked() throws Exception {
        install("com.maps", "Maps", false);
        MainActivity activity = launch();
        SharedPreferences modPref = UIUtils.modPref(activity);
        MaterialSwitch mapsSwitch = row(activity, "Maps").findViewById(R.id.app_switch);
        // In the default mode an app is off until its switch is clicked.
        assertFalse(Common.isBlockingEnabled(modPref, "com.maps"));
        mapsSwitch.performClick();
        assertTrue(Common.isBlockingEnabled(modPref, "com.maps"));

        MaterialAutoCompleteTextView modeMenu = activity.findViewById(R.id.mode_menu);
        // Menu item 2 stores whitelist mode; the row is fetched again because the list is rebound
        // after the change.
        modeMenu.getOnItemClickListener().onItemClick(null, null, 2, 0);
        assertEquals("whitelist", modPref.getString(Common.KEY_MODE, null));
        assertEquals(activity.getString(R.string.mode_all_except_selected_hint),
                ((android.widget.TextView) activity.findViewById(R.id.mode_hint)).getText().toString());
        mapsSwitch = row(activity, "Maps").findViewById(R.id.app_switch);
        assertTrue(mapsSwitch.isChecked());
        // In this mode the switch still shows blocking as on, and clicking it turns blocking off
        // for Maps.
        mapsSwitch.performClick();
        assertFalse(Common.isBlockingEnabled(modPref, "com.maps"));

        // Item 0 blocks every app, so each row hides its switch.
        modeMenu.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertTrue(Common.isBlockingEnabled(modPref, "com.maps"));
        assertEquals(View.GONE, row(activity, "Maps").findViewById(R.id.app_switch).getVisibility());
    }

    @Test
    public void inactiveBannerShowsWhileTheModuleIsOff() throws Exception {
        MainActivity activity = launch();
        // Nothing hooks Util.xposedEnabled here, so the module counts as off and the banner shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inactive_banner).getVisibility());
    }

    @Test
    public void aboutOpensItsLink() throws Exception {
        MainActivity activity = launch();
        toolbar(activity).getMenu().performIdentifierAction(R.id.action_about, 0);
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, about.getAction());
        // The about action sends ACTION_VIEW with a URI.
        assertNotNull(about.getData());
    }

    @Test
    public void storedThemeIsAppliedAtStart() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(Common.UI_PREFS, 0).edit().putString(Common.KEY_THEME, "dark").commit();
        // commit writes the theme before onCreate is run again, and onCreate applies it as night
        // mode.
        app.onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
