package jukebox;

public interface ByteTable
{
    public static final byte[] flagBytes = new byte[] { -1, 5, 5, 5, 5, 5 };
}
