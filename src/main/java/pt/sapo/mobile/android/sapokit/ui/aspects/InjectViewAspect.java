/*
 * A singleton AspectJ aspect: its static initializer creates the instance, aspectOf supplies it to
 * woven code, and after every call of setContentView on an Activity subtype the advice fills
 * annotated fields by reflection. Because it runs after the call returns, the new layout's views
 * are found, and a later setContentView reassigns every field. An id with no view sets the field
 * to null, and a field whose type does not fit the view makes Field.set throw out of the advice.
 */
package pt.sapo.mobile.android.sapokit.ui.aspects;

import android.app.Activity;

import java.lang.reflect.Field;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;

import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;

/**
 * After an Activity's setContentView, sets each {@code @InjectView(id)} field of its class and
 * superclasses to findViewById(id).
 */
@Aspect
public class InjectViewAspect {

	public static InjectViewAspect ajc$perSingletonInstance = null;
	private static Throwable ajc$initFailureCause;

	static {
		try {
			ajc$postClinit();
		} catch (Throwable initExc) {
			ajc$initFailureCause = initExc;
		}
	}

	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new InjectViewAspect();
	}

	public static InjectViewAspect aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect", ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}

	@After("call(void android.app.Activity+.setContentView(..)) && target(activity)")
	public void injectViews(Activity activity) {
		// The walk stops before Activity, so framework fields are never scanned while the app's
		// own superclasses are.
		for (Class<?> c = activity.getClass(); c != null && c != Activity.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				InjectView annotation = field.getAnnotation(InjectView.class);
				if (annotation != null) {
					try {
						field.setAccessible(true);
						field.set(activity, activity.findViewById(annotation.value()));
					} catch (IllegalAccessException e) {
						Log.e("InjectViewAspect", "could not inject " + field, e);
					}
				}
			}
		}
	}

	/**
	 * Woven-form entry of the advice above.
	 */
	public void ajc$after$pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect$1$4c01fecb(Activity activity) {
		injectViews(activity);
	}
}
