/*
 * Turns one activity start into an ad event or null. An explicit target class gives SHOWN if it
 * lies under a catalogued package prefix. Otherwise only a VIEW intent with a scheme, started from
 * code of a provider that records lookups, gives LINK.
 */
package io.selrotra.guard.providers;

import java.util.Locale;

/** Pure decision rules, free of Android runtime classes. */
final class AdActivityRules {
    private static final String ACTION_VIEW = "android.intent.action.VIEW";

    private AdActivityRules() {
    }

    static AdEvent eventFor(String concreteClass, String action, String scheme,
                            String host, StackTraceElement[] stack, long time) {
        if (concreteClass != null) {
            Provider provider = ProviderCatalogue.forClass(concreteClass);
            if (provider == null) return null;
            String screen = concreteClass.substring(concreteClass.lastIndexOf('.') + 1);
            return new AdEvent(AdEvent.Kind.SHOWN, provider.id, screen, time, 1);
        }

        if (!ACTION_VIEW.equals(action) || scheme == null) return null;
        Provider provider = ProviderCatalogue.forStack(stack);
        if (provider == null) return null;

        String detail = scheme.equalsIgnoreCase("http")
                || scheme.equalsIgnoreCase("https") ? host : scheme;
        if (detail == null) detail = scheme;
        return new AdEvent(AdEvent.Kind.LINK, provider.id,
                detail.toLowerCase(Locale.ROOT), time, 1);
    }
}
