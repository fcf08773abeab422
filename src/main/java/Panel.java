/**
 * The bottom text panel: its top edge, 46 pixels above the 21-pixel soft-key strip, as in
 * Bounds.heightMinus67.
 */
interface Panel
{
  int offset = Screen.screenHeight - 46 - 21;
}
