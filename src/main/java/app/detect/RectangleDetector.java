package app.detect;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;

/**
 * Grows a box outward from a small start box until no side's line passes image.get, then looks for
 * one point passing image.get near each corner.
 */
public final class RectangleDetector {
    private final BitMatrix image;
    private static final int CORR = 1;
    private static final int INIT_SIZE = 10;
    private final int height;
    private final int width;
    private final int left;
    private final int right;
    private final int top;
    private final int bottom;

    public RectangleDetector(BitMatrix image) throws NotFoundException {
        // The default start box is INIT_SIZE wide, centred on image.getWidth() / 2 and
        // image.getHeight() / 2.
        this(image, INIT_SIZE, image.getWidth() / 2, image.getHeight() / 2);
    }

    public RectangleDetector(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
        this.image = image;
        this.height = image.getHeight();
        this.width = image.getWidth();

        // Example: initSize 10 and x 50 give left 45 and right 55. An odd initSize loses a pixel
        // because initSize / 2 truncates.
        this.left = x - (initSize / 2);
        this.right = x + (initSize / 2);
        this.top = y - (initSize / 2);
        this.bottom = y + (initSize / 2);

        // The whole start box must lie inside the image, or construction fails here.
        if (top < 0 || left < 0 ||
                bottom >= height || right >= width) {
            throw NotFoundException.getNotFoundInstance();
        } else {
            return;
        }
    }

    /**
     * Every returned point is moved by CORR pixels on each axis. The directions depend on whether
     * tr lies left of the horizontal middle.
     */
    private ResultPoint[] expandCorners(ResultPoint tr, ResultPoint br, ResultPoint tl, ResultPoint bl) {
        float tr_x = tr.getX(), tr_y = tr.getY();
        float br_x = br.getX(), br_y = br.getY();
        float tl_x = tl.getX(), tl_y = tl.getY();
        float bl_x = bl.getX(), bl_y = bl.getY();

        //detect which side of the screen
        if (tr_x < (this.width / 2.0f)) {
            //left side of screen
            return new ResultPoint[]{
                    new ResultPoint(bl_x - CORR, bl_y + CORR),
                    new ResultPoint(br_x + CORR, br_y + CORR),
                    new ResultPoint(tl_x - CORR, tl_y - CORR),
                    new ResultPoint(tr_x + CORR, tr_y - CORR)
            };
        } else {
            //right side of screen
            return new ResultPoint[]{
                    new ResultPoint(bl_x + CORR, bl_y + CORR),
                    new ResultPoint(br_x + CORR, br_y - CORR),
                    new ResultPoint(tl_x - CORR, tl_y + CORR),
                    new ResultPoint(tr_x - CORR, tr_y - CORR)
            };
        }
    }

