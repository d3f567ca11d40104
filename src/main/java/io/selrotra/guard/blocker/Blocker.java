package io.selrotra.guard.blocker;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public abstract class Blocker
{
    public String getName()
    {
        return getClass().getSimpleName();
    }

    public abstract boolean handleLoadPackage(String packageName, XC_LoadPackage.LoadPackageParam lpparam);

    // The status banner this blocker shows.
    public abstract String getBanner();

    // The key prefix this blocker's banner is identified by.
    public abstract String getBannerPrefix();
}
