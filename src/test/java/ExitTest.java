import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Exit, with a yes/no prompt, ends the game and the MIDlet. */
public class ExitTest {

    @Test
    public void exitAsksThenEnds() {
        Game.toMainMenu();
        Game.press(Game.UP, Game.FIRE);
        Game.waitUntil("the prompt", () -> Game.bool("confirmPromptOpen"));
        assertEquals(5, Game.integer("promptItem"));
        // No keeps the game
        Game.press(Game.SOFT_RIGHT);
        Game.waitUntil("no", () -> !Game.bool("confirmPromptOpen"));
        assertEquals(0, Game.menu());
        // the right soft key in the main menu asks the same
        Game.press(Game.SOFT_RIGHT);
        Game.waitUntil("the prompt", () -> Game.bool("confirmPromptOpen"));
        Game.press(Game.FIRE);
        Game.waitUntil("the end", () -> Game.get("gameThread") == null);
        Game.sleep(300);
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }
}
