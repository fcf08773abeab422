/**
 * Edges of a 200-wide span and a 130-tall span centred on the screen, plus both midpoints;
 * arithmetic binds before >> 1, so a width of 800 gives edges 300 and 500, and later names alias
 * these values.
 */
interface PanelLayout {
    int halfWidth = Screen.screenWidth >> 1;
    int halfHeightMinus130 = Screen.screenHeight - 130 >> 1;

    int halfWidthMinus200 = Screen.screenWidth - 200 >> 1;
    int topHalf = halfHeightMinus130;

    int halfWidthPlus200 = Screen.screenWidth + 200 >> 1;
    int bottomHalf = halfHeightMinus130;

    int halfHeightPlus130 = Screen.screenHeight + 130 >> 1;
    int leftHalf = halfWidthMinus200;
    int rightHalf = halfHeightPlus130;
    int rightBand = halfWidthPlus200;
    int bottomBand = halfHeightPlus130;
    int leftBand = halfWidthMinus200;

    int halfHeight = Screen.screenHeight >> 1;
    int rightEdge = halfWidthPlus200;
}
