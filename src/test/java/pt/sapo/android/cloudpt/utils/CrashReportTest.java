/*
 * Checks that an uncaught exception on a thread is written as a stacktrace file in the app's cache
 * folder, and that the next call to the application's onCreate sends it to the server and deletes
 * the file. Any upload already running from this start is joined first, so it cannot take the new
 * trace. A unique marker in the exception message ties the server's report to this crash.
 */
package pt.sapo.android.cloudpt.utils;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import pt.sapo.android.cloudpt.AppTestRunner;
import pt.sapo.android.cloudpt.DiscoApplication;
import pt.sapo.android.cloudpt.TestEnv;

/** A crash is kept on the device and reaches the server's crash form on the next start. */
@RunWith(AppTestRunner.class)
public class CrashReportTest {

	static String[] traces(File dir) {
		// Lists only the trace files the crash handler writes, named with the "stacktrace."
		// prefix.
		return dir.list(new FilenameFilter() {
			public boolean accept(File d, String name) {
				return name.startsWith("stacktrace.");
			}
		});
	}

	@Test
	public void crashIsReportedOnTheNextStart() throws Exception {
		// The server appends received crash reports to this log under its root, which the test
		// reads at the end.
		final File log = new File(TestEnv.serverRoot(), ".standin/crash.log");
		final DiscoApplication app = (DiscoApplication) RuntimeEnvironment.getApplication();
		// this start's upload of older reports is over first
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (Arrays.toString(t.getStackTrace()).contains("UncaughtFileUploader")) t.join();

		final String marker = "crash-" + System.nanoTime();
		// The exception escapes run, so the app's uncaught handler saves the trace; join waits
		// until that has happened.
		Thread crashing = new Thread() {
			public void run() {
				throw new IllegalStateException(marker);
			}
		};
		crashing.start();
		crashing.join();
		String[] saved = traces(app.getCacheDir());
		assertTrue(saved.length > 0);
		assertTrue(new String(Files.readAllBytes(new File(app.getCacheDir(), saved[0]).toPath()), "UTF-8").contains(marker));

		// Calling onCreate again acts as the next start; the wait ends once the cache has no trace
		// files left, meaning the report was sent and removed.
		app.onCreate();
		TestEnv.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return traces(app.getCacheDir()).length == 0;
			}
		});
		String report = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(report, report.contains("IllegalStateException: " + marker));
		// The report must also carry the app's package name.
		assertTrue(report, report.contains("entry.2039403295=pt.sapo.android.cloudpt"));
	}
}
