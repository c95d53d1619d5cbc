/*
 * Checks where the camera is placed and the two movement checks of MapSprite: canMove against the
 * loaded map's tiles and edges, and isClearOf against another sprite.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapRulesTest extends GameHarness {

	@Test
	public void cameraCentresTheHeroAndIsClampedToTheMap() {
		startNewGame();
		Player2 hero = GameCanvas.hero;
		hero.defaultX = 128;
		hero.defaultY = 160;
		game.updateCamera();
		// The hero sits in the middle of the 176 × 208 screen: 128 - 88 = 40 and 160 - 104 = 56.
		assertEquals(128 - 88, GameCanvas.cameraX);
		assertEquals(160 - 104, GameCanvas.cameraY);
		hero.defaultX = 232;
		hero.defaultY = 280;
		game.updateCamera();
		// Held at the far edge: 16 × 16 - 176 = 80 and 20 × 16 - 208 = 112.
		assertEquals(16 * 16 - 176, GameCanvas.cameraX);
		assertEquals(20 * 16 - 208, GameCanvas.cameraY);
		hero.defaultX = 16;
		hero.defaultY = 16;
		game.updateCamera();
		// Near the origin the camera cannot go below 0.
		assertEquals(0, GameCanvas.cameraX);
		assertEquals(0, GameCanvas.cameraY);
	}

	@Test
	public void negativeTilesAndMapEdgesBlockAStep() {
		// canMove reads the map's tiles, so map 0 is loaded first.
		GameData.loadMap(0);
		GameCanvas.mapIndex = 0;
		MapSprite s = new MapSprite(0, (byte) 16, (byte) 23, 16, 80, (byte) 2, (byte) 0, (byte) 0);
		// Blocked facing direction 2 at x 16, but free in direction 3.
		assertFalse(s.canMove());
		s.direction = 3;
		assertTrue(s.canMove());
		// the wall block at columns 7-8, rows 5-6 stops a step right from column 6
		s.posX = 96;
		assertFalse(s.canMove());
		s.direction = 0;
		// Four pixels from the top, a step in direction 0 leaves the map.
		s.posY = 4;
		assertFalse(s.canMove());
	}

	@Test
	public void aSpriteBlocksOnlyTheStepTowardsIt() {
		MapSprite hero = new MapSprite(0, (byte) 16, (byte) 23, 80, 80, (byte) 3, (byte) 0, (byte) 0);
		MapSprite npc = new MapSprite(14, (byte) 16, (byte) 23, 96, 80, (byte) 1, (byte) 0, (byte) 3);
		// The npc is 16 px to the right and the hero faces it, so the step is blocked; facing away
		// it is clear.
		assertFalse(hero.isClearOf(npc));
		hero.direction = 2;
		assertTrue(hero.isClearOf(npc));
		hero.posX = 96;
		hero.posY = 68;
		hero.direction = 1;
		// Above the npc and facing it, 12 px away blocks; 40 px away does not.
		assertFalse(hero.isClearOf(npc));
		hero.posY = 40;
		assertTrue(hero.isClearOf(npc));
	}
}
