/**
 * Screen-layout constants that World inherits: the centred modal dialog, the menu panel with its
 * titles and list, and the help pages. Every value follows from the 176 by 205 screen; the
 * comments give the result for that size.
 */
interface Collidable
{
  /**
   * The dialog box is 160 wide, centred: x 8 to 168. Its text is wrapped to dialogWidth - 20.
   */
  int dialogWidth = Screen.screenWidth - 16;
  int dialogX = Screen.screenWidth - dialogWidth >> 1;
  /**
   * Dialogs grow up and down from the middle of the screen, y 102.
   */
  int dialogCenterY = Screen.screenHeight >> 1;
  /**
   * The menu panel is 110 wide, centred: x 33 to 143 (its y 45 and height 131 are written where it
   * is drawn).
   */
  int panelX = Screen.screenWidth - 110 >> 1;
  /**
   * Titles drawn centred on the panel's top edge: 73 for the main menus, 82 for the pause menu.
   */
  int menuTitleX = (Screen.screenWidth >> 1) - 15;
  int pauseTitleX = (Screen.screenWidth >> 1) - 6;
  /**
   * The level list's scroll arrows sit on the screen's centre line, x 88.
   */
  int menuX = Screen.screenWidth >> 1;
  /**
   * The arrows beside the level header stand 56 pixels either side of the centre: x 32 and 144.
   */
  int arrowOffset = (Screen.screenWidth >> 1) - 32;
  /**
   * Width the level description texts are wrapped and measured to: 147, from x 8.
   */
  int textAreaWidth = Screen.screenWidth - 29;
  /**
   * Help pages: the text is wrapped to 154 and centred at x 88 around y 96 (pageY - 6); the page
   * counter is centred at x 88, y 186, between arrows 33 pixels to either side.
   */
  int pageWidth = Screen.screenWidth - 22;
  int pageX = Screen.screenWidth >> 1;
  int pageY = Screen.screenHeight >> 1;
  int pagerX = Screen.screenWidth >> 1;
  int pagerY = Screen.screenHeight - 19;
}
