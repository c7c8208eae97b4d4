/*
 * Tests the screen script engine piece by piece with the frame loop paused: key bits in
 * MainCanvas.heldKeys, triggers checked by Engine.isPending, timers and effect clocks advanced by
 * Engine.updateTiming, and actions run by Engine.runAction. Each test puts small tables of its own
 * into Engine's triggers, timers, actions or effects, so the results depend only on the values set
 * here. widget builds a lone widget from bytes through the same handleEvent call that loads
 * screens.
 */
package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules of the screens' script: keys, taps, timers, actions and effects.
 */
public class ScriptTest extends ProgramTest {
    /**
     * Trigger types, put first in each Engine.triggers row; the second value is a KeyMap index for
     * KEY and a time in ms for TIMER.
     */
    static final int KEY = 0, POINTER = 1, TIMER = 3;

    /** a widget of the type loaded from its bytes: its box from the top-left, and no attributes, effect, actions or children */
    static Widget widget(int type, int x, int y, int width, int height) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        for (int value : new int[] { x, y, width, height, 0 }) {
            // DataOutputStream writes each value as a big-endian 2-byte short, the order
            // DataInputStream reads back.
            out.writeShort(value);
        }
        out.write(new byte[] { 0, -1, -1, 0, 0 });
        Widget widget = new Widget(null);
        widget.handleEvent(1, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return widget;
    }

    @Test
    public void aMappedKeyHoldsItsBitUntilReleasedAndAnUnmappedKeyChangesNothing() throws Exception {
        pause();
        MainCanvas.instance.keyPressed(RIGHT);
        // 100 is not in KeyMap.keys, so only RIGHT's bit, index 5, is set.
        MainCanvas.instance.keyPressed(100);
        assertEquals(KeyMap.values[5], MainCanvas.heldKeys);
        MainCanvas.instance.keyReleased(RIGHT);
        assertEquals(0, MainCanvas.heldKeys);
    }

    @Test
    public void aKeyTriggerFiresOncePerPressOrRepeat() throws Exception {
        pause();
        // A KEY trigger on index 6, select.
        Engine.triggers = new int[][] { { KEY, 6 } };
        assertFalse(Engine.isPending(0, true));
        MainCanvas.instance.keyPressed(SELECT);
        // Checking with false leaves the press pending; checking with true uses it up, so the next
        // check fails.
        assertTrue(Engine.isPending(0, false));
        assertTrue(Engine.isPending(0, true));
        assertFalse(Engine.isPending(0, true));
        MainCanvas.instance.keyRepeated(SELECT);
        // A repeat counts as a new press.
        assertTrue(Engine.isPending(0, true));
    }

    @Test
    public void aTapFiresOnlyInsideTheWidgetWhoseActionsRun() throws Exception {
        pause();
        Engine.triggers = new int[][] { { POINTER, 0 } };
        // the title's logo: 160x60 from 40,70
        MainCanvas.currentControl = MainCanvas.controls[TITLE].children[0];
        // A tap is given as 2, x, y; x 30 is left of the logo's box, which starts at 40.
        MainCanvas.pointerEvents[1] = new int[] { 2, 30, 100 };
        assertFalse(Engine.isPending(0, true));
        MainCanvas.pointerEvents[1] = new int[] { 2, 100, 100 };
        // x 100 is inside the box, and the tap fires only once.
        assertTrue(Engine.isPending(0, true));
        assertFalse(Engine.isPending(0, true));
    }

    @Test
    public void aWidgetCutOnItsRightAndBottomByTheClipIsHitWhereItShows() throws Exception {
        pause();
        Graphics g = Image.createImage(100, 100).getGraphics();
        // The widget reaches 140, 120, past the 100 by 100 image.
        Widget cut = widget(8, 60, 80, 80, 40);
        cut.handleEvent(32, g);
        // After event 32 with that Graphics it is hit at 70, 90, where it shows, but not at 101,
        // 90, outside the clip.
        assertTrue(cut.contains(70, 90));
        assertFalse(cut.contains(101, 90));
    }

    @Test
    public void aScrollCommandOnAScrollWidgetKeepsItsDirection() throws Exception {
        pause();
        Widget scroll = widget(8, 0, 0, 100, 100);
        // Command 7 with value 0 is accepted and leaves state[0] at -1.
        assertTrue(scroll.handleCommand(7, 0));
        assertEquals(-1, scroll.state[0]);
    }

