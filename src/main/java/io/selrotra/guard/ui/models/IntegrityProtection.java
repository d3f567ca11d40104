/*
 * Decides whether an installed app carries a given native library by opening its base APK and each
 * split APK as zip archives and scanning their entry names. The public method gathers the paths
 * from ApplicationInfo, and the package-private varargs method does the scan, returning at the
 * first match.
 */
package io.selrotra.guard.ui.models;

import android.content.pm.ApplicationInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class IntegrityProtection {
    private static final String MARKER = "/libpairipcore.so";

    private IntegrityProtection() {}

    public static boolean isProtected(ApplicationInfo applicationInfo) {
        List<String> apkPaths = new ArrayList<>();
        // The base APK goes first, so it is scanned before any split.
        apkPaths.add(applicationInfo.sourceDir);

        // splitSourceDirs is null for an app installed without splits, leaving only the base path.
        if (applicationInfo.splitSourceDirs != null) {
            for (String splitApkPath : applicationInfo.splitSourceDirs) {
                apkPaths.add(splitApkPath);
            }
        }
        return isProtected(apkPaths.toArray(new String[0]));
    }

    // An APK counts as protected if it ships the marker native library under lib/.
    static boolean isProtected(String... apkPaths) {
        for (String apkPath : apkPaths) {
            try (ZipFile zipFile = new ZipFile(apkPath)) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();

                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String zipEntryName = entry.getName();

                    // "lib/arm64-v8a/libpairipcore.so" matches, while the same name at the archive
                    // root fails the lib/ test; the slash in MARKER rejects
                    // "lib/x86/foolibpairipcore.so".
                    if (zipEntryName.startsWith("lib/") && zipEntryName.endsWith(MARKER)) {
                        return true;
                    }
                }
            } catch (IOException | SecurityException ignored) {
                // Unreadable APKs are skipped.
            }
        }
        // Reached when nothing matched, including when every APK failed to open, so read errors
        // count as unprotected.
        return false;
    }
}
