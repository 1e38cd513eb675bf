/*
 * Checks whether the app holds a permission, using checkSelfPermission on API level M and later
 * and checkCallingOrSelfPermission on older releases.
 */
package app.secure;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionChecks {

    @TargetApi(Build.VERSION_CODES.M)
    public static final boolean hasPermission(Context context, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED :
                context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }


}
