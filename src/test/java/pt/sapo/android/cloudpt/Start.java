/*
 * start() runs the flow step by step. next() pops the oldest intent the app has started, open()
 * builds that activity through its full lifecycle and waits with TestEnv.idle for the background
 * work it starts, and show() prints what is on screen and draws it. The shown counter is shared
 * across these calls and numbers both the printed screens and the picture files.
 */
package pt.sapo.android.cloudpt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import pt.sapo.android.cloudpt.AppTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import pt.sapo.android.cloudpt.ui.Login;

/**
 * The start command (README), not a test: plays Android's part. It starts the cloud stand-in with
 * sample files, then the Application from the manifest, the launcher activity and each activity
 * it starts; the sign-in page's approval redirect is handed to Login's WebView client as a WebView
 * would. Each screen reached is printed and saved as target/screens/N-Name.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Incremented in show before use, so the first screen is 1.
	 */
	int shown;

	@Test
	public void start() throws Exception {
		// The samples must exist before any screen lists them; serverRoot also starts the server
		// if this JVM has none.
		samples(TestEnv.serverRoot());
		Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		show(launcher);

		Login login = (Login) open(next());
		WebView web = (WebView) login.findViewById(R.id.webview);
		// The URL Login's WebView last loaded is the sign-in page; redirects are not followed so
		// its Location header can be read.
		HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		page.setInstanceFollowRedirects(false);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page.getHeaderField("Location"));
		// Lets the background work the client starts finish, so Login has started its next
		// activity before next() is called.
		TestEnv.idle();

		open(next());
	}

	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@SuppressWarnings("unchecked")
	Activity open(Intent intent) throws Exception {
		Class<Activity> screen = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		// Waits before show so data loaded in the background is on screen when printed.
		TestEnv.idle();
		show(activity);
		return activity;
	}

	/** Prints the screen's activity, title, texts and list rows, and saves its picture. */
	void show(Activity activity) throws Exception {
		String name = activity.getClass().getSimpleName();
		CharSequence title = activity instanceof SherlockFragmentActivity
				? ((SherlockFragmentActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
		System.out.println("== Screen " + (++shown) + ": " + name + " - title: " + title);
		View root = activity.getWindow().getDecorView();
		List<String> texts = new ArrayList<String>();
		texts(root, texts, false);
		System.out.println("   texts: " + texts);
		rows(root);
		// The decor view is measured, laid out and drawn at exactly 480x800; native graphics mode
		// makes the drawing real pixels.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screens/" + shown + "-" + name + ".png");
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("   picture: " + png);
	}

	static void texts(View view, List<String> texts, boolean inList) {
		// Hidden or gone views and their children are skipped. Lists are left to rows(), which
		// passes inList true so that the views of each row are walked.
		if (view.getVisibility() != View.VISIBLE || (view instanceof ListView && !inList)) {
			return;
		}
		if (view instanceof WebView) {
			texts.add("web page " + shadowOf((WebView) view).getLastLoadedUrl());
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts, inList);
			}
		}
	}

	static void rows(View view) {
		if (view instanceof ListView) {
			ListView list = (ListView) view;
			// Rows come from the adapter with no view to reuse, so each row is built fresh and
			// printed whether or not the list has laid it out.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				List<String> row = new ArrayList<String>();
				texts(list.getAdapter().getView(i, null, list), row, true);
				System.out.println("   row " + i + ": " + row);
			}
		} else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				rows(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** A few folders, a text file, an image and an audio file. */
	static void samples(File root) throws Exception {
		for (String folder : new String[] { "Documents", "Music", "Photos" }) {
			new File(root, folder).mkdirs();
		}
		FileOutputStream text = new FileOutputStream(new File(root, "notes.txt"));
		text.write("Notes kept in the cloud.\n".getBytes("UTF-8"));
		text.close();
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, y < 24 ? 0x3366CC : 0xE0C080);
			}
		}
		ImageIO.write(image, "png", new File(root, "Photos/beach.png"));
		// one second of a 440 Hz tone, 8 kHz 8-bit mono WAV
		RandomAccessFile wav = new RandomAccessFile(new File(root, "Music/tone.wav"), "rw");
		int samples = 8000;
		wav.writeBytes("RIFF");
		// The RIFF size counts everything after its first 8 bytes: 4 for WAVE, 24 for the fmt
		// chunk and 8 for the data header (36), plus 8000 sample bytes, giving 8036.
		// RandomAccessFile writes big-endian, so each number is byte-reversed for WAV's
		// little-endian fields.
		wav.writeInt(Integer.reverseBytes(36 + samples));
		wav.writeBytes("WAVEfmt ");
		wav.writeInt(Integer.reverseBytes(16));
		// PCM format and one channel, then 8000 samples per second and 8000 bytes per second, as
		// each sample is one byte.
		wav.writeShort(Short.reverseBytes((short) 1));
		wav.writeShort(Short.reverseBytes((short) 1));
		wav.writeInt(Integer.reverseBytes(8000));
		wav.writeInt(Integer.reverseBytes(8000));
		wav.writeShort(Short.reverseBytes((short) 1));
		wav.writeShort(Short.reverseBytes((short) 8));
		wav.writeBytes("data");
		wav.writeInt(Integer.reverseBytes(samples));
		for (int i = 0; i < samples; i++) {
			// 8-bit WAV samples are unsigned around 128, and amplitude 100 keeps values in
			// 28..228. i=0 gives 128, and one cycle spans about 18 samples (8000/440).
			wav.write((int) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / 8000)));
		}
		wav.close();
	}
}
