/*
 * Lists Wi-Fi networks in one of two modes: a scan list of every network plus a trailing "others"
 * row, or a single row showing only the chosen network. The selection lives in each WifiInfo2's
 * checked flag, not in an index, so hasSelection, findSelectedIndex and getSelectedItem all scan
 * the list for it. setWifiList loads a scan result and clears the selection. selectWifi replaces
 * the list with one checked entry and switches to the single-row mode.
 */
package app.wizard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.WifiInfoDialog;

import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.WifiInfo2;

import java.util.ArrayList;
import java.util.List;

public class WifiListAdapter extends BaseAdapter {
    private static final String TAG = "k";
    private int checkIcon = R.drawable.ic_check_small;
    private Context context;
    private boolean selectedOnly = false;
    private List wifiList = new ArrayList();

    public WifiListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Returns the first checked entry's index, or 0 when none is checked, so callers test
     * hasSelection first to tell "none" from "first".
     */
    private int findSelectedIndex() {
        int i = 0;
        while (i < this.wifiList.size()) {
            if (((WifiInfo2) this.wifiList.get(i)).isChecked()) {
                return i;
            }
            i++;
        }
        return 0;
    }

    /**
     * Above -55 gives four bars, -55 down to above -70 three, -70 down to above -85 two, and -85
     * or lower one. For example, -60 gives three bars and -85 gives one. Encrypted networks get
     * the lock variants.
     */
    private int rssiIcon(int rssi, boolean lock) {
        return lock ? rssi > -55 ? R.drawable.ic_wifi_rssi_4_lock : (rssi <= -55 && rssi > -70) ? R.drawable.ic_wifi_rssi_3_lock : (rssi <= -70 && rssi > -85) ? R.drawable.ic_wifi_rssi_2_lock : R.drawable.ic_wifi_rssi_1_lock : rssi > -55 ? R.drawable.ic_wifi_rssi_4 : (rssi <= -55 && rssi > -70) ? R.drawable.ic_wifi_rssi_3 : (rssi <= -70 && rssi > -85) ? R.drawable.ic_wifi_rssi_2 : R.drawable.ic_wifi_rssi_1;
    }

    public void clearSelection() {
        // Only the first checked entry is unchecked before the refresh; nothing happens when no
        // entry is checked.
        if (hasSelection()) {
            getSelectedItem().setChecked(false);
            notifyDataSetChanged();
        }
    }

    public WifiInfo2 getSelectedItem() {
        if (hasSelection()) {
            return (WifiInfo2) this.wifiList.get(findSelectedIndex());
        }
        return null;
    }

    public boolean hasSelection() {
        for (WifiInfo2 info : (List<WifiInfo2>) this.wifiList) {
            if (info.isChecked()) {
                return true;
            }
        }
        return false;
    }

    public int getCount() {
        // Scan mode adds a row for the trailing "others" entry, so three networks give four rows
        // and an empty list gives one. Single-row mode shows one row only while some entry is
        // checked.
        if (!this.selectedOnly) {
            StringBuilder sb = new StringBuilder();
            sb.append("getCount(), returning ");
            List list = this.wifiList;
            sb.append(list != null ? list.size() : 0);
            List list2 = this.wifiList;
            if (list2 != null) {
                return list2.size() + 1;
            }
            return 0;
        } else if (hasSelection()) {
            return 1;
        } else {
            return 0;
        }
    }

    public Object getItem(int position) {
        List list = this.wifiList;
        if (list != null) {
            // wifiList is indexed directly in either mode. The "others" position, equal to the
            // list size, gets a fresh placeholder Object.
            return position < list.size() ? this.wifiList.get(position) : new Object();
        }
        return null;
    }

    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        new StringBuilder().append("getting view for ").append(position);
        // The last row of the scan list is the "others" entry
        View inflate = (this.selectedOnly || position < getCount() + -1) ? LayoutInflater.from(this.context).inflate(R.layout.wizard_fragment_wifi_list_item, parent, false) : LayoutInflater.from(this.context).inflate(R.layout.wizard_fragment_wifi_list_item_others, parent, false);
        // In single-row mode the position is swapped for the checked entry's index. In scan mode
        // the "others" row is returned without any binding.
        if (position < getCount() - 1 || this.selectedOnly) {
            if (this.selectedOnly && hasSelection()) {
                position = findSelectedIndex();
            }
            final WifiInfo2 info = (WifiInfo2) this.wifiList.get(position);
            TextView ssid = (TextView) inflate.findViewById(R.id.wifi_name);
            ImageView signal = (ImageView) inflate.findViewById(R.id.imWifi);
            ImageView imInfo = (ImageView) inflate.findViewById(R.id.imInfo);
            ImageView imSelected = (ImageView) inflate.findViewById(R.id.imSelected);
            ssid.setText(info.getSsid());
            if (info.isChecked()) {
                imSelected.setImageResource(this.checkIcon);
                imSelected.setVisibility(View.VISIBLE);
            } else {
                imSelected.setVisibility(View.INVISIBLE);
            }
            signal.setImageResource(rssiIcon(info.getRssi(), info.isEncrypted()));
            // INVISIBLE hides the signal icon but keeps its space in the row.
            if (this.selectedOnly) {
                signal.setVisibility(View.INVISIBLE);
            } else {
                signal.setVisibility(View.VISIBLE);
            }
            // The dialog's third argument is true only in scan mode.
            imInfo.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new WifiInfoDialog(WifiListAdapter.this.context, info, !WifiListAdapter.this.selectedOnly).show();
                }
            });
        }
        return inflate;
    }

    public boolean isSelectedOnly() {
        return this.selectedOnly;
    }

    public void selectWifi(String ssid, String encryption, int rssi) {
        new StringBuilder().append("setting already selected Wifi: ").append(ssid).append("/").append(encryption).append("/").append(rssi);
        // Drops any scan result. showSelectedOnly notifies while the list is still empty, and the
        // closing notify shows the new checked entry.
        this.wifiList.clear();
        WifiInfo2 item = new WifiInfo2();
        item.setChecked(true);
        item.setSsid(ssid);
        item.setEncryption(encryption);
        item.setRssi(rssi);
        showSelectedOnly();
        this.wifiList.add(item);
        notifyDataSetChanged();
    }

    public void useErrorIcon() {
        // Only the drawable id is swapped, with no refresh, so rows pick it up on their next
        // getView.
        this.checkIcon = R.drawable.ic_wifi_err;
    }

    public void useCheckIcon() {
        this.checkIcon = R.drawable.ic_check_small;
    }

    public void selectPosition(int position) {
        for (WifiInfo2 info : (List<WifiInfo2>) this.wifiList) {
            info.setChecked(false);
        }
        // A position at or past the list size, such as the "others" row, leaves every entry
        // unchecked.
        if (position < this.wifiList.size()) {
            ((WifiInfo2) this.wifiList.get(position)).setChecked(true);
        }
        notifyDataSetChanged();
    }

    public void setWifiList(List wifiList) {
        this.wifiList.clear();
        this.wifiList.addAll(wifiList);
        // The entries are the caller's own objects, so this also unchecks the first checked entry
        // as the caller sees it.
        clearSelection();
        new StringBuilder().append("Wifi list: ").append(this.wifiList.toString());
        notifyDataSetChanged();
    }

    public void showScanList() {
        this.selectedOnly = false;
        notifyDataSetChanged();
    }

    public void showSelectedOnly() {
        this.selectedOnly = true;
        notifyDataSetChanged();
    }
}
