/*
 * Feeds a spinner whose row 0 is a fixed prompt to pick a reason, followed by LocalizedItem
 * entries, so each item's position is its list index plus one. setItems copies the given entries
 * into an internal list. getPositionOf maps an item's index back to a spinner position.
 */
package app.wizard;

import app.motor.LocalizedItem;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.siemens.configapp.R;

import java.util.ArrayList;
import java.util.List;

public class ReasonSpinnerAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List items = new ArrayList();

    public ReasonSpinnerAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    // Returns the adapter position (offset by the placeholder row) or 0 if not found
    public int getPositionOf(int cacheId) {
        // The search matches on getIndex() and returns the first hit. With items of index 5 and 7
        // and a cacheId of 7, it returns 2; a miss lands on the prompt row.
        for (int i = 0; i < this.items.size(); i++) {
            if (((LocalizedItem) this.items.get(i)).getIndex() == cacheId) {
                return i + 1;
            }
        }
        return 0;
    }

    public void setItems(List items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public int getCount() {
        // An empty item list still yields one row, the prompt.
        return this.items.size() + 1;
    }

    public LocalizedItem getItem(int i) {
        if (i <= 0) {
            return null;
        }
        if (i > this.items.size()) {
            return null;
        }
        return (LocalizedItem) this.items.get(i - 1);
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        View view2;
        // A fresh row is inflated on every call; the view passed in is not reused.
        view2 = this.inflater.inflate(R.layout.wizard_string_spinner_item, (ViewGroup) null);
        ((TextView) view2.findViewById(R.id.tf_string)).setText(i == 0 ? this.context.getString(R.string.wizard_fragment_replace_module_reason_select) : ((LocalizedItem) this.items.get(i - 1)).getDisplayName(this.context));
        return view2;
    }
}
