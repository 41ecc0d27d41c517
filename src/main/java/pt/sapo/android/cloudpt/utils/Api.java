/*
 * Static client for a cloud storage service's HTTP API, used without instances. Downloads resume
 * with HTTP Range requests. Uploads are sent in chunks of up to 4 MiB and then committed, and
 * their resume state is kept in currentUploads under the key "uri:toPath". Other calls cover
 * listing, search, file operations, thumbnails, share links and a playlist kept in the user
 * key-value store. The injected context and bus must be set before any transfer. The transfer
 * loops post progress and completion events on the bus and stop early when the shared volatile
 * flags are cleared from another thread.
 */
package pt.sapo.android.cloudpt.utils;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.widget.DiscoImageView;

import com.squareup.otto.Bus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.cloudpt.DiscoApplication;
import pt.sapo.android.cloudpt.R;
import pt.sapo.android.cloudpt.oauth.DiscoResponseException;
import pt.sapo.mobile.android.sapokit.annotation.Inject;
import pt.sapo.mobile.android.sapokit.annotation.InjectPreference;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.json.JSONUtils;

/**
 * Groups every server call behind static methods. The metadata and file-operation calls go to the
 * API host, and file bytes, chunked uploads and thumbnails go to the content host.
 */
public class Api {

	/**
	 * 4 * 1024 * 1024 = 4194304 bytes, the size of the buffer each upload allocates and the
	 * largest body one chunk PUT can carry.
	 */
	private static final long CHUNK_SIZE = 1024 * 1024 * 4;
	/**
	 * The last factor is a long literal, so the final multiplication is done in long arithmetic
	 * and gives 2147483648 instead of overflowing int.
	 */
	public static final long FILE_UPLOAD_LIMIT = 2*1024*1024*1024l;
	/**
	 * Progress values run from 0 to this value, so 10000 means 100.00% and 1 step is 0.01%.
	 */
	public static final long MAX_PROGRESS = 10000;
	/**
	 * Matches whole names case-insensitively. It rejects the listed reserved names, any name
	 * containing < > " / \ | ? *, names ending in whitespace or a dot, and names of 200 or more
	 * characters; for example "Thumbs.DB" and "notes." are invalid.
	 */
	private static Pattern INVALID_FILENAMES = Pattern.compile("^(desktop\\.ini|thumbs\\.db|\\.ds_store|icon\\r|\\.cloudcontrol|\\.cloudns|.*[<>\"/\\\\|?*].*|.*\\s|.*\\.|.{200,})$",Pattern.CASE_INSENSITIVE);
	
	/**
	 * Must be injected before fileName on content URIs, the constructor or any transfer, since
	 * each of them dereferences it.
	 */
	@Inject public static Context context;
	/**
	 * Filled lazily from context by the constructor and by both transfer methods, and used only to
	 * create wake locks.
	 */
	public static PowerManager powerManager;
	@Inject public static Bus bus;

	/**
	 * Uses the English locale so day and month names keep the same text whatever the device locale
	 * is.
	 */
	public static SimpleDateFormat modifiedFormat = new SimpleDateFormat(
			"EEE, dd MMM yyy HH:mm:ss Z", Locale.ENGLISH);

	/**
	 * A transfer sets its flag to true. Clearing downloading stops the download loop before its
	 * next 1 KiB read. Clearing uploading makes the upload listener shut the connection manager
	 * down at its next progress event.
	 */
	public static volatile boolean downloading = false,uploading = false;

	/**
	 * Only this class can call the constructor; it fills powerManager the same lazy way the
	 * transfer methods do.
	 */
	private Api() {
		if (powerManager == null) {
			powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
		}
	}

	/**
	 * Appends a trailing slash unless the path is exactly "/"; for example "/Docs" becomes "/Docs"
	 * plus "/" while "/" stays as it is.
	 */
	public static String sanePath(String path) {
		if (!"/".equals(path)) {
			path += "/";
		}
		return path;
	}
	
	public static boolean validFileName(String fileName) {
		// Each check holds the lock on the shared pattern, so concurrent callers validate one name
		// at a time.
		synchronized (INVALID_FILENAMES) {
			return !INVALID_FILENAMES.matcher(fileName).matches();
		}
	}

