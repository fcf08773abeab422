/*
 * Default value of World's screen notices (command 182): with no x given, a notice is drawn at
 * the middle of the screen's width.
 */
public class Palette {

    static final int DEFAULT = Screen.screenWidth >> 1;
}
