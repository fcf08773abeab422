/**
 * Centres a 146 by 102 box on the 176 by 205 screen, and the aliases repeat its edges.
 */
interface Geometry
{
  int halfWidth = Screen.screenWidth >> 1;
  /**
   * Subtraction binds before the shift, so (205-102)>>1 gives the top edge 51; bottom is 153, left
   * 15, right 161.
   */
  int halfHeightMinus102 = Screen.screenHeight - 102 >> 1;
  int halfWidthMinus146 = Screen.screenWidth - 146 >> 1;
  int halfHeightMinus102Alias = halfHeightMinus102;
  int halfWidthPlus146 = Screen.screenWidth + 146 >> 1;
  int altHalfHeightMinus102 = halfHeightMinus102;
  int halfHeightPlus102 = Screen.screenHeight + 102 >> 1;
  int halfWidthMinus146Alias = halfWidthMinus146;
  int halfHeightPlus102Alias = halfHeightPlus102;
  int halfWidthPlus146Alias = halfWidthPlus146;
  int halfHeightPlus102Alias2 = halfHeightPlus102;
  int halfWidthMinus146Alias2 = halfWidthMinus146;
  int halfHeight = Screen.screenHeight >> 1;
  int halfWidthPlus146Alias3 = halfWidthPlus146;
}
