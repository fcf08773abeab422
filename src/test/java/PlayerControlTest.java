/*
 * Plays level 0 as a player does: the arrow keys walk the player until a wall stops it, the view
 * follows it, the item it passes is selected when in reach, and 5 uses it, which runs the item's block
 * (its note, a dialog line); '*' takes the next weapon.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerControlTest {

    @Test(timeout = 90000)
    public void thePlayerWalksToAWallAndUsesTheItem() throws Exception {
        Player.newGame();
        final Actor player = (Actor) Player.field("playerUnit");
        // Right from 42, 78: the wall tile at column 9 (x 108) stops the player's feet short of it.
        final int[] last = { -1 };
        Player.holdUntil(Player.RIGHT, () -> {
            Thread.sleep(300);
            boolean stopped = player.x == last[0];
            last[0] = player.x;
            return stopped;
        });
        assertTrue("stopped at " + (player.x >> 8), (player.x >> 8) > 100 && (player.x >> 8) < 108);
        assertEquals(78, player.y >> 8);
        // The room is wider than the screen: the view follows, the player at its centre.
        assertEquals((player.x >> 8) - Screen.screenWidth / 2, Sprite.layerInfo[0][12]);

        // Back left until the item (id 2, at 90, 78) is in reach, then 5 uses it: its block 100 shows
        // a dialog line (gameMode 1).
        Player.holdUntil(Player.LEFT, () -> Actor.selectedId == 2);
        Player.press(Player.FIVE);
        assertEquals(2, Actor.lastResult);
        assertEquals(1, Player.number("gameMode"));
        Player.press(Player.FIVE);
        // The block ends through the one-frame tidy-up (gameMode 3) back to free play.
        while (Player.number("gameMode") != 0) {
            Thread.sleep(20);
        }

        // The note's block gave one row (icon 63); with two more weapons (command 159: id, icon, text;
        // icons 46 kind 1, 45 kind 2), '*' takes the next row each time, the first row first.
        World.executeCommand(159, 1, 46, 0, 0, 0, 0, 0, 0);
        World.executeCommand(159, 2, 45, 0, 0, 0, 0, 0, 0);
        Player.press('*');
        Player.press('*');
        assertEquals(1, player.params[4]);
        Player.press('*');
        assertEquals(2, player.params[4]);
    }
}
