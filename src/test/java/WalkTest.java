import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class WalkTest extends GameHarness {

	@Before
	public void onMap0() {
		startNewGame();
		assertEquals(1, game.state);
	}

	static void walk(int keyCode, int steps) {
		for (int i = 0; i < steps; ++i) {
			press(keyCode);
		}
		tick();
	}

	@Test
	public void firstPressTurnsSecondWalks() {
		Player2 hero = GameCanvas.hero;
		// The first press only turns the hero, so posY stays at 80; the second press moves it 4
		// px.
		press(DOWN);
		assertEquals(1, hero.direction);
		assertEquals(80, hero.posY);
		press(DOWN);
		assertEquals(84, hero.posY);
		tick();
		assertEquals(0, hero.mode);
	}

	@Test
	public void wallsStopTheHeroAndTheCameraStopsAtTheEdges() {
		Player2 hero = GameCanvas.hero;
		// the outer rows and columns of map 0 are wall
		walk(LEFT, 30);
		assertEquals(16, hero.posX);
		walk(UP, 30);
		assertEquals(8, hero.posY);
		// the camera follows to the map's last screen and stops there
		walk(RIGHT, 80);
		assertEquals(224, hero.posX);
		assertEquals(16 * 16 - 176, GameCanvas.cameraX);
		walk(DOWN, 80);
		assertEquals(280, hero.posY);
		assertEquals(20 * 16 - 208, GameCanvas.cameraY);
		walk(UP, 80);
		assertEquals(0, GameCanvas.cameraY);
	}

	@Test
	public void aSpriteStopsTheHero() {
		Player2 hero = GameCanvas.hero;
		// Of the 13 presses, one turns and twelve move 4 px each, so 80 − 48 = 32.
		walk(UP, 13);
		assertEquals(32, hero.posY);
		// the sprite of kind 14 stands at (48, 32)
		walk(LEFT, 20);
		assertEquals(64, hero.posX);
	}

	@Test
	public void scrollingRedrawMatchesAFullRedraw() {
		walk(RIGHT, 12);
		walk(DOWN, 12);
		assertTrue(GameCanvas.cameraX > 0);
		assertTrue(GameCanvas.cameraY > 0);
		// Copy first, because the full redraw writes into the same frameBuffer.
		short[] scrolled = (short[]) GameCanvas.frameBuffer.clone();
		// the cache holds the drawn map, tile faces and borders, not one blank colour
		boolean drawn = false;
		for (int i = 1; i < 176; ++i) {
			drawn |= scrolled[i] != scrolled[0];
		}
		assertTrue(drawn);
		// A full redraw must reproduce exactly the frame that the scrolling path built.
		GameCanvas.drawMode = 100;
		game.flushRepaint();
		assertArrayEquals(GameCanvas.frameBuffer, scrolled);
	}
}
