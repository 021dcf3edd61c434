/*
 * Loads the race assets in steps, then runs a small state machine and draws each frame. load does
 * one stage per call, from 0 to 6, and returns true on the seventh call, resetting loadStep so the
 * next load starts again. Stage 5 passes the loaded sprites and images to RaceTrack.setup. tick
 * then increments stateTimer and moves from menu to countdown to racing, ticking the RaceTrack and
 * a clock that counts up, or in mode 9 counts down to the dead state. paint reads the state, the
 * clock and RaceTrack kart stats to draw the track, the karts and the overlay.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the race screen: loads its assets in steps, runs the menu, countdown, racing, dead and
 * finished states, and draws the track, karts and overlay.
 */
public class GameView
{
  public GameEngine engine;
  private int width, height;
  public RaceTrack racer;
  /**
   * Number of kart slots, taken from lanes.length at stage 0; it sizes frames and bounds every
   * kart loop.
   */
  private int count;
  private int level;
  /**
   * Kart id per slot; ids of 8 or more reuse the images of kart id % 8.
   */
  private int[] lanes;
  private int distance;
  private Sprite powerups;
  private Image background;
  private Image bar;
  private Image pupBorder;
  private Sprite frames[][];
  private Image picture;
  private Image digits;
  private int digitWidth, digitHeight;
  private boolean started;
  /**
   * Race clock; tenths runs from 0 to 99 and moves 5 per racing tick, so 20 ticks make one second.
   */
  public int minutes, seconds, tenths;
  private int track;
  private int mode;
  /**
   * Holds one of the STATE_ constants; queryValue reports it to callers.
   */
  protected int state;
  protected int stateTimer;
  private Sprite countdown;
  /**
   * Counted down by one on each racing tick until it reaches zero.
   */
  protected int shake;
  /**
   * Stage that the next load call will run, from 0 to 6.
   */
  private int loadStep;
  private Image bannerImage;
  private Sprite[] explosions;
  private Sprite itemsAnim;
  private Image stars;
  private Image positions;
  private Sprite missileAnim;
  private Sprite brockAnim;
  private Sprite spikeAnim;

  public GameView(GameEngine engine)
  {
    this.engine = engine;
    racer = new RaceTrack(this.engine);
    countdown = new Sprite(this.engine);
    loadStep = 0;
  };

