import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Game lifecycle: the first startApp loads stage 8 images and starts the game thread; later calls
 * only resume sound.
 */
public class Midlet extends MIDlet {
	private Display display;
	private GameCanvas game;
	private boolean firstStart = true;
	public Thread gameThread;

	public Midlet() {
		display = Display.getDisplay(this);
		game = GameCanvas.getInstance(this);
	}

	/**
	 * The firstStart flag is true only before the first start, so the thread is created once even
	 * though the platform may call startApp again after a pause.
	 */
	protected void startApp() {
		if (firstStart) {
			ImageBank.releaseAll();
			ImageBank.loadStage(8);
			gameThread = new Thread(game);
			game.running = true;
			gameThread.start();
			firstStart = false;
		} else
		{
			if (game.soundOn) {
				game.sound.startLooping();
			} else {
				game.sound.stop();
			}
		}
		game.gameReady = true;
		display.setCurrent(game);
	}

	protected void pauseApp() {
		// Clearing gameReady lets the running thread idle while paused; running stays true so the
		// thread is not ended.
		game.gameReady = false;
	}

	protected void destroyApp(boolean unconditional) {
		game.running = false;
	}

}
