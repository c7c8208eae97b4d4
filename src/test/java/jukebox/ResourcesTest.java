/*
 * Checks the resource files against the code that reads them: every screen of /controls must be
 * read to its last byte, both string tables must be equally long, and the cache must release its
 * entries and reload them.
 */
package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The screens and string tables the jukebox ships.
 */
public class ResourcesTest extends ProgramTest {
    @Test
    public void everyScreenReadsExactlyItsOwnBytes() throws Exception {
        pause();
        DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream("/controls"));
        int screens = in.readByte();
        // A screen count byte, then three bytes not used here; each screen follows as a 4-byte
        // length and that many bytes.
        in.skip(3);
        for (int i = 0; i < screens; i++) {
            byte[] screen = new byte[in.readInt()];
            in.readFully(screen);
            ByteArrayInputStream bytes = new ByteArrayInputStream(screen);
            // Event 1 with a stream loads the widget from it; any byte left unread means reader
            // and file disagree.
            new Widget(null).handleEvent(1, new DataInputStream(bytes));
            assertEquals("bytes left by screen " + i, 0, bytes.available());
        }
        assertEquals(-1, in.read());
    }

    @Test
    public void bothLanguagesHaveTheSameNumberOfStrings() throws Exception {
        waitFor(LANGUAGE);
        // The private strings field is read by reflection from the two tables in objects[1].
        java.lang.reflect.Field strings = ResourceCache.objects[1][0].getClass().getDeclaredField("strings");
        strings.setAccessible(true);
        assertEquals(((String[]) strings.get(ResourceCache.objects[1][0])).length, ((String[]) strings.get(ResourceCache.objects[1][1])).length);
    }

    @Test
    public void flushesReleaseEveryQueuedEntryAndAReleasedEntryLoadsAgainAfterAForcedFlushResetTheCache() throws Exception {
        pause();
        // queued twice, so that the count stays above 0 once all are released
        ResourceCache.markAll(false);
        ResourceCache.markAll(false);
        int entries = 0;
        for (int[] row : ResourceCache.states) {
            entries += row.length;
        }
        // One unforced flush per entry releases them all, so every state ends at 0.
        for (int i = 0; i < entries; i++) {
            ResourceCache.flush(false);
        }
        for (int[] row : ResourceCache.states) {
            for (int state : row) {
                assertEquals(0, state);
            }
        }
        // A forced flush resets the cache, after which entry 2, 0 loads again as an Image.
        ResourceCache.flush(true);
        assertTrue(ResourceCache.get(2, 0) instanceof Image);
    }
}
