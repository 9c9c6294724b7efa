/*
 * Runnable that passes a fetched WiFi list to the fragment's adapter; WifiListCallback posts it to
 * the UI thread.
 */
package app.wizard2;

import java.util.List;

class ListUpdateTask implements Runnable {

    final WifiListCallback owner;
    final List wifiList;

    ListUpdateTask(WifiListCallback owner, List wifiList) {
        this.owner = owner;
        this.wifiList = wifiList;
    }

    @Override
    public void run() {
        owner.callback.fragment.wifiAdapter.setWifiList(wifiList);
    }

}
