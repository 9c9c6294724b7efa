/*
 * Supplies spinner rows from a list of strings whose first entry is always the 'select' prompt.
 * setItems replaces the entries after the prompt and refreshes the spinner.
 */
package app.config;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.siemens.configapp.R;

import java.util.ArrayList;
import java.util.List;

public class StringSpinnerAdapter extends BaseAdapter {

    private List items = new ArrayList<String>();
    private LayoutInflater inflater; // This is needed in order to inflate the layout for our rows
    private Context context;

    public StringSpinnerAdapter(Context context) {
        super();
        this.context = context;
        // the first dropdown item is the 'select' prompt
        items.add(context.getString(R.string.wizard_fragment_replace_module_reason_select));
        inflater = LayoutInflater.from(context);
    }

    /**
     * Example: three reasons give a count of four, with reason i at position i + 1.
     */
    public void setItems(String[] replacementReasons) {
        items.clear();
        // the first dropdown item is the 'select' prompt
        items.add(context.getString(R.string.wizard_fragment_replace_module_reason_select));
        for (String reason : replacementReasons) {
            items.add(reason);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so rows are not reused.
        View spinnerRow = inflater.inflate(R.layout.wizard_string_spinner_item, null);

        TextView tfString = (TextView) spinnerRow.findViewById(R.id.tf_string);
        tfString.setText((String)items.get(position));
        return spinnerRow;
    }
}
