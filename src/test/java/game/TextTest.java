/*
 * Checks reader pages and text drawing: the in-level dialog, pages ended by the soft keys their
 * flags allow, the typing page, scrolling, the wait page, pause and quit in play, the HUD and
 * enemy numbers, Marker's line breaking and alignment, and glyph decoding. ReaderScreen.runReader
 * blocks until its page ends, so pages run on a second thread while the test thread presses keys
 * and watches Play.game.screen. Glyph tables, Game.texts[8] and the coin count are shared statics,
 * saved before each test and put back after it.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.*;
import org.junit.*;

public class TextTest {
    /**
     * BG is the page background that label() scans against; L and R are the two soft keys.
     */
    static final int WHITE = 0xffffff, BG = 0x102040, L = Play.SOFT_LEFT, R = Play.SOFT_RIGHT;
    /**
     * Written by the page thread and read by the test thread, hence volatile.
     */
    volatile int result;
    String answered;
    byte[][] glyphs;
    String text8;
    int coins;

    @Before
    public void save() throws Exception {
        Play.game();
        glyphs = GlyphRenderer.glyphs;
        text8 = Game.texts[8];
        coins = Hero.getCoins();
    }

    @After
    public void restore() {
        ends(0); // one a failed test left open
        GlyphRenderer.glyphs = glyphs;
        Game.texts[8] = text8;
        Hero.setCoins(coins);
    }

    // a page on its own thread, as in the game
    void open(final int mode, final String text, final int flags) {
        new Thread() {
            public void run() {
                // The page's return value; in mode 1, ending with L gives 1 and with R gives 2.
                result = ReaderScreen.runReader(mode, 2, text.toCharArray(), "T".toCharArray(), Game.textRenderer,
                        Play.game, flags);
            }
        }.start();
        waitPage();
    }

    void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    void waitPage() {
        // Waits up to 300 × 10 ms for a page to appear, then 100 ms more before keys are sent.
        for (int i = 0; i < 300 && Play.game.screen == null; i++) {
            sleep(10);
        }
        sleep(100);
    }

    void key(int code, int ms) {
        Play.press(code);
        sleep(ms);
        Play.release(code);
        sleep(150);
    }

    // true if the key ends the page (one left open is ended)
    boolean ends(int code) {
        ReaderScreen page = Play.game.screen;
        key(code, 0);
        // A page counts as ended when Play.game.screen is no longer the same object.
        boolean ended = Play.game.screen != page;
        if (!ended) {
            // Switching GameMain.active off for 100 ms ends a page that is still open, so no page
            // carries over into the next test.
            GameMain.active = false;
            sleep(100);
            GameMain.active = true;
        }
        return ended;
    }

    // taps a soft key in play: the page's text, if of that mode and OK/No ends it
    String tap(int soft, final int mode) throws InterruptedException {
        Thread t = new Thread() {
            public void run() {
                waitPage();
                ReaderScreen page = Play.game.screen;
                // A page of the expected mode gets L for mode 0 or R for mode 1. Any other page
                // gets key code 0, which leaves it open, so the helper reports "open" and ends()
                // closes it.
                answered = ends(page.mode != mode ? 0 : mode == 0 ? L : R) ? new String(page.text) : "open";
            }
        };
        t.start();
        // The answering thread is already started, so it is waiting for the page whatever this tap
        // does while the page is open.
        Play.tap(soft);
        t.join();
        return answered;
    }

    int count(Image img, int x0, int y0, int x1, int y1, int rgb) {
        int n = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                n += Play.pixel(img, x, y) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    // left end of a soft-key label, or -1
    int label(Image img, int x0, int x1) {
        for (int x = x0; x < x1; x++) {
            // Any column with fewer than 14 BG pixels in rows 224 to 237 holds part of a label.
            if (count(img, x, 224, x + 1, 238, BG) < 14) {
                return x;
            }
        }
        return -1;
    }

    int diff(Image a, Image b, int x, int y1) {
        int n = 0;
        for (int y = 0; y < y1; y++) {
            n += Play.pixel(a, x, y) != Play.pixel(b, x, y) ? 1 : 0;
        }
        return n;
    }

    Image render(Sprite s, long t) {
        Image img = Image.createImage(320, 240);
        s.render(img.getGraphics(), t);
        return img;
    }

    @Test
    public void levelDialogPagesAndPausesPlay() throws Exception {
        GameScreen s = Play.load(0);
        Game.texts[8] = "one\ntwo\nthree\nfour\nfive";
        Combatant enemy = Play.spawn(s.enemy01, 0, 250, 150);
        Sprite shot = GameScreen.missileSprites[0] = new MissileSprite();
        shot.alive = true;
        Play.tick(1);
        assertTrue(enemy.suspended);
        assertFalse(shot.alive);
        Image plate = Image.createImage(80, 18);
        s.kuang1.drawFrame(plate.getGraphics(), 3, 0L, 0, 0, false);
        int rgb = Play.pixel(plate, 1, 1), taps = 0;
        for (short[] line : SkillData.dialogs[0]) {
            // Pages per line of dialog are the laid-out line count halved and rounded up, since
            // two lines fit a page. For example, 5 lines give (5 + 1) / 2 = 3 taps.
            taps += (Game.textRenderer.layout(Game.texts[line[1]].toCharArray(), 296).length + 1) / 2;
        }
        // 5 lines, 2 a page, Mira's plate right; then the hero's, left
        for (int page = 0; page < taps; page++) {
            Image img = Play.paint();
            assertTrue(s.inDialog);
            // Only the first four pages are probed. The plate colour appears at x 318 on pages 0
            // to 2 and at x 1 on page 3, and white text in rows 30 to 43 appears only on pages 0
            // and 1.
            assertEquals(page == 3, page < 4 && Play.pixel(img, 1, 61) == rgb);
            assertEquals(page < 3, page < 4 && Play.pixel(img, 318, 61) == rgb);
            assertEquals(page < 2, page < 4 && count(img, 12, 30, 300, 44, WHITE) > 0);
            Play.tap(Play.FIVE);
        }
        assertFalse(s.inDialog);
        assertFalse(enemy.suspended);
    }

    @Test
    public void pagesEndWithTheSoftKeyTheirFlagsAllow() throws Exception {
        Play.load(0);
        // Flags 1 and then flags 4. With flags 1, R leaves the page open and L ends it; with flags
        // 4 it is the other way round.
        for (int flags = 1; flags <= 4; flags += 3) {
            open(0, "T", flags);
            key(flags == 1 ? R : L, 0);
            assertTrue(ends(flags == 1 ? L : R));
        }
        for (int answer = 1; answer <= 2; answer++) {
            // With flags 5, either soft key ends a mode 1 page, and the result tells which one
            // did.
            open(1, "Y", 5);
            assertTrue(ends(answer == 1 ? L : R));
            assertEquals(answer, result);
        }
    }

    @Test
    public void typingPageShowsTheBufferAndDeletesIt() throws Exception {
        Play.load(0);
        // A number key in play must not leave anything in the input buffer before the page opens.
        Play.tap(Canvas.KEY_NUM1);
        assertEquals("", GameMain.input.buffer.toString());
        open(3, "C", 0);
        // empty: Back, no OK
        Image img = Play.paint();
        int back = label(img, 160, 320);
        // all of Back: its fill ends at the anchor 306 - 2
        assertTrue(count(img, 304, 224, 305, 238, WHITE) > 0);
        assertEquals(0, count(img, 305, 224, 320, 238, WHITE));
        assertEquals(-1, label(img, 0, 160));
        key(Canvas.KEY_NUM1, 0);
        key(Canvas.KEY_POUND, 0);
        assertEquals("1#", GameMain.input.buffer.toString());
        img = Play.paint();
        assertTrue(label(img, 160, 320) < back); // Delete, wider than Back
        assertTrue(count(img, 4, 150, 316, 166, WHITE) > 0); // in the box
        key(Canvas.KEY_STAR, 0);
        assertTrue(label(Play.paint(), 0, 160) >= 0); // OK from 3 characters
        // Three R presses delete the three characters "1#*" one by one. Once the buffer is empty,
        // R is Back and ends the page.
        for (int i = 0; i < 3; i++) {
            key(R, 0);
        }
        assertEquals("", GameMain.input.buffer.toString());
        assertTrue(ends(R));
    }

    @Test
    public void longPagesScrollBetweenTheirEnds() throws Exception {
        Play.load(0);
        open(0, "S", 1);
        // A one-line page has nothing to scroll, so the offset stays 0.
        key(Canvas.KEY_NUM8, 0);
        assertEquals(0, Play.game.screen.scrollOffset);
        assertTrue(ends(L));
        open(0, "1\n2\n3\n4\n5\n6\n7\n8", 1);
        ReaderScreen r = Play.game.screen;
        assertEquals(0xffff00, Play.pixel(Play.paint(), 159, 89)); // scroll mark
        key(Play.game.getKeyCode(Canvas.DOWN), 2000);
        // Holding down for 2 s reaches the end: 3 hidden lines × 16 px = 48.
        assertEquals((8 - 5) * 16, r.scrollOffset); // 5 of 8 lines fit
        key(Canvas.KEY_NUM2, 0);
        // A single press moves up 2 px, from 48 to 46; holding for 2 s returns the offset to 0.
        assertEquals(46, r.scrollOffset);
        key(Canvas.KEY_NUM2, 2000);
        assertEquals(0, r.scrollOffset);
        assertTrue(ends(L));
    }

    @Test
    public void waitPageLastsAsLongAsItsThread() throws Exception {
        Play.load(0);
        Thread work = new Thread() {
            public void run() {
                waitPage();
                // its mode; no labels though flags are -1
                answered = Play.game.screen.mode + " " + label(Play.paint(), 0, 320);
            }
        };
        work.start();
        // Blocks until work ends. The work thread records the open page's mode and looks for any
        // label across the full width.
        ReaderScreen.runWithThread("W".toCharArray(), "T".toCharArray(), Game.textRenderer, work, Play.game);
        assertFalse(work.isAlive());
        assertEquals("2 -1", answered);
    }

    @Test
    public void softKeysInPlayPauseAndAskToQuit() throws Exception {
        Play.load(0);
        long clock = Game.clock;
        // In play, L opens the pause page of mode 0 and R the quit page of mode 1.
        assertEquals("Game paused.", tap(L, 0));
        assertEquals("Quit the game?", tap(R, 1));
        Play.tick(1);
        assertEquals(clock + 250, Game.clock); // play goes on
        assertTrue(GameMain.active);
    }

    @Test
    public void numbersOfHudEnemiesAndPoison() throws Exception {
        GameScreen s = Play.load(0);
        while (s.inDialog) {
            Play.tap(Play.FIVE);
        }
        Hero.setCoins(305);
        Image img = Play.paint();
        // digit d: a bar d + 2 high (PlayerUI 18..27), 6 px apart from x 270
        for (int i = 0; i < 3; i++) {
            // Each digit is a bar d + 2 px high, so the digits of 305 give 5, 2 and 7 white pixels
            // in their columns.
            assertEquals(new int[] {5, 2, 7}[i], count(img, 272 + 6 * i, 0, 273 + 6 * i, 24, WHITE));
        }
        Combatant e = Play.spawn(s.enemy01, 0, 200, 150);
        long t = Play.now();
        Image plain = render(e, t);
        // 47 damage shows as bars for 7 and 4, which are 9 and 6 px high, at x 202 and x 196.
        e.onCollide(47, 0, null, t);
        // enemy_font bars too, from x leftwards: 7, 4
        img = render(e, t);
        assertEquals(9, diff(plain, img, 202, 240));
        assertEquals(6, diff(plain, img, 196, 240));
        Hero h = Play.hero();
        plain = render(h, t);
        h.onCollide(1, 12, null, t);
        img = render(h, t);
        assertTrue(diff(plain, img, h.getX() + 5, h.getY() - 36) > 0); // above the head
    }

    /**
     * Joins each laid-out line as start-end, the character range it covers.
     */
    String lines(Marker m, String s, int w) {
        String r = "";
        for (short[] line : m.layout(s.toCharArray(), w)) {
            r += " " + line[0] + "-" + line[1];
        }
        return r.trim();
    }

    @Test
    public void markerBreaksAndAlignsLines() throws Exception {
        // 4 chars, 24 bytes a glyph: ' ', '?' 4 px, 'a' 8 px, 'b' 1 px wide: advances 5, 6, 10, 3
        byte[] font = new byte[10 + 4 * 24];
        // Builds a 10-byte header with byte 1 set to 4 and the characters as 2-byte entries from
        // byte 3. Then come 24 bytes per glyph, of which only the first byte is set.
        font[1] = 4;
        for (int i = 0; i < 4; i++) {
            font[3 + 2 * i] = (byte) " ?ab".charAt(i);
            font[10 + 24 * i] = (byte) new int[] {0, 0xf0, 0xff, 0x80}[i];
        }
        Marker m = new Marker(font);
        // "aa aa" is 10 + 10 + 5 + 10 + 10 = 45 px wide, so it fits in 45. At 44 it breaks at the
        // space, and the second line starts at index 3.
        assertEquals("0-5", lines(m, "aa aa", 45));
        assertEquals("0-2 3-5", lines(m, "aa aa", 44));
        // Runs of spaces at a break and at the end are left out of both lines.
        assertEquals("0-2 5-7", lines(m, "aa   aa  ", 30));
        assertEquals("0-1 2-2 3-4 5-5", lines(m, "a\n\nb\n", 100));
        // "aaaaa" is 50 px with no space, so at 25 px it is cut two letters to a line, 20 px each.
        assertEquals("0-2 2-4 4-5", lines(m, "aaaaa", 25));
        // A width smaller than any glyph still puts one character on each line.
        assertEquals("0-1 2-3", lines(m, "a b", 1));
        // The unknown character takes the 6 px of '?', so 10 + 6 = 16 fits in 16 px but breaks at
        // 15.
        assertEquals("0-2", lines(m, "a\u00e9", 16)); // unknown: '?'
        assertEquals("0-1 1-2", lines(m, "a\u00e9", 15));
        Image img = Image.createImage(320, 240);
        Graphics g = img.getGraphics();
        g.setColor(0xff0000);
        g.fillRect(0, 0, 320, 240);
        // anchor, where the fill of 'a' starts
        for (int[] b : new int[][] {{20, 11, 21}, {40, 101, 47}, {3, 56, 34}}) {
            m.drawText(g, "a".toCharArray(), 10, 20, 100, 40, b[0]);
            assertEquals(8, count(img, b[1], b[2], b[1] + 8, b[2] + 1, WHITE));
        }
        m.drawText(g, "aa\nb", 10, 180, 100, 40, 3);
        assertEquals(WHITE, Play.pixel(img, 59, 202));
        // Centred on x 200, the 8 px glyph covers x 196 to 203.
        m.drawText(g, "a", 200, 100, Graphics.HCENTER | Graphics.BOTTOM);
        assertEquals(8, count(img, 196, 87, 204, 88, WHITE));
    }

    @Test
    public void glyphBitmapsDecodeToFillAndOutline() throws Exception {
        byte[] bits = new byte[24];
        bits[0] = (byte) 0x80; // row 0, column 0
        bits[23] = 0x10; // row 11, column 11
        GlyphRenderer r = new GlyphRenderer(new byte[][] {bits});
        r.setOutlineScheme(0);
        int outline = r.outlineColor & 0xffffff;
        Image img = Image.createImage(40, 40);
        r.drawGlyph(0, img.getGraphics(), 10, 30); // cell x 10..23, y 16..29
        assertEquals(2, count(img, 10, 16, 24, 30, WHITE));
        // 4 neighbours each, into the cell's margin
        assertEquals(8, count(img, 10, 16, 24, 30, outline));
        // The pixel for row 0, column 0 lands at (11, 17). This row finds its left and right
        // neighbours, and the column below finds the ones above and below.
        assertEquals(2, count(img, 10, 17, 13, 18, outline));
        assertEquals(2, count(img, 11, 16, 12, 19, outline));
        r.usePalette = true;
        r.outlined = false;
        img = Image.createImage(40, 40);
        r.drawGlyph(0, img.getGraphics(), 10, 30);
        // With the palette on, a pixel's colour comes from its glyph row: row 0 gives palette[0]
        // and row 11 gives palette[11].
        assertEquals(r.palette[0] & 0xffffff, Play.pixel(img, 11, 17));
        assertEquals(r.palette[11] & 0xffffff, Play.pixel(img, 22, 28));
        assertEquals(0, count(img, 10, 16, 24, 30, outline));
    }
}
