/**
 * Fixes the screen at 176 by 205 pixels and derives centre and edge values from it.
 */
interface Screen
{
  int screenWidth = Screen.initScreenWidth();  // Interface constant - evaluated once
  int screenHeight = Screen.initScreenHeight();
  int halfScreenWidth = screenWidth >> 1;
  int screenHeightMinus20 = screenHeight - 20;
  /**
   * Without the parentheses, + would bind before >>, giving 205>>26 = 0; as written it gives
   * 102+25 = 127.
   */
  int halfScreenHeightPlus25 = (screenHeight >> 1) + 25;
  
  static int initScreenWidth() {
    return 176;
  }
  
  static int initScreenHeight() {
    return 205;
  }
}
