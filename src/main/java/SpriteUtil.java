/*
 * Each screen follows one cycle: a show or start method stores its layout in the static fields and
 * asks the canvas to redraw, a wait method blocks the game thread on nextKey until a confirming
 * key, the matching draw method paints from those fields, and an end method drops them. Key calls
 * arrive from the canvas's event thread and reach the waits only through pendingKey, heldKey and
 * repeatAt, under the class lock. start must run before any text is measured or drawn, because it
 * fills fonts and fontHeight. Texts come from resource files split into sections at blank lines.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screens GameCanvas shows outside play (menus, dialogs, loading, name entry, the score
 * table) and the resources it reads. Every wait runs on the game thread and takes its keys
 * from the key calls GameCanvas forwards.
 */
public final class SpriteUtil
{
  // Key actions, numbered as the negative device codes -1..-7.
  static final int UP = 1;

  static final int DOWN = 2;

  static final int LEFT = 3;

  static final int RIGHT = 4;

  static final int FIRE = 5;

  static final int SOFT_LEFT = 6;

  static final int SOFT_RIGHT = 7;

  /**
   * Heights of fonts[0] and fonts[1], cached by start.
   */
  static int[] fontHeight;

  static int padding = 4;

  static int tableRowGap = 4;

  static GameCanvas canvas;

  static int width;

  static int height;

  static Font[] fonts;

  /**
   * The last key action not yet taken, or 0 for none; a new press overwrites one that has not been
   * taken.
   */
  static int pendingKey;

  /**
   * UP or DOWN while that key is held, otherwise 0; takeKey repeats it.
   */
  static int heldKey;

  /**
   * When takeKey next repeats heldKey.
   */
  static long repeatAt;

  // Loading screen.
  static int barTotal;

  /**
   * Steps done out of barTotal; the filled width of the bar is barW * barDone / barTotal.
   */
  static int barDone;

  static int barX;

  static int barY;

  static int barW;

  static int barH;

  static Image loadingImage;

  static String loadingLabel;

  // Menu.
  static byte[][] menuLayout;

  static String[] menuTexts;

  static int menuX;

  static int menuY;

  static int menuW;

  static int menuH;

  static int rowHeight;

  static int rowGap;

  static int textColor;

  static int boxColor;

  static Image menuImage;

  /**
   * Only menuParams[0] is read here: the y the rows are centred on.
   */
  static int[] menuParams;

  static boolean menuBoxed;

  /**
   * The 1-based row of menuLayout under the cursor; row 0 is the header, whose [2] holds the row
   * count.
   */
  static int selected;

  // Text dialog.
  static String[] dialogLines;

  /**
   * Index of the first line shown; scrolling moves it.
   */
  static int dialogFirst;

  /**
   * drawDialog draws only while this is true; setDialog sets it.
   */
  static boolean dialogOpen;

  static int dialogX;

  static int dialogY;

  static int dialogW;

  static int dialogH;

  static boolean dialogBoxed;

  static Image dialogImage;

  static String dialogTitle;

  // Name entry.
  static Image nameImage;

  /**
   * The letters being edited; their count is the length of the name the entry started with.
   */
  static char[] nameChars;

  static int cursor;

  // Score table.
  static int tableX;

  static int tableY;

  static int tableW;

  static int tableGap;

  static int tableRows;

  /**
   * The table row drawn inverse; a value that matches no row, such as -1, highlights none.
   */
  static int highlight;

  static Image tableImage;

