/*
 * Tests DataMatrixReader by encoding known text into a Data Matrix symbol, drawing it as a
 * black-on-white image with a quiet zone, and comparing the decoded text. The square case uses
 * ZXing's DataMatrixWriter directly. The 26x40 rectangle is built by encode26x40, which runs
 * ZXing's high-level and Reed-Solomon encoders, lays out the codewords with place, utah and
 * module, and draws the region edges itself. toImage turns either BitMatrix into the BinaryBitmap
 * the reader takes.
 */
package app.datamatrix;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.lang.reflect.Field;
import java.util.EnumMap;
import java.util.Map;

import org.junit.Test;

public class DataMatrixReaderTest {

  /**
   * Quiet zone in pixels on every side; toImage leaves these pixels white.
   */
  private static final int BORDER = 20;

  @Test
  public void decodeReturnsTheTextOfASquareDataMatrixImage() throws Exception {
    String text = "SN 4711-0815 / rated 7.5 kW";
    Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
    hints.put(EncodeHintType.DATA_MATRIX_SHAPE, SymbolShapeHint.FORCE_SQUARE);
    BitMatrix code = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0, hints);

    // FORCE_SQUARE must really have produced a square symbol, or this test would not cover the
    // square case.
    assertEquals(code.getWidth(), code.getHeight());
    // Scale 5 draws each module as a 5 by 5 pixel block.
    assertEquals(text, new DataMatrixReader().decode(toImage(code, 5)).getText());
  }

  @Test
  public void decodeReturnsTheTextOfARectangular26x40DataMatrixImage() throws Exception {
    String text = "Asset pump-02, line B, serial 99-1234-5678";
    BitMatrix code = encode26x40(text);

    assertEquals(text, new DataMatrixReader().decode(toImage(code, 6)).getText());
  }

  /**
   * DataMatrixWriter has no 26x40 size (its error correction stops short of the 38 words this
   * size needs, and its placement lacks the row wrap), so the symbol is put together from ZXing's
   * encoder parts the way the writer does it: two 24x18 data regions, 70 data and 38 error
   * correction codewords.
   */
  private static BitMatrix encode26x40(String text) throws Exception {
    String data;
    // Replaces ZXing's global symbol table with the single 26x40 entry (rectangular, 70 data and
    // 38 error codewords, two regions of 18 columns by 24 rows), so encodeHighLevel sizes its
    // output for this symbol. The override is static, so the finally block puts back the library's
    // own table, read by reflection from PROD_SYMBOLS; otherwise later encodes in the same JVM,
    // including the square test's, would see only this size.
    SymbolInfo.overrideSymbolSet(new SymbolInfo[] {new SymbolInfo(true, 70, 38, 18, 24, 2)});
    try {
      data = HighLevelEncoder.encodeHighLevel(text, SymbolShapeHint.FORCE_RECTANGLE, null, null);
    } finally {
      Field standard = SymbolInfo.class.getDeclaredField("PROD_SYMBOLS");
      standard.setAccessible(true);
      SymbolInfo.overrideSymbolSet((SymbolInfo[]) standard.get(null));
    }
    // 108 = 70 data + 38 error codewords: the loop fills the front with the data codewords, and
    // encode writes the 38 check words computed from them into the tail.
    int[] words = new int[108];
    for (int i = 0; i < data.length(); i++) {
      words[i] = data.charAt(i);
    }
    new ReedSolomonEncoder(GenericGF.DATA_MATRIX_FIELD_256).encode(words, 38);
    // The mapping matrix is the data area alone, 24 rows by 36 columns: the two regions side by
    // side without their edges.
    boolean[][] bits = place(words, 24, 36);

    // Each region: solid left and bottom edge, alternating top edge and right edge.
    BitMatrix code = new BitMatrix(40, 26);
    // Each region is 20 modules wide, with column 0 solid, columns 1 to 18 data and column 19
    // alternating; row 0 alternates and row 25 is solid, which leaves rows 1 to 24 for data. For x
    // = 27, regionX is 7, so the data column is 1 * 18 + 7 - 1 = 24.
    for (int y = 0; y < 26; y++) {
      for (int x = 0; x < 40; x++) {
        int regionX = x % 20;
        boolean dark = y == 0 ? x % 2 == 0
            : y == 25 || regionX == 0 ? true
            : regionX == 19 ? y % 2 == 1
            : bits[y - 1][x / 20 * 18 + regionX - 1];
        if (dark) {
          code.set(x, y);
        }
      }
    }
    return code;
  }

  // The four corner shapes of ECC200 placement as (row, column) pairs; a negative value counts
  // from the far edge.
  private static final int[][] CORNERS = {
      {-1, 0, -1, 1, -1, 2, 0, -2, 0, -1, 1, -1, 2, -1, 3, -1},
      {-3, 0, -2, 0, -1, 0, 0, -4, 0, -3, 0, -2, 0, -1, 1, -1},
      {-3, 0, -2, 0, -1, 0, 0, -2, 0, -1, 1, -1, 2, -1, 3, -1},
      {-1, 0, -1, -1, 0, -3, 0, -2, 0, -1, 1, -3, 1, -2, 1, -1}};

  /** ECC200 placement as in ZXing's DefaultPlacement, with the row wrap its decoder applies. */
  private static boolean[][] place(int[] words, int rows, int cols) {
    Boolean[][] bits = new Boolean[rows][cols];
    int pos = 0;
    int row = 4;
    int col = 0;
    do {
      // Each sweep first checks for a corner shape at the matrix edge. With 36 columns, cols % 4
      // is 0 and cols % 8 is 4, so only shapes 0 and 2 can occur here.
      int corner = row == rows && col == 0 ? 0
          : row == rows - 2 && col == 0 && cols % 4 != 0 ? 1
          : row == rows - 2 && col == 0 && cols % 8 == 4 ? 2
          : row == rows + 4 && col == 2 && cols % 8 == 0 ? 3 : -1;
      if (corner >= 0) {
        for (int bit = 0; bit < 8; bit++) {
          int r = CORNERS[corner][2 * bit];
          int c = CORNERS[corner][2 * bit + 1];
          // Negative corner coordinates count from the far edge: -1 with 24 rows is row 23.
          module(bits, words[pos], bit, r < 0 ? rows + r : r, c < 0 ? cols + c : c);
        }
        pos++;
      }
      do {
        // Going up and to the right, a word is placed only where its anchor module lies inside the
        // matrix and is still empty, and pos advances only then.
        if (row < rows && col >= 0 && bits[row][col] == null) {
          utah(bits, words[pos++], row, col);
        }
        row -= 2;
        col += 2;
      } while (row >= 0 && col < cols);
      // Stepping down one row and right three columns moves the start onto the next diagonal,
      // which is then walked down and to the left.
      row++;
      col += 3;
      do {
        if (row >= 0 && col < cols && bits[row][col] == null) {
          utah(bits, words[pos++], row, col);
        }
        row += 2;
        col -= 2;
      } while (row < rows && col >= 0);
      row += 3;
      col++;
    } while (row < rows || col < cols);
    // If the sweep left the lower-right module unset, that module and the one diagonally inside it
    // are set dark, as ECC200 placement requires.
    if (bits[rows - 1][cols - 1] == null) {
      bits[rows - 1][cols - 1] = bits[rows - 2][cols - 2] = true;
    }
    boolean[][] result = new boolean[rows][cols];
    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < cols; c++) {
        // Modules that were never assigned are still null and count as light.
        result[r][c] = Boolean.TRUE.equals(bits[r][c]);
      }
    }
    return result;
  }

  private static void utah(Boolean[][] bits, int word, int row, int col) {
    int[] rowOffsets = {-2, -2, -1, -1, -1, 0, 0, 0};
    int[] colOffsets = {-2, -1, -2, -1, 0, -2, -1, 0};
    for (int bit = 0; bit < 8; bit++) {
      module(bits, word, bit, row + rowOffsets[bit], col + colOffsets[bit]);
    }
  }

  /**
   * Wraps coordinates that fall outside the mapping matrix. A negative row moves to the bottom and
   * shifts the column by 4 - ((rows + 4) % 8); a negative column moves to the right edge and
   * shifts the row by 4 - ((cols + 4) % 8). For 24 rows the column shift is 4 - 28 % 8 = 0, and
   * for 36 columns the row shift is 4 - 40 % 8 = 4. A row that then lies at or past the bottom
   * wraps to the top, which is the row wrap placed beyond the writer's placement.
   */
  private static void module(Boolean[][] bits, int word, int bit, int row, int col) {
    int rows = bits.length;
    int cols = bits[0].length;
    if (row < 0) {
      row += rows;
      col += 4 - ((rows + 4) % 8);
    }
    if (col < 0) {
      col += cols;
      row += 4 - ((cols + 4) % 8);
    }
    if (row >= rows) {
      row -= rows;
    }
    // Bit 0 is the word's most significant bit (0x80 >> 0).
    bits[row][col] = (word & (0x80 >> bit)) != 0;
  }

  /** Scales each module to a square of pixels and adds a white quiet zone. */
  private static BinaryBitmap toImage(BitMatrix code, int scale) {
    int width = code.getWidth() * scale + 2 * BORDER;
    int height = code.getHeight() * scale + 2 * BORDER;
    int[] pixels = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Maps a pixel to a module by integer division after removing the border. Integer division
        // rounds toward zero, so a border pixel just left of or above the code would also map to
        // module 0; the x >= BORDER and y >= BORDER checks keep such pixels white.
        int mx = (x - BORDER) / scale;
        int my = (y - BORDER) / scale;
        boolean black = x >= BORDER && y >= BORDER && mx < code.getWidth() && my < code.getHeight()
            && code.get(mx, my);
        pixels[y * width + x] = black ? 0xFF000000 : 0xFFFFFFFF;
      }
    }
    // HybridBinarizer thresholds the luminance back into black and white for the reader.
    return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
  }
}
