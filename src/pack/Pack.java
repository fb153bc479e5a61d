// Builds the packed resource "/a" (and the news picture and tune) from texts.txt and plain
// placeholder art. Run by the build: java src/pack/Pack.java src/pack target/classes
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import javax.imageio.ImageIO;

/**
 * Fills a table of 492 byte arrays, each slot a fixed resource index, and then writes them as one
 * pack; the slot numbers here are the only record of which index holds which resource.
 */
public class Pack {
    // Kept in step with Building.frameStarts and the sizes in Game
    static final int[] FRAME_STARTS = {217, 218, 222, 222, 226, 236, 236, 239, 243, 253, 253, 253, 257, 270,
        271, 271, 274, 277, 278, 283, 287, 299, 301, 305, 310, 321, 324, 327, 331, 341, 341, 344, 348, 359, 360,
        363, 367, 379, 379, 383, 387, 398, 402, 405, 409, 420, 425, 425, 425, 489};
    /**
     * One value per building type, 12 types in all; WIDTHS gives the frame width of a finished
     * building and ANCHORS its height, both in pixels.
     */
    static final int[] WIDTHS = {48, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 48};
    static final int[] ANCHORS = {48, 32, 24, 32, 24, 32, 32, 32, 24, 32, 32, 48};
    /**
     * Colours are 16-bit ARGB4444, four bits per channel, so 0xF88A is opaque with red 8, green 8
     * and blue A.
     */
    static final int[] TYPE_COLORS = {0xF88A, 0xF6A4, 0xFC86, 0xFA74, 0xFDC4, 0xFEEC, 0xFD95, 0xFFD2,
        0xF999, 0xF667, 0xF833, 0xFEEF};
    static final int[] RES_COLORS = {0xFFCA, 0xFC44, 0xF4AF, 0xFA75, 0xF964, 0xFC96, 0xF8B8, 0xF6A3, 0xFEE6,
        0xFDD8, 0xFFFE, 0xFDA5, 0xFFD0, 0xFAAA, 0xF559, 0xF0CF, 0xFF0F};
    /**
     * Must have one character per RES_COLORS entry, 17 each, since icon i takes colour i and
     * letter i.
     */
    static final String RES_LETTERS = "PSKCOhsWGHFBgSTxC";

    /**
     * Slot map: 0 texts, 1 and 2 font metrics, 3 to 14 frame counts per type, 15 to 63 frame
     * tables, 64 to 112 strip palettes, 113 and 114 font images, 115 to 216 pictures, icons and
     * tiles, 217 to 488 building frames, 489 to 491 tunes.
     */
    static byte[][] entries = new byte[492][];
    /**
     * The fixed seed makes every build give the same art, but tile() and the ground loop share
     * this generator, so reordering their calls changes the pixels of all later tiles.
     */
    static Random random = new Random(7);