	/**
	 * For content URIs the display name comes from the content resolver. Any failure there, such
	 * as a null cursor or a missing column, is only logged, and the method falls back to the last
	 * segment of the raw string. For "/a/b.txt" it returns "b.txt".
	 */
	public static String fileName(String path) {
		if (path.startsWith("content")) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(
						Uri.parse(path), null, null, null, null);
				cursor.moveToFirst();
				return cursor.getString(cursor
						.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
			} catch (Exception e) {
				Log.d("Api", "fileName error", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return new File(path).getName();
	}

	/**
	 * Takes the name from the entry's "path" field.
	 */
	public static String fileName(JSONObject file) {
		return fileName(Fields.path.optString(file));
	}

	/**
	 * Returns the parent of the path, for example "/a" for "/a/b.txt", and null for a bare name
	 * such as "b.txt".
	 */
	public static String filePath(String path) {
		return new File(path).getParent();
	}

	/**
	 * Builds the content host base URL by joining two string resources; downloads, chunked uploads
	 * and thumbnails go to it.
	 */
	private static String getDiscoContent() {
		return DiscoApplication.getContext()
				.getString(R.string.disco_content)
				+ DiscoApplication.getContext().getString(R.string.host);
	}

	/**
	 * Builds the API host base URL from two string resources; metadata, file operations, links and
	 * the key-value calls use it.
	 */
	private static String getDiscoHost() {
		return DiscoApplication.getContext()
				.getString(R.string.disco_host)
				+ DiscoApplication.getContext().getString(R.string.host);
	}

	/**
	 * Compares canonical paths, so ".." segments are resolved before the check. The separator is
	 * appended so that a folder "/x/Cloud" does not accept "/x/CloudOther/f".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}
	
	/**
	 * Downloads the entry's file to local storage and resumes a partial local copy. It marks the
	 * JSON with "downloading", which acts as a per-file cancel flag, and on success sets
	 * "localPath". The same JSON object is changed in place and returned.
	 */
	public static JSONObject downloadFile(JSONObject file)
			throws ClientProtocolException, IOException, JSONException,
			URISyntaxException {
		if (powerManager == null) {
			powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
		}
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "download");
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			wakeLock.acquire();
			downloading = true;
			file.put("downloading", true);
			final String fileName = Fields.path.optString(file);
			// If the download type gives a folder, the full server path is placed under it and
			// checked for containment. Otherwise only the last name segment is placed in the
			// entry's own "toPath" value.
			final String toPath = DownloadType.toPath(file);
			final File downloadFile;
			if (!TextUtils.isEmpty(toPath)) {
				downloadFile = new File(toPath, fileName);
				// Rejects server paths, for example ones with ".." segments, that would resolve to
				// a file outside the target folder.
				if (!isInsideFolder(new File(toPath), downloadFile)) {
					throw new IOException("Not a valid or wanted file. Ignoring it");
				}
			} else {
				downloadFile = new File(file.optString("toPath"),
						fileName(fileName));
			}
			long total_read = 0, filesize = 0, lastProgress = 0, lastDLTimestamp = System
					.currentTimeMillis();
			long percent_complete = 0;
			// A local file whose length differs from the server's "bytes" value is treated as
			// partial and resumed from its length; for example 1500000 of 6000000 bytes sends
			// "Range: bytes=1500000-". If the lengths are equal, total_read stays 0 and the file
			// is downloaded again and overwritten.
			if (downloadFile.exists()) {
				if (Fields.bytes.optLong(file) != downloadFile.length()) {
					total_read = downloadFile.length();
				} else {
					downloadFile.getParentFile().mkdirs();
					downloadFile.createNewFile();
				}
			} else {
				downloadFile.getParentFile().mkdirs();
				downloadFile.createNewFile();
			}
			HttpClient httpclient = Utils.getHttpClient(60000);
			// The server path is encoded as a path segment and appended to the content host's file
			// endpoint.
			HttpGet request = new HttpGet(getDiscoContent() + "/Files/meocloud"
					+ Utils.encodePathSegment(fileName));
			if (total_read > 0) {
				request.setHeader("Range", "bytes=" + total_read + "-");
			}
			HttpResponse response = httpclient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK
					|| statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
				// A 200 reply carries the whole file even when a range was asked, so it is written
				// from the start. Append mode is used only for a 206 reply to a resumed download.
				if (statusCode == HttpStatus.SC_OK) {
					total_read = 0;
				}
				fos = new FileOutputStream(downloadFile, total_read > 0);
				is = response.getEntity().getContent();
				// A 206 reply's length covers only the bytes after those already on disk.
				filesize = total_read + response.getEntity().getContentLength();
				// Progress is in units of 1/MAX_PROGRESS, so 10000 means complete. For example,
				// 1500000 bytes of 6000000 gives 2500, which is 25.00%. An empty file starts at 0.
				percent_complete = filesize > 0 ? MAX_PROGRESS * total_read / filesize : 0;

				byte[] buffer = new byte[1024];
				// Before each read the loop checks both the global flag and the entry's own flag,
				// so either one can stop the download.
				for (int read = is.read(buffer); read != -1 && downloading
						&& file.optBoolean("downloading"); read = is.read(buffer)) {
					fos.write(buffer, 0, read);
					total_read += read;
					percent_complete = MAX_PROGRESS * total_read / filesize;
					long now = System.currentTimeMillis();
					// Events are throttled to one per 300 ms at most and only when the value
					// changed. 10000 is never posted here; completion is reported by
					// FileDownloadFinished instead.
					if (percent_complete < MAX_PROGRESS
							&& now - lastDLTimestamp > 300
							&& lastProgress != percent_complete) {
						lastDLTimestamp = now;
						lastProgress = percent_complete;
						bus.post(new Events.FileDownload(file, percent_complete));
					}
				}
				fos.flush();
				fos.close();
				// Runs only when neither flag was cleared during the loop, which means the stream
				// ended normally.
				if (downloading && file.optBoolean("downloading")) {
					file.put("localPath", downloadFile.getAbsolutePath());
					file.remove("downloading");
					Log.d("Api", "lastProgress was " + percent_complete);
					bus.post(new Events.FileDownloadFinished(file));
					String mime_type = file.optString("mime_type", "");
					// Image downloads are handed to the media scanner so that the device's media
					// index includes them.
					if (mime_type.startsWith("image")) {
						MediaScannerConnection.scanFile(context,
								new String[] { downloadFile.getAbsolutePath() },
								new String[] { mime_type }, null);
					}
					// A thumbnail is loaded for offline downloads at size "m" and for playlist
					// downloads at size "l", in both cases without the revision parameter. The
					// view is created on the main looper because views must be built on the UI
					// thread.
					if (Fields.thumb_exists.is(file)) {
						DownloadType downloadType = DownloadType.parse(file
								.optString("downloadType"));
						final Uri thumbnail;
						if (downloadType == DownloadType.offline) {
							thumbnail = thumbnailUri(file, "m", true, false);
						}  else if (downloadType == DownloadType.playlist) {
							thumbnail = thumbnailUri(file, "l", true, false);
						} else {
							thumbnail = null;
						}
						if (thumbnail != null) {
							new Handler(Looper.getMainLooper())
									.post(new Runnable() {
										public void run() {
											new DiscoImageView(context).setImageURI(thumbnail);
										}
									});
						}
					}
				} else {
					// A cancelled download deletes the partial file. The finished event is still
					// posted, but the entry has no "localPath".
					downloadFile.delete();
					bus.post(new Events.FileDownloadFinished(file));
				}
			} else {
				// Any status other than 200 or 206 is reported as an IOException and ends up in
				// the finally block below.
				throw new IOException("Not a valid or wanted file. Ignoring it");
			}
		} finally {
			// The wake lock is released and the file closed on every exit path, including the
			// thrown IOExceptions, so the device is not kept awake.
			if (fos != null) {
				fos.close();
			}
			wakeLock.release();
		}
		return file;
	}


	
	//Uploading
	public static JSONObject upload(Uri uri, String toPath) throws ClientProtocolException, IOException, JSONException, URISyntaxException {
		// The destination folder is normalised to end with "/", and an empty value becomes "/". A
		// saved entry for the same "uri:toPath" key resumes at its stored offset and upload_id;
		// without one the upload starts at offset 0 with an empty id.
		if(TextUtils.isEmpty(toPath)) {
			toPath = "/";
		} else {
			if(!toPath.endsWith("/")) {
				toPath += "/";
			}

		}
		Log.d("Api","uri = "+uri+", toPath = "+toPath+", currentUpload = "+currentUploads);
		JSONObject currUp = currentUploads.optJSONObject(uri+":"+toPath);
		if(currUp != null) {
			return upload(uri, toPath, currUp.getLong("offset"), currUp.getString("upload_id"));
		} else {
			return upload(uri, toPath, 0, "");
		}
	}

	/**
	 * Holds one saved server response per unfinished upload, keyed as "uri:toPath", and is filled
	 * from the "currentUpload" preference.
	 */
	public @InjectPreference("currentUpload") static JSONObject currentUploads;



	/**
	 * Skips offset bytes of the source, then PUTs successive chunks. Each chunk's response is
	 * saved so the upload can resume, and its upload_id is used for the next request. After the
	 * last chunk it commits the upload, clears the saved state and posts FileUploadFinished.
	 */
	public static JSONObject upload(Uri uri, String toPath, long offset, String uploadIdToresume) throws ClientProtocolException, IOException, JSONException, URISyntaxException {
		Log.d("Chunked", "uri="+uri+", toPath"+toPath);
		if (powerManager == null) {
			powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
		}
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "upload");
		InputStream is = null;
		try {
			wakeLock.acquire();
			uploading=true;
			long fileSize=0;
			String name="";

			final HttpClient httpclient = Utils.getHttpClient();
			// URIs of the first gallery provider authority are rewritten to the second authority
			// string before they are queried.
			if(uri.toString().startsWith("content://com.google.android.gallery3d.provider")) {
				uri = Uri.parse(uri.toString().replace("com.google.android.gallery3d","com.android.gallery3d"));
			}
			// For content URIs the real file behind the "_data" column supplies the size and name
			// when it can be read. Otherwise the provider's SIZE and DISPLAY_NAME columns are
			// used. The bytes are always read through the resolver.
			if (uri.toString().startsWith("content")) {
				Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
				Utils.dumpCursor(cursor);
				cursor.moveToFirst();
				try {
					File file = new File(cursor.getString(cursor.getColumnIndexOrThrow("_data")));
					fileSize = file.length();
					name = file.getName();
				} catch (Exception e) {
					Log.e("Api","Could not find local file",e);
					fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE));
					name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
				}
				cursor.close();
				is = context.getContentResolver().openInputStream(uri);
			} else {
				File file = new File(Utils.getPath(uri));
				fileSize = file.length();
				name = file.getName();
				is = new FileInputStream(file);
			}

			Log.d("Api", "size = " +fileSize + ", name = "+name);

			// Payload for the progress and finished events: the source URI string and the remote
			// destination path.
			final JSONObject fileJson = new JSONObject().put("localPath", uri.toString()).put(Fields.path.name(), toPath+name);

			// skip <offset> bytes
			long toSkip = offset;
			// A single skip can return fewer bytes than asked, so the loop keeps skipping until
			// the resume offset has been consumed.
			while(toSkip > 0) {
				toSkip -= is.skip(toSkip);
				if(toSkip > 0) {
					Log.w("Api", "Stream did not skip in one go ! ->"+toSkip);
				}
			}
			String endpoint = getDiscoContent()+"/ChunkedUpload";
			// The first chunk of a new upload goes to the bare endpoint. Once offset is above 0,
			// every request carries offset and upload_id as query parameters.
			String endpointParms = endpoint;
			// Counts bytes over all chunks. init seeds the count with the resume offset so
			// progress covers the whole file; for example, resuming at 4194304 of 8388608 starts
			// at 5000.
			final CountingOutputStream.ProgressListener listener = new CountingOutputStream.ProgressListener() {

				long fileSize = 0;
				long lastProgress = 0;
				long lastTimeStamp = System.currentTimeMillis();
				long totalTransferred = 0;

				public CountingOutputStream.ProgressListener init(long fileSize, long offset) {
					this.fileSize = fileSize;
					totalTransferred += offset;
					lastProgress = fileSize > 0 ? totalTransferred * MAX_PROGRESS / fileSize : 0;
					return this;
				}

				@Override
				public void transferred(final long num) {
					totalTransferred += num;
					long curProgress = totalTransferred*MAX_PROGRESS/fileSize;
					long now = System.currentTimeMillis();
					if(curProgress != lastProgress && curProgress < MAX_PROGRESS && now - lastTimeStamp > 300)
					{
						lastProgress = curProgress;
						lastTimeStamp = now;
						bus.post(new Events.FileUpload(fileJson, curProgress));
						// a cancelled upload aborts the running request
						if(!uploading) {
							httpclient.getConnectionManager().shutdown();
						}
					}
				}
			}.init(fileSize, offset);


			JSONObject result = new JSONObject();
			byte[] buffer = new byte[(int) CHUNK_SIZE];
			BufferedInputStream bis = new BufferedInputStream(is);
			// A chunk is whatever one buffered read returns, up to 4 MiB, and offset later
			// advances by exactly that count.
			int read = bis.read(buffer);
			while(read > 0) {
				if(offset > 0) {
					endpointParms = endpoint+"?offset="+offset+"&upload_id="+uploadIdToresume;
				}
				HttpPut httpput = new HttpPut(endpointParms);
				// The entity reports the bytes read as its content length. It is marked as not
				// repeatable, so the HTTP client does not resend the body by itself.
				httpput.setEntity(new ByteArrayEntity(buffer) {
					long length = 0;

					ByteArrayEntity init(long length) {
						this.length = length;
						return this;
					}

					@Override
					public long getContentLength() {
						return length;
					}

					@Override
					public void writeTo(OutputStream outstream) throws IOException {
						// Routes the body through the counting stream, so the listener sees bytes
						// as they are written to the connection.
						super.writeTo(new CountingOutputStream(outstream, listener));
					}

					@Override
					public boolean isRepeatable() {
						return false;
					}
				}.init(read));

				try {
				result = response2JSON(httpclient.execute(httpput));
				// Each chunk's response, which holds the server's offset and upload_id, is saved
				// at once, so an interrupted upload resumes after the last acknowledged chunk.
				saveUpload(uri, toPath, result);
				} catch (DiscoResponseException e) {
					// On 400 the error body carries the offset the server expects. The upload
					// restarts from that offset with a fresh stream and its own wake lock, while
					// this call's finally block closes the current stream.
					if(e.getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
						httpclient.getConnectionManager().shutdown();
						JSONObject extra = new JSONObject(e.getResult());
						saveUpload(uri, toPath, extra);
						Log.d("Api","ChunkedUpload rewinding to offset "+extra.getLong("offset"));
						return upload(uri, toPath, extra.getLong("offset"), uploadIdToresume);
					} else if(e.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
						Log.d("Api","ChunkedUpload probably expired, starting over");
						httpclient.getConnectionManager().shutdown();
						saveUpload(uri, toPath, null);
						return upload(uri, toPath);
					} else {
						throw e;
					}
				}
				Log.d("chunked", "result="+result);
				// The id from the server response replaces the one passed in, so the commit uses
				// the id the server last returned.
				uploadIdToresume = result.getString("upload_id");
				offset += read;
				read = bis.read(buffer);
			}
			// Commits by POSTing the encoded destination path with overwrite "false" and the last
			// upload_id, so an existing remote file is not replaced.
			result = new JSONObject(Utils.postURLasString(getDiscoContent()+"/CommitChunkedUpload/meocloud"+Utils.encodePathSegment(toPath+name), "overwrite", "false", "upload_id", uploadIdToresume));
			Log.d("chunked", "commit="+result);
			saveUpload(uri,toPath,null);
			bus.post(new Events.FileUploadFinished(fileJson));
			return result;
		} finally {
			if(is!=null) {
				is.close();
			}
			wakeLock.release();
		}
	}


	/**
	 * Passing null deletes the entry for the key. Otherwise the response is stamped with the local
	 * URI and destination folder, stored under the key, and the object is assigned back to the
	 * field.
	 */
	static void saveUpload(Uri uri, String toPath, JSONObject result) throws JSONException {
		String key = uri + ":" + toPath;
		if (result == null) {
			//done or error
			JSONObject tmp = currentUploads;
			tmp.remove(key);
			currentUploads = tmp;
		} else {
			result.put("localPath", uri.toString())
					.put("path", toPath);
			JSONObject tmp = currentUploads;
			tmp.put(key, result);
			currentUploads = tmp;
		}
	}


	/**
	 * Reads the whole body as a UTF-8 string and parses it, so a body that is not a JSON object
	 * throws JSONException.
	 */
	static JSONObject response2JSON(HttpResponse response) throws ParseException, JSONException, IOException {
		HttpEntity entity = response.getEntity();
		String content = EntityUtils.toString(entity, "UTF8");
		entity.consumeContent();
		return new JSONObject(content);
	}



	/**
	 * Commits through query parameters in the URL instead of form fields; the name is appended
	 * without encoding. A response without an entity gives an empty object.
	 */
	public static JSONObject commitChunkedUpload(Uri uri, String name, String uploadId)
			throws ClientProtocolException, IOException, JSONException,
			URISyntaxException {
		uploading=true;

		HttpClient httpclient = Utils.getHttpClient();

		HttpPost httppost = new HttpPost(getDiscoContent()
				+ "/CommitChunkedUpload/meocloud" + name
				+ "?overwrite=false&upload_id=" + uploadId);

		HttpResponse res = httpclient.execute(httppost);
		JSONObject result = null;
		HttpEntity entity = res.getEntity();
		if (entity != null) {
			String content = EntityUtils.toString(entity, "UTF8");
			entity.consumeContent();
			result = new JSONObject(content);
		} else {
			result = new JSONObject();
		}
		return result;
	}

	public static JSONObject uploadCamera(String path, String photosDir)
			throws ClientProtocolException, IOException, JSONException,
			URISyntaxException {
		// The path string is parsed as a URI and sent through the resuming upload into photosDir.
		return upload(Uri.parse(path), photosDir);
	}

	/**
	 * Tries to create "/Mobile Photos" and ignores any failure, for example when the folder
	 * already exists, then returns the path either way.
	 */
	public static String getPhotoDir() {
		String mobilePhotos = "/Mobile Photos";
		try {
			createFolder(mobilePhotos);
		} catch (Exception e) {
		}

		return mobilePhotos;
	}

	/* Listing */

	public static JSONObject[] getDirContents(String path)
			throws IOException, JSONException, URISyntaxException {
		// Lists every entry, files and folders alike.
		return getDirContents(path, false);
	}

	public static JSONObject getFileContents(String path) throws IOException,
			JSONException, URISyntaxException {
		// Metadata for the path with list=true, which includes the "contents" array that
		// getDirContents reads.
		return Utils.getJsonURL(getDiscoHost() + "/Metadata/meocloud%s?list=true",
				Utils.encodePathSegment(path));
	}
	/**
	 * With treeOnly, only entries whose "is_dir" is true are kept, and an entry without that field
	 * counts as a file. A response without "contents" throws JSONException.
	 */
	public static JSONObject[] getDirContents(String path, boolean treeOnly)
			throws IOException, JSONException, URISyntaxException {
		JSONObject metadata = getFileContents(path);
		if (treeOnly) {
			List<JSONObject> results = new ArrayList<JSONObject>();
			JSONArray jsonArray = metadata.getJSONArray("contents");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject json = jsonArray.getJSONObject(i);
				if (json.optBoolean("is_dir")) {
					results.add(json);
				}
			}
			return results.toArray(new JSONObject[0]);
		}
		return JSONUtils.getJSONObjectArray(metadata, "contents");
	}

	public static JSONObject[] search(String path, String query)
			throws IOException, JSONException, URISyntaxException {
		// The path is encoded as a path segment and the query as a query parameter.
		return Utils.getJsonObjectsURL(getDiscoHost()
				+ "/Search/meocloud%s?query=%s", Utils.encodePathSegment(path),
				Utils.encodeQuerySegment(query));
	}

	/* Operation */

	public static JSONObject createFolder(String path) throws IOException,
			JSONException, URISyntaxException {
		// Here the path goes in the query string, unlike the metadata and search calls, which put
		// it in the URL path.
		return Utils.postJsonURL(getDiscoHost() + "/Fileops/CreateFolder?root=meocloud&path="
				+ Utils.encodeQuerySegment(path));
	}

	/**
	 * Removes the path on the server and returns the server's JSON reply.
	 */
	public static JSONObject deletePath(String path) throws IOException,
			JSONException, URISyntaxException {
		return Utils.postJsonURL(getDiscoHost() + "/Fileops/Delete?root=meocloud&path="
				+ Utils.encodeQuerySegment(path));
	}

	public static JSONObject movePath(String path, String newPath)
			throws IOException, JSONException, URISyntaxException {
		// Both the source and the destination are sent as encoded query parameters.
		return Utils.postJsonURL(getDiscoHost() + "/Fileops/Move?root=meocloud&from_path="
				+ Utils.encodeQuerySegment(path) + "&to_path="
				+ Utils.encodeQuerySegment(newPath));
	}

	public static JSONObject copyPath(String path, String newPath)
			throws IOException, JSONException, URISyntaxException {
		// Builds the same request as movePath, against the copy endpoint.
		return Utils.postJsonURL(getDiscoHost() + "/Fileops/Copy?root=meocloud&from_path="
				+ Utils.encodeQuerySegment(path) + "&to_path="
				+ Utils.encodeQuerySegment(newPath));
	}

	public static Uri thumbnailUri(JSONObject file, String size, boolean crop) {
		// Includes the revision by default, so the URL changes when the file's "rev" changes.
		return thumbnailUri(file, size, crop, true);
	}

	public static Uri thumbnailUri(JSONObject file, String size, boolean crop,
			boolean useRev) {
		String thumbnailString = thumbnailString(file, size, crop, useRev);
		// Returns null when no URL string could be built.
		return TextUtils.isEmpty(thumbnailString) ? null : Uri
				.parse(thumbnailString);
	}

	/**
	 * Builds the URL from the content host, the encoded "path" field and the size. "rev" is added
	 * only when the entry has one and useRev is set, and "&crop=false" only when crop is false;
	 * for example size "m" without crop ends in "?size=m&crop=false". Any exception gives null.
	 */
	public static String thumbnailString(JSONObject file, String size,
			boolean crop, boolean useRev) {
		String s = null;
		try {
			StringBuffer strb = new StringBuffer(getDiscoContent())
								 .append("/Thumbnails/meocloud")
							 	 .append(Utils.encodePathSegment(Fields.path.optString(file)))
							 	 .append("?size=").append(size);
			if (file.has("rev") && useRev) {
				strb.append("&rev=").append(file.optString("rev"));
			}
			if (!crop) {
				strb.append("&crop=false");
			}
			s = strb.toString();
		} catch (Exception e) {
		}
		return s;
	}

	public static String getMediaUrl(String path) throws IOException,
			JSONException, URISyntaxException {
		// Returns the reply's "url" field, or an empty string when the reply has none.
		return Utils.postJsonURL(
				getDiscoHost()
						+ "/Media/meocloud" + Utils.encodePathSegment(path))
				.optString("url");
	}

	public static String getShareUrl(String path) throws IOException,
			JSONException, URISyntaxException {
		// Returns only the "url" field of the share reply, or an empty string when it is missing.
		return Utils.postJsonURL(
				getDiscoHost()
						+ "/Shares/meocloud" + Utils.encodePathSegment(path))
				.optString("url");
	}

	public static JSONObject getShares(String path) throws IOException,
			JSONException, URISyntaxException {
		// Calls the same endpoint as getShareUrl but returns the whole reply.
		return Utils.postJsonURL(
				getDiscoHost() + "/Shares/meocloud"
						+ Utils.encodePathSegment(path));
	}

	/* Account info */
	public static JSONObject getAccountInfo() throws IOException,
			JSONException, URISyntaxException {
		// Fetches the account information object from the API host.
		return Utils.getJsonURL(getDiscoHost() + "/Account/Info");
	}

	public static void storeKV(String key, JSONObject value)
			throws IOException, JSONException, URISyntaxException {
		// The value is sent as a JSON string in a form field, which loadKV parses back.
		Utils.postURLasString(getDiscoHost() + "/SetUserKV", "key", key, "value",
				value.toString());
	}

	public static JSONObject loadKV(String key) throws IOException,
			JSONException, URISyntaxException {
		// The reply nests the stored text as {key: {value: "..."}}, and that inner string is
		// parsed again into an object. The key is appended without encoding.
		return new JSONObject(Utils.getJsonURL(
				getDiscoHost() + "/GetUserKV?key=" + key).getJSONObject(key)
				.getString("value"));
	}

	public static void storePlayList(JSONObject json) throws IOException,
			JSONException, URISyntaxException {
		// The playlist is stored under the fixed key "default_playlist".
		storeKV("default_playlist", json);
	}

	public static JSONObject loadPlayList() throws IOException, JSONException,
			URISyntaxException {
		// A JSONException, such as a missing key or unparseable value, gives an empty playlist
		// with a "contents" array. Network errors still propagate.
		JSONObject playlist = null;
		try {
			playlist = loadKV("default_playlist");
		} catch (JSONException e) {
			playlist = new JSONObject();
			playlist.put("contents", new JSONArray());
		}
		return playlist;
	}

	public static JSONObject[] loadPlayObjects() throws IOException,
			JSONException, URISyntaxException {
		JSONObject[] objects;
		try {
			JSONObject playlist = loadKV("default_playlist");
			JSONArray array = playlist.optJSONArray("contents");
			// A playlist without "contents" gives an empty array.
			objects = new JSONObject[array != null ? array.length() : 0];
			for (int i = 0; i < objects.length; i++) {
				objects[i] = array.getJSONObject(i);
				// Each entry gets "localPath" only when its file exists under the playlist folder,
				// and a stale value is removed otherwise.
				File localFile = new File(DownloadType.playlist.toPath(),
						Fields.path.optString(objects[i]));
				if (localFile.exists()) {
					objects[i].put("localPath", localFile.getAbsolutePath());
				} else {
					objects[i].remove("localPath");
				}
			}
		} catch (JSONException e) {
			objects = new JSONObject[0];
		}
		return objects;
	}

	/* Share file/folder */

	public static JSONObject getMetadataShare(String path) throws IOException,
			JSONException, URISyntaxException {
		// Uses list=false, so only the entry itself is returned, without its children.
		return Utils.getJsonURL(getDiscoHost() + "/Metadata/meocloud%s?list=false",
				Utils.encodePathSegment(path));
	}

	public static JSONObject getMetadataShare(final JSONObject file)
			throws IOException, JSONException, URISyntaxException {
		// Takes the path from the entry's "path" field.
		return getMetadataShare(Fields.path.optString(file));
	}


	/**
	 * The constants name JSON keys and also fix cursor column order. The cursor accessors read by
	 * ordinal, so a cursor's columns must follow this declaration order (icon 0, path 1, bytes 2
	 * and so on); reordering the constants changes which columns are read.
	 */
	public enum Fields {
		icon, path, bytes, modified, is_dir, thumb_exists;
		/**
		 * Returns the key names in ordinal order, which lines them up with the cursor accessors.
		 */
		static public String[] names() {
			String[] names = new String[Fields.values().length];
			int i = 0;
			for (Fields field : Fields.values()) {
				names[i++] = field.name();
			}

			return names;
		}
		public String optString(JSONObject json) {
			return json.optString(name());
		}
		public long optLong(JSONObject json) {
			return json.optLong(name());
		}
		public boolean is(JSONObject json) {
			// True only when the value's text is "true", which holds for both the boolean true and
			// the string "true".
			return "true".equals(json.optString(name()));
		}
		public String optString(Cursor cursor) {
			return cursor.getString(this.ordinal());
		}
		public long optLong(Cursor cursor) {
			return cursor.getLong(this.ordinal());
		}
		public boolean is(Cursor cursor) {
			return "true".equals(cursor.getString(this.ordinal()));
		}

		/**
		 * Compares this field on every argument with the first one. With zero or one argument it
		 * returns true. It is a varargs overload and does not override Object.equals.
		 */
		public boolean equals(JSONObject...jsonObjects) {
			for (int i = 1; i < jsonObjects.length; i++) {
				if(!jsonObjects[0].optString(name()).equals(jsonObjects[i].optString(name()))) return false;
			}
			return true;
		}
	}

	private static JSONObject[] listLinks(final String endpoint) throws IOException, JSONException, URISyntaxException {
		// Each listed link is turned into its nested "metadata" object with "path" (from
		// "absolute_path"), "visits" (default "0"), "shareid" and "url" added.
		return Utils.map(Utils.getJsonObjectsURL(endpoint), new Utils.Function1<JSONObject,JSONObject>() {
			public JSONObject apply(JSONObject file) {
				JSONObject output = file.optJSONObject("metadata");
				try {
				output.putOpt("path", file.optString("absolute_path"));
				output.putOpt("visits", file.optString("visits","0"));
				output.putOpt("shareid", file.optString("shareid"));
				output.putOpt("url", file.optString("url"));
				} catch (JSONException e) {}
				return output;
			};
		}).toArray(new JSONObject[0]);
	}
	public static JSONObject[] listLinks() throws IOException, JSONException,
			URISyntaxException {
		// Lists share links through the mapping above.
		return listLinks(getDiscoHost() + "/ListLinks");
	}

	public static JSONObject[] listUploadLinks() throws IOException, JSONException, URISyntaxException {
		// Lists upload links through the same mapping.
		return listLinks(getDiscoHost() + "/ListUploadLinks");
	}
	/* Delete shares */
	public static JSONObject deleteLink(String shareId) throws IOException,
			JSONException, URISyntaxException {
		// The share id is appended to the URL without encoding.
		return Utils.postJsonURL(getDiscoHost()
				+ "/DeleteLink?shareid="
				+ shareId);
	}

	/* Set Ttl on share */
	public static JSONObject setLinkTTL(String shareId, long time)
			throws IOException, JSONException, URISyntaxException {
		// The id and ttl are appended as they are, and the returned JSON is passed back to the
		// caller.
		return Utils.postJsonURL(getDiscoHost()
				+ "/SetLinkTTL?shareid="
				+ shareId
				+ "&ttl=" + time);
	}

	/* Remove Ttl from share */
	public static JSONObject removeLinkTTL(String shareId) throws IOException,
			JSONException, URISyntaxException {
		// Removes the TTL from the share with the given id.
		return Utils.postJsonURL(getDiscoHost()
				+ "/RemoveLinkTTL?shareid="
				+ shareId);
	}

	/* Shorten share url */
	public static String shortenLinkTTL(String shareId) throws IOException,
			JSONException, URISyntaxException {
		// Returns the shortened link's "url" field, or an empty string when it is missing.
		return Utils.postJsonURL(
				getDiscoHost() + "/ShortenLinkURL?shareid=" + shareId)
				.optString("url");
	}

	public static JSONObject uploadLink(String path) throws IOException,
			JSONException, URISyntaxException {
		// The encoded folder path is the one that gets the upload link.
		return Utils.postJsonURL(getDiscoHost()+"/UploadLink/meocloud"
		+ Utils.encodePathSegment(path));
	}
	public static void logout() throws IOException, JSONException,
			URISyntaxException {
		// Disables the current access token on the server and ignores the reply.
		Utils.postJsonURL(getDiscoHost() + "/DisableAccessToken");
	}

}