  /**
   * Must run before anything measures or draws text. Font 0 is small and plain, font 1 is medium
   * and bold.
   */
  static void start(GameCanvas app, int w, int h)
  {
    canvas = app;
    width = w;
    height = h;

    fonts = new Font[] { Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM) };
    fontHeight = new int[] { fonts[0].getHeight(), fonts[1].getHeight() };
  }

  /**
   * Skips to offset, then reads up to length bytes of a resource one byte at a time. A missing
   * resource gives null, because the null stream fails in skip and the exception is caught.
   */
  static byte[] readResource(String name, int offset, int length)
  {
    try
    {
      InputStream in = canvas.getClass().getResourceAsStream(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      in.skip(offset);

      // A length of -1 reads to the end.
      int b;
      while ((length < 0 || out.size() < length) && (b = in.read()) >= 0)
        out.write(b);

      in.close();

      return out.toByteArray();
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Maps -128..-1 to 128..255; for example, (byte)-1 gives 255.
   */
  static int unsignedByte(byte b)
  {
    return b & 0xFF;
  }

  /**
   * Returns null when the image can't be created.
   */
  static Image loadImage(String name)
  {
    try
    {
      return Image.createImage(name);
    }
    catch (Exception e)
    {
      return null;
    }
  }

  /**
   * Reads a UTF-8 text resource into sections of lines. Section -1 returns all of them; any other
   * value returns only that section, in a one-element array. A read failure gives null.
   */
  static String[][] loadTexts(String name, int section)
  {
    String text;
    try
    {
      text = new String(readResource(new StringBuffer().append("/").append(name).toString(), 0, -1), "UTF-8");
    }
    catch (Exception e)
    {
      return null;
    }

    // One string a line; a blank line ends a section.
    Vector sections = new Vector();
    Vector lines = new Vector();
    int start = 0;
    // The <= runs the loop once more at start == length, so a last line with no trailing newline
    // is still read and its section closed. Example: A\nB\n\nC gives {{A, B}, {C}}.
    while (start <= text.length())
    {
      int end = text.indexOf('\n', start);
      if (end < 0)
        end = text.length();

      String line = text.substring(start, end);
      if (line.endsWith("\r"))
        line = line.substring(0, line.length() - 1);

      if (line.length() > 0)
        lines.addElement(line);

      // Several blank lines in a row make no empty sections, because a section closes only when it
      // has lines in it.
      if ((line.length() == 0 || end == text.length()) && lines.size() > 0)
      {
        String[] strings = new String[lines.size()];
        lines.copyInto(strings);
        sections.addElement(strings);
        lines.removeAllElements();
      }
      start = end + 1;
    }

    String[][] result = new String[sections.size()][];
    sections.copyInto(result);

    return section < 0 ? result : new String[][] { result[section] };
  }

  static int textWidth(int font, String s)
  {
    return fonts[font].stringWidth(s);
  }

  private static void drawText(int font, Graphics g, String s, int x, int y, int anchor, int color)
  {
    g.setFont(fonts[font]);
    g.setColor(color);
    g.drawString(s, x, y, anchor);
  }

  /**
   * Draws s in white over a black copy one pixel down and to the right, so it reads on any
   * background.
   */
  static void drawLabel(int font, Graphics g, String s, int x, int y, int anchor)
  {
    // Graphics.drawString refuses VCENTER, so a centred label is drawn from half a line higher.
    if ((anchor & Graphics.VCENTER) != 0)
    {
      // Example: with a 14-pixel font the text moves up 7 and is drawn from TOP.
      y -= fontHeight[font] / 2;
      anchor += Graphics.TOP - Graphics.VCENTER;
    }
    drawText(font, g, s, x + 1, y + 1, anchor, 0);
    drawText(font, g, s, x, y, anchor, 16777215);
  }

  // Fills the screen and centres bg on it.
  private static void clear(Graphics g, int color, Image bg)
  {
    // Resetting the clip lets the fill cover the whole screen, whatever clip the Graphics came
    // with.
    g.setClip(0, 0, width, height);
    g.setColor(color);
    g.fillRect(0, 0, width, height);

    if (bg != null)
      g.drawImage(bg, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
  }

  private static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int line)
  {
    g.setColor(fill);
    g.fillRect(x, y, w, h);
    g.setColor(line);
    // The outline stays inside the w by h area, because drawRect spans w + 1 pixels.
    g.drawRect(x, y, w - 1, h - 1);
  }

  // Keys: GameCanvas hands every key to one of the four key calls and every release to one of
  // the three KeyUp calls, whichever screen waits.
  static synchronized void menuKey(int keyCode)
  {
    // The digit keys 2, 8, 4, 6 and 5 stand for the four directions and fire.
    switch (keyCode)
    {
    case Canvas.KEY_NUM2:
      pendingKey = UP;
      break;
    case Canvas.KEY_NUM8:
      pendingKey = DOWN;
      break;
    case Canvas.KEY_NUM4:
      pendingKey = LEFT;
      break;
    case Canvas.KEY_NUM6:
      pendingKey = RIGHT;
      break;
    case Canvas.KEY_NUM5:
      pendingKey = FIRE;
      break;
    default:
      // Codes -1..-7 become actions 1..7; any other code is recorded as 0, no action.
      pendingKey = keyCode < 0 && keyCode >= -7 ? -keyCode : 0;
    }

    // Up and down repeat while held; any other key ends a repeat.
    heldKey = pendingKey == UP || pendingKey == DOWN ? pendingKey : 0;
    // The first repeat of a held key comes 150 ms after the press.
    repeatAt = System.currentTimeMillis() + 150L;
  }

  static void dialogKey(int keyCode)
  {
    menuKey(keyCode);
  }

  static void nameEntryKey(int keyCode)
  {
    menuKey(keyCode);
  }

  static void tableKey(int keyCode)
  {
    menuKey(keyCode);
  }

  /**
   * Ends a repeat; a pending key, if any, stays to be taken.
   */
  static synchronized void menuKeyUp()
  {
    heldKey = 0;
  }

  static void nameEntryKeyUp()
  {
    menuKeyUp();
  }

  static void tableKeyUp()
  {
    menuKeyUp();
  }

  /**
   * Takes the pending action, otherwise a repeat that is due. repeatAt then steps 150 ms on, so a
   * held Down gives one action at the press and then one every 150 ms from 150 ms later.
   */
  private static synchronized int takeKey()
  {
    int key = pendingKey;
    pendingKey = 0;

    if (key == 0 && heldKey != 0 && System.currentTimeMillis() >= repeatAt)
    {
      repeatAt += 150L;
      key = heldKey;
    }
    return key;
  }

  // Waits for the next key action, polling every 30 ms.
  private static int nextKey()
  {
    int key;
    while ((key = takeKey()) == 0)
      try
      {
        Thread.sleep(30L);
      }
      catch (Exception e)
      {
      }
    return key;
  }

  // Screen 4: the sound question.
  static void drawSoundQuestion(int font, Graphics g)
  {
    // Draws texts[0][0] centred three quarters of the way down, and texts[0][1] and texts[0][2] in
    // the bottom corners.
    clear(g, 16777215, canvas.splashImage);

    drawLabel(font, g, GameCanvas.texts[0][0], width / 2, height * 3 / 4, Graphics.HCENTER | Graphics.VCENTER);
    drawLabel(font, g, GameCanvas.texts[0][1], padding, height - padding, Graphics.BOTTOM | Graphics.LEFT);
    drawLabel(font, g, GameCanvas.texts[0][2], width - padding, height - padding, Graphics.BOTTOM | Graphics.RIGHT);
  }

  // Screen 7.
  static void drawLoadingText(Graphics g, int anchor)
  {
    clear(g, 16777215, null);

    drawLabel(1, g, GameCanvas.texts[0][4], width / 2, height / 2, anchor);
  }

  // Screen 2: the loading screen.
  static void showLoading(int total, int done, int x, int y, int w, int h, Image bg, String label)
  {
    barTotal = total;
    barDone = done;
    barX = x;
    barY = y;
    barW = w;
    barH = h;
    loadingImage = bg;
    loadingLabel = label;

    canvas.redraw();
  }

  /**
   * Adds steps to barDone and repaints at once, so the bar moves while loading goes on.
   */
  static void progress(int steps)
  {
    barDone += steps;

    canvas.redraw();
  }

  static void endLoading()
  {
    loadingImage = null;
    loadingLabel = null;
  }

  static void drawLoading(int font, Graphics g)
  {
    // Black background behind loadingImage; the label sits padding pixels above the middle of the
    // bar.
    clear(g, 0, loadingImage);

    if (loadingLabel != null)
      drawLabel(font, g, loadingLabel, barX + barW / 2, barY - padding, Graphics.BOTTOM | Graphics.HCENTER);

    g.setColor(8421504);
    g.fillRect(barX, barY, barW, barH);
    g.setColor(16777215);
    // Example: barW 150 with 6 of 15 steps done fills 60 pixels. barTotal must be above 0.
    g.fillRect(barX, barY, barW * barDone / barTotal, barH);
  }

  // Screen 0: the menus.
  static void showMenu(int font, byte[][] layout, String[] strings, int x, int y, int w, int h, int rowH, int gap, int textRGB, int boxRGB, Image bg, int[] params, boolean boxed)
  {
    menuLayout = layout;
    menuTexts = strings;
    menuX = x;
    menuY = y;
    menuW = w;
    menuH = h;
    rowHeight = rowH;
    rowGap = gap;
    textColor = textRGB;
    boxColor = boxRGB;
    menuImage = bg;
    menuParams = params;
    menuBoxed = boxed;
    // Each menu shown starts on its first row.
    selected = 1;

    canvas.redraw();
  }

  /**
   * Returns the row number of the item chosen. The sound toggle flips in place and never
   * returns.
   */
  static byte waitChoice()
  {
    canvas.redraw();

    while (true)
    {
      int key = nextKey();
      // menuLayout[0][2] is the row count. Each row's [0] gives its kind: a row of kind 1 returns
      // when chosen, a row of kind 2 is an option toggle.
      int rows = menuLayout[0][2];
      byte[] row = menuLayout[selected];

      if (key == UP)
      {
        // Up and Down wrap: Up on row 1 goes to the last row.
        selected = selected == 1 ? rows : selected - 1;
      }
      else if (key == DOWN)
      {
        selected = selected == rows ? 1 : selected + 1;
      }
      else if (row[0] == 2 && (key == LEFT || key == RIGHT || key == FIRE))
      {
        // Option 0 of the toggle is sound on.
        row[2] = (byte)((row[2] + 1) % row[1]);
        // row[2] + 1 wraps at the option count row[1], so with two options each press flips
        // between 0 and 1.
        GameCanvas.soundOn = row[2] == 0;

        // Turning sound off also stops what is playing; turning it on starts nothing here.
        if (!GameCanvas.soundOn)
          GameCanvas.stopSound();
      }
      else if (row[0] == 1 && (key == FIRE || key == SOFT_LEFT))
      {
        // Only Fire or the left soft key choose a row of kind 1; any other key just repaints.
        return (byte)selected;
      }
      canvas.redraw();
    }
  }

  static void endMenu()
  {
    // Once menuLayout is null, drawMenu draws nothing.
    menuLayout = null;
    menuTexts = null;
    menuImage = null;
  }

  static void drawMenu(int font, Graphics g)
  {
    if (menuLayout == null)
      return;

    // A menu with no image is drawn over what the screen shows.
    if (menuImage != null)
      clear(g, 0, menuImage);
    g.setClip(0, 0, width, height);

    if (menuBoxed)
      drawBox(g, menuX, menuY, menuW, menuH, boxColor, textColor);

    int rows = menuLayout[0][2];
    // Centres the rows on menuParams[0]: 3 rows of height 20 with gap 4 span 3 * 24 - 4 = 68
    // pixels, so the first row starts 34 pixels above it.
    int y = menuParams[0] - (rows * (rowHeight + rowGap) - rowGap) / 2;

    for (int i = 1; i <= rows; i++)
    {
      byte[] row = menuLayout[i];
      // A row of kind 1 names its text in [1]; a toggle shows text [4 + current option].
      String s = menuTexts[row[0] == 2 ? row[4 + row[2]] : row[1]];

      if (i == selected)
      {
        g.setColor(textColor);
        // The selected row is drawn inverse: a bar in textColor with its text in boxColor.
        g.fillRect(menuX, y, menuW, rowHeight);
      }
      drawText(font, g, s, menuX + menuW / 2, y, Graphics.TOP | Graphics.HCENTER, i == selected ? boxColor : textColor);

      y += rowHeight + rowGap;
    }
  }

  // Screen 5: a text dialog.
  static void showText(int font, String name, int section, int x, int y, int w, int h, boolean wrap, boolean boxed, Image bg, boolean titled, String title)
  {
    // Blocks until Fire or a soft key; the dialog stays open after the return.
    String[][] sections = loadTexts(name, section);
    Vector lines = new Vector();

    for (int i = 0; i < sections.length; i++)
    {
      // Sections stay apart by an empty line, as in the file.
      if (i > 0)
        lines.addElement("");

      for (int j = 0; j < sections[i].length; j++)
      {
        if (wrap)
          wrapLine(font, sections[i][j], w - 2 * padding, lines);
        else
          lines.addElement(sections[i][j]);
      }
    }
    dialogLines = new String[lines.size()];
    lines.copyInto(dialogLines);

    dialogX = x;
    dialogY = y;
    dialogW = w;
    dialogH = h;
    dialogBoxed = boxed;
    dialogImage = bg;
    dialogTitle = titled ? title : null;

    setDialog(0, true);

    canvas.redraw();

    // Lines that fit under the title: a 100-pixel box with padding 4, no title and a 12-pixel font
    // shows (100 - 4) / 12 = 8 lines.
    int shown = (dialogH - textTop()) / fontHeight[font];
    while (true)
    {
      int key = nextKey();

      if (key == UP && dialogFirst > 0)
        dialogFirst--;
      else if (key == DOWN && dialogFirst < dialogLines.length - shown)
        dialogFirst++;
      else if (key == FIRE || key == SOFT_LEFT || key == SOFT_RIGHT)
        return;

      canvas.redraw();
    }
  }

  // Breaks a line at spaces to fit width; a word wider than that stands alone.
  private static void wrapLine(int font, String line, int w, Vector out)
  {
    // Example: if "aa bb cc" is too wide but "aa bb" fits, it emits "aa bb" and goes on with "cc".
    while (fonts[font].stringWidth(line) > w)
    {
      int cut = line.lastIndexOf(' ');
      while (cut > 0 && fonts[font].stringWidth(line.substring(0, cut)) > w)
        cut = line.lastIndexOf(' ', cut - 1);

      if (cut <= 0)
        cut = line.indexOf(' ');
      // With no space left, the rest is added as it is, even when too wide.
      if (cut < 0)
        break;

      out.addElement(line.substring(0, cut));
      line = line.substring(cut + 1);
    }
    out.addElement(line);
  }

  // The offset of the dialog's first text line, below the title when there is one.
  private static int textTop()
  {
    return padding + (dialogTitle != null ? fontHeight[1] + padding : 0);
  }

  static void setDialog(int line, boolean open)
  {
    dialogFirst = line;
    dialogOpen = open;
  }

  /**
   * Drops the lines and the image; dialogOpen is left as it is.
   */
  static void endDialog()
  {
    dialogLines = null;
    dialogImage = null;
  }

  static void drawDialog(int font, Graphics g)
  {
    if (!dialogOpen)
      return;

    clear(g, 0, dialogImage);

    if (dialogBoxed)
      drawBox(g, dialogX, dialogY, dialogW, dialogH, 0, 16777215);

    if (dialogTitle != null)
      drawLabel(1, g, dialogTitle, dialogX + dialogW / 2, dialogY + padding, Graphics.TOP | Graphics.HCENTER);

    int y = dialogY + textTop();
    // Only lines whose full height fits above the bottom edge of the box are drawn.
    for (int i = dialogFirst; i < dialogLines.length && y + fontHeight[font] <= dialogY + dialogH; i++)
    {
      drawLabel(font, g, dialogLines[i], dialogX + padding, y, Graphics.TOP | Graphics.LEFT);

      y += fontHeight[font];
    }
  }

  // Screen 8: name entry.
  static void startNameEntry(int font, Image bg)
  {
    nameImage = bg;
    // Editing starts from the saved name, otherwise from four A's.
    nameChars = (canvas.savedName != null ? canvas.savedName : "AAAA").toCharArray();
    cursor = 0;
  }

  static String inputName(int font)
  {
    canvas.redraw();

    while (true)
    {
      int key = nextKey();

      // Up and Down step through A..Z and wrap; Left and Right stop at the ends; only Fire
      // confirms, and the soft keys do nothing here.
      if (key == UP)
        nameChars[cursor] = nameChars[cursor] == 'Z' ? 'A' : (char)(nameChars[cursor] + 1);
      else if (key == DOWN)
        nameChars[cursor] = nameChars[cursor] == 'A' ? 'Z' : (char)(nameChars[cursor] - 1);
      else if (key == LEFT && cursor > 0)
        cursor--;
      else if (key == RIGHT && cursor < nameChars.length - 1)
        cursor++;
      else if (key == FIRE)
        return new String(nameChars);

      canvas.redraw();
    }
  }

  static void endNameEntry()
  {
    nameImage = null;
  }

  static void drawNameEntry(int font, Graphics g)
  {
    clear(g, 0, nameImage);

    drawLabel(font, g, GameCanvas.texts[0][3], width / 2, height / 2 - padding, Graphics.BOTTOM | Graphics.HCENTER);

    // The letter at the cursor is drawn inverse.
    int cell = fonts[font].charWidth('W') + padding;
    // Every letter gets a cell as wide as W plus padding, and the row of cells is centred: 4 cells
    // of 12 on a 208-pixel screen start at (208 - 48) / 2 = 80.
    int x = (width - cell * nameChars.length) / 2;
    for (int i = 0; i < nameChars.length; i++)
    {
      if (i == cursor)
      {
        g.setColor(16777215);
        g.fillRect(x + i * cell, height / 2 + padding, cell, fontHeight[font]);
      }
      drawText(font, g, String.valueOf(nameChars[i]), x + i * cell + cell / 2, height / 2 + padding, Graphics.TOP | Graphics.HCENTER, i == cursor ? 0 : 16777215);
    }
  }

  // Screen 9: the score table.
  static void showTable(int x, int y, int w, int h, int gap, int rows, int row, Image bg)
  {
    tableX = x;
    tableY = y;
    tableW = w;
    tableGap = gap;
    tableRows = rows;
    highlight = row;
    tableImage = bg;

    canvas.redraw();
  }

  static void waitTable()
  {
    canvas.redraw();

    int key;
    do
    {
      key = nextKey();
    }
    while (key != FIRE && key != SOFT_LEFT && key != SOFT_RIGHT);
  }

  static void endTable()
  {
    tableImage = null;
  }

  static void drawTable(Graphics g)
  {
    clear(g, 0, tableImage);

    // The title comes from texts[1][3], 13 pixels from the top.
    drawLabel(1, g, GameCanvas.texts[1][3], width / 2, 13, Graphics.TOP | Graphics.HCENTER);

    for (int i = 0; i < tableRows; i++)
    {
      // Rows step down by the height of the bold font plus tableGap.
      int y = tableY + i * (fontHeight[1] + tableGap);
      int color = i == highlight ? 0 : 16777215;

      if (i == highlight)
      {
        g.setColor(16777215);
        g.fillRect(tableX, y, tableW, fontHeight[1]);
      }
      // Rows read highScoreNames and highScores by index, so tableRows can't exceed their length.
      drawText(1, g, new StringBuffer().append(i + 1).append(". ").append(canvas.highScoreNames[i]).toString(), tableX + padding, y, Graphics.TOP | Graphics.LEFT, color);

      drawText(1, g, String.valueOf(canvas.highScores[i]), tableX + tableW - padding, y, Graphics.TOP | Graphics.RIGHT, color);
    }
  }
}
