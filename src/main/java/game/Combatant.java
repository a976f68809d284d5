/*
 * Runs one enemy on top of the shared Boss logic, keyed by its kind. activate resets every
 * per-life field and enters state 0. setPosition maps percent coordinates to pixels and starts the
 * walk home (state 4) or, for an off-screen home, state 15. Each tick, update handles states 1, 2,
 * 3, 9, 10, 11, 19 and 20 here and passes the rest to Boss.updateState, while setState adds
 * per-state setup after the Boss version has run. Hits come through onCollide and the hero's
 * onEventEnd: a boss at zero hp goes to state 5 for its explosions, and any other kind goes to
 * onKilled.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * The enemy. Boss holds the shared AI; this class runs it and adds the states
 * the cycles set that Boss.updateState leaves out: 1 move to destX/destY,
 * 2 charge, 3 and 19 attacks, 20 guard lost.
 */
public final class Combatant extends Boss {
    // projectile of each kind's attack (state 3) and second attack (state 19); 0 = none
    private static final byte[] SHOTS = {24, 23, 26, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 17, 20, 0, 21, 27, 29, 19, 30,
            31, 32, 34, 0, 0, 0, 0, 0, 0, 35, 0, 0, 38, 24, 23, 17, 26, 20, 0, 21, 25, 0, 0, 0, 0, 0};
    /**
     * Indexed by kind just like SHOTS. A 0 means state 19 fires nothing, because fire skips id 0
     * unless dropping has swapped in 18.
     */
    private static final byte[] SHOTS2 = {0, 25, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22, 28, 33, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 37, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Loads the stat table that Boss reads from stats.dat, and resets comboBarTime to -1 until a
     * state 10 or 11 tick stores a clock time in it.
     */
    public static void init() {
        Boss.loadStatTable(ResourceLoader.getInstance().readBytes("stats.dat"));
        Boss.comboBarTime = -1L;
    }

    /**
     * A reused instance keeps nothing from its last life, since every per-life field is reset
     * here. kind is not reset, and isBoss reads it below, so kind must be set before activate for
     * a boss to claim activeSprite and clear the progress fields.
     */
    public void activate(long time, int side) {
        this.side = side;
        alive = true;
        suspended = false;
        hp = 10;
        maxHp = 10;
        typeId = -1;
        target = null;
        followerSprite = null;
        explosionStarts = null;
        effectHits = -1;
        flags = 0;
        subState = -1;
        prevState = -1;
        stateCode = 10;
        idleCount = 0;
        aimMode = 0;
        baseAngle = 180;
        firstTick = true;
        paused = true;
        canRetreat = false;
        arrived = false;
        activeTime = 0;
        divisor = 1;
        shiftBits = 2;
        speedFactor = 2;
        // Four fixed slots; in state 12, render draws one frame at each slot.
        positionsX = new int[4];
        positionsY = new int[4];
        velX = velY = accelX = accelY = 0;
        // Drops any damage digits left from an earlier life.
        clearDigits();
        if (isBoss()) {
            activeSprite = this;
            GameScreen screen = GameMain.getInstance();
            screen.progressFill = 0;
            screen.progressWidth = 0;
            screen.progressDone = false;
        }
        // The state is entered last, after all fields are set. Its case 0 raises idleCount from 0
        // to 1.
        setState((byte) 0, time);
    }

    /**
     * These kinds die through state 5 and its explosions; every other kind goes straight to
     * onKilled.
     */
    private boolean isBoss() {
        return kind == 3 || kind == 4 || kind == 26 || kind == 32 || kind == 39 || kind == 42 || kind == 43
                || kind == 45 || kind == 46;
    }

    // spawn point and home in percent of the play area; a home off screen makes a passer-by
    public final void setPosition(short x, short y, short homeX, short homeY, short speed) {
        // The x percent spans the full 320 px width. The y percent spans a 202 px band that starts
        // at 38, so y = 50 gives 38 + 101 = 139 and x = 50 gives 160, with integer division
        // truncating.
        setX(x * 320 / 100);
        setY(38 + y * 202 / 100);
        goalX = homeX * 320 / 100;
        goalY = 38 + homeY * 202 / 100;
        destX = goalX;
        destY = goalY;
        // A speed of 0 or below keeps the current speedFactor, which is 2 after activate.
        if (speed > 0) {
            speedFactor = speed;
        }
        // Takes the owner held in Target.pendingUnit; for kind 2, that owner being alive keeps the
        // shield up in update.
        target = Target.pendingUnit;
        canRetreat = homeX < 0 || homeX > 100;
        // No time is passed in, so the state change is stamped with the sprite's existing
        // startTime.
        setState((byte) (canRetreat ? 15 : 4), startTime);
    }

    public final void setDropFlags(short dropFlags) {
        // activate sets flags back to 0, so this call only takes effect after activate.
        flags = dropFlags;
    }

    // level command 3: walk to (x, y), wait there, then go on with the cycle
    public final void order(long time, int x, int y) {
        // Orders are ignored in state 5 and state 7.
        if (state == 5 || state == 7) {
            return;
        }
        goalX = x;
        goalY = y;
        setState((byte) 4, time);
    }

    /**
     * The old state is read before super.setState changes it, so that case 0 can tell which state
     * it came from.
     */
    public void setState(byte s, long time) {
        byte before = state;
        super.setState(s, time);
        switch (s) {
        case 0:
            stateStart = time;
            idleCount++;
            velX = velY = 0;
            // an attack is over: the cycle picks its next step
            if (before != 0 && before != 1 && before != 4) {
                subState = -1;
            }
            setSprite(0, true, time);
            break;
        case 3:
        case 19:
            // Lets attack fire exactly once during this animation.
            firstTick = true;
            // These animations don't loop, so isAnimDone becomes true and attack can return to
            // state 0.
            setSprite(s == 3 ? 13 : 14, false, time);
            break;
        case 4:
            activeTime = 0;
            arrived = false;
            setSprite(0, true, time);
            break;
        case 5:
            // Prepares three explosion slots. explosionStarts stays null in other states, and
            // render only reads it in state 5.
            explosionSprite = GameMain.getInstance().boom01;
            explosionAnim = 0;
            explosionStarts = new long[3];
            offsetX = new int[3];
            offsetY = new int[3];
            break;
        case 8:
            setSprite(8, false, time);
            break;
        case 9:
            // Every entry into state 9 raises aimMode by one.
            aimMode++;
            firstTick = true;
            setSprite(9, false, time);
            break;
        case 10:
            setSprite(5, false, time);
            break;
        case 11:
            firstTick = true;
            setSprite(6, false, time);
            break;
        case 12:
            setSprite(8, true, time);
            break;
        }
    }

    public void update(long time, Sprite[] sprites, GameScreen screen) {
        // While suspended or frozen, nothing runs, not even updateEffect.
        if (suspended || screen.frozen) {
            return;
        }
        // A boss claims activeSprite again on every tick, except while in state 7.
        if (isBoss() && state != 7) {
            activeSprite = this;
        }
        switch (state) {
        case 1:
            faceTarget(time);
            // When the destination is reached, subState is saved in prevState. State 0 keeps
            // subState here because the previous state was 1.
            if (reachesTarget(destX, destY, speedFactor, time, false)) {
                prevState = subState;
                setState((byte) 0, time);
            }
            break;
        case 2:
            charge(time, screen);
            break;
        case 3:
        case 19:
            attack(time, screen);
            break;
        case 9:
            // State 9 moves by its current velocity before the Boss logic runs.
            setX(getX() + getDx());
            setY(getY() + getDy());
            updateState(time, sprites, screen);
            break;
        case 10:
            comboBarTime = time;
            comboBarMode = 1;
            updateState(time, sprites, screen);
            break;
        case 11:
            // the barrage of state 11 lasts 3 s; the combo bar shows what is left of it
            if (time - startTime > 3000) {
                screen.getHero().onEventEnd(time, 2);
                setState((byte) 0, time);
            } else {
                comboBarTime = time;
                comboBarMode = 0;
                comboBarFill = (int) (100 - (time - startTime) / 30);
                updateState(time, sprites, screen);
            }
            break;
        case 20:
            // Sends it past the right edge (320) with canRetreat set, just as setPosition does for
            // a home above 100%.
            goalX = 360;
            canRetreat = true;
            setState((byte) 15, time);
            break;
        default:
            updateState(time, sprites, screen);
        }
        // a guarded enemy's owner shields it; the shield comes back while the owner lives
        if (kind == 2 && target != null && target.alive && effectHits < 0) {
            setEffect(screen.dun, time);
        }
        updateEffect(time);
    }

    private void charge(long time, GameScreen screen) {
        // A charge that is not yet moving starts moving left at twice speedFactor; for example,
        // speedFactor 2 gives -4 px per tick.
        if (getDx() == 0 && getDy() == 0) {
            setSpeedX(-2 * speedFactor);
        }
        setX(getX() + getDx());
        setY(getY() + getDy());
        Hero hero = screen.getHero();
        if (collides(time, hero, 0, 0)) {
            // Kinds 27 and 28 hit with type 10, and every other kind with type 8.
            hero.onCollide(getContactDamage(), kind == 27 || kind == 28 ? 10 : 8, overlapBox(time, hero, 0, 0), time);
            setState((byte) 7, time);
            setSprite(2, false, time);
        } else if (getX() < -40 || getX() > 360 || getY() < 0 || getY() > 280) {
            // Leaving the -40..360 by 0..280 area ends the charger without onKilled.
            alive = false;
        }
    }

    private void attack(long time, GameScreen screen) {
        // The shot leaves from the sprite position plus the offset of hitbox 1. It fires on the
        // first tick that has that box, not necessarily the first tick of the state.
        Hitbox c = getBox(time, 1);
        if (firstTick && c != null) {
            firstTick = false;
            int id = state == 3 ? SHOTS[kind] : SHOTS2[kind];
            // dropping swaps in projectile 18 for one shot and then clears itself.
            if (dropping) {
                id = 18;
                dropping = false;
            }
            fire(time, screen, id, getX() + c.x, getY() + c.y);
        }
        if (isAnimDone(time)) {
            setState((byte) 0, time);
        }
    }

    private void fire(long time, GameScreen screen, int id, int x, int y) {
        // The shot takes the first dead or empty missile slot, creating the sprite if the slot is
        // null. When every slot is busy, nothing is fired.
        if (id == 22) {
            // the grab is not one of setupProjectile's kinds
            Sprite[] slots = GameScreen.getMissileSprites();
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] == null || !slots[i].alive) {
                    if (slots[i] == null) {
                        slots[i] = new MissileSprite();
                    }
                    initAimedShot(screen.fire02, time, screen, slots[i], 4, 22);
                    slots[i].setX(x);
                    slots[i].setY(y);
                    return;
                }
            }
            return;
        }
        if (id == 21 || id == 34) {
            aimMode = TrigMath.randomRange(0, 2);
        }
        if (id == 27) {
            baseX = TrigMath.randomRange(0, 69);
        }
        // Gives the number of projectiles per id: 26 fires 12, 31 fires 8, 20, 24 and 38 fire 5,
        // 27 and 30 fire 4, and the rest fire 1.
        int count = id == 26 ? 12 : id == 31 ? 8 : id == 20 || id == 24 || id == 38 ? 5 : id == 27 || id == 30 ? 4 : 1;
        if (id != 0) {
            setupProjectile(time, screen, x, y, id, count);
        }
    }

    public void onCollide(int damage, int type, Hitbox box, long time) {
        // Hits are ignored once it is dead or in state 5 or 7.
        if (!alive || state == 5 || state == 7) {
            return;
        }
        hp -= damage;
        clearDigits();
        setDigits(damage, time);
        if (hp <= 0) {
            // Hp is clamped at zero: with 10 hp, a hit of 14 leaves 0, and a boss enters state 5.
            hp = 0;
            if (isBoss()) {
                setState((byte) 5, time);
            } else {
                onKilled(time);
            }
        }
    }

    // the end of the hero's specials: meteor 0, clones 1, banner 3, lightning 4
    public void onEventEnd(long time, int event) {
        if (event == 0 || event == 1 || event == 3 || event == 4) {
            // Each of these events hits with the hero's attack value and no hitbox; other events
            // do nothing.
            onCollide(GameMain.getInstance().getHero().getAttack(), 0, null, time);
        }
    }

    public void render(Graphics g, long time) {
        // The state 12 frames at the four positions and the arm are drawn before the body, so the
        // body covers them.
        if (state == 12) {
            for (int i = 0; i < positionsX.length; i++) {
                sprite.drawFrame(g, 12, 0L, positionsX[i], positionsY[i], true);
            }
            sprite.drawFrame(g, 12, 0L, armX, armY, true);
        }
        super.render(g, time);
        if (state == 5) {
            for (int i = 0; i < explosionStarts.length; i++) {
                // The explosions are placed relative to a point 32 px above the sprite. The damage
                // digits are drawn last, on top of everything.
                explosionSprite.drawFrame(g, explosionAnim, time - explosionStarts[i], getX() + offsetX[i],
                        getY() - 32 + offsetY[i], false);
            }
        }
        renderDigits(g, time);
    }
}
