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
}
