/*
 * Receives the WiFi list reloaded after a country-code write. On success it posts the list to the
 * adapter through ListUpdateTask, then saves the country and refreshes the UI. On error it hides
 * the progress and warns only when WiFi is unavailable.
 */
package app.wizard2;

import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.ResultListener;

import java.util.List;

import app.dialog.InfoDialog;

/*
 * Receives the WiFi list fetched again after the country code was sent
 */

class WifiListCallback implements ResultListener {

    final CountrySyncCallback callback;

    WifiListCallback(CountrySyncCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onError(BleError error) {

        callback.fragment.hideProgress();
        // Any other error just closes the progress without a message.
        if (error == BleError.WIFI_NOT_AVAILABLE) {
            callback.fragment.showMessage(callback.fragment.getString(R.string.dlg_sync_ms_wifi_not_available), InfoDialog.IconType.WARNING);
        }
    }

    @Override
    public void onSuccess(final List wifiList) {

        callback.fragment.getActivity().runOnUiThread(new ListUpdateTask(this, wifiList));

        callback.fragment.countryCode = callback.country;
        callback.fragment.refreshUi();
        callback.fragment.hideProgress();
    }
}
