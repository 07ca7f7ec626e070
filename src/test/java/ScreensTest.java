/*
 * Checks the character, bag and task pages, equipping and discarding, and shop trades, each from a
 * fresh game. Expected numbers come from ItemTable columns (3 price, 8 HP, 10 defence), so item
 * stats can change without editing these tests.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import engine.game.inventory.data.ItemTable;

/** Character, bag and task pages, shop (resting at the healer: ScriptTest). */
public class ScreensTest extends Play {
	@Test
	public void characterBagAndTaskPages() throws Exception {
		game();
		// Parallel arrays: step i presses keys[i] and expects pages[i], so their orders must
		// match.
		int[] pages = { 8, 4, 9, 8, 9, 0 }; // right soft key, then right, right, right, left, back
		int[] keys = { SR, R, R, R, Emulator.LEFT, SR };
		for (int i = 0; i < 6; i++) {
			k(keys[i]);
			assertEquals(pages[i], GameScreen.sceneState);
		}
	}

	@Test
	public void bagEquipsAndDiscards() throws Exception {
		GameScreen s = game().screen;
		int n = s.itemStore.size(), hp = hero(1), def = hero(5), worn = hero(12);
		s.itemStore.addItem(111, 1); // 铁盾: +25 HP, +6 defence
		k(SR, R);
		while (s.itemStore.getSelectedItem() != 111) k(D);
		k(F, F); // 装备
		assertEquals(111, hero(12));
		// The previously worn item returns to the bag and becomes the selection.
		assertEquals(worn, s.itemStore.getSelectedItem());
		// Equipping swaps stats: with a worn item of 10 HP, HP becomes hp + 25 - 10.
		assertEquals(hp + 25 - ItemTable.getInt(worn, 8), hero(1));
		assertEquals(def + 6 - ItemTable.getInt(worn, 10), hero(5));
		k(F, D, F); // 丢弃
		// Item 111 left the bag by being equipped, so dropping the swapped-out item brings the
		// size back to n.
		assertEquals(n, s.itemStore.size());
	}

	@Test
	public void shopBuysAndSells() throws Exception {
		GameCanvas c = game();
		GameScreen s = c.screen;
		script(c, "npc3", "npc3", 5);
		while (get(s, "toggleSel") != 0) k(D);
		k(F); // 买装备
		int item = s.commerce.getSelectedItem(), price = ItemTable.getInt(item, 3), n = s.itemStore.size();
		// One diamond short, so the purchase is refused.
		s.itemStore.setDiamonds(price - 1);
		k(F, F); // refused
		s.itemStore.setDiamonds(price + 5);
		k(F, F);
		assertEquals(n + 1, s.itemStore.size());
		assertEquals(5, s.itemStore.getDiamonds());
		k(SR, D, F); // 卖装备
		while (s.itemStore.getSelectedItem() != item) k(D);
		k(F, F);
		assertEquals(n, s.itemStore.size());
		// Selling pays half the price with integer division: a price of 25 gives 5 + 12 = 17.
		assertEquals(5 + price / 2, s.itemStore.getDiamonds());
	}
}
