/*
 * Central constants for preference file names, preference keys and content-provider URIs, plus
 * helpers that derive per-app preference keys by adding a fixed suffix to the given key. The
 * blocking decision reads the global mode from the same SharedPreferences that holds the per-app
 * flags, so the flag keys passed in must be stored in that same file.
 */
package io.selrotra.guard;

import android.content.Context;
import android.content.SharedPreferences;

public class Common {
    public static final String PACKAGE_NAME = "io.selrotra.guard";
    public static final String MOD_PREFS = "ModSettings";
    public static final String VALUE_MODE_AUTO = "auto";
    public static final String VALUE_MODE_WHITELIST = "whitelist";
    public static final String VALUE_MODE_BLACKLIST = "blacklist";

    public static final String KEY_MODE ="mode";
    public static final String KEY_URL_EXCEPTIONS="url_exceptions";

    public static final String URI_STATS = "content://" + PACKAGE_NAME + "/";
    public static final String URI_HOSTS="content://" + PACKAGE_NAME + "/hosts";
    public static final String URI_EVENTS="content://" + PACKAGE_NAME + "/events";
    public static final String KEY_NETWORK="AD_NETWORKS";
    public static final String KEY_COUNT = "COUNT";
    public static final String KEY_KIND = "KIND";
    public static final String KEY_PROVIDER = "PROVIDER";

    public static final String KEY_TIME = "TIME";
    public static final String KEY_DETAIL = "DETAIL";
    public static final String KEY_HOST= "HOST";
    public static final String KEY_PKG_NAME = "PKG_NAME";

    public static final String KEY_DNS_URL = "dns_url";
    public static final String KEY_SHOW_SYSTEM_APPS = "show_system_apps";
    public static final String KEY_THEME = "theme";
    public static final String UI_PREFS = "UI_PREF";

    /**
     * The file mode the module's preferences are opened with.
     */
    public static int getPrefMode() {
        return Context.MODE_PRIVATE;
    }

    /**
     * Any stored mode other than auto or blacklist falls through to the whitelist branch. Example
     * with packageName "com.a": blacklist blocks only if "com.a" is true, whitelist blocks unless
     * "com.a_whitelist" is true, and auto blocks regardless of either flag.
     */
    public static boolean isBlockingEnabled(SharedPreferences prefs, String packageName){

        // A missing mode defaults to blacklist, so with nothing stored no key is blocked.
        String mode=prefs.getString(KEY_MODE, VALUE_MODE_BLACKLIST);
        if(mode.equals(VALUE_MODE_AUTO))
            return true;
        else if(mode.equals(VALUE_MODE_BLACKLIST))
            return prefs.getBoolean(packageName, false);
        else // Assuming that it's VALUE_MODE_WHITELIST
            return !prefs.getBoolean(getWhiteListKey(packageName), false);
    }


    public static final String VALUE_PROVIDERS_ALL = "all";
    public static final String VALUE_PROVIDERS_CHOSEN = "chosen";

    public static String getWhiteListKey(String packageName){
        return packageName + "_whitelist";
    }

    public static String providerModeKey(String packageName){
        return packageName + "_provider_mode";
    }

    public static String providerExceptionsKey(String packageName){
        return packageName + "_provider_exceptions";
    }

    public static String blockedHostsKey(String packageName){
        return packageName + "_blocked_hosts";
    }


    /**
     * Throws if invoked, for example through reflection, so the class only serves its static
     * members.
     */
    private Common() throws InstantiationException {
        throw new InstantiationException("This class is not for instantiation");
    }
}
