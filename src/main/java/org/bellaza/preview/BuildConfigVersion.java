/*
 * The installed build's version name (android:versionName in the manifest), as the engine shows
 * it and as the crash log records it. It is read from the package manager each time, so it is the
 * name of the build that is running now, also right after a self-update.
 */
package org.bellaza.preview;

import android.content.Context;
import android.content.pm.PackageManager;

final class BuildConfigVersion {
    /** An empty name when the package cannot be read or has none. */
    static String name(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException missing) {
            return "";
        }
    }
}
