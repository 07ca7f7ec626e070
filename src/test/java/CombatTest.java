/*
 * Each test drives the running game: it spawns enemies on the hero's floor, writes their records
 * and the hero's stats through MapDataLoader, presses keys and then polls with bounded
 * Emulator.until calls until hit points, states, modes or layer slots reach the expected values.
 * setUp has to run first because it fills c and fixes the hero's attack and critical stats, and
 * the tests that call it again mid-way get a fresh game before their next case. spawn pauses the
 * screen for one frame so the enemy's record is written before its first tick.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.game.inventory.data.ItemTable;
import org.junit.Test;

/** Enemies (UnitBrain) and the hero on the test map 99: hits, weak points, experience, bosses, death. */
public class CombatTest {
    GameCanvas c;

    /** An enemy on the floor, as ScriptRunner's command 6 spawns one; the layers stand still meanwhile. */
    int spawn(int kind, int x, boolean left) throws Exception {
        GameScreen.paused = true;
        Emulator.frames(1);
        int i = c.enemies.spawn(x, HeroTest.FLOOR, (short) kind, (byte) 0, (byte) 0, left, "", (byte) 0, (byte) 0,
                (byte) 0, (short) 0);
        // The layer slot is filled first, and its record is then refreshed from it; the copy below
        // reads column 0, which hp() treats as hit points.
        MapDataLoader.refreshCell(c.enemies, 1, i);
        MapDataLoader.set(1, i, 7, MapDataLoader.get(1, i, 0));
        GameScreen.paused = false;
        return i;
    }

    static int hp(int i) {
        return MapDataLoader.get(1, i, 0);
    }

    static int state(int i) {
        return MapDataLoader.getCellArg(1, i, 0);
    }

    int[] lastFloat() throws Exception {
        int k = (Integer) Emulator.field(c.screen, "floatIndex");
        // Reads the entry just before floatIndex in a ring of 19, e.g. floatIndex 0 gives row 18
        // and floatIndex 5 gives row 4.
        return ((int[][]) Emulator.field(c.screen, "floatTexts"))[(k + 18) % 19];
    }

    /** Swings once at enemy i; returns the damage it took. */
    int strike(int i) throws Exception {
        // The swing is pressed only once the hero reads state 0; the test fails if that takes
        // longer than the bound of 20.
        assertTrue(Emulator.until(20, () -> HeroTest.state() == 0));
        int before = hp(i);
        Emulator.press(Emulator.FIRE);
        // Removal also ends the wait, so a strike that kills the enemy returns instead of timing
        // out.
        assertTrue(Emulator.until(20, () -> hp(i) != before || c.enemies.isRemoved(i)));
        return before - hp(i);
    }

    void setUp() throws Exception {
        c = HeroTest.play();
        MapDataLoader.set(3, 0, 4, 100); // attack 100: a hit never heals, full damage is >= 91
        // Column 6 at 0 keeps criticals off, so the first strike below falls in the plain range;
        // setting it to 1000 later forces them.
        MapDataLoader.set(3, 0, 6, 0);
    }

    @Test
    public void hitsShowFloatingNumbersAndSparksAndCriticalsDiffer() throws Exception {
        setUp();
        int i = spawn(102, 250, true);
        // 500 hit points keep the enemy alive, so the damage is the whole drop in hp.
        MapDataLoader.set(1, i, 0, 500);
        int damage = strike(i);
        assertTrue(damage >= 21 && damage <= 39); // 30% of the attack, +-9
        // Column 3 of the floating text holds the damage shown and column 4 is 0 for a plain hit
        // and 1 for a critical.
        assertEquals(damage, lastFloat()[3]);
        assertEquals(0, lastFloat()[4]);
        assertEquals(6, state(i));
        assertEquals(204, c.effects.getType(0));
        assertEquals(i, c.effects.getOperand(0)); // on the enemy, then gone
        assertTrue(Emulator.until(10, () -> c.effects.isRemoved(0)));
        MapDataLoader.set(3, 0, 6, 1000); // always critical: twice the damage, the other digits
        c.enemies.setPosition(i, 250, HeroTest.FLOOR);
        damage = strike(i);
        // Twice the plain range: 2 × 30 = 60, with the ±9 spread giving 51 to 69.
        assertTrue(damage >= 51 && damage <= 69);
        assertEquals(1, lastFloat()[4]);
        for (int k = 0; k < 20; k++) { // a random range also runs downward, between its ends
            int v = GameMath.randomRange(10, 0);
            assertTrue(v > 0 && v <= 10);
        }
    }

