import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A question: the card, the question, the flip, choosing an answer, right or wrong. */
public class QuestionTest {

    private static int rightAnswer() {
        return Game.integer("rightAnswerSlot");
    }

    /** Answers with Fire and goes on to the end of the card. */
    private static void answer(int choice) {
        Game.selectAnswer(choice);
        Game.press(Game.FIRE);
        Game.waitUntil("the result", () -> Game.integer("cardState") >= 8);
    }

    @Test
    public void rightAnswersScoreAndBuildAStreakWrongOnesBreakIt() {
        Game.toMainMenu();
        Game.newGame(0);
        Game.toAnswers();
        Options player = Game.player(0);
        int category = Game.integer("questionCategory");
        int[] order = (int[]) Game.get("answerOrder");
        assertEquals(0, order[rightAnswer()]);
        answer(rightAnswer());
        assertTrue(Game.bool("answerCorrect"));
        int first = player.score;
        assertTrue("points " + first, first >= 50);
        assertEquals(1, player.streak);
        assertEquals(1, player.rightAnswers);
        assertEquals(1, player.rightByCategory[category]);
        // a right answer keeps the turn: the next roll is the same player's, and the streak doubles
        // the points
        Game.toAnswers();
        assertEquals(0, Game.integer("currentPlayer"));
        int before = player.score;
        answer(rightAnswer());
        assertTrue(player.score - before >= 100);
        assertEquals(2, player.streak);
        Game.toAnswers();
        before = player.score;
        answer((rightAnswer() + 1) % 4);
        assertFalse(Game.bool("answerCorrect"));
        assertEquals(before, player.score);
        assertEquals(0, player.streak);
        assertEquals(1, player.wrongAnswers);
        // lives are only lost in modes 1 and 2
        assertEquals(3, player.lives);
        assertFalse(player.outOfGame);
    }
}
