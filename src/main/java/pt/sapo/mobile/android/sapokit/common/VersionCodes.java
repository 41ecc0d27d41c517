/*
 * Each flag is fixed when the class loads and is true on the named version and any later one.
 */
package pt.sapo.mobile.android.sapokit.common;

import android.os.Build;

/**
 * Platform features the running Android version offers.
 */
public final class VersionCodes {

	public static final boolean SUPPORTS_FROYO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;

	public static final boolean SUPPORTS_JELLY_BEAN = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

	private VersionCodes() {
	}
}
