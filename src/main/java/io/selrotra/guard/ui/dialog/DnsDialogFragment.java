/*
 * Lets the user pick a DNS provider (off, AdGuard, NextDNS or custom) with radio buttons, plus a
 * text field for the NextDNS or custom detail, and stores the choice as a single "dns_url" string
 * in the mod preferences. DnsProvider.of and DnsProvider.detail turn the saved URL back into a
 * provider and detail, and button and provider translate between radio ids and providers. On save,
 * DnsProvider.url builds the URL from the chosen provider and input. A null result keeps the
 * dialog open with an error. Otherwise the URL is stored and RESULT_SAVED is posted so listeners
 * can reread it, while summary renders the same stored string for display.
 */
package io.selrotra.guard.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.selrotra.guard.Common;
import io.selrotra.guard.R;
import io.selrotra.guard.dns.DnsProvider;
import io.selrotra.guard.ui.UIUtils;

public class DnsDialogFragment extends DialogFragment {
    /**
     * Fragment result key; it carries an empty bundle, so receivers reread the preference
     * themselves.
     */
    public static final String RESULT_SAVED = "dns_saved";

    /**
     * Held as fields because showDetailFor and the listeners use them; they are assigned before
     * any listener can fire.
     */
    private TextInputLayout detailLayout;
    private TextInputEditText detail;

    public static DnsDialogFragment newInstance() {
        return new DnsDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        SharedPreferences modPref = UIUtils.modPref(requireContext());
        String savedUrl = modPref.getString(Common.KEY_DNS_URL, "");
        DnsProvider savedProvider = DnsProvider.of(savedUrl);

        View view = getLayoutInflater().inflate(R.layout.dialog_dns, null);
        RadioGroup group = view.findViewById(R.id.dns_provider);
        detailLayout = view.findViewById(R.id.dns_detail_layout);
        detail = view.findViewById(R.id.dns_detail);

        // Registered before group.check, so the initial selection also runs showDetailFor and sets
        // the field's visibility and hint.
        group.setOnCheckedChangeListener((g, checkedId) -> {
            DnsProvider provider = provider(checkedId);
            showDetailFor(provider);
            // Before resume (initial check, state restore) the text is left alone. After resume,
            // switching providers refills the saved detail only when returning to the saved
            // provider, e.g. saved NextDNS, pick custom gives an empty field, and picking NextDNS
            // again restores the saved detail.
            if (isResumed()) {
                detail.setText(provider == savedProvider ? DnsProvider.detail(savedUrl) : "");
            }
        });
        // Only on first creation; on recreation the radio group and text field keep the state they
        // restore themselves.
        if (savedInstanceState == null) {
            group.check(button(savedProvider));
            detail.setText(DnsProvider.detail(savedUrl));
        }

        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.settings_dns)
                .setView(view)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_save, null)
                .create();
        // Validate before dismissing, so the dialog stays open on invalid input
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // getButton returns the button only once the dialog is shown, hence the click handler
            // is installed in the show listener.
            DnsProvider provider = provider(group.getCheckedRadioButtonId());
            // A null text is treated as empty input.
            String input = detail.getText() == null ? "" : detail.getText().toString();
            String url = provider.url(input);
            // null from url means the input was rejected; the NextDNS message is used for NextDNS,
            // and the custom message for every other provider.
            if (url == null) {
                detailLayout.setError(getString(provider == DnsProvider.NEXTDNS
                        ? R.string.dns_nextdns_invalid : R.string.dns_custom_invalid));
                return;
            }
            // The URL is written before the result is posted, so a listener reading the preference
            // sees the new value.
            modPref.edit().putString(Common.KEY_DNS_URL, url).apply();
            getParentFragmentManager().setFragmentResult(RESULT_SAVED, Bundle.EMPTY);
            dialog.dismiss();
        }));
        return dialog;
    }

    static String summary(Context context, SharedPreferences modPref) {
        String url = modPref.getString(Common.KEY_DNS_URL, "");
        switch (DnsProvider.of(url)) {
            case ADGUARD:
                return context.getString(R.string.dns_adguard);
            case NEXTDNS:
                return context.getString(R.string.dns_nextdns_summary, DnsProvider.detail(url));
            case CUSTOM:
                return Uri.parse(url).getHost();
            default:
                return context.getString(R.string.dns_off);
        }
    }

    private void showDetailFor(DnsProvider provider) {
        // The hint is set even when the field is hidden, and any earlier error is cleared on every
        // provider change.
        boolean needsDetail = provider == DnsProvider.NEXTDNS || provider == DnsProvider.CUSTOM;
        detailLayout.setVisibility(needsDetail ? View.VISIBLE : View.GONE);
        detailLayout.setHint(provider == DnsProvider.NEXTDNS
                ? R.string.dns_nextdns_hint : R.string.dns_custom_hint);
        detailLayout.setError(null);
    }

    /**
     * Inverse of provider; any provider without its own case maps to the off button.
     */
    private static int button(DnsProvider provider) {
        switch (provider) {
            case ADGUARD:
                return R.id.dns_adguard;
            case NEXTDNS:
                return R.id.dns_nextdns;
            case CUSTOM:
                return R.id.dns_custom;
            default:
                return R.id.dns_off;
        }
    }

    /**
     * Any id other than the three listed, including -1 for no selection, maps to OFF.
     */
    private static DnsProvider provider(int buttonId) {
        if (buttonId == R.id.dns_adguard) {
            return DnsProvider.ADGUARD;
        } else if (buttonId == R.id.dns_nextdns) {
            return DnsProvider.NEXTDNS;
        } else if (buttonId == R.id.dns_custom) {
            return DnsProvider.CUSTOM;
        } else {
            return DnsProvider.OFF;
        }
    }
}
