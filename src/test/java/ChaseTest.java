/*
 * Plays level 19's chase as a player does: opened by the main menu's key sequence and chosen in
 * Select level. Without gas the opponent gets away, the gauge empties and its block shows a line and
 * restarts the level; then up (gas) and left (steer) drive the leader into the opponent, whose catch
 * shows the results and loads level 20.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChaseTest {

    @Test(timeout = 120000)
    public void theChaseIsLostAndThenWon() throws Exception {
        Player.start();
        Player.waitState(6);
        for (char key : "667733".toCharArray()) {
            Player.press(key);
        }
        Player.choose(1);
        Player.waitState(7);
        for (int chapter = 0; chapter < 5; chapter++) {
            Player.press(Player.RIGHT);
        }
        Player.press(Player.FIVE);
        Player.waitDialog(41);
        Player.press(Player.FIVE);
        Levels.play(19);
        final Actor leader = (Actor) Player.field("cameraTarget2");
        final Actor opponent = (Actor) Player.field("camera2");

        // Lost: the leader stands, the opponent runs up the road until the gauge empties.
        Levels.waitMode(1);
        assertEquals(2370, leader.y >> 8);
        assertTrue("opponent at " + (opponent.y >> 8), (opponent.y >> 8) < 2000);
        Player.press(Player.FIVE);
        Levels.waitMode(0);
        assertTrue("restarted at " + (opponent.y >> 8), (opponent.y >> 8) > 2240);

        // Won: gas, steer left into the opponent's lane, and gas on until World counts the catch.
        GameMidlet.instance.keyPressed(Player.UP);
        Player.holdUntil(Player.LEFT, () -> leader.x <= opponent.x);
        Player.holdUntil(Player.UP, () -> opponent.params[2] == 3);
        Levels.waitMode(11);
        while (Integer.valueOf(16).equals(Player.field("currentState"))) {
            Player.press(Player.FIVE);
        }
        Levels.play(20);
    }
}
