package app.wizard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.siemens.configapp.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import regulatory.CountryCode;

/**
 * Spinner adapter for the regulatory country. Two header rows come first: position 0 is a
 * "select a country" prompt and position 1 is the country stored in the app (set through
 * setSelectedCountry / selectCountry). Country k of the list is drawn at position k+2, so a
 * country's getIndex() plus 2 is its position when the whole of CountryCode.values() is listed.
 */
public class CountryAdapter extends BaseAdapter {
    /** rows before the first country */
    public static final int HEADER_ROWS = 2;

    private Context context;
    private List<CountryCode> countries;
    private CountryCode selectedCountry;

    /**
     * A null list shows every country in CountryCode.values() order.
     */
    public CountryAdapter(Context context, List<CountryCode> countries) {
        this.context = context;
        this.countries = (countries == null) ? Arrays.asList(CountryCode.values()) : countries;
    }

    /**
     * Sets the country shown in the second header row; null leaves that row without a country.
     */
    public void setSelectedCountry(CountryCode country) {
        this.selectedCountry = country;
        notifyDataSetChanged();
    }

    public void selectCountry(CountryCode country) {
        setSelectedCountry(country);
    }

    public int getCount() {
        return this.countries.size() + HEADER_ROWS;
    }

    /**
     * Null for the prompt row, and for the stored-country row while no country is stored.
     */
    public CountryCode getItem(int position) {
        if (position == 1) {
            return selectedCountry;
        }
        if (position < HEADER_ROWS || position >= getCount()) {
            return null;
        }
        return this.countries.get(position - HEADER_ROWS);
    }

    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        return bindRow(position, view, viewGroup, android.R.layout.simple_spinner_item);
    }

    public View getDropDownView(int position, View view, ViewGroup viewGroup) {
        return bindRow(position, view, viewGroup, android.R.layout.simple_spinner_dropdown_item);
    }

    private View bindRow(int position, View view, ViewGroup viewGroup, int layout) {
        if (view == null) {
            view = LayoutInflater.from(this.context).inflate(layout, viewGroup, false);
        }
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        if (position == 0) {
            textView.setText(R.string.wizard_country_select_prompt);
        } else if (position == 1) {
            textView.setText(selectedCountry == null
                    ? context.getString(R.string.wizard_country_stored_none)
                    : context.getString(R.string.wizard_country_stored, getLabel(selectedCountry)));
        } else {
            textView.setText(getLabel(getItem(position)));
        }
        return view;
    }

    /**
     * Country name in the device's language with its two-letter code, e.g. "Austria (AT)". The
     * option variants of one code keep the suffix of their constant (e.g. "REV4").
     */
    private String getLabel(CountryCode country) {
        String label = new Locale("", country.getCode()).getDisplayCountry();
        String name = country.name();
        int rev = name.lastIndexOf("_REV");
        String suffix = (rev > 0) ? " " + name.substring(rev + 1) : "";
        return label + " (" + country.getCode() + ")" + suffix;
    }
}
