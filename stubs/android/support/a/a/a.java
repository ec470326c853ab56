/*
 * Stand-in for the support library's permission request helpers, under the names the app's code
 * calls. They hand on to the framework's Activity methods, so Android calls
 * onRequestPermissionsResult back.
 */
package android.support.a.a;

import android.app.Activity;

public class a {
	public static boolean a(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	public static void a(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
