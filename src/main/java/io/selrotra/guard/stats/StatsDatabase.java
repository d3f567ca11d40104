/*
 * Keeps ad statistics per app in one SQLite database that the whole process shares through get.
 * APP_DATA stores each app's blocker list and lifetime blocked total. The version 2 tables hold
 * per-provider counts, daily blocked totals, looked-up hosts and a capped event log. recordNetwork
 * and recordEvents write inside a transaction and synchronize on the instance. readAll,
 * readHostProviders and readReport read through the readable database without that lock.
 */
package io.selrotra.guard.stats;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import io.selrotra.guard.providers.AdEvent;
import io.selrotra.guard.providers.Provider;
import io.selrotra.guard.providers.ProviderCatalogue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Ad statistics store.
 *
 * Schema version 1 holds the APP_DATA table of the MMG database. Version 2
 * adds the tables that back the per app activity screen. One instance for the
 * whole process (synchronized), created by the first component that touches it.
 */
public final class StatsDatabase extends SQLiteOpenHelper {

    private static final String NAME = "mmg";
    /**
     * Opening a version 1 database runs onUpgrade, which adds the activity tables and leaves the
     * APP_DATA rows in place.
     */
    private static final int VERSION = 2;

    /** Last AdEvents kept per app. */
    private static final int EVENT_LIMIT = 200;
    /** Distinct hosts kept per app. */
    private static final int ADDRESS_LIMIT = 500;

    private static final String TABLE = "APP_DATA";
    private static final String PACKAGE_NAME = "PKG_NAME";
    private static final String AD_NETWORKS = "AD_NETWORKS";
    private static final String BLOCKED_ADS = "BLOCK_NUM";

    private static StatsDatabase instance;

