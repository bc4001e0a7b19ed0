/*
 * Runs a bounce game on a 208 by 208 full-screen canvas: the player walks along the floor keeping
 * a spinning ball in the air, scores on each hit and catches falling bonus items. A worker thread
 * in run drives everything: logo and splash screens, a sound question, then a loop that alternates
 * between the main or pause menu, drawn and navigated through SpriteUtil, and a fixed-rate game
 * loop of input, logic and a synchronous repaint. The static screenState tells paint which screen
 * to draw, while the menuActive, paused, inDialog, inNameEntry and inScoreTable flags tell
 * keyPressed and keyReleased where to route keys. Sprite geometry comes from a binary table loaded
 * once, images come from sheets loaded per phase, and five high scores persist in a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas
  implements Runnable
{
  static int soundCount = 4;

  Thread gameThread;

  static boolean soundOn;

  /**
   * Fill colours painted behind each background image, indexed the same way as bgImages by
   * drawBackgroundTile.
   */
  public int[] bgColors = { 16692855, 13303755, 11598844, 11524095, 16703891, 15053310 };

  public static String[][] texts;

  boolean exitRequested;

  boolean menuActive;

  boolean paused;

  boolean running;

  boolean inDialog;

  boolean showDebug;

  boolean inNameEntry;

  boolean inScoreTable;

  /**
   * Selects the screen paint draws: 0 menu, 1 game, 2 loading, 3 logo or splash, 4 sound question,
   * 5 text dialog, 7 loading text, 8 name entry, 9 score table.
   */
  static byte screenState;

  long frameStart;

  long frameEnd;

  long stepEnd;

  /**
   * Target frame length in milliseconds for the game loop in run.
   */
  long frameDelay = 45L;

  long frameDuration;

  long repaintTime;

  long logicTime;

  /**
   * Menu description handed to SpriteUtil.showMenu; runMainMenu rewrites entry [2][2] from soundOn
   * before each showing.
   */
  byte[][] menuLayout = { { 0, -1, 6, 0, 1, 2, 3, 4, 5, 6 }, { 1, 0, 1 }, { 2, 2, 0, 1, 1, 2 }, { 1, 3, 1 }, { 1, 4, 1 }, { 1, 5, 1 }, { 1, 6, 1 } };

  byte[][] pauseLayout = { { 0, -1, 3, 0, 1, 2, 3 }, { 1, 0, 1 }, { 2, 2, 0, 1, 1, 2 }, { 1, 3, 1 } };

  Image[] bgImages;

  private long startTime;

  /**
   * Index into bonusNames of the active score multiplier; 9 selects "n", meaning none, and hides
   * the HUD bonus icon.
   */
  private int bonusType;

  private int bounceIndex;

  private int frameIndex;

  private int tickCounter;

  private int gravity;

  private int dampingFactor;

  private boolean movingRight;

  private int bgImageIndex;

  /**
   * Four item slots, each {state, x, y, animation counter, type}; state 0 is falling, 1 free, 2
   * landed on the floor, 3 caught; type indexes bonusNames.
   */
  private int[][] sprites;

  Image frameImage;

  Image fallbackImage;

  private int playerState;

  private int playerX;

  private int floorY;

  private int ballState;

  private int stateTicks;

  private int idleTicks;

  /**
   * Ball position in the fixed-point form used by fixedToInt, so 8192 units equal one pixel.
   */
  private int ballX;

  private int ballY;

  /**
   * Five heights the player is raised by during a bump, filled by loadSpriteTable from the player
   * sprite height.
   */
  private int[] bumpOffsets;

  /**
   * Ball velocity per tick in the same fixed point as the position; held as long so the products
   * with dampingFactor do not overflow before the shift.
   */
  private long ballVelX;

  private long ballVelY;

  private String[] bonusNames;

  private int animFrame;

  private int blinkCounter;

  private int modeTicks;

  private String scoreText;

  String savedName;

  private Image logoImage;

  public Image splashImage;

  boolean splashWaiting;

  /**
   * Last raw key code from keyPressed that processKey has not consumed yet; 0 means none.
   */
  public int pendingKey;

  boolean keyHandled;

  boolean keyUpSeen;

  boolean introPhase;

  public static Random random = new Random();

  boolean gameOver;

  private int score;

  private int lives;

  public String[] highScoreNames;

  public int[] highScores;

  /**
   * Game action of the key currently held: 4 left, 32 right, 2 bump, 64 down, 256 fire; cleared by
   * keyReleased.
   */
  private int heldKey;

  /**
   * Per-sprite geometry, filled by loadSpriteTable: sheet position of the frame, size, drawing
   * offset from the anchor point, and which sheet holds it.
   */
  static short[] spriteOffsetX;

  static short[] spriteOffsetY;

  static byte[] spriteWidths;

  static byte[] spriteHeights;

  static byte[] spriteDrawX;

  static byte[] spriteDrawY;

  static byte[] spriteSheetIndex;

  Image[] spriteSheets;

  public GameCanvas()
  {
    this.pendingKey = 0;
    // Bonus codes indexed by item type and by bonusType; checkPickups and checkPaddleHit compare
    // against these same literals.
    this.bonusNames = new String[] { "E", "x2", "x3", "x4", "10", "15", "25", "L", "S", "n" };

    // The thread is created here but only started by start, after the canvas is shown.
    this.gameThread = new Thread(this);
  }

  public final void start()
  {
    Display.getDisplay(AppMidlet.midlet).setCurrent(this);
    this.gameThread.start();
  }

  protected final void paint(Graphics g)
  {
    // Each case delegates to a drawing routine; the matching state's logic runs in the worker
    // thread.
    switch (screenState)
    {
    case 0:
      SpriteUtil.drawMenu(1, g);

      break;
    case 1:
      drawScene(g);

      // With showDebug set, the game screen also shows the last repaint time (P) and logic time
      // (M) in milliseconds measured by run.
      if (!this.showDebug) break;
      g.setColor(16777215);

      g.drawString(new StringBuffer().append("P: ").append(this.repaintTime).toString(), 0, 0, Graphics.TOP | Graphics.LEFT);

      g.drawString(new StringBuffer().append("M: ").append(this.logicTime).toString(), 0, 20, Graphics.TOP | Graphics.LEFT);

      break;
    case 3:
      g.setClip(0, 0, 208, 208);
      g.setColor(16777215);
      g.fillRect(0, 0, 208, 208);

      // The logo and splash are shown one after another by showLogos; returning here keeps the
      // splash from being drawn over the logo while both exist.
      if (this.logoImage != null)
      {
        g.drawImage(this.logoImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);

        return;
      }
      if (this.splashImage != null)
      {
        g.drawImage(this.splashImage, 104, 104, Graphics.HCENTER | Graphics.VCENTER);
      }

      break;
    case 8:
      SpriteUtil.drawNameEntry(1, g);

      break;
    case 9:
      SpriteUtil.drawTable(g);

      break;
    case 5:
      SpriteUtil.drawDialog(0, g);

      break;
    case 4:
      SpriteUtil.drawSoundQuestion(1, g);

      break;
    case 7:
      SpriteUtil.drawLoadingText(g, Graphics.HCENTER | Graphics.VCENTER);

      break;
    case 2:
      SpriteUtil.drawLoading(1, g);
    }
  }

  /**
   * Clears the screen to the colour paired with the image, then draws the image anchored at the
   * bottom-left corner.
   */
  private final void drawBackgroundTile(Graphics g, int index)
  {
    g.setClip(0, 0, 208, 208);
    g.setColor(this.bgColors[index]);
    g.fillRect(0, 0, 208, 208);
    g.drawImage(this.bgImages[index], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
  }

  private void drawScene(Graphics g)
  {
    g.setClip(0, 0, 208, 208);
    g.setColor(16777215);
    g.fillRect(0, 0, 208, 208);

    // Three layouts: the countdown before a round, the game-over picture that differs for a new
    // top score (rank 0), and the live playfield; the HUD is added after.
    if (this.introPhase)
    {
      drawBackgroundTile(g, 0);
      drawSprite(g, 102, 208, 1);
      drawSprite(g, 104, spriteHeights[10], 10);

      SpriteUtil.drawLabel(1, g, texts[3][0], 104, 104, Graphics.HCENTER | Graphics.VCENTER);
    }
    else if (this.gameOver)
    {
      drawBackgroundTile(g, 0);

      if (rankOf(this.score) == 0)
      {
        drawSprite(g, 139, 208, 19 + this.animFrame);
        drawSprite(g, 69, 208, 2);

        SpriteUtil.drawLabel(1, g, texts[3][1], 104, 104 - SpriteUtil.fontHeight[1], Graphics.HCENTER | Graphics.VCENTER);

        SpriteUtil.drawLabel(1, g, this.scoreText, 104, 104 + SpriteUtil.fontHeight[1], Graphics.HCENTER | Graphics.VCENTER);
      }
      else
      {
        drawSprite(g, 0, 208, 22 + this.animFrame);
        drawSprite(g, 139, 208, 3);

        SpriteUtil.drawLabel(1, g, texts[3][2], 104, 104 - SpriteUtil.fontHeight[1], Graphics.HCENTER | Graphics.VCENTER);

        SpriteUtil.drawLabel(1, g, this.scoreText, 104, 104 + SpriteUtil.fontHeight[1], Graphics.HCENTER | Graphics.VCENTER);
      }

    }
    else
    {
      drawPlayfield(g);
    }

    if (!this.gameOver)
    {
      // Lives are drawn right to left, spaced by icon width plus 3; with an icon 10 wide they land
      // at x 195, 182 and 169.
      int i = 3;
      int j = 0;

      for (int k = 3 + spriteWidths[57]; j < this.lives; k += 3 + spriteWidths[57])
      {
        drawSprite(g, 208 - k, 3, 57);

        j++;
      }

      String str = String.valueOf(this.score);

      int m = 0;
      // The score is drawn digit by digit from sprites 58 to 67, each advancing x by its own
      // width; score never goes negative, so every character is a digit.
      for (i = 3; m < str.length(); m++)
      {
        int n = str.charAt(m) - '0';

        drawSprite(g, i, 3, 58 + n);

        i += spriteWidths[58 + n];
      }
    }

    // Sprite 68 is anchored at the bottom-right corner on every game screen.
    drawSprite(g, 208, 208, 68);
  }

  private void drawPlayfield(Graphics g)
  {
    // Draw order is background, ball, player, items, so items appear over the player.
    drawBackgroundTile(g, this.bgImageIndex);

    drawBall(g);

    drawPlayer(g);

    // Falling items use sprites 27 onward by type; landed items play frames 50 to 56 at the floor;
    // caught items show two frames from 45 and the item rising 4 pixels per counter step.
    for (int i = 0; i < 4; i++)
    {
      if (this.sprites[i][0] == 0)
      {
        drawSprite(g, this.sprites[i][1], this.sprites[i][2], 27 + this.sprites[i][4]);

      }
      else if (this.sprites[i][0] == 2)
      {
        drawSprite(g, this.sprites[i][1], 208, 50 + this.sprites[i][3]);
      }
      else if (this.sprites[i][0] == 3)
      {
        drawSprite(g, this.sprites[i][1] - 4, this.sprites[i][2] + 6, 45 + this.sprites[i][3]);

        drawSprite(g, this.sprites[i][1] + 4, this.sprites[i][2], 45 + this.sprites[i][3]);

        drawSprite(g, this.sprites[i][1], this.sprites[i][2] - (this.sprites[i][3] << 2), 36 + this.sprites[i][4]);
      }

    }

    // The active multiplier's icon sits at the top left, below the score digits, positioned with
    // its own drawing offsets.
    if (this.bonusType < 9)
      drawSprite(g, 3 - spriteDrawX[(27 + this.bonusType)], 6 + spriteHeights[58] - spriteDrawY[(27 + this.bonusType)], 27 + this.bonusType);
  }

  /**
   * Advances the rotation animation as a side effect of painting: every second paint the frame
   * steps through 0 to 7, forward when moving right and backward otherwise, wrapping at both ends.
   */
  private synchronized void drawBall(Graphics g)
  {
    switch (this.ballState)
    {
    case 0:
    case 1:
      this.tickCounter += 1;

      if (this.tickCounter == 2)
      {
        this.tickCounter = 0;

        if (this.movingRight)
        {
          this.frameIndex += 1;

          if (this.frameIndex > 7)
            this.frameIndex = 0;
        }
        else
        {
          this.frameIndex -= 1;

          if (this.frameIndex < 0)
            this.frameIndex = 7;
        }
      }
      drawSprite(g, fixedToInt(this.ballX), fixedToInt(this.ballY), 10 + this.frameIndex);

      return;
    // A ball that has landed shows the fixed sprite 26 instead of a rotation frame.
    case 2:
      drawSprite(g, fixedToInt(this.ballX), fixedToInt(this.ballY), 26);
    }
  }

  /**
   * Draws the player sprite for the current state; synchronized like drawBall.
   */
  private synchronized void drawPlayer(Graphics g)
  {
    switch (this.playerState)
    {
    case 0:
      drawSprite(g, this.playerX, 208, 1);

      return;
    // During a bump the sprite rises by bumpOffsets[bounceIndex] and uses frames 5 to 9 in step.
    case 1:
      drawSprite(g, this.playerX, 208 - this.bumpOffsets[this.bounceIndex], 5 + this.bounceIndex);

      return;
    // The leaning states show frames 5 plus stateTicks, with stateTicks counting up to 5 in run.
    case 3:
    case 4:
      drawSprite(g, this.playerX, 208, 5 + this.stateTicks);

      return;
    // In state 2 the sprite is drawn only on odd ticks, which makes it blink; on even ticks
    // nothing is drawn.
    case 2:
      if (this.stateTicks % 2 != 0)
        drawSprite(g, this.playerX, 208, 4);
      break;
    }
  }

  /**
   * Repaints and waits for paint to finish, so the worker thread never changes state while a frame
   * from it is still pending.
   */
  public final void redraw()
  {
    repaint();
    serviceRepaints();
  }

  /**
   * Each screen stays up for two seconds; failed image loads are ignored and leave that image
   * null, so paint shows only the white background.
   */
  private void showLogos()
  {
    screenState = 3;
    try
    {
      this.logoImage = Image.createImage("/logo.png");
    }
    catch (Exception e)
    {
    }
    redraw();
    try
    {
      Thread.sleep(2000L);
    }
    catch (Exception e)
    {
    }
    this.logoImage = null;
    try
    {
      this.splashImage = Image.createImage("/splash.png");
    }
    catch (Exception e)
    {
    }
    redraw();
    try
    {
      Thread.sleep(2000L);
    }
    catch (Exception e)
    {
    }
    // Texts are loaded after the splash, so nothing that reads texts may run before this point.
    texts = SpriteUtil.loadTexts("txt.txt", -1);
  }

  /**
   * Loads bg0 to bg5, advancing the loading bar once per image.
   */
  private void loadBackgrounds()
  {
    this.bgImages = new Image[6];
    for (int i = 0; i < 6; i++)
    {
      this.bgImages[i] = SpriteUtil.loadImage(new StringBuffer().append("/bg").append(i).append(".png").toString());

      SpriteUtil.progress(1);
    }
  }

  /**
   * Shows a loading screen using frameImage, then drops the menu images and loads the game sheets
   * and backgrounds before resetting the game state.
   */
  private void startGame()
  {
    if (soundOn)
      stopSound();

    this.gameOver = false;

    screenState = 2;

    // The call receives frameImage before it is set to null below, so the loading screen must be
    // set up first.
    SpriteUtil.showLoading(15, 0, 10, 182, 188, 2, this.frameImage, texts[0][4]);

    SpriteUtil.progress(1);
    this.frameImage = null;
    this.fallbackImage = null;

    loadSpriteSheets(false);

    loadBackgrounds();

    // A new game starts in the countdown phase; run calls resetRound when it ends.
    this.introPhase = true;

    this.lives = 3;
    this.score = 0;
    this.bonusType = 9;

    this.sprites = new int[4][5];

    // Chained assignment zeroes bounceIndex, frameIndex and tickCounter together.
    this.bounceIndex = (this.frameIndex = this.tickCounter = 0);

    // Gravity is 13631/8192, about 1.66 pixels per tick added to the vertical speed; damping is
    // 7372/8192, about 0.9 of the speed kept on each bounce.
    this.gravity = 13631;
    this.dampingFactor = 7372;
    this.movingRight = true;
    this.bgImageIndex = 0;

    // Every item slot starts free, so items appear only through updateSprites.
    for (int i = 0; i < 4; i++)
    {
      this.sprites[i][0] = 1;
    }

    this.running = true;

    SpriteUtil.endLoading();
    this.startTime = System.currentTimeMillis();

    screenState = 1;
  }

  /**
   * Blocks until the menu is left: choice 1 starts a game, 3 shows scores, 4 and 5 show the help
   * and about texts, and any other value ends the program through exitRequested.
   */
  private void runMainMenu()
  {
    if (soundOn)
      playSound(0);

    // The sound line of the menu shows 0 when sound is on and 1 when it is off.
    this.menuLayout[2][2] = ((byte)(soundOn ? 0 : 1));

    int[] menuParams = { 106 };

    SpriteUtil.showMenu(1, this.menuLayout, texts[1], 0, 0, 208, 208, SpriteUtil.fontHeight[1], 3, -1, -16777216, this.frameImage, menuParams, false);

    while (this.menuActive)
    {
      switch (SpriteUtil.waitChoice())
      {
      case 1:
        this.menuActive = false;
        startGame();
        break;
      case 3:
        showScoreTable(-1);

        break;
      case 4:
        this.inDialog = true;
        screenState = 5;
        // Screen and dialog flags are set before the blocking text call so paint and keyPressed
        // serve the dialog; they are restored once it returns.
        SpriteUtil.showText(0, "hlp.txt", -1, 0, 0, 208, 208, true, false, this.frameImage, true, texts[1][4]);

        SpriteUtil.setDialog(0, false);
        SpriteUtil.endDialog();
        this.inDialog = false;
        screenState = 0;

        break;
      case 5:
        this.inDialog = true;
        screenState = 5;
        SpriteUtil.showText(0, "ab.txt", -1, 0, 0, 208, 208, true, false, this.frameImage, true, texts[1][5]);

        SpriteUtil.setDialog(0, false);
        SpriteUtil.endDialog();
        this.inDialog = false;
        screenState = 0;

        break;
      default:
        this.running = false;
        this.menuActive = false;
        this.exitRequested = true;
      }
    }

    SpriteUtil.endMenu();
  }

  /**
   * Shows the pause menu centred on screen: the box is as wide as texts[2][2] plus padding on both
   * sides and holds three rows; with rows 12 high it is 56 high at y 76.
   */
  private void runPauseMenu()
  {
    this.pauseLayout[2][2] = ((byte)(soundOn ? 0 : 1));

    int rowHeight = SpriteUtil.fontHeight[1];
    int boxWidth = SpriteUtil.textWidth(1, texts[2][2]) + (SpriteUtil.padding << 1);
    int boxHeight = (rowHeight + 5) * 3 + 5;
    int boxX = 208 - boxWidth >> 1;
    int boxY = 208 - boxHeight >> 1;

    int[] menuParams = { 106 };

    SpriteUtil.showMenu(1, this.pauseLayout, texts[2], boxX, boxY, boxWidth, boxHeight, rowHeight, 5, -1, -16777216, null, menuParams, true);

    int waiting = 1;

    // The loop body runs only once, since waiting is cleared before the choice is acted on.
    while (waiting != 0)
    {
      byte choice = SpriteUtil.waitChoice();
      waiting = 0;

      switch (choice)
      {
      // Choice 3 leaves running false and sets menuActive, so run shows the main menu next; any
      // other choice resumes the game.
      case 3:
        this.menuActive = true;
        break;
      default:
        this.running = true;
        screenState = 1;
      }
    }
    SpriteUtil.endMenu();

    this.paused = false;

    // Clears the key that closed the menu so the game does not act on it.
    this.pendingKey = 0;
  }

  /**
   * Loads sheet 8 and the menu frame and fallback images, skipping images already held.
   */
  private void loadMenuImages()
  {
    loadSpriteSheets(true);

    if (this.frameImage == null)
      this.frameImage = SpriteUtil.loadImage("/p.png");

    if (this.fallbackImage == null)
      this.fallbackImage = SpriteUtil.loadImage("/fnf.png");
  }

  /**
   * Active items advance by a random speed of 0 to 2; each free slot has a one in 255 chance per
   * tick to spawn an item of a random type 0 to 8.
   */
  private void updateSprites()
  {
    for (int i = 0; i < 4; i++)
    {
      if (this.sprites[i][0] != 1)
      {
        updateSpriteState(i, nextRandom() % 3);

      }
      else if (nextRandom() % 255 == 191)
      {
        int j;
        // an extra life (type 7) is not offered once five lives are held
        while ((j = nextRandom() % 9) == 7 && this.lives >= 5)
        {
        }
        spawnSprite(i, j, nextRandom());
      }
    }
  }

  /**
   * Only the bump, right and left actions act here; right and left move 8 pixels per tick while
   * the player anchor stays within the screen edges widened by the sprite's drawing offset.
   */
  private void movePlayer(int key)
  {
    switch (key)
    {
    case 2:
      this.playerState = 1;
      break;
    case 32:
      if (this.playerX < 208 + spriteDrawX[1])
        this.playerX += 8;

      break;
    case 4:
      if (this.playerX > -spriteDrawX[1])
      {
        this.playerX -= 8;
      }
      break;
    }
  }

  /**
   * Steps through bumpOffsets once per tick; after the last entry the player returns to the
   * standing state.
   */
  private void advanceBump()
  {
    this.bounceIndex += 1;

    if (this.bounceIndex == this.bumpOffsets.length)
    {
      this.bounceIndex = 0;
      this.playerState = 0;
    }
  }

  /**
   * Tests each falling item's centre x and vertical extent against the player's box, whose top is
   * raised by the current bump offset.
   */
  private void checkPickups()
  {
    int playerTop = this.floorY - this.bumpOffsets[this.bounceIndex];

    int playerBottom = playerTop + spriteHeights[1];

    int playerLeft = this.playerX + spriteDrawX[1];

    int playerRight = this.playerX - spriteDrawX[1];

    for (int slot = 0; slot < 4; slot++)
    {
      int[] sprite = this.sprites[slot];
      if (sprite[0] == 0)
      {
        int itemX = sprite[1];

        int itemTop = sprite[2] + spriteDrawY[(27 + sprite[4])];

        int itemBottom = sprite[2] - spriteDrawY[(27 + sprite[4])];

        if ((itemX >= playerLeft) && (itemX <= playerRight) && (itemBottom >= playerTop) && (itemTop <= playerBottom))
        {
          // The slot switches to the caught state first; its type in sprite[4] is left unchanged,
          // so the bonus is still read from it below.
          setSpriteState(slot, 3);

          if (this.bonusNames[sprite[4]] == "L")
          {
            // Lives, flat points and the multiplier reset: catching an extra life or points item
            // clears any active multiplier.
            this.lives += 1;
            this.bonusType = 9;
          }
          else if (this.bonusNames[sprite[4]] == "10")
          {
            this.score += 10;
            this.bonusType = 9;
          }
          else if (this.bonusNames[sprite[4]] == "15")
          {
            this.score += 15;
            this.bonusType = 9;
          }
          else if (this.bonusNames[sprite[4]] == "25")
          {
            this.score += 25;
            this.bonusType = 9;
          }
          else if (this.bonusNames[sprite[4]] == "S")
          {
            // "S" halves both velocities with an arithmetic shift, and "E" starts the 12-tick
            // blinking state during which the player cannot move.
            this.ballVelY >>= 1;
            this.ballVelX >>= 1;
          }
          else if (this.bonusNames[sprite[4]] == "E")
          {
            this.stateTicks = 0;
            this.playerState = 2;
          }
          else
          {
            // The remaining types, x2, x3 and x4, become the active multiplier.
            this.bonusType = sprite[4];
          }
        }
      }
    }
  }

  // Ball position and velocity use fixed point with 13 fractional bits.
  private static int fixedToInt(int value)
  {
    return value >> 13;
  }

  /**
   * Converts whole pixels to the fixed point used for the ball; intToFixed(104) is 851968.
   */
  private static int intToFixed(int value)
  {
    return value << 13;
  }

  /**
   * Bounces the ball off the player when the ball's centre x and vertical extent overlap the
   * player's box; the leaning states 3 and 4 ignore the ball.
   */
  private void checkPaddleHit()
  {
    if ((this.playerState == 3) || (this.playerState == 4))
      return;
    int ballCentre = fixedToInt(this.ballX);

    int ballTop = fixedToInt(this.ballY) + spriteDrawX[10];

    int ballBottom = fixedToInt(this.ballY) - spriteDrawX[10];

    int playerTop = this.floorY - this.bumpOffsets[this.bounceIndex];

    int playerBottom = playerTop + spriteHeights[1];

    int playerLeft = this.playerX + spriteDrawX[1];

    int playerRight = this.playerX - spriteDrawX[1];

    if ((ballCentre >= playerLeft) && (ballCentre <= playerRight) && (ballBottom >= playerTop) && (ballTop <= playerBottom))
    {
      // A hit reverses the rotation direction and puts the ball back on top of the player before
      // the speed changes.
      this.movingRight = !this.movingRight;
      this.ballY = intToFixed(playerTop + spriteDrawX[10]);

      // Vertical speed is reversed and damped, gravity is added, then an upward kick: 76677 (about
      // 9.4 pixels per tick) during a bump, 42598 (about 5.2) otherwise.
      this.ballVelY = (this.ballVelY * -this.dampingFactor >> 13);
      this.ballVelY += this.gravity;

      if (this.playerState == 1)
      {
        this.ballVelY -= 76677L;

        // A bump scores 3 points, or 6, 9 or 12 under the x2, x3 and x4 multipliers; a plain hit
        // scores 1, or 2, 3 or 4.
        if (this.bonusNames[this.bonusType] == "x2")
          this.score += 6;
        else if (this.bonusNames[this.bonusType] == "x3")
          this.score += 9;
        else if (this.bonusNames[this.bonusType] == "x4")
          this.score += 12;
        else
          this.score += 3;
      }
      else
      {
        this.ballVelY -= 42598L;

        if (this.bonusNames[this.bonusType] == "x2")
          this.score += 2;
        else if (this.bonusNames[this.bonusType] == "x3")
          this.score += 3;
        else if (this.bonusNames[this.bonusType] == "x4")
          this.score += 4;
        else
          this.score += 1;

        // On a plain hit the player leans toward the side the ball landed on; a ball exactly over
        // the anchor causes no lean.
        if (fixedToInt(this.ballX) - this.playerX < 0)
        {
          this.playerState = 3;
          this.stateTicks = 0;
        }

        if (fixedToInt(this.ballX) - this.playerX > 0)
        {
          this.playerState = 4;
          this.stateTicks = 0;
        }
      }
      // Horizontal speed is reversed and damped, then pushed by half the ball's offset from the
      // player; 10 pixels right of the anchor adds 40960, about 5 pixels per tick.
      this.ballVelX = (this.ballVelX * -this.dampingFactor >> 13);

      this.ballVelX += (intToFixed(fixedToInt(this.ballX) - this.playerX) >> 1);

      // Each hit moves to the next loaded background, wrapping after 5; the loop ends only when a
      // non-null image is found.
      do
      {
        this.bgImageIndex += 1;
        if (this.bgImageIndex == 6)
          this.bgImageIndex = 0;
      }while (this.bgImages[this.bgImageIndex] == null);
    }
  }

  /**
   * One physics step: the floor, ceiling and side walls are checked first, then gravity is added
   * and the position moved.
   */
  private void updateBall()
  {
    // A ball past the floor stops there with zero speed and becomes landed; run then counts idle
    // ticks before a life is lost.
    if (fixedToInt(this.ballY) >= 208 + spriteDrawY[10])
    {
      this.ballY = intToFixed(208);
      this.ballVelX = (this.ballVelY = 0L);

      this.ballState = 2;
    }
    else if (fixedToInt(this.ballY) < 0)
    {
      // Above the top edge gravity is added an extra time this tick, pulling the ball back sooner.
      this.ballVelY += this.gravity;

      if ((this.ballVelY < 0L) && (this.ballState == 1))
      {
        this.ballState = 0;
        this.frameIndex = 0;
      }
    }

    // At either side wall the ball is clamped to the wall position, using sprite 13's drawing
    // offset, and its horizontal speed reversed and damped.
    if (fixedToInt(this.ballX) > 208 + spriteDrawX[13])
    {
      this.ballX = intToFixed(208 + spriteDrawX[13]);

      this.ballVelX = (this.ballVelX * -this.dampingFactor >> 13);
    }
    else if (fixedToInt(this.ballX) < -spriteDrawX[13])
    {
      this.ballX = intToFixed(-spriteDrawX[13]);

      this.ballVelX = (this.ballVelX * -this.dampingFactor >> 13);
    }

    this.ballVelY += this.gravity;

    this.ballX = (int)(this.ballX + this.ballVelX);

    // Vertical movement uses two thirds of the speed: a speed of 17039, about 2.08 pixels per
    // tick, moves the ball about 1.39 pixels.
    this.ballY = (int)(this.ballY + this.ballVelY * 10L / 15L);
  }

  /**
   * Clears items and the multiplier, puts the player at x 102 on the floor and drops the ball from
   * the top near the centre, with up to 7 fixed-point units of random horizontal offset.
   */
  private void resetRound()
  {
    this.bonusType = 9;

    for (int i = 0; i < 4; i++)
    {
      setSpriteState(i, 1);
    }

    this.idleTicks = 0;

    this.bgImageIndex = 0;

    this.playerX = 102;

    this.floorY = (208 - spriteHeights[1]);

    this.ballX = (intToFixed(104) + nextRandom() % 8);

    this.ballY = intToFixed(spriteHeights[10]);

    this.ballState = 0;

    this.ballVelX = 0L;
    // The round starts with a small downward speed, about 2.08 pixels per tick.
    this.ballVelY = 17039L;

    this.playerState = 0;

    if (soundOn)
      playSound(1);
  }

  /**
   * Frees the backgrounds and game sheets 0 to 7 except sheet 6; sheet 8, loaded for the menu, is
   * not touched here.
   */
  private final void releaseGameImages()
  {
    this.bgImages = null;

    for (int i = 0; i < 8; i++)
      if (i != 6)
        this.spriteSheets[i] = null;
  }

  /**
   * Ends a game and returns to the menu; a score that ranks first goes through name entry, is
   * stored and saved, and the table is shown with the new row highlighted.
   */
  private void finishGame()
  {
    releaseGameImages();

    if (this.frameImage == null)
      this.frameImage = SpriteUtil.loadImage("/p.png");

    this.running = false;

    int rank = rankOf(this.score);
    if (rank != -1)
    {
      this.inNameEntry = true;
      screenState = 8;
      SpriteUtil.startNameEntry(1, this.frameImage);
      this.savedName = SpriteUtil.inputName(1);
      SpriteUtil.endNameEntry();
      addScore(this.savedName, this.score);
      this.inNameEntry = false;
      showScoreTable(rank);
    }

    this.menuActive = true;
    screenState = 0;
  }

  /**
   * Polls every 33 ms until keyPressed answers the sound question by clearing splashWaiting.
   */
  private void waitForSoundChoice()
  {
    this.splashWaiting = true;
    screenState = 4;
    redraw();
    while (this.splashWaiting)
      try
      {
        Thread.sleep(33L);
      }
      catch (Exception e)
      {
      }
    this.splashImage = null;
  }

  /**
   * Worker thread body. Startup runs once; the outer loop then shows a menu when one is due and,
   * while running is set, runs game frames until exitRequested is set.
   */
  public final void run()
  {
    SpriteUtil.start(this, 208, 208);

    showLogos();

    this.highScoreNames = new String[5];
    this.highScores = new int[5];

    loadScores();

    loadSpriteTable();

    waitForSoundChoice();

    this.splashImage = null;

    this.menuActive = true;

    this.exitRequested = false;

    do
    {
      if (this.menuActive)
      {
        loadMenuImages();

        screenState = 0;

        runMainMenu();
      }
      else if (this.paused)
      {
        screenState = 0;

        runPauseMenu();
      }

      // One frame: read input, update the current phase, repaint synchronously, then sleep so each
      // frame takes at least frameDelay ms.
      while (this.running)
      {
        this.frameStart = System.currentTimeMillis();

        processKey();

        // A key released before processKey consumed it is still processed once above and cleared
        // here.
        if (this.keyUpSeen)
        {
          this.pendingKey = 0;
          this.keyUpSeen = false;
        }

        if (this.introPhase)
        {
          // The countdown lasts 3 seconds from startTime unless fire ends it early in processKey.
          if (this.frameStart - this.startTime >= 3000L)
          {
            this.introPhase = false;
            resetRound();
          }
        }
        else if (this.gameOver)
        {
          // The game-over picture cycles every second frame through 3 frames for a ranked score
          // and 4 otherwise; after 40 frames the game ends.
          this.blinkCounter += 1;

          if (this.blinkCounter % 2 == 0)
          {
            if ((this.score > 0) && (rankOf(this.score) != -1))
            {
              this.animFrame += 1;
              if (this.animFrame == 3)
                this.animFrame = 0;
            }
            else
            {
              this.animFrame += 1;
              if (this.animFrame == 4)
                this.animFrame = 0;
            }
          }
          this.modeTicks += 1;

          if (this.modeTicks >= 40)
          {
            this.modeTicks = 0;
            finishGame();
          }

        }
        else
        {
          updateSprites();
          int i = this.heldKey;

          // Standing allows movement, a bump plays out without movement, a lean lasts 5 ticks with
          // movement allowed, and blinking lasts 12 ticks without movement.
          switch (this.playerState)
          {
          case 0:
            movePlayer(i);

            break;
          case 1:
            advanceBump();

            break;
          case 3:
          case 4:
            this.stateTicks += 1;

            if (this.stateTicks >= 5)
              this.playerState = 0;

            movePlayer(i);

            break;
          case 2:
            this.stateTicks += 1;
            if (this.stateTicks >= 12)
              this.playerState = 0;
            break;
          }

          switch (this.ballState)
          {
          case 0:
          case 1:
            updateBall();

            // Collisions are skipped on the tick the ball lands.
            if (this.ballState != 2)
            {
              checkPickups();
              checkPaddleHit();
            }
            break;
          case 2:
            this.idleTicks += 1;
            // A landed ball costs a life after 20 ticks, or at once when fire is held.
            if ((this.idleTicks == 20) || (i == 256))
            {
              loseLife();
            }break;
          }

        }

        this.stepEnd = System.currentTimeMillis();

        this.logicTime = (this.stepEnd - this.frameStart);

        redraw();

        this.frameEnd = System.currentTimeMillis();
        this.repaintTime = (this.frameEnd - this.stepEnd);

        this.frameDuration = (this.frameEnd - this.frameStart);
        // Every frame sleeps 7 ms, then sleeps again for whatever remains of frameDelay; a 20 ms
        // frame sleeps 7 and then 25 ms.
        try
        {
          Thread.sleep(7L);
        }
        catch (Exception e)
        {
        }
        if (this.frameDuration < this.frameDelay)
          try
          {
            Thread.sleep(this.frameDelay - this.frameDuration);
          }
          catch (Exception e)
          {
          }
      }
    }while (!this.exitRequested);
    releaseSound();

    AppMidlet.exit();
  }

  /**
   * Turns pendingKey into a held action; movement and fire keys are consumed, other keys are left
   * pending. keyHandled tells keyReleased the press was seen.
   */
  private final void processKey()
  {
    this.keyHandled = true;

    switch (this.pendingKey)
    {
    // Pausing ends the inner loop, and run then opens the pause menu.
    case -7:
    case -6:
    case KEY_POUND:
      this.paused = true;

      this.running = false;

      return;
    case -3:
    case KEY_NUM4:
      this.heldKey = 4;

      break;
    case -4:
    case KEY_NUM6:
      this.heldKey = 32;

      break;
    case -5:
    case KEY_NUM5:
      this.heldKey = 256;

      // Fire during the countdown starts the round at once.
      if (this.introPhase)
      {
        resetRound();

        this.introPhase = false;
      }

      break;
    case -1:
    case KEY_NUM2:
      this.heldKey = 2;

      break;
    case -2:
    case KEY_NUM8:
      this.heldKey = 64;

      break;
    case KEY_STAR:
      return;
    case KEY_NUM1:
      return;
    case KEY_NUM3:
      return;
    case KEY_NUM7:
      return;
    case KEY_NUM9:
      return;
    default:
      return;
    }
    this.pendingKey = 0;
  }

  public final void showNotify()
  {
  }

  /**
   * When the canvas is hidden during a game, the game stops and run opens the pause menu.
   */
  public final void hideNotify()
  {
    if (this.running)
    {
      this.running = false;

      this.paused = true;
    }
  }

  /**
   * Clears the sign bit so the result is never negative and modulo yields 0 to n minus 1.
   */
  private static int nextRandom()
  {
    return random.nextInt() & Integer.MAX_VALUE;
  }

  /**
   * Losing the last life plays sound 3 for a new top score and 2 otherwise and enters the
   * game-over phase; any other loss restarts the countdown.
   */
  private void loseLife()
  {
    if (--this.lives == 0)
    {
      if (rankOf(this.score) != 0)
      {
        if (soundOn)
          playSound(2);

      }
      else if (soundOn)
        playSound(3);

      this.gameOver = true;
      this.scoreText = String.valueOf(this.score);
    }
    else
    {
      this.startTime = System.currentTimeMillis();

      this.introPhase = true;
    }
  }

  /**
   * While the sound question is up, one group of keys turns sound off and another turns it on; the
   * key is then cleared to 0 before routing.
   */
  protected final void keyPressed(int keyCode)
  {
    if (this.splashWaiting)
    {
      switch (keyCode)
      {
      case -7:
      case -4:
      case KEY_NUM6:
        soundOn = false;

        this.splashWaiting = false;

        keyCode = 0;

        break;
      case -6:
      case -5:
      case -3:
      case KEY_NUM4:
        soundOn = true;

        this.splashWaiting = false;

        keyCode = 0;
      }

    }

    // Keys go to the open dialog, menu, name entry or score table first; only during play are they
    // stored for processKey.
    if (this.inDialog)
    {
      SpriteUtil.dialogKey(keyCode);
    }
    else if ((this.menuActive) || (this.paused))
    {
      SpriteUtil.menuKey(keyCode);
    }
    else if (this.inNameEntry)
    {
      SpriteUtil.nameEntryKey(keyCode);
    }
    else if (this.inScoreTable)
    {
      SpriteUtil.tableKey(keyCode);
    }
    else
    {
      this.pendingKey = keyCode;

      this.keyHandled = false;
    }
  }

  protected final void keyReleased(int keyCode)
  {
    if ((this.menuActive) || (this.paused))
    {
      SpriteUtil.menuKeyUp();
    }
    else if (this.inNameEntry)
    {
      SpriteUtil.nameEntryKeyUp();
    }
    else if (this.inScoreTable)
    {
      SpriteUtil.tableKeyUp();
    }
    else
    {
      // If processKey already saw the press, the key is cleared now; otherwise keyUpSeen lets the
      // next frame handle it once before clearing.
      if (this.keyHandled)
      {
        this.pendingKey = 0;

      }
      else
      {
        this.keyUpSeen = true;
      }
      this.heldKey = 0;
    }
  }

  /**
   * Returns the first slot whose stored score is at or below value, so ties rank above the
   * existing entry; with scores 50, 40, 30, 20, 10 a value of 35 gives 2. Values of 0 or less, or
   * below every entry, give -1.
   */
  private int rankOf(int value)
  {
    if (value > 0)
    {
      for (int j = 0; j < 5; j++)
      {
        if (value >= this.highScores[j])
        {
          return j;
        }
      }
    }
    return -1;
  }

  private void addScore(String name, int value)
  {
    insertScore(value, rankOf(value), name);

    saveScores();
  }

  /**
   * Shifts entries from rank to 3 down one place, dropping the last, then writes the new entry;
   * rank must be 0 to 4.
   */
  private void insertScore(int value, int rank, String name)
  {
    if (rank != 4)
    {
      for (int i = 3; i >= rank; i--)
      {
        this.highScores[(i + 1)] = this.highScores[i];
        this.highScoreNames[(i + 1)] = this.highScoreNames[i];
      }
    }
    this.highScores[rank] = value;
    this.highScoreNames[rank] = name;
  }

  /**
   * Reads records 1 to 5 as a name and a score each; if the store is missing or any read fails,
   * every entry resets to "----" with score 0.
   */
  private void loadScores()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("dbscore", false);

      for (int i = 0; i < 5; i++)
      {
        byte[] record = store.getRecord(i + 1);

        ByteArrayInputStream byteInput = new ByteArrayInputStream(record);

        DataInputStream dataInput = new DataInputStream(byteInput);

        this.highScoreNames[i] = dataInput.readUTF();
        this.highScores[i] = dataInput.readInt();
        dataInput.close();
        byteInput.close();
      }

      store.closeRecordStore();

      return;
    }
    catch (Exception e)
    {
      for (int j = 0; j < 5; j++) {
        this.highScoreNames[j] = "----";
        this.highScores[j] = 0;
      }
    }
  }

  /**
   * Deletes and recreates the store so the five records are added again as ids 1 to 5 in rank
   * order, as loadScores expects; failures are ignored.
   */
  public final void saveScores()
  {
    try
    {
      try
      {
        RecordStore.deleteRecordStore("dbscore");
      }
      catch (Exception e)
      {
      }

      RecordStore store = RecordStore.openRecordStore("dbscore", true);

      for (int i = 0; i < 5; i++)
      {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();

        DataOutputStream dataOutput = new DataOutputStream(byteOutput);
        dataOutput.writeUTF(this.highScoreNames[i]);

        dataOutput.writeInt(this.highScores[i]);

        byte[] record = byteOutput.toByteArray();
        store.addRecord(record, 0, record.length);

        dataOutput.close();
        byteOutput.close();
      }

      store.closeRecordStore();

      return;
    }
    catch (Exception e)
    {
    }
  }

  private void loadSpriteTable()
  {
    byte[] data = SpriteUtil.readResource("/ts.bin", 0, -1);
    // One entry per 7 bytes plus the unused entry 0, so sprite ids run from 1 to the table length
    // divided by 7.
    int i = data.length / 7;

    i++;

    spriteOffsetX = new short[i];
    spriteOffsetY = new short[i];
    spriteWidths = new byte[i];
    spriteHeights = new byte[i];
    spriteDrawX = new byte[i];
    spriteDrawY = new byte[i];
    spriteSheetIndex = new byte[i];

    int pos = 0;

    // 7 bytes per sprite; entry 0 is left empty
    for (int j = 1; j < i; j++)
    {
      spriteOffsetX[j] = ((short)SpriteUtil.unsignedByte(data[pos++]));

      spriteOffsetY[j] = ((short)SpriteUtil.unsignedByte(data[pos++]));

      spriteWidths[j] = data[pos++];
      spriteHeights[j] = data[pos++];
      spriteDrawX[j] = data[pos++];
      spriteDrawY[j] = data[pos++];
      spriteSheetIndex[j] = data[pos++];
    }

    // Bump heights rise to half the player height and fall back; a 30-pixel sprite gives 0, 10,
    // 15, 10, 5.
    this.bumpOffsets = new int[5];

    this.bumpOffsets[0] = 0;

    this.bumpOffsets[1] = (spriteHeights[1] / 3);

    this.bumpOffsets[2] = (spriteHeights[1] / 2);

    this.bumpOffsets[3] = (spriteHeights[1] / 3);

    this.bumpOffsets[4] = (spriteHeights[1] / 6);
  }

  /**
   * With menuOnly only sheet 8 is loaded, otherwise sheets 0 to 7; the array is created once and
   * each load advances the loading bar.
   */
  private void loadSpriteSheets(boolean menuOnly)
  {
    if (this.spriteSheets == null)
      this.spriteSheets = new Image[9];
    int i;
    int j;
    if (menuOnly)
    {
      i = 8;
      j = 9;
    }
    else
    {
      i = 0;
      j = 8;
    }

    for (int k = i; k < j; k++)
    {
      this.spriteSheets[k] = SpriteUtil.loadImage(new StringBuffer().append("/s").append(k).append(".png").toString());

      SpriteUtil.progress(1);
    }
  }

  /**
   * Skips id 0 and any sprite wholly off screen; width is read unsigned, and the clip is reset to
   * the full screen afterward.
   */
  public final void drawSprite(Graphics g, int x, int y, int id)
  {
    int i = SpriteUtil.unsignedByte((byte)id);
    if (i == 0)
      return;
    int j = spriteWidths[i] & 0xFF;
    if ((x + spriteDrawX[i] < 208) && (y + spriteDrawY[i] < 208) && (x + spriteDrawX[i] + j >= 0) && (y + spriteDrawY[i] + spriteHeights[i] >= 0))
    {
      g.setClip(x + spriteDrawX[i], y + spriteDrawY[i], j, spriteHeights[i]);

      // The clip cuts one frame out of the sheet. The whole sheet is drawn shifted so that frame
      // lands at the clip origin.
      g.drawImage(this.spriteSheets[spriteSheetIndex[i]], x - spriteOffsetX[i] + spriteDrawX[i], y - spriteOffsetY[i] + spriteDrawY[i], Graphics.TOP | Graphics.LEFT);

      g.setClip(0, 0, 208, 208);
    }
  }

  /**
   * Changing state also restarts the slot's animation counter.
   */
  private void setSpriteState(int slot, int state)
  {
    this.sprites[slot][3] = 0;
    this.sprites[slot][0] = state;
  }

  /**
   * Starts an item at the top at a random x kept inside the screen for sprite 33's width; with a
   * width of 20, x ranges from 10 to 197.
   */
  private void spawnSprite(int slot, int type, int seed)
  {
    this.sprites[slot][4] = type;
    this.sprites[slot][0] = 0;

    this.sprites[slot][2] = 0;

    this.sprites[slot][1] = (seed % (208 - spriteWidths[33]) + (spriteWidths[33] >> 1));
  }

  /**
   * Falling items move down 1 to 3 pixels per tick and land at the floor less half of sprite 33's
   * height; landed items free the slot after 7 ticks, caught items after 5.
   */
  private void updateSpriteState(int slot, int speed)
  {
    int[] sprite = this.sprites[slot];

    switch (sprite[0])
    {
    case 0:
      sprite[2] += speed + 1;

      if (sprite[2] >= 208 - (spriteHeights[33] >> 1))
      {
        sprite[0] = 2;
        sprite[3] = 0;
      }

      break;
    case 2:
      sprite[3] += 1;
      if (sprite[3] == 7)
      {
        sprite[3] = 0;
        sprite[0] = 1;
      }
      break;
    case 3:
      sprite[3] += 1;
      if (sprite[3] == 5)
      {
        sprite[3] = 0;
        sprite[0] = 1;
      }

      break;
    }
  }

  /**
   * Blocks until the table is closed; the table is centred between a title band at the top and a
   * 13-pixel bottom margin, and highlight marks a row or is -1 for none.
   */
  private void showScoreTable(int highlight)
  {
    this.inScoreTable = true;

    screenState = 9;

    // With font height 12 and row gap 4, top starts at 29, height is 76, and centring moves top to
    // 74.
    int top = 13 + SpriteUtil.fontHeight[1] + 4;

    int height = (SpriteUtil.fontHeight[1] + SpriteUtil.tableRowGap) * 5 - SpriteUtil.tableRowGap;

    top += (208 - 13 - top - height >> 1);

    SpriteUtil.showTable(13, top, 182, height, SpriteUtil.tableRowGap, this.highScoreNames.length, highlight, this.frameImage);

    SpriteUtil.waitTable();
    SpriteUtil.endTable();
    this.inScoreTable = false;
    screenState = 0;
  }

  public static final void playSound(int id)
  {
    // Ids at or above soundCount are ignored.
    if (id >= soundCount) {
      return;
    }
    playSoundInternal(id, false);
  }

  /**
   * Creates the sound player on first use when sound is on; with useLast the id becomes
   * soundCount, the slot playSound never reaches.
   */
  private static void playSoundInternal(int id, boolean useLast)
  {
    if (soundOn)
    {
      if (SoundPlayer.instance == null)
        SoundPlayer.init(AppMidlet.app);

      if (useLast)
        id = soundCount;

      SoundPlayer.play(id);
    }
  }

  public static void stopSound()
  {
    SoundPlayer.stop();
  }

  private static void releaseSound()
  {
    SoundPlayer.release();
  }
}
