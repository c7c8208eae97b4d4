package jukebox;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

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
        in.skip(3);
        for (int i = 0; i < screens; i++) {
            byte[] screen = new byte[in.readInt()];
            in.readFully(screen);
            ByteArrayInputStream bytes = new ByteArrayInputStream(screen);
            new Widget(null).handleEvent(1, new DataInputStream(bytes));
            assertEquals("bytes left by screen " + i, 0, bytes.available());
        }
        assertEquals(-1, in.read());
    }

    @Test
    public void bothLanguagesHaveTheSameNumberOfStrings() throws Exception {
        waitFor(LANGUAGE);
        java.lang.reflect.Field strings = ResourceCache.objects[1][0].getClass().getDeclaredField("strings");
        strings.setAccessible(true);
        assertEquals(((String[]) strings.get(ResourceCache.objects[1][0])).length, ((String[]) strings.get(ResourceCache.objects[1][1])).length);
    }
}
