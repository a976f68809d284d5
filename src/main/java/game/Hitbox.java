package game;

public final class Hitbox {
    public int x;
    public int y;
    public int width;
    public int height;
    public int type;

    public Hitbox() {
    }

    // Copy src translated by (px, py); a null src gives an empty box so stale values never hit.
    public final void set(int px, int py, Hitbox src) {
        if (src == null) {
            this.x = px;
            this.y = py;
            this.width = 0;
            this.height = 0;
            return;
        }
        this.x = px + src.x;
        this.y = py + src.y;
        this.width = src.width;
        this.height = src.height;
        this.type = src.type;
    }

    public static boolean intersects(Hitbox a, Hitbox b) {
        if (a.width <= 0 || a.height <= 0 || b.width <= 0 || b.height <= 0) {
            return false;
        }
        return a.x < b.x + b.width && b.x < a.x + a.width
            && a.y < b.y + b.height && b.y < a.y + a.height;
    }
}
