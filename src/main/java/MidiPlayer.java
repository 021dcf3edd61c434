/*
 * Plays a MIDI resource loaded once by the constructor, building a new MMAPI Player on each play
 * or restart. game.activeMidi records the current player: play releases the previous one first,
 * restart reuses the stored loop count, and release stops the player and clears activeMidi.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MidiPlayer
{
  protected Player player;
  private Game game;
  private DataReader midi;
  /**
   * Loop count from the last play, which restart passes to the new player.
   */
  private int loops;

  protected MidiPlayer(Game game, String fileName)
  {
    this.game = game;
    midi = this.game.loadResource(fileName);
  }

  public void play(int count)
  {
    try
    {
      loops = count;

      if (game.activeMidi != null)
      {
        game.activeMidi.release();
      }

      player = Manager.createPlayer(new ByteArrayInputStream(midi.data, 0, midi.size()), "audio/midi");
      player.realize();

      player.setLoopCount(count);
      player.start();
      game.activeMidi = this;

    }
    catch (Exception e)
    {
    }
  }

  public void restart()
  {
    try
    {
      player = Manager.createPlayer(new ByteArrayInputStream(midi.data, 0, midi.size()), "audio/midi");
      player.realize();
      player.setLoopCount(loops);
      player.start();
      game.activeMidi = this;
    }
    catch (Exception e)
    {
    }
  }

  public void stop()
  {
    try
    {
      // Needs a live player, since player is set to null afterwards; release checks for null
      // instead.
      player.stop();
      player.close();
      player = null;
    }
    catch (MediaException e)
    {
    }
  }

  public void release()
  {
    try
    {
      // A player that stop has already closed is not stopped again.
      if (player != null)
      {
        player.stop();
        player.close();
      }
      game.activeMidi = null;
      player = null;
    }
    catch (MediaException e)
    {
    }
  }
}
