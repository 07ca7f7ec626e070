import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.map.MathUtil;
import org.junit.Test;

/** The hero on the test map 99 (src/test/resources/map): moves, physics, tools, spin, HUD. */
public class HeroTest {
    static final int FLOOR = 287; // feet on map 99's floor; a hill at x 48-111, a platform at x 448-527, y 191

    /**
     * The hero's state as these tests read it: 0 standing, 2 attacking, 5 in the air, 10 spinning,
     * 11 tired.
     */
    static int state() {
        return MapDataLoader.getCellArg(3, 0, 0);
    }

    /**
     * k 0 is HP, 1 max HP, 2 energy, 3 max energy.
     */
    static int hero(int k) {
        return MapDataLoader.get(3, 0, k);
    }

    static byte canvasState(GameCanvas c) throws Exception {
        return (Byte) Emulator.field(c, "state");
    }

    static boolean loaded(GameCanvas c) throws Exception {
        // A loadStep of 4 or more means the map has finished loading.
        return (Byte) Emulator.field(c, "loadStep") >= 4;
    }

    /** From wherever the game is: map 99, no script, no enemies or tools, the hero at x 224 facing right. */
    static GameCanvas play() throws Exception {
        GameCanvas c = Emulator.canvas();
        // From state 4, play is resumed through nextState. From any other state but 3, a new game
        // is started with hasSave cleared.
        if (canvasState(c) == 4) {
            GameCanvas.nextState = 3;
        } else if (canvasState(c) != 3) {
            GameScreen.hasSave = false;
            GameScreen.sceneState = 0; // a fade left from the last game would take it back to the menu
            GameCanvas.setState((byte) 3);
        }
        assertTrue(Emulator.until(200, () -> canvasState(c) == 3 && loaded(c)));
        GameScreen.sceneState = 0;
        Emulator.stopScripts(c);
        // Reloads unless both the id and the 640 px width match map 99.
        if (c.screen.mapId != 99 || MathUtil.getMapWidth() != 640) {
            c.screen.enterMap(99, 0);
            // Waits for loading to start and then to end, so the finished load of the old map
            // cannot pass the check.
            assertTrue(Emulator.until(100, () -> !loaded(c)));
            assertTrue(Emulator.until(100, () -> loaded(c)));
            GameScreen.sceneState = 0; // else the fade that loaded the map loads it again and again
            assertTrue(Emulator.until(100, () -> !GameScreen.paused));
        }
        Emulator.stopScripts(c);
        c.enemies.clear();
        c.effects.clear();
        c.props.clear();
        // Cleared so that each tool can be spawned again.
        MoveController.itemOneSpawned = MoveController.itemTwoSpawned = MoveController.itemThreeSpawned = false;
        for (int k = 0; k < 4; k++) { // HP and energy full
            // k | 1 maps 0 to 1 and 2 to 3: each current value becomes its maximum. The maxima (1
            // and 3) are set to themselves.
            MapDataLoader.set(3, 0, k, hero(k | 1));
        }
        c.heroes.setPosition(0, 224, FLOOR);
        // State 0; the last byte is the facing, 3 right and 2 left.
        MapDataLoader.setCellStateFull(c.heroes, 3, 0, (byte) 0, (byte) 3);
        // 224 / 16 = 14 and 287 / 16 = 17: the cell the hero stands in, with 16 px cells.
        c.viewport.centerOn(224 / 16, FLOOR / 16, 16);
        Emulator.frames(2);
        return c;
    }

    /** Waits for the hero to stand again; returns the highest point (smallest y) on the way. */
    static int landing() throws Exception {
        // Starts at FLOOR, so a jump that never rises gives a height of 0.
        int[] top = { FLOOR };
        assertTrue(Emulator.until(40, () -> {
            top[0] = Math.min(top[0], Emulator.canvas().heroes.getY(0));
            return state() == 0;
        }));
        return top[0];
    }

