import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers: resources, record stores, byte and text handling,
 * and HTTP requests to the Emap server.
 */
public final class ResourceLoader
{
    /** Shows the bytes received while a fetch runs; MapController hands it over. */
    public static StringItem statusItem;

    private static Random random = new Random();

    private static final String HEX = "0123456789ABCDEF";

    /** The characters that a query value may hold as they are. */
    public static final String VALUE_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.!~*'()";

    /** The characters an RFC 2396 URL may hold as they are. */
    private static final String URL_CHARS = VALUE_CHARS + ";/?:@&=+$,%";

    // ---- Resources ---------------------------------------------------------

    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (IOException e)
        {
            System.out.println("no image " + path);
            return null;
        }
    }

    /** The bytes of a resource in the MIDlet suite. */
    public static byte[] openResource(String path) throws IOException
    {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null)
        {
            throw new IOException("not found: " + path);
        }
        try
        {
            return readAll(in, -1, null);
        }
        finally
        {
            in.close();
        }
    }

    /** A UTF-8 text resource, or null when it is absent. */
    public static String readText(String path)
    {
        try
        {
            return new String(openResource(path), "UTF-8");
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /** Reads a stream to its end (or length bytes when that is known), showing progress in status. */
    static byte[] readAll(InputStream in, int length, StringItem status) throws IOException
    {
        byte[] data = new byte[length > 0 ? length : 4096];
        int total = 0;
        int n;
        // With a known length the buffer never grows. Once it is full, read is asked for 0 bytes
        // and returns 0, which ends the loop, so bytes past length stay unread.
        while ((n = in.read(data, total, data.length - total)) > 0)
        {
            total += n;
            if (status != null)
            {
                status.setText(Levels.busyMessage + " " + total + " bytes");
            }
            // With an unknown length (0 or less) the buffer doubles each time it fills: 4096,
            // 8192, 16384 and so on.
            if (total == data.length && length <= 0)
            {
                byte[] bigger = new byte[data.length * 2];
                System.arraycopy(data, 0, bigger, 0, total);
                data = bigger;
            }
        }
        // A buffer filled exactly is returned as it is; otherwise it is cut to the bytes read,
        // e.g. 5000 of 8192.
        if (total == data.length)
        {
            return data;
        }
        byte[] result = new byte[total];
        System.arraycopy(data, 0, result, 0, total);
        return result;
    }

    // ---- Record stores -----------------------------------------------------

    /** The first record of a record store, or null when the store is absent. */
    public static byte[] loadRecord(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // The first record added to a store gets ID 1, which is the one saveRecord writes; a
            // store with no records yields null.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** Writes data as the first record of a record store; false when it could not be written. */
    public static boolean saveRecord(byte[] data, String name)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(name, true);
            // Adding only to an empty store, and overwriting record 1 otherwise, keeps each store
            // at one record.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(data, 0, data.length);
            }
            else
            {
                store.setRecord(1, data, 0, data.length);
            }
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    public static void deleteRecord(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Bytes taken by a record store, 0 when it is absent. */
    public static int recordSize(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            int size = store.getSize();
            store.closeRecordStore();
            return size;
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /** Keeps a downloaded map in a record store of its own name. */
    public static void saveMap(byte[] data, String name) throws IOException
    {
        if (!saveRecord(data, name))
        {
            throw new IOException("not saved " + name);
        }
    }

    /** The bytes of a map kept in a record store. */
    public static byte[] openFile(String name) throws IOException
    {
        byte[] data = loadRecord(name);
        if (data == null)
        {
            throw new IOException("no map " + name);
        }
        return data;
    }

    // ---- Bytes -------------------------------------------------------------

    public static short readShort(int pos, byte[] data)
    {
        // Big-endian and signed: bytes 0x04 0xD2 give 1234, and 0xFF 0xFE give -2. Masking both
        // bytes keeps the low byte from sign-extending over the high one.
        return (short) ((toUnsigned(data[pos]) << 8) | toUnsigned(data[pos + 1]));
    }

    public static void writeShort(int value, int pos, byte[] data)
    {
        data[pos] = (byte) (value >> 8);
        data[pos + 1] = (byte) value;
    }

    /** Reads len bytes as chars, one byte a char, trimmed. */
    public static String readString(int pos, int len, byte[] data)
    {
        char[] chars = new char[len];
        for (int i = 0; i < len; i++)
        {
            // Each byte 0..255 becomes the char of the same code, so only Latin-1 text survives
            // the trip through writeString.
            chars[i] = (char) toUnsigned(data[pos + i]);
        }
        return new String(chars).trim();
    }

    /** Writes s into len bytes, one byte a char, padded with zeros. */
    public static void writeString(String s, int len, int pos, byte[] data)
    {
        for (int i = 0; i < len; i++)
        {
            // Chars above U+00FF lose their high bits and text longer than len is cut. Shorter
            // text is padded with zero bytes, which readString trims off.
            data[pos + i] = (byte) (i < s.length() ? s.charAt(i) : 0);
        }
    }

    public static int toUnsigned(byte b)
    {
        return b & 0xff;
    }

    // ---- Text --------------------------------------------------------------

    /** Splits s at each sep, keeping empty fields. */
    public static String[] split(String s, char sep)
    {
        // There is one field more than there are separators: "a,,b" gives "a", "", "b"; a trailing
        // separator gives a trailing empty field; "" gives one empty field.
        int count = 1;
        for (int i = s.indexOf(sep); i != -1; i = s.indexOf(sep, i + 1))
        {
            count++;
        }
        String[] parts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++)
        {
            int end = s.indexOf(sep, start);
            if (end == -1)
            {
                end = s.length();
            }
            parts[i] = s.substring(start, end);
            start = end + 1;
        }
        return parts;
    }

    /** Folds Vietnamese letters to plain lower-case ones. */
    public static String foldAccents(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            chars[i] = Geometry.foldChar(chars[i]);
        }
        return new String(chars);
    }

    // ---- Network -----------------------------------------------------------

    /** HTTP GET; the body's bytes, or IOException when it fails or the status is not 200. */
    public static byte[] fetch(String url) throws IOException
    {
        // URL_CHARS holds '%', so escapes already in url pass unchanged while spaces and other
        // chars get encoded.
        HttpConnection connection = (HttpConnection) Connector.open(encode(url, URL_CHARS));
        try
        {
            if (connection.getResponseCode() != HttpConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.openInputStream();
            try
            {
                // getLength returns -1 when the server sends no length, and readAll then grows its
                // buffer; a null statusItem shows no progress.
                return readAll(in, (int) connection.getLength(), statusItem);
            }
            finally
            {
                in.close();
            }
        }
        finally
        {
            connection.close();
        }
    }

    /** Percent-encodes as UTF-8 each char that keep does not hold, such as the '|' between fields of a URL. */
    public static String encode(String url, String keep) throws IOException
    {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < url.length(); i++)
        {
            char c = url.charAt(i);
            // Only ASCII can be kept. Every other char is written as its UTF-8 bytes, so 'ê'
            // (U+00EA) becomes %C3%AA and '|' becomes %7C.
            if (c < 128 && keep.indexOf(c) != -1)
            {
                out.append(c);
                continue;
            }
            byte[] bytes = String.valueOf(c).getBytes("UTF-8");
            for (int j = 0; j < bytes.length; j++)
            {
                out.append('%').append(HEX.charAt(toUnsigned(bytes[j]) >> 4)).append(HEX.charAt(bytes[j] & 15));
            }
        }
        return out.toString();
    }

    // ---- Other -------------------------------------------------------------

    public static int randomInt(int n)
    {
        return random.nextInt(n);
    }

    /** Decodes map strings stored with each char xor-ed with its position. */
    public static void decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            // Xor with i + 1 undoes itself, so applying decode twice restores the text; 'A' at
            // index 0 becomes '@'.
            chars[i] ^= (char) (i + 1);
        }
    }
}
