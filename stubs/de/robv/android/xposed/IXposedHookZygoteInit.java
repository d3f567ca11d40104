/*
 * Stand-in for the Xposed framework (API 82), which no registry serves: a module's hook that the
 * framework calls once at start, with the path of the module's apk.
 */
package de.robv.android.xposed;

public interface IXposedHookZygoteInit {
    void initZygote(StartupParam startupParam) throws Throwable;

    final class StartupParam {
        public String modulePath;
    }
}
