package engine.data.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a text data file of whitespace-separated decimal numbers (may be negative); "//" starts a
 * comment to the end of the line. A caller may first read raw bytes (a header) from getStream();
 * the token readers buffer only what they read after that.
 */
public class RecordReader {
	private final InputStream in;
	private final byte[] buf = new byte[512];
	private int pos, len;

	public RecordReader(String file) throws IOException {
		in = getClass().getResourceAsStream(file);
		if (in == null) {
			throw new IOException("no file " + file);
		}
	}

	public InputStream getStream() {
		return in;
	}

	public int readCount() throws IOException {
		return readToken();
	}

	public int readId() throws IOException {
		return readToken();
	}

	public int readInt() throws IOException {
		return readToken();
	}

	public int readEntry() throws IOException {
		return readToken();
	}

	public void close() throws IOException {
		in.close();
	}

	private int next() throws IOException {
		if (pos == len) {
			len = in.read(buf, 0, buf.length);
			pos = 0;
			if (len <= 0) {
				len = 0;
				return -1;
			}
		}
		return buf[pos++];
	}

	private int readToken() throws IOException {
		int c = next();
		while (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '/') {
			if (c == '/') {
				// a comment: skip to the end of the line
				while (c != '\n' && c != -1) {
					c = next();
				}
			}
			c = next();
		}
		if (c == -1) {
			throw new EOFException();
		}
		boolean neg = c == '-';
		if (neg) {
			c = next();
		}
		int v = 0;
		while (c >= '0' && c <= '9') {
			v = v * 10 + c - '0';
			c = next();
		}
		return neg ? -v : v;
	}
}
