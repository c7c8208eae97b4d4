package jukebox;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite of /spr. Its chunk holds a PNG (2-byte length, then the data), its frames (a count
 * byte, then per frame six signed 2-byte values: x, y, width and height in the image, and the
 * offset at which the frame is drawn) and its animations (a count byte, then per animation a
 * length byte and that many frame indexes). Values are little-endian, as in every pack.
 */
public final class Sprite
{
    /** the Graphics that the draw calls paint on, shared by all sprites */
    static Graphics graphics;

    /** drawRegion transforms by flags, set from SpriteData when the sprite is loaded */
    public int[] spriteData;
    Image image;
    short[][] frames;
    byte[][] animations;
    /** the frame of an animation that is shown */
    int frame;

    /** sprites share only the Graphics that prepare gives, so there is nothing to set up */
    public static void initAll()
    {
    }

    /**
     * Drops the shared Graphics; a draw before the next prepare fails on null.
     */
    public static void releaseAll()
    {
        graphics = null;
    }

    public static void prepare(Graphics g)
    {
        graphics = g;
    }

    public void load(byte[] data, int offset)
    {
        // The PNG's length takes two bytes, and offset then steps past each part in turn, so the
        // parts must come in this order.
        int size = MiscUtils.readLittleEndianInt(data, offset, 2);
        offset += 2;
        image = Image.createImage(data, offset, size);
        offset += size;
        // Counts are unsigned bytes, so a sprite holds at most 255 frames and 255 animations; a
        // count of 0 leaves the array empty.
        frames = new short[data[offset++] & 0xff][6];
        for(int i = 0; i < frames.length; ++i)
        {
            for(int j = 0; j < 6; ++j)
            {
                // The cast to short makes each value signed, so an offset can place a frame above
                // or left of x, y.
                frames[i][j] = (short)MiscUtils.readLittleEndianInt(data, offset, 2);
                offset += 2;
            }
        }
        animations = new byte[data[offset++] & 0xff][];
        for(int i = 0; i < animations.length; ++i)
        {
            animations[i] = new byte[data[offset++] & 0xff];
            System.arraycopy(data, offset, animations[i], 0, animations[i].length);
            offset += animations[i].length;
        }
    }

    public void setFrame(int n)
    {
        frame = n;
    }

    private int shownFrame(int anim)
    {
        // frame wraps at the animation's length: frame 3 of a two-frame animation shows its entry
        // 1.
        return animations[anim][frame % animations[anim].length];
    }

    /**
     * Draws frame n of the image with its offset from x, y.
     */
    public void drawFrame(int n, int x, int y, int flags)
    {
        short[] f = frames[n];
        // Only the two low bits of flags pick the transform, so spriteData needs four entries; the
        // anchor is TOP | LEFT, so the offset is from the top-left.
        graphics.drawRegion(image, f[0], f[1], f[2], f[3], spriteData[flags & 3], x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Writes into rect the x, y, width and height of the animation's shown frame placed at x, y.
     */
    public void getPointFor(int[] rect, int anim, int x, int y, int flags)
    {
        short[] f = frames[shownFrame(anim)];
        rect[0] = x + f[4];
        rect[1] = y + f[5];
        rect[2] = f[2];
        rect[3] = f[3];
    }

    /**
     * Draws the animation's shown frame placed at x, y.
     */
    public void moveTo(int anim, int x, int y, int flags)
    {
        drawFrame(shownFrame(anim), x, y, flags);
    }
}
