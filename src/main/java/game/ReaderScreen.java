package game;

import javax.microedition.lcdui.Graphics;

/**
 * Shows a titled, scrollable text screen; in mode 3 it also
 * reads a line of text input.
 */
public final class ReaderScreen {
  public GameMain canvas;

  public int mode = 0;
  public int result = 0;
  public int kind = 0;
  public Marker textLayout;
  public char[] text = new char[0];
  public short[][] lines;
  public char[] title = new char[0];
  public int marginX = 0;
  public int topY = 0;
  public int width = 0;
  public int height = 0;
  public int top = 0;
  public int bottom = 0;
  public int arrowWidth = 0;
  public int arrowHeight = 0;

  public int contentX = 0;
  public int contentY = 0;
  public int contentWidth = 0;
  public int contentHeight = 0;

  public int boxY = 0;

  public int pendingScroll = -1;
  public boolean scrollable = false;
  public int scrollOffset = 0;
  public int visibleLines = 0;

  public int flags;
  private boolean running;

  public static int runReader(int mode, int type,
                              char[] text, char[] title,
                              Marker textLayout, GameMain canvas,
                              int flags) {
    canvas.screen =
      new ReaderScreen(mode, type, text, title, textLayout, canvas,
                       flags);
    canvas.screen.runLoop();
    int result = canvas.screen.result;
    canvas.screen = null;
    System.gc();
    return result;
  }

  public static void runWithThread(char[] text, char[] title,
                                   Marker textLayout, Thread th,
                                   GameMain canvas)
    throws Exception {
    canvas.screen =
      new ReaderScreen(2, 1, text, title, textLayout, canvas, -1);

    canvas.repaint();
    canvas.serviceRepaints();
    canvas.frameStart = System.currentTimeMillis();
    th.join();
    canvas.screen = null;
    System.gc();
  }

  private ReaderScreen(int mode, int type, char[] text, char[] title,
                       Marker marker, GameMain canvas, int flags) {
    this.mode = mode;
    kind = type;
    this.text = text;
    this.title = title;
    this.flags = (byte)flags;
    textLayout = marker;
    this.canvas = canvas;

    switch (type) {
    case 0:
      marginX = 0;
      topY = 0;
      break;
    case 1:
    case 2:
      marginX = 0;
      topY = 75;
      break;
    }

    width = 320 - marginX * 2;
    height = 240 - topY - 20;

    top = topY + 10;
    bottom = topY + height - 10;

    arrowHeight = 5;
    arrowWidth = arrowHeight * 2;

    contentX = marginX + 10;
    contentY = top + arrowHeight + 10;
    contentWidth = width - 10 - 10;
    contentHeight = height - 10 - 10 - arrowHeight * 2 - 10 - 10;

    lines = marker.layout(text, contentWidth);

    int totalHeight = lines.length *
      (marker.lineHeight + marker.lineGap) - marker.lineGap;

    // Scrolling
    pendingScroll = -1;
    if (totalHeight > contentHeight) {
      scrollable = true;
    }

    visibleLines = contentHeight /
      (marker.lineHeight + marker.lineGap);

    switch (type) {
    case 2:
      contentY += (contentHeight - totalHeight - 16 - 8) >> 1;
      boxY = contentY + totalHeight + 8;
      break;
    }
  }

  private void updateState() {
    // Handle scrolling
    if (scrollable) {
      if (pendingScroll == 1) {
        scrollUp();
      }
      else if (pendingScroll == 2) {
        scrollDown();
      }
    }

    switch (mode) {
    case 3: // Text input
      if (GameMain.input.buffer.length() == 0) {
        flags = 4;
      }
      else if (GameMain.input.buffer.length() < 3) {
        flags = 8;
      }
      else if (GameMain.input.buffer.length() >= 3) {
        flags = 9;
      }
      break;
    }
  }

