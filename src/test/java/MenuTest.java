/*
 * Drives the menus of a running game: the game menu and its role panel, the equipment list,
 * potions, missions, help, sound and exit, then the shop, the save and continue, and pause and
 * resume. Each test starts a new game and works on the hero's Equipment, moving between states
 * with SELECT, the arrows and the back key (SOFT_RIGHT).
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MenuTest extends GameHarness {
	Player2 hero;
	Equipment stats;

	@Before
	public void newGame() {
		startNewGame();
		hero = GameCanvas.hero;
		stats = hero.stats;
	}

	void openGameMenuAt(int item) {
		// SELECT on the map opens the game menu; the second SELECT opens the chosen item.
		press(SELECT);
		assertEquals(8, game.state);
		GameCanvas.cursor = item;
		press(SELECT);
	}

	@Test
	public void theRolePanelShowsThreeTabsAndEquipsFromASlot() {
		openGameMenuAt(1);
		assertEquals(9, game.state);
		paint();
		press(DOWN);
		paint();
		// RIGHT moves the panel to its next tab.
		press(RIGHT);
		assertEquals(1, game.panelTab);
		paint();
		// nothing to put on the head yet
		GameCanvas.cursor = 2;
		press(SELECT);
		assertEquals(9, game.state);
		// A head piece and a level-1 sword in stock, used below.
		stats.addItem(2, 0, 1, true);
		stats.addItem(0, 1, 1, true);
		press(SELECT);
		assertEquals(10, game.state);
		paint();
		int maxHp = hero.maxHp;
		press(SELECT);
		// The new head piece adds 20 to maxHp.
		assertEquals(maxHp + 20, hero.maxHp);
		// three pieces of level 0 make a set
		assertEquals(3, hero.setAtkBonus);
		// Putting a piece on takes it out of stock.
		assertEquals(0, stats.getCount(stats.slots[2][0]));
		// the last one of that slot is on: back to the panel
		assertEquals(9, game.state);
		// the sword of level 4 is too heavy at level 1; at level 4 the wooden one goes back
		GameCanvas.cursor = 0;
		// Opens the weapon list and chooses the sword, which a level-1 hero cannot put on.
		press(SELECT);
		press(SELECT);
		assertEquals(0, stats.getLevel(hero.equipped[0]));
		hero.level = 4;
		press(SELECT);
		// At level 4 the same choice succeeds and the wooden sword returns to stock.
		assertEquals(1, stats.getLevel(hero.equipped[0]));
		assertEquals(1, stats.getCount(stats.slots[0][0]));
		// 8 + 8 + 16 = 32.
		assertEquals(8 + 8 + (4 << 2), hero.atk);
		press(SOFT_RIGHT);
		assertEquals(9, game.state);
	}

	@Test
	public void aPotionIsUsedFromThePanel() {
		// One potion in row 0 and none in row 1, so a single use empties the potion tab.
		stats.expendables[0][0] = stats.setCount(stats.expendables[0][0], 1);
		stats.expendables[1][0] = stats.setCount(stats.expendables[1][0], 0);
		openGameMenuAt(1);
		hero.hp = 10;
		// LEFT from the first tab wraps round to tab 2.
		press(LEFT);
		assertEquals(2, game.panelTab);
		paint();
		press(SELECT);
		// The potion heals 20: 10 + 20 = 30.
		assertEquals(30, hero.hp);
		// that was the last one: the panel goes back to its first tab
		assertEquals(0, game.panelTab);
		// and the empty potion tab is skipped
		press(LEFT);
		assertEquals(1, game.panelTab);
	}

	@Test
	public void missionScreenSaveHelpSoundAndExit() {
		openGameMenuAt(2);
		assertEquals(8, game.state);
		hero.setMission((byte) 0);
		// Item 2 opens only once a mission is set; before that the menu stays on state 8.
		press(SELECT);
		assertEquals(11, game.state);
		paint();
		press(SOFT_RIGHT);
		assertEquals(8, game.state);
		GameCanvas.cursor = 4;
		press(SELECT);
		assertEquals(12, game.state);
		for (int i = 0; i < 5; ++i) {
			press(DOWN);
			paint();
		}
		// Five presses stop at page 3 instead of wrapping.
		assertEquals(3, game.subCursor);
		press(SOFT_RIGHT);
		assertEquals(8, game.state);
		GameCanvas.cursor = 5;
		press(SELECT);
		// Sound is toggled, and both the game menu and the title menu change their label to match.
		assertFalse(game.soundOn);
		assertEquals("音效 关", GameData.gameMenuItems[5]);
		assertEquals("音效 关", GameData.titleMenuItems[3]);
		press(SELECT);
		assertTrue(game.soundOn);
		// The back key on the game menu returns to the map.
		press(SOFT_RIGHT);
		assertEquals(1, game.state);
	}

	@Test
	public void theShopBuysAndSellsForAQuarter() {
		goTo(1, 80, 80);
		bump(21);
		talk();
		assertEquals(7, game.state);
		paint();
		press(SELECT);
		assertEquals(1, game.shopState);
		paint();
		// Without the money, the purchase adds nothing.
		press(SELECT);
		assertEquals(0, stats.getCount(stats.slots[0][0]) - 0);
		hero.money = 100;
		press(SELECT);
		// The sword costs 40: 100 - 40 = 60.
		assertEquals(60, hero.money);
		assertEquals(1, stats.getCount(stats.slots[0][0]));
		press(SOFT_RIGHT);
		press(DOWN);
		press(SELECT);
		assertEquals(2, game.shopState);
		press(SELECT);
		// The potion costs 10, and the stock grows from 10 to 11.
		assertEquals(50, hero.money);
		assertEquals(11, stats.getCount(stats.expendables[0][0]));
		press(SOFT_RIGHT);
		press(UP);
		press(SELECT);
		assertEquals(3, game.shopState);
		paint();
		// the sword comes first, then the potions
		press(SELECT);
		// Selling pays a quarter of the price: the sword gives 40 / 4 = 10.
		assertEquals(60, hero.money);
		stats.expendables[0][0] = stats.setCount(stats.expendables[0][0], 1);
		stats.expendables[1][0] = stats.setCount(stats.expendables[1][0], 0);
		press(SELECT);
		// The potion gives 10 / 4 = 2 with integer division.
		assertEquals(62, hero.money);
		// nothing is left to sell
		assertEquals(0, game.shopState);
		press(SOFT_RIGHT);
		assertEquals(1, game.state);
	}

	@Test
	public void continueSaysThereIsNoSaveOrReadsItBackFieldForField() {
		// Continue with no save leaves the title on screen.
		game.state = 13;
		GameCanvas.cursor = 1;
		press(SELECT);
		assertEquals(13, game.state);
		startNewGame();
		goTo(3, 96, 112);
		GameCanvas.eventFlags[54] = 7;
		GameData.spriteStates[7][2] = 4;
		hero.equipped[3] = 0x0113;
		hero.itemAtkBonus = 2;
		hero.itemDefBonus = 4;
		hero.itemSpeedBonus = 6;
		hero.itemTimer = 1;
		hero.shieldTimer = 2;
		hero.speedTimer = 3;
		hero.level = 5;
		hero.hp = 61;
		hero.mp = 17;
		hero.exp = 33;
		hero.money = 1234;
		hero.skillCount = 3;
		hero.setMission((byte) 2);
		hero.missionCount = 4;
		hero.stats.addItem(4, 2, 7, true);
		hero.stats.addItem(3, 1, 9, false);
		// Item 3 of the game menu saves; the new game that follows then overwrites the live
		// fields.
		openGameMenuAt(3);
		startNewGame();
		game.state = 13;
		GameCanvas.cursor = 1;
		press(SELECT);
		assertEquals(3, GameCanvas.mapIndex);
		assertEquals(96, hero.posX);
		assertEquals(112, hero.posY);
		assertEquals(7, GameCanvas.eventFlags[54]);
		assertEquals(4, GameData.spriteStates[7][2]);
		assertEquals(0x0113, hero.equipped[3]);
		assertEquals(2, hero.itemAtkBonus);
		assertEquals(4, hero.itemDefBonus);
		assertEquals(6, hero.itemSpeedBonus);
		assertEquals(1, hero.itemTimer);
		assertEquals(2, hero.shieldTimer);
		assertEquals(3, hero.speedTimer);
		assertEquals(5, hero.level);
		assertEquals(61, hero.hp);
		assertEquals(17, hero.mp);
		assertEquals(33, hero.exp);
		assertEquals(1234, hero.money);
		assertEquals(3, hero.skillCount);
		assertEquals(2, hero.missionType);
		assertEquals(4, hero.missionCount);
		assertEquals(7, hero.stats.getCount(hero.stats.slots[4][2]));
		assertEquals(9, hero.stats.getCount(hero.stats.expendables[3][1]));
		// and play goes on from there
		press(LEFT);
		press(LEFT);
		assertEquals(92, hero.posX);
	}

	@Test
	public void titleHelpSoundAndPauseResume() throws Exception {
		game.state = 13;
		GameCanvas.cursor = 2;
		press(SELECT);
		// Title item 2 opens help and the back key returns to the title.
		assertEquals(12, game.state);
		press(DOWN);
		assertEquals(1, game.subCursor);
		press(SOFT_RIGHT);
		assertEquals(13, game.state);
		GameCanvas.cursor = 3;
		press(SELECT);
		assertFalse(game.soundOn);
		assertEquals("音效 关", GameData.titleMenuItems[3]);
		press(SELECT);
		assertTrue(game.soundOn);
		// the phone pauses the MIDlet and starts it again: the loop idles, then goes on
		startNewGame();
		// The MIDlet that the headless runner started.
		Midlet midlet = (Midlet) org.microemu.MIDletBridge.getCurrentMIDlet();
		midlet.pauseApp();
		assertFalse(GameCanvas.gameReady);
		midlet.startApp();
		assertTrue(GameCanvas.gameReady);
		// As in startMidlet, the test waits for the game thread, then clears gameReady to take the
		// loop back and step it itself.
		Thread.sleep(300);
		GameCanvas.gameReady = false;
		Thread.sleep(300);
		assertEquals(1, game.state);
		assertEquals(0, GameCanvas.mapIndex);
	}
}
