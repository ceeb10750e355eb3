import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMidlet in a headless MicroEmulator, as a phone starts it, presses its keys
 * and reads GameScreen's state. Each test class runs in a JVM of its own (see the pom), since the
 * game's state is static.
 */
final class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Game() {
    }

    static void start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
        waitUntil("the game thread runs", () -> get("gameThread") != null && ((Thread) get("gameThread")).isAlive());
    }

    /** Starts the game, answers the sound question with yes and leaves the intro: the main menu. */
    static void toMainMenu() {
        start();
        waitUntil("the sound question", () -> bool("resourcesLoaded") && bool("confirmPromptOpen"));
        pressUntil("the intro", FIRE, () -> !bool("confirmPromptOpen"));
        waitUntil("the intro", () -> bool("introSkippable"));
        pressUntil("the main menu", FIRE, () -> !bool("introMode"));
        waitUntil("the main menu", () -> menu() == 0);
    }

    /** From the main menu: New game, the mode (0, 1 or 2), Start game with one player. */
    static void newGame(int mode) {
        press(FIRE);
        waitUntil("the modes", () -> menu() == 1);
        for (int i = 0; i < mode; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitUntil("the player set-up", () -> menu() == 7);
        press(FIRE);
        waitUntil("the game", () -> bool("gameActive"));
    }

    /** Plays on with Fire (roll, take the first square, flip the card) up to the question's answers. */
    static void toAnswers() {
        pressUntil("the answers", FIRE, () -> integer("turnPhase") == 4 && integer("cardState") == 4);
    }

    /** Moves the answer cursor to the answer given (0..3) as a player does, with Down. */
    static void selectAnswer(int answer) {
        while (integer("selectedAnswer") != answer) {
            press(DOWN);
        }
    }

    /** Presses a key until the game shows it took it (a key pressed while it is still loading is lost). */
    static void pressUntil(String what, int key, BooleanSupplier taken) {
        for (int i = 0; i < 20 && !taken.getAsBoolean(); i++) {
            press(key);
            sleep(200);
        }
        waitUntil(what, taken);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** One key press as a player makes it: down, held a moment, up. */
    static void press(int key) {
        display().keyPressed(key);
        sleep(80);
        display().keyReleased(key);
        sleep(150);
    }

    static void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    /** The id of the menu on top of the menu stack. */
    static int menu() {
        return ((int[]) get("menuStack"))[integer("menuDepth")];
    }

    static Object get(String name) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls one of GameScreen's private static methods, as the game's own code calls it. */
    static Object call(String name, Object... args) {
        for (java.lang.reflect.Method method : GameScreen.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new AssertionError(e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Holds the game loop, as it waits while the phone hides the game, so the test owns the state. */
    static void holdLoop() {
        set("hidden", Boolean.TRUE);
        sleep(300);
    }

    static int integer(String name) {
        return ((Number) get(name)).intValue();
    }

    static boolean bool(String name) {
        return ((Boolean) get(name)).booleanValue();
    }

    static Options player(int index) {
        return ((Options[]) get("players"))[index];
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
