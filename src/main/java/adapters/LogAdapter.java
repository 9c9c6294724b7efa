package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.siemens.configapp.R;

import java.util.List;

import log.LogEntry;

/**
 * Shows the log entries of a list one page of ten at a time. The list is shared with the caller,
 * which adds to it; the shown page takes in new entries on notifyDataSetChanged and on a page
 * change.
 */
public class LogAdapter extends ArrayAdapter {

    private static final int PAGE_SIZE = 10;

    private final List logs;
    private final int layout;
    private int page = 0;
    /**
     * Number of rows the list view was last told about.
     */
    private int shownCount = 0;

    public LogAdapter(Context context, int layout, List logs) {
        super(context, layout, logs);
        this.logs = logs;
        this.layout = layout;
        this.shownCount = Math.min(PAGE_SIZE, logs.size());
    }

    @Override
    public void notifyDataSetChanged() {
        // a cleared list goes back to the first page
        if (page * PAGE_SIZE >= logs.size()) {
            page = 0;
        }
        shownCount = Math.max(0, Math.min(PAGE_SIZE, logs.size() - page * PAGE_SIZE));
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shownCount;
    }

    @Override
    public Object getItem(int position) {
        return logs.get(page * PAGE_SIZE + position);
    }

    @Override
    public long getItemId(int position) {
        return page * PAGE_SIZE + position;
    }

    public boolean hasNext() {
        return (page + 1) * PAGE_SIZE < logs.size();
    }

    public boolean hasPrevious() {
        return page > 0;
    }

    public void showNextPage() {
        if (hasNext()) {
            page++;
        }
        notifyDataSetChanged();
    }

    public void showPreviousPage() {
        if (hasPrevious()) {
            page--;
        }
        notifyDataSetChanged();
    }

    /**
     * Number (from 1) of the first entry of the current page in the list, 0 when it holds none.
     * Taken from the list itself, so it is right before notifyDataSetChanged too.
     */
    public int getLowestLogNumber() {
        return page * PAGE_SIZE < logs.size() ? page * PAGE_SIZE + 1 : 0;
    }

    /**
     * Number (from 1) of the last entry of the current page in the list, which is also the count
     * of entries up to and including this page.
     */
    public int getHighestLogNumber() {
        return Math.min((page + 1) * PAGE_SIZE, logs.size());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        LogEntry entry = (LogEntry) getItem(position);

        ImageView icon = row.findViewById(R.id.logIcon);
        TextView title = row.findViewById(R.id.logTitle);
        TextView time = row.findViewById(R.id.logTime);
        TextView state = row.findViewById(R.id.logState);

        switch (entry.getSeverity()) {
            case 0:
                icon.setImageResource(R.drawable.ms_img_ok);
                break;
            case 1:
                icon.setImageResource(R.drawable.ms_img_warn);
                break;
            case 2:
                icon.setImageResource(R.drawable.ms_img_err);
                break;
            default:
                icon.setImageResource(R.drawable.ms_img_info);
                break;
        }
        title.setText(entry.getMessage(getContext()));
        time.setText(getContext().getString(R.string.log_entry_time_id, entry.getTimeText(), entry.getId()));
        // "+" coming, "-" going, blank for an entry without a state
        switch (entry.getSeveritySymbol()) {
            case "+":
                state.setText(R.string.log_state_coming);
                break;
            case "-":
                state.setText(R.string.log_state_going);
                break;
            default:
                state.setText("");
                break;
        }
        return row;
    }
}
