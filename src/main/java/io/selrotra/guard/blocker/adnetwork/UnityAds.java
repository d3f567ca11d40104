/*
 * Hooks the Unity Ads SDK so ads neither load nor show, and load requests report a no-fill failure
 * to the app's listeners. The legacy static UnityAds API and the newer per-format companion
 * loaders are both covered. Loads go through ApiBlocking.blockAdLoad with one of two LoadFailure
 * callbacks. Show calls are blocked, canShow and canShowAds are forced to false, and BannerView
 * loads are removed.
 */
package io.selrotra.guard.blocker.adnetwork;

import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.selrotra.guard.blocker.ApiBlocking;
import io.selrotra.guard.blocker.Blocker;

public class UnityAds extends Blocker {

  private static final String UNITY_ADS = "com.unity3d.ads.UnityAds";
  private static final String INTERSTITIAL = "com.unity3d.ads.InterstitialAd";
  private static final String INTERSTITIAL_LOADER = "com.unity3d.ads.InterstitialAd$Companion";
  private static final String REWARDED = "com.unity3d.ads.RewardedAd";
  private static final String REWARDED_LOADER = "com.unity3d.ads.RewardedAd$Companion";
  private static final String BANNER_LOADER = "com.unity3d.ads.BannerAd$Companion";
  private static final String BANNER = "com.unity3d.services.banners.BannerView";
  private static final String LEGACY_LOAD_ERROR = "com.unity3d.ads.UnityAds$UnityAdsLoadError";
  private static final String AD_ERROR = "com.unity3d.ads.UnityAdsError";
  /**
   * Passed with NO_FILL_MESSAGE to the UnityAdsError constructor in NO_FILL.
   */
  private static final int NO_FILL_CODE = 52100;
  private static final String NO_FILL_MESSAGE =
      "Unity Ads SDK ad load failed: No ad fill available for the requested placement.";

  private static final String BANNER_PREFIX = "com.unity3d.services.banners";

  /**
   * Callback for the companion loaders, which take the listener as the second hook argument. The
   * error class is resolved through the hooked instance's class loader so it is the app's own
   * copy. onAdLoaded is called with a null ad and the error.
   */
  private static final ApiBlocking.LoadFailure NO_FILL = new ApiBlocking.LoadFailure() {
    @Override
    public void report(Object instance, Object[] hookArgs) {
      Object loadListener = hookArgs[1];
      Class<?> errorClass =
          XposedHelpers.findClass(AD_ERROR, instance.getClass().getClassLoader());
      Object err = XposedHelpers.newInstance(errorClass, NO_FILL_CODE, NO_FILL_MESSAGE);
      XposedHelpers
          .callMethod(loadListener, "onAdLoaded", new Class<?>[]{Object.class, errorClass},
              null, err);
    }
  };

  private static final ApiBlocking.LoadFailure LEGACY_NO_FILL = new ApiBlocking.LoadFailure() {
    @Override
    public void report(Object instance, Object[] hookArgs) {
      // The legacy listener is the last argument, and only when there are at least two; for
      // example, three arguments give hookArgs[2], while a single argument gives no listener and
      // nothing is reported.
      Object loadListener = hookArgs.length > 1 ? hookArgs[hookArgs.length - 1] : null;
      if (loadListener == null) {
        return;
      }
      // Reads the static NO_FILL constant from the legacy error class, found through the
      // listener's class loader.
      Object loadError = XposedHelpers.getStaticObjectField(
          XposedHelpers.findClass(LEGACY_LOAD_ERROR,
              loadListener.getClass().getClassLoader()), "NO_FILL");
      // The first hook argument is passed back unchanged as the callback's first parameter.
      XposedHelpers.callMethod(loadListener, "onUnityAdsFailedToLoad",
          hookArgs[0], loadError, NO_FILL_MESSAGE);
    }
  };

  @Override
  public boolean handleLoadPackage(String packageName,
      final XC_LoadPackage.LoadPackageParam lpparam) {
    // Combined with |= rather than ||, so every hook below is still attempted after one succeeds,
    // and the result is true if any of them installed.
    boolean blocked = false;
    blocked |=
        ApiBlocking.blockAdLoad(packageName, UNITY_ADS, "load", LEGACY_NO_FILL, lpparam);
    blocked |=
        ApiBlocking.blockAdFunction(packageName, UNITY_ADS, "show", lpparam);
    blocked |=
        ApiBlocking.blockAdFunctionWithResult(packageName, UNITY_ADS,
            "canShow", false, lpparam);
    blocked |=
        ApiBlocking.blockAdFunctionWithResult(packageName, UNITY_ADS,
            "canShowAds", false, lpparam);
    // Banner views use removeBanner instead of a load-failure callback.
    blocked |= ApiBlocking.removeBanner(packageName, BANNER, "load", lpparam);
    blocked |= ApiBlocking.blockAdLoad(packageName, INTERSTITIAL_LOADER, "load", NO_FILL, lpparam);
    blocked |= ApiBlocking.blockAdFunction(packageName, INTERSTITIAL, "show", lpparam);
    blocked |= ApiBlocking.blockAdLoad(packageName, REWARDED_LOADER, "load", NO_FILL, lpparam);
    blocked |= ApiBlocking.blockAdFunction(packageName, REWARDED, "show", lpparam);
    blocked |= ApiBlocking.blockAdLoad(packageName, BANNER_LOADER, "load", NO_FILL, lpparam);
    return blocked;
  }

  @Override
  public String getBanner() {
    return BANNER;
  }

  /**
   * The prefix covers the whole banners package, while getBanner names only the BannerView class.
   */
  @Override
  public String getBannerPrefix() {
    return BANNER_PREFIX;
  }
}
