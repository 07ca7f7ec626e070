package engine.map;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import engine.data.io.RecordReader;

/**
 * The current level's tile map (16 px tiles), its camera and its zones.
 * Map file /map/<id>.txt: decimal numbers separated by white space.
 *   width height                                  (tiles)
 *   height rows of width collision codes          (0 air, 1/3 solid, 2/4 slopes, 6 turn mark, 55 no floor)
 *   height rows of width tile graphics            (0 none, k = k-th 16x16 tile of /map/tiles.png)
 *   n, then n portals:   row col height width targetMap targetEntrance flag
 *   n, then n entrances: row col height width side   (1 middle, 2 left, 3 right)
 *   n, then n signs:     row col height width id
 *   n, then n objects:   layer x y kind index action flipped(0/1) param operand value id   (layer 0, 1 or 4)
 */
public class MathUtil {

	private static final int SCREEN_W = 240;
	private static final int SCREEN_H = 320;
	private static final short[] NO_PORTAL = { -1, -1, 0 };

	private static int cols, rows;
	private static byte[] codes;
	private static byte[] tiles;
	private static short[][] portals, entrances, signs, objects;
	private static int cameraX, cameraY;
	private static Image tileset;
	private static RecordReader in;

	public static void loadMap(short id, int mapState) {
		try {
			if (tileset == null) {
				tileset = Image.createImage("/map/tiles.png");
			}
			in = new RecordReader("/map/" + id + ".txt");
			cols = in.readInt();
			rows = in.readInt();
			codes = new byte[cols * rows];
			tiles = new byte[cols * rows];
			for (int i = 0; i < codes.length; i++) {
				codes[i] = (byte) in.readInt();
			}
			for (int i = 0; i < tiles.length; i++) {
				tiles[i] = (byte) in.readInt();
			}
			portals = readRecords(7);
			entrances = readRecords(5);
			signs = readRecords(5);
			objects = readRecords(11);
			in.close();
		} catch (IOException e) {
		}
		in = null;
		// The camera is re-clamped to the new map's size, keeping its old position where it still
		// fits.
		setCamera(cameraX, cameraY);
	}

	private static short[][] readRecords(int fields) throws IOException {
		short[][] r = new short[in.readInt()][fields];
		for (int i = 0; i < r.length; i++) {
			for (int j = 0; j < fields; j++) {
				r[i][j] = (short) in.readInt();
			}
		}
		return r;
	}

	public static int cellValue(int x, int y) {
		// Left of, right of and below the map count as solid (1), so nothing leaves it that way.
		// Above the top is air, which lets actors rise past it.
		if (x < 0 || x >= cols << 4 || y >= rows << 4) {
			return 1;
		}
		if (y < 0) {
			return 0;
		}
		// Pixel (35, 20) is column 2, row 1.
		return codes[(y >> 4) * cols + (x >> 4)];
	}

	public static int blockIndex(int y) {
		return y >> 4;
	}

	public static int columnToX(short col) {
		return col << 4;
	}

	public static int rowToY(short row) {
		return row << 4;
	}

	public static short[] getEntrance(byte index) {
		return entrances[index];
	}

	public static short[] findPortal(int x, int y) {
		short[] p = find(portals, x, y);
		// Returns {targetMap, targetEntrance, flag}. The shared NO_PORTAL {-1, -1, 0} is returned
		// when no portal holds the point.
		return p == null ? NO_PORTAL : new short[] { p[4], p[5], p[6] };
	}

	public static byte getSignAt(int x, int y) {
		short[] s = find(signs, x, y);
		// 0 means no sign here. The id is cut to a byte.
		return s == null ? 0 : (byte) s[4];
	}

	// first zone {row, col, height, width, ...} holding pixel (x, y)
	private static short[] find(short[][] zones, int x, int y) {
		int col = x >> 4;
		int row = y >> 4;
		for (int i = 0; i < zones.length; i++) {
			short[] z = zones[i];
			if (row >= z[0] && row < z[0] + z[2] && col >= z[1] && col < z[1] + z[3]) {
				return z;
			}
		}
		return null;
	}

	public static void spawnActors(CellGrid npcs, CellGrid enemies, CellGrid effects) {
		npcs.clear();
		enemies.clear();
		effects.clear();
		for (int i = 0; i < objects.length; i++) {
			short[] o = objects[i];
			// Layer 0 goes to npcs, 1 to enemies, any other value to effects. Objects beyond a
			// layer's 40 slots are not placed.
			CellGrid grid = o[0] == 0 ? npcs : o[0] == 1 ? enemies : effects;
			grid.spawn(o[1], o[2], o[3], (byte) o[4], (byte) o[5], o[6] != 0, "", (byte) o[7], (byte) o[8],
					(byte) o[9], o[10]);
		}
	}

	public static int getCameraX() {
		return cameraX;
	}

	public static int getCameraY() {
		return cameraY;
	}

	public static void setCamera(int x, int y) {
		// The camera is clamped so the screen stays on the map. A 320 px wide map lets x go up to
		// 80. A map smaller than the screen pins the camera to 0.
		cameraX = Math.max(0, Math.min(x, getMapWidth() - SCREEN_W));
		cameraY = Math.max(0, Math.min(y, getMapHeight() - SCREEN_H));
	}

	public static int getMapWidth() {
		return cols << 4;
	}

	public static int getMapHeight() {
		return rows << 4;
	}

	public static void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, SCREEN_W, SCREEN_H);
		// Only tiles under the screen are drawn, clipped to the map's last row and column.
		int lastCol = Math.min(cols - 1, (cameraX + SCREEN_W - 1) >> 4);
		int lastRow = Math.min(rows - 1, (cameraY + SCREEN_H - 1) >> 4);
		for (int r = cameraY >> 4; r <= lastRow; r++) {
			for (int c = cameraX >> 4; c <= lastCol; c++) {
				// Tile numbers 128..255 read back as negative bytes, and & 0xff restores them.
				int t = tiles[r * cols + c] & 0xff;
				if (t != 0) {
					// Tile k is the k-th 16 px cell of a single-row tileset, at x (k-1)*16.
					g.drawRegion(tileset, (t - 1) << 4, 0, 16, 16, Sprite.TRANS_NONE, (c << 4) - cameraX,
							(r << 4) - cameraY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
}
