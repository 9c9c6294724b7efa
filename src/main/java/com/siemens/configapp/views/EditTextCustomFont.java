/*
 * An edit text that reads a font asset path from its layout attributes at construction and applies
 * that font. loadTypeface can also be called later to switch fonts.
 */
package com.siemens.configapp.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.siemens.configapp.R;

/**
 * The font asset path comes from the first entry of R.styleable.CustomFont (fontPath) set in the layout.
 */
public class EditTextCustomFont extends AppCompatEditText {
    private final String tag = EditTextCustomFont.class.getSimpleName();

    public EditTextCustomFont(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadAttributes(context, attrs);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CustomFont);
        // Index 0 is the first attribute of the styleable; if the layout does not set it, the
        // value is null and is passed on unchanged.
        String value = attributes.getString(0);
        loadTypeface(context, value);

        // The TypedArray is recycled after its value is read and must not be used after this.
        attributes.recycle();
    }

    /**
     * Returns true and applies the font when the asset loads; if creating the Typeface throws, for
     * a missing or unreadable file, it returns false and the current typeface stays.
     */
    public boolean loadTypeface(Context context, String name) {
        Typeface tf;

        try {
            tf = Typeface.createFromAsset(context.getAssets(), name);

        } catch (Exception e) {
            String message;
            message = "Could not get typeface: " + e.getMessage();

            return false;
        }

        setTypeface(tf);
        return true;
    }
}
