/*
 * Plays a seeded elimination race and an untouched time trial through the Emulator helpers, then
 * checks through RaceTrack's stats and the view when karts go out and when the race screen ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class ModesTest
{
  @Test
  public void inEliminationTheLastKartGoesOutWhenTheTimerEndsUntilOneIsLeft()
  {
    GameEngine engine = Emulator.engine();
    engine.rand = new Random(2);
    RaceTrack race = Emulator.startRace(engine, 1);
    assertEquals(8, race.gameMode);
    // Driving one tick less than the event timer leaves it at 1, just before it runs out.
    Emulator.drive(engine, race.eventTimer - 1);
    assertEquals(1, race.eventTimer);
    assertEquals(4, race.getKartStat(20, 0));
    int last = 0;
    // Stat 2 is a kart's place, so this finds the kart in fourth.
    for (int i = 1; i < 4; i++)
      if (race.getKartStat(2, i) == 4)
        last = i;

    Emulator.drive(engine, 1);
    assertEquals(2, race.getKartStat(5, last));
    assertEquals(3, race.getKartStat(20, 0));
    // The timer starts again at 300 after each kart goes out.
    assertEquals(300, race.eventTimer);

    Emulator.drive(engine, 700);
    assertEquals(4, engine.gameState);
    assertEquals(4, engine.view.state);
    assertEquals(1, race.getKartStat(2, 0));
    assertEquals(1, race.getKartStat(20, 0));
  }

  @Test
  public void theTimeTrialEndsTheRaceWhenTheClockRunsOut()
  {
    GameEngine engine = Emulator.engine();
    RaceTrack race = Emulator.startRace(engine, 2);
    GameView view = engine.view;
    assertEquals(1, race.getKartStat(20, 0));
    assertEquals(2, view.minutes);
    assertTrue(view.seconds >= 39);

    // No key is pressed: the time trial must end on its clock alone within 3220 ticks.
    Emulator.run(engine, 160 * 20 + 20);
    assertEquals(4, engine.gameState);
    assertEquals(3, view.state);
    assertEquals(0, race.getKartStat(5, 0));
    // The clock read as one number must be exactly zero, so minutes, seconds and tenths are all
    // zero.
    assertEquals(0, view.minutes * 6000 + view.seconds * 100 + view.tenths);
  }
}
