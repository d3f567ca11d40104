/*
 * Loads app icons into image views through Glide, which decodes them off the main thread and
 * caches them in memory.
 */
package io.selrotra.guard.ui.image;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public final class GlideModule {
    private GlideModule() {
    }

    public static void loadApplicationIcon(Context context, ApplicationInfo applicationInfo,
                                           ImageView imageView) {
        Glide.with(context)
                .load(applicationInfo.loadIcon(context.getPackageManager()))
                .into(imageView);
    }
}
