/**
 * Horizontal extent of the screen-wide strips (the loading bar and the theme band that Bounds and
 * Offsets name): they run from the left edge across the whole 176-pixel width.
 */
interface Theme
{
  /**
   * The loading bar's frames start at the left edge; its filled part is clipped to the progress.
   */
  int barX = 0;
  int themeStart = 0;
  int themeLength = Screen.screenWidth;
  int themeEnd = Screen.screenWidth;
  int themeMiddle = Screen.screenWidth >> 1;
  int themeLast = Screen.screenWidth - 1;
}