  public final void paint(Graphics g) {
    g.setClip(0, 0, 320, 240);

    if (kind == 0) {
      g.setColor(0xff000000);
      g.fillRect(0, 0, 320, 240);
    }
    else { // Other
      GameMain.drawBackground(g);
    }

    // Draw title
    if ((title != null) && title.length > 0) {
        textLayout.drawText(g, title, 0, 0, 320, 75,
                            Graphics.HCENTER | Graphics.VCENTER);
    }

    g.setClip(contentX, contentY, contentWidth, contentHeight);

    // Draw content
    switch (mode) {
    case 0: // Static content
    case 1: // Static content
    case 2: // Static content
      if (scrollable) {
        textLayout.drawLines(g, text, lines,
                             contentX,
                             contentY - (scrollOffset %
                               (textLayout.lineHeight +
                                        textLayout.lineGap)),
                             contentWidth, 1,
                             scrollOffset /
                             (textLayout.lineHeight +
                                      textLayout.lineGap),
                             visibleLines + 1);
      }
      else {
        textLayout.drawText(g, text, contentX, contentY,
                            contentWidth, contentHeight,
                            Graphics.HCENTER | Graphics.VCENTER);
      }
      break;
    case 3: // Text input
      textLayout.drawText(g, text, contentX, contentY,
                          contentWidth, contentHeight,
                          Graphics.HCENTER | Graphics.TOP);
      break;
    }

    g.setClip(0, 0, 320, 240);

    switch (mode) {
    case 3: // Text input
      g.drawRect(3+1, boxY, 312-1, 15);
      textLayout.drawText(g, GameMain.input.buffer.toString(),
                          3+1, boxY, 312, 16,
                          Graphics.HCENTER | Graphics.VCENTER);
      break;
    }

    if (scrollable) {
      // Draw scrolling indicators
      g.setColor(0xffffff00);
      for (int k = 0; k < arrowHeight; k++) {
        int x = (320 - (arrowWidth - 2 * k)) >> 1;
        g.drawLine(x, top + arrowHeight - k - 1,
                   x + (arrowWidth - 2 * k) - 1,
                   top + arrowHeight - k - 1);
        g.drawLine(x, bottom - arrowHeight + k,
                   x + (arrowWidth - 2 * k) - 1,
                   bottom - arrowHeight + k);
      }
    }

    // Draw key
    if (mode != 2) {
      GameMain.drawOverlay(g, flags);
    }
  }

  private void processInput() {
    if (GameMain.input == null) {
      return;
    }

    while (GameMain.input.available) {
      pendingScroll = -1;
      char k = GameMain.input.nextChar();

      switch (GameMain.input.state) {
      case 0:  // Press
        switch (k) {
        case '\0':
          switch (mode) {
          case 0:
            if ((flags & 1) == 1) {
              running = false;
            }
            break;
          case 1:
            result = 1;
            running = false;
            break;
          }
          break;
        case '\u0001':
          switch (mode) {
          case 0:
            if ((flags & 4) == 4) {
              running = false;
            }
            break;
          case 1:
            result = 2;
            running = false;
            break;
          case 3: // Text input
            deleteChar();
            break;
          }
          break;
        case '\t':
          deleteChar();
          break;
        case '\u0005':
        case '2':
          if (scrollable) {
            pendingScroll = 1;
            scrollUp();
          }
          break;
        case '\u0006':
        case '8':
          if (scrollable) {
            pendingScroll = 2;
            scrollDown();
          }
          break;
        }
        break;
      case 1:  // Release
        pendingScroll = -1;
        break;
      }
    }

    GameMain.input.state = -100;
  }

    private void deleteChar() {
    if (GameMain.input.buffer.length() > 0) {
      GameMain.input.buffer.deleteCharAt(
        GameMain.input.buffer.length() - 1);
    } else {
      running = false;
    }
  }

  private void scrollDown() {
    scrollOffset += 2;
    if (scrollOffset >= (lines.length - visibleLines) *
        (textLayout.lineHeight + textLayout.lineGap)) {
      scrollOffset = (lines.length - visibleLines) *
        (textLayout.lineHeight + textLayout.lineGap);
    }
  }
  
  private void scrollUp() {
    scrollOffset -= 2;
    if (scrollOffset < 0) {
      scrollOffset = 0;
    }
  }

  private void runLoop() {
    GameMain.input.prepare();

    GameMain.frameStart = System.currentTimeMillis();
    GameMain.elapsed = 0;
    running = true;
    
    while (running && GameMain.active) {
      GameMain.dirty = false;
      GameMain.elapsed += GameMain.nextDelta();
      while ((GameMain.elapsed > 50) && running) {
        GameMain.elapsed -= 50;
        GameMain.dirty = true;
        updateState();
      }

      if (GameMain.dirty) {
        canvas.repaint();
        canvas.serviceRepaints();
        GameMain.frameStart = System.currentTimeMillis();
      }

      try {
        Thread.sleep(5);
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }

      processInput();
    }
    
    GameMain.input.prepare();
  }
}
