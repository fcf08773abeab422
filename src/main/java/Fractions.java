/**
 * Fractions of the 205-pixel screen height, each rounded down by integer division; 205*5/6 gives
 * 170.
 */
interface Fractions
{
  int threeQuartersHeight = Screen.screenHeight * 3 / 4;
  int fiveSixthsHeight = Screen.screenHeight * 5 / 6;
  int halfHeightFraction = Screen.screenHeight / 2;
  int fifthHeight = Screen.screenHeight / 5;
  int quarterHeight = Screen.screenHeight / 4;
}
