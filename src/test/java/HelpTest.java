/*
 * Opens the rules from the help topics and checks that scrolling stops at both ends, then opens
 * the about text and checks that it lays out over more than one line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help and about, laid-out text that scrolls. */
public class HelpTest {

    @Test
    public void helpAndAboutShowTextThatScrolls() {
        Game.toMainMenu();
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitUntil("the help topics", () -> Game.menu() == 6);
        Game.press(Game.FIRE);
        Game.waitUntil("the rules", () -> Game.menu() == 8 && Game.integer("sceneType") == 1);
        int last = Game.integer("maxScrollLine");
        assertTrue("the rules take more than a screen", last > 0);
        Game.press(Game.UP);
        assertEquals(0, Game.integer("textScrollLine"));
        // One press past the last line, so the final press shows that scrolling stops at
        // maxScrollLine.
        for (int i = 0; i <= last; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals(last, Game.integer("textScrollLine"));
        Game.press(Game.SOFT_RIGHT, Game.SOFT_RIGHT);
        Game.waitUntil("the main menu", () -> Game.menu() == 0);
        Game.press(Game.DOWN, Game.FIRE);
        Game.waitUntil("about", () -> Game.menu() == 3 && Game.integer("sceneType") == 1);
        assertTrue(Game.integer("lineBreakCount") > 1);
    }
}
