/**
 * Holds layout offsets computed from Viewport.width, Panel.offset, Screen.screenWidth and
 * Screen.screenHeight, fixed once when the interface initializes; ScreenLayout reads
 * sidebarOffset, sidebarWidth and contentOffset. Subtraction binds tighter than >>, so a
 * screenWidth of 176 gives sidebarOffset (176 - 102 >> 1) + 47 = 37 + 47 = 84.
 */
interface LayoutOffsets {
    int headerHeight  = Viewport.width - 22;
    int rowCountBase  = Panel.offset - 1;
    int headerOffset  = LayoutOffsets.headerHeight;
    int rowCountPadded = Panel.offset + 46 + 1;
    int sidebarWidth  = (Viewport.width - 124 >> 1) + 58;
    int sidebarOffset = (Screen.screenWidth - 102 >> 1) + 47;
    int contentTop    = Screen.screenHeight - 20;
    /**
     * Works out to Screen.screenHeight minus 28.
     */
    int contentOffset = (Screen.screenHeight - 52 - 25) + 52 - 3;
    // width divided by 6, rounded up
    int columnCount   = Screen.screenWidth % 6 != 0 ? Screen.screenWidth / 6 + 1 : Screen.screenWidth / 6;
    int halfColumnWidth = Screen.screenWidth >> 1;
    int contentBottom = Screen.screenHeight - 8;
    int listTop       = Screen.screenHeight - 78;
    int halfListOffset = (Screen.screenWidth >> 1) - 14;
    int toolbarOffset = Screen.screenWidth - 10;
    int toolbarWidth  = Screen.screenWidth - 7;
    int statusOffset  = Screen.screenHeight - 18;
    int halfStatusHeight = Screen.screenWidth >> 1;
}
