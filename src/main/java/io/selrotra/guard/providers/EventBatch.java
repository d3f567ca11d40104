/*
 * Holds events in insertion order until drain hands all of them over and empties the queue. Every
 * method is synchronized, so reporting threads and the flush worker can share one instance.
 */
package io.selrotra.guard.providers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Bounded upload queue; repeated network lookups become one summary row. */
final class EventBatch {
    private static final int LIMIT = 500;

    private final Map<String, AdEvent> events = new LinkedHashMap<>();
    private int sequence;

    synchronized void add(AdEvent event) {
        // Same provider and detail merge into one LOOKUP row: counts 3 and 1 give 4, the newer
        // time wins, and the row moves to the end. A merge still succeeds at the limit because it
        // adds no row.
        if (event.kind == AdEvent.Kind.LOOKUP) {
            String key = "lookup/" + event.providerId + '/' + event.detail;
            AdEvent current = events.remove(key);
            if (current != null)
                event = new AdEvent(event.kind, event.providerId, event.detail,
                        event.time, current.count + event.count);
            else if (events.size() >= LIMIT) return;
            events.put(key, event);
            return;
        }
        // Other kinds get a unique sequence key, so they never merge; once 500 rows are held, new
        // ones are dropped.
        if (events.size() >= LIMIT) return;
        events.put("event/" + sequence++, event);
    }

    synchronized List<AdEvent> drain() {
        List<AdEvent> result = new ArrayList<>(events.values());
        events.clear();
        return result;
    }

    synchronized boolean isEmpty() {
        return events.isEmpty();
    }
}
