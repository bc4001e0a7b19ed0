/*
 * The left soft key answers yes to the sound question, and the menu sound starts.
 */
import javax.microedition.media.Player;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class SoundTest
{
  @Test
  public void soundOnStartsTheMenuSound()
  {
    Host.start(-6);

    assertTrue(GameCanvas.soundOn);
    Host.waitFor("sound 0 started", () -> SoundPlayer.instance.players[0].getState() == Player.STARTED);
  }
}
