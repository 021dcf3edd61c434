/*
 * Simulates and draws one race on a looped pseudo-3D track. setup expands TRACKS into per-segment
 * bends and heights and lines the karts up; tick, called once per game tick, drives each kart,
 * moves missiles and blasts, runs the knock-outs of mode 8 and reranks. render then projects the
 * road near to far, recording each drawn segment's centre, height and clip, and draws the sprites
 * far to near inside those clips. Every kart's state lives in parallel arrays indexed by kart,
 * with status 0 racing, 1 finished and 2 out, and distances grow across laps and are folded into
 * one lap by loop wherever a track position is needed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race itself: a looped track of segments with bends and hills, the karts on it, the item
 * boxes and items, and the road drawn from the horizon down. Distances are in track units: a
 * segment is SEGMENT long, the road reaches ROAD to each side of its centre, and a kart covers as
 * many units a tick as its speed in km/h.
 */
public class RaceTrack
{
  public int trackPosition;
  /**
   * offsetX accumulates the bends the player drives through, scaled by speed, and offsetY follows
   * the player's road height; both are refreshed at the end of each tick.
   */
  public int offsetX, offsetY;
  public int trackId;
  public int gameMode;
  /**
   * Ticks left until the next knock-out in mode 8; reset to eliminationTicks after each one.
   */
  public int eventTimer;

  private GameEngine engine;
  private int width, height;
  /**
   * Projection terms: a point at depth z and height h lands at screen y = horizon + (cameraY - h)
   * * focal / z.
   */
  private int horizon, focal, cameraHeight;

  // the track: per segment, its bend and the height at its start
  private int[] curves;
  /**
   * One entry more than curves, so the last segment can interpolate to heights[segments], which is
   * 0 again when the hills sum to 0.
   */
  private int[] heights;
  private int segments;
  int lapLength;
  private int laps;
  private boolean itemBoxes;
  private int eliminationTicks;

  // the karts, by index in lanes
  private int count;
  /**
   * Index of the player's kart; playerSlot is its place on the starting grid.
   */
  private int player;
  private int playerSlot;
  /**
   * dist is the total distance driven, negative on the grid; x the side offset from the road's
   * centre; item is -1 for none or 0..3, uses how many more times it works; spin counts ticks left
   * spinning.
   */
  int[] dist, x, speed, energy, item, uses, spin, status;
  /**
   * order is the finish order among finished karts or the knock-out order among karts out; lane
   * and laneTimer steer the opponents.
   */
  private int[] topSpeed, boost, order, place, steer, lane, laneTimer;
  private int finishCount, outCount;
  /**
   * Last tick's fire key, so holding fire uses an item once.
   */
  private boolean fireHeld;
  private int ticks;

  // missiles, spikes and rocks left on the track, explosions
  private int[] missileDist, missileX, missileTarget, missileLife;
  /**
   * hazardType -1 marks a free slot; 1 is drawn with spikeAnim, other values with brockAnim.
   */
  int[] hazardZ, hazardX, hazardType;
  private int[] blastZ, blastX, blastSprite, blastTimer;

  private Sprite itemsAnim, spikeAnim, brockAnim, missileAnim;
  private Sprite[][] frames;
  private Sprite[] explosions;
  private Image stars, positions, bannerImage;

  // filled by render for the sprites: per segment drawn, its centre, its height and the clip
  private int[] drawX = new int[DRAW + 1];
  private int[] drawY = new int[DRAW + 1];
  private int[] clipY = new int[DRAW + 1];
  /**
   * Set by render and read by segmentOf and project, so sprites are placed with this frame's
   * camera.
   */
  private int camera, cameraX, cameraY, cameraFrac;
  private int spriteX, spriteTop;

  public RaceTrack(GameEngine engine)
  {
    this.engine = engine;
  }

