/**
 * Reads big-endian values in order from a byte array, moving one cursor forward. Strings are one
 * unsigned length byte followed by that many 16-bit chars. The chars are passed through
 * ResourceLoader.decode when Levels.encrypted is nonzero, then trimmed.
 */
public final class ByteReader {

    private byte[] data;
    private int position;

    public ByteReader(byte[] data) {
        this.data = data;
        this.position = 0;
    }

    private static int toUnsigned(byte b) {
        // Maps a signed byte to 0..255, e.g. -1 becomes 255.
        return ((b >= 0) ? b : b + 256);
    }

    public final short readShort() {
        // Java evaluates the left operand first, so the byte at the lower position becomes the
        // high byte.
        return (short) ((toUnsigned(data[position++]) << 8) | toUnsigned(data[position++]));
    }

    public final byte readByte() {
        return data[position++];
    }

    private String readChars(int length) {
        char[] buffer = new char[length];
        for (int i = 0; i < length; i++) {
            buffer[i] = (char) readShort();
        }
        if (Levels.encrypted != 0) {
            ResourceLoader.decode(buffer);
        }
        return new String(buffer).trim();
    }

    public final String readString() {
        return readChars(toUnsigned(readByte()));
    }

    public final void readShorts(short[] buffer) {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = readShort();
        }
    }

    public final void release() {
        data = null;
    }
}
