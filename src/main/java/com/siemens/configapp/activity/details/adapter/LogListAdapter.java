/*
 * Turns log entries into list rows. Each LogListItem resolves its icon drawable once, when it is
 * built. The adapter starts empty and gets its rows through ArrayAdapter's own add methods.
 * getView reuses a recycled row when there is one and fills its four views again on every bind.
 */
package com.siemens.configapp.activity.details.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.siemens.configapp.R;

/**
 * Rows of a box log page, in the log row layout: severity icon, message, and two lines for the
 * entry's time and codes.
 */
public class LogListAdapter extends ArrayAdapter<LogListAdapter.LogListItem> {

    private final int layout;

    /**
     * Holds the values of one row, with the drawable already loaded, so binding a row only sets
     * views.
     */
    public static class LogListItem {
        private final Drawable icon;
        private final String title;
        private final String description;
        private final String detail;

        public LogListItem(Context context, int iconRes, String title, String description, String detail) {
            this.icon = ContextCompat.getDrawable(context, iconRes);
            this.title = title;
            this.description = description;
            this.detail = detail;
        }
    }

    /**
     * No list is passed to the superclass, so rows come only from later add or addAll calls.
     */
    public LogListAdapter(Context context, int layout) {
        super(context, layout);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and the layout is inflated only when none is given.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        // Views are looked up by id on every bind; description fills the time line and detail
        // fills the state line.
        LogListItem item = getItem(position);
        ((ImageView) convertView.findViewById(R.id.logIcon)).setImageDrawable(item.icon);
        ((TextView) convertView.findViewById(R.id.logTitle)).setText(item.title);
        ((TextView) convertView.findViewById(R.id.logTime)).setText(item.description);
        ((TextView) convertView.findViewById(R.id.logState)).setText(item.detail);
        return convertView;
    }
}
