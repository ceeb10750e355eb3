import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game: the mode, then the player set-up (count, colours, names typed multi-tap). */
public class NewGameTest {

    @Test
    public void setUpPlayersThenPlay() {
        Game.toMainMenu();
        Game.press(Game.FIRE, Game.DOWN, Game.FIRE);
        Game.waitUntil("the player set-up", () -> Game.menu() == 7);
        assertEquals(1, Game.integer("gameMode"));
        // the count: right adds a player, left takes one away, 1..6
        Game.press(Game.DOWN, Game.RIGHT, Game.RIGHT);
        assertEquals(3, Game.integer("playerCount"));
        Game.press(Game.LEFT);
        assertEquals(2, Game.integer("playerCount"));
        // a colour pattern taken by the other player is skipped
        Game.press(Game.DOWN);
        int second = Game.player(1).colorPattern;
        for (int i = 0; i < 9; i++) {
            Game.press(Game.RIGHT);
            assertTrue(Game.player(0).colorPattern != second);
        }
        // the name, typed with the digit keys: 2 twice is B, a pause, then 2 once is A
        Game.press(Game.FIRE);
        Game.waitUntil("the name entry", () -> Game.bool("textEntryActive"));
        for (int i = 0; i < 8; i++) {
            Game.press(Game.SOFT_RIGHT);
        }
        assertEquals("", Game.get("inputText"));
        Game.press('2', '2');
        Game.sleep(1100);
        Game.press('2');
        Game.press(Game.FIRE);
        Game.waitUntil("the name", () -> !Game.bool("textEntryActive"));
        assertEquals("BA", Game.player(0).name);

        Game.press(Game.UP, Game.UP, Game.FIRE);
        Game.waitUntil("the game", () -> Game.bool("gameActive"));
        assertEquals(128, Game.integer("turnPhase"));
        for (int i = 0; i < 2; i++) {
            Options player = Game.player(i);
            assertEquals(3, player.lives);
            assertEquals(0, player.square);
            assertEquals(0, player.score);
            assertEquals(0, player.wedges);
        }
        // the names and colours are kept for the next game
        byte[] names = (byte[]) Game.call("readRecord", "n");
        assertTrue(new String(names, java.nio.charset.StandardCharsets.UTF_8).contains("BA"));
    }
}
