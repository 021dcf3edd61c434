/*
 * Checks RaceTrack's rules by setting the karts' distance, sideways position, speed, items and
 * hazards directly, then running its tick without the engine's loop and reading results through
 * getKartStat. Before each test the first track is loaded, with load called again until it answers
 * true. fire holds the fire key for a single tick, so each item use is one press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * RaceTrack's rules, on the first track: its first 60 segments run straight and flat, and its
 * first row of item boxes stands an eighth of a lap on.
 */
public class RaceRulesTest
{
  private GameEngine engine;
  private RaceTrack race;

  @Before
  public void loadTheFirstTrack()
  {
    engine = Emulator.engine();
    while (!engine.view.load(false, 3, true, 200, 300, 220, 3, 0, new int[] {0, 1, 2, 3}, 0, 0, 176, 220))
    {
    }
    race = engine.view.racer;
  }

  /**
   * Karts are numbered 0 to 3; the keys drive kart 0.
   */
  private void place(int kart, int dist, int x, int speed)
  {
    race.dist[kart] = dist;
    race.x[kart] = x;
    race.speed[kart] = speed;
  }

  private void give(int kart, int item, int uses)
  {
    race.item[kart] = item;
    race.uses[kart] = uses;
  }

  /**
   * A rock in the middle of the road at z, in slot of the track's things.
   */
  private void rock(int slot, int z)
  {
    race.hazardZ[slot] = z;
    race.hazardX[slot] = 0;
    race.hazardType[slot] = 2;
  }

  private void fire()
  {
    engine.keyPressed(Emulator.FIRE);
    race.tick();
    engine.keyReleased(Emulator.FIRE);
  }

  private void ticks(int n)
  {
    for (int i = 0; i < n; i++)
      race.tick();
  }

  @Test
  public void anItemBoxGivesAnItemOnlyToAKartWithout()
  {
    // The first boxes stand an eighth of a lap on; starting 100 short of them at speed 200, the
    // kart crosses them within one tick.
    int box = race.lapLength / 8;
    place(0, box - 100, 0, 200);
    race.tick();
    int item = race.getKartStat(7, 0);
    assertTrue(item >= 0 && item <= 3);
    // Each item comes with its own uses: item 0 gives 1, item 1 gives 3, item 2 gives 2 and item 3
    // gives 1.
    assertEquals(new int[] {1, 3, 2, 1}[item], race.getKartStat(4, 0));

    give(1, 3, 1);
    // Kart 1 already holds item 3 when it crosses, so it must keep item 3.
    place(1, box - 100, 600, 200);
    race.tick();
    assertEquals(3, race.getKartStat(7, 1));
  }

  @Test
  public void theMissileHitsTheNextKartAhead()
  {
    give(0, 0, 1);
    place(0, 2000, 0, 0);
    // Kart 2 at 5000 is nearer ahead of kart 0 than kart 1 at 9000, so kart 2 takes the missile.
    place(1, 9000, 300, 0);
    place(2, 5000, -300, 0);
    fire();
    assertEquals(-1, race.getKartStat(7, 0));
    assertEquals(0, race.getKartStat(4, 0));
    ticks(12);
    // The missile costs kart 2 30 energy, from 100 to 70; kart 1 keeps its 100.
    assertEquals(70, race.getKartStat(6, 2));
    assertTrue(race.spin[2] > 0);
    assertEquals(100, race.getKartStat(6, 1));
  }

  @Test
  public void spikesAndRocksLeftBehindHurtTheKartThatTouchesThemOnce()
  {
    give(0, 1, 3);
    place(0, 3000, 0, 0);
    fire();
    assertEquals(2, race.getKartStat(4, 0));
    // Kart 1 starts behind the spikes dropped at 3000 and runs into them within ten ticks, losing
    // 10.
    place(1, 2000, 50, 150);
    ticks(10);
    assertEquals(90, race.getKartStat(6, 1));
    assertTrue(race.spin[1] > 0);

    give(0, 2, 2);
    place(0, 8000, 0, 0);
    fire();
    assertEquals(1, race.getKartStat(4, 0));
    place(2, 7000, 0, 150);
    ticks(10);
    // A rock costs 20.
    assertEquals(80, race.getKartStat(6, 2));

    // gone once touched
    place(3, 7000, 0, 150);
    ticks(10);
    // Kart 3 crosses the same spot and keeps its full 100.
    assertEquals(100, race.getKartStat(6, 3));
  }

