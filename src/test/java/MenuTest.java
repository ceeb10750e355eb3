import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Moving through the menus (wrapping, skipping greyed entries), selecting, going back. */
public class MenuTest {

    private static int item() {
        return ((int[]) Game.get("menuItemIds"))[Game.integer("menuCursor")];
    }

    @Test
    public void menusWrapSkipGreyedEntriesSelectAndGoBack() {
        Game.toMainMenu();
        // up from the first entry wraps to the last, Exit; down wraps back
        Game.press(Game.UP);
        assertEquals(5, item());
        Game.press(Game.DOWN);
        assertEquals(1, item());
        // with High scores (item 2) greyed, down from New game lands on Options
        short[] table = (short[]) Game.get("resourceTable");
        table[382 + (2 << 2) + 2] = 1;
        Game.press(Game.DOWN);
        assertEquals(3, item());
        table[382 + (2 << 2) + 2] = 0;
        Game.press(Game.FIRE);
        Game.waitUntil("the options", () -> Game.menu() == 4);
        assertEquals(11, Game.integer("sceneTitle"));
        Game.press(Game.SOFT_RIGHT);
        Game.waitUntil("the main menu again", () -> Game.menu() == 0);
        assertEquals(3, item());
    }
}