  /**
   * When flag is true, every image-loading stage is skipped and the fields keep what an earlier
   * load left; stage 6 then reads digits, so it must already be set. Stages 0, 5 and 6 run either
   * way.
   */
  public boolean load(boolean flag, int pos, boolean flag2, int p2, int p3, int p4, int distance, int level, int lanes[], int track, int mode, int width, int height)
  {
    // initialize loading resources
    if (loadStep == 0)
    {
      state     = GameView.STATE_MENU;
      this.mode = mode;
      stateTimer = 0;
      shake = 0;
      this.width  = width;
      this.height = height;
      this.level  = level;
      this.lanes  = lanes;
      this.track  = track;
      count = this.lanes.length;
      this.distance = distance;
      if(!flag)
      {
        explosions = new Sprite[2];
        Image explosion0 = engine.loadImage("EXP_1");
        Image explosion1 = engine.loadImage("EXP_2");

        // If EXP_1 is missing, both slots share one sprite built from EXP_2.
        if (explosion0 == null)
        {
          explosions[1] = new Sprite(engine);
          explosions[1].init("EXP_2", explosion1);
          explosions[0] = explosions[1];
        }
        else
        {
          explosions[0] = new Sprite(engine);
          explosions[1] = new Sprite(engine);
          explosions[0].init("EXP_1", explosion0);
          explosions[1].init("EXP_2", explosion1);
        }
      }
    }

    if (loadStep == 1 && !flag)
    {
      // allocate resources
      frames = new Sprite[count][4];

      // load karts frames
      for (int i = 0; i < count; i++)
      {
        int laneId = this.lanes[i];
        // Only ids below 8 get their own first frame here; the next loop fills the rest.
        if (laneId < 8)
        {
          frames[i][0] = new Sprite(engine);
          frames[i][0].init(new StringBuffer().append("P").append(laneId + 1).append("_LOW1").toString(), engine.loadImage(new StringBuffer().append("P").append(laneId + 1).append("_LOW1").toString()));
        }
      }

      // lanes from 8 upward share the first frame of their base kart
      for (int i = 0; i < count; i++) 
      {
        int laneId = this.lanes[i];
        if (laneId >= 8)
        {
          int baseId = laneId % 8;
          // The first slot whose id equals the base id lends its frame; if no slot has the base
          // id, frames[i][0] stays null.
          for (int other = 0; other < count; other++) 
          {
            if (this.lanes[other] == baseId)
            {
              frames[i][0] = frames[other][0];
              break;
            }
          }
        }
      }

    }

    if(loadStep == 2 && !flag)
    {
      // load karts frames
      for (int i = 0; i < count; i++)
      {
        int maxFrame = 4;
        // Frames 2 to 4 use the base kart id, so lane 9 loads P2_LOW2 to P2_LOW4.
        int carId = this.lanes[i] % 8;
        for (int ii = 2; ii <= maxFrame; ii++)
        {
          // loadResource checks whether the frame exists; a missing frame reuses the one before
          // it, so a kart with only LOW1 and LOW2 repeats LOW2 in the last two slots.
          if(engine.loadResource(new StringBuffer().append("P").append(carId + 1).append("_LOW").append(ii).toString()) == null)
          {
            frames[i][ii - 1] = frames[i][ii - 2];
          }
          else
          {
            frames[i][ii - 1] = new Sprite(engine);
            frames[i][ii - 1].init(new StringBuffer().append("P").append(carId + 1).append("_LOW").append(ii).toString(), engine.loadImage(new StringBuffer().append("P").append(carId + 1).append("_LOW").append(ii).toString()));
          }
        }
      }
    }


    // The name plate belongs to the kart in slot level: if lanes[level] is 2, PI03 is loaded.
    if(loadStep == 3 && !flag)
    {
          // load name plate
      picture = engine.loadImage(new StringBuffer().append("PI0").append(Integer.toString(this.lanes[this.level] + 1)).toString());
      bannerImage = null;
    }

    if(loadStep == 4 && !flag)
    {
          // load items properties
      itemsAnim = new Sprite(engine);
      itemsAnim.init("ITEMS", engine.loadImage("ITEMS"));
      spikeAnim = new Sprite(engine);
      spikeAnim.init("SPIKE", engine.loadImage("SPIKE"));
      brockAnim = new Sprite(engine);
      brockAnim.init("BROCK", engine.loadImage("BROCK"));
      stars = engine.loadImage("STARS");
      positions = engine.loadImage("PPOS");
      missileAnim = new Sprite(engine);
      missileAnim.init("HMISSLE", engine.loadImage("HMISSLE"));
    }

    // Runs even when flag is set, so RaceTrack is set up again with whatever assets the fields
    // hold.
    if(loadStep == 5)
    {
          // initialize
      racer.setup(flag, mode, this.track, pos, flag2, this.width, this.height, p2, p3, p4, this.level, this.lanes, this.distance, itemsAnim, frames, stars, spikeAnim, explosions, brockAnim, missileAnim, positions, bannerImage);
    }

    if(loadStep == 6)
    {
      if(!flag)
      {
          // load assets
            bar = engine.loadImage("EBAR");
        background = engine.loadImage(new StringBuffer().append("B").append(Integer.toString(this.track + 1)).toString());
        pupBorder = engine.loadImage("PUPBORDER");
        powerups = new Sprite(engine);
        powerups.init("POWERUPS", engine.loadImage("POWERUPS"));
        digits = engine.loadImage("FIB");
      }
      // The digit strip stacks 11 glyphs vertically; for a 110-pixel image each glyph is 10 pixels
      // high, and paint picks glyph n by drawing the strip n glyph-heights higher inside a clip.
      digitWidth = digits.getWidth();
      digitHeight = (digits.getHeight()) / 11;
      minutes = 0;
      seconds = 0;
      tenths  = 0;
      // Mode 9 counts down from a start time chosen by track, for example 2:25 on track 1; any
      // unlisted track gets 2:40.
      if(mode == 9)
      {
        switch (racer.trackId)
        {
        case 0:
          minutes = 2;
          seconds = 40;
          break;
      
        case 1:
          minutes = 2;
          seconds = 25;
          break;

        case 2:
          minutes = 2;
          seconds = 45;
          break;

        case 3:
          minutes = 3;
          seconds = 10;
          break;
          default:
          minutes = 2;
          seconds = 40;
          break;
        }
      }

      started = true;

      if (!flag)
      {
            // initialize countdown
        countdown.init("321GO", null);
      }
    }

    // Counts every call, including stages that do nothing when flag is set, so seven calls always
    // finish the load.
    loadStep++;
    if (loadStep >= 7)
    {
      loadStep = 0;
      return true;
    }

    return false;
  }

