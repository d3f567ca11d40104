/*
 * Edits the set of URL exception hosts stored under "url_exceptions" in the mod preferences. On
 * first open the stored hosts are shown sorted, one per line. On Save the text is split into
 * pieces, each normalized by AdUrlMatcher.normalizeHost with empty results dropped, the set is
 * stored, and RESULT_SAVED is posted. read is shared with SettingsDialogFragment, which shows the
 * count.
 */
package io.selrotra.guard.ui.dialog;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import io.selrotra.guard.Common;
import io.selrotra.guard.R;
import io.selrotra.guard.blocker.AdUrlMatcher;
import io.selrotra.guard.ui.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/** Editor for the URL exception hosts, separated by whitespace or commas. */
public class UrlExceptionsDialogFragment extends DialogFragment {
    /**
     * Fragment result key; it carries an empty bundle, so receivers reread the stored set.
     */
    public static final String RESULT_SAVED = "url_exceptions_saved";

    public static UrlExceptionsDialogFragment newInstance() {
        return new UrlExceptionsDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        SharedPreferences modPref = UIUtils.modPref(requireContext());
        View view = getLayoutInflater().inflate(R.layout.dialog_url_exceptions, null);
        TextInputEditText hosts = view.findViewById(R.id.url_exceptions);
        // Skipped on recreation so the user's unsaved edits, restored by the text field, are not
        // overwritten.
        if (savedInstanceState == null) {
            // Copied into a list because a set read from SharedPreferences has no order and must
            // not be modified; sorting gives a stable listing.
            ArrayList<String> sorted = new ArrayList<>(read(modPref));
            Collections.sort(sorted);
            hosts.setText(TextUtils.join("\n", sorted));
        }

        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.settings_url_exceptions)
                .setView(view)
                .setNegativeButton(R.string.btn_cancel, null)
                .setPositiveButton(R.string.btn_save, (dialog, which) -> {
                    // Save always closes the dialog; blank text stores an empty set.
                    modPref.edit().putStringSet(Common.KEY_URL_EXCEPTIONS, parse(hosts.getText())).apply();
                    getParentFragmentManager().setFragmentResult(RESULT_SAVED, Bundle.EMPTY);
                })
                .create();
    }

    static Set<String> read(SharedPreferences modPref) {
        // An empty set is returned when nothing has been saved yet.
        return modPref.getStringSet(Common.KEY_URL_EXCEPTIONS, Collections.emptySet());
    }

    private static Set<String> parse(@Nullable Editable text) {
        // A TreeSet removes hosts that normalize to the same string and keeps them sorted.
        Set<String> hosts = new TreeSet<>();
        if (text != null) {
            // Runs of whitespace and commas count as one separator, e.g. "a.com,\n b.com" splits
            // into "a.com" and "b.com".
            for (String host : text.toString().split("[\\s,]+")) {
                String normalized = AdUrlMatcher.normalizeHost(host);
                if (!normalized.isEmpty()) {
                    hosts.add(normalized);
                }
            }
        }
        return hosts;
    }
}
