/*
 * Receives row actions ("CONNECT", "BLINK") and list-membership changes from DeviceListAdapter.
 */
package device.overview;

import androidx.recyclerview.widget.RecyclerView;

public interface DeviceActionListener {
    void onDeviceAction(String action, String poi, Object params, RecyclerView.ViewHolder viewHolder);
    void onListChanged(RecyclerView.Adapter adapter);
}