  public void release()
  {
    racer.release();
    countdown.release();
    bannerImage = null;
    bar = null;
    pupBorder   = null;
    background = null;
    powerups = null;
    frames = null;
    itemsAnim = null;
    explosions = null;
    missileAnim   = null;
    spikeAnim = null;
    brockAnim = null;
    picture = null;
    digits = null;
    stars = null;
    positions = null;
    lanes = null;
  }

  /**
   * QUERY_STATE returns a state code, where finished and dead first return 2 until their timers
   * pass. Any other parameter is handed to the kart stats.
   */
  public int queryValue(int parameter, int param2)
  {
    if(parameter == GameView.QUERY_STATE)
    {
      if(state == GameView.STATE_FINISHED)
      {
        // Finished reports 4 once stateTimer passes 56, and dead reports 3 once it passes 14;
        // before that, both report 2, the racing code.
        if (stateTimer > 56)
          return 4;
        else
          return 2;
      }
      else
      if(state == GameView.STATE_DEAD)
      {
        if(stateTimer > 14)
          return 3;
        else
          return 2;
      }
      else
      {
        // Menu reports 0, countdown 1, racing 2.
        return state;
      }
    }
    else
    {
      return racer.getKartStat(parameter, param2);
    }
  }

  public void tick()
  {
    // The timer is incremented before the state checks, so after a transition resets it to 0 the
    // next tick sees 1.
    stateTimer++;
    if(state == GameView.STATE_MENU)
    {
      if(engine.keyFire || engine.startKey)
      {
        // Clears the keys so the same press is not seen again in the next state.
        engine.clearKeys();
        state = GameView.STATE_COUNTDOWN;
        stateTimer = 0;
        racer.setPosition(racer.trackPosition);
      }
    }
    else
    if(state == GameView.STATE_COUNTDOWN)
    {
      // Four steps of 14 ticks, which paint shows as the four countdown frames.
      if(stateTimer >= 56)
      {
        state = GameView.STATE_RACING;
        stateTimer = 0;
      }
    }
    else
    if(state == GameView.STATE_RACING)
    {
      if(mode == 9)
      {
        // Subtracting 5 and borrowing: from 0:00:00 tenths goes to 99 and seconds to 59, and
        // minutes drops to -1, so the clock is pinned at zero and the race ends in the dead state.
        // After a borrow tenths runs 99, 94 and so on down to 4.
        tenths -= 5;
        if (tenths < 0)
        {
          tenths = 99;
          seconds--;
          if (seconds < 0)
          {
            seconds = 59;
            minutes--;
            if (minutes < 0)
            {
              minutes = 0;
              tenths  = 0;
              seconds = 0;
              state   = GameView.STATE_DEAD;
              stateTimer = 0;
            }
          }
        }
      }
      else
      {
        // Counting up: 95 + 5 reaches 100, so tenths wraps to 0 and seconds goes up by one.
        tenths += 5;
        if (tenths >= 100)
        {
          tenths = 0;
          seconds++;
          if (seconds >= 60)
          {
            seconds = 0;
            minutes++;
          }
        }
      }
      if(shake > 0)
        shake--;

      racer.tick();
    }
    else
    if(state == GameView.STATE_DEAD)
    {
      // Dead and finished keep the track animating but stop the clock.
      racer.tick();
    }
    else
    if(state == GameView.STATE_FINISHED)
    {
      racer.tick();
    }
  }

