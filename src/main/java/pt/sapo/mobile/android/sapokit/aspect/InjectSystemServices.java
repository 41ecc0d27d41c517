/*
 * A singleton AspectJ aspect: the static initializer creates its one instance, aspectOf hands it
 * to woven field reads, and the around advice answers each read of an @Inject SharedPreferences
 * field by looking up the default preferences for the context the InjectContext aspect holds at
 * that moment. The lookup is repeated on every read, so the result follows whatever context that
 * aspect holds at the time.
 */
package pt.sapo.mobile.android.sapokit.aspect;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.runtime.internal.AroundClosure;

/**
 * Reads of {@code @Inject SharedPreferences} fields give the default shared preferences of the
 * context InjectContext holds.
 */
@Aspect
public class InjectSystemServices {

	public static InjectSystemServices ajc$perSingletonInstance = null;
	private static Throwable ajc$initFailureCause;

	static {
		try {
			ajc$postClinit();
		} catch (Throwable initExc) {
			// A failure is kept instead of rethrown, so the class still loads and aspectOf later
			// reports this cause.
			ajc$initFailureCause = initExc;
		}
	}

	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new InjectSystemServices();
	}

	public static InjectSystemServices aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices", ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}

	@Around("get(@pt.sapo.mobile.android.sapokit.annotation.Inject android.content.SharedPreferences *)")
	public SharedPreferences injectSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(InjectContext.aspectOf().context);
	}

	/**
	 * Woven-form entry: the closure stands for the field read, which is not performed.
	 */
	public SharedPreferences ajc$around$pt_sapo_mobile_android_sapokit_aspect_InjectSystemServices$7$93de5a52(AroundClosure ajc$aroundClosure) {
		return injectSharedPreferences();
	}
}