    @Test
    public void walksJumpsTwiceAndLands() throws Exception {
        GameCanvas c = play();
        int x = 224;
        for (int key : new int[] { Emulator.RIGHT, Emulator.LEFT }) {
            Emulator.call("keyPressed", key);
            Emulator.frames(6);
            Emulator.call("keyReleased", key);
            assertTrue(Emulator.until(10, () -> state() == 0));
            // x falls only when LEFT is held, and the hero faces left only after LEFT.
            assertEquals(key == Emulator.LEFT, c.heroes.getX(0) < x);
            assertEquals(key == Emulator.LEFT, c.heroes.isFlipped(0));
            x = c.heroes.getX(0);
        }
        c.heroes.setPosition(0, 224, FLOOR);
        MapDataLoader.setCellStateFull(c.heroes, 3, 0, (byte) 0, (byte) 3);
        Emulator.press(Emulator.UP);
        int single = FLOOR - landing();
        assertTrue(single >= 40);
        assertEquals(FLOOR, c.heroes.getY(0));
        Emulator.press(Emulator.UP);
        // Waits until the hero is airborne (state 5, or more than 30 px up), so the next UP counts
        // as a jump in the air.
        assertTrue(Emulator.until(10, () -> state() == 5 || c.heroes.getY(0) < FLOOR - 30));
        Emulator.press(Emulator.UP); // again in the air
        // The double jump must go more than 16 px above the single one.
        assertTrue(FLOOR - landing() > single + 16);
        assertEquals(FLOOR, c.heroes.getY(0));
    }

    @Test
    public void landsOnPlatformsAndSlopesAndWalksOverAHill() throws Exception {
        GameCanvas c = play();
        // Dropped in state 5 above the platform (x 448-527). It must land on its top, y 191.
        c.heroes.setPosition(0, 480, 120);
        MapDataLoader.setCellState(c.heroes, 3, 0, (byte) 5);
        assertTrue(Emulator.until(30, () -> state() == 0));
        assertEquals(191, c.heroes.getY(0));
        // falling left onto the slope rising to the right (x 48-63)
        c.heroes.setPosition(0, 56, 250);
        // Falling (5) and facing left (2).
        MapDataLoader.setCellStateFull(c.heroes, 3, 0, (byte) 5, (byte) 2);
        assertTrue(Emulator.until(30, () -> state() == 0));
        assertTrue(c.heroes.getY(0) > 271 && c.heroes.getY(0) < FLOOR);
        // over the hill (top 271): up one slope and down the other, walking all the way
        c.heroes.setPosition(0, 32, FLOOR);
        MapDataLoader.setCellStateFull(c.heroes, 3, 0, (byte) 0, (byte) 3);
        // RIGHT stays held until x passes 130, beyond the hill's right end at 111.
        Emulator.call("keyPressed", Emulator.RIGHT);
        int[] top = { FLOOR };
        boolean[] fell = { false };
        assertTrue(Emulator.until(60, () -> {
            top[0] = Math.min(top[0], c.heroes.getY(0));
            fell[0] |= state() == 5;
            return c.heroes.getX(0) > 130;
        }));
        Emulator.call("keyReleased", Emulator.RIGHT);
        // The top must be exactly the hill's 271, and the hero must never be in state 5: walked
        // over, not fallen.
        assertEquals(271, top[0]);
        assertFalse(fell[0]);
        assertEquals(FLOOR, c.heroes.getY(0));
    }

    @Test
    public void attackHitsInFrontOnItsStrikeFrameOnly() throws Exception {
        GameCanvas c = play();
        GameScreen.paused = true; // the strike lasts one tick: the test ticks the hero itself
        Emulator.frames(2);
        try {
            // Calls the hero directly with the game's own FIRE code, not the phone's key code.
            c.heroes.handleKeyPress(GameMath.FIRE);
            c.heroes.handleKeyRelease(GameMath.FIRE);
            int strikes = 0;
            // At most 20 ticks while the attack (state 2) lasts. Each tick with a hit box counts
            // as a strike.
            for (int t = 0; t < 20 && state() == 2; t++) {
                if (c.heroes.getAttackWidth(0) > 0) {
                    strikes++;
                    assertTrue(c.heroes.getAttackOffsetX(0) >= 0); // in front
                }
                c.heroes.update();
            }
            assertEquals(0, state());
            assertEquals(1, strikes);
            assertEquals(0, c.heroes.getAttackWidth(0));
            // A new attack facing left: the whole hit box must lie at or left of the hero, so
            // offset + width <= 0.
            MapDataLoader.setCellStateFull(c.heroes, 3, 0, (byte) 2, (byte) 2); // facing left: mirrored
            for (int t = 0; t < 10 && c.heroes.getAttackWidth(0) == 0; t++) {
                c.heroes.update();
            }
            assertTrue(c.heroes.getAttackOffsetX(0) + c.heroes.getAttackWidth(0) <= 0);
        } finally {
            // Restored even when an assertion fails, so later tests do not start paused.
            GameScreen.paused = false;
        }
    }

