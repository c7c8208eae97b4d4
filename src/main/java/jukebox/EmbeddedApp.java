package jukebox;

/**
 * an embedded game that the jukebox loads by name and starts once its menu is released
 */
public interface EmbeddedApp {

    /**
     * Entry point of the game; nothing is passed in or returned.
     */
    public void start();

}
