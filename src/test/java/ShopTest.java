/*
 * Tests the shop, the buy-back, training, paid offers and the item screen. Each is started as a
 * raw command on a game begun once for the class. fresh() empties the queue and sets gold to 100
 * before each test, so prices can be read from the change in gold.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The shop, the training ground, the offers and the item screen. */
public class ShopTest {

	@BeforeClass
	public static void start() throws Exception {
		Emulator.newGame();
	}

	@Before
	public void fresh() {
		GameScreen2.commandQueue.removeAllElements();
		GameScreen2.gold = 100;
	}

	@Test
	public void theShopSellsTheItemsItNamesAtTheirPrice() {
		GameScreen2.itemStock[7] = 3;
		GameScreen2.itemStock[61] = 0;
		// A shop (type 15) of the items listed from slot 14, a count of 2 and then items 7 and 61.
		// It opens as a type 101 list on the first item.
		Emulator.run(-1, -1, 40, 1, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0, 2, 7, 61);
		Emulator.frames(1);
		short[] shop = Emulator.top();
		assertEquals(101, shop[5]);
		assertEquals(7, GameScreen2.selectedItem);
		// Two confirms buy one item 7 for 20 gold.
		Emulator.key(20000);
		Emulator.key(20000);
		assertEquals(80, GameScreen2.gold);
		assertEquals(4, GameScreen2.itemStock[7]);
		// 20401 moves to item 61. With 5 gold the purchase fails, and the stock stays 0.
		Emulator.key(20401);
		assertEquals(61, GameScreen2.selectedItem);
		GameScreen2.gold = 5;
		Emulator.key(20000);
		Emulator.key(20000);
		assertEquals(0, GameScreen2.itemStock[61]);
		Emulator.key(20002);
		Emulator.key(5);
		// At a stock of 99 the purchase is refused, and gold stays 100.
		GameScreen2.itemStock[61] = 99;
		GameScreen2.gold = 100;
		Emulator.key(20000);
		Emulator.key(20000);
		assertEquals(99, GameScreen2.itemStock[61]);
		assertEquals(100, GameScreen2.gold);
		// Cancel goes back from the list to the shop command (type 15), and a second cancel ends
		// it.
		Emulator.key(20002);
		Emulator.frames(1);
		assertEquals(15, Emulator.top()[5]);
		Emulator.key(20002);
		assertNull(Emulator.top());
	}

