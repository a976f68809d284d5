/*
 * Tests the hero's key handling on stage 0, advanced tick by tick through Play. It covers walking
 * inside the play band, the shots the walk keys fire and their spread at each shot level, the
 * chained strikes of key 5, specials paid from the gauge, and choosing a skill with # and *. Each
 * test loads the stage with start(), adds passive enemies with spare hp, and moves the clock with
 * tap, hold and until. Tests write into the static stats array, so each instance copies it when
 * built and the @After method copies it back and resets the selected skill.
 */
package game;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

public class ControlsTest {
    /**
     * JUnit 4 builds a new instance for each test, so this copy holds the stats as they stood
     * before that test ran.
     */
    private final char[] stats = Hero.getStats().clone();

    @After
    public void restore() {
        // Copies into the array that Hero.getStats returns rather than replacing it, so code that
        // reads that array sees the restored values.
        System.arraycopy(stats, 0, Hero.getStats(), 0, stats.length);
        Hero.selectedSkill = 0;
    }

    // stage 0 with its script stopped before its first command: only the test's enemies are about
    private static GameScreen start() throws Exception {
        GameScreen s = Play.load(0);
        s.mapData.clear();
        Play.tick(10);
        return s;
    }

    // a passive enemy (kind 9 only waits) with hp to spare
    private static Combatant enemy(GameScreen s, int x, int y) {
        // Play.spawn gives 100 hp; raising both hp and maxHp to 1000 lets the tests read each hit
        // as 1000 minus the damage.
        Combatant c = Play.spawn(s.enemy01, 9, x, y);
        c.hp = c.maxHp = 1000;
        return c;
    }

    /**
     * The extra tick after the release lets the game handle it before the caller measures
     * anything.
     */
    private static void hold(int key, int ticks) {
        Play.press(key);
        Play.tick(ticks);
        Play.release(key);
        Play.tick(1);
    }

