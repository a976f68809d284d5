/*
 * Tests enemy and boss behaviour on loaded stages whose scripts are cleared, so only the test's
 * enemies act. It covers walking in from the edge, attack cycles and their shots, boss arm swings,
 * pulls and barrages, shot and poison damage after defence, knock-backs, grabs, shields and
 * deaths. start() sets the hero's ranged defence to 5, and @After puts back the saved value.
 * Enemies come from Play.spawn and are then placed and given stat rows; until, next and shot wait
 * for states or shots and fail on time-out or on a dead hero.
 */
package game;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

public class EnemyTest {
    private GameScreen screen;
    private Hero hero;
    private char ranged;

    // the script is cleared so that only the test's enemies act; ranged defence 5, melee defence 2
    private void start(int phase) throws Exception {
        ranged = Hero.getStats()[4];
        Hero.getStats()[4] = 5;
        screen = Play.load(phase);
        screen.mapData.clear();
        hero = Play.hero();
    }

    @After
    public void restore() {
        Hero.getStats()[4] = ranged;
    }

    // spawned as Target.spawnUnit does: position and home in percent, then the stat row
    private Combatant spawn(Animator a, int kind, int unit, int variant, int x, int y, int homeX, int homeY) {
        // Spawned at 0,0 first; setPosition then turns percent into pixels. x is a share of 320
        // and y a share of the band from 38 to 240, so (105, 50) puts the enemy at (336, 139) and
        // a home x of 70 at 224.
        Combatant c = Play.spawn(a, kind, 0, 0);
        c.setPosition((short) x, (short) y, (short) homeX, (short) homeY, (short) 2);
        c.applyStatRow((short) unit, (short) variant);
        return c;
    }

    private static void until(BooleanSupplier done, int max) {
        for (int i = 0; i < max; i++) {
            // a dead hero would open the continue page, which waits for a key
            assertFalse("the hero died", Play.hero().isDead());
            if (done.getAsBoolean()) {
                return;
            }
            Play.tick(1);
        }
        fail("not within " + max + " ticks");
    }

    // the next attack state of an enemy's cycle, past waiting (0) and walking (1, 4)
    private static int next(Combatant c) {
        int s = c.state;
        // Waiting for a state other than the one at the call means a call made during an attack
        // returns the following attack, not the current one.
        until(() -> c.state != s && c.state != 0 && c.state != 1 && c.state != 4, 300);
        return c.state;
    }

    private static int missiles(int kind) {
        int n = 0;
        for (Sprite s : GameScreen.getMissileSprites()) {
            // The helper counts only shots with a nonzero side, which the tests treat as enemy
            // shots.
            if (s != null && s.alive && s.side != 0 && s.kind == kind) {
                n++;
            }
        }
        return n;
    }

    // the first live enemy shot of a kind, once the enemy's cycle has fired one
    private MissileSprite shot(int kind) {
        until(() -> missiles(kind) > 0, 300);
        for (Sprite s : GameScreen.getMissileSprites()) {
            if (s != null && s.alive && s.side != 0 && s.kind == kind) {
                return (MissileSprite) s;
            }
        }
        return null;
    }

    // the hero steps into a shot's path: the cycle picks the enemy's height at random
    private void standBefore(Sprite shot, int distance) {
        hero.setX(shot.getX() - distance);
        hero.setY(shot.getY() + 18);
    }

    @Test
    public void enemyWalksHomeThenAttacksAndPasserByLeaves() throws Exception {
        start(0);
        // Kind 7 with a home at -10 starts in state 15, walks off and dies at x -32, which is -10%
        // of 320.
        Combatant p = spawn(screen.enemy05, 7, 6, 1, 110, 20, -10, 20);
        assertEquals(15, p.state);
        until(() -> !p.alive, 300);
        assertEquals(-32, p.getX());

        // Kind 14 enters at 105 (x 336) in state 4 and stops at its home of 70 (x 224, y 139) in
        // state 0. Later state 3 fires a spread of five kind-14 shots, and the enemy then returns
        // to state 0.
        Combatant c = spawn(screen.enemy02, 14, 31, 1, 105, 50, 70, 50);
        assertEquals(4, c.state);
        assertEquals(336, c.getX());
        until(() -> c.state != 4, 300);
        assertEquals(0, c.state);
        assertEquals(224, c.getX());
        assertEquals(139, c.getY());
        until(() -> c.state == 3, 400);
        until(() -> missiles(14) > 0, 20);
        assertEquals(5, missiles(14));
        until(() -> c.state == 0, 20);
    }

