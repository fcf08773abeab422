/**
 * The choice screen of scripted talks on the 176 by 205 screen: the player's box, 140 by 46, at
 * (halfWidthMinus140, heightMinus67), down to heightMinus21, with the player's portrait at its
 * bottom left; the other speaker's box, 140 wide and 28 high or more, at (halfWidthMinus140Alias,
 * heightMinus107) growing upwards, right edge widthMinus18, with that speaker's portrait at its
 * bottom right (widthMinus18, heightMinus79).
 */
interface Bounds
{
  /**
   * Centres a 140-wide strip: (176-140)>>1 = 18.
   */
  int halfWidthMinus140 = Screen.screenWidth - 140 >> 1;
  /**
   * 205-46-21 = 138; the lines below build on this, giving 98, 126 and 184.
   */
  int heightMinus67 = Screen.screenHeight - 46 - 21;
  int halfWidthMinus140Alias = halfWidthMinus140;
  int heightMinus107 = heightMinus67 - 28 - 12;
  int heightMinus21 = heightMinus67 + 46;
  int widthMinus18 = Screen.screenWidth - 18;
  int heightMinus79 = heightMinus107 + 28;
  int themeStart = Theme.themeStart;
  int themeEnd = Theme.themeEnd;
  int themeMiddle = Theme.themeMiddle;
  int themeLast = Theme.themeLast;
  /**
   * The list's scroll arrows stand 14 pixels in from the player's box's right edge, x 144, on its
   * top and bottom edges (heightMinus67 and heightMinus21).
   */
  int scrollUpX = widthMinus18 - 14;
  int scrollDownX = widthMinus18 - 14;
}
