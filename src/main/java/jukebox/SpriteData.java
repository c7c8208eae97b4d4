package jukebox;

/**
 * The table every sprite shares: the drawRegion transform for each value of a sprite's flags
 * (bit 0 mirrors horizontally, bit 1 vertically).
 */
public interface SpriteData
{
    /**
     * Index 2, a vertical mirror, is a horizontal mirror turned 180 degrees; index 3, both
     * mirrors, is a plain turn.
     */
    public static final int[] data = new int[] { javax.microedition.lcdui.game.Sprite.TRANS_NONE, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, javax.microedition.lcdui.game.Sprite.TRANS_ROT180 };
}
