/*
 * Runs the high-score flow through a local HTTP proxy, set with the http.proxyHost and
 * http.proxyPort system properties. One test starts a separate JVM serving the table on a free
 * port, finishes a seeded race, enters a name and checks the table that comes back. The other
 * points the proxy at a socket that never answers, then checks the waiting state, leaving it with
 * the soft key, the failure and a retry with fire. awaitAnswer reads the engine's private response
 * and failed fields by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The emulator's HTTP goes through a proxy on this machine: the stand-in, or nothing.
 */
public class HighScoresTest
{
  /**
   * Set only by the first test; it stays null otherwise, so the After method skips it.
   */
  private Process server;

  @After
  public void stopTheServer()
  {
    if (server != null)
      server.destroy();
  }

  /**
   * Binding port 0 lets the system pick an unused port; the socket is closed at once, so the port
   * is only likely to be free when it is used again.
   */
  private static int freePort() throws Exception
  {
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  /**
   * Both properties are JVM-wide and stay set after a test, so each test sets its own port before
   * the engine sends a request.
   */
  private static void proxy(int port)
  {
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", Integer.toString(port));
  }

  /**
   * Runs the engine's ticks until its request is answered, or 15 seconds pass.
   */
  private static void awaitAnswer(GameEngine engine)
  {
    // 300 rounds of one tick and 50 ms make the 15 seconds; one more tick always runs after the
    // loop, whether or not an answer came.
    for (int i = 0; i < 300 && Emulator.field(engine, "response") == null && !((Boolean)Emulator.field(engine, "failed")).booleanValue(); i++)
    {
      Emulator.run(engine, 1);
      Emulator.pause(50);
    }
    Emulator.run(engine, 1);
  }

  @Test
  public void aScoreSubmittedAfterARaceComesBackInTheTable() throws Exception
  {
    GameEngine engine = Emulator.engine();
    // A fixed seed makes the race, and so the score and clock compared at the end, repeat from run
    // to run.
    engine.rand = new Random(1);
    int port = freePort();
    // The server gets the port, the game key and the build name=key pair from the engine itself,
    // so both sides use the same values.
    server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/HighscoreServer.java",
        Integer.toString(port), engine.gameKey, engine.buildName + "=" + engine.buildKey).inheritIO().start();
    proxy(port);

    start midlet = Emulator.boot();
    Display display = Display.getDisplay(midlet);
    engine.initialized = true;
    engine.setDisplay(display);
    Emulator.startRace(engine, 0);
    Emulator.drive(engine, 6000);
    GameView view = engine.view;
    // Tenths below 10 get a leading zero and seconds get none, so 1 minute, 5 seconds and 7 tenths
    // give 1:5:07.
    String clock = view.minutes + ":" + view.seconds + ":" + (view.tenths < 10 ? "0" : "") + view.tenths;
    int score = 5 - view.queryValue(2, 0);

    Emulator.tap(engine, Emulator.DOWN);
    Emulator.tap(engine, Emulator.FIRE);
    Emulator.pause(200);
    // After the pause the name entry is the current displayable in place of the canvas, hence the
    // cast.
    TextBox name = (TextBox)display.getCurrent();
    name.setString("ACE");
    // Up to 200 tries 100 ms apart wait for the separate JVM's server to accept a connection
    // before the name is sent.
    for (int i = 0; i < 200; i++)
    {
      try
      {
        new Socket("127.0.0.1", port).close();
        break;
      }
      catch (Exception notYet)
      {
        Emulator.pause(100);
      }
    }
    // The OK command is delivered through the emulator's display access, as a press on the device
    // would be; afterwards the game canvas must be shown again.
    MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction((Command)Emulator.field(engine, "okCommand"), name);
    Emulator.pause(200);
    assertSame(engine, display.getCurrent());

    awaitAnswer(engine);
    // awaitAnswer runs only one tick when a response or failure is already recorded, so this
    // second call waits only if the first answer led the engine to a new request.
    awaitAnswer(engine);
    assertEquals(9, engine.gameState);
    // The table line is the name, score and clock separated by tabs, ending in a newline.
    assertEquals("ACE\t" + score + "\t" + clock + "\n", Emulator.field(engine, "response"));
  }

  @Test
  public void withNothingListeningTheTableFailsAndFireTriesAgain() throws Exception
  {
    GameEngine engine = Emulator.engine();
    // A bound socket that nothing ever accepts from: the connection waits in its queue and no
    // reply comes, so the request keeps waiting.
    ServerSocket silent = new ServerSocket(freePort());
    proxy(silent.getLocalPort());
    // Four downs from the title reach the entry whose fire starts the table request.
    for (int i = 0; i < 4; i++)
      Emulator.tap(engine, Emulator.DOWN);
    Emulator.tap(engine, Emulator.FIRE);
    Emulator.run(engine, 20);
    assertEquals(9, engine.gameState);
    // while waiting, the soft key stops the request and goes back
    Emulator.tap(engine, Emulator.SOFT);
    assertEquals(0, engine.gameState);
    // Once the listener is closed, connections to the port are refused, so the next request fails
    // instead of waiting.
    silent.close();

    for (int i = 0; i < 4; i++)
      Emulator.tap(engine, Emulator.DOWN);
    Emulator.tap(engine, Emulator.FIRE);
    awaitAnswer(engine);
    assertEquals(9, engine.gameState);
    assertTrue(((Boolean)Emulator.field(engine, "failed")).booleanValue());
    // fire tries again; a silent proxy holds the new request until it closes
    silent = new ServerSocket(silent.getLocalPort());
    Emulator.tap(engine, Emulator.FIRE);
    // Fire clears failed at once, before any answer comes.
    assertEquals(false, Emulator.field(engine, "failed"));
    // Closing the socket ends the connection it held, so the retried request fails as well.
    silent.close();
    awaitAnswer(engine);
    assertTrue(((Boolean)Emulator.field(engine, "failed")).booleanValue());
  }
}
