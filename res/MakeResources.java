import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;

/**
 * Writes the game's resource files i, l, p, g0 to g7, s and b0 in the formats that GameCanvas
 * reads, from the strings in res/strings and a font of this machine. Every picture but the font
 * (41) is a blank 1 x 1 placeholder and every tune an empty MIDI file.
 * Usage: java res/MakeResources.java res target/classes
 */
public class MakeResources {
    // in the order of GameCanvas.languageCodes
    static final String[] LANGUAGES = {"en", "de", "es", "fr", "it", "nl", "pt"};
    // string blocks: block b holds strings BLOCKS[b] to BLOCKS[b + 1] - 1
    static final int[] BLOCKS = {0, 22, 54, 58, 72, 74, 75};
    // picture groups: group g holds pictures GROUPS[g] to GROUPS[g + 1] - 1
    static final int[] GROUPS = {0, 19, 41, 50, 65, 67, 73, 92, 104};
    static final int FONT_PICTURE = 41;
    static final int FONT_HEIGHT = 10;
    // sound banks: bank k holds entries BANKS[k] to BANKS[k + 1] - 1
    static final int[] BANKS = {0, 6, 11, 13};
    // the MIDI entries (results, title, event start), kept in slots 0, 1 and 2
    static final int[] MIDI = {5, 10, 12};
    // characters the code draws itself, and those of keypadChars (name entry)
    static final String DRAWN = "abcdefghijklmnopqrstuvwxyz0123456789-<>*:.,?!'/_+&\u0084\u0094";

    public static void main(String[] args) throws IOException {
        File out = new File(args[1]);
        out.mkdirs();
        String[][] strings = new String[LANGUAGES.length][];
        for (int lang = 0; lang < LANGUAGES.length; lang++) {
            strings[lang] = readStrings(new File(args[0], "strings/" + LANGUAGES[lang] + ".txt"));
        }

        // l: the strings of each block and language, as writeUTF writes them
        int[] blockOffsets = new int[6 * LANGUAGES.length];
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        DataOutputStream textOut = new DataOutputStream(text);
        for (int lang = 0; lang < LANGUAGES.length; lang++) {
            for (int b = 0; b < 6; b++) {
                blockOffsets[b + 6 * lang] = text.size();
                for (int i = BLOCKS[b]; i < BLOCKS[b + 1]; i++) {
                    textOut.writeUTF(strings[lang][i]);
                }
            }
        }
        write(out, "l", text.toByteArray());

        // the font: a-z are glyphs 0-25, 0-9 26-35, every other character follows from 36 on
        TreeSet<Character> others = new TreeSet<>();
        for (String[] language : strings) {
            for (String s : language) {
                for (char c : s.replace("%1", "").toLowerCase().toCharArray()) {
                    others.add(c);
                }
            }
        }
        for (char c : DRAWN.toCharArray()) {
            others.add(c);
        }
        others.remove(' ');
        others.remove('\n');
        StringBuffer glyphs = new StringBuffer(DRAWN.substring(0, 36));
        for (char c : others) {
            if (glyphs.indexOf(String.valueOf(c)) < 0) {
                glyphs.append(c);
            }
        }
        int count = glyphs.length();
        if (count > 79) {
            throw new IllegalStateException(count + " glyphs, at most 79 fit the font table: " + glyphs);
        }
        byte[] fontTable = new byte[160];
        fontTable[0] = (byte) count;
        fontTable[1] = FONT_HEIGHT;
        int[] widths = new int[count];
        BufferedImage[] images = new BufferedImage[count];
        int stripWidth = 0;
        for (int k = 0; k < count; k++) {
            images[k] = drawGlyph(glyphs.charAt(k));
            widths[k] = images[k].getWidth();
            fontTable[2 + k] = (byte) glyphs.charAt(k);
            fontTable[2 + count + k] = (byte) widths[k];
            stripWidth += widths[k];
        }
        byte[] strip = new byte[stripWidth * FONT_HEIGHT];
        for (int k = 0, x0 = 0; k < count; x0 += widths[k], k++) {
            for (int y = 0; y < FONT_HEIGHT; y++) {
                for (int x = 0; x < widths[k]; x++) {
                    int rgb = images[k].getRGB(x, y) & 0xffffff;
                    strip[y * stripWidth + x0 + x] = (byte) (rgb == 0xffffff ? 1 : rgb == 0x808080 ? 2 : 0);
                }
            }
        }

        // p: one palette, the font's colours; entry 0 is transparent
        ByteArrayOutputStream palette = new ByteArrayOutputStream();
        DataOutputStream paletteOut = new DataOutputStream(palette);
        paletteOut.writeByte(1);
        paletteOut.writeByte(3);
        paletteOut.writeShort(rgb565(0xfff0c0));
        paletteOut.writeShort(rgb565(0x201000));
        write(out, "p", palette.toByteArray());

        // g0 to g7: each group's pictures back to back
        int[] pictureLengths = new int[104];
        for (int g = 0; g < 8; g++) {
            ByteArrayOutputStream group = new ByteArrayOutputStream();
            for (int n = GROUPS[g]; n < GROUPS[g + 1]; n++) {
                byte[] picture = n == FONT_PICTURE ? picture(stripWidth, FONT_HEIGHT, strip) : picture(1, 1, new byte[1]);
                pictureLengths[n] = picture.length;
                group.write(picture);
            }
            write(out, "g" + g, group.toByteArray());
        }

        // s: the sound entries; only the MIDI ones hold bytes
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0};
        byte[] soundTypes = new byte[13];
        short[] soundSlots = new short[13];
        int[] soundOffsets = new int[13];
        int[] soundLengths = new int[13];
        ByteArrayOutputStream sounds = new ByteArrayOutputStream();
        for (int e = 0; e < 13; e++) {
            soundOffsets[e] = sounds.size();
            for (int slot = 0; slot < MIDI.length; slot++) {
                if (MIDI[slot] == e) {
                    soundTypes[e] = 1;
                    soundSlots[e] = (short) slot;
                    soundLengths[e] = midi.length;
                    sounds.write(midi);
                }
            }
        }
        write(out, "s", sounds.toByteArray());

