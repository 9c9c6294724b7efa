package radio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.color.MaterialColors;

import com.google.android.material.internal.ThemeEnforcement;

import com.google.android.material.R;
import com.google.android.material.resources.MaterialResources;

import app.theme.ThemeOverlayHelper;

/**
 * A radio button which can tint its button with colors taken from the Material theme.
 *
 * <p>The following theme attributes are used when Material theme colors are enabled:
 * <ul>
 *   <li><code>colorControlActivated</code> used for the button when it is enabled and checked.
 *   <li><code>colorOnSurface</code> used for the button in the other states.
 *   <li><code>colorSurface</code> used as the background color the other colors are layered on.
 * </ul>
 *
 * @see #setUseMaterialThemeColors(boolean)
 */
public class MaterialRadioButton extends AppCompatRadioButton {

    /**
     * Default style given both to the theme overlay wrapper and to the attribute lookup, so both
     * resolve against the same style.
     */
    private static final int DEF_STYLE_RES = R.style.Widget_MaterialComponents_CompoundButton_RadioButton;

    /**
     * Row order matters: a ColorStateList uses the first row that matches the view state, and row
     * i takes colors[i] in getMaterialThemeColorsTintList. A negative attribute means that state
     * must be absent.
     */
    private static final int[][] ENABLED_STATES = new int[][] {
        new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, // Enabled and checked
        new int[] {android.R.attr.state_enabled, -android.R.attr.state_checked}, // Enabled and unchecked
        new int[] {-android.R.attr.state_enabled, android.R.attr.state_checked}, // Disabled and checked
        new int[] {-android.R.attr.state_enabled, -android.R.attr.state_checked} // Disabled and unchecked
    };

    /**
     * Built once on first use and then reused, so theme changes after that are not picked up.
     */
    @Nullable
    private ColorStateList tintList;
    private boolean useMaterialThemeColors;

    public MaterialRadioButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, R.attr.radioButtonStyle);
    }

    public MaterialRadioButton(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(
            ThemeOverlayHelper.wrapWithThemeOverlay(context, attrs, defStyleAttr, DEF_STYLE_RES), attrs, defStyleAttr
        );

        // Read from the view's own context, which is the overlay-wrapped one given to super, not
        // the caller's.
        context = getContext();

        TypedArray attributes =
            ThemeEnforcement.obtainStyledAttributes(
                context,
                attrs,
                R.styleable.MaterialRadioButton,
                defStyleAttr,
                DEF_STYLE_RES);
        // buttonTint from XML is applied only when the attribute is present.
        if (attributes.hasValue(R.styleable.MaterialRadioButton_buttonTint)) {
            CompoundButtonCompat.setButtonTintList(
                this, MaterialResources.getColorStateList(
                    context, attributes, R.styleable.MaterialRadioButton_buttonTint
                )
            );
        }
        useMaterialThemeColors = attributes.getBoolean(R.styleable.MaterialRadioButton_useMaterialThemeColors, false);
        attributes.recycle();
    }

    @NonNull
    private ColorStateList getMaterialThemeColorsTintList() {
        if (tintList == null) {
            int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
            int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
            int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);

            // Enabled and checked is opaque colorControlActivated. Enabled and unchecked is
            // colorOnSurface at 54% over colorSurface. Both disabled states use colorOnSurface at
            // 38%, whether checked or not.
            int[][] states = ENABLED_STATES;
            int[] colors = new int[states.length];
            colors[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1f);
            colors[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
            colors[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
            colors[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
            tintList = new ColorStateList(states, colors);
        }
        return tintList;
    }

    @Override
    protected void onAttachedToWindow() {
        // The constructor only records the flag; theme colors are resolved here, once the view is
        // attached.
        super.onAttachedToWindow();
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    /**
     * Sets if the radio button will use the Material color theme attributes colorControlActivated,
     * colorOnSurface, and colorSurface to style the button color.
     */
    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        // Passing false sends null to setButtonTintList; the cached tintList is kept for a later true.
        CompoundButtonCompat.setButtonTintList(
            this, useMaterialThemeColors ? getMaterialThemeColorsTintList() : null
        );
    }
}
