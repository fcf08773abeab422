/**
 * Defaults of a view: the full screen height, and no inset from its edges.
 */
interface ViewConstants
{
  int defaultHeight = Screen.screenHeight;
  int defaultInset = 0;
}
