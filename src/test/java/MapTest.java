import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import engine.map.MathUtil;

/** The maps and their objects, played through the game's own code. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    /**
     * The methods run in name order, a_ to f_. They share this canvas and whatever state each test
     * leaves; go sets it.
     */
    private static GameCanvas c;

    @Test
    public void a_signpostsOpenLevelSelectSaveAndTravel() throws Exception {
        go(6, 0);
        // These three values leave exactly one place open in the travel list (see the DOWN below).
        GameScreen.unlockedStage = 1;
        GameScreen.boughtFlag = 1;
        GameScreen.unlockedCount = 1;
        // Signposts are kind 12, keyed by operand: 99 level select, 12 save, 98 travel.
        int level = find(12, 99), save = find(12, 12), travel = find(12, 98);
        stand(c.npcs.getX(level), 431);
        assertEquals(level, GameScreen.selectedItem);
        Emulator.press(Emulator.FIRE);
        // Scene 6 is the level select; SOFT_RIGHT closes it back to 0.
        assertEquals(6, GameScreen.sceneState);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(0, GameScreen.sceneState);
        stand(c.npcs.getX(save), 431);
        Emulator.press(Emulator.FIRE);
        assertEquals(27, GameScreen.hintIndex);
        byte[] saved = SaveData.readRecord((byte) 1, 4);
        // The first four bytes of record 1 hold the saved map id, 6.
        assertEquals(6, SaveData.toInt(saved[0], saved[1], saved[2], saved[3]));
        stand(c.npcs.getX(travel), 431);
        Emulator.press(Emulator.FIRE);
        assertEquals(7, GameScreen.sceneState);
        Emulator.press(Emulator.DOWN); // one place open: the village
        Emulator.press(Emulator.FIRE);
        settle();
        assertEquals(6, c.screen.mapId);
        assertEquals(416, c.heroes.getX(0));
    }

    @Test
    public void b_portalTakesTheHeroToTheTargetEntrance() throws Exception {
        go(6, 0);
        stand(8, 431); // the sea: a flag-0 portal, dead on map 6
        Emulator.frames(4);
        assertEquals(0, GameScreen.sceneState);
        assertEquals(6, c.screen.mapId);
        stand(39 * 16 + 8, 431); // the way to the forest
        settle();
        assertEquals(0, c.screen.mapId);
        short[] e = MathUtil.getEntrance((byte) 0);
        // The hero arrives one column right of the entrance's cells and one row below them, less 1
        // px, so his feet sit on the solid cell (value 1) beneath.
        assertEquals(MathUtil.columnToX((short) (e[1] + e[3] + 1)), c.heroes.getX(0));
        assertEquals(MathUtil.rowToY((short) (e[0] + e[2] + 1)) - 1, c.heroes.getY(0));
        assertEquals(1, MathUtil.cellValue(c.heroes.getX(0), c.heroes.getY(0) + 1));
    }

    @Test
    public void c_signZoneRunsItsScriptOnce() throws Exception {
        go(0, 0);
        // Cleared so the test can see the zone set it to 1 on its first run.
        c.screen.unlockedStages[0] = 0;
        stand(5 * 16 + 8, 431); // sign zone 7
        assertTrue(ScriptRunner.busy);
        assertEquals(1, c.screen.unlockedStages[0]);
        // The script is ended, then the hero steps off and back on: the zone must not run again.
        quiet();
        stand(64, 431);
        stand(5 * 16 + 8, 431);
        assertFalse(ScriptRunner.busy);
    }

    @Test
    public void d_chestGivesDiamondsUpTo999AndStaysOpen() throws Exception {
        c = Emulator.canvas();
        // Bag slot 0 at 0 means the chest is unopened. It is set before go so the map loads the
        // chest shut.
        c.screen.bagItems[0] = 0;
        go(0, 0);
        c.screen.itemStore.setDiamonds(0);
        int chest = openChest();
        // The chest gives 30 diamonds, shows action 6 (open) and marks bag slot 0 as 1.
        assertEquals(30, c.screen.itemStore.getDiamonds());
        assertEquals(6, c.npcs.getAction(chest));
        assertEquals(1, c.screen.bagItems[0]);
        // After a reload the chest stays open while its bag slot is 1.
        go(0, 0);
        assertEquals(6, c.npcs.getAction(find(1, 0)));
        c.screen.bagItems[0] = 0;
        go(0, 0);
        // 990 + 30 is capped at 999.
        c.screen.itemStore.setDiamonds(990);
        openChest();
        assertEquals(999, c.screen.itemStore.getDiamonds());
    }

    @Test
    public void e_platformCarriesTheHeroAndTurnsAtItsMark() throws Exception {
        go(1, 0);
        int p = find(2, 0);
        c.npcs.setX(p, 496); // moving right, 16 px before the mark in column 32
        stand(496, 431);
        assertTrue(MoveController.onPlatform);
        // Ten frames carry the platform past its mark; action 3 means moving left.
        Emulator.frames(10);
        assertEquals(3, c.npcs.getAction(p)); // turned: now moving left
        // The offset is taken after the turn. The hero then moves with the platform at the same
        // offset and height.
        int x = c.heroes.getX(0), offset = x - c.npcs.getX(p);
        Emulator.frames(5);
        assertTrue(c.heroes.getX(0) < x);
        assertEquals(offset, c.heroes.getX(0) - c.npcs.getX(p));
        assertEquals(431, c.heroes.getY(0));
    }

    @Test
    public void f_bombSwitchAndTrapPlateWorkTheirGates() throws Exception {
        go(8, 0);
        // The gate is the slot of id 40, and the switch is kind 3 with operand 60. Action 5 is
        // shut, 3 open; the switch pressed is 2.
        int gate = c.npcs.findIndex((short) 40), sw = find(3, 60);
        assertEquals(5, c.npcs.getAction(gate));
        stand(328, 271); // into the shut gate: pushed out
        // The shut gate pushes the hero at least one cell away.
        assertTrue(Math.abs(c.heroes.getX(0) - 328) >= 16);
        stand(248, 271);
        Emulator.press('9'); // the bomb
        Emulator.frames(40);
        assertEquals(2, c.npcs.getAction(sw));
        assertEquals(3, c.npcs.getAction(gate));
        stand(328, 271); // the open gate lets the hero through
        assertEquals(328, c.heroes.getX(0));

        go(19, 0);
        gate = c.npcs.findIndex((short) 41);
        int plate = find(5, 61);
        assertEquals(5, c.npcs.getAction(gate));
        stand(276, 271);
        Emulator.press('#'); // the trap falls on the plate
        Emulator.frames(15);
        assertEquals(2, c.npcs.getAction(plate));
        assertEquals(3, c.npcs.getAction(gate));
        // Afterwards the plate returns to 0 and the gate shuts again.
        MapDataLoader.set(2, 1, 0, MapDataLoader.get(2, 1, 1)); // the trap's time is up
        Emulator.frames(4);
        assertEquals(0, c.npcs.getAction(plate));
        assertEquals(5, c.npcs.getAction(gate));
    }

    // the hero hits the chest of bag slot 0 on map 0 from its left and takes what it shows
    private static int openChest() throws Exception {
        int chest = find(1, 0);
        assertEquals(0, c.npcs.getAction(chest));
        // One cell left of the chest and facing right, so the FIRE strike reaches it.
        stand(c.npcs.getX(chest) - 16, c.npcs.getY(chest));
        Emulator.press(Emulator.FIRE);
        Emulator.frames(12);
        assertEquals(6, c.npcs.getAction(chest));
        return chest;
    }

    // the live layer-0 slot of a kind (and operand, or bag slot for chests)
    private static int find(int kind, int key) {
        for (int i = 0; i < c.npcs.size(); i++) {
            if (!c.npcs.isRemoved(i) && c.npcs.getType(i) == kind
                    && (kind == 1 ? c.npcs.getParam(i) : kind == 2 ? 0 : c.npcs.getOperand(i)) == key) {
                return i;
            }
        }
        throw new AssertionError("no kind " + kind + " key " + key + " on map " + c.screen.mapId);
    }

    // puts the hero there, standing and facing right, and lets three frames pass
    private static void stand(int x, int y) throws Exception {
        MapDataLoader.setCellStateFull(c.heroes, 3, 0, (byte) 0, (byte) 3);
        c.heroes.setPosition(0, x, y);
        Emulator.frames(3);
    }

    // in the game on map id (loaded again when it is already there), scripts and enemies out of the way
    private static void go(int id, int entrance) throws Exception {
        c = Emulator.canvas();
        // setState is called only when not already in play.
        if (((Byte) Emulator.field(c, "state")).intValue() != 3) {
            GameCanvas.setState((byte) 3);
            Emulator.frames(2);
        }
        // Any earlier map change must end before enterMap starts a new one.
        settle();
        GameScreen.sceneState = 0;
        c.screen.enterMap(id, entrance);
        settle();
        assertEquals(id, c.screen.mapId);
    }

    // waits for the fade, the loading and the fade-in to end
    private static void settle() throws Exception {
        for (int i = 0; i < 150; i++) {
            Emulator.frames(1);
            // Done only when loaded, with no scene, not paused and no transition. At most 150
            // frames.
            if (((Byte) Emulator.field(c, "loadStep")).intValue() >= 4 && GameScreen.sceneState == 0 && !GameScreen.paused
                    && !((Boolean) Emulator.field(c.screen, "transitionActive")).booleanValue()) {
                quiet();
                return;
            }
        }
        throw new AssertionError("the map change never ended: sceneState " + GameScreen.sceneState);
    }

    private static void quiet() throws Exception {
        Emulator.stopScripts(c);
        c.enemies.clear();
        // HP refilled to its maximum.
        MapDataLoader.set(3, 0, 0, MapDataLoader.get(3, 0, 1));
        MapDataLoader.setCellStateFull(c.heroes, 3, 0, (byte) 0, (byte) 3);
    }
}
