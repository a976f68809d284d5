/*
 * Reads a bitmap font and draws text with it. The data holds a glyph count, the sorted characters,
 * and 24 bytes per glyph, each of 12 rows of 2 bytes, of which 12 columns are used. Each glyph
 * gets an advance width from its rightmost pixel column, and a blank flag. indexOf maps a char to
 * its glyph by binary search, falling back to '?'. layout wraps text into start and end index
 * pairs, drawLines and drawText place those lines by anchor, and drawChars hands each glyph to
 * GlyphRenderer.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Lays out and draws text with the bitmap font from font.dat,
 * through a GlyphRenderer.
 */
public final class Marker {
    /**
     * Lines are spaced 16 px apart, this height plus lineGap.
     */
    public int lineHeight = 14;
    public int lineGap = 2;

    private char[] chars;        // sorted ascending, same order as the glyphs
    private byte[] advances;     // per glyph
    private boolean[] blank;     // glyph has no pixels: skip drawing it
    /**
     * It is still 0 while indexOf('?') runs, so a font without '?' falls back to glyph 0.
     */
    private int fallback;        // glyph index of '?'
    private GlyphRenderer renderer;

    public Marker(byte[] fontData) {
        byte[][] glyphs;
        try {
            DataInputStream in =
                new DataInputStream(new ByteArrayInputStream(fontData));
            // A truncated stream throws EOFException, an IOException, and ends up as the
            // IllegalArgumentException below.
            int n = in.readUnsignedShort();
            chars = new char[n];
            for (int i = 0; i < n; i++) {
                chars[i] = in.readChar();
            }
            glyphs = new byte[n][24];
            for (int i = 0; i < n; i++) {
                in.readFully(glyphs[i]);
            }
            in.close();
        }
        catch (IOException e) {
            throw new IllegalArgumentException("bad font data");
        }

        advances = new byte[glyphs.length];
        blank = new boolean[glyphs.length];
        for (int i = 0; i < glyphs.length; i++) {
            byte[] b = glyphs[i];
            // OR all rows together: bit 15 is column 0, bit 4 column 11
            int bits = 0;
            for (int row = 0; row < 12; row++) {
                // The first byte gives columns 0 to 7, and the high nibble of the second byte
                // gives columns 8 to 11; the low nibble is ignored.
                bits |= ((b[row * 2] & 0xff) << 8) | (b[row * 2 + 1] & 0xf0);
            }
            if (bits == 0) {
                blank[i] = true;
                // Pixel-less glyphs such as a space still advance 5 px.
                advances[i] = 5;
            }
            else {
                // This stops at the rightmost set column, and it always stops because the bits
                // only ever lie in columns 0 to 11. A rightmost column of 6 gives an advance of 9.
                int col = 11;
                while ((bits & (0x8000 >>> col)) == 0) {
                    col--;
                }
                // the cell has a 1 px margin and the outline adds 1 px
                advances[i] = (byte)(col + 3);
            }
        }

        fallback = indexOf('?');
        renderer = new GlyphRenderer(glyphs);
    }

