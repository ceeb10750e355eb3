import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one GameScreen and starts its thread; the menu's Exit ends it through
 * destroyApp.
 */
public final class GameMidlet extends MIDlet {

    private GameScreen screen;

    protected void startApp() {
        // startApp runs again after a pause; the screen and its thread are made only once.
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            GameScreen.gameThread.start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameScreen.stopGame();
        notifyDestroyed();
    }
}
