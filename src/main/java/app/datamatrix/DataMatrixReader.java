package app.datamatrix;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.common.DetectorResult;

import java.util.List;
import java.util.Map;

import com.google.zxing.datamatrix.decoder.Decoder;
import app.dratatra.QrCodeDetector;

public final class DataMatrixReader implements Reader {

  private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

  private final Decoder decoder = new Decoder();

  /**
   * Locates and decodes a Data Matrix code in an image.
   */
  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
      throws NotFoundException, ChecksumException, FormatException {
    // The pure path builds the bit grid itself and has no detector, so it has no corner points to
    // report.
    DecoderResult decoderResult;
    ResultPoint[] points;
    // Only the presence of PURE_BARCODE is checked; its value is ignored.
    if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      BitMatrix bits = extractPureBits(image.getBlackMatrix());
      decoderResult = decoder.decode(bits);
      points = NO_POINTS;
    } else {
      DetectorResult detectorResult = new QrCodeDetector(image.getBlackMatrix()).detect();
      decoderResult = decoder.decode(detectorResult.getBits());
      points = detectorResult.getPoints();
    }

    Result result = new Result(decoderResult.getText(),
                               decoderResult.getRawBytes(),
                               points,
                               BarcodeFormat.DATA_MATRIX);
    // Metadata is attached only when present, so callers must handle a missing BYTE_SEGMENTS or
    // ERROR_CORRECTION_LEVEL entry.
    List<byte[]> byteSegments = decoderResult.getByteSegments();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.getECLevel();
    if (ecLevel != null) {
      result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
    }

    return result;
  }

  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
    return decode(image, null);
  }

  @Override
  public void reset() {
    // do nothing
  }

  /**
   * Samples the code from a "pure" image -- that is, a monochrome image
   * which contains only an unrotated, unskewed image of a code.
   */
  private static BitMatrix extractPureBits(BitMatrix image) throws NotFoundException {

    int[] topLeftOnBit = image.getTopLeftOnBit();
    int[] bottomRightOnBit = image.getBottomRightOnBit();
    if (topLeftOnBit == null || bottomRightOnBit == null) {
      throw NotFoundException.getNotFoundInstance();
    }

    int moduleSize = computeModuleSize(topLeftOnBit, image);

    int top = topLeftOnBit[1];
    int bottom = bottomRightOnBit[1];
    int left = topLeftOnBit[0];
    int right = bottomRightOnBit[0];
    // The division truncates. For example, left 10, right 49 and moduleSize 4 give 40 / 4 = 10
    // columns.
    int matrixWidth = (right - left + 1) / moduleSize;
    int matrixHeight = (bottom - top + 1) / moduleSize;
    // A span narrower than one module yields zero rows or columns.
    if (matrixWidth <= 0 || matrixHeight <= 0) {
      throw NotFoundException.getNotFoundInstance();
    }

    // Push in the "border" by half the module width so that we start
    // sampling in the middle of the module.
    int nudge = moduleSize / 2;
    // Only top and left are shifted. Bottom and right are used only for the counts above.
    top += nudge;
    left += nudge;

    // OK, now we'll sample the grid
    BitMatrix bits = new BitMatrix(matrixWidth, matrixHeight);
    for (int y = 0; y < matrixHeight; y++) {
      // Row y is sampled at top + y * moduleSize. For example, top 12 and moduleSize 4 give 12,
      // 16, 20 and so on.
      int iOffset = top + y * moduleSize;
      for (int x = 0; x < matrixWidth; x++) {
        if (image.get(left + x * moduleSize, iOffset)) {
          bits.set(x, y);
        }
      }
    }
    return bits;
  }

  /**
   * Determines how many pixels wide a module is in the image.
   *
   * @param leftTopBlack black pixel found closest to top left of image
   * @return the width of one module, in pixels
   */
  private static int computeModuleSize(int[] leftTopBlack, BitMatrix image) throws NotFoundException {
    int width = image.getWidth();
    int x = leftTopBlack[0];
    int y = leftTopBlack[1];
    //go right until hitting white
    while(x < width && image.get(x, y)) {
      x++;
    }
    // reaching the edge of the image means no end of the module was found
    if (x == width) {
      throw NotFoundException.getNotFoundInstance();
    }
    int moduleSize = x - leftTopBlack[0];
    // A zero length means the test already failed at the starting pixel.
    if (moduleSize == 0) {
      throw NotFoundException.getNotFoundInstance();
    }
    return moduleSize;
  }
}
