import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

import engine.game.quest.BoardUtil;

/** The shipped scripts (/script/*.txt) and quests (/mission.dat), run the way the game runs them. */
public class ScriptTest {
    private GameCanvas c;

    /** A new game in the village (map 6), its city intro running. */
    private void newGame() throws Exception {
        c = Emulator.canvas();
        // A state other than the menu (1) is sent through state 2 first and waited out.
        if (gameState() != 1) {
            GameCanvas.setState((byte) 2);
            waitUntil("menu", () -> gameState() == 1);
        }
        // Reset so the start does not depend on what an earlier test left or saved.
        GameScreen.sceneState = 0;
        GameScreen.hasSave = false;
        GameCanvas.setState((byte) 3);
        // loadStep 4 or more together with a waiting script means the intro's first text is up.
        waitUntil("game", () -> gameState() == 3 && ((Byte) Emulator.field(c, "loadStep")) >= 4
                && !GameScreen.paused && ScriptRunner.waiting);
    }

    /** A new game with its intro skipped and its last line paged away. */
    private void inVillage() throws Exception {
        newGame();
        Emulator.press(Emulator.SOFT_RIGHT);
        pageToEnd();
    }

    /** FIRE on every bottom-box text until the script ends, shows a scene page, opens a sub-screen or the purchase pages. */
    private void pageToEnd() throws Exception {
        // At most 20 pages; a script still talking after that leaves busy set for the caller's
        // asserts to catch.
        for (int i = 0; i < 20 && ScriptRunner.busy && GameScreen.sceneState == 0 && gameState() == 3; i++) {
            waitUntil("text", () -> ScriptRunner.waiting || !ScriptRunner.busy || GameScreen.sceneState != 0
                    || gameState() != 3);
            // On a scene page FIRE would pick a choice, so the test decides there (SOFT_RIGHT or
            // FIRE).
            if (!ScriptRunner.waiting || GameScreen.inScene) {
                break;
            }
            Emulator.press(Emulator.FIRE);
        }
    }

    /** An unpaid product-0 check (the captain, death1): the product-0 page, declined, then the last line. */
    private void declineFullGame() throws Exception {
        waitUntil("offer", () -> gameState() == 4);
        assertEquals(0, ((Integer) Emulator.field(c.screen, "subArg")).intValue()); // product 0
        Emulator.press(Emulator.SOFT_RIGHT);
        waitUntil("back", () -> gameState() == 3);
        pageToEnd();
        assertFalse(ScriptRunner.busy);
    }

    private int gameState() throws Exception {
        // The field holds a Byte; the cast unboxes it to int.
        return (Byte) Emulator.field(c, "state");
    }

    /** Stands the hero at the NPC with that operand (map 6) and presses FIRE. */
    private void talkTo(int operand) throws Exception {
        // A negative index means no NPC with that operand.
        int i = c.npcs.findIndex((short) operand);
        assertTrue("NPC " + operand + " on map 6", i >= 0);
        c.heroes.setPosition(0, c.npcs.getX(i), c.npcs.getY(i));
        // FIRE goes out only once the game has selected this NPC, so it is aimed at it.
        waitUntil("beside", () -> GameScreen.selectedItem == i);
        Emulator.press(Emulator.FIRE);
        assertTrue(ScriptRunner.busy);
    }

    /** Kills a monster, one life left, as the hero's blow on its exposed weak point does (UnitBrain). */
    private void kill(int kind) throws Exception {
        GameScreen.paused = true; // the layers stand still while the test adds to them
        Emulator.frames(1);
        int e = c.enemies.spawn(60, 431, (short) kind, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 90,
                (byte) 0, (short) 0);
        MapDataLoader.refreshCell(c.enemies, 1, e);
        MapDataLoader.set(1, e, 0, 1);
        // performAction is private, hence reflection and setAccessible.
        Method hit = UnitBrain.class.getDeclaredMethod("performAction", int.class, int.class, boolean.class);
        hit.setAccessible(true);
        hit.invoke(c.enemies, 1, e, true);
        // Must run after the hit, or the game stays stopped for the rest of the test.
        GameScreen.paused = false;
    }

