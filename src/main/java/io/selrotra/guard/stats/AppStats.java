/*
 * Holds one APP_DATA row as StatsDatabase.readAll reads it: the package name, its blocker list (an
 * empty string when the column is null) and its running blocked total.
 */
package io.selrotra.guard.stats;

/** Value object for one row in the MMG APP_DATA table. */
public final class AppStats {

    private final String packageName;
    /** Space separated list of ad blockers that guard the app. */
    private final String adNetworks;
    private final int blockedAds;

    AppStats(String packageName, String adNetworks, int blockedAds) {
        this.packageName = packageName;
        this.adNetworks = adNetworks;
        this.blockedAds = blockedAds;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAdNetworks() {
        return adNetworks;
    }

    public int getBlockedAds() {
        return blockedAds;
    }
}
