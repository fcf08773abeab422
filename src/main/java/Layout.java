/**
 * The 35-pixel speech box of scripted dialogs (drawn by drawHeaderPanel, and as the hint box in a
 * menu, 40 pixels higher) and the width level titles are fitted to, on the 176 by 205 screen.
 */
interface Layout
{
  /**
   * The box is 140 wide, centred: x 18 to 158; its text is wrapped to boxWidth - 34.
   */
  int boxWidth = 140;
  int boxX = Screen.screenWidth - boxWidth >> 1;
  /**
   * The lower position stands on the 20-pixel soft-key strip: y 150 to 185. The normal one sits
   * right above it: y 115 to 150.
   */
  int boxYAlt = Screen.screenHeight - 20 - 35;
  int boxY = boxYAlt - 35;
  /**
   * Level and menu titles are cut to 136 pixels.
   */
  int titleWidth = Screen.screenWidth - 40;
}
