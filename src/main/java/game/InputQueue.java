package game;

/**
 * Key events (char plus press/release) queued by the canvas' key
 * callbacks and taken by the game loop thread, and the text typed
 * in a reader.
 */
public final class InputQueue {
    public StringBuffer buffer = new StringBuffer();
    // read outside the lock by the game loop
    public volatile boolean available;
    public int state = -100;

    private char[] chars = new char[32];
    private byte[] states = new byte[32];
    private int head;
    private int count;

    public synchronized void add(char c, int state) {
        if (count == chars.length) {
            // full: drop the oldest event
            head = (head + 1) % chars.length;
            count--;
        }
        int i = (head + count) % chars.length;
        chars[i] = c;
        states[i] = (byte)state;
        count++;
        available = true;
    }

    public synchronized char nextChar() {
        if (count == 0) {
            state = -100;
            available = false;
            return '\0';
        }
        char c = chars[head];
        state = states[head];
        head = (head + 1) % chars.length;
        count--;
        available = count > 0;
        return c;
    }

    public synchronized void prepare() {
        head = 0;
        count = 0;
        state = -100;
        available = false;
    }
}
