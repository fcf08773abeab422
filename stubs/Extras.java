/**
 * Stand-in for an outside service, not available here: the online prompt that asks players to rate
 * the game. It reports that it is not available, so the final dialog always returns to the main
 * menu.
 */
public class Extras
{
  public static boolean isAvailable()
  {
    return false;
  }

  /**
   * Tells the service that the player accepted the prompt; there is no service to tell.
   */
  public static void handleExtraAction()
  {
  }
}
