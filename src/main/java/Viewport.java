/**
 * The final-shot screen on the 176 by 205 screen: where the target picture stands, the range of the
 * vertical aim sweep and the range of the crosshair that follows the aim. The horizontal sweep runs
 * from 30 to 120 (written in the sweep itself); every value is the 240 by 320 layout scaled to this
 * screen, but the crosshair's vertical range, which scaled would lie below the screen's bottom.
 */
interface Viewport
{
  int width = Screen.screenWidth;
  /**
   * The result label is centred on the screen.
   */
  int centerX = Screen.screenWidth >> 1;
  /**
   * Anchor of the target frame, which the hit test subtracts from the aim point.
   */
  int originX = Screen.screenWidth >> 1;
  int originY = 138;
  int aimMinY = 77;
  int aimMaxY = 191;
  /**
   * The crosshair moves from aimStartX to aimEndX as the aim crosses 30..120, and from aimStartY to
   * aimEndY as it crosses aimMinY..aimMaxY.
   */
  int aimStartX = 95;
  int aimEndX = 139;
  int aimStartY = 140;
  int aimEndY = 156;
}
