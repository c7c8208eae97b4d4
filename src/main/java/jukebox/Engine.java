package jukebox;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screens' script from /components, and text drawn with the fonts of /f.
 * /components holds, each table behind its count: the triggers {kind byte, value int}, the
 * actions {command count byte, then per command: command byte, argument short, mode byte}, the
 * effects {kind byte, three shorts}, the variables {initial value short} and the screen info rows
 * (a count byte, then three bytes a row).
 */
public final class Engine {
    // trigger kinds
    private static final int TRIGGER_KEY = 0;
    private static final int TRIGGER_POINTER = 1;
    private static final int TRIGGER_LOADED = 2;
    private static final int TRIGGER_TIMER = 3;

    // effect kinds
    private static final int EFFECT_SCROLL = 0;
    private static final int EFFECT_BLINK = 1;
    private static final int EFFECT_MOVE = 2;

    // commands that go to the widget whose actions run; the others go to MainCanvas
    private static final int CMD_SET_ACTIVE = 6;
    private static final int CMD_SCROLL = 7;
    private static final int CMD_PLAY_SOUND = 4;

    /** per trigger: its kind and value (a KeyMap index, or a timer's time in ms) */
    static int[][] triggers;
    /** per trigger: the ms left on an armed timer, -1 while it is not armed */
    static int[] timers;
    /** per action: its commands, each {command, argument, mode} */
    static int[][][] actions;
    /** per effect: its kind and parameters (scroll: px/s; blink: period ms; move: dx, dy, period ms) */
    static int[][] effects;
    /** per effect: its clock in ms and, for a scroll, the width it scrolls over (0 when stopped) */
    static int[][] effectClocks;
    /**
     * Menu indexes and other values by number, with initial values from /components.
     */
    static int[] variables;
    /**
     * Rows as getScreenInfo describes them.
     */
    static int[][] screenInfo;
    /** font images recoloured to a text colour, by font and colour */
    static Hashtable fontImages = new Hashtable();

