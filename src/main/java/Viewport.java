import javax.microedition.lcdui.Graphics;

import engine.map.CellGrid;
import engine.map.MathUtil;

/** The camera: follows one sprite (layer, slot), moving at most stepX/stepY pixels a frame. */
public class Viewport {
    private static Viewport current;
    private final GameCanvas game;
    public int targetX;
    public int targetY;
    public int zoomX = 1;
    public int zoomY = 1;
    public byte defaultStep = 8;
    public byte stepX = 8;
    public byte stepY = 8;
    private int layer = 3;
    private int slot;

    public Viewport(GameCanvas game) {
        this.game = game;
        // The static paint uses the last Viewport created.
        current = this;
    }

    /** Follows sprite slot of layer, held at screen point (screenX, screenY). */
    public void configure(int layer, int slot, int screenX, int screenY, int zoomX, int zoomY) {
        this.layer = layer;
        this.slot = slot;
        targetX = screenX;
        targetY = screenY;
        this.zoomX = zoomX;
        this.zoomY = zoomY;
    }

    /** Puts the centre of tile (col, row) at the screen's centre at once. */
    public void centerOn(int col, int row, int tileSize) {
        // Tile (3, 2), size 16, on a 240x320 screen: camera at (56 - 120, 40 - 160) = (-64, -120).
        MathUtil.setCamera(col * tileSize + tileSize / 2 - GameCanvas.width / 2, row * tileSize + tileSize / 2 - GameCanvas.height / 2);
    }

    /** Script camera moves: centres tile (col, row) at once; later frames pan from there to the followed sprite. */
    public void moveTo(int col, int row, int tileSize) {
        centerOn(col, row, tileSize);
    }

    private static int approach(int from, int to, int step) {
        // Moves by at most step and never overshoots: approach(0, 5, 8) is 5, approach(20, 5, 8)
        // is 12.
        return from < to ? Math.min(from + step, to) : Math.max(from - step, to);
    }

    /** Moves the camera toward the followed sprite and draws the map. */
    public static void paint(Graphics g) {
        CellGrid grid = current.game.getLayer(current.layer);
        // A slot out of range or removed leaves the camera where it is; the map is still drawn.
        if (current.slot >= 0 && current.slot < grid.size() && !grid.isRemoved(current.slot)) {
            // Aims so the sprite lands at (targetX, targetY) on screen.
            MathUtil.setCamera(approach(MathUtil.getCameraX(), grid.getX(current.slot) - current.targetX, current.stepX),
                    approach(MathUtil.getCameraY(), grid.getY(current.slot) - current.targetY, current.stepY));
        }
        MathUtil.paint(g);
    }
}
