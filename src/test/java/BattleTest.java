/*
 * Plays level 9's gun battle (command 117, gameMode 5) to both ends as a player does: the main
 * menu's code 6 6 7 7 3 3 opens every level, and Select level starts level 9. Using the door starts
 * the battle; left alone, the suspects' shots take the player's health and the battle is lost (the
 * level plays on with the health back); started again, four presses of 5 beside the suspect below
 * arrest it, and the pistol ('*') shoots the other down with a round of its clip, so the battle
 * is won and the results follow.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    @Test(timeout = 90000)
    public void aBattleIsLostAndThenWon() throws Exception {
        Player.start();
        Player.waitState(6);
        for (int key : new int[] { 54, 54, 55, 55, 51, 51 }) {
            Player.press(key);
        }
        Player.choose(1);
        Player.waitState(7);
        Player.press(Player.RIGHT);
        Player.press(Player.RIGHT);
        Player.press(Player.DOWN);
        Player.press(Player.FIVE);
        Player.waitDialog(41);
        Player.press(Player.FIVE);
        Levels.play(9);

        // The door's call, then the battle; three shots, one every two seconds, and the lost
        // battle's line.
        Levels.use(Player.RIGHT, 2);
        read();
        assertEquals(5, Player.number("gameMode"));
        assertNotNull(((Sprite[]) Player.field("auxLayers"))[0]);
        Levels.waitMode(1);
        assertEquals(0, Player.number("bonusCount"));
        read();
        Levels.waitMode(0);
        assertEquals(3, Player.number("bonusCount"));

        Player.press(Player.FIVE);
        read();
        assertEquals(5, Player.number("gameMode"));
        Player.holdUntil(Player.DOWN, () -> Actor.selectedId == 3);
        for (int n = 0; n < 4; n++) {
            Player.press(Player.FIVE);
        }
        assertEquals(100, Player.number("activeParam"));
        // The door gave a pistol and a taser: '*' takes the pistol (kind 1), whose shot takes a round.
        Player.press('*');
        assertEquals(1, ((Actor) Player.field("playerUnit")).params[4]);
        Player.press(Player.FIVE);
        assertTrue(Actor.findById(4).active2);
        assertEquals(7, Player.number("clipRounds"));
        Levels.waitMode(1);
        assertTrue(Player.number("bonusCount") > 0);
        read();
        Levels.waitMode(11);
    }

    /** Reads a dialog line to its end: 5 until World leaves gameMode 1. */
    private static void read() throws Exception {
        Levels.waitMode(1);
        while (Player.number("gameMode") == 1) {
            Player.press(Player.FIVE);
        }
    }
}
