/**
 * The engine's frame timer. World's runFrame calls update() last in every frame: it waits out what
 * is left of the frame period and records how long the frame lasted, which World's timers add up
 * in the next frame. The game thread (MathUtil.run) sets the first frame's start.
 */
public class Sound
{
  /**
   * Ends the frame. A frame that took 20 of its 50 ms waits 30 ms more, and the next frame reads
   * a frameTime of 50; a frame that overran is not waited for and reads its own length.
   */
  public static void update()
  {
    long now = System.currentTimeMillis();
    int rest = MathUtil.FRAME_MILLIS - (int) (now - MathUtil.frameStart);
    if (rest > 0)
    {
      try
      {
        Thread.sleep(rest);
      }
      catch (InterruptedException e)
      {
      }
      now = System.currentTimeMillis();
    }
    MathUtil.frameTime = (int) (now - MathUtil.frameStart);
    MathUtil.frameStart = now;
  }
}
