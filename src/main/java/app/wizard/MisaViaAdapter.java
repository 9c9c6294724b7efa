/*
 * Shows a list of MotorData.ElectricalPoint entries as numbered rows and puts a warning icon on
 * each invalid point. getItem, getCount and getView all read the caller's list directly. The
 * ArrayAdapter base is built with no objects, so clear() empties both, and the list passed in is
 * emptied too.
 */
package app.wizard;

import app.motor.MotorData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.siemens.configapp.R;

import java.util.List;

public class MisaViaAdapter extends ArrayAdapter {
    private static final String TAG = MisaViaAdapter.class.getSimpleName();
    private final List items;
    private int selectedIndex = 0;

    private static class ViewHolder {
        TextView title;
        ImageView warningIcon;

        private ViewHolder() {
        }
    }

    public MisaViaAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId);
        this.items = objects;
    }

    /**
     * Each element is cast, so a list holding anything other than ElectricalPoint fails here with
     * a ClassCastException.
     */
    public MotorData.ElectricalPoint getItem(int position) {
        return (MotorData.ElectricalPoint) this.items.get(position);
    }

    public void clear() {
        this.items.clear();
        super.clear();
    }

    public int getCount() {
        return this.items.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View newView;
        MotorData.ElectricalPoint point = getItem(position);
        // A row is inflated, and its two views cached in a ViewHolder tag, only when no recycled
        // view is given; a recycled row reuses the cached views.
        if (convertView == null) {
            holder = new ViewHolder();
            newView = ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.fragment_misavia_page2_item, parent, false);
            holder.title = (TextView) newView.findViewById(R.id.tvTitle);
            holder.warningIcon = (ImageView) newView.findViewById(R.id.imgWarning);
            newView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            newView = convertView;
        }
        // Rows are numbered from one, and the first row also gets a trailing asterisk: position 0
        // shows the formatted string for "1" plus "*", and position 2 shows the one for "3".
        holder.title.setText(position == 0 ? getContext().getString(R.string.wizard_fragment_misavia_page2_operating_point_with_number, new Object[]{position + 1 + ""}) + "*" : getContext().getString(R.string.wizard_fragment_misavia_page2_operating_point_with_number, new Object[]{position + 1 + ""}));
        if (!point.isValid()) {
            holder.warningIcon.setVisibility(View.VISIBLE);
        } else {
            holder.warningIcon.setVisibility(View.GONE);
        }
        return newView;
    }
}
