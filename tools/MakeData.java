import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Writes the placeholder art (.aej/.trans), the backgrounds (map0N.png) and font.dat into
 * src/main/resources. Run from the repository root: java tools/MakeData.java
 * The .aej/.trans layout is the one game.Animator's constructor reads.
 */
public class MakeData {
    static final File OUT = new File("src/main/resources");
    static final List<int[]> frames = new ArrayList<>(); // ox, oy, w, h, rgb, then type, x, y, w, h per box
    static final List<int[]> anims = new ArrayList<>();  // frameId, durationMs pairs
    static int files;                                    // files written so far; picks each file's hue

    public static void main(String[] args) throws IOException {
        // Headless mode lets the AWT drawing and ImageIO calls below run without a display.
        System.setProperty("java.awt.headless", "true");
        OUT.mkdirs();
        for (String n : new String[] {"enemy01", "enemy02", "enemy03", "enemy04", "enemy04_1", "enemy05", "enemy06",
                "enemy07", "enemy08", "enemy09", "enemy10", "enemy12", "TanHao", "boss_fire"}) {
            actor(n + ".aej", 24, 32, true, 40, false);
        }
        for (int i = 1; i <= 7; i++) {
            actor("boss" + i + ".aej", 48, 64, true, 40, i == 1); // boss1 is multi-part: two type-0 boxes
        }
        for (String n : new String[] {"bullet.aej", "enemy05_fire.aej", "fire01.aej", "fire02.aej", "fire03.aej",
                "dandan.aej", "bosszd.aej", "boss5_1.aej", "boss7_fire.aej", "boom00.aej", "boom02.aej", "boom01.trans",
                "hun.trans", "TS.aej", "blood.aej", "kuang.aej", "menu.aej", "Stone.aej", "dun_enemy.aej",
                "enemy_fire.aej", "enemy_lei.aej", "bing.aej"}) {
            // Explosion art is 16 px square; other projectiles are 8 px.
            int s = n.startsWith("boom") ? 16 : 8;
            actor(n, s, s, false, 0, false);
        }
        hero();
        effects();
        playerUi();
        hitsAndDialog();
        for (int m = 0; m < 3; m++) {
            map(m);
        }
        font();
    }

    static int[] box(int type, int x, int y, int w, int h) {
        return new int[] {type, x, y, w, h};
    }

    static int frame(int ox, int oy, int w, int h, int rgb, int[]... boxes) {
        // Five header ints (ox, oy, w, h, rgb) followed by five ints per box.
        int[] f = new int[5 + 5 * boxes.length];
        f[0] = ox; f[1] = oy; f[2] = w; f[3] = h; f[4] = rgb;
        for (int i = 0; i < boxes.length; i++) {
            System.arraycopy(boxes[i], 0, f, 5 + 5 * i, 5);
        }
        frames.add(f);
        // The returned index is the frame id that animations refer to; ids restart at 0 for each
        // file.
        return frames.size() - 1;
    }

    /** A frame whose box 0 is its own rectangle. */
    static int solid(int ox, int oy, int w, int h, int rgb) {
        return frame(ox, oy, w, h, rgb, box(0, ox, oy, w, h));
    }

    static void anim(int... steps) {
        anims.add(steps);
    }

    /** This file's colour; shade 0..3 gives darker variants of the same hue (never 0, which is invisible). */
    static int rgb(int shade) {
        // Stepping the hue by 0.618 gives each file a different colour; shades 0 to 3 have
        // brightness 0.95, 0.77, 0.59 and 0.41.
        return Color.HSBtoRGB((files * 0.618034f) % 1f, 0.65f, 0.95f - 0.18f * shade) & 0xffffff;
    }

