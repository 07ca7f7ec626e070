import static org.junit.Assert.*;

import java.lang.reflect.*;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The main menu. */
public class MenuTest extends Play {
	@Test
	public void newGameAsksFirst() throws Exception {
		MainMenuScreen m = choose(NEW);
		// State 10 asks before a new game. SR goes back to the list (3); SL starts the game on map
		// 6.
		assertEquals(10, st(m)); // 覆盖存档是否继续
		k(SR);
		assertEquals(3, st(m));
		choose(NEW);
		k(SL);
		assertEquals(6, loaded().screen.mapId);
	}

	@Test
	public void continueWithoutSave() throws Exception {
		// With no record store left, CONTINUE shows state 9.
		deleteSave();
		MainMenuScreen m = choose(CONTINUE);
		assertEquals(9, st(m)); // 无存档
		// The left soft key box must be blank and the right one drawn.
		assertEquals(0, ink(m, 0, 300)); // soft keys: none, 返回
		assertTrue(ink(m, 180, 300) > 0);
		k(SR);
		assertEquals(3, st(m));
	}

	@Test
	public void soundSwitchHolds() throws Exception {
		boolean on = GameCanvas.soundEnabled;
		assertTrue(ink(choose(SOUND), 0, 300) > 0); // 切换
		// SL toggles the sound, SR leaves. A second round must undo the first.
		k(SL, SR);
		choose(SOUND);
		assertEquals(!on, GameCanvas.soundEnabled);
		k(SL, SR);
		assertEquals(on, GameCanvas.soundEnabled);
	}

	// the shipped texts fit one page of this emulator's font: after a line of each, a longer one
	@Test
	public void helpAndAboutPages() throws Exception {
		GameCanvas c = Emulator.canvas();
		for (int id : new int[] { HELP, ABOUT }) {
			MainMenuScreen m = choose(id);
			String shipped = id == HELP ? "游戏简介：" : "客服邮箱：";
			assertTrue(Emulator.field(c.textBox, "lines").toString().contains(shipped));
			c.textBox.setText("1#r2#r3#r4#r5#r6#r7#r8#r9#r0#r1#r2#r3", 200, 100, false, 0, -1);
			// The 13-part text spans three pages; DOWN turns to page 2.
			k(D);
			assertEquals(2, c.textBox.getPage());
			assertTrue(ink(m, 90, 295) > 0); // "2 / 3"
			k(U, SR);
			assertEquals(1, c.textBox.getPage());
			assertEquals(3, st(m));
		}
	}

	// CMidlet.exitApp and platformRequest are stood in for: nothing ends
	@Test
	public void exitAndMoreGames() throws Exception {
		Emulator.canvas();
		Object[] real = { null, null };
		int[] exits = { 0 };
		// Swaps MIDletBridge's emulator for a proxy. platformRequest only records its argument and
		// returns whether it was null; every other call goes to the real one, kept in real[0].
		real[0] = put(MIDletBridge.class, null, "emulator", Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { MicroEmulator.class }, (p, m, a) -> m.getName().equals("platformRequest")
						? (real[1] = a[0]) == null : m.invoke(real[0], a)));
		CMidlet[] fake = { null };
		Thread t = new Thread(() -> fake[0] = new CMidlet() { // in a thread of its own: no MIDlet context here
			public void exitApp() {
				exits[0]++;
			}
		});
		t.start();
		t.join();
		// entry, keys, exits, address opened: 否; 是 退出; 是 确认; more games 否; 是
		int[][] runs = { { EXIT, SL, 0, 0 }, { EXIT, SR, SR, 1, 0 }, { EXIT, SR, SL, 1, 1 }, { MORE, SR, 0, 0 },
				{ MORE, SL, 1, 1 } };
		try {
			for (int[] run : runs) {
				exits[0] = 0;
				real[1] = null;
				put(MainMenuScreen.class, list(), "midlet", fake[0]);
				MainMenuScreen m = choose(run[0]);
				// Only the keys: each run's last two entries are the expected exit count and
				// whether an address was opened.
				for (int i = 1; i < run.length - 2; i++) k(run[i]);
				assertEquals(run[run.length - 2], exits[0]);
				assertEquals(run[run.length - 1] == 0 ? null : "http://portal.example/gamecms/go/jpgd", real[1]);
				// After an exit the menu shows state 11; otherwise it is back at the list.
				assertEquals(exits[0] == 0 ? 3 : 11, st(m));
			}
		} finally {
			// Restores the real emulator and the canvas's own midlet in the menu, even on failure.
			put(MIDletBridge.class, null, "emulator", real[0]);
			put(MainMenuScreen.class, list(), "midlet", Emulator.field(Emulator.canvas(), "midlet"));
		}
	}
}

