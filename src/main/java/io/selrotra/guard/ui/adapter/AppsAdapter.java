/*
 * Lists apps in a RecyclerView, with one row per app showing its icon, its name, a blocked-ad
 * count looked up by package name, and a switch bound to a per-app blocking preference. setApps
 * replaces the list and the stats map together and redraws everything, while setMode only rebinds
 * existing rows. The switch is hidden in ALL mode. In SELECTED mode the switch value is stored
 * under the package name, and in ALL_EXCEPT_SELECTED mode it is stored inverted under a whitelist
 * key. Tapping a row opens AppPageActivity for that package.
 */
package io.selrotra.guard.ui.adapter;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.materialswitch.MaterialSwitch;

import io.selrotra.guard.Common;
import io.selrotra.guard.R;
import io.selrotra.guard.stats.AppStats;
import io.selrotra.guard.ui.AppPageActivity;
import io.selrotra.guard.ui.BlockingMode;
import io.selrotra.guard.ui.models.AppDetails;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ViewHolder> {
    private final AppCompatActivity activity;
    private final SharedPreferences modPref;
    /**
     * Stays SELECTED until setMode is called; it decides both switch visibility and which
     * preference key setBlockingEnabled writes.
     */
    private BlockingMode mode = BlockingMode.SELECTED;
    /**
     * The empty defaults let getItemCount return 0 and binding work before the first setApps call.
     */
    private List<AppDetails> apps = new ArrayList<>();
    private Map<String, AppStats> stats = Collections.emptyMap();

    public AppsAdapter(AppCompatActivity activity, SharedPreferences modPref) {
        this.activity = activity;
        this.modPref = modPref;
    }

    public void setMode(BlockingMode mode) {
        this.mode = mode;
        // Rebinds every existing row so switch visibility and write behaviour follow the new mode;
        // the item count itself does not change.
        notifyItemRangeChanged(0, getItemCount());
    }

    public void setApps(List<AppDetails> apps, Map<String, AppStats> stats) {
        // The caller's list and map are kept by reference, so later changes to them reach the view
        // only after another notify call.
        this.apps = apps;
        this.stats = stats;
        // A full refresh, because the new list may differ in size and order from the old one.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AppDetails app = apps.get(position);
        // A package missing from the map counts as zero blocked ads; the map itself must be
        // non-null.
        AppStats appStats = stats.get(app.getPackageName());
        int blockedAds = appStats == null ? 0 : appStats.getBlockedAds();

        app.loadIcon(holder.icon);
        holder.name.setText(app.getName());
        // The line is hidden at zero, but the plural text is still set below.
        holder.stats.setVisibility(blockedAds == 0 ? View.GONE : View.VISIBLE);
        holder.stats.setText(activity.getResources().getQuantityString(R.plurals.ads_blocked,
                blockedAds, blockedAds));

        holder.blockSwitch.setVisibility(mode == BlockingMode.ALL ? View.GONE : View.VISIBLE);
        // A recycled holder still carries the previous row's listener, which captured the old
        // package; without clearing it, setChecked would write this row's state under the old
        // app's key.
        holder.blockSwitch.setOnCheckedChangeListener(null);
        holder.blockSwitch.setChecked(Common.isBlockingEnabled(modPref, app.getPackageName()));
        holder.blockSwitch.setContentDescription(activity.getString(R.string.block_ads_in,
                app.getName()));
        holder.blockSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                setBlockingEnabled(app.getPackageName(), isChecked));

        holder.itemView.setOnClickListener(v -> activity.startActivity(
                AppPageActivity.intent(activity, app.getPackageName(), app.getName())));
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    /**
     * In ALL mode nothing is written. In ALL_EXCEPT_SELECTED the value is inverted, so turning
     * blocking on for an app stores false under its whitelist key, and turning it off stores true.
     */
    private void setBlockingEnabled(String packageName, boolean enabled) {
        if (mode == BlockingMode.SELECTED) {
            modPref.edit().putBoolean(packageName, enabled).apply();
        } else if (mode == BlockingMode.ALL_EXCEPT_SELECTED) {
            modPref.edit().putBoolean(Common.getWhiteListKey(packageName), !enabled).apply();
        }
    }

    /**
     * Looks up the row's child views once per inflated layout, so binding only sets their content.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView stats;
        final MaterialSwitch blockSwitch;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.app_icon);
            name = itemView.findViewById(R.id.app_name);
            stats = itemView.findViewById(R.id.app_stats);
            blockSwitch = itemView.findViewById(R.id.app_switch);
        }
    }
}
