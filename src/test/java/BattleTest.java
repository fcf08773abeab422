/*
 * Plays a gun battle (command 117, gameMode 5) to both ends as a player does: using the battle item
 * starts it; left alone, the suspects' shots take the player's health and the battle is lost (its
 * block plays the level again from there); started again, 5 shoots the nearest suspect down, and
 * five presses of 5 beside the other arrest it, so the battle is won (its block shows a dialog line).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    @Test(timeout = 90000)
    public void aBattleIsLostAndThenWon() throws Exception {
        Player.newGame();
        Player.press(Player.FIVE);
        assertEquals(5, Player.number("gameMode"));
        assertNotNull(((Sprite[]) Player.field("auxLayers"))[0]);
        // Three shots, one every two seconds, and the lost battle's block (114 0) plays on from here.
        while (Player.number("gameMode") != 0 || Player.number("bonusCount") != 3) {
            assertNull(Player.field("lastError"));
            Thread.sleep(50);
        }

        Player.press(Player.FIVE);
        assertEquals(5, Player.number("gameMode"));
        Player.press(Player.FIVE);
        assertTrue(Actor.findById(4).active2);
        Player.holdUntil(Player.UP, () -> Actor.selectedId == 5);
        for (int n = 0; n < 4; n++) {
            Player.press(Player.FIVE);
        }
        assertEquals(100, Player.number("activeParam"));
        Player.waitState(16);
        assertEquals(1, Player.number("gameMode"));
        assertTrue(Player.number("bonusCount") > 0);
    }
}
