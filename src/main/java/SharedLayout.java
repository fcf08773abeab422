/**
 * Horizontal screen midpoint by shifting, alongside the default height from ViewConstants.
 */
interface SharedLayout {
    int halfWidthShared = Screen.screenWidth >> 1;
    int sharedHeight = ViewConstants.defaultHeight;
}
