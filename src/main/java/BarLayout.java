/**
 * The pursuit bar along the top of the 176 by 205 screen, and the heights of the message strip
 * drawn with it in one chase.
 */
interface BarLayout
{
  /**
   * Two markers stand either side of the centre, apart by the distance of their actors times
   * scale / 6318 (in 8-bit fixed point), and no further right than x 161 (maxOffset), mirroring
   * the left limit of 15.
   */
  int scale = Screen.screenWidth - 30;
  int maxOffset = Screen.screenWidth - 15 << 8;
  /**
   * The label cell and the text box of the message strip are 28 pixels high: two 12-pixel lines
   * from 5 pixels below its top.
   */
  int labelHeight = 28;
  int boxHeight = 28;
}
