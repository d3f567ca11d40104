/*
 * Shows a bottom sheet for one app with its icon, name, package, detected ad networks and
 * blocked-ad count, and lets the user toggle a per-app URL filter or restart the app. newInstance
 * packs these values into the fragment arguments, and onViewCreated reads them back after
 * onCreateView inflates the layout. The filter switch reads and writes a boolean keyed by the
 * package name plus "_url" in the "ModSettings" preferences, held in device-protected storage when
 * that is available.
 */
package io.selrotra.guard.ui;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.materialswitch.MaterialSwitch;

import io.selrotra.guard.R;
import io.selrotra.guard.stats.AppStats;

public class AppDetailsSheet extends BottomSheetDialogFragment {

    private static final String ARG_NAME = "name";
    private static final String ARG_PACKAGE = "package";
    private static final String ARG_NETWORKS = "networks";
    private static final String ARG_BLOCKED = "blocked";

    /**
     * When stats is null, the networks and blocked count are not stored, so onViewCreated falls
     * back to an empty string and zero.
     */
    public static AppDetailsSheet newInstance(String appName, String packageName, AppStats stats) {
        Bundle args = new Bundle();
        args.putString(ARG_NAME, appName);
        args.putString(ARG_PACKAGE, packageName);
        if (stats != null) {
            args.putString(ARG_NETWORKS, stats.getAdNetworks());
            args.putInt(ARG_BLOCKED, stats.getBlockedAds());
        }
        AppDetailsSheet fragment = new AppDetailsSheet();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sheet_app_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        String packageName = args.getString(ARG_PACKAGE);
        String networks = args.getString(ARG_NETWORKS, "");
        int blocked = args.getInt(ARG_BLOCKED, 0);

        // If the package is not installed, the icon lookup throws and the view keeps the icon from
        // its layout.
        try {
            ImageView icon = view.findViewById(R.id.details_icon);
            icon.setImageDrawable(requireContext().getPackageManager().getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        TextView name = view.findViewById(R.id.details_name);
        name.setText(args.getString(ARG_NAME));

        TextView pkg = view.findViewById(R.id.details_package);
        pkg.setText(packageName);

        TextView nets = view.findViewById(R.id.details_networks);
        // The networks value is space-separated, so "a b" shows as "a, b", while an empty value
        // shows the not-detected message instead.
        nets.setText(networks.isEmpty() ? getString(R.string.msg_not_detected) : networks.replace(" ", ", "));

        TextView blk = view.findViewById(R.id.details_blocked);
        blk.setText(String.valueOf(blocked));

        SharedPreferences prefs = UIUtils.modPref(requireContext());

        MaterialSwitch urlSwitch = view.findViewById(R.id.details_url_filter);
        urlSwitch.setChecked(prefs.getBoolean(packageName + "_url", false));
        // Each change is saved at once with apply, which writes in the background.
        urlSwitch.setOnCheckedChangeListener((button, checked) ->
                prefs.edit().putBoolean(packageName + "_url", checked).apply());

        // Tapping the label toggles the switch, which fires the listener above and so also saves
        // the new value.
        view.findViewById(R.id.details_url_filter_label)
                .setOnClickListener(v -> urlSwitch.toggle());

        // Restarts the target app first, then closes the sheet.
        view.findViewById(R.id.details_restart).setOnClickListener(v -> {
            UIUtils.restartApp(requireActivity(), packageName);
            dismiss();
        });
    }
}
