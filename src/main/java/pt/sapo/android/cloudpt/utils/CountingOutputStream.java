package pt.sapo.android.cloudpt.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes every byte on to the wrapped stream and reports each write's byte count to a listener.
 */
public class CountingOutputStream extends FilterOutputStream {

	public interface ProgressListener {
		void transferred(long num);
	}

	private final ProgressListener listener;

	public CountingOutputStream(OutputStream out, ProgressListener listener) {
		super(out);
		this.listener = listener;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		// The count is reported only after the wrapped write returns, so a write that throws is
		// never counted.
		listener.transferred(len);
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		listener.transferred(1);
	}
}
