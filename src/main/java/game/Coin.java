package game;

/**
 * Loot and pickups: subtype 0 coins, 1 gauge, 2 power-up. Flies out with its
 * speed slowed by its drag, then drifts with the ground until the hero
 * touches it or it leaves the screen.
 */
public final class Coin extends Sprite {
    public int level;

    public void activate(long time, int subtype) {
        side = subtype;
        alive = true;
        hp = 1;
        level = 0;
        velX = velY = accelX = accelY = 0;
        effectHits = -1;
        sprite = GameMain.getInstance().bonus;
        setSprite(subtype, true, time);
        setState((byte) 0, time);
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public void update(long time, Sprite[] sprites, GameScreen screen) {
        if (hp <= 0) {
            alive = false;
            return;
        }
        velX = drag(velX, accelX);
        velY = drag(velY, accelY);
        // Subtracting the ground speed makes a pickup with no speed of its own drift with the
        // scrolling ground.
        x += velX - screen.getGroundSpeed();
        y += velY;
        Hero hero = screen.getHero();
        if (hero != null && !hero.isDead() && collides(time, hero, 0, 0)) {
            if (side == 0) {
                // hp is what the pickup is worth: coins add it to the count, and a gauge adds it
                // up to a cap of 100.
                Hero.setCoins(Hero.getCoins() + hp);
            } else if (side == 1) {
                hero.gauge = Math.min(100, hero.getGauge() + hp);
            } else {
                hero.triggerEffect(time);
            }
            alive = false;
        } else if (getX() < -20 || getX() > 340 || getY() < 0 || getY() > 280) {
            alive = false;
        }
    }

    // the drag slows the speed down to 0, never past it
    private static int drag(int speed, int accel) {
        int next = speed + accel;
        // Speed 0 stays 0, so accel alone never starts motion. Speed 1 with accel -2 gives -1,
        // which crosses zero, so the result is 0.
        return speed == 0 || (speed > 0) != (next > 0) ? 0 : next;
    }

    public void onEventStart(long time, int event) {
    }

    public void onEventEnd(long time, int event) {
    }

    public void onCollide(int damage, int type, Hitbox box, long time) {
    }
}
