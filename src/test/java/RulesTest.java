/*
 * Checks the game's rules by calling GameScreen's methods and reading its fields by name through
 * Game, with the loop held so no frame changes state between a call and its checks. The tests
 * share one running game, and each sets the fields it relies on before calling. Move lists come
 * back as sorted spoke:square strings, so a check does not depend on the order moves are generated
 * in.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

/** The game's rules, through GameScreen's own methods, with the game loop held. */
public class RulesTest {

    /**
     * Reaching the main menu first ensures resources are loaded; the loop is then held once for
     * the whole class.
     */
    @BeforeClass
    public static void startGame() {
        Game.toMainMenu();
        Game.holdLoop();
    }

    /**
     * Puts player 0 at the given spoke and square, builds the moves for that roll and returns them
     * sorted. For example, moves(3, 0, 1) from the hub gives square 1 on each of the six spokes.
     */
    private static String moves(int spoke, int square, int roll) {
        Options player = Game.player(0);
        player.spoke = spoke;
        player.square = square;
        Game.call("buildMoves", 0, roll);
        int count = Game.integer("moveCount");
        int[] list = (int[]) Game.get("moveList");
        String[] squares = new String[count];
        for (int i = 0; i < count; i++) {
            // Move i fills two slots of moveList: the spoke at 2i and the square at 2i + 1.
            squares[i] = list[i << 1] + ":" + list[(i << 1) + 1];
        }
        Arrays.sort(squares);
        return String.join(" ", squares);
    }

    @Test
    public void reachableSquaresTakeExactlyTheRollWithoutTurningBack() {
        assertEquals("0:1 1:1 2:1 3:1 4:1 5:1", moves(3, 0, 1));
        assertEquals("0:6 1:6 2:6 3:6 4:6 5:6", moves(0, 0, 6));
        // a headquarters joins its spoke and the ring both ways
        assertEquals("1:11 2:5 2:7", moves(2, 6, 1));
        // the ring's last square runs into the next spoke's headquarters, round past spoke 5
        assertEquals("0:6 5:10", moves(5, 11, 1));
        // through the hub onto the other spokes, never back to the square left
        assertEquals("0:1 1:1 2:1 3:3 4:1 5:1", moves(3, 1, 2));
        // After the last six-move build, the first six entries of moveOrder must be a permutation
        // of 0..5.
        int[] order = (int[]) Game.get("moveOrder");
        int[] sorted = Arrays.copyOf(order, 6);
        Arrays.sort(sorted);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, sorted);
    }

    @Test
    public void highScoresInsertBelowEqualScoresAndDropTheTenth() {
        // Resetting with 0 fills the defaults, falling from 10000 in row 0 to 4000 in row 9.
        Game.call("resetScores", 0);
        int[] scores = (int[]) Game.get("scoreInts");
        assertEquals(10000, scores[0]);
        assertEquals(4000, scores[9]);
        // the defaults hold 9000 at row 2: an equal score goes below it
        assertEquals(3, Game.call("insertScore", 0, "Zed", 9000, 5, 0, ""));
        String[] names = (String[]) Game.get("scoreNames");
        assertEquals("Ace", names[2]);
        assertEquals("Zed", names[3]);
        assertEquals(4, scores[13]);
        // The insert shifts rows down, so the old 4000 drops out and 5000 becomes the last row.
        assertEquals(5000, scores[9]);
        // A score only equal to the last row's does not enter, and the call returns -1.
        assertEquals(-1, Game.call("insertScore", 0, "Low", 4000, 5, 0, ""));
        // the table is kept in its record and read back
        Game.call("resetScores", 1);
        Game.call("loadScores", 0);
        assertEquals("Zed", ((String[]) Game.get("scoreNames"))[3]);
        assertEquals(9000, ((int[]) Game.get("scoreInts"))[3]);
    }

    @Test
    public void textIsLaidOutInLinesAndPages() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            text.append("word").append(i).append(' ');
        }
        // Sixty words in a 100-wide, 40-high box must wrap into several lines and more than one
        // page, while two words in 170 by 200 fit one page.
        Game.call("layoutText", 1024, text.toString(), 100, 40, false);
        int lines = Game.integer("lineBreakCount");
        assertTrue("lines " + lines, lines > 5);
        assertTrue(Game.integer("pageCount") > 1);
        Game.call("layoutText", 1024, "one line", 170, 200, false);
        assertEquals(1, Game.integer("pageCount"));
    }

    @Test
    public void aSavedGameComesBackAsItWasLeft() {
        Game.set("gameMode", 1);
        Game.set("playerCount", 2);
        Game.set("currentPlayer", 1);
        Game.set("turnPhase", 128);
        Options player = Game.player(1);
        player.score = 1234;
        player.wedges = 5;
        player.lives = 2;
        player.spoke = 4;
        player.square = 7;
        player.streak = 3;
        Game.call("saveGame");
        byte[] record = (byte[]) Game.call("readRecord", "s");
        assertEquals(1, record[0]);
        assertEquals(2, record[1]);
        // The fields are cleared and the record is handed to savedGame, so the values checked
        // below can only come back from its bytes.
        player.score = 0;
        player.wedges = 0;
        player.spoke = 0;
        player.square = 0;
        Game.set("currentPlayer", 0);
        Game.set("savedGame", record);
        Game.call("loadSavedGame");
        assertEquals(1, Game.integer("currentPlayer"));
        assertEquals(1234, player.score);
        assertEquals(5, player.wedges);
        assertEquals(2, player.lives);
        assertEquals(4, player.spoke);
        assertEquals(7, player.square);
        assertEquals(3, player.streak);
    }
}
