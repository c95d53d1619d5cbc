/*
 * Checks the damage rules directly on a Player2 and a Monster, without the emulator. heroHits and
 * monsterHits fix the rolls with GameHarness.dice and call the damage methods: the first roll
 * decides a dodge and the second picks a band that scales the base of (attack - defence) × 2, with
 * integer division.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DamageTest {
	Player2 hero = new Player2();
	/**
	 * Its attack, defence, hp and other fields are asserted in monsterStatsGrowWithTheirLevel.
	 */
	Monster monster = new Monster((byte) 6, 124, 75);

	int heroHits(int... rolls) {
		monster.random = GameHarness.dice(rolls);
		// -1 asks for an ordinary blow; a positive value is a skill's or item's power, as the test
		// below shows.
		return monster.countHurtEnemy(hero, -1);
	}

	int monsterHits(int... rolls) {
		hero.random = GameHarness.dice(rolls);
		return hero.countHurtRole(monster);
	}

	@Test
	public void theHerosBlowIsDodgedOrScaledByItsBand() {
		int base = (hero.atk - monster.defense) * 2;
		// A first roll of 3 is a dodge, 4 a hit; the second roll chooses the band.
		assertEquals(0, heroHits(3));
		assertEquals(base * 2, heroHits(4, 4));
		assertEquals(base, heroHits(4, 5));
		assertEquals(base, heroHits(4, 49));
		// With atk 16 and defence 14 the base is 4, so the 90% band gives 4 × 90 / 100 = 3.
		assertEquals(base * 90 / 100, heroHits(4, 50));
		assertEquals(base * 80 / 100, heroHits(4, 84));
		assertEquals(base * 70 / 100, heroHits(4, 85));
		assertEquals(base * 60 / 100, heroHits(4, 99));
		// a skill's or item's value replaces the roll, less the defence, never below 0
		monster.random = GameHarness.dice(0);
		assertEquals(50 - monster.defense, monster.countHurtEnemy(hero, 50));
		// 1 - 14 is negative, so the result is held at 0.
		assertEquals(0, monster.countHurtEnemy(hero, 1));
	}

	@Test
	public void theMonstersBlowIsDodgedOrScaledAndAFrozenOneSkips() {
		// With attack 52 and def 16 the base is (52 - 16) × 2 = 72; 90% then gives 64 and 60%
		// gives 43.
		int base = (monster.attack - hero.def) * 2;
		// For the monster's blow the cut is between 5 and 6.
		assertEquals(0, monsterHits(5));
		assertEquals(base * 2, monsterHits(6, 0));
		assertEquals(base, monsterHits(6, 50));
		assertEquals(base * 90 / 100, monsterHits(6, 51));
		assertEquals(base * 80 / 100, monsterHits(6, 95));
		assertEquals(base * 70 / 100, monsterHits(6, 98));
		assertEquals(base * 60 / 100, monsterHits(6, 99));
		// Frozen for one turn: that turn deals nothing and clears the freeze, so the next roll
		// hits at the base.
		monster.setIced((byte) 1);
		assertEquals(0, monsterHits(6, 50));
		assertTrue(monster.iced);
		assertEquals(base, monsterHits(6, 50));
		assertFalse(monster.iced);
	}

	@Test
	public void monsterStatsGrowWithTheirLevel() {
		assertEquals(52, monster.attack);
		assertEquals(14, monster.defense);
		assertEquals(88, monster.hp);
		assertEquals(9, monster.expValue);
		assertEquals(6, monster.kind);
		assertFalse(monster.flying);
		assertTrue(new Monster((byte) 4, 0, 0).flying);
		// A Monster built from 16 has 500 hp, which is not the 40 + 16 × 8 growth of the others.
		assertEquals(500, new Monster((byte) 16, 0, 0).hp);
	}
}
