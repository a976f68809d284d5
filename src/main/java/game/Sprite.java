package game;

import javax.microedition.lcdui.Graphics;

/**
 * Base for every on-screen entity. Position, velocity and acceleration are held in TrigMath
 * fixed-point, and the get/set helpers convert to and from whole pixels. All hitbox math goes
 * through the shared boxA and boxB, so it must not nest or run from two threads.
 */
public abstract class Sprite {
    public int side;           // 0 = hero/player, 1 = enemy
    public int x;              // current X in fixed-point
    public int y;              // current Y in fixed-point
    public int prevX;          // previous X in fixed-point
    public int prevY;          // previous Y in fixed-point
    public int velX;      // fixed-point
    public int velY;    // fixed-point
    public int accelX;      // fixed-point
    public int accelY;      // fixed-point
    public int hp;
    public int maxHp;
    public boolean alive;      // false = slot is free for reuse
    public byte state;         // current state
    public long startTime;     // timestamp when current state began
    public Animator sprite;    // sprite animator for this entity
    public int spriteAnim;     // current animation index
    public boolean mirrored;   // true = flip sprite horizontally
    public Animator digitSprite;  // shared digit font animator (Game.getInstance().enemyFont)
    public int[] digits;       // digit glyph indices (least-significant first)
    public long digitsTime;    // timestamp digits were shown
    public short typeId = -1;  // character/enemy type identifier
    public int kind;           // enemy species / behaviour selector
    public Sprite target;
    public int power;          // clamped to 0..100
    public Animator effectSprite;  // overlay effect animator
    public int effectAnim;         // current animation index in effectSprite
    public int effectState;        // 0=entering, 1=looping, 2=exiting
    public long effectStart;       // timestamp effect state began
    public int effectHits = -1;   // hits it still absorbs; -1 = not active
    public int effectOffsetX;      // pixel X offset from entity placement point
    public int effectOffsetY;      // pixel Y offset from entity placement point
    public boolean suspended;
    public static long hitStopTime;  // when the current hit-stop began
    public static int hitStopLevel;
    /**
     * Shared by all sprites. Any collision or overlap call overwrites both, so a Hitbox returned
     * by overlapBox is valid only until the next such call.
     */
    public static Hitbox boxA = new Hitbox();  // scratch hitbox A
    public static Hitbox boxB = new Hitbox();  // scratch hitbox B

    public final void setTypeId(int value) {
        this.typeId = (short)value;
    }

    public void setState(byte state, long startTime) {
        this.state = state;
        this.startTime = startTime;
    }

    // Get current animation hitbox at given index
    public final Hitbox getBox(long time, int boxIdx) {
        return this.sprite.frameRect(this.spriteAnim, time - this.startTime, this.mirrored, boxIdx);
    }

    // Collision check at current position
    public final boolean collides(long time, Sprite other, int myBox, int theirBox) {
        return this.collidesAt(time, other, myBox, theirBox, 0, 0);
    }

    // Collision check with this sprite offset by dx, dy
    public final boolean collidesAt(long time, Sprite other, int myBox, int theirBox, int dx, int dy) {
        boxA.set(this.getX() + dx, this.getY() + dy, this.getBox(time, myBox));
        boxB.set(other.getX(), other.getY(), other.getBox(time, theirBox));
        return Hitbox.intersects(boxA, boxB);
    }

    // Overlap box of this sprite and another at current position
    public final Hitbox overlapBox(long time, Sprite other, int myBox, int theirBox) {
        // The result lives in static boxA; copy it before calling any other hitbox method.
        this.overlapBoxAt(time, other, myBox, theirBox, 0, 0);
        return boxA;
    }

    // Overlap box of this sprite (offset by dx, dy) and another
    public final Hitbox overlapBoxAt(long time, Sprite other, int myBox, int theirBox, int dx, int dy) {
        boxA.set(this.getX() + dx, this.getY() + dy, this.getBox(time, myBox));
        boxB.set(other.getX(), other.getY(), other.getBox(time, theirBox));
        return intersection(boxA, boxB);
    }