    static void write(String name) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(OUT, name))))) {
            // Layout: short frame count; for each frame, shorts ox, oy, w, h, then int rgb, then a
            // short box count, then 5 shorts per box.
            out.writeShort(frames.size());
            for (int[] f : frames) {
                for (int i = 0; i < 4; i++) out.writeShort(f[i]);
                out.writeInt(f[4]);
                out.writeShort((f.length - 5) / 5);
                for (int i = 5; i < f.length; i++) out.writeShort(f[i]);
            }
            // Then a short animation count; for each animation, a short step count followed by
            // frameId and duration shorts.
            out.writeShort(anims.size());
            for (int[] s : anims) {
                out.writeShort(s.length / 2);
                for (int v : s) out.writeShort(v);
            }
        }
        // Clearing here makes the next file start with frame id 0 and no animations.
        frames.clear();
        anims.clear();
        files++;
    }

    /**
     * The 16-animation enemy/boss/projectile template. Enemies face left: box 1 (fire point) sits at the
     * body's left side and box 3 reaches `reach` px left of it. Bodies are bottom-centred, projectiles centred.
     */
    static void actor(String name, int w, int h, boolean bottom, int reach, boolean split) throws IOException {
        // Frame f3 is an 8 px square centred 8 px above a bottom anchor, or 4 px above a centred
        // one.
        int ox = -w / 2, oy = bottom ? -h : -h / 2, sy = bottom ? -8 : -4;
        // lower half first, so frameRect(type 0) still gives a bottom-anchored box
        int[][] body = split ? new int[][] {box(0, ox, oy + h / 2, w, h - h / 2), box(0, ox, oy, w, h / 2)}
                : new int[][] {box(0, ox, oy, w, h)};
        int f0 = frame(ox, oy, w, h, rgb(0), body);
        // The 4 × 4 fire point sits at the body's left edge, at mid-height.
        int f1 = frame(ox, oy, w, h, rgb(1), with(body, box(1, ox, oy + h / 2 - 2, 4, 4)));
        int f2 = frame(ox, oy, w, h, rgb(2),
                with(body, reach > 0 ? box(3, ox - reach, oy, reach, h) : box(3, ox, oy, w, h)));
        int f3 = frame(-4, sy, 8, 8, rgb(3), box(0, -4, sy, 8, 8));
        int[] idle = {f0, 200, f0, 200}, arm = {f2, 400};
        // box 1 comes and goes twice per cycle: shots are edge-triggered
        int[] fire = {f0, 150, f1, 50, f0, 150, f1, 50};
        // Each animation's id is its position in this list of 16, so the order must not change.
        for (int[] s : new int[][] {idle, idle, idle, idle, idle, arm, {f0, 300}, fire, arm, fire, idle, idle,
                {f3, 100}, fire, fire, fire}) {
            anim(s);
        }
        write(name);
    }

    static int[][] with(int[][] boxes, int[] extra) {
        int[][] r = java.util.Arrays.copyOf(boxes, boxes.length + 1);
        r[boxes.length] = extra;
        return r;
    }

    /** heroBody (faces right), and heroWeapon0 / hero1, which are drawn with the hero's animation and time. */
    static void hero() throws IOException {
        int[] body = box(0, -10, -36, 20, 36);
        int f0 = frame(-10, -36, 20, 36, rgb(0), body);
        // The hero faces right, so its fire point is at x 10, the body's right edge.
        int f1 = frame(-10, -36, 20, 36, rgb(1), body, box(1, 10, -22, 4, 4));
        // Box 3 reaches 28 px to the right of the body; box 2 is a 4 px strip inside it.
        int f2 = frame(-10, -36, 20, 36, rgb(2), body, box(3, 10, -36, 28, 36), box(2, 10, -20, 28, 4));
        int[] shoot = {f0, 100, f1, 100}, strike = {f0, 100, f2, 100, f0, 100}, still = {f0, 300};
        int[][] steps = {{f0, 200}, shoot, shoot, {f0, 200}, strike, strike, strike, strike,
                still, still, still, still, still, still, still, {f0, 200}, {f0, 600}, {f0, 200}};
        for (int[] s : steps) anim(s);
        write("heroBody.aej");

        String[] names = {"heroWeapon0.aej", "hero1.aej"};
        int[][] rects = {{6, -26, 22, 4}, {-10, -44, 20, 8}};
        for (int k = 0; k < 2; k++) {
            int[] r = rects[k];
            // A frame with no boxes: these layers only draw.
            int f = frame(r[0], r[1], r[2], r[3], rgb(0));
            for (int[] s : steps) {
                // Each step gets the total length of the matching heroBody animation (strike: 300
                // ms), so both stay in step when drawn with the hero's time.
                int total = 0;
                for (int i = 1; i < s.length; i += 2) total += s[i];
                anim(f, total);
            }
            write(names[k]);
        }
    }

    static void effects() throws IOException {
        int meteor = solid(-12, -12, 24, 24, rgb(0)), landed = solid(-16, -16, 32, 32, rgb(1));
        for (int i = 0; i < 4; i++) anim(meteor, 100, meteor, 100);
        anim(landed, 300);
        write("mofa.aej");

        int shard = solid(-3, -3, 6, 6, rgb(0)), burst = solid(-6, -6, 12, 12, rgb(1));
        for (int i = 0; i < 3; i++) anim(shard, 100, shard, 100);
        anim(burst, 200);
        anim(burst, 200);
        write("xue.aej");

        int banner = solid(0, 0, 320, 40, rgb(0));
        anim(banner, 500);
        anim(banner, 1000);
        write("skills.aej");

        // column pieces, stacked upwards from their bottom anchor
        for (int i = 0; i < 3; i++) anim(solid(-8, -20, 16, 20, rgb(i)), 100);
        write("lei.aej");

        int a = solid(-8, -20, 16, 20, rgb(0)), b = solid(-8, -20, 16, 20, rgb(1)), c = solid(-8, -20, 16, 20, rgb(2));
        anim(a, 300);
        anim(b, 100, a, 100);
        anim(c, 500, b, 500, c, 500, b, 500);
        write("Levelup_line.aej");

        anim(solid(-20, -56, 40, 12, rgb(0)), 800);
        write("LevelUp.aej");

        anim(solid(-16, -48, 32, 8, rgb(0)), 500);
        write("PowerUp.aej");

        // Digit d is a bar d + 2 high resting on the anchor, since oy = -(d + 2).
        for (int d = 0; d <= 9; d++) anim(solid(0, -(d + 2), 6, d + 2, rgb(0)), 800); // digits as bar heights
        write("enemy_font.aej");

        int shield = solid(-16, -40, 32, 40, rgb(0)), fading = solid(-16, -40, 32, 40, rgb(2));
        anim(fading, 200);
        anim(shield, 200, shield, 200);
        anim(fading, 200);
        write("dun.aej");

        anim(solid(-5, -5, 10, 10, 0xffd700), 200); // coin
        anim(solid(-5, -5, 10, 10, 0x3080ff), 200); // gauge orb
        anim(solid(-5, -5, 10, 10, 0xff3030), 200); // power-up
        write("BONUS.aej");

        anim(solid(-160, -20, 320, 20, rgb(0)), 1000);
        write("lv0bottom.aej");

        anim(solid(-10, -40, 20, 40, rgb(0)), 1000);
        anim(solid(-10, -40, 20, 40, rgb(1)), 1000);
        write("zhuzi.aej");
    }

    /** PlayerUI: one frame per animation, anim i = frame i. Used by GameScreen.drawTopBar/drawComboBar/drawProgressBar. */
    static void playerUi() throws IOException {
        frame(0, 0, 40, 38, rgb(0));                                         // 0 top bar, left end
        frame(0, 0, 60, 8, rgb(1), box(2, 2, 2, 56, 4));                     // 1 combo bar
        frame(0, 0, 60, 8, rgb(2), box(2, 2, 2, 56, 4));                     // 2 combo bar, other mode
        frame(0, 0, 6, 12, rgb(1), box(3, 0, 3, 6, 6));                      // 3 boss bar, left cap
        frame(-6, 0, 6, 12, rgb(1), box(3, -6, 3, 6, 6));                    // 4 boss bar, right cap (left of anchor)
        frame(0, 0, 8, 2, rgb(1));                                           // 5 boss bar tile: a top border only
        frame(0, 0, 12, 12, 0xff4040);                                       // 6 exp icon
        frame(0, 0, 12, 12, 0xffd700);                                       // 7 coin icon
        for (int k = 0; k < 2; k++) {                                        // 8-17, 18-27 digits as bar heights
            // These bars end at row 11: d = 0 covers rows 10–11 and d = 9 covers rows 1–11.
            for (int d = 0; d <= 9; d++) frame(0, 11 - (d + 2) + 1, 6, d + 2, 0xffffff);
        }
        frame(0, 0, 12, 12, rgb(2));                                         // 28 level icon
        frame(0, 0, 12, 12, rgb(3));                                         // 29 the same during level-up
        frame(0, 0, 8, 38, rgb(0));                                          // 30 top bar tile
        frame(0, 0, 40, 38, rgb(0));                                         // 31 top bar, right end
        frame(0, 0, 8, 19, rgb(3), box(0, 0, 4, 8, 6), box(1, 0, 12, 8, 4)); // 32 health rect, gauge rect
        frame(0, 0, 6, 19, rgb(2));                                          // 33 bar end
        // Must run after every frame has been added, since animation i shows frame i.
        for (int i = 0; i < frames.size(); i++) anim(i, 1000);
        write("PlayerUI.aej");
    }

    static void hitsAndDialog() throws IOException {
        anim(frame(-60, 0, 60, 24, rgb(0), box(5, -20, 2, 10, 20), box(4, -32, 2, 10, 20)), 1000);
        // digits centred on their slot; drawn once per hit, so they last as long as the combo (2 s)
        for (int d = 0; d <= 9; d++) anim(frame(-3, 8 - (d + 2), 6, d + 2, 0xffffff), 2000);
        write("Hits.aej");

        anim(frame(0, 0, 16, 60, rgb(0), box(0, 12, 14, 296, 32)), 1000); // left part, box 0 = text rect
        anim(frame(0, 0, 8, 60, rgb(1)), 1000);                           // tile
        anim(frame(0, 0, 16, 60, rgb(0), box(0, 4, 44, 8, 8)), 1000);    // right part, box 0 = arrow position
        anim(frame(0, 0, 80, 18, rgb(2), box(0, 4, 2, 72, 14)), 1000);   // name plate, box 0 = name rect
        // Colour 0 is the invisible half of the blink, which rgb() never produces.
        anim(frame(0, 0, 8, 8, 0xffffff), 300, frame(0, 0, 8, 8, 0), 300); // blinking "more" arrow
        write("kuang1.aej");
    }

    /** Background band 320x202: vertical stripes of two shades, so scrolling shows. */
    static void map(int m) throws IOException {
        BufferedImage img = new BufferedImage(320, 202, BufferedImage.TYPE_INT_RGB);
        // The three maps get hues 0.05, 0.383 and 0.717.
        float hue = m / 3f + 0.05f;
        for (int x = 0; x < 320; x++) {
            // 40 px stripes alternate between two brightness levels: 0.45 and 0.3.
            int c = Color.HSBtoRGB(hue, 0.5f, (x / 40) % 2 == 0 ? 0.45f : 0.3f);
            for (int y = 0; y < 202; y++) img.setRGB(x, y, c);
        }
        ImageIO.write(img, "png", new File(OUT, "map0" + m + ".png"));
    }

    /** font.dat: short N; N chars; N x 12 rows x 2 bytes (MSB = column 0), glyphs left-aligned at column 0. */
    static void font() throws IOException {
        int size = 16, top = 0;
        // Tries sizes 16 down to 7; if none fits, size is left at 6 with top 0.
        for (; size > 6; size--) { // largest size at which every glyph fits 12x12
            int minTop = 99, maxBottom = -1, maxWidth = 0;
            for (char ch = 32; ch <= 126; ch++) {
                int[] b = bounds(render(ch, size));
                if (b == null) continue;
                minTop = Math.min(minTop, b[1]);
                maxBottom = Math.max(maxBottom, b[3]);
                maxWidth = Math.max(maxWidth, b[2] - b[0] + 1);
            }
            // Height runs from the highest glyph top to the lowest bottom, so one shared top row
            // keeps every glyph on the same baseline.
            if (maxBottom - minTop + 1 <= 12 && maxWidth <= 12) {
                top = minTop;
                break;
            }
        }
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(OUT, "font.dat")))) {
            // 95 characters: ASCII 32 to 126.
            out.writeShort(126 - 32 + 1);
            for (char ch = 32; ch <= 126; ch++) out.writeChar(ch);
            for (char ch = 32; ch <= 126; ch++) {
                BufferedImage img = render(ch, size);
                int[] b = bounds(img);
                for (int row = 0; row < 12; row++) {
                    int bits = 0;
                    // A blank glyph (b is null) writes 12 zero rows; columns start at each glyph's
                    // own left edge, while rows start at the shared top.
                    for (int col = 0; col < 12 && b != null; col++) {
                        // Column 0 is bit 15, so only the top 12 bits of each short are used.
                        if (on(img, b[0] + col, top + row)) bits |= 0x8000 >> col;
                    }
                    out.writeShort(bits);
                }
            }
        }
        System.out.println("font.dat: size " + size);
    }

    static BufferedImage render(char ch, int size) {
        BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font("DejaVu Sans", Font.PLAIN, size));
        g.setColor(Color.WHITE);
        // Drawing at (8, 28) in a 40 × 40 image leaves room on every side for bearings and
        // descenders.
        g.drawString(String.valueOf(ch), 8, 28);
        g.dispose();
        return img;
    }

    static boolean on(BufferedImage img, int x, int y) {
        // Pixels outside the image count as off; with white text, a blue value of 128 or more
        // counts as on.
        return x >= 0 && y >= 0 && x < img.getWidth() && y < img.getHeight() && (img.getRGB(x, y) & 0xff) >= 128;
    }

    /** {left, top, right, bottom} of the set pixels, or null for a blank glyph. */
    static int[] bounds(BufferedImage img) {
        int[] b = null;
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                if (!on(img, x, y)) continue;
                if (b == null) b = new int[] {x, y, x, y};
                b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y);
                b[2] = Math.max(b[2], x); b[3] = Math.max(b[3], y);
            }
        }
        return b;
    }
}
