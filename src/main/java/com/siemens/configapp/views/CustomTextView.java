/*
 * Text view that sets its typeface at construction from a font file in the app assets, chosen by
 * fontStyle; subclasses override getTypeFace to pin one file instead.
 */
package com.siemens.configapp.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class CustomTextView extends AppCompatTextView {

    protected Context context;

    private font.FontStyle fontStyle;

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be stored before getTypeFace runs, because that call, including any
        // subclass override, reads this.context to reach the assets.
        this.context = context;
        this.fontStyle = font.FontStyle.SansRoman;
        setTypeface(getTypeFace());
    }

    public Typeface getTypeFace() {
        switch (this.fontStyle) {
            case SansBold:
                return Typeface.createFromAsset(this.context.getAssets(), "fonts/Siemens_Sans_Bold.ttf");
            case SlabBold:
                return Typeface.createFromAsset(this.context.getAssets(), "fonts/Siemens_Slab_Bold.ttf");
            case Slab:
                return Typeface.createFromAsset(this.context.getAssets(), "fonts/Siemens_Slab.ttf");
            // SansRoman and any other style fall through to the roman file.
            default:
                return Typeface.createFromAsset(this.context.getAssets(), "fonts/Siemens_Sans_Roman.ttf");
        }
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
    }

}
