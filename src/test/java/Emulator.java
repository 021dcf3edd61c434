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

  static start boot()
  {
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
    return new GameEngine();
  }

  /**
   * Runs ticks of the engine as its loop does, each followed by a paint.
   */
  static void run(GameEngine engine, int ticks)
  {
    Graphics g = Image.createImage(engine.screenWidth, engine.screenHeight).getGraphics();
    for (int i = 0; i < ticks; i++)
    {
      engine.tick();
      engine.paint(g);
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

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -6;
}
