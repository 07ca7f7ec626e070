package engine.game.inventory.data;

import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

import engine.data.io.RecordReader;

/**
 * A list of owned items, each entry {id, count, attribute 0 (the item's exp), attribute 1, ...},
 * the diamonds, and a cursor with a window of columns x rows cells over the list.
 * Saved to the RecordStore "jmdbag", record slot + 1.
 */
public class ItemStore {

	public int columns = 1;
	public int rows = 1;

	private Vector entries = new Vector();
	private int capacity;
	private int width;
	private int diamonds;
	private boolean wrap;
	private int cursor;
	private int top;

	/** width: ints per entry (id, count, then width - 2 attributes) */
	public ItemStore(int capacity, int width) {
		this.capacity = capacity;
		this.width = width;
	}

	/** wrap: the cursor wraps around at the ends of the list */
	public void setup(int columns, int rows, boolean wrap) {
		this.columns = columns;
		this.rows = rows;
		this.wrap = wrap;
		cursor = 0;
		top = 0;
	}

	public int size() {
		return entries.size();
	}

	/** appends a new entry (attributes 0); entries never stack, so size() before the call is its index */
	public void addItem(int id, int count) {
		// Attributes start at 0, as in any new int array.
		int[] e = new int[width];
		e[0] = id;
		e[1] = count;
		entries.addElement(e);
	}

	/** non-zero when addItem would fit */
	public int hasRoom(int id, int count) {
		// Only capacity is checked; id and count are not used.
		return entries.size() < capacity ? 1 : 0;
	}

	public int getDiamonds() {
		return diamonds;
	}

	public void setDiamonds(int n) {
		diamonds = n;
	}

	public int getAttribute(int entry, int k) {
		// Attribute k sits at 2 + k, so k must stay below width - 2.
		return ((int[]) entries.elementAt(entry))[2 + k];
	}

	public void setAttribute(int entry, int k, int v) {
		((int[]) entries.elementAt(entry))[2 + k] = v;
	}

	public void setItem(int entry, int id, int count) {
		int[] e = (int[]) entries.elementAt(entry);
		e[0] = id;
		e[1] = count;
	}

	public int getSelectedItem() {
		// -1 when the list is empty.
		return cursor < entries.size() ? ((int[]) entries.elementAt(cursor))[0] : -1;
	}

	public void removeSelected(int count) {
		// The cursor must be on an entry, so the list must not be empty.
		int[] e = (int[]) entries.elementAt(cursor);
		e[1] -= count;
		// A count reaching zero or below removes the entry; the cursor then falls on the next one,
		// and fit pulls it back if it was the last.
		if (e[1] <= 0) {
			entries.removeElementAt(cursor);
		}
		fit();
	}

	public int getColumn() {
		// Position inside the window: with columns 4, top 8 and cursor 13 this is column 1, row 1.
		return (cursor - top) % columns;
	}

	public int getRow() {
		return (cursor - top) / columns;
	}

	public int getIndex(int col, int row) {
		return top + row * columns + col;
	}

	public int getItemAt(int col, int row) {
		int i = getIndex(col, row);
		return i < entries.size() ? ((int[]) entries.elementAt(i))[0] : -1;
	}

	public void moveUp(int step) {
		cursor -= step;
		if (cursor < 0) {
			// Without wrap the cursor stops at the first entry; with wrap it jumps to the last.
			cursor = wrap ? entries.size() - 1 : 0;
		}
		fit();
	}

	public void moveDown(int step) {
		cursor += step;
		// On an empty list this leaves -1 or 0; fit sets it to 0.
		if (cursor >= entries.size()) {
			cursor = wrap ? 0 : entries.size() - 1;
		}
		fit();
	}

	// keeps the cursor on an entry and inside the window, the window as full as the list allows
	private void fit() {
		int n = entries.size();
		int page = columns * rows;
		if (cursor >= n) {
			cursor = n - 1;
		}
		if (cursor < 0) {
			cursor = 0;
		}
		// Pulls the window back a row while its last row starts at or past the end. Example:
		// columns 2, rows 3, 5 items, top 4: 8 >= 5 gives top 2, then 6 >= 5 gives top 0.
		while (top > 0 && top + page - columns >= n) {
			top -= columns;
		}
		// Scrolling by whole rows keeps top a multiple of columns as long as it starts at 0.
		while (cursor < top) {
			top -= columns;
		}
		while (cursor >= top + page) {
			top += columns;
		}
	}

	/** record: diamonds, entry count, then each entry's ints */
	public void save(int slot) {
		int n = entries.size();
		// 8 header bytes, then 4 bytes per int: 3 entries of width 4 take 8 + 48 = 56 bytes.
		byte[] b = new byte[8 + n * width * 4];
		put(b, 0, diamonds);
		put(b, 4, n);
		for (int i = 0; i < n; i++) {
			int[] e = (int[]) entries.elementAt(i);
			for (int k = 0; k < width; k++) {
				put(b, 8 + (i * width + k) * 4, e[k]);
			}
		}
		try {
			// A failed write is not reported.
			RecordReader.writeRecord("jmdbag", slot + 1, b);
		} catch (RecordStoreException ex) {
		}
	}

	public void load(int slot) throws RecordStoreException {
		entries.removeAllElements();
		diamonds = 0;
		cursor = 0;
		top = 0;
		byte[] b = RecordReader.readRecord("jmdbag", slot + 1);
		// A missing or empty record leaves an empty list with 0 diamonds.
		if (b == null || b.length == 0) {
			return;
		}
		diamonds = get(b, 0);
		int n = get(b, 4);
		for (int i = 0; i < n; i++) {
			// Read with this store's width, which must match the width used when saving.
			int[] e = new int[width];
			for (int k = 0; k < width; k++) {
				e[k] = get(b, 8 + (i * width + k) * 4);
			}
			entries.addElement(e);
		}
	}

	private static void put(byte[] b, int at, int v) {
		b[at] = (byte) (v >> 24);
		b[at + 1] = (byte) (v >> 16);
		b[at + 2] = (byte) (v >> 8);
		b[at + 3] = (byte) v;
	}

	private static int get(byte[] b, int at) {
		// Big-endian like put; only the top byte keeps its sign.
		return (b[at] << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
	}
}
