/*
 * Drives the top-level mode machine through tick, one call per 50 ms step of the GameMain loop.
 * The constructor loads the font and texts, keeps a copy of the hero's starting stats, and sets
 * mode 2 with event 0, so the first tick loads stage phase. loadStage builds a fresh GameScreen
 * and loads its asset groups on a thread while a reader page waits for it. play feeds the queued
 * keys to the screen and advances the static clock, which stageClear, askContinue and newGame rely
 * on when they change mode and phase.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game's states: 2 loads the stage Game.phase (started by event 0),
 * 1 plays it, 8 ends a stage, 9 asks whether to continue after a defeat.
 */
public final class Game extends GameMain {
    /**
     * Game time in ms. Only play advances it, by 50 per tick, so loading and reader pages do not
     * count.
     */
    public static long clock;
    public static int phase;
    public static int mode;
    /**
     * stageClear adds this to phase to pick the next stage.
     */
    public static int nextStep;
    public static String[] texts;
    public static Marker textRenderer;
    public static int[][] slots = new int[0][];
    public Upgrades upgrades = new Upgrades();
    public Animator menu;
    public int countdown;
    public long startTick;
    public int savedHp;
    public int savedGauge;
    private final Start midlet;
    private boolean started;
    /**
     * The stats as they were at startup; newGame copies them back into Hero's record.
     */
    private static char[] firstStats;

    public Game(Start midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        textRenderer = new Marker(ResourceLoader.getInstance().readBytes("font.dat"));
        texts = split(new String(ResourceLoader.getInstance().readBytes("texts.txt")));
        // The copy is taken here so that later writes by saveProgress into Hero's stats leave it
        // untouched.
        firstStats = new char[Hero.getStats().length];
        System.arraycopy(Hero.getStats(), 0, firstStats, 0, firstStats.length);
        // Mode 2 and event 0 together make the first tick load phase 0.
        setState((byte) 2);
        sendEvent((byte) 0, clock);
    }

    /**
     * Lines end at '\n', and a '\r' just before it is dropped. Because i runs up to s.length(), a
     * last line with no newline is kept: "a\r\nb" gives {"a", "b"}, and "a\n" gives {"a", ""}.
     */
    private static String[] split(String s) {
        Vector lines = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n') {
                int end = i > start && s.charAt(i - 1) == '\r' ? i - 1 : i;
                lines.addElement(s.substring(start, end));
                start = i + 1;
            }
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /**
     * Modes other than 1, 2, 8 and 9 do nothing.
     */
    protected void tick() {
        switch (mode) {
        case 1:
            play();
            break;
        case 2:
            if (started) {
                // Clearing the flag first means one event 0 leads to exactly one load.
                started = false;
                loadStage();
            }
            break;
        case 8:
            // The stage summary follows 21 ticks after mode 8 is entered, about 1050 ms of loop
            // time.
            if (++countdown > 20) {
                stageClear();
            }
            break;
        case 9:
            askContinue();
            break;
        }
    }

    private void play() {
        // Each tick drains the whole queue; input.state 0 marks a press and anything else a
        // release.
        while (input.available) {
            char c = input.nextChar();
            if (input.state == 0) {
                GameScreen.pressKey(c);
            } else {
                GameScreen.releaseKey(c);
            }
        }
        if (GameScreen.keyEvent == 65536 || GameScreen.keyEvent == 131072) {
            // A step of 3 is one back modulo 4.
            chooseSkill(GameScreen.keyEvent == 65536 ? 1 : 3);
        }
        clock += 50;
        getInstance().update(50);
    }

    // '#' picks the next skill, '*' the previous one, among those the hero's level unlocks
    private void chooseSkill(int step) {
        // The skill can only change while the hero is in state 0.
        if (getInstance().getHero().state != 0) {
            return;
        }
        for (int i = 1; i < 4; i++) {
            // Tries the other three skills in step order and takes the first one for which
            // canUpgrade is false. From skill 2 with step 1 it tries 3, 0, 1; with step 3 it tries
            // 1, 0, 3.
            int skill = (Hero.selectedSkill + step * i) % 4;
            if (!Hero.canUpgrade(skill)) {
                Hero.selectedSkill = (byte) skill;
                // The reload of asset group 12 is wrapped so that Boss.activeSprite comes out of
                // it unchanged.
                Sprite boss = Boss.activeSprite;
                getInstance().loadAssets(phase, 12);
                Boss.activeSprite = boss;
                return;
            }
        }
    }

