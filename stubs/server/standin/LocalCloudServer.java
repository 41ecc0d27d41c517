/*
 * Stand-in for the cloud storage service the app talks to, which cannot be reached here: its REST
 * API (/api/1/..., /content/1/...) and its OAuth 1.0a sign-in service (/oauth/...).
 * The API does the real work on a local folder (the user's files, "/" in the API). The sign-in part
 * is a plain stand-in: it hands out request and access tokens, approves every authorization at once
 * (302 to the app's callback) and checks no signatures; API calls are accepted only when their
 * Authorization header names a known access token (401 otherwise). It also serves the media URLs
 * the player streams (/m/...) and takes the crash report form post (POST .../formResponse, kept in
 * <folder>/.standin/crash.log). Listens on 127.0.0.1 only; tokens, links and key-values live in
 * memory, chunked upload sessions in <folder>/.standin/uploads (hidden from the API).
 * Start: java stubs/server/standin/LocalCloudServer.java <folder> [port]   (defaults: ./data, 8080)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;

import javax.imageio.ImageIO;

public class LocalCloudServer implements HttpHandler {

	private static final String CALLBACK = "x-oauth-client://auth.example/callback";
	private static final String HIDDEN = ".standin", HEX = "0123456789abcdef", ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" + HEX;
	private static final long QUOTA = 16L * 1024 * 1024 * 1024;
	/** Same rule as the app's Api.INVALID_FILENAMES; applied to new names only. */
	private static final Pattern INVALID = Pattern.compile("^(desktop\\.ini|thumbs\\.db|\\.ds_store|icon\\r|\\.cloudcontrol|\\.cloudns|.*[<>\"/\\\\|?*].*|.*\\s|.*\\.|.{200,})$", Pattern.CASE_INSENSITIVE);
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final List<String> GETS = Arrays.asList("Metadata", "Search", "Account/Info", "GetUserKV", "ListLinks", "ListUploadLinks", "Files", "Thumbnails");
	private static final List<String> IMAGES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");
	private static final Map<String, String> ICONS = table("dmg aplication_dmg exe aplication_exe aif audio_aif flac audio_flac m4a audio_m4a mp3 audio_mp3 wav audio_wav rar compressed_folder_rar zip compressed_folder_zip bmp image_bmp gif image_gif jpg image_jpg jpeg image_jpg png image_png psd image_psd tif image_tif css text_css dat text_dat dll text_dll doc text_doc html text_html ics text_ics js text_js odt text_odt php text_php rtf text_rtf srt text_srt txt text_txt vob text_vob xls text_xls xml text_xml ai vector_image_ai eps vector_image_eps svg vector_image_svg 3gp video_3gp avi video_avi flv video_flv mkv video_mkv mov video_mov mpg video_mpg swf video_swf wmv video_wmv pdf presentation_pdf pps presentation_pps ppt presentation_ppt mp4 video_mpg mpeg video_mpg");
	private static final Map<String, String> MIMES = table("jpg image/jpeg jpeg image/jpeg png image/png gif image/gif bmp image/bmp tif image/tiff tiff image/tiff svg image/svg+xml mp3 audio/mpeg m4a audio/mp4 aif audio/x-aiff flac audio/flac wav audio/x-wav ogg audio/ogg mp4 video/mp4 3gp video/3gpp avi video/x-msvideo mkv video/x-matroska mov video/quicktime mpg video/mpeg mpeg video/mpeg wmv video/x-ms-wmv txt text/plain html text/html pdf application/pdf zip application/zip");

	private final File root, state;
	private final String base;
	private final HttpServer server;
	private final ExecutorService pool;
	private final SecureRandom random = new SecureRandom();
	private final Object lock = new Object();
	/** request token -> {secret, callback, verifier (set when approved)} */
	private final Map<String, String[]> requestTokens = new ConcurrentHashMap<String, String[]>();
	/** access token -> secret */
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	/** media token -> {path, expiry ms} */
	private final Map<String, String[]> media = new ConcurrentHashMap<String, String[]>();
	private final Map<String, Link> links = new LinkedHashMap<String, Link>();
	private final Map<String, String> kv = new HashMap<String, String>();
	private final Map<String, File> uploads = new HashMap<String, File>();

	/** A share link (or an upload link): expires = 0 means it lives forever; code is its short URL's. */
	static class Link {
		String id, path, code;
		boolean upload;
		long expires;
	}

	/** An error reply: status and JSON body. */
	static class Fail extends Exception {
		final int code;
		final Object body;

		Fail(int code, String error) {
			this(code, (Object) map("error", error));
		}

		Fail(int code, Object body) {
			this.code = code;
			this.body = body;
		}
	}

	private LocalCloudServer(File root, int port) throws IOException {
		this.root = root.getCanonicalFile();
		this.state = new File(this.root, HIDDEN);
		new File(state, "uploads").mkdirs();
		this.base = "http://127.0.0.1:" + port;
		final AtomicInteger n = new AtomicInteger();
		pool = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "standin-" + n.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(pool);
		server.createContext("/", this);
		server.start();
	}

	/** Starts serving dataDir (created if missing) on 127.0.0.1:port. */
	public static LocalCloudServer start(File dataDir, int port) throws IOException {
		if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
		dataDir.mkdirs();
		return new LocalCloudServer(dataDir, port);
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		LocalCloudServer s = start(new File(args.length > 0 ? args[0] : "data"), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("cloud stand-in serving " + s.root + " on " + s.base);
	}

	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> p = params(ex, !path.endsWith("/ChunkedUpload"));
			if (path.startsWith("/oauth/")) {
				oauth(ex, path.substring(7), p);
			} else if (path.startsWith("/api/1/") || path.startsWith("/content/1/")) {
				auth(ex);
				api(ex, path.substring(path.indexOf("/1/") + 2), p);
			} else if (path.equals("/thumbs")) {
				auth(ex);
				thumbs(ex, p);
			} else if (path.startsWith("/m/")) {
				mediaFile(ex, path.substring(3));
			} else if (path.endsWith("/formResponse") && "POST".equals(ex.getRequestMethod())) {
				crashReport(ex, p);
			} else {
				throw new Fail(404, "not found");
			}
		} catch (Fail f) {
			fail(ex, f.code, f.body);
		} catch (IllegalArgumentException e) {
			fail(ex, 400, map("error", String.valueOf(e.getMessage())));
		} catch (Exception e) {
			if (!(e instanceof IOException)) e.printStackTrace(); // an IOException is mostly a client that went away
			fail(ex, 500, map("error", String.valueOf(e)));
		} finally {
			ex.close();
		}
	}

	private void fail(HttpExchange ex, int code, Object body) {
		try {
			copy(ex.getRequestBody(), new ByteArrayOutputStream(), Long.MAX_VALUE);
		} catch (IOException e) {
		}
		try {
			if (code == 401) ex.getResponseHeaders().set("oauth_server_ts", String.valueOf(System.currentTimeMillis() / 1000));
			send(ex, code, body);
		} catch (IOException e) {
			// headers already sent or client gone
		}
	}

	private void auth(HttpExchange ex) throws Fail {
		// Only the Authorization header is read for oauth_token in this stub. An OAuth 1.0a
		// provider also takes the OAuth parameters from the query string or a form body, so a
		// request signed that way gets 401 here.
		String token = oauthHeader(ex).get("oauth_token");
		if (token == null || !tokens.containsKey(token)) throw new Fail(401, map("error", "unauthorized", "oauth_problem", "token_rejected"));
	}

	private void api(HttpExchange ex, String rest, Map<String, String> p) throws Exception {
		int m = rest.indexOf("/meocloud");
		String ep = m >= 0 ? rest.substring(1, m) : rest.substring(1);
		String path = m >= 0 ? norm(URLDecoder.decode(rest.substring(m + 9).replace("+", "%2B"), "UTF-8")) : "/";
		String method = ex.getRequestMethod();
		if (GETS.contains(ep) ? !"GET".equals(method) : !("POST".equals(method) || "ChunkedUpload".equals(ep) && "PUT".equals(method))) throw new Fail(405, "method not allowed");
		if ("Files".equals(ep)) {
			File f = existing(path);
			if (f.isDirectory()) throw new Fail(403, "is a folder");
			sendFile(ex, f);
			return;
		} else if ("Thumbnails".equals(ep)) {
			int s = size(p.get("size"));
			thumbnail(ex, file(path), s, s, !"false".equals(p.get("crop")), false);
			return;
		}
		Object out;
		synchronized (lock) {
			out = call(ex, ep, path, p);
		}
		send(ex, 200, out);
	}

	private Object call(HttpExchange ex, String ep, String path, Map<String, String> p) throws Exception {
		if ("Metadata".equals(ep)) {
			File f = existing(path);
			Map<String, Object> meta = meta(path, f);
			if (f.isDirectory() && !"false".equals(p.get("list"))) meta.put("contents", contents(path, f));
			return meta;
		} else if ("Search".equals(ep)) {
			return search(path, p.containsKey("query") ? p.get("query") : "");
		} else if ("Fileops/CreateFolder".equals(ep)) {
			String target = pathParam(p, "path");
			File f = file(target);
			if (f.exists()) throw new Fail(403, "already exists");
			validName(f, 400);
			f.mkdirs();
			return meta(target, f);
		} else if ("Fileops/Delete".equals(ep)) {
			String target = pathParam(p, "path");
			File f = existing(target);
			if ("/".equals(target)) throw new Fail(403, "cannot delete the root");
			Map<String, Object> meta = meta(target, f);
			meta.put("is_deleted", true);
			deleteTree(f);
			for (Iterator<Link> i = links.values().iterator(); i.hasNext();) if (inside(i.next().path, target)) i.remove();
			return meta;
		} else if ("Fileops/Move".equals(ep) || "Fileops/Copy".equals(ep)) {
			return moveOrCopy(p, "Fileops/Move".equals(ep));
		} else if ("ChunkedUpload".equals(ep)) {
			return chunk(ex, p);
		} else if ("CommitChunkedUpload".equals(ep)) {
			return commit(path, p);
		} else if ("Media".equals(ep)) {
			File f = existing(path);
			if (f.isDirectory()) throw new Fail(403, "is a folder");
			String token = rnd(32, HEX);
			long expires = System.currentTimeMillis() + 4 * 3600 * 1000L;
			media.put(token, new String[] { path, String.valueOf(expires) });
			return map("url", base + "/m/" + token + "/" + pe(f.getName()), "expires", date(expires));
		} else if ("Shares".equals(ep) || "UploadLink".equals(ep)) {
			boolean upload = "UploadLink".equals(ep);
			File f = existing(path);
			if (upload ? !f.isDirectory() : "/".equals(path)) throw new Fail(403, upload ? "not a folder" : "cannot share the root");
			Link l = live(path, upload);
			if (l == null) {
				l = new Link();
				l.id = rnd(10, ALNUM);
				l.path = path;
				l.upload = upload;
				links.put(l.id, l);
			}
			return linkJson(l);
		} else if ("ListLinks".equals(ep) || "ListUploadLinks".equals(ep)) {
			prune();
			List<Object> out = new ArrayList<Object>();
			for (Link l : links.values()) if (l.upload == "ListUploadLinks".equals(ep)) out.add(linkJson(l));
			return out;
		} else if ("DeleteLink".equals(ep)) {
			Link l = link(p);
			links.remove(l.id);
			return map("shareid", l.id, "deleted", true);
		} else if ("SetLinkTTL".equals(ep)) {
			Link l = link(p);
			long ttl = num(p.get("ttl"), Long.MIN_VALUE);
			if (ttl == Long.MIN_VALUE) {
				throw new Fail(400, "bad ttl");
			} else if (ttl <= 0) {
				throw new Fail(406, "invalid date");
			}
			l.expires = System.currentTimeMillis() + ttl * 1000;
			return linkJson(l);
		} else if ("RemoveLinkTTL".equals(ep)) {
			Link l = link(p);
			l.expires = 0;
			return linkJson(l);
		} else if ("ShortenLinkURL".equals(ep)) {
			Link l = link(p);
			if (l.code == null) l.code = rnd(6, ALNUM);
			return map("url", base + "/s/" + l.code, "shareid", l.id);
		} else if ("Account/Info".equals(ep)) {
			long used = used(root);
			return map("uid", "1", "display_name", "Local User", "email", "user@localhost",
					"quota_info", map("quota", QUOTA, "used", used, "free", QUOTA - used));
		} else if ("SetUserKV".equals(ep)) {
			String key = p.get("key"), value = p.get("value");
			if (key == null || key.isEmpty() || key.length() > 255 || value == null) throw new Fail(400, "key and value required");
			kv.put(key, value);
			return map("key", key);
		} else if ("GetUserKV".equals(ep)) {
			String key = p.containsKey("key") ? p.get("key") : "";
			return kv.containsKey(key) ? map(key, map("value", kv.get(key))) : map();
		} else if ("DisableAccessToken".equals(ep)) {
			tokens.remove(oauthHeader(ex).get("oauth_token"));
			return map();
		}
		throw new Fail(404, "unknown endpoint " + ep);
	}

	private void oauth(HttpExchange ex, String what, Map<String, String> p) throws Exception {
		Map<String, String> h = oauthHeader(ex);
		String reply;
		if ("request_token".equals(what)) {
			String token = rnd(32, HEX), secret = rnd(32, HEX);
			String cb = h.containsKey("oauth_callback") ? h.get("oauth_callback") : p.get("oauth_callback");
			// A callback of "oob" leads here to a redirect to the fixed CALLBACK. In OAuth 1.0a,
			// "oob" means the provider shows the verifier to the user instead of redirecting.
			requestTokens.put(token, new String[] { secret, cb == null || "oob".equals(cb) ? CALLBACK : cb, null });
			reply = "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true";
		} else if ("authorize".equals(what)) {
			String token = p.get("oauth_token");
			String[] rt = token == null ? null : requestTokens.get(token);
			if (rt == null) throw new Fail(404, "unknown request token");
			rt[2] = rnd(16, HEX);
			ex.getResponseHeaders().set("Location", rt[1] + (rt[1].contains("?") ? "&" : "?")
					+ "oauth_token=" + token + "&oauth_verifier=" + rt[2]);
			ex.sendResponseHeaders(302, -1);
			return;
		} else if ("access_token".equals(what)) {
			// As in auth, token and verifier come only from the header here, so query or form
			// parameters carrying them are ignored.
			String token = h.get("oauth_token"), verifier = h.get("oauth_verifier");
			String[] rt = token == null ? null : requestTokens.get(token);
			// A request with no oauth_verifier passes this check in this stub, unlike OAuth 1.0a,
			// which requires the verifier on the access token request. Only a verifier that
			// differs from the one issued by authorize is refused.
			if (rt == null || rt[2] == null || verifier != null && !verifier.equals(rt[2])) throw new Fail(401, map("error", "unauthorized", "oauth_problem", "token_rejected"));
			requestTokens.remove(token);
			String access = rnd(32, HEX), secret = rnd(32, HEX);
			tokens.put(access, secret);
			reply = "oauth_token=" + access + "&oauth_token_secret=" + secret;
		} else {
			throw new Fail(404, "not found");
		}
		send(ex, 200, "application/x-www-form-urlencoded", reply);
	}

	/** The oauth_* parameters of an "Authorization: OAuth k="v", ..." header, decoded. */
	private static Map<String, String> oauthHeader(HttpExchange ex) {
		Map<String, String> m = new HashMap<String, String>();
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h != null && h.regionMatches(true, 0, "OAuth ", 0, 6)) {
			for (String part : h.substring(6).split(",")) {
				int i = part.indexOf('=');
				if (i > 0) m.put(pd(part.substring(0, i).trim()), pd(part.substring(i + 1).trim().replace("\"", "")));
			}
		}
		return m;
	}

	private Object search(String path, String query) throws Fail {
		File f = existing(path);
		if (!f.isDirectory()) throw new Fail(403, "not a folder");
		TreeMap<String, File> found = new TreeMap<String, File>();
		if (!query.isEmpty()) find(path, f, query.toLowerCase(Locale.ROOT), found);
		List<Object> out = new ArrayList<Object>();
		for (Map.Entry<String, File> e : found.entrySet()) if (out.size() < 1000) out.add(meta(e.getKey(), e.getValue()));
		return out;
	}

	private void find(String path, File dir, String q, Map<String, File> found) {
		for (File c : children(path, dir)) {
			String cp = child(path, c.getName());
			if (c.getName().toLowerCase(Locale.ROOT).contains(q)) found.put(cp, c);
			if (c.isDirectory()) find(cp, c, q, found);
		}
	}

	private Object moveOrCopy(Map<String, String> p, boolean move) throws Exception {
		String from = pathParam(p, "from_path"), to = pathParam(p, "to_path");
		File src = existing(from);
		if (p.get("to_path").endsWith("/") && !"/".equals(from)) to = child(to, src.getName());
		File dst = file(to);
		if ("/".equals(from) || dst.exists() || inside(to, from)) throw new Fail(403, "target exists or lies inside the source");
		validName(dst, 400);
		dst.getParentFile().mkdirs();
		if (move) {
			Files.move(src.toPath(), dst.toPath());
			for (Link l : links.values()) if (inside(l.path, from)) l.path = to + l.path.substring(from.length());
		} else {
			copyTree(src, dst);
		}
		return meta(to, dst);
	}

	private Object chunk(HttpExchange ex, Map<String, String> p) throws Exception {
		String id = p.containsKey("upload_id") ? p.get("upload_id") : "";
		String offset = p.get("offset");
		File f;
		if (id.isEmpty()) {
			if (offset != null && !"0".equals(offset)) throw new Fail(404, "upload_id not found");
			id = rnd(32, HEX);
			f = new File(state, "uploads/" + id);
			uploads.put(id, f);
		} else {
			f = uploads.get(id);
			if (f == null) {
				throw new Fail(404, "upload_id not found");
			} else if (num(offset, -1) != f.length()) {
				throw new Fail(400, map("upload_id", id, "offset", f.length(), "error", "offset mismatch"));
			}
		}
		try (OutputStream out = new FileOutputStream(f, true)) {
			copy(ex.getRequestBody(), out, Long.MAX_VALUE);
		}
		return map("upload_id", id, "offset", f.length(), "expires", date(System.currentTimeMillis() + 24 * 3600 * 1000L));
	}

	private Object commit(String path, Map<String, String> p) throws Exception {
		File dst = file(path);
		validName(dst, 406);
		String id = p.containsKey("upload_id") ? p.get("upload_id") : "";
		File src = id.isEmpty() ? null : uploads.get(id);
		if (!id.isEmpty() && src == null) {
			throw new Fail(404, "upload_id not found");
		} else if (dst.isDirectory()) {
			throw new Fail(403, "a folder has that name");
		} else if (dst.exists() && !"true".equals(p.get("overwrite"))) {
			String name = dst.getName(), parent = path.substring(0, path.lastIndexOf('/'));
			int dot = name.lastIndexOf('.');
			String stem = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
			for (int i = 1; dst.exists(); i++) {
				path = parent + "/" + stem + " (" + i + ")" + ext;
				dst = file(path);
			}
		}
		dst.getParentFile().mkdirs();
		if (src == null) {
			new FileOutputStream(dst).close();
		} else {
			if (!src.exists()) src.createNewFile();
			Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			uploads.remove(id);
		}
		return meta(path, dst);
	}

	private void mediaFile(HttpExchange ex, String rest) throws Exception {
		int slash = rest.indexOf('/');
		String[] entry = media.get(slash < 0 ? rest : rest.substring(0, slash));
		if (entry == null || Long.parseLong(entry[1]) < System.currentTimeMillis()) throw new Fail(404, "not found");
		File f = existing(entry[0]);
		if (f.isDirectory()) throw new Fail(404, "not found");
		sendFile(ex, f);
	}

	private void crashReport(HttpExchange ex, Map<String, String> p) throws IOException {
		StringBuilder sb = new StringBuilder("--- report " + date(System.currentTimeMillis()) + "\n");
		for (Map.Entry<String, String> e : p.entrySet()) sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		synchronized (lock) {
			Files.write(new File(state, "crash.log").toPath(), sb.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		System.out.println("cloud stand-in: crash report received (" + p.size() + " fields)");
		send(ex, 200, "text/plain", "ok");
	}

	private void sendFile(HttpExchange ex, File f) throws Exception {
		long size = f.length(), start = 0, end = size - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = RANGE.matcher(range == null ? "" : range.trim());
		if (m.matches()) {
			start = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
			if (start >= size) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
				throw new Fail(416, "range not satisfiable");
			} else if (end < start) {
				start = 0;
				end = size - 1;
			} else {
				code = 206;
				ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
			}
		}
		ex.getResponseHeaders().set("Content-Type", mime(f.getName()));
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.sendResponseHeaders(code, size == 0 ? -1 : end - start + 1);
		try (InputStream in = new FileInputStream(f)) {
			for (long skip = start; skip > 0;) skip -= in.skip(skip);
			copy(in, ex.getResponseBody(), end - start + 1);
		}
	}

	private static int size(String s) {
		int i = Arrays.asList("xs", "s", "m", "l", "xl").indexOf(s);
		return new int[] { 32, 64, 128, 640, 1024 }[i < 0 ? 2 : i];
	}

	private void thumbs(HttpExchange ex, Map<String, String> p) throws Exception {
		String u = URI.create(p.containsKey("u") ? p.get("u") : "").getRawPath();
		Matcher m = Pattern.compile("/(api|content)/1/(Thumbnails|Files)/meocloud(.*)").matcher(u == null ? "" : u);
		if (!m.matches()) {
			ex.getResponseHeaders().set("Thumbs", "NOK");
			throw new Fail(404, "not a thumbnail URL");
		}
		File f = file(norm(URLDecoder.decode(m.group(3).replace("+", "%2B"), "UTF-8")));
		int w = (int) num(p.get("W"), 128), h = (int) num(p.get("H"), 128);
		String crop = p.get("crop");
		thumbnail(ex, f, w > 0 ? w : 128, h > 0 ? h : 128, crop != null && !"0".equals(crop) && !"false".equals(crop), "1".equals(p.get("png")));
	}

	/** Center-cropped to w x h, or fitted within it without upscaling; 404 + "Thumbs: NOK" if no image. */
	private void thumbnail(HttpExchange ex, File f, int w, int h, boolean crop, boolean png) throws Exception {
		BufferedImage in = null;
		try {
			in = f.isFile() ? ImageIO.read(f) : null;
		} catch (Exception e) {
		}
		if (in == null) {
			ex.getResponseHeaders().set("Thumbs", "NOK");
			throw new Fail(404, "no thumbnail");
		}
		double sx = (double) w / in.getWidth(), sy = (double) h / in.getHeight();
		double s = crop ? Math.max(sx, sy) : Math.min(1, Math.min(sx, sy));
		int dw = Math.max(1, (int) Math.round(in.getWidth() * s)), dh = Math.max(1, (int) Math.round(in.getHeight() * s));
		int ow = crop ? w : dw, oh = crop ? h : dh;
		BufferedImage out = new BufferedImage(ow, oh, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, ow, oh);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(in, (ow - dw) / 2, (oh - dh) / 2, dw, dh, null);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(out, png ? "png" : "jpg", b);
		ex.getResponseHeaders().set("Content-Type", png ? "image/png" : "image/jpeg");
		ex.getResponseHeaders().set("Thumbs", "OK");
		ex.sendResponseHeaders(200, b.size());
		b.writeTo(ex.getResponseBody());
	}

	private Map<String, Object> meta(String path, File f) {
		String name = f.getName(), ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		boolean dir = f.isDirectory();
		long bytes = dir ? 0 : f.length();
		Map<String, Object> m = map("path", path, "is_dir", dir, "bytes", bytes, "modified", date(f.lastModified()),
				"rev", Long.toHexString(f.lastModified()));
		if (!dir) m.put("mime_type", mime(name));
		m.put("thumb_exists", !dir && IMAGES.contains(ext) && bytes > 0 && bytes <= 50L * 1024 * 1024);
		m.put("icon", dir ? "folder" : ICONS.containsKey(ext) ? ICONS.get(ext) : "file");
		m.put("is_owner", true);
		m.put("is_link", live(path, false) != null);
		m.put("is_upload", live(path, true) != null);
		m.put("root", "meocloud");
		return m;
	}

	private List<Object> contents(String path, File dir) {
		List<File> list = children(path, dir);
		java.util.Collections.sort(list, new Comparator<File>() {
			public int compare(File a, File b) {
				return a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName());
			}
		});
		List<Object> out = new ArrayList<Object>();
		for (File c : list) out.add(meta(child(path, c.getName()), c));
		return out;
	}

	private static List<File> children(String path, File dir) {
		List<File> list = new ArrayList<File>();
		File[] files = dir.listFiles();
		for (File c : files == null ? new File[0] : files) if (!("/".equals(path) && HIDDEN.equals(c.getName()))) list.add(c);
		return list;
	}

	private void prune() {
		long now = System.currentTimeMillis();
		for (Iterator<Link> i = links.values().iterator(); i.hasNext();) {
			Link l = i.next();
			if (l.expires > 0 && l.expires < now || !file(l.path).exists()) i.remove();
		}
	}

	private Link live(String path, boolean upload) {
		prune();
		for (Link l : links.values()) if (l.path.equals(path) && l.upload == upload) return l;
		return null;
	}

	private Link link(Map<String, String> p) throws Fail {
		prune();
		Link l = links.get(String.valueOf(p.get("shareid")));
		if (l == null) throw new Fail(404, "link not found");
		return l;
	}

	private Map<String, Object> linkJson(Link l) {
		Map<String, Object> meta = meta(l.path, file(l.path));
		meta.put("is_upload", l.upload);
		Map<String, Object> m = map("shareid", l.id, "url", base + (l.upload ? "/u/" : "/l/") + l.id);
		if (!l.upload) m.put("url_download", base + "/dl/" + l.id);
		if (l.code != null) m.put("url_short", base + "/s/" + l.code);
		m.put("absolute_path", l.path);
		m.put("visits", 0);
		m.put("lives_forever", l.expires == 0);
		if (l.expires > 0) m.put("expires", date(l.expires));
		m.put("is_upload", l.upload);
		m.put("metadata", meta);
		return m;
	}

	/** Leading "/", no "//", no trailing "/" (except the root); "." and ".." segments are refused. */
	private static String norm(String path) throws Fail {
		StringBuilder b = new StringBuilder();
		for (String seg : path.split("/")) {
			if (".".equals(seg) || "..".equals(seg) || seg.indexOf('\0') >= 0) {
				throw new Fail(400, "bad path");
			} else if (!seg.isEmpty()) {
				b.append('/').append(seg);
			}
		}
		return b.length() == 0 ? "/" : b.toString();
	}

	private static String pathParam(Map<String, String> p, String name) throws Fail {
		if (!"meocloud".equals(p.get("root")) || p.get(name) == null) throw new Fail(400, "root=meocloud and " + name + " required");
		return norm(p.get(name));
	}

	private static String child(String path, String name) {
		return ("/".equals(path) ? "" : path) + "/" + name;
	}

	private static boolean inside(String path, String folder) {
		return path.equals(folder) || path.startsWith("/".equals(folder) ? "/" : folder + "/");
	}

	private File file(String path) {
		return "/".equals(path) ? root : new File(root, path.substring(1));
	}

	private File existing(String path) throws Fail {
		File f = file(path);
		if (!f.exists() || inside(path, "/" + HIDDEN)) throw new Fail(404, "not found");
		return f;
	}

	private static void validName(File f, int code) throws Fail {
		if (INVALID.matcher(f.getName()).matches() || HIDDEN.equals(f.getName())) throw new Fail(code, "invalid name");
	}

	private static void deleteTree(File f) {
		File[] list = f.listFiles();
		for (File c : list == null ? new File[0] : list) deleteTree(c);
		f.delete();
	}

	private static void copyTree(File src, File dst) throws IOException {
		if (src.isDirectory()) {
			dst.mkdirs();
			for (String c : src.list()) copyTree(new File(src, c), new File(dst, c));
		} else {
			Files.copy(src.toPath(), dst.toPath());
		}
	}

	private long used(File f) {
		long n = f.isFile() ? f.length() : 0;
		for (File c : f.isDirectory() ? children(f == root ? "/" : "", f) : new ArrayList<File>()) n += used(c);
		return n;
	}

	/** Query parameters, plus those of a form body (never of an upload chunk). */
	private static Map<String, String> params(HttpExchange ex, boolean form) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		decodeForm(ex.getRequestURI().getRawQuery(), "UTF-8", p);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (form && type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			copy(ex.getRequestBody(), b, Long.MAX_VALUE);
			String cs = type.toLowerCase(Locale.ROOT).contains("iso-8859-1") ? "ISO-8859-1" : "UTF-8";
			decodeForm(new String(b.toByteArray(), cs), cs, p);
		}
		return p;
	}

	private static void decodeForm(String s, String cs, Map<String, String> into) throws IOException {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			into.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), cs), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), cs));
		}
	}

	private static void copy(InputStream in, OutputStream out, long max) throws IOException {
		byte[] b = new byte[65536];
		for (int n; max > 0 && (n = in.read(b, 0, (int) Math.min(b.length, max))) != -1; max -= n) out.write(b, 0, n);
	}

	private static void send(HttpExchange ex, int code, Object body) throws IOException {
		StringBuilder sb = new StringBuilder();
		json(body, sb);
		send(ex, code, "application/json; charset=utf-8", sb.toString());
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
	}

	/** A tiny JSON writer: Map, Collection, String, Number, Boolean and null. */
	private static void json(Object o, StringBuilder sb) {
		if (o instanceof Map || o instanceof Collection) {
			boolean map = o instanceof Map;
			sb.append(map ? '{' : '[');
			for (Object e : map ? ((Map<?, ?>) o).entrySet() : (Collection<?>) o) {
				if (sb.charAt(sb.length() - 1) != (map ? '{' : '[')) sb.append(',');
				if (map) {
					json(String.valueOf(((Map.Entry<?, ?>) e).getKey()), sb);
					sb.append(':');
					e = ((Map.Entry<?, ?>) e).getValue();
				}
				json(e, sb);
			}
			sb.append(map ? '}' : ']');
		} else if (o instanceof String) {
			sb.append('"');
			for (char c : ((String) o).toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		} else {
			sb.append(String.valueOf(o));
		}
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static Map<String, String> table(String pairs) {
		Map<String, String> m = new HashMap<String, String>();
		String[] s = pairs.split(" ");
		for (int i = 0; i < s.length; i += 2) m.put(s[i], s[i + 1]);
		return m;
	}

	private static String mime(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		String mime = MIMES.containsKey(ext) ? MIMES.get(ext) : URLConnection.guessContentTypeFromName(name);
		return mime != null ? mime : "application/octet-stream";
	}

	private static String date(long t) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(t));
	}

	private static long num(String s, long fallback) {
		try {
			return Long.parseLong(s);
		} catch (Exception e) {
			return fallback;
		}
	}

	/** percent-decode (RFC 3986: "+" is a plus) */
	private static String pd(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (IOException e) {
			return s;
		}
	}

	/** percent-encode for a path segment */
	private static String pe(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	private String rnd(int n, String chars) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
		return sb.toString();
	}
}
