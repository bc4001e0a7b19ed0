/*
 * Walks through the sound toggle on the main menu, the pause menu and Exit, all on one MIDlet.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** Runs in name order on one MIDlet: each test starts where the one before ends. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
  static GameCanvas app;

  @BeforeClass
  public static void start()
  {
    app = Host.start('6');
  }

  @Test
  public void aMainMenuFlipsSoundAndStartsAGame()
  {
    // Row 2 is the sound toggle: Fire flips it on and Left flips it back off; Up and then Fire
    // start play from row 1.
    Host.keys(-2, -5);
    Host.waitFor("sound on", () -> GameCanvas.soundOn);
    Host.keys(-4);
    Host.waitFor("sound off", () -> !GameCanvas.soundOn);

    Host.keys(-1, -5);
    Host.waitFor("play", () -> app.running && GameCanvas.screenState == 1);
  }

  @Test
  public void bPauseMenuContinuesAndReturnsToTheMainMenu()
  {
    Host.press('#');
    Host.waitFor("the pause menu", () -> app.paused && SpriteUtil.menuLayout == app.pauseLayout);
    Host.keys(-5);
    Host.waitFor("play again", () -> app.running && GameCanvas.screenState == 1);

    // The right soft key pauses, as '#' does.
    Host.press(-7);
    Host.waitFor("the pause menu", () -> app.paused && SpriteUtil.menuLayout == app.pauseLayout);
    // Down twice and then Fire pick the third row of the pause menu, which goes back to the main
    // menu.
    Host.keys(-2, -2, -5);
    Host.waitFor("the main menu", Host::atMainMenu);
  }

  @Test
  public void cExitEndsTheMidlet()
  {
    // Up from the first row wraps to the last row, Exit.
    Host.keys(-1, -5);
    Host.waitFor("the game thread to end", () -> !app.gameThread.isAlive());
    Host.waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != AppMidlet.midlet);
  }
}
