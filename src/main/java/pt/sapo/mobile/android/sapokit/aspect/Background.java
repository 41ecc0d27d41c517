package pt.sapo.mobile.android.sapokit.aspect;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.runtime.internal.AroundClosure;

import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * Runs the body of a {@code @Background} method on a new thread; the call returns at once. What
 * the body throws there is logged (ErrorHandling, inside this advice, reports it on Activities).
 */
@Aspect
public class Background {

	public static Background ajc$perSingletonInstance = null;
	private static Throwable ajc$initFailureCause;

	static {
		try {
			ajc$postClinit();
		} catch (Throwable initExc) {
			ajc$initFailureCause = initExc;
		}
	}

	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new Background();
	}

	public static Background aspectOf() {
		// This is null only when construction in the static block failed; the exception then
		// carries that cause.
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("pt_sapo_mobile_android_sapokit_aspect_Background", ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}

	@Around("execution(@pt.sapo.mobile.android.sapokit.annotation.Background void *(..))")
	public void background(final ProceedingJoinPoint joinPoint) {
		start(new Body() {
			@Override
			void run() throws Throwable {
				// proceed runs on the new thread, after background has already returned to the
				// caller.
				joinPoint.proceed();
			}
		});
	}

	/**
	 * Woven-form entry: runs the closure (whose state holds target and arguments) on a new thread.
	 */
	public void ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(final AroundClosure ajc$aroundClosure) {
		start(new Body() {
			@Override
			void run() throws Throwable {
				ajc$aroundClosure.run(new Object[0]);
			}
		});
	}

	abstract static class Body {
		abstract void run() throws Throwable;
	}

	private static void start(final Body body) {
		// Each call gets its own unpooled thread named "Background", so calls are neither ordered
		// nor bounded in number.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					body.run();
				} catch (Throwable t) {
					Log.e("Background", "Error in background method", t);
				}
			}
		}, "Background").start();
	}
}