    // Compute the overlap of two hitboxes, written into the first one
    public static Hitbox intersection(Hitbox a, Hitbox b) {
        // Finds which box starts further left and which further up; the far edges then decide
        // whether the inner box or the clipped edge sets the size. E.g. a at x 0 width 10, b at x
        // 5 width 10: 10 < 15, so width = 10 - 5 = 5 and x = 5. If b lies fully inside a, b's
        // width is kept. Only meaningful for overlapping boxes; disjoint ones give a zero or
        // negative size.
        Hitbox smallX = a.x < b.x ? a : b;
        Hitbox bigX   = a.x > b.x ? a : b;
        Hitbox smallY = a.y < b.y ? a : b;
        Hitbox bigY   = a.y > b.y ? a : b;
        // Width and height are computed before a.x and a.y are overwritten, because a may be the
        // smallX or smallY box whose origin is read here.
        a.width = (smallX.x + smallX.width < bigX.x + bigX.width) ? (smallX.x + smallX.width - bigX.x) : bigX.width;
        a.height = (smallY.y + smallY.height < bigY.y + bigY.height) ? (smallY.y + smallY.height - bigY.y) : bigY.height;
        a.x = bigX.x;
        a.y = bigY.y;
        return a;
    }

    // ---- Getters / setters ----

    // fixed-point -> integer conversion
    public final int getX() { return TrigMath.fromFixed(this.x); }
    public final int getY() { return TrigMath.fromFixed(this.y); }
    public final int getPrevX() { return TrigMath.fromFixed(this.prevX); }
    public final int getPrevY() { return TrigMath.fromFixed(this.prevY); }

    // integer -> fixed-point conversion, keeping the previous value
    public final void setX(int value) { this.prevX = this.x; this.x = TrigMath.toFixed(value); }
    public final void setY(int value) { this.prevY = this.y; this.y = TrigMath.toFixed(value); }

    public final void setSprite(int anim, boolean mirror, long time) {
        this.spriteAnim = anim;
        this.mirrored = mirror;
        this.startTime = time;
    }

    // ---- Abstract lifecycle methods (implemented by subclasses) ----
    public abstract void update(long time, Sprite[] allEntities, GameScreen game);

    public abstract void activate(long time, int side);

    public abstract void onEventStart(long time, int event);

    public abstract void onEventEnd(long time, int cause);

    public void render(Graphics graphics, long time) { this.renderWithEffect(graphics, time); }

    // Render entity sprite and its attached effect overlay
    public final void renderWithEffect(Graphics gfx, long time) {
        this.sprite.drawFrame(gfx, this.spriteAnim, time - this.startTime, this.getX(), this.getY(), this.mirrored);
        // 0 still draws, so the effect stays visible while it plays its exit after the last
        // absorbed hit; only -1 hides it.
        if (this.effectHits >= 0) {
            this.effectSprite.drawFrame(gfx, this.effectAnim, time - this.effectStart,
                this.getX() + this.effectOffsetX, this.getY() + this.effectOffsetY, true);
        }
    }

    public abstract void onCollide(int damage, int type, Hitbox hitBox, long time);

    // Get velX as integer
    public final int getDx() { return TrigMath.fromFixed(this.velX); }
    public final void setSpeedX(int value) { this.velX = TrigMath.toFixed(value); }

    // Get velY as integer
    public final int getDy() { return TrigMath.fromFixed(this.velY); }
    public final void setSpeedY(int value) { this.velY = TrigMath.toFixed(value); }

    // Check if animation has finished
    public final boolean isAnimDone(long time) {
        return this.sprite.isFinished(this.spriteAnim, (int)(time - this.startTime));
    }

    // Get accelX as integer
    public final int getAccelX() { return TrigMath.fromFixed(this.accelX); }
    public final void setAccelX(int value) { this.accelX = TrigMath.toFixed(value); }

    // Get accelY as integer
    public final int getAccelY() { return TrigMath.fromFixed(this.accelY); }
    public final void setAccelY(int value) { this.accelY = TrigMath.toFixed(value); }

