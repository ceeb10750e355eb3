import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mode 1: the 7-second countdown, lives and being out, a wedge for each new category. */
public class TimedModeTest {

    @Test
    public void theCountdownAndWrongAnswersCostLivesRightOnesWinWedges() {
        Game.toMainMenu();
        Game.newGame(1);
        Options player = Game.player(0);
        assertEquals(3, player.lives);

        // the countdown runs out: the answer counts as wrong
        Game.toAnswers();
        Game.waitUntil("the time to run out", () -> Game.integer("cardState") >= 6);
        assertTrue(Game.bool("timeUp"));
        assertFalse(Game.bool("answerCorrect"));
        assertEquals(2, player.lives);

        // a right answer in time wins the category's wedge and a time bonus
        Game.toAnswers();
        int category = Game.integer("questionCategory");
        Game.selectAnswer(Game.integer("rightAnswerSlot"));
        Game.press(Game.FIRE);
        Game.waitUntil("the result", () -> Game.integer("cardState") >= 6);
        assertTrue(Game.bool("wedgeWon"));
        // the time left gives up to 200 points: answered within about a second, more than 150
        int bonus = Game.integer("timeBonus");
        assertTrue("bonus " + bonus, bonus > 150 && bonus <= 200);
        assertEquals(50 + 100 + bonus, player.score);
        Game.waitUntil("the wedge", () -> Game.integer("cardState") == 9);
        assertTrue((player.wedges & 1 << category) != 0);

        // wrong answers take the last lives; with none left the player is out
        for (int lives = 1; lives >= 0; lives--) {
            Game.toAnswers();
            Game.selectAnswer((Game.integer("rightAnswerSlot") + 1) % 4);
            Game.press(Game.FIRE);
            Game.waitUntil("the result", () -> Game.integer("cardState") >= 8);
            assertEquals(lives, player.lives);
        }
        assertTrue(player.outOfGame);
    }
}
