/*
 * Locates a four-cornered code in a binary image and samples it into a grid of modules.
 * RectangleDetector supplies four corners. orderCorners and rotateCorners orient them by counting
 * black-white transitions along sides and diagonals, findBottomRightCorner replaces the fourth
 * corner, and expandCorners adjusts all four slightly. detect then derives both grid dimensions
 * from transition counts, rounds them up to even numbers, and samples the quadrilateral with
 * GridSampler. countTransitions is the shared measure throughout, and failures surface as
 * NotFoundException.
 */
package app.dratatra;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import app.detect.RectangleDetector;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.GridSampler;

public final class QrCodeDetector {
  private final BitMatrix image;
  private final RectangleDetector finder;

  public QrCodeDetector(BitMatrix image) throws NotFoundException {
  this.image = image;
    this.finder = new RectangleDetector(image);
  }

  public DetectorResult detect() throws NotFoundException {
    // Ordering puts the side with the fewest transitions at indices 1 and 2; rotation then either
    // keeps that order or shifts it by one position.
    ResultPoint[] cornerPoints = rotateCorners(orderCorners(finder.detect()));

    // Null means neither candidate corner lies inside the image.
    ResultPoint bottomRightCornerPoint = findBottomRightCorner(cornerPoints);
    if (bottomRightCornerPoint == null)
      throw NotFoundException.getNotFoundInstance();
    cornerPoints[3] = bottomRightCornerPoint;

    ResultPoint[] extendedCornerPoints = expandCorners(cornerPoints);

    ResultPoint topLeftCornerPoint = extendedCornerPoints[0];
    ResultPoint topRightCornerPoint = extendedCornerPoints[1];
    ResultPoint bottomLeftCornerPoint = extendedCornerPoints[2];
    ResultPoint bottomRightCornerPoint2 = extendedCornerPoints[3];

    // Both counts run to the expanded fourth corner, one from index 0 and one from index 2, and
    // add one because n transitions separate n + 1 runs.
    int dimensionTop = countTransitions(topLeftCornerPoint, bottomRightCornerPoint2) + 1;
    int dimensionRight = countTransitions(bottomLeftCornerPoint, bottomRightCornerPoint2) + 1;

    // Odd counts are rounded up; for example, 13 becomes 14.
    if ((dimensionTop & 0x01) == 1) {
      dimensionTop += 1;
    }
    if ((dimensionRight & 0x01) == 1) {
      dimensionRight += 1;
    }

    // Sides whose ratio is under 3:2 become square. For example, 14 and 20 both become 20, while
    // 12 and 22 (or 26 and 40) stay as they are.
    if (4 * dimensionTop < 6 * dimensionRight && 4 * dimensionRight < 6 * dimensionTop) {
      // Both dimensions are close to each other: treat the symbol as square
      int dimension = Math.max(dimensionTop, dimensionRight);
      dimensionTop = dimensionRight = dimension;
    }

    // The sampled matrix is dimensionTop wide and dimensionRight high.
    BitMatrix bits = sampleGrid(image,
        topLeftCornerPoint,
        topRightCornerPoint,
        bottomLeftCornerPoint,
        bottomRightCornerPoint2,
        dimensionTop,
        dimensionRight);

    // The result holds the sampled bits together with the expanded corners, not the detector's raw
    // corners.
    return new DetectorResult(bits, new ResultPoint[]{
        topLeftCornerPoint,
        topRightCornerPoint,
        bottomLeftCornerPoint,
        bottomRightCornerPoint2
    });
  }