    /**
     * Steps this sprite at most speed pixels per axis toward the target. Returns true when it is
     * within half of stopDistX/stopDistY on both axes, or when neither axis has an offset left
     * (exact arrival, or both axes pinned at a screen edge). With avoidScreenEdges the play area
     * is x 0..320 and y up to 240, with y minus the box height kept below 38.
     */
    public final boolean moveToward(int targetX, int targetY, int speed, int stopDistX, int stopDistY, boolean isProjectile, long time, boolean avoidScreenEdges) {
        // If avoiding screen edges, adjust target to stay within bounds
        if (avoidScreenEdges) {
            Hitbox hitBox = this.getBox(time, 0);
            int minX = 0;

            // The guard keeps the division below from hitting zero. Clamping X rescales targetY
            // along the same line so the heading is kept: from (100,100) toward (-20,160) with box
            // width 40, X becomes 20 and Y becomes 100 + 60 * -80 / -120 = 140.
            if (targetX != this.getX()) {
                int newTargetX;
                if (targetX < minX + (hitBox.width >> 1)) {
                    newTargetX = minX + (hitBox.width >> 1);
                    targetY = this.getY() + (targetY - this.getY()) * (newTargetX - this.getX()) / (targetX - this.getX());
                    targetX = newTargetX;
                } else if (targetX > 320 - (hitBox.width >> 1)) {
                    newTargetX = 320 - (hitBox.width >> 1);
                    targetY = this.getY() + (targetY - this.getY()) * (newTargetX - this.getX()) / (targetX - this.getX());
                    targetX = newTargetX;
                }
            }

            // Same line-preserving clamp for Y; the guard avoids a zero divisor.
            if (targetY != this.getY()) {
                int newTargetY;
                if (targetY < 38 + hitBox.height) {
                    newTargetY = 38 + hitBox.height;
                    targetX = this.getX() + (targetX - this.getX()) * (newTargetY - this.getY()) / (targetY - this.getY());
                    targetY = newTargetY;
                } else if (targetY > 240) {
                    newTargetY = 240;
                    targetX = this.getX() + (targetX - this.getX()) * (newTargetY - this.getY()) / (targetY - this.getY());
                    targetY = newTargetY;
                }
            }
        }

        // Delta-based movement toward target
        int deltaX = targetX - this.getX();
        int deltaY = targetY - this.getY();
        int absX = Math.abs(deltaX);
        int absY = Math.abs(deltaY);

        // Already at target?
        if (absY == 0 && absX == 0) return true;

        // Calculate movement vector (maintains direction)
        int moveX, moveY;
        // The longer axis moves the full speed and the shorter one a proportional share: speed 6
        // toward a 30 by 10 offset gives 6 and 2. Non-projectiles move at least 1 pixel on the
        // shorter axis; projectiles may get 0 there. Equal offsets move speed on both axes.
        if (absY > absX) {
            moveX = (speed * absX) / absY;
            if (!isProjectile && moveX == 0) moveX = 1;
            moveY = speed;
        } else if (absY < absX) {
            moveX = speed;
            moveY = (speed * absY) / absX;
            if (!isProjectile && moveY == 0) moveY = 1;
        } else {
            moveX = speed;
            moveY = speed;
        }

        // Check if close enough on each axis
        boolean closeX = targetX - (stopDistX >> 1) <= this.getX() && targetX + (stopDistX >> 1) >= this.getX();
        boolean closeY = targetY - (stopDistY >> 1) <= this.getY() && targetY + (stopDistY >> 1) >= this.getY();
        // Projectiles ignore the stop window and keep moving until they reach the target.
        if (!closeX || isProjectile) {
            if (deltaX != 0) {
                // Snaps onto the target when it is within one step, so the sprite never
                // overshoots.
                if (Math.abs(deltaX) <= moveX) {
                    this.setX(targetX);
                } else {
                    this.setX(this.getX() + (deltaX > 0 ? moveX : -moveX));
                }
            }
            // Hitting the edge counts as no remaining X offset, so a sprite pinned at the edge can
            // still report completion below.
            if (avoidScreenEdges && this.clampToScreenX(time)) {
                deltaX = 0;
            }
        }

        if (!closeY || isProjectile) {
            if (deltaY != 0) {
                if (Math.abs(deltaY) <= moveY) {
                    this.setY(targetY);
                } else {
                    this.setY(this.getY() + (deltaY > 0 ? moveY : -moveY));
                }
            }
            if (avoidScreenEdges && this.clampToScreenY(time)) {
                deltaY = 0;
            }
        }

        if (closeX && closeY) return true;
        if (deltaY == 0 && deltaX == 0) return true;
        return false;
    }