    /**
     * Needs chars in ascending order; any char the font lacks gets the fallback glyph.
     */
    private int indexOf(char c) {
        int lo = 0;
        int hi = chars.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            char m = chars[mid];
            if (m < c) {
                lo = mid + 1;
            }
            else if (m > c) {
                hi = mid - 1;
            }
            else {
                return mid;
            }
        }
        return fallback;
    }

    private int stringWidth(char[] text, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += advances[indexOf(text[i])];
        }
        return w;
    }

    /**
     * Returns {start, end} index pairs into text, one per screen line. Every '\n' starts a new
     * paragraph, and an empty paragraph still yields one empty line: "ab\n\ncd" gives [0,2],
     * [3,3], [4,6].
     */
    public short[][] layout(char[] text, int width) {
        Vector lines = new Vector();
        int len = text.length;
        int pos = 0;

        while (true) {
            // One paragraph: [pos, pe)
            int pe = pos;
            while ((pe < len) && (text[pe] != '\n')) {
                pe++;
            }

            int start = pos;
            do {
                int w = 0;
                int j = start;
                int lineEnd = start;   // end of the last word placed
                int next = pe;

                while (j < pe) {
                    // A space adds width but does not move lineEnd, so spaces at the end of a line
                    // are not part of it.
                    if (text[j] == ' ') {
                        w += advances[indexOf(' ')];
                        j++;
                        continue;
                    }
                    int k = j;
                    while ((k < pe) && (text[k] != ' ')) {
                        k++;
                    }
                    int ww = stringWidth(text, j, k);
                    if (w + ww <= width) {
                        w += ww;
                        lineEnd = k;
                        j = k;
                        continue;
                    }
                    if (lineEnd > start) {
                        // break before the word that overflows
                        next = j;
                    }
                    else {
                        // the word alone is too wide: break inside it,
                        // keeping at least one character for progress
                        int e = j;
                        while (e < k) {
                            int a = advances[indexOf(text[e])];
                            if ((w + a > width) && (e > j)) {
                                break;
                            }
                            w += a;
                            e++;
                        }
                        lineEnd = e;
                        next = e;
                    }
                    break;
                }

                lines.addElement(new short[] { (short)start, (short)lineEnd });

                // drop the spaces at a wrap from the start of the next line
                start = next;
                while ((start < pe) && (text[start] == ' ')) {
                    start++;
                }
            } while (start < pe);

            // A text that ends in '\n' gets a final empty line before layout stops here.
            if (pe >= len) {
                break;
            }
            pos = pe + 1;
        }

        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws count lines starting at first, stopping at the end of lines, so a caller can scroll by
     * first. HCENTER and RIGHT place each line within w by its own width.
     */
    public void drawLines(Graphics g, char[] text, short[][] lines,
                          int x, int y, int w, int hAnchor,
                          int first, int count) {
        int end = first + count;
        if (end > lines.length) {
            end = lines.length;
        }
        for (int i = first; i < end; i++) {
            int s = lines[i][0];
            int e = lines[i][1];
            int lx = x;
            if ((hAnchor & Graphics.HCENTER) != 0) {
                lx = x + ((w - stringWidth(text, s, e)) >> 1);
            }
            else if ((hAnchor & Graphics.RIGHT) != 0) {
                lx = x + w - stringWidth(text, s, e);
            }
            drawChars(g, text, s, e, lx, y);
            y += lineHeight + lineGap;
        }
    }

    // ly is the top of the line; drawGlyph wants the bottom of the 14 px cell
    private void drawChars(Graphics g, char[] text, int start, int end,
                           int lx, int ly) {
        for (int i = start; i < end; i++) {
            int gi = indexOf(text[i]);
            if (!blank[gi]) {
                renderer.drawGlyph(gi, g, lx, ly + 14);
            }
            lx += advances[gi];
        }
    }

    /**
     * The block height is n * 16 - 2, so 3 lines are 46 px, and VCENTER in h = 100 starts them at
     * y + 27.
     */
    public void drawText(Graphics g, char[] text, int x, int y,
                         int w, int h, int anchor) {
        short[][] lines = layout(text, w);
        int total = lines.length * (lineHeight + lineGap) - lineGap;
        int ty = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            ty = y + ((h - total) >> 1);
        }
        else if ((anchor & Graphics.BOTTOM) != 0) {
            ty = y + h - total;
        }
        drawLines(g, text, lines, x, ty, w, anchor, 0, lines.length);
    }

    public void drawText(Graphics g, String text, int x, int y,
                         int w, int h, int anchor) {
        drawText(g, text.toCharArray(), x, y, w, h, anchor);
    }

    /**
     * Draws one unwrapped line at a point: a 40 px string with HCENTER at x 160 starts at 140, and
     * VCENTER moves it up by 7 px.
     */
    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        char[] chs = text.toCharArray();
        int lx = x;
        if ((anchor & Graphics.HCENTER) != 0) {
            lx = x - (stringWidth(chs, 0, chs.length) >> 1);
        }
        else if ((anchor & Graphics.RIGHT) != 0) {
            lx = x - stringWidth(chs, 0, chs.length);
        }
        int ly = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            ly = y - (lineHeight >> 1);
        }
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            // the font has no separate baseline: treat it as the bottom
            ly = y - lineHeight;
        }
        drawChars(g, chs, 0, chs.length, lx, ly);
    }
}
