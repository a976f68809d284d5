package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once on a headless MicroEmulator device, then stops its
 * loop thread so that the tests tick the game themselves.
 */
final class Play {
    /**
     * Static, so every test class in the run shares one emulator and one game.
     */
    static Game game;

    static synchronized Game game() throws Exception {
        if (game == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "320",
                    "240", "game.Start"});
            // Waits up to 400 * 50 ms = 20 s for the game to reach mode 1 with a screen.
            for (int i = 0; i < 400 && (Game.mode != 1 || GameMain.getInstance() == null); i++) {
                Thread.sleep(50);
            }
            game = GameMain.getInstance().game;
            GameMain.active = false;
            // The 300 ms gives the loop thread time to see the flag and stop. The flag is then set
            // back while the tests call tick() themselves.
            Thread.sleep(300);
            GameMain.active = true;
        }
        return game;
    }

    // loads a stage through the game's own state 2
    static GameScreen load(int phase) throws Exception {
        game();
        Game.phase = phase;
        game.setState((byte) 2);
        game.sendEvent((byte) 0, Game.clock);
        // One tick carries out the state change and builds the stage.
        game.tick();
        return GameMain.getInstance();
    }

    static void tick(int n) {
        for (int i = 0; i < n; i++) {
            game.tick();
        }
    }

    static Hero hero() {
        return GameMain.getInstance().getHero();
    }

    static long now() {
        // Time is measured from the stage start, the same base that startTime and digitsTime use.
        return Game.clock - game.startTick;
    }

    static void press(int keyCode) {
        game.keyPressed(keyCode);
    }

    static void release(int keyCode) {
        game.keyReleased(keyCode);
    }

    // presses and releases a key, one tick each
    static void tap(int keyCode) {
        press(keyCode);
        tick(1);
        release(keyCode);
        tick(1);
    }

    // answers the next page that opens with a key
    static void answer(final int keyCode) {
        new Thread() {
            public void run() {
                try {
                    for (int i = 0; i < 200 && game.screen == null; i++) {
                        Thread.sleep(10);
                    }
                    Thread.sleep(100);
                    game.keyPressed(keyCode);
                    game.keyReleased(keyCode);
                } catch (InterruptedException e) {
                }
            }
        }.start();
    }

    // an enemy of the given kind from the stage's own pool, as the level script spawns one
    static Combatant spawn(Animator sprite, int kind, int x, int y) {
        Sprite[] pool = GameScreen.unitSprites;
        // Slot 0 is never taken. Null comes back when every other slot is alive.
        for (int i = 1; i < pool.length; i++) {
            if (pool[i] == null || !pool[i].alive) {
                Combatant c = new Combatant();
                pool[i] = c;
                c.sprite = sprite;
                c.kind = kind;
                c.activate(now(), 1);
                c.setX(x);
                c.setY(y);
                c.hp = c.maxHp = 100;
                return c;
            }
        }
        return null;
    }

    static Image paint() {
        Image image = Image.createImage(320, 240);
        Graphics g = image.getGraphics();
        game.paint(g);
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so results compare with plain 0xRRGGBB values.
        return rgb[0] & 0xffffff;
    }

    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int FIVE = Canvas.KEY_NUM5;
}
