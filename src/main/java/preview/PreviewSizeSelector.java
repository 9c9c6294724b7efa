package preview;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class PreviewSizeSelector {
    private static final String TAG = "l";

    /**
     * Sorts the caller's list in place, highest score first, and returns that same list. With a
     * null viewfinder size the list comes back in its original order.
     */
    public List<Size> sortPreviewSizes(List<Size> previewSizes, Size viewfinderSize) {
        // Sort by score, descending
        if(viewfinderSize == null) {
            return previewSizes;
        }
        Collections.sort(previewSizes, new Comparator<Size>() {
            @Override
            public int compare(Size a, Size b) {
                float aScore = calculateScore(a, viewfinderSize);
                float bScore = calculateScore(b, viewfinderSize);
                // The arguments are swapped so that higher scores sort first.
                return Float.compare(bScore, aScore);
            }
        });

        return previewSizes;
    }

    public Size chooseBestSize(List<Size> previewSizes, Size viewfinderSize) {
        List<Size> sortedPreviews = sortPreviewSizes(previewSizes, viewfinderSize);
        new StringBuilder().append("Viewfinder size: ").append(viewfinderSize);
        new StringBuilder().append("Preview in order of preference: ").append(sortedPreviews);
        // An empty list throws IndexOutOfBoundsException here.
        return sortedPreviews.get(0);
    }

    /**
     * Computes the framing rect for the given viewfinder and preview sizes.
     *
     * @param viewfinderSize The size of the viewfinder.
     * @param previewSize The size of the camera preview.
     * @return the framing rect.
     */
    abstract public Rect getPreviewFramingRect(Size viewfinderSize, Size previewSize);

    /**
     * Scores a preview size against the viewfinder size.
     *
     * @param previewSize Preview size to score.
     * @param viewfinderSize Size of the viewfinder.
     * @return Score, with a higher score being preferred.
     */
    abstract protected float calculateScore(Size previewSize, Size viewfinderSize);
}