  /**
   * Builds two candidates by shifting corner 3 by a fraction of the vector from corner 1 to corner
   * 2 or from corner 1 to corner 0, then keeps the one the transition counts favour.
   */
  private ResultPoint findBottomRightCorner(ResultPoint[] cornerPoints) {
      ResultPoint topLeftCornerPoint = cornerPoints[0];
      ResultPoint topRightCornerPoint = cornerPoints[1];
      ResultPoint bottomLeftCornerPoint = cornerPoints[2];
      ResultPoint bottomRightCornerPoint = cornerPoints[3];

      int dimension = countTransitions(topLeftCornerPoint, bottomRightCornerPoint);
      // Because + binds tighter than <<, n + 1 << 2 is (n + 1) * 4; with n = 9 the distance is 40,
      // and the point lies 1/41 of the way along the line.
      ResultPoint topShifted = pointAlongLine(topLeftCornerPoint, topRightCornerPoint, countTransitions(topRightCornerPoint,bottomRightCornerPoint) + 1 << 2);
      ResultPoint bottomShifted = pointAlongLine(bottomLeftCornerPoint, topRightCornerPoint, dimension + 1 << 2);

      int dimensionTop = countTransitions(topShifted, bottomRightCornerPoint);
      int dimensionRight = countTransitions(bottomShifted, bottomRightCornerPoint);

      // The offset is the corner-1-to-2 vector divided by dimensionTop + 1; with dimensionTop 9,
      // the candidate moves one tenth of that vector.
      float x = bottomRightCornerPoint.getX() + (bottomLeftCornerPoint.getX() - topRightCornerPoint.getX()) / (dimensionTop + 1);
      float y = bottomRightCornerPoint.getY() + (bottomLeftCornerPoint.getY() - topRightCornerPoint.getY()) / (dimensionTop + 1);
      ResultPoint candidateFromTop = new ResultPoint(x, y);
      x = bottomRightCornerPoint.getX() + (topLeftCornerPoint.getX() - topRightCornerPoint.getX()) / (dimensionRight + 1);
      y = bottomRightCornerPoint.getY() + (topLeftCornerPoint.getY() - topRightCornerPoint.getY()) / (dimensionRight + 1);
      ResultPoint candidateFromRight = new ResultPoint(x, y);
      // A candidate outside the image is discarded; if both are outside, the method returns null
      // and detect throws NotFoundException.
      if (!isInImage(candidateFromTop)) {
          if (isInImage(candidateFromRight)) {
              return candidateFromRight;
          }
          return null;
      }
      if (!isInImage(candidateFromRight)) {
          return candidateFromTop;
      }

      int transCount10 = countTransitions(topShifted, candidateFromTop) + countTransitions(bottomShifted, candidateFromTop);
      int transCount01 = countTransitions(topShifted, candidateFromRight) + countTransitions(bottomShifted, candidateFromRight);

      // The candidate with more transitions from the two shifted points wins; a tie picks
      // candidateFromRight.
      return transCount10 > transCount01 ? candidateFromTop : candidateFromRight;
  }

  /**
   * Counts transitions along the four sides in perimeter order 0, 1, 3, 2 and reorders the corners
   * so the side with the fewest transitions sits at indices 1 and 2. The comparisons are strict,
   * so ties keep the earlier side: counts 5, 3, 3, 8 choose the side from corner 1 to corner 3.
   */
  private ResultPoint[] orderCorners(ResultPoint[] cornerPoints) {
  ResultPoint topLeftCornerPoint = cornerPoints[0];
  ResultPoint topRightCornerPoint = cornerPoints[1];
  ResultPoint bottomRightCornerPoint = cornerPoints[3];
  ResultPoint bottomLeftCornerPoint = cornerPoints[2];

  int transCount01_1 = countTransitions(topLeftCornerPoint, topRightCornerPoint);
  int transCount12_2 = countTransitions(topRightCornerPoint, bottomRightCornerPoint);
  int transCount23_3 = countTransitions(bottomRightCornerPoint, bottomLeftCornerPoint);
  int transCount30_4 = countTransitions(bottomLeftCornerPoint, topLeftCornerPoint);

    int minTransitions = transCount01_1;

  // Default order, used when the first side has the fewest transitions.
  ResultPoint[] orderedCornerPoints = new ResultPoint[] {bottomLeftCornerPoint, topLeftCornerPoint, topRightCornerPoint, bottomRightCornerPoint};
  if (minTransitions > transCount12_2) {
      minTransitions = transCount12_2;
    orderedCornerPoints[0] = topLeftCornerPoint;
    orderedCornerPoints[1] = topRightCornerPoint;
    orderedCornerPoints[2] = bottomRightCornerPoint;
    orderedCornerPoints[3] = bottomLeftCornerPoint;
  }
    if (minTransitions > transCount23_3) {
        minTransitions = transCount23_3;
    orderedCornerPoints[0] = topRightCornerPoint;
    orderedCornerPoints[1] = bottomRightCornerPoint;
    orderedCornerPoints[2] = bottomLeftCornerPoint;
    orderedCornerPoints[3] = topLeftCornerPoint;
  }
  if (minTransitions > transCount30_4) {
    orderedCornerPoints[0] = bottomRightCornerPoint;
    orderedCornerPoints[1] = bottomLeftCornerPoint;
    orderedCornerPoints[2] = topLeftCornerPoint;
    orderedCornerPoints[3] = topRightCornerPoint;
  }
  return orderedCornerPoints;
  }

