import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The whole story, each event reached from its sprite's script by walking into the sprite. */
public class StoryTest extends GameHarness {

	@Before
	public void newGame() {
		startNewGame();
	}

	static byte[][] states() {
		// Indexed by map, then by sprite. 4 hides a sprite and 0 shows it.
		return GameData.spriteStates;
	}

	static int count(int[][] items, int row, int level) {
		return GameCanvas.hero.stats.getCount(items[row][level]);
	}

	static void meet(int kind) {
		bump(kind);
		talk();
	}

	static void completeMission() {
		// Progress equal to the goal makes the next talk pay the reward.
		GameCanvas.hero.missionCount = GameCanvas.hero.missionGoal;
	}

	static void door(int kind) {
		bump(kind);
		// State 5 is the map-name screen, which the 30 ticks pass.
		assertEquals(5, game.state);
		for (int i = 0; i < 30; ++i) {
			tick();
		}
		assertEquals(1, game.state);
	}

	@Test
	public void everyStoryEventRunsInTurn() {
		Player2 hero = GameCanvas.hero;
		// case 1: the mission, its progress check, its reward
		meet(8);
		assertEquals(0, hero.missionType);
		// The second talk checks the mission progress and moves flag 8 to 1.
		meet(8);
		assertEquals(1, GameCanvas.eventFlags[8]);
		completeMission();
		meet(8);
		assertEquals(-1, hero.missionType);
		assertEquals(1, count(hero.stats.slots, 4, 0));
		assertEquals(0, states()[0][0]);
		// case 2: the fight with sprite 7, won
		bump(7);
		talk();
		assertTrue(game.specialFight);
		fight(true);
		talk();
		assertEquals(3, GameCanvas.eventFlags[8]);
		assertEquals(4, states()[0][0]);
		assertEquals(1, count(hero.stats.slots, 0, 1));
		// case 3 stage 0, case 1 stages 4 and 5
		goTo(1, 80, 80);
		meet(6);
		assertEquals(4, states()[1][2]);
		goTo(0, 80, 80);
		meet(8);
		assertEquals(0, states()[0][7]);
		meet(8);
		assertEquals(4, states()[0][7]);
		assertEquals(6, GameCanvas.eventFlags[8]);
		// case 3 stage 2 opens the way to the tomb; case 4 there
		goTo(1, 80, 80);
		meet(1);
		assertEquals(4, states()[1][1]);
		assertEquals(4, states()[0][1]);
		// The door to the tomb exists only after case 3 stage 2.
		door(34);
		assertEquals(4, GameCanvas.mapIndex);
		meet(48);
		assertEquals(0, states()[4][2]);
		// case 5: a skill, three missions and the two-year page
		meet(23);
		assertEquals(2, hero.skillCount);
		assertEquals(1, hero.missionType);
		meet(23);
		assertEquals(1, hero.missionType);
		completeMission();
		meet(23);
		assertEquals(2, hero.missionType);
		assertEquals(3, count(hero.stats.expendables, 3, 0));
		completeMission();
		meet(23);
		assertEquals(3, hero.missionType);
		completeMission();
		meet(23);
		assertEquals(2, count(hero.stats.expendables, 4, 1));
		// This talk shows the two-year page, then hides sprite 23 and shows the first sprite of
		// map 5.
		meet(23);
		assertEquals(4, states()[4][2]);
		assertEquals(0, states()[5][0]);
		// cases 6, 7 and 8 back and forth
		goTo(5, 24, 80);
		meet(3);
		assertEquals(3, hero.skillCount);
		goTo(1, 80, 80);
		meet(49);
		assertEquals(0, states()[1][5]);
		meet(20);
		assertEquals(2, GameCanvas.eventFlags[3]);
		goTo(5, 24, 80);
		meet(3);
		assertEquals(4, states()[5][0]);
		goTo(1, 80, 80);
		meet(20);
		assertEquals(0, states()[1][7]);
		// case 9: the fight with the two Taoists; case 10
		bump(9);
		talk();
		fight(true);
		talk();
		assertEquals(1, GameCanvas.eventFlags[2]);
		meet(2);
		assertEquals(0, states()[4][7]);
		// cases 11, 12, 13 and 11 again, 7 again, 19, 14, 12 again, 15
		goTo(4, 80, 80);
		meet(12);
		assertEquals(0, states()[4][3]);
		door(36);
		assertEquals(6, GameCanvas.mapIndex);
		meet(50);
		assertEquals(0, states()[6][3]);
		meet(25);
		assertEquals(2, GameCanvas.eventFlags[4]);
		meet(4);
		assertEquals(0, states()[4][8]);
		goTo(1, 80, 80);
		meet(49);
		assertEquals(0, states()[1][9]);
		meet(19);
		assertEquals(1, GameCanvas.eventFlags[24]);
		goTo(4, 80, 80);
		meet(24);
		assertEquals(4, states()[4][8]);
		goTo(6, 80, 24);
		meet(50);
		assertEquals(0, states()[6][6]);
		meet(22);
		assertEquals(0, states()[6][2]);
		// cases 16, 17 and the last fight, 18
		door(42);
		assertEquals(7, GameCanvas.mapIndex);
		meet(52);
		assertEquals(0, states()[3][2]);
		goTo(3, 80, 80);
		meet(53);
		assertEquals(0, states()[3][3]);
		meet(27);
		assertEquals(0, states()[3][6]);
		// Winning the last fight pays 300.
		int money = hero.money;
		bump(17);
		talk();
		fight(true);
		talk();
		assertEquals(money + 300, hero.money);
		assertEquals(0, states()[3][8]);
		// case 20: the ending pages, then the splash
		bump(54);
		talk();
		// State 15 is the ending. DOWN turns its pages.
		assertEquals(15, game.state);
		press(DOWN);
		assertEquals(1, game.subCursor);
		// back through the splash, whose time is long over, to the title
		press(SOFT_LEFT);
		assertEquals(13, game.state);
		assertEquals(8, GameCanvas.mapIndex);
	}

