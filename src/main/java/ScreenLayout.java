/**
 * The choice menu of the 176 by 205 screen, as (x, y) pairs: the 102-wide panel frame at
 * (bandStart, baseRowHeight) for up to two choices, the 124-wide one at (gutterWidth,
 * baseRowOffset) for more; the actor's name with its base at (halfPanelHeight, baseRowPadded) and
 * the choice's name at (gutterOffset, footerOffset). Screens that only centre a line use
 * halfPanelHeight and footerOffset as well.
 */
interface ScreenLayout {
    int bandStart     = LayoutOffsets.sidebarOffset;
    /**
     * Equals Screen.screenHeight minus 77; interface fields are constants fixed once, when the interface
     * initializes.
     */
    int baseRowHeight = Screen.screenHeight - 52 - 25;
    int gutterWidth   = LayoutOffsets.sidebarWidth;
    int baseRowOffset = ScreenLayout.baseRowHeight;
    int halfPanelHeight = Screen.screenWidth >> 1;
    int baseRowPadded = ScreenLayout.baseRowHeight + 8;
    int gutterOffset  = ScreenLayout.halfPanelHeight;
    int footerOffset  = LayoutOffsets.contentOffset;
    /**
     * Text wrapped across the whole screen width.
     */
    int textWidth     = Screen.screenWidth;
}
