/*
 * Stand-in for the Xposed framework (API 82), which no registry serves: what the framework hands
 * to IXposedHookLoadPackage for a loaded app.
 */
package de.robv.android.xposed.callbacks;

import android.content.pm.ApplicationInfo;

public final class XC_LoadPackage {
    private XC_LoadPackage() {
    }

    public static final class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
        public ApplicationInfo appInfo;
    }
}
