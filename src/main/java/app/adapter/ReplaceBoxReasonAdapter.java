package app.adapter;

import app.motor.BoxReplacementReason;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.siemens.configapp.R;

import java.util.List;

/**
 * Spinner adapter over the caller's reason list, which it keeps rather than copies. Position 0 is
 * a prompt row, so list entry k is drawn at position k+1 with the label that {@link #getLabel}
 * gives it; ReplaceAssetReasonAdapter draws asset reasons the same way.
 */
public class ReplaceBoxReasonAdapter extends BaseAdapter {
    protected Context context;
    private List<?> items;

    public ReplaceBoxReasonAdapter(Context context, List<?> items) {
        this.context = context;
        this.items = items;
    }

    public int getCount() {
        // One extra row for the prompt.
        return this.items.size() + 1;
    }

    public Object getItem(int i) {
        // The prompt row and positions past the list have no reason.
        if (i <= 0 || i > this.items.size()) {
            return null;
        }
        return this.items.get(i - 1);
    }

    public long getItemId(int i) {
        return (long) i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(android.R.layout.simple_spinner_item, viewGroup, false);
        }
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        if (i > 0) {
            textView.setText(getLabel(this.items.get(i - 1)));
        } else {
            textView.setText(R.string.wizard_fragment_replace_module_reason_select);
        }
        return view;
    }

    public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(android.R.layout.simple_spinner_dropdown_item, viewGroup, false);
        }
        return getView(i, view, viewGroup);
    }

    protected String getLabel(Object item) {
        return ((BoxReplacementReason) item).getLabel(this.context);
    }
}
