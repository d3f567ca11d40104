package com.unity3d.mediation.interstitial;

import com.unity3d.mediation.LevelPlayAdError;

/** Test double under the LevelPlay SDK's class name: counts the calls that reach it. */
public class LevelPlayInterstitialAd {
    public interface Listener {
        void onAdLoadFailed(LevelPlayAdError error);
    }

    public int calls;

    public String getAdId() {
        return "ad-1";
    }

    public String getAdUnitId() {
        return "unit-1";
    }

    public void setListener(Listener listener) {
        calls++;
    }

    public void loadAd() {
        calls++;
    }

    public void showAd() {
        calls++;
    }

    public boolean isAdReady() {
        return true;
    }
}
