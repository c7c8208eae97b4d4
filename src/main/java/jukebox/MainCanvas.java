/*
 * Runs a MIDP game on one background thread. The thread loads the settings record, resources and
 * widget data, then repeats a frame: latch input, update the active widgets, repaint, and sleep to
 * a period of about 55 ms. Key and pointer callbacks from the UI thread write into static bitmasks
 * and a two-slot pointer buffer, which the frame reads. Screens are stacked as indexes into a
 * lazily loaded controls array; handleCommand pushes and pops them, and pushScreen rebuilds the
 * list of widgets updated each frame. A transition needs startTransition for both states before
 * updateTransition starts it; stepTransition then advances it once per frame.
 */
package jukebox;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/** Main canvas: runs the frame loop, the screen stack, transitions, sounds and saved settings. */
public final class MainCanvas extends Canvas implements Runnable {
    // command codes for handleCommand
    private static final int CMD_EXIT = 0;
    private static final int CMD_OPEN_SCREEN = 1;
    private static final int CMD_SET_LINK = 2;
    private static final int CMD_ENABLE_SOUND = 3;
    private static final int CMD_PLAY_SOUND = 4;
    private static final int CMD_SAVE_SETTING = 5;
    private static final int CMD_QUIT = 8;
    private static final int CMD_PRESS_KEY = 9;

    // screen modes for CMD_OPEN_SCREEN
    private static final int MODE_CLEAR = 0;
    private static final int MODE_POP = 2;

    // event type codes
    private static final int EVENT_LOAD = 1;
    private static final int EVENT_INIT = 2;
    private static final int EVENT_UPDATE = 16;
    private static final int EVENT_RENDER = 32;
    private static final int EVENT_DESTROY = 64;

    // transition types
    private static final int TYPE_SLIDE = 1;
    private static final int TYPE_FADE = 2;

    /**
     * Capacity of activeControls. pushScreen writes into it without a bound check, so one screen's
     * tree must hold at most this many widgets with content.
     */
    private static final int MAX_CACHED_CONTROLS = 1024;

    /**
     * Set by hideNotify and cleared by showNotify; while it is true the run loop waits on this
     * canvas's monitor instead of running frames.
     */
    public static boolean paused = false;

    public static MainCanvas instance;

    protected int screenWidth;
    protected int screenHeight;

    /**
     * Forces paint to re-render the lower screens into backBuffer. The run loop clears it at the
     * start of every frame, so it only matters for a system repaint that arrives before the next
     * frame.
     */
    public static boolean needsRedraw = false;

    /**
     * Widgets of the top screen whose hasContent is true, stored children before parents and later
     * siblings before earlier ones; updateControls sends them EVENT_UPDATE in that order.
     */
    public static Widget[] activeControls = null;
    public static int activeCount = 0;

    public static Widget currentControl = null;

    /**
     * Indexed by screen number from the controls resource and sized by its first byte; null until
     * the first loadControl. controlStack holds screen indexes, and the top screen is
     * controlStack[stackDepth - 1].
     */
    public static Widget[] controls = null;
    public static int[] controlStack = null;
    public static int stackDepth = 0;
    /**
     * Caches every screen below the top one, so paint only has to redraw the top screen each
     * frame. It is created on first use at screenWidth x screenHeight.
     */
    public static Image backBuffer = null;
    public static Graphics backGraphics = null;

    /**
     * Set after each screen push so that the next paint rebuilds backBuffer for the new stack.
     */
    public static boolean screenDirty = false;

    public static Thread thread = null;

    public static boolean running = false;
    public static boolean ready = false;

    /**
     * Bitmasks built from KeyMap.values: presses and repeats set bits on the UI thread, and
     * releases or releaseKeys clear them.
     */
    public static long heldKeys = 0L;
    public static long repeatedKeys = 0L;

    /**
     * When set to 1, the next frame skips latching and keeps the previously latched pointer event,
     * then resets the flag.
     */
    protected static byte snapshotRequested = 0;

