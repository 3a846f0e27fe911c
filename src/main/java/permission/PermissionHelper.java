/*
 * Passes runtime permission requests and rationale checks straight through to the given activity,
 * with no checks of its own.
 */
package permission;

import android.app.Activity;

/**
 * Runtime permission calls on the activity.
 */
public class PermissionHelper {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

}
