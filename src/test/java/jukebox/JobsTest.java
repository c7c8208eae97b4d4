/*
 * Drives the whole jukebox as a user would, through key presses and taps sent by Phone, and checks
 * the screens, saved record, sound players and URL requests that follow. Most tests reach the main
 * menu with toMainMenu, which passes the title and the language menu with SELECT. The frame loop
 * runs on its own thread, so tests poll the control stack with waitFor before reading state. Saved
 * data is read back from record store "j2", and closing is checked by waiting for
 * MainCanvas.thread to clear.
 */
package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import standin.GameStandIn;

/**
 * Each job of the jukebox, done as a user does it.
 */
public class JobsTest extends ProgramTest {
    /**
     * Indexes into ManifestKeys.headerKeys; the app property under each header must appear among
     * the phone's requests.
     */
    static final int LINK_OPERATOR = 1, LINK_FIRST_GAME = 3;

    /** the main menu's carousel of games */
    static Widget carousel() {
        // Child 1 of the main screen's control; its items and index are checked after slides.
        return MainCanvas.controls[MAIN].children[1];
    }

    static void toMainMenu() throws InterruptedException {
        waitFor(TITLE);
        press(SELECT);
        waitFor(LANGUAGE);
        press(SELECT);
        waitFor(MAIN);
    }

    static byte savedByte(int offset) throws Exception {
        // Opens the store without creating it; byte 0 is checked as the language chosen and byte 1
        // as the plays left.
        RecordStore store = RecordStore.openRecordStore("j2", false);
        byte value = store.getRecord(1)[offset];
        store.closeRecordStore();
        return value;
    }

    /** waits for the frame loop to end and asserts that the jukebox is closed */
    static void assertClosed() throws InterruptedException {
        // Polls up to 100 times 50 ms, about 5 s, for the frame loop to end.
        for (int i = 0; i < 100 && MainCanvas.thread != null; i++) {
            Thread.sleep(50);
        }
        assertNull(MainCanvas.thread);
        // The emulator's current MIDlet must no longer be the jukebox.
        assertNotSame(cMIDlet.instance, Phone.currentMIDlet());
    }

    @Test
    public void startGoesOnFromTheTitleAndLoadingToTheLanguageMenu() throws Exception {
        waitFor(TITLE);
        waitFor(LOADING);
        waitFor(LANGUAGE);
        // Once the language menu shows, loading has completed and no resource is pending.
        assertTrue(Widget.loadComplete);
        assertEquals(0, ResourceCache.getPendingCount());
    }

    @Test
    public void theLanguagePickedIsSavedAndUsedAtTheNextStart() throws Exception {
        waitFor(LANGUAGE);
        Widget menu = MainCanvas.controls[LANGUAGE].children[1];
        press(DOWN);
        // state[2] holds the selected entry, moved from 0 to 1 by DOWN and back by UP.
        assertEquals(1, menu.state[2]);
        press(UP);
        assertEquals(0, menu.state[2]);
        // a tap on the second language selects it, and the same tap picks it
        tap(120, 131);
        waitFor(MAIN);
        // The saved byte is language index 1, and string 12 of table 1 is the one of that
        // language.
        assertEquals(1, savedByte(0));
        String options = (String) MainCanvas.controls[MAIN].children[3].values[0];
        assertEquals(ResourceCache.get(1, 12), options);
        ResourceCache.selectIndex(0);
        // Selecting language 0 changes string 12, which shows the two languages differ here.
        assertFalse(options.equals(ResourceCache.get(1, 12)));

        Phone.stop();
        // A new start with the same record store and fresh classes; they are reached only by
        // reflection, and polled until MainCanvas.ready turns true.
        ClassLoader next = Phone.start(true);
        Class<?> canvas = next.loadClass("jukebox.MainCanvas");
        for (int i = 0; i < 100 && !canvas.getField("ready").getBoolean(null); i++) {
            Thread.sleep(50);
        }
        Object text = next.loadClass("jukebox.ResourceCache").getMethod("get", int.class, int.class).invoke(null, 1, 12);
        // The restarted jukebox must show string 12 in the language picked before.
        assertEquals(options, text);
    }

