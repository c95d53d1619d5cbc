/*
 * Drives battles through the running game: each test starts a new game, puts the hero on a map
 * with dice that force a random encounter, then presses keys and ticks frames while asserting the
 * state, the step within the turn (subState), the damage dealt and the fields of the hero and the
 * battlers. Dice take the place of each sprite's Random, so every dodge, band, loot and escape
 * roll is fixed in advance. The game and the hero are static and shared by all tests, so each test
 * begins from a new game and rereads the hero.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class BattleTest extends GameHarness {
	/**
	 * Reread after each new game, so the test works on the hero that game holds in GameCanvas.
	 */
	Player2 hero;

	@Before
	public void newGame() {
		startNewGame();
		hero = GameCanvas.hero;
	}

	/** Walks one step on a map spot with dice that meet monsters: the roll, the count, the kinds. */
	void meetMonsters(int map, int x, int y, int countRoll) {
		goTo(map, x, y);
		// Rolls in order are 0, countRoll, 0 and 1; with a second roll of 99 only slot 0 is
		// filled, as the last check of the next test shows.
		hero.random = dice(0, countRoll, 0, 1);
		// Facing down and pressing DOWN makes one step, and the encounter check runs on that step.
		hero.direction = 1;
		press(DOWN);
		assertEquals(6, game.state);
		// A random encounter, not a story fight, whose escape rules differ.
		assertFalse(game.specialFight);
	}

	@Test
	public void eachZoneOfMaps1To3MeetsItsOwnMonsters() {
		// Each row is map, x, y and the kind expected in slot 0; slot 1 holds the next kind.
		int[][] zones = {{1, 80, 48, 6}, {1, 32, 200, 4}, {2, 80, 200, 2}, {3, 80, 80, 10}, {3, 80, 240, 12}};
		for (int i = 0; i < zones.length; ++i) {
			meetMonsters(zones[i][0], zones[i][1], zones[i][2], 0);
			assertEquals(zones[i][3], GameCanvas.battlers[0].kind);
			assertEquals(zones[i][3] + 1, GameCanvas.battlers[1].kind);
			paint();
			// SELECT on menu item 0 opens the target choice, so that screen gets painted too
			// before the next zone.
			GameCanvas.cursor = 0;
			press(SELECT);
			paint();
		}
		// A second roll of 99 meets a single monster.
		meetMonsters(1, 80, 48, 99);
		assertNull(GameCanvas.battlers[1]);
	}

	@Test
	public void anAttackHitsTheChosenTargetOrMisses() {
		meetMonsters(1, 80, 48, 0);
		Monster second = GameCanvas.battlers[1];
		// The target's dice decide the hero's blow; with these rolls it lands in the base band
		// asserted below.
		second.random = dice(50, 20);
		press(SELECT);
		assertEquals(1, game.subState);
		// DOWN moves the target from slot 0 to slot 1.
		press(DOWN);
		press(SELECT);
		assertEquals(4, game.subState);
		int hurt = (hero.atk - second.defense) * 2;
		assertEquals(hurt, game.lastHurt);
		// Kind 7 starts with 40 + 7 × 8 = 96 hp, the growth DamageTest checks as 88 for kind 6.
		assertEquals(40 + 7 * 8 - hurt, second.hp);
		paint();
		// a dodge is a miss
		for (int i = 0; i < 30; ++i) {
			tick();
		}
		assertEquals(0, game.subState);
		// A first roll of 2 is below the 4 that DamageTest shows is needed to hit.
		GameCanvas.battlers[0].random = dice(2);
		press(SELECT);
		press(SELECT);
		assertEquals(0, game.lastHurt);
	}

	@Test
	public void theMonstersStrikeBackInTurnAndAFrozenOneSkips() {
		meetMonsters(1, 32, 200, 0);
		// A second skill, so that DOWN can pick skill 1.
		hero.skillCount = 2;
		// The hero's dice decide the monsters' blows on him.
		hero.random = dice(50, 20);
		GameCanvas.cursor = 1;
		press(SELECT);
		assertEquals(2, game.subState);
		press(DOWN);
		press(SELECT);
		press(SELECT);
		// skill 1 freezes the flying monster in slot 0 for two turns, and costs 10
		Monster frozen = GameCanvas.battlers[0];
		assertTrue(frozen.iced);
		// The freeze does no damage: kind 4 keeps its full 40 + 4 × 8 = 72 hp.
		assertEquals(40 + 4 * 8, frozen.hp);
		// After a freeze lastHurt holds -100 rather than a damage amount.
		assertEquals(-100, game.lastHurt);
		assertEquals(hero.maxMp - 10, hero.mp);
		int hp = hero.hp;
		// Ten ticks bring the frozen monster's turn, which passes without a blow and lowers its
		// icedTurns from 2 to 1.
		for (int i = 0; i < 10; ++i) {
			tick();
		}
		assertEquals(5, game.subState);
		assertEquals(hp, hero.hp);
		assertEquals(1, frozen.icedTurns);
		for (int i = 0; i < 10; ++i) {
			tick();
		}
		// then the second monster strikes: (attack - defence) x 2 at 100%
		assertEquals(hp - (GameCanvas.battlers[1].attack - hero.def) * 2, hero.hp);
		// The last ten ticks end the turn and return to the menu.
		for (int i = 0; i < 10; ++i) {
			tick();
		}
		assertEquals(0, game.subState);
	}

	@Test
	public void aSkillNeedsItsCostInNeiGong() {
		meetMonsters(1, 80, 48, 0);
		// One short of the cost of 5 that is accepted below.
		hero.mp = 4;
		GameCanvas.cursor = 1;
		press(SELECT);
		// The skill list stays open because the skill is refused.
		press(SELECT);
		assertEquals(2, game.subState);
		hero.mp = 5;
		press(SELECT);
		assertEquals(1, game.subState);
		// The back key leaves the target choice for the battle menu.
		press(SOFT_RIGHT);
		assertEquals(0, game.subState);
	}

	@Test
	public void potionsInBattleNeedStockAndLevel() {
		meetMonsters(1, 80, 48, 0);
		GameCanvas.cursor = 2;
		press(SELECT);
		assertEquals(3, game.subState);
		paint();
		// the first potion heals 20 and is used up once
		hero.hp = 50;
		press(SELECT);
		assertEquals(70, hero.hp);
		assertEquals(9, hero.stats.getCount(hero.stats.expendables[0][0]));
		// Using a potion spends the turn; wait for the menu again.
		untilMenu();
		// Only the big potion of row 0 stays in stock, with rows 0 and 1 the only ones listed in
		// battle.
		hero.stats.expendables[0][0] = hero.stats.setCount(hero.stats.expendables[0][0], 0);
		hero.stats.expendables[0][2] = hero.stats.setCount(hero.stats.expendables[0][2], 1);
		hero.stats.expendables[1][0] = hero.stats.setCount(hero.stats.expendables[1][0], 0);
		GameCanvas.cursor = 2;
		press(SELECT);
		// the big one wants level 6
		press(SELECT);
		// The list stays open: the hero at level 1 cannot use it.
		assertEquals(3, game.subState);
		press(SOFT_RIGHT);
		// With no stock left in either battle row, the potion command does not open its list.
		hero.stats.expendables[0][2] = 0;
		GameCanvas.cursor = 2;
		press(SELECT);
		assertEquals(0, game.subState);
	}

	@Test
	public void escapeFailsOnHighRollsAndAlwaysInStoryFights() {
		meetMonsters(1, 80, 48, 0);
		// Keeps the hero alive through the monsters' turn that follows a failed escape.
		hero.hp = 999;
		// A roll of 51 fails and 50 below succeeds, so the cut lies between them.
		hero.random = dice(51);
		GameCanvas.cursor = 3;
		press(SELECT);
		assertEquals(5, game.subState);
		untilMenu();
		hero.random = dice(50);
		GameCanvas.cursor = 3;
		press(SELECT);
		assertEquals(1, game.state);
		// Forces a story fight on the battle state without a new encounter; the dice still give
		// 50, which now fails.
		game.specialFight = true;
		game.state = 6;
		GameCanvas.cursor = 3;
		press(SELECT);
		assertEquals(5, game.subState);
	}

	@Test
	public void victoryGivesExperienceMoneyAndMissionProgressThenALevel() {
		// a kill in a fight that is then fled pays no experience, then or in the next fight
		meetMonsters(1, 80, 48, 0);
		GameCanvas.battlers[0].hp = 1;
		// With 1 hp and these dice the first attack kills slot 0.
		GameCanvas.battlers[0].random = dice(50, 20);
		press(SELECT);
		press(SELECT);
		untilMenu();
		assertNull(GameCanvas.battlers[0]);
		hero.random = dice(50);
		GameCanvas.cursor = 3;
		press(SELECT);
		assertEquals(1, game.state);
		meetMonsters(1, 80, 48, 99);
		// Taken before this fight, so equality below shows the kill in the fled fight added
		// nothing.
		int gain = game.calcExp(GameCanvas.battlers[0]);
		fight(true);
		assertEquals(gain, hero.exp);
		meetMonsters(1, 80, 48, 99);
		hero.setMission((byte) 1);
		hero.itemTimer = 1;
		// One tick of an item bonus left; it is gone once the fight ends.
		hero.itemAtkBonus = 2;
		Monster sparrow = GameCanvas.battlers[0];
		sparrow.hp = 1;
		sparrow.random = dice(50, 20);
		// skill 1 lands a killing blow, which counts for the mission; the loot is money at 100%
		hero.skillCount = 2;
		hero.random = dice(0, 30, 0, 99);
		hero.mp = 30;
		// One short of the next level, so any gain passes it.
		hero.exp = hero.expNeeded - 1;
		GameCanvas.cursor = 1;
		press(SELECT);
		press(DOWN);
		press(SELECT);
		press(SELECT);
		for (int i = 0; i < 10; ++i) {
			tick();
		}
		assertEquals(1, game.state);
		assertEquals(1, hero.missionCount);
		// 10 + 6 × 4 = 34.
		assertEquals(10 + 6 * 4, hero.money);
		assertEquals(0, hero.itemAtkBonus);
		// 9 experience from level 6 passed the threshold
		assertEquals(2, hero.level);
		// The surplus is not carried: expNeeded - 1 + 9 is 8 over, yet exp goes to 0.
		assertEquals(0, hero.exp);
		assertEquals(hero.maxHp, hero.hp);
	}

	@Test
	public void defeatShowsItsScreenAndTheConfirmKeyLeavesIt() {
		meetMonsters(1, 80, 48, 99);
		// The monsters are made to win, so the fight ends in defeat.
		fight(false);
		assertEquals(4, game.state);
		paint();
		press(SOFT_LEFT);
		assertEquals(13, game.state);
	}
}
