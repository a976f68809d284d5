package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    // the MIDlet starts the game, which loads stage 0 behind the wait page and plays it
    @Test
    public void midletStartsStageZero() throws Exception {
        Play.game();
        long clock = Game.clock;
        Play.tick(10);
        assertEquals(1, Game.mode);
        assertEquals(0, Game.phase);
        assertEquals(clock + 500, Game.clock);
        // Slot 0 of unitSprites is the hero, and Play.hero() must return that same object.
        assertTrue(GameScreen.unitSprites[0] instanceof Hero);
        assertTrue(GameScreen.unitSprites[0].alive);
        assertSame(GameScreen.unitSprites[0], Play.hero());
        Play.paint();
    }
}
