/*
 * Offers a dropdown selection field built from a Material TextInputLayout around an
 * AutoCompleteTextView whose keyboard input is turned off. The label comes from the
 * SiemensEditTextV2 Label attribute. Adapter, text, listeners, selection and dropdown background
 * calls are forwarded to the inner view, and setError toggles the layout's error slot using the
 * stored message.
 */
package com.siemens.ui_elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.google.android.material.textfield.TextInputLayout;

import com.siemens.configapp.R;

public class SiemensSpinner extends LinearLayout {


    LinearLayout             container   = null;
    AutoCompleteTextView     spinner     = null;
    TextInputLayout          inputLayout = null;
    Context                  context     = null;
    private boolean          mandatory    = false;
    private boolean          hasError     = false;
    private String           errorMessage = "";

    public SiemensSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater     inflater             = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Reuses the SiemensEditTextV2 attribute set, so XML uses the same Label attribute for
        // both widgets.
        final TypedArray   obtainStyledAttributes = context.obtainStyledAttributes(attrs,
                R.styleable.SiemensEditTextV2);
        String             label                = obtainStyledAttributes.getString(R.styleable
                .SiemensEditTextV2_Label);
        container = (LinearLayout) inflater.inflate(R.layout.siemens_spinner, this, true);
        inputLayout = container.findViewById(R.id.material_layout);
        spinner = container.findViewById(R.id.spinner);
        // TYPE_NULL keeps the soft keyboard away, so values are chosen from the dropdown rather
        // than typed.
        spinner.setInputType(InputType.TYPE_NULL);
        inputLayout.setHint(label);
        obtainStyledAttributes.recycle();
    }

    /**
     * With performCompletion false the text is set without filtering the dropdown list.
     */
    public void setText(String text, boolean performCompletion) {
        spinner.setText(text, performCompletion);
    }

    /**
     * The bound matches AutoCompleteTextView.setAdapter, which needs an adapter that is both a
     * list adapter and filterable.
     */
    public <T extends ListAdapter & Filterable> void setAdapter(T adapter) {
        spinner.setAdapter(adapter);
    }

    public void setDropDownBackgroundResource(int bgResource) {
        spinner.setDropDownBackgroundResource(bgResource);
    }

    /**
     * Enabling shows the stored message, empty as initialised; disabling passes null to remove it.
     */
    public void setError(boolean enabled) {
        String mError = this.errorMessage;
        this.errorMessage = mError;
        this.hasError = enabled;
        if (enabled) {
            inputLayout.setError(mError);
        } else {
            inputLayout.setError(null);
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.spinner.setOnItemClickListener(onItemClickListener);

    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
        this.spinner.setOnItemSelectedListener(onItemSelectedListener);

    }

    /**
     * Forwards to EditText.setSelection, which places the text cursor at the given character
     * index.
     */
    public void setSelection(int select) {
        this.spinner.setSelection(select);
    }
}
