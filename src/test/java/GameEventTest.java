/*
 * Loads scripts by sprite id through GameEvent.load and steps them with next, asserting the
 * decoded command and its operands along with the static lineIndex and commandCode. Jumps read
 * GameCanvas.eventFlags, so a fresh array before each test gives every script its starting branch.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The script rules, on the scripts in res/sc.bin. */
public class GameEventTest {
	GameEvent event = new GameEvent();

	@Before
	public void clearFlags() {
		// 55 entries, so flags up to index 54 can be read and written.
		GameCanvas.eventFlags = new byte[55];
	}

	@Test
	public void readsAScriptByItsSpriteIdLineByLine() throws Exception {
		// the merchant: a line of text, the shop, the end
		event.load((byte) 21, 21);
		event.next();
		// Command 0 is a text line, with a portrait and its text cut into chunks.
		assertEquals(0, event.command);
		assertEquals(6, event.portrait);
		assertArrayEquals(new String[] {"欢迎"}, event.textChunks);
		event.next();
		// Command 2 carries callId 0 and leaves code 4 in commandCode.
		assertEquals(2, event.command);
		assertEquals(0, event.callId);
		assertEquals(4, GameEvent.commandCode);
		event.next();
		assertFalse(event.hasNext);
	}

	@Test(expected = Exception.class)
	public void anIdNotInTheTableIsRefused() throws Exception {
		// Id 5 has no entry in the table, so load throws.
		event.load((byte) 5, 5);
	}

	@Test
	public void longTextIsCutIntoLinesOfEightAndPagesOfTwo() throws Exception {
		event.load((byte) 8, 8);
		event.next();
		event.next();
		// The 19 characters make 8 + 8 + 3; two lines fit on a page, so the text needs two pages.
		assertArrayEquals(new String[] {"附近的山林里有一", "群流氓，常来骚扰", "百姓。"}, event.textChunks);
		assertEquals(2, event.chunkCount);
		assertEquals(0, event.page);
	}

	@Test
	public void aJumpGoesToTheLineThatTheSpritesFlagChooses() throws Exception {
		event.load((byte) 8, 8);
		event.next();
		assertEquals(-1, event.command);
		assertEquals(1, GameEvent.lineIndex);
		// Flag 1 sends the same jump elsewhere: two steps later comes command 3.
		GameCanvas.eventFlags[8] = 1;
		event.load((byte) 8, 8);
		event.next();
		event.next();
		// code 5 calls its script case and leaves the line for the case to move on
		assertEquals(3, event.command);
		assertEquals(1, event.callId);
		assertEquals(5, GameEvent.commandCode);
		short line = GameEvent.lineIndex;
		event.next();
		assertEquals(line, GameEvent.lineIndex);
	}

	@Test
	public void aDoorChangesTheMapAndAFightNamesItsMonster() throws Exception {
		event.load((byte) 29, 29);
		event.next();
		// Command 1 is a door, to map 2 at 128, 24.
		assertEquals(1, event.command);
		assertEquals(2, event.targetMap);
		assertEquals(128, event.targetX);
		assertEquals(24, event.targetY);
		event.load((byte) 7, 7);
		event.next();
		event.next();
		event.next();
		// The fourth line of this script is a fight, command 4, with monster 14.
		assertEquals(4, event.command);
		assertEquals(14, event.monsterId);
	}
}
