/**
 * The "press a key" prompt of the story pages on the 176 by 205 screen: centred at x 88, y 183,
 * just above the soft-key strip.
 */
interface PromptLayout
{
  int x = Screen.screenWidth >> 1;
  int y = Screen.screenHeight - 22;
}
