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

import j1.b_2;
import j1.e_2;
import j1.g_2;

import java.util.List;
import java.util.Map;

import n1.d_2;
import app.dratatra.a_2;

public final class DataMatrixReader implements Reader {

  private static final ResultPoint[] NO_POINTS = new ResultPoint[0];

  private final d_2 decoder = new d_2();

  /**
   * Locates and decodes a Data Matrix code in an image.
   */
  @Override
  public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
      throws NotFoundException, ChecksumException, FormatException {
    // The pure path builds the bit grid itself and has no detector, so it has no corner points to
    // report.
    e_2 decoderResult;
    ResultPoint[] points;
    // Only the presence of PURE_BARCODE is checked; its value is ignored.
    if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
      b_2 bits = extractPureBits(image.getBlackMatrix());
      decoderResult = decoder.b(bits);
      points = NO_POINTS;
    } else {
      g_2 detectorResult = new a_2(image.getBlackMatrix()).b();
      decoderResult = decoder.b(detectorResult.a());
      points = detectorResult.b();
    }

    Result result = new Result(decoderResult.h(),
                               decoderResult.e(),
                               points,
                               BarcodeFormat.DATA_MATRIX);
    // Metadata is attached only when present, so callers must handle a missing BYTE_SEGMENTS or
    // ERROR_CORRECTION_LEVEL entry.
    List<byte[]> byteSegments = decoderResult.a();
    if (byteSegments != null) {
      result.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
    }
    String ecLevel = decoderResult.b();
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
  private static b_2 extractPureBits(b_2 image) throws NotFoundException {

    int[] topLeftOnBit = image.i();
    int[] bottomRightOnBit = image.e();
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
    b_2 bits = new b_2(matrixWidth, matrixHeight);
    for (int y = 0; y < matrixHeight; y++) {
      // Row y is sampled at top + y * moduleSize. For example, top 12 and moduleSize 4 give 12,
      // 16, 20 and so on.
      int iOffset = top + y * moduleSize;
      for (int x = 0; x < matrixWidth; x++) {
        if (image.d(left + x * moduleSize, iOffset)) {
          bits.l(x, y);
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
  private static int computeModuleSize(int[] leftTopBlack, b_2 image) throws NotFoundException {
    int width = image.j();
    int x = leftTopBlack[0];
    int y = leftTopBlack[1];
    //go right until hitting white
    while(x < width && image.d(x, y)) {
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
