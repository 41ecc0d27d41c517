// Stands in for the Android support library's android.support.v4.content.ContextCompat (not in
// the served r7): only checkSelfPermission, which the app calls.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
