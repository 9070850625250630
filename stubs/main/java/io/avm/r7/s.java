/*
 * Stand-in for the outside update-check library that Entry calls on each launcher resume. No
 * registry serves it, and there is no update server to ask here, so g() only logs that no newer
 * version is known for the activity's package and version.
 */
package io.avm.r7;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        String name = activity.getPackageName();
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(name, 0);
            Log.i("UpdateCheck", "No newer version known for " + name + " " + info.versionName);
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException("Package not installed: " + name, error);
        }
    }
}
