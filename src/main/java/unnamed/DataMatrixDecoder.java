/*
 * Corrects and decodes Data Matrix symbols read from a BitGrid, using Reed–Solomon over the
 * DATA_MATRIX_256 Galois field. decode reads the version and raw codewords through BitGridParser
 * and splits them into CodewordBlocks. It corrects each block with correctErrors, then interleaves
 * the data bytes into one stream for DecodedBitStreamParser.a.
 */
package unnamed;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.common.reedsolomon.ReedSolomonException;
import com.google.zxing.datamatrix.decoder.DecodedBitStreamParser;

/**
 * Decodes Data Matrix codewords read from a bit grid.
 */
public final class DataMatrixDecoder {
    public final ErrorCorrector decoder;

    public DataMatrixDecoder() {
        this.decoder = new ErrorCorrector(GaloisField.DATA_MATRIX_256);
    }

    /**
     * Works on unsigned int copies, so byte -1 becomes 255; every codeword after numDataCodewords
     * counts as error correction. Only the first numDataCodewords corrected values are written
     * back, and a Reed–Solomon failure surfaces as ChecksumException.
     */
    public final void correctErrors(byte[] codewordBytes,
                                    int numDataCodewords) throws ChecksumException {
        int numCodewords = codewordBytes.length;
        int[] codewordsInts = new int[numCodewords];
        for (int i = 0; i < numCodewords; i++) {
            codewordsInts[i] = codewordBytes[i] & 0xFF;
        }
        int numECCodewords = codewordBytes.length - numDataCodewords;
        try {
            this.decoder.decode(codewordsInts, numECCodewords);
        } catch (ReedSolomonException rse) {
            throw ChecksumException.getChecksumInstance();
        }
        for (int i = 0; i < numDataCodewords; i++) {
            codewordBytes[i] = (byte) codewordsInts[i];
        }
    }


    /**
     * Decodes a Data Matrix barcode detected in an bit matrix.
     */
    public DecodeOutcome decode(BitGrid bitMatrix)
            throws FormatException, ChecksumException {
        // Construct a parser and read version
        BitGridParser parser = new BitGridParser(bitMatrix);

        SymbolVersion version = parser.readVersion();

        // Read codewords
        byte[] codewords = parser.readCodewords();
        // Separate into data blocks
        CodewordBlock[] dataBlocks = CodewordBlock.split(codewords, version);

        int dataBlocksCount = dataBlocks.length;

        // Count total number of data bytes
        int totalBytes = 0;
        for (CodewordBlock dataBlock : dataBlocks) {
            totalBytes += dataBlock.getDataCodewordCount();
        }
        byte[] resultBytes = new byte[totalBytes];

        // Error-correct and interleave data blocks together into a stream of bytes
        for (int j = 0; j < dataBlocksCount; j++) {
            CodewordBlock dataBlock = dataBlocks[j];
            byte[] codewordBytes = dataBlock.getCodewords();
            int numDataCodewords = dataBlock.getDataCodewordCount();
            correctErrors(codewordBytes, numDataCodewords);
            for (int i = 0; i < numDataCodewords; i++) {
                // Data byte i of block j lands at i * dataBlocksCount + j. With 2 blocks, block 0
                // fills indexes 0, 2 and 4, and block 1 fills 1, 3 and 5.
                resultBytes[i * dataBlocksCount + j] = codewordBytes[i];
            }
        }

        // Decode the contents of that stream of bytes
        return DecodedBitStreamParser.a(resultBytes);
    }

}