  /**
   * As the body uses them: pos is the player's grid slot, flag2 turns item boxes on, p2 is the
   * opponents' top speed, p3 the knock-out interval in ticks, p4 the player's top speed, level the
   * player's kart index and distance the number of laps.
   */
  public void setup(boolean flag, int mode, int track, int pos, boolean flag2, int width, int height, int p2, int p3, int p4, int level, int[] lanes, int distance, Sprite itemsAnim, Sprite[][] frames, Image stars, Sprite spikeAnim, Sprite[] explosions, Sprite brockAnim, Sprite missileAnim, Image positions, Image bannerImage)
  {
    trackId = track;
    gameMode = mode;
    this.width = width;
    this.height = height;
    // For 176 by 208 pixels: horizon 83, focal 132 and cameraHeight 108 * 1300 / 132 = 1063, so
    // road at the player's height PLAYER_Z ahead of the camera lands at 83 + 1063 * 132 / 1300 =
    // 190, a twelfth above the bottom.
    horizon = height * 2 / 5;
    focal = width * 3 / 4;
    cameraHeight = (height - height / 12 - horizon) * PLAYER_Z / focal;
    itemBoxes = flag2;
    eliminationTicks = p3;
    eventTimer = p3;
    laps = distance;
    player = level;
    playerSlot = pos;
    this.itemsAnim = itemsAnim;
    this.frames = frames;
    this.stars = stars;
    this.spikeAnim = spikeAnim;
    this.explosions = explosions;
    this.brockAnim = brockAnim;
    this.missileAnim = missileAnim;
    this.positions = positions;
    this.bannerImage = bannerImage;

    // the track: runs of (length, curve, hill)
    int[] runs = TRACKS[track];
    segments = 0;
    // Track 0's run lengths add up to 480 segments, a lap of 192000 units.
    for (int i = 0; i < runs.length; i += 3)
      segments += runs[i];
    lapLength = segments * SEGMENT;
    curves = new int[segments];
    heights = new int[segments + 1];
    int s = 0;
    for (int i = 0; i < runs.length; i += 3)
    {
      for (int k = 0; k < runs[i]; k++, s++)
      {
        curves[s] = runs[i + 1];
        // Each segment ends hill * HILL above its start: a 40-segment run with hill 3 climbs 3000
        // units.
        heights[s + 1] = heights[s] + runs[i + 2] * HILL;
      }
    }

    count = lanes.length;
    dist = new int[count];
    x = new int[count];
    speed = new int[count];
    topSpeed = new int[count];
    energy = new int[count];
    item = new int[count];
    uses = new int[count];
    spin = new int[count];
    boost = new int[count];
    status = new int[count];
    order = new int[count];
    place = new int[count];
    steer = new int[count];
    lane = new int[count];
    laneTimer = new int[count];
    // Opponents' top speeds are p2 less 0..10 from random(11); every kart starts with 100 energy
    // and no item.
    for (int i = 0; i < count; i++)
    {
      // the opponents' top speeds spread a little below p2
      topSpeed[i] = i == player ? p4 : p2 - engine.random(11);
      energy[i] = 100;
      item[i] = -1;
    }
    finishCount = 0;
    outCount = 0;
    fireHeld = false;
    ticks = 0;
    offsetX = 0;
    missileDist = new int[MISSILES];
    missileX = new int[MISSILES];
    missileTarget = new int[MISSILES];
    missileLife = new int[MISSILES];
    hazardZ = new int[HAZARDS];
    hazardX = new int[HAZARDS];
    hazardType = new int[HAZARDS];
    for (int i = 0; i < HAZARDS; i++)
      hazardType[i] = -1;
    blastZ = new int[BLASTS];
    blastX = new int[BLASTS];
    blastSprite = new int[BLASTS];
    blastTimer = new int[BLASTS];
    trackPosition = 0;
    // Lines the grid up behind the start and ranks it before the first tick.
    setPosition(trackPosition);
  }

  public void release()
  {
    itemsAnim = spikeAnim = brockAnim = missileAnim = null;
    frames = null;
    explosions = null;
    stars = positions = bannerImage = null;
  }

