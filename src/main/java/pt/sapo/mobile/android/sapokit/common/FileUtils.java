package pt.sapo.mobile.android.sapokit.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * Copies everything from in to out and flushes out; closing both is left to the caller.
	 */
	public static long cp(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		long total = 0;
		int n;
		// read gives -1 only at end of stream. For example, 10000 bytes arrive as 8192 then 1808,
		// and the total is 10000.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			total += n;
		}
		out.flush();
		return total;
	}
}
