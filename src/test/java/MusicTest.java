/*
 * Follows the engine's MIDI players on the emulator. The title tune plays once the display is set;
 * the race tune replaces it and the title's player is released. Covering the canvas releases the
 * race player but keeps it as the active tune, and showing the canvas again starts it anew. After
 * stop, another tune takes over; shutdown closes the playing player and clears the active tune,
 * and hide and show notifications must still pass afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest
{
  @Test
  public void theTuneFollowsTheScreensStopsWhileHiddenAndEndsWithTheGame()
  {
    GameEngine engine = Emulator.engine();
    Display display = Display.getDisplay(Emulator.boot());
    engine.initialized = true;
    engine.setDisplay(display);
    MidiPlayer title = engine.activeMidi;
    assertEquals(Player.STARTED, title.player.getState());

    Emulator.startRace(engine, 0);
    MidiPlayer race = engine.activeMidi;
    assertNotSame(title, race);
    assertNull(title.player);
    assertEquals(Player.STARTED, race.player.getState());

    // another screen covers the game, then the game shows again
    display.setCurrent(new TextBox("", "", 8, TextField.ANY));
    // The pauses give the emulator's event thread time to deliver the hide and show notifications.
    Emulator.pause(300);
    assertNull(race.player);
    assertSame(race, engine.activeMidi);
    display.setCurrent(engine);
    Emulator.pause(300);
    assertEquals(Player.STARTED, race.player.getState());

    // a tune that stop ended gives way to the next one
    race.stop();
    title.play(-1);
    assertSame(title, engine.activeMidi);
    assertEquals(Player.STARTED, title.player.getState());

    Player playing = title.player;
    engine.shutdown();
    assertNull(engine.activeMidi);
    assertEquals(Player.CLOSED, playing.getState());
    // There is no active tune after shutdown; these calls must still return without an exception.
    engine.hideNotify();
    engine.showNotify();
  }
}