  /**
   * Keeps the order when the probe near corner 0 crosses fewer transitions than the probe near
   * corner 3; equal counts rotate, because the test is strict.
   */
  private ResultPoint[] rotateCorners(ResultPoint[] cornerPoints) {
    ResultPoint topLeftCornerPoint = cornerPoints[0];
    ResultPoint topRightCornerPoint = cornerPoints[1];
    ResultPoint bottomLeftCornerPoint = cornerPoints[2];
    ResultPoint bottomRightCornerPoint = cornerPoints[3];

    // d sets where the probes start: 1/(4(d + 1) + 1) of the way along the diagonal from each end.
    int dimension = countTransitions(topLeftCornerPoint, bottomRightCornerPoint);

    // Compare the transitions near both ends of the diagonal between topRight and bottomLeft
    int transCountTop = countTransitions(
        pointAlongLine(topRightCornerPoint, bottomLeftCornerPoint, dimension + 1 << 2), topLeftCornerPoint);
    int transCountBottom = countTransitions(
        pointAlongLine(bottomLeftCornerPoint, topRightCornerPoint, dimension + 1 << 2), bottomRightCornerPoint);
    if (transCountTop < transCountBottom) {
      // Points are in correct order - no change needed
      cornerPoints[0] = topLeftCornerPoint;
      cornerPoints[1] = topRightCornerPoint;
      cornerPoints[2] = bottomLeftCornerPoint;
      cornerPoints[3] = bottomRightCornerPoint;
    } else {
      // Rotate the corners by one position
      cornerPoints[0] = topRightCornerPoint;
      cornerPoints[1] = bottomLeftCornerPoint;
      cornerPoints[2] = bottomRightCornerPoint;
      cornerPoints[3] = topLeftCornerPoint;
    }
    return cornerPoints;
  }

  private boolean isInImage(ResultPoint point) {
    return point.getX() >= 0 && point.getX() < image.getWidth() && point.getY() > 0 && point.getY() < image.getHeight();
  }

    /**
     * Returns the point 1/(distance + 1) of the way from start to end, so distance acts as a
     * divisor, not a pixel count. Example: start (0, 0), end (41, 82) and distance 40 give (1, 2).
     */
    private static ResultPoint pointAlongLine(ResultPoint lineStart, ResultPoint lineEnd, int distance) {
    ResultPoint point1 = lineStart;
    ResultPoint point2 = lineEnd;

    float dx = point2.getX() - point1.getX();
    float dy = point2.getY() - point1.getY();

    float dxStep = dx / (distance + 1);
    float dyStep = dy / (distance + 1);

    return new ResultPoint(point1.getX() + dxStep, point1.getY() + dyStep);
  }

  /**
   * Moves each coordinate one pixel away from the centroid; a coordinate equal to the average
   * moves by +1. Example: (10, 50) with average (30, 30) becomes (9, 51).
   */
  private static ResultPoint extendPoint(ResultPoint corner, float avgX, float avgY) {
        float x = corner.getX();
        float y = corner.getY();

        float newX = x < avgX ? x - 1 : x + 1;
        float newY = y < avgY ? y - 1 : y + 1;

        return new ResultPoint(newX, newY);
  }

  /**
   * Rounds both side counts up to even and pushes the corners one pixel outward. Each corner is
   * then moved 1/(4·dimensionBottom + 1) toward one neighbour and 1/(4·dimensionRight + 1) toward
   * another corner; a dimensionBottom of 10 gives 1/41.
   */
  private ResultPoint[] expandCorners(ResultPoint[] cornerPoints) {
  ResultPoint topLeftCornerPoint = cornerPoints[0];
  ResultPoint topRightCornerPoint = cornerPoints[1];
  ResultPoint bottomRightCornerPoint = cornerPoints[2];
  ResultPoint bottomLeftCornerPoint = cornerPoints[3];

  // dimensionTop only sets the fraction used for bottomShifted.
  int dimensionTop = countTransitions(topLeftCornerPoint, bottomLeftCornerPoint) + 1;

  ResultPoint topShifted = pointAlongLine(topLeftCornerPoint, topRightCornerPoint, countTransitions(bottomRightCornerPoint, bottomLeftCornerPoint) + 1 << 2);
  ResultPoint bottomShifted = pointAlongLine(bottomRightCornerPoint, topRightCornerPoint, dimensionTop << 2);

  int dimensionRight = countTransitions(topShifted, bottomLeftCornerPoint) + 1;
  int dimensionBottom = countTransitions(bottomShifted, bottomLeftCornerPoint) + 1;

  if ((dimensionRight & 0x01) == 1) {
      dimensionRight += 1;
  }
  if ((dimensionBottom & 0x01) == 1) {
      dimensionBottom += 1;
  }

  // Centroid of the four corners, which extendPoint uses to decide the outward direction.
  float avgX = (topLeftCornerPoint.getX() + topRightCornerPoint.getX() + bottomRightCornerPoint.getX() + bottomLeftCornerPoint.getX()) / 4;
  float avgY = (topLeftCornerPoint.getY() + topRightCornerPoint.getY() + bottomRightCornerPoint.getY() + bottomLeftCornerPoint.getY()) / 4;
  topLeftCornerPoint = extendPoint(topLeftCornerPoint, avgX, avgY);
  topRightCornerPoint = extendPoint(topRightCornerPoint, avgX, avgY);
  bottomRightCornerPoint = extendPoint(bottomRightCornerPoint, avgX, avgY);
  bottomLeftCornerPoint = extendPoint(bottomLeftCornerPoint, avgX, avgY);

  // Entry k starts at corner k, moves toward a second corner, then toward a third: corner 0 via 1
  // toward 3, corner 1 via 0 toward 2, corner 2 via 3 toward 1, and corner 3 via 2 toward 0.
  return new ResultPoint[] {
      pointAlongLine(pointAlongLine(topLeftCornerPoint, topRightCornerPoint, dimensionBottom << 2), bottomLeftCornerPoint, dimensionRight << 2),
      pointAlongLine(pointAlongLine(topRightCornerPoint, topLeftCornerPoint, dimensionBottom << 2), bottomRightCornerPoint, dimensionRight << 2),
      pointAlongLine(pointAlongLine(bottomRightCornerPoint, bottomLeftCornerPoint, dimensionBottom << 2), topRightCornerPoint, dimensionRight << 2),
      pointAlongLine(pointAlongLine(bottomLeftCornerPoint, bottomRightCornerPoint, dimensionBottom << 2), topLeftCornerPoint, dimensionRight << 2)
  };
  }

