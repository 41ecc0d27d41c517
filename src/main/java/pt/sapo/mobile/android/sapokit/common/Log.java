/*
 * Each logging method maps its first argument to a tag with tag() and passes the message and
 * throwable straight to android.util.Log. The is* checks always ask about the fixed TAG, not the
 * tag a message will carry, so a caller that gates on isDebug and then logs with its own object as
 * tag gets a check and a tag that differ.
 */
package pt.sapo.mobile.android.sapokit.common;

/**
 * android.util.Log with a tag or any object (its class name is the tag) as first argument.
 * isDebug()/isVerbose() follow android.util.Log.isLoggable for the tag "sapokit" (off unless set).
 */
public final class Log {

	static final String TAG = "sapokit";

	private Log() {
	}

	/**
	 * Strings pass through and null becomes TAG; other objects give their simple class name, or
	 * the full name when that is empty, as for an anonymous class such as pkg.Foo$1.
	 */
	static String tag(Object o) {
		if (o instanceof String || o == null) {
			return o == null ? TAG : (String) o;
		}
		String name = o.getClass().getSimpleName();
		return name.length() > 0 ? name : o.getClass().getName();
	}

	public static boolean isVerbose() {
		return android.util.Log.isLoggable(TAG, android.util.Log.VERBOSE);
	}

	public static boolean isDebug() {
		return android.util.Log.isLoggable(TAG, android.util.Log.DEBUG);
	}

	public static boolean isWarn() {
		return android.util.Log.isLoggable(TAG, android.util.Log.WARN);
	}

	public static boolean isError() {
		return android.util.Log.isLoggable(TAG, android.util.Log.ERROR);
	}

	public static void v(Object tag, String msg) {
		android.util.Log.v(tag(tag), msg);
	}

	public static void v(Object tag, String msg, Throwable t) {
		android.util.Log.v(tag(tag), msg, t);
	}

	public static void d(Object tag, String msg) {
		android.util.Log.d(tag(tag), msg);
	}

	public static void d(Object tag, String msg, Throwable t) {
		android.util.Log.d(tag(tag), msg, t);
	}

	public static void i(Object tag, String msg) {
		android.util.Log.i(tag(tag), msg);
	}

	public static void i(Object tag, String msg, Throwable t) {
		android.util.Log.i(tag(tag), msg, t);
	}

	public static void w(Object tag, String msg) {
		android.util.Log.w(tag(tag), msg);
	}

	public static void w(Object tag, String msg, Throwable t) {
		android.util.Log.w(tag(tag), msg, t);
	}

	public static void e(Object tag, String msg) {
		android.util.Log.e(tag(tag), msg);
	}

	public static void e(Object tag, String msg, Throwable t) {
		android.util.Log.e(tag(tag), msg, t);
	}
}