    @Test
    public void boss1ShootsSwingsItsArmAndPulls() throws Exception {
        start(0);
        hero.setX(40);
        hero.setY(230);
        Combatant b = spawn(screen.boss1, 4, 20, 1, 75, 50, 75, 50);
        // A spawned boss becomes the one Boss tracks for its bar.
        assertSame(b, Boss.activeSprite);
        for (int i = 0; i < 10; i++) {
            Play.paint();
        }
        // full hp: the third layer fills the growing bar
        assertEquals(Tables.colors[2], Play.pixel(Play.paint(), 40, 220));
        // In this cycle, state 9 fires three kind-16 shots. State 8 swings the arm into the hero
        // for 15 less the ranged defence of 5 and throws it with kinds 2 and 3. State 10 then
        // pulls, starting the combo bar in mode 1 on that tick.
        assertEquals(9, next(b));
        until(() -> missiles(16) > 0, 20);
        assertEquals(3, missiles(16));
        assertEquals(8, next(b));
        int hp = hero.hp;
        until(() -> hero.state == 7, 100);
        assertEquals(12, b.state);
        assertEquals(2, hero.kind);
        assertEquals(15 - 5, hp - hero.hp);
        Play.paint();
        // pushed to the left edge, then back off it with the shake
        until(() -> hero.kind == 3 && screen.shaking, 40);
        until(() -> hero.state == 0, 20);
        assertTrue(hero.getX() >= 28);

        assertEquals(10, next(b));
        Play.tick(1);
        assertEquals(1, hero.kind);
        assertEquals(Play.now(), Boss.comboBarTime);
        assertEquals(1, Boss.comboBarMode);
        Hitbox arm = b.getBox(Play.now(), 3);
        // Manhattan distance from box 3 to the hero; four ticks later it must have shrunk by more
        // than 40.
        int far = Math.abs(b.getX() + arm.x - hero.getX()) + Math.abs(b.getY() + arm.y - hero.getY());
        Play.tick(4);
        assertTrue(Math.abs(b.getX() + arm.x - hero.getX()) + Math.abs(b.getY() + arm.y - hero.getY()) < far - 40);
        until(() -> b.state == 0, 20);
    }

    @Test
    public void spinBossTakesItsArmShotsAndPullInTurn() throws Exception {
        start(5);
        hero.setX(40);
        hero.setY(230);
        hero.hp = 1000; // the arm and the shots may hit on the way
        // On stage 5, boss2 takes its attack states in the order 8, 12, 9, 10.
        Combatant b = spawn(screen.boss2, 46, 28, 3, 75, 50, 75, 50);
        assertEquals(8, next(b));
        assertEquals(12, next(b));
        assertEquals(9, next(b));
        assertEquals(10, next(b));
    }

    @Test
    public void runnerScattersOneVolleyASecond() throws Exception {
        start(5);
        hero.setX(20);
        hero.setY(230); // out of the runner's and its chasing shot's way
        Combatant c = spawn(screen.enemy04, 30, 52, 3, 70, 50, 70, 50);
        MissileSprite r = shot(35);
        // After the runner is gone, six kind-36 shots still appear within the 1050 ms after the
        // kind-35 shot started; matching startTime to now counts each shot once.
        c.alive = false;
        // the scatter shots fired on each tick, counted before any can fly off
        int[] fired = {0};
        until(() -> {
            for (Sprite s : GameScreen.getMissileSprites()) {
                if (s != null && s.alive && s.kind == 36 && s.startTime == Play.now()) {
                    fired[0]++;
                }
            }
            return Play.now() - r.startTime >= 1050;
        }, 30);
        assertEquals(6, fired[0]);
    }

