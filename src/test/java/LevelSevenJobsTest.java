/*
 * Plays level 7's aiming and shooting as a player meets them, from Select level: the suspect's
 * digit QTE lost, then won into the aim, steered onto him and fired in time; the rifle's sniper
 * screen, its crosshair on the screen and the blocks of the zones hit (beside the target and on
 * it); the cabinet's aim at the robber, which runs out of time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelSevenJobsTest {
    /** MicroEmulator's codes of the keys 1, 2 and 9. */
    static final int ONE = 49, TWO = 50, NINE = 57;

    @Test(timeout = 150000)
    public void theDigitsTheSniperAndTheAim() throws Exception {
        Levels.select(1, 2, 7);

        // The suspect: a digit QTE (code 12) first; a wrong digit runs the fail block.
        Levels.use(Player.UP, 7);
        assertEquals(6, Player.number("qteKind"));
        Player.press(NINE);
        LevelSixJobsTest.says(606);
        // Won, the aim follows (gameMode 23, then 13): steered onto him, locked and fired in time,
        // it runs the success block.
        Player.press(Player.FIVE);
        Player.press(ONE);
        Player.press(TWO);
        Levels.waitMode(13);
        int x = Screen.screenWidth >> 1;
        int y = Screen.screenHeight - 74;
        int held = 0;
        while (!Boolean.TRUE.equals(Player.field("cursorHidden"))) {
            int dx = Player.number("centerX") - x;
            int dy = Player.number("centerY") - y;
            int key = dy < -2 ? Player.DOWN : dy > 2 ? Player.UP : dx < -2 ? Player.RIGHT : dx > 2 ? Player.LEFT : 0;
            if (key != held) {
                if (held != 0) {
                    GameMidlet.instance.keyReleased(held);
                }
                if (key != 0) {
                    GameMidlet.instance.keyPressed(key);
                }
                held = key;
            }
            Thread.sleep(5);
        }
        if (held != 0) {
            GameMidlet.instance.keyReleased(held);
        }
        Sprite fire = (Sprite) Player.field("buttonFire");
        while (fire.frame < 23 || fire.frame > 25) {
            Thread.sleep(5);
        }
        Player.press(Player.FIVE);
        LevelSixJobsTest.says(605);

        // The rifle: the sniper screen (gameMode 14); once its intro is over, 5 stops the sweep
        // across, then down, which reads the zone under the shot (above the target zone 0), and
        // then runs the zone's block.
        Levels.use(Player.RIGHT, 3);
        Levels.waitMode(14);
        while (Player.number("offsetX") != 41) {
            Thread.sleep(20);
        }
        Player.press(Player.FIVE);
        Player.press(Player.FIVE);
        assertEquals(43, Player.number("offsetX"));
        assertEquals(0, Player.number("offsetY"));
        // The crosshair that follows the aim stands on the screen.
        assertTrue(Player.number("targetY") < Screen.screenHeight);
        Player.press(Player.FIVE);
        LevelSixJobsTest.says(608);
        // Again, the shot stopped at the target's centre (x 99, y 156): zone 1, its block.
        Player.press(Player.FIVE);
        Levels.waitMode(14);
        while (Player.number("offsetX") != 41 || Math.abs(Player.number("sweepX") - 99) > 2) {
            Thread.sleep(5);
        }
        Player.press(Player.FIVE);
        while (Player.number("sweepY") < 154) {
            Thread.sleep(5);
        }
        Player.press(Player.FIVE);
        assertEquals(1, Player.number("offsetY"));
        Player.press(Player.FIVE);
        LevelSixJobsTest.says(607);

        // The cabinet: the aim at the robber, left alone, runs out of time: the fail block.
        Player.holdUntil(Player.DOWN, () -> ((Actor) Player.field("playerUnit")).y >> 8 >= 78);
        Levels.use(Player.RIGHT, 2);
        Levels.waitMode(13);
        LevelSixJobsTest.says(606);
    }
}
