/*
 * Keeps one process-wide instance that stores the Application once its onCreate has run, and
 * answers every read of an @Inject Context field with it. Reads made before that point return
 * null. aspectOf throws when creating the instance failed.
 */
package pt.sapo.mobile.android.sapokit.aspect;

import android.app.Application;
import android.content.Context;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Holds the Application context, taken when the Application's onCreate runs. Reads of
 * {@code @Inject Context} fields, static or not, give it.
 */
@Aspect
public class InjectContext {

	public static InjectContext ajc$perSingletonInstance = null;
	private static Throwable ajc$initFailureCause;

	/**
	 * Public so that woven code can read it through the inline accessor; it is overwritten each
	 * time an Application onCreate finishes.
	 */
	public Context context;

	static {
		try {
			ajc$postClinit();
		} catch (Throwable initExc) {
			ajc$initFailureCause = initExc;
		}
	}

	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new InjectContext();
	}

	public static InjectContext aspectOf() {
		// Null only if the static block's creation threw; the saved cause travels with the
		// exception.
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("pt_sapo_mobile_android_sapokit_aspect_InjectContext", ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}

	public static Context ajc$inlineAccessFieldGet$pt_sapo_mobile_android_sapokit_aspect_InjectContext$pt_sapo_mobile_android_sapokit_aspect_InjectContext$context(InjectContext aspect) {
		return aspect.context;
	}

	/**
	 * Also matches Application subclasses, so the application's own class triggers it.
	 */
	@After("execution(void android.app.Application+.onCreate()) && this(application)")
	public void applicationCreated(Application application) {
		context = application;
	}

	/**
	 * Replaces the field read without proceeding, so the field's own stored value is never used.
	 */
	@Around("get(@pt.sapo.mobile.android.sapokit.annotation.Inject android.content.Context *)")
	public Context injectContext() {
		return context;
	}
}