    private void loadStage() {
        if (current != null) {
            current.releaseAssets();
        }
        final GameScreen s = new GameScreen(this);
        current = s;
        // Loads asset groups 0 to 41 in order, then marks the stage start and resets the level,
        // all off the loop thread.
        Thread loader = new Thread() {
            public void run() {
                for (int group = 0; group < 42; group++) {
                    s.loadAssets(phase, group);
                }
                // Set after loading, so that clock - startTick in askContinue measures from the
                // start of the stage.
                startTick = clock;
                s.resetLevel();
            }
        };
        loader.start();
        try {
            // Shows the loading page until the loader thread ends. The page title adds the 1-based
            // stage number.
            ReaderScreen.runWithThread(texts[88].toCharArray(), (texts[102] + (phase + 1)).toCharArray(),
                    textRenderer, loader, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keys pressed during loading are dropped, so no stale press or release reaches the new
        // stage.
        GameScreen.resetKeys();
        input.prepare();
    }

    private void stageClear() {
        // The time is shown as m:ss, so 125 s shows as "2:05".
        long seconds = Hero.getPlayTime() / 1000;
        String figures = texts[96] + Hero.getHits() + "\n" + texts[97] + Hero.getBestCombo() + "\n" + texts[98]
                + seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60 + "\n" + texts[99] + Hero.getCoins();
        ReaderScreen.runReader(0, 1, figures.toCharArray(), texts[95].toCharArray(), textRenderer, this, 1);
        // Phase 6 is the last stage: one more page follows and the game starts again from phase 0.
        if (phase == 6) {
            ReaderScreen.runReader(0, 1, texts[101].toCharArray(), texts[100].toCharArray(), textRenderer, this, 1);
            newGame();
        } else {
            phase += nextStep;
            setState((byte) 2);
            sendEvent((byte) 0, clock);
        }
    }

    private void askContinue() {
        // A result of 1 resumes the same stage without reloading it, with the hero put into state
        // 11. Any other result starts a new game.
        if (ReaderScreen.runReader(1, 1, texts[94].toCharArray(), texts[93].toCharArray(), textRenderer, this, 5) == 1) {
            getInstance().getHero().setState((byte) 11, clock - startTick);
            setState((byte) 1);
        } else {
            newGame();
        }
        GameScreen.resetKeys();
    }

    /**
     * Restores the starting stats, phase 0 and skill 0, then queues the load.
     */
    private void newGame() {
        phase = 0;
        Hero.selectedSkill = 0;
        System.arraycopy(firstStats, 0, Hero.getStats(), 0, firstStats.length);
        setState((byte) 2);
        sendEvent((byte) 0, clock);
    }

    protected void draw(Graphics g) {
        // The stage screen is painted only while playing, clearing a stage or asking to continue;
        // in every other mode, including loading, a black 320 by 240 screen is drawn.
        if (current != null && (mode == 1 || mode == 8 || mode == 9)) {
            current.paint(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
        }
    }

    public void setState(byte state) {
        mode = state;
    }

    // event 0 starts what the state waits for: the load of state 2
    public void sendEvent(byte event, long time) {
        if (event == 0) {
            started = true;
        }
    }

    // the hero's progress goes back into its saved record, which the next stage starts from
    public void saveProgress() {
        // Writes in place into the array Hero.getStats returns, at fixed indices; a cast to char
        // keeps the low 16 bits.
        char[] stats = Hero.getStats();
        stats[0] = (char) Hero.getBaseHp();
        stats[8] = (char) Hero.getLevel();
        stats[9] = (char) Hero.getExpToNext();
        stats[12] = (char) Hero.getBonus();
        stats[17] = (char) Hero.getShotLevel();
    }

    // the game has no sound to stop
    public void stopAll() {
    }

    // phase 6 is loaded like any other stage: nothing to start or reset here
    public void startEnding() {
    }

    public void resetEnding() {
    }

    public static void clearLevel() {
        GameScreen.deactivateMissiles();
    }

    public void onDefeat() {
        setState((byte) 9);
    }

    // the right soft key: the quit question
    public void askQuit() {
        if (ReaderScreen.runReader(1, 1, texts[92].toCharArray(), texts[91].toCharArray(), textRenderer, this, 5) == 1) {
            // Clearing active ends the GameMain loop before the MIDlet is destroyed.
            active = false;
            midlet.notifyDestroyed();
        }
        GameScreen.resetKeys();
    }

    // the left soft key: the pause page
    public void showPause() {
        ReaderScreen.runReader(0, 1, texts[90].toCharArray(), texts[89].toCharArray(), textRenderer, this, 1);
        GameScreen.resetKeys();
    }

    // repeats one frame of anim across width
    public static void drawHudFrame(Graphics g, Animator anim, int a, int x, int y, int width, boolean loop) {
        // clipRect narrows the current clip to the strip from x to x + width, and the saved clip
        // is restored afterwards.
        int[] clip = new int[4];
        saveClip(g, clip);
        g.clipRect(x, 0, width, 240);
        for (int dx = 0; dx < width; dx += anim.frameWidth(a, 0)) {
            anim.drawFrame(g, a, 0L, x + dx, y, loop);
        }
        restoreClip(g, clip);
    }

    // digit d is animation zero + d, drawn left to right from x
    public static void drawHudNumber(Graphics g, int value, int x, int y, int align, Animator anim, int zero,
            boolean loop) {
        String digits = String.valueOf(value);
        for (int i = 0; i < digits.length(); i++) {
            // With zero = 40, the value 307 draws animations 43, 40 and 47.
            int a = zero + digits.charAt(i) - '0';
            anim.drawFrame(g, a, 0L, x, y, loop);
            x += anim.frameWidth(a, 0);
        }
    }

    public static void saveClip(Graphics g, int[] clip) {
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
    }

    public static void restoreClip(Graphics g, int[] clip) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    // a column of the frame from bottom up to top
    public static void drawLevelBackdrop(Graphics g, Animator anim, int a, int x, int top, int bottom, boolean loop) {
        // Draws from the bottom up while y stays above top: bottom 200, top 100 and a 40 px frame
        // give y = 200, 160 and 120.
        for (int y = bottom; y > top; y -= anim.frameHeight(a, 0)) {
            anim.drawFrame(g, a, 0L, x, y, loop);
        }
    }
}
