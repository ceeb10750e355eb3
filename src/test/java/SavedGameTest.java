import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The game is saved every turn in "s"; Continue in the main menu resumes it. */
public class SavedGameTest {

    @Test
    public void continueResumesTheSavedGame() {
        Game.toMainMenu();
        Game.newGame(0);
        Game.toAnswers();
        Game.selectAnswer((Game.integer("rightAnswerSlot") + 1) % 4);
        Game.press(Game.FIRE);
        Game.waitUntil("the result", () -> Game.integer("cardState") == 8);
        // the turn ends; one player keeps it and rolls again
        Game.pressUntil("the next turn", Game.FIRE, () -> Game.integer("turnPhase") != 4);
        assertNotNull(Game.call("readRecord", "s"));
        Options player = Game.player(0);
        int spoke = player.spoke;
        int square = player.square;
        player.score = 0;
        Game.press(Game.SOFT_RIGHT);
        Game.waitUntil("the in-game menu", () -> Game.menu() == 2);
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitUntil("the prompt", () -> Game.bool("confirmPromptOpen"));
        Game.press(Game.FIRE);
        Game.waitUntil("the main menu", () -> !Game.bool("gameSetUp") && Game.menu() == 0);
        // Continue is shown now, first in the list
        int[] items = (int[]) Game.get("menuItemIds");
        assertEquals(0, items[0]);
        assertEquals(7, Game.integer("menuItemCount"));
        player.spoke = 0;
        player.square = 0;
        player.wrongAnswers = 0;
        Game.press(Game.UP, Game.UP, Game.UP, Game.UP, Game.UP, Game.UP, Game.UP);
        Game.waitUntil("Continue", () -> ((int[]) Game.get("menuItemIds"))[Game.integer("menuCursor")] == 0);
        Game.press(Game.FIRE);
        Game.waitUntil("the game", () -> Game.bool("gameActive"));
        assertEquals(0, Game.integer("gameMode"));
        assertEquals(1, Game.integer("playerCount"));
        // a resumed game starts with whose turn it is
        assertEquals(128, Game.integer("turnPhase"));
        assertEquals(spoke, player.spoke);
        assertEquals(square, player.square);
        assertEquals(1, player.wrongAnswers);
        Game.pressUntil("the roll", Game.FIRE, () -> Game.integer("turnPhase") == 2);
    }
}
