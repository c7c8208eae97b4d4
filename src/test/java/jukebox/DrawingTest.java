/*
 * Checks text and sprite drawing by rendering into an offscreen Image and finding the pixels of
 * one colour with bounds. Each test first calls pause, so the frame loop is stopped and only the
 * test draws or touches shared state such as Log.lastLogTimes. Expected boxes are built from
 * Engine.drawTextWidth and the font height, and the drawn ink must fall inside them.
 */
package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Text drawn with the font of /f, and the characters of /spr.
 */
public class DrawingTest extends ProgramTest {
    /**
     * bounds compares this with each pixel's low 24 bits, so the pixel's alpha does not matter.
     */
    static final int RED = 0xff0000;

    /** the least and greatest x and y of the pixels of the colour, or nulls when there are none */
    static int[] bounds(Image image, int color) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        // Starts as min above any pixel and max below any, so the first match sets all four; with
        // no match it comes back as w, h, -1, -1.
        int[] found = { w, h, -1, -1 };
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == color) {
                // Pixel i of the row-major buffer is at column i % w, row i / w; for w = 100, i =
                // 2510 is x 10, y 25.
                found[0] = Math.min(found[0], i % w);
                found[1] = Math.min(found[1], i / w);
                found[2] = Math.max(found[2], i % w);
                found[3] = Math.max(found[3], i / w);
            }
        }
        return found;
    }

    static int height() {
        return ((ResourceCache.BitmapFont) ResourceCache.get(3, 0)).height;
    }

    @Test(timeout = 30000)
    public void aPlaceholderReplacementThatHoldsTheKeyIsNotReplacedAgainAndAnEmptyKeyMatchesNothing() throws Exception {
        pause();
        // The replacement holds the key itself; each of the input's two keys is doubled once, so
        // the scan goes on after the inserted text instead of matching inside it.
        assertEquals("a%*%*b%*%*", MiscUtils.replaceAll("a%*b%*", "%*", "%*%*", true));
        assertEquals("ab", MiscUtils.replaceAll("ab", "", "x", true));
    }

    @Test
    public void aShapeWarningIsLoggedAgainOnlyOnceItsIntervalHasPassed() throws Exception {
        pause();
        long now = System.currentTimeMillis();
        // A fresh table of times, one per message, so earlier logging cannot affect the check.
        Log.lastLogTimes = new long[Log.messages.length];
        Log.lastLogTimes[1] = now - 1000;
        // Logged 1 s ago with an interval of 50000 ms, so nothing is logged and the time stays.
        Log.logThrottled(0, 1, 50000);
        assertEquals(now - 1000, Log.lastLogTimes[1]);
        Log.lastLogTimes[1] = now - 60000;
        // 60 s ago is past the interval, so the message is logged and stamped with the current
        // time.
        Log.logThrottled(0, 1, 50000);
        assertTrue(Log.lastLogTimes[1] >= now);
    }

    @Test
    public void aTextIsAsWideAsItsGlyphsAndGlyphsTheFontLacksTakeNoRoom() throws Exception {
        pause();
        int[][] glyphs = ((ResourceCache.BitmapFont) ResourceCache.get(3, 0)).glyphs;
        // Index 1 and length 3 select "abb": one a and two b, each glyph's entry 2 taken as its
        // width.
        assertEquals(glyphs['a'][2] + 2 * glyphs['b'][2], Engine.drawTextWidth(0, "xabb", 1, 3));
        // U+4E00 and U+0085 are not in the font and add nothing, so three characters measure as a
        // alone.
        assertEquals(glyphs['a'][2], Engine.drawTextWidth(0, "a\u4e00\u0085", 0, 3));
        Image image = Image.createImage(100, 40);
        Engine.drawText(image.getGraphics(), 0, RED, "\u4e00\u0085", 0, 2, 0, 0, 0);
        // No red pixel is drawn, so the greatest x stays -1.
        assertEquals(-1, bounds(image, RED)[2]);
    }

    @Test
    public void anAnchoredTextLandsInsideTheBoxTheAnchorGives() throws Exception {
        pause();
        int w = Engine.drawTextWidth(0, "Jukebox", 0, 7);
        int h = height();
        Image image = Image.createImage(240, 100);
        Engine.drawText(image.getGraphics(), 0, RED, "Jukebox", 0, 7, 120, 50, Graphics.HCENTER | Graphics.VCENTER);
        int[] ink = bounds(image, RED);
        // The ink must start left of 120 - w/4, which fails if the text started at the anchor
        // instead of being centred.
        assertTrue(ink[0] >= 120 - w / 2 && ink[2] < 120 + w / 2 && ink[0] < 120 - w / 4);
        assertTrue(ink[1] >= 50 - h / 2 && ink[3] < 50 + h / 2);

        image = Image.createImage(240, 100);
        Engine.drawText(image.getGraphics(), 0, RED, "Jukebox", 0, 7, 120, 50, Graphics.RIGHT | Graphics.BOTTOM);
        ink = bounds(image, RED);
        // Right-bottom anchoring puts the box left of and above 120, 50; the right end within w/4
        // of 120 shows the text reaches the anchor.
        assertTrue(ink[0] >= 120 - w && ink[2] < 120 && ink[2] > 120 - w / 4);
        assertTrue(ink[1] >= 50 - h && ink[3] < 50);
    }

    @Test
    public void aWrappedTextBreaksAtSpacesIntoLinesNoWiderThanItsWidth() throws Exception {
        pause();
        String text = "ooo ooo ooo";
        int h = height();
        // The width of "ooo ooo", the first 7 characters.
        int width = Engine.drawTextWidth(0, text, 0, 7);
        Image image = Image.createImage(240, 100);
        Engine.drawTextWrapped(image.getGraphics(), 0, RED, text, 0, 11, 10, 10, width, 0);
        int[] ink = bounds(image, RED);
        assertTrue(ink[2] < 10 + width);
        // In that width the text takes exactly two lines: its lowest row lies from 10 + h up to 10
        // + 2h.
        assertTrue(ink[3] >= 10 + h && ink[3] < 10 + 2 * h);

        image = Image.createImage(240, 100);
        Engine.drawTextWrapped(image.getGraphics(), 0, RED, text, 0, 11, 10, 10, width - 1, 0);
        // One pixel narrower, "ooo ooo" no longer fits, so a third line starts at 10 + 2h.
        assertTrue(bounds(image, RED)[3] >= 10 + 2 * h);
    }

    @Test
    public void aSpriteDrawsItsFramesAndItsAnimationsShownFrameAtTheirOffsets() throws Exception {
        pause();
        // the second game's character: frames of 24x32 in two colours, the second 2 px higher
        Sprite sprite = Engine.getSprite(1);
        Image image = Image.createImage(100, 100);
        Sprite.prepare(image.getGraphics());
        sprite.drawFrame(0, 10, 20, 0);
        assertEquals(10, bounds(image, 0x60e060)[0]);
        // 51 is 20 + 32 - 1, the last row of a 32-high frame drawn at y 20.
        assertEquals(51, bounds(image, 0x60e060)[3]);

        int[] rect = new int[4];
        // Counter 3 picks animations[0][3 % length], a frame whose offset lifts it 2 px, so rect
        // is 50, 18, 24 by 32.
        sprite.setFrame(3);
        sprite.getPointFor(rect, 0, 50, 20, 0);
        assertEquals(50, rect[0]);
        assertEquals(18, rect[1]);
        assertEquals(24, rect[2]);
        assertEquals(32, rect[3]);
        sprite.moveTo(0, 50, 20, 0);
        int[] ink = bounds(image, 0x30a030);
        assertEquals(50, ink[0]);
        assertEquals(18, ink[1]);
        // moveTo draws that frame: the darker colour spans 24 px, x 50 to 73, from y 18.
        assertEquals(73, ink[2]);
    }
}
