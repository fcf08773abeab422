/**
 * Holds half the screen width, 88, and Theme's themeLength.
 */
interface Offsets
{
  int halfWidthOffset = Screen.screenWidth >> 1;
  int themeLength = Theme.themeLength;
}
