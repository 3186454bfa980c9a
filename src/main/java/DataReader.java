import java.io.InputStream;

/**
 * Holds bytes read from a packed resource file /<file>.vth and reads them in order as
 * little-endian values.
 */
public final class DataReader {
    public byte[] data;
    public int length;
    public int position;

    /**
     * Reads length bytes from offset; a length of 0 reads the 24-bit little-endian length stored
     * at offset first. A file shorter than that leaves length at the bytes actually read.
     */
    public DataReader(String file, int offset, int length) {
        try {
            InputStream stream = getClass().getResourceAsStream("/" + file + ".vth");
            // The payload starts offset bytes into the file, which is an offset taken from an
            // index table.
            stream.skip(offset);
            if (length == 0) {
                // A 24-bit little-endian length, as Pack.writeTriple writes it.
                length = stream.read() & 255;
                length |= (stream.read() & 255) << 8;
                length |= (stream.read() & 255) << 16;
            }
            data = new byte[length];
            int n;
            while (this.length < length && (n = stream.read(data, this.length, length - this.length)) > 0) this.length += n;
            stream.close();
        } catch (Exception e) { }
    }

    /**
     * A second reader over the same bytes, starting at position.
     */
    DataReader(DataReader source, int position) {
        // Both readers share the same array. Only the position is separate.
        data = source.data;
        length = source.length;
        this.position = position;
    }

    public final byte readByte() {
        return data[position++];
    }

    public final short readShort() {
        int result = data[position++] & 255;
        result |= (data[position++] & 255) << 8;
        // The cast sign-extends, so bytes FF FF read as -1.
        return (short)result;
    }

    public final int readInt() {
        int result = data[position++] & 255;
        result |= (data[position++] & 255) << 8;
        result |= (data[position++] & 255) << 16;
        result |= (data[position++] & 255) << 24;
        return result;
    }

    /**
     * Reads a zero-terminated string stored as 255 minus each character code, the same form as
     * the strings of the index file.
     */
    public final String readString() {
        StringBuffer sb = new StringBuffer();
        int ch;
        while ((ch = data[position++] & 255) != 0) sb.append((char)(255 - ch));
        return sb.toString();
    }
}
