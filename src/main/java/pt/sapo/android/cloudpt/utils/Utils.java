/*
 * Static helpers shared across the app: generic map, filter, reduce and count over iterables and
 * arrays; JSON conversion and icon filling for file entries; checks run before an upload or
 * download (file size, name, connectivity, free space); thumbnail and icon selection for image
 * views and remote views; and HTTP helpers that fetch or post and return strings or JSON. Most
 * helpers read the static injected Context, so it must be set before any of them touch resources,
 * services, storage or notifications. The ConnectivityManager and NotificationManager are fetched
 * lazily on first use and then shared. The MediaStore path-to-id cache is filled once on first
 * lookup and reused.
 */
package pt.sapo.android.cloudpt.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.widget.DiscoImageView;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.ApplicationVersion;
import pt.sapo.android.cloudpt.DiscoApplication;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.oauth.DiscoHttpClient;
import pt.sapo.android.cloudpt.ui.Preferences2;
import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.annotation.InjectPreference;
import pt.sapo.mobile.android.sapokit.common.Log;

public class Utils {

	private static final String GEN_DELIM = ":/?#[]@";
	private static final String SUB_DELIMS = "/";
	private static final String UNRESERVED = "-._";
	/**
	 * Characters left as they are in a query segment; '/' and '?' stay literal here, unlike in a
	 * path segment.
	 */
	private static final String UNCODED_IN_QUERY = "-._!$'()*,;//?";
	/**
	 * Evaluates to "-._/", the set used for path segments.
	 */
	private static final String UNCODED_IN_PATH = UNRESERVED + SUB_DELIMS;

	private static final String TAG = "Utils";

	/**
	 * Shared with the other connectivity checks below; each one fetches it from the context on
	 * first use when it is still null.
	 */
	static ConnectivityManager conectivityManager = null;

	private static NotificationManager notificationManager = null;

	/**
	 * Maps a B to an A; the result type comes first in the type parameters.
	 */
	public static interface Function1<A,B> {
		public A apply(B b);
	}
	
	/**
	 * A Function1 whose result is a Boolean; callers unbox it directly, so a null result throws
	 * NullPointerException.
	 */
	public static interface Predicate<B> extends Function1<Boolean ,B> {}
	
	/**
	 * Combines a B and a C into an A; reduce uses it with the accumulator as the first argument.
	 */
	public static interface Function2<A,B,C> {
		public A apply(B b, C c);
	}

	/**
	 * Applies f to each element in iteration order and collects the results; a null iterable gives
	 * an empty list rather than an exception.
	 */
	public static <A, B> ArrayList<A> map(Iterable<B> from, Function1<A, B> f) {
		ArrayList<A> result = new ArrayList<A>();
		if (from != null) {
			for (B b : from) {
				result.add(f.apply(b));
			}
		}
		return result;
	}
	
	/**
	 * Unlike the Iterable form, a null array is not treated as empty: Arrays.asList fails on it.
	 */
	public static <A, B> ArrayList<A> map(B[] from, Function1<A, B> f) {
		return Utils.map(Arrays.asList(from), f);
	}
	
	/**
	 * Left fold: the seed is passed with the first element, and each result becomes the
	 * accumulator for the next; for example, a seed of 0 with an adding f over [1, 2, 3] gives
	 * 0+1=1, then 3, then 6. A null or empty iterable returns the seed unchanged.
	 */
	public static <A, B> A reduce(A result, Iterable<B> from, Function2<A, A, B> f) {
		if (from != null) {
			for (B b : from) {
				result = f.apply(result, b);
			}
		}
		return result;
	}

	public static <A> ArrayList<A> filter(A[] from, Function1<Boolean,A> f) {
		return Utils.filter(Arrays.asList(from), f);
	}

	/**
	 * Keeps the elements for which f returns true, in their original order; null input gives an
	 * empty list.
	 */
	public static <A> ArrayList<A> filter(Iterable<A> from, Function1<Boolean,A> f) {
		ArrayList<A> result = new ArrayList<A>();
		if (from != null)
			for (A a : from) {
				if(f.apply(a))
					result.add(a);
			}
		return result;
	}
	
	public static <A> long count(A[] from, Predicate<A> f) {
		return Utils.count(Arrays.asList(from), f);
	}
	
	/**
	 * Counts matching elements as a long; null input counts as zero.
	 */
	public static <A> long count(Iterable<A> from, Predicate<A> f) {
		long counter =0;
		if (from != null) {
			for (A a : from) {
				if (f.apply(a))
					++counter;
			}
		}
		return counter;
	}	

	/**
	 * Starts the fold from a fresh empty list, so f is expected to add to the list it receives and
	 * return it.
	 */
	public static <A, B> ArrayList<A> reduce(Iterable<B> from,
			Function2<ArrayList<A>, ArrayList<A>, B> f) {
		return reduce(new ArrayList<A>(), from, f);
	}

	/**
	 * Stops at the first match; null or empty input gives false.
	 */
	public static <A> boolean any(Iterable<A> from, Predicate<A> f) {
		if (from != null) {
			for (A a : from) {
				if (f.apply(a))
					return true;
			}
		}
		return false;
	}
	
	/**
	 * Linear search returning the first index the comparator calls equal (compare == 0), or -1
	 * when there is no match or any argument is null.
	 */
	public static <A> int IndexOf(final A[] collection, A item,
			Comparator<A> comparator) {
		if (collection == null || item == null || comparator == null)
			return -1;
		for (int j = 0; j < collection.length; j++) {
			if (comparator.compare(collection[j], item) == 0)
				return j;
		}
		return -1;
	}
	
