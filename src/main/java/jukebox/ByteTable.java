/*
 * Holds one shared six-element byte array as an interface constant.
 */
package jukebox;

public interface ByteTable
{
    public static final byte[] defaultSettings = new byte[] { -1, 5, 5, 5, 5, 5 };
}
