package com.unity3d.mediation;

/** Test double under the LevelPlay SDK's class name. */
public class LevelPlayAdError {
    public final String adId;
    public final String adUnitId;
    public final int errorCode;
    public final String message;

    public LevelPlayAdError(String adId, String adUnitId, int errorCode, String message) {
        this.adId = adId;
        this.adUnitId = adUnitId;
        this.errorCode = errorCode;
        this.message = message;
    }
}
