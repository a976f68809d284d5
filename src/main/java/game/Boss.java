/*
 * Drives a boss enemy: each frame updateState runs a numbered state machine, and when the idle
 * state 0 outlasts its timeout, dispatchBehavior picks a routine by kind that chooses the next
 * waypoint or attack state. Most routines advance a repeating cycle held in stateCode, entering
 * state 1 with a destination when subState is -1 and otherwise entering the attack state that
 * prevState selects. Attack states fill free slots of the shared missile pool through
 * setupProjectile, and each shot type sets speed, sprite and damage. Stats come from a shared
 * table of 15-short rows keyed by unit type and variant, and a kill scatters loot taken from a
 * separate pool of Coin sprites.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * State numbers used by the switches below: 0 idle, 4 move to goal, 5 timed countdown to death, 7
 * death animation, 8–12 attack phases, 15 retreat and 16 recover; 1, 2, 3, 19 and 20 are set here
 * but handled outside updateState.
 */
public class Boss extends Sprite {
	public Animator mainLayer;
	public Animator altLayer;
	public Animator bodyLayer;
	public Animator explosionSprite;
	public Animator hitLayer;
	public long lastUpdate;
	public boolean grounded;
	public int explosionAnim;
	public long lastAnimTime;
	/**
	 * Start time of each explosion slot, with offsetX and offsetY holding the matching slot's
	 * offsets; all three arrays must be the same length.
	 */
	public long[] explosionStarts;
	public int[] offsetX;
	public int[] offsetY;
	public int counter;
	public int attempts;
	public int moveY;
	public long targetTime;
	public int frameIndex;
	public int animStep;
	public int direction;
	public int armX;
	public int armY;
	public boolean blocking;
	public int startX;
	public int startY;
	public int baseX;
	public int baseY;
	public boolean reverseMove;
	/**
	 * Points along the extended arm, spread evenly from baseX/baseY to armX/armY while in state
	 * 12; the arrays must be non-empty because their length is a divisor.
	 */
	public int[] positionsX;
	public int[] positionsY;
	/**
	 * Current leg of the waypoint cycle; each cycle routine reads it to choose the next leg and
	 * then overwrites it.
	 */
	public byte stateCode;
	public int range;
	public int fadeTimer;
	public long stateStart;
	public long elapsedTime;
	/**
	 * Time spent idle in state 0 before a behavior is chosen, compared against frameTime
	 * differences.
	 */
	public long timeout = 300L;
	public long totalElapsedTime;
	public boolean dropping;
	public long activeTime;
	public boolean waiting = false;
	public int rangeX;
	public int rangeY;
	public byte prevState = -1;
	/**
	 * A value of -1 tells the cycle routines to pick a new leg; 0 to 3 name the leg just chosen.
	 */
	public byte subState = 0;
	public int destX;
	public int destY;
	public int currentFrame;
	public int delayStart;
	public int delayPer;
	public boolean firstTick = true;
	public boolean needsRestart = false;
	public boolean skipUpdate = false;
	public boolean flipped = false;
	public boolean paused = false;
	public boolean fading = false;
	public int baseAngle;
	public int lastTurn;
	public int lastSpot;
	public int variant;
	public int exp;
	public int coinValue;
	public int gaugeValue;
	public int armDamage;
	public int missileDamage;
	public int contactDamage;
	public int puffDamage;
	public int dustDamage;
	public int deathDelay;
	/**
	 * Bitmask of DROP_COIN, DROP_GAUGE and DROP_POWER_UP; each set bit adds one extra item on
	 * death, so 5 drops a coin and a power-up.
	 */
	public int flags;
	public static int DROP_COIN = 1;
	public static int DROP_GAUGE = 2;
	public static int DROP_POWER_UP = 4;
	public int speedFactor;
	public int visibleTime;
	public int radius;
	public int goalX;
	public int goalY;
	public static long comboBarTime;
	public static byte comboBarMode;
	public static int comboBarFill;
	public static Sprite activeSprite;
	public boolean canRetreat;
	public Sprite followerSprite;
	/**
	 * Output of updateDelta; shiftBits and divisor scale and stretch the cosine wave it follows.
	 */
	public int frameDelta;
	public int shiftBits;
	public int divisor;
	public boolean arrived;
	public short shipHealth;
	public int idleCount = 0;
	public int aimMode = 0;
	/**
	 * Shared by all bosses: row[0] unit type, row[1] variant, then the values applyStats reads.
	 */
	public static short[][] statTable;