    /**
     * args[0] is the directory holding texts.txt and args[1] the output directory, created if
     * absent.
     */
    public static void main(String[] args) throws Exception {
        File src = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();
        texts(new File(src, "texts.txt"));
        entries[1] = font(0, new Font("DejaVu Sans", Font.PLAIN, 10));
        entries[2] = font(1, new Font("DejaVu Sans", Font.BOLD, 11));
        buildings();
        entries[115] = png(picture(176, 220, 0x402010, "Land of Kings"));
        entries[116] = png(picture(140, 28, 0x5a0000, "Land of Kings"));
        entries[117] = png(picture(64, 64, 0xffffff, "LoK"));
        // box draws a one-pixel edge only on a side longer than 4, so these small bars get a gold
        // frame around their fill.
        entries[118] = png(box(6, 18, 0xe1c724, 0x7a1010));
        entries[119] = png(box(8, 18, 0x7a1010, 0x7a1010));
        entries[120] = png(box(6, 18, 0xe1c724, 0x7a1010));
        entries[121] = png(box(8, 4, 0xe1c724, 0x5a0000));
        entries[122] = png(box(4, 8, 0xe1c724, 0x5a0000));
        entries[123] = png(box(6, 6, 0xe1c724, 0xe1c724));
        entries[124] = png(box(8, 8, 0x2a1408, 0x2a1408));
        entries[125] = png(box(8, 8, 0x5a3010, 0x5a3010));
        entries[126] = png(box(6, 8, 0x2a1408, 0x2a1408));
        // Slots 127 to 129 are 6 by 4, 130 to 132 are 6 by 3, and 133 to 135 are 3 by 6; the
        // middle test gives 6 either way.
        for (int i = 127; i <= 135; i++) {
            entries[i] = png(box(i < 130 ? 6 : i < 133 ? 6 : 3, i < 130 ? 4 : i < 133 ? 3 : 6, 0xe1c724, 0xb08020));
        }
        // With both colours 0 these become single opaque black pixels, since new Color(0) has full
        // alpha.
        for (int i = 136; i < 144; i++) {
            entries[i] = png(box(1, 1, 0, 0));
        }
        entries[144] = png(arrow(false));
        entries[145] = png(arrow(true));
        BufferedImage shade = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = shade.createGraphics();
        g.setColor(new Color(0, 0, 0, 110));
        g.fillRect(0, 0, 8, 8);
        entries[146] = png(shade);
        // argb widens each four-bit channel to eight bits and drops the alpha, leaving the icon
        // opaque.
        for (int i = 0; i < 17; i++) {
            entries[147 + i] = png(icon(argb(RES_COLORS[i]), RES_LETTERS.charAt(i)));
        }
        for (int i = 164; i < 175; i++) {
            entries[i] = tile(i - 164);
        }
        entries[175] = png(icon(0x30c030, '+'));
        // Each ground tile gets a random brown per pixel: v runs from 0x40 to 0x57, red is v,
        // green v/3 and blue v/5, so v = 0x48 gives 0xFF481814.
        for (int i = 176; i <= 216; i++) {
            BufferedImage tile = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            for (int p = 0; p < 256; p++) {
                int v = 0x40 + random.nextInt(24);
                tile.setRGB(p % 16, p / 16, 0xff000000 | (v << 16) | ((v / 3) << 8) | (v / 5));
            }
            entries[i] = png(tile);
        }
        // Tunes 0 to 2 go into the pack; tune 3 is kept for the separate news.mid file.
        for (int n = 0; n < 3; n++) {
            entries[489 + n] = midi(n);
        }
        // The pack must be written only after every slot is filled, since writePack reads each
        // entry's length.
        writePack(new File(out, "a"));
        Files.write(new File(out, "news.png").toPath(), png(picture(96, 40, 0x204060, "News")));
        Files.write(new File(out, "news.mid").toPath(), midi(3));
    }

