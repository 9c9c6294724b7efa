/*
 * Spinner adapter for asset replacement reasons that reuses the box-reason adapter and overrides
 * only the label lookup.
 */
package app.adapter;

import app.motor.AssetReplacementReason;

import android.content.Context;

import java.util.List;

/** ReplaceBoxReasonAdapter over asset replacement reasons. */
public class ReplaceAssetReasonAdapter extends ReplaceBoxReasonAdapter {

    public ReplaceAssetReasonAdapter(Context context, List<AssetReplacementReason> items) {
        super(context, items);
    }

    @Override
    protected String getLabel(Object item) {
        // Items must be AssetReplacementReason, or this cast throws ClassCastException.
        return ((AssetReplacementReason) item).getLabel(this.context);
    }
}
