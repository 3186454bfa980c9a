/*
 * Builds a game's packed resource files from a source directory of text files. main reads pack.txt
 * line by line and hands each keyword to a writer. That writer appends content to one of the
 * static content streams, and a name and offset record to the matching table stream, bumping a
 * counter. After the last line, main assembles the index from each count and table, then the
 * settings bytes, and writes five files. Because every offset is the content stream's size just
 * before the entry's bytes, entry order in pack.txt fixes every offset. Numbers are little-endian
 * except inside PNG data, where writeIntBig gives big-endian.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build step: turns the readable pack sources (pack.txt and the files it names) into the
 * resource files that GameBase reads: b.vth (index), a.vth (data chunks), c.vth (palettes),
 * d0.vth (images) and e0.vth (files). Usage: java Pack.java SOURCE_DIR OUTPUT_DIR
 */
public class Pack {
    /**
     * Must be set before lines() or Font is used, which is why main assigns it first.
     */
    static Path source;
    static ByteArrayOutputStream index = new ByteArrayOutputStream();
    static ByteArrayOutputStream data = new ByteArrayOutputStream(), palettes = new ByteArrayOutputStream();
    static ByteArrayOutputStream images = new ByteArrayOutputStream(), files = new ByteArrayOutputStream();
    static ByteArrayOutputStream paletteTable = new ByteArrayOutputStream(), imageTable = new ByteArrayOutputStream();
    static ByteArrayOutputStream dataTable = new ByteArrayOutputStream(), fileTable = new ByteArrayOutputStream();
    static ByteArrayOutputStream settings = new ByteArrayOutputStream();
    /**
     * Each counter is later written as a 16-bit value, so more than 65535 entries of one kind
     * would wrap.
     */
    static int paletteCount, imageCount, dataCount, fileCount;

    public static void main(String[] args) throws Exception {
        source = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        for (String line : lines("pack.txt")) {
            String[] w = line.split("\\s+");
            switch (w[0]) {
                // ByteArrayOutputStream.write keeps only the low 8 bits, so "byte 300" stores 44.
                case "byte": settings.write(Integer.parseInt(w[1])); break;
                case "short": writeShort(settings, Integer.parseInt(w[1])); break;
                // "string " is seven characters, so the rest of the raw line is kept, inner spaces
                // included; a bare "string" stores an empty string.
                case "string": writeString(settings, line.length() > 7 ? line.substring(7) : ""); break;
                case "data": data(w[1], w[2], line); break;
                case "image": image(w); break;
                case "palette": palette(w[1], colour(w[2]), 1); break;
                case "file": file(w); break;
                default: throw new IllegalArgumentException("pack.txt: " + line);
            }
        }
        // The index holds palettes, images, data and files in that order, each table preceded by
        // its count, with the settings last.
        writeShort(index, paletteCount); paletteTable.writeTo(index);
        writeShort(index, imageCount); imageTable.writeTo(index);
        writeShort(index, dataCount); dataTable.writeTo(index);
        writeShort(index, fileCount); fileTable.writeTo(index);
        settings.writeTo(index);
        Files.createDirectories(out);
        Files.write(out.resolve("b.vth"), index.toByteArray());
        Files.write(out.resolve("a.vth"), data.toByteArray());
        Files.write(out.resolve("c.vth"), palettes.toByteArray());
        Files.write(out.resolve("d0.vth"), images.toByteArray());
        Files.write(out.resolve("e0.vth"), files.toByteArray());
    }

