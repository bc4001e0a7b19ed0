/*
 * Holds one shared set of four prefetched MIDI players, which init loads from the resources
 * /m0.mid to /m3.mid, and plays at most one at a time: play stops them all, rewinds the chosen one
 * and starts it. Every failure is swallowed, so a call before init, or for a sound that failed to
 * load, does nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer
{
  static SoundPlayer instance;

  GameCanvas app;

  // Sounds 0..3: menu, a round starts, game over, a new best score.
  Player[] players = new Player[4];

  static void init(GameCanvas app)
  {
    instance = new SoundPlayer();
    instance.app = app;

    for (int i = 0; i < instance.players.length; i++)
      instance.load(i);
  }

  private void load(int id)
  {
    // A sound that can't load (no audio device) stays null and is skipped.
    try
    {
      this.players[id] = Manager.createPlayer(this.app.getClass().getResourceAsStream(new StringBuffer().append("/m").append(id).append(".mid").toString()), "audio/midi");
      // Prefetching loads the data now, so start does not have to wait for it.
      this.players[id].prefetch();
    }
    catch (Exception e)
    {
      this.players[id] = null;
    }
  }

  static void play(int id)
  {
    stop();

    try
    {
      // The emulator closes a MIDI player at the end of its track, so a closed one is loaded again.
      if (instance.players[id] != null && instance.players[id].getState() == Player.CLOSED)
        instance.load(id);

      // Rewinding makes a sound that has played before start again from its beginning.
      instance.players[id].setMediaTime(0L);
      instance.players[id].start();
    }
    catch (Exception e)
    {
    }
  }

  static void stop()
  {
    if (instance == null)
      return;

    for (int i = 0; i < instance.players.length; i++)
      try
      {
        instance.players[i].stop();
      }
      catch (Exception e)
      {
      }
  }

  static void release()
  {
    if (instance == null)
      return;

    for (int i = 0; i < instance.players.length; i++)
      try
      {
        instance.players[i].close();
      }
      catch (Exception e)
      {
      }
  }
}
