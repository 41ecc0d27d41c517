/*
 * Checks the app's widgets under Robolectric. The first test queues one offline download, builds
 * the Downloads screen and posts progress events on the shared bus, reading the row's flipper,
 * progress bar and badges after each one. It cancels the queue at both ends so no item leaks into
 * other tests. The second test checks CapsTextView upper-casing accented text and
 * ResourceImageGetter giving Html.fromHtml an image with real bounds.
 */
package pt.sapo.android.cloudpt.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.CapsTextView;
import android.widget.DiscoFileCell;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pt.sapo.android.cloudpt.AppTestRunner;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.aspects.BusInjector;
import pt.sapo.android.cloudpt.services.Downloader;
import pt.sapo.android.cloudpt.utils.DownloadType;
import pt.sapo.android.cloudpt.utils.Events;
import pt.sapo.android.cloudpt.utils.ResourceImageGetter;

/** The app's own widgets: a pending download's cell with its progress and badges, caps text, images in HTML. */
@RunWith(AppTestRunner.class)
public class WidgetsTest {

	@Test
	public void downloadCellShowsProgressThenTheOfflineBadge() throws Exception {
		Downloader.cancelAll();
		// is_link true must show the link badge; no local copy exists yet, so the offline badge
		// stays hidden.
		JSONObject file = new JSONObject().put("path", "/cells/a b.txt").put("bytes", 1536).put("is_link", true);
		ArrayList<JSONObject> files = new ArrayList<JSONObject>();
		files.add(file);
		Downloader.download(files, DownloadType.offline);
		Downloads d = Robolectric.buildActivity(Downloads.class).setup().get();
		ListView lv = (ListView) d.findViewById(android.R.id.list);
		// The cell is built through the list's adapter; flipper child 0 is shown before any
		// progress arrives.
		DiscoFileCell cell = (DiscoFileCell) lv.getAdapter().getView(0, null, lv);
		ViewFlipper flipper = (ViewFlipper) cell.findViewById(R.id.flipper);
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals(View.VISIBLE, cell.findViewById(R.id.link).getVisibility());
		assertEquals(View.GONE, cell.findViewById(R.id.offline).getVisibility());

		// Events carry a copy of the JSON, so the final localPath check shows the value was
		// carried over to the listed object, not shared with it.
		JSONObject event = new JSONObject(file.toString());
		BusInjector.bus.post(new Events.File(event, 2500));
		// After progress events the flipper shows child 1 and the bar holds the last value posted,
		// 5000.
		BusInjector.bus.post(new Events.File(event, 5000));
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(5000, ((ProgressBar) cell.findViewById(android.R.id.progress)).getProgress());

		File local = new File(DownloadType.offline.toPath(), "cells/a b.txt");
		local.getParentFile().mkdirs();
		// The local copy exists before the event that names it; that event must flip back to child
		// 0 and show the offline badge.
		local.createNewFile();
		BusInjector.bus.post(new Events.File(event.put("localPath", local.getPath()), 10000));
		assertEquals(0, flipper.getDisplayedChild());
		assertEquals(View.VISIBLE, cell.findViewById(R.id.offline).getVisibility());
		assertEquals(local.getPath(), file.getString("localPath"));
		Downloader.cancelAll();
	}

	@Test
	public void capsTextAndResourceImages() {
		CapsTextView caps = new CapsTextView(RuntimeEnvironment.getApplication());
		caps.setText("relatório final");
		// Accented letters are upper-cased too: "ó" becomes "Ó".
		assertEquals("RELATÓRIO FINAL", caps.getText().toString());

		Spanned html = Html.fromHtml("<img src=\"file\"> a", new ResourceImageGetter(RuntimeEnvironment.getApplication()), null);
		ImageSpan[] images = html.getSpans(0, html.length(), ImageSpan.class);
		assertEquals(1, images.length);
		// The drawable's bounds are set with a positive width and a height equal to its intrinsic
		// height, so the span takes up real space in the text.
		assertTrue(images[0].getDrawable().getBounds().width() > 0);
		assertEquals(images[0].getDrawable().getIntrinsicHeight(), images[0].getDrawable().getBounds().height());
	}
}
