import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game's end: the result, statistics, the high-score table, achievements, the menu. */
public class GameEndTest {

    @BeforeClass
    public static void startGame() {
        Game.toMainMenu();
    }

    @Test
    public void theLastLifeEndsTheGameWithAHighScore() {
        Game.newGame(1);
        Options player = Game.player(0);
        Game.toAnswers();
        // a player on a good run, down to the last life
        player.score = 20000;
        player.lives = 1;
        // three right and one wrong in a category other than this question's, which the answer adds to
        int category = (Game.integer("questionCategory") + 1) % 6;
        player.rightByCategory[category] = 3;
        player.wrongByCategory[category] = 1;
        Game.selectAnswer((Game.integer("rightAnswerSlot") + 1) % 4);
        Game.press(Game.FIRE);
        // phase 138 puts the scores into the table
        Game.waitUntil("the end of the game", () -> Game.integer("turnPhase") == 138 && Game.bool("newHighScore"));
        assertTrue(player.outOfGame);
        String[] names = (String[]) Game.get("scoreNames");
        int[] scores = (int[]) Game.get("scoreInts");
        assertEquals(player.name, names[0]);
        assertEquals(20000, scores[0]);
        // a top-three place is an achievement, kept in the options
        assertTrue((((byte[]) Game.get("settings"))[4] & 2) != 0);
        Game.press(Game.FIRE);
        Game.waitUntil("the statistics", () -> Game.integer("turnPhase") == 140);
        Game.press(Game.FIRE);
        Game.waitUntil("the statistics by category", () -> Game.integer("turnPhase") == 141);
        assertEquals(75, player.rightByCategory[category]);
        // back to the statistics and on again: the same percentages
        Game.press(Game.SOFT_RIGHT);
        Game.waitUntil("the statistics", () -> Game.integer("turnPhase") == 140);
        Game.press(Game.FIRE);
        Game.waitUntil("the statistics by category", () -> Game.integer("turnPhase") == 141);
        assertEquals(75, player.rightByCategory[category]);
        Game.press(Game.FIRE);
        Game.waitUntil("the high-score table", () -> Game.integer("turnPhase") == 21);
        assertEquals(1, Game.integer("scoreTableMode"));
        Game.press(Game.FIRE);
        Game.waitUntil("the achievement", () -> Game.integer("turnPhase") == 150);
        Game.press(Game.FIRE);
        Game.waitUntil("the main menu", () -> !Game.bool("gameActive") && Game.menu() == 0);
        assertTrue(!Game.bool("gameSetUp"));
    }

    @Test
    public void allSixWedgesAndARightAnswerAtTheHubWin() {
        Game.newGame(0);
        Game.press(Game.FIRE);
        Game.waitUntil("the choice of squares", () -> Game.integer("turnPhase") == 2);
        Options player = Game.player(0);
        player.wedges = 63;
        int[] list = (int[]) Game.get("moveList");
        int chosen = ((int[]) Game.get("moveOrder"))[Game.integer("selectedMove")];
        list[chosen << 1] = 0;
        list[(chosen << 1) + 1] = 0;
        Game.press(Game.FIRE);
        Game.toAnswers();
        Game.selectAnswer(Game.integer("rightAnswerSlot"));
        Game.press(Game.FIRE);
        Game.waitUntil("the result", () -> Game.integer("cardState") >= 6);
        assertTrue(player.outOfGame);
        assertTrue((Game.integer("newAchievements") & 1) != 0);
        Game.pressUntil("the winner", Game.FIRE, () -> Game.integer("turnPhase") == 138 && Game.bool("newHighScore"));
        // the winner's score, with a bonus for the quick win, goes into the table
        int[] scores = (int[]) Game.get("scoreInts");
        int rank = 0;
        while (scores[rank] > player.score) {
            rank++;
        }
        assertEquals(player.score, scores[rank]);
        assertEquals(player.name, ((String[]) Game.get("scoreNames"))[rank]);
        Game.pressUntil("the main menu", Game.FIRE, () -> !Game.bool("gameActive") && Game.menu() == 0);
    }
}
