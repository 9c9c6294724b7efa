package app.wizard;

import app.motor.MotorData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.R;

import java.util.List;

/**
 * Lists load points by the label of their key. It keeps the caller's list itself, not a copy, so
 * notifyDataSetChanged shows the caller's edits.
 */
public class LoadPointAdapter extends ArrayAdapter {
    private static final String TAG = LoadPointAdapter.class.getSimpleName();
    private final List items;
    private final int layoutId;

    private static class ViewHolder {
        TextView title;
        ImageView warningIcon;

        private ViewHolder() {
        }
    }

    public LoadPointAdapter(Context context, int textViewResourceId, List objects) {
        // The superclass gets no objects, so getCount and getItem read items instead.
        super(context, textViewResourceId);
        this.items = objects;
        this.layoutId = textViewResourceId;
    }

    public MotorData.LoadPoint getItem(int position) {
        return (MotorData.LoadPoint) this.items.get(position);
    }

    public int getCount() {
        return this.items.size();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View newView;
        MotorData.LoadPoint point = getItem(position);
        if (convertView == null) {
            holder = new ViewHolder();
            newView = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
            holder.title = (TextView) newView.findViewById(R.id.tvTitle);
            holder.warningIcon = (ImageView) newView.findViewById(R.id.imgWarning);
            newView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            newView = convertView;
        }
        // A key without an entry in loadPointOptions is shown as it is.
        Integer labelId = AppConfig.loadPointOptions.get(point.getLoadPoint());
        holder.title.setText(labelId != null ? getContext().getString(labelId) : point.getLoadPoint());
        // A point without values is marked, as invalid operating points are.
        if (point.isEmptyPoint()) {
            holder.warningIcon.setVisibility(View.VISIBLE);
        } else {
            holder.warningIcon.setVisibility(View.GONE);
        }
        return newView;
    }
}
