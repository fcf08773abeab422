/*
 * Plays New game as a player does: chooses it in the main menu and the first choice of its dialog,
 * follows World through the loading of level 0 into play, and leaves play through the pause menu
 * back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LevelPlayTest {

    @Test(timeout = 60000)
    public void newGamePlaysLevelZeroAndThePauseMenuQuitsToTheMainMenu() throws Exception {
        Player.newGame();

        // The controlled actor is the level's player record: id 1 (named by the settings record), a
        // character (type 5) at 42, 78, drawn from character sheet 0.
        Actor player = (Actor) Player.field("playerUnit");
        assertNotNull(player);
        assertEquals(player, Actor.findById(Player.number("activeTargetId")));
        assertEquals(1, player.actorId);
        assertEquals(5, player.type);
        assertEquals(42, player.x >> 8);
        assertEquals(78, player.y >> 8);
        assertNotNull(player.sprite);

        // The right soft key pauses; Main menu (28) asks dialog 55, and Yes goes back to the main menu.
        Levels.quit();
    }
}
