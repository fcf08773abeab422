/**
 * Offsets computed once from the screen size; subtraction binds before the shift, so a width of
 * 800 gives (800 - 220) >> 1 = 290.
 */
interface ButtonLayout {
    int halfWidthMinus220 = Screen.screenWidth - 220 >> 1;
    int heightMinus103 = Screen.screenHeight - 58 - 45;
    int alignedHalfWidth = halfWidthMinus220;
    int heightMinus168 = heightMinus103 - 45 - 20;
    int heightMinus45 = heightMinus103 + 58;
    int widthMinus70 = Screen.screenWidth - 70;
    int heightMinus123 = heightMinus168 + 45;
}
