/*
 * Loads every item's numeric fields and its two texts from a '|'-separated text file into two
 * static tables keyed by id, which getInt and getText then read.
 */
package engine.game.inventory.data;

import java.io.IOException;
import java.util.Hashtable;

import engine.data.io.RecordReader;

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
		String[] lines = RecordReader.split(RecordReader.readText(path), '\n');
		for (int i = 0; i < lines.length; i++) {
			String[] p = RecordReader.split(lines[i].trim(), '|');
			// Lines with fewer than four parts, blank lines included, are skipped.
			if (p.length < 4) {
				continue;
			}
			// Splits on single spaces, so two spaces in a row make an empty field, and parseInt
			// throws on it.
			String[] f = RecordReader.split(p[1].trim(), ' ');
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
		// Unknown ids, and fields past the end of the line's list, read as 0.
		return v == null || field >= v.length ? 0 : v[field];
	}

	/** field 1 the name, 2 the description */
	public static String getText(int id, int field) {
		String[] t = (String[]) texts.get(new Integer(id));
		return t == null ? "" : t[field - 1];
	}
}
