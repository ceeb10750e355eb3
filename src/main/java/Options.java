/**
 * Package-private mutable fields; unset ints start at 0, arrays and name null.
 */
public final class Options {

	boolean outOfGame;
	boolean keepsTurn;
	boolean locked;
	boolean lifeLost;
	int lives;
	int colorPattern;
	int wedges;
	int square;
	int spoke;
	int score;
	int streak;
	int turnsPlayed;
	int rightAnswers;
	int wrongAnswers;
	int [] rightByCategory;
	int [] wrongByCategory;
	String name;
}