  /**
   * Codes: 0 the player's index, 1 lap, 2 place, 3 speed, 4 uses left, 5 status, 6 energy, 7 item,
   * 12 boosting as 1 or 0, 20 karts not out; any other code answers 0.
   */
  public int getKartStat(int stat, int kart)
  {
    switch (stat)
    {
    case 0:
      return player;
    case 1:
      if (dist[kart] < 0)
        return 1;
      // Completed laps plus one, capped at laps: 200000 units on a 192000-unit lap is lap 2.
      return Math.min(dist[kart] / lapLength + 1, laps);
    case 2:
      return place[kart];
    case 3:
      return speed[kart];
    case 4:
      return uses[kart];
    case 5:
      return status[kart];
    case 6:
      return energy[kart];
    case 7:
      return item[kart];
    case 12:
      return boost[kart] > 0 ? 1 : 0;
    case 20:
      int left = 0;
      for (int i = 0; i < count; i++)
        if (status[i] != 2)
          left++;
      return left;
    }
    return 0;
  }

  /**
   * Lines the karts up behind position, staggered left and right, standing still; the player
   * takes its slot and the others fill the rest in order.
   */
  public void setPosition(int position)
  {
    // The player's slot is skipped for the others: with player 0 in slot 2 and four karts, karts
    // 1, 2 and 3 take slots 0, 1 and 3. Slot s stands 300 + 350 * s behind position, even slots at
    // -350 and odd at 350.
    int slot = 0;
    for (int i = 0; i < count; i++)
    {
      int s;
      if (i == player)
        s = playerSlot;
      else
      {
        if (slot == playerSlot)
          slot++;
        s = slot++;
      }
      dist[i] = position - 300 - s * 350;
      x[i] = (s & 1) == 0 ? -350 : 350;
      speed[i] = 0;
    }
    rank();
  }

  public void tick()
  {
    ticks++;
    // All karts move before the missiles, so a missile is checked against this tick's positions.
    for (int i = 0; i < count; i++)
      drive(i);

    for (int m = 0; m < MISSILES; m++)
    {
      if (missileLife[m] <= 0)
        continue;
      missileLife[m]--;
      missileDist[m] += MISSILE_SPEED;
      int target = missileTarget[m];
      // With no target (no racing kart ahead at launch) or a target that is out, a missile flies
      // straight until its life runs out.
      if (target >= 0 && status[target] != 2)
      {
        // It closes on the target's side offset by at most 80 a tick and hits once it reaches the
        // target's distance.
        missileX[m] += Math.max(-80, Math.min(80, x[target] - missileX[m]));
        if (missileDist[m] >= dist[target])
        {
          hit(target, 30, 0);
          missileLife[m] = 0;
        }
      }
    }
    for (int b = 0; b < BLASTS; b++)
      if (blastTimer[b] > 0)
        blastTimer[b]--;

    if (gameMode == 8)
    {
      // While the player races the timer runs; at 0 the last racing kart is out.
      if (status[player] == 0 && --eventTimer <= 0)
      {
        // Last place among the racing karts, the player included.
        int last = -1;
        for (int i = 0; i < count; i++)
          if (status[i] == 0 && (last == -1 || place[i] > place[last]))
            last = i;
        knockOut(last);
        eventTimer = eliminationTicks;
      }
      int racing = -1;
      int left = 0;
      for (int i = 0; i < count; i++)
      {
        if (status[i] == 0)
        {
          racing = i;
          left++;
        }
      }
      // the last kart left finishes
      if (left == 1)
      {
        // The sole kart still racing finishes.
        status[racing] = 1;
        order[racing] = ++finishCount;
      }
    }
    rank();

    int p = loop(dist[player]);
    offsetX += curves[p / SEGMENT] * speed[player] / 50;
    offsetY = heightAt(p) / 64;
  }

