import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A turn on the board: whose turn, the die, choosing a square, the camera, the move. */
public class TurnTest {

    private static void hold(int key) {
        Game.display().keyPressed(key);
        Game.sleep(500);
        Game.display().keyReleased(key);
        Game.sleep(100);
    }

    @Test
    public void rollChooseASquareMoveAndRollAgain() {
        Game.toMainMenu();
        Game.newGame(0);
        assertEquals(128, Game.integer("turnPhase"));
        Game.press(Game.FIRE);
        Game.waitUntil("the choice of squares", () -> Game.integer("turnPhase") == 2);
        int roll = Game.integer("dieRoll");
        assertTrue(roll >= 1 && roll <= 6);
        int count = Game.integer("moveCount");
        assertTrue(count >= 1);
        // from the hub every move is on a spoke, exactly the roll out (the sixth step is a
        // headquarters)
        int[] list = (int[]) Game.get("moveList");
        for (int i = 0; i < count; i++) {
            assertEquals(roll, list[(i << 1) + 1]);
        }
        // 1, 3, 7 and 9 held move the camera freely
        int[] targets = new int[3];
        targets[0] = Game.integer("cameraTargetX");
        hold('3');
        assertTrue(Game.bool("freeScroll"));
        targets[1] = Game.integer("cameraTargetX");
        // the other way too, in case the view already stood at the board's edge
        hold('7');
        targets[2] = Game.integer("cameraTargetX");
        assertTrue(targets[1] != targets[0] || targets[2] != targets[1]);
        // right picks the square to the right, round to the leftmost, and brings the camera back
        Game.press(Game.RIGHT);
        assertEquals(count - 1, Game.integer("selectedMove"));
        assertTrue(!Game.bool("freeScroll"));
        int chosen = ((int[]) Game.get("moveOrder"))[Game.integer("selectedMove")];
        Game.press(Game.FIRE);
        Options player = Game.player(0);
        assertEquals(list[chosen << 1], player.spoke);
        assertEquals(list[(chosen << 1) + 1], player.square);
        Game.waitUntil("the question", () -> Game.integer("turnPhase") == 4);

        // a right answer, then a move onto a roll-again square gives another roll
        Game.pressUntil("the answers", Game.FIRE, () -> Game.integer("cardState") == 4);
        Game.selectAnswer(Game.integer("rightAnswerSlot"));
        Game.pressUntil("the next roll", Game.FIRE, () -> Game.integer("turnPhase") == 2);
        chosen = ((int[]) Game.get("moveOrder"))[Game.integer("selectedMove")];
        list[chosen << 1] = 2;
        list[(chosen << 1) + 1] = 9;
        Game.press(Game.FIRE);
        Game.waitUntil("another roll", () -> Game.integer("turnPhase") == 1 || Game.integer("turnPhase") == 2);
        assertEquals(9, Game.player(0).square);
    }
}
