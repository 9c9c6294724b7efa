/*
 * Decodes a MaxiCode symbol from a bit matrix. It reads the raw codewords, corrects the primary
 * message and reads the mode from it. It then corrects the secondary message in two interleaved
 * halves and hands the joined data codewords to DecodedBitStreamParser. correctErrors works in
 * place on the shared codeword array and runs Reed-Solomon decoding over the 64-element MaxiCode
 * field.
 */
package app.maxicode;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;
import com.google.zxing.common.reedsolomon.ReedSolomonException;

import java.util.Map;

public final class MaxiCodeReader {
    private static final int ALL = 0;
    private static final int EVEN = 1;
    private static final int ODD = 2;
    private final ReedSolomonDecoder reedSolomonDecoder;

    public MaxiCodeReader() {
        this.reedSolomonDecoder = new ReedSolomonDecoder(GenericGF.MAXICODE_FIELD_64);
    }

    /**
     * EVEN takes positions 0, 2, 4 and so on of the block, and ODD takes 1, 3, 5 and so on. For
     * example, a 124-codeword secondary block gives 62 ints with 20 check codewords per half. Only
     * data codewords are written back, and a decoder failure becomes a ChecksumException.
     */
    private void correctErrors(byte[] codewordBytes, int start, int dataCodewords, int ecCodewords, int mode) throws ChecksumException {
        int codewords = dataCodewords + ecCodewords;
        // EVEN and ODD only take every second codeword, so the block is halved
        int divisor = mode == ALL ? EVEN : ODD;
        int[] codewordsInts = new int[codewords / divisor];
        for (int i = 0; i < codewords; i++) {
            if (mode == ALL || i % 2 == mode - 1) {
                codewordsInts[i / divisor] = codewordBytes[i + start] & 255;
            }
        }
        try {
            reedSolomonDecoder.decode(codewordsInts, ecCodewords / divisor);
            for (int i2 = 0; i2 < dataCodewords; i2++) {
                if (mode == ALL || i2 % 2 == mode - 1) {
                    codewordBytes[i2 + start] = (byte) codewordsInts[i2 / divisor];
                }
            }
        } catch (ReedSolomonException e) {
            throw ChecksumException.getChecksumInstance();
        }
    }

    public DecoderResult decode(BitMatrix image, Map map) throws ChecksumException, FormatException {
        byte[] codewords = new CodewordReader(image).readCodewords();
        // The first 20 codewords hold the primary message, 10 data plus 10 check. They are
        // corrected first because the mode is read from codeword 0.
        correctErrors(codewords, 0, 10, 10, ALL);
        // The mode is the low four bits. Only modes 2 to 5 are handled, and any other value throws
        // FormatException.
        int mode = codewords[0] & 15;
        int length;
        switch (mode) {
            case 2:
            case 3:
            case 4:
                correctErrors(codewords, 20, 84, 40, EVEN);
                correctErrors(codewords, 20, 84, 40, ODD);
                length = 94;
                break;
            case 5:
                correctErrors(codewords, 20, 68, 56, EVEN);
                correctErrors(codewords, 20, 68, 56, ODD);
                // Mode 5 has 10 primary plus 68 secondary data codewords, and it spends 56 rather
                // than 40 secondary codewords on error checking.
                length = 78;
                break;
            default:
                throw FormatException.getFormatInstance();
        }
        byte[] datawords = new byte[length];
        // ALL is 0 here and serves as the array offset. The primary data and the secondary data
        // are joined, skipping the primary check codewords at positions 10 to 19.
        System.arraycopy(codewords, ALL, datawords, ALL, 10);
        System.arraycopy(codewords, 20, datawords, 10, datawords.length - 10);
        return DecodedBitStreamParser.decode(datawords, mode);
    }
}
