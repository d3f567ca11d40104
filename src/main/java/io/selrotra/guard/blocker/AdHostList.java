/*
 * Holds a set of ad host names read from text files inside the module's zip and answers whether a
 * host, or any parent domain of it, is in that set. A static volatile reference starts as an empty
 * list, and loadAsync fills it in on a daemon thread, so get() returns the empty list until
 * parsing finishes. Each line of every pattern file is trimmed, and blank lines are skipped. A
 * missing file is skipped, and a read error keeps whatever was gathered before it.
 */
package io.selrotra.guard.blocker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads the ad host patterns bundled in the module's assets and matches
 * host names against them.
 */
public final class AdHostList {
    /**
     * Pattern files inside the module, read in this order.
     */
    private static final String[] PATTERN_ASSETS = {
            "assets/host/output_file",
            "assets/host/mmg_pattern",
    };

    /**
     * Only assigned in the constructor and read afterwards, so lookups from any thread need no
     * locking once the list is published.
     */
    private final Set<String> hosts;

    AdHostList(Set<String> hosts) {
        this.hosts = hosts;
    }

    /**
     * Volatile so that the single write from the loader thread is seen by callers of get(); until
     * then every contains() call returns false.
     */
    private static volatile AdHostList loaded = new AdHostList(Collections.<String>emptySet());

    /**
     * The ad list, or an empty one while it is still loading or unavailable.
     */
    public static AdHostList get() {
        return loaded;
    }

    /**
     * Parses the pattern files from the module in the background.
     */
    public static void loadAsync(final String modulePath) {
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                // One reference write swaps the whole list, so readers see either the old empty
                // list or the complete new one, never a partly filled set.
                loaded = new AdHostList(readPatterns(modulePath));
            }
        }, "XLR8Guard-hosts");
        // As a daemon, the loader thread does not keep the process alive.
        loader.setDaemon(true);
        loader.start();
    }

    /**
     * Checks a host name against the ad patterns, including all subdomains;
     * `facebook.com` matches `pixel.facebook.com` as well.
     */
    public boolean contains(String host) {
        // Shortcut while the list is empty or failed to load.
        if (hosts.isEmpty()) {
            return false;
        }
        String name = host.toLowerCase(Locale.ROOT);
        // A trailing root dot is dropped, so "ads.example.com." is looked up as "ads.example.com".
        if (name.endsWith(".")) {
            name = name.substring(0, name.length() - 1);
        }
        // Strips one leading label per pass: "pixel.facebook.com" misses, then "facebook.com" hits
        // and gives true. A name with no dot left, such as "com", is tried once before returning
        // false.
        while (!hosts.contains(name)) {
            int dot = name.indexOf('.');
            if (dot < 0) {
                return false;
            }
            name = name.substring(dot + 1);
        }
        return true;
    }

    static Set<String> readPatterns(String modulePath) {
        // Without a module path there is nothing to read, so the list stays empty.
        if (modulePath == null) {
            return Collections.<String>emptySet();
        }
        Set<String> patterns = new HashSet<>();
        try {
            try (ZipFile zip = new ZipFile(modulePath)) {
                // Both files merge into one set, and duplicate lines collapse.
                for (String asset : PATTERN_ASSETS) {
                    ZipEntry entry = zip.getEntry(asset);
                    if (entry == null) {
                        continue;
                    }
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            line = line.trim();
                            if (!line.isEmpty()) {
                                patterns.add(line);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An IOException is logged and the patterns read so far are still returned.
            Util.log("XLR8 Guard", "Failed to load ad url patterns: " + e);
        }
        return patterns;
    }
}
