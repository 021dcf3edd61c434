/**
 * The bytes of one resource, as Game.loadResource read them.
 */
public class DataReader
{
  /**
   * The whole resource; size() is always its length.
   */
  public byte[] data;

  public DataReader(byte[] data)
  {
    this.data = data;
  }

  public int size()
  {
    return data.length;
  }
}
