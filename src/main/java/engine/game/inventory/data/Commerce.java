package engine.game.inventory.data;

import java.io.IOException;
import java.io.InputStream;

/** The shop's goods: an ItemStore filled from a text file of item ids (whitespace-separated). */
public class Commerce extends ItemStore {

	public Commerce(String path) throws IOException {
		super(100, 4);
		InputStream in = Commerce.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path);
		}
		int c, id = -1;
		do {
			c = in.read();
			if (c >= '0' && c <= '9') {
				id = (id < 0 ? 0 : id * 10) + c - '0';
			} else if (id >= 0) {
				addItem(id, 1);
				id = -1;
			}
		} while (c != -1);
		in.close();
	}
}