	private Utils() {
		if(conectivityManager  == null)
			conectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (notificationManager == null)
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);		

	}

	/**
	 * Every helper that reaches resources, services, storage or notifications reads this static
	 * field, so it has to hold a Context before those calls.
	 */
	@Inject
	public static Context context;

	/**
	 * Malformed JSON yields an empty object instead of an exception, so a bad entry in a list
	 * never aborts the whole conversion.
	 */
	public static class String2Json implements Function1<JSONObject, String> {
		public JSONObject apply(String b) {
			JSONObject result;
			try {
				result = new JSONObject(b);
			} catch (JSONException e) {
				result = new JSONObject();
			}
			return result;
		}
	}
	
	/**
	 * A null element throws NullPointerException here.
	 */
	public static class Json2String implements Function1<String, JSONObject> {
		@Override
		public String apply(JSONObject b) {
			return b.toString();
		}
	}
	
	public static class Json2Path implements Function1<String, JSONObject>  {
		@Override
		public String apply(JSONObject b) {
			return Api.Fields.path.optString(b);
		}
	}

	/**
	 * Each string becomes a JSONObject via String2Json, so unparsable strings turn into empty
	 * objects at the same index.
	 */
	public static ArrayList<JSONObject> jsonDesserializer(List<String> strings) {
		return Utils.map(strings, new String2Json());
	}
	
	public static ArrayList<String> jsonSerializer(List<JSONObject> jsons) {
		return Utils.map(jsons, new Json2String());
	}

	/**
	 * Works out a size and display name from either a content provider query or a file path, then
	 * applies the size and name rules. Later checks replace an earlier reason, so only the last
	 * failing rule is reported. Returns true only when no reason was set.
	 */
	public static boolean canSendUri(Uri uri, boolean sendNotification) {
		long size = 0;
		String name = "";
		String reason = null;
		if (uri.toString().startsWith("content")) {
			Cursor cursor = context.getContentResolver().query(uri, null, null,
					null, null);
			// A provider that answers no cursor, no row or no size column has no file to send.
			try {
				cursor.moveToFirst();
				size = cursor.getLong(cursor
						.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.SIZE));
				name = cursor
						.getString(cursor
								.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.DISPLAY_NAME));
			} catch (RuntimeException e) {
				reason = context.getString(R.string.file_does_not_exist, uri.getLastPathSegment());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} else {
			// Any URI not starting with "content" goes through getPath, which also accepts a plain
			// path string.
			String path = getPath(uri);
			if (TextUtils.isEmpty(path)) {
				reason = context.getString(R.string.invalid_file_name, uri.toString());
			} else {
				File file = new File(path);
				// File.length is taken before the existence check; a missing file reports 0 bytes,
				// so the size rule below cannot reject it.
				size = file.length();
				name = file.getName();
				if (!file.exists()) {
					reason = context.getString(R.string.file_does_not_exist, file.getName());
				} else if (file.isDirectory()) {
					reason = context.getString(R.string.no_dir_upload);
				}
			}
		}
		// 2 GiB, 2147483648 bytes; a file of exactly that size is already rejected. With si=false
		// humanReadableSize prints it as "2.0 GB".
		final long sizeMax = 1024L * 1024L * 1024L * 2L;
		if (size >= sizeMax) {
			reason = context.getString(R.string.file_too_big, name,
					Utils.humanReadableSize(sizeMax, false));
		} else if (!Api.validFileName(name)) {
			reason = context.getString(R.string.invalid_file_name, name);
		}
		
		if (sendNotification && reason != null) {
			Notification  notification = new NotificationCompat.Builder(context)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(reason)
					.setSmallIcon(R.drawable.ic_dialog_alert)
					.setWhen(System.currentTimeMillis())
					.setContentIntent(
							PendingIntent.getActivity(context, 0, new Intent(),
									0)).getNotification();

			if (notificationManager == null)
				notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// Keyed by the message's hash, so the same reason shown again replaces the earlier
			// notification instead of stacking a new one.
			notificationManager.notify(reason.hashCode(), notification);
			
		}
		return reason == null;
	}

	/**
	 * True only when an active network exists and reports itself connected; no active network
	 * gives false.
	 */
	public static boolean isConnected() {
		if(conectivityManager  == null)
			conectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

		final NetworkInfo info = conectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
	
	@Deprecated
	public static String canDownload(final JSONObject file) {
		return (String) canDownload2(file)[0];
	}
	
	/**
	 * Returns {message, notification}; both null means the download may go ahead. A non-null
	 * message explains the refusal, and the notification is built only in the playlist case,
	 * returned to the caller rather than posted here. Checks run in order: playlist policy, then
	 * external storage mounted, then file size against free space.
	 */
	public static Object[] canDownload2(final JSONObject file) {
		Object[] result = new Object[2];
		// Only entries whose downloadType is the playlist type are subject to the playlist
		// transfer preference.
		if (DownloadType.playlist.name().equals(
				file.optString("downloadType"))
				&& !Utils.canDownloadPlaylist()) {
			String downloadError = context
					.getString(R.string.playlist_not_downloaded_title);
			Notification notification = new NotificationCompat.Builder(
					context)
					.setContentTitle(
							downloadError)
					.setContentText(
							context.getString(R.string.playlist_not_downloaded_text))
					.setSmallIcon(
							R.drawable.ic_dialog_alert)
					.setWhen(
							System.currentTimeMillis())
					.setContentIntent(
							PendingIntent
									.getActivity(
											context,
											0,
											new Intent(
													context,
													Preferences2.class),
											0))
					.build();
			
			result[0] = downloadError;
			result[1] = notification;
		} else if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			result[0] = context.getString(R.string.not_writeable,
					Api.fileName(Api.Fields.path.optString(file)));
		} else if (Api.Fields.bytes
				.optLong(file) >= Utils
				.freeBytes(file
						.optString(
								"localPath",
								context.getExternalFilesDir(
										null)
										.getPath()))) {
			result[0] = context
					.getString(
							R.string.not_enough_space,
							Api.fileName(
								Api.Fields.path
									.optString(
									file)));
		}
		return result;
	}	

	/**
	 * Empty or "0" turns transfers off. Any other value needs a connected active network, and a
	 * mobile network only passes when the value is "2". For example, "1" on Wi-Fi returns true,
	 * "1" on mobile returns false, "2" on mobile returns true.
	 */
	public static boolean canTransferMedia(String uploadType) {
		Log.d(TAG, "canUploadMedia " + uploadType);

		if (TextUtils.isEmpty(uploadType) || "0".equals(uploadType)) {
			Log.d(TAG, "Transfer settings are off");
		} else {
			if(conectivityManager  == null)
				conectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo activeNetworkInfo = conectivityManager.getActiveNetworkInfo();

			if (activeNetworkInfo == null) {
				Log.d(TAG, "No network connection !");
			} else if(!isConnected()) {
				Log.d(TAG, "Network is not connected !");
			} else if(!((activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) && !"2".equals(uploadType))) {
				Log.d(TAG, "All systems go!");
                return true;
            } else {
                Log.d(TAG, "Network is mobile, but user did not authorize it !");
            }
		}
		return false;
	}

	public static boolean canDownloadPlaylist() {
		return canTransferMedia(playlistDownloadType);
	}

	/**
	 * Injected preference value passed to canTransferMedia, so it follows the same "0" / "2"
	 * rules.
	 */
	@InjectPreference("playlist_download_type")
	static String playlistDownloadType;

	/**
	 * Available bytes on the filesystem holding path, from block size times available blocks.
	 */
	public static long freeBytes(final String path) {
		Log.d(TAG, "freeBytes path=" + path);
		StatFs stat = new StatFs(path);
		// The 1L factor makes the multiplication long; with 4096-byte blocks and 1,000,000 free
		// blocks the product, 4,096,000,000, would overflow an int.
		return 1L * stat.getBlockSize() * stat.getAvailableBlocks();
	}

	public static String getExtension(String fileUrl) {
		return fromLast(fileUrl, ".");
	}

	/**
	 * Returns what follows the last separator, or "" when the string is null, lacks the separator,
	 * or ends with it. For example, "a.tar.gz" with "." gives "gz", and "archive." gives "".
	 */
	public static String fromLast(final String string, final String separator) {
		String result = "";
		if (string != null) {
			final int i = string.lastIndexOf(separator);
			if (i >= 0 && (i + separator.length() < string.length()))
				result = string.substring(i + separator.length());
		}
		return result;
	}

	/**
	 * Column 0 is the image id and column 1 the file path, matching the getLong(0) and
	 * getString(1) reads below.
	 */
	private static final String[] MEDIA_PROJ = new String[] { MediaStore.Images.Media._ID,
			MediaStore.Images.Media.DATA };
	/**
	 * Maps a MediaStore file path to its image id; filled by getMediaStoreId.
	 */
	private static final Map<String, Long> thumbCache = new HashMap<String, Long>();

	/**
	 * Returns the image id for a path, -1 when the path is unknown, or -2 when the MediaStore has
	 * no images. The cache is loaded only while it is empty, so after the first successful load,
	 * images added later are not found; an empty store leaves the cache empty and is queried again
	 * next time.
	 */
	public static long getMediaStoreId(final String path) {
		if (thumbCache.size() == 0) {
			Log.d(TAG, "Initing media store cache");
			Cursor query = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MEDIA_PROJ,
					null, null, null);
			if (query == null || query.getCount() == 0) {
				Log.w(TAG, "No Images in MediaStore !!!");
				if (query != null) {
					query.close();
				}
				return -2;
			} else {
				while (query.moveToNext()) {
					thumbCache.put(query.getString(1), query.getLong(0));
				}
				query.close();
			}
		}
		return fnNull(thumbCache.get(path), -1L);
	}

	public static Bitmap getThumbnail(final long mediaId) {
		return MediaStore.Images.Thumbnails.getThumbnail(
				context.getContentResolver(), mediaId,
				MediaStore.Images.Thumbnails.MICRO_KIND, null);
	}

	/**
	 * Defaults to the "m" size with square thumbnails.
	 */
	public static void setThumbnail(ImageView thumb, JSONObject file) {
		setThumbnail(thumb, file, "m", true);
	}

	/**
	 * Picks an icon name: the entry's own icon when it has one, otherwise "file" for
	 * non-directories, "folder_shared_owner" for owned directories, "folder_shared" for shared
	 * folders, and "folder" for the rest. When the entry has a thumbnail the image URI is loaded
	 * instead, and the icon id is only stored on a DiscoImageView.
	 */
	public static void setThumbnail(ImageView thumb, JSONObject file,
			String size, boolean square) {
		String icon = Api.Fields.icon.optString(file);
		if (TextUtils.isEmpty(icon)) {
			if (!Api.Fields.is_dir.is(file))
				icon = "file";
			else if (file.optBoolean("is_owner"))
				icon = "folder_shared_owner";
			else if ("shared".equals(file.optString("folder_type")))
				icon = "folder_shared";
			else
				icon = "folder";
		}
		int defaultIcon = R.drawable.file;

		// "big" prefixes the icon name, so "folder" looks up "big_folder", and the fallback
		// becomes big_file.
		if ("big".equals(size)) {
			icon = "big_" + icon;
			defaultIcon = R.drawable.big_file;
		}

		// getIdentifier returns 0 for an unknown drawable name, and fPos then falls back to the
		// default icon.
		final int resId = Utils.fPos(
				context.getResources().getIdentifier(icon, "drawable", context.getPackageName())
				, defaultIcon);

		if (Api.Fields.thumb_exists.is(file)) {
			if (thumb instanceof DiscoImageView) {
				// Leaves mResId alone while it equals R.drawable.image_progress.
				if (((DiscoImageView) thumb).mResId != R.drawable.image_progress)
					((DiscoImageView) thumb).mResId = resId;
			}
			// The thumbnail API is asked for "l" when the requested size is "big"; other sizes
			// pass through unchanged.
			thumb.setImageURI(Api.thumbnailUri(file, "big".equals(size) ? "l"
					: size, square));
		} else {
			thumb.setImageResource(resId);
		}
	}
	
	/**
	 * Defaults to the big, square variant.
	 */
	public static void setRemoteThumbnail(RemoteViews rv,
			int id, JSONObject file) {
		setRemoteThumbnail(rv, id, file, "big", true);
	}

	/**
	 * Tries the cached thumbnail of the requested size, then the "m" one; the one found is copied
	 * into the external cache directory and that copy's path is set on the remote view. If no
	 * cached thumbnail exists or copying fails, it falls through to the same icon selection as
	 * setThumbnail, with R.drawable.file as the fallback for every size.
	 */
	public static void setRemoteThumbnail(RemoteViews rv,
			int id, JSONObject file, String size, boolean square) {
		if (Api.Fields.thumb_exists.is(file)) {
			File localThumb = localThumb(file, size, square, false);
			if (!localThumb.exists())
				localThumb = localThumb(file, "m", square, false);
			if (localThumb.exists()) {
				InputStream is = null;
				OutputStream os = null;
				try {
					is = new FileInputStream(localThumb);
					File copy = new File(context.getExternalCacheDir(), 
							localThumb.getName());
					os = new FileOutputStream(copy);
					// Copies in 1 KB chunks until read returns -1 at end of stream.
					byte[] buffer = new byte[1024];
					int count;
					while ((count = is.read(buffer)) > 0) {
						os.write(buffer, 0, count);
					}
					rv.setImageViewUri(
							id, Uri.parse(copy.getAbsolutePath()));
					// the copied thumbnail is shown, so no fallback icon
					return;
				} catch (IOException e) {
					Log.e(TAG, "Error in thumbnail", e);
				} finally {
					try {
						if (is != null)
							is.close();
						if (os != null)
							os.close();
					} catch (IOException e) {
						Log.e(TAG,  "Error closing file", e); 
					}
				}
			}
		}
		
		String icon = Api.Fields.icon.optString(file);
		if (TextUtils.isEmpty(icon)) {
			if (!Api.Fields.is_dir.is(file))
				icon = "file";
			else if (file.optBoolean("is_owner"))
				icon = "folder_shared_owner";
			else if ("shared".equals(file.optString("folder_type")))
				icon = "folder_shared";
			else
				icon = "folder";
		}
		rv.setImageViewResource(id, Utils.fPos(context.getResources().getIdentifier(
				"big".equals(size)? "big_" + icon : icon, "drawable", context.getPackageName()), R.drawable.file));
	}
	
	/**
	 * Location of a cached thumbnail: a file in the cache directory's "AsyncImageView" folder,
	 * named by the hex hash code of the thumbnail URI. "big" maps to "l" as in setThumbnail, so
	 * both sizes resolve to the same file.
	 */
	public static File localThumb(final JSONObject file, String size, boolean square, boolean includeTSAsParam) {
		String sized = size;
		if ("big".equals(sized))
			sized = "l";
		final Uri thumbnailUri = Api.thumbnailUri(file, sized, square, includeTSAsParam);
		String filename = Integer.toHexString(thumbnailUri.hashCode());
		return new File(new File(context.getCacheDir(),
				"AsyncImageView"), filename);
	}

	/**
	 * Maps a lowercase file extension to a drawable name. Each entry drops the last '.' suffix and
	 * keys on the text after the last '_': "audio_mp3.png" gives key "mp3" with value "audio_mp3",
	 * "compressed_folder_zip.png" gives "zip", "logo.png" has no '_' and keys on "logo", and
	 * "pin_box.9.png" keys on "box.9".
	 */
	private static final Map<String, String> drawableMap = new HashMap<String, String>() {{
		for (String f : "aplication_dmg.png aplication_exe.png audio_aif.png audio_flac.png audio_m4a.png audio_mp3.png audio_wav.png compressed_folder_rar.png compressed_folder_zip.png image_bmp.png image_gif.png image_jpg.png image_png.png image_psd.png image_tif.png lock_icon.png logo.png pin_ball.png pin_box.9.png presentation_pdf.png presentation_pps.png presentation_ppt.png text_css.png text_dat.png text_dll.png text_doc.png text_html.png text_ics.png text_js.png text_odt.png text_php.png text_rtf.png text_srt.png text_txt.png text_vob.png text_xls.png text_xml.png vector_image_ai.png vector_image_eps.png vector_image_svg.png video_3gp.png video_avi.png video_flv.png video_mkv.png video_mov.png video_mpg.png video_swf.png video_wmv.png".split(" ")) {
			String drawable = f.substring(0, f.lastIndexOf('.'));
			String key = drawable.substring(drawable.lastIndexOf("_")+1);
			put(key, drawable);
		}
		// Extensions with no drawable of their own share the mpg video icon.
		put("mp4","video_mpg");
		put("mpeg","video_mpg");
	}
	@Override
	public String get(Object key) {
		String string = super.get(key);
		if (string == null) string="file";
		return string;
	}
};
	
	/**
	 * Leaves an existing icon untouched. Directories get "folder"; files are looked up by the text
	 * after the path's last '.', lowercased, so "/Docs/Report.PDF" gives "pdf" and
	 * "presentation_pdf". A missing path defaults to ".none", which is not a key and ends as
	 * "file".
	 */
	public static JSONObject fillIcon(JSONObject jsonObject)
			throws JSONException {
		if (!jsonObject.has("icon")) {
			if (Api.Fields.is_dir.is(jsonObject))
				jsonObject.putOpt("icon", "folder");
			else {
				String path = jsonObject.optString("path", ".none");
				path = path.substring(path.lastIndexOf('.')+1);
				path = path.toLowerCase();
				String realIcon = drawableMap.get(path);
				jsonObject.putOpt("icon", realIcon);
			}
		}
		return jsonObject;
	}

	/**
	 * Builds an entry for a local file with the same fields a server entry is read through. The
	 * icon is filled before path is rewritten, so it is chosen from the absolute path's extension.
	 */
	public static JSONObject file2json(File file, DownloadType dt)
			throws JSONException {
		JSONObject jsonObject = new JSONObject();
		String localPath = file.getAbsolutePath();

		jsonObject.put("path", localPath).put("localPath", localPath)
				.put("bytes", file.length())
				.put("is_dir", file.isDirectory())
				.put("modified", formatLocalDate(file.lastModified()))
				.put("downloadType", dt.name());

		fillIcon(jsonObject);

		if (file.isDirectory()) {
			jsonObject.put("thumb_exists", false);
		} else if (dt == DownloadType.offline) {
			// Drops as many leading characters as dt.toPath() has, so path becomes relative to
			// that folder when localPath starts with it.
			jsonObject
					.put("path", localPath.substring(dt.toPath().length()));
			// Runs after the path rewrite because localThumb hashes the thumbnail URI built from
			// this entry's fields.
			jsonObject.put(
					"thumb_exists",
					Utils.localThumb(jsonObject, "m", true, false)
							.exists());
		} else if (dt == DownloadType.export) {
			// Needs both an image extension anywhere in the lowercased path and a MediaStore id;
			// -1 (unknown path) and -2 (empty store) both count as no thumbnail.
			boolean thumb_exists = contains(localPath.toLowerCase(), ".png",
					".jpg", ".jpeg")
					&& Utils.getMediaStoreId(localPath) >= 0;
			jsonObject.put("thumb_exists", thumb_exists);
		} else {
			jsonObject.put("thumb_exists", false);
		}
		return jsonObject;
	}

	/**
	 * Logs the rows after the cursor's current position, then moves back to that position, so the
	 * caller's cursor is left where it was; a fresh cursor at -1 has every row logged.
	 */
	public static void dumpCursor(Cursor cursor) {
		if (cursor != null) {
			String[] columnNames = cursor.getColumnNames();
			Log.d(TAG, "columnNames=" + Arrays.toString(columnNames));
			int pos = cursor.getPosition();
			while (cursor.moveToNext()) {
				StringBuilder strb = new StringBuilder();
				for (int i = 0; i < columnNames.length; i++) {
					strb.append(cursor.getString(i)).append(',');
				}
				Log.d(TAG, "row=" + strb.toString());
			}
			cursor.moveToPosition(pos);
		} else {
			Log.d(TAG, "cursor is null");
		}
	}

	public static void dumpIntent(Intent intent) {
		Log.d(TAG, "dumpIntent " + intent + ", type = " + intent.getType());
	}

	/**
	 * Substring match, not a suffix test: "a.png.txt" matches ".png". No extensions gives false.
	 */
	public static boolean contains(String url, String... exts) {
		boolean matches = false;
		for (String imageExt : exts) {
			if (url.contains(imageExt)) {
				matches = true;
				break;
			}
		}
		return matches;
	}

	/**
	 * Negative sizes give "". The exponent is the whole number of times the unit fits: 1536 with
	 * si=false gives exp 1, prefix 'K', 1536/1024 = 1.5, so "1.5 KB". The number is formatted in
	 * the default locale, so the decimal mark can be a comma.
	 */
	public static String humanReadableSize(long bytes, boolean si) {
		if (bytes < 0)
			return "";

		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		char pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1);
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * First non-null argument, or null when all are null; getMediaStoreId uses it as a
	 * default-value lookup.
	 */
	public static <T> T fnNull(T... value) {
		T result = null;
		for (T t : value) {
			if (t != null) {
				result = t;
				break;
			}
		}
		return result;
	}

	/**
	 * First non-empty string; when none is non-empty, the last argument is returned even if it is
	 * null or empty. Calling it with no arguments throws ArrayIndexOutOfBoundsException.
	 */
	public static String fnEmpty(String... params) {
		String result = null;
		for (String string : params) {
			if (!TextUtils.isEmpty(string)) {
				result = string;
				break;
			}
		}
		if (result == null)
			result = params[params.length - 1]; // return the last one no matter
												// what
		return result;
	}
	
	/**
	 * First positive value, else the last argument; zero counts as not positive, which makes a
	 * getIdentifier miss (0) fall back to the default. For example, fPos(0, R.drawable.file)
	 * returns R.drawable.file.
	 */
	public static int fPos(int... params) {
		int result = -1;
		for (int p : params) {
			if (p > 0) {
				result = p;
				break;
			}
		}
		if (result < 0)
			result = params[params.length - 1]; // return the last one no matter
												// what
		return result;
	}

	/**
	 * Each pair of hex digits becomes one byte, high nibble first: "1f" gives 0x1f. The input
	 * needs an even number of digits, otherwise reading the second digit of the last pair runs
	 * past the end.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * HMAC-SHA1 of the UTF-8 message with a hex-given key, returned as 40 lowercase hex
	 * characters. Any failure, including an odd-length key string, is caught and yields the
	 * literal "ERROR".
	 */
	public static String computeMac(String keyHex, String message) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			SecretKeySpec secret = new SecretKeySpec(hexStringToByteArray(keyHex),
					mac.getAlgorithm());
			mac.init(secret);
			byte[] digest = mac.doFinal(message.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(digest.length * 2);
			String s;
			for (byte b : digest) {
				// Masking with 0xFF keeps negative bytes positive; single-digit results such as
				// 0x0a give "a" and are padded to "0a".
				s = Integer.toHexString(b & 0xFF);
				if (s.length() == 1)
					sb.append('0');
				sb.append(s);
			}
			return sb.toString();
		} catch (Exception e) {
			Log.d(TAG, "Error calculating sha1", e);
			return "ERROR";
		}
	}

	/**
	 * The int is read in thousandths: 2500 gives "2.50". The decimal mark follows the default
	 * locale.
	 */
	public static String formatPrice(int price) {
		return String.format("%.2f", price / 1000f);
	}

	private static final SimpleDateFormat outsdf = new SimpleDateFormat(
			"dd/MM/yy HH:mm");

	/**
	 * Reparses a date in Api.modifiedFormat into "dd/MM/yy HH:mm"; empty input or a parse failure
	 * gives "".
	 */
	public static String formatDate(String modified) {
		String result = "";
		if (!TextUtils.isEmpty(modified)) {
			try {
				result = outsdf.format(Api.modifiedFormat.parse(modified));
			} catch (Exception e) {
				Log.w("FilesAdapter", "Error parsing date", e);
			}
		}
		return result;
	}

	/**
	 * File.lastModified returns 0 for a missing file, and zero or negative times give "" instead
	 * of a 1970 date.
	 */
	public static String formatLocalDate(long modified) {
		String result = "";
		if (modified > 0) {
			try {
				result = Api.modifiedFormat.format(new Date(modified));
			} catch (Exception e) {
				Log.w("FilesAdapter", "Error parsing date", e);
			}
		}
		return result;
	}

	/**
	 * Joins every element with String.valueOf, so null elements appear as "null"; null or no
	 * arguments give "".
	 */
	public static <T>  String join(String delimiter, T... args) {
		StringBuilder sb = new StringBuilder();
		if (args != null && args.length > 0) {
			sb.append(String.valueOf(args[0]));
			for (int i = 1; i < args.length; i++) {
				sb.append(delimiter).append(args[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * Skips null and empty strings: (",", "a", "", "b") gives "a,b". The trailing delimiter is cut
	 * by its length, so multi-character delimiters work too.
	 */
	public static String joinString(String delimiter, String... args) {
		StringBuilder sb = new StringBuilder();
		if (args == null || args.length == 0) {
			return "";
		} else {
			for (int i = 0; i < args.length; i++) {
				if (!TextUtils.isEmpty(args[i])) {
					sb.append(args[i]).append(delimiter);
				}
			}
			if (sb.length() == 0)
				return "";
			return sb.substring(0, sb.length() - delimiter.length());
		}
	}

	public static String join(String delimiter, int... args) {
		StringBuilder sb = new StringBuilder();
		if (args != null && args.length > 0) {
			sb.append(String.valueOf(args[0]));
			for (int i = 1; i < args.length; i++) {
				sb.append(delimiter).append(args[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * The result's runtime type comes from the first array; when the other arrays add nothing,
	 * toArray fits into the first array and returns that same array. Calling with no arrays fails
	 * on arrays[0].
	 */
	public static <T> T[] concat(T[]... arrays) {
		ArrayList<T> result = new ArrayList<T>();
		for (T[] ts : arrays) {
			result.addAll(Arrays.asList(ts));
		}
		return result.toArray(arrays[0]);
	}

	void updateWith(JSONObject[] buffer, Iterable<JSONObject> data) {
		for (int i = 0; i < buffer.length; i++) {
			for (JSONObject jsonObject : data) {
				if (jsonObject.optString("path").equals(buffer[i].optString("path")))
					buffer[i] = jsonObject;
			}
		}
	}

	/**
	 * Walks a SparseBooleanArray by index, yielding read-only entries of key and value in the
	 * array's key order.
	 */
	static class SparseBooleanIterator implements Iterator<Map.Entry<Integer, Boolean>> {

		int current = -1;
		SparseBooleanArray sparse;

		public SparseBooleanIterator(SparseBooleanArray sparse) {
			this.sparse = sparse;
		}

		@Override
		public boolean hasNext() {
			// current is the index last returned; it starts at -1 so the first next() returns
			// index 0.
			return current + 1 < sparse.size();
		}

		@Override
		public Map.Entry<Integer, Boolean> next() {
			// Each entry keeps the index it was built at.
			final int index = ++current;
			// getKey and getValue read the array each time they are called, so an entry reflects
			// the array as it is then, not a snapshot.
			return new Map.Entry<Integer, Boolean>() {

				@Override
				public Integer getKey() {
					return sparse.keyAt(index);
				}

				@Override
				public Boolean getValue() {
					return sparse.valueAt(index);
				}

				@Override
				public Boolean setValue(Boolean object) {
					throw new UnsupportedOperationException();
				}				
			};
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	static class SparseBooleanIterable implements Iterable<Map.Entry<Integer,Boolean>> {
		private SparseBooleanArray sba;

		public SparseBooleanIterable(SparseBooleanArray sba) {
			this.sba = sba;
		}

		@Override
		public Iterator<Map.Entry<Integer, Boolean>> iterator() {
			return new SparseBooleanIterator(sba);
		}
	}

	/**
	 * Iterates a JSONArray's elements as objects; optJSONObject returns null for elements that are
	 * not JSON objects.
	 */
	static class JsonArrayIterator implements Iterator<JSONObject> {

		int current = 0;

		public JsonArrayIterator(JSONArray ja) {
			this.ja = ja;
		}

		private JSONArray ja;

		@Override
		public boolean hasNext() {
			return current < ja.length();
		}

		@Override
		public JSONObject next() {
			// current is advanced first, so the element returned is the one at the old index.
			++current;
			return ja.optJSONObject(current - 1);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	static class JSONArrayIterable implements Iterable<JSONObject> {

		private JSONArray ja;

		JSONArrayIterable(JSONArray ja) {
			this.ja = ja;
		}

		@Override
		public Iterator<JSONObject> iterator() {
			return new JsonArrayIterator(ja);
		}
	}

	/**
	 * Depth-first list of plain files under dir; directories themselves are not included. A
	 * missing dir, or one whose listFiles returns null (for example a plain file), gives an empty
	 * list.
	 */
	public static ArrayList<File> recurseAllFiles(File dir) {
		ArrayList<File> result = new ArrayList<File>();
		if (dir != null && dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						result.addAll(Utils.recurseAllFiles(file));
					} else {
						result.add(file);
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Resolves the entry's path under the app's external files directory and rejects any result
	 * that canonicalizes outside it. For example, a path of "../x" resolves beside that directory
	 * and throws IllegalArgumentException.
	 */
	public static String getLocalFileWithPath(JSONObject jsonObject)  {
		File parent = context.getExternalFilesDir(null);
		File localFile = 
				new File(parent.getAbsolutePath(), Api.Fields.path.optString(jsonObject));
		try {
			String base = parent.getCanonicalPath();
			String target = localFile.getCanonicalPath();
			// Comparing against base plus the separator also rejects a sibling directory whose
			// name merely starts with the base name; the base itself is allowed.
			if (!target.equals(base) && !target.startsWith(base + File.separator))
				throw new IllegalArgumentException("Path outside of files directory: "
						+ Api.Fields.path.optString(jsonObject));
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid path: "
					+ Api.Fields.path.optString(jsonObject), e);
		}
		return localFile.getAbsolutePath();
	}
	
	/**
	 * 15 seconds, used for both the connect and the read timeout.
	 */
	public static HttpClient getHttpClient() {
		return getHttpClient(15 * 1000);
	}
	
	/**
	 * A DefaultHttpClient wrapped in DiscoHttpClient, with the same timeout in milliseconds for
	 * connecting and for socket reads, and the app's user agent.
	 */
	public static HttpClient getHttpClient(int timeout) {
		final HttpClient httpClient = new DiscoHttpClient(new DefaultHttpClient());
		final HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		HttpConnectionParams.setSoTimeout(httpParams, timeout);
		HttpProtocolParams.setUserAgent(httpParams, ApplicationVersion.USER_AGENT);
		return httpClient;
	}
	
	/**
	 * Runs the request on a fresh client. A 406 status is replaced by a small JSON body carrying
	 * response_code 406; other statuses return the body as it is, and a response without an entity
	 * returns null.
	 */
	public static String urlAsString(HttpRequestBase request) throws IOException { 
		String result;
		final HttpClient httpClient = getHttpClient();
		try {
			HttpResponse resp = httpClient.execute(request);
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_ACCEPTABLE) {
				result = "{\"response_code\":406}"; //not acceptable
			} else {
				HttpEntity entity = resp.getEntity();
				if (entity != null) {
					result = EntityUtils.toString(entity, "UTF8");
					entity.consumeContent();
				} else {
					result = null;
				}
			}
		} finally {
			// Each call has a client of its own: its connections are closed with it.
			httpClient.getConnectionManager().shutdown();
		}
		return result;
	}
	
	/**
	 * Turns a GET-style URL into a form POST: the query pairs are parsed into form fields, then
	 * the query is cut off. For example, ".../a?x=1&y=2" posts x=1&y=2 to ".../a".
	 */
	public static String postURLasString(String url) throws IOException,
			URISyntaxException {
		Log.d("POST", url);
		List<NameValuePair> formFields = URLEncodedUtils.parse(new URI(url),
				"utf8");
		int p = url.indexOf('?');
		url = p >= 0 ? url.substring(0, p) : url;
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(formFields, "utf8"));
		return urlAsString(post);
	}
	
	/**
	 * The arguments are read as name, value pairs; an odd count fails on the missing value.
	 */
	public static String postURLasString(String url, String... nameValuePairs) throws IOException, URISyntaxException {
		List<NameValuePair> nameValues = new ArrayList<NameValuePair>();
		for (int i = 0; i < nameValuePairs.length; i += 2) {
			nameValues.add(new BasicNameValuePair(nameValuePairs[i],
					nameValuePairs[i + 1]));
		}
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(nameValues, "utf8"));
		return urlAsString(post);
	}

	public static String getURLasString(final String url)
			throws IOException, URISyntaxException {
		HttpGet get = new HttpGet(url);
		return urlAsString(get);
	}

	/**
	 * The URL is formatted only when params are given, then routed through XML2JSON before
	 * fetching, and the body is parsed as a JSON object.
	 */
	public static JSONObject getURLasJson(String uri, Object... params) throws IOException, JSONException, URISyntaxException {
		final String format = params.length > 0 ? String.format(uri, params) : uri;
		return new JSONObject(getURLasString(Utils.XML2JSON(format)));
	}
	
	public static JSONObject getJsonURL(String url, Object... params) throws IOException, JSONException, URISyntaxException {
		// Formatting only when params are given leaves a URL that contains '%' but has no params
		// untouched.
		return new JSONObject(getURLasString(params.length > 0 ? String.format(url, params) : url));
	}
	
	/**
	 * Parses the body as a JSON array; elements that are not objects end up as null in the result.
	 */
	public static JSONObject[] getJsonObjectsURL(String url, Object... params) throws IOException, JSONException, URISyntaxException {
		JSONArray array = new JSONArray(getURLasString(params.length > 0 ? String.format(url, params) : url));
		JSONObject[] result = new JSONObject[array.length()];
		for (int i = 0; i< result.length; i++)
			result[i] = array.optJSONObject(i);
		return result;
	}
	
	public static JSONArray getJsonArrayURL(String url, Object... params) throws IOException, JSONException, URISyntaxException {
		return new JSONArray(getURLasString(params.length > 0 ? String.format(url, params) : url));
	}
	
	/**
	 * Posts via the query-to-form conversion above; an empty or null body is parsed as "{}" so the
	 * result is never null.
	 */
	public static JSONObject postJsonURL(String url, Object... params) throws IOException, JSONException, URISyntaxException {
		String result = postURLasString(params.length > 0 ? String.format(url, params) : url);
		if (TextUtils.isEmpty(result)) {
			result = "{}";
		}
		return new JSONObject(result);
	}
	
	public static String encodePathSegment(String segment) {
		return encodeSegment(segment, UNCODED_IN_PATH);
	}

	public static String encodeQuerySegment(String segment) {
		return encodeSegment(segment, UNCODED_IN_QUERY);
	}

	/**
	 * ASCII letters, digits and the allowed characters pass through; a space becomes %20; anything
	 * else is percent-encoded as UTF-8 bytes, so "é" becomes "%C3%A9" and the path segment "a b/c"
	 * becomes "a%20b/c". A character outside the BMP becomes four encoded bytes. An encoding error
	 * is logged and yields "".
	 */
	public static String encodeSegment(String segment, String uncoded) {
		try {
			StringBuilder r = new StringBuilder();
			// A high surrogate waits for its low half, so the pair is encoded as one character.
			String high = "";
			for (char c : segment.toCharArray()) {
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
						|| (c >= '0' && c <= '9')
						|| uncoded.indexOf(c) >= 0) {
					r.append(c);
				} else if (c == ' ') {
					// spaces become %20 rather than '+'
					r.append("%20");
				} else if (Character.isHighSurrogate(c)) {
					high = "" + c;
				} else {
					r.append(URLEncoder.encode(high + c, "UTF-8"));
					high = "";
				}
			}
			return r.toString();
		} catch (Exception e) {
			Log.e(TAG, "Error encoding", e);
		}
		return "";
	}
	
	@SuppressWarnings("unused")
	public static String XML2JSON(String url) {
		return "http://json-proxy.example/?url=" + URLEncoder.encode(url);
	}
	
	/**
	 * readLine drops the line terminators, so the asset's lines are concatenated with no newlines
	 * between them.
	 */
	public static String getAssetAsString(String asset) throws IOException {
		InputStream is = context.getAssets().open(asset);
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr);
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null)
			sb.append(line);
		is.close();
		return sb.toString();
	}
	
	/**
	 * Uses only the first header with that name; the default is returned when none is present.
	 */
	public static String getHeaderValue(HttpResponse response, String headerName, String defaultValue) {
		String result =  defaultValue;
		Header firstHeader = response.getFirstHeader(headerName);
		if (firstHeader != null)
			result = firstHeader.getValue();
		return result;
	}
	
	/**
	 * One row per key of m, holding the key under keyStr and its value under valueStr; row order
	 * follows the map's key iteration.
	 */
	public static List<Map<String, String>> getListMapData(Map<String, String> m,
			String keyStr, String valueStr) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		Set<String> keySet = m.keySet();
		for (String key : keySet) {
			Map<String,String> row = new HashMap<String, String>();
			row.put(keyStr, key);
			row.put(valueStr, m.get(key));
			result.add(row);
		}
		return result;
	}
	
	/**
	 * Turns parallel column arrays into rows: keys[j] names the values in params[j], and the row
	 * count is params[0].length. For example, keys {"name", "size"} with {"a", "b"} and {1, 2}
	 * give [{name=a, size=1}, {name=b, size=2}].
	 */
	public static ArrayList<HashMap<String,Object>> getListMapData(String[] keys, Object[] ... params) {
		ArrayList<HashMap<String,Object>> result = new ArrayList<HashMap<String,Object>>();
		if (params != null) {
			int size = params[0].length;
			for (int i = 0; i < size; i++) {
				HashMap<String,Object> map = new HashMap<String, Object>();
				for (int j = 0; j < keys.length; j++) {
					String key = keys[j];
					Object[] objects = params[j];
					map.put(key, objects[i]);
				}
				result.add(map);
			}
		}
		return result;
	}

	/**
	 * True when any argument is null or empty; no arguments gives false.
	 */
	public static boolean isAnyEmpty(String... params) {
		boolean result = false;
		for (String param : params) {
			if (TextUtils.isEmpty(param)) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	@Deprecated
	public static void showDownloadProgress(Activity activity, JSONObject jsonFile) {
	}
	
	/**
	 * A string starting with "/" is taken as a plain file path as it stands; anything else yields
	 * the URI's path component.
	 */
	public static String getPath(Uri uri) {
		if (uri.toString().startsWith("/")) {
			return uri.toString();
		} else {
			return uri.getPath();
		}
	}

	/**
	 * Copies every key of subset into finalJson, replacing existing values with the same key; a
	 * key that fails to copy is logged and skipped, and the rest are still merged.
	 */
	public static void mergeJsons(JSONObject finalJson, JSONObject subset) {
		Iterator<String> keys = subset.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			try {
				finalJson.put(key, subset.get(key));
			} catch (JSONException e) {
				Log.e(TAG, "mergeJsons error", e);
			}
		}
	}
	
	/**
	 * A plain-text send intent; a null path shares the web_site string instead.
	 */
	public static Intent createShareIntent(String path) {
		return new Intent(Intent.ACTION_SEND).setType("text/plain")
		.putExtra(Intent.EXTRA_TEXT, path == null? DiscoApplication.getContext().getString(R.string.web_site):path)
		.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_link));
	}
	
	/**
	 * Keys whose value is true, in the array's ascending key order: {2: true, 5: false, 7: true}
	 * gives [2, 7].
	 */
	public static ArrayList<Integer> sparseBooleanReduce(SparseBooleanArray positions) {
		ArrayList<Integer> checkedPositions = new ArrayList<Integer>();
		for (int i = 0; i < positions.size(); i++) {
			if (positions.valueAt(i))
				checkedPositions.add(positions.keyAt(i));
		}
		return checkedPositions;		
	}	
}
