package engine.data.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Reads a text data file of whitespace-separated decimal numbers (may be negative); "//" or "#" starts
 * a comment to the end of the line. A caller may first read raw bytes (a header) from getStream();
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
		// Refills only when the buffer is used up. At end of stream -1 is returned, and every
		// later call tries the stream again.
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
		// A single '/' already starts a comment, and a comment may run to the end of the stream.
		while (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '/' || c == '#') {
			if (c == '/' || c == '#') {
				// a comment: skip to the end of the line
				while (c != '\n' && c != -1) {
					c = next();
				}
			}
			c = next();
		}
		// EOFException is thrown only when nothing but whitespace or comments remains; Commerce
		// relies on it to stop.
		if (c == -1) {
			throw new EOFException();
		}
		boolean neg = c == '-';
		if (neg) {
			c = next();
		}
		int v = 0;
		// The first non-digit ends the number and is consumed, so "12,3" reads 12 then 3. A stray
		// non-digit, or "-" alone, reads 0.
		while (c >= '0' && c <= '9') {
			v = v * 10 + c - '0';
			c = next();
		}
		return neg ? -v : v;
	}

	/** The whole UTF-8 text of a resource. */
	public static String readText(String path) throws IOException {
		InputStream in = RecordReader.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException("no file " + path);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			out.write(c);
		}
		in.close();
		return new String(out.toByteArray(), "UTF-8");
	}

	/** s cut at every sep. */
	public static String[] split(String s, char sep) {
		Vector v = new Vector();
		int from = 0, to;
		// Empty pieces are kept: "a,,b" gives a, "", b; a trailing separator gives a last ""; an
		// empty s gives one "".
		while ((to = s.indexOf(sep, from)) != -1) {
			v.addElement(s.substring(from, to));
			from = to + 1;
		}
		v.addElement(s.substring(from));
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}

	/** Stores data as record number record of the store, adding empty records before it as needed. */
	public static void writeRecord(String store, int record, byte[] data) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			// Record ids start at 1 and only grow, so empty records are added until the id exists;
			// setRecord then replaces its data.
			while (rs.getNextRecordID() <= record) {
				rs.addRecord(null, 0, 0);
			}
			rs.setRecord(record, data, 0, data.length);
		} finally {
			// Closed even when the write fails.
			rs.closeRecordStore();
		}
	}

	/** Record number record of the store; null when it has none or it is empty. */
	public static byte[] readRecord(String store, int record) throws RecordStoreException {
		// Opening with create true makes the store if it is absent.
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			return record < rs.getNextRecordID() ? rs.getRecord(record) : null;
		} finally {
			rs.closeRecordStore();
		}
	}
}
