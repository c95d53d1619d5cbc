/*
 * Runs the opening flow: the splash timer, the title menu and its keys, the story scroll into map
 * 0, and exit. The names fix the order of the tests, so zzExitFromTitleMenuEndsTheMidlet runs
 * last, after the others have used the shared MIDlet that it ends.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends GameHarness {

	@Test
	public void splashMovesToTitleAfter40Ticks() {
		game.state = 0;
		// The splash counts from tick 0.
		GameCanvas.tick = 0;
		for (int i = 0; i < 40; ++i) {
			tick();
			assertEquals(0, game.state);
		}
		tick();
		assertEquals(13, game.state);
		// The title screen runs on map 8.
		assertEquals(8, GameCanvas.mapIndex);
		// slot 0 now holds the title logo instead of the first splash logo
		assertEquals(160, ImageBank.images[0].getWidth());
	}

	@Test
	public void keyOpensTitleMenuThatWrapsBothWays() {
		game.state = 0;
		press(SELECT);
		assertEquals(13, game.state);
		GameCanvas.cursor = 0;
		// RIGHT does not move the title cursor.
		press(RIGHT);
		assertEquals(0, GameCanvas.cursor);
		for (int i = 1; i <= 4; ++i) {
			press(DOWN);
			assertEquals(i, GameCanvas.cursor);
		}
		press(DOWN);
		// The five items wrap from 4 to 0 and back.
		assertEquals(0, GameCanvas.cursor);
		press(UP);
		assertEquals(4, GameCanvas.cursor);
		// the digit keys act as the arrows
		press('2');
		assertEquals(3, GameCanvas.cursor);
		// '#' is not one of the arrow keys.
		press('#');
		assertEquals(3, GameCanvas.cursor);
	}

	@Test
	public void newGameScrollsStoryThenBackKeySkipsToMap0() {
		game.state = 13;
		GameCanvas.cursor = 0;
		press(SELECT);
		assertEquals(14, game.state);
		// The story screen stays until a key skips it.
		tick();
		assertEquals(14, game.state);
		press(SOFT_RIGHT);
		assertEquals(1, game.state);
		assertEquals(0, GameCanvas.mapIndex);
		assertEquals(80, GameCanvas.hero.posX);
		assertEquals(80, GameCanvas.hero.posY);
		// At 80, 80 the camera would sit at 80 - 88 and 80 - 104, both held at 0.
		assertEquals(0, GameCanvas.cameraX);
		assertEquals(0, GameCanvas.cameraY);
		assertTrue(GameCanvas.visibleSprites.size() > 0);
	}

	@Test
	public void zzExitFromTitleMenuEndsTheMidlet() throws Exception {
		game.state = 13;
		GameCanvas.cursor = 4;
		press(SELECT);
		// Exit stops the loop at once.
		assertFalse(game.running);
		// the game thread leaves its loop and destroys the MIDlet
		for (int i = 0; i < 50 && GameCanvas.hero != null; ++i) {
			Thread.sleep(20);
		}
		assertNull(GameCanvas.hero);
	}
}
