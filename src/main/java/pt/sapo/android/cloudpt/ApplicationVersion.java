package pt.sapo.android.cloudpt;

import android.os.Build;

/**
 * Version data sent to the server.
 */
public final class ApplicationVersion {

	/**
	 * Built once, when the class loads, from the device's release and model.
	 */
	public static final String USER_AGENT = "CloudClient/1.0 (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
}
