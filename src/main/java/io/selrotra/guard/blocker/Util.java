/*
 * Helpers the module's hooks share: logging through the Xposed framework, hooking every method of
 * one name in the app's class loader, counting a blocked ad once and reporting it, and the
 * application of the hooked process. xposedEnabled answers false as written; inside the app's own
 * process the module hooks it to answer true.
 */
package io.selrotra.guard.blocker;

import android.app.Application;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import io.selrotra.guard.providers.EventReporter;
import io.selrotra.guard.providers.ProviderCatalogue;

public final class Util {
    private static final BlockedAdCounter counter = new BlockedAdCounter();

    private Util() {
    }

    public static void log(String tag, String message) {
        XposedBridge.log(tag + ": " + message);
    }

    /**
     * Throws XposedHelpers.ClassNotFoundError when the class is missing and NoSuchMethodError
     * when it declares no method of that name.
     */
    public static void hookAllMethods(String className, ClassLoader classLoader, String methodName,
                                      XC_MethodHook hook) {
        Class<?> hookClass = XposedHelpers.findClass(className, classLoader);
        if (XposedBridge.hookAllMethods(hookClass, methodName, hook).isEmpty()) {
            throw new NoSuchMethodError(className + "#" + methodName);
        }
    }

    /** Reports a BLOCKED event the first time an ad, or its listener, is blocked. */
    public static void countBlockedAd(String packageName, Object adOrListener, String className,
                                      Object[] args) {
        if (counter.isNewAd(adOrListener, className, args)) {
            log(packageName, "blocked " + className);
            EventReporter.report(ProviderCatalogue.blockedEvent(className, System.currentTimeMillis()));
        }
    }

    /** The process's Application, null before there is one. */
    public static Application getCurrentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public static boolean xposedEnabled() {
        return false;
    }
}
