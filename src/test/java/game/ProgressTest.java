/*
 * Drives stages through the Play harness to check the hero's progress: experience and loot with
 * its pickup, level-up, the HUD bars, the stage clear and its saved record, the last phases with
 * the ending, and defeat with its continue page. The start helper plays a stage past its opening
 * dialog. The pages helper answers reader pages from a daemon thread while the test thread ticks
 * the game. Hero.getStats() is a shared static record that the tests and the stage ends both
 * write. Each test's copy of it is therefore put back afterwards.
 */
package game;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class ProgressTest {
    /**
     * JUnit builds a new instance for each test, so this copy holds the record exactly as it stood
     * before that test ran.
     */
    private final char[] stats = Hero.getStats().clone();

    @After
    public void restore() {
        // Copies into the array Hero.getStats() returns, undoing every slot the test or a stage
        // end changed.
        System.arraycopy(stats, 0, Hero.getStats(), 0, stats.length);
    }

    // loads the stage and answers its opening dialog
    private static GameScreen start(int phase) throws Exception {
        // The bound of 60 taps makes a dialog that never closes fail at the assertFalse below
        // instead of hanging the test.
        GameScreen s = Play.load(phase);
        Play.tick(1);
        for (int i = 0; i < 60 && s.inDialog; i++) {
            Play.tap(Play.FIVE);
        }
        // the key that closes the dialog also swings the sword
        for (int i = 0; i < 20 && s.getHero().state != 0; i++) {
            Play.tick(1);
        }
        assertFalse(s.inDialog);
        return s;
    }

    // answers the next pages in turn with key; keeps each page's title, text and the stage-clear countdown
    private static List pages(final int count, final int key) {
        // A Vector because the reader thread adds entries while the test thread reads size and
        // get.
        final List seen = new Vector();
        Thread t = new Thread() {
            public void run() {
                ReaderScreen last = null;
                // Any exception ends the thread quietly, for example when no page arrives and r is
                // still null. The caller then sees fewer entries than count, which its size assert
                // reports.
                try {
                    for (int i = 0; i < count; i++) {
                        ReaderScreen r = null;
                        // Waits up to 2000 × 5 ms for a page that is open, is not the one just
                        // answered and is not of mode 2, the mode TextTest shows runWithThread's
                        // wait page uses.
                        for (int w = 0; w < 2000 && ((r = Play.game.screen) == null || r == last || r.mode == 2); w++) {
                            Thread.sleep(5);
                        }
                        Thread.sleep(100);
                        // Each entry reads title|text|countdown; the stage-clear test expects it
                        // to end in |21 after 21 ticks.
                        seen.add(new String(r.title) + "|" + new String(r.text) + "|" + Play.game.countdown);
                        Play.press(key);
                        Play.release(key);
                        last = r;
                    }
                } catch (Exception e) {
                }
            }
        };
        // A daemon thread, so a thread still waiting for pages cannot keep the JVM alive after the
        // tests.
        t.setDaemon(true);
        t.start();
        // Returns at once; the list fills only while the caller keeps ticking the game.
        return seen;
    }

    /**
     * Counts the live Coin sprites whose side field equals subtype; in the loot and effect pools,
     * side separates the kinds 0, 1 and 2.
     */
    private static int count(Sprite[] pool, int subtype) {
        int n = 0;
        for (int i = 0; i < pool.length; i++) {
            if (pool[i] instanceof Coin && pool[i].alive && pool[i].side == subtype) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void killGivesExpAndLootThatTheHeroCollects() throws Exception {
        // Slot 17 is set to 3 before the stage loads, so the single kind-2 pickup below leads to
        // Hero.getShotLevel() of 4.
        Hero.getStats()[17] = 3;
        GameScreen s = start(0);
        Hero hero = s.getHero();
        int need = Hero.getExpToNext();
        int hits = Hero.getHits();
        Combatant e = Play.spawn(s.enemy01, 0, 280, 120);
        e.applyStatRow((short) 0, (short) 3); // exp 13, coins 3, gauge 3
        e.setDropFlags((short) 7);
        // Damage equal to e.hp kills in one blow. The kill then gives the row's 13 exp, lowering
        // exp-to-next by 13, and one more hit.
        e.onCollide(e.hp, 1, null, Play.now());
        assertEquals(need - 13, Hero.getExpToNext());
        assertEquals(hits + 1, Hero.getHits());
        assertEquals(3, count(GameScreen.lootSprites, 0));
        assertEquals(3, count(GameScreen.lootSprites, 1));
        assertEquals(1, count(GameScreen.lootSprites, 2));
        for (int k = 0; k < 3; k++) {
            assertEquals(1, count(GameScreen.effectSprites, k));
        }
        // the loot flies out, slowed by its drag
        Sprite[] loot = GameScreen.lootSprites;
        // Records each sprite's vertical speed before one tick, so drag shows as a smaller
        // magnitude afterwards.
        int[] vy = new int[loot.length];
        for (int i = 0; i < loot.length; i++) {
            vy[i] = loot[i] == null ? 0 : loot[i].velY;
        }
        Play.tick(1);
        for (int i = 0; i < loot.length; i++) {
            if (loot[i] != null && loot[i].alive) {
                assertTrue(vy[i] != 0 && Math.abs(loot[i].velY) < Math.abs(vy[i]));
            }
        }
        // everything is brought to the hero, who collects it with the next tick
        int coins = Hero.getCoins();
        // Starting at 95 shows the gauge cap: after the orb is picked up the gauge reads 100, not
        // more.
        hero.gauge = 95;
        for (int p = 0; p < 2; p++) {
            Sprite[] pool = p == 0 ? loot : GameScreen.effectSprites;
            for (int i = 0; i < pool.length; i++) {
                if (pool[i] instanceof Coin && pool[i].alive) {
                    // Places every live coin on the hero's x and 10 px above its y, so a single
                    // tick collects them all.
                    pool[i].setX(hero.getX());
                    pool[i].setY(hero.getY() - 10);
                }
            }
        }
        Play.tick(1);
        assertEquals(coins + 3 * 3 + 1, Hero.getCoins());
        assertEquals(100, hero.getGauge());
        assertEquals(4, Hero.getShotLevel());
        assertEquals(0, count(loot, 0) + count(loot, 1) + count(loot, 2));

        // the drag stops the loot: its speed falls to 0 and stays there
        e = Play.spawn(s.enemy01, 0, 280, 189);
        e.applyStatRow((short) 0, (short) 3);
        e.onCollide(e.hp, 1, null, Play.now());
        Play.tick(30);
        for (int i = 0; i < loot.length; i++) {
            if (loot[i] != null && loot[i].alive) {
                assertEquals(0, loot[i].velY);
            }
        }
    }

    @Test
    public void levelUpRaisesTheHeroWhileEnemiesWait() throws Exception {
        GameScreen s = start(0);
        Hero hero = s.getHero();
        int need = Hero.getExpToNext();
        int hp = hero.hp;
        int maxHp = hero.maxHp;
        int bonus = Hero.getBonus();
        Combatant e = Play.spawn(s.enemy01, 0, 280, 120);
        // Gives the enemy a move to make. The loop below checks that its x stays fixed while the
        // hero is in state 8, and the assert after it checks that x falls once the level-up ends.
        e.order(Play.now(), 100, 150);
        // Adding exactly the exp still needed makes the next tick start one level-up, seen as
        // hero.state 8.
        hero.addScore(need);
        Play.tick(1);
        assertEquals(8, hero.state);
        assertEquals(1, Hero.getLevel());
        assertEquals(Hero.levelExp[1] - Hero.levelExp[0], Hero.getExpToNext());
        assertTrue("the next level needs more exp", Hero.getExpToNext() > need);
        assertEquals(maxHp + 10, hero.maxHp);
        assertEquals(hp + 10, hero.hp);
        assertEquals(bonus + 4, Hero.getBonus());
        int x = e.getX();
        int ticks = 1;
        // Capped at 100 ticks. On every tick, either the level-up is over or the enemy has not
        // moved.
        for (; hero.state == 8 && ticks < 100; ticks++) {
            Play.tick(1);
            assertTrue(hero.state == 0 || e.getX() == x);
        }
        // LevelUp, then Levelup_line anim 2: 2.6 s
        assertEquals(0, hero.state);
        // The window of 46 to 59 ticks brackets the 2.6 s of the two level-up animations.
        assertTrue(ticks > 45 && ticks < 60);
        Play.tick(2);
        assertTrue(e.getX() < x);

        // no level-up past the end of Hero.levelExp
        Hero.getStats()[8] = (char) (Hero.levelExp.length - 1);
        Hero.getStats()[9] = 5;
        hero = start(0).getHero();
        hero.addScore(5);
        Play.tick(2);
        assertEquals(0, hero.state);
        assertEquals(Hero.levelExp.length - 1, Hero.getLevel());
    }

    // the yellow health bar and the blue gauge bar of the top bar, in pixels
    private static int[] bars(GameScreen s) {
        Image image = Play.paint();
        int[] n = new int[2];
        for (int b = 0; b < 2; b++) {
            int y = s.playerUi.frameRect(32, 0L, true, b).y + 1;
            for (int x = 0; x < 320; x++) {
                n[b] += Play.pixel(image, x, y) == (b == 0 ? 0xffff00 : 0x0000ff) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void hudBarsShowHealthAndGauge() throws Exception {
        GameScreen s = start(0);
        Hero hero = s.getHero();
        hero.hp = hero.maxHp;
        hero.gauge = 100;
        int[] full = bars(s);
        // Both full bars are more than 100 px long and of equal length.
        assertTrue(full[0] > 100 && full[1] == full[0]);
        hero.maxHp = 160;
        hero.hp = 40;
        hero.gauge = 50;
        int[] part = bars(s);
        // 40 of 160 hp is a quarter of the full bar, and gauge 50 is half of it; the delta of 1
        // allows for rounding.
        assertEquals(full[0] / 4, part[0], 1);
        assertEquals(full[1] / 2, part[1], 1);
    }

    @Test
    public void stageClearSavesProgressAndLoadsTheNextStage() throws Exception {
        GameScreen s = Play.load(0);
        Hero hero = s.getHero();
        hero.addScore(10);
        hero.triggerEffect(Play.now());
        int need = Hero.getExpToNext();
        int hits = Hero.getHits();
        // Started before the clear, so the thread is already waiting when the stage-clear page
        // opens.
        List seen = pages(1, Play.SOFT_LEFT);
        s.levelFinished = true;
        Play.tick(1);
        // Mode 8 is the stage clear. It has already written the level into slot 8, the exp still
        // needed into slot 9 and 1 into slot 17.
        assertEquals(8, Game.mode);
        assertEquals(Hero.getLevel(), Hero.getStats()[8]);
        assertEquals(need, Hero.getStats()[9]);
        assertEquals(1, Hero.getStats()[17]);
        Play.tick(21);
        assertEquals(1, seen.size());
        // The page's title is text 95 and its text starts with text 96, the hit count and a line
        // break.
        assertTrue(((String) seen.get(0)).startsWith(Game.texts[95] + "|" + Game.texts[96] + hits + "\n"));
        assertTrue(((String) seen.get(0)).endsWith("|21"));
        Play.tick(1);
        assertEquals(1, Game.phase);
        assertEquals(1, Game.mode);
        // Phase 1 runs on a new GameScreen. It keeps the exp still needed, while the shot level
        // starts again at 1.
        assertNotSame(s, GameMain.getInstance());
        assertEquals(need, Hero.getExpToNext());
        assertEquals(1, Hero.getShotLevel());
    }

    @Test
    public void phaseFiveGoesOnToPhaseSixThenTheEndingAndANewGame() throws Exception {
        GameScreen s = Play.load(5);
        s.getHero().hp = 77;
        s.getHero().gauge = 33;
        s.levelFinished = true;
        // Phase 5 hands over straight to phase 6 with no stage-clear page, and the hero's hp and
        // gauge carry across.
        Play.tick(2);
        assertEquals(6, Game.phase);
        assertEquals(1, Game.mode);
        s = GameMain.getInstance();
        assertEquals(77, s.getHero().hp);
        assertEquals(33, s.getHero().getGauge());

        s.getHero().addScore(10);
        // Two pages follow phase 6: the stage clear, titled text 95, then the ending, titled text
        // 100.
        List seen = pages(2, Play.SOFT_LEFT);
        s.levelFinished = true;
        Play.tick(22);
        assertEquals(2, seen.size());
        assertTrue(((String) seen.get(0)).startsWith(Game.texts[95] + "|"));
        assertTrue(((String) seen.get(1)).startsWith(Game.texts[100] + "|"));
        Play.tick(1);
        assertEquals(0, Game.phase);
        assertEquals(1, Game.mode);
        // After the ending, a new game at phase 0 has a record equal to the copy taken before the
        // test, and its exp to next comes from slot 9 again.
        assertEquals(new String(stats), new String(Hero.getStats()));
        assertEquals(stats[9], Hero.getExpToNext());
    }

    // hp 0: the hero falls off the screen, then the continue page opens
    private static Hero defeat(GameScreen s) {
        Hero hero = s.getHero();
        // 10000 damage empties any hp here, putting the hero into state 10 and freezing the
        // screen.
        hero.onCollide(10000, 0, null, Play.now());
        assertEquals(10, hero.state);
        assertTrue(s.frozen);
        for (int i = 0; i < 200 && Game.mode == 1; i++) {
            Play.tick(1);
        }
        assertEquals(9, Game.mode);
        // 240 is the screen height, so the hero has left it at the bottom.
        assertTrue("falls off the bottom", hero.getY() > 240);
        return hero;
    }

    @Test
    public void defeatAsksToContinue() throws Exception {
        GameScreen s = start(0);
        Hero hero = defeat(s);
        int hits = Hero.getHits();
        // SOFT_LEFT accepts the continue. The hero then reappears in state 11 from left of the
        // screen, at x below 0.
        List seen = pages(1, Play.SOFT_LEFT);
        Play.tick(1);
        assertTrue(((String) seen.get(0)).startsWith(Game.texts[93] + "|" + Game.texts[94]));
        assertEquals(11, hero.state);
        assertEquals(1, Game.mode);
        assertTrue(hero.getX() < 0);
        for (int i = 0; i < 40 && hero.state == 11; i++) {
            Play.tick(1);
        }
        assertEquals(0, hero.state);
        assertFalse(s.frozen);
        assertEquals(hero.maxHp, hero.hp);
        // Continuing keeps the hit count and restores full hp.
        assertEquals(hits, Hero.getHits());
        // 3 s without damage
        hero.onCollide(50, 0, null, Play.now());
        assertEquals(hero.maxHp, hero.hp);
        // 61 ticks take play past the guard time, after which the same 50 damage lowers hp.
        Play.tick(61);
        hero.hp = hero.maxHp;
        hero.onCollide(50, 0, null, Play.now());
        assertTrue(hero.hp < hero.maxHp);

        // no: a new game at phase 0
        defeat(start(1));
        seen = pages(1, Play.SOFT_RIGHT);
        Play.tick(2);
        assertEquals(1, seen.size());
        assertEquals(0, Game.phase);
        assertEquals(1, Game.mode);
        assertEquals(0, Play.hero().state);
        assertEquals(0, Hero.getHits());
    }
}
