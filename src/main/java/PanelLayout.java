interface PanelLayout {
    /**
     * All values are fixed at interface initialization.
     */
    int halfWidth = DisplayMetrics.width >> 1;
    /**
     * Subtraction runs before the shift: height 600 gives (600 - 130) >> 1 = 235.
     */
    int halfHeightMinus130 = DisplayMetrics.height - 130 >> 1;

    int halfWidthMinus200 = DisplayMetrics.width - 200 >> 1;
    int topHalf = halfHeightMinus130;

    int halfWidthPlus200 = DisplayMetrics.width + 200 >> 1;
    int bottomHalf = halfHeightMinus130;

    int halfHeightPlus130 = DisplayMetrics.height + 130 >> 1;
    int leftHalf = halfWidthMinus200;
    int rightHalf = halfHeightPlus130;
    int rightBand = halfWidthPlus200;
    int bottomBand = halfHeightPlus130;
    int leftBand = halfWidthMinus200;

    int halfHeight = DisplayMetrics.height >> 1;
    int rightEdge = halfWidthPlus200;
}
