/*
 * Plays each mini-game from the title menu on a seeded engine. It reads the scene's private fields
 * by reflection and taps the digit or fire keys a player would, then checks that the game ends in
 * a win or a loss and that fire returns to the list. open walks the menus and checks the scene's
 * mode, get turns a field or an array element into an int, and endsIn ticks the game out. The
 * remaining tests set fields directly to force edge cases: a hook by the left wall, a wrong digit,
 * a held key, a miss and a shot against the rule.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MiniGamesTest
{
  /**
   * Null unless a test sets its own engine before open, as the pinball test with a missing image
   * does.
   */
  private GameEngine engine;
  private MiniGameScene scene;

  /**
   * From the title: MINI-GAMES, the game at entry of the list, then EASY (0) or HARD (1), on the
   * test's own engine where it has one.
   */
  private void open(int entry, int level, int mode)
  {
    if (engine == null)
      engine = Emulator.engine();
    // Seed 5 fixes each game's random layout, so the loops below, which wait on field values, play
    // out the same way on every run.
    engine.rand = new Random(5);
    // Three downs on the title reach MINI-GAMES.
    for (int i = 0; i < 3; i++)
      Emulator.tap(engine, Emulator.DOWN);
    Emulator.tap(engine, Emulator.FIRE);
    for (int i = 0; i < entry; i++)
      Emulator.tap(engine, Emulator.DOWN);
    Emulator.tap(engine, Emulator.FIRE);
    for (int i = 0; i < level; i++)
      Emulator.tap(engine, Emulator.DOWN);
    Emulator.tap(engine, Emulator.FIRE);
    // State 50 is the game running; the loops below keep playing while it holds.
    assertEquals(50, engine.gameState);
    scene = engine.scene;
    // The list entry and the mode differ further down: entry 4 plays mode 5 and entry 5 plays mode
    // 6.
    assertEquals(mode, get("mode"));
  }

  /**
   * The scene's field, or its element at index when it is an array.
   */
  private int get(String name, int... index)
  {
    Object value = Emulator.field(scene, name);
    if (index.length > 0)
      value = Array.get(value, index[0]);
    // Booleans come back as 1 or 0, so flags can be compared like the int fields.
    if (value instanceof Boolean)
      return ((Boolean)value).booleanValue() ? 1 : 0;
    return ((Number)value).intValue();
  }

  private void number(int digit)
  {
    // A digit key's code is its character, '0' plus the digit; 7 gives 55.
    Emulator.tap(engine, '0' + digit);
  }

  /**
   * Runs the game out; its win (2) or loss (4) line shows over it until fire returns to the list.
   */
  private void endsIn(int state)
  {
    // At most 5000 ticks; a game still running after that fails the first assertion.
    for (int i = 0; i < 5000 && engine.gameState == 50; i++)
      Emulator.run(engine, 1);
    assertEquals(7, engine.gameState);
    assertEquals(state, scene.state);
    // Ten more ticks check that the result stays shown until fire is pressed.
    Emulator.run(engine, 10);
    assertEquals(7, engine.gameState);
    Emulator.tap(engine, Emulator.FIRE);
    assertEquals(5, engine.gameState);
  }

  @Test
  public void doshIsWonByPressingTheNumberOfEachLitLine()
  {
    open(0, 1, 0);
    while (engine.gameState == 50)
    {
      // A digit is pressed only when no letter is hovered and phase is 0; otherwise the game is
      // ticked until that holds.
      if (get("hoveredLetter") == -1 && get("phase") == 0)
        number(get("targetLetter"));
      else
        Emulator.run(engine, 1);
    }
    endsIn(2);
  }

  @Test
  public void eatIsWonByPressingEachBarsNumberWhileItRuns()
  {
    open(1, 0, 1);
    while (engine.gameState == 50)
    {
      int bar = get("activeBar");
      // A digit is due while bar 0 is still in state 0 or the active bar is in state 3; otherwise
      // the test ticks and waits.
      if (bar < get("barCount") && (get("barStates", 0) == 0 || get("barStates", bar) == 3))
        number(get("targetDigits", bar));
      else
        Emulator.run(engine, 1);
    }
    endsIn(2);
  }

  @Test
  public void fishingWaitsForFireAtEachRuleAndIsLostLeftAlone()
  {
    open(2, 0, 2);
    while (engine.gameState == 50)
    {
      // Fire is pressed only while shooting is 1; catching is left alone, so the game is lost.
      if (get("shooting") == 1)
        Emulator.tap(engine, Emulator.FIRE);
      else
        Emulator.run(engine, 1);
    }
    endsIn(4);
  }

  @Test
  public void pinballIsLostWhenAHookReachesTheCraneLeftAlone()
  {
    open(3, 0, 3);
    endsIn(4);
  }

  @Test
  public void pinballWithoutItsHookImageIsStillPlayedOut()
  {
    Emulator.boot();
    // loadImage answers null for the name R, so the scene must play on without that image.
    engine = new GameEngine()
    {
      public Image loadImage(String name)
      {
        return name.equals("R") ? null : super.loadImage(name);
      }
    };
    open(3, 0, 3);
    endsIn(4);
  }

  @Test
  public void aHookThatEntersBesideTheCraneAtTheLeftWallDoesNotHitIt()
  {
    open(3, 0, 3);
    // every hook has left, the last ones low over the floor at the crane's height
    for (int k = 0; k < get("hookCount"); k++)
    {
      // Each hook is moved to x -1000000 at the crane's height; the loop below runs until the
      // first hook comes back on.
      Array.setInt(Emulator.field(scene, "hookXs"), k, -1000000);
      Array.setInt(Emulator.field(scene, "hookYs"), k, get("craneY"));
    }
    // Holding LEFT keeps the crane at the left wall, x 0, while the hook enters beside it.
    engine.keyPressed(Emulator.LEFT);
    while (get("hookXs", 0) == -1000000 && scene.state == 0)
      Emulator.run(engine, 1);
    assertEquals(0, get("craneX"));
    assertEquals(0, scene.state);
  }

  @Test
  public void slotsIsWonByHittingRaisedStones()
  {
    open(4, 0, 5);
    while (engine.gameState == 50)
    {
      int hit = -1;
      // The last active stone that is not flashing and has risen more than a fifth of a cell is
      // hit; with cellH 50 its offset must pass 10.
      for (int k = 0; k < 9; k++)
        if (get("cellActive", k) == 1 && get("cellFlash", k) == -1 && get("cellOffset", k) > get("cellH") / 5)
          hit = k;
      if (hit >= 0)
        number(hit + 1);
      else
        Emulator.run(engine, 1);
    }
    endsIn(2);
  }

  @Test
  public void urgaIsLostWhenTheFuelRunsOutLeftAlone()
  {
    open(5, 1, 6);
    endsIn(4);
  }

  @Test
  public void aHeldKeyIsJudgedOnce()
  {
    open(1, 0, 1);
    number(get("targetDigits", 0));
    while (get("activeBar") == 0)
      Emulator.run(engine, 1);
    // The second bar's digit is pressed and never released, so it stays held through the following
    // bars.
    engine.keyPressed('0' + get("targetDigits", 1));
    while (get("activeBar") == 1)
      Emulator.run(engine, 1);
    Emulator.run(engine, 3);
    // the next bar still runs: the key, still held, was not judged again
    assertEquals(2, scene.score);
    assertEquals(2, get("activeBar"));
    assertEquals(3, get("barStates", 2));
  }

  @Test
  public void aWrongNumberInDoshCostsFortyTicksAndMarksNoLine()
  {
    open(0, 0, 0);
    // One tick runs first, so timeLimit is read while the game is already running.
    Emulator.run(engine, 1);
    int time = get("timeLimit");
    // Target plus 1 modulo 10 is never the target; target 9 presses 0.
    number((get("targetLetter") + 1) % 10);
    // The wrong digit costs 40 and the tap's own two ticks take 2 more, 42 in all.
    assertEquals(time - 42, get("timeLimit"));
    Emulator.run(engine, 5);
    int done = 0;
    for (int k = 0; k < 10; k++)
      done += get("letterDone", k);
    assertEquals(0, done);

    int target = get("targetLetter");
    number(target);
    assertEquals(1, get("letterDone", target));
  }

  @Test
  public void aMissInSlotsCostsAPointAndPullsTheStonesDown()
  {
    open(4, 0, 5);
    // Any raised stone is hit until the first point is scored; the score check in the inner loop
    // stops further presses at once.
    while (scene.score == 0)
    {
      for (int k = 0; k < 9 && scene.score == 0; k++)
        if (get("cellActive", k) == 1 && get("cellOffset", k) > get("cellH") / 5)
          number(k + 1);
      Emulator.run(engine, 1);
    }
    int empty = 0;
    // The first inactive cell; pressing its number is the miss.
    while (get("cellActive", empty) == 1)
      empty++;
    number(empty + 1);
    assertEquals(0, scene.score);
    // The miss takes the score from 1 back to 0 and moves wave to 1.
    assertEquals(1, get("wave"));
    for (int k = 0; k < 9; k++)
      if (get("cellActive", k) == 1 && get("cellFlash", k) == -1)
        assertTrue(get("cellVelocity", k) < 0);
  }

  @Test
  public void fishingWaitsForFireAtARuleAndACatchAgainstItLoses()
  {
    open(2, 0, 2);
    assertEquals(1, get("shooting"));
    int time = get("timeLimit");
    Emulator.run(engine, 20);
    assertEquals(time, get("timeLimit"));
    Emulator.tap(engine, Emulator.FIRE);
    assertEquals(0, get("shooting"));

    // a shot of the other colour, or else the other shape, falls into the cannon's catch box
    int rule = get("shotFlags");
    // When the 4 bit is set, the kind is the next of three colours, counted from bit 3 up;
    // otherwise the 2 bit is flipped. Rule 4 gives kind 8; rule 2 gives kind 0.
    int kind = (rule & 4) != 0 ? (((rule >> 3) + 1) % 3) << 3 : (rule & 2) ^ 2;
    // The shot stands 30 right of the cannon, its bottom at the cannon's y plus 84, inside the
    // catch box.
    Array.setInt(Emulator.field(scene, "shotX"), 0, get("cannonX") + 30);
    Array.setInt(Emulator.field(scene, "shotY"), 0, get("cannonY") + 84 - get("shotH"));
    Array.setByte(Emulator.field(scene, "shotKinds"), 0, (byte)kind);
    Emulator.run(engine, 1);
    // State 3 follows the catch against the rule, before the loss line shows.
    assertEquals(3, scene.state);
    endsIn(4);
  }
}
