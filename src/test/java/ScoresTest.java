/*
 * Plays a game that ends at once with 42 points, enters a name, checks that it is stored, then
 * opens the score table from the menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ScoresTest
{
  @Test
  public void rankingNameIsStoredAndTheTableReturnsToTheMenu() throws Exception
  {
    GameCanvas app = Host.start('6');

    // A game whose last life is lost at once, with 42 points.
    Host.keys(-5);
    Host.waitFor("play", () -> app.running && GameCanvas.screenState == 1);
    Host.press(-5);
    Host.waitFor("the intro's end", () -> !app.introPhase);
    Host.press('#');
    Host.waitFor("the pause menu", () -> app.paused && SpriteUtil.menuLayout == app.pauseLayout);
    Host.set("lives", 1);
    Host.set("score", 42);
    // Ball state 2 is the ball lying on the floor, so continuing loses the last life.
    Host.set("ballState", 2);
    Host.keys(-5);

    Host.waitFor("name entry", () -> app.inNameEntry);
    // Starting from AAAA: '2' raises the first letter to B, '6' moves right, '8' lowers A to Z,
    // and Fire confirms BZAA.
    Host.keys('2', '6', '8', -5);
    Host.waitFor("the table, row 1 highlighted", () -> app.inScoreTable && SpriteUtil.highlight == 0);
    assertEquals("BZAA", app.highScoreNames[0]);
    assertEquals(42, app.highScores[0]);

    // What a restart reads back from "dbscore".
    String[] names = app.highScoreNames.clone();
    int[] scores = app.highScores.clone();
    app.highScoreNames = new String[5];
    app.highScores = new int[5];
    // loadScores reads the stored table back into the emptied arrays.
    Host.call("loadScores");
    assertArrayEquals(names, app.highScoreNames);
    assertArrayEquals(scores, app.highScores);

    Host.keys(-5);
    Host.waitFor("the main menu", Host::atMainMenu);
    Host.keys(-2, -2, -5);
    Host.waitFor("the table, no row highlighted", () -> app.inScoreTable && SpriteUtil.highlight == -1);
    Host.keys(-7);
    Host.waitFor("the main menu", () -> Host.atMainMenu() && !app.inScoreTable);
  }
}
