/*
 * Each test signs in through TestEnv, so a token is stored, then builds Launcher with Robolectric
 * and checks the intent it starts. launch requires Launcher to finish itself during create.
 */
package pt.sapo.android.cloudpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import pt.sapo.android.cloudpt.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.sapo.android.cloudpt.oauth.DiscoHttpClient;
import pt.sapo.android.cloudpt.ui.Files;
import pt.sapo.android.cloudpt.ui.Login;

@RunWith(AppTestRunner.class)
public class LauncherTest {

	private Intent launch(Intent intent) {
		Launcher launcher = Robolectric.buildActivity(Launcher.class, intent).create().get();
		assertTrue(launcher.isFinishing());
		// Pops the first activity Launcher started; its component names the target screen.
		return shadowOf(launcher).getNextStartedActivity();
	}

	@Test
	public void storedTokenOpensFiles() throws Exception {
		TestEnv.signIn();
		assertEquals(Files.class.getName(), launch(null).getComponent().getClassName());
	}

	@Test
	public void logoutEndsSessionAndReturnsToLogin() throws Exception {
		TestEnv.signIn();
		// The logout extra must send the user to Login with the task cleared and the stored token
		// removed, after which a plain start also leads to Login.
		Intent next = launch(new Intent(RuntimeEnvironment.getApplication(), Launcher.class).putExtra("logout", true));
		assertEquals(Login.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertFalse(DiscoHttpClient.hasToken());
		// the next start goes to Login as well
		assertEquals(Login.class.getName(), launch(null).getComponent().getClassName());
	}
}
