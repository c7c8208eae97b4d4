package jukebox;

import static org.junit.Assert.assertEquals;

import org.junit.runner.RunWith;

/**
 * The base of the tests that run the jukebox: its screens and keys, and a user's key presses
 * and taps, sent as the phone sends them.
 */
@RunWith(Phone.class)
public abstract class ProgramTest {
    // the screens of /controls
    static final int TITLE = 0, MAIN = 1, LOADING = 2, LANGUAGE = 3, OPTIONS = 4;
    // the phone's key codes
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;

    /** the screen on top of the stack, or -1 before the first one opens */
    static int top() {
        int[] stack = MainCanvas.controlStack;
        return MainCanvas.ready && stack != null && MainCanvas.stackDepth > 0 ? stack[MainCanvas.stackDepth - 1] : -1;
    }

    /** waits for the screen to be on top and for a running transition to end */
    static void waitFor(int screen) throws InterruptedException {
        // Waits at most 10 s.
        for (int i = 0; i < 200 && (top() != screen || MainCanvas.transitioning); i++) {
            Thread.sleep(50);
        }
        assertEquals(screen, top());
        Thread.sleep(150);
    }

    /** waits for the first screen and stops the frame loop, so that a test alone drives the program */
    static void pause() throws InterruptedException {
        waitFor(TITLE);
        MainCanvas.instance.hideNotify();
        // Lets a frame under way end after hideNotify.
        Thread.sleep(150);
    }

    static void press(int keyCode) throws InterruptedException {
        Phone.keyPressed(keyCode);
        // Held 200 ms between press and release.
        Thread.sleep(200);
        Phone.keyReleased(keyCode);
        Thread.sleep(100);
    }

    static void tap(int x, int y) throws InterruptedException {
        Phone.tap(x, y);
        Thread.sleep(300);
    }
}
