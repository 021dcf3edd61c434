import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet's glue: the full-screen canvas, the loop of 20 ticks a second, the resources and the
 * one active tune.
 */
public abstract class Game extends Canvas implements Runnable
{
  public boolean initialized;
  public MidiPlayer activeMidi;
  protected Display display;
  private MIDlet midlet;
  private boolean running;

  protected Game()
  {
    setFullScreenMode(true);
  }

  public void setMidlet(MIDlet midlet)
  {
    this.midlet = midlet;
  }

  /**
   * Shows the canvas; the first call also starts the loop.
   */
  public void setDisplay(Display display)
  {
    this.display = display;
    display.setCurrent(this);
    // Only the first call starts the loop thread; later calls just bring the canvas back to the
    // front.
    if (!initialized)
    {
      initialized = true;
      running = true;
      new Thread(this).start();
    }
  }

  public void shutdown()
  {
    // The loop sees running false at its next check and ends after the tick in progress.
    running = false;
    if (activeMidi != null)
      activeMidi.release();
    // The host calls destroyApp again on notifyDestroyed, which comes back here once more.
    if (midlet != null)
    {
      MIDlet ending = midlet;
      // midlet is cleared before notifyDestroyed so that the second call finds null and stops
      // here.
      midlet = null;
      ending.notifyDestroyed();
    }
  }

  /**
   * Answers the bytes of the resource at the jar's root, or null when there is none.
   */
  public DataReader loadResource(String name)
  {
    try
    {
      // The leading slash makes the name absolute: it is looked up at the jar's root, not in the
      // class's package.
      InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
      if (in == null)
        return null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];
      int n;
      while ((n = in.read(buffer)) != -1)
        out.write(buffer, 0, n);
      in.close();
      return new DataReader(out.toByteArray());
    }
    catch (IOException e)
    {
      // A read error answers null, the same as a missing resource.
      return null;
    }
  }

  public void run()
  {
    while (running)
    {
      // The deadline is taken before the tick so that tick and paint time count within the 50 ms:
      // a 30 ms frame then sleeps 20.
      long next = System.currentTimeMillis() + 50;
      tick();
      repaint();
      // serviceRepaints waits for the pending paint, so each tick's frame is drawn before the next
      // tick begins.
      serviceRepaints();
      long wait = next - System.currentTimeMillis();
      // A frame over 50 ms gets no sleep; the loop runs late rather than skipping ticks.
      if (wait > 0)
      {
        try
        {
          Thread.sleep(wait);
        }
        catch (InterruptedException e)
        {
        }
      }
    }
  }

  /**
   * One step of the game: 20 a second.
   */
  protected abstract void tick();

  protected void hideNotify()
  {
    // The tune pauses while the canvas is hidden; showNotify restarts it.
    if (activeMidi != null && activeMidi.player != null)
      activeMidi.stop();
  }

  protected void showNotify()
  {
    // Only a tune that hideNotify stopped is started again.
    if (activeMidi != null && activeMidi.player == null)
      activeMidi.restart();
  }
}