    @Test
    public void leftAndRightMoveTheCarouselWithASlide() throws Exception {
        toMainMenu();
        press(RIGHT);
        assertTrue(MainCanvas.transitioning);
        // RIGHT starts a slide of type 1 at once, before waitFor lets it end.
        assertEquals(1, MainCanvas.transitionType);
        waitFor(MAIN);
        assertEquals(1, Engine.getIndex(0));
        press(LEFT);
        waitFor(MAIN);
        press(LEFT);
        waitFor(MAIN);
        // Two LEFTs from index 1 go past 0 and wrap to 4.
        assertEquals(4, Engine.getIndex(0));
        assertTrue(carousel().items[4].states[1][1]);
    }

    @Test
    public void selectPlaysTheDemoAndTheJukeboxComesBackWithOnePlayLess() throws Exception {
        toMainMenu();
        press(SELECT);
        for (int i = 0; i < 100 && cMIDlet.state != 2; i++) {
            Thread.sleep(50);
        }
        assertTrue(Phone.current() instanceof GameStandIn);
        // The plays left are written to the record when the demo starts.
        assertEquals(4, savedByte(1));

        press(SELECT);
        waitFor(MAIN);
        assertEquals("Plays left: 4", carousel().items[0].children[3].values[0]);
    }

    @Test
    public void selectWithNoPlaysLeftOpensTheFullVersionLinkAndCloses() throws Exception {
        toMainMenu();
        // Sets the plays left to 0 in memory only, so the next SELECT takes the path for no plays.
        MainCanvas.saveData[1] = 0;
        press(SELECT);
        assertClosed();
        // The jukebox closes with no embedded app, after asking the phone for the first game's
        // link.
        assertNull(cMIDlet.embeddedApp);
        assertTrue(Phone.requests.contains(cMIDlet.instance.getAppProperty(ManifestKeys.headerKeys[LINK_FIRST_GAME])));
    }

    @Test
    public void optionsSwitchSoundOpenMoreGamesAndGoBack() throws Exception {
        toMainMenu();
        press(SOFT_LEFT);
        waitFor(OPTIONS);
        // OPTIONS is pushed over MAIN, which stays at the bottom of the stack.
        assertEquals(MAIN, MainCanvas.controlStack[0]);
        // SELECT on the first option turns sound on, which starts the music in players[0].
        press(SELECT);
        assertTrue(MainCanvas.soundEnabled);
        // the first MIDI player on a machine builds Java Sound's soundbank, which takes seconds
        for (int i = 0; i < 400 && (MainCanvas.players[0] == null || MainCanvas.players[0].getState() != Player.STARTED); i++) {
            Thread.sleep(50);
        }
        assertNotNull(MainCanvas.players[0]);
        assertEquals(Player.STARTED, MainCanvas.players[0].getState());

        // moving plays the click, which takes the place of the music
        press(RIGHT);
        assertEquals(2, MainCanvas.transitionType);
        assertNull(MainCanvas.players[0]);
        assertNotNull(MainCanvas.players[1]);
        waitFor(OPTIONS);
        // The same option now turns the sound off.
        press(SELECT);
        assertFalse(MainCanvas.soundEnabled);

        press(RIGHT);
        waitFor(OPTIONS);
        // The second option asks the phone to open the operator link.
        press(SELECT);
        assertTrue(Phone.requests.contains(cMIDlet.instance.getAppProperty(ManifestKeys.headerKeys[LINK_OPERATOR])));

        press(RIGHT);
        waitFor(OPTIONS);
        // The third option leaves the options, so the stack holds only MAIN again.
        press(SELECT);
        waitFor(MAIN);
        assertEquals(1, MainCanvas.stackDepth);
    }

    @Test
    public void tappingTheLeftSoftKeyLabelOpensTheOptions() throws Exception {
        toMainMenu();
        // A point on the left soft key's label near the bottom of the 240 by 320 screen.
        tap(20, 306);
        waitFor(OPTIONS);
    }

    @Test
    public void theRightSoftKeyQuits() throws Exception {
        toMainMenu();
        press(SOFT_RIGHT);
        assertClosed();
    }

    @Test
    public void hideNotifyStopsTheFrameLoopAndShowNotifyResumesIt() throws Exception {
        waitFor(TITLE);
        MainCanvas.instance.hideNotify();
        // The first 150 ms let a frame already running end before frameStart is read.
        Thread.sleep(150);
        long frame = MainCanvas.frameStart;
        Thread.sleep(300);
        // No frame has started in 300 ms while hidden.
        assertEquals(frame, MainCanvas.frameStart);
        MainCanvas.instance.showNotify();
        Thread.sleep(300);
        // showNotify starts frames again, so frameStart has moved on.
        assertTrue(MainCanvas.frameStart > frame);
    }
}
