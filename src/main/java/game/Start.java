/*
 * Entry point for the MIDlet: creates the game, runs it on its own thread, and shows it.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Start extends MIDlet {
    private Game game;

    protected void startApp() {
        // startApp can run again after a pause, so this guard keeps a single Game and thread.
        if (game == null) {
            game = new Game(this);
            GameMain.active = true;
            new Thread(game).start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameMain.active = false;
    }
}
