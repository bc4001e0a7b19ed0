/*
 * Entry point: the first startApp builds and starts one GameCanvas and keeps it and the MIDlet in
 * statics for the other classes.
 */
import javax.microedition.midlet.MIDlet;

public class AppMidlet extends MIDlet
{
  static AppMidlet midlet;

  static GameCanvas app;

  protected void startApp()
  {
    // The host calls startApp again after a pause; the game is created and started only once.
    if (app == null)
    {
      midlet = this;
      app = new GameCanvas();
      app.start();
    }
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
  }

  static void exit()
  {
    // Needs startApp to have run first.
    midlet.notifyDestroyed();
  }
}
