/*
 * Models the player character. Level and equipment give its combat numbers, Monster attacks become
 * damage taken, and missions carry a target and reward. In walking mode, each act call moves the
 * player four pixels and scrolls the camera shared through GameCanvas. recalcStats reads equipped
 * and the set bonuses, so init builds the equipment first and fills hp and mp only after the stats
 * exist. act and drawRole share altStep, which every step flips and which drawRole uses to
 * alternate walking cells.
 */
import javax.microedition.lcdui.Graphics;

public class Player2 extends MapSprite {
	/**
	 * Spawn point used by both constructors and by resetPosition; init sets both back to 80.
	 */
	public int defaultX = 80;
	public int defaultY = 80;

	public GameCanvas game;
	public byte level=1;
	public int atk;
	public int def;
	public int speed;
	public int hp=0;
	public int maxHp;
	public int mp=0;
	public int maxMp;
	public int exp =0;
	public int expNeeded;

	public byte dodgeChance=5;
	public int money = 0;

	public byte missionType;
	public byte mode;

	public Equipment stats;
	/**
	 * Five equipment slots, which recalcStats reads as 0 attack, 1 defense, 2 hp, 3 dodge and 4
	 * speed; 0 marks an empty slot.
	 */
	public int[] equipped;
	public int setAtkBonus;
	public int setDefBonus;
	public int setSpeedBonus;
	
	public int itemAtkBonus;
	public int itemDefBonus;
	public int itemSpeedBonus;
	
	public byte itemTimer;
	public byte shieldTimer;
	public byte speedTimer;
	
	public byte skillCount;

	public byte missionTarget;
	public byte missionItem;
	public byte missionGoal;
	public byte missionCount;
	public byte rewardKind;
	public byte rewardLevel;

	public byte rewardCount;
	public boolean moved;
	public boolean altStep;
	public byte comboCount;

	public Player2(int x, int y, byte mode, byte direction, byte width, byte height) {
		posX = defaultX;
		posY = defaultY;
		this.mode = mode;
		this.direction = direction;
		this.width = width;
		this.height = height;
		kind=0;
		init();
	}

	public Player2() {
		resetPosition();
		width=16;
		height = 23;
		kind=0;
		init();
	}

	public void resetPosition() {
		posX = defaultX;
		posY = defaultY;
		mode = 0;
		direction = 3;
	}

	public void init() {
		defaultX =  80 ;
		defaultY = 80 ;
		missionType = -1;
		// equipped must exist before recalcStats, which reads all five slots.
		equipped = new int[5];
		stats = new Equipment();
		
		equipped[0] = stats.setCount(stats.slots[0][0], 1);
		equipped[1] = stats.setCount(stats.slots[1][0], 1);
		
		stats.expendables[0][0] = stats.setCount(stats.expendables[0][0], 10);
		stats.expendables[1][0] = stats.setCount(stats.expendables[1][0], 5);
		
		setAtkBonus=0;
		setDefBonus=0;
		setSpeedBonus=0;
		itemAtkBonus=0;
		itemDefBonus=0;
		itemSpeedBonus=0;
		itemTimer=0;
		shieldTimer=0;
		speedTimer=0;
		
		level = 1;
		// Stats are computed before hp and mp are filled, since those copy maxHp and maxMp.
		recalcStats();
		hp = maxHp;
		// mp starts full.
		mp = maxMp;
		exp =0;
		dodgeChance=5;
		money = 0;
		skillCount=1;
		
		onReset();
	}
	