/** What the screen tests share: keys, the menu list, a new game. */
class Play {
	/**
	 * The same key codes as Emulator's.
	 */
	static final int F = -5, U = -1, D = -2, R = -4, SL = -6, SR = -7; // as Emulator's
	/**
	 * The ids held in menuOptionIds.
	 */
	static final int NEW = 3, CONTINUE = 4, MORE = 5, SOUND = 6, HELP = 7, ABOUT = 8, EXIT = 9;

	static void k(int... keys) throws Exception {
		for (int key : keys) Emulator.press(key);
	}

	static int st(Object o) throws Exception {
		return get(o, "state");
	}

	static int get(Object o, String name) throws Exception {
		return ((Number) Emulator.field(o, name)).intValue();
	}

	static int hero(int k) {
		return MapDataLoader.get(3, 0, k);
	}

	/** Sets a field (o null: a static one), returns its old value. */
	static Object put(Class<?> c, Object o, String name, Object v) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		Object old = f.get(o);
		f.set(o, v);
		return old;
	}

	/** The main menu's list, from wherever the game is. */
	static MainMenuScreen list() throws Exception {
		GameCanvas c = Emulator.canvas();
		// setState 2 leads to state 1, the menu. The loop waits for it and for the menu to reach
		// state 2 or more.
		if (st(c) != 1) GameCanvas.setState((byte) 2);
		for (int i = 0; i < 200 && (st(c) != 1 || st(c.menu) < 2); i++) {
			Emulator.frames(1);
			// Every 20 frames SOFT_LEFT answers the sound question, in case the splash is showing.
			if (i % 20 == 19) k(SL); // the splash's sound question
		}
		// State 2 needs FIRE to open the list, as in passSplash.
		if (st(c.menu) == 2) k(F);
		// Forced to the list state with LogoScreen.exitState reset, whatever sub-page was open.
		put(MainMenuScreen.class, c.menu, "state", (byte) 3);
		LogoScreen.exitState = 0;
		return c.menu;
	}

	static MainMenuScreen choose(int id) throws Exception {
		// RIGHT steps through the options until the id is selected. An id missing from the menu
		// never ends the loop.
		MainMenuScreen m = list();
		while (((byte[]) Emulator.field(m, "menuOptionIds"))[m.selectedIndex] != id) k(R);
		k(F);
		return m;
	}

	static GameCanvas loaded() throws Exception {
		GameCanvas c = Emulator.canvas();
		// The result of until is not checked, so this may return before loading ends.
		Emulator.until(100, () -> st(c) == 3 && get(c, "loadStep") >= 4 && c.screen.itemStore != null);
		return c;
	}

	/** A new game, past its opening script. */
	static GameCanvas game() throws Exception {
		choose(NEW);
		k(SL);
		GameCanvas c = loaded();
		// At most 300 rounds: SR in a scene, FIRE for other script text, a frame when no script
		// runs.
		for (int i = 0; i < 300 && (ScriptRunner.busy || GameScreen.paused || GameScreen.sceneState != 0); i++)
			if (ScriptRunner.busy) k(GameScreen.inScene ? SR : F);
			else Emulator.frames(1);
		return c;
	}

	/** Runs a shipped script as its NPC does, FIRE through its text, until it opens sub-screen scene. */
	static void script(GameCanvas c, String name, String label, int scene) throws Exception {
		c.scripts.run(name, label);
		// Set as the NPC would set it when starting the script.
		ScriptRunner.busy = true;
		for (int i = 0; i < 20 && GameScreen.sceneState != scene; i++) k(F);
		assertEquals(scene, GameScreen.sceneState);
	}

	static void deleteSave() throws Exception {
		Emulator.canvas();
		String[] names = RecordStore.listRecordStores();
		// Deletes every record store whose name has that prefix.
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].startsWith("jmd")) RecordStore.deleteRecordStore(names[i]);
	}

	/** Lit pixels in a 60x20 box of the menu page. */
	static int ink(MainMenuScreen m, int x, int y) {
		Image img = Image.createImage(240, 320);
		m.paint(img.getGraphics());
		int[] px = new int[60 * 20];
		img.getRGB(px, 0, 60, x, y, 60, 20);
		int n = 0;
		// A pixel counts as lit when its RGB is not black.
		for (int p : px) n += (p & 0xffffff) != 0 ? 1 : 0;
		return n;
	}
}
