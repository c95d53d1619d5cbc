/*
 * Runs the whole game on one full-screen canvas as a frame loop and state machine. run wakes every
 * 100 ms and calls updateState, which acts on the one key action captured by keyPressed, then
 * tickState, which advances timers, walking, battle phases and map transitions; a repaint then
 * reaches paintState, which picks the painter for the current state. The key action is cleared at
 * the end of each tick, so a press is seen by one frame only unless the key repeats. Most game
 * data is static and shared (hero, camera, map index, sprites, battlers, eventFlags, a small
 * message queue), with tables read from GameData and images from ImageBank. Walking either rolls a
 * random fight or lets hero.act report an event, whose script processEvent and runEventScript
 * carry out; progress is saved to and loaded from one record in a fixed field order.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * Raw code of the last key press. -100 means no key, and tickState writes it back at the end
	 * of every frame in which no key is held.
	 */
	private int lastKeyCode;

	/**
	 * Action code that keyPressed looked up for the last key, or -50 for none. Handlers use 1 and
	 * 2 to step list cursors, 3 and 4 to change role-panel tabs, 5 and 6 to confirm and 7 to back
	 * out; on the map, 1 to 4 turn or walk.
	 */
	private int keyAction;

	/**
	 * Set while the platform reports key repeats. It keeps keyAction alive past the end of a tick
	 * and lets updateState run even when keyAction is -50.
	 */
	public static boolean keyHeld;

	/**
	 * Loop flag for run. Clearing it ends the loop, and run then calls quit.
	 */
	public boolean running;

	/**
	 * run only calls updateState and tickState while this is true; until then frames just sleep.
	 */
	public static boolean gameReady;

	/**
	 * Target frame length in ms. run sleeps for whatever part of it the frame did not use.
	 */
	private static final byte frameDelayMs = 100;

	/**
	 * Top-level screen: 0 splash, 1 map, 4 defeat, 5 map transition, 6 battle, 7 shop, 8 game
	 * menu, 9 role panel, 10 equipment choice, 11 quest, 12 help, 13 title, 14 story scroll, 15
	 * ending. In state 3, run does no updates and only sleeps.
	 */
	public byte state = 0;

	/**
	 * Battle phase inside state 6: 0 command menu, 1 target choice, 2 skill list, 3 item list, 4
	 * hero's action animating, 5 enemy attack animating.
	 */
	public byte subState = 0;

	/**
	 * Shop page inside state 7: 0 top menu, 1 buy equipment, 2 buy expendables, 3 sell.
	 */
	public byte shopState = 0;

	/**
	 * While true, the title shows only the blinking prompt. The first key handled by
	 * handleTitleMenu clears it and opens the menu.
	 */
	private boolean firstVisit = true;

	/**
	 * Value returned by hero.act while walking. startEvent treats -1 and -100 as nothing to start.
	 */
	private int pendingEvent = 0;

	/**
	 * Passed to GameEvent.load with pendingEvent, and used by runEventScript as the index into
	 * eventFlags.
	 */
	public static int eventId;

	/**
	 * Script currently running, or null when none. Text display, teleports and scripted fights all
	 * read it.
	 */
	public GameEvent activeEvent;

	/**
	 * Target map of a pending teleport, stored as map number plus one; written by processEvent,
	 * read by tickState and paintMapTransition.
	 */
	private byte targetMap;

	/**
	 * Screen size in pixels, fixed to 176 by 208 in the constructor. Many painters also use these
	 * numbers literally.
	 */
	public static int screenWidth;

	public static int screenHeight;

	/**
	 * Set after each update or tick; run then repaints and waits for the paint to finish.
	 */
	public boolean repaintPending;

	/**
	 * World pixel shown at the screen's left edge; cameraY below is the world pixel at the top
	 * edge.
	 */
	public static int cameraX;

	public static int cameraY;

	private Midlet midlet;

	private static GameCanvas instance;

	public static Player2 hero;

	/**
	 * Map painting mode read by paintMap: 100 forces a full redraw and recache, 101 redraws the
	 * cache, 0 to 3 scroll it by 4 px. paintMap sets it back to 101 after every paint.
	 */
	public static byte drawMode;

	/**
	 * Screen-sized pixel cache in DirectGraphics format 444, one short per pixel, laid out in rows
	 * of 176.
	 */
	static short[] frameBuffer;

	/**
	 * Every sprite of the current map, rebuilt by rebuildSprites. visibleSprites below holds those
	 * near the camera, sorted by y for drawing.
	 */
	public static Vector mapSprites = new Vector();

	public static Vector visibleSprites = new Vector();

	public static byte mapIndex;

	/**
	 * The two enemy slots of a fight. null means the slot is empty or its enemy was defeated.
	 */
	public static Monster[] battlers = new Monster[2];

	/**
	 * Frame counter, raised once per tickState. The splash timing and every blinking element are
	 * computed from it.
	 */
	public static int tick = 0;

	/**
	 * Frames spent on the map transition screen; state 5 ends at 30.
	 */
	public byte transitionTick;

	/**
	 * Frames spent on the current battle animation in subStates 4 and 5; each ends at 10.
	 */
	public byte actionTick;

	/**
	 * tick at which the title menu opened. drawScrollMenu unfolds its boxes over the 11 ticks
	 * after it.
	 */
	private int menuStartTick = 0;

	/**
	 * Frames of the story scroll. paintStoryScroll moves the text up one pixel per frame from it.
	 */
	private int stateTick = 0;

	/**
	 * Page index of the help and ending screens.
	 */
	public byte subCursor = 0;

	/**
	 * How long the head message has been shown. drawMessage adds 3 per paint and drops the message
	 * at 30.
	 */
	private int messageTick = 0;

	/**
	 * Ring of 6 pending messages. messageHead is the slot on screen, and a null slot is free.
	 */
	private static String[] messageQueue = new String[6];

	private static int messageHead = 0;

	/**
	 * 55 story-progress bytes. runEventScript switches on them, and they are saved and loaded with
	 * the game.
	 */
	public static byte[] eventFlags;

	/**
	 * Selection index shared by every list and menu. Each screen change resets it, because its
	 * range differs per list.
	 */
	public static int cursor = 0;

	/**
	 * Role-panel tab: 0 stats, 1 equipment slots, 2 expendables.
	 */
	public int panelTab = 0;

	/**
	 * Index of the first visible row in scrolled lists. The list painters move it so that cursor
	 * stays in view.
	 */
	public int listScroll = 0;

	/**
	 * State the help screen returns to: 13 from the title, 8 from the game menu.
	 */
	public byte returnState = 0;

	/**
	 * Hero's chosen battle action: 0 attack, 1 skill, 2 item.
	 */
	public byte actionKind;

	/**
	 * Chosen skill index, or the chosen row of the expendable list.
	 */
	public byte detailIndex;

	/**
	 * Enemies alive when setupTurn ran. handleVictory treats a value of 1 or less as the last
	 * enemy falling.
	 */
	public byte aliveCount;

	/**
	 * Enemies at the start of the fight. It scales money drops and the number of mission drop
	 * rolls.
	 */
	public byte enemyCount;

	/**
	 * Battler slot the hero's action hits.
	 */
	public byte activeIndex;

	/**
	 * With one enemy left, 0 if it sits in slot 0 and 1 if it sits in slot 1.
	 */
	public byte singleEnemyFlag;

	/**
	 * Lowest battler slot the target cursor may reach; lastIndex below is the highest.
	 */
	public byte firstIndex;

	public byte lastIndex;

	/**
	 * Experience earned from kills so far in this fight. It is paid out, then zeroed, when the
	 * last enemy falls.
	 */
	public int expGained;

	/**
	 * Damage of the latest action. 0 is drawn as Miss, and -100 marks a freeze, which is neither
	 * drawn nor subtracted.
	 */
	public int lastHurt;

	/**
	 * Battler slot whose attack on the hero is being applied in subState 5.
	 */
	public byte targetIndex;

	/**
	 * Successful killing blows of skill 1 in this fight. dropLoot and awardMission read it.
	 */
	public byte skillHits;

	/**
	 * True for fights started by a script. Escape always fails, and the end of the fight resumes
	 * the script instead of returning to the map.
	 */
	public boolean specialFight;

	/**
	 * Monster kind that startAmbush uses for a scripted fight.
	 */
	public byte encounterId;

	public MusicPlayer sound;

	public boolean soundOn = true;

	/**
	 * Sets up the one hero and the fixed screen size, and starts on the splash state.
	 */
	public GameCanvas(Midlet midlet) {
		this.midlet = midlet;
		screenWidth = 176;
		screenHeight = 208;
		hero = new Player2(0, 0, (byte) 0, (byte) 3, (byte) 16, (byte) 23);
		// -100 and -50 are the "no key" values that updateState and tickState test.
		lastKeyCode = -100;
		keyAction = -50;
		mapIndex = 0;
		// One flag per story event, all 0 for a new game.
		eventFlags = new byte[55];
		state = 0;
		sound = new MusicPlayer();
	}

	/**
	 * Creates the canvas on the first call only; later calls return the same instance and ignore
	 * their argument.
	 */
	public static GameCanvas getInstance(Midlet midlet) {
		if (instance == null)
			instance = new GameCanvas(midlet);
		return instance;
	}

	/**
	 * Loads the map in mapIndex and enters it. Images are released and the stage's images loaded,
	 * the hero is reset to his start position, and the map is loaded. The camera then centres on
	 * the hero, clamped to the map edges, and the sprite lists are rebuilt before state 1 begins.
	 */
	public void updateCamera() {
		// A new map shares no pixels with the cached frame, so the next paint must draw it all.
		drawMode = 100;
		ImageBank.releaseAll();
		ImageBank.loadStage(mapIndex);
		hero.resetPosition();
		GameData.loadMap(mapIndex);
		// Each axis has three cases: centred, pinned at 0, or pinned so the screen ends at the map
		// edge. For a 20-tile map (320 px) with a centerOffsetX of 88: hero x 40 gives cameraX 0,
		// x 200 gives 112, and x 300 gives 320 - 176 = 144.
		if (hero.posX >= GameData.centerOffsetX
				&& hero.posX <= 16 * GameData.mapWidths[mapIndex] - GameData.centerOffsetX)
			cameraX = hero.posX - GameData.centerOffsetX;
		else if (hero.posX < GameData.centerOffsetX) {
			cameraX = 0;
		} else if (hero.posX > 16 * GameData.mapWidths[mapIndex] - GameData.centerOffsetX) {
			cameraX = 16 * GameData.mapWidths[mapIndex] - screenWidth;
		}
		// The same clamping vertically, with map height mapRows * 16 and screenHeight.
		if (hero.posY <= 16 * GameData.mapRows[mapIndex] - GameData.centerOffsetY
				&& hero.posY >= GameData.centerOffsetY)
			cameraY = hero.posY - GameData.centerOffsetY;
		else if (hero.posY < GameData.centerOffsetY) {
			cameraY = 0;
		} else if (hero.posY > 16 * GameData.mapRows[mapIndex] - GameData.centerOffsetY) {
			cameraY = GameData.mapRows[mapIndex] * 16 - screenHeight;
		}
		// Sprites are rebuilt after the camera moves, because the visibility filter reads cameraX
		// and cameraY.
		rebuildSprites();
		state = 1;
	}

	/**
	 * restore loads the saved game. Otherwise it starts fresh: all event flags are cleared and
	 * every map's sprite states are copied back from the defaults. The frame buffer is created
	 * once and reused after that.
	 */
	public void initWorld(boolean restore) {
		// Also created in showTitle and tickState; whichever runs first allocates it.
		if (frameBuffer == null) {
			frameBuffer = new short[176 * 208];
		}
		if (restore) {
			loadGame();
			// Stats are recomputed from the loaded level and equipment before the map is entered.
			hero.recalcStats();
		} else {
			mapIndex = 0;
			for (byte i = 0; i < eventFlags.length; ++i) {
				eventFlags[i] = 0;
			}
			// Each map's state row is copied in place, so the arrays in GameData.spriteStates stay
			// the same objects and only their contents are reset.
			for (byte i = 0; i < GameData.defaultSpriteStates.length; ++i) {
				System.arraycopy(GameData.defaultSpriteStates[i], 0, GameData.spriteStates[i], 0,
						GameData.defaultSpriteStates[i].length);
			}
			hero.init();
		}
		// Both branches end by entering mapIndex, which sets state 1.
		updateCamera();
	}

	/**
	 * Runs once, after the loop in run has ended. References are dropped and the display cleared
	 * before the MIDlet is told it is destroyed.
	 */
	public void quit() {
		running = false;
		hero = null;
		sound = null;
		Display.getDisplay(midlet).setCurrent(null);
		midlet.notifyDestroyed();
	}

	/**
	 * serviceRepaints waits until paint has run, so the time run measures for the frame includes
	 * drawing.
	 */
	public void flushRepaint() {
		repaint();
		serviceRepaints();
		repaintPending = false;
	}

	/**
	 * Font and clip are set again on every paint, so the painters always start from the full 176
	 * by 208 area.
	 */
	protected void paint(Graphics graphics) {
		graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		graphics.setClip(0, 0, screenWidth, screenHeight);
		paintState(graphics);
	}

	/**
	 * Linear search of the key table. Every matching entry overwrites keyAction, so a code listed
	 * twice gets its last action, and a code not listed leaves keyAction unchanged.
	 */
	protected void keyPressed(int keyCode) {
		lastKeyCode = keyCode;
		for (int i = 0; i < GameData.keyCodes.length; ++i) {
			if (GameData.keyCodes[i] == keyCode)
				keyAction = GameData.keyActions[i];
		}
	}

	/**
	 * Only stops repeating. keyAction itself is cleared at the end of the next tick.
	 */
	protected void keyReleased(int keyCode) {
		keyHeld = false;
	}

	/**
	 * A repeat counts as a fresh press and also keeps the action alive past the end of the tick.
	 */
	protected void keyRepeated(int keyCode) {
		keyHeld = true;
		keyPressed(keyCode);
	}

	/**
	 * Fixed-rate loop. A frame that took 30 ms sleeps 70; one that took 100 ms or more does not
	 * sleep. In state 3, elapsedTime stays 0, so each pass sleeps the full 100 ms and does nothing
	 * else.
	 */
	public void run() {
		long startTime = 0;
		while (running) {
			int elapsedTime = 0;

			if (state != 3) {
				startTime = System.currentTimeMillis();
				if (gameReady) {
					updateState();
					tickState();
					if (repaintPending) {
						flushRepaint();
					}
				}
				elapsedTime = (int) (System.currentTimeMillis() - startTime);
			}

			if (elapsedTime < frameDelayMs) {
				try {
					Thread.sleep(frameDelayMs - elapsedTime);
				} catch (Exception e) {
				}
			}
		}
		quit();
	}

	public void updateState() {
		// Input handlers run only when there is an action or a held key, so idle frames skip them.
		if (keyAction == -50 && !keyHeld) {
			return;
		}
		// States 2 and 3 have no handler, and the handler for state 5 is empty, so keys are
		// ignored there.
		switch (state) {
		case 0:
			showTitle();
			break;
		case 1:
			handleMapAction();
			break;
		case 4:
			handleDefeat();
			break;
		case 5:
			handleMapTransition();
			break;
		case 6:
			handleBattleMenu();
			break;
		case 7:
			handleShopMenu();
			break;
		case 8:
			handleGameMenu();
			break;
		case 9:
			handleRolePanel();
			break;
		case 10:
			handleEquipMenu();
			break;
		case 11:
			handleQuestScreen();
			break;
		case 12:
			handleHelpPages();
			break;
		case 13:
			handleTitleMenu();
			break;
		case 14:
			handleStoryScroll();
			break;
		case 15:
			handleEndingPages();
			break;
		}

		repaintPending = true;
	}

	/**
	 * Leaves the splash on a key press. It loads map 8 with stage-9 images as the title backdrop,
	 * puts the camera at the origin, forces a full redraw and enters the title state. tickState
	 * case 0 repeats the same steps after the splash times out.
	 */
	public void showTitle() {
		if (keyAction == -50 && !keyHeld) {
			return;
		}
		if (frameBuffer == null) {
			frameBuffer = new short[176 * 208];
		}
		cameraX = 0;
		cameraY = 0;
		drawMode = 100;
		mapIndex = 8;
		GameData.loadMap(mapIndex);
		ImageBank.releaseAll();
		ImageBank.loadStage(9);
		state = 13;
		if (soundOn) {
			sound.startLooping();
		}
	}

	/**
	 * Skips the story scroll on key 7 and starts a new game at once.
	 */
	public void handleStoryScroll() {
		if (keyAction == -50 && !keyHeld) {
			return;
		}
		switch (keyAction) {
		case 7:
			initWorld(false);
			state = 1;
			break;
		}
	}

	/**
	 * The first key after entering the title is consumed here: it only opens the menu and records
	 * menuStartTick for the unfold animation. Later keys move the wrapping cursor or act on the
	 * chosen item.
	 */
	public void handleTitleMenu() {
		if (firstVisit) {
			firstVisit = false;
			menuStartTick = tick;
			return;
		}

		switch (keyAction) {
		case 1:
			--cursor;
			if (cursor < 0)
				cursor = GameData.titleMenuItems.length - 1;
			break;

		case 2:
			++cursor;
			if (cursor > GameData.titleMenuItems.length - 1)
				cursor = 0;
			break;

		case 5:
		case 6:
			switch (cursor) {
			case 0:
				stateTick = 0;
				state = 14;
				break;

			case 1:
				// The save is opened once here to check that it exists; initWorld(true) then reads
				// it again and builds the world from it.
				if (loadGame()) {
					initWorld(true);
					state = 1;
				} else {
					addMessage("没有存档");
				}
				break;

			case 2:
				returnState = 13;
				subCursor = 0;
				state = 12;
				break;

			case 3:
				// The same label is written into both menus so that the title and game menus
				// always show the current sound setting.
				soundOn = !soundOn;
				if (soundOn) {
					sound.startLooping();
					GameData.gameMenuItems[5] = "音效 开";
					GameData.titleMenuItems[3] = "音效 开";
				} else {
					sound.stop();
					GameData.gameMenuItems[5] = "音效 关";
					GameData.titleMenuItems[3] = "音效 关";
				}
				break;

			case 4:
				midlet.destroyApp(true);
				break;
			}
			break;

		case 7:
			midlet.destroyApp(true);
			break;
		}
	}

	/**
	 * Map input, by hero.mode. In mode 0 (standing), a direction key first turns the hero to face
	 * that way, and pressing the same direction again sets mode 1, in which tickState walks him.
	 * In mode 2 (dialogue), every key turns one page of the active event's text.
	 */
	public void handleMapAction() {
		if (keyAction == -50 && !keyHeld) {
			return;
		}

		switch (hero.mode) {
		case 0:
			switch (keyAction) {
			case 1:
				if (hero.direction != 0) {
					hero.direction = 0;
				} else {
					hero.mode = 1;
				}
				break;

			case 2:
				if (hero.direction != 1) {
					hero.direction = 1;
				} else {
					hero.mode = 1;
				}
				break;

			case 3:
				if (hero.direction != 2) {
					hero.direction = 2;
				} else {
					hero.mode = 1;
				}
				break;

			case 4:
				if (hero.direction != 3) {
					hero.direction = 3;
				} else {
					hero.mode = 1;
				}
				break;

			case 5:
			case 6:
				// Either confirm key opens the game menu with its cursor on the first item.
				cursor = 0;
				state = 8;
				break;

			default:
				break;
			}
			break;

		case 2:
			// Once every page is shown, the script steps to its next command. A non-zero command
			// ends text mode and runs through processEvent; command 0 is more text, so mode 2
			// stays.
			++activeEvent.page;
			if (activeEvent.page == activeEvent.chunkCount) {
				activeEvent.next();
			}
			if (activeEvent.command != 0) {
				hero.mode = 0;
				processEvent();
			}
			break;
		}
	}

	/**
	 * Battle input by subState. Confirming attack or a skill leads to target choice; confirming a
	 * target or an item starts the hero's action (subState 4), whose damage applyHurt computes at
	 * once while tickState plays the animation and later starts the enemy reply.
	 */
	public void handleBattleMenu() {
		switch (subState) {
		case 0:
			switch (keyAction) {
			// All four direction keys cycle through the command menu, which paintBattle draws as a
			// rotating diamond.
			case 1:
			case 3:
				--cursor;
				if (cursor < 0)
					cursor = GameData.battleMenuItems.length - 1;
				break;
			case 2:
			case 4:
				++cursor;
				if (cursor > GameData.battleMenuItems.length - 1)
					cursor = 0;
				break;
			case 5:
			case 6:
				switch (cursor) {
				case 0:
					subState = 1;
					actionKind = 0;
					// setupTurn picks the target range and puts the cursor on the first living
					// enemy.
					setupTurn();
					break;
				case 1:
					subState = 2;
					actionKind = 1;
					cursor = 0;
					break;
				case 2:
					actionKind = 2;
					cursor = 0;
					// The list is rebuilt for the battle view before its size is tested.
					hero.stats.refreshExpendables(true);
					if (hero.stats.expendableCount > 0) {
						subState = 3;
						cursor = 0;
						panelTab = 2;
					} else {
						addMessage("没有药品");
						System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						System.out.println("hava no expendable!!");
						System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					}
					break;
				case 3:
					// escaping fails half of the time and always in story fights
					if (((hero.random.nextInt() >>> 1) % 100) > 50 || specialFight) {
						System.out.println("2222222222222222222");
						// A failed escape hands the turn to the enemies, starting with the first
						// occupied slot.
						findFirstAlive();
						subState = 5;
						applyHurt();
					} else {
						// A successful escape counts down each timed item bonus by one, as a won
						// fight does in handleVictory, and clears any bonus whose timer runs out.
						--hero.shieldTimer;
						if (hero.shieldTimer <= 0) {
							hero.shieldTimer = 0;
							hero.itemDefBonus = 0;
						}

						--hero.itemTimer;
						if (hero.itemTimer <= 0) {
							hero.itemTimer = 0;
							hero.itemAtkBonus = 0;
						}

						--hero.speedTimer;
						if (hero.speedTimer <= 0) {
							hero.speedTimer = 0;
							hero.itemSpeedBonus = 0;
						}

						hero.recalcStats();
						state = 1;
						hero.mode = 0;
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (keyAction) {
			case 1:
				--cursor;
				// The target cursor wraps inside firstIndex..lastIndex. With only slot 1 alive,
				// both are 1, so it cannot leave that slot.
				if (cursor < firstIndex)
					cursor = lastIndex;
				break;
			case 2:
				++cursor;
				if (cursor > lastIndex)
					cursor = firstIndex;
				break;
			case 5:
			case 6:
				subState = 4;
				// The chosen slot becomes the target, then cursor is reset for the next menu.
				activeIndex = (byte) cursor;
				cursor = 0;
				actionTick = 0;
				System.out.println("1111111111111111111");
				applyHurt();
				break;
			case 7:
				subState = 0;
				break;
			}
			break;
		case 2:
			switch (keyAction) {
			case 1:
				--cursor;
				if (cursor < 0)
					cursor = hero.skillCount - 1;
				break;
			case 2:
				++cursor;
				if (cursor > hero.skillCount - 1)
					cursor = 0;
				break;
			case 5:
			case 6:
				detailIndex = (byte) cursor;
				System.out.println("m_nextDoDetail is:" + detailIndex);

				// mp is spent as the skill resource. The skill can be used only when the whole
				// cost is available.
				if (hero.mp >= GameData.skillCosts[detailIndex]) {
					// Back to target choice with actionKind still 1, so confirming a target runs
					// performSkill.
					subState = 1;
					setupTurn();
				} else {
					addMessage("内功不足");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					System.out.println("MP error!!!!");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				}
				break;
			case 7:
				subState = 0;
				break;
			}
			break;
		case 3:
			switch (keyAction) {
			case 1:
				--cursor;
				if (cursor < 0)
					cursor = hero.stats.expendableCount - 1;
				System.out.println("ms_nMenuItemID" + cursor);
				break;
			case 2:
				++cursor;
				if (cursor > hero.stats.expendableCount - 1)
					cursor = 0;
				System.out.println("ms_nMenuItemID" + cursor);
				break;
			case 5:
			case 6:
				detailIndex = (byte) cursor;
				System.out.println("m_nextDoDetail is:" + detailIndex);
				System.out.println("4444444444444444444");
				System.out.println("m_nextDo is:" + actionKind);
				// Each expendable row holds a kind and an id, which index the required-level
				// table. An item acts on the hero, so no target is chosen.
				if (hero.level >= GameData.expendableLevels[hero.stats.expendableIds[detailIndex][0]][hero.stats.expendableIds[detailIndex][1]]) {
					subState = 4;
					applyHurt();
					cursor = 0;
					actionTick = 0;
				} else {
					addMessage("等级不足");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					System.out.println("level error!!!!");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				}
				break;
			case 7:
				subState = 0;
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Game menu over the map. Item 0 resumes the map, and the others open the role panel, the
	 * quest screen (only while a mission is active), save, help, the sound toggle or exit.
	 */
	public void handleGameMenu() {
		switch (keyAction) {
		case 1:
			--cursor;
			if (cursor < 0)
				cursor = GameData.gameMenuItems.length - 1;
			break;
		case 2:
			++cursor;
			if (cursor > GameData.gameMenuItems.length - 1)
				cursor = 0;
			break;
		case 5:
		case 6:
			switch (cursor) {
			case 0:
				state = 1;
				break;
			case 1:
				state = 9;
				// The expendable list is rebuilt first, because the role panel's item tab and its
				// count read it.
				hero.stats.refreshExpendables(false);
				cursor = 0;
				panelTab = 0;
				break;
			case 2:
				if (hero.missionType != -1) {
					state = 11;
				} else
					addMessage("当前没有任务");
				break;
			case 3:
				if (saveGame()) {
					addMessage("存档完成");
				} else
					addMessage("存档失败");
				break;
			case 4:
				returnState = 8;
				subCursor = 0;
				state = 12;
				break;
			case 5:
				soundOn = !soundOn;
				if (soundOn) {
					sound.startLooping();
					GameData.gameMenuItems[5] = "音效 开";
					GameData.titleMenuItems[3] = "音效 开";
				} else {
					sound.stop();
					GameData.gameMenuItems[5] = "音效 关";
					GameData.titleMenuItems[3] = "音效 关";
				}
				break;
			case 6:
				midlet.destroyApp(true);
				break;
			}
			break;
		case 7:
			state = 1;
			break;
		}
	}

	/**
	 * The quest screen only reacts to back, which returns to the game menu.
	 */
	public void handleQuestScreen() {
		switch (keyAction) {
		case 7:
			cursor = 0;
			state = 8;
			break;
		}
	}

	/**
	 * The pages run from 0 to 1. The help screen below uses pages 0 to 3.
	 */
	public void handleEndingPages() {
		switch (keyAction) {
		case 1:
			--subCursor;
			if (subCursor < 0)
				subCursor = 0;
			break;
		case 2:
			++subCursor;
			if (subCursor >= 2)
				subCursor = 1;
			break;
		case 6:
			state = 0;
			break;
		}
	}

	/**
	 * Pages are clamped to 0..3 rather than wrapped; back returns to whichever screen opened help.
	 */
	public void handleHelpPages() {
		switch (keyAction) {
		case 1:
			--subCursor;
			if (subCursor < 0)
				subCursor = 0;
			break;
		case 2:
			++subCursor;
			if (subCursor >= 4)
				subCursor = 3;
			break;
		case 7:
			cursor = 0;
			state = returnState;
			break;
		}
	}

	/**
	 * Role-panel input. listCount is the row count of the current tab: 2 stat pages on tab 0, one
	 * row per equipment slot on tab 1, one per owned expendable on tab 2. Keys 3 and 4 change tabs
	 * and skip the item tab when nothing is owned.
	 */
	public void handleRolePanel() {
		byte listCount = 0;
		if (panelTab == 0) {
			listCount = 2;
		} else if (panelTab == 1) {
			listCount = (byte) GameData.equipSlotNames.length;
		} else if (panelTab == 2) {
			listCount = (byte) hero.stats.expendableCount;
		}

		switch (keyAction) {
		case 1:
			--cursor;
			if (cursor < 0)
				cursor = listCount - 1;
			break;

		case 2:
			++cursor;
			if (cursor > listCount - 1)
				cursor = 0;
			break;

		case 3:
			--panelTab;
			// Stepping left past tab 0 wraps to tab 2; if that tab is empty, it lands on tab 1
			// instead.
			if (panelTab < 0)
				panelTab = 2;

			if (panelTab == 2 && hero.stats.expendableCount <= 0) {
				panelTab = 1;
				addMessage("没有药品");
			}

			cursor = 0;
			break;

		case 4:
			++panelTab;
			// Stepping right past tab 2 wraps to 0; an empty item tab is skipped the same way,
			// landing on tab 0.
			if (panelTab > 2)
				panelTab = 0;

			if (panelTab == 2 && hero.stats.expendableCount <= 0) {
				panelTab = 0;
				addMessage("没有药品");
			}

			cursor = 0;
			break;

		case 5:
		case 6:
			switch (panelTab) {
			case 0:
				break;

			case 1:
				// Lists the owned items that fit the selected slot; the equipment screen only
				// opens if there is at least one.
				hero.stats.refreshEquipped(hero, (byte) cursor);
				if (hero.stats.equipCount > 0) {
					state = 10;
					cursor = 0;
				} else {
					addMessage("没有对应装备");
				}
				break;

			case 2:
				// An item is used only if the hero reaches its level. The list is then rebuilt,
				// and the panel falls back to the stats tab when it is empty.
				if (hero.level >= GameData.expendableLevels[hero.stats.expendableIds[cursor][0]][hero.stats.expendableIds[cursor][1]]) {
					useItem((byte) cursor);
					hero.stats.refreshExpendables(false);
					cursor = 0;
					if (hero.stats.expendableCount <= 0) {
						panelTab = 0;
					}
				} else {
					addMessage("等级不足");
				}
				break;
			}
			break;

		case 7:
			cursor = 0;
			state = 8;
			break;
		}
	}

	/**
	 * Equipment choice for one slot. Each row of equipIds holds a slot and an item index.
	 * hero.equipped holds packed values taken from stats.slots, which stats.getId and getLevel
	 * unpack, with 0 meaning an empty slot.
	 */
	public void handleEquipMenu() {
		switch (keyAction) {
		case 1:
			--cursor;
			if (cursor < 0)
				cursor = hero.stats.equipCount - 1;
			break;

		case 2:
			++cursor;
			if (cursor > hero.stats.equipCount - 1)
				cursor = 0;
			break;

		case 5:
		case 6:
			byte equipSlot = (byte) hero.stats.equipIds[cursor][0];
			byte oldItemType = (byte) hero.stats.equipIds[cursor][1];
			// The level of the currently equipped item, read before the slot is overwritten. An
			// empty slot (0) has nothing to give back.
			byte oldItemTier = (byte) hero.stats.getLevel(hero.equipped[equipSlot]);

			// The level check uses the chosen row's slot and index.
			if (hero.level >= GameData.equipLevels[equipSlot][oldItemType]) {
				if (hero.equipped[equipSlot] != 0) {
					// The old item goes back into the inventory before the new one leaves it, so
					// nothing is lost in a swap.
					hero.stats.addItem(equipSlot, oldItemTier, 1, true);
				}

				hero.equipped[equipSlot] = hero.stats.slots[equipSlot][oldItemType];
				hero.stats.useItem(equipSlot, oldItemType, true);
				// Stats are recomputed from the new equipment, and the list is rebuilt because the
				// counts changed.
				hero.recalcStats();
				hero.stats.refreshEquipped(hero, equipSlot);
				cursor = 0;
				if (hero.stats.equipCount <= 0) {
					state = 9;
				}
			} else {
				addMessage("等级不足");
			}
			break;

		case 7:
			cursor = 0;
			state = 9;
			break;
		}
	}

	/**
	 * Shop input, by shopState. Pages 1 and 2 buy from fixed GameData lists. Page 3 sells from the
	 * hero's own equipment and expendable lists, which are rebuilt before the page opens and after
	 * every sale.
	 */
	public void handleShopMenu() {
		switch (shopState) {
		case 0:
			switch (keyAction) {
			case 1:
				--cursor;
				if (cursor < 0)
					cursor = GameData.shopMenuItems.length - 1;
				break;
			case 2:
				++cursor;
				if (cursor > GameData.shopMenuItems.length - 1)
					cursor = 0;
				break;
			case 5:
			case 6:
				switch (cursor) {
				case 0:
					cursor = 0;
					shopState = 1;
					break;
				case 1:
					cursor = 0;
					shopState = 2;
					break;
				case 2:
					cursor = 0;
					hero.stats.refreshExpendables(false);
					// Both lists are rebuilt first; the sell page opens only if their total is
					// above zero.
					hero.stats.refreshEquipped(hero, (byte) -1);
					if (hero.stats.expendableCount + hero.stats.equipCount > 0) {
						shopState = 3;
					} else {
						addMessage("没有物品");
						System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						System.out.println("hava no prop!!");
						System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					}
					break;
				}
				break;
			case 7:
				// Leaving the shop goes straight back to walking on the map.
				state = 1;
				hero.mode = 0;
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (keyAction) {
			case 1:
				--cursor;
				if (cursor < 0)
					cursor = GameData.shopEquips.length - 1;
				break;
			case 2:
				++cursor;
				if (cursor > GameData.shopEquips.length - 1)
					cursor = 0;
				break;
			case 5:
			case 6:
				// The shop checks the money, adds the item, and only then takes the price.
				if (hero.money >= GameData.equipPrices[GameData.shopEquips[cursor][0]][GameData.shopEquips[cursor][1]]) {
					hero.stats.addItem(GameData.shopEquips[cursor][0], GameData.shopEquips[cursor][1], 1, true);
					System.out.println("buy equip kind:" + GameData.shopEquips[cursor][0] + "id:"
							+ GameData.shopEquips[cursor][1] + "*" + 1);
					System.out.println("this.m_role.m_nMoney is:" + hero.money);
					hero.money -= GameData.equipPrices[GameData.shopEquips[cursor][0]][GameData.shopEquips[cursor][1]];
					System.out.println("this.m_role.m_nMoney is:" + hero.money);
				} else {
					addMessage("金钱不足");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					System.out.println("money error!!!");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				}
				break;
			case 7:
				cursor = 0;
				shopState = 0;
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (keyAction) {
			case 1:
				--cursor;
				if (cursor < 0)
					cursor = GameData.shopExpendables.length - 1;
				break;
			case 2:
				++cursor;
				if (cursor > GameData.shopExpendables.length - 1)
					cursor = 0;
				break;
			case 5:
			case 6:
				if (hero.money >= GameData.expendablePrices[GameData.shopExpendables[cursor][0]][GameData.shopExpendables[cursor][1]]) {
					hero.stats.addItem(GameData.shopExpendables[cursor][0], GameData.shopExpendables[cursor][1], 1,
							false);
					System.out.println("buy extendable kind:" + GameData.shopExpendables[cursor][0] + "id:"
							+ GameData.shopExpendables[cursor][1] + "*" + 1);
					System.out.println("this.m_role.m_nMoney is:" + hero.money);
					hero.money -= GameData.expendablePrices[GameData.shopExpendables[cursor][0]][GameData.shopExpendables[cursor][1]];
					System.out.println("this.m_role.m_nMoney is:" + hero.money);
				} else {
					addMessage("金钱不足");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					System.out.println("money error!!!");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				}
				break;
			case 7:
				cursor = 0;
				shopState = 0;
				break;
			}
			break;
		case 3:
			switch (keyAction) {
			case 1:
				--cursor;
				if (cursor < 0)
					cursor = hero.stats.expendableCount + hero.stats.equipCount - 1;
				break;
			case 2:
				++cursor;
				if (cursor > hero.stats.expendableCount + hero.stats.equipCount - 1)
					cursor = 0;
				break;
			case 5:
			case 6:
				// equipment is listed first, expendables after it; selling pays a quarter of the price
				boolean equip = true;

				// Selling at price 100 pays 25; integer division makes a price of 30 pay 7.
				int curID = cursor;
				int key[][] = hero.stats.equipIds;
				int propVal[][] = GameData.equipPrices;
				if (cursor < hero.stats.equipCount) {
					equip = true;
					curID = cursor;
					key = hero.stats.equipIds;
					propVal = GameData.equipPrices;
				} else {
					equip = false;
					curID = cursor - hero.stats.equipCount;
					key = hero.stats.expendableIds;
					propVal = GameData.expendablePrices;
				}

				int kind = key[curID][0];
				int id = key[curID][1];
				hero.stats.useItem(kind, id, equip);
				System.out.println("this.m_role.m_nMoney is:" + hero.money);
				hero.money += propVal[kind][id] / 4;
				System.out.println("this.m_role.m_nMoney is:" + hero.money);
				cursor = 0;
				// Rows shift after a sale, so the cursor goes back to 0 and both lists are
				// rebuilt. With nothing left to sell, the shop returns to its top menu.
				hero.stats.refreshExpendables(false);
				hero.stats.refreshEquipped(hero, (byte) -1);
				if (hero.stats.expendableCount + hero.stats.equipCount <= 0) {
					shopState = 0;
					addMessage("没有物品");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					System.out.println("hava no prop!!");
					System.out.println("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
				}
				break;
			case 7:
				cursor = 0;
				shopState = 0;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Key 6 returns to state 0. tick is already past 40 by then, so the next tickState goes
	 * straight on to the title.
	 */
	public void handleDefeat() {
		switch (keyAction) {
		case 6:
			state = 0;
			break;
		}
	}

	/**
	 * Map transitions take no input; tickState ends them after 30 frames.
	 */
	public void handleMapTransition() {
	}

	/**
	 * Runs every frame, with or without a key. It advances the timed parts of each state, then
	 * clears the key action unless a key is held, so one press acts on one frame only.
	 */
	public void tickState() {
		++tick;

		switch (state) {
		case 0:
			// After 40 ticks the splash moves on by itself, through the same steps showTitle
			// takes on a key press.
			if (tick > 40) {
				if (frameBuffer == null) {
					frameBuffer = new short[176 * 208];
				}
				cameraX = 0;
				cameraY = 0;
				drawMode = 100;
				mapIndex = 8;
				GameData.loadMap(mapIndex);
				ImageBank.releaseAll();
				ImageBank.loadStage(9);
				state = 13;
				if (soundOn) {
					sound.startLooping();
				}
			}
			break;

		case 1:
			switch (hero.mode) {
			case 0:
				break;

			case 1:
				if (keyAction == -50 && !keyHeld && hero.comboCount == 0) {
					hero.mode = 0;
					break;
				}

				// Each walking frame first rolls for a random fight. Only when none starts does
				// the hero move, and the visible sprites are refiltered because the camera may
				// have scrolled.
				if (!tryEncounter()) {
					pendingEvent = hero.act();
					filterVisibleSprites();

					// always true; startEvent itself ignores -1 and -100
					if (pendingEvent != -1 || pendingEvent != -100) {
						startEvent();
					} else {
						if (pendingEvent == -100) {
							return;
						}
					}
				}
				break;

			case 2:
				break;

			default:
				break;
			}
			break;

		case 5:
			++transitionTick;
			// The map transition screen stays 30 ticks. targetMap holds the target map number plus
			// one, so the map index is targetMap - 1.
			if (transitionTick >= 30) {
				transitionTick = 0;
				mapIndex = (byte) (targetMap - 1);
				updateCamera();
				activeEvent = null;
			}
			break;

		case 6:
			switch (subState) {
			case 4:
				++actionTick;
				// After 10 frames of the hero's action, the hit enemy is checked. If the fight is
				// over, a scripted fight resumes its script and a random fight returns to the map;
				// otherwise the enemies answer, first occupied slot first.
				if (actionTick >= 10) {
					actionTick = 0;
					boolean allDead = handleVictory();
					if (allDead) {
						if (specialFight) {
							activeEvent.next();
							processEvent();
						} else {
							state = 1;
							hero.mode = 0;
						}
					} else {
						System.out.println("2222222222222222222");
						findFirstAlive();
						subState = 5;
						applyHurt();
					}
				}
				break;
			case 5:
				++actionTick;
				if (actionTick >= 10) {
					actionTick = 0;
					boolean isDead = isPlayerDead();
					if (isDead) {
						if (specialFight) {
							System.out.println("enemyWin()-----m_bFightForGut");
							activeEvent.next();
							processEvent();
						} else {
							System.out.println("enemyWin()-----not m_bFightForGut");
							state = 4;
						}
					} else {
						boolean ok = true;
						// The loop steps targetIndex through every later slot and calls applyHurt
						// for each occupied one, so targetIndex ends on the last slot. With two
						// enemies, slot 0 attacks, 10 frames later slot 1 attacks, and 10 frames
						// after that the command menu returns.
						while (targetIndex < battlers.length - 1) {
							++targetIndex;
							if (battlers[targetIndex] != null) {
								System.out.println("33333333333333333");
								applyHurt();
								ok = false;
							}
						}
						if (ok) {
							subState = 0;
						}
					}
				}
				break;
			case 0:
			case 1:
			case 2:
			case 3:
			default:
				break;
			}
			break;

		case 14:
			++stateTick;
			// After 250 ticks of story scroll (about 25 s at 100 ms a frame), a new game starts.
			// Pressing the back key in handleStoryScroll skips this wait.
			if (stateTick > 250) {
				stateTick = 0;
				initWorld(false);
				state = 1;
			}
			break;

		default:
			break;
		}

		// A held key keeps its action for the next frame; otherwise both key values return to
		// their "none" markers.
		if (!keyHeld) {
			lastKeyCode = -100;
			keyAction = -50;
		}
		repaintPending = true;
	}

	/**
	 * Picks the painter for the current state; states 2 and 3 draw nothing.
	 */
	public void paintState(Graphics g) {
		switch (state) {
		case 0:
			paintSplash(g);
			break;
		case 1:
			paintWorld(g);
			break;
		case 4:
			paintDefeat(g);
			break;
		case 5:
			paintMapTransition(g);
			break;
		case 6:
			paintBattle(g);
			break;
		case 7:
			paintShopScreen(g);
			break;
		case 8:
			paintGameMenu(g);
			break;
		case 9:
			paintRolePanel(g);
			break;
		case 10:
			paintEquipDetail(g);
			break;
		case 11:
			paintQuestScreen(g);
			break;
		case 12:
			paintHelp(g);
			break;
		case 13:
			paintStartScreen(g);
			break;
		case 14:
			paintStoryScroll(g);
			break;
		case 15:
			paintEnding(g);
			break;
		}
	}

	/**
	 * Two splash images, 20 ticks each: first on white, then on black. The prompt blinks, shown
	 * for 2 ticks of every 4. From tick 40 on, nothing is drawn, and tickState leaves this state.
	 */
	public void paintSplash(Graphics g) {
		if (tick < 20) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(ImageBank.images[0], screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.VCENTER);
			if ((tick % 4) < 2) {
				g.setColor(0x00FF00);
				g.drawString("按任意键继续", screenWidth >> 1, 188,
						Graphics.HCENTER | Graphics.TOP);
			}
		} else if (tick < 40) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(ImageBank.images[1], screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.VCENTER);
			if ((tick % 4) < 2) {
				g.setColor(0x00FF00);
				g.drawString("按任意键继续", screenWidth >> 1, 188,
						Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	public void paintStoryScroll(Graphics g) {
		paintFrame(g);
		// The clip keeps the rising text between y 10 and y 198.
		g.setClip(0, 10, 176, 188);
		int offsetY = 190 - stateTick;
		int startIdx = 0;
		if (offsetY < 0) {
			startIdx = Math.abs(offsetY / 15);
		}
		int maxLines = (Math.abs(offsetY) + 208 + 15 - 1) / 15;
		if (maxLines > GameData.storyLines.length) {
			maxLines = GameData.storyLines.length;
		}
		for (int i = startIdx; i < maxLines; ++i) {
			g.setColor(0);
			g.drawString(GameData.storyLines[i], 34, i * 15 + offsetY, 0x14);
		}
		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Draws the title backdrop map and logo. The menu appears only after the first key; before
	 * that, the prompt blinks.
	 */
	public void paintStartScreen(Graphics g) {
		paintMap(g);
		g.drawImage(ImageBank.images[0], 7, 15, 0x14);
		if (!firstVisit) {
			drawScrollMenu(g, GameData.titleMenuItems, 80,
					4, GameData.titleMenuItems.length,
					24, 97, true);
		}
		if (((tick % 4) < 2) && firstVisit) {
			drawOutlinedString(g, "按任意键继续", screenWidth
					>> 1, 190, 255, 255, 255, 0, 0, 0, 0x11);
		}
		drawMessage(g);
	}

	/**
	 * Outlines text by drawing it four times, shifted one pixel up, down, left and right in the
	 * border colour, then once in the fill colour on top.
	 */
	public static void drawOutlinedString(Graphics g, String text, int x, int y,
			int borderColorR, int borderColorG, int borderColorB, int fillColorR,
			int fillColorG, int fillColorB, int anchor) {
		g.setColor(borderColorR, borderColorG, borderColorB);
		g.drawString(text, x, y + 1, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);

		g.setColor(fillColorR, fillColorG, fillColorB);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Draws the map with its sprites in every walking mode. In mode 2 a dialogue box is added: two
	 * text chunks per page, the speaker's portrait, and a blinking prompt arrow. drawMessage runs
	 * before the arrow, so messages appear over the map.
	 */
	public void paintWorld(Graphics g) {
		switch (hero.mode) {
		case 0:
		case 1:
		case 2:
			paintMap(g);
			// the hero is drawn between the sprites so that sprites lower on screen overlap him
			boolean drawHero = true;
			for (byte i = 0; i < visibleSprites.size(); ++i) {
				if (hero.posY < ((MapSprite) visibleSprites
						.elementAt(i)).posY
						&& drawHero) {
					hero.drawRole(g);
					drawHero = false;
				}
				((MapSprite) visibleSprites
						.elementAt(i)).draw(g);
			}
			if (drawHero) {
				hero.drawRole(g);
			}
			if (hero.mode == 2) {
				// A black band with alpha 100 darkens the bottom 63 px behind the dialogue text.
				DirectUtils
						.getDirectGraphics(g).
						fillPolygon(new int[] { 0, 176, 176, 0 }, 0, new int[] {
								208 - 63, 208 - 63, 208, 208 }, 0, 4, 100 << 24);
				g.setColor(96, 52, 0);
				g.fillRect(0, 208 - 63, 176, 1);
				g.setColor(244, 184, 0);
				g.fillRect(0, (208 - 63) + 1, 176, 1);
				g.setColor(255, 255, 255);
				// The last page shows whatever chunks remain. With 5 chunks and chunkCount 3,
				// pages 0 and 1 show two lines each, and page 2 shows 5 - 4 = 1.
				if (activeEvent.page == activeEvent.chunkCount - 1) {
					for (int i = 0; i < activeEvent.textChunks.length - activeEvent.page
							* 2; ++i) {
						g.drawString(
								activeEvent.textChunks[activeEvent.page * 2 + 0
										+ i],
								24 + 1 + 21, 159 + 15 * i,
								0x14);
					}
				} else {
					for (int i = 0; i < 2; ++i) {
						g.drawString(
								activeEvent.textChunks[activeEvent.page * 2 + 0
										+ i],
								24 + 1 + 21, 159 + 15 * i,
								0x14);
					}
				}
				int imgId = 0;
				int icon = 0;
				int targetState = 0;
				// portrait -1 means no face, and drawing stops here, before the blinking prompt
				// arrow below. Other values pick a frame in the portrait image. Every value other
				// than 0 is drawn mirrored, and the source x is
				// taken from the right edge of the image.
				switch (activeEvent.portrait) {
				case -1:
					return;

				case 0:
					targetState = 2;
					break;

				case 1:
					icon = 0;
					targetState = 5;
					break;

				case 2:
					icon = 0;
					targetState = 6;
					break;

				case 3:
					icon = 1;
					targetState = 7;
					break;

				case 4:
					icon = 1;
					targetState = 8;
					break;

				case 5:
					icon = 1;
					targetState = 9;
					break;

				case 6:
					icon = 1;
					targetState = 10;
					break;

				case 7:
					icon = 5;
					targetState = 11;
					break;

				case 8:
				case 10:
				case 11:
					icon = 3;
					targetState = 14;
					break;

				case 12:
				case 9:
					icon = 4;
					targetState = 18;
					break;
				}
				// icon picks the portrait sheet through this map's ImageBank.spriteSlots, and
				// targetState picks the frame in the GameData frame tables. Portrait 0 uses image
				// slot 0 unflipped.
				imgId = icon + 1;
				byte b = ImageBank.spriteSlots[mapIndex][icon];
				int trans = 0;
				int startX = 0;
				if (activeEvent.portrait != 0) {
					trans = ImageBank.flipHorizontal;
					// Mirroring reads the frame from the right edge: with an image 80 wide, frameX
					// 10 and frame width 20, startX is 80 - 10 - 20 = 50.
					startX = ImageBank.widths[imgId]
							- GameData.frameX[targetState]
							- GameData.frameWidths[targetState];
				} else {
					b = 0;
					startX = GameData.frameX[targetState];
				}
				ImageBank.drawFrame(b, g, 8, 155, startX,
						GameData.frameY[targetState],
						GameData.frameWidths[targetState],
						GameData.frameHeights[targetState], 0x14,
						trans);
			}
			break;
		default:
			break;
		}
		drawMessage(g);
		// The prompt arrow shows on 2 of every 3 ticks.
		if (tick % 3 != 0) {
			DirectUtils.getDirectGraphics(g).fillTriangle(15, 200, 20, 205,
					25, 200, 0xFFE1B75E);
			DirectUtils.getDirectGraphics(g).drawTriangle(15, 200, 20, 205,
					25, 200, 0xFF603400);
		}
	}

	/**
	 * Draws a fight over the map: black bars with tiled borders, the hero, both enemy slots, then
	 * the panel of the current subState. Positions depend on subState and actionTick, so attacks
	 * look like lunges and recoils without any extra state.
	 */
	public void paintBattle(Graphics g) {
		paintMap(g);
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, 176, 31);
		g.fillRect(0, 163, 176, 45);
		// The border strip is tiled every 10 px across the width. The lower strip is flipped
		// vertically to mirror the upper one.
		for (int i = 0; i <= 176; i += 10) {
			ImageBank.drawFrame(1, g, i, 163, 56, 7,
					10, 7, Graphics.TOP | Graphics.LEFT, ImageBank.flipVertical);
			ImageBank.drawFrame(1, g, i, 31, 56, 0,
					10, 7, Graphics.TOP | Graphics.LEFT, 0);
		}
		int heroX = 34;
		int heroY = 85;
		byte j;
		switch (subState) {
		case 0:
			heroX = 34;
			heroY = 85;
			break;
		case 4:
			// During the first 9 frames of an attack or skill, the hero stands 60 px further right
			// at the target's height; item use leaves him in place.
			if (actionKind == 0) {
				if (actionTick <= 8) {
					heroX = 34 + 60;
					heroY = battlers[activeIndex].posY;
				}
			} else if (actionKind == 1 && actionTick <= 8) {
				heroX = 34 + 60;
				heroY = battlers[activeIndex].posY;
			}
			break;
		case 5:
			// When hit, the hero steps back 4 px (x 30 instead of 34) for frames 2 to 6.
			if ((actionTick >= 2) && (actionTick <= 6)) {
				heroX = 37 - 7;
				heroY = 85;
			} else if (actionTick <= 8) {
				heroX = 34;
				heroY = 85;
			}
			break;
		}
		ImageBank.drawFrame(0, g, heroX, heroY,
				GameData.frameX[2],
				GameData.frameY[2],
				GameData.frameWidths[2],
				GameData.frameHeights[2], 0x14, 0);
		g.setColor(255, 255, 255);
		g.drawString(
				"体力: " + hero.hp + "/"
						+ hero.maxHp, 5, 180, Graphics.LEFT
						| Graphics.TOP);
		g.drawString(
				"内功: " + hero.mp + "/"
						+ hero.maxMp, 5, 193, Graphics.LEFT
						| Graphics.TOP);
		for (byte i = 0; i < battlers.length; ++i) {
			if (battlers[i] != null) {
				int tempX = 0;
				int tempY = 0;
				// The attacking enemy moves beside the hero for its animation, touching him in
				// frames 2 to 6. A flying attacker stays 4 px away and gets an extra mirrored
				// effect frame; a frozen (iced) one does not move.
				if (subState == 5 && targetIndex == i
						&& !battlers[targetIndex].iced && actionTick <= 8) {
					if ((actionTick >= 2) && (actionTick <= 6)
							&& !battlers[i].flying) {
						tempX = 34 + hero.width;
						tempY = heroY;
					} else {
						tempX = 34 + hero.width + 4;
						tempY = heroY;
					}
				} else if (subState == 4 && activeIndex == i
						&& actionKind != 2 && actionTick >= 2
						&& actionTick <= 6) {
					tempX = battlers[i].posX + 4;
					tempY = battlers[i].posY;
				} else {
					tempX = battlers[i].posX;
					tempY = battlers[i].posY;
				}
				g.setColor(255, 255, 0);
				battlers[i].draw(g, tempX, tempY);
				if (subState == 5 && targetIndex == i
						&& !battlers[targetIndex].iced
						&& battlers[i].flying && actionTick <= 8) {
					byte imgMB = (byte) (65 + 4);
					ImageBank.drawFrame(2, g,
							34 + hero.width - 6,
							heroY + 5, 80 - GameData.frameX[imgMB] - GameData.frameWidths[imgMB],
							GameData.frameY[imgMB], GameData.frameWidths[imgMB],
							GameData.frameHeights[imgMB], Graphics.TOP | Graphics.LEFT, ImageBank.flipHorizontal);
				}
			}
		}
		switch (subState) {
		case 0:
			int menuIndex = 59;
			int menuX = 0;
			int menuY = 0;
			for (j = 0; j < GameData.battleMenuItems.length; ++j) {
				switch (j) {
				case 0:
					menuX = 81;
					menuY = 130;
					break;
				case 1:
					menuX = 96;
					menuY = 140;
					break;
				case 2:
					menuX = 81;
					menuY = 150;
					break;
				case 3:
					menuX = 66;
					menuY = 140;
					break;
				}
				// The items are rotated, so the selected one always sits at the first position
				// (81, 130) and the others follow around the diamond. With cursor 2, the positions
				// show items 2, 3, 0 and 1.
				byte menuItem = (byte) ((cursor + j) % GameData.battleMenuItems.length);
				ImageBank.drawFrame(1, g, menuX, menuY,
						GameData.frameX[menuIndex + menuItem],
						GameData.frameY[menuIndex + menuItem],
						GameData.frameWidths[menuIndex + menuItem],
						GameData.frameHeights[menuIndex + menuItem], 0x14,
						0);
			}
			break;
		case 1:
			DirectUtils
					.getDirectGraphics(g).fillTriangle(battlers[cursor].posX + 3,
							battlers[cursor].posY - 6, battlers[cursor].posX
									+ 13, battlers[cursor].posY - 6,
							battlers[cursor].posX + 8, battlers[cursor].posY
									- 1, 0xffff0000);
			DirectUtils
					.getDirectGraphics(g).drawTriangle(battlers[cursor].posX + 3,
							battlers[cursor].posY - 6, battlers[cursor].posX
									+ 13, battlers[cursor].posY - 6,
							battlers[cursor].posX + 8, battlers[cursor].posY
									- 1, 0xffffffff);
			g.setColor(255, 255, 255);
			// The shown maximum hp is 40 + 8 * level, so level 5 shows 80, with fixed values for
			// levels 14, 15 and 16. performSkill uses the same 40 + 8 * level base.
			int battlerHp = 40 + battlers[cursor].level * 8;
			if (battlers[cursor].level == 14) {
				battlerHp = 180;
			} else if (battlers[cursor].level == 15) {
				battlerHp = 320;
			} else if (battlers[cursor].level == 16) {
				battlerHp = 500;
			}
			g.drawString(
					GameData.monsterNames[battlers[cursor].kind]
							+ "  " + battlers[cursor].hp + "/" + battlerHp,
					5, 5, Graphics.LEFT | Graphics.TOP);
			break;
		case 2:
			paintFrame(g);
			// Each skill row also shows its mp cost from GameData.skillCosts.
			drawItemList(g, GameData.skillNames,
					GameData.skillCosts, 25, 40, 100, 5,
					hero.skillCount, 18, 65, false, true);
			g.setColor(255, 224, 127);
			g.fillRect(6, 87, 164, 6);

			g.setColor(178, 121, 0);
			g.drawLine(6, 89, 171, 89);

			g.setColor(244, 184, 0);
			g.drawLine(6, 90, 171, 90);
			g.setColor(0, 0, 0);
			for (j = 0; j < GameData.skillDescriptions[cursor].length; ++j) {
				g.drawString(GameData.skillDescriptions[cursor][j],
						screenWidth >> 1, 95 + j * 15, 0x10
								| Graphics.HCENTER);
			}
			break;
		case 3:
			// paintRolePanel calls drawMessage too, so in this subState the message timer advances
			// twice per frame.
			paintRolePanel(g);
			break;
		case 4:
			if (actionKind != 2) {
				if (lastHurt != -100) {
					String hitText;
					if (lastHurt == 0) {
						hitText = "Miss";
					} else {
						hitText = "" + (lastHurt);
					}
					g.setColor(255, 0, 0);
					g.drawString(hitText, battlers[activeIndex].posX,
							battlers[activeIndex].posY - 10, 0x10
									| Graphics.LEFT);
				}
				// Effect frames count from 65: a plain attack uses 69; skill 0 uses 65, then 66
				// after frame 4; skill 1 uses 67 and slides right 1 px per frame from x 107; skill
				// 2 uses 68 up to frame 4, then 69.
				if (actionTick <= 8) {
					byte imgMB = 65;
					int startX = 109;
					int startY = battlers[activeIndex].posY + 45;
					if (actionKind == 0) {
						imgMB += 4;
						startX = 109;
						startY = battlers[activeIndex].posY + 5;
					} else if (actionKind == 1) {
						if (detailIndex == 0) {
							if (actionTick > 4) {
								imgMB += 1;
							}
							startX = 109;
							startY = battlers[activeIndex].posY;
						} else if (detailIndex == 1) {
							startX = 107 + actionTick;
							imgMB += 2;
							startY = battlers[activeIndex].posY;
						} else if (detailIndex == 2) {
							if (actionTick <= 4) {
								imgMB += 3;
								startX = 97;
								startY = battlers[activeIndex].posY + 10;
							} else {
								imgMB += 4;
								startX = 109;
								startY = battlers[activeIndex].posY + 5;
							}
						}
					}
					ImageBank.drawFrame(2, g, startX, startY,
							GameData.frameX[imgMB],
							GameData.frameY[imgMB],
							GameData.frameWidths[imgMB],
							GameData.frameHeights[imgMB], 0x14, 0);
				}
			}
			break;
		case 5:
			// A frozen attacker deals no visible hit, so its damage text is hidden.
			if (!battlers[targetIndex].iced) {
				String hurtStr;
				if (lastHurt == 0) {
					hurtStr = "Miss";
				} else {
					hurtStr = "" + lastHurt;
				}
				g.setColor(255, 0, 0);
				g.drawString(hurtStr, heroX + 20, heroY - 10, 0x10
						| Graphics.LEFT);
			}
			break;
		}
		drawMessage(g);
	}

	/**
	 * Draws the role panel's current tab. Tab 0 has two pages chosen by cursor: page 0 shows
	 * level, experience and the three stats, page 1 mp and money. Tab 1 lists each slot with its
	 * equipped item. Tab 2 lists the owned expendables with the description of the selected one.
	 */
	public void paintRolePanel(Graphics g) {
		paintFrame(g);
		switch (panelTab) {
		case 0:
			g.setColor(0, 0, 0);
			if (cursor == 0) {
				g.drawString("级别：" + hero.level, 34,
						65, Graphics.LEFT | Graphics.TOP);
				g.drawString(
						"经验：" + hero.exp + "/"
								+ hero.expNeeded,
						34, 65 + 15, Graphics.LEFT | Graphics.TOP);
				// A stat is drawn red while a timed item bonus raises it.
				if (hero.itemAtkBonus != 0) {
					g.setColor(255, 0, 0);
				} else {
					g.setColor(0, 0, 0);
				}
				// Subtracting setAtkBonus gives the value without the set bonus, which is then
				// shown after a plus sign. The same split is made for defence and speed below.
				if (hero.setAtkBonus != 0) {
					g.drawString(
							"攻击：" + (hero.atk - hero.setAtkBonus)
									+ "+" + hero.setAtkBonus, 34,
							65 + 2 * 15, Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawString(
							"攻击：" + (hero.atk - hero.setAtkBonus), 34,
							65 + 2 * 15, Graphics.LEFT | Graphics.TOP);
				}
				if (hero.itemDefBonus != 0) {
					g.setColor(255, 0, 0);
				} else {
					g.setColor(0, 0, 0);
				}
				if (hero.setDefBonus != 0) {
					g.drawString(
							"防御：" + (hero.def - hero.setDefBonus)
									+ "+" + hero.setDefBonus, 34,
							65 + 3 * 15, Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawString(
							"防御：" + (hero.def - hero.setDefBonus), 34,
							65 + 3 * 15, Graphics.LEFT | Graphics.TOP);
				}
				if (hero.itemSpeedBonus != 0) {
					g.setColor(255, 0, 0);
				} else {
					g.setColor(0, 0, 0);
				}
				if (hero.setSpeedBonus != 0) {
					g.drawString(
							"内力：" + (hero.speed - hero.setSpeedBonus)
									+ "+" + hero.setSpeedBonus, 34,
							65 + 4 * 15, Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawString(
							"内力：" + (hero.speed - hero.setSpeedBonus), 34,
							65 + 4 * 15, Graphics.LEFT | Graphics.TOP);
				}
				g.drawString(
						"体力：" + (hero.hp) + "/"
								+ (hero.maxHp), 34, 65 + 5 * 15,
						Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawString(
						"内功：" + hero.mp + "/"
								+ hero.maxMp, 34, 65, Graphics.LEFT
								| Graphics.TOP);
				g.drawString("金钱：" + hero.money, 34,
						65 + 15, Graphics.LEFT | Graphics.TOP);
			}
			break;
		case 1:
			drawItemList(g, GameData.equipSlotNames, null, 25,
					25, 0, 5, GameData.equipSlotNames.length, 18, 65,
					false, false);
			g.setColor(0, 0, 0);
			// Five entries, so hero.equipped must not have more than five slots here.
			byte[] weaponKind = new byte[5];
			byte[] weaponId = new byte[5];
			for (byte i = 0; i < hero.equipped.length; ++i) {
				String equipText = "";
				if (hero.equipped[i] != 0) {
					// An equipped value unpacks to a kind and an index into GameData.equipNames.
					weaponKind[i] = (byte) hero.stats.getId(hero.equipped[i]);
					weaponId[i] = (byte) hero.stats.getLevel(hero.equipped[i]);
					equipText = ": "
							+ (GameData.equipNames[weaponKind[i]][weaponId[i]]);
				} else {
					equipText = ": 无";
				}
				g.drawString(equipText, 34 + 35, 28 + i * 18,
						Graphics.LEFT | Graphics.TOP);
			}
			break;
		case 2:
			g.setColor(255, 224, 127);
			g.fillRect(6, 105, 164, 6);

			g.setColor(178, 121, 0);
			g.drawLine(6, 107, 171, 107);

			g.setColor(244, 184, 0);
			g.drawLine(6, 108, 171, 108);

			drawGridList(g, GameData.expendableNames,
					hero.stats.expendableIds,
					hero.stats.expendables, 25, 5,
					hero.stats.expendableCount, 15, 65,
					false, (byte) 0);
			g.setColor(132, 90, 0);
			g.drawString(
					GameData.expendableDescriptions[hero.stats.expendableIds[cursor][0]][hero.stats.expendableIds[cursor][1]],
					screenWidth >> 1, 150, 0x10
							| Graphics.HCENTER);
			break;
		}
		drawMessage(g);
	}

	/**
	 * Draws the shared menu background: nested coloured borders plus small corner ornaments. Right
	 * and bottom ornaments mirror the left and top ones by placing each piece at screenWidth + 2 -
	 * x - width; a piece at x 6, width 4 on the left lands at 176 + 2 - 6 - 4 = 168.
	 */
	public void paintFrame(Graphics g) {
		g.setColor(68, 170, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(96, 52, 0);
		g.fillRect(1, 1, screenWidth - 2, screenHeight - 2);
		g.setColor(255, 224, 127);
		g.fillRect(6, 6, screenWidth - 10, screenHeight - 10);
		g.setColor(255, 248, 187);
		g.fillRect(8, 8, screenWidth - 14, screenHeight - 14);
		g.setColor(244, 184, 0);
		g.fillRect(3, 3, screenWidth - 5, 1);

		g.fillRect(3, 205, screenWidth - 5, 1);

		g.fillRect(3, 5, 1, screenHeight - 9);

		g.fillRect(173, 5, 1, screenHeight - 9);
		// corner ornaments
		g.setColor(192, 150, 59);
		g.fillRect(6, 7, 4, 1);

		g.fillRect(7, 9, 3, 1);

		g.fillRect(6, 10, 1, 1);

		g.fillRect(7, 6, 1, 4);

		g.fillRect(9, 7, 1, 3);

		g.fillRect(10, 6, 1, 1);

		g.fillRect(screenWidth + 2 - 6 - 4, 7, 4, 1);
		g.fillRect(screenWidth + 2 - 7 - 3, 9, 3, 1);
		g.fillRect(screenWidth + 2 - 6 - 1, 10, 1, 1);
		g.fillRect(screenWidth + 2 - 7 - 1, 6, 1, 4);
		g.fillRect(screenWidth + 2 - 9 - 1, 7, 1, 3);
		g.fillRect(screenWidth + 2 - 10 - 1, 6, 1, 1);

		g.fillRect(6, screenHeight + 2 - 7 - 1, 4, 1);
		g.fillRect(7, screenHeight + 2 - 9 - 1, 3, 1);
		g.fillRect(6, screenHeight + 2 - 10 - 1, 1, 1);

		g.fillRect(7, screenHeight + 2 - 6 - 4, 1, 4);
		g.fillRect(9, screenHeight + 2 - 7 - 3, 1, 3);
		g.fillRect(10, screenHeight + 2 - 6 - 1, 1, 1);

		g.fillRect(screenWidth + 2 - 6 - 4, screenHeight + 2 - 7 - 1, 4, 1);
		g.fillRect(screenWidth + 2 - 7 - 3, screenHeight + 2 - 9 - 1, 3, 1);
		g.fillRect(screenWidth + 2 - 6 - 1, screenHeight + 2 - 10 - 1, 1, 1);

		g.fillRect(screenWidth + 2 - 7 - 1, screenHeight + 2 - 6 - 4, 1, 4);
		g.fillRect(screenWidth + 2 - 9 - 1, screenHeight + 2 - 7 - 3, 1, 3);
		g.fillRect(screenWidth + 2 - 10 - 1, screenHeight + 2 - 6 - 1, 1, 1);
		// In the role-panel and equipment states, a three-tab bar is added at the top, and the tab
		// in panelTab is lit at x 8 + panelTab * 56.
		if (state == 9 || state == 10) {
			// tab bar of the role panel
			g.setColor(96, 52, 0);
			g.fillRect(6, 6, 55, 16);
			g.fillRect(62, 6, 55, 16);
			g.fillRect(118, 6, 55, 16);
			g.setColor(178, 121, 0);
			g.fillRect(7, 7, 53, 14);

			g.fillRect(63, 7, 53, 14);

			g.fillRect(119, 7, 53, 14);
			g.setColor(96, 52, 0);

			g.fillRect(7, 7, 1, 1);

			g.fillRect(59, 7, 1, 1);
			g.fillRect(63, 7, 1, 1);

			g.fillRect(115, 7, 1, 1);
			g.fillRect(119, 7, 1, 1);

			g.fillRect(171, 7, 1, 1);

			g.fillRect(7, 20, 1, 1);

			g.fillRect(59, 20, 1, 1);
			g.fillRect(63, 20, 1, 1);

			g.fillRect(115, 20, 1, 1);
			g.fillRect(119, 20, 1, 1);

			g.fillRect(171, 20, 1, 1);
			g.setColor(192, 150, 59);
			g.fillRect(8, 8, 51, 12);
			g.fillRect(64, 8, 51, 12);
			g.fillRect(120, 8, 51, 12);
			g.setColor(225, 183, 94);
			g.fillRect(8 + panelTab * 56, 8, 51, 12);
			g.setColor(178, 121, 0);
			g.drawLine(6, 22, 171, 22);
			g.setColor(244, 184, 0);
			g.drawLine(6, 23, 171, 23);
			g.setColor(192, 150, 59);
			g.fillRect(6, 24, 4, 1);

			g.fillRect(7, 26, 3, 1);
			g.fillRect(6, 27, 1, 1);

			g.fillRect(7, 23, 1, 4);

			g.fillRect(9, 24, 1, 3);

			g.fillRect(10, 23, 1, 1);
			g.fillRect(screenWidth + 2 - 6 - 4, 24, 4, 1);

			g.fillRect(screenWidth + 2 - 7 - 3, 26, 3, 1);

			g.fillRect(screenWidth + 2 - 6 - 1, 27, 1, 1);

			g.fillRect(screenWidth + 2 - 7 - 1, 23, 1, 4);

			g.fillRect(screenWidth + 2 - 9 - 1, 24, 1, 3);

			g.fillRect(screenWidth + 2 - 10 - 1, 23, 1, 1);
			g.setColor(68, 170, 255);
			g.fillRect(8, 8, 51, 1);

			g.fillRect(64, 8, 51, 1);
			g.fillRect(120, 8, 51, 1);
			g.setColor(0, 0, 0);
			g.drawString("属性", 22, 7, Graphics.LEFT
					| Graphics.TOP);
			g.drawString("装备", 76,
					7, Graphics.LEFT | Graphics.TOP);
			g.drawString("药品", 133,
					7, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Shows the active mission's item, goal and progress, with a hint line that depends on whether
	 * the mission type is 0.
	 */
	public void paintQuestScreen(Graphics g) {
		paintFrame(g);
		g.setColor(0, 0, 0);
		g.drawString("需要取得", screenWidth >> 1, 65, 0x10
				| Graphics.HCENTER);
		g.drawString(GameData.missionItemNames[hero.missionItem]
				+ "" + hero.missionGoal + " 个", screenWidth >> 1,
				80, 0x10 | Graphics.HCENTER);
		g.drawString(
				"已经取得 " + hero.missionCount + " 个",
				screenWidth >> 1, 95, 0x10 | Graphics.HCENTER);
		if (hero.missionType == 0) {
			g.drawString("小提示：流氓身份证", 34, 115, Graphics.LEFT
					| Graphics.TOP);
			g.drawString("是流氓身份的象征", 34, 130, Graphics.LEFT
					| Graphics.TOP);
		} else {
			g.drawString("小提示：要记得使用", 34, 115, Graphics.LEFT
					| Graphics.TOP);
			g.drawString("天罗地网势哦", 34, 130, Graphics.LEFT
					| Graphics.TOP);
		}
	}

	/**
	 * Ending text has two pages. The up arrow shows when a page lies above and the down arrow when
	 * one lies below, both blinking on the tick % 3 pattern.
	 */
	public void paintEnding(Graphics g) {
		paintFrame(g);
		for (int i = 0; i < GameData.endingPages[subCursor].length; ++i) {
			g.setColor(0);
			g.drawString(GameData.endingPages[subCursor][i], 34, i
					* 15 + 10, Graphics.LEFT | Graphics.TOP);
		}
		if (subCursor > 0 && tick % 3 != 0) {
			DirectUtils.getDirectGraphics(g).drawTriangle(85, 160, 90, 155,
					95, 160, 0xFF603400);
		}
		if (subCursor < 1 && tick % 3 != 0) {
			DirectUtils.getDirectGraphics(g).drawTriangle(92, 155, 97, 160,
					102, 155, 0xFF603400);
		}
	}

	/**
	 * The same layout as the ending, for the four help pages.
	 */
	public void paintHelp(Graphics g) {
		paintFrame(g);
		for (int i = 0; i < GameData.helpPages[subCursor].length; ++i) {
			g.setColor(0);
			g.drawString(GameData.helpPages[subCursor][i], 34, i * 15
					+ 10, Graphics.LEFT | Graphics.TOP);
		}
		if (subCursor > 0 && tick % 3 != 0) {
			DirectUtils.getDirectGraphics(g).drawTriangle(85, 200, 90, 195,
					95, 200, 0xFF603400);
		}
		if (subCursor < 3 && tick % 3 != 0) {
			DirectUtils.getDirectGraphics(g).drawTriangle(92, 195, 97, 200,
					102, 195, 0xFF603400);
		}
	}

	/**
	 * Lists the owned items for one slot; the slot is read from the first row of equipIds. Above
	 * the list, it shows the name and description of what that slot now holds, or a "none" text
	 * for an empty slot.
	 */
	public void paintEquipDetail(Graphics g) {
		paintFrame(g);
		g.setColor(255, 224, 127);
		g.fillRect(6, 53, 164, 6);

		g.setColor(178, 121, 0);
		g.drawLine(6, 55, 171, 55);

		g.setColor(244, 184, 0);
		g.drawLine(6, 56, 171, 56);
		g.setColor(255, 224, 127);
		g.fillRect(6, 175, 164, 6);

		g.setColor(178, 121, 0);
		g.drawLine(6, 177, 171, 177);

		g.setColor(244, 184, 0);
		g.drawLine(6, 178, 171, 178);
		drawGridList(g, GameData.equipNames,
				hero.stats.equipIds, hero.stats.slots,
				55, 3, hero.stats.equipCount, 15, 65,
				false, (byte) 0);
		g.setColor(128, 128, 0);
		g.drawString(
				GameData.equipDescriptions[hero.stats.equipIds[cursor][0]][hero.stats.equipIds[cursor][1]],
				screenWidth >> 1, 182, 0x10 | Graphics.HCENTER);
		g.setColor(255, 0, 0);
		String strEquip = "";
		String strSpEquip = "";
		byte equipSlot = (byte) hero.stats.equipIds[0][0];
		if (hero.equipped[equipSlot] != 0) {
			strEquip = GameData.equipDescriptions[hero.stats.getId(hero.equipped[equipSlot])][hero.stats
					.getLevel(hero.equipped[equipSlot])];
			strSpEquip = GameData.equipNames[hero.stats.getId(hero.equipped[equipSlot])][hero.stats
					.getLevel(hero.equipped[equipSlot])];
		} else {
			strEquip = "";
			strSpEquip = "当前无装备";
		}

		g.drawString(strEquip, screenWidth >> 1, 40, 0x10
				| Graphics.HCENTER);
		g.drawString(strSpEquip, screenWidth >> 1, 25, 0x10
				| Graphics.HCENTER);
		drawMessage(g);
	}

	/**
	 * Draws the current shop page: the top menu, the equipment or expendable catalogue with prices
	 * and the hero's money, or the sell list. Page 0 has no divider bands.
	 */
	public void paintShopScreen(Graphics g) {
		paintFrame(g);
		if (shopState != 0) {
			g.setColor(255, 224, 127);
			g.fillRect(6, 17, 164, 6);

			g.setColor(178, 121, 0);
			g.drawLine(6, 19, 171, 19);

			g.setColor(244, 184, 0);
			g.drawLine(6, 20, 171, 20);
			g.setColor(255, 224, 127);
			g.fillRect(6, 164, 164, 6);

			g.setColor(178, 121, 0);
			g.drawLine(6, 166, 171, 166);

			g.setColor(244, 184, 0);
			g.drawLine(6, 167, 171, 167);
		}
		switch (shopState) {
		case 0:
			drawScrollMenu(g, GameData.shopMenuItems, 35, 4,
					GameData.shopMenuItems.length, 24, 97, true);
			break;
		case 1:
			drawGridList(g, GameData.equipNames, GameData.shopEquips,
					GameData.equipPrices, 22, 3,
					GameData.shopEquips.length, 21, 65, false,
					(byte) 1);
			g.setColor(128, 128, 0);
			g.drawString("现有金钱" + hero.money,
					screenWidth >> 1, 6, 0x10 | Graphics.HCENTER);
			g.drawString(
					GameData.equipDescriptions[GameData.shopEquips[cursor][0]][GameData.shopEquips[cursor][1]],
					screenWidth >> 1, 170, 0x10 | Graphics.HCENTER);
			break;
		case 2:
			drawGridList(g, GameData.expendableNames,
					GameData.shopExpendables, GameData.expendablePrices, 22, 3,
					GameData.shopExpendables.length, 21, 65,
					false, (byte) 1);
			g.setColor(128, 128, 0);
			g.drawString("现有金钱" + hero.money,
					screenWidth >> 1, 6, 0x10 | Graphics.HCENTER);
			g.drawString(
					GameData.expendableDescriptions[GameData.shopExpendables[cursor][0]][GameData.shopExpendables[cursor][1]],
					screenWidth >> 1, 170, 0x10 | Graphics.HCENTER);
			break;
		case 3:
			int x = 35;
			int y = 22;
			int h = 21;
			// The sell list shows at most 4 rows. Equipment rows come first and expendables after
			// them, matching the order handleShopMenu uses. With cursor 5, listScroll becomes 5 -
			// 3 = 2, so rows 2 to 5 are shown.
			int itemCount = Math.min(4, hero.stats.equipCount
					+ hero.stats.expendableCount);
			if (cursor - listScroll > itemCount - 1) {
				listScroll = cursor - (itemCount - 1);
			} else if (cursor - listScroll < 0) {
				listScroll = cursor;
			}
			for (int i = 0; i < itemCount; ++i) {
				int posY = y + h * i;
				int itemIdx = (listScroll + i)
						% (hero.stats.equipCount + hero.stats.expendableCount);
				int kind = 0;
				int id = 0;
				int[][] propKey = null;
				int[][] price = null;
				String[][] propName = null;
				String[][] propIntro = null;
				int[][] itemNum = null;
				if (itemIdx >= hero.stats.equipCount) {
					id = itemIdx - hero.stats.equipCount;
					propKey = hero.stats.expendableIds;
					price = GameData.expendablePrices;
					propName = GameData.expendableNames;
					propIntro = GameData.expendableDescriptions;
					itemNum = hero.stats.expendables;
				} else {
					id = itemIdx;
					propKey = hero.stats.equipIds;
					price = GameData.equipPrices;
					propName = GameData.equipNames;
					propIntro = GameData.equipDescriptions;
					itemNum = hero.stats.slots;
				}
				kind = propKey[id][0];
				id = propKey[id][1];
				if (itemIdx == cursor) {
					g.setColor(96, 52, 0);
				} else {
					g.setColor(0, 0, 0);
				}

				// Each row shows the owned count, unpacked from the stored value, and the sale
				// price, a quarter of the list price.
				String goodsInfo = " *"
						+ hero.stats.getCount(itemNum[kind][id])
						+ " "
						+ price[kind][id] / 4;
				g.drawString(propName[kind][id] + goodsInfo, x + 30, posY
						+ 4, 0x10 | Graphics.HCENTER);
				if (itemIdx == cursor) {
					g.setColor(128, 128, 0);
					g.drawString(propIntro[kind][id], screenWidth >> 1,
							170, 0x10 | Graphics.HCENTER);
				}
			}
			g.setColor(128, 128, 0);
			g.drawString("现有金钱" + hero.money,
					screenWidth >> 1, 5, 0x10 | Graphics.HCENTER);
			break;
		default:
			break;
		}
		drawMessage(g);
	}

	/**
	 * The menu is drawn over the live map. paintWorld already calls drawMessage, so here the
	 * message timer advances twice per frame.
	 */
	public void paintGameMenu(Graphics g) {
		paintWorld(g);
		drawScrollMenu(g, GameData.gameMenuItems, 35, 4,
				GameData.gameMenuItems.length, 24, 97, true);
		drawMessage(g);
	}

	/**
	 * Shows the name of the target map and types out a fixed line, one more character every 3
	 * ticks: at transitionTick 9 it shows 9 / 3 + 1 = 4 characters, and from tick 18 the full 7.
	 */
	public void paintMapTransition(Graphics g) {
		paintFrame(g);
		g.setColor(0, 0, 0);
		g.drawString(GameData.mapNames[targetMap - 1],
				176 >> 1, 104, 0x10 | Graphics.HCENTER);
		// the verse appears one character every three ticks
		byte charIdx = (byte) (transitionTick / 3 + 1);
		if (charIdx > "问世间情为何物".length()) {
			charIdx = (byte) "问世间情为何物".length();
		}
		g.drawString("问世间情为何物".substring(0, charIdx),
				34 + 12, 144, Graphics.LEFT | Graphics.TOP);
		drawMessage(g);
	}

	/**
	 * Text shown on defeat; only key 6, handled by handleDefeat, leaves it.
	 */
	public void paintDefeat(Graphics g) {
		paintFrame(g);
		g.setColor(0, 0, 0);
		g.drawString("胜败乃兵家常事", screenWidth >> 1,
				(screenHeight >> 1) - 12 - 20, 0x10
						| Graphics.HCENTER);
		g.drawString("大侠请重新来过", screenWidth >> 1,
				(screenHeight >> 1) - 18, 0x10 | Graphics.HCENTER);
	}

	/*
	 * drawMode 100 draws the whole map and caches it in frameBuffer, 101 only
	 * redraws the cache, 0-3 shift the cache by 4 pixels and draw the newly
	 * exposed tile row or column.
	 */
	public void paintMap(Graphics g) {
		// The full redraw covers every tile that touches the screen. The x formula reduces to j *
		// 16 - cameraX, so with cameraX 40 the first column starts at tile 2, drawn at x -8. Tile
		// values of ±99 are filled black, and negative ids are drawn like their absolute value.
		if (drawMode == 100) {
			g.setColor(0, 0, 0);
			g.drawRect(0, 0, screenWidth, screenHeight);
			int pos[] = toTileCoords(cameraX, cameraY);
			for (int i = cameraY / 16; i < (cameraY + screenHeight
					+ 16 - 1) / 16; ++i) {
				for (int j = cameraX / 16; j < (cameraX + screenWidth
						+ 16 - 1) / 16; ++j) {
					if (Math
							.abs(GameData.mapTiles[i
									* GameData.mapWidths[mapIndex]
									+ j]) == 99) {
						g.setColor(0, 0, 0);
						g
								.fillRect(pos[1] * 16 - cameraX
										+ (j - pos[1]) * 16, pos[0]
										* 16 - cameraY + (i - pos[0])
										* 16, 16, 16);
					} else {
						int mapInfo[] = getTileInfo((byte) Math
								.abs(GameData.mapTiles[i
										* GameData.mapWidths[mapIndex]
										+ j]));
						ImageBank.drawFrame(mapInfo[1], g, pos[1] * 16
								- cameraX + (j - pos[1]) * 16, pos[0]
								* 16 - cameraY + (i - pos[0]) * 16,
								mapInfo[3], GameData.frameY[19
										+ mapInfo[0]],
								GameData.frameWidths[19 + mapInfo[0]],
								GameData.frameHeights[19 + mapInfo[0]],
								0x14, mapInfo[2]);
					}
				}
			}
			// The finished frame is copied into frameBuffer, so later paints can reuse or scroll
			// it.
			DirectUtils.getDirectGraphics(g)
					.getPixels(frameBuffer, 0, 176, 0, 0,
							176, 208, 444);
		} else if (drawMode == 101) {
			DirectUtils.getDirectGraphics(g).drawPixels(
					frameBuffer, false, 0, 176, 0, 0,
					176, 208, 0, 444);
		} else {
			// Scroll modes draw the newly exposed tile row or column first, then paint the cached
			// frame over it shifted 4 px. Only a 4 px strip of fresh tiles is left visible. Mode 0
			// exposes the top row, 1 the bottom, 2 the left column, 3 the right.
			int rl[] = toTileCoords(cameraX, cameraY);
			switch (drawMode) {
			case 0:
				for (int j = cameraX / 16; j < (cameraX + screenWidth
						+ 16 - 1) / 16; ++j) {
					try {
						if (Math
								.abs(GameData.mapTiles[rl[0]
										* GameData.mapWidths[mapIndex]
										+ j]) == 99) {
							g.setColor(0, 0, 0);
							g.fillRect(rl[1] * 16 - cameraX
									+ (j - rl[1]) * 16, rl[0] * 16
									- cameraY, 16, 16);
						} else {
							int mapInfo[] = getTileInfo((byte) Math
									.abs(GameData.mapTiles[rl[0]
											* GameData.mapWidths[mapIndex]
											+ j]));
							ImageBank.drawFrame(mapInfo[1], g, rl[1]
									* 16 - cameraX + (j - rl[1]) * 16,
									rl[0] * 16 - cameraY, mapInfo[3],
									GameData.frameY[19 + mapInfo[0]],
									GameData.frameWidths[19 + mapInfo[0]],
									GameData.frameHeights[19 + mapInfo[0]],
									0x14, mapInfo[2]);
						}
					} catch (Exception e) {
						System.out.println("this.m_nWorldX = "
								+ cameraX);
						System.out.println("this.m_nWorldY = "
								+ cameraY);
						System.out.println("rl[1] = " + rl[1]);
						System.out.println("rl[0] = " + rl[0]);
						System.out.println("j = " + j);
						System.out.println("Const.MAP_WIDTH = "
								+ GameData.mapWidths);
						System.out
								.println("rl[0] *Const.MAP_WIDTH + j = "
										+ (rl[0] * GameData.mapWidths[mapIndex] + j));
						System.out
								.println("Const.MAP_ID[rl[0] *Const.MAP_WIDTH + j] - 1 = "
										+ (GameData.mapTiles[rl[0]
												* GameData.mapWidths[mapIndex]
												+ j] - 1));
					}
				}
				DirectUtils
						.getDirectGraphics(g).drawPixels(frameBuffer, false, 0,
								176, 0, 4, 176, 208, 0, 444);
				break;
			case 1:
				// This is the last tile row that touches the screen. With cameraY 100: (100 + 208
				// + 15) / 16 = 20, so row 19 is drawn, covering world y 304 to 319; the screen
				// ends at 308.
				for (int i = (cameraY + screenHeight + 16
						- 1) / 16 - 1; i < (cameraY
						+ screenHeight + 16 - 1) / 16; ++i) {
					for (int j = cameraX / 16; j < (cameraX + screenWidth
							+ 16 - 1) / 16; ++j) {
						if (Math
								.abs(GameData.mapTiles[i
										* GameData.mapWidths[mapIndex]
										+ j]) == 99) {
							g.setColor(0, 0, 0);
							g
									.fillRect(rl[1] * 16 - cameraX
											+ (j - rl[1]) * 16, rl[0]
											* 16 - cameraY + (i - rl[0])
											* 16, 16, 16);
						} else {
							int mapInfo[] = getTileInfo((byte) Math
									.abs(GameData.mapTiles[i
											* GameData.mapWidths[mapIndex]
											+ j]));
							ImageBank.drawFrame(mapInfo[1], g, rl[1]
									* 16 - cameraX + (j - rl[1]) * 16,
									rl[0] * 16 - cameraY + (i - rl[0])
											* 16, mapInfo[3],
									GameData.frameY[19 + mapInfo[0]],
									GameData.frameWidths[19 + mapInfo[0]],
									GameData.frameHeights[19 + mapInfo[0]],
									0x14, mapInfo[2]);
						}
					}
				}
				DirectUtils.getDirectGraphics(g).drawPixels(
						frameBuffer, false, 0, 176,
						0, -4, 176, 208, 0,
						444);
				break;
			case 2:
				for (int i = cameraY / 16; i < (cameraY + screenHeight
						+ 16 - 1) / 16; ++i) {
					try {
						if (Math
								.abs(GameData.mapTiles[i
										* GameData.mapWidths[mapIndex]
										+ rl[1]]) == 99) {
							g.setColor(0, 0, 0);
							g.fillRect(rl[1] * 16 - cameraX, rl[0]
									* 16 - cameraY + (i - rl[0]) * 16,
									16, 16);
						} else {
							int mapInfo[] = getTileInfo((byte) Math
									.abs(GameData.mapTiles[i
											* GameData.mapWidths[mapIndex]
											+ rl[1]]));
							ImageBank.drawFrame(mapInfo[1], g, rl[1]
									* 16 - cameraX, rl[0] * 16
									- cameraY + (i - rl[0]) * 16,
									mapInfo[3], GameData.frameY[19
											+ mapInfo[0]],
									GameData.frameWidths[19 + mapInfo[0]],
									GameData.frameHeights[19 + mapInfo[0]],
									0x14, mapInfo[2]);
						}
					} catch (Exception e) {
						System.out.println("this.m_nWorldX = "
								+ cameraX);
						System.out.println("this.m_nWorldY = "
								+ cameraY);
						System.out.println("rl[1] = " + rl[1]);
						System.out.println("rl[0] = " + rl[0]);
						System.out.println("i = " + i);
						System.out
								.println("i *Const.MAP_WIDTH + rl[1] = "
										+ (i * GameData.mapWidths[mapIndex] + rl[1]));
						System.out
								.println("Const.MAP_ID[i *Const.MAP_WIDTH + rl[1]] - 1 = "
										+ (GameData.mapTiles[i
												* GameData.mapWidths[mapIndex]
												+ rl[1]] - 1));
						System.out.println("Const.MAP_WIDTH = "
								+ GameData.mapWidths[mapIndex]);
					}
				}
				DirectUtils
						.getDirectGraphics(g).drawPixels(frameBuffer, false, 0,
								176, 4, 0, 176, 208, 0, 444);
				break;
			case 3:
				for (int i = cameraY / 16; i < (cameraY + screenHeight
						+ 16 - 1) / 16; ++i) {
					for (int j = (cameraX + screenWidth + 16
							- 1) / 16 - 1; j < (cameraX
							+ screenWidth + 16 - 1) / 16; ++j) {
						if (Math
								.abs(GameData.mapTiles[i
										* GameData.mapWidths[mapIndex]
										+ j]) == 99) {
							g.setColor(0, 0, 0);
							g
									.fillRect(rl[1] * 16 - cameraX
											+ (j - rl[1]) * 16, rl[0]
											* 16 - cameraY + (i - rl[0])
											* 16, 16, 16);
						} else {
							int mapInfo[] = getTileInfo((byte) Math
									.abs(GameData.mapTiles[i
											* GameData.mapWidths[mapIndex]
											+ j]));
							ImageBank.drawFrame(mapInfo[1], g, rl[1]
									* 16 - cameraX + (j - rl[1]) * 16,
									rl[0] * 16 - cameraY + (i - rl[0])
											* 16, mapInfo[3],
									GameData.frameY[19 + mapInfo[0]],
									GameData.frameWidths[19 + mapInfo[0]],
									GameData.frameHeights[19 + mapInfo[0]],
									0x14, mapInfo[2]);
						}
					}
				}
				DirectUtils.getDirectGraphics(g).drawPixels(
						frameBuffer, false, 0, 176,
						-4, 0, 176, 208, 0,
						444);
				break;
			}
			// The scrolled result becomes the new cache, so the next 4 px step builds on it.
			DirectUtils.getDirectGraphics(g).getPixels(frameBuffer, 0,
					176, 0, 0, 176, 208, 444);
		}
		drawMode = 101;
	}

	/**
	 * Draws up to visibleCount boxes; box i shows item (cursor + i) % itemCount, so the selected
	 * item is always the top box. With 7 items and cursor 5, the boxes show items 5, 6, 0 and 1.
	 * For 11 ticks after menuStartTick, the spacing grows 2 px per tick, unfolding the boxes from
	 * baseY; after that it is lineHeight and the bobbing arrows appear.
	 */
	private void drawScrollMenu(Graphics g, String[] items, int baseY,
			int visibleCount, int itemCount, int lineHeight, int arrowSpan,
			boolean showBoxes) {
		int boxX = 53;
		int curX = boxX;
		int curY = lineHeight;
		int upperY = baseY;
		int lowerY = baseY + arrowSpan;
		int showCount = Math.min(visibleCount, itemCount);
		for (int i = 0; i < showCount; ++i) {
			// the menu unfolds during the first ticks, then shows blinking arrows
			if (tick - this.menuStartTick < 11) {
				curY = (tick - this.menuStartTick) * 2;
			} else {
				curX = 83;
				// The arrows move 2 px toward each other on odd ticks, which makes them bob.
				upperY = baseY - 10 + tick % 2 * 2;
				lowerY = baseY + arrowSpan - tick % 2 * 2;
				DirectUtils.getDirectGraphics(g).fillTriangle(curX + 2,
						upperY + 6, curX + 7, upperY + 1, curX + 12,
						upperY + 6, 0xFFE1B75E);
				DirectUtils.getDirectGraphics(g).drawTriangle(curX + 2,
						upperY + 6, curX + 7, upperY + 1, curX + 12,
						upperY + 6, 0xFF603400);
				DirectUtils.getDirectGraphics(g).fillTriangle(curX,
						lowerY + 1, curX + 10, lowerY + 1, curX + 5,
						lowerY + 6, 0xFFE1B75E);
				DirectUtils.getDirectGraphics(g).drawTriangle(curX,
						lowerY + 1, curX + 10, lowerY + 1, curX + 5,
						lowerY + 6, 0xFF603400);
			}
			int iconY = baseY + curY * i;
			if (showBoxes) {
				if (i == 0) {
					g.setColor(225, 183, 94);
				} else {
					g.setColor(192, 150, 59);
				}
				g.fillRect(boxX + 3, iconY + 3, 65, 17);
				g.setColor(132, 90, 0);
				g.drawRect(boxX + 2, iconY + 2, 66, 18);
				g.drawRect(boxX + 3, iconY + 3, 1, 1);
				g.drawRect(boxX + 3, iconY + 19, 1, 1);
				g.drawRect(boxX + 67, iconY + 3, 1, 1);
				g.drawRect(boxX + 67, iconY + 19, 1, 1);
				g.setColor(68, 170, 255);
				g.drawRect(boxX + 2, iconY + 2, 66, 1);
				g.setColor(178, 121, 0);
				g.drawRect(boxX + 1, iconY + 1, 68, 20);
				g.setColor(96, 52, 0);
				g.drawRect(boxX, iconY, 70, 22);
				g.drawRect(boxX + 1, iconY + 1, 1, 1);
				g.drawRect(boxX + 1, iconY + 20, 1, 1);
				g.drawRect(boxX + 68, iconY + 1, 1, 1);
				g.drawRect(boxX + 68, iconY + 20, 1, 1);
			}
			int itemIdx = (cursor + i) % itemCount;
			if (i == 0) {
				g.setColor(96, 52, 0);
			} else {
				g.setColor(0, 0, 0);
			}
			g.drawString(items[itemIdx], 89,
					iconY + 6, 0x10 | Graphics.HCENTER);
			// The confirm and back labels blink on the tick % 4 pattern, drawn in two colours one
			// pixel apart as a shadow.
			if ((tick % 4) < 2) {
				g.setColor(96, 52, 0);
				g.drawString("确定", 18, 191,
						0x10 | Graphics.HCENTER);
				g.drawString("返回", 160, 191, 0x10
						| Graphics.HCENTER);
				g.setColor(225, 183, 94);
				g.drawString("确定", 17, 190,
						0x10 | Graphics.HCENTER);
				g.drawString("返回", 159, 190, 0x10
						| Graphics.HCENTER);
			}
		}
	}

	/**
	 * Draws a scrolled single-column list with the cursor row outlined. listScroll first moves to
	 * keep cursor in view: with 5 visible rows and cursor 6, it becomes 2, showing rows 2 to 6.
	 * With showLevel, each row also shows its value from itemLevels.
	 */
	private void drawItemList(Graphics g, String[] itemNames,
			byte[] itemLevels, int baseY, int textX, int levelX,
			int visibleCount, int itemCount, int lineHeight, int baseX,
			boolean showFrame, boolean showLevel) {
		int curX = 53 + 6;
		int curY = baseY;
		int lineStep = lineHeight;
		int maxVisible = Math.min(visibleCount, itemCount);
		if (cursor - listScroll > maxVisible - 1) {
			listScroll = cursor - (maxVisible - 1);
		} else if (cursor - listScroll < 0) {
			listScroll = cursor;
		}
		if (showFrame) {
			g.setColor(96, 52, 0);
			g.drawRect(curX, curY, 89 - 6, 66 - 5);
			g.drawRect(curX + 2, curY + 2, 59 - 4, 62 - 5);
			g.setColor(178, 121, 0);
			g.drawRect(curX + 1, curY + 1, 61 - 4, 64 - 5);
			g.setColor(225, 183, 94);
			g.fillRect(curX + 3, curY + 3, 58 - 4, 61 - 5);
		}
		for (int i = 0; i < maxVisible; ++i) {
			int curPosY = baseY + lineStep * i;
			int itemIdx = (listScroll + i) % itemCount;
			if (itemIdx == cursor) {
				drawOutlinedString(g, itemNames[itemIdx], textX, curPosY
						+ 5 - 1, 255, 255, 255, 96, 52, 0, 0x11);
				g.setColor(96, 52, 0);
			} else {
				g.setColor(0, 0, 0);
				g.drawString(itemNames[itemIdx], textX, curPosY
						+ 5 - 1, 0x10 | Graphics.HCENTER);
			}
			if (showLevel) {
				g.drawString("内功" + itemLevels[itemIdx], levelX + 24,
						curPosY + 5 - 1, 0x10 | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Draws a scrolled list whose rows in itemIds are kind and index pairs into the two-level name
	 * and value tables. The parameter speed is the row spacing in pixels. infoType 0 appends the
	 * owned count unpacked from itemNums, and 1 appends the raw value, a price in the shop.
	 */
	private void drawGridList(Graphics g, String[][] itemNames, int[][] itemIds,
			int[][] itemNums, int baseY, int visibleCount, int itemCount,
			int speed, int baseX, boolean showArrows, byte infoType) {
		int curY = baseY;
		int posX = speed;
		int maxVisible = Math.min(visibleCount, itemCount);
		if (cursor - listScroll > maxVisible - 1) {
			listScroll = cursor - (maxVisible - 1);
		} else if (cursor - listScroll < 0) {
			listScroll = cursor;
		}
		if (showArrows) {
			g.setColor(255, 248, 87);
			g.drawRect(6, curY + cursor * 20, 164, 6);
		}
		for (int i = 0; i < maxVisible; ++i) {
			int curPosY = baseY + posX * i;
			int itemIdx = (listScroll + i) % itemCount;
			String itemInfo = "";
			if (infoType == 0) {
				itemInfo = " *"
						+ hero.stats.getCount(itemNums[itemIds[itemIdx][0]][itemIds[itemIdx][1]]);
			} else if (infoType == 1) {
				itemInfo = " "
						+ itemNums[itemIds[itemIdx][0]][itemIds[itemIdx][1]];
			}
			if (itemIdx == cursor) {
				drawOutlinedString(g, itemNames[itemIds[itemIdx][0]][itemIds[itemIdx][1]]
							+ itemInfo, 53 + 12, curPosY + 4,
						255, 255, 255, 96, 52, 0, 0x11);
			} else {
				g.setColor(0, 0, 0);
				g.drawString(itemNames[itemIds[itemIdx][0]][itemIds[itemIdx][1]]
						+ itemInfo, 53 + 12, curPosY + 4,
						0x10 | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Ids above 50 are the same tiles as id - 50, drawn flipped horizontally. For a flipped frame,
	 * the source x is mirrored as image width - x - frame width. Each id range maps to one of six
	 * tile sheets, chosen for the current map through ImageBank.tileSlots.
	 */
	public static int[] getTileInfo(byte mapTileId) {
		int trans = 0;
		int imgId = 0;
		int tempID = 0;
		int start = 0;
		// The result is {tile id after unmirroring, image slot, transform, source x}. The frame
		// tables are read at 19 + tile id. Ids outside the listed ranges fall back to sheet 0.
		int mapInfo[] = new int[4];
		// ids above 50 are the mirrored versions of the same tiles
		if (mapTileId > 50) {
			mapTileId -= 50;
			trans = ImageBank.flipHorizontal;
		}
		if ((mapTileId >= 0 && mapTileId <= 2)
				|| (mapTileId >= 20 && mapTileId <= 27)) {
			tempID = 0;
		} else if (mapTileId >= 3 && mapTileId <= 7) {
			tempID = 2;
		} else if ((mapTileId >= 8 && mapTileId <= 9) || mapTileId == 28) {
			tempID = 1;
		} else if (mapTileId >= 37 && mapTileId <= 39) {
			tempID = 5;
		} else if ((mapTileId >= 10 && mapTileId <= 13)
				|| (mapTileId >= 29 && mapTileId <= 36)) {
			tempID = 4;
		} else if (mapTileId >= 14 && mapTileId <= 19) {
			tempID = 3;
		}
		imgId = tempID + 6;
		byte picId = ImageBank.tileSlots[mapIndex][tempID];
		if (picId < 0) {
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!");
			System.out.println("pic id error!!!");
			System.out.println("!!!!!!!!!!!!!!!!!!!!!!");
		}
		if (trans > 0) {
			// For example, id 55 becomes tile 5, flipped. It falls in 3..7, so sheet 2 (image 8)
			// is used, and the source x is mirrored against that image's width.
			start = ImageBank.widths[imgId] - GameData.frameX[19 + mapTileId]
					- GameData.frameWidths[19 + mapTileId];
		} else {
			start = GameData.frameX[19 + mapTileId];
		}
		mapInfo[0] = mapTileId;
		mapInfo[1] = picId;
		mapInfo[2] = trans;
		mapInfo[3] = start;
		return mapInfo;
	}

	/**
	 * Returns {row, column} of the tile containing a world pixel: (40, 100) gives {6, 2}.
	 */
	public static int[] toTileCoords(int worldX, int worldY) {
		int i = worldY / 16;
		int j = worldX / 16;
		return new int[] { i, j };
	}

	/**
	 * Creates one MapSprite per entry of the current map's tables, passing the map's stored state,
	 * then refilters the visible ones.
	 */
	public void rebuildSprites() {
		mapSprites.removeAllElements();
		for (byte i = 0; i < GameData.spriteCounts[mapIndex]; ++i) {
			mapSprites
					.addElement(new MapSprite(
							GameData.spriteIds[mapIndex][i],
							GameData.spriteWidths[mapIndex][i],
							GameData.spriteHeights[mapIndex][i],
							GameData.spriteXs[mapIndex][i],
							GameData.spriteYs[mapIndex][i],
							GameData.spriteFacings[mapIndex][i],
							GameData.spriteStates[mapIndex][i],
							GameData.spriteLooks[mapIndex][i]));
		}
		filterVisibleSprites();
	}

	/**
	 * Keeps sprites that are not hidden (state 4) and lie within one tile left or above the camera
	 * and within screenCols by screenRows tiles of it, then sorts them by y.
	 */
	public void filterVisibleSprites() {
		visibleSprites.removeAllElements();
		for (byte i = 0; i < mapSprites.size(); ++i) {
			if (((MapSprite) mapSprites
					.elementAt(i)).state != 4
					&& ((MapSprite) mapSprites
							.elementAt(i)).posX >= cameraX - 16
					&& ((MapSprite) mapSprites
							.elementAt(i)).posX <= cameraX
							+ (GameData.screenCols) * 16
					&& ((MapSprite) mapSprites
							.elementAt(i)).posY >= cameraY - 16
					&& ((MapSprite) mapSprites
							.elementAt(i)).posY <= cameraY
							+ (GameData.screenRows) * 16)
				visibleSprites.addElement(mapSprites
						.elementAt(i));
		}

		sortSprites();
	}

	// bubble sort by y so that sprites further down are drawn later
	public void sortSprites() {
		// Byte counters, so this works for at most 127 visible sprites. A swap is made by
		// inserting the lower sprite one place earlier and removing its old copy, now at j + 1.
		for (byte i = 0; i < visibleSprites.size() - 1; ++i) {
			for (byte j = (byte) (visibleSprites.size() - 1); j > i; --j) {
				if (((MapSprite) visibleSprites
						.elementAt(j)).posY < ((MapSprite) visibleSprites
						.elementAt(j - 1)).posY) {
					visibleSprites.insertElementAt(
							visibleSprites.elementAt(j), j - 1);
					visibleSprites.removeElementAt(j + 1);
				}
			}
		}
	}

	/**
	 * Loads the script for eventId and pendingEvent, skips -1 commands up to the first real one,
	 * and runs it. Any exception drops the event, so walking goes on.
	 */
	public void startEvent() {
		try {
			if (pendingEvent == -1 || pendingEvent == -100) {
				return;
			}
			if (activeEvent == null) {
				activeEvent = new GameEvent();
			}
			activeEvent.load((byte) eventId, pendingEvent);
			do {
				activeEvent.next();
			} while (activeEvent.command == -1);
			processEvent();
		} catch (Exception e) {
			activeEvent = null;
			e.printStackTrace();
			System.out.println("====in disposeSpEvent====");
		}
	}

	/**
	 * Runs commands until one must wait. 0 shows text and waits for keys in mode 2. 1 starts a map
	 * transition, and 2 and 3 call runEventScript; all three continue the script at once. 4 starts
	 * a scripted fight, whose end resumes the script from tickState.
	 */
	public void processEvent() {
		switch (activeEvent.command) {
		case -1:
			// The script has ended, or paused; either ends the event.
			if (!activeEvent.hasNext) {
				hero.mode = 0;
				activeEvent = null;
			} else if (activeEvent.paused) {
				hero.mode = 0;
				activeEvent = null;
			}
			break;

		case 0:
			state = 1;
			hero.mode = 2;
			break;

		case 1:
			// The transition only takes effect 30 frames later in tickState, which also drops the
			// event; the rest of the script still runs now.
			targetMap = activeEvent.targetMap;
			hero.defaultX = activeEvent.targetX;
			hero.defaultY = activeEvent.targetY;
			state = 5;
			activeEvent.next();
			processEvent();
			break;

		case 2:
			runEventScript(activeEvent.callId);
			activeEvent.next();
			processEvent();
			break;

		case 3:
			runEventScript(activeEvent.callId);
			activeEvent.next();
			processEvent();
			break;

		case 4:
			encounterId = activeEvent.monsterId;
			startAmbush();
			break;
		}
	}

	/**
	 * nextInt() >>> 1 is never negative, so the value is 0..99, and 0..5 wins: 6 chances in 100
	 * per walking frame.
	 */
	public boolean rollEncounter() {
		if ((hero.random.nextInt() >>> 1) % 100 <= 5)
			return true;
		return false;
	}

	/**
	 * Starts a random fight if the roll hits and the hero's area of the map has an enemy group.
	 * Values 0..40 (41 in 100) give two enemies at y 75 and 105, otherwise one at y 75. Each enemy
	 * is the group's base kind plus 0 or 1, so group 4 yields kinds 4 and 5.
	 */
	public boolean tryEncounter() {
		if (rollEncounter()) {
			int encounterIndex = getEncounterGroup();
			if (encounterIndex == -1) {
				return false;
			}
			for (byte i = 0; i < battlers.length; ++i) {
				battlers[i] = null;
			}
			if ((hero.random.nextInt() >>> 1) % 100 <= 40) {
				enemyCount = 2;
				for (byte i = 0; i < battlers.length; ++i) {
					int layer = (hero.random.nextInt() >>> 1) % 2;
					battlers[i] = (new Monster(
							(byte) (encounterIndex + layer),
							124, 75 + i * 30));
				}
			} else {
				enemyCount = 1;
				int layer = (hero.random.nextInt() >>> 1) % 2;
				battlers[0] = (new Monster(
						(byte) (encounterIndex + layer), 124,
						75));
			}
			// Every fight starts from the command menu, with skill hits and experience gathered in
			// this fight reset to zero.
			specialFight = false;
			hero.mode = 3;
			state = 6;
			subState = 0;
			skillHits = 0;
			expGained = 0;
			cursor = 0;
			return true;
		}
		return false;
	}

	/**
	 * Starts a scripted fight: one monster of encounterId in slot 0, with slot 1 emptied, so no
	 * enemy from an earlier fight remains.
	 */
	public void startAmbush() {
		specialFight = true;
		enemyCount = 1;
		battlers[0] = new Monster(
				encounterId, 124, 75);
		battlers[1] = null;
		hero.mode = 3;
		state = 6;
		subState = 0;
		skillHits = 0;
		expGained = 0;
		cursor = 0;
	}

	/**
	 * Maps the hero's world pixel position to an even base monster kind. Maps 1 to 3 each have
	 * rectangles; any other map, or a spot outside them, returns -1 and gives no fight. On map 2
	 * at posY 200, the result is 2, so kinds 2 and 3 can appear.
	 */
	public int getEncounterGroup() {
		switch (mapIndex) {
		case 1:
			if ((hero.posX >= 16 && hero.posX <= 48
					&& hero.posY >= 16 && hero.posY <= 304)
					|| (hero.posX >= 64 && hero.posX <= 160
							&& hero.posY == 16)) {
				return 4;
			} else if (hero.posX >= 64 && hero.posX <= 240
					&& hero.posY >= 32 && hero.posY <= 144) {
				return 6;
			} else if (hero.posX >= 64 && hero.posX <= 240
					&& hero.posY >= 160 && hero.posY <= 304) {
				return 8;
			}
			break;
		case 2:
			if (hero.posX >= 0 && hero.posX <= 240 && hero.posY >= 1
					&& hero.posY <= 160) {
				return 0;
			} else if (hero.posX >= 0 && hero.posX <= 240
					&& hero.posY >= 176 && hero.posY <= 304) {
				return 2;
			}
			break;
		case 3:
			if ((hero.posX >= 0 && hero.posX <= 240 && hero.posY >= 16
					&& hero.posY <= 160)
					|| (hero.posX >= 176 && hero.posX <= 240
							&& hero.posY >= 176 && hero.posY <= 240)) {
				return 10;
			} else if ((hero.posX >= 0 && hero.posX <= 160
					&& hero.posY >= 176 && hero.posY <= 304)
					|| (hero.posX >= 176 && hero.posX <= 240
							&& hero.posY >= 256 && hero.posY <= 304)) {
				return 12;
			}
			break;
		default:
			return -1;
		}
		return -1;
	}

	/**
	 * Checks only the enemy just hit; item turns (actionKind 2) never end a fight here. In a
	 * scripted fight, a kill ends it at once, with a fixed drop for kinds 14 and 15 or the
	 * monster's money for kind 16. In a random fight, experience builds up, and the last kill also
	 * pays loot, mission progress and experience, and counts down the item timers.
	 */
	public boolean handleVictory() {
		System.out.println("=========================win================================");
		boolean allDead = false;
		if (actionKind != 2) {
			if (battlers[activeIndex].hp <= 0) {
				if (specialFight) {
					if (battlers[activeIndex].kind == 14
							|| battlers[activeIndex].kind == 15) {
						hero.stats.addItem(
								GameData.dropEquipKinds[battlers[activeIndex].kind][0],
								GameData.dropEquipIds[battlers[activeIndex].kind][0], 1, true);
						addMessage("得到"
								+ GameData.equipNames[GameData.dropEquipKinds[battlers[activeIndex].kind][0]][GameData.dropEquipIds[battlers[activeIndex].kind][0]]
								+ "*1");
						System.out.println("generate equip kind:"
								+ GameData.dropEquipKinds[battlers[activeIndex].kind][0] + "id:"
								+ GameData.dropEquipIds[battlers[activeIndex].kind][0] + "*"
								+ 1);
					} else if (battlers[activeIndex].kind == 16) {
						hero.money += battlers[activeIndex].money;
						addMessage("得到" + battlers[activeIndex].money
								+ "金币");
						System.out.println("generate expendable m_nMoney");
						System.out.println("this.m_role.m_nMoney is:"
								+ hero.money);
					}
					battlers[activeIndex] = null;
					allDead = true;
				} else {
					expGained += this.calcExp(battlers[activeIndex]);
					System.out.println("this.m_expBuff is:" + expGained);
					// aliveCount was taken by setupTurn before this turn, so 1 or less means this
					// kill was the last enemy.
					if (aliveCount <= 1) {
						dropLoot(battlers[activeIndex]);
						awardMission(battlers[activeIndex]);
						hero.exp += expGained;
						addMessage("得到" + expGained + "经验");
						expGained = 0;
						System.out.println("this.m_role.m_nCurExp is:"
								+ hero.exp);
						allDead = true;
						--hero.shieldTimer;
						if (hero.shieldTimer <= 0) {
							hero.shieldTimer = 0;
							hero.itemDefBonus = 0;
						}

						--hero.itemTimer;
						if (hero.itemTimer <= 0) {
							hero.itemTimer = 0;
							hero.itemAtkBonus = 0;
						}

						--hero.speedTimer;
						if (hero.speedTimer <= 0) {
							hero.speedTimer = 0;
							hero.itemSpeedBonus = 0;
						}
						hero.recalcStats();
					}
					battlers[activeIndex] = null;
					// Reaching the experience threshold raises the level by one, then refills hp
					// and mp to the new maxima. Extra experience is not carried over.
					if (hero.exp >= hero.expNeeded) {
						++hero.level;
						hero.recalcStats();
						hero.exp = 0;
						hero.hp = hero.maxHp;
						hero.mp = hero.maxMp;
						System.out.println("------------------upgrade--------");
						addMessage("恭喜升级");
					}
					// Runs after every kill in a random fight, whether or not the fight is over.
					hero.onReset();
				}
			}
		}
		return allDead;
	}

	/**
	 * Calls hero.onReset, then reports whether hp has reached 0.
	 */
	public boolean isPlayerDead() {
		hero.onReset();
		if (hero.hp <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Scales the monster's expValue by the level gap. With the hero at level 10 and the monster at
	 * 6, the gap is 4, giving 60%, so an expValue of 25 pays 15. Weaker monsters give 80, 60 or
	 * 40% as the gap grows, 1 point from a gap of 6, and nothing at all from hero level 15. A gap
	 * of 2 or less, stronger monsters included, pays in full.
	 */
	public int calcExp(Monster monster) {
		if (hero.level >= 15) {
			return 0;
		}
		int subLevel = hero.level - monster.level;
		int oddz = 0;
		if (subLevel <= 2) {
			oddz = 100;
		} else if (subLevel == 3) {
			oddz = 80;
		} else if (subLevel == 4) {
			oddz = 60;
		} else if (subLevel == 5) {
			oddz = 40;
		} else if (subLevel >= 6) {
			return 1;
		}
		return monster.expValue * oddz / 100;
	}

	/**
	 * One roll of 0..99 chooses the drop: 0..9 one piece of equipment from the monster's weighted
	 * list; 10..29 one pick, or two at 30 in 100, from its expendable list; 30..59 money; 60..99
	 * nothing. If skill 1 scored a kill, kinds 6, 7, 8 and 9 can also drop a fixed expendable.
	 */
	public void dropLoot(Monster monster) {
		int oddz = (hero.random.nextInt() >>> 1) % 100;
		int acumOddz = 0;
		int num = 1;
		if (oddz >= 0 && oddz <= 9) {
			int tempRmd = (hero.random.nextInt() >>> 1) % 100;
			for (byte i = 0; i < GameData.dropEquipOdds[monster.kind].length; ++i) {
				// Weighted pick. With odds {30, 70}, rolls 0..29 give the first entry and 30..99
				// the second. If the odds add up to less than 100, a roll past their sum drops
				// nothing.
				if (tempRmd >= acumOddz
						&& tempRmd <= acumOddz + GameData.dropEquipOdds[monster.kind][i] - 1) {
					hero.stats.addItem(GameData.dropEquipKinds[monster.kind][i],
							GameData.dropEquipIds[monster.kind][i], 1, true);
					addMessage("得到"
							+ GameData.equipNames[GameData.dropEquipKinds[monster.kind][i]][GameData.dropEquipIds[monster.kind][i]]
							+ "*1");
					System.out.println("generate equip kind:"
							+ GameData.dropEquipKinds[monster.kind][i] + "id:"
							+ GameData.dropEquipIds[monster.kind][i] + "*" + 1);
					return;
				}
				acumOddz += GameData.dropEquipOdds[monster.kind][i];
			}
		} else if (oddz >= 10 && oddz <= 29) {
			int tempRmd = (hero.random.nextInt() >>> 1) % 100;
			int typeNum;
			if (tempRmd >= 0 && tempRmd <= 69) {
				typeNum = 1;
			} else {
				typeNum = 2;
			}
			for (byte i = 0; i < typeNum; ++i) {
				int acumOddz2 = 0;
				tempRmd = (hero.random.nextInt() >>> 1) % 100;
				// Quantity of each pick: 1 for 0..49, 2 for 50..89, 3 for 90..99.
				if (tempRmd >= 0 && tempRmd <= 49) {
					num = 1;
				} else if (tempRmd >= 50 && tempRmd <= 89) {
					num = 2;
				} else if (tempRmd >= 90 && tempRmd <= 99) {
					num = 3;
				}
				tempRmd = (hero.random.nextInt() >>> 1) % 100;
				for (byte j = 0; j < GameData.dropExpendableOdds[monster.kind].length; ++j) {
					if (tempRmd >= acumOddz2
							&& tempRmd <= acumOddz2 + GameData.dropExpendableOdds[monster.kind][j] - 1) {
						hero.stats.addItem(GameData.dropExpendableKinds[monster.kind][j],
								GameData.dropExpendableIds[monster.kind][j], num, false);
						addMessage("得到"
								+ (GameData.expendableNames[GameData.dropExpendableKinds[monster.kind][j]][GameData.dropExpendableIds[monster.kind][j]])
								+ "*" + num);
						System.out.println("generate expendable kind:"
								+ GameData.dropExpendableKinds[monster.kind][j] + "id:"
								+ GameData.dropExpendableIds[monster.kind][j] + "*" + num);
						break;
					}
					acumOddz2 += GameData.dropExpendableOdds[monster.kind][j];
				}
			}
		} else if (oddz >= 30 && oddz <= 59) {
			int tempRmd = (hero.random.nextInt() >>> 1) % 150;
			int oddz2;
			if (tempRmd >= 0 && tempRmd <= 49) {
				oddz2 = 100;
			} else if (tempRmd >= 50 && tempRmd <= 89) {
				oddz2 = 90;
			} else if (tempRmd >= 90 && tempRmd <= 119) {
				oddz2 = 80;
			} else if (tempRmd >= 120 && tempRmd <= 139) {
				oddz2 = 70;
			} else {
				oddz2 = 60;
			}
			// Multiplies, then divides, then multiplies again. With money 20 and a roll of 95
			// (90%), 20 * 90 / 100 = 18, and two enemies make 36.
			hero.money += monster.money
					* oddz2 / 100 * enemyCount;
			if (monster.money * oddz2 / 100 * enemyCount > 0) {
				addMessage("得到"
						+ (monster.money * oddz2 / 100 * enemyCount) + "金币");
			}
			System.out.println("generate expendable m_nMoney");
			System.out.println("this.m_role.m_nMoney is:" + hero.money);
		} else if (oddz >= 60 && oddz <= 99) {
			System.out.println("generate NOTHING!!!!");
		}
		if (skillHits > 0) {
			int oddz2 = (hero.random.nextInt() >>> 1) % 100;
			if (monster.kind == 6 || monster.kind == 7) {
				// 0..50 is 51 chances in 100.
				if (oddz2 <= 50) {
					hero.stats.addItem(2, 0, 1, false);
					addMessage("得到"
							+ GameData.expendableNames[2][0] + "*" + 1);
					System.out.println("generate kind:2id:0*1");
				}
			} else if (monster.kind == 8 || monster.kind == 9) {
				if (oddz2 <= 50) {
					hero.stats.addItem(3, 1, 1, false);
					addMessage("得到"
							+ GameData.expendableNames[3][1] + "*" + 1);
					System.out.println("generate kind:3id:1*1");
				}
			}
		}
	}

	/**
	 * Counts living enemies and sets the target range. Both alive gives 0..1 with the cursor on 0;
	 * only slot 0 alive gives 0..0; only slot 1 alive gives 1..1 with the cursor on 1.
	 */
	public void setupTurn() {
		aliveCount = 0;
		for (byte i = 0; i < battlers.length; ++i) {
			if (battlers[i] != null) {
				++aliveCount;
			}
		}
		if (aliveCount == 1) {
			if (battlers[0] != null) {
				singleEnemyFlag = 0;
			} else {
				singleEnemyFlag = 1;
			}
		}
		if (aliveCount == 1 && singleEnemyFlag == 1) {
			cursor = 1;
			firstIndex = 1;
			lastIndex = (byte) (aliveCount);
		} else {
			cursor = 0;
			firstIndex = 0;
			lastIndex = (byte) (aliveCount - 1);
		}
	}

	/**
	 * Picks the lowest occupied slot as the attacker, or slot 0 if none is occupied.
	 */
	public void findFirstAlive() {
		targetIndex = 0;
		for (byte i = 0; i < battlers.length; ++i) {
			if (battlers[i] != null) {
				targetIndex = i;
				break;
			}
		}
	}

	/**
	 * Computes and applies damage as soon as a phase starts; the animations in tickState and
	 * paintBattle come afterwards. In subState 4, the hero's attack, skill or item acts on
	 * activeIndex. In subState 5, battlers[targetIndex] hits the hero, whose hp is floored at 0.
	 */
	public void applyHurt() {
		lastHurt = 0;
		if (subState == 4) {
			System.out.println("m_nextDo is:" + actionKind);
			if (actionKind == 0) {
				lastHurt = battlers[activeIndex].countHurtEnemy(hero,
						-1);
				System.out.println("this.m_hurt is : " + lastHurt);
				battlers[activeIndex].hp -= lastHurt;
				if (battlers[activeIndex].hp < 0) {
					battlers[activeIndex].hp = 0;
				}
			} else if (actionKind == 1) {
				System.out.println("this.m_nextDo == 1");
				performSkill();
				// A freeze from skill 1 sets lastHurt to -100 and takes no hp.
				if (lastHurt != -100) {
					battlers[activeIndex].hp -= lastHurt;
				}
			} else if (actionKind == 2) {
				System.out.println("this.m_nextDo == 2");
				useItem(detailIndex);
			}
		} else if (subState == 5) {
			lastHurt = hero.countHurtRole(battlers[targetIndex]);
			System.out.println("this.m_hurt is : " + lastHurt);
			hero.hp -= lastHurt;
			if (hero.hp < 0) {
				hero.hp = 0;
			}
		}
	}

	/**
	 * Works out the raw damage of the chosen skill, passes it to countHurtEnemy for the final
	 * figure, and always takes the skill's mp cost, even on a miss or a freeze.
	 */
	public void performSkill() {
		int hurt = 0;
		boolean iced = false;
		System.out.println("this.m_nextDoDetail is: " + detailIndex);
		switch (detailIndex) {
		case 0:
			int hurtLevel = 15;
			int defend = battlers[activeIndex].defense;
			// Skill 0 hits for (1.5 * atk - defence) * 2, in integers: atk 20 against defence 10
			// gives (30 - 10) * 2 = 40 before countHurtEnemy.
			hurt = (hero.atk * hurtLevel / 10 - defend) * 2;
			break;

		case 1:
			// A flying enemy is frozen for 2 instead of taking damage. lastHurt is then -100,
			// which neither the draw code nor the hp takes.
			if (battlers[activeIndex].flying) {
				battlers[activeIndex].setIced((byte) 2);
				iced = true;
				break;
			}
			// the lower the enemy's remaining hp, the higher the chance of a killing blow
			int oddz = 0;
			int perMaxHp = 100;
			// Remaining hp as a percentage of 40 + 8 * level. 20 hp on a level-5 enemy (base 80)
			// is 25%, so oddz is 50; the roll is 0..109, and 0..50 succeeds, 51 chances in 110.
			int tempHp = battlers[activeIndex].hp * perMaxHp
					/ (40 + battlers[activeIndex].level * 8);
			System.out.println("tempHp is:" + tempHp);
			if (tempHp >= 0 && tempHp <= 29) {
				oddz = 50;
			} else if (tempHp >= 30 && tempHp <= 59) {
				oddz = 35;
			} else if (tempHp >= 60 && tempHp <= 89) {
				oddz = 20;
			} else {
				oddz = 5;
			}
			System.out.println("tempOddz is:" + oddz);
			int maxOddz = 110;
			int tempRmd = (hero.random.nextInt() >>> 1) % maxOddz;
			System.out.println("tempRmd is:" + tempRmd);
			if (tempRmd <= oddz) {
				// A successful blow is sized as hp plus defence, which countHurtEnemy then takes.
				hurt = battlers[activeIndex].hp
						+ battlers[activeIndex].defense;
				System.out.println("skillHurt is:" + hurt);
				++skillHits;
			} else {
				hurt = 0;
			}
			break;

		case 2:
			// Skill 2 hits for (1.2 * atk - defence) * 4: atk 20 against defence 10 gives (24 -
			// 10) * 4 = 56.
			hurt = (hero.atk * 12 / 10 - battlers[activeIndex].defense) * 2 * 2;
			break;
		}
		if (iced) {
			lastHurt = -100;
		} else {
			lastHurt = battlers[activeIndex].countHurtEnemy(hero,
					hurt);
		}
		hero.mp -= GameData.skillCosts[detailIndex];
		if (hero.mp < 0) {
			hero.mp = 0;
		}
	}

	/**
	 * The buff items set a bonus and a timer, and a second use overwrites them rather than adding.
	 * Exactly one unit is removed afterwards. hp and mp are capped at their maxima only after
	 * the whole effect.
	 */
	public void useItem(byte listIndex) {
		System.out
				.println("-------------------in expendableEffect");
		System.out.println("this.m_role.m_prop.m_curExpenableNum is:"
				+ hero.stats.expendableCount);
		int tempKind = hero.stats.expendableIds[listIndex][0];
		int tempID = hero.stats.expendableIds[listIndex][1];
		System.out.println("tempKind is: " + tempKind);
		System.out.println("tempID is: " + tempID);
		// Kind 0 restores 20, 40 or 80 hp, and kind 1 restores 30, 60 or 90 mp. Kinds 2, 3 and 4
		// set attack, defence and speed bonuses. Their timers count fights: each won fight or
		// successful escape lowers them by one and clears a bonus at 0.
		switch (tempKind) {
		case 0:
			switch (tempID) {
			case 0:
				hero.hp += 20;
				break;
			case 1:
				hero.hp += 40;
				break;
			case 2:
				hero.hp += 80;
				break;
			}
			break;
		case 1:
			switch (tempID) {
			case 0:
				hero.mp += 30;
				break;
			case 1:
				hero.mp += 60;
				break;
			case 2:
				hero.mp += 90;
				break;
			}
			break;
		case 2:
			switch (tempID) {
			case 0:
				hero.itemAtkBonus = 2;
				hero.itemTimer = 2;
				break;
			case 1:
				hero.itemAtkBonus = 4;
				hero.itemTimer = 2;
				break;
			}
			break;
		case 3:
			switch (tempID) {
			case 0:
				hero.itemDefBonus = 2;
				hero.shieldTimer = 2;
				break;
			case 1:
				hero.itemDefBonus = 4;
				hero.shieldTimer = 2;
				break;
			}
			break;
		case 4:
			switch (tempID) {
			case 0:
				hero.itemSpeedBonus = 6;
				hero.speedTimer = 4;
				break;
			case 1:
				hero.itemSpeedBonus = 14;
				hero.speedTimer = 4;
				break;
			}
			break;

		}
		hero.stats.useItem(tempKind, tempID, false);
		if (hero.hp > hero.maxHp) {
			hero.hp = hero.maxHp;
		}
		if (hero.mp > hero.maxMp) {
			hero.mp = hero.maxMp;
		}
		hero.recalcStats();
	}

	/**
	 * Adds mission progress after the last kill of a random fight. monster.kind >> 1 << 1 clears
	 * the lowest bit, so kinds 6 and 7 both match a missionTarget of 6. Mission type 0 rolls
	 * missionDropOdds once per starting enemy; other types count the skill-1 killing blows.
	 * Progress is capped at the goal, and the message shows only while the count is still below
	 * it.
	 */
	public void awardMission(Monster monster) {
		if (hero.missionType != -1
				&& hero.missionTarget == (monster.kind >> 1 << 1)) {
			if (hero.missionType == 0) {
				byte missionAward = 0;
				for (byte i = 0; i < enemyCount; ++i) {
					if ((hero.random.nextInt() >>> 1) % 100 < GameData.missionDropOdds[hero.missionType]) {
						++missionAward;
					}
				}
				if (hero.missionCount < hero.missionGoal && missionAward > 0) {
					addMessage(GameData.missionItemNames[hero.missionItem] + "*"
							+ missionAward);
				}
				hero.missionCount += missionAward;
				if (hero.missionCount > hero.missionGoal) {
					hero.missionCount = hero.missionGoal;
				}
				System.out.println("added missionAward[0] num is:"
						+ missionAward);
				System.out.println("this.m_role.m_curMission.m_nCurMissionNum is:"
						+ hero.missionCount);
			} else {
				if (hero.missionCount < hero.missionGoal && skillHits > 0) {
					addMessage(GameData.missionItemNames[hero.missionItem] + "*"
							+ skillHits);
				}
				hero.missionCount += skillHits;
				if (hero.missionCount > hero.missionGoal) {
					hero.missionCount = hero.missionGoal;
				}
				System.out.println("added missionAward[1,2,3] num is:"
						+ skillHits);
				System.out.println("this.m_role.m_curMission.m_nCurMissionNum is:"
						+ hero.missionCount);
			}
		}
	}

	/**
	 * Puts the message in the first free slot after the head, trying them in order. With head 2,
	 * it tries 3, 4, 5, 0, 1, then 2. If all six are full, the message is dropped.
	 */
	public static void addMessage(String message) {
		int i = messageHead;
		for (int count = 0; count < messageQueue.length; ++count) {
			++i;
			if (i >= messageQueue.length) {
				i = 0;
			}
			if (messageQueue[i] == null) {
				messageQueue[i] = message;
				break;
			}
		}
	}

	/**
	 * Shows the head message as a translucent band near the top of the screen. At +3 per paint, a
	 * message lasts 10 paints, about a second at 100 ms frames. Messages starting with the
	 * long-story prefix gain only 1 per paint, so they stay 30 paints, drawn as a full page in
	 * 8-character lines.
	 */
	private void drawMessage(Graphics g) {
		synchronized (messageQueue) {
			if (messageTick < 30) {
				messageTick += 3;
				if (messageQueue[messageHead] != null) {
					// the long story message is shown as a full page and stays longer
					if (messageQueue[messageHead]
							.startsWith("一晃两年")) {
						messageTick -= 2;
						paintFrame(g);
						g.setColor(0);
						g.drawString(messageQueue[messageHead].substring(0, 8),
								screenWidth >> 1, (screenHeight >> 1) - 45, 0x11);
						g.drawString(
								messageQueue[messageHead].substring(8, 16),
								screenWidth >> 1, (screenHeight >> 1) - 30, 0x11);
						g.drawString(
								messageQueue[messageHead].substring(16, 24),
								screenWidth >> 1, (screenHeight >> 1) - 15, 0x11);
						g.drawString(
								messageQueue[messageHead].substring(24, 32),
								screenWidth >> 1, (screenHeight >> 1), 0x11);
						g.drawString(
								messageQueue[messageHead].substring(32, 40),
								screenWidth >> 1, (screenHeight >> 1) + 15, 0x11);
						g.drawString(
								messageQueue[messageHead].substring(
										40,
										messageQueue[messageHead]
												.length()),
								15, (screenHeight >> 1) + 30, Graphics.LEFT
										| Graphics.TOP);

					} else {
						DirectUtils
								.getDirectGraphics(g).fillPolygon(new int[] { 0,
										0, 176, 176 }, 0, new int[] { 15, 31, 31,
										15 }, 0, 4, 180 << 24);
						g.setColor(0x00FFFFFF);
						g.drawString(messageQueue[messageHead], screenWidth >> 1,
								17, 0x11);
					}
				}
			} else {
				// While the queue is empty, messageTick stays at 30 or more and each paint just
				// steps the head on. A new message lands right after the head, so the next paint
				// reaches it and restarts the timer.
				messageQueue[messageHead] = null;
				++messageHead;
				if (messageHead >= messageQueue.length) {
					messageHead = 0;
				}
				if (messageQueue[messageHead] != null) {
					messageTick = 0;
				}
			}
		}
	}

	/**
	 * Empties slots from the head forward until it meets a free one.
	 */
	public static void clearMessages() {
		synchronized (messageQueue) {
			while (messageQueue[messageHead] != null) {
				messageQueue[messageHead] = null;
				++messageHead;
				if (messageHead >= messageQueue.length) {
					messageHead = 0;
				}
			}
		}
	}

	/**
	 * Serialises the game in a fixed order: map, flags, sprite states, position, equipment,
	 * bonuses, timers, level, hp, mp, experience, money, skills, mission and both inventories.
	 * loadGame reads the same order back, so any change here must be made there too. The mission
	 * count is written only while a mission is active.
	 */
	private boolean saveGame() {
		RecordStore recordStore = null;
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		boolean stored = true;
		try {
			dataOutputStream.writeByte(mapIndex);
			for (byte i = 0; i < eventFlags.length; ++i) {
				dataOutputStream.writeByte(eventFlags[i]);
			}
			for (byte i = 0; i < GameData.spriteStates.length; ++i) {
				for (byte j = 0; j < GameData.spriteStates[i].length; ++j) {
					dataOutputStream.writeByte(GameData.spriteStates[i][j]);
				}
			}

			dataOutputStream.writeInt(hero.posX);
			dataOutputStream.writeInt(hero.posY);

			for (byte i = 0; i < hero.equipped.length; ++i) {
				dataOutputStream.writeInt(hero.equipped[i]);
			}
			dataOutputStream.writeInt(hero.itemAtkBonus);
			dataOutputStream.writeInt(hero.itemDefBonus);
			dataOutputStream.writeInt(hero.itemSpeedBonus);
			dataOutputStream.writeByte(hero.itemTimer);
			dataOutputStream.writeByte(hero.shieldTimer);
			dataOutputStream.writeByte(hero.speedTimer);

			dataOutputStream.writeByte(hero.level);
			dataOutputStream.writeInt(hero.hp);
			dataOutputStream.writeInt(hero.mp);
			dataOutputStream.writeInt(hero.exp);
			dataOutputStream.writeInt(hero.money);
			dataOutputStream.writeByte(hero.skillCount);
			dataOutputStream.writeByte(hero.missionType);
			if (hero.missionType != -1) {
				dataOutputStream.writeByte(hero.missionCount);
			}
			for (byte i = 0; i < hero.stats.slots.length; ++i) {
				for (byte j = 0; j < hero.stats.slots[i].length; ++j) {
					dataOutputStream.writeInt(hero.stats.slots[i][j]);
				}
			}

			for (byte i = 0; i < hero.stats.expendables.length; ++i) {
				for (byte j = 0; j < hero.stats.expendables[i].length; ++j) {
					dataOutputStream.writeInt(hero.stats.expendables[i][j]);
				}
			}
			byte[] bb = byteArrayOutputStream.toByteArray();
			// the store is recreated so that the save is always record 1
			recordStore = RecordStore.openRecordStore("jy", true);
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore("jy");
			recordStore = RecordStore.openRecordStore("jy", true);
			recordStore.addRecord(bb, 0, bb.length);
		} catch (Exception e) {
			stored = false;
			e.printStackTrace();
		} finally {
			try {
				byteArrayOutputStream.close();
				byteArrayOutputStream = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				dataOutputStream.close();
				dataOutputStream = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				recordStore.closeRecordStore();
				recordStore = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return stored;
	}

	/**
	 * Reads record 1 of the store and fills the game fields in the same order saveGame wrote them.
	 * It returns false if the store or record cannot be opened or a read fails. The saved position
	 * goes into defaultX and defaultY, which updateCamera applies through hero.resetPosition.
	 */
	private boolean loadGame() {
		RecordStore recordStore = null;
		byte[] bb = null;
		ByteArrayInputStream byteArrayInputStream = null;
		DataInputStream dataInputStream = null;
		boolean loaded = true;
		try {
			recordStore = RecordStore.openRecordStore("jy", false);
			bb = recordStore.getRecord(1);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("aaaaaaaaaaaaaaa");
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
			return false;
		}
		try {
			byteArrayInputStream = new ByteArrayInputStream(bb);
			dataInputStream = new DataInputStream(
					byteArrayInputStream);
			mapIndex = dataInputStream.readByte();
			for (byte i = 0; i < eventFlags.length; ++i) {
				eventFlags[i] = dataInputStream.readByte();
			}
			for (byte i = 0; i < GameData.spriteStates.length; ++i) {
				for (byte j = 0; j < GameData.spriteStates[i].length; ++j) {
					GameData.spriteStates[i][j] = dataInputStream.readByte();
				}
			}
			hero.defaultX = dataInputStream.readInt();
			hero.defaultY = dataInputStream.readInt();
			for (byte i = 0; i < hero.equipped.length; ++i) {
				hero.equipped[i] = dataInputStream.readInt();
			}

			hero.itemAtkBonus = dataInputStream.readInt();
			hero.itemDefBonus = dataInputStream.readInt();
			hero.itemSpeedBonus = dataInputStream.readInt();
			hero.itemTimer = dataInputStream.readByte();
			hero.shieldTimer = dataInputStream.readByte();
			hero.speedTimer = dataInputStream.readByte();
			hero.level = dataInputStream.readByte();
			hero.hp = dataInputStream.readInt();
			hero.mp = dataInputStream.readInt();
			hero.exp = dataInputStream.readInt();
			hero.money = dataInputStream.readInt();
			hero.skillCount = dataInputStream.readByte();
			hero.missionType = dataInputStream.readByte();
			if (hero.missionType != -1) {
				// setMission runs before the count is read, so the saved count is what remains
				// afterwards.
				hero.setMission(hero.missionType);
				hero.missionCount = dataInputStream.readByte();
			}
			for (byte i = 0; i < hero.stats.slots.length; ++i) {
				for (byte j = 0; j < hero.stats.slots[i].length; ++j) {
					hero.stats.slots[i][j] = dataInputStream.readInt();
				}
			}

			for (byte i = 0; i < hero.stats.expendables.length; ++i) {
				for (byte j = 0; j < hero.stats.expendables[i].length; ++j) {
					hero.stats.expendables[i][j] = dataInputStream.readInt();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			loaded = false;
		} finally {
			try {
				dataInputStream.close();
				dataInputStream = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				byteArrayInputStream.close();
				byteArrayInputStream = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				recordStore.closeRecordStore();
				recordStore = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return loaded;
	}

	/**
	 * Story effects called by event scripts. Many scripts branch on eventFlags[eventId] and raise
	 * it, so the same event runs its next stage on a later visit. Scripts 2, 9 and 18 jump the
	 * running script by setting GameEvent.lineIndex: to args[2] while the hero has hp left, to
	 * args[1] when he is down. hideSprite and showSprite take a sprite kind, a map and a row of
	 * that map's state table.
	 */
	public void runEventScript(byte scriptId) {
		switch (scriptId) {
		case 0:
			// Script 0 opens the shop on its top page.
			state = 7;
			cursor = 0;
			break;

		case 1:
			switch (eventFlags[(byte) eventId]) {
			case 0:
				eventFlags[(byte) eventId] = 1;
				hero.setMission((byte) 0);
				addMessage("接到新任务");
				break;
			case 1:
				branchOnMission();
				// Once the goal is met, the flag moves to 2, and the next visit hands out the
				// reward.
				if (hero.missionCount >= hero.missionGoal) {
					eventFlags[(byte) eventId] = 2;
				}
				break;
			case 2:
				giveMissionReward();
				hero.missionType = -1;
				addMessage("任务完成");
				addMessage("取得 护身符*1");
				showSprite((byte) 7, (byte) 0, (byte) 0);
				break;
			case 4:
				showSprite((byte) 47, (byte) 0, (byte) 7);
				addMessage("孙婆婆出队");
				eventFlags[8] = 5;
				break;
			case 5:
				hideSprite((byte) 47, (byte) 0, (byte) 7);
				eventFlags[14] = 3;
				eventFlags[15] = 3;
				eventFlags[16] = 3;
				eventFlags[1] = 2;
				eventFlags[6] = 2;
				eventFlags[8] = 6;
				break;
			}
			break;
		case 2:
			switch (eventFlags[(byte) eventId]) {
			case 0:
				if (hero.hp > 0) {
					GameEvent.lineIndex = (short) Integer.parseInt(GameEvent.args[2]);
				} else {
					GameEvent.lineIndex = (short) Integer.parseInt(GameEvent.args[1]);
				}
				eventFlags[(byte) eventId] = 1;
				break;
			case 1:
				if (hero.hp > 0) {
					hideSprite((byte) eventId, (byte) 0, (byte) 0);
					GameData.spriteStates[1][1] = 0;
					GameData.spriteStates[1][2] = 0;
					eventFlags[14] = 1;
					eventFlags[15] = 1;
					eventFlags[16] = 1;
					eventFlags[31] = 1;
					eventFlags[8] = 3;
				} else {
					// A lost story fight leads to the defeat screen.
					state = 4;
				}
				break;
			}
			break;
		case 3:
			switch (eventFlags[(byte) eventId]) {
			case 0:
				hideSprite((byte) 6, (byte) 1, (byte) 2);
				addMessage("孙婆婆加入队伍");
				eventFlags[1] = 1;
				eventFlags[6] = 1;
				eventFlags[14] = 2;
				eventFlags[15] = 2;
				eventFlags[16] = 2;
				eventFlags[8] = 4;
				break;
			case 2:
				GameData.spriteStates[0][1] = 4;
				GameData.spriteStates[0][2] = 4;
				GameData.spriteStates[0][3] = 4;
				GameData.spriteStates[0][4] = 4;
				hideSprite((byte) 1, (byte) 1, (byte) 1);
				addMessage("小龙女加入队伍");
				eventFlags[31] = 0;
				showSprite((byte) 34, (byte) 1, (byte) 3);
				break;
			}
			break;
		case 4:
			showSprite((byte) 23, (byte) 4, (byte) 2);
			addMessage("小龙女离开队伍");
			hideSprite((byte) 48, (byte) 4, (byte) 1);
			break;
		case 5:
			switch (eventFlags[(byte) eventId]) {
			case 0:
				hero.skillCount = 2;
				addMessage("习得 天罗地网势");
				eventFlags[(byte) eventId] = 1;
				hero.setMission((byte) 1);
				addMessage("接到新任务");
				break;

			case 1:
				// GameEvent.commandCode chooses the action: 4 hands in the current mission and
				// gives the next one, 5 only branches the script on progress.
				if (GameEvent.commandCode == 4) {
					giveMissionReward();
					hero.missionType = -1;
					addMessage("任务完成");
					addMessage("取得 保心丹*3");
					hero.setMission((byte) 2);
					addMessage("接到新任务");
					eventFlags[(byte) eventId] = 2;
				} else if (GameEvent.commandCode == 5) {
					branchOnMission();
				}
				break;

			case 2:
				if (GameEvent.commandCode == 4) {
					giveMissionReward();
					hero.missionType = -1;
					addMessage("任务完成");
					addMessage("取得 雀爪*3");
					hero.setMission((byte) 3);
					addMessage("接到新任务");
					eventFlags[(byte) eventId] = 3;
				} else if (GameEvent.commandCode == 5) {
					branchOnMission();
				}
				break;

			case 3:
				if (GameEvent.commandCode == 4) {
					giveMissionReward();
					hero.missionType = -1;
					addMessage("任务完成");
					addMessage("取得 玉蜂浆*2");
					eventFlags[(byte) eventId] = 4;
				} else if (GameEvent.commandCode == 5) {
					branchOnMission();
				}
				break;

			case 4:
				hideSprite((byte) 23, (byte) 4, (byte) 2);
				GameData.spriteStates[5][0] = 0;
				// This message begins with the prefix drawMessage tests for, so it is drawn as a
				// full page.
				addMessage("一晃两年，师徒二人已基本掌握了《玉女心经》的外功部分，正当二人准备开始修炼内功部分之时…");
				break;
			}
			break;
		case 6:
			switch (eventFlags[(byte) eventId]) {
			case 0:
				hero.skillCount = 3;
				addMessage("习得 玉女剑法");
				eventFlags[(byte) eventId] = 1;
				GameData.spriteStates[1][4] = 0;
				break;

			case 2:
				hideSprite((byte) 3, (byte) 5, (byte) 0);
				GameData.spriteStates[1][6] = 0;
				hero.direction = 3;
				showSprite((byte) 20, (byte) 1, (byte) 5);
				break;
			}
			break;
		case 7:
			switch (eventFlags[(byte) eventId]) {
			case 0:
				eventFlags[(byte) eventId] = 1;
				showSprite((byte) 20, (byte) 1, (byte) 5);
				break;
			case 1:
				showSprite((byte) 19, (byte) 1, (byte) 9);
				break;
			}
			hideSprite((byte) 49, (byte) 1, (byte) 4);
			break;
		case 8:
			switch (eventFlags[(byte) eventId]) {
			case 0:
				eventFlags[3] = 2;
				eventFlags[(byte) eventId] = 1;

				hideSprite((byte) 20, (byte) 1, (byte) 5);
				break;

			case 1:
				hideSprite((byte) 20, (byte) 1, (byte) 5);
				showSprite((byte) 9, (byte) 1, (byte) 7);
				showSprite((byte) 10, (byte) 1, (byte) 8);
				break;
			}
			break;
		case 9:
			switch (eventFlags[(byte) eventId]) {
			case 0:
				if (hero.hp > 0) {
					GameEvent.lineIndex = (short) Integer.parseInt(GameEvent.args[2]);
				} else {
					GameEvent.lineIndex = (short) Integer.parseInt(GameEvent.args[1]);
				}
				eventFlags[9] = 1;
				eventFlags[10] = 1;
				break;
			case 1:
				if (hero.hp > 0) {
					eventFlags[2] = 1;
				} else {
					state = 4;
				}
				break;
			}
			break;
		case 10:
			hideSprite((byte) 2, (byte) 1, (byte) 6);
			addMessage("小龙女加入队伍");
			GameData.spriteStates[4][7] = 0;
			break;
		case 11:
			switch (eventFlags[(byte) eventId]) {
			case 0:
				GameData.spriteStates[1][7] = 4;
				GameData.spriteStates[1][8] = 4;
				showSprite((byte) 36, (byte) 4, (byte) 3);
				GameData.spriteStates[6][0] = 0;
				GameData.spriteStates[6][4] = 0;
				GameData.spriteStates[6][5] = 0;
				eventFlags[(byte) eventId] = 1;
				break;
			case 2:
				showSprite((byte) 24, (byte) 4, (byte) 8);
				addMessage("小龙女出队");
				eventFlags[(byte) eventId] = 3;
				showSprite((byte) 49, (byte) 1, (byte) 4);
				break;
			}
			break;
		case 12:
			switch (eventFlags[(byte) eventId]) {
			case 0:
				showSprite((byte) 25, (byte) 6, (byte) 3);
				addMessage("小龙女出队");

				eventFlags[50] = 1;
				eventFlags[51] = 1;
				eventFlags[(byte) eventId] = 1;
				break;
			case 1:
				showSprite((byte) 22, (byte) 6, (byte) 6);
				break;
			}
			hideSprite((byte) 50, (byte) 6, (byte) 4);
			hideSprite((byte) 51, (byte) 6, (byte) 5);

			break;
		case 13:

			hideSprite((byte) 25, (byte) 6, (byte) 3);
			addMessage("小龙女加入队伍");
			eventFlags[4] = 2;
			break;

		case 14:

			eventFlags[35] = 1;
			eventFlags[34] = 1;
			hideSprite((byte) 24, (byte) 4, (byte) 8);
			addMessage("小龙女加入队伍");
			eventFlags[4] = 4;
			GameData.spriteStates[6][4] = 0;
			GameData.spriteStates[6][5] = 0;
			break;
		case 15:
			showSprite((byte) 42, (byte) 6, (byte) 2);
			GameData.spriteStates[4][7] = 4;
			hideSprite((byte) 22, (byte) 6, (byte) 6);
			break;
		case 16:

			GameData.spriteStates[4][6] = 0;
			GameData.spriteStates[3][0] = 0;
			GameData.spriteStates[3][2] = 0;
			hideSprite((byte) 52, (byte) 7, (byte) 2);
			addMessage("李莫愁加入队伍");
			break;
		case 17:
			showSprite((byte) 17, (byte) 3, (byte) 4);
			showSprite((byte) 18, (byte) 3, (byte) 5);

			showSprite((byte) 27, (byte) 3, (byte) 3);
			addMessage("李莫愁离开队伍");
			hideSprite((byte) 53, (byte) 3, (byte) 2);
			break;

		case 18:
			switch (eventFlags[(byte) eventId]) {
			case 0:
				showSprite((byte) 28, (byte) 3, (byte) 6);
				addMessage("小龙女离开队伍");
				hideSprite((byte) 27, (byte) 3, (byte) 3);
				eventFlags[17] = 1;
				eventFlags[18] = 1;
				break;
			case 1:
				if (hero.hp > 0) {
					GameEvent.lineIndex = (short) Integer.parseInt(GameEvent.args[2]);
				} else {
					GameEvent.lineIndex = (short) Integer.parseInt(GameEvent.args[1]);
				}
				eventFlags[17] = 2;
				eventFlags[18] = 2;
				break;
			case 2:
				if (hero.hp > 0) {
					hideSprite((byte) 17, (byte) 3, (byte) 4);
					hideSprite((byte) 18, (byte) 3, (byte) 5);
					hideSprite((byte) 28, (byte) 3, (byte) 6);
					showSprite((byte) 54, (byte) 3, (byte) 8);
				} else {
					state = 4;
				}
				break;
			}
			break;
		case 19:
			eventFlags[24] = 1;
			hideSprite((byte) 19, (byte) 1, (byte) 9);
			break;
		case 20:

			hideSprite((byte) 54, (byte) 3, (byte) 8);
			subCursor = 0;
			// Script 20 ends the game on the first ending page.
			state = 15;
			break;
		}
	}

	/**
	 * This hides the sprite among the current map's sprites, on screen or not, and records state 4
	 * for it in the map's saved state table. That makes it stay hidden after a reload or on later
	 * visits.
	 */
	public void hideSprite(byte kind, byte mapId, byte index) {
		// Only the first sprite of this kind on the current map is changed. mapId and index
		// address the state table on their own, so they may name a map that is not loaded.
		for (byte i = 0; i < mapSprites.size(); ++i) {
			if (((MapSprite) mapSprites
					.elementAt(i)).kind == kind) {
				((MapSprite) mapSprites
						.elementAt(i)).state = 4;
				break;
			}
		}
		GameData.spriteStates[mapId][index] = 4;
	}

	/**
	 * The reverse of hideSprite: state 0 makes the sprite show again, now if it is on the current
	 * map and from the stored state on later loads.
	 */
	public void showSprite(byte kind, byte mapId, byte index) {
		for (byte i = 0; i < mapSprites.size(); ++i) {
			if (((MapSprite) mapSprites
					.elementAt(i)).kind == kind) {
				((MapSprite) mapSprites
						.elementAt(i)).state = 0;
				break;
			}
		}
		GameData.spriteStates[mapId][index] = 0;
	}

	/**
	 * Jumps the running script to args[2] when the mission goal is met, otherwise to args[1].
	 */
	public void branchOnMission() {
		if (hero.missionCount >= hero.missionGoal) {
			GameEvent.lineIndex = (short) Integer.parseInt(GameEvent.args[2]);
		} else {
			GameEvent.lineIndex = (short) Integer.parseInt(GameEvent.args[1]);
		}
	}

	public void giveMissionReward() {
		// reward kinds above 4 are expendables
		byte eqNum = hero.rewardKind;
		boolean addEquip = true;
		if (hero.rewardKind > 4) {
			eqNum = (byte) (hero.rewardKind - 5);
			addEquip = false;
		}
		hero.stats.addItem(eqNum, hero.rewardLevel, hero.rewardCount, addEquip);
	}

}