	public void recalcStats(){
		// Set bonuses go first because atk, def and speed add them.
		computeSetBonus();
		
		byte addAtk=0;
		if(equipped[0]!=0)
			addAtk= GameData.equipBonus[stats.getId(equipped[0])][stats.getLevel(equipped[0])];
		// Level 1 with no bonuses gives atk and def of 12, speed 10, maxHp 100 and expNeeded 20.
		atk=8+addAtk+(level<<2)+setAtkBonus+itemAtkBonus;
		
		byte addDef=0;
		if(equipped[1]!=0)
			addDef= GameData.equipBonus[stats.getId(equipped[1])][stats.getLevel(equipped[1])];
		def=8+addDef+(level<<2)+setDefBonus+itemDefBonus;
		
		byte addSpeed=0;
		if(equipped[4]!=0)
			addSpeed= GameData.equipBonus[stats.getId(equipped[4])][stats.getLevel(equipped[4])];
		// level-1<<1 parses as (level - 1) * 2, so level 3 with no bonuses gives speed 14 and then
		// maxMp 5 + 14 * 5 / 2 = 40.
		speed=10+addSpeed+(level-1<<1)+setSpeedBonus+itemSpeedBonus;
		
		byte addHp=0;
		if(equipped[2]!=0)
			addHp= GameData.equipBonus[stats.getId(equipped[2])][stats.getLevel(equipped[2])];
		// Level 3 with no hp item gives maxHp 120.
		maxHp= 100+addHp+(level-1)*10;
		// maxMp depends on speed, so it must be computed after speed.
		maxMp=5+speed*5/2;
		// expNeeded grows with the cube of (level-1); level 5 gives 64/2+20 = 52.
		expNeeded = ((level-1)*(level-1)*(level-1)/2+20);
		
		byte addDodge=0;
		if(equipped[3]!=0)
			addDodge= GameData.equipBonus[stats.getId(equipped[3])][stats.getLevel(equipped[3])];
		// This value feeds countHurtRole, where a roll at or below it avoids the hit.
		dodgeChance=(byte)(5+addDodge);
	}
	
	
	public void onReset() {
	}
	public void computeSetBonus(){
		// Counts equipped items per tier. The first tier with three or more items sets the bonus
		// and returns; a smaller set keeps none of a larger one's bonuses.
		setSpeedBonus=0;
		setDefBonus=0;
		// getLevel must return 0, 1 or 2 for every equipped item, since it indexes this
		// three-entry count.
		byte[] tierCount=new byte[3];
		for(byte i=0;i<5;++i)
			if(equipped[i]!=0)
				++tierCount[stats.getLevel(equipped[i])];
		for(byte h=0;h<3;++h)
			switch(tierCount[h]){
			// Each inner switch returns for every h from 0 to 2, so no case falls through to the
			// next. Four tier-1 items give atk 4, def 6 and no speed bonus.
			case 5:
				switch(h){
				case 0:
					setAtkBonus=3;
					setDefBonus=5;
					setSpeedBonus=4;return;
				case 1:
					setAtkBonus=4;
					setDefBonus=6;
					setSpeedBonus=6;return;
				case 2:
					setAtkBonus=5;
					setDefBonus=7;
					setSpeedBonus=8;return;
				}
			case 4:
				switch(h){
				case 0:
					setAtkBonus=3;
					setDefBonus=5;return;
				case 1:
					setAtkBonus=4;
					setDefBonus=6;return;
				case 2:
					setAtkBonus=5;
					setDefBonus=7;return;
				}
			case 3:
				switch(h){
				case 0:
					setAtkBonus=3;return;
				case 1:
					setAtkBonus=4;return;
				case 2:
					setAtkBonus=5;return;
				}
			default:continue;
			}
		// Reached only when no tier holds three or more items, and clears all three bonuses.
		setSpeedBonus=0;
		setDefBonus=0;
		setAtkBonus=0;
	}
			
	public int countHurtRole(Monster monster) {
		// A frozen monster spends one turn and deals nothing. iced is cleared only on the first
		// call after icedTurns reaches 0: frozen for 2 turns, the monster misses two calls and
		// attacks on the third, which also clears the flag.
		if(monster.icedTurns > 0){
			monster.icedTurns -=1;
			System.out.println("-------------enemy Iced---------------");
			return 0;
		}
		else{monster.iced=false;}
			
		System.out.println("-------------countHurtRole---------------");
		// advantageRate is a percentage of the base damage
		int hurtValue, advantageRate = 0;
		int tempRdm;
		
		tempRdm = ((random.nextInt()) >>> 1) % 100;
		// The player's dodge check uses <=, so a dodgeChance of 5 dodges six percent of the time.
		if(tempRdm<=dodgeChance) {
			hurtValue=0;
			System.out.println("tempRdm is : "+tempRdm);
			System.out.println("==isJook==");
		}
		else {
			tempRdm = ((random.nextInt()) >>> 1) % 100;
			// The bands give 200 percent on 1 value in 100, 100 on 50, 90 on 25, 80 on 20, 70 on 3
			// and 60 on 1.
			if (tempRdm == 0) {
				advantageRate = 200;
				System.out.println("tempRdm is : "+tempRdm);
				System.out.println("==200==");
				} 
			else if (tempRdm >= 1 && tempRdm <= 50) {
				advantageRate = 100;
				System.out.println("tempRdm is : "+tempRdm);
				System.out.println("==100==");
				} 
			else if (tempRdm >= 51 && tempRdm <= 75) {
				advantageRate = 90;
				System.out.println("tempRdm is : "+tempRdm);
				System.out.println("==90==");
				}
			else if (tempRdm >= 76 && tempRdm <= 95) {
				advantageRate = 80;
				System.out.println("tempRdm is : "+tempRdm);
				System.out.println("==80==");
				}
			else if (tempRdm >= 96 && tempRdm<=98) {
				advantageRate = 70;
				System.out.println("tempRdm is : "+tempRdm);
				System.out.println("==70==");
				}
			else if(tempRdm == 99) {
				advantageRate = 60;
				System.out.println("tempRdm is : "+tempRdm);
				System.out.println("==60==");
				}
			// A level 0 monster with attack 22 against def 12 deals (22 - 12) * 2 = 20 on a 100
			// roll and 18 on a 90 roll; a negative result is held at 0 below.
			hurtValue=(monster.attack - def) * 2 * advantageRate / 100;
		}
		if(hurtValue<0)
			hurtValue=0;
		return hurtValue;
	}

