/*
 * Holds the per-app snapshot that StatsDatabase.readReport builds: the lifetime and today's
 * blocked totals, one ProviderReport per provider sorted by blocked plus shown (highest first),
 * the hosts no provider was matched to, and the stored event log. All lists are kept exactly as
 * passed in.
 */
package io.selrotra.guard.stats;

import io.selrotra.guard.providers.AdEvent;

import java.util.List;

/** Everything the app detail screen shows for one app. */
public final class AppReport {

    public final int totalBlocked;
    /**
     * Zero when no DAILY_BLOCKED row exists for the current day.
     */
    public final int blockedToday;
    public final List<ProviderReport> providers;

    /** Hosts the app connected to that Guard could not attribute to a provider. */
    public final List<String> otherHosts;
    /**
     * Newest first, and each event carries a count of 1 because the count is not stored.
     */
    public final List<AdEvent> recent;

    AppReport(int totalBlocked, int blockedToday, List<ProviderReport> providers,
              List<String> otherHosts, List<AdEvent> recent) {
        this.totalBlocked = totalBlocked;
        this.blockedToday = blockedToday;
        this.providers = providers;
        this.otherHosts = otherHosts;
        this.recent = recent;
    }

    public static final class ProviderReport {
        public final String providerId;
        public final int blocked;
        public final int shown;
        /**
         * Ordered by lookup count, highest first; empty when none.
         */
        public final List<String> hosts;

        ProviderReport(String providerId, int blocked, int shown, List<String> hosts) {
            this.providerId = providerId;
            this.blocked = blocked;
            this.shown = shown;
            this.hosts = hosts;
        }
    }
}
