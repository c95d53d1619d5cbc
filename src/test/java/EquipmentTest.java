/*
 * Exercises Equipment's stock counts, the lists it builds from them, and how Player2.recalcStats
 * adds equipped pieces and set bonuses to the hero's stats. addItem takes row, level, amount and a
 * flag; the assertions read true back from slots and false from expendables. Counts are read and
 * written through getCount and setCount on each table entry.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EquipmentTest {
	Equipment stats = new Equipment();

	@Test
	public void countsStopAt99AndAt0AndAnUnknownLevelChangesNothing() {
		// 98 + 5 stops at the cap of 99.
		assertTrue(stats.addItem(1, 2, 98, true));
		stats.addItem(1, 2, 5, true);
		assertEquals(99, stats.getCount(stats.slots[1][2]));
		// Using an item with no stock leaves its count at 0.
		stats.useItem(4, 1, false);
		assertEquals(0, stats.getCount(stats.expendables[4][1]));
		// This row has no level 2, so addItem refuses it and the row's other levels stay at 0.
		assertFalse(stats.addItem(2, 2, 1, false));
		stats.useItem(2, 2, false);
		assertEquals(0, stats.getCount(stats.expendables[2][0]) + stats.getCount(stats.expendables[2][1]));
	}

	@Test
	public void listsHoldWhatIsInStock() {
		stats.addItem(3, 1, 1, true);
		stats.addItem(0, 0, 2, true);
		// -1 lists every stocked piece as {row, level}, ordered by row, not by when it was added.
		stats.refreshEquipped(null, (byte) -1);
		assertEquals(2, stats.equipCount);
		assertArrayEquals(new int[] {0, 0}, stats.equipIds[0]);
		assertArrayEquals(new int[] {3, 1}, stats.equipIds[1]);
		// A row of 3 lists only that row's piece.
		stats.refreshEquipped(null, (byte) 3);
		assertEquals(1, stats.equipCount);
		stats.addItem(0, 1, 1, false);
		stats.addItem(4, 0, 1, false);
		stats.refreshExpendables(false);
		assertEquals(2, stats.expendableCount);
		// in battle only the first two rows count
		stats.refreshExpendables(true);
		// The stock in row 4 is left out in battle.
		assertEquals(1, stats.expendableCount);
	}

	@Test
	public void theHeroStatsCountEquipmentAndSets() {
		// A fresh hero, with a wooden sword and cloth.
		Player2 hero = new Player2();
		// a wooden sword and cloth at level 1
		assertEquals(8 + 4 + 4, hero.atk);
		assertEquals(8 + 4 + 4, hero.def);
		assertEquals(100, hero.maxHp);
		assertEquals(10, hero.speed);
		assertEquals(5 + 10 * 5 / 2, hero.maxMp);
		for (int slot = 2; slot < 5; ++slot) {
			// Count 1 taken from a slot-table entry is the value equipped holds, giving five
			// level-0 pieces with the starting two.
			hero.equipped[slot] = hero.stats.setCount(hero.stats.slots[slot][0], 1);
		}
		hero.recalcStats();
		// five pieces of level 0: attack 3, defence 5, 内力 4 on top of their own bonuses
		assertEquals(3, hero.setAtkBonus);
		assertEquals(8 + 4 + 4 + 5, hero.def);
		assertEquals(10 + 2 + 4, hero.speed);
		assertEquals(120, hero.maxHp);
		assertEquals(5 + 2, hero.dodgeChance);
		// Four pieces keep the defence bonus but lose the speed bonus.
		hero.equipped[4] = 0;
		hero.recalcStats();
		assertEquals(0, hero.setSpeedBonus);
		assertEquals(5, hero.setDefBonus);
		// Down to two pieces, no set bonus remains.
		hero.equipped[3] = 0;
		hero.equipped[2] = 0;
		hero.recalcStats();
		assertEquals(0, hero.setAtkBonus);
		assertEquals(0, hero.setDefBonus);
	}
}