	public void setMission(byte type) {
		missionType = type;
		missionCount =0;
		// Types other than 0 to 3 set missionType and reset the count, but keep the previous
		// target, goal and reward.
		switch (missionType) {
		case 0:
			missionTarget = 2;
			missionItem = 0;
			missionGoal =10;
			rewardKind = 4;
			rewardLevel = 0;
			rewardCount = 1;
			break;
		case 1:
			missionTarget = 6;
			missionItem = 1;
			missionGoal =3;
			rewardKind = 8;
			rewardLevel = 0;
			rewardCount = 3;
			break;
		case 2:
			missionTarget = 6;
			missionItem = 1;
			missionGoal =5;
			rewardKind = 7;
			rewardLevel = 0;
			rewardCount = 3;
			break;
		case 3:
			missionTarget = 8;
			missionItem = 2;
			missionGoal=5;
			rewardKind = 9;
			rewardLevel = 1;
			rewardCount = 2;
			break;
		}
	}
	/**
	 * The sprite cell is chosen from the facing. In walking mode the altStep flag alternates
	 * steps between two cells.
	 */
	public void drawRole(Graphics g){		
		// Cell 0 is the base and the directions pick cells 0 to 4; every frame is cut from image
		// slot 0.
		int spriteIdx=0;
		int tx=0,ty=0;
		int flip=0;
		
			tx=GameData.frameX[spriteIdx];
			switch (direction) {
			case 0:
				spriteIdx+=4;
				tx=GameData.frameX[spriteIdx];
				if(altStep&&mode==1)
				{
					flip = ImageBank.flipHorizontal;
					// A mirrored cell's x is measured from the right of image 0's width,
					// widths[0], so it matches where the cell lies in the flipped image.
					tx = ImageBank.widths[0 ] - GameData.frameX[spriteIdx] - GameData.frameWidths[spriteIdx];
				}
			
				break;
			case 1:
				if(altStep&&mode==1) {
					spriteIdx+=1;
					tx=GameData.frameX[spriteIdx];
				}
				break;
			case 2:
				if(altStep&&mode==1) {
					spriteIdx+=2;
				}
				else {
					spriteIdx+=3;
				}
				// Direction 2 reuses direction 3's cells, always mirrored.
				flip = ImageBank.flipHorizontal;
				tx = ImageBank.widths[0 ] - GameData.frameX[spriteIdx] - GameData.frameWidths[spriteIdx];

				break;
			case 3:
				if(altStep&&mode==1) {
					spriteIdx+=2;
				}
				else {
					spriteIdx+=3;
				}
				tx=GameData.frameX[spriteIdx];
				break;
			}
			
			
			// The frame is placed at the world position minus the camera, so it moves with the
			// scrolled map.
			ImageBank.drawFrame(0,g,posX-GameCanvas.cameraX,posY-GameCanvas.cameraY,tx,GameData.frameY[spriteIdx],GameData.frameWidths[spriteIdx],GameData.frameHeights[spriteIdx],Graphics.TOP|Graphics.LEFT,flip);

		
	}