    private static void waitUntil(String what, Emulator.Check check) throws Exception {
        // 200 is the limit handed to until; the message names the wait and the scene state it
        // stopped in.
        assertTrue("waiting for " + what + " (sceneState " + GameScreen.sceneState + ")", Emulator.until(200, check));
    }

    @Test
    public void cityIntroIsASceneThatTheRightSoftKeySkips() throws Exception {
        newGame();
        assertTrue(GameScreen.inScene);
        int pc = (Integer) Emulator.field(c.scripts.messageBox, "pc");
        Emulator.press(Emulator.FIRE); // the next page of the scene
        waitUntil("next text", () -> ScriptRunner.waiting);
        // The scene moved on only if its script counter grew.
        assertTrue((Integer) Emulator.field(c.scripts.messageBox, "pc") > pc);
        assertTrue(GameScreen.inScene);
        Emulator.press(Emulator.SOFT_RIGHT);
        waitUntil("bottom box", () -> ScriptRunner.waiting);
        assertFalse(GameScreen.inScene);
        pageToEnd();
        assertFalse(ScriptRunner.busy);
        assertEquals(1, GameScreen.boughtFlag);
        assertEquals(1, GameScreen.unlockedStage);
        assertEquals(1, GameScreen.unlockedCount);
        assertEquals(100, MapDataLoader.get(3, 0, 11)); // the iron sword, equipped
    }

    @Test
    public void theChiefGivesQuestZeroAndTalkingToTheHealerEndsIt() throws Exception {
        inVillage();
        talkTo(13);
        assertTrue(ScriptRunner.waiting);
        pageToEnd();
        assertEquals(14, GameScreen.sceneState); // the treasury
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        waitUntil("script end", () -> !ScriptRunner.busy);
        assertEquals(1, BoardUtil.count());
        assertEquals(0, BoardUtil.getQuestId(0));
        Emulator.press(Emulator.SOFT_RIGHT); // the task page: character page, then left
        Emulator.press(Emulator.LEFT);
        assertEquals(9, GameScreen.sceneState);
        assertEquals("拜访奈美美", BoardUtil.getTitle(0));
        Emulator.press(Emulator.SOFT_RIGHT);
        int diamonds = c.screen.itemStore.getDiamonds();
        talkTo(14);
        pageToEnd();
        assertEquals(3, BoardUtil.getState(0));
        assertEquals(0, BoardUtil.count());
        assertEquals(diamonds + 30, c.screen.itemStore.getDiamonds());
        talkTo(13); // a done quest is not given again
        pageToEnd();
        Emulator.press(Emulator.SOFT_RIGHT);
        Emulator.press(Emulator.SOFT_RIGHT);
        waitUntil("script end", () -> !ScriptRunner.busy);
        assertEquals(0, BoardUtil.count());
    }

    @Test
    public void theHealerOffersRestOnlyWithThirtyDiamonds() throws Exception {
        inVillage();
        c.screen.itemStore.setDiamonds(10);
        talkTo(14);
        pageToEnd();
        assertEquals(20, GameScreen.sceneState); // the triple-diamond offer instead
        Emulator.press(Emulator.SOFT_RIGHT);
        c.screen.itemStore.setDiamonds(30);
        // Fields 0 and 2 are set low first so the rest is seen: afterwards they equal fields 1 and
        // 3.
        MapDataLoader.set(3, 0, 0, 1);
        MapDataLoader.set(3, 0, 2, 0);
        talkTo(14);
        pageToEnd();
        assertEquals(11, GameScreen.sceneState);
        Emulator.press(Emulator.SOFT_LEFT);
        assertEquals(0, c.screen.itemStore.getDiamonds());
        assertEquals(MapDataLoader.get(3, 0, 1), MapDataLoader.get(3, 0, 0));
        assertEquals(MapDataLoader.get(3, 0, 3), MapDataLoader.get(3, 0, 2));
    }

