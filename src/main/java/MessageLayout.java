/**
 * Where the rescue screen of the 176 by 205 screen puts its message: centred at x 88, with its
 * base at y 154, the portrait frame 30 pixels above and the continue prompt 20 below.
 */
interface MessageLayout
{
  int x = Screen.screenWidth >> 1;
  int y = Screen.screenHeight - 51;
}
