/**
 * Fractions of screen height by integer division; multiplying first keeps three quarters from
 * truncating to zero.
 */
interface FractionHeights {
    int threeQuarterHeight = Screen.screenHeight * 3 / 4;
    int fiveSixthsHeight = Screen.screenHeight * 5 / 6;
    int halfHeightFraction = Screen.screenHeight / 2;
    int fifthHeight = Screen.screenHeight / 5;
    int quarterHeight = Screen.screenHeight / 4;
}
