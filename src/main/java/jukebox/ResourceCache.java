/*
 * Loads and caches six kinds of resources from packed archives on the classpath: byte streams,
 * string tables, images, bitmap fonts, sprites and text. Each archive begins with a 2-byte entry
 * count and a table of 4-byte offsets. loadAll reads every archive header once to size the
 * per-kind states and objects arrays. get, adjustRef and markAll queue entries for loading or
 * release by setting negative states and raising pendingCount, and flush or processEntry carries
 * the queue out. Only one archive's header, and optionally its chunk bytes, is held at a time in
 * currentPath, offsets and cachedChunks. loadAll must run first: until it does, states is null and
 * get returns null.
 */
package jukebox;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceCache {
    /**
     * Archive paths indexed by resource kind; this index is the type argument used everywhere
     * else, and decode's switch cases follow the same order.
     */
    static final String[] resourcePaths = new String[]{"/s", "/l", "/i", "/f", "/spr", "/fm"};
    /**
     * The string table that get(1, ...) reads from; it is changed only through selectIndex.
     */
    static int currentIndex;
    /**
     * Number of chunks in the kind 1 archive, set by loadAll; it bounds selectIndex.
     */
    static int chunkCount;
    /**
     * Count of queue operations not yet handled; processEntry lowers it by one for each entry it
     * processes.
     */
    static int pendingCount;
    // per entry: > 0 loaded (reference count), 0 unloaded, -1 queued for loading, -2 queued for release
    static int[][] states;
    /**
     * Decoded objects, parallel to states; an entry is set by decode and cleared by a release.
     */
    static Object[][] objects;
    /**
     * Archive whose header is currently held; reset sets it to null, which forces the next load to
     * reread.
     */
    static String currentPath;
    /**
     * Number of offsets in the current header; chunk i spans offsets[i] to offsets[i+1], so there
     * is one chunk fewer than offsets.
     */
    static int entryCount;
    static int[] offsets;
    /**
     * Chunk bytes of the current archive when loaded with cacheData; when null, readChunk reopens
     * the resource for each chunk.
     */
    static byte[][] cachedChunks;

    /**
     * Reads the count and offset table of the archive at path, and with cacheData also reads every
     * chunk into memory; returns false on any exception. Example: bytes 03 00 followed by offsets
     * 0, 10 and 10 give entryCount 3, a 10-byte chunk 0 and an empty chunk 1.
     */
    private static boolean loadHeader(final String path, final boolean cacheData) {
        reset();
        ResourceCache.currentPath = path;
        try {
            DataInputStream stream;
            System.gc();
            // A missing resource gives a null stream; the failure shows up on the first read and
            // is caught below.
            stream = new DataInputStream("a".getClass().getResourceAsStream(path));
            System.gc();
            // The count is two bytes, low byte first.
            entryCount = stream.read() & 0xFF;
            entryCount |= (stream.read() & 0xFF) << 8;
            offsets = new int[entryCount];
            int i = 0;
            while (i < entryCount) {
                // Each offset is four bytes, low byte first, measured from the end of the offset
                // table.
                offsets[i] = stream.read() & 0xFF;
                offsets[i] |= (stream.read() & 0xFF) << 8;
                offsets[i] |= (stream.read() & 0xFF) << 16;
                offsets[i] |= (stream.read() & 0xFF) << 24;
                i++;
            }
            if (cacheData) {
                cachedChunks = new byte[entryCount][];
                i = 0;
                // Reading in sequence requires the chunks to be contiguous with the first offset
                // at zero; zero-length chunks stay null.
                while (i < entryCount - 1) {
                    final int size = offsets[i + 1] - offsets[i];
                    if (size > 0) {
                        cachedChunks[i] = new byte[size];
                        stream.readFully(cachedChunks[i]);
                    }
                    i++;
                }
            }
            stream.close();
            System.gc();
            return true;
        } catch (final Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private static void reset() {
        currentPath = null;
        offsets = null;
        cachedChunks = null;
        entryCount = 0;
        System.gc();
    }

    /**
     * Returns chunk index of the current archive, either from cachedChunks (as a fresh array if
     * copy is true) or by reopening the resource and skipping to the chunk. It returns null for an
     * index out of range, an empty chunk or a read failure. For index 2 with entryCount 5, the
     * skip is 2 + 20 + offsets[2] bytes.
     */
    private static byte[] readChunk(final int index, final boolean copy) {
        // The last valid index is entryCount-2, because chunk i needs offsets[i+1].
        if (index < 0 || index >= entryCount - 1) {
            return null;
        }
        final int size = offsets[index + 1] - offsets[index];
        if (size == 0) {
            return null;
        }
        if (cachedChunks != null) {
            if (copy) {
                final byte[] clone = new byte[size];
                System.arraycopy(cachedChunks[index], 0, clone, 0, size);
                return clone;
            }
            return cachedChunks[index];
        } else {
            byte[] data = null;
            try {
                final DataInputStream stream = new DataInputStream("a".getClass().getResourceAsStream(currentPath));
                // skip the header (count + offset table) and the preceding chunks
                stream.skipBytes(2 + 4 * entryCount + offsets[index]);
                stream.readFully(data = new byte[size]);
                stream.close();
            } catch (final Exception ex) {
                Log.log(0, "Exception in Lib[" + currentPath + "]->GetData(" + index + ", " + copy + ") : " + ex.toString());
            }
            System.gc();
            return data;
        }
    }

    /**
     * Switches the string table only when index is in 0..chunkCount-1 and otherwise keeps it;
     * either way it returns the table in effect, so selectIndex(-1) simply reads it.
     */
    public static int selectIndex(final int index) {
        if (index >= 0 && index < chunkCount) {
            currentIndex = index;
        }
        return currentIndex;
    }

    /**
     * Runs once: a non-null states array makes later calls return at once, so clear must run
     * before a rescan. Headers are read without their chunks. An archive that fails to load leaves
     * its slots null, and markAll and flush skip those slots. The last header read stays loaded
     * afterwards.
     */
    public static void loadAll() throws Exception {
        if (states != null) {
            return;
        }
        currentIndex = 0;
        pendingCount = 0;
        states = new int[6][];
        objects = new Object[6][];
        if (resourcePaths == null || resourcePaths.length != 6) {
            throw new Exception("HAX DETECTED >:D");
        }
        int i = 0;
        while (i < resourcePaths.length) {
            if (loadHeader(resourcePaths[i], false)) {
                final int count = entryCount - 1;
                Log.log(0, "    found " + count + " chunk(s)");
                states[i] = new int[count];
                objects[i] = new Object[count];
                // Kind 1 is the string archive, whose size bounds selectIndex.
                if (i == 1) {
                    chunkCount = count;
                }
            }
            i++;
        }
    }

    /**
     * Drops the header and all entry state, so loadAll will scan the archives again.
     */
    public static void clear() {
        reset();
        states = null;
        objects = null;
    }

    private static boolean isValid(final int type, final int index) {
        if (states == null || type < 0 || type >= states.length || index < 0 || index >= states[type].length) {
            return false;
        }
        return true;
    }

    /**
     * For a loaded entry (state above zero) moves the reference count up or down. Otherwise it
     * queues the entry, with -1 for loading or -2 for release, and counts it as pending. Any
     * exception, such as one from a bad index, is swallowed.
     */
    private static void adjustRef(final int type, final int index, final boolean increment) {
        try {
            if (states[type][index] > 0) {
                if (increment) {
                    ++states[type][index];
                } else {
                    --states[type][index];
                }
            } else {
                if (increment) {
                    states[type][index] = -1;
                } else {
                    states[type][index] = -2;
                }
                ++pendingCount;
            }
        } catch (final Throwable t) {
        }
    }

    /**
     * With skipUsed false, every entry of every present kind is queued for release. With skipUsed
     * true, every entry not currently loaded (state zero or below) is queued for loading.
     */
    public static void markAll(final boolean skipUsed) {
        for (int i = 0; i < states.length; ++i) {
            if (states[i] == null) {
                continue;
            }
            for (int j = 0; j < states[i].length; ++j) {
                if (!skipUsed) {
                    states[i][j] = -2;
                }
                else {
                    if (states[i][j] > 0) {
                        continue;
                    }
                    states[i][j] = -1;
                }
                ++pendingCount;
            }
        }
    }

    public static int getPendingCount() {
        return pendingCount;
    }

    /**
     * Returns -1 when the kind is out of range, its archive failed to load, or loadAll has not
     * run.
     */
    public static int getStateCount(final int type) {
        try {
            return states[type].length;
        } catch (final Throwable t) {
            return -1;
        }
    }

    /**
     * With force false, returns right after processing the first queued entry, so repeated calls
     * spread the work. With force true, keeps processing until pendingCount reaches zero. The
     * header cache is reset only when the scan reaches its end without returning early.
     */
    public static void flush(final boolean force) {
        if (pendingCount <= 0) {
            return;
        }
        for (int i = 0; i < states.length; ++i) {
            if (states[i] == null) {
                continue;
            }
            for (int j = 0; j < states[i].length; ++j) {
                if (processEntry(i, j) && (pendingCount <= 0 || !force)) {
                    return;
                }
            }
        }
        if (pendingCount <= 0 || force) {
            reset();
        }
    }

    /**
     * Carries out one queued action. State -1 loads the owning archive with its chunks when a
     * different archive is current, then decodes a copy of the chunk. State -2 drops the object
     * and marks the entry unloaded. Returns false for entries that are not queued, so flush keeps
     * scanning.
     */
    private static boolean processEntry(final int type, final int index) {
        if (states[type][index] >= 0) {
            return false;
        }
        if (states[type][index] == -1) {
            // Switching archives rereads the header and every chunk, so flush's scan in kind order
            // loads each archive only once per pass.
            if (!resourcePaths[type].equals(currentPath)) {
                loadHeader(resourcePaths[type], true);
            }
            decode(type, index, readChunk(index, true));
        }
        else if (states[type][index] == -2) {
            objects[type][index] = null;
            states[type][index] = 0;
        }
        --pendingCount;
        return true;
    }

    /**
     * Builds the object for a chunk according to its kind, then marks the entry loaded with a
     * reference count of 1.
     */
    private static void decode(final int type, final int index, final byte[] data) {
        Object obj = null;
        switch (type) {
            case 0: {
                obj = new ByteArrayInputStream(data);
                break;
            }
            case 1: {
                // Layout: a 2-byte string count at offset 1 (byte 0 is skipped), then for each
                // string a 2-byte length and that many UTF-8 bytes. For example, lengths 2 and 3
                // place the strings at offsets 5 and 9.
                int offset = 3;
                final String[] strings = new String[MiscUtils.readLittleEndianInt(data, 1, 2)];
                for (int k = 0; k < strings.length; ++k) {
                    final int length = MiscUtils.readLittleEndianInt(data, offset, 2);
                    offset += 2;
                    try {
                        strings[k] = new String(data, offset, length, "UTF-8");
                    }
                    catch (final Exception ex) {}
                    offset += length;
                }
                obj = new StringTable(strings);
                break;
            }
            case 2: {
                obj = Image.createImage(data, 0, data.length);
                break;
            }
            case 3: {
                Log.log(0, "    FONT");
                // Layout: a 2-byte image size and the image bytes, then a 2-byte glyph count,
                // highest char code and line height, then the glyph records.
                int offset = 0;
                final int imageSize = MiscUtils.readLittleEndianInt(data, offset, 2);
                Log.log(0, "    image size " + imageSize);
                offset += 2;
                final byte[] imageBuffer = new byte[imageSize];
                System.arraycopy(data, offset, imageBuffer, 0, imageSize);
                offset += imageBuffer.length;
                final int charsCount = MiscUtils.readLittleEndianInt(data, offset, 2);
                offset += 2;
                Log.log(0, "    chars count " + charsCount);
                final int maxChar = MiscUtils.readLittleEndianInt(data, offset, 2);
                offset += 2;
                Log.log(0, "    max char " + maxChar);
                // Indexed directly by char code, so codes with no glyph keep null entries.
                final int[][] glyphIdx = new int[maxChar + 1][];
                final int fontHeight = MiscUtils.readLittleEndianInt(data, offset, 2);
                offset += 2;
                Log.log(0, "    height " + fontHeight);
                // each glyph: char code followed by three 16-bit values
                for (int j = 0; j < charsCount; ++j) {
                    final int code;
                    glyphIdx[code = MiscUtils.readLittleEndianInt(data, offset, 2)] = new int[3];
                    offset += 2;
                    for (int l = 0; l < 3; ++l) {
                        glyphIdx[code][l] = MiscUtils.readLittleEndianInt(data, offset, 2);
                        offset += 2;
                    }
                }
                obj = new BitmapFont(imageBuffer, fontHeight, glyphIdx);
                break;
            }
            case 4: {
                final Sprite sprite = new Sprite();
                sprite.load(data, 0);
                Log.log(0, "cResource.Set SPRITE HACK");
                // Whatever load set, spriteData is then replaced by the shared SpriteData.data.
                sprite.spriteData = SpriteData.data;
                obj = sprite;
                break;
            }
            case 5: {
                try {
                    // A decoding failure leaves obj null, yet the entry is still marked as loaded.
                    obj = new String(data, "UTF-8");
                } catch (final Throwable t) {}
                break;
            }
        }
        objects[type][index] = obj;
        states[type][index] = 1;
    }

    /**
     * Returns the decoded object and loads it synchronously if needed: an unloaded entry is queued
     * and processed at once. For kind 1 the entry is the current string table and index picks a
     * string, so get(1, 4) returns string 4 of table currentIndex. An entry queued for release is
     * returned as currently held, without a reference being added.
     */
    public static Object get(final int type, final int index) {
        // string tables are selected by the current index; index then picks the string
        final int entry = (type == 1) ? currentIndex : index;
        if (!isValid(type, entry)) {
            Log.log(0, "!! ERROR [cResource].Get " + type + "," + index);
            return null;
        }
        if (states[type][entry] == 0) {
            adjustRef(type, entry, true);
        }
        if (states[type][entry] == -1) {
            processEntry(type, entry);
        }
        switch (type) {
            case 1: {
                return ((StringTable)objects[type][entry]).strings[index];
            }
            default: {
                return objects[type][entry];
            }
        }
    }

    /** a font of /f: a palette PNG, the line height, and per char code its glyph {x, y, width} */
    static final class BitmapFont
    {
        public byte[] bytes;
        public int height;
        /**
         * Indexed by char code; each present entry holds three values in file order.
         */
        public int[][] glyphs;

        BitmapFont(final byte[] bytes, final int height, final int[][] glyphs) {
            this.bytes = bytes;
            this.height = height;
            this.glyphs = glyphs;
        }
    }

    /**
     * Wraps one decoded string table so get can index into it.
     */
    private static final class StringTable
    {
        public String[] strings ;

        StringTable(final String[] strings) {
            this.strings = strings;
        }
    }
}
