/*
 * Corrects a grid's codewords with Reed-Solomon decoding and then passes the data bytes to the bit
 * stream decoder. decode reads all codewords and corrects the first 20 as one block. It reads the
 * data type from the low nibble of byte 0 and corrects the rest as two interleaved halves. It then
 * joins the two data parts for BitStreamDecoder.
 */
package unnamed;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Map;

public final class ErrorCorrectedDecoder {
	public final ReedSolomonCorrector decoder = new ReedSolomonCorrector(GaloisField.CODEWORD_FIELD);

	// mode 0 corrects all codewords; modes 1 and 2 correct only the even or odd interleaved ones
	public void correctErrors(byte[] bytes, int start, int dataBytes, int ecBytes, int mode) throws ChecksumException {
		// For mode 1 with 84 data and 40 check bytes, blockSize is 124 and interleave is 2, so
		// block0 holds 62 values and 20 check symbols are used.
		int blockSize = dataBytes + ecBytes;
		int interleave = mode == 0 ? 1 : 2;
		// Mode 1 keeps the even offsets (parity 0) and mode 2 keeps the odd ones (parity 1).
		int shorterPartialBlockStart = mode == 0 ? 0 : mode - 1;

		int[] block0 = new int[blockSize / interleave];
		for (int i = 0; i < blockSize; i++) {
			if (mode == 0 || i % 2 == shorterPartialBlockStart) {
				block0[i / interleave] = bytes[i + start] & 0xFF;
			}
		}

		try {
			decoder.decode(block0, ecBytes / interleave);
		} catch (ReedSolomonException rsException) {
			// Reed-Solomon failures are reported as a checksum error so callers handle one
			// exception type.
			throw ChecksumException.getChecksumInstance();
		}

		// Only data positions are written back; the corrected check bytes are dropped.
		for (int i = 0; i < dataBytes; i++) {
			if (mode == 0 || i % 2 == shorterPartialBlockStart) {
				bytes[i + start] = (byte) block0[i / interleave];
			}
		}
	}

	public DecodedResult decode(
			BitGrid bits, Map<DecodeHintType, ?> hints)
			throws FormatException, ChecksumException {

		CodewordReader parser = new CodewordReader(bits);
		byte[] bytes = parser.readCodewords();

		// Bytes 0 to 9 are data and 10 to 19 are their check bytes; they must be corrected before
		// byte 0 is trusted.
		correctErrors(bytes, 0, 10, 10, 0);
		int dataType = bytes[0] & 0x0F;
		byte[] rawBytes;
		switch(dataType)
		{
		case 2:
		case 3:
		case 4: correctErrors(bytes, 20, 84, 40, 1);
				correctErrors(bytes, 20, 84, 40, 2);
				rawBytes = new byte[94];
				break;
		case 5: correctErrors(bytes, 20, 68, 56, 1);
				correctErrors(bytes, 20, 68, 56, 2);
				rawBytes = new byte[78];
				break;
		default: throw FormatException.getFormatInstance();
		}

		// The 10 primary data bytes come first, followed by the secondary data from offset 20.
		// That gives 10 + 84 = 94 bytes for types 2 to 4 and 10 + 68 = 78 for type 5.
		System.arraycopy(bytes, 0, rawBytes, 0, 10);
		System.arraycopy(bytes, 20, rawBytes, 10, rawBytes.length - 10);

		return BitStreamDecoder.decode(rawBytes, dataType);
	}
}
