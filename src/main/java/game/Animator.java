/*
 * Decodes a packed binary blob into rectangle-based frames and timed animations, then draws them
 * and answers box and size queries by time. The constructor reads every frame (offset, size,
 * colour, typed boxes), then every animation as (frame id, duration) pairs. It flattens all steps
 * into indices and durations, with animStart marking each animation's range. Time-based calls go
 * through stepAt to find a step, frameAt or a direct index to find the frame id, and then paint or
 * the per-frame arrays. If parsing fails, the fields keep their empty defaults, so valid() rejects
 * every animation.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// Placeholder animation set: frames are flat colour blocks with boxes (.aej/.trans layout).
public final class Animator {
    /**
     * 1 draws a darkened green-tinted fill; 2 or 3 draws an outline; any other value draws a plain
     * fill.
     */
    public byte drawMode;
    public byte[] indices = new byte[0];   // frame id of every step, all animations concatenated

    private short[] frameX = new short[0];
    private short[] frameY = new short[0];
    private short[] frameW = new short[0];
    private short[] frameH = new short[0];
    private int[] frameColor = new int[0];
    private Vector[] frameBoxes = new Vector[0];   // Hitbox elements, built once per frame

    private int[] animStart = new int[1];          // animStart[a]..animStart[a + 1] - 1 are anim a's steps
    private short[] durations = new short[0];      // parallel to indices
    private int[] animTotal = new int[0];

    public Animator(byte[] data) {
        this(data, 0, false);
    }

    public Animator(byte[] data, int variant, boolean flag) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, data.length));
            // A negative count throws NegativeArraySizeException, which the catch below absorbs,
            // leaving the empty defaults.
            int frames = in.readShort();
            short[] fx = new short[frames];
            short[] fy = new short[frames];
            short[] fw = new short[frames];
            short[] fh = new short[frames];
            int[] fc = new int[frames];
            Vector[] fb = new Vector[frames];
            for (int i = 0; i < frames; i++) {
                fx[i] = in.readShort();
                fy[i] = in.readShort();
                fw[i] = in.readShort();
                fh[i] = in.readShort();
                fc[i] = in.readInt();
                int boxes = in.readShort();
                fb[i] = new Vector();
                for (int j = 0; j < boxes; j++) {
                    Hitbox h = new Hitbox();
                    h.type = in.readShort();
                    h.x = in.readShort();
                    h.y = in.readShort();
                    h.width = in.readShort();
                    h.height = in.readShort();
                    fb[i].addElement(h);
                }
            }
            int anims = in.readShort();
            short[][] steps = new short[anims][];
            int count = 0;
            for (int i = 0; i < anims; i++) {
                int n = in.readShort();
                // Holds n pairs laid out as frame id, duration, frame id, duration and so on.
                steps[i] = new short[n * 2];
                for (int j = 0; j < n * 2; j++) {
                    steps[i][j] = in.readShort();
                }
                count += n;
            }
            byte[] ids = new byte[count];
            short[] durs = new short[count];
            int[] start = new int[anims + 1];
            int[] total = new int[anims];
            int pos = 0;
            for (int i = 0; i < anims; i++) {
                start[i] = pos;
                for (int j = 0; j < steps[i].length; j += 2) {
                    // Frame ids above 127 are stored negative but read back with & 0xff, so ids
                    // range 0..255.
                    ids[pos] = (byte) steps[i][j];
                    // a zero duration would make t % total divide by zero
                    durs[pos] = steps[i][j + 1] < 1 ? 1 : steps[i][j + 1];
                    // For durations 3 and 5 the total is 8, the span one loop covers.
                    total[i] += durs[pos];
                    pos++;
                }
            }
            // Closing sentinel, so animStart[a + 1] gives the end of every animation a, including
            // the last one.
            start[anims] = pos;
            // Fields are replaced only after the whole blob parsed, so a failure part-way leaves
            // none of them half filled.
            frameX = fx;
            frameY = fy;
            frameW = fw;
            frameH = fh;
            frameColor = fc;
            frameBoxes = fb;
            indices = ids;
            durations = durs;
            animStart = start;
            animTotal = total;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDrawMode(int mode) {
        drawMode = (byte) mode;
    }

    // Draws animation anim at time t; -1 past the end of a non-looping one.
    public int drawFrame(Graphics g, int anim, long t, int x, int y, boolean loop) {
        if (!valid(anim)) {
            return -1;
        }
        if (t < 0) {
            t = 0;
        }
        int step = stepAt(anim, t, loop);
        // Uses the step directly instead of frameAt, because stepAt already returns a step within
        // range.
        paint(g, indices[animStart[anim] + step] & 0xff, x, y);
        // past the end a one-shot animation holds its last frame
        return !loop && t >= animTotal[anim] ? -1 : step;
    }

    /**
     * Paints a raw frame id with no animation or time lookup.
     */
    public void drawFrame(Graphics g, int frameId, int x, int y, int flags) {
        paint(g, frameId, x, y);
    }

    /**
     * Returns the stored Hitbox itself rather than a copy, so writing to it changes that frame's
     * data for later calls.
     */
    public Hitbox frameRect(int anim, long t, boolean loop, int boxType) {
        Vector v = getHitboxes(anim, t, loop);
        for (int i = 0; i < v.size(); i++) {
            Hitbox h = (Hitbox) v.elementAt(i);
            if (h.type == boxType) {
                return h;
            }
        }
        return null;
    }

    public Vector getHitboxes(int anim, long t, boolean loop) {
        if (!valid(anim)) {
            return new Vector();
        }
        int f = frameAt(anim, stepAt(anim, t, loop));
        // Frame ids come from the data and may exceed the frame count, so an out-of-range id
        // yields an empty list.
        return f < frameBoxes.length ? frameBoxes[f] : new Vector();
    }

    public int frameWidth(int anim, int step) {
        if (!valid(anim)) {
            return 0;
        }
        int f = frameAt(anim, step);
        // An out-of-range frame id gives width 0 instead of an array error.
        return f < frameW.length ? frameW[f] : 0;
    }

    public int frameHeight(int anim, int step) {
        if (!valid(anim)) {
            return 0;
        }
        int f = frameAt(anim, step);
        return f < frameH.length ? frameH[f] : 0;
    }

    public int getFrameWidth(int anim, long t, boolean loop) {
        return valid(anim) ? frameWidth(anim, stepAt(anim, t, loop)) : 0;
    }

    public int getFrameHeight(int anim, long t, boolean loop) {
        return valid(anim) ? frameHeight(anim, stepAt(anim, t, loop)) : 0;
    }

    /**
     * Ignores looping, so a looping animation reports finished once t reaches one full cycle.
     */
    public boolean isFinished(int anim, long t) {
        return !valid(anim) || t >= animTotal[anim];
    }

    /**
     * Returns the absolute position in indices, not the step within the animation.
     */
    public int frameIndexAt(int anim, long t, boolean loop) {
        return valid(anim) ? animStart[anim] + stepAt(anim, t, loop) : 0;
    }

    private boolean valid(int anim) {
        // Rejects animations with no steps; together with durations clamped to at least 1, this
        // keeps animTotal above 0 for stepAt's modulo.
        return anim >= 0 && anim < animTotal.length && animStart[anim + 1] > animStart[anim];
    }

    // Frame id at step (clamped) of a valid anim.
    private int frameAt(int anim, int step) {
        int last = animStart[anim + 1] - animStart[anim] - 1;
        if (step < 0) {
            step = 0;
        } else if (step > last) {
            step = last;
        }
        return indices[animStart[anim] + step] & 0xff;
    }

    // Step of a valid anim at time t; past the end of a non-looping anim, the last step.
    private int stepAt(int anim, long t, boolean loop) {
        int first = animStart[anim];
        int end = animStart[anim + 1];
        if (t < 0) {
            t = 0;
        }
        if (loop) {
            // With durations 3 and 5 (total 8), t = 10 wraps to 2, which falls in step 0 because 2
            // - 3 < 0.
            t %= animTotal[anim];
        }
        for (int i = first; i < end; i++) {
            t -= durations[i];
            if (t < 0) {
                return i - first;
            }
        }
        // Reached only when t is at or beyond the total of a non-looping animation, which holds
        // the last step.
        return end - first - 1;
    }

    private void paint(Graphics g, int f, int x, int y) {
        // Colour 0 marks a frame that draws nothing.
        if (f < 0 || f >= frameColor.length || frameColor[f] == 0) {
            return;
        }
        int w = frameW[f];
        int h = frameH[f];
        if (w <= 0 || h <= 0) {
            return;
        }
        int c = frameColor[f];
        int px = x + frameX[f];
        int py = y + frameY[f];
        if (drawMode == 1) {
            // The mask clears each channel's low bit so the shift halves all three channels
            // without bleeding between them: 0xFF0000 becomes 0x7F0000, then 0x7F8000 after adding
            // green.
            c = ((c & 0xfefefe) >> 1) | 0x008000;   // poisoned tint
        }
        g.setColor(c);
        if (drawMode == 2 || drawMode == 3) {
            // drawRect spans width + 1 pixels, hence w - 1 to match the filled size.
            g.drawRect(px, py, w - 1, h - 1);   // no alpha in MIDP fillRect, so ghosts are outlines
        } else {
            g.fillRect(px, py, w, h);
        }
    }
}
