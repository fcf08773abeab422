/**
 * Stand-in for an outside service, not available here: the menu entry that advertises the maker's
 * other games, which runs as its own screen (state 22). This stand-in reports that the service is
 * not available, so World disables that menu entry; if the screen is ever entered, it ends at
 * once and World returns to the main menu.
 */
import javax.microedition.lcdui.Graphics;

public class Renderer
{
  /**
   * Hands the service the MIDlet, the canvas and the screen size; there is nothing to hand them to.
   */
  public static void init(Object midlet, Object canvas, int width, int height)
  {
  }

  public static boolean isAvailable()
  {
    return false;
  }

  /**
   * Whether the service marks its menu entry as new; never, as it is not here.
   */
  public static boolean isActive()
  {
    return false;
  }

  /**
   * Opens the service's screen under the given title; there is no screen to open.
   */
  public static void start(String title, int mode)
  {
  }

  /**
   * Passes one key to the service's screen and tells whether that screen is done: with no
   * service, it is done at once.
   */
  public static boolean handleKey(int key)
  {
    return true;
  }

  public static void paint(Graphics g)
  {
  }
}