    @Test
    public void enemiesFreezeForScriptsAndTurnToTheHeroInSight() throws Exception {
        setUp();
        int i = spawn(104, 300, false); // facing away from the hero, who is in its sight
        ScriptRunner.busy = true;
        // While a script is busy, the enemy reads hold state 1 and, for the 20 frames that follow,
        // keeps x 300 and state 0.
        assertTrue(Emulator.until(30, () -> c.enemies.getHoldState(i) == 1));
        Emulator.frames(20);
        assertEquals(300, c.enemies.getX(i));
        assertEquals(0, state(i));
        ScriptRunner.busy = false;
        // After release it turns (flipped) towards the hero at lower x and then walks left, below
        // 290.
        assertTrue(Emulator.until(30, () -> state(i) == 3 && c.enemies.isFlipped(i)));
        assertTrue(Emulator.until(30, () -> c.enemies.getX(i) < 290));
    }

    @Test
    public void eachWeakPointExposesItsEnemyToFullDamage() throws Exception {
        setUp();
        // Each row pairs an enemy kind with the key pressed to expose it.
        int[][] cases = { { 100, '*' }, { 101, '9' }, { 104, '#' }, { 102, '9' } };
        for (int[] k : cases) {
            setUp();
            int i = spawn(k[0], 250, true);
            MapDataLoader.set(1, i, 0, 500);
            c.enemies.setHoldState(i, (byte) 2); // stays where it is
            Emulator.press(k[1]);
            if (k[0] == 102) { // the slime has no weak point: the bomb blows it away
                assertTrue(Emulator.until(60, () -> c.enemies.isRemoved(i)));
                continue;
            }
            // Mode 1 with state 13 is what each exposed kind must reach; a hit then moves it to
            // state 14.
            assertTrue("kind " + k[0], Emulator.until(60, () -> c.enemies.getMode(i) == 1 && state(i) == 13));
            assertTrue(k[0] != 104 || c.props.isRemoved(1)); // the trap is spent
            c.enemies.setHoldState(i, (byte) 0);
            assertTrue(strike(i) >= 91);
            assertEquals(14, state(i));
            if (k[0] == 100) { // away from the spikes the weak point closes after its time
                c.enemies.setPosition(i, 350, HeroTest.FLOOR);
                assertTrue(Emulator.until(80, () -> c.enemies.getMode(i) == 0));
            }
        }
    }

    @Test
    public void bossesNeedTheTrapAndTheBomb() throws Exception {
        setUp();
        Emulator.press('#');
        assertTrue(Emulator.until(20, () -> !c.props.isRemoved(1)));
        int b = spawn(103, 300, true); // its strike lands on the trap
        // The same (2, 2) state that makes a kind 102 enemy advance and strike in the last test.
        MapDataLoader.setCellStateFull(c.enemies, 1, b, (byte) 2, (byte) 2);
        assertTrue(Emulator.until(40, () -> c.enemies.getMode(b) == 1));
        assertTrue(c.props.isRemoved(1));
        setUp();
        Emulator.press('#');
        assertTrue(Emulator.until(20, () -> !c.props.isRemoved(1)));
        int d = spawn(105, 250, true);
        MapDataLoader.setCellStateFull(c.enemies, 1, d, (byte) 1, (byte) 2); // starts to move on the trap
        assertTrue(Emulator.until(10, () -> state(d) == 8));
        Emulator.press('9');
        assertTrue(Emulator.until(50, () -> state(d) == 11));
        assertTrue(strike(d) >= 91);
    }

