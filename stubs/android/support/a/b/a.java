/*
 * Stand-in for the support library's permission check, under the name the app's code calls.
 * It hands on to the framework's Context.checkSelfPermission.
 */
package android.support.a.b;

import android.content.Context;

public class a {
	public static int a(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}
}
