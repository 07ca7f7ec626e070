package engine.gfx.text;

import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The paged text box. Markup in setText: "#r" or '\n' breaks the line, "#cN" (N 0-3) switches the
 * colour: 0 the setText colour (white in every caller), 1 yellow, 2 green, 3 orange. Any other '#'
 * is plain text. Lines wrap at the box width, pages hold as many lines as fit its height.
 */
public class TextRenderer {
	private static final int[] PALETTE = { 0, 0xffff00, 0x00ff00, 0xff8000 };
	// a line is stored as text with colour marks MARK+N; each line starts with its colour mark
	private static final char MARK = '\uE000';
	private final Font font;
	private final Vector lines = new Vector();
	private int color;
	private int perPage = 1;
	private int page;
	private boolean needsText = true;

	public TextRenderer(Font font) {
		this.font = font;
	}

	/** Lays TEXT out in a WIDTH x HEIGHT box drawn in COLOR; flag and a are unused. */
	public void setText(String text, int width, int height, boolean flag, int a, int color) {
		this.color = color;
		lines.removeAllElements();
		page = 0;
		needsText = false;
		// A page holds at least one line even when the box is shorter than a line. For example,
		// height 40 with a 14 px font gives a 16 px line height, so 2 lines.
		perPage = Math.max(1, height / getLineHeight());
		char mark = MARK;
		StringBuffer line = new StringBuffer();
		// Each stored line starts with the colour in force, so a line wrapped in mid colour keeps
		// that colour on its own.
		line.append(mark);
		int w = 0;
		int n = text.length();
		for (int i = 0; i < n; i++) {
			char c = text.charAt(i);
			boolean brk = c == '\n';
			if (c == '#' && i + 1 < n) {
				char d = text.charAt(i + 1);
				if (d == 'r') {
					brk = true;
					i++;
				} else if (d == 'c' && i + 2 < n && text.charAt(i + 2) >= '0' && text.charAt(i + 2) <= '3') {
					mark = (char) (MARK + text.charAt(i + 2) - '0');
					line.append(mark);
					i += 2;
					continue;
				}
			}
			// Dropping '\r' makes "\r\n" break only once.
			if (c == '\r') {
				continue;
			}
			int cw = brk ? 0 : font.charWidth(c);
			// The w > 0 check lets a character wider than the box sit alone on a line, rather than
			// adding empty lines.
			if (brk || (w > 0 && w + cw > width)) {
				lines.addElement(line.toString());
				line.setLength(0);
				line.append(mark);
				w = 0;
			}
			if (!brk) {
				line.append(c);
				w += cw;
			}
		}
		// A trailing break or trailing colour marks add no empty last line. Blank lines between
		// breaks are kept.
		if (w > 0) {
			lines.addElement(line.toString());
		}
	}

	/** True after reset until setText is called. */
	public boolean needsText() {
		return needsText;
	}

	public void reset() {
		lines.removeAllElements();
		page = 0;
		needsText = true;
	}

	/** Draws the current page with its top left at x, y. */
	public void paint(Graphics g, int x, int y) {
		g.setFont(font);
		int end = Math.min(lines.size(), (page + 1) * perPage);
		for (int i = page * perPage; i < end; i++, y += getLineHeight()) {
			String s = (String) lines.elementAt(i);
			int cx = x;
			int start = 0;
			for (int j = 0; j <= s.length(); j++) {
				if (j == s.length() || (s.charAt(j) >= MARK && s.charAt(j) < MARK + PALETTE.length)) {
					if (j > start) {
						String run = s.substring(start, j);
						g.drawString(run, cx, y, Graphics.TOP | Graphics.LEFT);
						cx += font.stringWidth(run);
					}
					if (j < s.length()) {
						int k = s.charAt(j) - MARK;
						g.setColor(k == 0 ? color : PALETTE[k]);
					}
					start = j + 1;
				}
			}
		}
	}

	public int getPageCount() {
		// Empty text still counts as one page.
		return Math.max(1, (lines.size() + perPage - 1) / perPage);
	}

	/** The current page, from 1. */
	public int getPage() {
		return page + 1;
	}

	public boolean hasNextPage() {
		return page + 1 < getPageCount();
	}

	public void nextPage() {
		// Paging past the last page wraps to the first, and previousPage wraps the other way. With
		// 3 pages, index 2 goes to 0.
		page = (page + 1) % getPageCount();
	}

	public void previousPage() {
		page = (page + getPageCount() - 1) % getPageCount();
	}

	public int getLineHeight() {
		return font.getHeight() + 2;
	}

	/** Draws S with a one-pixel outline in OUTLINECOLOR. */
	public static void drawString(Graphics g, String s, int x, int y, int color, int outlineColor, int anchor) {
		// The outline is drawn first so the main text covers it.
		g.setColor(outlineColor);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}
}