    @Test
    public void killAndFindQuestsRunTheirEndScripts() throws Exception {
        inVillage();
        c.screen.hasItemH = 0;
        talkTo(15); // the merchant: quest 1, then his shop
        pageToEnd();
        assertEquals(5, GameScreen.sceneState);
        Emulator.press(Emulator.SOFT_RIGHT);
        assertEquals(1, BoardUtil.getQuestId(0));
        // Quest 1 needs three kills of kind 100.
        for (int k = 0; k < 3; k++) {
            kill(100);
        }
        assertEquals(3, BoardUtil.getState(1));
        assertTrue(ScriptRunner.busy); // q1end
        pageToEnd();
        // The end script's reward, item 101, is the last entry of the store.
        assertEquals(101, c.screen.itemStore.getItemAt(0, c.screen.itemStore.size() - 1));
        talkTo(16); // the captain: quest 2
        pageToEnd();
        declineFullGame();
        assertEquals(2, BoardUtil.getQuestId(0));
        c.screen.enterMap(1, 0); // the forest, where a chest holds the token (item 5)
        waitUntil("map 1", () -> c.screen.mapId == 1 && !GameScreen.paused && GameScreen.sceneState == 0);
        int chest = -1;
        // All 40 slots are scanned; the last matching chest wins.
        for (int i = 0; i < 40; i++) {
            if (!c.npcs.isRemoved(i) && c.npcs.getType(i) == 1 && c.npcs.getId(i) == 5) {
                chest = i;
            }
        }
        assertTrue(chest >= 0);
        // 28 to its left, then RIGHT turns the hero toward it before the blow.
        c.heroes.setPosition(0, c.npcs.getX(chest) - 28, c.npcs.getY(chest));
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE); // the hero's blow opens it; touching it takes the token
        // chest is reassigned above, so the lambda needs this final copy.
        int at = chest;
        waitUntil("open", () -> c.npcs.getAction(at) == 7);
        c.heroes.setPosition(0, c.npcs.getX(chest), c.npcs.getY(chest));
        waitUntil("q2end", () -> ScriptRunner.busy);
        assertEquals(3, BoardUtil.getState(2));
        pageToEnd();
        assertEquals(26, GameScreen.sceneState); // the script ends on the golden-key offer
        assertFalse(ScriptRunner.busy); // and it has ended
    }

    @Test
    public void theCaptainSailsOnlyWithTheFullGame() throws Exception {
        inVillage();
        c.screen.hasItemH = 0;
        talkTo(16);
        pageToEnd();
        declineFullGame();
        assertEquals(6, c.screen.mapId);
        c.screen.hasItemH = 1; // the test's own purchase
        talkTo(16);
        pageToEnd(); // stops on the question page
        assertTrue(GameScreen.inScene);
        Emulator.press(Emulator.SOFT_RIGHT); // stays
        pageToEnd();
        assertEquals(6, c.screen.mapId);
        talkTo(16);
        pageToEnd();
        Emulator.press(Emulator.FIRE); // sails
        pageToEnd();
        assertEquals(17, c.screen.mapId);
        waitUntil("map 17", () -> !GameScreen.paused && GameScreen.sceneState == 0);
    }

    @Test
    public void theFirstBossEndsTheFreePartUnlessTheFullGameIsBought() throws Exception {
        inVillage();
        c.screen.hasItemH = 0;
        // Set straight, without a map change, so the kill counts as on map 5.
        c.screen.mapId = 5; // the first boss falls on map 5: death1
        kill(105);
        pageToEnd();
        declineFullGame();
        assertEquals(1, GameScreen.unlockedStage);
        // 0 means no command, such as a map change, is left waiting after the refusal.
        assertEquals(0, GameScreen.pendingCommand);
        c.screen.hasItemH = 1;
        kill(105);
        pageToEnd();
        assertEquals(2, GameScreen.unlockedStage); // the cave in the level select
        waitUntil("map 16", () -> c.screen.mapId == 16 && c.screen.mapState == 1 && ScriptRunner.busy); // gstart
    }
}
