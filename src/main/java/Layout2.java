/**
 * The aiming mini-game on the 176 by 205 screen: the two bars whose middle is the target, the
 * range the moving mark is kept in, and the countdown and hint below them.
 */
interface Layout2
{
  /**
   * The left and right bars stand 17 pixels either side of the centre, on y 131; the target is
   * the point between them, (88, 131).
   */
  int aimBarX = (Screen.screenWidth >> 1) - 17;
  int aimBarY = Screen.screenHeight - 74;
  int aimBar2X = (Screen.screenWidth >> 1) + 17;
  int aimBar2Y = aimBarY;
  /**
   * The mark stays within x 37 to 139 and y 58 to 167; it starts, and starts again after a miss,
   * on the top row.
   */
  int minX = 37;
  int maxX = Screen.screenWidth - 37;
  int minY = 58;
  int maxY = Screen.screenHeight - 38;
  /**
   * Seconds left: one digit at x 80, or two at 72 and 88, on y 170.
   */
  int timerX = (Screen.screenWidth >> 1) - 8;
  int timerY = Screen.screenHeight - 35;
  /**
   * The hint text stands centred on the bottom edge area, its base at y 198.
   */
  int hintX = Screen.screenWidth >> 1;
  int hintY = Screen.screenHeight - 7;
}
