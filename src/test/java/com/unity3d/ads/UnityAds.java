package com.unity3d.ads;

/** Test double under the Unity Ads SDK's class name: counts the calls that reach it. */
public class UnityAds {
    public enum UnityAdsLoadError { NO_FILL }

    public interface IUnityAdsLoadListener {
        void onUnityAdsFailedToLoad(String placementId, UnityAdsLoadError error, String message);
    }

    public static int calls;

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        calls++;
    }

    public static void show(Object activity, String placementId) {
        calls++;
    }

    public static boolean canShow() {
        return true;
    }
}