    /**
     * Uses the application context, so the process-wide instance does not hold a shorter-lived
     * context. The class lock makes sure only one instance is created even if two threads call
     * this at the same time.
     */
    public static synchronized StatsDatabase get(Context context) {
        if (instance == null) {
            instance = new StatsDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private StatsDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * A fresh database gets APP_DATA and the activity tables in one step, so onUpgrade is not
     * needed for new installs.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS APP_DATA ("
                + PACKAGE_NAME + " TEXT PRIMARY KEY NOT NULL, "
                + AD_NETWORKS + " TEXT, "
                + BLOCKED_ADS + " INTEGER)");
        createActivityTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The only upgrade step is from version 1. Because every statement uses IF NOT EXISTS,
        // running it again is harmless.
        if (oldVersion < 2) {
            createActivityTables(db);
        }
    }

    private static void createActivityTables(SQLiteDatabase db) {
        // Per (app, provider) rollup: blocked + shown.
        db.execSQL("CREATE TABLE IF NOT EXISTS PROVIDER_STATS ("
                + "PKG_NAME TEXT NOT NULL, "
                + "PROVIDER TEXT NOT NULL, "
                + "BLOCKED INTEGER NOT NULL DEFAULT 0, "
                + "SHOWN INTEGER NOT NULL DEFAULT 0, "
                + "LAST_SEEN INTEGER, "
                + "PRIMARY KEY (PKG_NAME, PROVIDER))");
        // Per day blocked totals.
        db.execSQL("CREATE TABLE IF NOT EXISTS DAILY_BLOCKED ("
                + "PKG_NAME TEXT NOT NULL, "
                + "DAY TEXT NOT NULL, "
                + "BLOCKED INTEGER NOT NULL DEFAULT 0, "
                + "PRIMARY KEY (PKG_NAME, DAY))");
        // Distinct hosts an app looked up, with the provider they were
        // attributed to (null = unknown).
        db.execSQL("CREATE TABLE IF NOT EXISTS ADDRESSES ("
                + "PKG_NAME TEXT NOT NULL, "
                + "HOST TEXT NOT NULL, "
                + "PROVIDER TEXT, "
                + "LOOKUPS INTEGER NOT NULL DEFAULT 0, "
                + "LAST_SEEN INTEGER, "
                + "PRIMARY KEY (PKG_NAME, HOST))");
        // Rolling event log per app, for the activity screen.
        db.execSQL("CREATE TABLE IF NOT EXISTS EVENTS ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "PKG_NAME TEXT NOT NULL, "
                + "TIME INTEGER NOT NULL, "
                + "PROVIDER TEXT, "
                + "KIND TEXT NOT NULL, "
                + "DETAIL TEXT)");
        // Matches how the trim in recordEvents and readReport filter by app and order by _id.
        db.execSQL("CREATE INDEX IF NOT EXISTS EVENTS_BY_APP ON EVENTS (PKG_NAME, _id)");
    }

    /** All apps currently in the ad guard list, keyed by package name. */
    public Map<String, AppStats> readAll() {
        // Each package name is the primary key, so each app appears once in the map.
        Map<String, AppStats> result = new HashMap<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{PACKAGE_NAME, AD_NETWORKS, BLOCKED_ADS},
                null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String packageName = cursor.getString(0);
                String networks = cursor.isNull(1) ? "" : cursor.getString(1);
                result.put(packageName, new AppStats(packageName, networks, cursor.getInt(2)));
            }
        }
        return result;
    }

    /** Marks an app as guarded by the given blocker, preventing duplicates. */
    public synchronized void recordNetwork(String packageName, String adBlocker) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            addToAppData(db, packageName, adBlocker, 0);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Records the events collected since the last flush in a single
     * transaction, then trims the app's event log to EVENT_LIMIT rows.
     */
    public synchronized void recordEvents(String packageName, List<AdEvent> events) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (AdEvent e : events) {
                // BLOCKED updates the total, the daily row, the provider row and the log. SHOWN
                // updates only the provider row and the log. LINK only logs, and LOOKUP only
                // touches ADDRESSES. An event with a null providerId still counts toward the
                // blocked totals but has no provider row.
                switch (e.kind) {
                    case BLOCKED:
                        // With a null blocker the network list stays the same. An app with no
                        // APP_DATA row gets one, and its network list is empty.
                        addToAppData(db, packageName, null, e.count);
                        addToDailyBlocked(db, packageName, e);
                        if (e.providerId != null) {
                            addToProviderStats(db, packageName, e.providerId, e.count, 0, e.time);
                        }
                        insertEvent(db, packageName, e);
                        break;
                    case SHOWN:
                        if (e.providerId != null) {
                            addToProviderStats(db, packageName, e.providerId, 0, e.count, e.time);
                        }
                        insertEvent(db, packageName, e);
                        break;
                    case LINK:
                        insertEvent(db, packageName, e);
                        break;
                    case LOOKUP:
                        addToAddresses(db, packageName, e);
                        break;
                }
            }
            // Keep only the newest EVENT_LIMIT events of the app.
            db.execSQL("DELETE FROM EVENTS WHERE PKG_NAME = ? AND _id NOT IN "
                    + "(SELECT _id FROM EVENTS WHERE PKG_NAME = ? ORDER BY _id DESC LIMIT "
                    + EVENT_LIMIT + ")", new Object[]{packageName, packageName});
            // The trim above keeps the highest AUTOINCREMENT ids, which are the newest. For
            // example, 195 stored events plus 10 new ones gives 205 rows, and the 5 lowest ids are
            // deleted before the commit.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** host -> provider id for every attributed host the app touched. */
    public Map<String, String> readHostProviders(String packageName) {
        // Hosts with a null provider are left out. HOST is part of the primary key, so each host
        // appears once.
        Map<String, String> hosts = new HashMap<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT HOST, PROVIDER FROM ADDRESSES WHERE PKG_NAME = ? AND PROVIDER IS NOT NULL",
                new String[]{packageName})) {
            while (c.moveToNext()) {
                hosts.put(c.getString(0), c.getString(1));
            }
        }
        return hosts;
    }

    /** Snapshot of everything the activity screen needs for one app. */
    public AppReport readReport(String packageName) {
        // The order of steps matters. First, counters is filled with zeros for the guarded
        // providers. Next, PROVIDER_STATS replaces those values; a LinkedHashMap keeps a key's
        // first position. Finally, providers known only from ADDRESSES are added, so each of them
        // also gets a card.
        SQLiteDatabase db = getReadableDatabase();

        // Every provider the user guards this app with gets a card, even at 0.
        Map<String, int[]> counters = new LinkedHashMap<>();
        int totalBlocked = 0;
        try (Cursor c = db.query(TABLE, new String[]{AD_NETWORKS, BLOCKED_ADS},
                PACKAGE_NAME + " = ?", new String[]{packageName}, null, null, null)) {
            if (c.moveToFirst()) {
                totalBlocked = c.getInt(1);
                String networks = c.isNull(0) ? "" : c.getString(0);
                // Each blocker token is turned into a provider through ProviderCatalogue. Tokens
                // with no provider are skipped. A provider named by two blockers gets only one
                // entry.
                for (String blocker : networks.split(" ")) {
                    Provider provider = ProviderCatalogue.forBlocker(blocker);
                    if (provider != null && !counters.containsKey(provider.id)) {
                        counters.put(provider.id, new int[2]);
                    }
                }
            }
        }

        int blockedToday = 0;
        try (Cursor c = db.rawQuery(
                "SELECT BLOCKED FROM DAILY_BLOCKED WHERE PKG_NAME = ? AND DAY = ?",
                new String[]{packageName, day(System.currentTimeMillis())})) {
            if (c.moveToFirst()) {
                blockedToday = c.getInt(0);
            }
        }

        try (Cursor c = db.rawQuery(
                "SELECT PROVIDER, BLOCKED, SHOWN FROM PROVIDER_STATS WHERE PKG_NAME = ?",
                new String[]{packageName})) {
            while (c.moveToNext()) {
                // Replaces the seeded zeros. A provider that has stats but is not in the blocker
                // list is added here.
                counters.put(c.getString(0), new int[]{c.getInt(1), c.getInt(2)});
            }
        }

        Map<String, List<String>> hosts = new HashMap<>();
        List<String> other = new ArrayList<>();
        try (Cursor c = db.rawQuery(
                "SELECT HOST, PROVIDER FROM ADDRESSES WHERE PKG_NAME = ? ORDER BY LOOKUPS DESC",
                new String[]{packageName})) {
            while (c.moveToNext()) {
                if (c.isNull(1)) {
                    other.add(c.getString(0));
                } else {
                    String provider = c.getString(1);
                    // A host may be attributed to a provider with no counts, and that provider
                    // still gets a card at 0 / 0.
                    if (!counters.containsKey(provider)) {
                        counters.put(provider, new int[2]);
                    }
                    List<String> list = hosts.get(provider);
                    if (list == null) {
                        list = new ArrayList<>();
                        hosts.put(provider, list);
                    }
                    list.add(c.getString(0));
                }
            }
        }

        List<AdEvent> recent = new ArrayList<>();
        try (Cursor c = db.rawQuery(
                "SELECT KIND, PROVIDER, DETAIL, TIME FROM EVENTS WHERE PKG_NAME = ? "
                        + "ORDER BY _id DESC", new String[]{packageName})) {
            while (c.moveToNext()) {
                // KIND was written with name(), so valueOf maps it back to the enum. LOOKUP events
                // are never logged, so they never appear here.
                recent.add(new AdEvent(AdEvent.Kind.valueOf(c.getString(0)), c.getString(1),
                        c.getString(2), c.getLong(3), 1));
            }
        }

        List<AppReport.ProviderReport> providers = new ArrayList<>();
        for (Map.Entry<String, int[]> entry : counters.entrySet()) {
            List<String> h = hosts.get(entry.getKey());
            providers.add(new AppReport.ProviderReport(entry.getKey(),
                    entry.getValue()[0], entry.getValue()[1],
                    h == null ? Collections.<String>emptyList() : h));
        }
        // Sorts highest first by blocked plus shown. For example, A at 3+1 comes after B at 0+7.
        // Collections.sort is stable, so ties (often all zeros) keep the order counters was filled
        // in.
        Collections.sort(providers, new Comparator<AppReport.ProviderReport>() {
            @Override
            public int compare(AppReport.ProviderReport a, AppReport.ProviderReport b) {
                return Integer.compare(b.blocked + b.shown, a.blocked + a.shown);
            }
        });

        return new AppReport(totalBlocked, blockedToday, providers, other, recent);
    }

    /** Adds a network and/or blocked count, creating the row if missing. */
    private static void addToAppData(SQLiteDatabase db, String packageName, String adBlocker, int blocked) {
        String existing = "";
        int currentBlocked = 0;
        boolean found = false;
        try (Cursor cursor = db.query(TABLE, new String[]{AD_NETWORKS, BLOCKED_ADS},
                PACKAGE_NAME + " = ?", new String[]{packageName}, null, null, null)) {
            if (cursor.moveToFirst()) {
                found = true;
                existing = cursor.isNull(0) ? "" : cursor.getString(0);
                currentBlocked = cursor.getInt(1);
            }
        }
        String networks = existing;
        if (adBlocker != null && !Arrays.asList(existing.split(" ")).contains(adBlocker)) {
            networks = existing.isEmpty() ? adBlocker : existing + " " + adBlocker;
        }
        ContentValues values = new ContentValues();
        values.put(AD_NETWORKS, networks);
        values.put(BLOCKED_ADS, currentBlocked + blocked);
        if (found) {
            db.update(TABLE, values, PACKAGE_NAME + " = ?", new String[]{packageName});
        } else {
            values.put(PACKAGE_NAME, packageName);
            db.insert(TABLE, null, values);
        }
    }

    private static void addToDailyBlocked(SQLiteDatabase db, String packageName, AdEvent e) {
        // Uses the event's own time rather than the flush time, so a batch flushed after midnight
        // still counts each event on the day it happened.
        String day = day(e.time);
        // Tries an update and inserts only if no row matched. The (PKG_NAME, DAY) primary key
        // keeps one row per app and day.
        int updated = update(db,
                "UPDATE DAILY_BLOCKED SET BLOCKED = BLOCKED + ? WHERE PKG_NAME = ? AND DAY = ?",
                e.count, packageName, day);
        if (updated == 0) {
            db.execSQL("INSERT INTO DAILY_BLOCKED (PKG_NAME, DAY, BLOCKED) VALUES (?, ?, ?)",
                    new Object[]{packageName, day, e.count});
        }
    }

    private static void addToProviderStats(SQLiteDatabase db, String packageName,
                                           String provider, int blocked, int shown, long time) {
        // The same update-then-insert pattern. LAST_SEEN takes the time of the last event in the
        // batch for that provider.
        int updated = update(db,
                "UPDATE PROVIDER_STATS SET BLOCKED = BLOCKED + ?, SHOWN = SHOWN + ?, "
                        + "LAST_SEEN = ? WHERE PKG_NAME = ? AND PROVIDER = ?",
                blocked, shown, time, packageName, provider);
        if (updated == 0) {
            db.execSQL("INSERT INTO PROVIDER_STATS (PKG_NAME, PROVIDER, BLOCKED, SHOWN, LAST_SEEN) "
                    + "VALUES (?, ?, ?, ?, ?)",
                    new Object[]{packageName, provider, blocked, shown, time});
        }
    }

    private static void addToAddresses(SQLiteDatabase db, String packageName, AdEvent e) {
        // The event's detail is the host. COALESCE keeps an earlier attribution when this lookup
        // has no provider, and a non-null provider replaces it.
        int updated = update(db,
                "UPDATE ADDRESSES SET LOOKUPS = LOOKUPS + ?, LAST_SEEN = ?, "
                        + "PROVIDER = COALESCE(?, PROVIDER) WHERE PKG_NAME = ? AND HOST = ?",
                e.count, e.time, e.providerId, packageName, e.detail);
        if (updated == 0) {
            long known = DatabaseUtils.queryNumEntries(db, "ADDRESSES",
                    PACKAGE_NAME + " = ?", new String[]{packageName});
            // Once an app has ADDRESS_LIMIT hosts, new hosts are dropped. Hosts already stored
            // still have their lookups and provider updated by the statement above.
            if (known < ADDRESS_LIMIT) {
                db.execSQL("INSERT INTO ADDRESSES (PKG_NAME, HOST, PROVIDER, LOOKUPS, LAST_SEEN) "
                        + "VALUES (?, ?, ?, ?, ?)",
                        new Object[]{packageName, e.detail, e.providerId, e.count, e.time});
            }
        }
    }

    private static void insertEvent(SQLiteDatabase db, String packageName, AdEvent e) {
        // The event's count is not stored, which is why readReport rebuilds each event with a
        // count of 1.
        db.execSQL("INSERT INTO EVENTS (PKG_NAME, TIME, PROVIDER, KIND, DETAIL) "
                        + "VALUES (?, ?, ?, ?, ?)",
                new Object[]{packageName, e.time, e.providerId, e.kind.name(), e.detail});
    }

    /** Executes an UPDATE, returns the number of rows it touched. */
    private static int update(SQLiteDatabase db, String sql, Object... bindArgs) {
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            for (int i = 0; i < bindArgs.length; i++) {
                Object arg = bindArgs[i];
                if (arg == null) {
                    statement.bindNull(i + 1);
                } else if (arg instanceof String) {
                    statement.bindString(i + 1, (String) arg);
                } else {
                    statement.bindLong(i + 1, ((Number) arg).longValue());
                }
            }
            return statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }

    private static String day(long timeMillis) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // uses the device's default time zone; Locale.ROOT only fixes the digits of the
        // year-month-day key.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(timeMillis));
    }
}
