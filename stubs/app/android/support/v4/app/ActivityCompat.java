// Stand-in for the Android support library's ActivityCompat: the framework's runtime permission request.
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // No API level check here, unlike the library, which checks it before calling the
        // framework.
        activity.requestPermissions(permissions, requestCode);
    }
}
