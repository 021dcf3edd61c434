import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots MicroEmulator's default device without a window, as its Headless launcher does, and
 * starts the MIDlet start on it.
 */
public class Emulator
{
  private static start midlet;
  private static Graphics screen;

  static start boot()
  {
    // Boots once per JVM. Later calls reuse the same MIDlet and device.
    if (midlet == null)
    {
      Headless.main(new String[] {"--usesystemclassloader", "start"});
      midlet = (start)MIDletBridge.getCurrentMIDlet();
      // the display shows the canvas on the emulator's event thread
      for (int i = 0; i < 50 && Display.getDisplay(midlet).getCurrent() == null; i++)
        pause(40);
    }
    return midlet;
  }

  /**
   * A key pressed and released on the device, as the emulator delivers it to the shown screen.
   */
  static void press(int keyCode)
  {
    DisplayAccess access = MIDletBridge.getMIDletAccess(boot()).getDisplayAccess();
    access.keyPressed(keyCode);
    // The pauses give the emulator's event thread time to deliver each key before the next.
    pause(120);
    access.keyReleased(keyCode);
    pause(120);
  }

  static void pause(long millis)
  {
    try
    {
      Thread.sleep(millis);
    }
    catch (InterruptedException e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * An engine on the booted device whose ticks the test runs: its loop is not started.
   */
  static GameEngine engine()
  {
    boot();
    // A fresh engine each call. Its ticks run only through run, never on a loop of its own.
    return new GameEngine();
  }

  /**
   * Runs ticks of the engine as its loop does, each followed by a paint.
   */
  static void run(GameEngine engine, int ticks)
  {
    if (screen == null)
      screen = Image.createImage(engine.screenWidth, engine.screenHeight).getGraphics();
    for (int i = 0; i < ticks; i++)
    {
      engine.tick();
      engine.paint(screen);
    }
  }

  /**
   * Presses a key for one tick of the engine, then releases it.
   */
  static void tap(GameEngine engine, int keyCode)
  {
    engine.keyPressed(keyCode);
    run(engine, 1);
    engine.keyReleased(keyCode);
    run(engine, 1);
  }

  /**
   * From the title, picks the race mode at entry (0 RACE, 1 ELIMINATION, 2 TIME TRIAL) and the
   * first track, loads it, starts it with fire and runs the countdown.
   */
  static RaceTrack startRace(GameEngine engine, int entry)
  {
    for (int i = 0; i < entry; i++)
      tap(engine, DOWN);
    // The first fire picks the mode and the second the first track.
    tap(engine, FIRE);
    tap(engine, FIRE);
    // Seven ticks let the track load before fire starts it.
    run(engine, 7);
    tap(engine, FIRE);
    // Sixty ticks cover the countdown, so driving starts with the race running.
    run(engine, 60);
    return engine.view.racer;
  }

  /**
   * Drives as a player would: up held, steering back whenever the kart leaves the middle of the
   * road; stops when the race's screen ends or after ticks. Answers the ticks run.
   */
  static int drive(GameEngine engine, int ticks)
  {
    RaceTrack race = engine.view.racer;
    engine.keyPressed(UP);
    int run = 0;
    // gameState 3 is the race's screen. Leaving it ends the drive early.
    while (engine.gameState == 3 && run < ticks)
    {
      // Both keys are set every tick, so a steer is released as soon as x is back within 250 of
      // the middle.
      steer(engine, LEFT, race.x[0] > 250);
      steer(engine, RIGHT, race.x[0] < -250);
      run(engine, 1);
      run++;
    }
    engine.keyReleased(UP);
    return run;
  }

  private static void steer(GameEngine engine, int keyCode, boolean held)
  {
    if (held)
      engine.keyPressed(keyCode);
    else
      engine.keyReleased(keyCode);
  }

  /**
   * A field of the first commit's code that it keeps private, read by reflection.
   */
  static Object field(Object owner, String name)
  {
    try
    {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    }
    catch (Exception e)
    {
      // Any reflection failure becomes unchecked, so a renamed field fails the test at once.
      throw new RuntimeException(e);
    }
  }

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;
}