    /**
     * Walks a Bresenham line from start toward end and counts colour changes between successive
     * pixels. Coordinates are truncated to int, the end y is clamped to the last row, and the end
     * pixel is not read. Example: white, black, black, white from x = 0 to x = 4 on one row gives
     * 2.
     */
    private int countTransitions(ResultPoint start, ResultPoint end) {
    int x = (int) start.getX();
    int y = (int) start.getY();
    int x_ = (int) end.getX();
    int y_ = Math.min(image.getHeight() - 1, (int) end.getY());

    int dist_y = Math.abs(y_ - y);
    int dist_x = Math.abs(x_ - x);



    // For lines steeper than 45 degrees, x and y are swapped so the loop steps once per pixel
    // along the longer axis; the image reads swap them back.
    boolean steep = dist_y > dist_x;
    if (steep) {
      int temp = x;
      x = y;
      y = temp;
      temp = x_;
      x_ = y_;
      y_ = temp;
    }

    dist_x = Math.abs(x_ - x);
    dist_y = Math.abs(y_ - y);



    // error starts at -dist_x / 2 so y steps at the midpoint, which keeps the walk close to the
    // ideal line.
    int error = -dist_x / 2;
    int delta_y = y < y_ ? 1 : -1;
    int delta_x = x < x_ ? 1 : -1;

    int transitions = 0;
    boolean lastVal = image.get(steep ? y : x, steep ? x : y);
    for (int curr_x = x; curr_x != x_; curr_x += delta_x) {
      boolean curr = image.get(steep ? y : curr_x, steep ? curr_x : y);
      if (curr != lastVal) {
        transitions++;
        lastVal = curr;
      }
      error += dist_y;
      if (error > 0) {
        // Stops early when y has already reached its end value but would step again.
        if (y == y_) {
          break;
        }
        y += delta_y;
        error -= dist_x;
      }
    }
    return transitions;
  }

  /**
   * Maps module centres: source points from (0.5, 0.5) to (dimensionTop - 0.5, dimensionRight -
   * 0.5) are paired in argument order with topLeft, bottomRight, bottomLeft and topRight, and that
   * pairing fixes the orientation of the sampled bits. Example: a 20 by 14 grid has its outer
   * centres at 19.5 and 13.5.
   */
  private static BitMatrix sampleGrid(BitMatrix image,
      ResultPoint topLeft,
      ResultPoint topRight,
      ResultPoint bottomLeft,
      ResultPoint bottomRight,
      int dimensionTop,
      int dimensionRight) throws NotFoundException {

    GridSampler sampler = GridSampler.getInstance();

    float sourceBottomRightX = dimensionTop - 0.5f;
    float sourceBottomRightY = dimensionRight - 0.5f;

    return sampler.sampleGrid(image,
        dimensionTop,
        dimensionRight,
        0.5f,
        0.5f,
        sourceBottomRightX,
        0.5f,
        sourceBottomRightX,
        sourceBottomRightY,
        0.5f,
        sourceBottomRightY,
        topLeft.getX(),
        topLeft.getY(),
        bottomRight.getX(),
        bottomRight.getY(),
        bottomLeft.getX(),
        bottomLeft.getY(),
        topRight.getX(),
        topRight.getY());
  }
}
