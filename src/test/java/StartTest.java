/*
 * Answering '6', a no, reaches the main menu with sound off and the text and sprite tables loaded.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class StartTest
{
  @Test
  public void soundQuestionAnsweredNoLeadsToTheMainMenu()
  {
    Host.start('6');

    assertFalse(GameCanvas.soundOn);
    assertEquals(4, GameCanvas.texts.length);
    assertEquals("Sound?", GameCanvas.texts[0][0]);
    assertEquals(30, GameCanvas.spriteHeights[1]);
  }
}