  private void drive(int i)
  {
    if (status[i] == 2)
    {
      speed[i] = 0;
      return;
    }
    // A boost lifts the cap to 299 while it lasts.
    int top = boost[i] > 0 ? 299 : topSpeed[i];
    if (boost[i] > 0)
      boost[i]--;
    boolean offRoad = x[i] < -ROAD || x[i] > ROAD;
    if (offRoad)
      top = Math.min(top, OFF_ROAD_SPEED);
    int move = 0;
    if (spin[i] > 0)
    {
      spin[i]--;
      // Spinning sheds a tenth of the speed plus 1 each tick, 200 to 179, and ignores the keys.
      speed[i] -= speed[i] / 10 + 1;
    }
    else if (i == player && status[i] == 0)
    {
      // the player's kart on the keys
      if (engine.keyUp | engine.key2)
        speed[i] = accelerate(speed[i], top);
      else if (engine.keyDown | engine.key8)
        speed[i] -= 8;
      else
        speed[i]--;
      // Steering grows with speed: at 160 the turn is 30, above HARD_TURN, so the hard-steer frame
      // shows. Right wins when both are held.
      int turn = speed[i] * 3 / 16;
      if (engine.keyLeft | engine.key4)
        move = -turn;
      if (engine.keyRight | engine.key6)
        move = turn;
      boolean fire = engine.keyFire | engine.key5;
      if (fire && !fireHeld && item[i] != -1)
        useItem(i);
      fireHeld = fire;
    }
    else
    {
      // the others drive toward a lane that changes now and then, and use items at random
      speed[i] = accelerate(speed[i], top);
      // A new target lane in -700..700 every 40 to 119 ticks.
      if (--laneTimer[i] <= 0)
      {
        lane[i] = engine.random(1401) - 700;
        laneTimer[i] = 40 + engine.random(80);
      }
      int turn = speed[i] * 3 / 16;
      move = Math.max(-turn, Math.min(turn, lane[i] - x[i]));
      // Each tick has a 1-in-600 chance of using a held item.
      if (item[i] != -1 && engine.random(600) == 0)
        useItem(i);
    }
    // Above the cap once a boost ends or the kart leaves the road, speed falls by 4, or 8 off
    // road, but not below the cap.
    if (speed[i] > top)
      speed[i] = Math.max(top, speed[i] - (offRoad ? 8 : 4));
    if (speed[i] < 0)
      speed[i] = 0;
    steer[i] = move == 0 ? 0 : (move < 0 ? -1 : 1) * (Math.abs(move) > HARD_TURN ? 2 : 1);

    // bends push karts outward, the more the faster
    int from = loop(dist[i]);
    // Drift goes with speed squared: curve 3 at speed 200 drifts 3 * 40000 / 6000 = 20 units a
    // tick.
    x[i] += move - curves[from / SEGMENT] * speed[i] * speed[i] / PUSH;
    x[i] = Math.max(-MAX_X, Math.min(MAX_X, x[i]));
    dist[i] += speed[i];

    // Boxes are only picked with empty hands and stay in place: rows at 1/8, 3/8, 5/8 and 7/8 of
    // the lap, three a row at -600, 0 and 600.
    if (itemBoxes && item[i] == -1)
    {
      for (int q = 0; q < 4; q++)
      {
        for (int b = -1; b <= 1; b++)
        {
          if (item[i] == -1 && crossed(boxZ(q), from, speed[i]) && Math.abs(x[i] - b * BOX_X) < TOUCH)
          {
            item[i] = engine.random(4);
            // USES gives item 0 one use, 1 three, 2 two and 3 one.
            uses[i] = USES[item[i]];
          }
        }
      }
    }
    for (int h = 0; h < HAZARDS; h++)
    {
      if (hazardType[h] != -1 && crossed(hazardZ[h], from, speed[i]) && Math.abs(x[i] - hazardX[h]) < TOUCH)
      {
        // A spike takes 10, anything else 20, with no explosion; the hazard is removed.
        hit(i, hazardType[h] == 1 ? 10 : 20, -1);
        hazardType[h] = -1;
      }
    }
    // Finishing needs laps full laps past the start; finishCount numbers karts as they finish.
    if (status[i] == 0 && dist[i] >= laps * lapLength)
    {
      status[i] = 1;
      order[i] = ++finishCount;
    }
  }

