interface FractionHeights {
    /**
     * Multiplies before dividing, truncating: height 600 and 601 both give 450.
     */
    int threeQuarterHeight = DisplayMetrics.height * 3 / 4;
    int fiveSixthsHeight = DisplayMetrics.height * 5 / 6;
    int halfHeightFraction = DisplayMetrics.height / 2;
    int fifthHeight = DisplayMetrics.height / 5;
    int quarterHeight = DisplayMetrics.height / 4;
}