    /**
     * Slot 0 is written live by the UI thread and slot 1 is the copy latched for the current
     * frame; each holds type, x and y. Type 0 is press, 1 is drag, 2 is release, and -1 means no
     * event.
     */
    protected static int[][] pointerEvents = new int[2][3];

    /**
     * Sound id played at the start of the next unpaused frame; -1 means none.
     */
    public static short pendingCommand = -1;

    public static long frameStart = 0L;
    public static long lastFrameTime = 0L;
    public static long sleepTime = 0L;

    public static boolean transitioning = false;
    public static Widget[] transitionControls = null;

    /**
     * Rows 0 and 1 are filled by startTransition for the two states, six ints each: active
     * position, replacement position, x, y. Row 2 is row 1 minus row 0.
     */
    public static int[][] transitionData = null;

    /**
     * Slot 0 is the frame counter and slot 1 the frame total; 2 and 3 are per-frame 16.16 deltas;
     * 4 and 5 are the current 16.16 offset; 6 to 9 are the two widgets' original offsets.
     */
    public static int transitionState[] = null;

    public static int transitionType = 0;

    public static boolean soundEnabled = false;

    /**
     * One slot per sound resource. playerCount counts open players and maxPlayers caps that count.
     */
    protected static Player[] players;
    protected static int playerCount;
    protected static int maxPlayers;

    /**
     * Index into ManifestKeys.headerKeys. The run loop opens it after a frame's sleep; -1 means
     * none.
     */
    public static int pendingLink = -1;
    public static boolean openingLink = false;

    /**
     * Contents of record 1 of the settings store; byte 0 holds the selected index applied through
     * ResourceCache.selectIndex.
     */
    public static byte[] saveData;
    public static byte saveValue;

    /**
     * Set by CMD_EXIT from Engine.getScreenInfo. Slot 0 is a save offset, slot 1 a link index,
     * slot 2 the value returned by getScreenValue.
     */
    public static int[] screenInfo;

    public MainCanvas() {
        instance = this;
        ready = false;
        // Fixed sizes used for backBuffer; only the black fill in paint uses getWidth and
        // getHeight.
        screenWidth = 240;
        screenHeight = 320;
    }

    public final void keyPressed(int keyCode) {
        // Presses and repeats are dropped while a transition runs. keyReleased has no such check,
        // so a key held before the transition still gets cleared.
        if (transitioning) {
            return;
        }
        heldKeys |= keyMask(keyCode);
    }

    public final void keyRepeated(int keyCode) {
        if (transitioning) {
            return;
        }
        repeatedKeys |= keyMask(keyCode);
    }

    public final void keyReleased(int keyCode) {
        // Clears the key from both masks so that a repeat bit cannot outlive the press.
        long mask = ~keyMask(keyCode);
        heldKeys &= mask;
        repeatedKeys &= mask;
    }

    public static void releaseKeys(long keys) {
        long mask = ~keys;
        heldKeys &= mask;
        repeatedKeys &= mask;
    }

    /**
     * Linear search of KeyMap. An unknown code gives 0 and changes no mask; if a code appears
     * twice, the first entry wins.
     */
    private static long keyMask(int keyCode) {
        for (int i = 0; i < KeyMap.keys.length; i++) {
            if (keyCode == KeyMap.keys[i]) {
                return KeyMap.values[i];
            }
        }
        return 0L;
    }

    public final void pointerPressed(int x, int y) {
        recordPointer(0, x, y);
    }

    public final void pointerDragged(int x, int y) {
        recordPointer(1, x, y);
    }

    public final void pointerReleased(int x, int y) {
        recordPointer(2, x, y);
    }

    /**
     * Keeps only the latest event. A press followed by a drag before the frame latches leaves only
     * the drag, with type 1.
     */
    private static void recordPointer(int type, int x, int y) {
        synchronized (pointerEvents) {
            int[] slot = pointerEvents[0];
            slot[0] = type;
            slot[1] = x;
            slot[2] = y;
        }
    }

