interface LayoutOffsets {
    int headerHeight  = Viewport.width - 22;
    int rowCountBase  = Panel.offset - 1;
    int headerOffset  = LayoutOffsets.headerHeight;
    int rowCountPadded = Panel.offset + 46 + 1;
    /**
     * Subtraction binds tighter than the shift, so this halves width minus 124; width 640 gives
     * 258 plus 58, which is 316.
     */
    int sidebarWidth  = (Viewport.width - 124 >> 1) + 58;
    int sidebarOffset = (Screen.width - 102 >> 1) + 47;
    int contentTop    = Screen.height - 20;
    /**
     * Works out to Screen.height minus 28.
     */
    int contentOffset = ScreenLayout.baseRowHeight + 52 - 3;
    // width divided by 6, rounded up
    int columnCount   = Screen.width % 6 != 0 ? Screen.width / 6 + 1 : Screen.width / 6;
    int halfColumnWidth = Screen.width >> 1;
    int contentBottom = Screen.height - 8;
    int listTop       = Screen.height - 78;
    int halfListOffset = (Screen.width >> 1) - 14;
    int toolbarOffset = Screen.width - 10;
    int toolbarWidth  = Screen.width - 7;
    int statusOffset  = Screen.height - 18;
    int halfStatusHeight = Screen.width >> 1;
}
