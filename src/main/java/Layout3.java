/**
 * The three-tab briefing panel on the 176 by 205 screen: the tab bar and its labels, and the icon,
 * title and text of each entry of the second and third tabs (text wrapped to 120 pixels).
 */
interface Layout3
{
  int tabBarX = Screen.screenWidth >> 1;
  /**
   * Tab labels centred at x 38, 84 and 131.
   */
  int firstTabX = (Screen.screenWidth >> 1) - 50;
  int secondTabX = (Screen.screenWidth >> 1) - 4;
  int thirdTabX = (Screen.screenWidth >> 1) + 43;
  /**
   * Entry icon at x 23, title from x 38, text from x 40 (to 160).
   */
  int slotIconX = 23;
  int slotTitleX = 38;
  int slotTextX = 40;
}