  public void paint(Graphics g)
  {
    g.setClip(0, 0, width, height);
    
    // paint background
    if(background == null)
    {
      // Without a background image the screen is filled with a colour for the track; a track above
      // 3 keeps whatever colour was already set.
      if (track == 0)
        g.setColor(0x76AAD3);
      if (track == 1)
        g.setColor(0x077BF7);
      if (track == 2)
        g.setColor(0x424151);
      if (track == 3)
        g.setColor(0x007BF7);
      g.fillRect(0, 0, width, height);
    }
    else
    {
      // The background scrolls at twice offsetX, and the loop steps it back to 0 or less so the
      // tiles cover from the left edge. With a 100-pixel image and offsetX 70, 140 % 100 gives 40,
      // which becomes -60, so tiles are drawn at -60, 40, 140 and so on.
      int xx = (racer.offsetX * 2) % background.getWidth();
      for (; xx > 0; xx -= background.getWidth());
      int yy = -racer.offsetY;
      for (; xx < width; xx += background.getWidth())
      {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(background, xx, yy, 20);
      }

      // Fills the sky gap above the image when the track has scrolled down.
      if (yy > 0)
      {
        if(track == 0)
          g.setColor(0x76AAD3);
        if(track == 1)
          g.setColor(0x077BF7);
        if(track == 2)
          g.setColor(0x424151);
        if(track == 3)
          g.setColor(0x007BF7);
        g.fillRect(0, 0, width, yy);
      }
      yy += background.getHeight();
      if (yy < height)
      {
        // Fills the ground below the image, with 0x2C2C2C for tracks that have no colour of their
        // own.
        g.setColor(0x2C2C2C);
        if(track == 0)
          g.setColor(0x2C2C2B);
        if(track == 1)
          g.setColor(0xFFFFFF);
        if(track == 2)
          g.setColor(0x050505);
        if(track == 3)
          g.setColor(0x003938);
        g.fillRect(0, yy, width, height - yy);
      }
    }
    
    // paint racers
    racer.render(g);

    // paint game data overlay

    int offset = 4;
    int kart = racer.getKartStat(0, 0);
    int offsetx = -7;
    int offsety =  7;
    
    String text = Integer.toString(distance);
    // Right-aligns a block made of the lap glyph, the separator glyph and the distance text.
    int lapX = (width - offset) - (digitWidth << 1) - engine.getTextWidth(text, 0, true);
    lapX += 7;

    g.setClip(lapX, offset, digitWidth << 1, digitHeight);

    int lap = racer.getKartStat(1, kart);
    // The lap value selects its glyph by offset, so it must lie between 0 and 10 to stay in the
    // strip; lap 2 draws the strip 2 glyph-heights higher.
    g.drawImage(digits, lapX, offset - (lap * digitHeight), 20);
    g.drawImage(digits, lapX + digitWidth, offset - (10 * digitHeight), 20);

    engine.drawText(g, text, lapX + (digitWidth << 1) + offsetx, offset + offsety, 0, 0, 0, 0);

    int stat = racer.getKartStat(2, kart);
    g.setClip(offset, offset, digitWidth << 1, digitHeight);
    // Same layout at the top-left: glyph for kart stat 2, then the separator glyph, then the text
    // for stat 20.
    g.drawImage(digits, offset, offset - (stat * digitHeight), 20);
    g.drawImage(digits, offset + digitWidth, offset - (10 * digitHeight), 20);
    text = Integer.toString(racer.getKartStat(20, kart));
    engine.drawText(g, text, offset + (digitWidth << 1) + offsetx, offset + offsety, 0, 0, 0, 0);

    // display real time
    offset += 4;

    // calculate offset for time from right side of the window
    int maxDimX = engine.getTextWidth("9:99:99", 0, true);
    if(maxDimX < engine.getTextWidth("299 KM/H", 0, true) + 1)
      maxDimX = engine.getTextWidth("299 KM/H", 0, true) + 1;
    
    int clockY = offset + offsety;
    int powerupY = 0;
    
    // clock vertical position
    if(pupBorder != null)
    {
      // With a border, the clock is pushed down to at least border height minus 5: with offset 8,
      // offsety 7 and a 30-pixel border, clockY goes from 15 to 25, then drops two font heights.
      if(clockY < powerupY + pupBorder.getHeight() - 5)
        clockY += powerupY + pupBorder.getHeight() - clockY - 5;
    }
    else
    {
      powerupY = 2;
    }
    
    clockY = clockY + (engine.fontHeight << 1);
    String timer_decorator = ":";
    stat = racer.getKartStat(3, kart);

    // display speed
    text = new StringBuffer().append( Integer.toString(stat) ).append(" KM/H").toString();
    int xx  = 0;
    // While stat 12 is 1, the sixth drawText argument is 4 for four ticks out of every eight.
    if (racer.getKartStat(12, kart) == 1 && (stateTimer & 7) < 4)
      xx = 4;
    engine.drawText(g, text, maxDimX - engine.getTextWidth(text, 0, true), clockY - engine.fontHeight, 0, xx, 0, 0);

    // display time
    text = Integer.toString(minutes);
    text = new StringBuffer().append(text).append(timer_decorator).toString();
    // Zero-pads two-digit fields, so 2 minutes, 5 seconds and tenths 5 print as 2:05:05.
    if (seconds <= 9)
      text = new StringBuffer().append(text).append("0").toString();
    text = new StringBuffer().append(text).append(Integer.toString(seconds)).toString();
    text = new StringBuffer().append(text).append(timer_decorator).toString();
    if (tenths <= 9)
      text = new StringBuffer().append(text).append("0").toString();
    text = new StringBuffer().append(text).append(Integer.toString(tenths)).toString();
    engine.drawText(g, text, maxDimX - engine.getTextWidth(text, 0, true), clockY + 1, 0, 0, 0, 0);

    // reset clip
    g.setClip(0, 0, width, height);

    offsetx = 17;
    offsety = 16;
    int hh = 2;
    int ww = 29;
    xx = 0;
    int yy;
    if (bar != null)
    {
      yy = height - bar.getHeight();
      g.drawImage(bar, xx, yy, 20);
    }
    else
    {
      // Without the bar image, the bar position is taken from the name plate height.
      yy = height - picture.getHeight() * 2;
    }

    // draw name plate
    g.drawImage(picture, 2, height - picture.getHeight() - 5, 20);
    int xxx  = xx + offsetx;
    int yyy  = yy + offsety;

    //paint energy bar
    if (bar == null)
    {
      g.setColor(0);
      g.fillRect(xxx - 1, yyy - 1, ww + 2, hh + 2);
    }
    int energy = racer.getKartStat(6, kart);
    // Bar length scales energy to 29 pixels: energy 50 gives 14 pixels, and any positive energy
    // shows at least 1 pixel.
    int dim = (ww * energy) / 100;
    g.setColor(0xFFFF00);
    if (energy > 0 && dim < 1)
      dim = 1;
    g.fillRect(xxx, yyy, dim, hh);

    xxx += 4;
    yyy -= 12;

    //paint powerup count
    engine.drawText(g, Integer.toString(racer.getKartStat(4, kart)), xxx, yyy, 0, 0, 0, 0);

    // reset clip
    g.setClip(0, 0, width, height);

    // paint border
    if( pupBorder != null )
    {
      // Shift binds looser than minus, so this is (width - borderWidth) / 2, which centres the
      // border.
      g.drawImage(pupBorder, width - pupBorder.getWidth() >> 1, 0, 20);
    }

    //paint items
    xx = racer.getKartStat(7, kart);
    // Stat 7 is -1 when no item is shown; otherwise it is the powerups frame to draw.
    if(xx != -1)
    {
      int itemWidth = powerups.width(0);
      // xxx is reused here to hold the item height.
      xxx = powerups.height(0);
      dim = width - itemWidth >> 1;
      if(pupBorder != null)
        yyy = pupBorder.getHeight() - xxx >> 1;
      else
        yyy = 0;
      yyy += powerupY;
      g.setClip(dim, yyy, itemWidth, xxx);
      powerups.draw(g, dim, yyy, xx);
    }

    // draw countdown indicator
    if(state == GameView.STATE_RACING)
    {
      if(racer.gameMode == 8)
      {
        // In game mode 8, eventTimer picks frame 5, then 2, 1 and 0 in steps of 14 ticks over its
        // first 56 ticks, with zoom growing from 0 to 371 within each step.
        if(racer.eventTimer < 14 * 4)
        {
          xx = 5;
          if(racer.eventTimer >= 14 * 3)
            xx = 0;
          else
          if(racer.eventTimer >= 14 * 2)
            xx = 1;
          else
          if(racer.eventTimer >= 14 * 1)
            xx = 2;
          if(xx >= 0)
          {
            int zoom = (racer.eventTimer % 14) * 400 / 14;
            g.setClip(0, 0, width, height);
            countdown.setAnim(xx, zoom);
            countdown.draw(g, width - countdown.width(xx) >> 1, height - countdown.height(xx) >> 1, xx, 0);
          }
        }
      }
    }
    else
    if(state == GameView.STATE_MENU)
    {
      // stateTimer & 21 is below 8 exactly when bit 16 is clear, so the prompt shows for 16 ticks
      // and hides for 16.
      if((stateTimer & 21) < 8)
      {
        engine.drawText(g, engine.getText(34), 0, (height - engine.fontHeight) - 1 >> 1, 0, 8, 1, 
                        width - engine.getTextWidth(engine.getText(34), 0, false));
      }
    }
    else
    if(state == GameView.STATE_COUNTDOWN)
    {
      xx = 0;
      int step = 14;
      // Frames 0 to 3 each last 14 ticks, with zoom shrinking from 440 to 69; at stateTimer 20 the
      // frame is 1 and zoom is 440 - 171 = 269.
      if(stateTimer >= step * 3)
        xx = 3;
      else
      if(stateTimer >= step * 2)
        xx = 2;
      else
      if(stateTimer >= step * 1)
        xx = 1;
      int zoom = 440 - (stateTimer % step) * 400 / step;
      g.setClip(0, 0, width, height);
      countdown.setAnim(xx, zoom);
      countdown.draw(g, width - countdown.width(xx) >> 1, height - countdown.height(xx) >> 1, xx, 0);
    }
    else
    if(state == GameView.STATE_FINISHED)
    {
      // The finish banner runs at half speed for 28 frames, then stays hidden.
      if((stateTimer >> 1) < 14)
      {
        xx = 4;
        // Zoom shrinks from 420 to 49 over the 14 half-speed steps.
        int zoom = 420 - ((stateTimer >> 1) * 400) / 14;
        g.setClip(0, 0, width, height);
        countdown.setAnim(xx, zoom);
        countdown.draw(g, width - countdown.width(xx) >> 1, height - countdown.height(xx) >> 1, xx, 0);
      }
    }
  }

  /**
   * QUERY_STATE lies outside the state codes; queryValue passes every other parameter to
   * getKartStat.
   */
  private static final int STATE_MENU      = 0,
                           STATE_COUNTDOWN = 1,
                           STATE_RACING    = 2,
                           STATE_DEAD      = 3,
                           STATE_FINISHED  = 4,
                           QUERY_STATE     = 21;
}
