/*
 * Hooks Instrumentation.execStartActivity through Util.hookAllMethods in the app's class loader.
 * Before each call it hands the Intent's target class, action, URI scheme and host, plus the
 * current stack and time, to AdActivityRules. Any event that comes back goes to EventReporter for
 * batching. A NoSuchMethodError while hooking is logged, and starts then go unwatched.
 */
package io.selrotra.guard.providers;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import de.robv.android.xposed.XC_MethodHook;

import io.selrotra.guard.blocker.Util;

/**
 * Observes activity starts that show or open an ad. Only a screen of a
 * registered provider, or a VIEW link started from provider code, creates an event.
 */
public final class AdActivityWatcher {
    private AdActivityWatcher() {
    }

    public static void install(String tag, ClassLoader classLoader) {
        try {
            Util.hookAllMethods("android.app.Instrumentation", classLoader,
                    "execStartActivity", new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    Intent intent = firstIntent(param.args);
                    if (intent == null) return;

                    ComponentName target = intent.getComponent();
                    Uri data = intent.getData();
                    // The stack is captured inside the hook, so it still holds the code that asked
                    // for the activity; forStack searches it for provider classes.
                    AdEvent event = AdActivityRules.eventFor(
                            target == null ? null : target.getClassName(),
                            intent.getAction(),
                            data == null ? null : data.getScheme(),
                            data == null ? null : data.getHost(),
                            Thread.currentThread().getStackTrace(),
                            System.currentTimeMillis());
                    if (event != null) EventReporter.report(event);
                }
            });
        } catch (NoSuchMethodError e) {
            Util.log(tag, "Activity starts cannot be watched: " + e);
        }
    }

    /**
     * Takes the first Intent among the call's arguments, whatever its position; with none, the
     * hook returns without reporting.
     */
    private static Intent firstIntent(Object[] arguments) {
        for (Object argument : arguments)
            if (argument instanceof Intent) return (Intent) argument;
        return null;
    }
}
