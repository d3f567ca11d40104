/*
 * Holds the fixed list of known ad providers and resolves class names, stacks, blocker ids and
 * provider ids against it. Each lookup scans the list in order, so byId and forBlocker return the
 * first match. forClass picks the longest matching prefix regardless of order. The factories set
 * the two flags: network gives mediator false and recordsLookups true, mediator gives both true,
 * and ownAds gives both false.
 */
package io.selrotra.guard.providers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** All known advertising providers. */
public final class ProviderCatalogue {
    /**
     * Trailing entries pass no blocker ids, so hasBlocker is false for them, but their classes are
     * still attributed. Prefixes ending in a dot match a whole package, while the AdUtil entry
     * matches that class name and any name that begins with it.
     */
    public static final List<Provider> ALL = Collections.unmodifiableList(Arrays.asList(
            network("ad2iction", "Ad2iction", new String[]{"com.ad2iction."}, "Ad2iction"),
            network("adbert", "Adbert", new String[]{"com.adbert."}, "Adbert"),
            network("adcolony", "AdColony", new String[]{"com.adcolony."}, "Adcolony"),
            network("adfurikun", "Adfurikun",
                    new String[]{"jp.tjkapp.adfurikunsdk."}, "Adfurikun"),
            network("admarvel", "AdMarvel", new String[]{"com.admarvel."}, "AdMarvel"),
            network("adtech", "ADTECH", new String[]{"com.adtech."}, "Adtech"),
            network("amazon", "Amazon Publisher Services",
                    new String[]{"com.amazon.device.ads.", "com.amazon.aps."}, "Amazon"),
            network("amobee", "Amobee", new String[]{"com.amobee."}, "Amobee"),
            network("aotter", "Aotter", new String[]{"com.aotter."}, "Aotter"),
            network("appbrain", "AppBrain", new String[]{"com.appbrain."}, "AppBrain"),
            mediator("applovin", "AppLovin",
                    new String[]{"com.applovin."}, "Applovin"),
            network("appnext", "Appnext", new String[]{"com.appnext."}, "Appnext"),
            network("appodeal", "Appodeal", new String[]{"com.appodeal."}, "AppodealMRAID"),
            network("avocarrot", "Avocarrot", new String[]{"com.avocarrot."}, "Avocarrot"),
            network("bonzai", "Bonzai", new String[]{"com.bonzai."}, "Bonzai"),
            network("chartboost", "Chartboost", new String[]{"com.chartboost."}, "Chartboost"),
            network("clickforce", "ClickForce", new String[]{"com.adcustom."}, "Clickforce"),
            network("domob", "Domob", new String[]{"cn.domob."}, "Domob"),
            network("facebook", "Meta Audience Network",
                    new String[]{"com.facebook.ads."}, "Facebook"),
            network("flurry", "Flurry", new String[]{"com.flurry."}, "Flurry"),
            network("freewheel", "FreeWheel", new String[]{"tv.freewheel."}, "Freewheel"),
            mediator("google", "Google AdMob", new String[]{
                            "com.google.android.gms.ads.", "com.google.ads.",
                            "com.google.android.ads."}, "GoogleAdmob", "GoogleGms",
                    "GoogleGmsDoubleClick"),
            network("hodo", "Hodo", new String[]{"com.hodo."}, "Hodo"),
            network("inmobi", "InMobi", new String[]{"com.inmobi."}, "Inmobi"),
            network("intowow", "Intowow", new String[]{"com.intowow."}, "Intowow"),
            mediator("levelplay", "ironSource LevelPlay",
                    new String[]{"com.ironsource.", "com.unity3d.mediation."},
                    "LevelPlay", "Ironsource"),
            network("madserve", "mAdserve", new String[]{"com.adsdk.sdk.banner."}, "mAdserve"),
            network("madvertise", "Madvertise", new String[]{"de.madvertise."}, "Madvertise"),
            network("masad", "MasAd", new String[]{"mediba.ad."}, "MasAd"),
            network("mdotm", "MdotM", new String[]{"com.mdotm."}, "MdotM"),
            network("millennial", "Millennial Media",
                    new String[]{"com.millennialmedia."}, "Millennial"),
            network("mobclix", "Mobclix", new String[]{"com.mobclix."}, "Mobclix"),
            network("mobfox", "MobFox",
                    new String[]{"com.adsdk.sdk.", "com.mobfox."}, "MobFox"),
            network("mopub", "MoPub", new String[]{"com.mopub."}, "MoPub"),
            network("nend", "nend", new String[]{"net.nend."}, "Nend"),
            network("og", "OG", new String[]{"com.og."}, "Og"),
            network("onelouder", "OneLouder", new String[]{"com.onelouder."}, "Onelouder"),
            network("openx", "OpenX", new String[]{"com.openx."}, "OpenX"),
            network("smartadserver", "Smart AdServer",
                    new String[]{"com.smartadserver."}, "SmartAdserver"),
            network("sourcekit", "Nexage MRAID", new String[]{"org.nexage."}, "SourcekitMRAID"),
            network("startapp", "Start.io", new String[]{"com.startapp."}, "Startapp"),
            network("tapfortap", "Tap for Tap", new String[]{"com.tapfortap."}, "Tapfortap"),
            network("twmads", "TWMads",
                    new String[]{"com.taiwanmobile.pt.adp."}, "TWMads"),
            network("unityads", "Unity Ads",
                    new String[]{"com.unity3d.ads.", "com.unity3d.services."}, "UnityAds"),
            network("vpadn", "Vpadn", new String[]{"com.vpadn."}, "Vpadn"),
            network("vpon", "Vpon", new String[]{"com.vpon."}, "Vpon"),
            network("vungle", "Vungle", new String[]{"com.vungle."}, "Vungle"),
            network("waystorm", "Waystorm", new String[]{"com.waystorm."}, "Waystorm"),
            network("yandex", "Yandex Ads", new String[]{"com.yandex.mobile.ads."}, "Yandex"),
            ownAds("coinmarketcap", "CoinMarketCap ads",
                    new String[]{"com.coinmarketcap.android.ad.", "com.coinmarketcap.android.util.AdUtil"},
                    "CoinMarketCap"),
            ownAds("telegram", "Telegram sponsored messages",
                    new String[]{"org.telegram.tgnet."}, "TelegramSponsored"),
            network("pangle", "Pangle",
                    new String[]{"com.bytedance.sdk.openadsdk.", "com.pangle."}),
            network("mintegral", "Mintegral", new String[]{"com.mbridge.msdk."}),
            network("bigo", "Bigo Ads", new String[]{"sg.bigo.ads."}),
            network("moloco", "Moloco", new String[]{"com.moloco.sdk."}),
            network("dtexchange", "DT Exchange", new String[]{"com.fyber.", "com.digitalturbine."})));

