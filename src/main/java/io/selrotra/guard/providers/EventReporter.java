/*
 * Collects AdEvents from any thread into one shared EventBatch and uploads them in bulk to the
 * Guard events URI, each row tagged with the package name. init must run first, because report
 * discards events until then. The first event of a burst schedules a flush two seconds later on a
 * single daemon worker, and later events join that upload. The same worker loads the ad hosts
 * remembered for this package once into a concurrent map, which callers read without waiting.
 */
package io.selrotra.guard.providers;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import io.selrotra.guard.Common;
import io.selrotra.guard.blocker.Util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends batched ad-activity events to the Guard content provider and keeps a
 * cache of remembered ad hosts. No install identifier and no full
 * Intent.VIEW URI is recorded.
 */
public final class EventReporter {
    private static final long FLUSH_DELAY_SECONDS = 2L;

    private static final EventBatch batch = new EventBatch();
    /**
     * True while a flush is queued, so a burst of reports schedules one task rather than one per
     * event.
     */
    private static final AtomicBoolean flushScheduled = new AtomicBoolean();
    /**
     * Host to provider id, filled from the hosts URI and by remember, and read from any thread.
     */
    private static final Map<String, String> rememberedHosts = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "XLR8Guard-events");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    /**
     * Null until init, and report drops every event while it is.
     */
    private static volatile String packageName;
    /**
     * Set before the query runs, so a failing query is not retried on every flush.
     */
    private static volatile boolean hostsLoaded;

    private EventReporter() {
    }

    public static void init(String forPackage) {
        packageName = forPackage;
    }

    public static void report(AdEvent event) {
        if (packageName == null) return;
        batch.add(event);
        scheduleFlush();
    }

    /** Reads the cache directly, without waiting on the worker thread. */
    public static String rememberedProvider(String host) {
        return rememberedHosts.get(host);
    }

    public static void remember(final String host, final String providerId) {
        rememberedHosts.put(host, providerId);
    }

    public static void start(final Application app) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                if (!hostsLoaded) loadRememberedHosts(app);
            }
        });
    }

    private static void scheduleFlush() {
        if (flushScheduled.compareAndSet(false, true))
            worker.schedule(new Runnable() {
                @Override
                public void run() {
                    // Cleared before flushing, so events reported during the upload schedule a new
                    // flush instead of waiting unsent.
                    flushScheduled.set(false);
                    flush();
                }
            }, FLUSH_DELAY_SECONDS, TimeUnit.SECONDS);
    }

    private static void flush() {
        Application app = Util.getCurrentApplication();
        // Without an Application the flush is retried every two seconds, and events stay in the
        // batch meanwhile.
        if (app == null) {
            scheduleFlush();
            return;
        }
        if (!hostsLoaded) loadRememberedHosts(app);

        List<AdEvent> events = batch.drain();
        if (events.isEmpty()) return;
        ContentValues[] rows = new ContentValues[events.size()];
        for (int i = 0; i < rows.length; i++) {
            AdEvent event = events.get(i);
            ContentValues row = new ContentValues();
            row.put(Common.KEY_PKG_NAME, packageName);
            row.put(Common.KEY_KIND, event.kind.name());
            row.put(Common.KEY_PROVIDER, event.providerId);
            row.put(Common.KEY_DETAIL, event.detail);
            row.put(Common.KEY_TIME, event.time);
            row.put(Common.KEY_COUNT, event.count);
            rows[i] = row;
        }
        try {
            int accepted = app.getContentResolver()
                    .bulkInsert(Uri.parse(Common.URI_EVENTS), rows);
            // bulkInsert returns the number of rows the provider accepted. A shortfall is only
            // logged, and after an exception the drained events are likewise not requeued.
            if (accepted < rows.length)
                Util.log(packageName, "XLR8 Guard kept " + accepted + " of "
                        + rows.length + " ad activity reports");
        } catch (Exception e) {
            Util.log(packageName, "Could not report ad activity: " + e);
        }
    }

    private static void loadRememberedHosts(Application app) {
        hostsLoaded = true;
        try (Cursor cursor = app.getContentResolver()
                .query(Uri.parse(Common.URI_HOSTS), null, null,
                        new String[]{packageName}, null)) {
            // Column 0 is read as the host and column 1 as its provider id; a null cursor counts
            // as no hosts.
            while (cursor != null && cursor.moveToNext())
                rememberedHosts.put(cursor.getString(0), cursor.getString(1));
        } catch (Exception e) {
            Util.log(packageName, "Could not read remembered ad addresses: " + e);
        }
    }
}