  private int accelerate(int speed, int top)
  {
    if (speed >= top)
      return speed;
    // Gains taper near the cap: from 0 toward 160 it adds 2 + 5 = 7, from 150 only 2.
    return Math.min(top, speed + 2 + (top - speed) / 32);
  }

  private void useItem(int i)
  {
    if (item[i] == 0)
    {
      // the homing missile goes for the next racing kart ahead
      int target = -1;
      for (int j = 0; j < count; j++)
        if (j != i && status[j] == 0 && dist[j] > dist[i] && (target == -1 || dist[j] < dist[target]))
          target = j;
      // With all eight slots busy nothing launches, though a use is still spent.
      for (int m = 0; m < MISSILES; m++)
      {
        if (missileLife[m] <= 0)
        {
          missileDist[m] = dist[i] + 100;
          missileX[m] = x[i];
          missileTarget[m] = target;
          missileLife[m] = MISSILE_TICKS;
          break;
        }
      }
    }
    else if (item[i] == 3)
      boost[i] = BOOST_TICKS;
    else
    {
      // spikes and rocks are left on the track behind the kart
      for (int h = 0; h < HAZARDS; h++)
      {
        if (hazardType[h] == -1)
        {
          // Dropped 250 units behind; crossed only looks ahead of a kart, so the dropper meets it
          // again only a lap later.
          hazardZ[h] = loop(dist[i] - 250);
          hazardX[h] = x[i];
          hazardType[h] = item[i];
          break;
        }
      }
    }
    // Spending the last use frees the kart to pick up a new item.
    if (--uses[i] == 0)
      item[i] = -1;
  }

  /**
   * Takes energy from a racing kart and spins it; blast is the explosion to play, or -1.
   */
  private void hit(int i, int damage, int blast)
  {
    // Finished karts and karts out ignore hits.
    if (status[i] != 0)
      return;
    if (blast >= 0)
      explode(i, blast);
    spin[i] = SPIN_TICKS;
    energy[i] -= damage;
    if (energy[i] <= 0)
    {
      energy[i] = 0;
      knockOut(i);
    }
  }

  private void knockOut(int i)
  {
    // order counts knock-outs, so rank puts the latest one out highest among those out.
    status[i] = 2;
    order[i] = ++outCount;
    speed[i] = 0;
    explode(i, 1);
  }

  private void explode(int i, int sprite)
  {
    // The first idle slot of eight is taken; with all busy no blast shows.
    for (int b = 0; b < BLASTS; b++)
    {
      if (blastTimer[b] == 0)
      {
        blastZ[b] = loop(dist[i]);
        blastX[b] = x[i];
        blastSprite[b] = sprite;
        blastTimer[b] = BLAST_TICKS;
        return;
      }
    }
  }

  /**
   * Places: finished karts by finish order, then racing karts by distance, then karts out, the
   * last one out first.
   */
  private void rank()
  {
    // Place is 1 plus the karts ahead; ahead breaks equal distances by index, so no two karts
    // share a place.
    for (int i = 0; i < count; i++)
    {
      place[i] = 1;
      for (int j = 0; j < count; j++)
        if (j != i && ahead(j, i))
          place[i]++;
    }
  }

  private boolean ahead(int j, int i)
  {
    // Finished karts beat racing and out karts; racing karts beat out ones.
    if (status[j] != status[i])
      return status[j] == 1 || (status[j] == 0 && status[i] == 2);
    if (status[j] == 1)
      return order[j] < order[i];
    if (status[j] == 2)
      return order[j] > order[i];
    return dist[j] > dist[i] || (dist[j] == dist[i] && j < i);
  }

  /**
   * Whether a kart that was at from and moved moved units went over z.
   */
  private boolean crossed(int z, int from, int moved)
  {
    // Folding works over the lap seam: z 50 and from 191950 on a 192000-unit lap give 100, so a
    // move of 150 crosses; a z just behind from folds to nearly a lap and is not crossed.
    return loop(z - from) < moved;
  }

  private int boxZ(int quarter)
  {
    return lapLength * (quarter * 2 + 1) / 8;
  }

