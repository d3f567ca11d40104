/*
 * Holds helpers shared by the screens: opening the module's preferences file and restarting a
 * target app after its settings change.
 */
package io.selrotra.guard.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import io.selrotra.guard.Common;
import io.selrotra.guard.R;

public final class UIUtils {

    private UIUtils() throws InstantiationException {
        throw new InstantiationException("This class is not for instantiation");
    }

    /** The module's SharedPreferences, in device-protected storage when available. */
    public static SharedPreferences modPref(Context context) {
        // ContextCompat returns null where device-protected storage does not exist, and the normal
        // context is used then.
        Context deviceProtectedContext = ContextCompat.createDeviceProtectedStorageContext(context);
        return (deviceProtectedContext != null ? deviceProtectedContext : context)
                .getSharedPreferences(Common.MOD_PREFS, Common.getPrefMode());
    }

    /** Kills the target application and reopens it so new settings take effect. */
    public static void restartApp(Context context, String pkgName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only processes in the background are killed, so a foreground app may keep running until
        // it is relaunched.
        activityManager.killBackgroundProcesses(pkgName);
        Intent launchApp = context.getPackageManager().getLaunchIntentForPackage(pkgName);

        if (launchApp != null) {
            // The context must be an Activity because of these casts; an open keyboard is hidden
            // before the app is launched.
            if (((Activity) context).getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) ((Activity) context)
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                //noinspection ConstantConditions
                imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), 0);
            }
            // NEW_TASK starts the app in its own task rather than on top of this screen, and
            // CLEAR_TOP drops any activities above the launched one.
            launchApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launchApp);
        } else {
            // Apps with no launch intent cannot be reopened, so the user is only told it failed.
            Toast.makeText(context, context.getString(R.string.msg_app_launch_fail), Toast.LENGTH_SHORT).show();
        }
    }
}