    /**
     * The tables come in the order ResourceWriter.components writes them. A read error is printed,
     * not rethrown, and flushState is then skipped.
     */
    public static void loadComponents(DataInputStream in) {
        try {
            // Counts are signed, so a byte count over 127 reads negative and the allocation
            // throws.
            triggers = new int[in.readShort()][];
            for (int i = 0; i < triggers.length; i++) {
                triggers[i] = new int[] { in.readByte(), in.readInt() };
            }
            // These stay 0 until flushState runs, and 0 means a timer has run out.
            timers = new int[triggers.length];
            actions = new int[in.readShort()][][];
            for (int i = 0; i < actions.length; i++) {
                actions[i] = new int[in.readByte()][];
                for (int j = 0; j < actions[i].length; j++) {
                    actions[i][j] = new int[] { in.readByte(), in.readShort(), in.readByte() };
                }
            }
            effects = new int[in.readShort()][];
            for (int i = 0; i < effects.length; i++) {
                effects[i] = new int[] { in.readByte(), in.readShort(), in.readShort(), in.readShort() };
            }
            effectClocks = new int[effects.length][2];
            variables = new int[in.readShort()];
            for (int i = 0; i < variables.length; i++) {
                variables[i] = in.readShort();
            }
            screenInfo = new int[in.readByte()][];
            for (int i = 0; i < screenInfo.length; i++) {
                screenInfo[i] = new int[] { in.readByte(), in.readByte(), in.readByte() };
            }
            // Disarms every timer and stops every effect before any screen registers its actions.
            flushState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Afterwards the trigger, action and effect methods throw NullPointerException until
     * loadComponents runs again. Recoloured font images are dropped and rebuilt on the next draw.
     */
    public static void resetState() {
        triggers = null;
        timers = null;
        actions = null;
        effects = null;
        effectClocks = null;
        variables = null;
        screenInfo = null;
        fontImages.clear();
    }

    /**
     * Stops the state of the screen that is left: its armed timers and its effects.
     */
    public static void flushState() {
        // Needs loaded tables. -1 keeps a timer from counting and firing, and width 0 stops a
        // scroll.
        for (int i = 0; i < timers.length; i++) {
            timers[i] = -1;
        }
        for (int i = 0; i < effectClocks.length; i++) {
            effectClocks[i][0] = 0;
            effectClocks[i][1] = 0;
        }
    }

    /**
     * Arms the timers among the triggers of a widget's trigger and action pairs.
     */
    public static void registerActions(int[][] pairs) {
        // pairs[i][0] is a trigger index. A timer already counting restarts from its full time;
        // other triggers are left alone.
        for (int i = 0; i < pairs.length; i++) {
            int trigger = pairs[i][0];
            if (triggers[trigger][0] == TRIGGER_TIMER) {
                timers[trigger] = triggers[trigger][1];
            }
        }
    }

    /**
     * ms is the time since the last call. Only timers above 0 count down, and they stop at 0, the
     * fired state, while -1 stays put.
     */
    public static void updateTiming(int ms) {
        for (int i = 0; i < timers.length; i++) {
            if (timers[i] > 0) {
                timers[i] = Math.max(0, timers[i] - ms);
            }
        }
        // a scroll's clock runs only while it scrolls
        for (int i = 0; i < effects.length; i++) {
            if (effects[i][0] != EFFECT_SCROLL || effectClocks[i][1] > 0) {
                effectClocks[i][0] += ms;
            }
        }
    }

    /**
     * Whether the trigger has fired; consuming it releases the key, clears the latched pointer or
     * disarms the timer, so that it fires once.
     */
    public static boolean isPending(int trigger, boolean consume) {
        int value = triggers[trigger][1];
        switch (triggers[trigger][0]) {
            case TRIGGER_KEY:
                // Held and repeating both count.
                long key = KeyMap.values[value];
                if (((MainCanvas.heldKeys | MainCanvas.repeatedKeys) & key) == 0) {
                    return false;
                }
                if (consume) {
                    MainCanvas.releaseKeys(key);
                }
                return true;
            case TRIGGER_POINTER:
                // Only pointer event 2 counts, and only inside MainCanvas.currentControl.
                if (!MainCanvas.hasPointerEvent(2) || !MainCanvas.currentControl.contains(MainCanvas.getPointerX(), MainCanvas.getPointerY())) {
                    return false;
                }
                if (consume) {
                    MainCanvas.clearLatchedPointer();
                }
                return true;
            case TRIGGER_LOADED:
                // Never consumed: it stays pending as long as Widget.loadComplete is true.
                return Widget.loadComplete;
            case TRIGGER_TIMER:
                // Only 0 fires; -1 is disarmed and values above 0 are still counting.
                if (timers[trigger] != 0) {
                    return false;
                }
                if (consume) {
                    timers[trigger] = -1;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Runs the action's commands in order: set active and scroll on the widget whose actions run,
     * the others on the canvas, with the command as the event {command, argument, mode}.
     */
    public static void runAction(int id) {
        // Order matters: the language actions set the language before opening the main screen. Set
        // active and scroll get only the argument; the canvas gets the whole command array.
        int[][] commands = actions[id];
        for (int i = 0; i < commands.length; i++) {
            int[] command = commands[i];
            if (command[0] == CMD_SET_ACTIVE || command[0] == CMD_SCROLL) {
                MainCanvas.currentControl.handleCommand(command[0], command[1]);
            } else {
                MainCanvas.instance.handleCommand(command[0], command);
            }
        }
    }

    /**
     * A menu's index variable; a menu with none (-1) starts at 0.
     */
    public static int getIndex(int var) {
        if (var < 0) {
            return 0;
        }
        return variables[var];
    }

    public static void setValue(int var, int value) {
        variables[var] = value;
    }

    /**
     * Row n: {record byte of the game's plays, ManifestKeys.headerKeys index of its link,
     * ChunkTags index of the game}.
     */
    public static int[] getScreenInfo(int n) {
        return screenInfo[n];
    }

    /**
     * Starts a scroll over width pixels; a width below 1 stops it and resets it.
     */
    public static void sendCommand(int effect, int width) {
        // Restarting the clock makes every call begin the scroll from 0.
        effectClocks[effect][0] = 0;
        effectClocks[effect][1] = width < 1 ? 0 : width;
    }

    /**
     * How far a scroll has moved: it moves at its speed to its width, holds there for a second
     * and starts again.
     */
    public static int getEffectWidth(int effect) {
        int width = effectClocks[effect][1];
        if (effects[effect][0] != EFFECT_SCROLL || width == 0) {
            return 0;
        }
        int speed = effects[effect][1];
        // The cycle is width + speed px, the extra px being one second at speed px/s. Speed 40,
        // width 100: 80 at 2000 ms, held at 100 from 2500 ms, 0 again at 3500 ms. The long keeps
        // clock * speed from overflowing.
        int shift = (int) ((long) effectClocks[effect][0] * speed / 1000 % (width + speed));
        return shift < width ? shift : width;
    }

    /**
     * False in the off half of a blink's period; other effects are always ready.
     */
    public static boolean isEffectReady(int effect) {
        // Period 800: true while clock % 800 is below 400, false from 400 to 799. The period must
        // not be 0.
        return effects[effect][0] != EFFECT_BLINK || effectClocks[effect][0] % effects[effect][1] < effects[effect][1] / 2;
    }

    /**
     * A move translates by its offset now, out to dx, dy and back over its period; false
     * translates back.
     */
    public static void applyEffect(Graphics g, int effect, boolean apply) {
        int[] move = effects[effect];
        if (move[0] != EFFECT_MOVE) {
            return;
        }
        // Folds the phase into a triangle that rises to half the period and falls back, so 2 * dx
        // * phase / period peaks at dx. dx -3, period 600: -1 at phase 150, -3 at phase 300. The
        // period must not be 0.
        int phase = effectClocks[effect][0] % move[3];
        if (phase > move[3] / 2) {
            phase = move[3] - phase;
        }
        // The undo uses the same clock and integer division, so it cancels the apply exactly if
        // updateTiming doesn't run in between.
        int sign = apply ? 2 : -2;
        g.translate(sign * move[1] * phase / move[3], sign * move[2] * phase / move[3]);
    }

    /**
     * The text for a "%*" placeholder: the number in record byte id.
     */
    public static String formatValue(int id) {
        return String.valueOf(MainCanvas.readSaveByte(id));
    }

    public static void playSound(int id) {
        // The same event shape as a command that runAction passes to the canvas.
        MainCanvas.instance.handleCommand(CMD_PLAY_SOUND, new int[] { CMD_PLAY_SOUND, id, 0 });
    }

    public static Sprite getSprite(int id) {
        return (Sprite) ResourceCache.get(4, id);
    }

    /**
     * The glyph {x, y, width} of c in the font image, or null where the font has none.
     */
    private static int[] glyph(ResourceCache.BitmapFont font, char c) {
        // Indexed by char code; chars past the table have no glyph.
        return c < font.glyphs.length ? font.glyphs[c] : null;
    }

    /**
     * Chars without a glyph add no width.
     */
    public static int drawTextWidth(int font, String text, int start, int len) {
        ResourceCache.BitmapFont f = (ResourceCache.BitmapFont) ResourceCache.get(3, font);
        int width = 0;
        for (int i = start; i < start + len; i++) {
            int[] glyph = glyph(f, text.charAt(i));
            if (glyph != null) {
                width += glyph[2];
            }
        }
        return width;
    }

    /**
     * Draws one line of text anchored at x, y (anchors as Widget.layoutOrigin reads them).
     */
    public static void drawText(Graphics g, int font, int color, String text, int start, int len, int x, int y, int anchor) {
        ResourceCache.BitmapFont f = (ResourceCache.BitmapFont) ResourceCache.get(3, font);
        // Halving rounds down: a 45 px line anchored at x 120 starts at 98.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= drawTextWidth(font, text, start, len) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= drawTextWidth(font, text, start, len);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.height;
        }
        // the font image is a palette PNG of a transparent ground and the ink
        Integer key = new Integer(font << 24 | color & 0xffffff);
        Image image = (Image) fontImages.get(key);
        if (image == null) {
            // Palette entry 0 is 0, fully transparent, and entry 1 takes the text colour.
            image = MiscUtils.embedPaletteAndCreateImage(f.bytes, 0, f.bytes.length, new int[] { 0, color });
            fontImages.put(key, image);
        }
        for (int i = start; i < start + len; i++) {
            int[] glyph = glyph(f, text.charAt(i));
            if (glyph != null) {
                // Each glyph is cut at its x, y and width over the full font height; the pen then
                // moves by its width.
                g.drawRegion(image, glyph[0], glyph[1], glyph[2], f.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
                x += glyph[2];
            }
        }
    }

    /**
     * Draws text broken at spaces into lines no wider than width; the anchor places the block.
     */
    public static void drawTextWrapped(Graphics g, int font, int color, String text, int start, int len, int x, int y, int width, int anchor) {
        // The first pass draws nothing and only counts lines, so the block height is known before
        // the vertical anchor moves y. Three 15 px lines with VCENTER move y up by 22.
        int height = wrap(null, font, color, text, start, len, x, y, width, 0)
            * ((ResourceCache.BitmapFont) ResourceCache.get(3, font)).height;
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        // Lines get only the horizontal anchor bits, so each line is aligned on its own and drawn
        // from its top.
        wrap(g, font, color, text, start, len, x, y, width, anchor & (Graphics.HCENTER | Graphics.RIGHT));
    }

    /**
     * Counts the lines of the wrapped text, and draws them one under another where g is given.
     */
    private static int wrap(Graphics g, int font, int color, String text, int start, int len, int x, int y, int width, int anchor) {
        int end = start + len;
        int height = ((ResourceCache.BitmapFont) ResourceCache.get(3, font)).height;
        int lines = 0;
        // Breaks only at spaces and drops the space a line ends on. A word wider than width still
        // gets a line of its own, and empty text gives 0 lines.
        for (int lineStart = start; lineStart < end; lines++) {
            // the first word always fits; more words join while the line stays within width
            int lineEnd = nextBreak(text, lineStart, end);
            int next;
            // The width runs from the line start through the next word, spaces included; next
            // keeps that break for the loop body.
            while (lineEnd < end && drawTextWidth(font, text, lineStart, (next = nextBreak(text, lineEnd + 1, end)) - lineStart) <= width) {
                lineEnd = next;
            }
            if (g != null) {
                drawText(g, font, color, text, lineStart, lineEnd - lineStart, x, y + lines * height, anchor);
            }
            lineStart = lineEnd + 1;
        }
        return lines;
    }

    private static int nextBreak(String text, int from, int end) {
        int space = text.indexOf(' ', from);
        // The result is never past end, so a line stops at end even when the next space lies
        // beyond it.
        return space < 0 || space > end ? end : space;
    }
}
