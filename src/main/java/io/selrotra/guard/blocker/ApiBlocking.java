/*
 * Installs the hooks the blockers ask for on an ad SDK's class in the hooked app. Each method
 * returns whether its hook was installed, false when the app lacks the class or the method. A
 * blocked load or call does not run and counts its ad once; a load also reports the failure to
 * the app through a LoadFailure. Listeners given to an ad are kept weakly for that ad, so a
 * LoadFailure can find them.
 */
package io.selrotra.guard.blocker;

import android.view.View;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class ApiBlocking {
    /** Tells the app's listener that a load failed. */
    public interface LoadFailure {
        void report(Object instance, Object[] args);
    }

    private static final Map<Object, WeakReference<Object>> listeners =
            Collections.synchronizedMap(new WeakHashMap<Object, WeakReference<Object>>());

    private ApiBlocking() {
    }

    public static boolean blockAdLoad(final String pkg, final String className, String method,
                                      final LoadFailure failure,
                                      XC_LoadPackage.LoadPackageParam lpparam) {
        return hook(className, method, lpparam, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                Util.countBlockedAd(pkg, param.thisObject, className, param.args);
                param.setResult(null);
                failure.report(param.thisObject, param.args);
            }
        });
    }

    /** A call that does not run, with no failure to report. */
    public static boolean blockAdFunction(String pkg, String className, String method,
                                          XC_LoadPackage.LoadPackageParam lpparam) {
        return blockAdLoad(pkg, className, method, (instance, args) -> {
        }, lpparam);
    }

    public static boolean blockAdFunctionWithResult(String pkg, String className, String method,
                                                    final Object result,
                                                    XC_LoadPackage.LoadPackageParam lpparam) {
        return hook(className, method, lpparam, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                param.setResult(result);
            }
        });
    }

    public static boolean removeBanner(final String pkg, final String className, String method,
                                       XC_LoadPackage.LoadPackageParam lpparam) {
        return hook(className, method, lpparam, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                Util.countBlockedAd(pkg, param.thisObject, className, param.args);
                if (param.thisObject instanceof View) {
                    ((View) param.thisObject).setVisibility(View.GONE);
                }
                param.setResult(null);
            }
        });
    }

    /** Keeps the first argument of each call of the method as the listener of its ad. */
    public static boolean rememberListener(String pkg, String className, String method,
                                           XC_LoadPackage.LoadPackageParam lpparam) {
        return hook(className, method, lpparam, new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                if (param.thisObject != null && param.args.length > 0) {
                    listeners.put(param.thisObject, new WeakReference<>(param.args[0]));
                }
            }
        });
    }

    /** The listener last given to the ad, or null. */
    public static Object listenerOf(Object ad) {
        WeakReference<Object> listener = listeners.get(ad);
        return listener == null ? null : listener.get();
    }

    private static boolean hook(String className, String method,
                                XC_LoadPackage.LoadPackageParam lpparam, XC_MethodHook hook) {
        try {
            Util.hookAllMethods(className, lpparam.classLoader, method, hook);
            return true;
        } catch (XposedHelpers.ClassNotFoundError | NoSuchMethodError e) {
            return false;
        }
    }
}