	/**
	 * The data is a big-endian short row count followed by 15 shorts per row, so two rows take 2 +
	 * 60 = 62 bytes; once the table exists, later calls leave it unchanged.
	 */
	public static void loadStatTable(byte[] data) {
		if (statTable != null) {
			return;
		} else {
			try {
				ByteArrayInputStream b = new ByteArrayInputStream(data, 0, data.length);
				DataInputStream d = new DataInputStream(b);
				statTable = new short[d.readShort()][];

				for (int i = 0; i < statTable.length; ++i) {
					statTable[i] = new short[15];

					for (int s = 0; s < 15; ++s) {
						statTable[i][s] = d.readShort();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public void onEventStart(long frameTime, int eventData) {
	}

	public void onEventEnd(long frameTime, int event) {
	}

	public void activate(long frameTime, int side) {
	}

	// accumulates frame time and reports when more than four seconds have passed
	public final boolean isTimedOut() {
		// Time is added only on calls, so the four seconds count just those frames in which the
		// caller asks, not wall time.
		this.activeTime += GameMain.getInstance().frameTime;
		if (this.activeTime > 4000L) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The type 2 drop carries the exp value, then three coins and three gauge items follow before
	 * any flagged extras; all are placed from the same hitbox, so the box must be non-null.
	 */
	public final void onKilled(long frameTime) {
		GameMain.getInstance().getHero().addScore(this.getExp());
		Hitbox c = this.getBox(frameTime, 0);
		this.dropLoot(frameTime, c, 2);
		this.dropLoot(frameTime, c, 0);
		this.dropLoot(frameTime, c, 0);
		this.dropLoot(frameTime, c, 0);
		this.dropLoot(frameTime, c, 1);
		this.dropLoot(frameTime, c, 1);
		this.dropLoot(frameTime, c, 1);
		this.dropFlaggedLoot(frameTime, c);
		// State 7 waits for the death animation; clearing activeSprite drops any static reference
		// to a sprite that is going away.
		this.setState((byte) 7, frameTime);
		this.setSprite(2, false, frameTime);
		activeSprite = null;
	}

	// oscillating frame delta; resets once the wave drops to zero
	public final void updateDelta(long frameTime) {
		// Until arrival stateStart follows frameTime, so the wave stays at angle zero; only after
		// arrival does elapsed time advance the angle.
		if (!arrived) {
			stateStart = frameTime;
		}

		// The cast applies to the elapsed time before dividing, and divisor must be non-zero
		// before the first call.
		int cosVal = TrigMath.fromFixed(TrigMath.cos((int) (frameTime - stateStart) / divisor) << shiftBits);
		if (cosVal > 0) {
			frameDelta = cosVal;
		} else {
			shiftBits = 2;
			frameDelta = 0;
			divisor = 1;
		}

	}

	public final void tick(long frameTime) {
		updateExplosions(frameTime);
	}

	public final void updateState(long frameTime, Sprite[] bullets, GameScreen screen) {
		// Only the two break statements in the switch reach the final line that marks the boss
		// dead; every other path returns.
		if (this.skipUpdate) {
			return;
		}

		switch (state) {
			case 0:
				checkTimeout(frameTime);
				return;
			case 4:
				// isTimedOut is checked only while the goal is reached, so time in transit does
				// not count toward the four seconds.
				if (reachesTarget(goalX, goalY, speedFactor, frameTime, false)) {
					if (isTimedOut()) {
						this.setState((byte) 0, frameTime);
						stateStart = frameTime;
					}
					arrived = true;
				}
				updateDelta(frameTime);
				return;
			case 5:
				// After five seconds in state 5 the kill logic runs and the following break also
				// sets alive to false at once.
				if (frameTime - startTime > 5000L) {
					onKilled(frameTime);
					break;
				}
				tick(frameTime);
				return;
			case 7:
				if (isAnimDone(frameTime)) {
					break;
				}
				return;
			case 8: {
				Hitbox c;
				// While box 0 is present, the arm anchor is shifted by how far that box has moved
				// from anim 8's box at time zero, and the hero position is saved as the arm's
				// target.
				if ((c = this.getBox(frameTime, 0)) != null) {
					Hitbox startBox = this.sprite.frameRect(8, 0L, true, 0);
					this.armX = this.getX() + c.x - startBox.x;
					this.armY = this.getY() + c.y - startBox.y;
					this.startX = screen.getHero().getX();
					this.startY = screen.getHero().getY();
					this.baseX = this.armX;
					this.baseY = this.armY;
					this.reverseMove = false;
				}

				if (isAnimDone(frameTime)) {
					this.setState((byte) 12, frameTime);
					return;
				}
				return;
			}
			case 9: {
				Hitbox c;
				if ((c = this.getBox(frameTime, 1)) != null) {
					// firstTick lets each appearance of box 1 fire just one volley of three trail
					// shots; it re-arms when the box disappears.
					if (this.firstTick) {
						this.setupProjectile(frameTime, screen, this.getX() + c.x, this.getY() + c.y, 16, 3);
						this.firstTick = false;
					}
				} else {
					this.firstTick = true;
				}

				if (isAnimDone(frameTime)) {
					this.setState((byte) 0, frameTime);
					stateStart = frameTime;
					return;
				}
				return;
			}
			case 10:
				// A hit deals contact damage of type 6 and switches to sprite 11; a miss instead
				// signals event 2 on the hero, which ends when the animation completes.
				if (collides(frameTime, screen.getHero(), 3, 0)) {
					screen.getHero().onCollide(getContactDamage(), 6, overlapBox(frameTime, screen.getHero(), 3, 0), frameTime);
					this.setSprite(11, false, frameTime);
				} else {
					GameMain.getInstance().getHero().onEventStart(frameTime, 2);
				}

				if (isAnimDone(frameTime)) {
					screen.getHero().onEventEnd(frameTime, 2);
					this.setState((byte) 0, frameTime);
					stateStart = frameTime;
					return;
				}
				return;
			case 11:
				// Sprite 6 leads into sprite 7, and during sprite 7 each appearance of box 1
				// spawns one puff; the zero coordinates are unused because spawnPuff picks its own
				// position.
				if (this.spriteAnim == 6 && isAnimDone(frameTime)) {
					this.setSprite(7, true, frameTime);
					screen.getHero().onEventStart(frameTime, 2);
					return;
				}
				if (this.spriteAnim == 7) {
					if (this.getBox(frameTime, 1) != null) {
						if (!this.firstTick) {
							return;
						}

						this.setupProjectile(frameTime, screen, 0, 0, 13, 1);
						this.firstTick = false;
					} else {
						this.firstTick = true;
					}
					return;
				}
				return;
			case 12: {
				// The arm first reaches toward the saved hero position at speed 20, then returns
				// to its base at speed 10, and only after sprite 10 finishes does the boss go back
				// to idle.
				if (this.reverseMove) {
					if (this.spriteAnim == 10) {
						if (isAnimDone(frameTime)) {
							this.setState((byte) 0, frameTime);
							stateStart = frameTime;
						}
					} else if (this.stepToward(this.baseX, this.baseY, 10, 0, 0)) {
						this.setSprite(10, false, frameTime);
					}
				} else if (this.stepToward(this.startX, this.startY, 20, 0, 0)) {
					this.reverseMove = true;
				}

				// Example: base (100,50), arm (160,80) and four points give steps of 15 and 7, so
				// the points are (100,50), (115,57), (130,64) and (145,71).
				int dx = (this.armX - this.baseX) / this.positionsX.length;
				int dy = (this.armY - this.baseY) / this.positionsY.length;

				for (int i = 0; i < this.positionsX.length; ++i) {
					this.positionsX[i] = this.baseX + i * dx;
					this.positionsY[i] = this.baseY + i * dy;
				}

				// The arm collides using anim 8's box placed at the arm point, not at the boss
				// position, and deals arm damage of type 7.
				if (this.overlaps(frameTime, screen.getHero(), 3, 0, 8)) {
					screen.getHero().onCollide(getArmDamage(), 7, overlapBox(frameTime, screen.getHero(), 3, 0), frameTime);
					return;
				}
				return;
			}
			case 15:
				retreat(frameTime);
				return;
			case 16:
				// Clearing needsRestart here stops the idle routines from repeating their restart
				// branch on the next dispatch.
				if (isAnimDone(frameTime)) {
					this.needsRestart = false;
					this.setState((byte) 0, frameTime);
					return;
				}
				return;
			default:
				return;
		}

		this.alive = false;
	}

	/**
	 * When the loot pool is full nothing drops; the item's hp field carries the value collected:
	 * coin value for type 0, gauge value for type 1, exp for any other type.
	 */
	public final void dropLoot(long frameTime, Hitbox c, int lootType) {
		Coin spr;
		if ((spr = (Coin) acquireSprite()) != null) {
			spr.activate(frameTime, lootType);

			if (lootType == 0) {
				spr.hp = getCoinValue();
			} else if (lootType == 1) {
				spr.hp = getGaugeValue();
			} else {
				spr.hp = getExp();
			}

			tossLoot(c, spr);
		}

	}

	public final void dropFlaggedLoot(long frameTime, Hitbox c) {
		// Flagged items appear at the same spot as tossed loot but get no toss velocity.
		if ((flags & DROP_COIN) != 0) {
			Coin spr = (Coin) Sprite.acquireSlot();
			spr.activate(frameTime, 0);
			spr.setX(getX() + (c.width >> 1));
			spr.setY(getY() - (c.height >> 1));
		}

		if ((flags & DROP_GAUGE) != 0) {
			Coin spr = (Coin) Sprite.acquireSlot();
			spr.activate(frameTime, 1);
			spr.setX(getX() + (c.width >> 1));
			spr.setY(getY() - (c.height >> 1));
		}

		if ((flags & DROP_POWER_UP) != 0) {
			Coin spr = (Coin) Sprite.acquireSlot();
			spr.activate(frameTime, 2);
			spr.setX(getX() + (c.width >> 1));
			spr.setY(getY() - (c.height >> 1));
			// The power-up is levelled from the current Game.phase.
			spr.setLevel(Game.phase);
		}

	}

	private void tossLoot(Hitbox c, Coin spr) {
		spr.setX(getX() + (c.width >> 1));
		spr.setY(getY() - (c.height >> 1));
		// A positive draw is pushed to at least 3 to the right; any other draw goes to at least 8
		// to the left, so a draw of 1 gives 3 and -1 gives -9.
		int dx = TrigMath.randomRange(-3, 1);
		if (dx > 0) {
			dx += 2;
		} else {
			dx -= 8;
		}
		spr.setSpeedX(dx);
		// The acceleration always opposes the velocity, so the item slows after its toss.
		spr.accelX = dx > 0 ? -8192 : 8192;
		int dy = TrigMath.randomRange(-1, 1);
		// A draw of 1 gives 7 and a draw of 0 gives -6; the opposing acceleration is twice the
		// horizontal one.
		if (dy > 0) {
			dy += 6;
		} else {
			dy -= 6;
		}
		spr.setSpeedY(dy);
		spr.accelY = dy > 0 ? -16384 : 16384;
	}

	/**
	 * Returns the first empty or dead slot, creating a Coin for an empty one, and returns null
	 * when every slot holds a live sprite.
	 */
	private static Sprite acquireSprite() {
		Sprite[] sprites = GameScreen.lootSprites;

		for (int i = 0; i < sprites.length; ++i) {
			if (sprites[i] != null && sprites[i].alive) {
				continue;
			}

			if (sprites[i] == null) {
				sprites[i] = new Coin();
			}

			return sprites[i];
		}

		return null;
	}

	public final void faceTarget(long frameTime) {
		// Chooses animation 1 for leftward motion and 2 for rightward; checking spriteAnim first
		// avoids calling setSprite again while that animation already plays, and no movement keeps
		// the current one.
		if (this.getX() < this.getPrevX() && this.spriteAnim != 1) {
			this.setSprite(1, true, frameTime);
		} else if (this.getX() > this.getPrevX() && this.spriteAnim != 2) {
			this.setSprite(2, true, frameTime);
		}

	}

	public final Hitbox getBoundsAt(long frameTime, int boxType, int anim) {
		// Time is measured from startTime, so the frame matches the sprite's running animation.
		return this.sprite.frameRect(anim, frameTime - this.startTime, this.mirrored, boxType);
	}

	public final boolean overlaps(long frameTime, Sprite other, int myBox, int theirBox, int anim) {
		Hitbox myRect = new Hitbox();
		Hitbox otherRect = new Hitbox();
		myRect.set(this.armX, this.armY, this.getBoundsAt(frameTime, myBox, anim));
		otherRect.set(other.getX(), other.getY(), other.getBox(frameTime, theirBox));
		return Hitbox.intersects(myRect, otherRect);
	}

	/**
	 * Passes zero hysteresis and true to moveToward, whose result tells whether the target has
	 * been reached.
	 */
	public final boolean reachesTarget(int targetX, int targetY, int moveDist, long frameTime, boolean avoidScreenEdges) {
		return moveToward(targetX, targetY, moveDist, 0, 0, true, frameTime, avoidScreenEdges);


	}

	public final boolean stepToward(int targetX, int targetY, int speed, int hysteresisX, int hysteresisY) {
		// With non-negative hysteresis this test already returns for an exact match, so the
		// divisions below never see zero on both axes.
		if (targetX <= this.armX && targetX + hysteresisX >= this.armX && targetY <= this.armY && targetY + hysteresisY >= this.armY) {
			return true;
		} else {
			int speedX = speed;
			int speedY = speed;
			int dx = targetX - this.armX;
			int dy = targetY - this.armY;
			int absX = Math.abs(dx);
			int absY = Math.abs(dy);
			// The longer axis moves at full speed and the shorter one in proportion: speed 20, dx
			// 30, dy -10 moves armX by +20 and armY by -6.
			if (absY > absX) {
				speedX = speed * absX / absY;
			} else {
				speedY = speed * absY / absX;
			}

			if (dy == 0 && dx == 0) {
				return true;
			} else {
				if (dy != 0) {
					// Each axis snaps to the target when within one step, and false is still
					// returned, so arrival is reported on the following call.
					this.armY = Math.abs(dy) <= speedY ? targetY : this.armY + (dy > 0 ? speedY : -speedY);
				}

				if (dx != 0) {
					this.armX = Math.abs(dx) <= speedX ? targetX : this.armX + (dx > 0 ? speedX : -speedX);
				}

				return false;
			}
		}
	}

	/**
	 * The bullet is assumed to be a MissileSprite; walkers and flyers share kind 19 and differ
	 * only in the sprite 13 a flyer plays.
	 */
	public final void initWalker(Animator animator, long frameTime, Sprite spr) {
		spr.sprite = animator;
		spr.activate(frameTime, 1);
		spr.kind = 19;
		spr.setSpeedX(0);
		spr.setSpeedY(0);
		((MissileSprite) spr).damage = this.getContactDamage();
	}

	private void initRunner(Animator animator, long frameTime, Sprite spr) {
		spr.sprite = animator;
		spr.activate(frameTime, 1);
		spr.kind = 35;
		spr.setSpeedX(0);
		spr.setSpeedY(0);
		((MissileSprite) spr).damage = this.getContactDamage();
	}

	private void initFlyer(Animator animator, long frameTime, Sprite spr) {
		spr.sprite = animator;
		spr.activate(frameTime, 1);
		spr.kind = 19;
		spr.setSprite(13, true, frameTime);
		spr.setSpeedX(0);
		spr.setSpeedY(0);
		((MissileSprite) spr).damage = this.getContactDamage();
	}

	public final void initAimedShot(Animator anim, long frameTime, GameScreen game, Sprite spr, int speed, int behaviorId) {
		spr.sprite = anim;
		spr.activate(frameTime, 1);
		spr.kind = behaviorId;
		int dx = game.getHero().getX() - this.getX();

		int targetY;
		// aimMode 0 aims one hero box height above the hero's y, 1 at it and 2 below; any other
		// value aims above.
		switch (this.aimMode) {
			case 0:
				targetY = game.getHero().getY() - game.getHero().getBox(frameTime, 0).height;
				break;
			case 1:
				targetY = game.getHero().getY();
				break;
			case 2:
				targetY = game.getHero().getY() + game.getHero().getBox(frameTime, 0).height;
				break;
			default:
				targetY = game.getHero().getY() - game.getHero().getBox(frameTime, 0).height;
		}

		int dy = targetY - this.getY();
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		int xComponent;
		int yComponent;
		// Uses the same proportional split as stepToward: speed 5, dx -40, dy 10 gives velocity
		// (-5, 1); a zero offset fires at full speed to the left because dx is not positive.
		if (absY == 0 && absX == 0) {
			xComponent = speed;
			yComponent = 0;
		} else if (absY > absX) {
			xComponent = speed * absX / absY;
			yComponent = speed;
		} else if (absY < absX) {
			xComponent = speed;
			yComponent = speed * absY / absX;
		} else {
			xComponent = speed;
			yComponent = speed;
		}

		int speedX = dx > 0 ? xComponent : -xComponent;
		int speedY = dy > 0 ? yComponent : -yComponent;
		spr.setSpeedX(speedX);
		spr.setSpeedY(speedY);
		((MissileSprite) spr).damage = this.getMissileDamage();
	}

	public void update(long frameTime, Sprite[] sprites, GameScreen screen) {
	}

	public void onCollide(int amount, int type, Hitbox box, long frameTime) {
	}

	private void checkTimeout(long frameTime) {
		// updateState returns before calling this when skipUpdate is set, so this reset only
		// matters for other callers.
		if (this.skipUpdate) {
			stateStart = frameTime;
		}

		// Without a retreat option, the behavior routine runs; if it leaves the state at 0,
		// stateStart is unchanged and the routine runs again on the next frame.
		if (frameTime - stateStart > this.timeout) {
			if (this.canRetreat) {
				setState((byte) 15, frameTime);
				return;
			}
			dispatchBehavior(frameTime);
		}

	}

	public final void retreat(long frameTime) {
		faceTarget(frameTime);
		// Reaching the goal while retreating removes the boss without awarding score or loot.
		if (reachesTarget(goalX, goalY, speedFactor, frameTime, false)) {
			this.alive = false;
		}
	}

	// takes the first free slot and turns it into a follower with this boss's stats
	private void spawnMinion(long frameTime, GameScreen screen, Sprite[] sprites) {
		for (int i = 0; i < sprites.length; ++i) {
			if (sprites[i] != null && sprites[i].alive) {
				continue;
			}

			// If every slot is live no minion appears, followerSprite stays null and the caller
			// tries again on its next call.
			if (sprites[i] == null) {
				sprites[i] = new Combatant();
			}

			Combatant minion = (Combatant) sprites[i];
			minion.sprite = screen.bossFire;
			minion.kind = 44;
			minion.activate(frameTime, 1);
			// Kind 44 and stateCode 10 set the minion up to run the hover cycle, and its stats
			// come from the row for unit type 24 with this boss's variant.
			minion.setState((byte) 10, frameTime);
			minion.stateCode = 10;
			minion.setX(getX());
			minion.setY(getY());
			minion.speedFactor = speedFactor;
			minion.variant = variant;
			minion.applyStatRow((short) 24, (short) minion.variant);
			followerSprite = minion;
			return;
		}
	}

	public final void dispatchBehavior(long frameTime) {

		// Kinds not listed do nothing and leave the boss in state 0.
		switch (this.kind) {
			case 0:
			case 20:
			case 21:
			case 22:
			case 23:
			case 34:
			case 35:
			case 37:
			case 38:
				this.patrol(frameTime);
				return;
			case 1:
			case 16:
			case 17:
			case 30:
				this.idleWander(frameTime);
				return;
			case 2:
				this.idleGuarded(frameTime);
				return;
			case 3:
				this.cycleStance(frameTime);
				return;
			case 4:
				this.cycleFacing(frameTime);
				return;
			case 13:
			case 18:
			case 19:
			case 33:
			case 36:
			case 40:
			case 41:
				this.idleCharge(frameTime);
				return;
			case 14:
				this.idleAlert(frameTime);
				return;
			case 15:
				this.idleFlee(frameTime);
				break;
			case 24:
			case 25:
				this.dieTrack(frameTime);
				return;
			case 26:
				this.cycleAttackB(frameTime);
				return;
			case 27:
				this.dieFast(frameTime);
				return;
			case 28:
				this.dieFloat(frameTime);
				return;
			case 29:
				this.patrolDie(frameTime);
				return;
			case 32:
				cycleAttackA(frameTime);
				return;
			case 39:
				this.cycleDash(frameTime);
				return;
			case 42:
			case 44:
				this.cycleHover(frameTime);
				return;
			case 43:
				this.cycleRetreat(frameTime);
				return;
			case 45:
				this.cycleJump(frameTime);
				return;
			case 46:
				this.cycleSpin(frameTime);
				return;
			default:
				break;
		}

	}

	private void cycleAttackA(long frameTime) {
		// Cycle order 10, 8, 9, 11, 10: leg 8 reaches x 224, leg 9 ends in state 11 directly with
		// no movement, and leg 11 heads toward the lower right.
		if (subState == -1) {
			if (stateCode == 10) {
				subState = 1;
				stateCode = 8;
			} else if (stateCode == 8) {
				subState = 0;
				destX = 224;
				// The y wraps at 202: from y 100 with a draw of 2, 100 + 38 + 101 = 239, and 239 %
				// 202 gives 37.
				destY = (getY() + 38 + TrigMath.randomRange(1, 3) * 202 / 4) % 202;
				startY = getY();
				stateCode = 9;
			} else if (stateCode == 9) {
				subState = -1;
				setState((byte) 11, frameTime);
				stateCode = 11;
				return;
			} else if (stateCode == 11) {
				subState = 3;
				// A draw of 85 to 90 percent of 320 gives x from 272 to 288.
				destX = 0 + TrigMath.randomRange(85, 90) * 320 / 100;
				destY = 139;
				stateCode = 10;
			}
			setState((byte) 1, frameTime);
		} else if (prevState == 1) {
			setState((byte) 8, frameTime);
		} else if (prevState == 0) {
			setState((byte) 9, frameTime);
		} else if (prevState == 3) {
			setState((byte) 10, frameTime);
		}
	}

	private void cycleAttackB(long frameTime) {
		if (subState == -1) {
			// Cycle order 11, 8, 9, 10, 11 with three random destinations; any prevState other
			// than 0, 1 or 2 leads to state 11.
			if (stateCode == 11) {
				subState = 1;
				stateCode = 8;
			} else if (stateCode == 8) {
				subState = 0;
				destX = TrigMath.randomRange(80, 90) * 320 / 100;
				destY = (getY() + 38 + TrigMath.randomRange(1, 3) * 202 / 4) % 202;
				startY = getY();
				stateCode = 9;
			} else if (stateCode == 9) {
				subState = 2;
				destX = TrigMath.randomRange(80, 90) * 320 / 100;
				destY = (getY() + 38 + TrigMath.randomRange(1, 3) * 202 / 4) % 202;
				stateCode = 10;
			} else if (stateCode == 10) {
				subState = 3;
				destX = TrigMath.randomRange(80, 90) * 320 / 100;
				destY = (getY() + 38 + TrigMath.randomRange(1, 3) * 202 / 4) % 202;
				stateCode = 11;
			}
			setState((byte) 1, frameTime);
		} else if (prevState == 1) {
			setState((byte) 8, frameTime);
		} else if (prevState == 0) {
			setState((byte) 9, frameTime);
		} else if (prevState == 2) {
			setState((byte) 10, frameTime);
		} else {
			setState((byte) 11, frameTime);
		}
	}

	private void cycleRetreat(long frameTime) {
		// below a third of its health the boss calls a follower once
		if (hp <= maxHp / 3 && followerSprite == null) {
			spawnMinion(frameTime, GameMain.getInstance(), GameScreen.unitSprites);
		}

		if (subState == -1) {
			if (stateCode == 10) {
				subState = 1;
				stateCode = 11;
			} else if (stateCode == 11) {
				subState = 0;
				// Destinations span 50 to 90 percent of the width and y from 38 plus 5 to 90
				// percent of 202: a draw of 50 gives x 160 and a draw of 90 gives y 219.
				destX = TrigMath.randomRange(50, 90) * 320 / 100;
				destY = 38 + TrigMath.randomRange(5, 90) * 202 / 100;
				stateCode = 8;
			} else if (stateCode == 8) {
				subState = 2;
				destX = TrigMath.randomRange(50, 90) * 320 / 100;
				destY = 38 + TrigMath.randomRange(5, 90) * 202 / 100;
				stateCode = 9;
			} else if (stateCode == 9) {
				subState = 3;
				destX = TrigMath.randomRange(50, 90) * 320 / 100;
				destY = 38 + TrigMath.randomRange(5, 90) * 202 / 100;
				stateCode = 10;
			}
			setState((byte) 1, frameTime);
		} else if (prevState == 1) {
			setState((byte) 11, frameTime);
		} else if (prevState == 0) {
			setState((byte) 8, frameTime);
		} else if (prevState == 2) {
			setState((byte) 9, frameTime);
		} else {
			setState((byte) 10, frameTime);
		}
	}

	private void cycleDash(long frameTime) {
		if (subState == -1) {
			// Cycle order 10, 8, 9, 10; the final leg goes to y 139 at 85 to 90 percent of the
			// width.
			if (stateCode == 10) {
				subState = 1;
				stateCode = 8;
			} else if (stateCode == 8) {
				subState = 0;
				destX = TrigMath.randomRange(80, 90) * 320 / 100;
				destY = (getY() + 38 + TrigMath.randomRange(1, 3) * 202 / 4) % 202;
				stateCode = 9;
			} else if (stateCode == 9) {
				subState = 2;
				destX = 0 + TrigMath.randomRange(85, 90) * 320 / 100;
				destY = 139;
				stateCode = 10;
			}
			setState((byte) 1, frameTime);
		} else if (prevState == 1) {
			setState((byte) 8, frameTime);
		} else if (prevState == 0) {
			setState((byte) 9, frameTime);
		} else if (prevState == 2) {
			setState((byte) 10, frameTime);
		}
	}

	private void cycleJump(long frameTime) {
		// When not paused the jump cycle is skipped and the boss goes straight to state 12.
		if (paused) {
			if (subState == -1) {
				if (stateCode == 11) {
					subState = 1;
					destX = 288;
					// Draws 1 to 3 give heights 88, 138 or 188.
					destY = 38 + TrigMath.randomRange(1, 3) * 50;
					aimMode = 0;
					stateCode = 8;
				} else if (stateCode == 8) {
					subState = 0;
					destX = 400;
					destY = getY();
					dropping = false;
					stateCode = 9;
				} else if (stateCode == 9) {
					subState = 2;
					destX = 288;
					destY = 38 + TrigMath.randomRange(1, 3) * 50;
					aimMode = 0;
					stateCode = 10;
				} else if (stateCode == 10) {
					subState = 3;
					destX = 400;
					destY = getY();
					aimMode = 0;
					stateCode = 11;
				}
				setState((byte) 1, frameTime);
			} else if (prevState == 1) {
				setState((byte) 8, frameTime);
			} else if (prevState == 0) {
				setState((byte) 9, frameTime);
			} else if (prevState == 2) {
				setState((byte) 10, frameTime);
			} else if (prevState == 3) {
				// The last leg resets stateStart as it enters state 11, so timing in that state
				// starts here.
				stateStart = frameTime;
				setState((byte) 11, frameTime);
			}
		} else {
			setState((byte) 12, frameTime);
		}
	}

	private void cycleSpin(long frameTime) {
		int spot = -1;
		boolean searching = true;
		if (subState == -1) {
			// Cycle order 10, 8, 9, 10; a new spot is picked even when stateCode matches none of
			// these.
			if (stateCode == 10) {
				subState = 1;
				aimMode = 0;
				stateCode = 8;
			} else if (stateCode == 8) {
				subState = 0;
				aimMode = 0;
				stateCode = 9;
			} else if (stateCode == 9) {
				subState = 2;
				aimMode = 0;
				stateCode = 10;
			}

			// pick a spawn spot different from the previous one
			while (searching) {
				int low;
				int high;
				// Draws above 4 choose from index 2 to the end of the spot table, others from 0 to
				// 2; the loop retries until the spot differs from lastSpot, so each range needs
				// more than one spot to choose from.
				if (TrigMath.randomRange(0, 10) > 4) {
					low = 2;
					high = Tables.spawnSpots.length - 1;
				} else {
					low = 0;
					high = 2;
				}

				if ((spot = TrigMath.randomRange(low, high)) != lastSpot) {
					lastSpot = spot;
					searching = false;
				}
			}

			// Spots are percentages of the play area: (50,50) becomes x 160 and y 38 + 101 = 139.
			destX = 0 + Tables.spawnSpots[spot][0] * 320 / 100;
			destY = 38 + Tables.spawnSpots[spot][1] * 202 / 100;
			setState((byte) 1, frameTime);
		} else if (prevState == 1) {
			setState((byte) 8, frameTime);
		} else if (prevState == 0) {
			setState((byte) 9, frameTime);
		} else if (prevState == 2) {
			setState((byte) 10, frameTime);
		}
	}

	private void cycleHover(long frameTime) {
		if (subState == -1) {
			// Goes to the centre (160,101), then state 10, then repeated aimed state 9 steps until
			// aimMode passes 5, which resets the cycle to idle with aimMode 0.
			if (stateCode == 9) {
				subState = 0;
				destX = 160;
				destY = 101;
				stateCode = 8;
				setState((byte) 1, frameTime);
			} else if (stateCode == 10) {
				if (aimMode > 5) {
					stateCode = 9;
					subState = -1;
					setState((byte) 0, frameTime);
					aimMode = 0;
					return;
				}

				moveTowardsPlayer();
				setState((byte) 9, frameTime);
			} else if (stateCode == 8) {
				stateCode = 10;
				subState = -1;
				setState((byte) 10, frameTime);
			}
		} else if (prevState == 0) {
			setState((byte) 8, frameTime);
		}

	}

	public final void cycleStance(long frameTime) {
		if (this.subState == -1) {
			if (this.stateCode == 10) {
				this.subState = 0;
				this.destX = TrigMath.randomRange(80, 90) * 320 / 100;
				// Unlike the other cycles, this destY has no 38 offset before the wrap at 202.
				this.destY = (this.getY() + TrigMath.randomRange(1, 3) * 202 / 4) % 202;
				this.stateCode = 8;
			} else if (this.stateCode == 8) {
				this.subState = 1;
				this.stateCode = 9;
			} else if (this.stateCode == 9) {
				this.subState = 2;
				this.destX = TrigMath.randomRange(80, 90) * 320 / 100;
				this.destY = (this.getY() + TrigMath.randomRange(1, 3) * 202 / 4) % 202;
				this.stateCode = 10;
			}

			this.setState((byte) 1, frameTime);
		} else if (this.prevState == 0) {
			this.setState((byte) 8, frameTime);
		} else if (this.prevState == 1) {
			this.setState((byte) 9, frameTime);
		} else {
			this.setState((byte) 10, frameTime);
		}

	}

	private void cycleFacing(long frameTime) {
		// Rotates 10 to 9 to 8 to 10, setting the state and stateCode to the same value; any other
		// stateCode leaves the boss idle.
		if (this.stateCode == 10) {
			this.setState((byte) 9, frameTime);
			this.stateCode = 9;
		} else if (this.stateCode == 8) {
			this.setState((byte) 10, frameTime);
			this.stateCode = 10;
		} else {
			if (this.stateCode != 9) {
				return;
			}

			this.setState((byte) 8, frameTime);
			this.stateCode = 8;
		}

	}

	private void idleWander(long frameTime) {
		// needsRestart forces a standing move first; otherwise fewer than 2 idle counts attack on
		// draws above 10, 2 to 4 attack on draws above 30 or stand, and 5 or more always retreat.
		if (needsRestart) {
			setStanding();
			setState((byte) 1, frameTime);
			needsRestart = false;
		} else {
			if (idleCount < 5) {
				if (idleCount < 2) {
					if (TrigMath.randomRange(0, 100) > 10) {
						chooseAttack(frameTime);
						return;
					}
					setRetreating();
				} else if (TrigMath.randomRange(0, 100) > 30) {
					chooseAttack(frameTime);
					return;
				} else {
					setStanding();
				}
			} else {
				setRetreating();
			}

			// Reaching a move resets idleCount, while the attack branches return before this and
			// keep it.
			setState((byte) 1, frameTime);
			idleCount = 0;
		}
	}

	private void chooseAttack(long frameTime) {
		// Draws above 5 pick state 19, the rest state 3.
		if (TrigMath.randomRange(0, 10) > 5) {
			setState((byte) 19, frameTime);
		} else {
			setState((byte) 3, frameTime);
		}
	}

	private void idleAlert(long frameTime) {
		if (this.needsRestart) {
			setStanding();
			this.setState((byte) 1, frameTime);
			this.needsRestart = false;
		} else {
			if (this.idleCount < 5) {
				if (this.idleCount < 2) {
					if (TrigMath.randomRange(0, 100) > 10) {
						this.setState((byte) 3, frameTime);
						return;
					}
					setRetreating();
				} else if (TrigMath.randomRange(0, 100) > 30) {
					this.setState((byte) 3, frameTime);
					return;
				} else {
					setStanding();
				}
			} else {
				setRetreating();
			}

			this.setState((byte) 1, frameTime);
			this.idleCount = 0;
		}
	}

	private void idleGuarded(long frameTime) {
		if (this.needsRestart) {
			setStanding();
			this.setState((byte) 1, frameTime);
			this.needsRestart = false;
		} else if (this.target != null && this.target.alive) {
			if (this.idleCount < 5) {
				if (this.idleCount < 2) {
					if (TrigMath.randomRange(0, 100) > 10) {
						this.setState((byte) 3, frameTime);
						return;
					}
					setRetreating();
				} else if (TrigMath.randomRange(0, 100) > 30) {
					this.setState((byte) 3, frameTime);
					return;
				} else {
					setStanding();
				}
			} else {
				setRetreating();
			}

			this.setState((byte) 1, frameTime);
			this.idleCount = 0;
		} else {
			this.setState((byte) 20, frameTime);
		}
	}

	private void idleFlee(long frameTime) {
		if (this.needsRestart) {
			setStanding();
			this.setState((byte) 1, frameTime);
			this.needsRestart = false;
		} else {
			if (this.idleCount < 5) {
				if (this.idleCount < 2) {
					if (TrigMath.randomRange(0, 100) > 10) {
						this.setState((byte) 19, frameTime);
						return;
					}
					setRetreating();
				} else if (TrigMath.randomRange(0, 100) > 30) {
					this.setState((byte) 19, frameTime);
					return;
				} else {
					setStanding();
				}
			} else {
				setRetreating();
			}

			this.setState((byte) 1, frameTime);
			this.idleCount = 0;
		}
	}

	private void patrol(long frameTime) {
		// From idle, a needsRestart retreats; with idleCount 0 or 1, draws above 20 attack with
		// state 3, arming the drop timer on half of them; otherwise the boss moves with subState
		// 1.
		if (this.prevState == 0) {
			if (this.needsRestart) {
				setRetreating();
				this.setState((byte) 1, frameTime);
			} else if (this.idleCount <= 1) {
				if (TrigMath.randomRange(0, 100) > 20) {
					if (TrigMath.randomRange(0, 100) > 50) {
						this.stateStart = frameTime;
						this.dropping = true;
					}

					this.setState((byte) 3, frameTime);
				} else {
					this.subState = 1;
					this.setState((byte) 1, frameTime);
					this.idleCount = 0;
				}
			} else {
				this.subState = 1;
				this.setState((byte) 1, frameTime);
				this.idleCount = 0;
			}
		} else if (this.needsRestart) {
			setRetreating();
			this.setState((byte) 1, frameTime);
		} else if (TrigMath.randomRange(0, 100) > 20) {
			if (TrigMath.randomRange(0, 100) > 50) {
				this.subState = 1;
				this.setState((byte) 1, frameTime);
				this.idleCount = 0;
			} else {
				this.setState((byte) 2, frameTime);
			}
		} else {
			if (TrigMath.randomRange(0, 100) > 50) {
				this.stateStart = frameTime;
				this.dropping = true;
			}

			this.setState((byte) 3, frameTime);
		}

	}

	private void dieFast(long frameTime) {
		this.setState((byte) 2, frameTime);
		// Sets the mirrored flag and then the velocity toward the player.
		this.mirrored = true;
		this.moveTowardsPlayer();
	}

	private void dieFloat(long frameTime) {
		this.setState((byte) 2, frameTime);
		this.setSprite(4, true, frameTime);
		stateStart = frameTime;
		this.dropping = false;
	}

	private void patrolDie(long frameTime) {
		this.setState((byte) 2, frameTime);
		this.setSprite(3, true, frameTime);
		stateStart = frameTime;
		this.dropping = false;
	}

	private void dieTrack(long frameTime) {
		this.setState((byte) 2, frameTime);
		this.setSprite(3, true, frameTime);
		this.moveTowardsPlayer();
	}

	private void moveTowardsPlayer() {
		int dx = GameMain.getInstance().getHero().getX() - this.getX();
		int dy = GameMain.getInstance().getHero().getY() - this.getY();
		int absX = Math.abs(dx);
		int absY = Math.abs(dy);
		int xComponent;
		int yComponent;
		// Same split as initAimedShot, using speedFactor: speedFactor 4, dx 30, dy -60 gives
		// velocity (2, -4).
		if (absY == 0 && absX == 0) {
			xComponent = this.speedFactor;
			yComponent = 0;
		} else if (absY > absX) {
			xComponent = this.speedFactor * absX / absY;
			yComponent = this.speedFactor;
		} else if (absY < absX) {
			xComponent = this.speedFactor;
			yComponent = this.speedFactor * absY / absX;
		} else {
			xComponent = this.speedFactor;
			yComponent = this.speedFactor;
		}

		int speedX = dx > 0 ? xComponent : -xComponent;
		int speedY = dy > 0 ? yComponent : -yComponent;
		this.setSpeedX(speedX);
		this.setSpeedY(speedY);
	}

	private void idleCharge(long frameTime) {
		if (this.needsRestart) {
			setStanding();
			this.setState((byte) 1, frameTime);
			this.needsRestart = false;
		} else {
			if (this.idleCount < 5) {
				if (this.idleCount < 2) {
					if (TrigMath.randomRange(0, 100) > 10) {
						// stateStart is reset before attacking so later timing checks measure from
						// the charge start.
						this.stateStart = frameTime;
						this.setState((byte) 3, frameTime);
						return;
					}
					setRetreating();
				} else if (TrigMath.randomRange(0, 100) > 30) {
					this.stateStart = frameTime;
					this.setState((byte) 3, frameTime);
					return;
				} else {
					setStanding();
				}
			} else {
				setRetreating();
			}

			this.setState((byte) 1, frameTime);
			this.idleCount = 0;
		}
	}

	private void setStanding() {
		subState = 0;
		// A draw of 70 to 90 percent of 320 gives x from 224 to 288; y draws 1, 2 or 3 give 88,
		// 139 or 189.
		destX = 0 + TrigMath.randomRange(70, 90) * 320 / 100;
		destY = 38 + TrigMath.randomRange(1, 3) * 202 / 4;
	}

	private void setRetreating() {
		subState = 1;
		// Kinds outside the patrol set back off to the left by up to 20 percent of the width (64
		// pixels); patrol kinds step 20 to the right.
		if (kind != 0 && kind != 20 && kind != 21 && kind != 22 && kind != 23 && kind != 34 && kind != 35 && kind != 37 && kind != 38) {
			destX = getX() - TrigMath.randomRange(0, 20) * 320 / 100;
		} else {
			destX = getX() + 20;
		}
	}

	private void updateExplosions(long frameTime) {
		if (this.explosionStarts != null) {
			for (int i = 0; i < this.explosionStarts.length; ++i) {
				// Each slot restarts once its explosion animation has finished since that slot's
				// start, taking new random offsets.
				if (isReady(explosionSprite, explosionAnim, frameTime, this.explosionStarts[i])) {
					this.explosionStarts[i] = frameTime;
					randomizeOffsets(i);
				}
			}
		}

	}

	public final void randomizeOffsets(int index) {
		// Kind 4 biases explosions to the right; others spread evenly around the centre.
		if (kind == 4) {
			this.offsetX[index] = TrigMath.randomRange(-7, 60);
		} else {
			this.offsetX[index] = TrigMath.randomRange(-37, 37);
		}

		this.offsetY[index] = TrigMath.randomRange(-53, 53);
	}

	public static boolean isReady(Animator animator, int anim, long frameTime, long startedAt) {
		// Elapsed time is cast to int before asking the animator.
		return animator.isFinished(anim, (int) (frameTime - startedAt));
	}

	public final void setupProjectile(long frameTime, GameScreen screen, int targetX, int targetY, int behaviorId, int count) {
		Sprite[] bullets = GameScreen.getMissileSprites();
		int seqIndex = 0;

		// Fills up to count empty or dead missile slots, giving each seqIndex 0, 1, and so on,
		// which sets the direction or lane; if the pool runs out fewer are spawned.
		for (int i = 0; i < bullets.length; ++i) {
			if (bullets[i] == null || !bullets[i].alive) {
				if (bullets[i] == null) {
					bullets[i] = new MissileSprite();
				}

				switch (behaviorId) {
					case 13:
						spawnPuff(frameTime, screen, bullets[i]);
						break;
					case 16:
						spawnTrail(frameTime, screen, targetX, targetY, bullets[i], seqIndex);
						break;
					case 17:
						spawnSpark(frameTime, screen, targetX, targetY, bullets[i]);
						break;
					case 18:
						spawnDust(frameTime, screen, targetX, targetY, bullets[i]);
						break;
					case 19:
						initWalker(screen.enemy05Fire, frameTime, bullets[i]);
						bullets[i].setX(targetX);
						bullets[i].setY(targetY);
						break;
					case 20:
						spawnSpread(screen.fire03, frameTime, targetX, targetY, bullets[i], seqIndex);
						break;
					case 21:
						spawnArc(frameTime, screen, targetX, targetY, bullets[i], this.aimMode);
						break;
					case 23:
						initAimedShot(screen.fire02, frameTime, screen, bullets[i], 5, 14);
						bullets[i].setX(targetX);
						bullets[i].setY(targetY);
						break;
					case 24:
						spawnSpread(screen.dandan, frameTime, targetX, targetY, bullets[i], seqIndex);
						((MissileSprite) bullets[i]).damage = this.getMissileDamage();
						break;
					case 25:
						spawnLaser(screen.fire03, frameTime, targetX, targetY, bullets[i]);
						break;
					case 26:
						spawnFan(screen.dandan, frameTime, targetX, targetY, bullets[i], seqIndex);
						((MissileSprite) bullets[i]).damage = this.getMissileDamage();
						break;
					case 27:
						spawnCircle(screen.dandan, frameTime, bullets[i], seqIndex);
						break;
					case 28:
						spawnBolt(frameTime, screen, targetX, targetY, bullets[i]);
						break;
					case 29:
						initFlyer(screen.enemy05Fire, frameTime, bullets[i]);
						bullets[i].setX(targetX);
						bullets[i].setY(targetY);
						break;
					case 30:
						spawnHomer(screen.enemy05Fire, frameTime, targetX, targetY, bullets[i], seqIndex);
						break;
					case 31:
						spawnWave(screen.bossFire, frameTime, targetX, targetY, bullets[i], seqIndex);
						break;
					case 32:
						initAimedShot(screen.enemy05Fire, frameTime, screen, bullets[i], 5, 14);
						bullets[i].setSprite(12, true, frameTime);
						bullets[i].setX(targetX);
						bullets[i].setY(targetY);
						((MissileSprite) bullets[i]).damage = this.getMissileDamage();
						break;
					case 33:
						spawnRing(frameTime, screen, targetX, targetY, bullets[i]);
						break;
					case 34:
						spawnRocket(frameTime, screen, targetX, targetY, bullets[i]);
						break;
					case 35:
						initRunner(screen.enemy05Fire, frameTime, bullets[i]);
						bullets[i].setX(targetX);
						bullets[i].setY(targetY);
						break;
					case 37:
						spawnLaserTimed(screen.fire01, frameTime, targetX, targetY, bullets[i]);
						break;
					case 38:
						spawnSpread(screen.fire01, frameTime, targetX, targetY, bullets[i], seqIndex);
						break;
					// An unknown id sets nothing up but still counts toward count, and the slot
					// stays free.
					default:
						break;
				}

				++seqIndex;
				if (seqIndex > count - 1) {
					return;
				}
			}
		}

	}

	private void spawnPuff(long frameTime, GameScreen screen, Sprite spr) {
		spr.sprite = screen.dandan;
		spr.activate(frameTime, 3);
		spr.kind = 13; // kind id
		// Moves left at 5 to 10, with y from 38 plus 25 to 176.
		spr.setSpeedX(-1 * TrigMath.randomRange(5, 10));
		spr.setX(TrigMath.randomRange(320, 160));
		spr.setY(38 + TrigMath.randomRange(25, 176));
		spr.setSpeedY(0);
		((MissileSprite) spr).damage = getPuffDamage();
	}

	private void spawnDust(long time, GameScreen screen, int x, int y, Sprite spr) {
		spr.sprite = screen.fire02;
		spr.activate(time, 5);
		spr.kind = 18;
		spr.setX(x);
		spr.setY(y);
		spr.setSpeedY(0);
		((MissileSprite) spr).damage = getDustDamage();
	}

	private static void spawnSpark(long time, GameScreen screen, int posX, int posY, Sprite sprite) {
		sprite.sprite = screen.dandan;
		sprite.activate(time, 4);
		sprite.kind = 17;
		((MissileSprite) sprite).targetX = screen.getHero().getX();
		((MissileSprite) sprite).targetY = screen.getHero().getY();
		sprite.setSpeedX(6);
		sprite.setX(posX);
		sprite.setY(posY);
		sprite.setSpeedY(0);
	}

	private void spawnTrail(long time, GameScreen screen, int posX, int posY, Sprite sprite, int index) {
		sprite.sprite = screen.dandan;
		sprite.activate(time, 2);
		sprite.kind = 16;
		((MissileSprite) sprite).targetX = (0 + TrigMath.randomRange(64, 120));
		((MissileSprite) sprite).targetY = (38 + (index + 1) * 202 / 4);
		sprite.setSpeedX(TrigMath.randomRange(5, 10));
		sprite.setX(posX);
		sprite.setY(posY);
		sprite.setSpeedY(0);
		((MissileSprite) sprite).damage = getMissileDamage();
	}

	private void spawnArc(long time, GameScreen screen, int posX, int posY, Sprite sprite, int lane) {
		sprite.sprite = screen.fire01;
		sprite.setSprite(0, true, time);
		sprite.activate(time, 6);
		sprite.kind = 21; // Behavior ID for arcing projectile
		sprite.setX(posX);
		sprite.setY(posY);
		// Lane 0 angles up, lane 1 flies level and lane 2 angles down, all moving left at 3.
		if (lane == 0) {
			sprite.velY = -(TrigMath.sin(15) * 3);
			sprite.setSpeedX(-3); // Fixed X velocity
		} else if (lane == 1) {
			sprite.setSpeedY(0); // Stationary vertical
			sprite.setSpeedX(-3);
		} else if (lane == 2) {

			sprite.velY = TrigMath.sin(15) * 3;
			sprite.setSpeedX(-3); // Fixed X velocity
		}

		((MissileSprite) sprite).damage = getMissileDamage();
	}

	private void spawnRocket(long time, GameScreen screen, int posX, int posY, Sprite spr) {
		boolean validTurn = false;
		int direction = 0;
		int targetDir = 0;
		spr.sprite = screen.fire03;
		spr.activate(time, 1);
		spr.kind = 34;
		spr.setX(posX);
		spr.setY(posY);
		// aimMode 0 fires straight along baseAngle; 1 turns by a random non-zero step of 15 and
		// remembers it; other modes pick a non-zero step different from lastTurn.
		if (this.aimMode == 0) {
			targetDir = this.baseAngle;
		} else if (this.aimMode == 1) {
			for (; direction == 0; direction = TrigMath.randomRange(-2, 2)) {
			}

			this.lastTurn = direction;
			targetDir = this.baseAngle + direction * 15;
		} else {
			// any non-zero turn that differs from the last one
			while (!validTurn) {
				if ((direction = TrigMath.randomRange(-2, 2)) != 0 && direction != this.lastTurn) {
					validTurn = true;
				}
			}

			targetDir = this.baseAngle + direction * 15;
		}

		// the lower the health, the faster the rocket
		int speed = hp < maxHp / 3 ? 7 : (hp < 2 * maxHp / 3 ? 5 : 3);
		spr.velY = TrigMath.sin(targetDir) * speed;
		spr.velX = TrigMath.cos(targetDir) * speed;
		((MissileSprite) spr).damage = getMissileDamage();
	}

	private void spawnBolt(long time, GameScreen screen, int posX, int posY, Sprite sprite) {
		sprite.sprite = screen.boom02;
		sprite.activate(time, 8);
		sprite.kind = 28;
		sprite.setState((byte) 3, time);
		sprite.setX(posX);
		sprite.setY(posY);
		sprite.setSpeedX(-3);
		((MissileSprite) sprite).damage = getContactDamage();
	}

	private void spawnRing(long time, GameScreen screen, int posX, int posY, Sprite sprite) {
		sprite.sprite = screen.fire02;
		sprite.activate(time, 9);
		sprite.kind = 33;
		sprite.setState((byte) 3, time);
		sprite.setX(posX);
		sprite.setY(posY);
		sprite.setSpeedX(-12);
		sprite.setSpeedY(0);
		((MissileSprite) sprite).damage = getMissileDamage();
	}

	private void spawnLaser(Animator animator, long time, int posX, int posY, Sprite sprite) {
		sprite.sprite = animator;
		sprite.activate(time, 1);
		sprite.kind = 25;
		sprite.setSpeedX(-10);
		sprite.setSpeedY(0);
		sprite.setX(posX);
		sprite.setY(posY);
		((MissileSprite) sprite).damage = getContactDamage();
	}

	private void spawnLaserTimed(Animator animator, long time, int posX, int posY, Sprite sprite) {
		sprite.sprite = animator;
		sprite.activate(time, 1);
		sprite.kind = 25;
		sprite.setSpeedX(-10);
		sprite.setSpeedY(0);
		sprite.setX(posX);
		sprite.setY(posY);
		sprite.setSprite(1, true, time);
		((MissileSprite) sprite).damage = getContactDamage();
	}

	private void spawnWave(Animator animator, long time, int posX, int posY, Sprite sprite, int index) {
		sprite.sprite = animator;
		sprite.activate(time, 1);
		sprite.kind = 31;
		sprite.setX(posX);
		sprite.setY(posY);
		// Chooses sprites 7 to 14 by index: index 0 gives 9, index 6 gives 7 and index 7 gives 8.
		sprite.setSprite(7 + (index + 9 - 7) % 8, true, time);
		((MissileSprite) sprite).velX = 13 * TrigMath.cos(index * 45);
		((MissileSprite) sprite).velY = 13 * TrigMath.sin(index * 45);
		((MissileSprite) sprite).damage = getMissileDamage();
	}

	private void spawnCircle(Animator animator, long time, Sprite sprite, int lane) {
		sprite.sprite = animator;
		sprite.activate(time, 1);
		sprite.kind = 27;
		sprite.setY(-58);
		sprite.setSpeedX(0);
		sprite.setSpeedY(6);
		// Lanes are spaced 70 apart and wrap at 320: baseX 200 with lane 2 gives 20; they fall
		// from y -58 at speed 6.
		sprite.setX((0 + this.baseX + 70 * lane) % 320);
		sprite.setSprite(5, true, time);
		((MissileSprite) sprite).damage = getContactDamage();
	}

	private static void spawnFan(Animator animator, long time, int posX, int posY, Sprite sprite, int angle) {
		sprite.sprite = animator;
		sprite.activate(time, 1);
		sprite.kind = 14;
		sprite.setX(posX);
		sprite.setY(posY);
		// Twelve directions step around the circle, and each pair of speeds adds up to 9 in
		// absolute value.
		if (angle == 0) {
			sprite.setSpeedY(0);
			sprite.setSpeedX(-9);
		} else if (angle == 1) {
			sprite.setSpeedY(-3);
			sprite.setSpeedX(-6);
		} else if (angle == 2) {
			sprite.setSpeedY(-6);
			sprite.setSpeedX(-3);
		} else if (angle == 3) {
			sprite.setSpeedY(-9);
			sprite.setSpeedX(0);
		} else if (angle == 4) {
			sprite.setSpeedY(-6);
			sprite.setSpeedX(3);
		} else if (angle == 5) {
			sprite.setSpeedY(-3);
			sprite.setSpeedX(6);
		} else if (angle == 6) {
			sprite.setSpeedY(0);
			sprite.setSpeedX(9);
		} else if (angle == 7) {
			sprite.setSpeedY(3);
			sprite.setSpeedX(6);
		} else if (angle == 8) {
			sprite.setSpeedY(6);
			sprite.setSpeedX(3);
		} else if (angle == 9) {
			sprite.setSpeedY(9);
			sprite.setSpeedX(0);
		} else if (angle == 10) {
			sprite.setSpeedY(6);
			sprite.setSpeedX(-3);
		} else if (angle == 11) {
			sprite.setSpeedY(3);
			sprite.setSpeedX(-6);
		}

		sprite.setSprite(0, true, time);
	}

	private void spawnSpread(Animator animator, long time, int posX, int posY, Sprite sprite, int direction) {
		sprite.sprite = animator;
		sprite.activate(time, 1);
		sprite.kind = 14;
		sprite.setX(posX);
		sprite.setY(posY);
		// All five directions head left: two upward, two downward and one level.
		if (direction == 0) {
			sprite.setSpeedY(-6);
			sprite.setSpeedX(-3);
		} else if (direction == 1) {
			sprite.setSpeedY(-3);
			sprite.setSpeedX(-6);
		} else if (direction == 2) {
			sprite.setSpeedY(6);
			sprite.setSpeedX(-3);
		} else if (direction == 3) {
			sprite.setSpeedY(3);
			sprite.setSpeedX(-6);
		} else if (direction == 4) {
			sprite.setSpeedY(0);
			sprite.setSpeedX(-9);
		}

		sprite.setSprite(0, true, time);
		((MissileSprite) sprite).damage = getMissileDamage();
	}

	private void spawnHomer(Animator animator, long time, int posX, int posY, Sprite sprite, int index) {
		sprite.sprite = animator;
		sprite.activate(time, 1);
		sprite.kind = 30;
		sprite.setX(posX);
		sprite.setY(posY);
		sprite.setSprite(12, true, time);
		// Homers orbit this boss with no lifetime limit, spaced 90 apart by index, at a radius
		// equal to the boss's box height.
		sprite.target = this;
		((MissileSprite) sprite).lifetime = -1L;
		((MissileSprite) sprite).orbitAngle = index * 90;
		((MissileSprite) sprite).orbitRadius = this.getBox(time, 0).height;
		((MissileSprite) sprite).damage = getContactDamage();
	}

	public final void applyStatRow(short unitType, short variant) {
		// Every matching row is applied in turn, so the last match wins; statTable must already be
		// loaded.
		for (int i = 0; i < statTable.length; ++i) {
			if (statTable[i][0] == unitType && statTable[i][1] == variant) {
				this.applyStats(statTable[i]);
			}
		}

	}

	public final void applyStats(short[] values) {
		// Columns 6 to 8 are not read; column 14 is the health.
		this.variant = values[1];
		this.exp = values[2];
		this.coinValue = values[3];
		this.gaugeValue = values[4];
		this.armDamage = values[5];
		this.missileDamage = values[9];
		this.contactDamage = values[10];
		this.puffDamage = values[11];
		this.dustDamage = values[12];
		this.deathDelay = values[13];
		this.setHealth(values[14]);
	}

	private void setHealth(short health) {
		// Health of zero or below leaves hp and maxHp as they were.
		if (health > 0) {
			this.hp = health;
			this.maxHp = this.hp;
		}
	}

	public final int getArmDamage() {
		// Any stat of zero or below falls back to 4 damage.
		return this.armDamage > 0 ? this.armDamage : 4;
	}

	public final int getMissileDamage() {
		return this.missileDamage > 0 ? this.missileDamage : 4;
	}

	public final int getContactDamage() {
		return this.contactDamage > 0 ? this.contactDamage : 4;
	}

	public final int getPuffDamage() {
		return this.puffDamage > 0 ? this.puffDamage : 4;
	}

	public final int getDustDamage() {
		return this.dustDamage > 0 ? this.dustDamage : 4;
	}

	public final int getExp() {
		if (this.exp > 0) {
			int index = Game.phase;
			// A stage limit of -1 means no cap; otherwise a hero whose stat 8 exceeds the limit
			// earns just 1 exp.
			if (Tables.stageLimits[index] == -1) {
				return this.exp;
			} else {
				GameMain.getInstance().getHero();
				return Hero.getStats()[8] > Tables.stageLimits[index] ? 1 : this.exp;
			}
		} else {
			return 0;
		}
	}

	public final int getCoinValue() {
		// Negative table values are clamped to 0, so no loot value is ever negative.
		return this.coinValue > 0 ? this.coinValue : 0;
	}

	public final int getGaugeValue() {
		return this.gaugeValue > 0 ? this.gaugeValue : 0;
	}
}
