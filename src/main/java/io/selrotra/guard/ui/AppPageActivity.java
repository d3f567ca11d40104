/*
 * Shows one installed app's blocking report and edits that app's settings in the module
 * preferences. onCreate reads the package from the intent and wires the toolbar restart item, the
 * app block switch, the provider mode toggle and the URL switch. onResume loads the report on a
 * background thread and posts it back, and showReport then rebuilds the event, provider and host
 * rows from it. Every edit goes through changed(), which applies the editor and shows the restart
 * hint; restarting the app from the menu hides the hint again.
 */
package io.selrotra.guard.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

import io.selrotra.guard.Common;
import io.selrotra.guard.R;
import io.selrotra.guard.providers.AdEvent;
import io.selrotra.guard.providers.Provider;
import io.selrotra.guard.providers.ProviderCatalogue;
import io.selrotra.guard.providers.ProviderSettings;
import io.selrotra.guard.stats.AppReport;
import io.selrotra.guard.stats.StatsDatabase;
import io.selrotra.guard.ui.models.IntegrityProtection;

import java.text.DateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The page of one app: its report, and every bit of control over what it's allowed to run. */
public class AppPageActivity extends AppCompatActivity {

    /**
     * Extra keys shared by intent(), which writes them, and onCreate, which reads them back.
     */
    private static final String EXTRA_PACKAGE = "package";
    private static final String EXTRA_NAME = "name";
    /**
     * Cap on rendered events: a report with 120 recent events shows rows for the first 50 only.
     */
    private static final int RECENT_SHOWN = 50;

    /**
     * Builds the only intent shape this page reads; the package name becomes the key for every
     * per-app preference and for the report lookup.
     */
    public static Intent intent(Context context, String packageName, String appName) {
        return new Intent(context, AppPageActivity.class)
                .putExtra(EXTRA_PACKAGE, packageName)
                .putExtra(EXTRA_NAME, appName);
    }

