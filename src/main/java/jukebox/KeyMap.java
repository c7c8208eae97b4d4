package jukebox;

/**
 * Platform key codes and the bit each sets in MainCanvas.heldKeys. Key triggers and
 * CMD_PRESS_KEY name a key by its index here: 0 left soft, 1 right soft, 2 up, 3 down, 4 left,
 * 5 right, 6 select, 7-16 the digits 0-9, 17 star, 18 pound.
 */
public interface KeyMap
{
    public static final int[] keys = new int[] { -6, -7, -1, -2, -3, -4, -5, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35 };
    /**
     * Bit i belongs to keys[i], so both arrays keep one order and length; a long leaves room for
     * 64 keys.
     */
    public static final long[] values = new long[] { 1L, 1L << 1, 1L << 2, 1L << 3, 1L << 4, 1L << 5, 1L << 6, 1L << 7, 1L << 8, 1L << 9, 1L << 10, 1L << 11, 1L << 12, 1L << 13, 1L << 14, 1L << 15, 1L << 16, 1L << 17, 1L << 18 };
}
