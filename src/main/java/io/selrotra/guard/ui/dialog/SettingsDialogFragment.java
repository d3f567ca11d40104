/*
 * Builds a settings dialog whose controls read their current values from preferences and write
 * each change back at once, so the Done button only dismisses. Theme and the system-app switch use
 * the "UI_PREF" preferences, while the URL exception and DNS rows read the mod preferences from
 * UIUtils.modPref. Those two rows open their own dialogs on the parent fragment manager and listen
 * there for RESULT_SAVED to refresh their summaries. The system-app switch requires the hosting
 * activity to be MainActivity, since it casts to it and calls loadApps.
 */
package io.selrotra.guard.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;

import io.selrotra.guard.Common;
import io.selrotra.guard.R;
import io.selrotra.guard.ui.MainActivity;
import io.selrotra.guard.ui.ThemeSetting;
import io.selrotra.guard.ui.UIUtils;

/** Theme, system app, URL exception and DNS settings. */
public class SettingsDialogFragment extends DialogFragment {

    public static SettingsDialogFragment newInstance() {
        return new SettingsDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        SharedPreferences ui = requireContext().getSharedPreferences(Common.UI_PREFS,
                Context.MODE_PRIVATE);
        View view = getLayoutInflater().inflate(R.layout.dialog_settings, null);

        RadioGroup theme = view.findViewById(R.id.settings_theme);
        // Checked before the listener is set, so opening the dialog neither writes the theme nor
        // reapplies it.
        theme.check(themeButton(ThemeSetting.get(ui)));
        theme.setOnCheckedChangeListener((group, checkedId) -> {
            String selected = themeValue(checkedId);
            // Stores one of "light", "dark" or "system" and applies it straight away.
            ui.edit().putString(Common.KEY_THEME, selected).apply();
            ThemeSetting.apply(selected);
        });

        MaterialSwitch systemApps = view.findViewById(R.id.settings_show_system_apps);
        // Same order as the theme: the state is set before the listener, so opening the dialog
        // does not reload the app list.
        systemApps.setChecked(ui.getBoolean(Common.KEY_SHOW_SYSTEM_APPS, false));
        systemApps.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The change is saved first so loadApps, called next on MainActivity, sees the new
            // value; any other host activity would make that cast throw ClassCastException.
            ui.edit().putBoolean(Common.KEY_SHOW_SYSTEM_APPS, isChecked).apply();
            ((MainActivity) requireActivity()).loadApps();
        });

        TextView urlExceptionsSummary = view.findViewById(R.id.settings_url_exceptions_summary);
        showUrlExceptionsCount(urlExceptionsSummary);
        // Shown on the parent fragment manager, the same manager the result listener below is
        // registered on.
        view.findViewById(R.id.settings_url_exceptions).setOnClickListener(v ->
                UrlExceptionsDialogFragment.newInstance()
                        .show(getParentFragmentManager(), "url_exceptions"));
        // Tied to this fragment as lifecycle owner, so results arrive only while it is started and
        // the listener goes away with it.
        getParentFragmentManager().setFragmentResultListener(UrlExceptionsDialogFragment.RESULT_SAVED,
                this, (requestKey, result) -> showUrlExceptionsCount(urlExceptionsSummary));

        TextView dnsSummary = view.findViewById(R.id.settings_dns_summary);
        // DNS settings come from the mod preferences, not the "UI_PREF" file used for theme and
        // system apps.
        SharedPreferences preferences = UIUtils.modPref(requireContext());
        dnsSummary.setText(DnsDialogFragment.summary(requireContext(), preferences));
        view.findViewById(R.id.settings_dns).setOnClickListener(v ->
                DnsDialogFragment.newInstance().show(getParentFragmentManager(), "dns"));
        getParentFragmentManager().setFragmentResultListener(DnsDialogFragment.RESULT_SAVED, this,
                (requestKey, result) ->
                        dnsSummary.setText(DnsDialogFragment.summary(requireContext(), preferences)));

        // The Done button has no handler, since every control has already saved its value.
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.action_settings)
                .setView(view)
                .setPositiveButton(R.string.btn_done, null)
                .create();
    }

    private void showUrlExceptionsCount(TextView summary) {
        // Zero shows the "none" text instead of a plural, e.g. 3 stored hosts use the plural form
        // with 3 filled in.
        int count = UrlExceptionsDialogFragment.read(UIUtils.modPref(requireContext())).size();
        summary.setText(count == 0 ? getString(R.string.url_exceptions_none)
                : getResources().getQuantityString(R.plurals.url_exceptions_count, count, count));
    }

    /**
     * Any stored value other than "light" or "dark" selects the system option.
     */
    private static int themeButton(String value) {
        switch (value) {
            case ThemeSetting.LIGHT:
                return R.id.settings_theme_light;
            case ThemeSetting.DARK:
                return R.id.settings_theme_dark;
            default:
                return R.id.settings_theme_system;
        }
    }

    /**
     * Inverse of themeButton; any id other than light or dark yields "system".
     */
    private static String themeValue(int buttonId) {
        if (buttonId == R.id.settings_theme_light) {
            return ThemeSetting.LIGHT;
        } else if (buttonId == R.id.settings_theme_dark) {
            return ThemeSetting.DARK;
        } else {
            return ThemeSetting.SYSTEM;
        }
    }
}