    static void texts(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // The count is stored as the first two bytes of entry 0 by writeShort; lines hold a
        // literal backslash-n where the text needs a line break.
        if (lines.size() != 208) {
            throw new IOException("texts.txt must hold 208 lines, one a text id");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(lines.size());
        for (String line : lines) {
            // writeUTF stores a two-byte length and modified UTF-8, and throws if a line encodes
            // to more than 65535 bytes.
            out.writeUTF(line.replace("\\n", "\n"));
        }
        entries[0] = bytes.toByteArray();
    }

    // Metrics {first, last, height, widths...} and the glyph rows in the raw image form
    static byte[] font(int index, Font font) throws IOException {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(font);
        // All glyphs share one cell height, ascent plus descent, so each packed row of glyphs is
        // that many pixels tall.
        int height = metrics.getAscent() + metrics.getDescent();
        int imageWidth = 240;
        int[] widths = new int[95];
        int x = 0, rows = 1;
        for (int c = 32; c < 127; c++) {
            // One extra pixel per glyph leaves a gap between neighbours and room for the shadow
            // drawn below.
            widths[c - 32] = metrics.charWidth((char) c) + 1;
            // First pass only counts the rows needed to wrap all 95 printable glyphs into 240
            // pixels; the drawing pass repeats the same wrap test so positions agree.
            if (x + widths[c - 32] > imageWidth) {
                x = 0;
                rows++;
            }
            x += widths[c - 32];
        }
        BufferedImage image = new BufferedImage(imageWidth, rows * height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setFont(font);
        g.setColor(Color.WHITE);
        x = 0;
        int y = 0;
        for (int c = 32; c < 127; c++) {
            if (x + widths[c - 32] > imageWidth) {
                x = 0;
                y += height;
            }
            g.drawString(String.valueOf((char) c), x, y + metrics.getAscent());
            x += widths[c - 32];
        }
        // Index 1 is the glyph (recoloured to the text colour), 2 its dark shadow
        byte[] pixels = new byte[imageWidth * rows * height];
        for (int py = 0; py < rows * height; py++) {
            for (int px = 0; px < imageWidth; px++) {
                // Only the blue channel of the white text is tested, so antialiased edges at half
                // strength or less count as background.
                if ((image.getRGB(px, py) & 0xff) > 0x80) {
                    pixels[py * imageWidth + px] = 1;
                }
            }
        }
        // A blank pixel becomes shadow when the pixel one row up and one column left is glyph; i >
        // imageWidth keeps that index in range, and i % imageWidth > 0 stops the first column from
        // reading the end of the row above.
        for (int i = pixels.length - 1; i > imageWidth; i--) {
            if (pixels[i] == 0 && pixels[i - imageWidth - 1] == 1 && i % imageWidth > 0) {
                pixels[i] = 2;
            }
        }
        // Palette index 0 is fully transparent (alpha 0), 1 opaque black and 2 opaque white.
        entries[113 + index] = raw(imageWidth, rows * height, new int[] {0x0000, 0xF000, 0xFFFF}, pixels);
        ByteArrayOutputStream metricsOut = new ByteArrayOutputStream();
        // The metrics entry is 98 bytes: first code 32, last code 126, cell height, then the 95
        // advance widths.
        metricsOut.write(32);
        metricsOut.write(126);
        metricsOut.write(height);
        for (int w : widths) {
            metricsOut.write(w);
        }
        return metricsOut.toByteArray();
    }

    // Per building type: frame counts of rows 0 to 3; per strip: frame sizes, palette and frames
    static void buildings() throws IOException {
        // Strip k covers frames FRAME_STARTS[k] to FRAME_STARTS[k + 1] - 1, so 49 strips need all
        // 50 start values; k = 48 is an extra strip of 489 - 425 = 64 frames.
        for (int k = 0; k <= 48; k++) {
            int count = FRAME_STARTS[k + 1] - FRAME_STARTS[k];
            // Four strips per type: row 0 is the building itself, rows 1 to 3 small overlays.
            int type = k >> 2, row = k & 3;
            int color = k == 48 ? 0xF964 : TYPE_COLORS[type];
            entries[64 + k] = palette(new int[] {0x0000, 0xF222, color, 0xF933, 0xFFF8, 0xF8CF});
            ByteArrayOutputStream table = new ByteArrayOutputStream();
            for (int f = 0; f < count; f++) {
                int w, h, dx, dy;
                byte[] pixels;
                if (k == 48) {
                    w = 8;
                    h = 8;
                    dx = -4;
                    dy = -8;
                    pixels = rect(w, h, 0, 0, w, h, 2);
                    // Puts a marker pixel in row 2 whose column steps 1 to 6 with the frame,
                    // repeating every 8 frames.
                    pixels[(f & 7) % 6 + 1 + w * 2] = 4;
                } else if (row == 0) {
                    w = WIDTHS[type];
                    h = ANCHORS[type];
                    dx = 0;
                    dy = 0;
                    // Row 0 frames grow from the ground up; with h = 48 and count = 4, frame 0
                    // fills 12 rows and frame 3 all 48.
                    int built = count < 2 ? h : (f + 1) * h / count;
                    pixels = rect(w, h, 2, h - built, w - 4, built, 2);
                    if (f == count - 1) {
                        // Only the last, finished frame gets the roof colour over its top quarter.
                        fill(pixels, w, 2, 0, w - 4, h / 4, 3);
                    }
                } else {
                    w = 8;
                    h = 8;
                    // Centres the 8-pixel overlay over the building and jitters it by 0 to 2
                    // pixels across and 1 to 2 down from frame to frame.
                    dx = WIDTHS[type] / 2 - 4 + f % 3;
                    dy = 1 + f % 2;
                    pixels = rect(w, h, 2, 2, 4, 4, row == 3 ? 5 : 4);
                }
                // Each value is written as its low byte, so the extra strip's -4 and -8 land as
                // 0xFC and 0xF8.
                table.write(w);
                table.write(h);
                table.write(dx);
                table.write(dy);
                // Frames hold only zlib-packed rows; their size and palette live in the strip's
                // table and palette entries.
                entries[FRAME_STARTS[k] + f] = zlib(rows(w, h, pixels));
            }
            entries[15 + k] = table.toByteArray();
        }
        // Counts fit in a byte because no strip has more than 64 frames.
        for (int type = 0; type < 12; type++) {
            byte[] counts = new byte[4];
            for (int row = 0; row < 4; row++) {
                int k = (type << 2) + row;
                counts[row] = (byte) (FRAME_STARTS[k + 1] - FRAME_STARTS[k]);
            }
            entries[3 + type] = counts;
        }
    }

    static byte[] rect(int w, int h, int x, int y, int rw, int rh, int index) {
        byte[] pixels = new byte[w * h];
        fill(pixels, w, x, y, rw, rh, 1);
        fill(pixels, w, x + 1, y + 1, rw - 2, rh - 2, index);
        return pixels;
    }

    static void fill(byte[] pixels, int w, int x, int y, int rw, int rh, int index) {
        for (int py = y; py < y + rh; py++) {
            for (int px = x; px < x + rw; px++) {
                pixels[py * w + px] = (byte) index;
            }
        }
    }

    // A map tile in the raw form: grass with a few darker spots
    static byte[] tile(int n) throws IOException {
        byte[] pixels = new byte[256];
        for (int i = 0; i < 256; i++) {
            // For tile n, a pixel is a spot with chance (n % 4 + 1) in 12, so tile 5 has about 2
            // in 12, then takes dark index 1 or 2 at random.
            pixels[i] = (byte) (random.nextInt(12) < n % 4 + 1 ? 1 + random.nextInt(2) : 0);
        }
        return raw(16, 16, new int[] {0xF5A3, 0xF492, 0xF6B4}, pixels);
    }

    static byte[] raw(int w, int h, int[] colors, byte[] pixels) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Width, height and colour count are each one byte, since write keeps only the low eight
        // bits, so all three must stay at 255 or below.
        out.write(8);
        out.write(w);
        out.write(h);
        out.write(colors.length);
        out.write(palette(colors));
        out.write(zlib(rows(w, h, pixels)));
        return out.toByteArray();
    }

    static byte[] palette(int[] colors) {
        byte[] bytes = new byte[colors.length * 2];
        for (int i = 0; i < colors.length; i++) {
            // High byte first, so 0xF5A3 is stored as F5 then A3.
            bytes[i * 2] = (byte) (colors[i] >> 8);
            bytes[i * 2 + 1] = (byte) colors[i];
        }
        return bytes;
    }

    // PNG scanlines: a filter byte of 0 before each row
    static byte[] rows(int w, int h, byte[] pixels) {
        byte[] data = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            // Each output row is w + 1 bytes: a zero filter byte, meaning no filter, then the
            // row's palette indexes.
            System.arraycopy(pixels, y * w, data, y * (w + 1) + 1, w);
        }
        return data;
    }

