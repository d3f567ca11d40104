package io.selrotra.guard;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test helpers: installs apps, waits for background work, and reads what a screen shows. */
public final class Screens {
    private Screens() {
    }

    /** Drops the process-wide instances, as a new process would, so each test has its own. */
    public static void newProcess() throws Exception {
        for (Class<?> type : new Class<?>[]{io.selrotra.guard.stats.StatsDatabase.class,
                PrefFileManager.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            if (instance.get(null) instanceof AutoCloseable) {
                ((AutoCloseable) instance.get(null)).close();
            }
            instance.set(null, null);
        }
        Class<?> reporter = io.selrotra.guard.providers.EventReporter.class;
        for (String name : new String[]{"packageName", "hostsLoaded", "rememberedHosts"}) {
            java.lang.reflect.Field field = reporter.getDeclaredField(name);
            field.setAccessible(true);
            if (name.equals("rememberedHosts")) {
                ((java.util.Map<?, ?>) field.get(null)).clear();
            } else {
                field.set(null, name.equals("packageName") ? null : false);
            }
        }
        de.robv.android.xposed.XposedBridge.clearHooks();
    }

    /** What the framework hands to the module for an app whose classes the tests hold. */
    public static de.robv.android.xposed.callbacks.XC_LoadPackage.LoadPackageParam loaded(
            String packageName) {
        de.robv.android.xposed.callbacks.XC_LoadPackage.LoadPackageParam app =
                new de.robv.android.xposed.callbacks.XC_LoadPackage.LoadPackageParam();
        app.packageName = packageName;
        app.classLoader = Screens.class.getClassLoader();
        return app;
    }

    /** Waits for the reporter's flush to bring the app's blocked total to the count. */
    public static io.selrotra.guard.stats.AppReport blocked(String packageName, int count) {
        io.selrotra.guard.stats.StatsDatabase db =
                io.selrotra.guard.stats.StatsDatabase.get(RuntimeEnvironment.getApplication());
        waitFor(() -> db.readReport(packageName).totalBlocked >= count);
        return db.readReport(packageName);
    }

    public static void install(String packageName, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the visible text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