  private int loop(int z)
  {
    // Java's % keeps the sign, hence the second remainder: -100 folds to lapLength - 100.
    return (z % lapLength + lapLength) % lapLength;
  }

  private int heightAt(int z)
  {
    // z must already be folded into the lap; height is interpolated linearly along the segment.
    int s = z / SEGMENT;
    return heights[s] + (heights[s + 1] - heights[s]) * (z % SEGMENT) / SEGMENT;
  }

  public void render(Graphics g)
  {
    int p = loop(dist[player]);
    // The camera sits PLAYER_Z behind the player, at its side offset and cameraHeight above the
    // road.
    camera = loop(p - PLAYER_Z);
    int base = camera / SEGMENT;
    cameraFrac = camera % SEGMENT;
    cameraX = x[player];
    cameraY = heightAt(p) + cameraHeight;

    // the road bends by the curves ahead: each segment shifts its centre by dx, and dx by the curve
    int centre = 0;
    // dx starts at minus the part of the current bend already passed, so the road bends smoothly
    // as the camera moves through a segment.
    int dx = -(curves[base] * cameraFrac / SEGMENT);
    for (int n = 0; n <= DRAW; n++)
    {
      int s = (base + n) % segments;
      drawX[n] = centre * CURVE;
      drawY[n] = heights[s];
      centre += dx;
      dx += curves[s];
    }

    // near to far, each segment only where nearer ones left the screen open
    int maxY = height;
    int grass = trackId * 2;
    // Two grass colours per track, picked by trackId * 2.
    for (int n = 0; n < DRAW; n++)
    {
      clipY[n] = maxY;
      int z1 = n * SEGMENT - cameraFrac;
      // Segments within NEAR of the camera are skipped; their clip stays at the bottom.
      if (z1 < NEAR)
        continue;
      int z2 = z1 + SEGMENT;
      int y1 = horizon + (cameraY - drawY[n]) * focal / z1;
      int y2 = horizon + (cameraY - drawY[n + 1]) * focal / z2;
      // A far edge not above the road already drawn, as behind a crest, hides the segment.
      if (y2 >= maxY)
        continue;
      int x1 = (width >> 1) + (drawX[n] - cameraX) * focal / z1;
      int x2 = (width >> 1) + (drawX[n + 1] - cameraX) * focal / z2;
      int w1 = ROAD * focal / z1;
      int w2 = ROAD * focal / z2;
      // Colours alternate every three segments, fixed to the track so stripes move past.
      int stripe = ((base + n) / 3) & 1;
      g.setClip(0, 0, width, maxY);
      g.setColor(GRASS[grass + stripe]);
      g.fillRect(0, y2, width, y1 - y2 + 1);
      g.setColor(RUMBLE[stripe]);
      // The rumble edge, 8/7 of the road's half-width, goes down first and the road over it.
      quad(g, x1, y1, w1 * 8 / 7, x2, y2, w2 * 8 / 7);
      g.setColor(ROAD_COLOURS[stripe]);
      quad(g, x1, y1, w1, x2, y2, w2);
      maxY = y2;
    }
    clipY[DRAW] = maxY;
    // Grass fills any gap between the farthest road drawn and the horizon.
    if (maxY > horizon)
    {
      g.setClip(0, 0, width, maxY);
      g.setColor(GRASS[grass]);
      g.fillRect(0, horizon, width, maxY - horizon);
    }

    // the sprites, far to near
    for (int n = DRAW - 1; n >= 0; n--)
    {
      // The banner stands at the start line, z 0; project with no sprite only places it.
      if (bannerImage != null && segmentOf(0) == n && project(g, null, 0, 0, 0, n))
        g.drawImage(bannerImage, spriteX, spriteTop, Graphics.BOTTOM | Graphics.HCENTER);
      if (itemBoxes)
      {
        for (int q = 0; q < 4; q++)
          if (segmentOf(boxZ(q)) == n)
            for (int b = -1; b <= 1; b++)
              if (project(g, itemsAnim, (ticks / 3) % ITEM_FRAMES, boxZ(q), b * BOX_X, n))
                itemsAnim.draw(g, spriteX, spriteTop, (ticks / 3) % ITEM_FRAMES);
      }
      for (int h = 0; h < HAZARDS; h++)
      {
        Sprite hazard = hazardType[h] == 1 ? spikeAnim : brockAnim;
        if (hazardType[h] != -1 && segmentOf(hazardZ[h]) == n && project(g, hazard, 0, hazardZ[h], hazardX[h], n))
          hazard.draw(g, spriteX, spriteTop, 0);
      }
      for (int m = 0; m < MISSILES; m++)
      {
        int z = loop(missileDist[m]);
        if (missileLife[m] > 0 && segmentOf(z) == n && project(g, missileAnim, 0, z, missileX[m], n))
          missileAnim.draw(g, spriteX, spriteTop, 0);
      }
      for (int i = 0; i < count; i++)
      {
        int z = loop(dist[i]);
        if (segmentOf(z) != n)
          continue;
        // frame 0 straight, 1 steering, 2 steering hard, mirrored for the right, 3 spinning
        int frame = spin[i] > 0 ? 3 : Math.abs(steer[i]);
        Sprite kart = frames[i][frame];
        if (kart == null || !project(g, kart, 0, z, x[i], n))
          continue;
        kart.draw(g, spriteX, spriteTop, 0, spin[i] == 0 && steer[i] > 0 ? 2 : 0);
        int middle = spriteX + (kart.width(0) >> 1);
        if (spin[i] > 0 && stars != null)
          g.drawImage(stars, middle, spriteTop, Graphics.BOTTOM | Graphics.HCENTER);
        if (i != player && positions != null)
        {
          // positions holds PLACES glyphs stacked; the clip shows one, shifted up by place - 1
          // glyphs: third place with 10-pixel glyphs draws the image 20 pixels above the clip.
          int glyph = positions.getHeight() / PLACES;
          int left = middle - (positions.getWidth() >> 1);
          int top = spriteTop - glyph - 2;
          g.setClip(left, top, positions.getWidth(), glyph);
          g.drawImage(positions, left, top - (place[i] - 1) * glyph, Graphics.TOP | Graphics.LEFT);
        }
      }
      for (int b = 0; b < BLASTS; b++)
      {
        if (blastTimer[b] > 0 && segmentOf(blastZ[b]) == n)
        {
          // Frame rises with elapsed time: timer 16 gives 0, timer 4 gives (16 - 4) * 4 / 16 = 3.
          int frame = (BLAST_TICKS - blastTimer[b]) * BLAST_FRAMES / BLAST_TICKS;
          Sprite blast = explosions[blastSprite[b]];
          if (project(g, blast, frame, blastZ[b], blastX[b], n))
            blast.draw(g, spriteX, spriteTop, frame);
        }
      }
    }
    g.setClip(0, 0, width, height);
  }

