package engine.game.ui;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.data.io.RecordReader;

/**
 * Panels built from pieces of the UI image pack. The file is text, one panel a line:
 * panel imageIndex x y imageIndex x y ...
 */
public class UiSprites {

	private Image[] images;
	private Hashtable panels = new Hashtable();

	public UiSprites(Image[] images, String path) throws IOException {
		this.images = images;
		String[] lines = RecordReader.split(RecordReader.readText(path), '\n');
		for (int i = 0; i < lines.length; i++) {
			int[] v = numbers(lines[i]);
			if (v.length > 0) {
				// The first number is the panel number and the rest are its pieces. A later line
				// with the same panel number replaces the earlier one.
				int[] pieces = new int[v.length - 1];
				System.arraycopy(v, 1, pieces, 0, pieces.length);
				panels.put(new Integer(v[0]), pieces);
			}
		}
	}

	/** draws the panel's pieces offset by x, y; labels (may be null) are centred on the pieces in order */
	public void paint(Graphics g, int panel, String[] labels, int x, int y) {
		// The panel number must be one the file defines; otherwise p is null.
		int[] p = (int[]) panels.get(new Integer(panel));
		// One or two numbers left over after the last full triple are ignored.
		for (int i = 0; i + 2 < p.length; i += 3) {
			Image img = images[p[i]];
			g.drawImage(img, x + p[i + 1], y + p[i + 2], Graphics.TOP | Graphics.LEFT);
			// Label k goes on piece k. Missing or null labels leave their pieces bare.
			if (labels != null && i / 3 < labels.length && labels[i / 3] != null) {
				g.drawString(labels[i / 3], x + p[i + 1] + img.getWidth() / 2,
						y + p[i + 2] + (img.getHeight() - g.getFont().getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	private static int[] numbers(String line) {
		// A line of L characters holds at most (L+1)/2 numbers, so L slots always suffice. Any
		// non-digit, '-' included, only separates numbers.
		int[] v = new int[line.length()];
		int n = 0, cur = 0;
		boolean in = false;
		for (int i = 0; i <= line.length(); i++) {
			char c = i < line.length() ? line.charAt(i) : ' ';
			if (c >= '0' && c <= '9') {
				cur = cur * 10 + c - '0';
				in = true;
			} else if (in) {
				v[n++] = cur;
				cur = 0;
				in = false;
			}
		}
		int[] r = new int[n];
		System.arraycopy(v, 0, r, 0, n);
		return r;
	}
}