    static byte[] zlib(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Level 9 is the strongest compression, and the Deflater's default wrapping makes zlib
        // output with header and checksum.
        DeflaterOutputStream z = new DeflaterOutputStream(out, new Deflater(9));
        z.write(data);
        z.close();
        return out.toByteArray();
    }

    static int argb(int argb4444) {
        // Multiplying a nibble by 17 maps 0 to 15 onto 0 to 255, so 0xFFCA gives 0xFFCCAA.
        return ((argb4444 >> 8 & 15) * 17 << 16) | ((argb4444 >> 4 & 15) * 17 << 8) | (argb4444 & 15) * 17;
    }

    static BufferedImage picture(int w, int h, int color, String text) {
        BufferedImage image = box(w, h, 0xe1c724, color);
        Graphics2D g = image.createGraphics();
        g.setFont(new Font("DejaVu Serif", Font.BOLD, h > 40 ? 18 : 14));
        // Dark red text on a white picture, gold text on any other colour.
        g.setColor(color == 0xffffff ? new Color(0x5a0000) : new Color(0xe1c724));
        FontMetrics m = g.getFontMetrics();
        // Centres the text: x halves the spare width, and a baseline at (h + ascent - descent) / 2
        // puts the glyph box's middle at h / 2.
        g.drawString(text, (w - m.stringWidth(text)) / 2, (h + m.getAscent() - m.getDescent()) / 2);
        return image;
    }

