import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race itself.
 */
public class RaceTrack
{
  public int trackPosition;
  public int offsetX, offsetY;
  public int trackId;
  public int gameMode;
  public int eventTimer;

  public RaceTrack(GameEngine engine)
  {
  }

  public void setup(boolean flag, int mode, int track, int pos, boolean flag2, int width, int height, int p2, int p3, int p4, int level, int[] lanes, int distance, Sprite itemsAnim, Sprite[][] frames, Image stars, Sprite spikeAnim, Sprite[] explosions, Sprite brockAnim, Sprite missileAnim, Image positions, Image bannerImage)
  {
    trackId = track;
    gameMode = mode;
  }

  public void release()
  {
  }

  public int getKartStat(int stat, int kart)
  {
    return 0;
  }

  public void setPosition(int position)
  {
  }

  public void tick()
  {
  }

  public void render(Graphics g)
  {
  }
}
