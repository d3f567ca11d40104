/*
 * Stand-in for the Xposed framework (API 82), which no registry serves. A module's calls record
 * each hook on its member; invokeHooked is the framework's part, which real Xposed does inside
 * ART: it runs a call of a hooked member through its callbacks, skipping the member when a
 * callback set a result or throwable before it.
 */
package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> hooks = new ConcurrentHashMap<>();

    private XposedBridge() {
    }

    public static void log(String text) {
        Log.i("Xposed", text);
    }

    public static void hookMethod(Member method, XC_MethodHook callback) {
        hooks.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /** Hooks every method of that name declared by the class; the set is empty when none is. */
    public static Set<Member> hookAllMethods(Class<?> hookClass, String methodName,
                                             XC_MethodHook callback) {
        Set<Member> hooked = new LinkedHashSet<>();
        for (Method method : hookClass.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) {
                hookMethod(method, callback);
                hooked.add(method);
            }
        }
        return hooked;
    }

    /** The framework's part: whether a module hooked the member. */
    public static boolean isHooked(Member method) {
        return hooks.containsKey(method);
    }

    /** The framework's part: a new process, with no hooks yet. */
    public static void clearHooks() {
        hooks.clear();
    }

    /** The framework's part: calls the member as the hooked app would. */
    public static Object invokeHooked(Member method, Object thisObject, Object... args)
            throws Throwable {
        List<XC_MethodHook> callbacks = hooks.getOrDefault(method, new ArrayList<>());
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        int before = 0;
        while (before < callbacks.size() && !param.returnEarly) {
            try {
                callbacks.get(before++).beforeHookedMethod(param);
            } catch (Throwable t) {
                // As in Xposed, a failing callback is logged and the call goes on without it.
                log(Log.getStackTraceString(t));
                param.setResult(null);
                param.returnEarly = false;
            }
        }
        if (!param.returnEarly) {
            try {
                ((AccessibleObject) method).setAccessible(true);
                param.setResult(method instanceof Constructor
                        ? ((Constructor<?>) method).newInstance(param.args)
                        : ((Method) method).invoke(thisObject, param.args));
            } catch (InvocationTargetException e) {
                param.setThrowable(e.getCause());
            }
        }
        for (int i = before - 1; i >= 0; i--) {
            Object result = param.getResult();
            Throwable throwable = param.getThrowable();
            try {
                callbacks.get(i).afterHookedMethod(param);
            } catch (Throwable t) {
                log(Log.getStackTraceString(t));
                if (throwable == null) {
                    param.setResult(result);
                } else {
                    param.setThrowable(throwable);
                }
            }
        }
        if (param.getThrowable() != null) {
            throw param.getThrowable();
        }
        return param.getResult();
    }
}
