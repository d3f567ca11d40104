/*
 * Holds an app's display name, package name and ApplicationInfo for the UI, and hands the
 * ApplicationInfo to GlideModule so an ImageView can show the app's icon without callers ever
 * reading the ApplicationInfo themselves.
 */
package io.selrotra.guard.ui.models;

import android.content.pm.ApplicationInfo;
import android.widget.ImageView;

import io.selrotra.guard.ui.image.GlideModule;

public class AppDetails {
    private String name;
    private String packageName;
    private ApplicationInfo applicationInfo;

    public AppDetails(String name, String packageName, ApplicationInfo applicationInfo) {
        this.name = name;
        this.applicationInfo = applicationInfo;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * The context comes from the ImageView itself, so callers need no Context of their own to load
     * the icon.
     */
    public void loadIcon(ImageView icon) {
        GlideModule.loadApplicationIcon(icon.getContext(), applicationInfo, icon);
    }
}