	public int act() {
		boolean blocked = true;
		// Only walking mode 1 does anything; every other mode returns -1.
		switch (mode) {
		case 1:
			for (byte h = 0; h < GameCanvas.visibleSprites.size(); ++h)
			{
				// Sprites in state 4 are skipped, and the first other sprite that isClearOf
				// reports as not clear ends the loop.
				if(((MapSprite)GameCanvas.visibleSprites.elementAt(h)).state!=4) {
					blocked = isClearOf(((MapSprite)GameCanvas.visibleSprites.elementAt(h)));
					if(!blocked){
						// A touched sprite with extra -1 and kind 2 puts the player in mode 3,
						// sets that sprite's state to 3 and returns -100. Any other touched sprite
						// gets state 0, becomes GameCanvas.eventId and decides the result through
						// pickSprite.
						if(((MapSprite)GameCanvas.visibleSprites.elementAt(h)).extra==-1 && ((MapSprite)GameCanvas.visibleSprites.elementAt(h)).kind == 2){
							mode=3;
							((MapSprite)GameCanvas.visibleSprites.elementAt(h)).state=3;
							return -100;
						}
						else {
							((MapSprite)GameCanvas.visibleSprites.elementAt(h)).state=0;
							GameCanvas.eventId=((MapSprite)GameCanvas.visibleSprites.elementAt(h)).spriteId;
							return pickSprite((MapSprite)GameCanvas.visibleSprites.elementAt(h));
						}
					}
				}
			}
			
			// Getting here means no sprite was touched, so blocked is true; a step also needs
			// canMove and a comboCount under 2.
			if ( blocked && canMove()&&comboCount<2)
			{
				switch (direction)
				{
				case 0:
					// The camera scrolls only while the player is inside the edge margins, four
					// pixels per step like the player, and is clamped to the map. Tiles are 16
					// pixels, so a 20-row map on a 208-pixel screen stops cameraY at 320 - 208 =
					// 112.
					if (posY <= 16*GameData.mapRows[GameCanvas.mapIndex]-GameData.edgeMargin && posY >= GameData.edgeMargin) {
						if (GameCanvas.cameraY > 0) {
							GameCanvas.cameraY -= 4;
							if (GameCanvas.cameraY < 0)
								GameCanvas.cameraY = 0;
							// drawMode records which way the camera last scrolled, and is set only
							// when the camera actually moved.
							GameCanvas.drawMode = 0;
						}
					}
					posY -= 4;
					break;
					
				case 1:
					if (posY <= 16*GameData.mapRows[GameCanvas.mapIndex]-GameData.edgeMargin && posY >= GameData.edgeMargin) {
						if (GameCanvas.cameraY < GameData.mapRows[GameCanvas.mapIndex]*16 - GameCanvas.screenHeight) {
							GameCanvas.cameraY += 4;
							if (GameCanvas.cameraY > GameData.mapRows[GameCanvas.mapIndex]*16 - GameCanvas.screenHeight)
								GameCanvas.cameraY = GameData.mapRows[GameCanvas.mapIndex]*16 - GameCanvas.screenHeight;
							GameCanvas.drawMode = 1;
						}
					}
					posY += 4;
					break;
					
				case 2:
					if (posX >= GameData.scrollMargin && posX <= 16*GameData.mapWidths[GameCanvas.mapIndex]-GameData.scrollMargin) {
						if (GameCanvas.cameraX > 0) {
							GameCanvas.cameraX -= 4;
							if (GameCanvas.cameraX < 0)
								GameCanvas.cameraX = 0;
							GameCanvas.drawMode = 2;
						}
					}
					posX -= 4;
					break;
					
				case 3:
					if (posX >= GameData.scrollMargin && posX <= 16*GameData.mapWidths[GameCanvas.mapIndex]-GameData.scrollMargin) {
						if (GameCanvas.cameraX < 16*GameData.mapWidths[GameCanvas.mapIndex] - GameCanvas.screenWidth) {
							GameCanvas.cameraX += 4;
							if (GameCanvas.cameraX > 16*GameData.mapWidths[GameCanvas.mapIndex] - GameCanvas.screenWidth)
								GameCanvas.cameraX = 16*GameData.mapWidths[GameCanvas.mapIndex] - GameCanvas.screenWidth;
							GameCanvas.drawMode = 3;
						}
					}
					posX += 4;
					break;
				}
				// Each step flips altStep so that drawRole alternates walking cells; a refused
				// step clears moved.
				moved = true;
				altStep = !altStep;
			} else {
				moved = false;
			}
			break;
		}

		return -1;
	}
}
