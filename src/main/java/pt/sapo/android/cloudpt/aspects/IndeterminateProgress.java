/*
 * Shows the action bar's indeterminate progress spinner while an activity runs a method annotated
 * as Background, and requests that window feature around setContentView calls on activities. One
 * instance is built in the static initializer, and aspectOf hands it to advice callers. All
 * visibility changes go through setProgress, which posts them to the UI thread so background
 * methods can toggle the spinner.
 */
package pt.sapo.android.cloudpt.aspects;

import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class IndeterminateProgress {

	/**
	 * The single instance; it stays null when the static initializer failed, and then hasAspect
	 * returns false.
	 */
	public static IndeterminateProgress ajc$perSingletonInstance = null;
	private static Throwable ajc$initFailureCause;

	static {
		try {
			ajc$postClinit();
		} catch (Throwable initExc) {
			// The failure is stored instead of thrown so that class loading still completes;
			// aspectOf later reports it as the cause of NoAspectBoundException.
			ajc$initFailureCause = initExc;
		}
	}

	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new IndeterminateProgress();
	}

	public static IndeterminateProgress aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("pt_sapo_android_cloudpt_aspects_IndeterminateProgress", ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}

	/**
	 * Static forwarder that lets callers without access to the instance method toggle the spinner
	 * on a given aspect instance.
	 */
	public static void ajc$inlineAccessMethod$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$pt_sapo_android_cloudpt_aspects_IndeterminateProgress$setProgress(IndeterminateProgress aspect, SherlockFragmentActivity activity, boolean show) {
		aspect.setProgress(activity, show);
	}
	
	// background config

	@Around("backgroundOps() && this(activity)")
	public void aroundBackgroundOps(final SherlockFragmentActivity activity, ProceedingJoinPoint joinPoint) throws Throwable {
		// The spinner is switched on before the annotated method runs and off in finally, so it is
		// hidden again even when that method throws.
		try {
			setProgress(activity, true);
			joinPoint.proceed();
		} finally {
			setProgress(activity, false);
		}
	}

	/**
	 * Matches execution of any void method carrying the Background annotation; the advice's
	 * this(activity) further limits it to methods executing on a SherlockFragmentActivity.
	 */
	@Pointcut("execution(@pt.sapo.mobile.android.sapokit.annotation.Background void *(..))")
	void backgroundOps() {}
	
	public void setProgress(final SherlockFragmentActivity activity, final boolean show) {
		// runOnUiThread is used because the advice runs on whatever thread executes the background
		// method, and window changes belong on the UI thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.setSupportProgressBarIndeterminateVisibility(show);
			}
		});		
	}

	// global config

	@Around("indeterminateOps() && (target(activity) && !within(pt.sapo.android.cloudpt.ui.CommonFiles+)) && !pt.sapo.android.cloudpt.aspects.Logging.wovenForm()")
	public void aroundIndeterminateOps(SherlockFragmentActivity activity, ProceedingJoinPoint joinPoint) throws Throwable {
		// The feature request must precede setContentView, which Android requires for window
		// features; hiding the spinner afterwards makes it start invisible.
		activity.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		joinPoint.proceed();
		setProgress(activity, false);
	}

	@Pointcut("call(* setContentView(..))")
	void indeterminateOps() {}

}