    /**
     * Runs tasks one at a time in submission order, so the integrity check queued in onCreate runs
     * before the first report read queued from onResume.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SharedPreferences modPref;
    private String pkgName;
    /**
     * Last loaded report; null until the first load posts back, and showReport does nothing while
     * it is null.
     */
    private AppReport report;
    private TextView modeHint;
    private ViewGroup events, providers, otherHosts;
    private View otherHostsLabel;
    private View restartHint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_page);
        pkgName = getIntent().getStringExtra(EXTRA_PACKAGE);
        modPref = UIUtils.modPref(this);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra(EXTRA_NAME));
        toolbar.setNavigationOnClickListener(v -> finish());
        toolbar.inflateMenu(R.menu.menu_app_page);
        // The listener ignores which item was picked, so any item in the menu restarts the target
        // app.
        toolbar.setOnMenuItemClickListener(item -> {
            UIUtils.restartApp(this, pkgName);
            restartHint.setVisibility(View.GONE);
            return true;
        });

        // Throws when the package is not installed; the icon and the protection warning are then
        // skipped, while the settings below still work on the stored name.
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(pkgName, 0);
            ((ImageView) findViewById(R.id.page_icon))
                    .setImageDrawable(getPackageManager().getApplicationIcon(info));
            warnIfProtected(info);
        } catch (PackageManager.NameNotFoundException ignored) {
            // fine, the page still works
        }
        ((TextView) findViewById(R.id.page_package)).setText(pkgName);

        modeHint = findViewById(R.id.page_mode_hint);
        events = findViewById(R.id.page_events);
        providers = findViewById(R.id.page_providers);
        otherHosts = findViewById(R.id.page_other_hosts);
        otherHostsLabel = findViewById(R.id.page_other_hosts_label);
        restartHint = findViewById(R.id.page_restart_hint);

        // restartHint is assigned above before any listener exists, because every listener ends in
        // changed(), which uses it; each switch gets its stored state before its listener is
        // attached, so setting up the page writes nothing.
        setUpBlockSwitch();
        setUpMode();
        MaterialSwitch urls = findViewById(R.id.page_url_filter);
        // Stored under the package name plus "_url", and off when absent.
        urls.setChecked(modPref.getBoolean(pkgName + "_url", false));
        urls.setOnCheckedChangeListener((v, checked) ->
                changed(modPref.edit().putBoolean(pkgName + "_url", checked)));
    }

    /**
     * A new intent may name another package, so it replaces the current one and the page is
     * rebuilt so onCreate rereads the extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        recreate();
    }

    /** Shows a warning when the app is integrity-protected. */
    private void warnIfProtected(ApplicationInfo info) {
        // The check runs off the main thread; its result is shown only if the page still exists
        // when the posted task runs.
        loader.execute(() -> {
            boolean protectedApp = IntegrityProtection.isProtected(info);
            mainHandler.post(() -> {
                if (!isDestroyed() && protectedApp) {
                    findViewById(R.id.page_protected).setVisibility(View.VISIBLE);
                }
            });
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The report is reread on each resume so returning to the page shows current numbers.
        StatsDatabase db = StatsDatabase.get(this);
        loader.execute(() -> {
            AppReport result = db.readReport(pkgName);
            mainHandler.post(() -> {
                if (isDestroyed()) {
                    return;
                }
                report = result;
                showReport();
            });
        });
    }

    @Override
    protected void onDestroy() {
        // Interrupts pending loads; tasks already posted to the handler still check isDestroyed
        // before touching views.
        loader.shutdownNow();
        super.onDestroy();
    }

    private void setUpBlockSwitch() {
        MaterialSwitch block = findViewById(R.id.page_block_switch);
        // Global mode, defaulting to "blacklist" (SELECTED). The switch is hidden in ALL, where
        // every app is blocked. In SELECTED it writes the package's own boolean; otherwise it
        // writes the whitelist key inverted, so switching blocking on stores false there.
        BlockingMode mode = BlockingMode.fromPref(modPref.getString(Common.KEY_MODE, Common.VALUE_MODE_BLACKLIST));
        block.setVisibility(mode == BlockingMode.ALL ? View.GONE : View.VISIBLE);
        block.setChecked(Common.isBlockingEnabled(modPref, pkgName));
        block.setOnCheckedChangeListener((v, checked) -> {
            if (mode == BlockingMode.SELECTED) {
                changed(modPref.edit().putBoolean(pkgName, checked));
            } else {
                changed(modPref.edit().putBoolean(Common.getWhiteListKey(pkgName), !checked));
            }
        });
    }

    private void setUpMode() {
        MaterialButtonToggleGroup mode = findViewById(R.id.page_mode);
        // The toggle is set before its listener is added, so showing the stored mode writes
        // nothing.
        mode.check(settings().blocksAll()
                ? R.id.page_mode_all : R.id.page_mode_chosen);
        showModeHint();
        mode.addOnButtonCheckedListener((group, id, checked) -> {
            // The group also reports the button that was unchecked; only the newly checked one is
            // acted on.
            if (!checked) {
                return;
            }
            boolean all = id == R.id.page_mode_all;
            // Nothing is written when the choice equals the stored mode. Exceptions are kept
            // relative to the mode's default (see bindProviderSwitch), so carrying them across a
            // mode change would invert what each one means.
            if (all == settings().blocksAll()) {
                return;
            }
            // switching the mode clears the provider exceptions
            changed(modPref.edit()
                    .putString(Common.providerModeKey(pkgName), all ? Common.VALUE_PROVIDERS_ALL : Common.VALUE_PROVIDERS_CHOSEN)
                    .remove(Common.providerExceptionsKey(pkgName)));
            showModeHint();
            // Rows are rebuilt because every provider switch's checked state depends on the mode.
            showReport();
        });
    }

    private void showModeHint() {
        modeHint.setText(settings().blocksAll()
                ? R.string.page_mode_all_hint : R.string.page_mode_chosen_hint);
    }

    /**
     * Read fresh from the preferences on each call, so listeners see edits that were applied
     * earlier in the same session.
     */
    private ProviderSettings settings() {
        return ProviderSettings.read(modPref, pkgName);
    }

    private void showReport() {
        if (report == null) {
            return;
        }
        TextView totals = findViewById(R.id.page_totals);
        // The plural form is chosen by totalBlocked, which is also the first format argument, with
        // blockedToday as the second; a total of 1 picks the singular form.
        totals.setText(getResources().getQuantityString(R.plurals.page_totals,
                report.totalBlocked, report.totalBlocked, report.blockedToday));

        ProviderSettings settings = settings();
        LayoutInflater inflater = getLayoutInflater();

        // Each section is cleared first because this runs on every resume and after every mode or
        // provider change.
        events.removeAllViews();
        // At most RECENT_SHOWN leading events; an empty list shows the placeholder instead.
        List<AdEvent> shown = report.recent.subList(0, Math.min(RECENT_SHOWN, report.recent.size()));
        for (AdEvent event : shown) {
            events.addView(eventRow(inflater, event, settings));
        }
        findViewById(R.id.page_events_empty).setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);

        providers.removeAllViews();
        for (AppReport.ProviderReport entry : report.providers) {
            providers.addView(providerRow(inflater, entry, settings));
        }
        findViewById(R.id.page_providers_empty).setVisibility(
                report.providers.isEmpty() ? View.VISIBLE : View.GONE);

        otherHosts.removeAllViews();
        // Hosts not attached to any provider; their label is hidden when there are none.
        for (String host : report.otherHosts) {
            otherHosts.addView(hostRow(inflater, otherHosts, host, settings));
        }
        otherHostsLabel.setVisibility(report.otherHosts.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * An event with an unknown provider id is labelled by whether it has detail, and its switch is
     * made invisible (keeping its space) instead of bound.
     */
    private View eventRow(LayoutInflater inflater, AdEvent event, ProviderSettings settings) {
        View row = inflater.inflate(R.layout.item_event, events, false);
        Provider provider = ProviderCatalogue.byId(event.providerId);

        ((TextView) row.findViewById(R.id.event_time)).setText(DateUtils.formatSameDayTime(
                event.time, System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT));
        ((TextView) row.findViewById(R.id.event_provider)).setText(provider != null
                ? provider.name
                : getString(event.detail == null
                ? R.string.event_web_ad : R.string.event_address));
        ((TextView) row.findViewById(R.id.event_what)).setText(describe(event));

        MaterialSwitch block = row.findViewById(R.id.event_switch);
        if (provider == null) {
            block.setVisibility(View.INVISIBLE);
        } else {
            bindProviderSwitch(block, provider, settings);
        }
        return row;
    }

    /**
     * LINK events with detail "market" get the store wording; other links and blocked events
     * include their detail when present. Every kind other than SHOWN and LINK is treated as
     * blocked.
     */
    private String describe(AdEvent event) {
        switch (event.kind) {
            case SHOWN:
                return getString(R.string.event_shown);
            case LINK:
                return "market".equals(event.detail)
                        ? getString(R.string.event_link_store)
                        : getString(R.string.event_link, event.detail);
            default:
                return event.detail == null
                        ? getString(R.string.event_blocked_plain)
                        : getString(R.string.event_blocked, event.detail);
        }
    }

    private View providerRow(LayoutInflater inflater, AppReport.ProviderReport entry, ProviderSettings settings) {
        View row = inflater.inflate(R.layout.item_provider, providers, false);
        Provider provider = ProviderCatalogue.byId(entry.providerId);

        ((TextView) row.findViewById(R.id.provider_name)).setText(
                provider != null ? provider.name : entry.providerId);
        ((TextView) row.findViewById(R.id.provider_summary)).setText(
                getString(R.string.provider_summary, entry.blocked, entry.shown));

        // The mediator note takes precedence over the lookups note; the note stays hidden when
        // neither branch set any text, including for unknown providers.
        TextView note = row.findViewById(R.id.provider_note);
        if (provider != null) {
            if (provider.mediator) {
                note.setText(R.string.provider_note_mediator);
            } else if (!provider.hasBlocker()) {
                note.setText(R.string.provider_note_lookups);
            }
        }
        note.setVisibility(note.length() == 0 ? View.GONE : View.VISIBLE);

        MaterialSwitch block = row.findViewById(R.id.provider_switch);
        if (provider == null) {
            block.setVisibility(View.INVISIBLE);
        } else {
            bindProviderSwitch(block, provider, settings);
        }

        ViewGroup hosts = row.findViewById(R.id.provider_hosts);
        for (String host : entry.hosts) {
            hosts.addView(hostRow(inflater, hosts, host, settings));
        }
        // Tapping the row toggles its nested host list, and only when there are hosts to show.
        if (!entry.hosts.isEmpty()) {
            row.findViewById(R.id.provider_row).setOnClickListener(v ->
                    hosts.setVisibility(hosts.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        }
        return row;
    }

    /**
     * Used for both provider-nested hosts and other hosts; all of them share one blocked-hosts
     * set, and each toggle rewrites the whole set with this host added or removed.
     */
    private View hostRow(LayoutInflater inflater, ViewGroup parent, String host, ProviderSettings settings) {
        View row = inflater.inflate(R.layout.item_host, parent, false);
        ((TextView) row.findViewById(R.id.host_name)).setText(host);

        MaterialSwitch block = row.findViewById(R.id.host_switch);
        block.setChecked(settings.isHostBlocked(host));
        block.setContentDescription(getString(R.string.block_provider, host));
        block.setOnCheckedChangeListener((v, checked) ->
                changed(modPref.edit().putStringSet(
                        Common.blockedHostsKey(pkgName),
                        toggled(Common.blockedHostsKey(pkgName), host, checked))));
        return row;
    }

    /**
     * The checked state comes from the settings snapshot, but the listener reads the mode again.
     * In "all" mode, switching a provider off makes it an exception and adds its id, and switching
     * it on removes it; in "chosen" mode, switching on adds it. showReport then rebuilds every row
     * so one provider's event and provider switches agree.
     */
    private void bindProviderSwitch(MaterialSwitch block, Provider provider, ProviderSettings settings) {
        block.setChecked(settings.isBlocked(provider.id));
        block.setContentDescription(getString(R.string.block_provider, provider.name));
        block.setOnCheckedChangeListener((v, checked) -> {
            // a provider is an exception when its switch differs from the mode's default
            boolean exception = checked != settings().blocksAll();
            changed(modPref.edit().putStringSet(Common.providerExceptionsKey(pkgName),
                    toggled(Common.providerExceptionsKey(pkgName), provider.id, exception)));
            showReport();
        });
    }

    /**
     * Works on a copy of the stored set, treating a missing key as empty; adding a present value
     * or removing an absent one leaves the set unchanged.
     */
    private Set<String> toggled(String key, String value, boolean add) {
        Set<String> values = new HashSet<>(modPref.getStringSet(key, Collections.emptySet()));
        if (add) {
            values.add(value);
        } else {
            values.remove(value);
        }
        return values;
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later; the hint tells the
     * user the app must restart to use the new settings.
     */
    private void changed(SharedPreferences.Editor editor) {
        editor.apply();
        restartHint.setVisibility(View.VISIBLE);
    }
}
