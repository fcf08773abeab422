interface SharedLayout {
    /**
     * Same value as PanelLayout.halfWidth; both fixed at initialization.
     */
    int halfWidthShared = DisplayMetrics.width >> 1;
    int sharedHeight = ViewConstants.defaultHeight;
}
