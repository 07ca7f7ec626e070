package engine.map;

import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import engine.data.io.RecordReader;

/**
 * Sprite and animation data of each kind, read from /sprite/<name>.txt with its picture
 * /sprite/<name>.png. The text is decimal numbers separated by white space ('#' starts a
 * comment that runs to the end of the line):
 *   frameCount animationCount
 *   one line per frame (17 numbers, the FIELD constants below, in order):
 *     imgX imgY imgW imgH anchorX anchorY duration dx dy bodyOx bodyOy bodyW bodyH hitOx hitOy hitW hitH
 *   one line per animation: its length, then its frame numbers
 * The image region (imgX, imgY, imgW, imgH) is drawn with its pixel (anchorX, anchorY) on the
 * feet; imgW 0 draws nothing. duration is in ticks (0: the layer's default, see CellGrid.setDelay),
 * dx dy the movement per tick while the frame shows, boxes are relative to the feet and face
 * right (the layer mirrors them); hitW 0 means the frame does not hit.
 * A kind without a data file is one still 16x16 frame with no picture; an animation number
 * a kind lacks plays its animation 0.
 */
public class TaskTable {

	public static final int IMG_X = 0, IMG_Y = 1, IMG_W = 2, IMG_H = 3, ANCHOR_X = 4, ANCHOR_Y = 5;
	public static final int DURATION = 6, DX = 7, DY = 8;
	public static final int BODY_X = 9, BODY_Y = 10, BODY_W = 11, BODY_H = 12;
	public static final int HIT_X = 13, HIT_Y = 14, HIT_W = 15, HIT_H = 16;
	private static final int FIELDS = 17;

	private static final Hashtable kinds = new Hashtable();
	/**
	 * A one-entry cache of the last kind saves a new Short and a hash lookup on each call.
	 */
	private static short lastKind = -1;
	private static Kind last;

	private static class Kind {
		int[] frames;
		int[][] anims;
		Image image;
	}

	/** Loads kind's data under the file name name; slot is only the caller's ordinal. */
	public static void register(short kind, String name, int slot) {
		kinds.put(new Short(kind), load(name));
	}

	public static void paint(Graphics g, int x, int y, short kind, int frame, boolean flipped) {
		Kind k = get(kind);
		if (k.image == null) {
			return;
		}
		int b = frame * FIELDS;
		int[] f = k.frames;
		if (f[b + IMG_W] == 0) {
			return;
		}
		// TRANS_MIRROR flips the region, so the anchor is measured from its other edge. imgW 20
		// with anchorX 5 becomes 15.
		int ax = flipped ? f[b + IMG_W] - f[b + ANCHOR_X] : f[b + ANCHOR_X];
		g.drawRegion(k.image, f[b + IMG_X], f[b + IMG_Y], f[b + IMG_W], f[b + IMG_H],
				flipped ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
				x - MathUtil.getCameraX() - ax, y - MathUtil.getCameraY() - f[b + ANCHOR_Y],
				Graphics.TOP | Graphics.LEFT);
	}

	/** The global frame numbers of one animation. */
	public static int[] getAnimation(short kind, int anim) {
		int[][] a = get(kind).anims;
		return a[anim < a.length ? anim : 0];
	}

	/** One field (IMG_X .. HIT_H) of global frame frame. */
	public static int getFrameData(short kind, int frame, int field) {
		return get(kind).frames[frame * FIELDS + field];
	}

	private static Kind get(short kind) {
		// The null test covers the first call, when -1 may be a real kind.
		if (kind != lastKind || last == null) {
			Short key = new Short(kind);
			last = (Kind) kinds.get(key);
			if (last == null) {
				// A kind that was never registered loads the file named by its number.
				last = load("" + kind);
				kinds.put(key, last);
			}
			lastKind = kind;
		}
		return last;
	}

	private static Kind load(String name) {
		Kind k = new Kind();
		RecordReader in;
		try {
			in = new RecordReader("/sprite/" + name + ".txt");
		} catch (IOException e) {
			// The fallback frame has no picture, no movement and default duration. Its body is
			// 16x16, centred on the feet and standing on them.
			k.frames = new int[FIELDS];
			k.frames[BODY_X] = -8;
			k.frames[BODY_Y] = -16;
			k.frames[BODY_W] = 16;
			k.frames[BODY_H] = 16;
			k.anims = new int[][] { { 0 } };
			return k;
		}
		try {
			int n = in.readInt();
			k.anims = new int[in.readInt()][];
			k.frames = new int[n * FIELDS];
			for (int i = 0; i < k.frames.length; i++) {
				k.frames[i] = in.readInt();
			}
			for (int a = 0; a < k.anims.length; a++) {
				k.anims[a] = new int[in.readInt()];
				for (int i = 0; i < k.anims[a].length; i++) {
					k.anims[a][i] = in.readInt();
				}
			}
			in.close();
			// A missing picture leaves image null: paint then draws nothing while the frame data
			// still works.
			k.image = Image.createImage("/sprite/" + name + ".png");
		} catch (IOException e) {
		}
		return k;
	}
}
