/*
 * Builds a labelled text field from a Material TextInputLayout and an EditText, configured from
 * the SiemensEditTextV2 XML attributes. The constructor reads the label, unit suffix, optional
 * prefix, hint, maximum length (default 100), enabled flag and a 0–5 input type code, and applies
 * them to the inflated views. The hint is shown only while the field is focused, so setHint takes
 * effect on the next focus gain. Errors are shown through the layout's error slot: setErrorMessage
 * stores a message that setError(boolean) later reuses.
 */
package com.siemens.ui_elements;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.siemens.configapp.R;
import com.google.android.material.textfield.TextInputLayout;


public class SiemensEditTextV2 extends LinearLayout {

    LinearLayout    container    = null;
    EditText        editText     = null;
    TextInputLayout inputLayout  = null;
    /**
     * Null when the unit attribute is absent, because TypedArray.getString returns null for
     * undefined attributes.
     */
    String          unit         = "";
    Context         context      = null;
    /**
     * Read by the focus listener on each focus gain, not applied directly to the EditText.
     */
    private String  hint;
    private boolean mandatory    = false;
    private boolean hasError     = false;
    /**
     * Last message passed to setErrorMessage; setError(true) displays it again.
     */
    private String  errorMessage = "";

    public SiemensEditTextV2(final Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);
        final TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, R.styleable
                .SiemensEditTextV2);
        obtainStyledAttributes.getBoolean(R.styleable.SiemensEditTextV2_showLabel, false);
        mandatory = obtainStyledAttributes.getBoolean(R.styleable.SiemensEditTextV2_mandatory,
                false);
        String label = obtainStyledAttributes.getString(R.styleable.SiemensEditTextV2_Label);
        unit = obtainStyledAttributes.getString(R.styleable.SiemensEditTextV2_unit);
        int inputType = obtainStyledAttributes.getInt(R.styleable.SiemensEditTextV2_inputType, 0);
        hint = obtainStyledAttributes.getString(R.styleable.SiemensEditTextV2_hint);
        // Length limit in characters, 100 when the attribute is not set.
        int maxLength = obtainStyledAttributes.getInt(R.styleable.SiemensEditTextV2_maxLength,
                100);
        String preFix = obtainStyledAttributes.getString(R.styleable.SiemensEditTextV2_prefix);
        boolean enabled = obtainStyledAttributes.getBoolean(R.styleable.SiemensEditTextV2_enabled,
                true);
        // With attachToRoot true, inflate returns the root, so container is this view itself and
        // the cast to LinearLayout holds.
        container = (LinearLayout) inflater.inflate(R.layout.siemens_edit_text_v2, this, true);
        inputLayout = container.findViewById(R.id.material_layout);
        editText = container.findViewById(R.id.et);

        // setFilters replaces any existing filters with this single one, which cuts input beyond
        // maxLength characters.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(maxLength);
        editText.setFilters(filterArray);


        inputLayout.setHint(label);
        inputLayout.setSuffixText(unit);

        // The prefix is set only for a non-null, non-empty value.
        if (!(preFix == null || preFix.isEmpty())) {
            inputLayout.setPrefixText(preFix);
            // Material's internal prefix text view is centred and stretched to full height; the
            // cast expects its parent to use LinearLayout parameters.
            View viewById = inputLayout.findViewById(com.google.android.material.R.id.textinput_prefix_text);
            LayoutParams layoutParams = (LayoutParams) viewById.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.height = LayoutParams.MATCH_PARENT;
            viewById.setLayoutParams(layoutParams);
        }
        // The hint is only shown while the field has focus
        editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editText.setHint(hint);
                } else {
                    editText.setHint("");
                }
            }
        });

        editText.setEnabled(enabled);

        // Codes map to keyboards: 0 text, 1 password, 2 integer, 3 decimal, 4 signed integer, 5
        // signed decimal; any other value keeps the layout's own input type.
        switch (inputType) {
            case 0:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case 1:
                editText.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                break;
            case 2:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 3:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER |
                        InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case 4:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER |
                        InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            case 5:
                editText.setInputType(InputType.TYPE_CLASS_NUMBER |
                        InputType.TYPE_NUMBER_FLAG_SIGNED |
                        InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
        }

        // Recycled only after every attribute above has been read.
        obtainStyledAttributes.recycle();

    }

    public void addTextWatcher(TextWatcher watcher) {
        editText.addTextChangedListener(watcher);
    }

    /**
     * Stores the message before showing it, so later setError(true) calls show the same text;
     * passing false removes the error display with null.
     */
    public void setErrorMessage(boolean enabled, String errorMessage) {
        this.errorMessage = errorMessage;
        this.hasError = enabled;
        if (enabled) {
            inputLayout.setError(this.errorMessage);
        } else {
            inputLayout.setError(null);
        }
    }

    public CharSequence getText() {
        return editText.getText();
    }

    public String getUnit() {
        return this.unit;
    }

    /**
     * Shows the stored message from setErrorMessage, which is empty until that method is called.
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

    /**
     * Only stores the value; the visible hint changes the next time the field gains focus.
     */
    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setText(String text) {
        editText.setText(text);
    }

    /**
     * Unlike setHint, the new suffix is applied to the layout at once.
     */
    public void setUnit(String unit) {
        this.unit = unit;
        inputLayout.setSuffixText(this.unit);
    }
}