    @Test
    public void aTimerFiresOnlyAfterItsTimeOnceAndNotAfterTheScreenIsLeft() throws Exception {
        pause();
        Engine.triggers = new int[][] { { TIMER, 500 } };
        // Timer at -1: time passing does nothing until registerActions arms it.
        Engine.timers = new int[] { -1 };
        Engine.updateTiming(1000);
        assertFalse(Engine.isPending(0, true));
        Engine.registerActions(new int[][] { { 0, 0 } });
        // 499 ms after arming is not enough; one more ms reaches 500, and it fires only once.
        Engine.updateTiming(499);
        assertFalse(Engine.isPending(0, true));
        Engine.updateTiming(1);
        assertTrue(Engine.isPending(0, true));
        assertFalse(Engine.isPending(0, true));

        Engine.registerActions(new int[][] { { 0, 0 } });
        // flushState, as when the screen is left, clears the armed timer, so 1000 ms later nothing
        // fires.
        Engine.flushState();
        Engine.updateTiming(1000);
        assertFalse(Engine.isPending(0, true));
    }

    @Test
    public void anActionRunsItsCommandsInOrderOnTheCanvasAndOnItsWidget() throws Exception {
        pause();
        // Two commands of type 1 push OPTIONS and LANGUAGE over the title; the third presses key
        // index 3, down; the fourth works on the current widget.
        Engine.actions = new int[][][] { { { 1, OPTIONS, 1 }, { 1, LANGUAGE, 1 }, { 9, 3, 0 }, { 6, 0, 0 } } };
        Widget logo = MainCanvas.controls[TITLE].children[0];
        MainCanvas.currentControl = logo;
        Engine.runAction(0);
        assertEquals(3, MainCanvas.stackDepth);
        assertEquals(OPTIONS, MainCanvas.controlStack[1]);
        assertEquals(LANGUAGE, MainCanvas.controlStack[2]);
        // opening a screen drops the keys held, so the key pressed after both is still held
        assertEquals(KeyMap.values[3], MainCanvas.heldKeys);
        // The fourth command cleared states[0][1] of the logo, the current widget.
        assertFalse(logo.states[0][1]);
    }

    @Test
    public void aScrollMovesToItsWidthHoldsStartsAgainAndStopsWhenSentMinusOne() throws Exception {
        pause();
        // A scroll of width 40 that stays at 0 until command 50 starts it.
        Engine.effects = new int[][] { { 0, 40, 0, 0 } };
        Engine.effectClocks = new int[1][2];
        Engine.updateTiming(1000);
        assertEquals(0, Engine.getEffectWidth(0));
        Engine.sendCommand(0, 50);
        Engine.updateTiming(1000);
        // 1000 ms after starting, it stands at 40.
        assertEquals(40, Engine.getEffectWidth(0));
        Engine.updateTiming(500);
        // 500 ms more brings it to 50, where it holds.
        assertEquals(50, Engine.getEffectWidth(0));
        Engine.updateTiming(750);
        // After 750 ms more it is back at 0, starting again.
        assertEquals(0, Engine.getEffectWidth(0));
        Engine.updateTiming(250);
        // Command -1 stops it, so it stays 0 after 1000 ms more.
        Engine.sendCommand(0, -1);
        Engine.updateTiming(1000);
        assertEquals(0, Engine.getEffectWidth(0));
    }

    @Test
    public void aBlinkIsOffInTheSecondHalfOfItsPeriod() throws Exception {
        pause();
        // A blink with period 800 ms.
        Engine.effects = new int[][] { { 1, 800, 0, 0 } };
        Engine.effectClocks = new int[1][2];
        assertTrue(Engine.isEffectReady(0));
        Engine.updateTiming(400);
        // At 400 ms, the second half, it is off; at 800 a new period starts and it is on.
        assertFalse(Engine.isEffectReady(0));
        Engine.updateTiming(400);
        assertTrue(Engine.isEffectReady(0));
    }

    @Test
    public void aMoveTranslatesOutAndBackOverItsPeriodAndIsUndone() throws Exception {
        pause();
        // A move of 6, -4 over 1000 ms.
        Engine.effects = new int[][] { { 2, 6, -4, 1000 } };
        Engine.effectClocks = new int[1][2];
        Graphics g = Image.createImage(10, 10).getGraphics();
        // At 500 ms, mid-period, the full offset is applied.
        Engine.updateTiming(500);
        Engine.applyEffect(g, 0, true);
        assertEquals(6, g.getTranslateX());
        assertEquals(-4, g.getTranslateY());
        // Applying with false takes the translation back.
        Engine.applyEffect(g, 0, false);
        assertEquals(0, g.getTranslateX());
        Engine.updateTiming(250);
        Engine.applyEffect(g, 0, true);
        // At 750 ms it is halfway back: 3, -2.
        assertEquals(3, g.getTranslateX());
        assertEquals(-2, g.getTranslateY());
    }
}
