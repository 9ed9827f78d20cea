/*
 * Static tests on a package's ApplicationInfo: a package counts as a game when its game flag bit
 * or its game category is set, and as a system app when its system flag bit is set.
 */
package com.lordafen.apphub;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

public class PackageFilter {

    public static boolean isGame(PackageInfo p) {
        return ((p.applicationInfo.flags & ApplicationInfo.FLAG_IS_GAME) ==
                ApplicationInfo.FLAG_IS_GAME) || p.applicationInfo.category == ApplicationInfo.CATEGORY_GAME;
    }

    public static boolean isSystemApp(PackageInfo pkgInfo) {
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }
}
