/*
 * Supplies one process-wide otto Bus to every read of a Bus field marked @Inject: the around
 * advice ignores the field's stored value and returns the static bus. The static block creates the
 * single aspect instance, and aspectOf fails with the saved cause if that creation threw. The bus
 * subclass accepts posts from any thread and delivers each one on the main thread, so subscribers
 * always run there.
 */
package pt.sapo.android.cloudpt.aspects;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * The app's one otto Bus, given to {@code @Inject Bus} fields. Events are delivered on the main
 * thread: a post from another thread is handed over to the main Looper.
 */
@Aspect
public class BusInjector {

	public static BusInjector ajc$perSingletonInstance = null;
	private static Throwable ajc$initFailureCause;

	/**
	 * Created when the class loads, before the aspect instance, so every injected field reads this
	 * same object.
	 */
	public static Bus bus = new MainThreadBus();

	static {
		try {
			ajc$postClinit();
		} catch (Throwable initExc) {
			ajc$initFailureCause = initExc;
		}
	}

	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new BusInjector();
	}

	public static BusInjector aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("pt_sapo_android_cloudpt_aspects_BusInjector", ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}

	public static Bus ajc$inlineAccessFieldGet$pt_sapo_android_cloudpt_aspects_BusInjector$pt_sapo_android_cloudpt_aspects_BusInjector$bus() {
		return bus;
	}

	@Around("get(@pt.sapo.mobile.android.sapokit.annotation.Inject com.squareup.otto.Bus *)")
	public Bus injectBus() {
		return bus;
	}

	static class MainThreadBus extends Bus {

		MainThreadBus() {
			// ThreadEnforcer.ANY lets otto's own thread check pass for any caller; delivery on the
			// main thread is kept by post below instead.
			super(ThreadEnforcer.ANY);
		}

		@Override
		public void post(final Object event) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				super.post(event);
			} else {
				// A post from a worker thread returns before any subscriber runs; they receive the
				// event later, in main-loop order.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						MainThreadBus.super.post(event);
					}
				});
			}
		}
	}
}
