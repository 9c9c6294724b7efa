/*
 * A text view that takes its line height from its text appearance when the view and its style set
 * none. The constructor wraps the context with ThemeOverlayHelper, then applyTextAppearance checks
 * the textAppearanceLineHeightEnabled theme flag, which defaults to true. It then looks for
 * android:lineHeight or lineHeight on the view, and only if neither resolves does it read them
 * from the textAppearance resource. setTextAppearance repeats the appearance step for later
 * changes.
 */
package app.ui.text;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.theme.ThemeOverlayHelper;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;

public class LineHeightTextView extends AppCompatTextView {

    public LineHeightTextView(Context context, AttributeSet attributeSet) {
        // Defaults the style attribute to the platform textViewStyle.
        this(context, attributeSet, android.R.attr.textViewStyle);
    }

    public LineHeightTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        // The wrapped context is what getContext() returns, so the line-height steps read the
        // possibly overlaid theme.
        super(ThemeOverlayHelper.wrapWithThemeOverlay(context, attributeSet, defStyleAttr, 0), attributeSet, defStyleAttr);
        applyTextAppearance(attributeSet, defStyleAttr, 0x00);
    }

    private void applyLineHeight(Resources.Theme theme, int textAppearanceResId) {
        TypedArray attributes = theme.obtainStyledAttributes(textAppearanceResId, R.styleable.MaterialTextAppearance);
        // The android:lineHeight index comes first, so it wins over the app lineHeight when both
        // resolve.
        int lineHeightAttr = getLineHeightAttr(getContext(), attributes, R.styleable.MaterialTextAppearance_android_lineHeight, R.styleable.MaterialTextAppearance_lineHeight);
        attributes.recycle();
        // -1 means neither attribute resolved; a height of 0 is still applied.
        if (lineHeightAttr >= 0x00) {
            setLineHeight(lineHeightAttr);
        }
    }

    private static boolean isLineHeightEnabled(Context context) {
        // When the theme does not define the flag, it counts as enabled.
        return MaterialAttributes.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true);
    }

    private static int getTextAppearanceResId(Resources.Theme theme, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray attributes = theme.obtainStyledAttributes(attributeSet, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        // -1 means the view declares no textAppearance.
        int resourceId = attributes.getResourceId(R.styleable.MaterialTextView_android_textAppearance, -1);
        attributes.recycle();
        return resourceId;
    }
    private void applyTextAppearance(AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        Context context = getContext();
        if (isLineHeightEnabled(context)) {
            Resources.Theme theme = context.getTheme();
            // A line height set on the view itself takes precedence, so the appearance only fills
            // the gap.
            if (!hasLineHeightAttr(context, theme, attributeSet, defStyleAttr, defStyleRes)) {
                int textAppearanceResId = getTextAppearanceResId(theme, attributeSet, defStyleAttr, defStyleRes);
                if (textAppearanceResId != -1) {
                    applyLineHeight(theme, textAppearanceResId);
                }
            }
        }
    }

    // The first index that resolves to a dimension wins; -1 if none does.
    private static int getLineHeightAttr(Context context, TypedArray typedArray, int... attributeIndices) {
        int result = -1;
        // The loop stops at the first non-negative size: if the first index gives 24, the second
        // is never read.
        for (int i = 0; i < attributeIndices.length && result < 0; i++) {
            result = MaterialResources.getDimensionPixelSize(context, typedArray, attributeIndices[i], -1);
        }
        return result;
    }

    private static boolean hasLineHeightAttr(Context context, Resources.Theme theme, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray attributes = theme.obtainStyledAttributes(attributeSet, R.styleable.MaterialTextView, defStyleAttr, defStyleRes);
        int lineHeightAttr = getLineHeightAttr(context, attributes, R.styleable.MaterialTextView_android_lineHeight, R.styleable.MaterialTextView_lineHeight);
        attributes.recycle();
        // Any resolved size, 0 included, counts as already set.
        return lineHeightAttr != -1;
    }


    @Override // androidx.appcompat.widget.AppCompatTextView
    public void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        if (isLineHeightEnabled(context)) {
            // Unlike construction, this skips the check for a line height on the view, so the new
            // appearance's line height replaces it.
            applyLineHeight(context.getTheme(), resId);
        }
    }

}
