package engine.game.inventory.data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The item table, read from a UTF-8 text file, one item a line:
 * id|f0 f1 ... f18|name|description
 */
public class ItemTable {

	private static Hashtable ints = new Hashtable();
	private static Hashtable texts = new Hashtable();

	public static void load(String path) throws IOException {
		ints.clear();
		texts.clear();
		String[] lines = split(read(path), '\n');
		for (int i = 0; i < lines.length; i++) {
			String[] p = split(lines[i].trim(), '|');
			if (p.length < 4) {
				continue;
			}
			String[] f = split(p[1].trim(), ' ');
			int[] v = new int[f.length];
			for (int k = 0; k < f.length; k++) {
				v[k] = Integer.parseInt(f[k]);
			}
			Integer id = new Integer(Integer.parseInt(p[0].trim()));
			ints.put(id, v);
			texts.put(id, new String[] { p[2], p[3] });
		}
	}

	public static int getInt(int id, int field) {
		int[] v = (int[]) ints.get(new Integer(id));
		return v == null || field >= v.length ? 0 : v[field];
	}

	/** field 1 the name, 2 the description */
	public static String getText(int id, int field) {
		String[] t = (String[]) texts.get(new Integer(id));
		return t == null ? "" : t[field - 1];
	}

	private static String read(String path) throws IOException {
		InputStream in = ItemTable.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) {
			out.write(c);
		}
		in.close();
		return new String(out.toByteArray(), "UTF-8");
	}

	private static String[] split(String s, char sep) {
		Vector v = new Vector();
		int from = 0, to;
		while ((to = s.indexOf(sep, from)) != -1) {
			v.addElement(s.substring(from, to));
			from = to + 1;
		}
		v.addElement(s.substring(from));
		String[] r = new String[v.size()];
		v.copyInto(r);
		return r;
	}
}
