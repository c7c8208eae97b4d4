/*
 * Builds the jukebox's binary resources and writes each one to a file of that name in the folder
 * given as the first argument. The screen tree and the script are written big-endian by
 * DataOutputStream. The packs, string tables, font, sprites and WAV are little-endian through
 * little(), and the MIDI lengths are big-endian through big(). The int constants are indexes that
 * must stay in step across the tables: the trigger and action numbers in controls() are positions
 * in the tables that components() writes, and the attributes point at chunk positions in the packs
 * main builds.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the jukebox's resources into the folder given: the screens (/controls), their script
 * (/components) and the packs /s, /l, /i, /f, /spr and /fm. The art is plain colour; the font is
 * drawn from a system font.
 */
public class ResourceWriter {
    // anchors, as javax.microedition.lcdui.Graphics has them
    static final int HCENTER = 1, VCENTER = 2, LEFT = 4, RIGHT = 8, TOP = 16, BOTTOM = 32;
    /**
     * The combined anchors are TL = 20, CENTER = 3 and HTOP = 17.
     */
    static final int TL = TOP | LEFT, CENTER = HCENTER | VCENTER, HTOP = HCENTER | TOP;

    // widget types
    static final int SHAPE = 0, TEXT = 1, IMAGE = 2, MODEL = 3, MENU = 4, ITEM = 5, HIGHLIGHT = 6, INDICATOR = 7, PROGRESS = 10;

    // screens
    static final int TITLE = 0, MAIN = 1, LOADING = 2, LANGUAGE = 3, OPTIONS = 4;

    // triggers: keys by KeyMap index, then the pointer, loading complete and a timer
    static final int SOFT_LEFT = 0, SOFT_RIGHT = 1, UP = 2, DOWN = 3, KEY_LEFT = 4, KEY_RIGHT = 5, SELECT = 6, POINTER = 7, LOADED = 8, TIMER = 9;

    // actions
    static final int OPEN_LOADING = 0, OPEN_LANGUAGE = 1, PICK_LANGUAGE = 2, SCROLL_BACK = 4, SCROLL_ON = 5, PLAY_GAME = 6,
        OPEN_OPTIONS = 11, QUIT = 12, PRESS_SOFT_LEFT = 13, PRESS_SOFT_RIGHT = 14, SOUND_ON = 15, SOUND_OFF = 16, MORE_GAMES = 17, BACK = 18;

    // effects
    static final int NONE = -1, SCROLL = 0, BLINK = 1, MOVE_LEFT = 2, MOVE_RIGHT = 3;

    // strings
    static final String[][] LANGUAGES = {
        { "Jukebox", "Loading...", "Choose a language", "English", "Deutsch",
          "Garden Puzzle", "Star Miner", "Bubble Pop", "Desert Rally Championship World Tour", "Castle Builder",
          "Plays left: %*", "Press OK to play", "Options", "Quit", "Sound on", "Sound off", "More games", "Back",
          "Five games in one. Press a key to start.", "Use up and down to choose a language, then press OK or tap it." },
        { "Jukebox", "Laden...", "Sprache w\u00e4hlen", "English", "Deutsch",
          "Gartenr\u00e4tsel", "Sternenmine", "Blasenknaller", "W\u00fcstenrallye Weltmeisterschaft Tournee", "Burgenbauer",
          "Noch %* Spiele", "OK zum Spielen", "Optionen", "Ende", "Ton an", "Ton aus", "Mehr Spiele", "Zur\u00fcck",
          "F\u00fcnf Spiele in einem. Eine Taste dr\u00fccken.", "Mit oben und unten eine Sprache w\u00e4hlen, dann OK dr\u00fccken oder tippen." } };
    /**
     * These are positions in each LANGUAGES row; S_LANGUAGE + i and S_GAME + i reach the
     * consecutive entries 3–4 and 5–9, so both rows must keep the same 20 entries in the same
     * order.
     */
    static final int S_TITLE = 0, S_LOADING = 1, S_CHOOSE = 2, S_LANGUAGE = 3, S_GAME = 5, S_PLAYS = 10, S_HINT = 11, S_OPTIONS = 12,
        S_QUIT = 13, S_SOUND_ON = 14, S_SOUND_OFF = 15, S_MORE = 16, S_BACK = 17, S_WELCOME = 18, S_HELP = 19;

    /**
     * Plain 24-bit RGB text colours, set as the fifth text attribute.
     */
    static final int WHITE = 0xffffff, YELLOW = 0xffff40;

