package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class DeflateUtils {

    /**
     * Compress a byte array using the DEFLATE algorithm.
     */
    public static byte[] compress(byte[] input) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Deflater deflater = createRawDeflater();
        DeflaterOutputStream stream = new DeflaterOutputStream(baos, deflater);
        stream.write(input, 0, input.length);
        stream.close();
        // close() does not end a deflater supplied by the caller, so end() is needed to free its
        // native memory.
        deflater.end();
        return baos.toByteArray();
    }

    public static Deflater createRawDeflater() {
        boolean noHeader = true;  // "true" means "raw", with no zlib header or footer
        return new Deflater(Deflater.DEFAULT_COMPRESSION, noHeader);
    }

}
