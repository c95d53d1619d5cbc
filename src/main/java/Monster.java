/*
 * Describes a map enemy whose combat numbers come from its level, which the constructor takes from
 * the spec id. updateStats fills attack, defense, hp, speed, experience and money from that level.
 * countHurtEnemy turns a player's attack into damage against the monster, with a random dodge and
 * damage bands. draw picks a sprite cell, image slot and mirroring from the action type and
 * facing. The iced fields are set here and counted down by Player2's damage code.
 */
import javax.microedition.lcdui.Graphics;

public class Monster extends MapSprite {
	public String name;
	public byte level;
	public int attack;
	public int defense;
	public int hp;
	public int speed;
	public byte dodgeChance;
	public int expValue;
	public int money;
	public boolean flying;
	
	public byte icedTurns;
	public boolean iced;

	public Monster(byte specId, int x, int y) {
		super(specId, (byte) 20, (byte) 20, x, y, (byte) 2, (byte) 0, specId);
		level = 0;
		hp = 0;
		speed = 0;
		dodgeChance = 3;
		expValue = 0;
		extra = -100;
		level = specId;
		// updateStats must follow the level assignment, since it reads level.
		updateStats();
		updateFlying();
		setIced((byte)0);
	}
	
	public void setIced(byte turns) {
        icedTurns = turns;
        // iced mirrors whether any frozen turns remain; Player2 counts icedTurns down.
        if (turns > 0) iced = true;
        else iced = false;
    }
	
	public void updateFlying() {
		// Sprite ids 2 to 5 and 12 to 16 fly; every other id, negative ones included, does not.
		if ((spriteId >= 2 && spriteId <= 5) || (spriteId >= 12 && spriteId <= 16)) {
			flying = true;
		} else {
			flying = false;
		}
	}

	public void updateStats() {
		if (level <= 13) {
			// Level 0 gives attack 22, defense 2, hp 40, speed 6, expValue 1 and money 10; level 6
			// gives 52, 14, 88, 12, 9 and 34, with integer division rounding down.
			attack = 17 + (level + 1) * 5;
			defense = (level + 1) << 1;
			hp = 40 + level * 8;
			speed = 6 + level * level / 6;
			dodgeChance = 3;
			expValue = 4 * (level + 1) / 3;
			money = 10 + level * 4;
		} else if (level == 14) {
			attack = 52;
			defense = 18;
			hp = 180;
			speed = 0;
			dodgeChance = 3;
			expValue = 0;
		} else if (level == 15) {
			attack = 82;
			defense = 36;
			hp = 320;
			speed = 0;
			dodgeChance = 3;
			expValue = 0;
		} else if (level == 16) {
			attack = 110;
			defense = 52;
			hp = 500;
			speed = 0;
			dodgeChance = 3;
			expValue = 100;
			money = 300;
		}
	}

