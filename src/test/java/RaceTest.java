/*
 * Plays one seeded race end to end: it starts a race, drives it until the engine reaches game
 * state 4, then taps fire and checks that the view, clock and kart values are back at their
 * starting values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class RaceTest
{
  @Test
  public void aRaceRunsFromTheTitleToTheResultsAndRetryStartsItAgain()
  {
    GameEngine engine = Emulator.engine();
    // Seeding with 1 makes the race repeatable, so the exact stat values asserted below hold on
    // every run.
    engine.rand = new Random(1);
    RaceTrack race = Emulator.startRace(engine, 0);
    GameView view = engine.view;
    assertEquals(2, view.state);
    assertEquals(4, race.getKartStat(2, 0));
    assertEquals(1, race.getKartStat(1, 0));

    Emulator.drive(engine, 1200);
    assertTrue(view.minutes > 0);
    assertTrue(race.getKartStat(3, 0) > 200);
    assertNotEquals(4, race.getKartStat(2, 0));
    assertEquals(2, race.getKartStat(1, 0));

    Emulator.drive(engine, 5000);
    assertEquals(4, engine.gameState);
    assertEquals(4, view.state);
    assertEquals(1, race.getKartStat(5, 0));
    assertEquals(3, race.getKartStat(1, 0));

    // RETRY: the same race again, from the grid and the clock at 0
    Emulator.tap(engine, Emulator.FIRE);
    Emulator.run(engine, 7);
    assertEquals(3, engine.gameState);
    assertEquals(0, view.state);
    // Combines minutes, seconds and tenths into one number so a single assertion covers the whole
    // clock.
    assertEquals(0, view.minutes * 6000 + view.seconds * 100 + view.tenths);
    assertEquals(0, race.getKartStat(5, 0));
    assertEquals(4, race.getKartStat(2, 0));
    assertEquals(1, race.getKartStat(1, 0));
  }
}
