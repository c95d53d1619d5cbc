import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless runner, then takes the game loop over from
 * its thread (as pauseApp does) so that each test steps it frame by frame.
 */
public abstract class GameHarness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas game;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// The system class loader gives the MIDlet the same classes the tests use, static fields
		// included.
		Headless.main(new String[] {"--appclassloader", "system", "Midlet"});
		game = GameCanvas.getInstance(null);
		while (!GameCanvas.gameReady) {
			Thread.sleep(10);
		}
		// With gameReady cleared the game thread idles, and the pause lets it finish the frame it
		// is in.
		GameCanvas.gameReady = false;
		Thread.sleep(300);
		// 176 × 208 is the screen that the camera centres on.
		screen = Image.createImage(176, 208);
	}

	/** One pass of GameCanvas.run: update, tick, paint. */
	static void tick() {
		game.updateState();
		game.tickState();
		game.flushRepaint();
	}

	static void press(int keyCode) {
		game.keyPressed(keyCode);
		tick();
	}

	/** From the splash through the title menu and the story scroll to map 0. */
	static void startNewGame() {
		game.state = 0;
		press(SELECT);
		GameCanvas.cursor = 0;
		// the first key on the title only opens its menu
		press(SELECT);
		// A second SELECT is needed only when the title menu is still showing.
		if (game.state == 13) {
			press(SELECT);
		}
		// SOFT_RIGHT skips the story scroll.
		press(SOFT_RIGHT);
	}

	static MapSprite sprite(int kind) {
		for (int i = 0; i < GameCanvas.mapSprites.size(); ++i) {
			MapSprite s = (MapSprite) GameCanvas.mapSprites.elementAt(i);
			if (s.kind == kind) {
				return s;
			}
		}
		throw new AssertionError("no sprite " + kind + " on map " + GameCanvas.mapIndex);
	}

	/** Places the hero on a map as a door does, at the given position. */
	static void goTo(int map, int x, int y) {
		GameCanvas.mapIndex = (byte) map;
		GameCanvas.hero.defaultX = x;
		GameCanvas.hero.defaultY = y;
		game.updateCamera();
	}

	/** Places the hero just below the sprite of that kind, facing it, and walks him into it. */
	static void bump(int kind) {
		MapSprite s = sprite(kind);
		do {
			// Half the sprite's height below it, so one step up meets it.
			goTo(GameCanvas.mapIndex, s.posX, s.posY + (s.height >> 1));
			GameCanvas.hero.direction = 0;
			press(UP);
			// a random fight may start first on maps 1 to 3: leave it and walk again
		} while (game.state == 6 && !game.specialFight);
	}

	/** Turns the pages of the dialogue until it closes. */
	static void talk() {
		// Mode 2 is the dialogue. The cap of 50 ends a dialogue that never closes instead of
		// hanging the test.
		for (int i = 0; i < 50 && GameCanvas.hero.mode == 2; ++i) {
			press(SELECT);
		}
	}

	/** Ticks until the turn is over and the battle menu is back. */
	static void untilMenu() {
		for (int i = 0; i < 30 && game.subState != 0; ++i) {
			tick();
		}
	}

	/** Plays the fight out: the hero strikes until the monsters fall, or lets them strike until he does. */
	static void fight(boolean win) {
		// Monsters are reset each round, because the fight may bring them in afresh. The cap of
		// 500 stops a fight that never ends.
		for (int i = 0; i < 500 && game.state == 6; ++i) {
			if (game.subState != 0) {
				tick();
				continue;
			}
			for (int j = 0; j < GameCanvas.battlers.length; ++j) {
				Monster m = GameCanvas.battlers[j];
				if (m != null) {
					m.hp = win ? 1 : 999;
					m.defense = 0;
					m.attack = win ? 0 : 999;
				}
			}
			GameCanvas.cursor = 0;
			press(SELECT);
			press(SELECT);
		}
	}

	/** Dice for a sprite's Random: each roll of (nextInt() >>> 1) % n gives the next value. */
	static Random dice(final int... rolls) {
		return new Random() {
			int next;

			public int nextInt() {
				// Shifting left by 1 undoes the >>> 1. For example, 50 gives 100, then 50, then 50
				// % 100 = 50; this holds only while a roll is below n. Only nextInt() is replaced,
				// so the other Random methods still draw real values.
				return rolls[next++ % rolls.length] << 1;
			}
		};
	}

	static Image screen;

	/** Paints the current screen on this thread, so that a fault in paint fails the test. */
	static void paint() {
		// Painting on the test thread makes an exception fail the test.
		game.paintState(screen.getGraphics());
	}
}
