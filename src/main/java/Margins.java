/**
 * Holds half the screen width, 176 shifted right once, giving 88.
 */
interface Margins
{
  int halfWidth = Screen.screenWidth >> 1;
}
