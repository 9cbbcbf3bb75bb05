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
        try
        {
            return ResourceLoader.readAll(in, -1, null);
        }
        finally
        {
            in.close();
        }
    }
}