    // Keep sprite within horizontal screen bounds
    public final boolean clampToScreenX(long time) {
        Hitbox hitBox = this.getBox(time, 0);
        // x is the horizontal centre of box 0. Touching the edge already counts as clamped and
        // returns true.
        if (this.getX() - (hitBox.width >> 1) <= 0) {
            this.setX(hitBox.width >> 1);
            return true;
        }
        if (this.getX() + (hitBox.width >> 1) >= 320) {
            this.setX(320 - (hitBox.width >> 1));
            return true;
        }
        return false;
    }

    // Keep sprite within vertical screen bounds
    public final boolean clampToScreenY(long time) {
        Hitbox hitBox = this.getBox(time, 0);
        // y minus the box height must stay below 38, and y itself at most 240.
        if (this.getY() - hitBox.height <= 38) {
            this.setY(38 + hitBox.height);
            return true;
        }
        if (this.getY() >= 240) {
            this.setY(240);
            return true;
        }
        return false;
    }

    // Clamp power to 0..100
    public final void setPower(int value) {
        this.power = value;
        if (this.power >= 100) this.power = 100;
        if (this.power <= 0) this.power = 0;
    }

    // Render digits right to left, starting at the sprite's position
    public final void renderDigits(Graphics graphics, long time) {
        // Also returns at once when every slot is -1. digits must already be set up by initDigits
        // or clearDigits.
        if (this.digitsReady(time)) return; // all digit animations finished
        Hitbox hitBox = this.getBox(time, 0);
        int curX = this.getX();
        if (hitBox != null) {
            int curY = this.getY() + hitBox.y;
            // Slot 0, the least significant digit, is drawn at the sprite's x. Each next glyph
            // steps left by the previous glyph's width, and each is centred vertically on y plus
            // the box's y offset.
            for (int i = 0; i < this.digits.length; i++) {
                if (this.digits[i] != -1) {
                    int glyphOff = (this.digitSprite.getFrameHeight(this.digits[i], time - this.digitsTime, false)) >> 1;
                    this.digitSprite.drawFrame(graphics, this.digits[i], time - this.digitsTime, curX, curY - glyphOff, false);
                    curX -= this.digitSprite.getFrameWidth(this.digits[i], time - this.digitsTime, false);
                }
            }
        }
    }

    // Initialize digit display from shared static sprite
    public final void initDigits() {
        this.digitSprite = Game.getInstance().enemyFont;
        this.digits = new int[4];
        this.digitsTime = 0L;
    }

    // Clear all digit slots
    public final void clearDigits() {
        if (this.digits == null) this.initDigits();
        this.digitsTime = 0L;
        for (int i = 0; i < this.digits.length; i++) this.digits[i] = -1;
    }

    // Extract digits from value (least significant first)
    public final void setDigits(int value, long time) {
        // The value 305 fills slots 0..2 with 5, 0, 3. Only the low four digits fit, and 0 writes
        // nothing. Slots beyond the last digit keep their old glyph, so clear first. Negative
        // values give negative glyph indices.
        this.digitsTime = time;
        int idx = 0;
        while (value != 0 && idx < this.digits.length) {
            this.digits[idx] = value % 10;
            value /= 10;
            idx++;
        }
    }

    // Check if all digits have finished animating
    public final boolean digitsReady(long time) {
        boolean allDone = true;
        for (int i = 0; i < this.digits.length; i++) {
            if (this.digits[i] == -1) continue;
            // Stops at the first digit whose animation is still running; -1 slots are skipped.
            if (!(allDone = this.digitSprite.isFinished(this.digits[i], (int)(time - this.digitsTime)))) break;
        }
        return allDone;
    }

