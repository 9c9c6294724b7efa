/*
 * A CustomTextView whose getTypeFace always returns the Sans Roman font built from the app assets.
 */
package com.siemens.configapp.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class SiemensSansRoman extends CustomTextView {

    public SiemensSansRoman(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Typeface getTypeFace() {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Siemens_Sans_Roman.ttf");
    }
}