    //to find the black point in the picture
    private boolean containsBlack(int begin, int end, int fix, boolean horizontal) { //bool is horizontal
        // begin and end are both inclusive. fix is the row when horizontal, otherwise the column.
        if (horizontal) {
            for (int x = begin; x <= end; x++) {
                if (this.image.get(x, fix)) {
                    return true;
                }
            }
        } else {
            for (int y = begin; y <= end; y++) {
                if (this.image.get(fix, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    //search the black point with a tuning of points
    private ResultPoint findBlackPoint(float x, float y, float target_x, float target_y) {
        // Steps from (x, y) toward the target, one rounded pixel per step. i stops at dist - 1, so
        // the target pixel itself is never tested. Returns the first hit, or null.
        int dist;
        dist = MathUtils.round(MathUtils.distance(x, y, target_x, target_y));
        float x_inc, y_inc;
        x_inc = (target_x - x) / dist;
        y_inc = (target_y - y) / dist;
        for (int i = 0; i < dist; i++) {
            float curr_x = x + (x_inc * i);
            float curr_y = y + (y_inc * i);
            int fit_x, fit_y;
            fit_x = MathUtils.round(curr_x);
            fit_y = MathUtils.round(curr_y);
            if (this.image.get(fit_x, fit_y)) {
                return new ResultPoint(fit_x, fit_y);
            }
        }
        return null;
    }

    public ResultPoint[] detect() throws NotFoundException {
        int left = this.left;
        int right = this.right;
        int top = this.top;
        int bottom = this.bottom;

        //out of frame
        boolean out_of_bounds = false;

        //auxiliary variables
        boolean b_aux, aux;

        // Repeats full passes over all four sides until a pass ends in which no side moved because
        // of a hit.
        boolean size_expanded = true;
        boolean right_borders = false;
        boolean bottom_borders = false;
        boolean left_borders = false;
        boolean top_borders = false;
        //traverse image
        while (size_expanded) {
            size_expanded = false;
            // finding the edges, expanding outwards from the initial frame
            // traverse right column step by step, beginning when reaching an edge
            b_aux = true;
            // Until a side first hits, it moves outward every step even without a hit. After that
            // it moves only while its line still has a hit.
            while ((b_aux || !right_borders) && (right < width)) {
                b_aux = containsBlack(top, bottom, right, false);
                // if antoher pixel is on the edge, expand the frame again
                if (b_aux) {
                    right++;
                    right_borders = true;
                    size_expanded = true;
                } else if (!right_borders) {
                    //expand even if not on right corner
                    right++;
                }
            }
            // Reaching the image edge on any side stops the search, and detect then throws.
            if (right >= width) {
                out_of_bounds = true;
                break;
            }

            //traverse the bottom row, beginning when reaching an edge
            b_aux = true;
            while ((b_aux || !bottom_borders) && (bottom < height)) {  //from left to right
                b_aux = containsBlack(left, right, bottom, true);
                if (b_aux) {
                    bottom++;
                    bottom_borders = true;
                    size_expanded = true;
                } else if (!bottom_borders) {
                    bottom++;
                }
            }
            if (bottom >= height) {
                out_of_bounds = true;
                break;
            }

            //traverse the left column, beginning when reaching an edge
            aux = true;
            while ((aux || !left_borders) && (left >= 0)) {
                aux = containsBlack(top, bottom, left, false);
                if (aux) {
                    left--;
                    left_borders = true;
                    size_expanded = true;
                } else if (!left_borders) {
                    left--;
                }
            }
            if (left < 0) {
                out_of_bounds = true;
                break;
            }

            //traverse the top row, beginning when reaching an edge
            aux = true;
            while ((aux || !top_borders) && (top >= 0)) {
                aux = containsBlack(left, right, top, true);
                if (aux) {
                    top--;
                    size_expanded = true;
                    top_borders = true;
                } else if (!top_borders) {
                    top--;
                }
            }
            if (top < 0) {
                out_of_bounds = true;
                break;
            }
        }
        //check dimensions
        if (out_of_bounds) {
            throw NotFoundException.getNotFoundInstance();
        }

        // Box width bounds the corner search; it is also used for the vertical corners.
        int max_size = right - left;
        int curr_size;

        //Black dots in corners of image
        ResultPoint bl = null, tl = null, tr = null, br = null;

        //Detect bottom left corner
        curr_size = 1;
        // Tries ever longer diagonals cutting the corner, from (left, bottom - n) to (left + n,
        // bottom). The first one with a hit gives the corner.
        while (bl == null && curr_size < max_size) {
            bl = findBlackPoint(left, bottom - curr_size, left + curr_size, bottom);
            curr_size++;
        }
        if (bl == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        //Detect top left corner
        curr_size = 1;
        while (tl == null && curr_size < max_size) {
            tl = findBlackPoint(left, top + curr_size, left + curr_size, top);
            curr_size++;
        }
        if (tl == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        //Detect top right corner
        curr_size = 1;
        while (tr == null && curr_size < max_size) {
            tr = findBlackPoint(right, top + curr_size, right - curr_size, top);
            curr_size++;
        }
        if (tr == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        //Detect bottom right corner
        curr_size = 1;
        while (br == null && curr_size < max_size) {
            br = findBlackPoint(right, bottom - curr_size, right - curr_size, bottom);
            curr_size++;
        }
        if (br == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        return this.expandCorners(br, bl, tr, tl);
    }
}
