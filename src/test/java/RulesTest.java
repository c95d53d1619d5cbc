/*
 * Checks rules of GameCanvas that sit outside the key flow: experience by level gap, skill damage
 * and cost, potion effects, and the ring of queued messages. Each test starts a new game for a
 * live hero and then calls the rule methods directly on the shared game.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

public class RulesTest extends GameHarness {
	Player2 hero;

	@Before
	public void newGame() {
		startNewGame();
		hero = GameCanvas.hero;
	}

	@Test
	public void experienceShrinksWithTheLevelGap() {
		Monster m = new Monster((byte) 10, 0, 0);
		int exp = m.expValue;
		hero.level = 12;
		// Full value at this pair of levels; each step below raises the hero or lowers the monster
		// by one.
		assertEquals(exp, game.calcExp(m));
		hero.level = 13;
		assertEquals(exp * 80 / 100, game.calcExp(m));
		hero.level = 14;
		assertEquals(exp * 60 / 100, game.calcExp(m));
		m.level = 9;
		assertEquals(exp * 40 / 100, game.calcExp(m));
		m.level = 8;
		// Past the last band at least 1 is paid, and the next step pays 0.
		assertEquals(1, game.calcExp(m));
		hero.level = 15;
		assertEquals(0, game.calcExp(m));
	}

	@Test
	public void skillsHitHarderAndCostNeiGongDownTo0() {
		Monster m = new Monster((byte) 6, 124, 75);
		GameCanvas.battlers[0] = m;
		// performSkill strikes the battler at activeIndex with the skill at detailIndex.
		game.activeIndex = 0;
		m.random = dice(50);
		hero.mp = 7;
		game.detailIndex = 0;
		game.performSkill();
		// Skill 0 raises attack by half, doubles the gap, then takes off the defence again; it
		// costs 5, from 7 down to 2.
		assertEquals((hero.atk * 15 / 10 - m.defense) * 2 - m.defense, game.lastHurt);
		assertEquals(2, hero.mp);
		game.detailIndex = 2;
		game.performSkill();
		assertEquals((hero.atk * 12 / 10 - m.defense) * 4 - m.defense, game.lastHurt);
		// Skill 2 costs more than the 2 left, so mp stops at 0.
		assertEquals(0, hero.mp);
	}

	@Test
	public void potionsHealAndBuffUpToTheirCaps() {
		Equipment stats = hero.stats;
		stats.addItem(0, 2, 1, false);
		stats.addItem(1, 2, 1, false);
		stats.addItem(4, 1, 1, false);
		// useItem takes a position in the list built here, so the list is rebuilt after every use
		// changes it.
		stats.refreshExpendables(false);
		hero.hp = 90;
		game.useItem((byte) 1);
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(0, stats.getCount(stats.expendables[0][2]));
		hero.mp = 0;
		stats.refreshExpendables(false);
		game.useItem((byte) 2);
		assertEquals(hero.maxMp, hero.mp);
		int speed = hero.speed;
		stats.refreshExpendables(false);
		game.useItem((byte) 3);
		assertEquals(4, hero.speedTimer);
		// The speed potion adds 14 for 4 timer steps.
		assertEquals(speed + 14, hero.speed);
	}

	@Test
	public void messagesQueueInARingOfSix() throws Exception {
		// The ring is private, so it is read by reflection.
		Field field = GameCanvas.class.getDeclaredField("messageQueue");
		field.setAccessible(true);
		String[] ring = (String[]) field.get(null);
		GameCanvas.clearMessages();
		java.util.Arrays.fill(ring, null);
		for (int i = 0; i < 7; ++i) {
			GameCanvas.addMessage("m" + i);
		}
		// the slot after the head is filled first; a seventh message finds no room
		java.util.List<String> held = java.util.Arrays.asList(ring);
		// Six distinct entries: every slot is filled once.
		assertEquals(6, new java.util.HashSet<String>(held).size());
		assertFalse(held.contains("m6"));
		GameCanvas.clearMessages();
		assertTrue(new java.util.HashSet<String>(held).equals(java.util.Collections.singleton(null)));
	}
}
