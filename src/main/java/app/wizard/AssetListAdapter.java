package app.wizard;

import app.motor.Asset;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.siemens.configapp.R;

import java.util.List;
import java.util.Locale;

/**
 * Lists assets with name, street address, serial number and MLFB. It keeps the caller's list
 * itself, not a copy, so the caller notifies after changing it. One row can be selected, and the
 * current search text is highlighted in every row. The setters notify on their own.
 */
public class AssetListAdapter extends ArrayAdapter<Asset> {
    private final int layout;
    private final List<Asset> items;
    private int selectedPosition = -1;
    private String searchText = "";

    private static class ViewHolder {
        TextView name;
        TextView street;
        TextView serial;
        TextView mlfb;
        ImageView selectedMark;
    }

    public AssetListAdapter(Context context, int layout, List<Asset> items) {
        super(context, layout, items);
        this.layout = layout;
        this.items = items;
    }

    /**
     * Highlights the text in every row; the filtering itself is done by the caller on its list.
     */
    public void setSearchText(String text) {
        this.searchText = (text == null) ? "" : text;
        notifyDataSetChanged();
    }

    public void clearSearchText() {
        setSearchText("");
    }

    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        notifyDataSetChanged();
    }

    public void clearSelection() {
        setSelectedPosition(-1);
    }

    /**
     * Null while no row is selected or the selected row is no longer in the list.
     */
    public Asset getSelectedAsset() {
        if (selectedPosition < 0 || selectedPosition >= items.size()) {
            return null;
        }
        return items.get(selectedPosition);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
            holder = new ViewHolder();
            holder.name = convertView.findViewById(R.id.tvAssetName);
            holder.street = convertView.findViewById(R.id.tvAssetStreet);
            holder.serial = convertView.findViewById(R.id.tvAssetSerial);
            holder.mlfb = convertView.findViewById(R.id.tvAssetMlfb);
            holder.selectedMark = convertView.findViewById(R.id.imAssetSelected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Asset asset = items.get(position);
        holder.name.setText(highlight(asset.getAssetName()));
        holder.street.setText(highlight(asset.getStreetAddress()));
        holder.serial.setText(highlight(getContext().getString(R.string.asset_list_item_serial, nonNull(asset.getSerialNumber()))));
        holder.mlfb.setText(highlight(getContext().getString(R.string.asset_list_item_mlfb, nonNull(asset.getMlfb()))));
        boolean selected = position == selectedPosition;
        holder.selectedMark.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        convertView.setActivated(selected);
        return convertView;
    }

    private static String nonNull(String text) {
        return (text == null) ? "" : text;
    }

    /**
     * Marks every case-insensitive occurrence of the search text.
     */
    private CharSequence highlight(String text) {
        text = nonNull(text);
        if (searchText.isEmpty()) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        String haystack = text.toLowerCase(Locale.ROOT);
        String needle = searchText.toLowerCase(Locale.ROOT);
        int color = ContextCompat.getColor(getContext(), R.color.wizard_search_highlight);
        int start = haystack.indexOf(needle);
        while (start >= 0) {
            spannable.setSpan(new BackgroundColorSpan(color), start, start + needle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = haystack.indexOf(needle, start + needle.length());
        }
        return spannable;
    }
}
