// Stand-in for the support library's ActivityCompat, as this app calls it; hands the work to the framework.
package android.support.v4.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

public final class ActivityCompat {

    private ActivityCompat() {
    }

    /**
     * From API 23 the framework asks the user. Before that permissions are granted at install, so
     * the activity is told their current state on the main looper.
     */
    public static void requestPermissions(final Activity activity, final String[] permissions,
                                          final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            int[] results = new int[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                results[i] = activity.checkPermission(permissions[i], Process.myPid(), Process.myUid());
            }
            activity.onRequestPermissionsResult(requestCode, permissions, results);
        });
    }

    /**
     * Before API 23 there is never a rationale to show.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(permission);
    }
}