    static BufferedImage box(int w, int h, int edge, int inside) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(edge));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(inside));
        // A side of 4 or less gets no border, so a 4 by 8 box has edge colour only in its top and
        // bottom rows.
        g.fillRect(w > 4 ? 1 : 0, h > 4 ? 1 : 0, w > 4 ? w - 2 : w, h > 4 ? h - 2 : h);
        return image;
    }

    static BufferedImage icon(int color, char letter) {
        BufferedImage image = box(12, 12, 0x222222, color);
        Graphics2D g = image.createGraphics();
        g.setFont(new Font("DejaVu Sans", Font.BOLD, 9));
        g.setColor(Color.BLACK);
        g.drawString(String.valueOf(letter), 6 - g.getFontMetrics().charWidth(letter) / 2, 10);
        return image;
    }

    static BufferedImage arrow(boolean up) {
        BufferedImage image = new BufferedImage(10, 6, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 5; y++) {
            // Row y spans x = y to 9 - y, giving widths 10, 8, 6, 4 and 2; the up arrow flips
            // these into rows 5 to 1, leaving row 0 empty.
            for (int x = y; x < 10 - y; x++) {
                image.setRGB(x, up ? 5 - y : y, 0xffe1c724);
            }
        }
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // A short looping tune, a different one for each track
    static byte[] midi(int track) throws IOException {
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        int[] steps = {0, 4, 7, 12, 7, 4, 0, -5};
        for (int i = 0; i < 16; i++) {
            int note = 55 + track * 3 + steps[(i * (track + 1)) % steps.length];
            // A note-on at delta 0 with velocity 80, then a note-off 0x60 = 96 ticks later, one
            // quarter note at 96 ticks per quarter; track 1 with i = 1 picks steps[2] and plays 58
            // + 7 = 65.
            events.write(new byte[] {0, (byte) 0x90, (byte) note, 80, 0x60, (byte) 0x80, (byte) note, 0});
        }
        events.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        // Format 0 with one track and 96 ticks per quarter note.
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(events.size());
        out.write(events.toByteArray());
        return bytes.toByteArray();
    }

    // A little-endian count N, N - 1 little-endian sizes, then the entries
    static void writePack(File file) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // N is the slot count plus one, 493, while 492 sizes follow.
        int n = entries.length + 1;
        out.write(n);
        out.write(n >> 8);
        for (byte[] entry : entries) {
            // Sizes take two bytes each, so no entry may exceed 65535 bytes.
            if (entry.length > 0xFFFF) {
                throw new IOException("entry too large");
            }
            out.write(entry.length);
            out.write(entry.length >> 8);
        }
        for (byte[] entry : entries) {
            out.write(entry);
        }
        Files.write(file.toPath(), out.toByteArray());
    }
}
