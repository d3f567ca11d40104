/*
 * The app's ContentProvider (authority io.selrotra.guard), through which the module reports from
 * inside other apps into StatsDatabase: an insert records a blocker as the app's network, a bulk
 * insert on /events stores the events that EventValidation accepts and returns how many, and a
 * query on /hosts with the package as selection argument gives the hosts remembered for it.
 */
package io.selrotra.guard.stats;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import io.selrotra.guard.Common;
import io.selrotra.guard.providers.AdEvent;
import io.selrotra.guard.providers.EventValidation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StatsProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    private StatsDatabase database() {
        return StatsDatabase.get(getContext());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (!"hosts".equals(uri.getLastPathSegment()) || selectionArgs == null
                || selectionArgs.length == 0) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{Common.KEY_HOST, Common.KEY_PROVIDER});
        for (Map.Entry<String, String> host : database().readHostProviders(selectionArgs[0]).entrySet()) {
            cursor.addRow(new Object[]{host.getKey(), host.getValue()});
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        database().recordNetwork(values.getAsString(Common.KEY_PKG_NAME),
                values.getAsString(Common.KEY_NETWORK));
        return uri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] rows) {
        if (!"events".equals(uri.getLastPathSegment())) {
            return 0;
        }
        Map<String, List<AdEvent>> byPackage = new LinkedHashMap<>();
        int kept = 0;
        for (ContentValues row : rows) {
            AdEvent event;
            try {
                event = new AdEvent(AdEvent.Kind.valueOf(row.getAsString(Common.KEY_KIND)),
                        row.getAsString(Common.KEY_PROVIDER), row.getAsString(Common.KEY_DETAIL),
                        row.getAsLong(Common.KEY_TIME), row.getAsInteger(Common.KEY_COUNT));
            } catch (RuntimeException e) {
                continue;
            }
            String packageName = row.getAsString(Common.KEY_PKG_NAME);
            if (packageName != null && EventValidation.isValid(event)) {
                byPackage.computeIfAbsent(packageName, p -> new ArrayList<>()).add(event);
                kept++;
            }
        }
        for (Map.Entry<String, List<AdEvent>> events : byPackage.entrySet()) {
            database().recordEvents(events.getKey(), events.getValue());
        }
        return kept;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
