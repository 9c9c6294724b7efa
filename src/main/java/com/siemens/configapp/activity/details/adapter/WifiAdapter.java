package com.siemens.configapp.activity.details.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.siemens.lib_ble_v2.WifiInfo2;

import java.util.Objects;

/**
 * The Wi-Fi networks the box sees, for a spinner; each row shows the network's SSID.
 */
public class WifiAdapter extends ArrayAdapter<WifiAdapter.WifiNetwork> {

    /**
     * A network seen by the box. Two entries with the same SSID are the same network.
     */
    public static class WifiNetwork extends WifiInfo2 {

        @Override
        public boolean equals(Object o) {
            return o instanceof WifiNetwork && Objects.equals(getSsid(), ((WifiNetwork) o).getSsid());
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(getSsid());
        }
    }

    public WifiAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return showSsid(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return showSsid(super.getDropDownView(position, convertView, parent), position);
    }

    private View showSsid(View view, int position) {
        ((TextView) view).setText(getItem(position).getSsid());
        return view;
    }
}
