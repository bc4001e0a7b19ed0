/*
 * Starts the MIDlet headless and drives it as a user would. start answers the sound question,
 * press sends a key and its release, keys waits for each key to be taken, and waitFor polls a
 * condition. get, set and call reach GameCanvas's private fields and methods by reflection.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/** Starts the real MIDlet in MicroEmulator's Headless host and drives GameCanvas by its key calls. */
final class Host
{
  static GameCanvas app;

  /** Starts the MIDlet, answers the sound question with soundKey and waits for the main menu. */
  static GameCanvas start(int soundKey)
  {
    System.setProperty("java.awt.headless", "true");
    // With the system class loader, the MIDlet's classes are the ones the tests load, so their
    // statics are shared. Records are kept in memory, and the screen is 208 by 208.
    Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "208", "208", "AppMidlet" });

    waitFor("the sound question", () -> AppMidlet.app != null && AppMidlet.app.splashWaiting);
    app = AppMidlet.app;
    press(soundKey);
    waitFor("the main menu", Host::atMainMenu);
    return app;
  }

  static boolean atMainMenu()
  {
    return app.menuActive && GameCanvas.screenState == 0 && SpriteUtil.menuLayout == app.menuLayout;
  }

  static void waitFor(String what, BooleanSupplier condition)
  {
    // Fails after 60 s, checking every 10 ms.
    long end = System.currentTimeMillis() + 60000L;
    while (!condition.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
        fail("timed out waiting for " + what);
      try
      {
        Thread.sleep(10L);
      }
      catch (InterruptedException e)
      {
        throw new RuntimeException(e);
      }
    }
  }

  static void press(int keyCode)
  {
    app.keyPressed(keyCode);
    app.keyReleased(keyCode);
  }

  /** Presses keys in a menu or dialog, each once the wait has taken the one before. */
  static void keys(int... keyCodes)
  {
    for (int keyCode : keyCodes)
    {
      // pendingKey keeps only one key, so a press made before the wait took the last one would
      // overwrite it.
      waitFor("a key taken", () -> SpriteUtil.pendingKey == 0);
      press(keyCode);
    }
    waitFor("a key taken", () -> SpriteUtil.pendingKey == 0);
  }

  static Object get(String name)
  {
    try
    {
      return field(name).get(app);
    }
    catch (ReflectiveOperationException e)
    {
      throw new RuntimeException(e);
    }
  }

  static void set(String name, Object value) throws ReflectiveOperationException
  {
    field(name).set(app, value);
  }

  private static Field field(String name) throws NoSuchFieldException
  {
    // getDeclaredField finds only fields declared in GameCanvas itself, private ones included.
    Field field = GameCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  static void call(String name) throws Exception
  {
    Method method = GameCanvas.class.getDeclaredMethod(name);
    method.setAccessible(true);
    method.invoke(app);
  }
}
