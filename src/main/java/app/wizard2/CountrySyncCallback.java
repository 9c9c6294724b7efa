/*
 * Handles the device's reply to a country-code write: on success it either reloads the visible
 * WiFi list or saves the country on the fragment, and on error it only hides the progress and
 * refreshes the UI.
 */
package app.wizard2;

import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.ResultCallback;

import regulatory.CountryCode;

// result of sending the selected country code to the device

class CountrySyncCallback implements ResultCallback {

    final WifiWizardFragment fragment;
    final CountryCode country;

    CountrySyncCallback(WifiWizardFragment fragment, CountryCode country) {
        this.fragment = fragment;
        this.country = country;
    }

    @Override
    public void onSuccess() {

        // When syncRequested is set, WifiListCallback saves the country after the list arrives.
        if (fragment.syncRequested) {

            fragment.bleClient.loadVisibleWifi(new WifiListCallback(this));
        } else {
            fragment.countryCode = this.country;
            fragment.hideProgress();
            fragment.refreshUi();

        }
    }

    @Override
    public void onError(BleError error) {
        fragment.hideProgress();
        fragment.refreshUi();
    }
}
