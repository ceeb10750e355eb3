import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import org.junit.BeforeClass;
import org.junit.Test;

/** The start, through the sound question and the intro to the menu; the sound. */
public class StartTest {

    @BeforeClass
    public static void startGame() {
        Game.toMainMenu();
    }

    @Test
    public void startsThroughTheSoundQuestionAndTheIntroToTheMainMenu() {
        assertEquals(0, Game.menu());
        assertTrue(Game.bool("menusStarted") || Game.integer("menuDepth") == 0);
        // Continue is hidden without a saved game, so the list holds the other six entries
        assertEquals(6, Game.integer("menuItemCount"));
        assertEquals(1, ((int[]) Game.get("menuItemIds"))[0]);
        // yes to the sound question turns sound on at the middle volume
        byte[] settings = (byte[]) Game.get("settings");
        assertEquals(1, settings[0]);
        assertEquals(32, settings[1]);
    }

    @Test
    public void soundsPlayThroughThePlayerAtTheChosenVolume() {
        assertEquals(2, ((byte[]) Game.get("soundBankStates"))[0]);
        assertEquals(50, Game.integer("volume"));
        Game.call("playSound", 0, 128, 1);
        Player effect = (Player) Game.get("effectPlayer");
        assertEquals(Player.STARTED, effect.getState());
        // the emulator's MIDI player has a VolumeControl, which the game sets to volume
        assertTrue(effect.getControl("VolumeControl") instanceof VolumeControl);
        // with sound off nothing new is played
        ((byte[]) Game.get("settings"))[0] = 0;
        Game.set("soundEndTime", 0);
        Game.call("playSound", 0, 128, 1);
        assertTrue(effect == Game.get("effectPlayer"));
        ((byte[]) Game.get("settings"))[0] = 1;
    }
}
