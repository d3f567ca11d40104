/*
 * Covers the per-app page and the details sheet. Before each test, one non-system app gets two
 * detected networks and four events: a blocked event with count 2, one shown ad screen, one lookup
 * tied to a provider and one lookup without a provider. Each test opens the page through its
 * intent, waits for the totals text, then clicks switches. It checks what ProviderSettings and the
 * module preferences read back afterwards. Other tests cover the warning for an apk that carries a
 * certain native library and the details sheet with and without stats.
 */
package io.selrotra.guard.ui;

import static io.selrotra.guard.Screens.install;
import static io.selrotra.guard.Screens.texts;
import static io.selrotra.guard.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import io.selrotra.guard.Common;
import io.selrotra.guard.R;
import io.selrotra.guard.Screens;
import io.selrotra.guard.providers.AdEvent;
import io.selrotra.guard.providers.ProviderSettings;
import io.selrotra.guard.stats.AppStats;
import io.selrotra.guard.stats.StatsDatabase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppPageActivityTest {
    /**
     * Gives a throwaway file to write a fake apk into.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fillStats() throws Exception {
        Screens.newProcess();
        // The last argument is false, so the app is installed as a non-system app.
        install("com.game", "Game", false);
        long now = System.currentTimeMillis();
        StatsDatabase db = StatsDatabase.get(app);
        db.recordNetwork("com.game", "UnityAds");
        db.recordNetwork("com.game", "LevelPlay");
        // All events are stamped now, so the blocked event's count of 2 shows both as a total and
        // as today's figure.
        db.recordEvents("com.game", Arrays.asList(
                new AdEvent(AdEvent.Kind.BLOCKED, "unityads", "UnityAds", now, 2),
                new AdEvent(AdEvent.Kind.SHOWN, "levelplay", "LevelPlayActivity", now, 1),
                new AdEvent(AdEvent.Kind.LOOKUP, "unityads", "ads.unity3d.com", now, 1),
                new AdEvent(AdEvent.Kind.LOOKUP, null, "tracker.example", now, 1)));
    }

    private AppPageActivity open(String packageName) {
        // setup drives the activity to resumed; the totals are filled in the background, so
        // non-empty text means the report has loaded.
        AppPageActivity page = Robolectric.buildActivity(AppPageActivity.class,
                AppPageActivity.intent(app, packageName, "Game")).setup().get();
        waitFor(() -> ((TextView) page.findViewById(R.id.page_totals)).length() > 0);
        return page;
    }

    /**
     * Returns the first direct child whose texts include the given text; throws AssertionError
     * carrying the text, so a missing row fails with its name.
     */
    private static View rowWith(ViewGroup rows, String text) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(text)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError(text);
    }

    @Test
    public void showsTheReportAndEditsTheAppsSettings() {
        AppPageActivity page = open("com.game");
        SharedPreferences modPref = UIUtils.modPref(page);
        assertEquals("2 ads blocked, 2 today",
                ((TextView) page.findViewById(R.id.page_totals)).getText().toString());
        ViewGroup events = page.findViewById(R.id.page_events);
        // Only two of the four seeded events become rows here; the lookups are not listed.
        assertEquals(2, events.getChildCount());
        assertTrue(texts(events).contains("Blocked UnityAds"));
        ViewGroup providers = page.findViewById(R.id.page_providers);
        // The first provider row starts with the display name, then its blocked and shown counts.
        assertEquals(Arrays.asList("Unity Ads", "2 blocked, 0 shown"),
                texts(providers.getChildAt(0)).subList(0, 2));
        assertTrue(texts(rowWith(providers, "ironSource LevelPlay")).contains("Mediates other ad networks"));
        View restartHint = page.findViewById(R.id.page_restart_hint);
        assertEquals(View.GONE, restartHint.getVisibility());

        // Switching Unity Ads off unblocks it, and the UnityAds blocker stops running while
        // LevelPlay's keeps running. The restart hint then appears.
        rowWith(providers, "Unity Ads").findViewById(R.id.provider_switch).performClick();
        assertFalse(ProviderSettings.read(modPref, "com.game").isBlocked("unityads"));
        assertTrue(ProviderSettings.read(modPref, "com.game").runsBlocker("LevelPlay"));
        assertFalse(ProviderSettings.read(modPref, "com.game").runsBlocker("UnityAds"));
        assertEquals(View.VISIBLE, restartHint.getVisibility());

        // Chosen mode stores "chosen" and removes the exception set. Providers start unblocked in
        // this mode until switched on, as the levelplay check before and after the click shows.
        page.findViewById(R.id.page_mode_chosen).performClick();
        assertEquals("chosen", modPref.getString(Common.providerModeKey("com.game"), null));
        assertFalse(modPref.contains(Common.providerExceptionsKey("com.game")));
        assertEquals(page.getString(R.string.page_mode_chosen_hint),
                ((TextView) page.findViewById(R.id.page_mode_hint)).getText().toString());
        assertFalse(ProviderSettings.read(modPref, "com.game").isBlocked("levelplay"));
        rowWith(providers, "ironSource LevelPlay").findViewById(R.id.provider_switch).performClick();
        assertTrue(ProviderSettings.read(modPref, "com.game").isBlocked("levelplay"));

        ViewGroup otherHosts = page.findViewById(R.id.page_other_hosts);
        assertEquals(View.VISIBLE, page.findViewById(R.id.page_other_hosts_label).getVisibility());
        // Blocks one host with no provider and one Unity host; the provider's host list is hidden
        // until its row is clicked.
        rowWith(otherHosts, "tracker.example").findViewById(R.id.host_switch).performClick();
        View unity = rowWith(providers, "Unity Ads");
        unity.findViewById(R.id.provider_row).performClick();
        assertEquals(View.VISIBLE, unity.findViewById(R.id.provider_hosts).getVisibility());
        rowWith(unity.findViewById(R.id.provider_hosts), "ads.unity3d.com")
                .findViewById(R.id.host_switch).performClick();
        ProviderSettings settings = ProviderSettings.read(modPref, "com.game");
        assertTrue(settings.isHostBlocked("tracker.example"));
        assertTrue(settings.isHostBlocked("ads.unity3d.com"));

        // These two controls set the GAME + "_url" flag and the app's blocking flag.
        page.findViewById(R.id.page_url_filter).performClick();
        assertTrue(modPref.getBoolean("com.game_url", false));
        page.findViewById(R.id.page_block_switch).performClick();
        assertTrue(Common.isBlockingEnabled(modPref, "com.game"));

        ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_restart, 0);
        assertEquals(page.getString(R.string.msg_app_launch_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, restartHint.getVisibility());
    }

    @Test
    public void warnsAboutAnIntegrityProtectedApp() throws Exception {
        // A zip with only an empty arm64 library entry is enough: the page looks at the apk at
        // sourceDir for that file name.
        File apk = folder.newFile("base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("lib/arm64-v8a/libpairipcore.so"));
        }
        PackageInfo info = new PackageInfo();
        info.packageName = "com.protected";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.protected";
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        // com.game has no such apk, so its page hides the warning.
        assertEquals(View.GONE, open("com.game").findViewById(R.id.page_protected).getVisibility());
        AppPageActivity page = open("com.protected");
        // The apk is checked in the background, so the test polls for the warning.
        waitFor(() -> page.findViewById(R.id.page_protected).getVisibility() == View.VISIBLE);
    }

    @Test
    public void detailsSheetShowsTheAppAndItsUrlFilter() {
        AppPageActivity page = open("com.game");
        AppStats stats = StatsDatabase.get(app).readAll().get("com.game");
        AppDetailsSheet.newInstance("Game", "com.game", stats).show(page.getSupportFragmentManager(), "details");
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("details") != null);
        View sheet = ((AppDetailsSheet) page.getSupportFragmentManager().findFragmentByTag("details"))
                .requireView();
        // Name, package, networks joined with ", " in recorded order, then the blocked count.
        assertEquals(Arrays.asList("Game", "com.game", "UnityAds, LevelPlay", "2"),
                texts(sheet).subList(0, 4));
        // Clicking the URL filter label sets the app's "_url" flag.
        sheet.findViewById(R.id.details_url_filter_label).performClick();
        assertTrue(UIUtils.modPref(page).getBoolean("com.game_url", false));

        // With null stats, the sheet shows the not-detected message.
        AppDetailsSheet.newInstance("Notes", "com.notes", null).show(page.getSupportFragmentManager(), "other");
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("other") != null);
        assertTrue(texts(((AppDetailsSheet) page.getSupportFragmentManager().findFragmentByTag("other"))
                .requireView()).contains(page.getString(R.string.msg_not_detected)));
    }
}
