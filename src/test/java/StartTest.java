/*
 * Boots the MIDlet through the emulator and checks that its engine is the displayed screen, sized
 * 176 by 220, in game state 0. It then moves through the title menu and presses fire on EXIT,
 * expecting the MIDlet to stop being current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
  @Test
  public void theMidletShowsTheTitleFullScreenAndExitEndsIt()
  {
    start midlet = Emulator.boot();
    GameEngine engine = midlet.engine;
    assertSame(engine, Display.getDisplay(midlet).getCurrent());
    assertEquals(176, engine.screenWidth);
    assertEquals(220, engine.screenHeight);
    assertEquals(0, engine.gameState);

    // up from RACE wraps round to EXIT, and down comes back to it
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.DOWN);
    Emulator.press(Emulator.UP);
    Emulator.press(Emulator.FIRE);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof start);
  }
}
