/*
 * Describes one ad SDK: the package prefixes that attribute classes to it and the ids of the Guard
 * blockers that belong to it. The flags say whether it mediates other networks and whether stack
 * attribution in forStack may name it.
 */
package io.selrotra.guard.providers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** A known advertising SDK. */
public final class Provider {
    public final String id;
    public final String name;
    public final List<String> packages;
    public final List<String> blockers;
    /** Whether this SDK mediates other advertising networks. */
    public final boolean mediator;
    public final boolean recordsLookups;

    Provider(String id, String name, String[] packages, String[] blockers,
             boolean mediator, boolean recordsLookups) {
        this.id = id;
        this.name = name;
        this.packages = Collections.unmodifiableList(Arrays.asList(packages));
        this.blockers = Collections.unmodifiableList(Arrays.asList(blockers));
        this.mediator = mediator;
        this.recordsLookups = recordsLookups;
    }

    public boolean hasBlocker() {
        return !blockers.isEmpty();
    }
}