    @Test
    public void barrageOfState11FiresPuffsForThreeSecondsWithTheComboBar() throws Exception {
        start(2);
        Combatant b = spawn(screen.boss4, 26, 22, 1, 75, 50, 75, 50);
        // Boss 4 opens with state 11: the combo bar runs in mode 0, its fill drops while the puffs
        // fly, and it paints yellow at (261, 41).
        assertEquals(11, next(b));
        long t = Play.now();
        until(() -> missiles(13) > 0, 20);
        assertEquals(0, Boss.comboBarMode);
        int counter = Boss.comboBarFill;
        Play.tick(10);
        assertTrue(Boss.comboBarFill < counter);
        assertEquals(0xffff00, Play.pixel(Play.paint(), 261, 41));
        until(() -> b.state != 11, 80);
        assertEquals(0, b.state);
        // 3 s of puffs after the 300 ms wind-up
        assertTrue(Play.now() - t > 3000 && Play.now() - t < 3500);
    }

    @Test
    public void shotHitsTheHeroAfterMeleeDefenceAndExplodes() throws Exception {
        start(0);
        Combatant c = spawn(screen.enemy02, 14, 31, 1, 70, 50, 70, 50);
        shot(14);
        c.alive = false;
        MissileSprite level = null;
        for (Sprite s : GameScreen.getMissileSprites()) {
            if (s != null && s.alive && s.kind == 14 && s.getDy() == 0) {
                level = (MissileSprite) s;
            }
        }
        // far enough that the slanted shots of the spread pass above and below
        standBefore(level, 74);
        until(() -> hero.hp < 100, 20);
        // The damage is 14 less the melee defence of 2; the shot then turns into boom00 in state
        // 1, still at dx -1.
        assertEquals(100 - (14 - 2), hero.hp);
        assertSame(screen.boom00, level.sprite);
        assertEquals(1, level.state);
        assertEquals(-1, level.getDx());
        assertEquals(0, level.getDy());
        MissileSprite boom = level;
        until(() -> !boom.alive, 20);
    }

    @Test
    public void poisonCostsFourEachSecondForThreeSeconds() throws Exception {
        start(0);
        Combatant c = spawn(screen.enemy02, 40, 58, 3, 70, 50, 70, 50);
        standBefore(shot(21), 30);
        c.alive = false;
        until(() -> hero.hp < 100, 20);
        // The hit costs 18 less the ranged defence of 5. Poison then takes 4 on the next tick and
        // 4 more every 20 ticks, three times in all, while heroBody draws in mode 1.
        int hp = 100 - (18 - 5);
        assertEquals(hp, hero.hp);
        Play.tick(1);
        assertEquals(hp - 4, hero.hp);
        assertEquals(1, screen.heroBody.drawMode);
        Play.paint();
        Play.tick(19);
        assertEquals(hp - 4, hero.hp);
        Play.tick(1);
        assertEquals(hp - 8, hero.hp);
        Play.tick(20);
        assertEquals(hp - 12, hero.hp);
        Play.tick(40);
        assertEquals(hp - 12, hero.hp);
        assertEquals(0, screen.heroBody.drawMode);
    }

    @Test
    public void knockBacksPushTheHeroAgainstTheEdge() throws Exception {
        start(0);
        // no stat row: a contact of 4, below the ranged defence 5, costs 1
        Combatant c = Play.spawn(screen.enemy01, 29, hero.getX() + 60, hero.getY());
        // The contact throws the hero as kind 4 and puts the enemy in state 7; the hero then goes
        // on as kind 5 with a shake and ends at y 212.
        until(() -> hero.state == 7, 100);
        assertEquals(99, hero.hp);
        assertEquals(4, hero.kind);
        assertEquals(7, c.state);
        until(() -> hero.kind == 5 && screen.shaking, 10);
        until(() -> hero.state == 0, 20);
        assertEquals(212, hero.getY());
        until(() -> !c.alive, 20);

        Play.spawn(screen.enemy01, 27, hero.getX() + 60, hero.getY() - 40);
        until(() -> hero.state == 7, 100);
        assertEquals(4, hero.kind);
        until(() -> hero.state == 0, 40);
    }

