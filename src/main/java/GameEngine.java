/*
 * Steps a screen machine once a tick: tick switches on gameState, reads the key flags through menu
 * or hands the tick to GameView or MiniGameScene, and changes screen through setScreen, which also
 * resets the choice and clears the keys. The key flags are set by the canvas key callbacks and
 * read in tick on the loop thread that Game starts. paint picks what to draw behind from the same
 * gameState, then lays the menu box or the score table over it. Score requests run through
 * HttpRequester, whose answer or failure arrives in onResponse or onFailure and is polled each
 * tick on STATE_SCORES.
 */
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Runs the screens one tick at a time: the title and its lists, the race, the mini-games and the
 * high-score table. It also holds what the parts share: the keys, the texts, the font and the
 * resources.
 */
public class GameEngine extends Game implements CommandListener
{
  /**
   * Read once here, after Game's constructor has already switched to full-screen mode, so these
   * are the full-screen sizes used for menu layout and centring.
   */
  public int screenWidth, screenHeight;
  /**
   * Held flags, set on press and cleared on release; menu and setScreen also clear them, so in
   * menus a key held down acts only once until it is pressed again.
   */
  public boolean key0, key1, key2, key3, key4, key5, key6, key7, key8, key9;
  public boolean keyLeft, keyRight, keyUp, keyDown, keyFire, startKey;
  public int fontHeight;
  public int gameState;
  public String buildName = "KART176";
  public String buildKey = "b7Qx2LmZ";
  public String gameKey = "g4Tr9KwE";

  private Font textFont;
  Random rand;
  private String[] texts;
  GameView view;
  MiniGameScene scene;
  private HttpRequester requester;
  private MidiPlayer titleTune, raceTune;
  private String heading;
  /**
   * Text indexes of the current menu, one a line; an empty array still draws the heading box,
   * while null draws no box at all.
   */
  private int[] entries;
  private int choice;
  /**
   * mode comes from RACE_MODES by the title choice, track is the picked track entry 0..3, and
   * miniGame is 0..6, the game's text index minus 12.
   */
  private int mode, track, miniGame;
  private int[] lanes;
  private boolean retry;
  private TextBox nameBox;
  private Command okCommand, backCommand;
  private boolean submitting;
  private String response;
  private boolean failed;

