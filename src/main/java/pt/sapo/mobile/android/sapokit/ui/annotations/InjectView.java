package pt.sapo.mobile.android.sapokit.ui.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Set to findViewById(value) after the Activity's setContentView (ui.aspects.InjectViewAspect).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectView {
	/**
	 * A view id. findViewById gives null when the layout has no view with it, and the field is
	 * then set to null.
	 */
	int value();
}
