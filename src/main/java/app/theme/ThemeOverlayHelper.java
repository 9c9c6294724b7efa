/*
 * Works out which context a view should use for its theme overlay. It reads materialThemeOverlay
 * through the view's default style, wraps the context in a ContextThemeWrapper with that overlay,
 * and then re-applies any theme set directly on the view so that theme wins. When no overlay is
 * set, or the context is already a wrapper with that exact overlay, the original context is
 * returned, so repeated calls do not stack wrappers.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public abstract class ThemeOverlayHelper {

    private static final int[] themeAttrs = new int[]{android.R.attr.theme, R.attr.theme};
    private static final int[] materialOverlayAttrs = new int[]{R.attr.materialThemeOverlay};

    private static int getThemeResId(final Context context, final AttributeSet attrs) {
        // TypedArrays must be recycled after reading; indexes 0 and 1 follow the order of
        // themeAttrs.
        final TypedArray themeArray = context.obtainStyledAttributes(attrs, themeAttrs);
        final int android_theme_resid = themeArray.getResourceId(0, 0);
        final int mychart_theme_resId = themeArray.getResourceId(1, 0);
        themeArray.recycle();

        // android:theme wins over the library's theme attribute; 0 means neither is set.
        return android_theme_resid != 0 ? android_theme_resid : mychart_theme_resId;
    }

    private static int getMaterialOverlayResId(final Context context, final AttributeSet attrs,
                                               final int defStyleAttr, final int defStyleRes) {
        // Passing defStyleAttr and defStyleRes lets the overlay come from the view's default
        // style, not only from attrs.
        final TypedArray materialThemeOverlayArray = context.obtainStyledAttributes(attrs, materialOverlayAttrs, defStyleAttr, defStyleRes);
        final int themeResId = materialThemeOverlayArray.getResourceId(0, 0);
        materialThemeOverlayArray.recycle();

        return themeResId;
    }

    public static Context wrapWithThemeOverlay(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        final int materialThemeOverlayResId = getMaterialOverlayResId(context, attrs, defStyleAttr, defStyleRes);

        final boolean attriSetEqualsContext = (context instanceof ContextThemeWrapper) &&
                                              (((ContextThemeWrapper) context).getThemeResId() == materialThemeOverlayResId);

        // don't wrap if materialThemeOverlayResId == 0, as not set in styles
        // don't wrap if materialThemeOverlayResId == context theme
        if ((materialThemeOverlayResId != 0) && !attriSetEqualsContext) {
            final ContextThemeWrapper themedContext = new ContextThemeWrapper(context, materialThemeOverlayResId);
            final int themeResId = getThemeResId(context, attrs);
            if (themeResId != 0) {
                // force=true makes the view's own theme override values the overlay already set.
                themedContext.getTheme().applyStyle(themeResId, true);
            }
            return themedContext;
        }

        return context;
    }
}
