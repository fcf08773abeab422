/**
 * Gives the full screen width, 176, and the height less 12, 193.
 */
interface Sizes
{
  int width = Screen.screenWidth;
  int heightMinus12 = Screen.screenHeight - 12;
}