    /**
     * Copying and resetting under the same lock as recordPointer means an event cannot arrive
     * between the copy and the reset and be lost.
     */
    private static void latchPointer() {
        synchronized (pointerEvents) {
            int[] live = pointerEvents[0];
            int[] latched = pointerEvents[1];
            System.arraycopy(live, 0, latched, 0, latched.length);
            resetPointer(0);
        }
    }

    private static void resetPointer(int i) {
        pointerEvents[i][0] = -1;
    }

    public static void clearLatchedPointer() {
        resetPointer(1);
    }

    /**
     * Compares only against the latched type. After a reset the type is -1, so no pointer type
     * matches.
     */
    public static boolean hasPointerEvent(int type) {
        return type == pointerEvents[1][0];
    }

    public static int getPointerX() {
        return pointerEvents[1][1];
    }

    public static int getPointerY() {
        return pointerEvents[1][2];
    }

    public static void requestSnapshot() {
        snapshotRequested = 1;
    }

    /**
     * Called on each screen open so that keys and pointer events from the old screen are not seen
     * by the new one.
     */
    private static void resetKeys() {
        heldKeys = 0L;
        repeatedKeys = 0L;
        clearLatchedPointer();
    }

    public final void sizeChanged(int w, int h) {
        synchronized (this) {
        }
    }

    public final void hideNotify() {
        Log.log(0, "** [cGame].hidenotify {enter}");
        synchronized (this) {
            Log.log(0, "** [cGame].hidenotify {exec}");
            paused = true;
            needsRedraw = true;
        }
    }

    public final void showNotify() {
        Log.log(0, "** [cGame].shownotify {enter}");
        synchronized (this) {
            Log.log(0, "** [cGame].shownotify {exec}");
            paused = false;
            try {
                // Wakes the run loop and any waitWhilePaused caller that is blocked on this
                // canvas.
                notifyAll();
            } catch (Throwable t) {
            }
        }
    }

    public final void waitWhilePaused() {
        synchronized (this) {
            // The loop re-checks paused after every wake, so a notify that arrives while still
            // paused does not let the caller through.
            while (paused) {
                try {
                    wait();
                } catch (Throwable t) {
                    t.printStackTrace();
                    try {
                        Thread.sleep(5L);
                    } catch (Throwable tt) {
                        tt.printStackTrace();
                    }
                }
            }
        }
    }

