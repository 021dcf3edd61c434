import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frames of one image: squares side by side, so a frame is as wide as the image is high. Each
 * frame keeps a zoom in percent, 100 being its natural size.
 */
public class Sprite
{
  private GameEngine engine;
  private Image image;
  private int[] pixels;
  private int size;
  private int[] zooms;

  public Sprite(GameEngine engine)
  {
    this.engine = engine;
  }

  /**
   * Takes image, or loads the image called name when image is null.
   */
  public void init(String name, Image image)
  {
    if (image == null)
      image = engine.loadImage(name);
    this.image = image;
    // A frame is a square as high as the image. The frame count is width divided by height,
    // rounded down, so a 100 by 32 image gives 3 frames and its last 4 columns are never drawn.
    size = image.getHeight();
    // read once, for zoomed draws
    pixels = new int[image.getWidth() * size];
    // The scan length is the image width, so pixel (px, py) is at py * width + px for every frame.
    image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), size);
    zooms = new int[image.getWidth() / size];
    for (int i = 0; i < zooms.length; i++)
      zooms[i] = 100;
  }

  public void release()
  {
    image = null;
    pixels = null;
  }

  public void setAnim(int frame, int zoom)
  {
    zooms[frame] = zoom;
  }

  public int width(int frame)
  {
    // Truncates, e.g. size 24 at zoom 150 gives 36 and at zoom 50 gives 12. Height always equals
    // width.
    return size * zooms[frame] / 100;
  }

  public int height(int frame)
  {
    return width(frame);
  }

  public void draw(Graphics g, int x, int y, int frame)
  {
    draw(g, x, y, frame, 0);
  }

  /**
   * transform is a drawRegion transform: 0 none, 2 mirrored.
   */
  public void draw(Graphics g, int x, int y, int frame, int transform)
  {
    int side = width(frame);
    // At natural size the platform draws the region and applies any transform itself.
    if (side == size)
    {
      g.drawRegion(image, frame * size, 0, size, size, transform, x, y, Graphics.TOP | Graphics.LEFT);
      return;
    }
    // A zoomed frame is scaled nearest-neighbour, only where the clip lets it show.
    int left = Math.max(x, g.getClipX());
    int top = Math.max(y, g.getClipY());
    int right = Math.min(x + side, g.getClipX() + g.getClipWidth());
    int bottom = Math.min(y + side, g.getClipY() + g.getClipHeight());
    // Also returns when zoom makes the side 0 or the frame lies wholly outside the clip.
    if (right <= left || bottom <= top)
      return;
    int[] scaled = new int[(right - left) * (bottom - top)];
    int i = 0;
    for (int yy = top; yy < bottom; yy++)
    {
      // Maps a screen row back to a source row, e.g. side 48 over size 24: screen row 5 reads
      // source row 2, offset to the frame's column.
      int row = ((yy - y) * size / side) * image.getWidth() + frame * size;
      for (int xx = left; xx < right; xx++)
      {
        int sx = (xx - x) * size / side;
        // In the zoomed path only transform 2 changes the result, by mirroring the column inside
        // the frame.
        if (transform == 2)
          sx = size - 1 - sx;
        scaled[i++] = pixels[row + sx];
      }
    }
    // processAlpha is true so transparent source pixels stay transparent.
    g.drawRGB(scaled, 0, right - left, left, top, right - left, bottom - top, true);
  }
}