    private ProviderCatalogue() {
    }

    /**
     * Exact id match; an unknown or null id gives null.
     */
    public static Provider byId(String id) {
        for (Provider p : ALL) if (p.id.equals(id)) return p;
        return null;
    }

    /** The provider that owns the given blocker. */
    public static Provider forBlocker(String blockerId) {
        // Blocker ids match exactly, case included, so GoogleGms gives the google provider; an
        // unlisted id gives null.
        for (Provider p : ALL) if (p.blockers.contains(blockerId)) return p;
        return null;
    }

    /** Longest-prefix match, so nested SDK packages resolve to the most specific provider. */
    public static Provider forClass(String className) {
        if (className == null) return null;
        Provider best = null;
        int bestLength = 0;
        for (Provider provider : ALL)
            for (String prefix : provider.packages)
                if (prefix.length() > bestLength && className.startsWith(prefix)) {
                    best = provider;
                    bestLength = prefix.length();
                }
        return best;
    }

    /**
     * Attributes a call to the first provider found in the stack, or to none
     * when that provider does not record lookups.
     */
    public static Provider forStack(StackTraceElement[] stack) {
        // Frames are scanned from index 0, the most recent call, so the provider nearest the call
        // decides. An ownAds provider there ends the search with null even if a network sits
        // further out.
        for (StackTraceElement frame : stack) {
            Provider provider = forClass(frame.getClassName());
            if (provider == null) continue;
            return provider.recordsLookups ? provider : null;
        }
        return null;
    }

    /** Builds a BLOCKED event from a local Guard blocker hit. */
    public static AdEvent blockedEvent(String hook, long time) {
        // The hook string is cut at its first '#', and the part before it is taken as a class
        // name: com.mopub.Ads#show gives provider mopub and detail Ads. A null hook gives a null
        // provider and detail.
        String method = hook == null ? null : hook.split("#", 2)[0];
        Provider provider = forClass(method);
        // Whichever of the last '.' or '$' comes later ends the qualifier, so a.B$C keeps only C.
        String detail = method == null ? null
                : method.substring(Math.max(method.lastIndexOf('.'),
                        method.lastIndexOf('$')) + 1);
        // A hit outside the catalogue still yields an event with a null provider id, which
        // EventValidation accepts.
        return new AdEvent(AdEvent.Kind.BLOCKED, provider == null ? null : provider.id,
                detail, time, 1);
    }

    private static Provider network(String id, String name, String[] packages,
                                    String... blockers) {
        return new Provider(id, name, packages, blockers, false, true);
    }

    private static Provider mediator(String id, String name, String[] packages,
                                     String... blockers) {
        return new Provider(id, name, packages, blockers, true, true);
    }

    /**
     * forStack returns null for these providers, so links started from their code never become
     * LINK events.
     */
    private static Provider ownAds(String id, String name, String[] packages,
                                   String... blockers) {
        return new Provider(id, name, packages, blockers, false, false);
    }
}