  @Test
  public void theBoostPassesTopSpeedForAWhile()
  {
    give(0, 3, 1);
    place(0, 2000, 0, 220);
    engine.keyPressed(Emulator.UP);
    fire();
    // Stat 12 is 1 while the boost lasts.
    assertEquals(1, race.getKartStat(12, 0));
    ticks(30);
    // After 30 ticks the speed is above 280, past the 220 held before.
    assertTrue(race.getKartStat(3, 0) > 280);
    ticks(40);
    assertEquals(0, race.getKartStat(12, 0));
    // 70 ticks in, the boost is over and the speed is back at 220.
    assertEquals(220, race.getKartStat(3, 0));
  }

  @Test
  public void noEnergyLeftPutsAKartOut()
  {
    give(0, 2, 2);
    place(0, 3000, 0, 0);
    fire();
    // With 20 energy left, the rock's 20 takes kart 1 to 0.
    race.energy[1] = 20;
    place(1, 2000, 0, 150);
    ticks(10);
    // Stat 5 is 2 for a kart that is out, and stat 20, read on kart 0, drops from 4 to 3.
    assertEquals(2, race.getKartStat(5, 1));
    assertEquals(0, race.getKartStat(6, 1));
    assertEquals(3, race.getKartStat(20, 0));
    int stopped = race.dist[1];
    ticks(10);
    // A kart that is out stays where it stopped.
    assertEquals(stopped, race.dist[1]);
  }

  @Test
  public void placesRankFinishedThenRacingByDistanceThenOut()
  {
    place(0, 1000, 0, 0);
    place(1, 3000, 0, 0);
    place(2, 2000, 0, 0);
    place(3, 500, 0, 0);
    // Status 1 marks kart 3 finished, so it ranks first despite the least distance.
    race.status[3] = 1;
    race.tick();
    assertEquals(1, race.getKartStat(2, 3));
    assertEquals(2, race.getKartStat(2, 1));
    assertEquals(3, race.getKartStat(2, 2));
    assertEquals(4, race.getKartStat(2, 0));

    // Kart 1 at 3000 with speed 200 and no energy hits the rock at 3100, goes out and drops to
    // fourth.
    race.energy[1] = 0;
    rock(0, 3100);
    race.speed[1] = 200;
    race.tick();
    assertEquals(2, race.getKartStat(5, 1));
    assertEquals(4, race.getKartStat(2, 1));
    assertEquals(3, race.getKartStat(2, 0));

    // a finished kart keeps its place: hits no longer count
    race.energy[3] = 10;
    // Kart 3 runs into a rock at 600 with only 10 energy, but being finished it keeps status 1 and
    // first place.
    rock(1, 600);
    race.speed[3] = 200;
    race.tick();
    assertEquals(1, race.getKartStat(5, 3));
    assertEquals(1, race.getKartStat(2, 3));
  }

  @Test
  public void bendsPushOutwardAndTheGrassSlowsTheKart()
  {
    // the first bend starts after 60 segments and turns right
    place(0, 60 * 400 + 100, 0, 200);
    // 60 segments of 400 put the kart 100 into the first bend; one tick moves it to x below 0,
    // away from the right turn.
    race.tick();
    assertTrue(race.x[0] < 0);

    // At x 1300 the kart is on the grass; with UP held for 20 ticks its speed ends at 80.
    place(0, 2000, 1300, 200);
    engine.keyPressed(Emulator.UP);
    ticks(20);
    assertEquals(80, race.getKartStat(3, 0));
  }
}
