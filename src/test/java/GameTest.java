/*
 * Checks the scoring and pickup rules by setting GameCanvas's private fields and calling its
 * private methods through Host while the game thread sits in the pause menu. It then plays a
 * seeded game to its end. The tests share one MIDlet and run in name order, each leaving the
 * screen the next one expects.
 */
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Runs in name order on one MIDlet: each test starts where the one before ends. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
  static GameCanvas app;

  @BeforeClass
  public static void start()
  {
    app = Host.start('6');
  }

  // The rules are tried on a paused game, whose thread waits in the pause menu meanwhile.
  @Test
  public void aBumpScoresMoreThanAHitAndMultipliersScale() throws Exception
  {
    // Fire on the first row of the main menu starts play; '#' then opens the pause menu.
    Host.keys(-5);
    Host.waitFor("play", () -> app.running && GameCanvas.screenState == 1);
    Host.press('#');
    Host.waitFor("the pause menu", () -> app.paused && SpriteUtil.menuLayout == app.pauseLayout);
    Host.call("resetRound");
    Host.set("score", 0);

    // Worked out from the asserts: a hit gives 1 and a bump 3; with bonusType 1, a bump gives 6
    // and a hit 2.
    hitBall(0);
    assertEquals(1, Host.get("score"));
    hitBall(1);
    assertEquals(4, Host.get("score"));
    Host.set("bonusType", 1);
    hitBall(1);
    assertEquals(10, Host.get("score"));
    hitBall(0);
    assertEquals(12, Host.get("score"));
  }

  private static void hitBall(int playerState) throws Exception
  {
    Host.set("playerState", playerState);
    // Ball coordinates are 8192 times those of the paddle and the floor: playerX 100 puts the ball
    // at 819200.
    Host.set("ballX", (Integer)Host.get("playerX") << 13);
    Host.set("ballY", (Integer)Host.get("floorY") << 13);
    Host.call("checkPaddleHit");
  }

  @Test
  public void bCaughtItemsTakeEffect() throws Exception
  {
    Host.call("resetRound");
    Host.set("score", 0);
    Host.set("lives", 3);
    // Slots 0..2 hold an L, a 25 and an x4 (types 7, 6 and 3), all on the player.
    int[][] items = (int[][])Host.get("sprites");
    for (int i = 0; i < 3; i++)
      items[i] = new int[] { 0, (Integer)Host.get("playerX"), (Integer)Host.get("floorY"), 0, new int[] { 7, 6, 3 }[i] };
    Host.call("checkPickups");

    assertEquals(4, Host.get("lives"));
    assertEquals(25, Host.get("score"));
    assertEquals(3, Host.get("bonusType"));
    assertEquals(3, items[2][0]);

    // Down, Down, Fire in the pause menu goes back to the main menu.
    Host.keys(-2, -2, -5);
    Host.waitFor("the main menu", Host::atMainMenu);
  }

  @Test
  public void cGamePlaysThroughToNameEntry()
  {
    // A fixed seed makes the game play out the same way on every run.
    GameCanvas.random = new Random(7L);
    Host.keys(-5);
    Host.waitFor("play", () -> app.running && GameCanvas.screenState == 1);
    // Loading counts 15 steps and has finished before play begins.
    assertEquals(15, SpriteUtil.barDone);
    assertEquals(15, SpriteUtil.barTotal);

    // Fire skips each intro and ends a life once the ball lies on the floor.
    Host.waitFor("the game to end", () -> {
      if (app.introPhase || Host.get("ballState").equals(2))
        Host.press(-5);
      return app.inNameEntry;
    });
    assertEquals(8, GameCanvas.screenState);
    assertEquals(0, Host.get("lives"));
    assertTrue((Integer)Host.get("score") > 0);
  }
}
