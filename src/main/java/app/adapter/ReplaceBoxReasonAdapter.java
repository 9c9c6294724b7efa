/*
 * Shows box replacement reasons in a spinner. getDropDownView gives a missing drop-down row the
 * platform drop-down layout and leaves filling it to getView, while getLabel supplies each item's
 * text.
 */
package app.adapter;

import app.motor.BoxReplacementReason;
import app.wizard.SimpleSpinnerAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * SimpleSpinnerAdapter over box replacement reasons, with the spinner's drop-down rows;
 * ReplaceAssetReasonAdapter draws asset reasons the same way.
 */
public class ReplaceBoxReasonAdapter extends SimpleSpinnerAdapter {

    public ReplaceBoxReasonAdapter(Context context, List<?> items) {
        super(context, items);
    }

    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // Inflated only when no row is recycled; attachToRoot false leaves attaching the row
            // to the spinner.
            view = LayoutInflater.from(this.context).inflate(android.R.layout.simple_spinner_dropdown_item, viewGroup, false);
        }
        return getView(i, view, viewGroup);
    }

    @Override
    protected String getLabel(Object item) {
        // The List<?> constructor does not check item types, so a non-BoxReplacementReason item
        // fails on this cast.
        return ((BoxReplacementReason) item).getLabel(this.context);
    }
}