    /**
     * Needs args[0]; without it the first line throws ArrayIndexOutOfBoundsException. Existing
     * files of the same names are overwritten.
     */
    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        write(dir, "controls", controls());
        write(dir, "components", components());
        write(dir, "s", pack(midi(), wav()));
        write(dir, "l", pack(strings(LANGUAGES[0]), strings(LANGUAGES[1])));
        // The widgets match these sizes by position: 0 is 160x60 for the title, 1–5 are 160x90 for
        // the games, 6 and 7 are 12x20 for the indicators, and 8 is 200x120 for the options panel.
        write(dir, "i", pack(png(160, 60, 0xc04040), png(160, 90, 0x4080c0), png(160, 90, 0x40a040), png(160, 90, 0xc0a040),
            png(160, 90, 0xa040c0), png(160, 90, 0x40c0c0), png(12, 20, 0x808080), png(12, 20, 0xffff00), png(200, 120, 0x000020)));
        write(dir, "f", pack(font()));
        // Five sprites, one for each game index i that the MODEL widgets in controls() name.
        write(dir, "spr", pack(sprite(0xe06060, 0xa03030), sprite(0x60e060, 0x30a030), sprite(0x6060e0, 0x3030a0),
            sprite(0xe0e060, 0xa0a030), sprite(0xe060e0, 0xa030a0)));
        // An empty pack is still valid: one offset of 0 after the count, six bytes 01 00 00 00 00
        // 00.
        write(dir, "fm", pack());
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    /** A widget as Widget.handleEvent(1) reads it; actions are trigger, action pairs. */
    static byte[] widget(int type, int x, int y, int w, int h, int anchor, int[] attributes, int effect, int[] actions, byte[]... children)
        throws IOException {
        // Layout: type byte, x, y, w, h, anchor as shorts, attribute count byte, int attributes,
        // effect short, pair count byte, action values as shorts, child count byte, children. A
        // bare widget is 16 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        for (int v : new int[] { x, y, w, h, anchor }) {
            out.writeShort(v);
        }
        out.writeByte(attributes.length);
        for (int v : attributes) {
            out.writeInt(v);
        }
        // NONE (-1) goes out as 0xFFFF.
        out.writeShort(effect);
        out.writeByte(actions.length / 2);
        for (int v : actions) {
            out.writeShort(v);
        }
        // Children carry no length prefix; each child's own counts let a reader parse the tree
        // recursively, in the order given.
        out.writeByte(children.length);
        for (byte[] child : children) {
            out.write(child);
        }
        return bytes.toByteArray();
    }

    static int[] a(int... values) {
        return values;
    }

    /** A line of text: string, case, wrap, font, colour, then the record bytes for its "%*". */
    static byte[] text(int x, int y, int w, int h, int anchor, int string, int color, int effect, int[] actions, int... values)
        throws IOException {
        // Slots 1–3 (case, wrap, font) stay 0; any extra values follow the colour. S_PLAYS with
        // value 3 gives six ints.
        int[] attributes = new int[5 + values.length];
        attributes[0] = string;
        attributes[4] = color;
        System.arraycopy(values, 0, attributes, 5, values.length);
        return widget(TEXT, x, y, w, h, anchor, attributes, effect, actions);
    }

    static byte[] controls() throws IOException {
        byte[][] screens = new byte[5][];
        // The timer, SELECT or a tap all run OPEN_LOADING, so the title leaves by itself after the
        // 2500 ms timer unless a key or tap comes first.
        screens[TITLE] = widget(SHAPE, 0, 0, 240, 320, TL, a(1, 0xff202060, 0x000000), NONE,
            a(TIMER, OPEN_LOADING, SELECT, OPEN_LOADING, POINTER, OPEN_LOADING),
            widget(IMAGE, 120, 100, 160, 60, CENTER, a(0, 0, 255), NONE, a()),
            text(120, 100, 160, 20, CENTER, S_TITLE, WHITE, NONE, a()),
            widget(TEXT, 120, 200, 200, 80, HTOP, a(S_WELCOME, 0, 1, 0, YELLOW), NONE, a()));
        // Only the LOADED trigger leaves this screen.
        screens[LOADING] = widget(SHAPE, 0, 0, 240, 320, TL, a(0, 0xff000000), NONE, a(LOADED, OPEN_LANGUAGE),
            text(120, 140, 200, 20, CENTER, S_LOADING, WHITE, NONE, a()),
            widget(PROGRESS, 120, 170, 200, 16, HTOP, a(0, 0, 0xffffff, 0x30c030, 1, 1), NONE, a()));
        byte[][] languages = new byte[2][];
        for (int i = 0; i < languages.length; i++) {
            // Item i sits at y = 80 + 36i with its text 15 px lower, centred in the 30 px box;
            // PICK_LANGUAGE + i is action 2 or 3, which runs command 5 with argument i and then
            // opens MAIN.
            languages[i] = widget(ITEM, 120, 80 + 36 * i, 200, 30, HTOP, a(), NONE, a(SELECT, PICK_LANGUAGE + i, POINTER, PICK_LANGUAGE + i),
                text(120, 95 + 36 * i, 200, 20, CENTER, S_LANGUAGE + i, WHITE, NONE, a()));
        }
        screens[LANGUAGE] = widget(SHAPE, 0, 0, 240, 320, TL, a(0, 0xff102040), NONE, a(),
            text(120, 40, 220, 20, HTOP, S_CHOOSE, YELLOW, NONE, a()),
            widget(MENU, 120, 80, 200, 72, HTOP, a(0, 0, 0, 0, 2, -1, -1), NONE, a(UP, SCROLL_BACK, DOWN, SCROLL_ON),
                widget(HIGHLIGHT, 120, 80, 200, 30, HTOP, a(), NONE, a(),
                    widget(SHAPE, 120, 80, 200, 30, HTOP, a(0, 0xff3060c0), NONE, a())),
                languages[0], languages[1]),
            widget(TEXT, 120, 230, 220, 80, HTOP, a(S_HELP, 0, 1, 0, WHITE), NONE, a()));
        // Five game items, then the two indicators and the highlight as further children of the
        // same menu.
        byte[][] games = new byte[8][];
        for (int i = 0; i < 5; i++) {
            // Items sit one screen width apart, so game 2 starts at x = 480.
            int x = 240 * i;
            // even games draw their character's frame, odd ones its animation
            int[] model = i % 2 == 0 ? a(i, 0, 1, -1) : a(i, 1, -1, 0);
            // PLAY_GAME + i reaches actions 6–10, each command 0 with argument i; the plays text
            // reads record byte 1 + i, the same byte that row i of the screen info names.
            games[i] = widget(ITEM, x, 40, 240, 220, TL, a(), NONE, a(SELECT, PLAY_GAME + i),
                widget(IMAGE, x + 120, 60, 160, 90, HTOP, a(1 + i, 0, 255), NONE, a()),
                widget(MODEL, x + 108, 110, 24, 32, TL, model, NONE, a()),
                text(x + 24, 170, 192, 20, TL, S_GAME + i, WHITE, SCROLL, a()),
                text(x + 120, 200, 200, 20, HTOP, S_PLAYS, YELLOW, NONE, a(), 1 + i));
        }
        // Its attributes end with 6 and 7, the two 12x20 images; effect MOVE_LEFT is the table's
        // {2, -3, 0, 600}.
        games[5] = widget(INDICATOR, 6, 105, 12, 20, LEFT | VCENTER, a(0, 6, 7), MOVE_LEFT, a());
        games[6] = widget(INDICATOR, 234, 105, 12, 20, RIGHT | VCENTER, a(1, 6, 7), MOVE_RIGHT, a());
        games[7] = widget(HIGHLIGHT, 120, 50, 220, 200, HTOP, a(), NONE, a(),
            widget(SHAPE, 120, 50, 220, 200, HTOP, a(5, 0xffffff40), NONE, a()));
        // The menu's arrow keys reach actions 4 and 5: command 7 (scroll, run on the widget by
        // Engine.runAction) with argument 0 or 1, then command 4 with argument 1.
        screens[MAIN] = widget(SHAPE, 0, 0, 240, 320, TL, a(1, 0xff103060, 0x000010), NONE,
            a(SOFT_LEFT, OPEN_OPTIONS, SOFT_RIGHT, QUIT),
            text(120, 12, 200, 20, HTOP, S_TITLE, YELLOW, NONE, a()),
            widget(MENU, 0, 40, 240, 220, TL, a(1, 1, 1, 0, 5, 0, 0), NONE, a(KEY_LEFT, SCROLL_BACK, KEY_RIGHT, SCROLL_ON), games),
            text(120, 270, 220, 20, HTOP, S_HINT, WHITE, BLINK, a()),
            text(4, 316, 80, 20, LEFT | BOTTOM, S_OPTIONS, WHITE, NONE, a(POINTER, PRESS_SOFT_LEFT)),
            text(236, 316, 80, 20, RIGHT | BOTTOM, S_QUIT, WHITE, NONE, a(POINTER, PRESS_SOFT_RIGHT)));
        byte[][] options = new byte[4][];
        for (int i = 0; i < options.length; i++) {
            // All four items share one 180x40 box, the menu's own; SOUND_ON + i reaches actions
            // 15–18 and S_SOUND_ON + i the strings 14–17.
            options[i] = widget(ITEM, 120, 130, 180, 40, HTOP, a(), NONE, a(SELECT, SOUND_ON + i),
                text(120, 150, 180, 20, CENTER, S_SOUND_ON + i, WHITE, NONE, a()));
        }
        // the panel is an image drawn half transparent over the main menu
        screens[OPTIONS] = widget(SHAPE, 0, 0, 240, 320, TL, a(3, 0), NONE, a(SOFT_RIGHT, BACK),
            widget(IMAGE, 120, 80, 200, 120, HTOP, a(8, 0, 160), NONE, a()),
            widget(SHAPE, 120, 80, 200, 120, HTOP, a(4, 0xffffffff), NONE, a()),
            text(120, 95, 200, 20, HTOP, S_OPTIONS, YELLOW, NONE, a()),
            widget(MENU, 120, 130, 180, 40, HTOP, a(1, 2, 1, 0, 4, -1, -1), NONE,
                a(KEY_LEFT, SCROLL_BACK, KEY_RIGHT, SCROLL_ON, UP, SCROLL_BACK, DOWN, SCROLL_ON), options));

        // Output: the screen count byte, three bytes (TITLE, MAIN and a zero), then each screen as
        // an int length and its bytes, in screen-index order.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(screens.length);
        out.write(new byte[] { TITLE, MAIN, 0 });
        for (byte[] screen : screens) {
            out.writeInt(screen.length);
            out.write(screen);
        }
        return bytes.toByteArray();
    }

    /** The script: triggers, actions, effects, variables and screen info, as Engine reads them. */
    static byte[] components() throws IOException {
        // The table order must match Engine.loadComponents: triggers, actions, effects, variables,
        // screen info.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // triggers: the keys (KeyMap 0-6), the pointer, loading complete, a 2.5 s timer
        out.writeShort(10);
        // Triggers 0–6 are key triggers with KeyMap indexes 0–6, so SOFT_LEFT..SELECT equal both
        // the trigger and KeyMap positions; 7, 8 and 9 then match POINTER, LOADED and TIMER, ten
        // in all.
        for (int key = 0; key <= 6; key++) {
            out.writeByte(0);
            out.writeInt(key);
        }
        int[][] others = { { 1, 0 }, { 2, 0 }, { 3, 2500 } };
        for (int[] trigger : others) {
            out.writeByte(trigger[0]);
            out.writeInt(trigger[1]);
        }
        // actions: {command, argument, mode} lists
        int[][][] actions = {
            { { 1, LOADING, 0 } }, { { 1, LANGUAGE, 0 } },
            { { 5, 0, 0 }, { 1, MAIN, 0 } }, { { 5, 1, 0 }, { 1, MAIN, 0 } },
            { { 7, 0, 0 }, { 4, 1, 0 } }, { { 7, 1, 0 }, { 4, 1, 0 } },
            { { 0, 0, 0 } }, { { 0, 1, 0 } }, { { 0, 2, 0 } }, { { 0, 3, 0 } }, { { 0, 4, 0 } },
            { { 1, OPTIONS, 1 } }, { { 8, 0, 0 } }, { { 9, 0, 0 } }, { { 9, 1, 0 } },
            { { 3, 1, 0 }, { 4, 0, 0 } }, { { 3, 0, 0 } }, { { 2, 1, 0 } }, { { 1, 1, 2 } } };
        // Each action's number is its position: 0–18, where 3 is reached only as PICK_LANGUAGE + 1
        // and 6–10 as PLAY_GAME + i.
        out.writeShort(actions.length);
        for (int[][] action : actions) {
            out.writeByte(action.length);
            for (int[] command : action) {
                // Four bytes a command; the argument is a short, so screen and string numbers up
                // to 32767 fit.
                out.writeByte(command[0]);
                out.writeShort(command[1]);
                out.writeByte(command[2]);
            }
        }
        // effects: scroll at 40 px/s, blink every 800 ms, moves of 3 px left and right every 600 ms
        int[][] effects = { { 0, 40, 0, 0 }, { 1, 800, 0, 0 }, { 2, -3, 0, 600 }, { 2, 3, 0, 600 } };
        // Positions match SCROLL, BLINK, MOVE_LEFT, MOVE_RIGHT. In Engine a 100 px scroll is at 80
        // px after 2 s, holds 100 until 3.5 s (3500·40/1000 % 140 = 0), then restarts. Blink shows
        // for the first 400 ms of each 800. A move at 300 ms of 600 translates 2·-3·300/600 = -3
        // px.
        out.writeShort(effects.length);
        for (int[] effect : effects) {
            out.writeByte(effect[0]);
            out.writeShort(effect[1]);
            out.writeShort(effect[2]);
            out.writeShort(effect[3]);
        }
        // variables: the selected game
        out.writeShort(1);
        // One variable, starting at 0.
        out.writeShort(0);
        // screen info: record byte of the plays, link key index, tag index
        out.writeByte(5);
        // Row i is {1 + i, 3 + i, i}, so game 2 gets {3, 5, 2}: record byte, link key index, tag
        // index, as Engine.getScreenInfo reads them.
        for (int i = 0; i < 5; i++) {
            out.write(new byte[] { (byte) (1 + i), (byte) (3 + i), (byte) i });
        }
        return bytes.toByteArray();
    }

    /** A pack: a 2-byte count of offsets, the offsets (the last one is the end), then the chunks. */
    static byte[] pack(byte[]... chunks) {
        // The count is chunks + 1 because a final end offset follows. Offsets are relative to the
        // first chunk byte, so chunks of 10 and 4 bytes give 03 00, then 0, 10, 14, and each
        // length is the next offset minus this one.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        little(out, chunks.length + 1, 2);
        int offset = 0;
        for (byte[] chunk : chunks) {
            little(out, offset, 4);
            offset += chunk.length;
        }
        little(out, offset, 4);
        for (byte[] chunk : chunks) {
            out.write(chunk, 0, chunk.length);
        }
        return out.toByteArray();
    }

    /**
     * Low byte first; ByteArrayOutputStream.write keeps only the low 8 bits, so higher bits are
     * dropped and -2 at width 2 becomes FE FF.
     */
    static void little(ByteArrayOutputStream out, int value, int width) {
        for (int i = 0; i < width; i++) {
            out.write(value >> (8 * i));
        }
    }

    /** A string table: a flag byte, the count, then each string's length and UTF-8 bytes. */
    static byte[] strings(String[] strings) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The flag byte is always 0 here.
        out.write(0);
        little(out, strings.length, 2);
        for (String s : strings) {
            byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
            little(out, utf8.length, 2);
            out.write(utf8, 0, utf8.length);
        }
        return out.toByteArray();
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static byte[] png(int w, int h, int color) throws IOException {
        // An opaque solid block; TYPE_INT_RGB has no alpha.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(color));
        g.fillRect(0, 0, w, h);
        return png(image);
    }

    /**
     * The font: a two-colour palette PNG (a transparent ground, then the ink) of the printable
     * Latin-1 characters, then the glyph table: count, highest char, height, and per char its code
     * and x, y, width in the image.
     */
    static byte[] font() throws IOException {
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        int height = metrics.getHeight();
        List<int[]> glyphs = new ArrayList<>();
        int x = 0, y = 0;
        // Takes chars 32–255, skipping 127–159 and any the font cannot display, and packs them in
        // rows 256 px wide. A glyph at x = 250 with width 7 would end at 257, so it starts the
        // next row at x = 0.
        for (char c = 32; c < 256; c++) {
            if ((c > 126 && c < 160) || !font.canDisplay(c)) {
                continue;
            }
            int w = metrics.charWidth(c);
            if (x + w > 256) {
                x = 0;
                y += height;
            }
            glyphs.add(new int[] { c, x, y, w });
            x += w;
        }
        // Index 0 is black with alpha 0 and index 1 opaque white, so the black fill below is the
        // transparent ground and white draws ink; Engine.drawText swaps in {0, colour}.
        IndexColorModel palette = new IndexColorModel(1, 2, new byte[] { 0, -1 }, new byte[] { 0, -1 }, new byte[] { 0, -1 }, new byte[] { 0, -1 });
        // y + height covers the last row.
        BufferedImage image = new BufferedImage(256, y + height, BufferedImage.TYPE_BYTE_BINARY, palette);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.WHITE);
        g.setFont(font);
        for (int[] glyph : glyphs) {
            // Drawing the baseline at the row top plus the ascent puts each glyph's top on its
            // row.
            g.drawString(String.valueOf((char) glyph[0]), glyph[1], glyph[2] + metrics.getAscent());
        }
        byte[] data = png(image);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 2-byte length, so the PNG must stay under 65536 bytes.
        little(out, data.length, 2);
        out.write(data, 0, data.length);
        little(out, glyphs.size(), 2);
        // Written as 255 whatever chars were kept.
        little(out, 255, 2);
        little(out, height, 2);
        // Four shorts a glyph: code, x, y, width.
        for (int[] glyph : glyphs) {
            for (int v : glyph) {
                little(out, v, 2);
            }
        }
        return out.toByteArray();
    }

    /** A character: two 24x32 frames side by side, the second drawn 2 px higher, and one animation of both. */
    static byte[] sprite(int color, int second) throws IOException {
        // Frame 0 fills the left 24 px and frame 1 the right 24 px of a 48x32 image.
        BufferedImage image = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(color));
        g.fillRect(0, 0, 24, 32);
        g.setColor(new Color(second));
        g.fillRect(24, 0, 24, 32);
        byte[] data = png(image);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        little(out, data.length, 2);
        out.write(data, 0, data.length);
        // Two frames of six shorts: x, y, w, h and an offset; the second's offset of -2 goes out
        // as FE FF.
        out.write(2);
        for (int v : new int[] { 0, 0, 24, 32, 0, 0, 24, 0, 24, 32, 0, -2 }) {
            little(out, v, 2);
        }
        // One animation that lists both frames.
        out.write(1);
        out.write(new byte[] { 2, 0, 1 }, 0, 3);
        return out.toByteArray();
    }

    /** A MIDI file of one track: four notes. */
    static byte[] midi() {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int[] notes = { 60, 64, 67, 72 };
        for (int note : notes) {
            // Per note: delta 0, note-on channel 0 at velocity 100, then after 0x60 ticks a
            // note-off, so each note lasts one quarter note at the division of 96 below; 60, 64,
            // 67 and 72 form a C major arpeggio from middle C.
            track.write(new byte[] { 0, (byte) 0x90, (byte) note, 100, 0x60, (byte) 0x80, (byte) note, 0 }, 0, 8);
        }
        // The end-of-track meta event; the track is 4·8 + 4 = 36 bytes.
        track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 }, 0, 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Header of length 6: format 0, one track, 96 ticks per quarter note.
        out.write(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60 }, 0, 14);
        out.write(new byte[] { 'M', 'T', 'r', 'k' }, 0, 4);
        big(out, track.size());
        out.write(track.toByteArray(), 0, track.size());
        return out.toByteArray();
    }

    /**
     * Four bytes, high byte first, as MIDI chunk lengths need.
     */
    static void big(ByteArrayOutputStream out, int value) {
        for (int i = 3; i >= 0; i--) {
            out.write(value >> (8 * i));
        }
    }

    /** A WAV file: 0.15 s of a 880 Hz tone, 8 kHz, 8-bit mono. */
    static byte[] wav() {
        // 0.15 s at 8000 samples/s is 1200 one-byte samples; the count is even, so the data chunk
        // needs no pad byte.
        int samples = 1200;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { 'R', 'I', 'F', 'F' }, 0, 4);
        // The RIFF size counts everything after itself: "WAVE" (4), the fmt chunk (8 + 16) and the
        // data header (8), hence 36 plus the samples.
        little(out, 36 + samples, 4);
        out.write(new byte[] { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ' }, 0, 8);
        little(out, 16, 4);
        // PCM and one channel, then sample rate, byte rate (8000 · 1 · 8/8), block align 1 and 8
        // bits.
        little(out, 1, 2);
        little(out, 1, 2);
        little(out, 8000, 4);
        little(out, 8000, 4);
        little(out, 1, 2);
        little(out, 8, 2);
        out.write(new byte[] { 'd', 'a', 't', 'a' }, 0, 4);
        little(out, samples, 4);
        for (int i = 0; i < samples; i++) {
            // 8-bit WAV samples are unsigned around 128; amplitude 60 keeps them in 68–188, about
            // 9.1 samples a cycle at 880 Hz.
            out.write(128 + (int) (60 * Math.sin(2 * Math.PI * 880 * i / 8000)));
        }
        return out.toByteArray();
    }
}
