package game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

public class StagesTest {
    /**
     * JUnit makes a new instance for each test, so this copy is taken fresh before every test.
     */
    private final char[] stats = Hero.getStats().clone();

    // each stage's end writes the hero's progress into its record
    @After
    public void restore() {
        // Copies back into the array Hero.getStats() returns rather than replacing it, so later
        // stages and tests see the restored values.
        System.arraycopy(stats, 0, Hero.getStats(), 0, stats.length);
    }

    // each stage loads through Game's state 2 and its script reaches command 5: the player only answers
    // the dialogs, and each tick the units the script spawns are killed so that its waits and blockers clear
    @Test
    public void everyStageRunsItsScriptToTheEnd() throws Exception {
        for (int stage = 0; stage < 7; stage++) {
            GameScreen s = Play.load(stage);
            assertEquals(1, Game.mode);
            int ticks = 0;
            // The 8000-tick cap makes a stage whose script never finishes fail instead of hanging
            // the build.
            for (; Game.mode == 1 && ticks < 8000; ticks++) {
                Hero hero = s.getHero();
                // Full health every tick means the hero never dies, so only the script decides how
                // the stage ends.
                hero.hp = hero.maxHp;
                if (s.inDialog) {
                    Play.tap(Play.FIVE);
                } else {
                    Play.tick(1);
                }
                // Starts at 1 because slot 0 holds the hero.
                for (int i = 1; i < GameScreen.unitSprites.length; i++) {
                    Sprite u = GameScreen.unitSprites[i];
                    if (u != null && u.alive && u.side == 1) {
                        assertNotNull("stage " + stage + " unit kind " + u.kind, u.sprite);
                        // A hit of 10000 is meant to finish any spawned unit in one call.
                        u.onCollide(10000, 0, null, Play.now());
                    }
                }
                // Painting every tenth tick still exercises every frame type without slowing the
                // loop.
                if (ticks % 10 == 0) {
                    Play.paint();
                }
            }
            assertTrue("stage " + stage + " did not end", s.levelFinished);
            // phase 5 goes straight on to phase 6, the others to the stage clear
            assertEquals(stage == 5 ? 2 : 8, Game.mode);
        }
    }

    // across the seven scripts, every command type and every unit type Target.spawnUnit maps
    @Test
    public void scriptsUseEveryCommandAndUnitType() throws Exception {
        Set commands = new HashSet();
        Set units = new HashSet();
        for (int stage = 0; stage < 7; stage++) {
            byte[] data = ResourceLoader.getInstance().readBytes("lv" + stage + ".dat");
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            short[] row = new short[16];
            // Each record is 16 shorts: field 1 is the command and, for command 0, field 3 is the
            // unit type.
            for (int n = in.readShort(); n > 0; n--) {
                for (int f = 0; f < 16; f++) {
                    row[f] = in.readShort();
                }
                commands.add(Integer.valueOf(row[1]));
                if (row[1] == 0) {
                    units.add(Integer.valueOf(row[3]));
                }
            }
            // row keeps the last record after the loop; a script with no records leaves zeros and
            // fails here.
            assertEquals("stage " + stage + " ends with command 5", 5, row[1]);
        }
        for (int c = 0; c <= 6; c++) {
            assertTrue("command " + c, commands.contains(Integer.valueOf(c)));
        }
        for (int u = 0; u <= 59; u++) {
            // This is two-sided: types 29, 30 and 42 must never be spawned, and every other type
            // must be.
            assertEquals("unit type " + u, u != 29 && u != 30 && u != 42, units.contains(Integer.valueOf(u)));
        }
    }
}
