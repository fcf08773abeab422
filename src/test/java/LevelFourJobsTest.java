/*
 * Plays level 4's team jobs as a player meets them, from Select level: the wait for a capture,
 * the partner's escort and play with followers, each ended by its background block, and the
 * switch of the controlled character.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelFourJobsTest {

    @Test(timeout = 120000)
    public void theCaptureTheEscortTheFollowersAndTheSwitch() throws Exception {
        Levels.select(1, 0, 4);
        Actor suspect = Actor.findById(6);
        Actor partner = Actor.findById(5);

        // The handcuffs: the suspect is captured and World waits (gameMode 9), then his line.
        Levels.use(Player.UP, 3);
        Levels.waitMode(9);
        assertEquals(7, suspect.params[1]);
        Levels.waitMode(1);
        assertTrue(Levels.shows("currentText", 605));
        Player.press(Player.FIVE);
        Levels.waitMode(0);

        // The whistle: the partner follows the player (gameMode 20) until the background block ends it.
        Levels.use(Player.RIGHT, 4);
        Levels.waitMode(20);
        assertEquals(Player.field("playerUnit"), partner.route);
        Levels.waitMode(1);
        assertTrue(Levels.shows("currentText", 606));
        Player.press(Player.FIVE);
        Levels.waitMode(0);

        // The map: play with followers (gameMode 21), the player walking, until its block ends it.
        Levels.use(Player.RIGHT, 7);
        Levels.waitMode(21);
        Levels.waitMode(1);
        assertTrue(Levels.shows("currentText", 607));
        Player.press(Player.FIVE);
        Levels.waitMode(0);

        // The radio: the player switches to the partner (gameMode 8); 5 takes the partner's control.
        Levels.use(Player.DOWN, 2);
        Levels.waitMode(8);
        while (Player.number("gameMode") == 8) {
            Player.press(Player.FIVE);
        }
        assertEquals(partner, Player.field("playerUnit"));
    }
}