        // b0: the lift's 59 poses of 13 bytes, their 60 times, then the font table
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream tableOut = new DataOutputStream(table);
        for (int pose = 0; pose < 59; pose++) {
            byte[] bytes = new byte[13];
            // byte 12 is the bar's height over the ground: low until pose 4, up by pose 8
            bytes[12] = (byte) (pose < 4 ? 20 : pose < 8 ? 20 + (pose - 3) * 16 : 95);
            tableOut.write(bytes);
        }
        for (int pose = 0; pose < 60; pose++) {
            // pose 3 waits for the start key
            tableOut.writeShort(pose == 3 ? Short.MAX_VALUE : pose < 3 ? 300 : 150);
        }
        tableOut.write(fontTable);
        write(out, "b0", table.toByteArray());

        // i: the index
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream indexOut = new DataOutputStream(index);
        indexOut.writeShort(soundTypes.length);
        indexOut.write(soundTypes);
        short[][] shorts = new short[6][];
        shorts[0] = toShorts(BLOCKS);
        shorts[1] = new short[8];
        shorts[2] = new short[8];
        for (int g = 0; g < 8; g++) {
            shorts[1][g] = (short) (GROUPS[g + 1] - GROUPS[g]);
            shorts[2][g] = (short) GROUPS[g];
        }
        shorts[3] = new short[3];
        shorts[4] = new short[3];
        for (int k = 0; k < 3; k++) {
            shorts[3][k] = (short) (BANKS[k + 1] - BANKS[k]);
            shorts[4][k] = (short) BANKS[k];
        }
        shorts[5] = soundSlots;
        for (short[] array : shorts) {
            indexOut.writeShort(array.length);
            for (short value : array) {
                indexOut.writeShort(value);
            }
        }
        for (int[] array : new int[][] {blockOffsets, pictureLengths, soundOffsets, soundLengths}) {
            indexOut.writeShort(array.length);
            for (int value : array) {
                indexOut.writeInt(value);
            }
        }
        write(out, "i", index.toByteArray());
    }

    static String[] readStrings(File file) throws IOException {
        String[] strings = new String[75];
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (String line : lines) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) {
                continue;
            }
            strings[Integer.parseInt(line.substring(0, eq).trim())] = line.substring(eq + 1).replace("\\n", "\n");
        }
        for (int i = 0; i < strings.length; i++) {
            if (strings[i] == null) {
                throw new IllegalStateException(file + " lacks string " + i);
            }
        }
        return strings;
    }

    /**
     * One glyph in white with a grey shadow one pixel to the right and below, on black; the
     * name entry's codes 0x84 and 0x94 are drawn as a and o umlaut.
     */
    static BufferedImage drawGlyph(char c) {
        char shown = c == '\u0084' ? '\u00e4' : c == '\u0094' ? '\u00f6' : c;
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        int width = metrics.charWidth(shown) + 1;
        BufferedImage image = new BufferedImage(width, FONT_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(new Color(0x808080));
        g.drawString(String.valueOf(shown), 1, 9);
        g.setColor(Color.WHITE);
        g.drawString(String.valueOf(shown), 0, 8);
        g.dispose();
        return image;
    }

    /** A picture as loadFrameGroup reads it: width, height, palette, the pixels, one more byte. */
    static byte[] picture(int width, int height, byte[] pixels) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(width);
        out.writeShort(height);
        out.writeByte(0);
        out.write(pixels);
        out.writeByte(0);
        return bytes.toByteArray();
    }

    static short rgb565(int rgb) {
        return (short) ((rgb >> 19 & 0x1f) << 11 | (rgb >> 10 & 0x3f) << 5 | (rgb >> 3 & 0x1f));
    }

    static short[] toShorts(int[] values) {
        short[] shorts = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            shorts[i] = (short) values[i];
        }
        return shorts;
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }
}
