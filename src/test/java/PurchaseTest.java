import static org.junit.Assert.*;

import org.junit.Test;

/** The 宝库, an offer, the purchase pages, the SMS billing stand-in. */
public class PurchaseTest extends Play {
	/** The billing stand-in's test switch (stubs/ compiles after the tests: by reflection). */
	static void accept(boolean on) throws Exception {
		// Sends succeed only while this is on. Each test that turns it on turns it off in finally,
		// so refusal is the default.
		Class.forName("org.microemu.cldc.sms.Connection").getMethod("acceptForTest", boolean.class).invoke(null, on);
	}

	/** A new game, nothing saved or bought, in the 宝库 the chief's script opens. */
	static GameCanvas treasury() throws Exception {
		deleteSave();
		GameCanvas c = game();
		// The npc1 script opens scene 14.
		script(c, "npc1", "npc1", 14);
		return c;
	}

	/**
	 * DOWN until optionSel equals the entry, then FIRE. An entry that is never reached loops
	 * forever.
	 */
	static GameCanvas pick(GameCanvas c, int entry) throws Exception {
		while (get(c.screen, "optionSel") != entry) k(D);
		k(F);
		return c;
	}

	/** Its description (/price.dat), its price page, confirm; waits for the send. */
	static void buy(GameCanvas c, int product) throws Exception {
		// Canvas state 4 is the purchase page; subArg is the product.
		assertEquals(4, st(c));
		assertEquals(product, c.screen.subArg);
		assertTrue(c.payMenu.getItemDetail(product).length() > 0);
		while (c.textBox.hasNextPage()) k(F);
		// FIRE past the price page, then SL confirms.
		k(F, SL);
		// payMenu state 3 means the send failed, 5 that it succeeded. The wait's result is not
		// checked.
		Emulator.until(50, () -> c.payMenu.state == 3 || c.payMenu.state == 5);
	}

	@Test
	public void offerFromScriptThenRefusedSmsGrantsNothing() throws Exception {
		deleteSave();
		GameCanvas c = game();
		script(c, "npc2", "npc2", 20); // the 三倍钻石 offer
		k(F);
		buy(c, 2);
		assertEquals(3, c.payMenu.state); // 发送第1条信息失败
		// Without acceptForTest the resend fails too.
		k(F); // resend
		Emulator.frames(10);
		assertEquals(3, c.payMenu.state);
		k(SR);
		assertEquals(3, st(c));
		assertEquals(0, c.screen.hasItemB);
		// Nothing is granted, and byte 2 of record 2 stays 0.
		assertEquals(0, SaveData.readRecord((byte) 2, 8)[2]);
	}

	@Test
	public void refillOnlyWhenNotFull() throws Exception {
		GameCanvas c = treasury();
		// With HP and energy full, entry 3 only shows scene 25. With HP 1 it opens the purchase
		// page for product 5.
		MapDataLoader.set(3, 0, 0, hero(1));
		MapDataLoader.set(3, 0, 2, hero(3));
		pick(c, 3);
		assertEquals(25, GameScreen.sceneState); // 满生命满气力
		k(SR);
		MapDataLoader.set(3, 0, 0, 1);
		assertEquals(4, st(pick(c, 3)));
		assertEquals(5, c.screen.subArg);
	}

	@Test
	public void paidProductsApplyAndAreSaved() throws Exception {
		accept(true);
		try {
			GameCanvas c = pick(treasury(), 0);
			buy(c, 1);
			assertEquals(5, c.payMenu.state); // 购买成功
			assertEquals(1, c.screen.hasItemA);
			// Product 1 sets byte 1 of record 2.
			assertEquals(1, SaveData.readRecord((byte) 2, 8)[1]);
			k(F);
			pick(c, 0);
			assertEquals(16, GameScreen.sceneState); // 已购买成功
			k(SR);
			buy(pick(c, 5), 7); // 立即存档
			assertEquals(1, c.screen.hasItemD);
			k(F);
			// With the save deleted, entry 5 saves at once because it is bought. Byte 3 of record
			// 1 then holds map 6, the low byte of the id MapTest reads from the first four.
			deleteSave();
			pick(c, 5);
			assertEquals(23, GameScreen.sceneState); // 储存成功
			assertEquals(6, SaveData.readRecord((byte) 1, 4)[3]);
		} finally {
			accept(false);
		}
	}
}
