package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MissileSprite extends Sprite {
    public int targetX;
    public int targetY;
    public int damage;
    public long lifetime;
    public int orbitRadius;
    public int orbitAngle;

    public final void init(long now, int phase) {
        this.phase = phase;
        this.action = 0;
        this.changeState((byte) 0, now);
        this.alive = true;
        this.damage = 4;
        this.lifetime = -1L;
        this.orbitRadius = 40;
        this.orbitAngle = 0;
    }

    public final void changeState(byte event, long now) {
        switch (this.phase) {
            case 2 -> this.setPhaseH(event, now);
            case 3 -> this.setPhaseG(event, now);
            case 4 -> this.setPhaseF(event, now);
            case 5 -> this.setPhaseE(event, now);
            case 6 -> this.setPhaseA(event, now);
            case 7 -> this.setPhaseB(event, now);
            case 8 -> this.setPhaseC(event, now);
            case 9 -> this.setPhaseD(event, now);
            default -> this.setPhaseDefault(event, now);
        }
    }

    private void setPhaseA(byte event, long now) {
        this.stateTime = now;
        super.changeState(event, now);
        switch (event) {
            case 0:
                this.setState(0, true, now);
                return;
            case 1:
                this.setState(1, false, now);
                return;
            default:
                this.setState(0, true, now);
        }
    }

    private void setPhaseB(byte event, long now) {
        this.stateTime = now;
        super.changeState(event, now);
        switch (event) {
            case 0:
                this.setState(3, true, now);
                return;
            case 1:
                this.setState(2, false, now);
                return;
            case 2:
                this.setState(2, false, now);
                return;
            default:
                this.setState(3, true, now);
        }
    }

    private void setPhaseC(byte event, long now) {
        this.stateTime = now;
        super.changeState(event, now);
        switch (event) {
            case 0:
                this.setState(0, true, now);
                return;
            case 3:
                this.setState(1, false, now);
                return;
            default:
                this.setState(0, true, now);
        }
    }

    private void setPhaseD(byte event, long now) {
        this.stateTime = now;
        super.changeState(event, now);
        switch (event) {
            case 0:
                this.setState(6, true, now);
                return;
            case 1:
                this.setState(0, false, now);
                return;
            case 2:
            default:
                return;
            case 3:
                this.setState(5, false, now);
        }
    }

    private void setPhaseE(byte event, long now) {
        this.stateTime = now;
        super.changeState(event, now);
        switch (event) {
            case 0:
                break;
            default:
                break;
        }
        this.setState(12, true, now);
    }

    private void setPhaseF(byte event, long now) {
        super.changeState(event, now);
        switch (event) {
            case 0:
                this.setState(3, true, now);
                return;
            case 1:
                this.setState(0, false, now);
                return;
            default:
                this.setState(3, true, now);
        }
    }

    private void setPhaseG(byte event, long now) {
        super.changeState(event, now);
        switch (event) {
            case 0:
                this.setState(3, true, now);
                return;
            case 1:
                this.setState(0, false, now);
                return;
            default:
                this.setState(3, true, now);
        }
    }

    private void setPhaseH(byte event, long now) {
        super.changeState(event, now);
        switch (event) {
            case 0:
                this.setState(1, true, now);
                return;
            case 1:
                this.setState(0, false, now);
                return;
            default:
                this.setState(1, true, now);
        }
    }

    private void setPhaseDefault(byte event, long now) {
        super.changeState(event, now);
        switch (event) {
            case 0:
                this.setState(0 + this.action - 0, true, now);
                return;
            case 1:
                this.setState(0, false, now);
            default:
                this.setState(0, true, now);
        }
    }

    private void spawnCross(long now, GameScreen screen) {
        int spawned = 0;
        Sprite[] slots = GameScreen.getEnemySprites();
        int i = 0;
        while (i < slots.length) {
            if ((slots[i] == null) || (!slots[i].alive)) {
                if (slots[i] == null) {
                    slots[i] = new MissileSprite();
                }
                slots[i].frames = screen.missileFrames;
                slots[i].init(now, 1);
                slots[i].action = 14;
                slots[i].setX(this.getX());
                slots[i].setY(this.getY());
                // one shot per diagonal direction
                switch (spawned) {
                    case 0:
                        slots[i].setDy(3);
                        slots[i].setDx(3);
                        break;
                    case 1:
                        slots[i].setDy(-3);
                        slots[i].setDx(3);
                        break;
                    case 2:
                        slots[i].setDy(3);
                        slots[i].setDx(-3);
                        break;
                    case 3:
                        slots[i].setDy(-3);
                        slots[i].setDx(-3);
                        break;
                }
                ++spawned;
                if (spawned > 3) {
                    return;
                }
            }
            ++i;
        }
    }

    private void spawnScatter(long now, GameScreen screen, int count) {
        int spawned = 0;
        Sprite[] slots = GameScreen.getEnemySprites();
        int i = 0;
        while (i < slots.length) {
            if ((slots[i] == null) || (!slots[i].alive)) {
                if (slots[i] == null) {
                    slots[i] = new MissileSprite();
                }
                slots[i].frames = screen.missileFrames;
                slots[i].init(now, 1);
                slots[i].action = 36;
                slots[i].setX(this.getX());
                slots[i].setY(this.getY());
                int angle = TrigMath.randomRange(0, 360);
                slots[i].velY = (TrigMath.sin(angle) * 3);
                slots[i].velX = (TrigMath.cos(angle) * 3);
                ((MissileSprite) slots[i]).damage = this.damage;
                ++spawned;
                if (spawned > count - 1) {
                    return;
                }
            }
            ++i;
        }
    }

    public final void updateAi(long now, Sprite[] sprites, GameScreen screen) {
        if (this.paused) {
        } else {
            switch (this.mode) {
                case 0: {
                    this.move();
                    this.updateByState(now, sprites, screen);
                    if (this.phase == 0) {
                        if (this.action == 11) {
                            if ((this.getX() <= 80) || (this.getY() <= 139)) {
                            } else {
                                this.changeState((byte) 1, now);
                                Game.getInstance().finished = true;
                                this.setState(4, false, now);
                                this.setDx(1);
                                this.setDy(1);
                            }
                        } else {
                            // player shot: test against enemy sprites
                            int i = 0;
                            while (i < sprites.length) {
                                if ((sprites[i] != null) && ((sprites[i].alive) && ((sprites[i].phase == 1) && (sprites[i].action != 31)))) {
                                    if (sprites[i].action == 4) {
                                        Vector boxes = sprites[i].frames.getBoxes(sprites[i].subState, now, sprites[i].frame);
                                        Hitbox ownBox = new Hitbox();
                                        Hitbox otherBox = new Hitbox();
                                        ownBox.place(this.getX(), this.getY(), this.hitbox(now, 0));
                                        int j = 0;
                                        while (j < boxes.size()) {
                                            Hitbox box = (Hitbox) boxes.elementAt(j);
                                            if (0 == box.kind) {
                                                otherBox.place(sprites[i].getX(), sprites[i].getY(), box);
                                                if (!Hitbox.overlaps(otherBox, ownBox)) {
                                                } else {
                                                    if (this.action != 15) {
                                                        sprites[i]
                                                                .onHit(Game.getInstance().getPlayer().getMoveSpeed(), 0,
                                                                        otherBox, now);
                                                    }
                                                    this.changeState((byte) 1, now);
                                                    switch (this.action) {
                                                        case 15: {
                                                            this.setState(3 + TrigMath.randomRange(0, 1), false,
                                                                    now);
                                                            this.setDx(1);
                                                            this.setDy(-1);
                                                            break;
                                                        }
                                                        default: {
                                                            this.frames = screen.boom01;
                                                        }
                                                    }
                                                    break;
                                                }
                                            }
                                            ++j;
                                        }
                                    } else if (sprites[i].touches(now, this)) {
                                        this.changeState((byte) 1, now);
                                        this.setDx(1);
                                        switch (this.action) {
                                            case 15: {
                                                this.setState(3 + TrigMath.randomRange(0, 1), false, now);
                                                this.setDx(1);
                                                this.setDy(-1);
                                                break;
                                            }
                                            default: {
                                                this.frames = screen.boom01;
                                            }
                                        }
                                        if (this.action == 15) {
                                        } else {
                                            sprites[i].release();
                                        }
                                        return;
                                    } else if (!this.inRange(now, sprites[i], 0, 0)) {
                                    } else {
                                        this.changeState((byte) 1, now);
                                        if (this.action == 15) {
                                        } else {
                                            sprites[i]
                                                    .onHit(Game.getInstance().getPlayer().getMoveSpeed(), 0,
                                                            this.hitboxOf(now, sprites[i], 0, 0), now);
                                        }
                                        this.setDx(1);
                                        switch (this.action) {
                                            case 15: {
                                                this.setState(3 + TrigMath.randomRange(0, 1), false, now);
                                                this.setDx(1);
                                                this.setDy(-1);
                                                break;
                                            }
                                            default: {
                                                this.frames = screen.boom01;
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
                        if ((this.action != 18) && (this.action != 22) && (this.action != 33) && (this.action != 30)
                                && screen.getHero().touches(now, this)) {
                            switch (this.action) {
                                case 16: {
                                    if (this.mode == 1) {
                                        screen.getHero().release();
                                    } else {
                                        this.changeState((byte) 1, now);
                                        screen.getHero().release();
                                    }
                                    checkHit = 0;
                                    break;
                                }
                                case 18: {
                                    break;
                                }
                                case 21: {
                                    this.changeState((byte) 1, now);
                                    this.setDx(-1);
                                    this.setDy(0);
                                    screen.getHero().release();
                                    checkHit = 0;
                                    break;
                                }
                                case 22: {
                                    break;
                                }
                                case 25: {
                                    this.changeState((byte) 1, now);
                                    this.setDx(-1);
                                    this.setDy(0);
                                    this.setState(1, false, now);
                                    screen.getHero().release();
                                    checkHit = 0;
                                    break;
                                }
                                default: {
                                    this.changeState((byte) 1, now);
                                    this.setDx(-1);
                                    this.setDy(0);
                                    this.frames = screen.boom00;
                                    screen.getHero().release();
                                    checkHit = 0;
                                }
                            }
                        }
                        if (checkHit != 0) {
                            if (!this.inRange(now, screen.getHero(), 0, 0)) {
                            } else {
                                switch (this.action) {
                                    case 16: {
                                        if (this.mode != 1) {
                                            this.changeState((byte) 1, now);
                                        }
                                        screen.getHero()
                                                .onHit(this.damage, 0, this.hitboxOf(now, screen.getHero(), 0, 0), now);
                                        break;
                                    }
                                    case 18: {
                                        screen.getHero()
                                                .onHit(this.damage, 0, this.hitboxOf(now, screen.getHero(), 0, 0), now);
                                        break;
                                    }
                                    case 21: {
                                        this.changeState((byte) 1, now);
                                        this.setDx(-1);
                                        this.setDy(0);
                                        screen.getHero()
                                                .onHit(this.damage, 12, this.hitboxOf(now, screen.getHero(), 0, 0), now);
                                        break;
                                    }
                                    case 22: {
                                        if (screen.getHero().mode == 9) {
                                        } else {
                                            if (screen.getHero().isDead()) {
                                            } else {
                                                this.changeState((byte) 2, now);
                                                this.target = screen.getHero();
                                                this.setX(screen.getHero().getX());
                                                this.setY(screen.getHero().getY());
                                                screen.getHero().target = this;
                                                this.target.deactivate(now, 8);
                                                this.setAmmoLike(this.damage);
                                            }
                                        }
                                        break;
                                    }
                                    case 25: {
                                        this.changeState((byte) 1, now);
                                        this.setDx(-1);
                                        this.setDy(0);
                                        this.setState(1, false, now);
                                        screen.getHero()
                                                .onHit(this.damage, 0, this.hitboxOf(now, screen.getHero(), 0, 0), now);
                                        break;
                                    }
                                    case 30: {
                                        screen.getHero()
                                                .onHit(this.damage, 0, this.hitboxOf(now, screen.getHero(), 0, 0), now);
                                        break;
                                    }
                                    case 35: {
                                        this.changeState((byte) 1, now);
                                        this.setDx(-1);
                                        this.setDy(0);
                                        this.frames = screen.boom00;
                                        screen.getHero()
                                                .onHit(this.damage << 2, 0, this.hitboxOf(now, screen.getHero(), 0, 0),
                                                        now);
                                        break;
                                    }
                                    default: {
                                        this.changeState((byte) 1, now);
                                        this.setDx(-1);
                                        this.setDy(0);
                                        this.frames = screen.boom00;
                                        screen.getHero()
                                                .onHit(this.damage, 0, this.hitboxOf(now, screen.getHero(), 0, 0), now);
                                    }
                                }
                            }
                        }
                    }
                    return;
                }
                case 1: {
                    this.updateIdle(now, screen);
                    break;
                }
                case 2: {
                    // holding the grabbed target
                    if (this.target == null) {
                    } else if (((Hero) this.target).isDead()) {
                        this.target.target = null;
                        this.target = null;
                        this.alive = false;
                        return;
                    } else if ((now - this.stateTime > 5000) || (this.retries <= 0)) {
                        this.target.onTick(now, 8);
                        this.target.target = null;
                        this.target = null;
                        this.alive = false;
                        return;
                    } else {
                        this.target.setX(this.getX());
                        this.target.setY(this.getY());
                    }
                    break;
                }
                case 3: {
                    if (this.action == 33) {
                        if (!this.arrived(now)) {
                        } else {
                            this.changeState((byte) 0, now);
                        }
                    } else {
                        this.homeTowardPlayer(now);
                    }
                }
            }
        }
    }

    private void homeTowardPlayer(long now) {
        if (!this.arrived(now)) {
        } else {
            int dx = Game.getInstance().getPlayer().getX() - this.getX();
            int dy = Game.getInstance().getPlayer().getY() - this.getY();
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
            this.velX = (dx > 0 ? this.velX : -this.velX);
            this.velY = (dy > 0 ? this.velY : -this.velY);
            this.changeState((byte) 0, now);
        }
    }

    private void updateIdle(long now, GameScreen screen) {
        switch (this.action) {
            case 16: {
                if (this.subState == 0) {
                    if (!this.arrived(now)) {
                    } else {
                        this.setState(2, false, now);
                    }
                } else {
                    if ((this.subState != 2) || (!this.arrived(now))) {
                    } else {
                        this.alive = false;
                    }
                }
                if (!this.inRange(now, screen.getHero(), 0, 0)) {
                } else {
                    screen.getHero().onHit(this.damage, 0, this.hitboxOf(now, screen.getHero(), 0, 0), now);
                }
                break;
            }
            default: {
                if (!this.arrived(now)) {
                    this.setX(this.getX() + this.getDx());
                    break;
                } else {
                    this.alive = false;
                }
            }
        }
    }

    private void updateByState(long now, Sprite[] sprites, GameScreen screen) {
        int kill = 1;
        Hitbox box;
        switch (this.action) {
            case 11: {
                kill = (this.getX() <= 320) && (this.getY() <= 240) ? 0 : 1;
                break;
            }
            case 13: {
                kill = (this.getX() < 0) ? 1 : 0;
                break;
            }
            case 15: {
                kill = (this.getX() > 320) || ((this.getY() < 38) && (this.getDy() < 0)) ? 1 : 0;
                break;
            }
            case 16: {
                if (this.reachedTarget(this.targetX, this.targetY, this.getDx(), 0, 0, true, now, false)) {
                    this.changeState((byte) 1, now);
                }
                kill = 0;
                break;
            }
            case 17: {
                if (!this.reachedTarget(this.targetX, this.targetY, this.getDx(), 0, 0, true, now, false)) {
                    kill = 0;
                } else {
                    this.spawnCross(now, screen);
                }
                break;
            }
            case 18: {
                if (now - this.stateTime > 5000) {
                    this.alive = false;
                }
                if (!screen.frozen) {
                    this.fixedX = (this.fixedX - screen.getTimer());
                }
                if ((box = this.hitbox(now, 0)) != null) {
                    kill = (this.getX() + box.width) < 0 ? 1 : 0;
                } else {
                    if (this.getX() >= 0) {
                        kill = 0;
                    }
                }
                break;
            }
            case 19: {
                this.updateHover(now, screen);
                kill = 0;
                break;
            }
            case 27: {
                kill = (this.getY() <= 240) ? 0 : 1;
                break;
            }
            case 30: {
                if ((this.target == null) || (!this.target.alive)) {
                    this.target = null;
                    this.alive = false;
                    return;
                }
                // circle the target until the lifetime runs out, then fly off
                if ((this.lifetime == -1) || (now - this.stateTime < this.lifetime)) {
                    this.orbitAngle = (this.orbitAngle + 15);
                    this.orbitAngle = (this.orbitAngle % 360);
                    box = this.target.hitbox(now, 0);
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
                this.action = 28;
                this.velY = (6 * TrigMath.sin(this.orbitAngle));
                this.velX = (6 * TrigMath.cos(this.orbitAngle));
                this.target = null;
                return;
            }
            case 35: {
                this.updateHover(now, screen);
                kill = 0;
                if ((now - this.stateTime) % 1000 < 100) {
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

    private void updateHover(long now, GameScreen screen) {
        if (now - this.stateTime < 2000) {
            // first follow the hero's centre
            Hero hero = screen.getHero();
            Hitbox heroBox = hero.hitbox(now, 0);
            if (heroBox == null) {
                return;
            }
            this.reachedTarget(hero.getX(), hero.getY() - (heroBox.height >> 1), 3, heroBox.width >> 1,
                    heroBox.height >> 1, true, now, false);
            return;
        }
        if (this.getDx() == 0) {
            this.velX = ((this.fixedX - this.anchorX) == 0 ? TrigMath.toFixed(1) : (this.fixedX - this.anchorX));
            this.velY = (this.fixedY - this.anchorY);
        } else {
            this.fixedX = (this.fixedX + this.velX);
            this.fixedY = (this.fixedY + this.velY);
        }
        if ((this.getX() > 320) || (this.getX() < 0)) {
            this.alive = false;
        }
        if ((this.getY() > 240) || (this.getY() < 38)) {
            this.alive = false;
        }
    }

    private void move() {
        int value = 5;
        if (this.phase == 0) {
            if (this.action == 11) {
                this.setX(this.getX() + this.getDx());
                this.setY(this.getY() + this.getDy());
            } else {
                if (this.action == 15) {
                    this.setDy(this.getDy() + this.getAy());
                    this.setDx(this.getDx() + this.getDdx());
                    this.setX(this.getX() + this.getDx());
                    this.setY(this.getY() + this.getDy());
                } else {
                    value = this.fixedX + this.velX;
                    this.fixedX = value;
                    value = this.fixedY + this.velY;
                    this.fixedY = value;
                }
            }
        } else {
            switch (this.action) {
                case 13:
                case 14:
                case 25:
                case 27: {
                    this.setX(this.getX() + this.getDx());
                    this.setY(this.getY() + this.getDy());
                    break;
                }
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
                    value = this.fixedX + this.velX;
                    this.fixedX = value;
                    value = this.fixedY + this.velY;
                    this.fixedY = value;
                    break;
                }
                default: {
                    this.setX(this.getX() - value);
                }
            }
        }
    }

    public final void onHit(int amount, int kind, Hitbox box, long now) {
    }

    public final void deactivate(long now, int reason) {
        this.alive = false;
    }

    public final void onTick(long now, int reason) {
    }

    public final void paint(Graphics graphics, long now) {
        if ((this.action == 22) && (this.target != null)) {
            this.target.drawBehind(graphics, now);
        }
        super.paint(graphics, now);
    }
}
