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
}
