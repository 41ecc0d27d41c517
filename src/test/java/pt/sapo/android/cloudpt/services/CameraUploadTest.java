package pt.sapo.android.cloudpt.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import pt.sapo.android.cloudpt.AppTestRunner;
import pt.sapo.android.cloudpt.TestEnv;
import pt.sapo.android.cloudpt.utils.Utils;

/** Camera upload: new photos in the media store reach "/Mobile Photos" once, as the settings allow. */
@RunWith(AppTestRunner.class)
public class CameraUploadTest {

	/** The media store: one SQLite table per media type, notifying observers on insert. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * An in-memory database, so each test starts with empty tables.
		 */
		SQLiteDatabase db;
		/**
		 * The last cursor handed out, so a test can check that the caller closed it.
		 */
		Cursor last;

		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			for (String t : new String[] { "images", "video" })
				db.execSQL("CREATE TABLE " + t + " (_id INTEGER PRIMARY KEY, _data TEXT, date_added INTEGER, _size INTEGER, bucket_display_name TEXT)");
			return true;
		}

		public Cursor query(Uri uri, String[] p, String s, String[] a, String order) {
			// The table is the path segment after "external", so the images URI reads the images
			// table.
			return last = db.query(uri.getPathSegments().get(1), p, s, a, null, null, order);
		}

		public Uri insert(Uri uri, ContentValues v) {
			Uri row = ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(1), null, v));
			// Notifying on the row's URI reaches observers registered on the table's URI with
			// descendants.
			getContext().getContentResolver().notifyChange(row, null);
			return row;
		}

		public String getType(Uri uri) {
			return null;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	File photos;
	MediaProvider media;

	@Before
	public void setUp() throws Exception {
		photos = new File(TestEnv.serverRoot(), "Mobile Photos");
		TestEnv.signIn();
		// Storage is reported mounted and the write permission granted before any photo is written
		// or read.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		media = Robolectric.setupContentProvider(MediaProvider.class, "media");
		// the Watcher keeps the first test's preferences in a static field
		Field f = Watcher.class.getDeclaredField("defaultSharedPreferences");
		f.setAccessible(true);
		f.set(null, null);
	}

	@After
	public void tearDown() {
		media.db.close();
	}

	/** A camera photo of 20000 bytes, added to the media store at the given second. */
	File photo(String name, long added) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
		f.getParentFile().mkdirs();
		// 20000 zero bytes; the tests check this size on the server.
		Files.write(f.toPath(), new byte[20000]);
		ContentValues v = new ContentValues();
		v.put("_data", f.getPath());
		// date_added is in seconds and is what the app saves as camera_upload_tstamp, as the
		// assertions show.
		v.put("date_added", added);
		v.put("_size", f.length());
		v.put("bucket_display_name", "Camera");
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return f;
	}

	void network(int type) throws Exception {
		// Called before the static field is read, so Utils has its conectivityManager in place for
		// the shadow below.
		Utils.isConnected();
		Field f = Utils.class.getDeclaredField("conectivityManager");
		f.setAccessible(true);
		shadowOf((ConnectivityManager) f.get(null)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the services the app has started, as Android would. */
	void runServices() throws Exception {
		// Runs work posted to the main thread first, such as broadcast receivers, so the services
		// they request are queued.
		shadowOf(Looper.getMainLooper()).idle();
		// Each pending intent gets a new service object, created and given one start command with
		// flags 0 and start id 1, until none is left.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create().startCommand(0, 1);
		TestEnv.idle();
	}

	void broadcast(Intent i) throws Exception {
		app.sendBroadcast(i);
		runServices();
	}

	@Test
	public void newPictureBroadcastUploadsThePhotoOnce() throws Exception {
		prefs.edit().putString("camera_upload_type", "2").commit();
		network(ConnectivityManager.TYPE_MOBILE);
		photo("p1.jpg", 1000);
		// Robolectric registers manifest receivers by their actions only, so the broadcast carries no data
		Intent picture = new Intent("android.hardware.action.NEW_PICTURE");
		broadcast(picture);
		assertEquals(20000, new File(photos, "p1.jpg").length());
		// The saved timestamp is the photo's date_added.
		assertEquals(1000, prefs.getLong("camera_upload_tstamp", 0));

		// the saved timestamp keeps the same photo from going up again
		new File(photos, "p1.jpg").delete();
		broadcast(picture);
		assertFalse(new File(photos, "p1.jpg").exists());
	}

	@Test
	public void connectivityStartsTheWatcherWhichUploadsNewPhotosButNotOnMobileDataWithSetting1() throws Exception {
		prefs.edit().putString("camera_upload_type", "1").commit();
		network(ConnectivityManager.TYPE_MOBILE);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// On mobile data with setting 1 the broadcast starts no service.
		assertNull(shadowOf(app).getNextStartedService());

		network(ConnectivityManager.TYPE_WIFI);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		photo("p2.jpg", 2000);
		// Wi-Fi started the watcher, which sees p2's insert; runServices runs the upload it
		// requests.
		runServices();
		assertEquals(20000, new File(photos, "p2.jpg").length());

		network(ConnectivityManager.TYPE_MOBILE);
		photo("p3.jpg", 3000);
		runServices();
		assertFalse(new File(photos, "p3.jpg").exists());
		// p3 was skipped on mobile data, so the timestamp stays at p2's second.
		assertEquals(2000, prefs.getLong("camera_upload_tstamp", 0));
	}

	@Test
	public void olderWatcherUploadsNewPhotos() throws Exception {
		prefs.edit().putString("camera_upload_type", "2").commit();
		photo("w1.jpg", 4000);
		Watcher.start();
		runServices();
		assertEquals(20000, new File(photos, "w1.jpg").length());
		assertEquals(4000, prefs.getLong("camera_upload_tstamp", 0));
	}

	@Test
	public void watcherClosesItsQuery() throws Exception {
		prefs.edit().putString("camera_upload_type", "2").commit();
		Watcher.start();
		runServices();
		// last is the watcher's query; it must be closed once the services have run.
		assertTrue(media.last.isClosed());
	}

	@Test
	public void watcherLaterUploadsASecondPhotoOfTheSameSecondAfterAFailure() throws Exception {
		prefs.edit().putString("camera_upload_type", "2").commit();
		File folder = new File(photos, "s2.jpg");
		// A folder already named s2.jpg on the server makes the s2 upload fail. Both photos share
		// second 5000, yet after the folder is removed the second run must still upload s2, though
		// s1 of that second already went up.
		folder.mkdirs();
		photo("s1.jpg", 5000);
		photo("s2.jpg", 5000);
		Watcher.start();
		runServices();
		assertEquals(20000, new File(photos, "s1.jpg").length());
		folder.delete();
		Watcher.start();
		runServices();
		assertEquals(20000, new File(photos, "s2.jpg").length());
	}

	@Test
	public void olderUploaderSendsFiles() throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "old.txt");
		Files.write(f.toPath(), "older".getBytes("UTF-8"));
		// Remote folder "/" puts the file at the server root, where the assertion reads it.
		Uploader.upload(app, new String[] { f.getPath() }, "/");
		runServices();
		assertEquals("older", new String(Files.readAllBytes(new File(TestEnv.serverRoot(), "old.txt").toPath()), "UTF-8"));
	}
}