    // Acquire a free Coin slot from GameScreen's shared pool (reuse recycled slot)
    public static Sprite acquireSlot() {
        // Reuses the first empty or dead slot and creates a Coin only for a null one. alive is not
        // set here, so two calls without activating the first return the same slot. Returns null
        // when every slot is alive.
        Sprite[] slots = GameScreen.effectSprites;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null || !slots[i].alive) {
                if (slots[i] == null) slots[i] = new Coin();
                return slots[i];
            }
        }
        return null;  // pool saturated
    }

    // Attach a new effect animator
    public final void setEffect(Animator effect, long time) {
        if (effect == null) return;
        // Restarts the entrance only when no effect is running or its hits are spent. An active
        // effect just has its hit count refilled and its animator swapped, keeping its current
        // state.
        if (this.effectHits <= 0) {
            this.effectState = 0;
            this.effectAnim = 0;
            this.effectStart = time;
        }
        this.effectHits = 5;  // absorbs 5 hits
        this.effectSprite = effect;
    }

    // Use up one absorbed hit, not below 0
    public final void tickEffect() {
        --this.effectHits;
        if (this.effectHits < 0) this.effectHits = 0;
    }

    // Get effect's current hitbox for collision
    public final Hitbox getEffectBox(long time, int boxIdx) {
        return this.effectSprite.frameRect(this.effectAnim, time - this.effectStart, true, boxIdx);
    }

    // Return true if the looping effect overlaps the other sprite
    public final boolean effectCollides(long time, Sprite other) {
        // Only the looping phase with hits left can collide; entrance and exit pass through.
        if (this.effectHits <= 0 || this.effectState == 0 || this.effectState == 2) return false;
        boxA.set(this.getX() + this.effectOffsetX, this.getY() + this.effectOffsetY, this.getEffectBox(time, 0));
        boxB.set(other.getX(), other.getY(), other.getBox(time, 0));
        return Hitbox.intersects(boxA, boxB);
    }

    public final void updateEffect(long time) {
        // Checks run in this order so one call can go from entrance to loop and straight on to
        // exit when no hits remain. Side 0 is cast to Hero, so any side-0 sprite must be a Hero.
        if (this.effectHits < 0) return;

        // State 0 -> 1: entrance finished, start looping
        if (this.effectState == 0 && this.effectSprite.isFinished(this.effectAnim, (int)(time - this.effectStart))) {
            this.effectState = 1;
            this.effectStart = time;
            this.effectAnim = 1;
        }

        // Hero dead -> jump to exit immediately
        if (this.side == 0 && ((Hero)this).isDead() && this.effectState != 2) {
            this.effectState = 2;
            this.effectStart = time;
            this.effectAnim = 2;
        }

        // No hits left -> trigger exit
        if (this.effectState == 1 && this.effectHits == 0) {
            this.effectState = 2;
            this.effectStart = time;
            this.effectAnim = 2;
        }

        // State 2 -> off: exit animation finished
        if (this.effectState == 2 && this.effectSprite.isFinished(this.effectAnim, (int)(time - this.effectStart))) {
            // -1 turns the effect off entirely; rendering then skips it.
            this.effectHits = -1;
        }

        // Update offset: effect tracks owner's hitbox
        boxA.set(0, 0, this.getBox(time, 0));
        boxB.set(0, 0, this.getEffectBox(time, 0));
        if (this.side == 1) {
            this.effectOffsetX = boxA.x + boxB.x - boxB.width;
        } else {
            this.effectOffsetX = boxA.x + boxA.width - boxB.x;
        }
        int ownerCY = boxA.y + (boxA.height >> 1);
        int effectCY = boxB.y + (boxB.height >> 1);
        this.effectOffsetY = ownerCY - effectCY;
    }

    // Set the suspended flag; when suspending, record the time if more than 80 ms passed since the last record
    public final void setSuspended(boolean value, long time) {
        if (value) {
            // hitStopTime is shared by all sprites and refreshed only when more than 80 ms have
            // passed. Suspends at 1000 and 1050 leave it at 1000; one at 1100 moves it to 1100.
            if (time - hitStopTime > 80L) hitStopTime = time;
            this.suspended = true;
        } else {
            this.suspended = false;
        }
    }
}
