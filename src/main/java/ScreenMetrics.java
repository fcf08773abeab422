/**
 * Screen width and screen height less 19, read when this interface initializes.
 */
interface ScreenMetrics {
    int width = Screen.screenWidth;
    int heightMinus19 = Screen.screenHeight - 19;
}