    // ticks until the condition holds, at most max ticks; returns the ticks taken
    private static int until(BooleanSupplier done, int max) {
        // Returns 0 without ticking when the condition already holds; the assertion fails on the
        // tick that would exceed max.
        int n = 0;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", ++n <= max);
            Play.tick(1);
        }
        return n;
    }

    /**
     * Keeps the slot order of the shared pool and takes shots of either side, so every count below
     * includes any live enemy shot.
     */
    private static List<Sprite> shots() {
        List<Sprite> l = new ArrayList<>();
        for (Sprite m : GameScreen.missileSprites) {
            if (m != null && m.alive) {
                l.add(m);
            }
        }
        return l;
    }

    @Test
    public void keysMoveTheHeroInsideThePlayBand() throws Exception {
        start();
        Hero h = Play.hero();
        // walk speed 7 and diagonal speed (7 * 10 + 7) / 14 = 5 with no stat bonus
        int[][] steps = {{'1', -5, -5}, {'2', 0, -7}, {'3', 5, -5}, {'4', -7, 0}, {'6', 7, 0}, {'7', -5, 5},
                {'8', 0, 7}, {'9', 5, 5}};
        // One tap holds the key for a single tick, so each entry is one step: '4' moves x by -7,
        // and '1' moves both x and y by -5.
        for (int[] s : steps) {
            int x = h.getX(), y = h.getY();
            Play.tap(s[0]);
            assertEquals("x after " + (char) s[0], s[1], h.getX() - x);
            assertEquals("y after " + (char) s[0], s[2], h.getY() - y);
        }
        // Holding a key long enough to reach each limit shows the band: box 0's left edge stops at
        // 0 and its right edge at 320, y minus the box height stops at 38, and y itself stops at
        // 240.
        int half = h.getBox(Play.now(), 0).width / 2, height = h.getBox(Play.now(), 0).height;
        hold('4', 40);
        assertEquals(0, h.getX() - half);
        hold('2', 40);
        assertEquals(38, h.getY() - height);
        hold('6', 60);
        assertEquals(320, h.getX() + half);
        hold('8', 40);
        assertEquals(240, h.getY());
    }

    @Test
    public void fireKeysShootTheShotLevelsPatternFromBox1() throws Exception {
        Hero.getStats()[17] = 0;
        GameScreen s = start();
        Hero h = Play.hero();
        assertEquals(0, Hero.getShotLevel());
        Combatant c = enemy(s, 260, 189);
        Play.press('4');
        Play.tick(3); // box 1 shows from 100 ms
        assertEquals(1, shots().size());
        Sprite b = shots().get(0);
        assertEquals(h.getY() - 20, b.getY()); // the centre of box 1
        Play.tick(1); // box 1 still shows: shots are edge-triggered
        assertEquals(1, shots().size());
        Play.tick(3);
        assertEquals(2, shots().size());
        Play.release('4');
        // State 1 marks the hit: the enemy has lost one shot's damage, its first digit shows that
        // damage, and the shot plays boom01 unmirrored until it dies.
        until(() -> b.state == 1, 30);
        assertEquals(1000 - h.getShotDamage(), c.hp);
        assertEquals(h.getShotDamage(), c.digits[0]);
        assertSame(s.boom01, b.sprite);
        assertFalse(b.mirrored);
        until(() -> !b.alive, 20);
        // a hit passes on the overlap of the two boxes, whichever lies further left
        Hitbox left = new Hitbox(), right = new Hitbox();
        left.width = left.height = right.width = right.height = 10;
        right.x = right.y = 5;
        // Two 10 by 10 boxes at (0,0) and (5,5) overlap in a 5 by 5 area, which is written back
        // into the first box.
        Sprite.intersection(left, right);
        assertEquals(5, left.width);
        assertEquals(5, left.height);
        assertEquals(65536, TrigMath.sqrt(1L << 32));
        fireWithEverySlotTaken();

        // At shot level 0 the diagonal keys 1 and 7 also fire exactly one shot; the live shots are
        // cleared first so only the new one counts.
        for (int key : new int[] {'1', '7'}) {
            Play.tick(2);
            shots().forEach(m -> m.alive = false);
            hold(key, 3);
            assertEquals(1, shots().size());
        }
        int[][] spread = {{8, -4}, {10, 0}, {8, 4}};
        // Each power-up raises the level by one. Level 1 fires one kind-1 shot straight ahead at
        // dx 10. Higher levels fire three shots, of kinds 3 * level - 4 onward, along the spread,
        // so level 2 gives kinds 2 to 4 and level 4 gives kinds 8 to 10.
        for (int level = 1; level <= 4; level++) {
            h.triggerEffect(Play.now()); // the power-up raises the shot level
            Play.tick(2);
            shots().forEach(m -> m.alive = false);
            hold('4', 3);
            List<Sprite> l = shots();
            assertEquals(level == 1 ? 1 : 3, l.size());
            for (int i = 0; i < l.size(); i++) {
                assertEquals(level == 1 ? 1 : 3 * level - 4 + i, l.get(i).kind);
                assertEquals(l.size() == 1 ? 10 : spread[i][0], l.get(i).getDx());
                assertEquals(l.size() == 1 ? 0 : spread[i][1], l.get(i).getDy());
            }
        }
        h.triggerEffect(Play.now());
        assertEquals(4, Hero.getShotLevel());
        fireWithEverySlotTaken();
    }

    // no slot is free for a shot: the hero fires nothing and plays on
    private static void fireWithEverySlotTaken() {
        // Fills only the free slots, with live suspended shots, so the hero finds no slot;
        // afterwards only these added shots are freed.
        List<Sprite> taken = new ArrayList<>();
        Sprite[] slots = GameScreen.missileSprites;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null || !slots[i].alive) {
                slots[i] = new MissileSprite();
                slots[i].alive = slots[i].suspended = true;
                taken.add(slots[i]);
            }
        }
        hold('4', 3);
        assertEquals(slots.length, shots().size());
        taken.forEach(m -> m.alive = false);
    }

    @Test
    public void fiveChainsFourStrikesThatHitThroughBox3() throws Exception {
        GameScreen s = start();
        Hero h = Play.hero();
        Combatant c = enemy(s, h.getX() + 30, h.getY());
        Play.tap(Play.FIVE);
        assertEquals(1, h.state);
        assertEquals(4, h.spriteAnim);
        // The first strike lands within four ticks for comboDamage[0][0] and holds both hero and
        // enemy while the screen shakes; all of it ends within four more ticks.
        until(() -> c.hp < 1000, 4);
        assertEquals(1000 - GameMain.comboDamage[0][0], c.hp);
        assertTrue(c.suspended && h.suspended && s.shaking);
        assertEquals(1, h.combo);
        until(() -> !h.suspended, 4);
        assertFalse(c.suspended || s.shaking);

        // 5 again while a strike runs chains the next one
        String anims = "4";
        // Taps 5 on even iterations and ticks on the others until the strikes stop; each new
        // animation is appended, so the string records the chain.
        for (int i = 0; h.state == 1; i++) {
            assertTrue(i < 100);
            if (i % 2 == 0 && h.spriteAnim < 7) {
                Play.tap(Play.FIVE);
            } else {
                Play.tick(1);
            }
            if (h.state == 1 && !anims.endsWith("" + h.spriteAnim)) {
                anims += h.spriteAnim;
            }
        }
        assertEquals("4567", anims);
        // The last strike's damage is read from two digits, with the tens in digits[1].
        assertEquals(GameMain.comboDamage[0][3], c.digits[1] * 10 + c.digits[0]);
        assertEquals(4, h.combo); // hits less than 500 ms apart count once
        Play.tick(41);
        assertEquals(0, h.combo);
    }

    @Test
    public void eachSpecialFreezesTheWorldEndsAndHitsTheEnemies() throws Exception {
        GameScreen s = start();
        Hero h = Play.hero();
        Combatant c = enemy(s, 260, 189);
        // An enemy shot in flight, which each special must remove when the world freezes.
        c.setupProjectile(Play.now(), s, 250, 150, 24, 1);
        Sprite shot = shots().get(0);
        Hero.getStats()[8] = 6; // every skill unlocked
        // Each round checks the selected skill, fills the gauge, fires the special with 0, and
        // ends with # to move on to the next skill.
        for (int skill = 0; skill < 4; skill++) {
            assertEquals(skill, Hero.selectedSkill);
            h.gauge = 100;
            int hp = c.hp;
            Play.tap('0');
            assertEquals(2 + skill, h.state);
            assertEquals(100 - Hero.thresholds[skill], h.gauge);
            assertTrue(s.frozen);
            assertFalse(shot.alive);
            assertEquals(hp, c.hp);
            int t = skill;
            long hit = c.digitsTime;
            // the meteor's flash, the banner's shards, the clones' strikes reaching the enemy in the
            // shake, the lightning's flashes
            boolean[] seen = {false};
            until(() -> {
                seen[0] |= t == 0 ? s.overlayFlash
                        : t == 1 ? shots().stream().anyMatch(m -> m.kind == 15)
                        : t == 2 ? h.state == 4 && s.shaking && c.digitsTime != hit : s.whiteFlash;
                return h.state == 0;
            }, 300);
            assertTrue("skill " + skill + " shows its effect", seen[0]);
            assertFalse(s.frozen);
            // Damage lands only once the special ends, and it is exactly the hero's attack value
            // for every skill.
            assertEquals(hp - h.getAttack(), c.hp);
            Play.tap('#');
        }
    }

    @Test
    public void tooLittleGaugeBuysNothingAndRefillsOverTime() throws Exception {
        start();
        Hero h = Play.hero();
        // Each refill adds 1 plus a tenth of stat 7; for example, stat 7 at 25 gives 3.
        int refill = 1 + Hero.getStats()[7] / 10;
        h.gauge = Hero.thresholds[0] - 1;
        Play.tap('0');
        assertEquals(0, h.state);
        assertEquals(Hero.thresholds[0] - 1, h.gauge);
        until(() -> h.gauge != Hero.thresholds[0] - 1, 102);
        assertEquals(Hero.thresholds[0] - 1 + refill, h.gauge);
        h.gauge = 99; // the refill has just reset the 5 s count
        // 99 plus any refill stops at 100, and it takes at least 100 ticks because the count
        // restarted.
        assertTrue(until(() -> h.gauge != 99, 102) >= 100);
        assertEquals(100, h.gauge);
        h.gauge = Hero.thresholds[0];
        Play.tap('0');
        assertEquals(2, h.state);
        assertEquals(0, h.gauge);
    }

    @Test
    public void hashAndStarChooseAmongTheSkillsTheLevelUnlocks() throws Exception {
        GameScreen s = start();
        Hero.getStats()[8] = 0;
        assertTrue(Hero.canUpgrade(1));
        // At level 0 both keys leave skill 0 selected.
        Play.tap('#');
        Play.tap('*');
        assertEquals(0, Hero.selectedSkill);
        Hero.getStats()[8] = 2; // skill 1 needs level 2, skill 2 level 4, skill 3 level 6
        assertFalse(Hero.canUpgrade(1));
        s.skills = null;
        Play.tap('#');
        assertEquals(1, Hero.selectedSkill);
        assertNotNull(s.skills);
        Play.tap('#');
        assertEquals(0, Hero.selectedSkill);
        Hero.getStats()[8] = 6;
        s.lei = null;
        // * steps backwards, wrapping from 0 to 3 once level 6 opens all four skills.
        Play.tap('*');
        assertEquals(3, Hero.selectedSkill);
        assertNotNull(s.lei);
        Play.tap(Play.FIVE);
        Play.tap('*');
        assertEquals("not while attacking", 3, Hero.selectedSkill);
    }
}
