/*
 * Static helpers for Euclidean distance between float or int points, rounding half away from zero
 * to int, and summing an int array.
 */
package app.detect;

public abstract class MathUtils {
    //dist between two points
    public static float distance(float x, float y, float x2, float y2) {
        double x_dist = x - x2;
        double y_dist = y - y2;
        return (float) Math.sqrt((x_dist * x_dist) + (y_dist * y_dist));
    }

    public static float distance(int x, int y, int x2, int y2) {
        double x_dist = x - x2;
        double y_dist = y - y2;
        return (float) Math.sqrt((x_dist * x_dist) + (y_dist * y_dist));
    }

    //rounding
    public static int round(float d) {
        // Adds 0.5 with the sign of d, then the cast truncates toward zero: 2.5 gives 3, -2.5
        // gives -3, 2.4 gives 2.
        return (int) (d + (d < 0.0f ? -0.5f : 0.5f));
    }

    // sum up
    public static int sum(int[] a) {
        int sum = 0;
        for (int i : a) {
            sum += i;
        }
        return sum;
    }
}