  private void quad(Graphics g, int x1, int y1, int w1, int x2, int y2, int w2)
  {
    // Two triangles fill the trapezoid between the near edge at y1 and the far edge at y2.
    g.fillTriangle(x1 - w1, y1, x1 + w1, y1, x2 + w2, y2);
    g.fillTriangle(x1 - w1, y1, x2 - w2, y2, x2 + w2, y2);
  }

  /**
   * The segment drawn at track position z, or -1 when it is too near or too far to be drawn.
   */
  private int segmentOf(int z)
  {
    // Sprites nearer than NEAR_SPRITE or in the last drawn segment are skipped; cameraFrac is
    // added since segment n starts cameraFrac before n * SEGMENT, so depth 1000 with cameraFrac
    // 200 is segment 3.
    int depth = loop(z - camera);
    if (depth < NEAR_SPRITE || depth >= (DRAW - 1) * SEGMENT)
      return -1;
    return (depth + cameraFrac) / SEGMENT;
  }

  /**
   * Sizes a sprite's frame for its depth and places it, standing at z and x on segment n, in
   * spriteX and spriteTop; clips the sprite to what the road in front leaves open.
   */
  private boolean project(Graphics g, Sprite sprite, int frame, int z, int x, int n)
  {
    int depth = loop(z - camera);
    // t is the offset within segment n, used to interpolate the road's centre and height there.
    int t = depth + cameraFrac - n * SEGMENT;
    int cx = drawX[n] + (drawX[n + 1] - drawX[n]) * t / SEGMENT;
    int cy = drawY[n] + (drawY[n + 1] - drawY[n]) * t / SEGMENT;
    spriteX = (width >> 1) + (cx + x - cameraX) * focal / depth;
    spriteTop = horizon + (cameraY - cy) * focal / depth;
    if (sprite == null)
      return true;
    // Scale is 100 at the player's depth 1300 and 50 at 2600; depth is at least NEAR_SPRITE here,
    // so the divisor is never 0.
    sprite.setAnim(frame, 100 * PLAYER_Z / depth);
    spriteX -= sprite.width(frame) >> 1;
    spriteTop -= sprite.height(frame);
    g.setClip(0, 0, width, clipY[n]);
    // False when the sprite lies wholly below the clip, hidden by nearer road.
    return spriteTop < clipY[n];
  }

