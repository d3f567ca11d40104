/*
 * Opens the settings dialog from the main screen's toolbar and checks three of its parts. The
 * system-apps switch and the theme radio group act on the running screen. The URL exceptions
 * editor saves a normalized, de-duplicated host set and shows its count. The DNS dialog stays open
 * with an error on an invalid NextDNS id and stores only a valid one. A system app is installed
 * first so the system-apps switch has something to reveal.
 */
package io.selrotra.guard.ui.dialog;

import static io.selrotra.guard.Screens.install;
import static io.selrotra.guard.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputLayout;

import io.selrotra.guard.Common;
import io.selrotra.guard.R;
import io.selrotra.guard.Screens;
import io.selrotra.guard.ui.MainActivity;
import io.selrotra.guard.ui.MainActivityTest;
import io.selrotra.guard.ui.UIUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {
    private MainActivity activity;
    private Dialog settings;

    @Before
    public void openSettings() throws Exception {
        Screens.newProcess();
        install("com.system.ui", "System UI", true);
        activity = MainActivityTest.launch();
        ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.action_settings, 0);
        // Dialogs are DialogFragments found by their tag.
        settings = dialog("settings");
    }

    private Dialog dialog(String tag) {
        // Fragment transactions commit later, so the test polls for the tag; getDialog is non-null
        // only after the dialog is created.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag))
                .getDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void themeAndSystemAppsTakeEffect() {
        // After the switch the list should hold exactly one more item: the system app installed in
        // setup.
        int shown = MainActivityTest.list(activity).getAdapter().getItemCount();
        ((MaterialSwitch) settings.findViewById(R.id.settings_show_system_apps)).performClick();
        waitFor(() -> MainActivityTest.list(activity).getAdapter().getItemCount() == shown + 1);

        ((RadioGroup) settings.findViewById(R.id.settings_theme)).check(R.id.settings_theme_dark);
        assertEquals("dark", activity.getSharedPreferences(Common.UI_PREFS, 0)
                .getString(Common.KEY_THEME, null));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        ((RadioGroup) settings.findViewById(R.id.settings_theme)).check(R.id.settings_theme_system);
    }

    @Test
    public void urlExceptionsAreSavedAndCounted() {
        assertEquals("None", text(settings, R.id.settings_url_exceptions_summary));
        settings.findViewById(R.id.settings_url_exceptions).performClick();
        AlertDialog editor = (AlertDialog) dialog("url_exceptions");
        ((TextView) editor.findViewById(R.id.url_exceptions))
                .setText("ads.example.com,\n https://Tracker.example/x  ads.example.com");
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The summary is updated after saving, so the test polls for "2 hosts".
        waitFor(() -> text(settings, R.id.settings_url_exceptions_summary).equals("2 hosts"));
        assertEquals(new HashSet<>(Arrays.asList("ads.example.com", "tracker.example")),
                UIUtils.modPref(activity).getStringSet(Common.KEY_URL_EXCEPTIONS, null));
    }

    @Test
    public void dnsDialogStoresValidChoicesOnly() {
        SharedPreferences modPref = UIUtils.modPref(activity);
        assertEquals("Off", text(settings, R.id.settings_dns_summary));
        settings.findViewById(R.id.settings_dns).performClick();
        AlertDialog dns = (AlertDialog) dialog("dns");
        ((RadioGroup) dns.findViewById(R.id.dns_provider)).check(R.id.dns_nextdns);
        ((TextView) dns.findViewById(R.id.dns_detail)).setText("not an id");
        dns.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(activity.getString(R.string.dns_nextdns_invalid),
                ((TextInputLayout) dns.findViewById(R.id.dns_detail_layout)).getError().toString());
        assertTrue(dns.isShowing());
        assertEquals("", modPref.getString(Common.KEY_DNS_URL, ""));

        ((TextView) dns.findViewById(R.id.dns_detail)).setText("Abc123");
        dns.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("https://dns.nextdns.io/abc123", modPref.getString(Common.KEY_DNS_URL, ""));
        waitFor(() -> text(settings, R.id.settings_dns_summary).equals("NextDNS (abc123)"));
    }
}