    @Test
    public void toolsFallLastAndGo() throws Exception {
        GameCanvas c = play();
        c.heroes.setPosition(0, 520, 191); // the platform's end: the tools land 20 px ahead, on the floor
        // Key t spawns prop slot t with type 201 + t: '*' 201, '#' 202, '9' 203.
        int[] keys = { '*', '#', '9' };
        for (int t = 0; t < 3; t++) {
            int slot = t;
            Emulator.press(keys[t]);
            assertTrue(Emulator.until(20, () -> !c.props.isRemoved(slot)));
            assertEquals(201 + slot, c.props.getType(slot));
            // Each tool must reach the floor or be gone within 40 frames.
            assertTrue(Emulator.until(40, () -> c.props.getY(slot) == FLOOR || c.props.isRemoved(slot)));
            assertEquals(0, state());
        }
        assertTrue(MoveController.itemOneSpawned && MoveController.itemTwoSpawned);
        // the bomb explodes after its fuse (state 2 with a hit box) and goes; spikes and trap after their time
        assertTrue(Emulator.until(40, () -> MapDataLoader.getCellArg(2, 2, 0) == 2 && c.props.getAttackWidth(2) > 0));
        assertTrue(Emulator.until(20, () -> c.props.isRemoved(2) && !MoveController.itemThreeSpawned));
        assertTrue(Emulator.until(150, () -> c.props.isRemoved(0) && c.props.isRemoved(1)));
        assertFalse(MoveController.itemOneSpawned || MoveController.itemTwoSpawned);
    }

    @Test
    public void spinDrainsEnergyThenTiresAndRefills() throws Exception {
        play();
        Emulator.press('7');
        assertEquals(10, state());
        assertTrue(Emulator.until(60, () -> state() == 11));
        // Tiredness comes exactly when energy hits 0.
        assertEquals(0, hero(2));
        assertTrue(Emulator.until(30, () -> state() == 0));
        assertTrue(Emulator.until(30, () -> hero(2) >= 3));
        MapDataLoader.set(3, 0, 2, 0);
        Emulator.press('7'); // no energy, no spin
        assertEquals(0, state());
    }

    @Test
    public void hudShowsHpAndEnergyBars() throws Exception {
        GameCanvas c = play();
        MapDataLoader.set(3, 0, 0, hero(1) / 2);
        MapDataLoader.set(3, 0, 2, hero(3) / 4);
        Image img = Image.createImage(GameCanvas.width, GameCanvas.height);
        java.lang.reflect.Method m = GameScreen.class.getDeclaredMethod("drawHud", Graphics.class);
        m.setAccessible(true);
        m.invoke(c.screen, img.getGraphics());
        int[] px = new int[1];
        // Bars start at x 45 and are 58 px long. If a bar's fill were 29, x 73 must show its
        // colour and x 75 grey.
        int[][] bars = { { 6, GameMath.scaleValue(hero(0), hero(1), 58), 0xff0000 },
                { 22, GameMath.scaleValue(hero(2), hero(3), 58), 0x0000ff } }; // y, filled part of 58, colour
        for (int[] b : bars) {
            assertTrue(b[1] > 5 && b[1] < 50);
            // The fill is kept between 6 and 49 so both sampled pixels stay inside the bar. The
            // pixel at the boundary itself is not checked.
            img.getRGB(px, 0, 1, 45 + b[1] - 1, b[0], 1, 1);
            assertEquals(b[2], px[0] & 0xffffff);
            img.getRGB(px, 0, 1, 45 + b[1] + 1, b[0], 1, 1);
            assertEquals(0xc0c0c0, px[0] & 0xffffff);
        }
    }
}