    @Test
    public void killsLevelUpTheGearAndTheMap27BossOpensNpc91() throws Exception {
        setUp();
        MapDataLoader.set(3, 0, 11, 100);
        MapDataLoader.set(3, 0, 12, 110);
        // Column 14 is set one short of ItemTable.getInt(100, 12), so this single kill reaches it,
        // after which column 14 reads 0 and column 11 holds ItemTable.getInt(100, 15).
        MapDataLoader.set(3, 0, 14, ItemTable.getInt(100, 12) - 1);
        MapDataLoader.set(3, 0, 15, 10);
        int i = spawn(102, 250, true);
        // One hit point, so the strike kills.
        MapDataLoader.set(1, i, 0, 1);
        strike(i);
        assertTrue(c.enemies.isRemoved(i));
        assertEquals(ItemTable.getInt(100, 15), MapDataLoader.get(3, 0, 11));
        assertEquals(0, MapDataLoader.get(3, 0, 14));
        assertEquals(20, ((Number) Emulator.field(c.screen, "hintIndex")).intValue()); // 武器升级
        assertEquals(10 + MapDataLoader.get(1, i, 6), MapDataLoader.get(3, 0, 15)); // the reward is added
        c.screen.hasItemA = 1; // double experience, bought
        int j = spawn(102, 250, true);
        MapDataLoader.set(1, j, 0, 1);
        strike(j);
        c.screen.hasItemA = 0;
        // The first kill added the reward once and this one adds it twice, e.g. with a reward of
        // 5: 10 + 5 + 10 = 25 = 10 + 3 × 5.
        assertEquals(10 + 3 * MapDataLoader.get(1, j, 6), MapDataLoader.get(3, 0, 15));

        Emulator.stopScripts(c);
        c.screen.mapId = 27;
        MapDataLoader.set(3, 0, 4, 100);
        // Operand 91 is the key findIndex matches below.
        c.npcs.spawn(400, HeroTest.FLOOR, (short) 12, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 91, (byte) 0,
                (short) 0);
        int boss = spawn(105, 250, true);
        MapDataLoader.set(1, boss, 0, 1);
        strike(boss);
        assertTrue(c.enemies.isRemoved(boss));
        // Killing kind 105 on map 27 sets this NPC's action to 2.
        assertEquals(2, c.npcs.getAction(c.npcs.findIndex((short) 91)));
        assertTrue(ScriptRunner.busy); // its death script runs
        Emulator.stopScripts(c);
        c.npcs.clear();
    }

    @Test
    public void hazardsAndEnemyStrikesHurtTheHeroAndNoHpLeavesForTheMenu() throws Exception {
        setUp();
        c.npcs.spawn(224, HeroTest.FLOOR, (short) 4, (byte) 0, (byte) 1, false, "", (byte) 0, (byte) 0, (byte) 0,
                (short) 0); // a hazard, always up, under the hero
        assertTrue(Emulator.until(10, () -> HeroTest.state() == 6));
        // The hazard under the hero at x 224 must take more than 15 off hero(0) compared with
        // hero(1).
        assertTrue(HeroTest.hero(0) < HeroTest.hero(1) - 15); // about 30
        c.npcs.clear();
        setUp();
        int i = spawn(102, 250, true);
        MapDataLoader.setCellStateFull(c.enemies, 1, i, (byte) 2, (byte) 2); // advance and strike
        assertTrue(Emulator.until(30, () -> HeroTest.state() == 6));
        assertTrue(HeroTest.hero(0) < HeroTest.hero(1));
        // One hit point left, so the enemy's next strike brings hero(0) to 0.
        MapDataLoader.set(3, 0, 0, 1);
        c.heroes.setPosition(0, 224, HeroTest.FLOOR);
        c.enemies.setPosition(i, 250, HeroTest.FLOOR);
        MapDataLoader.setCellStateFull(c.enemies, 1, i, (byte) 0, (byte) 2);
        MapDataLoader.setCellStateFull(c.enemies, 1, i, (byte) 2, (byte) 2);
        assertTrue(Emulator.until(30, () -> HeroTest.hero(0) == 0));
        // With no hit points left, the canvas must reach state 1 within 100 polls.
        assertTrue(Emulator.until(100, () -> HeroTest.canvasState(c) == 1));
    }
}
