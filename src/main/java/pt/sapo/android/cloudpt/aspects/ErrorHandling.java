/*
 * Turns exceptions thrown by activity methods marked @Background or @RunOnUiThread into a log
 * entry and a long toast. handleErrors proceeds with the method and catches any Exception; errorId
 * picks the message resource from the exception's type, and ErrorToast shows it through
 * runOnUiThread, because the failing method may be running on a worker thread. Throwables that are
 * not Exceptions still propagate.
 */
package pt.sapo.android.cloudpt.aspects;

import android.app.Activity;
import android.content.ActivityNotFoundException;

import java.io.IOException;

import oauth.signpost.exception.OAuthException;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.DeclarePrecedence;
import org.json.JSONException;

import pt.sapo.android.cloudpt.R;
import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * Around {@code @Background} and {@code @RunOnUiThread} methods of an Activity: a failure is
 * logged and its message shown on the UI thread. Precedence: Background and RunOnUiThread
 * outermost, then IndeterminateProgress, ErrorHandling, Logging innermost.
 */
@Aspect
@DeclarePrecedence("pt.sapo.mobile.android.sapokit.aspect.Background, pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread, "
		+ "pt.sapo.android.cloudpt.aspects.IndeterminateProgress, pt.sapo.android.cloudpt.aspects.ErrorHandling, "
		+ "pt.sapo.android.cloudpt.aspects.Logging")
public class ErrorHandling {

	public static ErrorHandling ajc$perSingletonInstance = null;
	private static Throwable ajc$initFailureCause;

	static {
		try {
			ajc$postClinit();
		} catch (Throwable initExc) {
			ajc$initFailureCause = initExc;
		}
	}

	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new ErrorHandling();
	}

	/**
	 * Returns the instance made at class load; if that failed, throws NoAspectBoundException
	 * carrying the cause saved by the static block.
	 */
	public static ErrorHandling aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("pt_sapo_android_cloudpt_aspects_ErrorHandling", ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}

	/**
	 * this(activity) binds the executing object as an Activity, so a matching method is advised
	 * only when it runs on an Activity subclass.
	 */
	@Around("(execution(@pt.sapo.mobile.android.sapokit.annotation.Background void *(..)) "
			+ "|| execution(@pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread void *(..))) && this(activity)")
	public void handleErrors(ProceedingJoinPoint joinPoint, Activity activity) throws Throwable {
		try {
			joinPoint.proceed();
		} catch (Exception e) {
			Log.e("ErrorHandling", "Error", e);
			// The exception is swallowed here, so the advised method returns normally and its
			// caller sees no failure.
			activity.runOnUiThread(new ErrorToast(this, activity, errorId(e)));
		}
	}

	/**
	 * The message a failure shows.
	 */
	public static int errorId(Exception e) {
		// Checks run top down and the first matching type wins. HttpResponseException is an
		// IOException subclass, so it must be tested before IOException to keep 403 distinct.
		// Example: a 403 response gives error_403, a 500 gives error_json, and a plain socket
		// IOException gives error_io.
		if (e instanceof OAuthException) {
			return R.string.error_oauth;
		} else if (e instanceof JSONException) {
			return R.string.error_json;
		} else if (e instanceof HttpResponseException) {
			return ((HttpResponseException) e).getStatusCode() == HttpStatus.SC_FORBIDDEN ? R.string.error_403 : R.string.error_json;
		} else if (e instanceof IOException) {
			return R.string.error_io;
		} else if (e instanceof ActivityNotFoundException) {
			return R.string.error_no_activity;
		}
		return R.string.error_unknown;
	}
}
