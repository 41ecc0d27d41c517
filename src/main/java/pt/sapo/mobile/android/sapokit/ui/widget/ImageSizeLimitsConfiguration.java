/*
 * The first getInstance call reads the display metrics through its context; later calls ignore
 * their context and return that same object, so rotation never changes the value: a 720x1280
 * screen gives 1280 in either orientation.
 */
package pt.sapo.mobile.android.sapokit.ui.widget;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Image size limits taken from the device's screen.
 */
public class ImageSizeLimitsConfiguration {

	private static ImageSizeLimitsConfiguration instance;

	private final int largerSize;

	private ImageSizeLimitsConfiguration(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		largerSize = Math.max(metrics.widthPixels, metrics.heightPixels);
	}

	public static synchronized ImageSizeLimitsConfiguration getInstance(Context context) {
		if (instance == null) {
			instance = new ImageSizeLimitsConfiguration(context);
		}
		return instance;
	}

	/**
	 * The larger screen dimension in pixels.
	 */
	public int getLargerSize() {
		return largerSize;
	}
}
