/*
 * Runs one projectile sprite from its activation, through flight and impact, to its removal.
 * activate resets the fields and calls setState, which picks an animation according to side.
 * update is called each frame and branches on state: 0 is flight (move, then the kind-specific
 * rules in updateByKind, then hit tests), 1 is the impact burst, 2 holds a grabbed hero, and 3
 * waits or re-aims. Player shots (side 0) test against live side-1 sprites, and every other side
 * tests against the hero. spawnCross and spawnScatter refill null or dead entries of the shared
 * array from GameScreen.getMissileSprites, so new shots reuse old objects.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MissileSprite extends Sprite {
    /**
     * Destination for kinds 16 and 17, which updateByKind steers toward with moveToward; targetY
     * pairs with it.
     */
    public int targetX;
    public int targetY;
    /**
     * Damage dealt to the hero on a hit; activate sets it to 4, spawnScatter copies it from the
     * parent, and kind 35 deals four times this value.
     */
    public int damage;
    /**
     * For kind 30 it is the orbit duration in ms, where -1 (set by activate) means orbit with no
     * time limit; kind 35 reuses it to store the elapsed-second index of its last volley.
     */
    public long lifetime;
    /**
     * Kind 30 circles its target at this radius; the radius goes through TrigMath.fromFixed after
     * it is multiplied by a sine or cosine.
     */
    public int orbitRadius;
    /**
     * Current orbit angle, 0..359, advanced 15 per frame so one lap takes 24 frames.
     */
    public int orbitAngle;

    /**
     * side is assigned before setState because setState dispatches on it; kind is reset to 0
     * first, so the default branch picks animation 0, and callers that want another kind must set
     * it after this call.
     */
    public final void activate(long now, int side) {
        this.side = side;
        this.kind = 0;
        this.setState((byte) 0, now);
        this.alive = true;
        this.damage = 4;
        this.lifetime = -1L;
        this.orbitRadius = 40;
        this.orbitAngle = 0;
    }

    /**
     * Sides 2 to 9 have their own animation tables; sides 0, 1 and any other value use
     * setStateDefault, which depends on the current kind.
     */
    public final void setState(byte event, long now) {
        switch (this.side) {
            case 2 -> this.setStateSide2(event, now);
            case 3 -> this.setStateSide3(event, now);
            case 4 -> this.setStateSide4(event, now);
            case 5 -> this.setStateSide5(event, now);
            case 6 -> this.setStateSide6(event, now);
            case 7 -> this.setStateSide7(event, now);
            case 8 -> this.setStateSide8(event, now);
            case 9 -> this.setStateSide9(event, now);
            default -> this.setStateDefault(event, now);
        }
    }

    /**
     * Side 6 maps event 1 to non-looping animation 1 and every other event to looping animation 0;
     * like sides 5, 7, 8 and 9, it records startTime itself before delegating.
     */
    private void setStateSide6(byte event, long now) {
        this.startTime = now;
        super.setState(event, now);
        switch (event) {
            case 0:
                this.setSprite(0, true, now);
                return;
            case 1:
                this.setSprite(1, false, now);
                return;
            default:
                this.setSprite(0, true, now);
        }
    }

    /**
     * Side 7 plays animation 2 once for events 1 and 2, and loops animation 3 otherwise.
     */
    private void setStateSide7(byte event, long now) {
        this.startTime = now;
        super.setState(event, now);
        switch (event) {
            case 0:
                this.setSprite(3, true, now);
                return;
            case 1:
                this.setSprite(2, false, now);
                return;
            case 2:
                this.setSprite(2, false, now);
                return;
            default:
                this.setSprite(3, true, now);
        }
    }

    /**
     * Side 8 reacts to event 3 rather than 1, so event 1 falls to the default and keeps looping
     * animation 0.
     */
    private void setStateSide8(byte event, long now) {
        this.startTime = now;
        super.setState(event, now);
        switch (event) {
            case 0:
                this.setSprite(0, true, now);
                return;
            case 3:
                this.setSprite(1, false, now);
                return;
            default:
                this.setSprite(0, true, now);
        }
    }

    /**
     * Side 9 leaves the animation unchanged for event 2 and any unlisted event; only events 0, 1
     * and 3 select an animation.
     */
    private void setStateSide9(byte event, long now) {
        this.startTime = now;
        super.setState(event, now);
        switch (event) {
            case 0:
                this.setSprite(6, true, now);
                return;
            case 1:
                this.setSprite(0, false, now);
                return;
            case 2:
            default:
                return;
            case 3:
                this.setSprite(5, false, now);
        }
    }

    /**
     * The switch picks nothing, so side 5 always ends up on looping animation 12 whatever the
     * event.
     */
    private void setStateSide5(byte event, long now) {
        this.startTime = now;
        super.setState(event, now);
        switch (event) {
            case 0:
                break;
            default:
                break;
        }
        this.setSprite(12, true, now);
    }

    /**
     * Sides 4 and 3 share one table: looping animation 3, or animation 0 once for event 1.
     */
    private void setStateSide4(byte event, long now) {
        super.setState(event, now);
        switch (event) {
            case 0:
                this.setSprite(3, true, now);
                return;
            case 1:
                this.setSprite(0, false, now);
                return;
            default:
                this.setSprite(3, true, now);
        }
    }

    private void setStateSide3(byte event, long now) {
        super.setState(event, now);
        switch (event) {
            case 0:
                this.setSprite(3, true, now);
                return;
            case 1:
                this.setSprite(0, false, now);
                return;
            default:
                this.setSprite(3, true, now);
        }
    }

    /**
     * Side 2 loops animation 1, and plays animation 0 once for event 1.
     */
    private void setStateSide2(byte event, long now) {
        super.setState(event, now);
        switch (event) {
            case 0:
                this.setSprite(1, true, now);
                return;
            case 1:
                this.setSprite(0, false, now);
                return;
            default:
                this.setSprite(1, true, now);
        }
    }

    /**
     * Event 0 loops the animation numbered by kind, so kind must already be set when this runs;
     * event 1 plays animation 0 once, and anything else loops animation 0.
     */
    private void setStateDefault(byte event, long now) {
        super.setState(event, now);
        switch (event) {
            case 0:
                this.setSprite(this.kind, true, now);
                return;
            case 1:
                this.setSprite(0, false, now);
                return;
            default:
                this.setSprite(0, true, now);
        }
    }

    /**
     * Fires up to four kind-14 shots from this position, one per diagonal, into free slots taken
     * in array order; with fewer than four free slots, only the first directions are used. These
     * shots keep the damage of 4 set by activate.
     */
    private void spawnCross(long now, GameScreen screen) {
        int spawned = 0;
        Sprite[] slots = GameScreen.getMissileSprites();
        int i = 0;
        while (i < slots.length) {
            if ((slots[i] == null) || (!slots[i].alive)) {
                if (slots[i] == null) {
                    slots[i] = new MissileSprite();
                }
                slots[i].sprite = screen.fire01;
                // activate resets kind to 0, so kind 14 has to be assigned after it, not before.
                slots[i].activate(now, 1);
                slots[i].kind = 14;
                slots[i].setX(this.getX());
                slots[i].setY(this.getY());
                // one shot per diagonal direction
                switch (spawned) {
                    case 0:
                        slots[i].setSpeedY(3);
                        slots[i].setSpeedX(3);
                        break;
                    case 1:
                        slots[i].setSpeedY(-3);
                        slots[i].setSpeedX(3);
                        break;
                    case 2:
                        slots[i].setSpeedY(3);
                        slots[i].setSpeedX(-3);
                        break;
                    case 3:
                        slots[i].setSpeedY(-3);
                        slots[i].setSpeedX(-3);
                        break;
                }
                ++spawned;
                // Stops after the fourth shot so that other free slots stay unused.
                if (spawned > 3) {
                    return;
                }
            }
            ++i;
        }
    }

    /**
     * Fires count kind-36 shots at random angles, each inheriting this shot's damage. Velocity
     * goes straight into velX/velY because move advances kind 36 by those raw fields. Even with
     * count 0 or less, one shot is fired when a slot is free, because the stop test runs only
     * after a spawn.
     */
    private void spawnScatter(long now, GameScreen screen, int count) {
        int spawned = 0;
        Sprite[] slots = GameScreen.getMissileSprites();
        int i = 0;
        while (i < slots.length) {
            if ((slots[i] == null) || (!slots[i].alive)) {
                if (slots[i] == null) {
                    slots[i] = new MissileSprite();
                }
                slots[i].sprite = screen.fire01;
                slots[i].activate(now, 1);
                slots[i].kind = 36;
                slots[i].setX(this.getX());
                slots[i].setY(this.getY());
                int angle = TrigMath.randomRange(0, 360);
                slots[i].velY = (TrigMath.sin(angle) * 3);
                slots[i].velX = (TrigMath.cos(angle) * 3);
                ((MissileSprite) slots[i]).damage = this.damage;
                ++spawned;
                // Example: with count 3, the check passes after the third spawn (3 > 2) and the
                // method returns.
                if (spawned > count - 1) {
                    return;
                }
            }
            ++i;
        }
    }

    /**
     * Called once per frame; a suspended shot neither moves nor collides.
     */
    public final void update(long now, Sprite[] sprites, GameScreen screen) {
        if (this.suspended) {
        } else {
            switch (this.state) {
                case 0: {
                    // Movement comes first, then the kind rules (which may kill the shot, switch
                    // it to state 1, or move it themselves), and only then the hit tests.
                    this.move();
                    this.updateByKind(now, sprites, screen);
                    if (this.side == 0) {
                        // Kind 11 player shots never hit enemies; once past x 80 and y 139, for
                        // example at (81,140), they burst, raise the overlay flash and drift at
                        // (1,1).
                        if (this.kind == 11) {
                            if ((this.getX() <= 80) || (this.getY() <= 139)) {
                            } else {
                                this.setState((byte) 1, now);
                                Game.getInstance().overlayFlash = true;
                                this.setSprite(4, false, now);
                                this.setSpeedX(1);
                                this.setSpeedY(1);
                            }
                        } else {
                            // player shot: test against enemy sprites
                            int i = 0;
                            // Only live side-1 sprites that are not kind 31 can be hit; the method
                            // returns at the first hit, so a shot damages one enemy at most.
                            while (i < sprites.length) {
                                if ((sprites[i] != null) && ((sprites[i].alive) && ((sprites[i].side == 1) && (sprites[i].kind != 31)))) {
                                    // Kind-4 enemies are tested box by box against their current
                                    // frame's hitboxes, and only boxes of type 0 count.
                                    if (sprites[i].kind == 4) {
                                        Vector boxes = sprites[i].sprite.getHitboxes(sprites[i].spriteAnim, now, sprites[i].mirrored);
                                        Hitbox ownBox = new Hitbox();
                                        Hitbox otherBox = new Hitbox();
                                        ownBox.set(this.getX(), this.getY(), this.getBox(now, 0));
                                        int j = 0;
                                        while (j < boxes.size()) {
                                            Hitbox box = (Hitbox) boxes.elementAt(j);
                                            if (0 == box.type) {
                                                otherBox.set(sprites[i].getX(), sprites[i].getY(), box);
                                                if (!Hitbox.intersects(otherBox, ownBox)) {
                                                } else {
                                                    // Damage comes from the hero's shot damage, not
                                                    // this.damage; kind 15 shots switch to the burst
                                                    // state but deal no damage.
                                                    if (this.kind != 15) {
                                                        sprites[i]
                                                                .onCollide(Game.getInstance().getHero().getShotDamage(), 0,
                                                                        otherBox, now);
                                                    }
                                                    this.setState((byte) 1, now);
                                                    switch (this.kind) {
                                                        // Kind 15 picks animation 3 or 4 at random and
                                                        // drifts off at (1,-1); every other kind swaps its
                                                        // sprite sheet to boom01 for the burst.
                                                        case 15: {
                                                            this.setSprite(3 + TrigMath.randomRange(0, 1), false,
                                                                    now);
                                                            this.setSpeedX(1);
                                                            this.setSpeedY(-1);
                                                            break;
                                                        }
                                                        default: {
                                                            this.sprite = screen.boom01;
                                                        }
                                                    }
                                                    return;
                                                }
                                            }
                                            ++j;
                                        }
                                    } else if (sprites[i].effectCollides(now, this)) {
                                        this.setState((byte) 1, now);
                                        this.setSpeedX(1);
                                        switch (this.kind) {
                                            case 15: {
                                                this.setSprite(3 + TrigMath.randomRange(0, 1), false, now);
                                                this.setSpeedX(1);
                                                this.setSpeedY(-1);
                                                break;
                                            }
                                            default: {
                                                this.sprite = screen.boom01;
                                            }
                                        }
                                        if (this.kind == 15) {
                                        } else {
                                            sprites[i].tickEffect();
                                        }
                                        return;
                                    } else if (!this.collides(now, sprites[i], 0, 0)) {
                                    } else {
                                        this.setState((byte) 1, now);
                                        if (this.kind == 15) {
                                        } else {
                                            // The overlap rectangle between the two sprites is
                                            // passed as the hit area.
                                            sprites[i]
                                                    .onCollide(Game.getInstance().getHero().getShotDamage(), 0,
                                                            this.overlapBox(now, sprites[i], 0, 0), now);
                                        }
                                        this.setSpeedX(1);
                                        switch (this.kind) {
                                            case 15: {
                                                this.setSprite(3 + TrigMath.randomRange(0, 1), false, now);
                                                this.setSpeedX(1);
                                                this.setSpeedY(-1);
                                                break;
                                            }
                                            default: {
                                                this.sprite = screen.boom01;
                                            }
                                        }
                                        return;
                                    }
                                }
                                ++i;
                            }
                        }
                    } else {
                        // enemy shot: test against the hero
                        int checkHit = 1;
                        // Kinds 18, 22, 33 and 30 never go through the effect test and can reach
                        // the hero directly.
                        if ((this.kind != 18) && (this.kind != 22) && (this.kind != 33) && (this.kind != 30)
                                && screen.getHero().effectCollides(now, this)) {
                            switch (this.kind) {
                                case 16: {
                                    // Kind 16 can already be in state 1 here, because updateByKind
                                    // switches it on arrival earlier in the same frame; it is not
                                    // switched again.
                                    if (this.state == 1) {
                                        screen.getHero().tickEffect();
                                    } else {
                                        this.setState((byte) 1, now);
                                        screen.getHero().tickEffect();
                                    }
                                    checkHit = 0;
                                    break;
                                }
                                case 18: {
                                    break;
                                }
                                case 21: {
                                    this.setState((byte) 1, now);
                                    this.setSpeedX(-1);
                                    this.setSpeedY(0);
                                    screen.getHero().tickEffect();
                                    checkHit = 0;
                                    break;
                                }
                                case 22: {
                                    break;
                                }
                                case 25: {
                                    this.setState((byte) 1, now);
                                    this.setSpeedX(-1);
                                    this.setSpeedY(0);
                                    this.setSprite(1, false, now);
                                    screen.getHero().tickEffect();
                                    checkHit = 0;
                                    break;
                                }
                                default: {
                                    this.setState((byte) 1, now);
                                    this.setSpeedX(-1);
                                    this.setSpeedY(0);
                                    this.sprite = screen.boom00;
                                    screen.getHero().tickEffect();
                                    checkHit = 0;
                                }
                            }
                        }
                        // The direct-hit table: most kinds burst on contact, while 18 and 30 deal
                        // damage and keep flying, so they strike on every overlapping frame that
                        // this code sees.
                        if (checkHit != 0) {
                            if (!this.collides(now, screen.getHero(), 0, 0)) {
                            } else {
                                switch (this.kind) {
                                    case 16: {
                                        if (this.state != 1) {
                                            this.setState((byte) 1, now);
                                        }
                                        screen.getHero()
                                                .onCollide(this.damage, 0, this.overlapBox(now, screen.getHero(), 0, 0), now);
                                        break;
                                    }
                                    case 18: {
                                        screen.getHero()
                                                .onCollide(this.damage, 0, this.overlapBox(now, screen.getHero(), 0, 0), now);
                                        break;
                                    }
                                    case 21: {
                                        this.setState((byte) 1, now);
                                        this.setSpeedX(-1);
                                        this.setSpeedY(0);
                                        screen.getHero()
                                                .onCollide(this.damage, 12, this.overlapBox(now, screen.getHero(), 0, 0), now);
                                        break;
                                    }
                                    case 22: {
                                        // Kind 22 grabs the hero unless the hero is in state 9 or
                                        // dead. It snaps onto the hero, links the two sprites
                                        // through target, starts event 8 on the hero, and stores
                                        // damage as power for state 2 to use up.
                                        if (screen.getHero().state == 9) {
                                        } else {
                                            if (screen.getHero().isDead()) {
                                            } else {
                                                this.setState((byte) 2, now);
                                                this.target = screen.getHero();
                                                this.setX(screen.getHero().getX());
                                                this.setY(screen.getHero().getY());
                                                screen.getHero().target = this;
                                                this.target.onEventStart(now, 8);
                                                this.setPower(this.damage);
                                            }
                                        }
                                        break;
                                    }
                                    case 25: {
                                        this.setState((byte) 1, now);
                                        this.setSpeedX(-1);
                                        this.setSpeedY(0);
                                        this.setSprite(1, false, now);
                                        screen.getHero()
                                                .onCollide(this.damage, 0, this.overlapBox(now, screen.getHero(), 0, 0), now);
                                        break;
                                    }
                                    case 30: {
                                        screen.getHero()
                                                .onCollide(this.damage, 0, this.overlapBox(now, screen.getHero(), 0, 0), now);
                                        break;
                                    }
                                    case 35: {
                                        this.setState((byte) 1, now);
                                        this.setSpeedX(-1);
                                        this.setSpeedY(0);
                                        this.sprite = screen.boom00;
                                        screen.getHero()
                                                .onCollide(this.damage << 2, 0, this.overlapBox(now, screen.getHero(), 0, 0),
                                                        now);
                                        break;
                                    }
                                    default: {
                                        this.setState((byte) 1, now);
                                        this.setSpeedX(-1);
                                        this.setSpeedY(0);
                                        this.sprite = screen.boom00;
                                        screen.getHero()
                                                .onCollide(this.damage, 0, this.overlapBox(now, screen.getHero(), 0, 0), now);
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
                // State 1 plays the impact burst until updateBurst clears alive.
                case 1: {
                    this.updateBurst(now, screen);
                    break;
                }
                // A null target leaves the shot waiting here. A dead hero is released without
                // onEventEnd, while a timeout after 5000 ms or power falling to 0 or below ends
                // event 8 first. Either way both links are cleared before the shot dies.
                case 2: {
                    // holding the grabbed target
                    if (this.target == null) {
                    } else if (((Hero) this.target).isDead()) {
                        this.target.target = null;
                        this.target = null;
                        this.alive = false;
                        return;
                    } else if ((now - this.startTime > 5000) || (this.power <= 0)) {
                        this.target.onEventEnd(now, 8);
                        this.target.target = null;
                        this.target = null;
                        this.alive = false;
                        return;
                    } else {
                        // While held, the hero is pinned to the missile's position each frame.
                        this.target.setX(this.getX());
                        this.target.setY(this.getY());
                    }
                    break;
                }
                // Kind 33 waits for its animation and then resumes flight; other kinds re-aim at
                // the hero once the animation ends.
                case 3: {
                    if (this.kind == 33) {
                        if (!this.isAnimDone(now)) {
                        } else {
                            this.setState((byte) 0, now);
                        }
                    } else {
                        this.homeTowardPlayer(now);
                    }
                }
            }
        }
    }

    /**
     * Keeps the magnitude of velX as the speed, gives full speed to the larger axis of the offset
     * to the hero, and scales the other axis by the ratio, with integer division. Example: speed
     * 6, dx -30, dy 10 gives velX -6 and velY 2. A zero offset sends the shot right at full speed,
     * and a zero velX leaves it stopped.
     */
    private void homeTowardPlayer(long now) {
        if (!this.isAnimDone(now)) {
        } else {
            int dx = Game.getInstance().getHero().getX() - this.getX();
            int dy = Game.getInstance().getHero().getY() - this.getY();
            int absDx = Math.abs(dx);
            int absDy = Math.abs(dy);
            int speed = Math.abs(this.velX);
            if ((absDy == 0) && (absDx == 0)) {
                this.velX = speed;
                this.velY = 0;
            } else if (absDy > absDx) {
                this.velX = (speed * absDx / absDy);
                this.velY = speed;
            } else if (absDy < absDx) {
                this.velX = speed;
                this.velY = (speed * absDy / absDx);
            } else {
                this.velX = speed;
                this.velY = speed;
            }
            // Signs are applied after the magnitudes; an offset of zero on an axis gives the
            // negative sign, but that axis's magnitude is already 0 unless both offsets are 0.
            this.velX = (dx > 0 ? this.velX : -this.velX);
            this.velY = (dy > 0 ? this.velY : -this.velY);
            this.setState((byte) 0, now);
        }
    }

    /**
     * Kind 16 plays animation 0, then animation 2, and dies when that ends; it hurts the hero on
     * every overlapping frame of the burst. Other kinds keep drifting horizontally at their
     * current speed until the animation finishes, and then die.
     */
    private void updateBurst(long now, GameScreen screen) {
        switch (this.kind) {
            case 16: {
                if (this.spriteAnim == 0) {
                    if (!this.isAnimDone(now)) {
                    } else {
                        this.setSprite(2, false, now);
                    }
                } else {
                    if ((this.spriteAnim != 2) || (!this.isAnimDone(now))) {
                    } else {
                        this.alive = false;
                    }
                }
                if (!this.collides(now, screen.getHero(), 0, 0)) {
                } else {
                    screen.getHero().onCollide(this.damage, 0, this.overlapBox(now, screen.getHero(), 0, 0), now);
                }
                break;
            }
            default: {
                if (!this.isAnimDone(now)) {
                    this.setX(this.getX() + this.getDx());
                    break;
                } else {
                    this.alive = false;
                }
            }
        }
    }

    /**
     * kill starts at 1 and each kind clears it to stay alive; a few cases also clear alive
     * directly. The default keeps a shot alive only while 0 <= x <= 320 and 38 <= y <= 240.
     */
    private void updateByKind(long now, Sprite[] sprites, GameScreen screen) {
        int kill = 1;
        Hitbox box;
        switch (this.kind) {
            case 11: {
                // Kind 11 dies once x passes 320 or y passes 240; the other edges do not count.
                kill = (this.getX() <= 320) && (this.getY() <= 240) ? 0 : 1;
                break;
            }
            case 13: {
                kill = (this.getX() < 0) ? 1 : 0;
                break;
            }
            case 15: {
                // Kind 15 dies past the right edge, or above y 38 only while it is still rising.
                kill = (this.getX() > 320) || ((this.getY() < 38) && (this.getDy() < 0)) ? 1 : 0;
                break;
            }
            case 16: {
                // Kind 16 is positioned by moveToward instead of move; on arrival it switches to
                // the burst state, and it is never removed for leaving the screen.
                if (this.moveToward(this.targetX, this.targetY, this.getDx(), 0, 0, true, now, false)) {
                    this.setState((byte) 1, now);
                }
                kill = 0;
                break;
            }
            case 17: {
                // Kind 17 stays alive while travelling; on arrival it fires the four-way cross,
                // and kill stays 1, so it dies in the same frame.
                if (!this.moveToward(this.targetX, this.targetY, this.getDx(), 0, 0, true, now, false)) {
                    kill = 0;
                } else {
                    this.spawnCross(now, screen);
                }
                break;
            }
            case 18: {
                // Kind 18 expires after 5000 ms and scrolls with the ground unless the screen is
                // frozen. It dies once its right edge (x plus box width) is left of 0, or, with no
                // box, once x is negative.
                if (now - this.startTime > 5000) {
                    this.alive = false;
                }
                if (!screen.frozen) {
                    this.x = (this.x - screen.getGroundSpeed());
                }
                if ((box = this.getBox(now, 0)) != null) {
                    kill = (this.getX() + box.width) < 0 ? 1 : 0;
                } else {
                    if (this.getX() >= 0) {
                        kill = 0;
                    }
                }
                break;
            }
            case 19: {
                this.updateHoming(now, screen);
                kill = 0;
                break;
            }
            // Kind 27 only dies by falling below y 240.
            case 27: {
                kill = (this.getY() <= 240) ? 0 : 1;
                break;
            }
            // Kind 30 dies with its target; the return skips the kill check below.
            case 30: {
                if ((this.target == null) || (!this.target.alive)) {
                    this.target = null;
                    this.alive = false;
                    return;
                }
                // circle the target until the lifetime runs out, then fly off
                if ((this.lifetime == -1) || (now - this.startTime < this.lifetime)) {
                    this.orbitAngle = (this.orbitAngle + 15);
                    this.orbitAngle = (this.orbitAngle % 360);
                    box = this.target.getBox(now, 0);
                    int orbitX = 0;
                    int orbitY = 0;
                    if (box != null) {
                        orbitX = this.target.getX() + box.x + (box.width >> 1) +
                             TrigMath.fromFixed(this.orbitRadius * TrigMath.cos(this.orbitAngle));
                        orbitY = this.target.getY() + box.y + (box.height >> 1);
                    } else {
                        orbitX = this.target.getX() +
                             TrigMath.fromFixed(this.orbitRadius * TrigMath.cos(this.orbitAngle));
                        orbitY = this.target.getY();
                    }
                    orbitY = (orbitY + TrigMath.fromFixed(this.orbitRadius * TrigMath.sin(this.orbitAngle)));
                    this.setX(orbitX);
                    this.setY(orbitY);
                    return;
                }
                // When the time is up, it becomes kind 28, which move advances by raw velocity,
                // and flies off along its current orbit angle at six times the unit sine/cosine.
                this.kind = 28;
                this.velY = (6 * TrigMath.sin(this.orbitAngle));
                this.velX = (6 * TrigMath.cos(this.orbitAngle));
                this.target = null;
                return;
            }
            case 35: {
                this.updateHoming(now, screen);
                kill = 0;
                // one volley a second; lifetime keeps the second of the last one
                if ((now - this.startTime) % 1000 < 100 && (now - this.startTime) / 1000 != this.lifetime) {
                    this.lifetime = (now - this.startTime) / 1000;
                    this.spawnScatter(now, screen, 3);
                    kill = 0;
                }
                break;
            }
            default: {
                kill = ((this.getX() > 320) || (this.getX() < 0)) ? 1 : 0;
                if ((this.getY() <= 240) && (this.getY() >= 38)) {
                } else {
                    kill = 1;
                }
            }
        }
        if (kill == 0) {
            return;
        }
        this.alive = false;
    }

    /**
     * For the first 2000 ms the shot chases the hero's centre at speed 3, and does nothing while
     * the hero has no box. After that it flies straight and dies outside the same bounds as the
     * default case.
     */
    private void updateHoming(long now, GameScreen screen) {
        if (now - this.startTime < 2000) {
            // first follow the hero's centre
            Hero hero = screen.getHero();
            Hitbox heroBox = hero.getBox(now, 0);
            if (heroBox == null) {
                return;
            }
            this.moveToward(hero.getX(), hero.getY() - (heroBox.height >> 1), 3, heroBox.width >> 1,
                    heroBox.height >> 1, true, now, false);
            return;
        }
        // A zero getDx marks the first straight frame; velocity is then taken from the last
        // frame's displacement (x minus prevX), with a horizontal step of TrigMath.toFixed(1) when
        // that displacement is 0, so the shot does not stand still.
        if (this.getDx() == 0) {
            this.velX = ((this.x - this.prevX) == 0 ? TrigMath.toFixed(1) : (this.x - this.prevX));
            this.velY = (this.y - this.prevY);
        } else {
            this.x = (this.x + this.velX);
            this.y = (this.y + this.velY);
        }
        if ((this.getX() > 320) || (this.getX() < 0)) {
            this.alive = false;
        }
        if ((this.getY() > 240) || (this.getY() < 38)) {
            this.alive = false;
        }
    }

    /**
     * Player shots of kind 11 and 15 move through the accessors, and kind 15 first adds its
     * acceleration to its speed; all other player shots add raw velocity to the raw coordinates.
     */
    private void move() {
        int value = 5;
        if (this.side == 0) {
            if (this.kind == 11) {
                this.setX(this.getX() + this.getDx());
                this.setY(this.getY() + this.getDy());
            } else {
                if (this.kind == 15) {
                    this.setSpeedY(this.getDy() + this.getAccelY());
                    this.setSpeedX(this.getDx() + this.getAccelX());
                    this.setX(this.getX() + this.getDx());
                    this.setY(this.getY() + this.getDy());
                } else {
                    value = this.x + this.velX;
                    this.x = value;
                    value = this.y + this.velY;
                    this.y = value;
                }
            }
        } else {
            switch (this.kind) {
                case 13:
                case 14:
                case 25:
                case 27: {
                    this.setX(this.getX() + this.getDx());
                    this.setY(this.getY() + this.getDy());
                    break;
                }
                // These kinds are placed by updateByKind itself, so they do not move here.
                case 16:
                case 17:
                case 18:
                case 19:
                case 30:
                case 35: {
                    break;
                }
                case 21:
                case 28:
                case 31:
                case 33:
                case 34:
                case 36: {
                    value = this.x + this.velX;
                    this.x = value;
                    value = this.y + this.velY;
                    this.y = value;
                    break;
                }
                // Any other enemy kind slides left 5 units a frame; value is still 5 only on this
                // path.
                default: {
                    this.setX(this.getX() - value);
                }
            }
        }
    }

    /**
     * Missiles take no damage from hits.
     */
    public final void onCollide(int amount, int type, Hitbox box, long now) {
    }

    /**
     * Any event started on a missile removes it, whatever the reason.
     */
    public final void onEventStart(long now, int reason) {
        this.alive = false;
    }

    public final void onEventEnd(long now, int reason) {
    }

    public final void render(Graphics graphics, long now) {
        // A grabbing kind-22 shot draws its held hero with an effect first, so the missile is
        // drawn on top.
        if ((this.kind == 22) && (this.target != null)) {
            this.target.renderWithEffect(graphics, now);
        }
        super.render(graphics, now);
    }
}
