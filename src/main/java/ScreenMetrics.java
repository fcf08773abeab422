interface ScreenMetrics {
    int width = DisplayMetrics.width;
    /**
     * Evaluated once at initialization; height 600 gives 581.
     */
    int heightMinus19 = DisplayMetrics.height - 19;
}
