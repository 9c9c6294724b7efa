/*
 * Text view pinned to the slab bold asset; the override below replaces the style switch when the
 * parent constructor calls getTypeFace.
 */
package com.siemens.configapp.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class SiemensSlabBold extends CustomTextView {

    public SiemensSlabBold(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Typeface getTypeFace() {
        return Typeface.createFromAsset(this.context.getAssets(), "fonts/Siemens_Slab_Bold.ttf");
    }
}
