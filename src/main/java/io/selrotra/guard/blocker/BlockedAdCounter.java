package io.selrotra.guard.blocker;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

// Remembers which ads have already been counted, so each ad is counted only once.
// Ad objects are held weakly, so they drop out once nothing else refers to them.
// Ads without an object are keyed by class name and first string argument instead.
final class BlockedAdCounter {
    private final Set<Object> countedAds =
            Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
    private final Set<String> countedAdUnits = new HashSet<String>();

    synchronized boolean isNewAd(Object listener, String className, Object[] args) {
        if (listener != null) {
            return countedAds.add(listener);
        }
        return countedAdUnits.add(className + "/" + firstString(args));
    }

    private static String firstString(Object[] args) {
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof String) {
                    return (String) arg;
                }
            }
        }
        return "";
    }
}
