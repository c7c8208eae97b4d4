/*
 * Runs a jukebox menu and the embedded game picked from it, with the shared static state choosing
 * what destroyApp does. The constructor builds the MainCanvas and startApp starts it. When a game
 * is chosen, loadEmbeddedApp creates it and sets STATE_RUNNING. The next destroyApp releases the
 * menu and starts the game, which sets STATE_CLOSE. A later destroyApp then clears the game and
 * rebuilds the menu; in any other state the MIDlet is destroyed.
 */
package jukebox;

import javax.microedition.midlet.MIDlet;

/**
 * main MIDlet
 */
public class cMIDlet extends MIDlet {
    final static int STATE_RUNNING = 1;
    final static int STATE_CLOSE = 2;
    public static cMIDlet instance;
    public static MainCanvas mainMenu;
    public static EmbeddedApp embeddedApp;                  // application to be run
    public static int state = 0;

    public cMIDlet() {
        Log.log(1, ">> [cMIDlet].constructor");
        instance = this;
        mainMenu = new MainCanvas();
        Log.log(-1, "<< [cMIDlet].constructor");
    }

    public void startApp() {
        Log.log(1, ">> [cMIDlet].startApp");
        if (mainMenu != null) {
            mainMenu.startGame();
        }
        Log.log(-1, "<< [cMIDlet].startApp");
    }

    public void pauseApp() {
        Log.log(1, ">> [cMIDlet].pauseApp");
        Log.log(-1, "<< [cMIDlet].pauseApp");
    }

    public void destroyApp(boolean unconditional) {
        Log.log(1, ">> [cMIDlet].destroyApp");
        // State 0 and the value 3 set by resetEmbeddedApp both fall to the default branch and
        // close the MIDlet.
        switch (state) {
            case STATE_RUNNING:
                MainCanvas.release();
                mainMenu.waitWhilePaused();
                mainMenu = null;

                // The menu canvas is dropped before this call, so the game starts without the menu
                // alive; startEmbeddedApp reloads nothing here because state is already
                // STATE_RUNNING.
                startEmbeddedApp();
                Log.log(0, "STATE_RUNNING");
                break;
            case STATE_CLOSE:
                Log.log(0, "STATE_CLOSE");
                resetEmbeddedApp();
                Log.log(0, ">>>>         Restarting Jukebox        <<<<");

                mainMenu = new MainCanvas();
                startApp();
                break;
            default:
                Log.log(0, ">>>>         Closing Jukebox        <<<<");
                notifyDestroyed();
        }
        Log.log(-1, "<< [cMIDlet].destroyApp");
    }

    public static boolean isIdle() {
        if (state == 0) {
            return true;
        }
        return false;
    }

    /**
     * The demo plays check, run when a game is selected: with plays left one is taken and the game
     * is loaded, so that destroyApp starts it; with none left the game's full-version link opens
     * and the jukebox closes.
     */
    public static void prepareExit() {
        if (MainCanvas.getSettingValue() > 0) {
            MainCanvas.decrementSetting();
            loadEmbeddedApp();
        } else {
            MainCanvas.openSelectedLink();
        }
    }

    /**
     * embedded MIDlet management functions
     */
    public static void loadEmbeddedApp() {
        int index = MainCanvas.getScreenValue();
        Log.log(1, ">> [cMIDlet].loadEmbApp " + ChunkTags.tags[index]);
        // Once a game is loaded or started, a second call returns early, so the loaded instance is
        // not replaced.
        if (state == STATE_RUNNING || state == STATE_CLOSE) {
            return;
        }
        try {
            // The package and class come from the selected tag: for the tag "X", this loads
            // "X.GloftX".
            String className = ChunkTags.tags[index] + ".Gloft" + ChunkTags.tags[index];
            // A missing class, a failed construction or a failed cast is caught below, and state
            // stays as it was.
            embeddedApp = (EmbeddedApp) Class.forName(className).newInstance();
            Log.log(0, "new instance of " + className + " is " + embeddedApp);

            if (embeddedApp == null) {
                return;
            }
            state = STATE_RUNNING;
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        Log.log(-1, "<< [cMIDlet].loadEmbApp " + index);
    }

    public static void startEmbeddedApp() {

        int index = MainCanvas.getScreenValue();
        Log.log(1, ">> [cMIDlet].startEmbApp " + ChunkTags.tags[index]);

        loadEmbeddedApp();

        if (state == STATE_RUNNING) {
            embeddedApp.start();
            // Marks the game as started, so the next destroyApp restarts the menu instead of
            // starting the game again.
            state = STATE_CLOSE;
        }
        Log.log(-1, "<< [cMIDlet].startEmbApp " + index);
    }

    public static void resetEmbeddedApp() {
        embeddedApp = null;
        // The value 3 matches neither constant, so isIdle returns false and loadEmbeddedApp is not
        // blocked.
        state = 3;
        MainCanvas.needsRedraw = false;
    }

}
