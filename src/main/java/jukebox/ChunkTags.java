/*
 * Exposes five four-character string tags as a shared interface constant.
 */
package jukebox;

public interface ChunkTags
{
    public static final String[] tags = new String[] { "MBRC", "RF09", "BLB2", "SETT", "ASP4" };
}