    /** the lines of a source file, without blank lines and "# " comments */
    static List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(source.resolve(name), StandardCharsets.UTF_8))
            if (!line.trim().isEmpty() && !line.startsWith("# ")) result.add(line);
        return result;
    }

    /** a data chunk: a 24-bit length, then its bytes */
    static void data(String name, String kind, String line) throws IOException {
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        // The whole line is split again because the text, ints, font and other forms read fields
        // from index 3 on.
        String[] w = line.split("\\s+");
        if (kind.equals("texts")) {
            // "N text" lines; an index with no line is an empty text
            int count = Integer.parseInt(w[4]);
            String[] texts = new String[count];
            Arrays.fill(texts, "");
            // With count 3 and lines "0 Hi" and "2", the texts become "Hi", "" and "". An index of
            // count or more throws.
            for (String text : lines(w[3])) {
                int space = text.indexOf(' ');
                int n = Integer.parseInt(space < 0 ? text : text.substring(0, space));
                if (n >= count || !texts[n].isEmpty()) throw new IllegalArgumentException(w[3] + ": " + text);
                texts[n] = space < 0 ? "" : text.substring(space + 1);
            }
            for (String text : texts) writeString(chunk, text);
        } else if (kind.equals("ints")) {
            // Values go through colour(), so they are read as hex: "ff" stores 255 as four bytes.
            for (int i = 3; i < w.length; i++) writeInt(chunk, colour(w[i]));
        } else if (kind.equals("font")) {
            Font font = new Font(w[3]);
            // Three metric bytes come first, then a character and advance byte for each glyph.
            // Font rejects codes of 255 and up, so the closing 255 cannot be mistaken for a
            // character.
            chunk.write(font.space);
            chunk.write(font.lineHeight);
            chunk.write(font.cellWidth);
            for (int i = 0; i < font.chars.length(); i++) {
                chunk.write(font.chars.charAt(i));
                chunk.write(font.advances[i]);
            }
            chunk.write(255);
        } else if (kind.equals("unicode")) {
            // "U+XXXX C" lines: a character of a descriptor label and the font character used
            List<String> entries = lines(w[3]);
            // The entry count takes one byte, so more than 255 entries would wrap.
            chunk.write(entries.size());
            for (String entry : entries) {
                String[] e = entry.split("\\s+");
                // For "U+00E9 e", from is 0xE9, written as low byte 0xE9, high byte 0x00, then the
                // byte for 'e'.
                int from = Integer.parseInt(e[0].substring(2), 16);
                chunk.write(from & 255);
                chunk.write(from >> 8);
                chunk.write(e[1].charAt(0));
            }
        } else if (kind.equals("shop")) {
            // "row SPACING" starts a row; "item OFFSET VALUE LEVEL PRICE KIND SLOT" lines follow it
            List<ByteArrayOutputStream> rows = new ArrayList<>();
            List<Integer> counts = new ArrayList<>();
            // An item line before any "row" line makes rows.get(-1) throw.
            for (String item : lines(w[3])) {
                String[] e = item.split("\\s+");
                if (e[0].equals("row")) {
                    rows.add(new ByteArrayOutputStream());
                    rows.get(rows.size() - 1).write(Integer.parseInt(e[1]));
                    counts.add(0);
                } else {
                    ByteArrayOutputStream row = rows.get(rows.size() - 1);
                    row.write(Integer.parseInt(e[1]));
                    writeInt(row, Integer.parseInt(e[2]));
                    row.write(Integer.parseInt(e[3]));
                    writeShort(row, Integer.parseInt(e[4]));
                    row.write(Integer.parseInt(e[5]));
                    row.write(Integer.parseInt(e[6]));
                    counts.set(counts.size() - 1, counts.get(counts.size() - 1) + 1);
                }
            }
            // A row's item count must come before its items but is known only at the end, so rows
            // are buffered. Each row is written as its spacing byte, the count, then the items at
            // 10 bytes each.
            chunk.write(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                byte[] row = rows.get(i).toByteArray();
                chunk.write(row[0]);
                chunk.write(counts.get(i));
                chunk.write(row, 1, row.length - 1);
            }
        } else throw new IllegalArgumentException("pack.txt: " + line);
        // The recorded offset is taken before the 24-bit length prefix, so it points at that
        // length rather than at the chunk's bytes.
        writeString(dataTable, name);
        writeTriple(dataTable, data.size());
        writeTriple(data, chunk.size());
        chunk.writeTo(data);
        dataCount++;
    }

    /** "image NAME WIDTH HEIGHT COLOUR", or "image NAME font FONTFILE COLOUR" for a font atlas */
    static void image(String[] w) throws IOException {
        int width, height, colour;
        if (w[2].equals("font")) {
            // glyphs run down a column of 32 lines, then on in the next column
            Font font = new Font(w[3]);
            // For 70 glyphs with cellWidth 8 and lineHeight 10 there are (70+31)/32 = 3 columns,
            // so the atlas is 24 by 320.
            width = font.cellWidth * ((font.chars.length() + 31) / 32);
            height = font.lineHeight * 32;
            colour = colour(w[4]);
        } else {
            width = Integer.parseInt(w[2]);
            height = Integer.parseInt(w[3]);
            colour = colour(w[4]);
        }
        // An image record is its name, the offset of its header in d0.vth, and a 0 byte.
        writeString(imageTable, w[1]);
        writeTriple(imageTable, images.size());
        imageTable.write(0);
        imageCount++;
        // The compressed data is built before the header because its length goes into the header.
        byte[] idat = idat(width, height);
        writeShort(images, width);
        writeShort(images, height);
        images.write(1);
        images.write(0);
        images.write(0);
        // the stored data is the IDAT content followed by its CRC
        writeTriple(images, idat.length + 4);
        images.write(idat);
        writeIntBig(images, crc("IDAT", idat));
        // Every image also adds a one-colour palette under the same name, so image and palette
        // entries are added in step.
        palette(w[1], colour, 1);
    }

    /** a palette of 15-bit colours: red in bits 0-4, green in 5-9, blue in 10-14 */
    static void palette(String name, int colour, int count) throws IOException {
        writeString(paletteTable, name);
        // Palette offsets are stored in 16 bits, so a palette stream past 65535 bytes would wrap.
        writeShort(paletteTable, palettes.size());
        paletteCount++;
        // The colour is 0xRRGGBB and each channel keeps its top five bits. 0xFF8040 gives r 31, g
        // 16, b 8, stored as 8<<10 | 16<<5 | 31 = 8735.
        int r = (colour >> 19) & 31, g = (colour >> 11) & 31, b = (colour >> 3) & 31;
        for (int i = 0; i < count; i++) writeShort(palettes, b << 10 | g << 5 | r);
    }

    /** "file NAME png WIDTH HEIGHT COLOUR" or "file NAME midi": a 24-bit length, then the file */
    static void file(String[] w) throws IOException {
        byte[] content;
        if (w[2].equals("png")) {
            int width = Integer.parseInt(w[3]), height = Integer.parseInt(w[4]), colour = colour(w[5]);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The fixed eight-byte PNG signature.
            png.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeIntBig(header, width);
            writeIntBig(header, height);
            // Bit depth 1, colour type 3 (indexed), and compression, filter and interlace methods
            // 0.
            header.write(new byte[] {1, 3, 0, 0, 0});
            chunk(png, "IHDR", header.toByteArray());
            // One palette entry, which the all-zero pixels of idat() select.
            chunk(png, "PLTE", new byte[] {(byte) (colour >> 16), (byte) (colour >> 8), (byte) colour});
            chunk(png, "IDAT", idat(width, height));
            chunk(png, "IEND", new byte[0]);
            content = png.toByteArray();
        } else if (w[2].equals("midi")) {
            // a header for one track at 96 ticks a beat, and a track that only ends
            content = new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        } else throw new IllegalArgumentException("pack.txt: file " + w[1]);
        // Same record layout as images: name, offset of the 24-bit length in e0.vth, and a 0 byte.
        writeString(fileTable, w[1]);
        writeTriple(fileTable, files.size());
        fileTable.write(0);
        fileCount++;
        writeTriple(files, content.length);
        files.write(content);
    }

    /** zlib data of a 1-bit image whose pixels all take palette entry 0 */
    static byte[] idat(int width, int height) {
        // Each row is a filter-type byte 0 plus the 1-bit pixels packed into bytes. Width 10 and
        // height 2 give 2*(1+2) = 6 zero bytes.
        byte[] raw = new byte[height * (1 + (width + 7) / 8)];
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer));
        return out.toByteArray();
    }

    static void chunk(ByteArrayOutputStream png, String type, byte[] content) throws IOException {
        // A PNG chunk: big-endian length, type, content, then the CRC of type and content.
        writeIntBig(png, content.length);
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(content);
        writeIntBig(png, crc(type, content));
    }

    static int crc(String type, byte[] content) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(content);
        // The cast keeps the CRC's 32 bits, and writeIntBig writes them back unchanged.
        return (int) crc.getValue();
    }

    static int colour(String hex) {
        // Parsing as a long lets values such as ffffffff through, which Integer.parseInt would
        // reject. The cast then keeps the low 32 bits.
        return (int) Long.parseLong(hex, 16);
    }

    /** the font metrics file: "space N", "lineHeight N", "cellWidth N", then "CHARACTERS ADVANCE" lines */
    static class Font {
        int space, lineHeight, cellWidth;
        String chars = "";
        int[] advances = new int[256];

        Font(String name) throws IOException {
            for (String line : lines(name)) {
                // Splitting at the last space lets the key itself contain spaces. "ab c 5" gives
                // the glyphs 'a', 'b', ' ' and 'c', each with advance 5. A line with no space
                // makes substring(0, -1) throw.
                int cut = line.lastIndexOf(' ');
                String key = line.substring(0, cut);
                int value = Integer.parseInt(line.substring(cut + 1));
                if (key.equals("space")) space = value;
                else if (key.equals("lineHeight")) lineHeight = value;
                else if (key.equals("cellWidth")) cellWidth = value;
                else for (char c : key.toCharArray()) {
                    // Each character may appear only once and must be below 255, so at most 255
                    // glyphs exist and advances (256 slots) cannot overflow.
                    if (c >= 255 || chars.indexOf(c) >= 0) throw new IllegalArgumentException(name + ": " + c);
                    // A glyph's advance sits at the same index as its character in chars.
                    advances[chars.length()] = value;
                    chars += c;
                }
            }
        }
    }

    /** zero-terminated, each character stored as 255 minus its code */
    static void writeString(ByteArrayOutputStream out, String s) {
        for (char c : s.toCharArray()) {
            // Keeping codes between 1 and 254 keeps every stored byte between 1 and 254, so no
            // character can turn into the 0 terminator.
            if (c == 0 || c > 254) throw new IllegalArgumentException("character outside the pack's range: " + s);
            out.write(255 - c);
        }
        out.write(0);
    }

    static void writeShort(ByteArrayOutputStream out, int v) {
        // write(int) keeps only the low byte, so low byte first then the next gives little-endian
        // order.
        out.write(v);
        out.write(v >> 8);
    }

    static void writeTriple(ByteArrayOutputStream out, int v) {
        writeShort(out, v);
        // Only 24 bits are kept, so values above 16777215 lose their top bits.
        out.write(v >> 16);
    }

    static void writeInt(ByteArrayOutputStream out, int v) {
        writeTriple(out, v);
        out.write(v >> 24);
    }

    static void writeIntBig(ByteArrayOutputStream out, int v) {
        // Most significant byte first, as PNG requires.
        out.write(v >> 24);
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }
}
