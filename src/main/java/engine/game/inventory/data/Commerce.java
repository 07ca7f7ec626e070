package engine.game.inventory.data;

import java.io.EOFException;
import java.io.IOException;

import engine.data.io.RecordReader;

/** The shop's goods: an ItemStore filled from a text file of item ids (whitespace-separated). */
public class Commerce extends ItemStore {

	public Commerce(String path) throws IOException {
		// Room for 100 entries, four ints each.
		super(100, 4);
		RecordReader in = new RecordReader(path);
		try {
			while (true) {
				// Each id becomes its own entry with count 1; only EOFException from readInt ends
				// the loop.
				addItem(in.readInt(), 1);
			}
		} catch (EOFException e) {
			in.close();
		}
	}
}