  public GameEngine()
  {
    screenWidth = getWidth();
    screenHeight = getHeight();
    textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    fontHeight = textFont.getHeight();
    rand = new Random();

    // TEXTS holds one text a line.
    DataReader reader = loadResource("TEXTS");
    String all;
    try
    {
      all = new String(reader.data, 0, reader.size(), "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      all = new String(reader.data, 0, reader.size());
    }
    Vector lines = new Vector();
    int start = 0;
    int end;
    while ((end = all.indexOf('\n', start)) != -1)
    {
      lines.addElement(all.substring(start, end));
      start = end + 1;
    }
    // The tail after the last newline is always added, so "A\nB\n" yields "A", "B" and an empty
    // third text.
    lines.addElement(all.substring(start));
    texts = new String[lines.size()];
    lines.copyInto(texts);

    view = new GameView(this);
    scene = new MiniGameScene(this);
    requester = new HttpRequester(this);
    titleTune = new MidiPlayer(this, "TITLE");
    raceTune = new MidiPlayer(this, "RACE");
    showTitle();
  }

  public Image loadImage(String name)
  {
    DataReader reader = loadResource(name);
    if (reader == null)
      return null;
    return Image.createImage(reader.data, 0, reader.size());
  }

  public String getText(int index)
  {
    return texts[index];
  }

  public int getTextWidth(String text, int font, boolean space)
  {
    return textFont.stringWidth(text);
  }

  /**
   * colour is 0, 4, 8, 12 or 16; align 1 draws the text space/2 pixels right of x.
   */
  public void drawText(Graphics g, String text, int x, int y, int font, int colour, int align, int space)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setFont(textFont);
    // The shift maps colour codes to table slots: 0, 4, 8, 12 and 16 pick entries 0 to 4, so 12
    // picks the fourth colour.
    g.setColor(TEXT_COLOURS[colour >> 2]);
    if (align == 1)
      x += space / 2;
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public void drawBackground(Graphics g, String name)
  {
    g.setColor(0x102040);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  /**
   * Answers 0..n-1, and 0 when n is 0 or less.
   */
  public int random(int n)
  {
    // java.util.Random.nextInt throws for a bound of 0 or less, hence the guard.
    if (n <= 0)
      return 0;
    return rand.nextInt(n);
  }

  /**
   * The sine of an angle in degrees, times 256.
   */
  public static int sin(int degrees)
  {
    // The remainder keeps negative angles negative, which sine handles; the product is truncated
    // toward zero, so sin(90) is 256 but sin(30) is 127, as the double product falls just under
    // 128.
    return (int)(Math.sin(Math.toRadians(degrees % 360)) * 256);
  }

  public void clearKeys()
  {
    key0 = key1 = key2 = key3 = key4 = key5 = key6 = key7 = key8 = key9 = false;
    keyLeft = keyRight = keyUp = keyDown = keyFire = startKey = false;
  }

  protected void keyPressed(int keyCode)
  {
    setKey(keyCode, true);
  }

  protected void keyReleased(int keyCode)
  {
    setKey(keyCode, false);
  }

  /**
   * Number keys and the left soft key are matched by raw code first and return, so a digit never
   * also sets a direction flag; that is why menu and the race test key2, key8 and the rest beside
   * the directions.
   */
  private void setKey(int keyCode, boolean held)
  {
    switch (keyCode)
    {
    case KEY_NUM0: key0 = held; return;
    case KEY_NUM1: key1 = held; return;
    case KEY_NUM2: key2 = held; return;
    case KEY_NUM3: key3 = held; return;
    case KEY_NUM4: key4 = held; return;
    case KEY_NUM5: key5 = held; return;
    case KEY_NUM6: key6 = held; return;
    case KEY_NUM7: key7 = held; return;
    case KEY_NUM8: key8 = held; return;
    case KEY_NUM9: key9 = held; return;
    case SOFT_LEFT: startKey = held; return;
    }
    switch (getGameAction(keyCode))
    {
    case UP: keyUp = held; break;
    case DOWN: keyDown = held; break;
    case LEFT: keyLeft = held; break;
    case RIGHT: keyRight = held; break;
    case FIRE: keyFire = held; break;
    }
  }

  public void onResponse(String response)
  {
    this.response = response;
  }

  public void onFailure()
  {
    failed = true;
  }

  protected void tick()
  {
    int picked;
    switch (gameState)
    {
    // Title entries are texts 0..5: the first three start a race in the mode at the same index of
    // RACE_MODES, 3 opens the mini-games, 4 fetches the scores and 5 quits.
    case STATE_TITLE:
      picked = menu();
      if (picked >= 0 && picked < 3)
      {
        mode = RACE_MODES[picked];
        heading = getText(picked);
        setScreen(STATE_TRACKS, TRACK_ENTRIES);
      }
      else if (picked == 3)
        showGames();
      else if (picked == 4)
        requestScores();
      else if (picked == 5)
        shutdown();
      break;

    case STATE_TRACKS:
      picked = menu();
      if (picked == -2)
        showTitle();
      else if (picked >= 0)
      {
        track = picked;
        lanes = mode == 9 ? new int[] {0} : new int[] {0, 1, 2, 3};
        startRace(false);
      }
      break;

    case STATE_LOADING:
      // Called again each tick until it answers true; only then does the race screen take over.
      if (view.load(retry, lanes.length - 1, mode != 9, 200, 300, 220, 3, 0, lanes, track, mode, screenWidth, screenHeight))
        setScreen(STATE_RACE, null);
      break;

    case STATE_RACE:
      view.tick();
      int kart = view.queryValue(0, 0);
      if (view.state == 2)
      {
        // stat 5: 1 finished, 2 out
        int status = view.queryValue(5, kart);
        if (status != 0)
        {
          view.state = status == 1 ? 4 : 3;
          view.stateTimer = 0;
        }
      }
      // Stat 21 answers 4 once the race ends with a finish and 3 once it ends with the kart out;
      // any other value keeps the race running.
      int result = view.queryValue(21, 0);
      if (result == 4)
      {
        // Second of four at 1:05:07, for example, appends " 2/4  1:05:07" to text 19.
        heading = new StringBuffer().append(getText(19)).append(' ').append(view.queryValue(2, kart)).append('/')
            .append(lanes.length).append("  ").append(clock()).toString();
        setScreen(STATE_RESULTS, FINISH_ENTRIES);
      }
      else if (result == 3)
      {
        // Out of time when the clock ended the race, else out.
        heading = getText(view.queryValue(5, kart) == 2 ? 20 : 21);
        // The out menu lacks entry 23, so only a finished race can send a score.
        setScreen(STATE_RESULTS, OUT_ENTRIES);
      }
      break;

    case STATE_RESULTS:
      picked = menu();
      if (picked >= 0)
      {
        // Entry 22 restarts the race, 23 asks for a name to send a score, and any other (24)
        // releases the race view and returns to the title.
        if (entries[picked] == 22)
          startRace(true);
        else if (entries[picked] == 23)
          askName();
        else
        {
          view.release();
          showTitle();
        }
      }
      break;

    case STATE_GAMES:
      picked = menu();
      if (picked == -2)
        showTitle();
      else if (picked >= 0)
      {
        miniGame = entries[picked] - 12;
        heading = getText(entries[picked]);
        setScreen(STATE_LEVELS, LEVEL_ENTRIES);
      }
      break;

    case STATE_LEVELS:
      picked = menu();
      if (picked == -2)
        showGames();
      else if (picked >= 0)
      {
        scene.init(miniGame, picked);
        setScreen(STATE_PLAYING, null);
        playTune(raceTune);
      }
      break;

    case STATE_PLAYING:
      // A false update judged a key: the keys are cleared so that one press counts once.
      if (!scene.update())
        clearKeys();
      if (scene.state == 2 || scene.state == 4)
      {
        heading = getText(scene.state == 2 ? 25 : 26);
        setScreen(STATE_GAME_OVER, NO_ENTRIES);
      }
      break;

    case STATE_GAME_OVER:
      // With NO_ENTRIES the choice stays 0, so fire answers 0 and leaves; the soft key answers -2
      // and is ignored here.
      if (menu() == 0)
      {
        scene.releaseResources();
        showGames();
      }
      break;

    case STATE_SCORES:
      picked = menu();
      // Order matters: the answer to a score submission starts the table request instead of being
      // shown as a table.
      if (submitting && response != null)
        requestScores();
      else if (failed)
      {
        heading = getText(28);
        // With no entries fire answers 0, which retries the same request; the soft key gives up.
        if (picked == 0)
        {
          failed = false;
          heading = getText(27);
          requester.restart();
        }
        else if (picked == -2)
          showTitle();
      }
      else if (response == null)
      {
        if (picked == -2)
        {
          requester.stop();
          showTitle();
        }
      }
      else
      {
        heading = getText(4);
        if (picked != -1)
          showTitle();
      }
      break;
    }
  }

  public void paint(Graphics g)
  {
    g.setClip(0, 0, screenWidth, screenHeight);
    // The race view stays behind the results menu and the name screen, the scene behind the
    // game-over box; other screens get the plain background.
    if (gameState == STATE_RACE || gameState == STATE_RESULTS || gameState == STATE_NAME)
      view.paint(g);
    else if (gameState == STATE_PLAYING || gameState == STATE_GAME_OVER)
      scene.paint(g);
    else
      drawBackground(g, "");

    if (gameState == STATE_SCORES)
      drawScores(g);
    else if (entries != null)
      drawMenu(g);
  }

  public void commandAction(Command command, Displayable displayable)
  {
    display.setCurrent(this);
    if (command == okCommand)
    {
      int kart = view.queryValue(0, 0);
      // Turns place into points, higher for better: with four karts first place scores 4 and last
      // place 1.
      int score = lanes.length - view.queryValue(2, kart) + 1;
      String url = requester.buildSubmitUrl(90, score, nameBox.getString(), System.getProperty("microedition.platform"), clock());
      view.release();
      submitting = true;
      waitFor(url);
    }
    else
      gameState = STATE_RESULTS;
  }

  /**
   * The one menu routine: up/down move the choice, fire answers it, the soft key answers -2;
   * otherwise -1. Each press is judged once.
   */
  private int menu()
  {
    // Up from choice 0 in three entries wraps to (0 + 3 - 1) % 3 = 2. Up and down together cancel
    // out, the soft key wins over fire, and with no entries fire still answers 0.
    int picked = -1;
    int count = entries.length;
    if (count > 0 && (keyUp || key2))
      choice = (choice + count - 1) % count;
    if (count > 0 && (keyDown || key8))
      choice = (choice + 1) % count;
    if (keyFire || key5)
      picked = choice;
    if (startKey)
      picked = -2;
    // Clearing here makes each press count once, since keyPressed sets a flag again only on a
    // fresh press.
    clearKeys();
    return picked;
  }

  private void setScreen(int state, int[] entries)
  {
    gameState = state;
    this.entries = entries;
    choice = 0;
    clearKeys();
  }

  private void showTitle()
  {
    playTune(titleTune);
    heading = null;
    setScreen(STATE_TITLE, TITLE_ENTRIES);
  }

  private void showGames()
  {
    // Two passes: the first counts the playable modes 0..6 to size the array, the second fills it
    // with text indexes 12 + mode.
    playTune(titleTune);
    int count = 0;
    for (int i = 0; i < 7; i++)
      if (MiniGameScene.isPlayableMode(i))
        count++;
    int[] games = new int[count];
    count = 0;
    for (int i = 0; i < 7; i++)
      if (MiniGameScene.isPlayableMode(i))
        games[count++] = 12 + i;
    heading = getText(3);
    setScreen(STATE_GAMES, games);
  }

  private void startRace(boolean again)
  {
    retry = again;
    heading = getText(32);
    setScreen(STATE_LOADING, NO_ENTRIES);
    playTune(raceTune);
  }

  private void askName()
  {
    if (nameBox == null)
    {
      // Built once and kept, so the name typed last time is offered again; at most 12 characters.
      nameBox = new TextBox(getText(29), "", 12, TextField.ANY);
      okCommand = new Command(getText(30), Command.OK, 1);
      backCommand = new Command(getText(31), Command.BACK, 1);
      nameBox.addCommand(okCommand);
      nameBox.addCommand(backCommand);
      nameBox.setCommandListener(this);
    }
    gameState = STATE_NAME;
    display.setCurrent(nameBox);
  }

  private void requestScores()
  {
    submitting = false;
    waitFor(requester.buildGetUrl(90, 10));
  }

  private void waitFor(String url)
  {
    response = null;
    failed = false;
    heading = getText(27);
    setScreen(STATE_SCORES, NO_ENTRIES);
    requester.startRequest(url);
  }

  private void playTune(MidiPlayer tune)
  {
    // play is called only when this tune is not already activeMidi, so moving among title screens
    // does not restart a tune that is playing.
    if (activeMidi != tune)
      tune.play(-1);
  }

  /**
   * The race clock as the HUD shows it, m:ss:hh.
   */
  private String clock()
  {
    // Seconds and tenths are padded to two digits: 1, 5 and 7 give "1:05:07".
    StringBuffer text = new StringBuffer().append(view.minutes).append(':');
    if (view.seconds <= 9)
      text.append('0');
    text.append(view.seconds).append(':');
    if (view.tenths <= 9)
      text.append('0');
    return text.append(view.tenths).toString();
  }

  private void drawCentred(Graphics g, String text, int y, int colour)
  {
    // With align 1 the x becomes (screen width - text width) / 2: a 60-pixel text on a 176-pixel
    // screen starts at 58.
    drawText(g, text, 0, y, 0, colour, 1, screenWidth - getTextWidth(text, 0, false));
  }

  private void drawMenu(Graphics g)
  {
    // A heading takes two lines, itself and a gap. With step 16, five entries and a heading make
    // seven lines, so on a 208-pixel screen the text starts at (208 - 112) / 2 = 48, the box 4
    // pixels above.
    int step = fontHeight + 4;
    int lines = entries.length + (heading == null ? 0 : 2);
    int y = (screenHeight - lines * step) >> 1;
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0x306050);
    g.fillRect(0, y - 4, screenWidth, lines * step + 4);
    if (heading != null)
    {
      drawCentred(g, heading, y, 12);
      y += step << 1;
    }
    for (int i = 0; i < entries.length; i++)
    {
      drawCentred(g, getText(entries[i]), y, i == choice ? 8 : 0);
      y += step;
    }
  }

  /**
   * The heading, then the table's rows once they are in: name, score and time, one a line.
   */
  private void drawScores(Graphics g)
  {
    // Only the heading shows while a score is being sent, after a failure or before the answer.
    int y = fontHeight;
    drawCentred(g, heading, y, 12);
    if (submitting || failed || response == null)
      return;
    int start = 0;
    while (start < response.length())
    {
      int end = response.indexOf('\n', start);
      if (end == -1)
        end = response.length();
      String row = response.substring(start, end);
      // Rows lacking two tabs are skipped: with no tab or only one, tab2 comes out -1.
      int tab = row.indexOf('\t');
      int tab2 = row.indexOf('\t', tab + 1);
      if (tab2 > 0)
      {
        y += fontHeight + 2;
        String score = row.substring(tab + 1, tab2);
        String time = row.substring(tab2 + 1);
        drawText(g, row.substring(0, tab), 4, y, 0, 0, 0, 0);
        // The score is right-aligned at five eighths of the width and the time 4 pixels from the
        // right edge.
        drawText(g, score, screenWidth * 5 / 8 - getTextWidth(score, 0, false), y, 0, 8, 0, 0);
        drawText(g, time, screenWidth - 4 - getTextWidth(time, 0, false), y, 0, 0, 0, 0);
      }
      start = end + 1;
    }
  }

  private static final int SOFT_LEFT = -6;
  private static final int[] TEXT_COLOURS = {0xFFFFFF, 0xFF4040, 0xFFFF00, 0xC0FFFF, 0xE0E0E0};
  private static final int[] RACE_MODES = {0, 8, 9};
  private static final int[] NO_ENTRIES = {};
  private static final int[] TITLE_ENTRIES = {0, 1, 2, 3, 4, 5};
  private static final int[] TRACK_ENTRIES = {6, 7, 8, 9};
  private static final int[] LEVEL_ENTRIES = {10, 11};
  private static final int[] FINISH_ENTRIES = {22, 23, 24};
  private static final int[] OUT_ENTRIES = {22, 24};

  private static final int STATE_TITLE     = 0,
                           STATE_TRACKS    = 1,
                           STATE_LOADING   = 2,
                           STATE_RACE      = 3,
                           STATE_RESULTS   = 4,
                           STATE_GAMES     = 5,
                           STATE_LEVELS    = 6,
                           STATE_GAME_OVER = 7,
                           STATE_NAME      = 8,
                           STATE_SCORES    = 9,
                           STATE_PLAYING   = 50;
}
