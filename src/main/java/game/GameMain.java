package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas and its 50 ms loop. Keys go into the input queue; the loop
 * thread takes them out, so the game and the reader pages share one thread.
 */
public abstract class GameMain extends Canvas implements Runnable {
    public static InputQueue input = new InputQueue();
    public static long frameStart;
    public static long elapsed;
    public static boolean dirty;
    public static boolean active;
    // per character: hp, attack, shot damage, strike bonus, melee def, ranged def, walk, gauge, weapon id, extra strike bonus
    public static short[][] statTable = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    // melee damage of combo steps 0..3, per weapon
    public static short[][] comboDamage = {{10, 12, 14, 20}};
    protected static GameScreen current;
    public ReaderScreen screen;

    public static GameScreen getInstance() {
        return current;
    }

    public static long nextDelta() {
        long now = System.currentTimeMillis();
        long delta = now - frameStart;
        frameStart = now;
        return delta;
    }

    protected abstract void tick();

    protected abstract void draw(Graphics g);

    public void run() {
        frameStart = System.currentTimeMillis();
        elapsed = 0;
        while (active) {
            elapsed += nextDelta();
            // pages and loads block the loop; don't catch up on their time
            if (elapsed > 200) {
                elapsed = 200;
            }
            while (elapsed > 50 && active) {
                elapsed -= 50;
                tick();
                dirty = true;
            }
            if (dirty) {
                dirty = false;
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void paint(Graphics g) {
        if (screen != null) {
            screen.paint(g);
        } else {
            draw(g);
        }
    }

    public static void drawBackground(Graphics g) {
        g.setColor(0x102040);
        g.fillRect(0, 0, 320, 240);
        g.setColor(0x3050a0);
        g.fillRect(0, 0, 320, 75);
    }

    // soft-key labels: bit 1 OK (left), bit 4 Back and bit 8 Delete (right)
    public static void drawOverlay(Graphics g, int flags) {
        if ((flags & 1) != 0) {
            Game.textRenderer.drawText(g, Game.texts[84], 2, 238, Graphics.LEFT | Graphics.BOTTOM);
        }
        if ((flags & 4) != 0) {
            Game.textRenderer.drawText(g, Game.texts[85], 306, 238, Graphics.RIGHT | Graphics.BOTTOM);
        } else if ((flags & 8) != 0) {
            Game.textRenderer.drawText(g, Game.texts[86], 306, 238, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    protected void keyPressed(int keyCode) {
        char c = toChar(keyCode);
        if (c == 0xffff) {
            return;
        }
        // the text buffer of a typing page takes the keypad's characters
        if (screen != null && screen.mode == 3 && (c >= '0' && c <= '9' || c == '*' || c == '#')) {
            input.buffer.append(c);
        }
        input.add(c, 0);
    }

    protected void keyReleased(int keyCode) {
        char c = toChar(keyCode);
        if (c != 0xffff) {
            input.add(c, 1);
        }
    }

    // digits, '*' and '#' as themselves; left soft key '\0', right soft key '\u0001'; game actions '\u0002'..'\u0006'
    private char toChar(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return (char) keyCode;
        }
        if (keyCode == -6) {
            return '\0';
        }
        if (keyCode == -7) {
            return '\u0001';
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
        case FIRE:
            return '\u0002';
        case LEFT:
            return '\u0003';
        case RIGHT:
            return '\u0004';
        case UP:
            return '\u0005';
        case DOWN:
            return '\u0006';
        }
        return 0xffff;
    }
}
