/*
 * Round-trips a sentence through ZXing's QRCodeWriter and the package's own QRCodeReader,
 * rendering the bit matrix as an RGB image in between, and checks that the decoded text and
 * barcode format match.
 */
package qrcode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

public class QRCodeReaderTest {

  @Test
  public void decodeReturnsTheTextOfAQrCodeImage() throws Exception {
    String text = "Motor M-17, hall 3: bearing check due";
    BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);

    Result result = new QRCodeReader().decode(toImage(code));

    assertEquals(text, result.getText());
    assertEquals(BarcodeFormat.QR_CODE, result.getBarcodeFormat());
  }

  /** Black modules on white, as a camera frame would give them. */
  static BinaryBitmap toImage(BitMatrix code) {
    int width = code.getWidth();
    int height = code.getHeight();
    int[] pixels = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // A set module becomes opaque black (ARGB 0xFF000000) and a clear one opaque white, in
        // row-major order (index y * width + x).
        pixels[y * width + x] = code.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
      }
    }
    // HybridBinarizer turns the luminance values back into black and white bits for the reader.
    return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
  }
}
