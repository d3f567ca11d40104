/*
 * Runs the Xposed module end to end inside Robolectric. Each test builds a new module instance
 * from the entry class named in the assets and starts it with initZygote. It then commits the
 * module's preferences for a simulated game, loads that package into the module and runs the app's
 * onCreate. Hooked methods are called through XposedBridge.invokeHooked. The assertions check
 * which hooks exist, what a hook did to the call (a refused lookup, a WebView load that never
 * happened) and what arrived in StatsDatabase. Settings are committed before handleLoadPackage so
 * the module sees them when the package loads.
 */
package io.selrotra.guard.blocker;

import static io.selrotra.guard.Screens.blocked;
import static io.selrotra.guard.Screens.loaded;
import static io.selrotra.guard.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.unity3d.ads.UnityAds;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedBridge;

import io.selrotra.guard.Common;
import io.selrotra.guard.Screens;
import io.selrotra.guard.providers.AdEvent;
import io.selrotra.guard.providers.EventReporter;
import io.selrotra.guard.stats.AppReport;
import io.selrotra.guard.stats.StatsDatabase;
import io.selrotra.guard.ui.UIUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class GuardModuleTest {
    /**
     * Package name of the simulated app, used for every per-app preference key and stats lookup.
     */
    private static final String GAME = "com.game";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences the app's screens get from UIUtils.modPref, so each test writes
     * settings the way the UI does.
     */
    private SharedPreferences modPref;
    /**
     * Kept as Object and cast to the Xposed hook interfaces, because the class is only known by
     * the name read from the asset.
     */
    private Object module;

    @Before
    public void startModule() throws Throwable {
        Screens.newProcess();
        modPref = UIUtils.modPref(app);
        // Points the xposed.prefs.dir property at the shared_prefs folder in device-protected
        // storage, so the module side and modPref use the same preference files.
        File prefsDir = new File(ContextCompat.getDataDir(ContextCompat.createDeviceProtectedStorageContext(app)),
                "shared_prefs");
        System.setProperty("xposed.prefs.dir", prefsDir.getPath());
        // The framework's part: the class that assets/xposed_init names, started with the apk.
        String entry = new String(Files.readAllBytes(Paths.get("src/main/assets/xposed_init")),
                StandardCharsets.UTF_8).trim();
        // Reflection needs a no-argument constructor on the entry class; trim removes the asset's
        // trailing newline before the class lookup.
        module = Class.forName(entry).getDeclaredConstructor().newInstance();
        IXposedHookZygoteInit.StartupParam startup = new IXposedHookZygoteInit.StartupParam();
        // initZygote gets the packaged resources file as the module path.
        startup.modulePath = "target/resources.ap_";
        ((IXposedHookZygoteInit) module).initZygote(startup);
    }

    /** The app starts with the module's settings as the app wrote them. */
    private void loadGame(SharedPreferences.Editor settings) throws Throwable {
        // commit writes synchronously, unlike apply, so the preference file is on disk before
        // handleLoadPackage runs.
        settings.commit();
        ((IXposedHookLoadPackage) module).handleLoadPackage(loaded(GAME));
        // Calling the hooked callApplicationOnCreate plays the app's start, so anything the module
        // hooked there (such as reporting detected networks) runs.
        XposedBridge.invokeHooked(Instrumentation.class.getMethod("callApplicationOnCreate",
                Application.class), new Instrumentation(), app);
    }

    /**
     * Resolves a host through any hook on getAllByName; a refused host comes back as
     * UnknownHostException.
     */
    private static Object lookUp(String host) throws Throwable {
        return XposedBridge.invokeHooked(InetAddress.class.getMethod("getAllByName", String.class),
                null, host);
    }

    @Test
    public void blockingOffForTheAppInstallsNoHook() throws Throwable {
        // With blacklist mode set and no per-app flag for GAME, the test expects neither the ad
        // SDK nor DNS lookups to be hooked.
        loadGame(modPref.edit().putString(Common.KEY_MODE, Common.VALUE_MODE_BLACKLIST));
        assertFalse(XposedBridge.isHooked(UnityAds.class.getMethod("load", String.class,
                UnityAds.IUnityAdsLoadListener.class)));
        assertFalse(XposedBridge.isHooked(InetAddress.class.getMethod("getAllByName", String.class)));
    }

    @Test
    public void blockersHitsReachTheAppsReport() throws Throwable {
        // Auto mode turns blocking on for GAME without any per-app flag.
        loadGame(modPref.edit().putString(Common.KEY_MODE, Common.VALUE_MODE_AUTO));
        StatsDatabase db = StatsDatabase.get(app);
        // Detected networks are written in the background, so the test polls until GAME has a row.
        waitFor(() -> db.readAll().containsKey(GAME));
        // Detected networks are stored as one space-separated string in this order.
        assertEquals("LevelPlay UnityAds TelegramSponsored", db.readAll().get(GAME).getAdNetworks());
        // One call to the hooked load, with a placement name and no listener, is expected to count
        // as one blocked ad.
        XposedBridge.invokeHooked(UnityAds.class.getMethod("load", String.class,
                UnityAds.IUnityAdsLoadListener.class), null, "rewarded", null);
        AppReport report = blocked(GAME, 1);
        // The block is credited to provider id unityads and also counted in today's total.
        assertEquals("unityads", report.providers.get(0).providerId);
        assertEquals(1, report.blockedToday);
    }

    @Test
    public void providersWithoutBlockingRunNoBlocker() throws Throwable {
        // Blocking is on for GAME, but unityads is listed as a provider exception. Its blocker is
        // therefore not hooked (canShow stays plain), and UnityAds also drops out of the reported
        // network list.
        loadGame(modPref.edit().putBoolean(GAME, true)
                .putStringSet(Common.providerExceptionsKey(GAME), Collections.singleton("unityads")));
        assertFalse(XposedBridge.isHooked(UnityAds.class.getMethod("canShow")));
        waitFor(() -> StatsDatabase.get(app).readAll().containsKey(GAME));
        assertEquals("LevelPlay TelegramSponsored", StatsDatabase.get(app).readAll().get(GAME).getAdNetworks());
    }

    @Test
    public void adScreenStartIsReportedAsShown() throws Throwable {
        loadGame(modPref.edit().putString(Common.KEY_MODE, Common.VALUE_MODE_AUTO));
        // An explicit Intent for the SDK's ad activity inside GAME; starting it should be logged
        // as a SHOWN event.
        Intent adScreen = new Intent().setClassName(GAME, "com.unity3d.services.ads.adunit.AdUnitActivity");
        // Matches the seven-parameter execStartActivity overload; -1 is the request code.
        XposedBridge.invokeHooked(Instrumentation.class.getMethod("execStartActivity", Context.class,
                IBinder.class, IBinder.class, android.app.Activity.class, Intent.class, int.class,
                Bundle.class), new Instrumentation(), app, null, null, null, adScreen, -1, null);
        StatsDatabase db = StatsDatabase.get(app);
        waitFor(() -> !db.readReport(GAME).recent.isEmpty());
        AdEvent shown = db.readReport(GAME).recent.get(0);
        assertEquals(AdEvent.Kind.SHOWN, shown.kind);
        assertEquals("unityads", shown.providerId);
        // The detail is the activity's simple class name, not the full name.
        assertEquals("AdUnitActivity", shown.detail);
    }

    @Test
    public void lookupsAreAttributedAndAdHostsRefused() throws Throwable {
        StatsDatabase db = StatsDatabase.get(app);
        // Two earlier LOOKUP events, seeded before the module loads, let it learn that these hosts
        // belong to unityads.
        db.recordEvents(GAME, Arrays.asList(
                new AdEvent(AdEvent.Kind.LOOKUP, "unityads", "localhost", 1, 1),
                new AdEvent(AdEvent.Kind.LOOKUP, "unityads", "config.unityads.example", 1, 2)));
        // blockedHostsKey holds the hosts the user blocked for this one app.
        loadGame(modPref.edit().putString(Common.KEY_MODE, Common.VALUE_MODE_AUTO)
                .putStringSet(Common.blockedHostsKey(GAME), Collections.singleton("tracker.example")));
        // Both the provider memory and the ad host list load in the background, so the test waits
        // for each before looking anything up.
        waitFor(() -> "unityads".equals(EventReporter.rememberedProvider("localhost")));
        waitFor(() -> AdHostList.get().contains("doubleclick.net"));

        // localhost resolves normally; the repeated lookup checks that a known host is not added
        // twice.
        lookUp("localhost");
        lookUp("localhost");
        // The first host is refused as a subdomain of a listed ad domain. The second is refused as
        // the user-blocked tracker.example despite its upper case and trailing dot.
        for (String host : new String[]{"stats.g.doubleclick.net", "TRACKER.example."}) {
            try {
                lookUp(host);
                // Reached only if the lookup returned instead of throwing.
                fail(host);
            } catch (UnknownHostException expected) {
                // refused
            }
        }
        // The two refused hosts have no provider, so they are reported under otherHosts.
        waitFor(() -> db.readReport(GAME).otherHosts.size() == 2);
        for (AppReport.ProviderReport provider : db.readReport(GAME).providers) {
            if (provider.providerId.equals("unityads")) {
                // Hosts stay in first-seen order from the seeded events, and localhost appears
                // once despite two more lookups.
                assertEquals(Arrays.asList("localhost", "config.unityads.example"), provider.hosts);
            }
        }
    }

    @Test
    public void urlFilterStopsAdUrlsOutsideTheExceptions() throws Throwable {
        // The per-app flag plus the GAME + "_url" flag turn the URL filter on; ok.example is a URL
        // exception.
        loadGame(modPref.edit().putBoolean(GAME, true).putBoolean(GAME + "_url", true)
                .putStringSet(Common.KEY_URL_EXCEPTIONS, new HashSet<>(Arrays.asList("ok.example"))));
        WebView web = new WebView(app);
        // An ad path on an unexcepted host; the second call shows that an ad domain in the referer
        // header also stops a load.
        XposedBridge.invokeHooked(WebView.class.getMethod("loadUrl", String.class), web,
                "https://news.example/ads/banner.js");
        XposedBridge.invokeHooked(WebView.class.getMethod("loadUrl", String.class, java.util.Map.class),
                web, "https://news.example/a.js",
                Collections.singletonMap("referer", "https://doubleclick.net/x"));
        // No URL reached the WebView, so both loads were stopped by the hook.
        assertNull(shadowOf(web).getLastLoadedUrl());
        XposedBridge.invokeHooked(WebView.class.getMethod("loadUrl", String.class), web,
                "https://ok.example/ads/banner.js");
        // The same ad path on an excepted host goes through unchanged.
        assertEquals("https://ok.example/ads/banner.js", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void ownAppSeesTheModuleActive() throws Throwable {
        // Unhooked, xposedEnabled is false; loading the module into its own package hooks it to
        // return true.
        assertFalse(Util.xposedEnabled());
        ((IXposedHookLoadPackage) module).handleLoadPackage(loaded(Common.PACKAGE_NAME));
        assertEquals(true, XposedBridge.invokeHooked(Util.class.getMethod("xposedEnabled"), null));
    }

    @Test
    public void providerKeepsOnlyValidEvents() {
        // One valid row, plus three copies that each break a single field: unknown provider, null
        // detail and unknown kind.
        ContentValues valid = new ContentValues();
        valid.put(Common.KEY_PKG_NAME, GAME);
        valid.put(Common.KEY_KIND, "LINK");
        valid.put(Common.KEY_PROVIDER, "vungle");
        valid.put(Common.KEY_DETAIL, "market");
        valid.put(Common.KEY_TIME, 5L);
        valid.put(Common.KEY_COUNT, 1);
        ContentValues unknownProvider = new ContentValues(valid);
        unknownProvider.put(Common.KEY_PROVIDER, "nobody");
        ContentValues noDestination = new ContentValues(valid);
        noDestination.putNull(Common.KEY_DETAIL);
        ContentValues badKind = new ContentValues(valid);
        badKind.put(Common.KEY_KIND, "CLICK");
        // bulkInsert returns 1 and one event is stored, so invalid rows are skipped without
        // stopping the rest of the batch.
        assertEquals(1, app.getContentResolver().bulkInsert(Uri.parse(Common.URI_EVENTS),
                new ContentValues[]{unknownProvider, valid, noDestination, badKind}));
        assertEquals(1, StatsDatabase.get(app).readReport(GAME).recent.size());
    }
}