    // the grabber is the shot of a kind-15 enemy, which then goes
    private MissileSprite grab() {
        // Kind 15 with stat row 32 fires a kind-22 grabber; once it reaches the hero, state 9
        // holds the hero with the grabber as its target.
        Combatant c = spawn(screen.enemy02, 15, 32, 1, 70, 50, 70, 50);
        MissileSprite g = shot(22);
        c.alive = false;
        standBefore(g, 30);
        until(() -> hero.state == 9, 20);
        assertSame(g, hero.target);
        return g;
    }

    @Test
    public void grabHoldsTheHeroUntilMashedOrFiveSeconds() throws Exception {
        start(0);
        MissileSprite g = grab();
        // The grabber's power starts at 14, and one tap of 5 takes 10, leaving 4; the next tap
        // frees the hero, kills the grabber and clears the target.
        assertEquals(14, g.power);
        Play.tick(1);
        assertEquals(g.getX(), hero.getX());
        assertEquals(g.getY(), hero.getY());
        Play.paint();
        Play.tap(Play.FIVE);
        assertEquals(4, g.power);
        assertEquals(9, hero.state);
        Play.tap(Play.FIVE);
        assertEquals(0, hero.state);
        assertFalse(g.alive);
        assertNull(hero.target);

        MissileSprite h = grab();
        // Without taps the hero is still held after 98 ticks and is free within three more.
        Play.tick(98);
        assertEquals(9, hero.state);
        Play.tick(3);
        assertEquals(0, hero.state);
        assertFalse(h.alive);
    }

    @Test
    public void shieldBlocksHeroShotsUntilUsedUp() throws Exception {
        start(0);
        Combatant c = Play.spawn(screen.enemy05, 7, 280, hero.getY());
        c.setEffect(screen.dun, Play.now());
        Play.tick(5);
        assertEquals("the shield is up after its entrance", 1, c.effectState);
        // the hero walks back and shoots
        Play.press(Canvas.KEY_NUM4);
        // The release sits in finally, so a failure does not leave the key held in the shared game
        // for later tests.
        try {
            // Shots first wear effectHits down to 0 while hp stays untouched; only later shots
            // cost hp.
            until(() -> c.effectHits == 0, 100);
            assertEquals(100, c.hp);
            until(() -> c.hp < 100, 60);
        } finally {
            Play.release(Canvas.KEY_NUM4);
        }
        // a guard (kind 2) carries its owner's shield while the owner lives
        Combatant owner = Play.spawn(screen.enemy05, 6, 300, 60);
        // Kind 2 takes effectHits from its target, the owner, on the next tick; once the owner
        // dies, a value of -1 set by hand stays as it is.
        Combatant guard = Play.spawn(screen.enemy05, 2, 300, 200);
        guard.target = owner;
        Play.tick(1);
        assertTrue(guard.effectHits > 0);
        owner.alive = false;
        guard.effectHits = -1;
        Play.tick(1);
        assertEquals(-1, guard.effectHits);
    }

    @Test
    public void hitsCostHpAndKillEnemiesAndBosses() throws Exception {
        start(0);
        Combatant c = Play.spawn(screen.enemy05, 7, hero.getX() + 30, hero.getY());
        // With 5 hp the strike takes the enemy to state 7 with hp 0 and animation 2, and it is
        // removed after that.
        c.hp = 5;
        Play.tap(Play.FIVE);
        until(() -> c.state == 7, 20);
        assertEquals(0, c.hp);
        assertEquals(2, c.spriteAnim);
        until(() -> !c.alive, 20);

        Combatant b = Play.spawn(screen.boss1, 4, hero.getX() + 40, hero.getY());
        b.hp = 5;
        Play.tap(Play.FIVE);
        // A killed boss stays in state 5 for over 5000 ms and remains Boss.activeSprite, then
        // moves to state 7, clears that field and is removed.
        until(() -> b.state == 5, 20);
        long t = Play.now();
        Play.tick(98);
        Play.paint();
        assertEquals(5, b.state);
        assertSame(b, Boss.activeSprite);
        until(() -> b.state == 7, 4);
        assertTrue(Play.now() - t > 5000);
        assertNull(Boss.activeSprite);
        until(() -> !b.alive, 20);
    }
}