	/**
	 * Returns the damage this monster takes, rolled from player.atk, or from fixedHurt when that
	 * is not -1.
	 */
	public int countHurtEnemy(Player2 player, int fixedHurt) {
		System.out.println("-------------countHurtEnemy---------------");
		// advantageRate is a percentage of the base damage
		int hurtValue, advantageRate = 0;

		int tempRdm;

		// The unsigned shift clears the sign bit, so the remainder is always 0 to 99; with
		// dodgeChance 3, the values 0 to 3 dodge, which is four percent.
		tempRdm = ((random.nextInt()) >>> 1) % 100;
		if (tempRdm <= dodgeChance) {
			hurtValue = 0;
			System.out.println("tempRdm is : " + tempRdm);
			System.out.println("==isJook==");
		} else {
			tempRdm = ((random.nextInt()) >>> 1) % 100;
			// The bands give 200 percent on 5 of the 100 values, 100 on 45, 90 on 20, 80 on 15, 70
			// on 10 and 60 on 5.
			if (tempRdm >= 0 && tempRdm <= 4) {
				advantageRate = 200;
				System.out.println("tempRdm is : " + tempRdm);
				System.out.println("==200==");
			} else if (tempRdm >= 5 && tempRdm <= 49) {
				advantageRate = 100;
				System.out.println("tempRdm is : " + tempRdm);
				System.out.println("==100==");
			} else if (tempRdm >= 50 && tempRdm <= 69) {
				advantageRate = 90;
				System.out.println("tempRdm is : " + tempRdm);
				System.out.println("==90==");
			} else if (tempRdm >= 70 && tempRdm <= 84) {
				advantageRate = 80;
				System.out.println("tempRdm is : " + tempRdm);
				System.out.println("==80==");
			} else if (tempRdm >= 85 && tempRdm <= 94) {
				advantageRate = 70;
				System.out.println("tempRdm is : " + tempRdm);
				System.out.println("==70==");
			} else if (tempRdm >= 95 && tempRdm <= 99) {
				advantageRate = 60;
				System.out.println("tempRdm is : " + tempRdm);
				System.out.println("==60==");
			}
			// A player with atk 12 against defense 2 takes off (12 - 2) * 2 * 100 / 100 = 20 on a
			// 100 roll, and 14 on a 70 roll.
			hurtValue = (player.atk - defense) * 2 * advantageRate / 100;
			System.out.println("tempHurt is : " + hurtValue);
		}
		// A fixed value replaces the rolled damage even after a dodge, and only defense is taken
		// from it: 30 against defense 2 gives 28.
		if (fixedHurt != -1) {
			hurtValue = fixedHurt - defense;
			System.out.println("tempHurt skill is : " + hurtValue);
		}
		// An attack at or below defense would go negative, so the damage is held at 0.
		if (hurtValue < 0)
			hurtValue = 0;
		return hurtValue;
	}



	public void draw(Graphics g, int x, int y) {
		byte spriteIdx = 12;

		int palette = 0;
		boolean flip = false;

		int xtemp = 0, ytemp = 0;

		// A spec id of -1 hides the monster. Pairs of spec ids share one sprite cell, and the palette
		// chooses which loaded image slot is drawn.
		switch (actionType) {
		case -1:
			return;
		case 0:
		case 1:
			spriteIdx = 12;
			palette = 2;
			break;
		case 2:
		case 3:
			spriteIdx = 13;
			palette = 2;
			break;
		case 4:
		case 5:
			palette = 3;
			spriteIdx = 14;
			break;
		case 6:
		case 7:
			spriteIdx = 15;
			palette = 3;
			break;
		case 8:
		case 9:
			palette = 3;
			spriteIdx = 16;
			break;
		case 10:
		case 11:
			palette = 4;
			spriteIdx = 17;
			break;
		case 12:
		case 13:
			palette = 4;
			spriteIdx = 18;
			break;
		case 14:
			palette = 1;
			spriteIdx =8;
			break;
		case 15:
			palette = 1;
			spriteIdx = 9;
			break;
		case 16:
			palette = 4;
			spriteIdx = 18;
			break;

		}

		// Only direction 3 mirrors the sprite.
		switch (direction) {
		case 0:
			flip = false;
			break;
		case 1:
			flip = false;
			break;
		case 2:
			flip = false;
			break;
		case 3:
			flip = true;
			break;
		}
		int type = palette + 1, rotateType = 0;
		// The slot table is indexed by map and palette; an entry of -1 would index images out of
		// range.
		byte slot = ImageBank.spriteSlots[GameCanvas.mapIndex][palette];
		// A mirrored cell's x is measured from the right edge of the image at widths[palette + 1],
		// so it matches where the cell lies in the flipped picture.
		if (flip)
		{
			rotateType = ImageBank.flipHorizontal;
			xtemp = ImageBank.widths[type ] - GameData.frameX[spriteIdx] - GameData.frameWidths[spriteIdx];
		} else {
			xtemp = GameData.frameX[spriteIdx];
		}
		ytemp = GameData.frameY[spriteIdx];

		ImageBank.drawFrame(slot, g, x, y, xtemp, ytemp, GameData.frameWidths[spriteIdx],
				GameData.frameHeights[spriteIdx], Graphics.TOP | Graphics.LEFT, rotateType);
	}

}
