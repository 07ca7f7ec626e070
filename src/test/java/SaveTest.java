/*
 * Drives a game through saving at the signpost, a return to the main menu and a continue, then
 * checks the saved record bytes and the restored state against values set before saving. A second
 * test walks the in-game menu's four entries and the sound toggle. Both tests share menu and
 * toMainMenu, and toMainMenu relies on entry 3 being the main-menu return.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import engine.game.quest.BoardUtil;

/** The save signpost, continuing, the in-game menu. */
public class SaveTest extends Play {
	/**
	 * The selection wraps over four entries (see inGameMenuPages), so an entry outside 0 to 3
	 * would loop forever.
	 */
	static void menu(GameScreen s, int entry) throws Exception {
		if (GameScreen.sceneState != 1) k(SL);
		while (get(s, "menuSel") != entry) k(D);
		k(F);
	}

	static void toMainMenu(GameCanvas c) throws Exception {
		menu(c.screen, 3);
		k(SL); // 回主菜单: 是
		// Polls up to 50 times, then asserts so that a timeout fails here.
		Emulator.until(50, () -> st(c) == 1);
		assertEquals(1, st(c));
	}

	@Test
	public void signpostSavesAndContinueLoadsItAll() throws Exception {
		// Clears any old save so the record read below is this test's own.
		deleteSave();
		GameCanvas c = game();
		GameScreen s = c.screen;
		script(c, "npc1", "npc1", 14); // gives quest 0
		k(SR, SR);
		s.itemStore.setDiamonds(123);
		s.itemStore.addItem(111, 1);
		s.bagItems[3] = 1; // chest 3 opened
		s.unlockedStages[2] = 1;
		MapDataLoader.set(3, 0, 0, 77);
		int k = 0;
		while (c.npcs.isRemoved(k) || c.npcs.getType(k) != 12 || c.npcs.getParam(k) != 1) k++;
		int sign = k;
		c.heroes.setPosition(0, c.npcs.getX(sign), c.npcs.getY(sign));
		Emulator.until(20, () -> GameScreen.selectedItem == sign);
		// Taken before saving so they can be compared after the continue.
		int x = c.heroes.getX(0), quests = BoardUtil.count();
		k(F);
		assertEquals(27, GameScreen.hintIndex); // 存储成功
		RecordStore rs = RecordStore.openRecordStore("jmd", false);
		byte[] r = rs.getRecord(1);
		rs.closeRecordStore();
		// Record layout read here: bytes 0 to 3 hold the map, 20 to 23 the hero x, byte 6+n stage
		// n, byte 28+n chest n.
		assertEquals(6, SaveData.toInt(r[0], r[1], r[2], r[3])); // map
		assertEquals(x, SaveData.toInt(r[20], r[21], r[22], r[23]));
		assertEquals(1, r[6 + 2]); // stage 2
		assertEquals(1, r[28 + 3]); // chest 3
		toMainMenu(c);
		choose(CONTINUE);
		s = loaded().screen;
		assertEquals(6, s.mapId);
		assertEquals(x, c.heroes.getX(0));
		assertEquals(123, s.itemStore.getDiamonds());
		// Reads the private entries Vector; the first int of its last element is the item added
		// last.
		assertEquals(111, ((int[]) ((Vector<?>) Emulator.field(s.itemStore, "entries")).lastElement())[0]);
		assertEquals(1, s.bagItems[3]);
		assertEquals(1, s.unlockedStages[2]);
		assertEquals(77, hero(0));
		assertEquals(quests, BoardUtil.count());
		// With a save present, NEW lands on page 10 instead of starting.
		assertEquals(10, st(choose(NEW))); // asks before overwriting
	}

	@Test
	public void inGameMenuPages() throws Exception {
		GameCanvas c = game();
		k(SL);
		int sel = get(c.screen, "menuSel");
		k(U);
		// Wraps, so from entry 0 it lands on (0+3)%4 = 3.
		assertEquals((sel + 3) % 4, get(c.screen, "menuSel"));
		int[] pages = { 0, 28, 29, 30 }; // 继续游戏, 游戏帮助, 音乐设置, 回主菜单
		for (int i = 0; i < 4; i++) {
			menu(c.screen, i);
			assertEquals(pages[i], GameScreen.sceneState);
			// Entries 1 to 3 open a page that must be left before the next menu call.
			if (i > 0) k(SR);
		}
		boolean on = GameCanvas.soundEnabled;
		menu(c.screen, 2);
		k(SL, SR);
		assertEquals(!on, GameCanvas.soundEnabled);
		toMainMenu(c);
	}
}
