/*
 * Turns glyph bitmaps into 14×14 ARGB pixel arrays and draws them with Graphics.drawRGB. Each
 * glyph row uses two bytes: the 8 bits of the first byte, then the high 4 bits of the second, read
 * most significant bit first. The 12 rows go into the middle of a blank one-pixel frame. Set
 * pixels take fillColor, or palette[row] when usePalette is on. Each empty pixel next to a set one
 * may then become outlineColor.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class GlyphRenderer {
  public int[] palette =
    { -4456704, -5570799, -6684894, -7798989, -8913084, -10027179,
      -11141274, -12255369, -13369464, -14483559, -15597654, -16711749 };
  public int fillColor = 0xffffffff;
  public int outlineColor = 0xff000000;
  public boolean usePalette = false;
  public boolean outlined = true;

  public static final int[] bitMasks =
    { 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };
  /**
   * Static, so all instances share it, and each constructor call replaces the table.
   */
  public static byte[][] glyphs = null;

  public GlyphRenderer(byte[][] glyphs) {
    GlyphRenderer.glyphs = glyphs;
  }

  public final void drawGlyph(int i, Graphics g, int x, int y) {
    drawBitmap(glyphs[i], g, x, y);
  }

  private void drawBitmap(byte[] data, Graphics g, int x, int y) {
    int[] rgb = decodeBitmap(data);

    if ((x > -14) && (x < 334) && (y > -14) && (y < 254)) {
      try {
        // The glyph is drawn from y-14, so y is its bottom edge. With processAlpha true, the zero
        // pixels are transparent.
        g.drawRGB(rgb, 0, 14, x, y - 14, 14, 14, true);
      }
      catch(Exception e) { /* drawing errors are ignored */ }
    }
  }

  private int[] decodeBitmap(byte[] rawData) {
    int rgbx = 14;
    int[] rgb = new int[196];

    for (int row = 0; row < 12; row++) {
      // Columns 0 and 13 always stay 0, so the left and right outline steps never wrap into
      // another row.
      rgb[rgbx++] = 0;

      for (int col = 0; col < 8; col++) {
        rgb[rgbx++] = (((rawData[row*2] & bitMasks[col]) ==
                        bitMasks[col]) ?
                       (usePalette ?
                        palette[row] :
                        fillColor) :
                       0);
      }

      for (int col = 0; col < 4; col++) {
        rgb[rgbx++] = (((rawData[row*2+1] & bitMasks[col]) ==
                        bitMasks[col]) ?
                       (usePalette ?
                        palette[row] :
                        fillColor) :
                       0);
      }

      rgb[rgbx++] = 0;
    }

    if (!outlined) {
      return rgb;
    }

    // Add outlining

    for (int i = 0; i < rgb.length; i++) {
      // Outline pixels written ahead of the scan are skipped, so the outline stays one pixel wide.
      if ((rgb[i] != 0) && (rgb[i] != outlineColor)) {
        int rgbi;
        // Top
        rgbi = i - 14;
        if ((rgbi >= 0) && (rgb[rgbi] == 0)) {
          rgb[rgbi] = outlineColor;
        }

        // Left
        rgbi = i - 1;
        if ((rgbi >= 0) && (rgb[rgbi] == 0)) {
          rgb[rgbi] = outlineColor;
        }

        // Bottom
        rgbi = i + 14;
        if ((rgbi < rgb.length) && (rgb[rgbi] == 0)) {
          rgb[rgbi] = outlineColor;
        }

        // Right
        rgbi = i + 1;
        if ((rgbi < rgb.length) && (rgb[rgbi] == 0)) {
          rgb[rgbi] = outlineColor;
        }
      }
    }

    return rgb;
  }

  public final void setOutlineScheme(int scheme) {
    // Any other scheme value leaves outlineColor unchanged.
    switch (scheme) {
    case 0:
      outlineColor = -6410993;
      break;
    case 1:
      outlineColor = -15645526;
      break;
    }
  }
}
