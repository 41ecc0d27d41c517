package pt.sapo.android.cloudpt;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, leaving the app's own classes in the android.* packages as they are:
 * Robolectric would add private copies of their methods, and otto refuses a private copy of a
 * subscriber method.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		InstrumentationConfiguration.Builder builder = new InstrumentationConfiguration.Builder(
				super.createClassLoaderConfig(method));
		for (String name : new String[] { "CapsTextView", "CLL", "DiscoFileCell", "DiscoImageView",
				"DiscoProgressBar", "Spinner2" }) {
			builder.doNotInstrumentClass("android.widget." + name);
		}
		return builder.doNotInstrumentClass("android.preference.LogoutPreference").build();
	}
}
