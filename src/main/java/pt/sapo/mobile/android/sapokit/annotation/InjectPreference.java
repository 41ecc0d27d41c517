package pt.sapo.mobile.android.sapokit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Backs the field with the default SharedPreferences entry named by value (aspect.InjectPreferences).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectPreference {
	/**
	 * The key, in the default SharedPreferences, whose entry backs the annotated field.
	 */
	String value();
}
