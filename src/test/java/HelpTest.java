/*
 * Opens help from the fourth row of the main menu, scrolls one line with Down and closes it with
 * Fire.
 */
import org.junit.Test;

public class HelpTest
{
  @Test
  public void helpScrollsAndClosesToTheMenu()
  {
    GameCanvas app = Host.start('6');

    Host.keys(-2, -2, -2, -5);
    Host.waitFor("the help dialog", () -> app.inDialog && SpriteUtil.dialogOpen);
    Host.keys(-2);
    Host.waitFor("a line scrolled", () -> SpriteUtil.dialogFirst == 1);
    Host.keys(-5);
    Host.waitFor("the main menu", () -> Host.atMainMenu() && !app.inDialog);
  }
}
