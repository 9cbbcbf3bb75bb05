import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Ungzips a map file; MapView reads the raw bytes when this throws.
 */
public final class MapDecompressor
{
    public static byte[] decompress(byte[] data) throws IOException
    {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        byte[] buffer = new byte[data.length * 4];
        int total = 0;
        int n;
        while ((n = in.read(buffer, total, buffer.length - total)) > 0)
        {
            total += n;
            if (total == buffer.length)
            {
                byte[] bigger = new byte[buffer.length * 2];
                System.arraycopy(buffer, 0, bigger, 0, total);
                buffer = bigger;
            }
        }
        in.close();
        byte[] result = new byte[total];
        System.arraycopy(buffer, 0, result, 0, total);
        return result;
    }
}
