import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Mode 2: questions in a row with no board, a point each, lives for wrong answers. */
public class QuickModeTest {

    @Test
    public void questionsComeWithoutTheBoard() {
        Game.toMainMenu();
        Game.newGame(2);
        Game.press(Game.FIRE);
        // no die and no move: the whose-turn dialog leads straight to a question
        Game.waitUntil("the question", () -> Game.integer("turnPhase") == 4);
        Game.toAnswers();
        Options player = Game.player(0);
        Game.selectAnswer(Game.integer("rightAnswerSlot"));
        Game.press(Game.FIRE);
        Game.waitUntil("the result", () -> Game.integer("cardState") >= 6);
        assertEquals(1, player.score);
        assertEquals(3, player.lives);
        Game.pressUntil("the next question", Game.FIRE, () -> Game.integer("cardState") < 6);
        assertEquals(4, Game.integer("turnPhase"));
        Game.toAnswers();
        Game.selectAnswer((Game.integer("rightAnswerSlot") + 1) % 4);
        Game.press(Game.FIRE);
        Game.waitUntil("the result", () -> Game.integer("cardState") >= 6);
        assertEquals(1, player.score);
        assertEquals(2, player.lives);
    }
}
