/*
 * Immutable value holding one report: its kind, a provider id that is null for uncatalogued
 * BLOCKED hits, a short detail, the time given by the caller, and how many occurrences it stands
 * for.
 */
package io.selrotra.guard.providers;

/** One privacy-minimised report: no user or device identifier may become a field. */
public final class AdEvent {
    public enum Kind {BLOCKED, SHOWN, LINK, LOOKUP}

    public final Kind kind;
    public final String providerId;
    /** Class simple name, link destination or advertising hostname. */
    public final String detail;
    public final long time;
    /** Number of occurrences represented by this report. */
    public final int count;

    public AdEvent(Kind kind, String providerId, String detail, long time, int count) {
        this.kind = kind;
        this.providerId = providerId;
        this.detail = detail;
        this.time = time;
        this.count = count;
    }
}
