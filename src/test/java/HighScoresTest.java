/*
 * Puts a score into table 0 through insertScore, then walks the high-score screen and the reset
 * prompt by key presses, reading the table back with loadScores.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The three high-score tables, left and right between them; the reset prompt. */
public class HighScoresTest {

    @Test
    public void tablesTurnScrollAndReset() {
        Game.toMainMenu();
        // Zed at 20000 is expected to lead table 0, so the table screen shows that name first.
        Game.call("insertScore", 0, "Zed", 20000, 1, 0, "");
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitUntil("the high scores", () -> Game.menu() == 5 && Game.bool("scoreTableInteractive"));
        assertEquals(0, Game.integer("scoreTableMode"));
        assertEquals("Zed", ((String[]) Game.get("scoreNames"))[0]);
        // Right moves from table 0 to 1, and two Lefts from 1 then reach 2, so turning wraps
        // around the three tables.
        Game.pressUntil("the next table", Game.RIGHT, () -> Game.integer("scoreTableMode") != 0);
        assertEquals(1, Game.integer("scoreTableMode"));
        assertEquals(14000, ((int[]) Game.get("scoreInts"))[0]);
        Game.press(Game.LEFT, Game.LEFT);
        assertEquals(2, Game.integer("scoreTableMode"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitUntil("the main menu", () -> Game.menu() == 0);

        // Options, Reset high scores: no keeps them, yes resets them
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitUntil("the options", () -> Game.menu() == 4);
        Game.press(Game.UP, Game.FIRE);
        Game.waitUntil("the prompt", () -> Game.bool("confirmPromptOpen"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitUntil("no", () -> !Game.bool("confirmPromptOpen"));
        // loadScores(0) reloads table 0 into scoreNames and scoreInts, so the assertion sees what
        // the prompt's answer left there.
        Game.call("loadScores", 0);
        assertEquals("Zed", ((String[]) Game.get("scoreNames"))[0]);
        Game.press(Game.FIRE);
        Game.waitUntil("the prompt", () -> Game.bool("confirmPromptOpen"));
        Game.press(Game.FIRE);
        Game.waitUntil("yes", () -> !Game.bool("confirmPromptOpen"));
        Game.call("loadScores", 0);
        // After yes, table 0 holds its starting entries again, led by Ace at 10000.
        assertEquals("Ace", ((String[]) Game.get("scoreNames"))[0]);
        assertEquals(10000, ((int[]) Game.get("scoreInts"))[0]);
    }
}
