/*
 * Matches urls against ad patterns by substring, after removing every pattern that falls under a
 * user exception host. The constructor normalizes the exception entries first and only then
 * filters the patterns, because the filtering reads the exception set. findAdPattern returns the
 * first pattern found in either the url or the referrer. Because it walks a HashSet, which pattern
 * is returned is not fixed when several match.
 */
package io.selrotra.guard.blocker;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Decides whether a full url matches the ad pattern list, using plain string
 * containment. Urls on exception hosts are never matched.
 */
public final class AdUrlMatcher {
    private final Set<String> adPatterns = new HashSet<>();
    private final Set<String> exceptions = new HashSet<>();

    public AdUrlMatcher(Collection<String> patterns, Collection<String> excepted) {
        for (String entry : excepted) {
            String host = normalizeHost(entry);
            if (!host.isEmpty()) {
                exceptions.add(host);
            }
        }
        for (String pattern : patterns) {
            // With "example.com" excepted, "ads.example.com" is dropped, but "example.com/ads" is
            // kept, since it neither equals the host nor ends with ".example.com".
            if (!isException(pattern)) {
                adPatterns.add(pattern);
            }
        }
    }

    /**
     * Checks an url against the ad patterns, returns the matching entry or
     * null. The referrer is matched with the same lists.
     */
    public String findAdPattern(String url, String referer) {
        // Only the url's own host is checked against the exceptions. A url without "://" has the
        // host "", which matches no exception.
        if (url != null && isException(hostOf(url))) {
            return null;
        }
        for (String pattern : adPatterns) {
            if ((url != null && url.contains(pattern)) || (referer != null && referer.contains(pattern))) {
                return pattern;
            }
        }
        return null;
    }

    private boolean isException(String host) {
        for (String exception : exceptions) {
            // The leading dot keeps "badexample.com" from matching the exception "example.com".
            if (host.equals(exception) || host.endsWith("." + exception)) {
                return true;
            }
        }
        return false;
    }

    public static String normalizeHost(String value) {
        String host = value.trim().toLowerCase(Locale.ROOT);
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        if (host.startsWith("*.")) {
            host = host.substring(2);
        }
        return cutAt(host, "/?#:");
    }

    static String hostOf(String url) {
        int scheme = url.indexOf("://");
        if (scheme < 0) {
            return "";
        }
        return cutAt(url.substring(scheme + 3).toLowerCase(Locale.ROOT), "/?#:");
    }

    /**
     * Returns the text before the first character in stops, so "/?#:" ends the host at a path,
     * query, fragment or port.
     */
    private static String cutAt(String value, String stops) {
        for (int i = 0; i < value.length(); i++) {
            if (stops.indexOf(value.charAt(i)) >= 0) {
                return value.substring(0, i);
            }
        }
        return value;
    }
}
