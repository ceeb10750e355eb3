import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Sound on/off, the volume bar and the answer toggle, kept in "ropt" across starts. */
public class OptionsTest {

    @Test
    public void optionsChangeAndAreKeptAcrossStarts() {
        Game.toMainMenu();
        Game.press(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitUntil("the options", () -> Game.menu() == 4);
        byte[] settings = (byte[]) Game.get("settings");
        // Sound: on -> off
        Game.press(Game.FIRE);
        assertEquals(0, settings[0]);
        Game.press(Game.FIRE);
        assertEquals(1, settings[0]);
        // Volume: right raises it a step of 8, left lowers it
        Game.press(Game.DOWN, Game.RIGHT, Game.RIGHT);
        int raised = settings[1];
        assertEquals(48, raised);
        Game.press(Game.LEFT);
        assertEquals(40, settings[1]);
        // the answer toggle
        Game.press(Game.DOWN, Game.FIRE);
        assertEquals(1, settings[3]);
        byte[] record = (byte[]) Game.call("readRecord", "ropt");
        assertEquals(1, record[3]);
        assertEquals(40, record[1]);

        // the phone ends the game and starts it again
        GameScreen.stopGame();
        Game.sleep(300);
        Thread thread = new Thread((Runnable) Game.get("instance"));
        Game.set("gameThread", thread);
        thread.start();
        Game.waitUntil("the sound question", () -> Game.bool("resourcesLoaded") && Game.bool("confirmPromptOpen"));
        settings = (byte[]) Game.get("settings");
        assertEquals(1, settings[3]);
        // the volume is kept aside until the sound question is answered with yes
        assertEquals(40, Game.integer("storedVolume"));
        Game.pressUntil("the answer", Game.FIRE, () -> !Game.bool("confirmPromptOpen"));
        assertEquals(40, ((byte[]) Game.get("settings"))[1]);
    }
}
