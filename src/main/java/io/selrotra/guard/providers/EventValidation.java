/*
 * Accepts an event only if its count is positive, its provider id is null or catalogued, and its
 * detail is at most 253 characters with no whitespace or control characters.
 */
package io.selrotra.guard.providers;

/** Checks that an event names a known provider and carries a short, plain detail. */
public final class EventValidation {
    private static final int MAX_DETAIL = 253;

    private EventValidation() {
    }

    public static boolean isValid(AdEvent event) {
        if (event.count < 1 || event.providerId != null
                && ProviderCatalogue.byId(event.providerId) == null) return false;

        boolean requiresKnownDestination = event.kind == AdEvent.Kind.LOOKUP
                || event.kind == AdEvent.Kind.LINK;
        // A null detail passes for SHOWN and BLOCKED but fails for LOOKUP and LINK.
        if (event.detail == null) return !requiresKnownDestination;
        return event.detail.length() <= MAX_DETAIL
                && event.detail.matches("[^\\s\\p{Cntrl}]+");
    }
}
