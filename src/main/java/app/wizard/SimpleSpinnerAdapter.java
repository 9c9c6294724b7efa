/*
 * Spinner adapter with a prompt row at position 0 and the caller's list behind it, shifted by one.
 * The list is read directly and is not copied, so positions follow whatever that list holds at
 * call time.
 */
package app.wizard;

import app.motor.MotorReplacementReason;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.siemens.configapp.R;

import java.util.List;

public class SimpleSpinnerAdapter extends BaseAdapter {
    protected Context context;
    private List items;

    public SimpleSpinnerAdapter(Context context, List items) {
        this.items = items;
        this.context = context;
    }

    public int getCount() {
        return this.items.size() + 1;
    }

    public Object getItem(int i) {
        if (i <= 0 || i > this.items.size()) {
            return null;
        }
        return this.items.get(i - 1);
    }

    public long getItemId(int i) {
        return (long) i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled view is reused when one is given, and its text is set through the platform's
        // text1 id.
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(android.R.layout.simple_spinner_item, (ViewGroup) null);
        }
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        if (i > 0) {
            textView.setText(getLabel(this.items.get(i - 1)));
        } else {
            textView.setText(R.string.wizard_fragment_replace_module_reason_select);
        }
        return view;
    }

    /**
     * The default label assumes MotorReplacementReason items. A subclass holding other types must
     * override this, or the cast throws ClassCastException.
     */
    protected String getLabel(Object item) {
        return ((MotorReplacementReason) item).getLocalizedName(this.context);
    }
}
