package pt.sapo.android.cloudpt.aspects;

import android.app.Activity;
import android.widget.Toast;

/**
 * Tells the user the message of a failure (run on the UI thread).
 */
public class ErrorToast implements Runnable {

	final ErrorHandling aspect;
	final Activity activity;
	final int errId;

	/**
	 * errId is a string resource id, as returned by ErrorHandling.errorId.
	 */
	public ErrorToast(ErrorHandling aspect, Activity activity, int errId) {
		this.aspect = aspect;
		this.activity = activity;
		this.errId = errId;
	}

	@Override
	public void run() {
		// Must run on the UI thread, which is why it is posted as a Runnable.
		Toast.makeText(activity, errId, Toast.LENGTH_LONG).show();
	}
}