    private static void updateControls() {
        // The transition step runs before the widgets update, so they see this frame's offsets and
        // alpha. An exception stops the remaining widgets for this frame only; it is logged with
        // throttling.
        if (transitioning) {
            stepTransition();
        }
        try {
            for (int i = 0; i < activeCount; i++) {
                currentControl = activeControls[i];
                currentControl.handleEvent(EVENT_UPDATE, null);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Log.logThrottled(0, 3, 5000);
        }
        // currentControl names the widget being updated and is null outside updateControls.
        currentControl = null;
    }

    public final void paint(Graphics gc) {
        // Until startup finishes, or after the loop stops, the screen is just filled black.
        if (!ready || !running) {
            gc.setColor(0x000000);
            gc.fillRect(0, 0, getWidth(), getHeight());
            return;
        }
        // Needs stackDepth of at least 1 once controls is loaded.
        Widget top = controls != null && controlStack != null ? controls[controlStack[stackDepth - 1]] : null;
        if (top == null) {
            Log.logThrottled(0, 2, 5000);
            return;
        }
        if (stackDepth > 1) {
            try {
                // re-render the screens below the top one only when something changed
                if (screenDirty || needsRedraw) {
                    screenDirty = false;
                    if (backBuffer == null) {
                        backBuffer = Image.createImage(screenWidth, screenHeight);
                        backGraphics = backBuffer.getGraphics();
                    }
                    // Rendered from the bottom of the stack upward, so higher screens draw over
                    // lower ones in the buffer.
                    for (int i = 0; i < stackDepth - 1; i++) {
                        top = controls[controlStack[i]];
                        top.handleEvent(EVENT_RENDER, backGraphics);
                    }
                }
                // draw cached background image
                if (backBuffer != null) {
                    gc.drawImage(backBuffer, 0, 0, 0);
                }
            } catch (Throwable t) {
                // errors while painting the background are ignored
            }
        }
        // paint the top screen (foreground)
        try {
            // Fetched again because the loop above reused top for lower screens.
            top = controls[controlStack[stackDepth - 1]];
            top.handleEvent(EVENT_RENDER, gc);
        } catch (Throwable t) {
            t.printStackTrace();
            Log.logThrottled(0, 4, 5000);
        }
    }

    public final void run() {
        try {
            // The settings record must be read before loadSetting uses saveData, and the players
            // and widgets must exist before the first screen opens. ready becomes true only if
            // every step succeeds; otherwise the loop still runs but paint shows black.
            syncRecordStore(false);
            Sprite.initAll();
            ResourceCache.loadAll();
            loadSetting();
            initPlayers();
            // load controls
            loadComponents();
            // open the initial screen
            handleCommand(CMD_OPEN_SCREEN, new int[] {
                0, 0, 0, 0
            });
            ready = true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        frameStart = System.currentTimeMillis();
        while (running) {
            if (!paused) {
                if (pendingCommand != -1) {
                    try {
                        Engine.playSound(pendingCommand);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    pendingCommand = -1;
                }
                // Measured from the previous frame's start, so it covers update, paint and sleep,
                // i.e. the full frame period passed to Engine.
                lastFrameTime = System.currentTimeMillis() - frameStart;
                // update Engine timing
                Engine.updateTiming((int) lastFrameTime);
                needsRedraw = false;
                if (snapshotRequested == 0) {
                    // latch pointer events for this frame
                    latchPointer();
                } else {
                    snapshotRequested = 0;
                }
                frameStart = System.currentTimeMillis();
                updateControls();
                repaint();
                serviceRepaints();
                sleepTime = System.currentTimeMillis() - frameStart;
                // The target period is 55 ms. If work took 20 ms the thread sleeps 35 ms. If work
                // took 50 ms, the 5 ms left is raised to 10. A value above 55 only occurs when the
                // clock went backwards, and is also set to 10.
                sleepTime = 55L - sleepTime;
                if (sleepTime < 10L || sleepTime > 55L) {
                    sleepTime = 10L;
                }
                try {
                    Thread.sleep(sleepTime);
                } catch (Throwable t) {
                }
                // open a requested link after the frame
                if (pendingLink != -1) {
                    // Opened after the frame and its sleep, never from inside paint or the widget
                    // updates.
                    openLink(pendingLink);
                    pendingLink = -1;
                }
            } else {
                synchronized (this) {
                    // Checked again under the lock because showNotify may have run in between.
                    // frameStart is reset so that the paused time is not counted as one long
                    // frame.
                    if (paused) {
                        try {
                            wait();
                        } catch (Exception t) {
                            t.printStackTrace();
                        }
                        frameStart = System.currentTimeMillis();
                    }
                }
            }
        }
        // Reached when running is cleared by CMD_EXIT, CMD_QUIT or popping past the bottom of the
        // stack.
        thread = null;
        cMIDlet.instance.destroyApp(true);
    }

    public final void startGame() {
        // Starts a thread only when none is alive, so repeated calls while running do nothing.
        if (thread == null || !thread.isAlive()) {
            paused = false;
            running = true;
            thread = new Thread(this);
            thread.start();
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
            setFullScreenMode(true);
        }
    }

    public static void release() {
        // Clears the static references to screens, buffers and resources; the canvas is unusable
        // until loaded again.
        ready = false;
        instance = null;
        controls = null;
        controlStack = null;
        stackDepth = 0;
        backGraphics = null;
        backBuffer = null;
        activeControls = null;
        ResourceCache.clear();
        Engine.resetState();
        Sprite.releaseAll();
    }

    private static void loadComponents() {
        // Reads the jar resource through the class of a String literal. Engine consumes the whole
        // stream before it is closed.
        InputStream comp = "a".getClass().getResourceAsStream("/components");
        DataInputStream comps = new DataInputStream(comp);
        Engine.loadComponents(comps);
        try {
            comps.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static int loadControl(int index) {
        // The resource holds a count byte, three start bytes, then each control as an int length
        // followed by that many bytes. It is reread from the start on every call. An index out of
        // range returns unchanged without loading anything.
        if (controls == null || (index >= 0 && index < controls.length)) {
            InputStream control = "a".getClass().getResourceAsStream("/controls");
            DataInputStream controlStream = new DataInputStream(control);
            int numControls = 0;
            try {
                numControls = controlStream.readByte();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (controls == null) {
                controls = new Widget[numControls];
                controlStack = new int[numControls];
                activeControls = new Widget[MAX_CACHED_CONTROLS];
                byte[] startControl = new byte[3];
                try {
                    controlStream.readFully(startControl);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // On the first call the requested index is replaced by one of the start bytes. The
                // returned index tells pushScreen which screen was actually loaded.
                if (cMIDlet.isIdle()) {
                    index = startControl[0];
                } else {
                    index = startControl[1];
                }
            } else {
                // skip start indexes
                try {
                    controlStream.skipBytes(3);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // skip to control
            for (int i = 0; i < index; i++) {
                try {
                    controlStream.skipBytes(controlStream.readInt());
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // load control
            try {
                controlStream.readInt();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            controls[index] = new Widget(null);
            // The new root widget reads its own bytes, including any children, from the stream.
            controls[index].handleEvent(EVENT_LOAD, controlStream);
            try {
                control.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return index;
    }

    private void pushScreen(int index) {
        // Loads the screen if needed, pushes it and sends it EVENT_INIT. It then rebuilds
        // activeControls from that screen's tree.
        if (controls == null || controls[index] == null) {
            index = loadControl(index);
        }
        controlStack[stackDepth++] = index;
        controls[index].handleEvent(EVENT_INIT, null);
        activeCount = 0;
        Widget current = controls[index];
        Widget parent;
        int currentIndex = -1;
        // post-order walk, last child first, collecting widgets with content
        while (true) {
            // A currentIndex of -1 means descend into the last child. After a child at sibling
            // index i finishes, the parent resumes with i and moves to i - 1. At 0, all children
            // are done and the parent itself is checked. For a root with children A and B, the
            // order is B, A, root.
            if (currentIndex != 0 && current.children != null) {
                if (currentIndex < 0) {
                    // descend into the last child
                    current = current.children[current.children.length - 1];
                } else {
                    // move to the previous sibling
                    current = current.children[--currentIndex];
                }
                currentIndex = -1;
                continue;
            }
            if (current.hasContent()) {
                activeControls[activeCount++] = current;
            }
            parent = current.parent;
            // The walk ends at a widget with no parent, the root of the pushed screen.
            if (parent == null) {
                return;
            }
            // get sibling index, then continue at parent
            for (int i = 0; i < parent.children.length; i++) {
                if (parent.children[i] == current) {
                    currentIndex = i;
                    break;
                }
            }
            current = parent;
        }
    }

    private static void popScreens(int num) {
        // Destroys screens from the top down. Asking for more screens than the stack holds logs an
        // error and ends the run loop.
        while (num-- > 0) {
            if (--stackDepth < 0) {
                Log.log(0, "    ERROR: Pop out of range ... no screen visible");
                running = false;
                break;
            }
            Widget current = controls[controlStack[stackDepth]];
            current.handleEvent(EVENT_DESTROY, null);
        }
    }

    public final void handleCommand(int type, int[] event) {
        // event[1] = argument (target screen, link, sound, ...)
        // event[2] = mode for CMD_OPEN_SCREEN
        int argument = event[1];
        // event[1] is read for every command type, so every caller must pass an array of at least
        // two ints.
        switch (type) {
            case CMD_EXIT:
                // Stored before exit so that getScreenValue, openSelectedLink and the setting
                // accessors can read it.
                screenInfo = Engine.getScreenInfo(argument);
                cMIDlet.prepareExit();
                running = false;
                break;
            case CMD_OPEN_SCREEN:
            {
                // Input and Engine state are flushed before any screen changes.
                resetKeys();
                Engine.flushState();
                int mode = event[2];
                switch (mode) {
                    case MODE_CLEAR:
                        // MODE_CLEAR destroys the whole stack, so the new screen becomes the only
                        // one; other unlisted modes push on top of the current stack.
                        popScreens(stackDepth);
                        break;
                    case MODE_POP:
                        // Example: stack 3, 5, 7 with argument 1 destroys 7, then takes 5 off
                        // without destroying it, and pushScreen re-inits 5, leaving 3, 5.
                        Log.log(0, "Pop " + argument);
                        // MODE_POP removes as many screens as the argument gives, then takes one
                        // more index off the stack. pushScreen puts that index back and re-inits
                        // it, so it becomes the top screen with a fresh activeControls.
                        popScreens(argument);
                        // determine the screen to pop into
                        argument = controlStack[--stackDepth];
                        break;
                    default:
                        break;
                }
                pushScreen(argument);
                // Makes the next paint rebuild backBuffer for the changed stack.
                screenDirty = true;
                break;
            }
            case CMD_SET_LINK:
                setPendingLink(argument);
                break;
            case CMD_ENABLE_SOUND:
                setSoundEnabled(argument != 0);
                break;
            case CMD_PLAY_SOUND:
                synchronized (this) {
                    startPlayer(argument);
                }
                break;
            case CMD_SAVE_SETTING:
                saveSetting(argument);
                break;
            case CMD_QUIT:
                running = false;
                break;
            case CMD_PRESS_KEY:
                // Simulates a press by setting the bit at KeyMap.values[argument], so argument
                // here is an index into KeyMap, not a key code.
                heldKeys |= KeyMap.values[argument];
                break;
            default:
                break;
        }
    }

    public static void startTransition(int toState, Widget active, Widget replacement, int x, int y) {
        // A call during a running transition, or with a state other than 0 or 1, is ignored. Both
        // states must be recorded for the same pair of widgets before updateTransition.
        if (transitioning) {
            return;
        }
        if (toState < 0 || toState > 1) {
            return;
        }
        if (transitionControls == null) {
            transitionControls = new Widget[3];
        }
        transitionControls[0] = active;
        transitionControls[1] = replacement;
        if (transitionData == null) {
            transitionData = new int[3][];
        }
        if (transitionData[toState] == null) {
            transitionData[toState] = new int[6];
        }
        int[] dst = transitionData[toState];
        // getPosition fills two ints for each widget: the active one at slots 0 and 1, the
        // replacement at 2 and 3.
        active.getPosition(dst, 0);
        replacement.getPosition(dst, 2);
        dst[4] = x;
        dst[5] = y;
    }

    public static boolean updateTransition(int id) {
        // Returns true only when a transition starts. Its first step runs at once. An unknown id
        // clears all transition data and returns false.
        if (transitioning) {
            return false;
        }
        // Rows 0 and 1 of transitionData must both have been filled by startTransition before this
        // point.
        if (transitionControls != null && transitionControls[0] != null && transitionControls[1] != null && transitionControls[0] != transitionControls[1]) {
            if (transitionData[2] == null) {
                transitionData[2] = new int[6];
            }
            for (int i = 0; i < transitionData[2].length; i++) {
                transitionData[2][i] = transitionData[1][i] - transitionData[0][i];
            }
            transitionType = id;
            if (transitionState == null) {
                transitionState = new int[10];
            } else {
                transitionState[4] = 0;
                transitionState[5] = 0;
            }
            transitionControls[0].getOffset(transitionState, 6);
            transitionControls[1].getOffset(transitionState, 8);
            int[] src = null;
            switch (transitionType) {
                case TYPE_SLIDE:
                    // slide
                    transitionState[1] = 18;
                    // setup sliding
                    src = transitionData[1];
                    int[] src2 = transitionData[2];
                    // slide distances
                    int dx = src[2] - src[0];
                    int dy = src[3] - src[1];
                    // setup per-frame deltas as 16.16 values
                    transitionState[2] = (dx << 16) / transitionState[1];
                    transitionState[3] = (dy << 16) / transitionState[1];
                    // initial
                    transitionState[4] = -src2[0] - src2[4] << 16; // X
                    transitionState[5] = -src2[1] - src2[5] << 16; // Y
                    break;
                case TYPE_FADE:
                    // fade
                    transitionState[1] = 9;
                    break;
                default:
                    clearTransition();
                    return false;
            }
            // start
            transitioning = true;
            stepTransition();
            return true;
        }
        return false;
    }

    private static void stepTransition() {
        // The counter is incremented first, so the call from updateTransition is frame 1.
        transitionState[0]++;
        switch (transitionType) {
            case TYPE_SLIDE:
                // update sliding for next frame (decrementing)
                transitionState[4] -= transitionState[2];
                transitionState[5] -= transitionState[3];
                // create screen offset
                int offsetX = transitionState[4] >> 16;
                int offsetY = transitionState[5] >> 16;
                transitionControls[0].setOffset(transitionState[6] + offsetX, transitionState[7] + offsetY);
                transitionControls[1].setOffset(transitionState[8] + offsetX, transitionState[9] + offsetY);
                break;
            case TYPE_FADE:
                // compute fade level
                int alpha = 255 * transitionState[0] / transitionState[1];
                // fade
                transitionControls[0].alpha = 255 - alpha;
                transitionControls[1].alpha = alpha;
                break;
            default:
                break;
        }
        // On the last frame the original offsets and full alpha are restored, so rounding in the
        // 16.16 steps does not remain. Clearing the data then allows a new startTransition.
        if (transitionState[0] >= transitionState[1]) {
            // end
            transitioning = false;
            transitionControls[0].setOffset(transitionState[6], transitionState[7]);
            transitionControls[0].alpha = 255;
            transitionControls[1].setOffset(transitionState[8], transitionState[9]);
            transitionControls[1].alpha = 255;
            clearTransition();
        }
    }

    private static void clearTransition() {
        transitionControls = null;
        transitionState = null;
        transitionData = null;
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    private static void initPlayers() {
        // One slot per state of resource group 0. With maxPlayers at 1, at most one player is open
        // at a time.
        maxPlayers = 1;
        playerCount = 0;
        players = new Player[ResourceCache.getStateCount(0)];
    }

    private static void createPlayer(int index) {
        // create a player for the sound resource, closing others while over the limit
        closePlayer(index);
        int i = 0;
        while (i < players.length && playerCount >= maxPlayers) {
            closePlayer(i++);
        }
        try {
            ByteArrayInputStream stream = (ByteArrayInputStream) ResourceCache.get(0, index);
            byte[] tag = new byte[4];
            // The stream is reset before reading the tag and again afterwards, so Manager receives
            // it from its first byte. If neither tag matches, type stays null.
            stream.reset();
            stream.read(tag, 0, tag.length);
            String type = null;
            String mimetype = "audio/";
            if (tag[0] == 77 && tag[1] == 84 && tag[2] == 104 && tag[3] == 100) {
                // MThd
                type = mimetype + "midi";
            } else if (tag[0] == 82 && tag[1] == 73 && tag[2] == 70 && tag[3] == 70) {
                // RIFF
                type = mimetype + "x-wav";
            }
            stream.reset();
            players[index] = Manager.createPlayer(stream, type);
            // If creation throws, the slot stays null and the count is unchanged; the start call
            // in startPlayer then fails inside its own catch.
            playerCount++;
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void closePlayer(int index) {
        if (players == null) {
            initPlayers();
        }
        try {
            // The count is decremented only when the slot actually held a player.
            if (players[index] != null) {
                players[index].close();
                players[index] = null;
                playerCount--;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void startPlayer(int index) {
        // Does nothing while sound is disabled. A player already created is restarted rather than
        // recreated.
        if (!soundEnabled) {
            return;
        }
        if (players == null) {
            initPlayers();
        } else if (index < 0 || index >= players.length) {
            return;
        }
        if (players[index] == null) {
            createPlayer(index);
        }
        try {
            players[index].start();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void setPendingLink(int link) {
        Log.log(0, "Set Link = " + link);
        pendingLink = link;
    }

    private static void openLink(int link) {
        try {
            throw new Throwable();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The openingLink flag stops a second open from starting while one is in progress. The URL
        // comes from the application property named by ManifestKeys.headerKeys[link]; if that is
        // null, nothing is requested.
        if (openingLink) {
            return;
        }
        openingLink = true;
        try {
            String url = cMIDlet.instance.getAppProperty(ManifestKeys.headerKeys[link]);
            Log.log(0, "Openning link [" + link + "] = <" + url + ">");
            if (url == null) {
                return;
            }
            try {
                cMIDlet.instance.platformRequest(url);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        openingLink = false;
    }

    /**
     * Settings live in record 1 of store "j2". On first use that record is created from
     * ByteTable.defaultSettings, so getRecord(1) always has data to read. A save with no loaded
     * saveData writes nothing.
     */
    private static boolean syncRecordStore(boolean save) {
        // Returns true only when the open, the read or write, and the close all succeed.
        boolean ok = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("j2", true);
            if (rs.getNumRecords() < 1) {
                rs.addRecord(ByteTable.defaultSettings, 0, ByteTable.defaultSettings.length);
            }
            if (!save) {
                saveData = rs.getRecord(1);
            } else if (saveData != null) {
                rs.setRecord(1, saveData, 0, saveData.length);
            }
            rs.closeRecordStore();
            ok = true;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return ok;
    }

    public static byte readSaveByte(int off) {
        // An offset out of range, or no loaded data, reads as 0, and writeSaveByte then ignores
        // the write.
        if (saveData != null && off >= 0 && off < saveData.length) {
            return saveData[off];
        }
        return 0;
    }

    private static void writeSaveByte(int off, byte val) {
        if (saveData != null && off >= 0 && off < saveData.length) {
            saveData[off] = val;
        }
    }

    public static void saveSetting(int index) {
        // The value is cast to byte, so an index above 127 wraps negative. Example: if selectIndex
        // returns 3 and byte 0 is already 3, nothing is written.
        saveValue = (byte) ResourceCache.selectIndex(index);
        if (readSaveByte(0) != saveValue) {
            writeSaveByte(0, saveValue);
            syncRecordStore(true);
        }
    }

    private static byte loadSetting() {
        // Applies the stored byte 0 through selectIndex; with no loaded data this applies 0.
        saveValue = (byte) ResourceCache.selectIndex(readSaveByte(0));
        return saveValue;
    }

    public static int getScreenValue() {
        // Returns -1 until CMD_EXIT has set screenInfo.
        if (screenInfo == null) {
            return -1;
        }
        return screenInfo[2];
    }

    public static void openSelectedLink() {
        // Opens the link at once on the calling thread rather than through pendingLink; screenInfo
        // must already be set.
        openLink(screenInfo[1]);
    }

    public static void decrementSetting() {
        // The byte is persisted immediately and wraps: 3 becomes 2, 0 becomes -1, and -128 becomes
        // 127.
        int off = screenInfo[0];
        writeSaveByte(off, (byte) (readSaveByte(off)-1));
        syncRecordStore(true);
    }

    public static int getSettingValue() {
        // Reads the byte at the offset given by screenInfo[0], so screenInfo must be set first.
        return readSaveByte(screenInfo[0]);
    }
}
