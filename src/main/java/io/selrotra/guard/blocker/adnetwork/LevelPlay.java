/*
 * Registers, for the LevelPlay mediation SDK, which banner, interstitial and rewarded classes and
 * methods ApiBlocking should act on in a loaded package. Interstitial and rewarded ads each get
 * the same four calls: setListener, loadAd with a no-fill LoadFailure, showAd, and isAdReady with
 * false. The LoadFailure that noFill builds gets the listener from ApiBlocking.listenerOf and
 * calls its onAdLoadFailed.
 */
package io.selrotra.guard.blocker.adnetwork;

import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.selrotra.guard.blocker.ApiBlocking;
import io.selrotra.guard.blocker.Blocker;

public class LevelPlay extends Blocker {

    private static final String BANNER_PREFIX = "com.unity3d.mediation.banner";
    /**
     * Built from the prefix so getBanner always starts with getBannerPrefix, giving
     * com.unity3d.mediation.banner.LevelPlayBannerAdView.
     */
    private static final String BANNER = BANNER_PREFIX + ".LevelPlayBannerAdView";
    // Error codes reported to the listener when a load is answered with "No fill".
    private static final int INTERSTITIAL_NO_FILL = 1158;
    private static final int REWARDED_NO_FILL = 1058;
    private static final String AD_ERROR = "com.unity3d.mediation.LevelPlayAdError";
    private static final String INTERSTITIAL = "com.unity3d.mediation.interstitial.LevelPlayInterstitialAd";
    private static final String REWARDED = "com.unity3d.mediation.rewarded.LevelPlayRewardedAd";

    @Override
    public boolean handleLoadPackage(String packageName, XC_LoadPackage.LoadPackageParam lpparam) {
        // Every hook is installed; the result tells whether any of them matched.
        boolean found = ApiBlocking.removeBanner(packageName, BANNER, "loadAd", lpparam);

        // The non-short-circuit |= makes each later call run even when found is already true.
        found |= ApiBlocking.rememberListener(packageName, INTERSTITIAL, "setListener", lpparam);
        found |= ApiBlocking.blockAdLoad(packageName, INTERSTITIAL, "loadAd",
                noFill(INTERSTITIAL_NO_FILL), lpparam);
        found |= ApiBlocking.blockAdFunction(packageName, INTERSTITIAL, "showAd", lpparam);
        // The false argument becomes the result isAdReady reports.
        found |= ApiBlocking.blockAdFunctionWithResult(packageName, INTERSTITIAL, "isAdReady", false, lpparam);

        found |= ApiBlocking.rememberListener(packageName, REWARDED, "setListener", lpparam);
        found |= ApiBlocking.blockAdLoad(packageName, REWARDED, "loadAd",
                noFill(REWARDED_NO_FILL), lpparam);
        found |= ApiBlocking.blockAdFunction(packageName, REWARDED, "showAd", lpparam);
        found |= ApiBlocking.blockAdFunctionWithResult(packageName, REWARDED, "isAdReady", false, lpparam);

        return found;
    }

    /**
     * Reports a no-fill load failure to the remembered listener: onAdLoadFailed receives a
     * LevelPlayAdError built from the ad's own id and ad unit id.
     */
    private static ApiBlocking.LoadFailure noFill(final int errorCode) {
        return new ApiBlocking.LoadFailure() {
            @Override
            public void report(Object ad, Object[] args) {
                Object listener = ApiBlocking.listenerOf(ad);
                // With no listener there is nobody to tell, so the load fails silently.
                if (listener == null) return;
                // The ad's own loader is used so the SDK's error class resolves inside the app.
                ClassLoader cl = ad.getClass().getClassLoader();
                // The parameter types must match the error constructor exactly; the ids are read
                // from the ad that was loading.
                Object error = XposedHelpers.newInstance(
                        XposedHelpers.findClass(AD_ERROR, cl),
                        new Class<?>[]{String.class, String.class, int.class, String.class},
                        XposedHelpers.callMethod(ad, "getAdId"),
                        XposedHelpers.callMethod(ad, "getAdUnitId"),
                        errorCode, "No fill");
                XposedHelpers.callMethod(listener, "onAdLoadFailed", error);
            }
        };
    }

    @Override
    public String getBannerPrefix() {
        return BANNER_PREFIX;
    }

    /**
     * Returns the full class name that was handed to removeBanner.
     */
    @Override
    public String getBanner() {
        return BANNER;
    }
}