	@Test
	public void theMerchantOpensTheShop() {
		goTo(1, 80, 80);
		bump(21);
		talk();
		assertEquals(7, game.state);
		press(SOFT_RIGHT);
		assertEquals(1, game.state);
	}

	@Test
	public void walkingIntoAPersonOpensTheDialogueTwoLinesAPage() {
		Player2 hero = GameCanvas.hero;
		bump(8);
		assertEquals(2, hero.mode);
		// 19 characters give three lines of eight, shown two lines to a page.
		assertEquals(10, game.activeEvent.portrait);
		// 19 characters: three lines of eight, on two pages
		assertEquals(3, game.activeEvent.textChunks.length);
		assertEquals(2, game.activeEvent.chunkCount);
		press(SELECT);
		assertEquals(1, game.activeEvent.page);
		press(SELECT);
		assertEquals(0, game.activeEvent.page);
		assertEquals(2, hero.mode);
		press(SELECT);
		assertEquals(0, hero.mode);
		assertNull(game.activeEvent);
		int y = hero.posY;
		press(DOWN);
		press(DOWN);
		// Two steps of 2 px, now that the dialogue no longer holds the hero.
		assertEquals(y + 4, hero.posY);
	}

	@Test
	public void aDoorShowsTheMapNameThenPlacesTheHeroOnTheNewMap() {
		bump(29);
		// The bump's own press is the first of the 30 ticks on the map-name screen.
		for (int i = 1; i < 30; ++i) {
			assertEquals(5, game.state);
			tick();
		}
		tick();
		assertEquals(1, game.state);
		assertEquals(1, GameCanvas.mapIndex);
		assertEquals(128, GameCanvas.hero.posX);
		assertEquals(24, GameCanvas.hero.posY);
	}

	@Test
	public void losingAStoryFightTakesTheLossBranchToTheDefeatScreen() {
		// Flag and state set as case 1 leaves them, so sprite 7 offers its fight directly.
		GameCanvas.eventFlags[8] = 2;
		GameData.spriteStates[0][0] = 0;
		goTo(0, 80, 80);
		bump(7);
		talk();
		fight(false);
		// A loss leaves hp at 0 and opens the loss dialogue before the defeat screen.
		assertEquals(0, GameCanvas.hero.hp);
		assertEquals(2, GameCanvas.hero.mode);
		talk();
		assertEquals(4, game.state);
		press(SOFT_LEFT);
		assertEquals(13, game.state);
	}

	@Test
	public void spritesStayAsTheStoryLeftThemAfterAMapChangeAndAfterContinuing() {
		// The story is set just before case 3 stage 2.
		GameCanvas.eventFlags[1] = 2;
		GameData.spriteStates[1][1] = 0;
		goTo(1, 80, 80);
		// case 3 stage 2 hides her and the villagers of map 0, and shows the door to the tomb
		meet(1);
		goTo(0, 80, 80);
		assertEquals(4, sprite(14).state);
		goTo(1, 80, 80);
		assertEquals(4, sprite(1).state);
		assertEquals(0, sprite(34).state);
		// save from the game menu, start a new game, then continue from the title menu
		press(SELECT);
		GameCanvas.cursor = 3;
		press(SELECT);
		// A new game resets the sprite states, so continuing must bring them back.
		startNewGame();
		assertEquals(0, sprite(14).state);
		game.state = 13;
		GameCanvas.cursor = 1;
		press(SELECT);
		assertEquals(1, GameCanvas.mapIndex);
		assertEquals(4, sprite(1).state);
		assertEquals(0, sprite(34).state);
		goTo(0, 80, 80);
		assertEquals(4, sprite(14).state);
	}
}
