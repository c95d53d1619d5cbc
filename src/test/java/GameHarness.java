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
		Headless.main(new String[] {"--appclassloader", "system", "Midlet"});
		game = GameCanvas.getInstance(null);
		while (!GameCanvas.gameReady) {
			Thread.sleep(10);
		}
		GameCanvas.gameReady = false;
		Thread.sleep(300);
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
		press(SELECT);
		GameCanvas.cursor = 0;
		press(SELECT);
		press(SOFT_RIGHT);
	}
}
