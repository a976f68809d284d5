/*
 * Runs the player character as a per-frame state machine covering walking and shooting, a chained
 * melee combo, four full-screen skills, knockback, poison, level-up, death and respawn, and keeps
 * the run's progress in static fields. update() first handles hit-stop suspension, gauge refill
 * and the invulnerability and poison timers, then dispatches on state to a helper. setState()
 * starts each state: it picks the animation, sets the global blackout, shaking and frozen flags
 * and tells other sprites through broadcastState; the helpers call broadcastEvent when an effect
 * ends. render() draws from the buffers the helpers fill (strikes, trail, bolts, banner offsets).
 * activate() must run before update(), because it derives the combat values from stats and
 * statTable and resets every timer.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Sprite {
	// Index of the selected character, used to look up its stat bonuses.
	public static byte characterIndex = 0;
	/**
	 * Skill index 0..3, used as the row into thresholds, skillDamage and tierTable; tryStep enters
	 * state 2+selectedSkill, so skill 0 is state 2 and skill 3 is state 5.
	 */
	public static byte selectedSkill = 0;
	/**
	 * Gauge cost of each skill; tryStep requires getGauge() to reach it and then subtracts it, so
	 * skill 1 takes a full gauge of 100 down to 60.
	 */
	public static byte[] thresholds = {30, 40, 50, 60};
	/**
	 * Column 0 is the stats[8] limit checked by canUpgrade; columns 2 and 3 are the values
	 * stats[13+skill] must reach for tier 1 and tier 2 in getTier.
	 */
	private static short[][] tierTable = {{0, 0, 20, 50}, {2, 0, 20, 50}, {4, 0, 20, 50}, {6, 0, 20, 50}};
	/**
	 * Damage per skill (row) and tier (column); getAttack adds attackBonus, so skill 0 at tier 1
	 * deals 50 plus the bonus.
	 */
	public static short[][] skillDamage = {{40, 50, 60}, {30, 40, 50}, {20, 25, 30}, {50, 60, 70}};
	/**
	 * Cumulative experience per level; the gap between neighbouring entries becomes expToNext on
	 * level-up, e.g. 280-180=100 to leave level 3.
	 */
	public static char[] levelExp = {0, 40, 100, 180, 280, 400, 550, 750, 1000, 1300};
	private static int coins = 0;
	private static int level = 0;
	private static int expToNext = 0;
	private static int baseHp = 0;
	private static int bonus = 0;
	/**
	 * Indices read in this class: 0 HP, 1 attack, 2 strike bonus, 3 shot damage, 4 ranged and 5
	 * melee defence, 6 speed, 7 regen, 8 start level, 9 start expToNext, 12 bonus, 13 to 16 a
	 * per-skill value for getTier, 17 start shot level.
	 */
	private static char[] stats = {100, 5, 0, 6, 2, 2, 0, 10, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Bounds of the random vertical speed given to banner shards in updateBanner.
	 */
	private static final int MIN_SHARD_SPEED_Y = (int) TrigMath.sqrt(100L);
	private static final int MAX_SHARD_SPEED_Y = (int) TrigMath.sqrt(404L);
	/**
	 * Fixed-point step added to or removed from the banner's offsetX on each frame.
	 */
	private int speed = TrigMath.toFixed(8);
	/**
	 * Banner phase: 0 slides in, 1 holds then slides out while spawning shards, and -1 means no
	 * banner is shown.
	 */
	private int phase;
	private long phaseStart;
	private int offsetX;
	private int offsetY;
	/**
	 * Milliseconds of poison left; update deducts 4 HP each time the whole-second count drops
	 * while time remains.
	 */
	private long poisonTimer = 0L;
	private int strikeBonus = 0;
	public int shotDamage = 6;
	private int initialHp = 216;
	private int attackBonus = 8;
	private int rangedDefense = 12;
	private int meleeDefense = 6;
	private int walkSpeed = 7;
	private int diagonalSpeed = 5;
	private int gaugeRegen = 3;
	private static int hits = 0;
	private static int frames = 0;
	private static int bestCombo = 0;
	private static long playTime = 0L;
	private static int shotLevel = 0;
	private boolean active = true;
	private int wobble = 0;
	public int combo = 0;
	public long comboTime = 0L;
	/**
	 * Strike animation queued by the attack key, 4 to 7; updateCollisions moves to it when the
	 * current strike ends.
	 */
	private int nextStrikeAnim = 0;
	private long invulnerableTimer = 0L;
	public int gauge = 0;
	private long refillTimer = 0L;
	private long powerUpStart;
	/**
	 * One record per clone strike: [0] animation (0 approaching, 4 to 7 striking, 8 or more done),
	 * [1] start time, [2],[3] position, [4] target index or -1 when unused.
	 */
	private int[][] strikes = new int[50][5];
	/**
	 * For each strike, the ten latest [frameIndex, x, y] entries with the newest first; -1 marks
	 * an empty entry.
	 */
	private int[][][] trail = new int[strikes.length][10][3];
	/**
	 * One row per bolt: [0] column x, [1] y or -1 before it starts, [2] animation time offset, [3]
	 * frames spent after landing.
	 */
	private long[][] bolts = new long[3][4];

	/**
	 * True only when upgrade 3 is not held and stats[8] is below the skill's column 0, e.g. skill
	 * 2 needs stats[8] under 4.
	 */
	public static boolean canUpgrade(int skill) {
		if (!GameMain.getInstance().game.upgrades.has(3)) {
			if (getStats()[8]<tierTable[skill][0]) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	/**
	 * Reads stats[13+skill] as a signed short; with limits 20 and 50, a value of 35 gives tier 1
	 * and 50 gives tier 2.
	 */
	public static int getTier(int skill) {
		int tier = 0;
		if (((short)getStats()[13+skill])>=getTable()[skill][2]) {
			tier = 1;
		}
		if (((short)getStats()[13+skill])>=getTable()[skill][3]) {
			tier = 2;
		}
		return tier;
	}
	private static int currentTier() {
		return getTier(selectedSkill);
	}
	public final int getAttack() {
		return skillDamage[selectedSkill][currentTier()] + attackBonus;
	}
	/**
	 * Per-frame update: the timer and level checks run before the state switch, so a level-up can
	 * replace the state that is dispatched below.
	 */
	public final void update(long frameTime,
			Sprite[] sprites, GameScreen screen) {
		// A suspended hero waits out a hit-stop of 80 ms per hitStopLevel, e.g. 160 ms at level 2.
		// It pushes startTime forward by each frame so the animation resumes where it stopped; a
		// dialog holds the pause.
		if (suspended) {
			if (!GameMain.getInstance().inDialog && frameTime-hitStopTime>80*hitStopLevel) {
				broadcastPause(false, frameTime);
				GameMain.getInstance().shaking = false;
			}
			
			if (!GameMain.getInstance().inDialog) {
				startTime += GameMain.getInstance().frameTime;
			}
			return;
		}
		// Refill the gauge every 5 seconds
		if (refillTimer>5000) {
			gauge = this.getGauge()+ gaugeRegen;
			if (getGauge()>100) {gauge=100;}
			refillTimer = 0;
		} else {
			refillTimer += GameMain.getInstance().frameTime;
		}
		if (invulnerableTimer>0) {
			invulnerableTimer -= screen.frameTime;
			if (invulnerableTimer<0) {invulnerableTimer = 0;}
		}
		long last;
		// Compares whole seconds before and after the decrement. Starting from 3000 with small
		// steps, ticks land at crossing 3000, 2000 and 1000 (3 ticks, 12 HP), while the step
		// reaching 0 does not tick; poison is drawn with draw mode 1.
		if (poisonTimer>0) {
			last = poisonTimer/1000;
			poisonTimer -= screen.frameTime;
			if (poisonTimer<0) {poisonTimer = 0;}
			if (poisonTimer/1000!=last) {
				if (poisonTimer>0) {hp -= 4;}
				if (hp<=0) {
					hp=0;
					setState((byte) 10, frameTime);
				}
			}
			GameMain.getInstance().heroBody.setDrawMode(1);
		} else {
			GameMain.getInstance().heroBody.setDrawMode(0);
		}
		// Levels up once expToNext has been drained by addScore. The cap is the last table level,
		// 9, or 59 with upgrade 13, and past the table each level needs 2400.
		if (getExpToNext()==0 && (!this.isDead()) && target == null) {
			int currentLevel = getLevel();
			if (currentLevel<levelExp.length-1 || (GameMain.getInstance().game.upgrades.has(13) && currentLevel<59)) {
				this.setState((byte) 8, frameTime);
				setLevel(getLevel() + 1);
				// Uses the level before the increment, so leaving level 3 sets 280-180=100.
				setExpToNext(currentLevel<levelExp.length-1?(levelExp[currentLevel+1]-levelExp[currentLevel]):2400);
				// Each level adds 10 to base HP, max HP and current HP, and 4 to bonus.
				setBaseHp(getBaseHp() + 10);
				maxHp += 10;
				hp+=10;
				setBonus(getBonus() + 4);
			}
		}
		switch(state) {
		case 0:
			updateSpawns(frameTime);
			break;
		case 1:
			updateCollisions(frameTime, sprites);
			break;
		case 2:
			updateMeteor(frameTime, screen);
			break;
		case 3:
			updateBanner(frameTime, screen);
			break;
		case 4:
			updateClones(frameTime, sprites);
			break;
		case 5:
			updateLightning(frameTime);
			break;
		// Hit reaction: the hero may still step, and when the animation ends it is moved 14 left
		// and returns to idle.
		case 6:
			tryStep(frameTime);
			if (isAnimDone(frameTime)) {
				this.setX(this.getX()-14); 
				setState((byte) 0, frameTime);
			} else {
				Hitbox myHit = getBox(frameTime, 0);
			}
			break;
		// Knockback. Kind 2 slides left 28 per frame until canMove fails, then kind 3 eases back
		// right 7 per frame with shaking while x is under 28. Kinds 4 and 5 do the same downward
		// and back up while y is over 212.
		case 7:
			if (kind==2) {
				if (canMove(frameTime, -28, 0)) {
					this.setX(this.getX()-28);
				} else {
					kind = 3;
				}
			} else if (kind==4) {
				if (canMove(frameTime, 0, 28)) {
					this.setY(this.getY()+28);
				} else {
					kind = 5;
				}
			} else if (kind==3) {
				if (this.getX()<28) {
					GameMain.getInstance().shaking = true;
					if (canMove(frameTime, 7, 0)) {
						this.setX(this.getX()+7);
						
					} else {
						GameMain.getInstance().shaking = false;

						setState((byte) 0, frameTime);
					}
				} else {
					GameMain.getInstance().shaking = false;

					setState((byte) 0, frameTime);
				}
			} else if (kind==5) {
				if (this.getY()>212) {			
					GameMain.getInstance().shaking = true;
					if (canMove(frameTime, 0, -7)) {
						this.setY(this.getY()-7);
					} else {
						GameMain.getInstance().shaking = false;
						setState((byte) 0, frameTime);
					}
				} else {
					GameMain.getInstance().shaking = false;
					setState((byte) 0, frameTime);
				}
			}
			break;
		// Level-up: kind 6 plays animation 16 and then loops 17 as kind 7; other kinds wait for
		// levelUpLine animation 2 to finish before lifting the blackout and sending event 5.
		case 8:
			if (kind == 6) {
				if (this.isAnimDone(frameTime)) {
					this.setSprite(17, true, frameTime);
					kind = 7;
				}
			} else {
				Animator a = GameMain.getInstance().levelUpLine;
				if (a.isFinished(2, (int)(frameTime-startTime))) {
					GameMain.getInstance().blackout = false;
					this.setState((byte) 0, frameTime);
					broadcastEvent(frameTime, 5);
				}
			}
			break;
		case 9:
			// While held by a target, each attack-key event lowers the target's power by 10.
			if (GameScreen.keyEvent==512 && target != null) {
				target.setPower(target.power-10);
			}
			break;
		// Death fall: fixed-point velocity set in setState(10) with gravity in accelY;
		// constrainToScreen reports defeat once the hero leaves the screen.
		case 10:
			x+=velX;
			y+=velY;
			velY+=accelY;
			break;
		// Respawn walk-in from the left edge; constrainToScreen ends it once the hero is on
		// screen.
		case 11:
			this.setX(this.getX()+3);
			break;
		default:
			break;
		}
		
		// The combo resets after 2000 ms without a new hit; onEventStart refreshes comboTime so
		// skill scenes don't time it out.
		if (this.combo>0 && frameTime-this.comboTime>2000) {
			combo = 0;
			comboTime = 0;
		}
		// Kind 1, set by event 2, pulls the hero toward box 3 of the first live unit of kind 4;
		// when none is left the pull ends.
		if (kind == 1) {
			Hitbox armBox = null;
			Sprite puller = null;
			for (int i = 0; i < GameScreen.unitSprites.length; i++) {
				if (GameScreen.unitSprites[i] != null && GameScreen.unitSprites[i].alive &&
						GameScreen.unitSprites[i].kind == 4) {
					puller = GameScreen.unitSprites[i];
					armBox = GameScreen.unitSprites[i].getBox(frameTime, 3);
					break;
				}
			}
			if (armBox!=null) {
				Hitbox ownHit = this.getBox(frameTime, 0);
				this.moveToward(armBox.x+(armBox.width>>1)+puller.getX(), armBox.y+puller.getY()+(ownHit.height>>1),
						7, armBox.width, armBox.height, true, frameTime, false);
			} else {
				kind = 0;
			}
		}
		updateEffect(frameTime);
	}
	/**
	 * Sends onEventEnd to each live unit and effect sprite; it pairs with broadcastState, which
	 * sent the matching onEventStart.
	 */
	private static void broadcastEvent(long frameTime, int event) {
		int i;
		for (i = 0; i < GameScreen.unitSprites.length; i++) {
			if (GameScreen.unitSprites[i] != null && 
					GameScreen.unitSprites[i].alive) {
				GameScreen.unitSprites[i].onEventEnd(frameTime, event);
			}
		}
		for (i = 0; i < GameScreen.effectSprites.length; i++) {
			if (GameScreen.effectSprites[i] != null && 
					GameScreen.effectSprites[i].alive) {
				GameScreen.effectSprites[i].onEventEnd(frameTime, event);
			}
		}
	}
	/**
	 * Meteor skill: animation 9 is the wind-up, then animation 10 plays while missile slot 0 is
	 * kept filled with a kind-11 missile. The skill ends only when the animation is done and no
	 * kind-11 missile is alive.
	 */
	private void updateMeteor(long frameTime, GameScreen screen) {
		int i;
		if (spriteAnim == 9) {
			if (this.isAnimDone(frameTime)) {
				GameMain.getInstance().blackout = false;
				GameMain.getInstance().shaking = true;
				this.setSprite(++spriteAnim, false, frameTime);
				return;
			}
		} else {
			if (this.isAnimDone(frameTime)) {
				boolean good = true;
				for (i = 0; i < GameScreen.missileSprites.length; i++) {
					if (GameScreen.missileSprites[i] != null && 
							GameScreen.missileSprites[i].alive && GameScreen.missileSprites[i].kind == 11) {
						good = false;
						break;
					}
				}
				if (good) {
					this.setState((byte) 0, frameTime);
					broadcastEvent(frameTime, 0);
				}
				return;
			}
			Sprite[] sprites = GameScreen.getMissileSprites();
			if (0 < sprites.length && (sprites[0] == null || !sprites[0].alive || sprites[0].kind != 11)) {
				if (sprites[0] == null) {
					sprites[0] = new MissileSprite();
				}
				sprites[0].sprite = screen.mofa;
				sprites[0].activate(frameTime, 0);
				sprites[0].kind = 11;
				sprites[0].setSprite(0, true, frameTime);
				Hitbox box = sprites[0].getBox(frameTime, 0);
				int right = box.x + box.width + 80;
				int bottom = box.y + box.height + 101;
				int x;
				int y;
				// Starts the missile just past the left or top edge. With box x=-10, width 20,
				// y=-30 and height 30: right=90 is under bottom=101, so x=-10 and y=139-90=49.
				if (right < bottom) {
					x = -box.x - box.width;
					y = 139 - (80 - x);
				} else {
					y = -box.y - box.height;
					x = 80 - (101 - y);
				}
				sprites[0].setX(x);
				sprites[0].setY(y);
				sprites[0].setSpeedX(8);
				sprites[0].setSpeedY(sprites[0].getDx());
			}
		}
	}
	/**
	 * Banner skill: after the wind-up (animation 11), the banner slides in to the left edge, holds
	 * until its phase-1 animation finishes and then slides out, spawning shards as it leaves. The
	 * state ends when the hero animation is done and no kind-15 shard remains.
	 */
	private void updateBanner(long frameTime, GameScreen screen) {
		int i;
		if (spriteAnim == 11) {
			if (this.isAnimDone(frameTime)) {
				GameMain.getInstance().blackout = false;
				GameMain.getInstance().shaking = true;
				this.setSprite(++spriteAnim, false, frameTime);
				phase = 0;
				phaseStart = frameTime;
				Hitbox box = GameMain.getInstance().skills.frameRect(phase,
						frameTime, false, 0);
				// Places the banner fully off the left edge, in fixed point, with its top at y 38.
				offsetX = TrigMath.toFixed(-box.x-box.width);
				offsetY = TrigMath.toFixed(38-box.y);
				return;
			}
		} else {
			if (phase != -1) {
				Hitbox box = GameMain.getInstance().skills.frameRect(phase,
						frameTime-phaseStart, false, 0);
				if (phase == 0) {
					offsetX += speed;
					// Phase 0 stops once the banner's left edge crosses x 0, snapping it to
					// exactly 0.
					if (TrigMath.fromFixed(offsetX)+box.x>0) {
						offsetX = TrigMath.toFixed(-box.x);
						phase = 1;
						phaseStart = frameTime;
						return;
					}
				} else if (GameMain.getInstance().skills.isFinished(phase, (int)(frameTime-phaseStart))) {
					offsetX -= speed;
					if (TrigMath.fromFixed(offsetX)+box.x+box.width<0) {
						phase = -1;
						return;
					}
					Sprite[] sprites = GameScreen.getMissileSprites();
					int spawned = 0;
					// Reuses any slot that is empty, dead or holding another kind, and returns
					// after the third shard, so at most three spawn per frame.
					for (i = 0; i < sprites.length; i++) {
						if (sprites[i] == null || !sprites[i].alive ||
								sprites[i].kind != 15) {
							if (sprites[i] == null) {
								sprites[i] = new MissileSprite();
							}
							sprites[i].sprite = screen.xue;
							sprites[i].activate(frameTime, 0);
							sprites[i].kind = 15;
							sprites[i].setX(TrigMath.randomRange(-80, 80));
							sprites[i].setY(TrigMath.randomRange(-26,101));
							int animType = TrigMath.randomRange(0, 2);
							sprites[i].setSprite(animType, true, frameTime);
							int speedY = TrigMath.randomRange(MIN_SHARD_SPEED_Y, MAX_SHARD_SPEED_Y);
							// 2*speedY is the flight time before gravity -1 brings the shard back,
							// and speedX spreads its travel over 160 to 480; speedY 12 gives 24
							// frames and speedX 6 to 20.
							int flightTime = 2*speedY/1;
							int speedX = TrigMath.randomRange(160/flightTime, 480/flightTime);
							sprites[i].setSpeedX(speedX);
							sprites[i].setSpeedY(speedY);
							sprites[i].setAccelX(0);
							sprites[i].setAccelY(-1);
							if (++spawned>2) {return;}
						}
					}
				}
				return;
			}
			if (this.isAnimDone(frameTime)) {
				boolean good = true;
				for (i = 0; i < GameScreen.missileSprites.length; i++) {
					if (GameScreen.missileSprites[i] != null && 
							GameScreen.missileSprites[i].alive && GameScreen.missileSprites[i].kind == 15) {
						good = false;
						break;
					}
				}
				if (good) {
					this.setState((byte) 0, frameTime);
					broadcastEvent(frameTime, 3);
				}
				return;
			}
		}
	}
	/**
	 * Lightning skill: after the wind-up (animation 13), up to three bolts fall in turn, each
	 * starting once the previous one has dropped 101 below y 38. The state ends when the animation
	 * is done and every bolt has stayed landed for 5 frames.
	 */
	private void updateLightning(long frameTime) {
		int i;
		if (spriteAnim == 13) {
			if (this.isAnimDone(frameTime)) {
				GameMain.getInstance().blackout = false;
				GameMain.getInstance().shaking = true;
				this.setSprite(++spriteAnim, false, frameTime);
				return;
			}
		} else {
			if (bolts[0][1]==-1) {
				bolts[0][0] = randomSpawnX();
				bolts[0][1] = 38;
				bolts[0][2] = TrigMath.randomRange(0,1000);
				
			}
			if (bolts[0][1]-38>101 && bolts[1][1]==-1) {
				bolts[1][0] = randomSpawnX();
				bolts[1][1] = 38;
				bolts[1][2] = TrigMath.randomRange(0,1000);
			}
			if (bolts[1][1]-38>101 && bolts[2][1]==-1) {
				bolts[2][0] = randomSpawnX();
				bolts[2][1] = 38;
				bolts[2][2] = TrigMath.randomRange(0,1000);
			}
			Animator a = GameMain.getInstance().lei;
			for (i = 0; i < bolts.length; i++) {
				if (bolts[i][1]>=0) {
					// A bolt falls 10 per frame until its y minus the head frame height reaches
					// 202, then counts frames landed; y under 63 or between 214 and 240 requests a
					// white flash.
					if ((bolts[i][1]-a.frameHeight(0, 0))<202) {
						bolts[i][1]+=10;
						if (bolts[i][1]<63 ||
								(bolts[i][1]>214 && bolts[i][1]<240)) {
							GameMain.getInstance().whiteFlash = true;
						}
					} else {
						bolts[i][3]++;
					}
				}
			}
			if (isAnimDone(frameTime)) {
				boolean good = true;
				for (i = 0; i < bolts.length; i++) {
					if (bolts[i][3]<5) {
						good = false;
						break;
					}
				}
				if (good) {
					this.setState((byte) 0, frameTime);
					broadcastEvent(frameTime, 4);
				}
				return;
			}
		}
	}
	/**
	 * Marks every trail entry empty so render skips it until pushTrail fills it.
	 */
	private void clearTrail() {
		int i,f,j;
		for (i = 0; i < trail.length; i++) {
			for (f = 0; f < trail[i].length; f++) {
				for (j = 0; j < trail[i][f].length; j++) {
					trail[i][f][j] = -1;
				}
			}
		}
	}
	/**
	 * Shifts the history one entry older, dropping index 9, so entry 5 is from five pushes ago.
	 */
	private void pushTrail(int i, int frameIndex, int x, int y) {
		int q,f;
		for (q = trail[i].length-1; q > 0; q--) {
			for (f = 0; f < trail[i][q].length; f++) {
				trail[i][q][f] = trail[i][q-1][f];
			}
		}
		trail[i][0][0] = frameIndex;
		trail[i][0][1] = x;
		trail[i][0][2] = y;
	}
	/**
	 * Every record restarts at animation 0 from the hero's position with no target, and then live
	 * enemy sprites (side 1, not kind 7) are assigned to records in sprite order.
	 */
	private void resetClones(long frameTime, Sprite[] sprites) {
		int i;
		for (i = 0; i < strikes.length; i++) {
			strikes[i][0] = 0;
			strikes[i][1] = (int) frameTime;
			strikes[i][2] = this.getX();
			strikes[i][3] = this.getY();
			strikes[i][4] = -1;
		}
		int k = 0;
		for (i = 0; i < sprites.length; i++) {
			if (sprites[i] != null && sprites[i].alive && sprites[i].side == 1
					&& sprites[i].kind != 7) {
				strikes[k][4] = i;
				k++;
			}
		}
	}
	/**
	 * Clone skill: after the wind-up, resetClones sets the targets. Each frame after the hero
	 * animation ends, every clone walks to its target and plays strikes 4 to 7, and the state ends
	 * once all assigned clones pass animation 7.
	 */
	private void updateClones(long frameTime, Sprite[] sprites) {
		int i;
		if (spriteAnim == 9) {
			if (isAnimDone(frameTime)) {
				this.resetClones(frameTime, sprites);
				GameMain.getInstance().blackout = false;
				GameMain.getInstance().shaking = true;
				this.setSprite(++spriteAnim, false, frameTime);
				return;
			}
		} else {
			if (isAnimDone(frameTime)) {
				boolean good = true;
				for (i = 0; i < strikes.length; i++) {
					if (strikes[i][4]==-1) {continue;}
					if (strikes[i][0]<=7) {
						good = false;
					}
				}
				if (good) {
					this.setState((byte) 0, frameTime);
					broadcastEvent(frameTime, 1);
				} else {
					for (i = 0; i < strikes.length; i++) {
						if (strikes[i][4]==-1) {continue;}
						if (strikes[i][0] == 0) {
							boxA.set(this.getX(), this.getY(), 
									this.sprite.frameRect(strikes[i][0],
											frameTime-strikes[i][1], true, 0));
							boxB.set(sprites[strikes[i][4]].getX(),
									sprites[strikes[i][4]].getY(),
									sprites[strikes[i][4]].getBox(frameTime, 0));
							// Offset from the clone to a point under the target's box bottom; the
							// clone stops moving once it is exactly 0,0.
							int x = boxB.x-(boxB.width>>1) - strikes[i][2]-(boxA.width>>1);
							int y = (boxB.y+boxB.height) - strikes[i][3];
							if (x==0 && y==0) {
								strikes[i][0] = 4;
								strikes[i][1] = (int)frameTime;
							} else {
								int abs_x = Math.abs(x);
								int abs_y = Math.abs(y);
								// Within 14 on both axes it snaps to the target. Otherwise the
								// larger axis moves 14 and the other moves in proportion: x=30,
								// y=-10 gives +14 and -140/30 = -4.
								if (abs_x<=14 && abs_y<=14) {
									strikes[i][2] += x;
									strikes[i][3] += y;
								} else {
									if (abs_x > abs_y) {
										strikes[i][2]+=x>0?14:-14;
										strikes[i][3]+=(y>0?14:-14)*abs_y/abs_x;
									} else {
										strikes[i][2]+=(x>0?14:-14)*abs_x/abs_y;
										strikes[i][3]+=y>0?14:-14;
									}
								}
							}
						} else {
							// Each finished strike animation hits the target with onCollide(0, 1,
							// ...) and moves to the next; after 7 the record counts as done.
							if (this.sprite.isFinished(strikes[i][0], (int)(frameTime-strikes[i][1]))) {
								boxB.set(sprites[strikes[i][4]].getX(),
										sprites[strikes[i][4]].getY(),
										sprites[strikes[i][4]].getBox(frameTime, 0));
								sprites[strikes[i][4]].onCollide(
										0, 1, boxB, frameTime);
								strikes[i][0]++;
								strikes[i][1] = (int) frameTime;
							}
						}
					}
					
				}
			}
		}
	}
	/**
	 * Melee combo. It queues the next strike on the attack key, writes the active box into a free
	 * stageMap slot, hits overlapping enemies with hit-stop and advances the combo, and lets the
	 * hero move, which cancels the attack.
	 */
	private void updateCollisions(long frameTime, Sprite[] sprites) {
		Hitbox box;
		int q, i;
		if (isAnimDone(frameTime)) {
			// A queued strike animation plays next, and strike 7 turns on the blackout; with
			// nothing queued, the combo ends.
			if (nextStrikeAnim > spriteAnim) {
				if (nextStrikeAnim == 7) {
					GameMain.getInstance().blackout = true;
				}
				this.setSprite(nextStrikeAnim, false, frameTime);
			} else {
				GameMain.getInstance().blackout = false;
				this.setState((byte) 0, frameTime);
			}
		} else if (GameScreen.keyEvent==512 && (nextStrikeAnim < 7)) {
			nextStrikeAnim = spriteAnim + 1;
		}
		if ((box=getBox(frameTime, 2))!=null) {
			for (i = 0; i < GameScreen.stageMap.length; i++) {
				// A slot whose column 4 is 0 is free; wobble moves each new entry right and
				// narrows it by a quarter of the wobble.
				if (GameScreen.stageMap[i][4]==0) { 
					GameScreen.stageMap[i][0] = this.getX()+box.x+wobble;
					GameScreen.stageMap[i][1] = this.getY()+box.y;
					GameScreen.stageMap[i][2] = box.width-(wobble>>2);
					GameScreen.stageMap[i][3] = (box.height|1);
					GameScreen.stageMap[i][4] = box.height<<2;
					
					wobble += box.width>>3;
					break;
				}
			}
		}
		boolean shouldProc = false;
		for (i = 0; i < sprites.length; i++) {
			if (sprites[i]!=null && sprites[i].alive && sprites[i].side==1) {
				// Kind-4 units are tested box by box against each type-0 hitbox of their current
				// frame; other sprites use collides with box 3.
				if (sprites[i].kind==4) {
					Vector hitboxes = sprites[i].sprite.getHitboxes(sprites[i].spriteAnim, frameTime, sprites[i].mirrored);
					Hitbox a = new Hitbox();
					Hitbox b = new Hitbox();
					Hitbox temp;
					a.set(this.getX(), this.getY(), this.getBox(frameTime, 3));
					for (q = 0; q < hitboxes.size(); q++) {
						temp = (Hitbox) hitboxes.elementAt(q);
						if (0 == temp.type) {
							b.set(sprites[i].getX(), sprites[i].getY(), temp);
							if (Hitbox.intersects(b, a)) {
								shouldProc = true;
								// Strike animations 4 to 7 map to strike 0 to 3; strike 3 uses
								// hit-stop level 5 (400 ms), and the hit-stop is skipped when it
								// repeats the same level within 1000 ms.
								q = spriteAnim-4;
								sprites[i].onCollide(attackPower(q),
										1+q, temp, frameTime);
								if (q == 3) {q = 4;}
								if (frameTime-Sprite.hitStopTime>1000 ||  
										Sprite.hitStopLevel!=q+1) {
									sprites[i].setSuspended(true, frameTime);
									setSuspended(true, frameTime);
									GameMain.getInstance().shaking = true;
									Sprite.hitStopLevel = q+1;
								}
								break;
							}
						}
					}
				} else {
					if (collides(frameTime, sprites[i], 3, 0)) {
						shouldProc = true;
						q = spriteAnim-4;
						sprites[i].onCollide(attackPower(q),
								1+q, 
								overlapBox(frameTime, sprites[i],3,0),frameTime);
						if (q == 3) {q = 4;}
						if (frameTime-Sprite.hitStopTime>1000 ||  
								Sprite.hitStopLevel!=q+1) {
							sprites[i].setSuspended(true, frameTime);
							setSuspended(true, frameTime);
							GameMain.getInstance().shaking = true;
							Sprite.hitStopLevel = q+1;
						}
					}
				}
			}
		}
		if (shouldProc) {
			// However many sprites are hit, the combo rises at most once every 500 ms.
			if (frameTime - comboTime > 500) {
				comboTime = frameTime;
				this.addCombo();
			}
		}
		
		if (this.getBox(frameTime, 3)!=null) {
			if (this.canMove(frameTime, 2, 0)) {
				this.setX(this.getX()+2);
			}
		}
		// tryStep reports movement, so walking during the combo returns the hero to idle.
		if (this.tryStep(frameTime)) {
			this.setState((byte) 0, frameTime);
		}
	}
	/**
	 * The comboDamage row comes from the character's statTable column 8 and the column from the
	 * strike 0 to 3, plus strikeBonus.
	 */
	private int attackPower(int strike) {
		return GameMain.comboDamage[GameMain.statTable[characterIndex][8]][strike]+strikeBonus;
	}
	public final int getShotDamage() {
		return shotDamage * 1;
	}
	/**
	 * Only unit sprites are paused or resumed; effect and missile sprites keep running.
	 */
	public static void broadcastPause(boolean setting, long frameTime) {
		for (int i = 0; i < GameScreen.unitSprites.length; i++) {
			if (GameScreen.unitSprites[i] != null && 
					GameScreen.unitSprites[i].alive) {
				GameScreen.unitSprites[i].setSuspended(setting, frameTime);
			}
		}
	}
	/**
	 * Returns the first empty or dead missile slot, creating a sprite in an empty one, or null
	 * when every slot is alive.
	 */
	private static Sprite findFreeActor() {
		Sprite[] sprites = GameScreen.getMissileSprites();
		int j = 0;
		for (; j < sprites.length; j++) {
			if (sprites[j] != null && 
					sprites[j].alive) {
			} else {
				if (sprites[j] == null) {
					sprites[j] = new MissileSprite();}
				return sprites[j];
			}
		}
		return null;
	}
	/**
	 * Idle state: the animation and shot firing follow the input, and the hero may step.
	 */
	private void updateSpawns(long frameTime) {
		// These are the three pendingKey values whose tryStep moves include a leftward part; they
		// play animation 1 and then loop 2, and any other input loops 3.
		if (GameScreen.pendingKey != 256 &&
				GameScreen.pendingKey != 32 &&
					GameScreen.pendingKey != 2048) {
			if (spriteAnim != 3) {
				this.setSprite(3, true, frameTime);
			}
		} else if (spriteAnim != 2 && spriteAnim != 1) {
			this.setSprite(1, false, frameTime);
		} else if (spriteAnim == 1 && isAnimDone(frameTime)) {
			this.setSprite(2, true, frameTime);
		}
		int i;
		tryStep(frameTime);
		Hitbox myHit;
		// Box 1 marks a firing frame; active latches so one volley fires per firing window and
		// rearms when the box disappears.
		if ((myHit=this.getBox(frameTime, 1))!=null) {
			if (!active) {return;}
			Sprite shot;
			if (getShotLevel()==0) {
				shot = findFreeActor();
				placeActor(frameTime, myHit, shot, 0);
			} else if (getShotLevel()==1){
				shot = findFreeActor();
				placeActor(frameTime, myHit, shot, 1);
			}
			// Levels 2 to 4 fire three shots of kinds 2-4, 5-7 and 8-10; the first and last get
			// vertical speed -4 and +4, and the volley stops early when slots run out.
			if (getShotLevel()==2){
				for (i = 0; i < 3; i++) {
					shot = findFreeActor();
					if (shot == null) {break;}
					placeActor(frameTime, myHit, shot, 2+i);
					if (i==0) {
						shot.setSpeedX(8);
						shot.setSpeedY(-4);
					} else if (i==2) {
						shot.setSpeedX(8);
						shot.setSpeedY(4);
					}
				}
			} else if (getShotLevel()==3){
				for (i = 0; i < 3; i++) {
					shot = findFreeActor();
					if (shot == null) {break;}
					placeActor(frameTime, myHit, shot, 5+i);
					if (i==0) {
						shot.setSpeedX(8);
						shot.setSpeedY(-4);
					} else if (i==2) {
						shot.setSpeedX(8);
						shot.setSpeedY(4);
					}
				}
			} else if (getShotLevel()==4){
				for (i = 0; i < 3; i++) {
					shot = findFreeActor();
					if (shot == null) {break;}
					placeActor(frameTime, myHit, shot, 8+i);
					if (i==0) {
						shot.setSpeedX(8);
						shot.setSpeedY(-4);
					} else if (i==2) {
						shot.setSpeedX(8);
						shot.setSpeedY(4);
					}
				}
			}
			active = false;
		} else {
			active = true;
		}
	}
	/**
	 * Shots start at the centre of firing box 1, moving right at speed 10; a null slot is ignored.
	 */
	private void placeActor(long frameTime, Hitbox myHit, Sprite shot, int shotKind) {
		if (shot == null) {return;}
		shot.sprite = GameMain.getInstance().bullet;
		shot.activate(frameTime, 0);
		shot.kind = shotKind;
		shot.setState((byte) 0, frameTime);
		shot.setX(this.getX()+myHit.x+(myHit.width>>1));
		shot.setY(this.getY()+myHit.y+(myHit.height>>1));
		shot.setSpeedX(10);
		shot.setSpeedY(0);
	}
	/**
	 * Blocks only a move that goes further past an edge (x 0 to 320 by half width, top 38 by
	 * height, bottom 240), so a step may overshoot and constrainToScreen clamps it.
	 */
	private boolean canMove(long frameTime, int deltaX, int deltaY) {
		boolean good = true;
		Hitbox myHit = this.getBox(frameTime, 0);
		if ((this.getX()-(myHit.width>>1)<=0 && deltaX < 0) ||
				(this.getX()+(myHit.width>>1)>=320 && deltaX > 0) ||
				(this.getY()-(myHit.height)<=38 && deltaY < 0) ||
				(this.getY()>=240 && deltaY > 0)) {
			good = false;
		}
		return good;
	}
	/**
	 * Applies pendingKey as a step or a skill request and starts the combo on the attack key;
	 * returns true only when the hero moved.
	 */
	private boolean tryStep(long frameTime) {
		boolean moved = false;
		if (state == 8) {
			return false;
		}
		switch (GameScreen.pendingKey) {
		case 16:
			// When the gauge is short, upgrade 6+slot is used and the keys reset; getGauge then
			// gives 100 while that upgrade is held. Phases above 5 shift down one, so phases 5 and
			// 6 both use slot 5.
			if (this.getGauge()<Hero.thresholds[Hero.selectedSkill]) {
				int levelSlot = (Game.phase> 5)?Game.phase-1:Game.phase;
				GameMain.getInstance().game.upgrades.use(6+levelSlot);
				GameScreen.resetKeys();
			}
			if (this.getGauge()>=Hero.thresholds[Hero.selectedSkill]) {
				this.setState((byte)(2+Hero.selectedSkill), frameTime);
				this.gauge = this.getGauge()-Hero.thresholds[Hero.selectedSkill];
			}
			moved = false;
			break;
		case 32:
			if (canMove(frameTime, -diagonalSpeed,-diagonalSpeed)) {
				this.setX(this.getX()-diagonalSpeed);
				this.setY(this.getY()-diagonalSpeed);
				moved=true;
			}
			break;
		case 64:
			if (canMove(frameTime, 0,-walkSpeed)) {
				this.setY(this.getY()-walkSpeed);
				moved=true;
			}
			break;
		case 128:
			if (canMove(frameTime, diagonalSpeed,-diagonalSpeed)) {
				this.setX(this.getX()+diagonalSpeed);
				this.setY(this.getY()-diagonalSpeed);
				moved=true;
			}
			break;
		case 256:
			if (canMove(frameTime, -walkSpeed, 0)) {
				this.setX(this.getX()-walkSpeed);
				moved=true;
			}
			break;
		case 1024:
			if (canMove(frameTime, walkSpeed, 0)) {
				this.setX(this.getX()+walkSpeed);
				moved=true;
			}
			break;
		case 2048:
			if (canMove(frameTime, -diagonalSpeed,+diagonalSpeed)) {
				this.setX(this.getX()-diagonalSpeed);
				this.setY(this.getY()+diagonalSpeed);
				moved=true;
			}
			break;
		case 4096:
			if (canMove(frameTime, 0,+walkSpeed)) {
				this.setY(this.getY()+walkSpeed);
				moved=true;
			}
			break;
		case 8192:
			if (canMove(frameTime, diagonalSpeed,+diagonalSpeed)) {
				this.setX(this.getX()+diagonalSpeed);
				this.setY(this.getY()+diagonalSpeed);
				moved=true;
			}
			break;
		default:
			break;
		}		
		// keyEvent 512 starts the combo unless the hero is in hit reaction (6) or already
		// attacking.
		if ((GameScreen.keyEvent == 512) &&
				(state != 6 && state != 1)) {
			this.setState((byte) 1, frameTime);
			moved = false;
		}
		return moved;
	}
	/**
	 * Every transition clears blackout and shaking first, and the cases that need them set them
	 * again.
	 */
	public final void setState(byte s, long frameTime) {
		GameMain.getInstance().blackout = false;
		GameMain.getInstance().shaking = false;
		switch (s) {
		case 0:
			super.setState(s, frameTime);
			this.setSprite(3,true, frameTime);
			break;
		case 1:
			// Ignored during strike animations 4 to 7, so repeated presses don't restart the
			// combo.
			if (spriteAnim>=4&&spriteAnim<=7) {return;}
			this.wobble = 0;
			nextStrikeAnim = 4;
			super.setState(s, frameTime);
			this.setSprite(nextStrikeAnim,false, frameTime);
			break;
		// States 2 to 5 are the skills: each one clears kind, turns on blackout, removes missiles
		// and announces its event code, which the matching helper sends again through
		// broadcastEvent at the end.
		case 2:
			kind = 0;
			super.setState(s, frameTime);
			this.setSprite(9,false, frameTime);
			GameMain.getInstance().blackout = true;
			GameScreen.deactivateMissiles();
			broadcastState(frameTime, 0);
			break;
		case 3:
			kind = 0;
			super.setState(s, frameTime);
			GameMain.getInstance().blackout = true;
			this.setSprite(11,false, frameTime);
			GameScreen.deactivateMissiles();
			broadcastState(frameTime, 3);
			break;
		case 4:
			kind = 0;
			this.clearTrail();
			super.setState(s, frameTime);
			this.setSprite(9,false, frameTime);
			GameMain.getInstance().blackout = true;
			GameScreen.deactivateMissiles();
			broadcastState(frameTime, 1);
			break;
		case 5:
			kind = 0;
			super.setState(s, frameTime);
			GameMain.getInstance().blackout = true;
			this.setSprite(13,false, frameTime);
			GameScreen.deactivateMissiles();
			broadcastState(frameTime, 4);
			this.clearLightning();
			break;
		case 6:
			super.setState(s, frameTime);
			this.setSprite(8,false, frameTime);
			this.setX(this.getX()-7);
			break;
		case 7:
			super.setState(s, frameTime); 
			this.setSprite(15, true, frameTime);
			break;
		case 8:
			// Ignored while already levelling or dead; update still raises the level in that case.
			if (state == 8 || this.isDead()) {
				return;
			}
			GameMain.getInstance().blackout = true;
			GameScreen.deactivateMissiles();
			broadcastState(frameTime, 5);
			kind = 6;
			super.setState(s, frameTime);
			this.setSprite(16,false, frameTime);
			break;
		case 9:
			super.setState(s, frameTime);
			this.setSprite(15,true, frameTime);
			break;
		// Death: freezes the game, drops a coin from the hero's top and launches the body with a
		// quarter of the last horizontal motion. Vertical speed is at most minus half a fixed
		// unit, so the body rises, and gravity is half a unit.
		case 10:
			if (this.isDead()) {return;}
			this.target = null;
			broadcastState(frameTime, 6);
			GameMain.getInstance().frozen = true;
			Coin coin = (Coin) Sprite.acquireSlot();
			coin.activate(frameTime, 0);
			Hitbox myHit = this.getBox(frameTime, 0);
			coin.setX(this.getX()+(myHit.width>>1));
			coin.setY(this.getY()-(myHit.height>>1));
		
			super.setState(s, frameTime);
			this.setSprite(8,false, frameTime);
			velX = (x-prevX)>>2;
			velY = y-prevY;
			if (velY > -TrigMath.toFixed(1)>>1) {
				velY = -TrigMath.toFixed(1)>>1;
			}
			accelX = 0;
			accelY = TrigMath.toFixed(1)>>1;
			break;
		// Respawn: activate runs while isDead still holds, so run counters are kept and the shot
		// level drops to 0, and the hero then starts one box width left of the screen at y 189.
		case 11:
			this.activate(frameTime, side);
			Hitbox box = this.getBox(frameTime, 0);
			super.setState(s, frameTime);
			this.setX(-box.width);
			this.setY(189);
			break;
		default:
			super.setState(s, frameTime);
			this.setSprite(3,true, frameTime);
			break;
		}
	}
	private static void broadcastState(long frameTime, int event) {
		int i;
		for (i = 0; i < GameScreen.unitSprites.length; i++) {
			if (GameScreen.unitSprites[i] != null && 
					GameScreen.unitSprites[i].alive) {
				GameScreen.unitSprites[i].onEventStart(frameTime, event);
			}
		}
		for (i = 0; i < GameScreen.effectSprites.length; i++) {
			if (GameScreen.effectSprites[i] != null && 
					GameScreen.effectSprites[i].alive) {
				GameScreen.effectSprites[i].onEventStart(frameTime, event);
			}
		}
	}
	/**
	 * Each value is a stats entry plus the character's statTable bonus with negative bonuses
	 * ignored, except statTable column 9, which is always added to strikeBonus. Shots use column
	 * 2, ranged defence column 5 and melee defence column 4.
	 */
	public final void activate(long frameTime, int side) {
		initialHp = getStats()[0]+(GameMain.statTable[characterIndex][0]>0?GameMain.statTable[characterIndex][0]:0);
		attackBonus = getStats()[1]+(GameMain.statTable[characterIndex][1]>0?GameMain.statTable[characterIndex][1]:0);
		attackBonus <<= 1;
		strikeBonus = getStats()[2]+(GameMain.statTable[characterIndex][3]>0?GameMain.statTable[characterIndex][3]:0)
				+GameMain.statTable[characterIndex][9];
		shotDamage = getStats()[3]+(GameMain.statTable[characterIndex][2]>0?GameMain.statTable[characterIndex][2]:0);
		rangedDefense = getStats()[4]+(GameMain.statTable[characterIndex][5]>0?GameMain.statTable[characterIndex][5]:0);
		meleeDefense = getStats()[5]+(GameMain.statTable[characterIndex][4]>0?GameMain.statTable[characterIndex][4]:0);
		// Speed 25 gives walkSpeed 9 and diagonal (90+7)/14=6, about walkSpeed divided by the
		// square root of 2.
		walkSpeed = 7+(getStats()[6]+(GameMain.statTable[characterIndex][6]>0?GameMain.statTable[characterIndex][6]:0))/10;
		diagonalSpeed = (walkSpeed*10+7)/14;
		gaugeRegen = 1+(getStats()[7]+(GameMain.statTable[characterIndex][7]>0?GameMain.statTable[characterIndex][7]:0))/10;
		phase = -1;
		phaseStart = 0;
		poisonTimer = 0;
		this.clearTrail();
		char startShotLevel;
		// A fresh start resets the run counters and loads level, experience and shot level from
		// stats; a respawn keeps them.
		if (!this.isDead()) {
			setHits(0);
			setFrames(0);
			setBestCombo(0);
			setPlayTime(0L);
			setCoins(0);
			setLevel(getStats()[8]);
			setExpToNext(getStats()[9]);
			setBaseHp(getStats()[0]);
			setBonus(getStats()[12]);
			startShotLevel = getStats()[17];
		} else {
			startShotLevel = '\0';
		}
		setShotLevel(startShotLevel);
		this.suspended = false;
		Sprite.hitStopTime = 0;
		Sprite.hitStopLevel = 0;
		refillTimer = 0;
		powerUpStart = 0;
		invulnerableTimer = 0;
		this.hp = initialHp;
		maxHp = hp;
		gauge = 100;
		this.setX(160);
		this.setY(189);
		this.target = null;
		// Phase 6 restores saved HP and gauge instead of the defaults.
		if (!this.isDead() && Game.phase==6) {
			this.hp = GameMain.getInstance().game.savedHp;
			this.gauge = GameMain.getInstance().game.savedGauge;
		}
		kind = 0;
		this.setState((byte)0, frameTime);
		this.alive = true;
	}
	/**
	 * Ignored at 0 HP, while levelling or while dead. Damage above 1 loses the melee defence for
	 * type 0 or the ranged defence otherwise, with a minimum of 1; 20 melee damage against defence
	 * 6 deals 14.
	 */
	public final void onCollide(int damage, int type, Hitbox box, long frameTime) {
		if (hp <= 0 || state == 8 || this.isDead()) {return;}
		combo = 0;
		comboTime = 0;
		if (damage>1) {
			damage -= (type==0?meleeDefense:rangedDefense);
			if (damage<1) {damage = 1;}
		}
		// Invulnerability blocks HP loss, but the hit reactions below still run.
		if (invulnerableTimer > 0) {
		} else {
			hp -= damage;
		}
		if (hp<=0) {
			hp = 0;
			this.setState((byte) 10, frameTime);
		} else {
			// Types 6 and 7 knock the hero left and type 8 knocks it down, unless it is held; type
			// 10 knocks it down, type 12 poisons for 3 s with no reaction, and other types play
			// the hit reaction.
			if ((type == 6 || 
					type == 7 || type == 8) && this.target == null) {
				if (state != 7) {
					this.setState((byte) 7, frameTime);
					kind = 2;
				}
				if (type == 8) {
					kind = 4;
				} else {
					kind = 2;
				}
			} else if (type == 10) {
				if (state != 7)
				this.setState((byte) 7, frameTime);
				kind = 4;
			} else if (type == 12) {
				poisonTimer = 3000;
			} else if (state != 9 && state != 6) {
				this.setState((byte) 6, frameTime);
			}
		}
	}
	/**
	 * Event 2 starts the pull, events 7 to 9 make a living hero held, and skill or level-up events
	 * freeze play.
	 */
	public final void onEventStart(long frameTime, int event) {
		if (event == 2 && state != 7) {
			kind = 1;
		}
		if (hp>0&&(event == 7
				|| event == 8 || event == 9)) {
			this.setState((byte) 9, frameTime);
		}
		if (event == 0
				|| event == 3
				|| event == 4 
				|| event == 5
				|| event == 1) {
			GameMain.getInstance().frozen = true;
			if (combo>0) {
				this.comboTime = frameTime;
			}
		}
	}
	public final void onEventEnd(long frameTime, int signal) {
		if (signal!=7) {
			// By Java precedence, signal 8 resets to idle in any case and signal 9 only while
			// alive; every signal except 2 clears kind.
			if (signal == 8 || signal == 9 &&!this.isDead()) {
				setState((byte) 0,frameTime);
			}
			if (signal!=2) {kind = 0;}
			if (GameMain.getInstance().shaking) {
				GameMain.getInstance().shaking = false;
			}
		}
		GameMain.getInstance().frozen = false;
	}
	/**
	 * Stacks frames of one levelUpLine animation from y 240 upward by frame height until above y
	 * 38; animations other than 0 are drawn mirrored.
	 */
	private void drawTiled(Graphics g, long frameTime, int which) {
		Animator a = GameMain.getInstance().levelUpLine;
		int tileHeight = a.frameHeight(which, 0);
		int tileY = 240;
		for (;tileY >= 38; tileY-=tileHeight) {
			a.drawFrame(g, which, frameTime, 
					this.getX(), 
					tileY
					, which!=0);
		}
	}
	public final void render(Graphics g, long frameTime) {
		if (target!=null) {return;}
		// While invulnerable, frames where frameTime%3 is 2 are skipped, which makes the hero
		// blink.
		if ((invulnerableTimer>0&&(frameTime%3)>1)) {return;}
		if (state == 8) {
			Animator a = GameMain.getInstance().levelUpLine;
			Animator alt = GameMain.getInstance().levelUp;
			if (kind == 6) {
				drawTiled(g, frameTime-startTime, (a.isFinished(0, (int)(frameTime-startTime))?1:0));
				if (!alt.isFinished(0, (int)(frameTime-startTime))) {
					alt.drawFrame(g, 0, (int)(frameTime-startTime), 
							this.getX(), 
							this.getY(),
							false);
				}
			} else {
				drawTiled(g, frameTime-startTime, 2);
			}
		}
		super.render(g, frameTime);
		GameMain.getInstance().heroWeapon.drawFrame(g, 
				this.spriteAnim, frameTime-startTime, this.getX(), this.getY(), mirrored);
		GameMain.getInstance().hero1.drawFrame(g, 
				this.spriteAnim, frameTime-startTime, this.getX(), this.getY(), mirrored);

		if (poisonTimer > 0) {
			Hitbox myHit = this.getBox(frameTime, 0);
			// elapsed counts up through each second of poison, so the "-4" text rises up to 31
			// pixels (elapsed>>5) before jumping back.
			int elapsed = (int) (1000-(poisonTimer%1000));
			Game.textRenderer.drawText(g, "-4",this.getX()+(myHit.width>>1), this.getY()-myHit.height-(elapsed>>5),
					Graphics.HCENTER | Graphics.BOTTOM);
		}
		
		if (state == 5 && spriteAnim == 14) {
			this.drawLightning(g, frameTime);
		}
		if (state == 8) {
			Animator alt = GameMain.getInstance().levelUp;
			if (kind == 6) {
				alt.drawFrame(g, 0, (int)(frameTime-startTime), 
						this.getX(), 
						this.getY(),
						false);
			}
		} else if (state == 4) {
			// Clone skill drawing: afterimages from trail entries 9 and 5 in draw mode 3, then
			// each active clone in mode 2. Each render pushes a new trail entry, so the trail
			// advances per drawn frame; the previous draw mode is restored afterwards.
			byte savedDrawMode = this.sprite.drawMode;
			this.sprite.setDrawMode(3);
			int i;
			for (i = 0; i < trail.length; i++) {
				if (trail[i][9][0]!=-1) {
					// Trail stores frame indices from frameIndexAt; they are mapped through
					// sprite.indices, read as unsigned bytes.
					this.sprite.drawFrame(g, this.sprite.indices[trail[i][9][0]]&0xff, 
							trail[i][9][1], trail[i][9][2], 0);
				}
				if (trail[i][5][0]!=-1) {
					this.sprite.drawFrame(g, this.sprite.indices[trail[i][5][0]]&0xff, 
							trail[i][5][1], trail[i][5][2], 0);					
				}
			}
			this.sprite.setDrawMode(2);
			for (i = 0; i < strikes.length; i++) {
				if (strikes[i][4]==-1) {continue;}
				if (strikes[i][0]<=7) {
					this.sprite.drawFrame(g, strikes[i][0], 
							frameTime-strikes[i][1], strikes[i][2],
							strikes[i][3], true);
					GameMain.getInstance().heroWeapon.drawFrame(g, 
							strikes[i][0], frameTime-strikes[i][1], 
							strikes[i][2], strikes[i][3], true);
					GameMain.getInstance().hero1.drawFrame(g, 
							strikes[i][0], frameTime-strikes[i][1], 
							strikes[i][2], strikes[i][3], true);
					this.pushTrail(i, this.sprite.frameIndexAt(strikes[i][0],
							frameTime-strikes[i][1], true), strikes[i][2],
							strikes[i][3]);
				}
			}
			this.sprite.setDrawMode(savedDrawMode);
		} else if (state == 3) {
			if (phase != -1) {
				GameMain.getInstance().skills.drawFrame(g, phase, frameTime-phaseStart,
						TrigMath.fromFixed(offsetX), TrigMath.fromFixed(offsetY), phase == 0);
			}
		} else {
			// Plays the power-up animation from triggerEffect until drawFrame returns -1.
			if (this.powerUpStart!=0) {
				int k = GameMain.getInstance().powerUp.drawFrame(g, 0, frameTime-powerUpStart, 
						this.getX(), this.getY(), false);
				if (k == -1) {
					powerUpStart = 0;
				}
			}
		}
	}
	/**
	 * x 0 matches no column, so randomSpawnX sees every column free; y -1 marks a bolt as not
	 * started.
	 */
	private void clearLightning() {
		int i;
		for (i = 0; i < bolts.length; i++) {
			bolts[i][0] = 0;
			bolts[i][1] = -1;
			bolts[i][2] = 0;
			bolts[i][3] = 0;
		}
	}
	// Picks one of three columns that no bolt uses yet.
	private int randomSpawnX() {
		boolean taken = true;
		int i;
		int ret = 0;
		while (taken) {
			// Values 1, 4 and 7 eighths of 320 give columns 40, 160 and 280.
			ret = TrigMath.randomRange(1, 3);
			if (ret == 2) {ret = 4;}
			else if (ret == 3) {ret = 7;}
			ret = ret*320>>3;
			taken = false;
			for (i = 0; i < bolts.length; i++) {
				if (bolts[i][0]==ret) {taken = true;break;}
			}
		}
		return ret;
	}
	/**
	 * Draws each bolt that has not finished: a head frame at its y, then pairs of animations 1 and
	 * 2 stacked upward until the next piece would start at or above y 0.
	 */
	private void drawLightning(Graphics g, long frameTime) {
		
		int i;
		Animator a = GameMain.getInstance().lei;
		for (i = 0; i < bolts.length; i++) {
			if (bolts[i][3]<5) {
				int baseY = (int) bolts[i][1];
				a.drawFrame(g, 0, 
						frameTime-bolts[i][2], 
						(int)bolts[i][0], 
						baseY
						, true);
				int top = baseY;
				int prevAnim = 0;
				int y;
				while ((y = top-a.frameHeight(prevAnim, 0))>0) {
					a.drawFrame(g, 1, 
							frameTime-bolts[i][2], 
							(int)bolts[i][0], 
							y
							, true);
					int next = y-a.frameHeight(1, 0);
					a.drawFrame(g, 2, 
							frameTime-bolts[i][2], 
							(int)bolts[i][0], 
							next
							, true);
					top = next;
					prevAnim = 2;
				}
			}
		}
	}
	private void addCombo() {
		this.combo++;
		if (this.combo>getBestCombo()) {
			setBestCombo(this.combo);
		}
	}
	/**
	 * States 10 and 11 both count as dead, so the hero ignores hits and level-ups while
	 * respawning.
	 */
	public final boolean isDead() {
		if (state >= 10) {
			return true;
		} else {
			return false;
		}
	}
	public final void constrainToScreen(long frameTime, Sprite[] sprites) {
		Hitbox myHit = this.getBox(frameTime, 0);
		// A living hero that is not held is pushed left by walkSpeed for each sprite it overlaps
		// and then clamped inside 0 to 320 and 38 to 240.
		if (!isDead() && state != 9) {
			int i;
			for (i = 0; i < sprites.length; i++) {
				if (sprites[i]!=null&&sprites[i].alive&&sprites[i]!=this && 
						collides(frameTime, sprites[i], 0, 0)) {
					this.setX(this.getX()-walkSpeed);
				}
			}
			if (this.getX()-(myHit.width>>1)<0) {
				this.setX(0+(myHit.width>>1));
			} else if (this.getX()+(myHit.width>>1)>320) {
				this.setX(320-(myHit.width>>1));
			}
			if (this.getY()-myHit.height<38) {
				this.setY(38+myHit.height);
			} else if (this.getY()>240) {
				this.setY(240);
			}
		} else {
			// While falling dead, leaving the screen calls onDefeat.
			if (state == 10) {
				int outside = 0;
				if (this.getX()+(myHit.width>>1)<0 || this.getX()-(myHit.width>>1)>320) {
					outside = 1;
				}
				if (this.getY()<38||this.getY()-myHit.height>240) {
					outside = 1;
				}
				if (outside!=0) {
					GameMain.getInstance().game.onDefeat();
				}
			} else if (state == 11) {
				int outside = 0;
				if (this.getX()+(myHit.width>>1)<0 || this.getX()-(myHit.width>>1)>320) {
					outside = 1;
				}
				if (this.getY()<38||this.getY()-myHit.height>240) {
					outside = 1;
				}
				// During the walk-in, once the hero is on screen the respawn ends with play
				// unfrozen and 3000 ms of invulnerability.
				if (outside==0) {
					broadcastEvent(frameTime, 6);
					GameMain.getInstance().frozen = false;
					setState((byte) 0, frameTime);
					invulnerableTimer = 3000;
				}
			}
		}
	}
	public static final int getHits() {
		return Hero.hits;
	}
	private static void setHits(int n) {
		// Capped at 9999.
		Hero.hits = (n>9999?9999:n);
	}
	/**
	 * hits counts each call even while dead. Upgrade 5 doubles the amount, and expToNext stops at
	 * 0, which triggers the level-up in update; 30 against 20 remaining gives 0.
	 */
	public final void addScore(int amount) {
		hits++;
		if (!isDead()) {
			if (GameMain.getInstance().game.upgrades.has(5)) {amount<<=1;}
			setExpToNext(getExpToNext()>amount?getExpToNext()-amount:0);
		}
	}
	/**
	 * Returns the live array, so writes through it change the values activate and getTier read.
	 */
	public static final char[] getStats() {
		return stats;
	}
	public static final void setCoins(int c) {
		Hero.coins = (c>9999?9999:c);
	}
	public static final int getCoins() {
		return Hero.coins;
	}
	public static final short[][] getTable() {
		return Hero.tierTable;
	}
	private static void setLevel(int value) {
		Hero.level = value;
	}
	public static final int getLevel() {
		return Hero.level;
	}
	private static void setExpToNext(int value) {
		Hero.expToNext = value;
	}
	public static final int getExpToNext() {
		return Hero.expToNext;
	}
	private static void setBaseHp(int value) {
		Hero.baseHp = value;
	}
	public static final int getBaseHp() {
		return Hero.baseHp;
	}
	private static void setBonus(int value) {
		Hero.bonus = value;
	}
	public static final int getBonus() {
		return Hero.bonus;
	}
	private static void setShotLevel(int value) {
		Hero.shotLevel = value;
	}
	/**
	 * Restarts the power-up animation and raises the shot level by one, up to 4.
	 */
	public final void triggerEffect(long frameTime) {
		powerUpStart = frameTime;
		if (shotLevel<4) {shotLevel++;}
	}
	public static final int getShotLevel() {
		return Hero.shotLevel;
	}
	/**
	 * Writes 100 into gauge while upgrade 6+slot is held, so reading the gauge can refill it.
	 */
	public final int getGauge() {
		int x = (Game.phase> 5)?Game.phase-1:Game.phase;
		if (GameMain.getInstance().game.upgrades.has(6+x)) {
			gauge = 100;
		}
		return gauge;
	}
	private static void setFrames(int value) {
		Hero.frames = value;
	}
	public static final int getFrames() {
		return Hero.frames;
	}
	public static final void addFrame() {
		Hero.frames++;
	}
	private static void setBestCombo(int value) {
		Hero.bestCombo = value;
	}
	public static final int getBestCombo() {
		return Hero.bestCombo;
	}
	private static void setPlayTime(long value) {
		Hero.playTime = value;
	}
	public static final long getPlayTime() {
		return Hero.playTime;
	}
	public static final void addPlayTime(long elapsed) {
		Hero.playTime += elapsed;
	}
}
