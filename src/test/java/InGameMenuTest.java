import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game menu, by the right soft key or the phone hiding the game: resume, quit. */
public class InGameMenuTest {

    @Test
    public void theMenuKeyAndHidingPauseTheGame() {
        Game.toMainMenu();
        Game.newGame(0);
        Game.press(Game.FIRE);
        Game.waitUntil("the choice of squares", () -> Game.integer("turnPhase") == 2);
        Game.press(Game.SOFT_RIGHT);
        Game.waitUntil("the in-game menu", () -> !Game.bool("gameActive") && Game.menu() == 2);
        // Resume
        Game.press(Game.FIRE);
        Game.waitUntil("the game again", () -> Game.bool("gameActive"));
        assertEquals(2, Game.integer("turnPhase"));

        // the phone hides the game (a call), then shows it again
        GameScreen screen = (GameScreen) Game.get("instance");
        screen.hideNotify();
        Game.waitUntil("the in-game menu", () -> !Game.bool("gameActive") && Game.menu() == 2);
        screen.showNotify();
        Game.sleep(300);
        assertEquals(2, Game.menu());
        // Quit, with a prompt
        Game.press(Game.DOWN, Game.DOWN);
        assertEquals(11, ((int[]) Game.get("menuItemIds"))[Game.integer("menuCursor")]);
        Game.press(Game.FIRE);
        Game.waitUntil("the prompt", () -> Game.bool("confirmPromptOpen"));
        Game.press(Game.FIRE);
        Game.waitUntil("the main menu", () -> !Game.bool("gameSetUp") && Game.menu() == 0);
        assertTrue(!Game.bool("gameActive"));
    }
}
