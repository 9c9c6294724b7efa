/*
 * An edit text that applies a font from the app assets when it is built; the constructor fixes
 * fontStyle to SansRoman, so that font is used.
 */
package com.siemens.configapp.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText {
    protected Context context;
    private font.FontStyle fontStyle;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        this.fontStyle = font.FontStyle.SansRoman;
        setTypeface(getTypeFace());
    }

    /**
     * Picks the asset for the current fontStyle and builds a new Typeface on each call; any style
     * without a case, SansRoman included, falls back to the Sans Roman file.
     */
    public Typeface getTypeFace() {
        switch (fontStyle) {
            case SansBold:
                return Typeface.createFromAsset(context.getAssets(), "fonts/Siemens_Sans_Bold.ttf");
            case Slab:
                return Typeface.createFromAsset(context.getAssets(), "fonts/Siemens_Slab.ttf");
            case SlabBold:
                return Typeface.createFromAsset(context.getAssets(), "fonts/Siemens_Slab_Bold.ttf");
        }
        return Typeface.createFromAsset(context.getAssets(), "fonts/Siemens_Sans_Roman.ttf");
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
    }
}