	@Test
	public void theShopBuysBackEveryOwnedItemAtHalfPrice() {
		for (int i = 0; i < GameScreen2.itemStock.length; i++) {
			GameScreen2.itemStock[i] = 0;
		}
		GameScreen2.itemStock[24] = 2;
		GameScreen2.itemStock[60] = 1;
		// A count of 0 in slot 14 makes a buy-back of owned items. Slot 22 holds how many kinds
		// are listed, here 2.
		Emulator.run(-1, -1, 41, 1, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		Emulator.frames(1);
		assertEquals(2, Emulator.top()[22]);
		// Item 24 sells for 25 (100 to 125) and item 60 for 60 (125 to 185). Once an item is sold
		// out, confirming changes nothing.
		Emulator.key(20000);
		Emulator.key(20000);
		assertEquals(125, GameScreen2.gold);
		assertEquals(1, GameScreen2.itemStock[24]);
		Emulator.key(5);
		Emulator.key(20000);
		Emulator.key(20000);
		assertEquals(185, GameScreen2.gold);
		assertEquals(0, GameScreen2.itemStock[60]);
		Emulator.key(20000);
		Emulator.key(20000);
		assertEquals(0, GameScreen2.itemStock[60]);
		assertEquals(185, GameScreen2.gold);
		Emulator.key(20002);
		Emulator.key(20002);
		// More kinds than the shop holds: the first 32 are listed.
		for (int i = 0; i < GameScreen2.itemStock.length; i++) {
			GameScreen2.itemStock[i] = 1;
		}
		// With every item owned, the list is cut at 32 kinds.
		Emulator.run(-1, -1, 41, 1, 0, 15, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		Emulator.frames(1);
		assertEquals(32, Emulator.top()[22]);
	}

	@Test
	public void trainingRaisesASkillForGoldUpToTheTopLevel() {
		// Recalculates the stats from skill level 1, so the attack read next matches that level.
		GameScreen2.trainingLevels[0] = 1;
		GameScreen2.recalcStats(0);
		int attack = GameScreen2.partyAttack[0];
		// Type 23 with text 23 opens training (type 104). One confirm spends all 100 gold, raises
		// the level to 2 and attack by 2, and shows notice text 55.
		Emulator.run(-1, -1, 42, 1, 0, 23, 0, 0, 0, 0, 0, 0, 0, 0, 23);
		Emulator.frames(1);
		assertEquals(104, Emulator.top()[5]);
		Emulator.key(20000);
		assertEquals(0, GameScreen2.gold);
		assertEquals(2, GameScreen2.trainingLevels[0]);
		assertEquals(attack + 2, GameScreen2.partyAttack[0]);
		assertEquals(36, Emulator.top()[5]);
		assertEquals(GameScreen2.textTable[55], GameScreen2.itemNames[7]);
		// When the notice is gone, a confirm with no gold gives text 56. At level 9 with 5000
		// gold, text 57 appears and nothing is charged.
		Emulator.frames(12);
		Emulator.key(20000);
		assertEquals(GameScreen2.textTable[56], GameScreen2.itemNames[7]);
		Emulator.frames(12);
		GameScreen2.trainingLevels[0] = 9;
		GameScreen2.gold = 5000;
		Emulator.key(20000);
		assertEquals(GameScreen2.textTable[57], GameScreen2.itemNames[7]);
		assertEquals(5000, GameScreen2.gold);
		Emulator.frames(12);
		// With one of item 4 owned, key 6 moves slot 14 to 2.
		GameScreen2.itemStock[4] = 1;
		Emulator.key(6);
		assertEquals(2, Emulator.top()[14]);
		Emulator.key(20002);
		Emulator.frames(1);
		assertNull(Emulator.top());
	}

	@Test
	public void anOfferEndsUnpaidAndGrantsOnlyWhenPaid() {
		GameScreen2.itemStock[7] = 0;
		// Type 77 lists offers. Four downs and a confirm reach offer 4 and set slot 16 to 1, and
		// the next confirm stores 4 in WarFire.selectedOffer.
		Emulator.run(-1, -1, 43, 1, 0, 77);
		for (int i = 0; i < 4; i++) {
			Emulator.key(6);
		}
		Emulator.key(20000);
		assertEquals(1, Emulator.top()[16]);
		GameScreen2.instance.handleKey(20000);
		assertEquals(4, WarFire.selectedOffer);
		// One frame handles the offer through WarFire.billing. Unpaid, it clears selectedOffer,
		// shows text 143 and grants nothing.
		Emulator.frames(1);
		assertEquals(-1, WarFire.selectedOffer);
		assertEquals(GameScreen2.textTable[143], GameScreen2.itemNames[8]);
		assertEquals(0, GameScreen2.itemStock[7]);
		Billing unpaid = WarFire.billing;
		// A Billing whose buy returns true makes the same offer grant 15 of item 7 with text 142.
		// The earlier billing is put back afterwards.
		WarFire.billing = new Billing() {
			public boolean buy(int category) {
				return true;
			}
		};
		WarFire.selectedOffer = 4;
		Emulator.frames(1);
		WarFire.billing = unpaid;
		assertEquals(GameScreen2.textTable[142], GameScreen2.itemNames[8]);
		assertEquals(15, GameScreen2.itemStock[7]);
	}

	@Test
	public void theItemScreenUsesAnItemOnTheChosenMember() {
		GameScreen2.itemStock[7] = 2;
		GameScreen2.itemStock[13] = 1;
		GameScreen2.partyHp[0] = 30;
		GameScreen2.partyHp[1] = 0;
		// Type 11 opens the item screen. Confirm uses item 7 on the hero: 30 + 50 = 80 HP.
		Emulator.run(-1, -1, 44, 1, 0, 11);
		Emulator.key(20000);
		assertEquals(80, GameScreen2.partyHp[0]);
		assertEquals(1, GameScreen2.itemStock[7]);
		// On the partner at 0 HP item 7 does nothing. Item 13, one down, brings the partner to 1
		// HP.
		Emulator.key(5);
		Emulator.key(20000);
		assertEquals(0, GameScreen2.partyHp[1]);
		assertEquals(1, GameScreen2.itemStock[7]);
		Emulator.key(6);
		Emulator.key(20000);
		assertEquals(1, GameScreen2.partyHp[1]);
		assertEquals(0, GameScreen2.itemStock[13]);
		Emulator.key(20002);
		Emulator.frames(1);
		assertNull(Emulator.top());
	}
}
