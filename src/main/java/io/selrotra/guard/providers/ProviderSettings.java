/*
 * Answers, for one app, which providers and hosts are blocked, using values read once from
 * SharedPreferences. A mode of chosen blocks only the listed exceptions. Any other mode, including
 * a missing key, blocks every provider except the listed ones. The given sets are copied into new
 * ones, and each host is lowercased and loses one trailing dot.
 */
package io.selrotra.guard.providers;

import android.content.SharedPreferences;

import io.selrotra.guard.Common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Immutable representation of the per-provider configuration. */
public final class ProviderSettings {
    private final boolean blockAll;
    private final Set<String> exceptions;
    private final Set<String> blockedHosts = new HashSet<>();

    public ProviderSettings(boolean blockAll, Set<String> exceptions, Set<String> blockedHosts) {
        this.blockAll = blockAll;
        this.exceptions = new HashSet<>(exceptions);
        for (String host : blockedHosts) this.blockedHosts.add(normalize(host));
    }

    public static ProviderSettings read(SharedPreferences preferences, String packageName) {
        boolean blockAll = !Common.VALUE_PROVIDERS_CHOSEN.equals(preferences.getString(
                Common.providerModeKey(packageName), Common.VALUE_PROVIDERS_ALL));
        Set<String> exceptions = preferences.getStringSet(
                Common.providerExceptionsKey(packageName), Collections.<String>emptySet());
        Set<String> hosts = preferences.getStringSet(
                Common.blockedHostsKey(packageName), Collections.<String>emptySet());
        return new ProviderSettings(blockAll, exceptions, hosts);
    }

    public boolean blocksAll() {
        return blockAll;
    }

    public boolean isBlocked(String providerId) {
        // The exceptions invert the mode: with blockAll true a listed id is allowed, and with it
        // false only listed ids are blocked.
        return blockAll != exceptions.contains(providerId);
    }

    /**
     * Gathers the blocker ids of every provider that is not blocked.
     */
    public Set<String> skippedBlockers() {
        Set<String> result = new HashSet<>();
        for (Provider provider : ProviderCatalogue.ALL)
            if (!isBlocked(provider.id)) result.addAll(provider.blockers);
        return result;
    }

    /** A blocker runs unless it belongs to a provider that is not blocked. */
    public boolean runsBlocker(String blockerId) {
        Provider provider = ProviderCatalogue.forBlocker(blockerId);
        // A blocker that no catalogued provider owns always runs.
        return provider == null || isBlocked(provider.id);
    }

    /** Subdomain-inclusive lookup of the blocked hosts. */
    public boolean isHostBlocked(String host) {
        // Drops labels from the left until a match or no dot remains: ads.x.example.com checks
        // itself, then x.example.com, example.com and com.
        if (blockedHosts.isEmpty()) return false;
        String current = normalize(host);
        while (true) {
            if (blockedHosts.contains(current)) return true;
            int dot = current.indexOf('.');
            if (dot < 0) return false;
            current = current.substring(dot + 1);
        }
    }

    private static String normalize(String host) {
        String result = host.toLowerCase(Locale.ROOT);
        return result.endsWith(".") ? result.substring(0, result.length() - 1) : result;
    }
}
