/*
 * Holds two tests of the aspect-based sapokit code. The first calls the Background aspect's woven
 * around-advice directly with a closure, then checks that the closure ran within five seconds on a
 * thread other than the test's. The second builds a FilePicker over external storage holding one
 * folder and one file. It then checks that the list view was injected into the field lv and that
 * the list shows two entries.
 */
package pt.sapo.mobile.android.sapokit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.aspectj.runtime.internal.AroundClosure;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import pt.sapo.android.cloudpt.AppTestRunner;
import org.robolectric.RuntimeEnvironment;

import pt.sapo.android.cloudpt.TestEnv;
import pt.sapo.android.cloudpt.ui.FilePicker;
import pt.sapo.mobile.android.sapokit.aspect.Background;

/**
 * {@code @Background} work leaves the calling thread; an annotation-form screen gets its views
 * injected and lists its folder from there.
 */
@RunWith(AppTestRunner.class)
public class BackgroundTest {

	@Test
	public void wovenEntryRunsTheClosureOnAnotherThread() throws Exception {
		// One-element array so the anonymous closure can hand back the thread it ran on. The latch
		// both waits for the run and, by counting down after the write, makes ran[0] visible to
		// the test thread once await returns.
		final Thread[] ran = new Thread[1];
		final CountDownLatch done = new CountDownLatch(1);
		AroundClosure closure = new AroundClosure(new Object[0]) {
			@Override
			public Object run(Object[] args) {
				ran[0] = Thread.currentThread();
				done.countDown();
				return null;
			}
		};
		// the woven form's entry (ajc marks ajc$ members synthetic, so javac code reaches it by reflection)
		Background.class.getMethod("ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5", AroundClosure.class)
				.invoke(Background.aspectOf(), closure);
		// await gives false if run has not happened within 5 seconds, so a closure that never runs
		// fails here instead of hanging the test.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// The same thread would mean the advice ran the work inline instead of handing it off.
		assertNotSame(Thread.currentThread(), ran[0]);
	}

	@Test
	public void filePickerListsItsFolder() throws Exception {
		File dir = Environment.getExternalStorageDirectory();
		// One subfolder and one file, so the picker's list should hold exactly two entries.
		assertTrue(new File(dir, "sub").mkdirs());
		assertTrue(new File(dir, "a.txt").createNewFile());
		// The write permission is granted before the activity is built, since setup() runs its
		// lifecycle at once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		FilePicker picker = Robolectric.buildActivity(FilePicker.class).setup().get();
		TestEnv.idle();
		ListView list = (ListView) picker.findViewById(android.R.id.list);
		// setAccessible lets the test read the injected field whatever access it is declared with.
		java.lang.reflect.Field injected = FilePicker.class.getDeclaredField("lv");
		injected.setAccessible(true);
		// assertSame: the field must hold the very view found under android.R.id.list, not another
		// instance.
		assertSame(list, injected.get(picker));
		// The folder sub and the file a.txt make two entries.
		assertEquals(2, list.getAdapter().getCount());
	}
}