  /**
   * A segment is 400 units; ROAD is the road's half-width and MAX_X the farthest a kart can stray.
   */
  private static final int SEGMENT = 400;
  private static final int ROAD = 1000;
  private static final int MAX_X = 1600;
  private static final int HILL = 25;
  private static final int CURVE = 2;
  private static final int PUSH = 6000;
  private static final int HARD_TURN = 22;
  private static final int OFF_ROAD_SPEED = 80;
  private static final int PLAYER_Z = 1300;
  private static final int NEAR = 100;
  private static final int NEAR_SPRITE = 400;
  private static final int DRAW = 60;
  private static final int BOX_X = 600;
  private static final int TOUCH = 200;
  private static final int[] USES = {1, 3, 2, 1};
  private static final int MISSILES = 8;
  private static final int MISSILE_SPEED = 450;
  private static final int MISSILE_TICKS = 150;
  private static final int HAZARDS = 24;
  private static final int BLASTS = 8;
  private static final int BLAST_TICKS = 16;
  private static final int BLAST_FRAMES = 4;
  private static final int ITEM_FRAMES = 4;
  private static final int SPIN_TICKS = 24;
  private static final int BOOST_TICKS = 40;
  private static final int PLACES = 8;

  /**
   * Four pairs, one pair per track.
   */
  private static final int[] GRASS = {0x3C9A3C, 0x358A35, 0xF0F0F8, 0xD8D8E8, 0x303030, 0x282828, 0x107060, 0x0C6050};
  private static final int[] RUMBLE = {0xE02020, 0xFFFFFF};
  private static final int[] ROAD_COLOURS = {0x707070, 0x646464};

  /**
   * Each track as runs of (segments, curve, hill); the hills of a track add up to 0.
   */
  private static final int[][] TRACKS =
  {
    {60, 0, 0, 40, 2, 0, 40, 0, 3, 40, -3, 0, 40, 0, -3, 50, 3, 0, 40, 0, 0, 40, -2, 2, 40, 0, -2, 50, 4, 0, 40, 0, 0},
    {50, 0, 0, 30, -3, 0, 40, 0, 0, 40, 3, 2, 40, 0, -2, 30, -4, 0, 50, 0, 0, 40, 2, 0, 40, -2, 0, 30, 3, 0, 40, 0, 0},
    {60, 0, 0, 40, 3, 0, 30, 0, 4, 30, 0, -4, 40, -4, 0, 60, 0, 0, 40, 2, -2, 40, -2, 2, 50, 4, 0, 40, 0, 0, 70, -1, 0},
    {70, 0, 0, 50, -3, 0, 40, 0, 3, 40, 4, 0, 40, 0, -3, 60, -2, 0, 50, 0, 0, 40, 5, 2, 40, -5, -2, 60, 0, 0, 40, 3, 0, 40, 0, 0}
  };
}
