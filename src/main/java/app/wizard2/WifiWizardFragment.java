/*
 * Wizard page where the user picks a regulatory country and a WiFi network for the device over
 * BLE. On first start it reads the stored country code, current SSID and encryption from the
 * device, preselects the spinner and treats the device as connected when an SSID is present.
 * Picking a country writes it to the device at once through CountrySyncCallback, and countryCode
 * is set only after that write succeeds. The choose button loads the scan list, and picking a row
 * leads through an open-network warning or a password dialog to connectWifi. Next is enabled only
 * when countryCode is set and wifiConnected is true, and pressing it copies the country into the
 * wizard's asset data.
 */
package app.wizard2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ResultCallback;
import com.siemens.lib_ble_v2.ResultListener;
import com.siemens.lib_ble_v2.WifiInfo2;

import java.util.List;

import app.config.ProgressDialogs;
import app.dialog.InfoDialog;
import app.motor.Asset;
import app.motor.AssetRegistration;
import app.motor.BoxReplacement;
import app.ui.WifiOtherDialog;
import app.ui.WifiPasswordDialog;
import app.util.LoggingState;
import app.util2.AppUtils;
import app.wizard.CountryAdapter;
import app.wizard.WifiListAdapter;
import regulatory.CountryCode;
import regulatory.StateHolder;

public class WifiWizardFragment extends WizardFragment {

    private ImageView reloadImage;
    private Spinner countrySpinner;
    private LinearLayout wifiListLayout;
    private Button chooseWlanButton;
    private Button testWlanButton;
    private ListView wifiListView;
    /**
     * Package-private so ListUpdateTask can put a reloaded list into it.
     */
    WifiListAdapter wifiAdapter;
    private CountryAdapter countryAdapter;
    /**
     * Last country picked in the spinner; unlike countryCode it is set before the device confirms
     * the write.
     */
    private CountryCode selectedCountry;
    /**
     * Network the device reports as current, read in onFirstStart and used to preselect the
     * adapter row.
     */
    private String currentSsid;
    private String currentEncryption;
    private WifiWizardFragment instance;
    private boolean scanAllowed = true;
    /**
     * True once the choose button has loaded a scan list; cleared on Previous and Next so the list
     * is fetched again when the page is shown again.
     */
    private boolean listLoaded = false;
    private int pendingCount = 0;
    /**
     * Read by CountrySyncCallback to decide whether a successful country write is followed by a
     * WiFi list reload.
     */
    boolean syncRequested = false;
    private boolean busy = false;
    /**
     * Country the device has confirmed, either read in onFirstStart or set by a successful write;
     * refreshUi uses it to enable the choose button and Next.
     */
    CountryCode countryCode = null;
    private boolean loading = false;
    /**
     * True after a successful setWifi or when the device reports a non-empty current SSID; the
     * second condition for enabling Next.
     */
    private boolean wifiConnected = false;

    /**
     * Spinner listener: any non-null item is written to the device right away, while countryCode
     * changes only when the write callback succeeds.
     */
    private AdapterView.OnItemSelectedListener countrySelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            CountryCode country = countryAdapter.getItem(position);
            if (country != null) {
                // send country code immediately to the device via ble
                sendCountryCode(country);

                selectedCountry = country;
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    /**
     * Posts the enabled states to the UI thread. Example: a country with no connection enables the
     * choose button and disables Next; a country plus a connection enables Next.
     */
    final void refreshUi() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chooseWlanButton.setEnabled(countryCode != null);

                if (countryCode != null && wifiConnected) {
                    enableNext();
                } else {
                    disableNext();
                }
            }
        });
    }

    /**
     * Reads the ISO code the app saved; returns null when none is stored, otherwise whatever
     * CountryCode.fromCode gives for it.
     */
    private CountryCode loadSavedCountry() {
        CountryCode result = null;

        String code = AppUtils.getCountryIso(AppConfig.appContext);

        if (code != null) {
            result = CountryCode.fromCode(code);
        }

        return result;
    }

    private StateHolder statusStore = new StateHolder();
    private LoggingState wizardState = new LoggingState();


    /**
     * Writes a one-entry parameter array holding the country's packed code as a decimal string;
     * the progress stays up until CountrySyncCallback or WifiListCallback hides it.
     */
    private void sendCountryCode(final CountryCode country) {

        DeviceParameter[] deviceParams = new DeviceParameter[1];
        deviceParams[0] = DeviceParameter.COUNTRYCODE;

        // The value is set on the DeviceParameter.COUNTRYCODE constant itself, which onFirstStart
        // also reads through getValue.
        deviceParams[0].setValue("" + country.getPackedCode());
        showProgress(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
        bleClient.writeDataQueue(deviceParams, new CountrySyncCallback(this, country));
    }


    /**
     * Sends SSID, password and encryption to the device. Success sets wifiConnected, switches the
     * adapter to the check icon and marks WiFi available on the version object; failure does the
     * opposite and shows a message matched to the error.
     */
    private void connectWifi(String ssid, String password, String encryption) {
        showProgress(getString(R.string.dlg_wificfg_wait_finishing));

        bleClient.setWifi(ssid, password, encryption,
                new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        // Set before refreshUi so the posted refresh can enable Next.
                        wifiConnected = true;
                        refreshUi();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                wifiAdapter.useCheckIcon();
                                wifiAdapter.notifyDataSetChanged();
                                hideProgress();
                                bleClient.getVersion().setWifiAvailable(true);
                                showMessage(getString(R.string.dlg_wificfg_success), InfoDialog.IconType.DEFAULT);
                            }
                        });
                    }

                    @Override
                    public void onError(final BleError error) {
                        wifiConnected = false;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                wifiAdapter.useErrorIcon();
                                wifiAdapter.notifyDataSetChanged();
                                hideProgress();
                                bleClient.getVersion().setWifiAvailable(false);
                                // WIFI_NOT_AVAILABLE gets its own warning; every other error
                                // shares the generic configuration error text.
                                if (error == BleError.WIFI_NOT_AVAILABLE) {
                                    showMessage(getString(R.string.dlg_sync_ms_wifi_not_available), InfoDialog.IconType.WARNING);
                                } else {
                                    showMessage(getString(R.string.dlg_wificfg_err), InfoDialog.IconType.WARNING);
                                }
                                // Refreshing after the failure disables Next again if an earlier
                                // connection had enabled it.
                                refreshUi();
                            }
                        });


                    }
                });


    }

    /**
     * Asks for confirmation before joining a network without a password; the listener runs only on
     * OK, and Cancel has no listener attached.
     */
    private void showOpenNetworkWarning(View.OnClickListener listener) {
        InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(getContext());
        builder.setTitle((R.string.dlg_wificfg_title));
        builder.setMessage((R.string.dlg_wificfg_warning_open));
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeText(android.R.string.cancel);
        builder.setIconType(InfoDialog.IconType.WARNING);
        builder.build().show();
    }


    /**
     * Dialog for a network the user types in. On Connect the adapter shows only the selection,
     * reload is hidden, the choose button reappears, and the entered SSID, password and encryption
     * go to connectWifi.
     */
    private void showPasswordDialog() {
        final WifiOtherDialog dialog = new WifiOtherDialog(getContext());
        dialog.show();
        dialog.getConnectButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                wifiAdapter.showSelectedOnly();
                reloadImage.setVisibility(View.INVISIBLE);
                chooseWlanButton.setVisibility(View.VISIBLE);
                dialog.dismiss();

                final String ssid = dialog.getSsid();
                final String password = dialog.getPassword();
                final String encryption = dialog.getEncryption();

                connectWifi(ssid, password, encryption);

            }
        });


    }

    /**
     * A null icon falls back to DEFAULT; the dialog always uses the WiFi configuration title and
     * has an OK button.
     */
    final void showMessage(String message, InfoDialog.IconType icon) {

        InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(getContext());
        builder.setTitle(getString(R.string.dlg_wificfg_title));
        builder.setIconType((icon == null) ? InfoDialog.IconType.DEFAULT : icon);
        builder.setMessage(message);
        builder.setPositiveText(android.R.string.ok);
        builder.build().show();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Turns the device's packed country string into a CountryCode. Null or empty input returns
     * null, as does a number fromPackedCode does not recognise; text that is not an integer makes
     * parseInt throw NumberFormatException. A match is looked up twice.
     */
    public CountryCode findCountryByCode(String code) {
        if (code != null) {
            if (!code.isEmpty() && CountryCode.fromPackedCode(Integer.parseInt(code)) != null) {
                return CountryCode.fromPackedCode(Integer.parseInt(code));
            }
        }
        return null;
    }



    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPrevious() {
        // Cleared so the scan list is fetched again when the user comes back.
        this.listLoaded = false;

        wizardActivity.goToPreviousPage();
    }

    @Override
    protected void onFirstStart() {

        // Shows progress and sets the adapter icon from the cached WiFi availability, then reads
        // country code, current SSID and current encryption in one request.
        showProgress(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));

        if (!bleClient.getVersion().isWifiAvailable()) {
            wifiAdapter.useErrorIcon();
        } else {
            wifiAdapter.useCheckIcon();
        }

        bleClient.read(new DeviceParameter[]{DeviceParameter.COUNTRYCODE, DeviceParameter.CURRENT_SSID, DeviceParameter.CURRENT_ENCRYPTION}, new ResultCallback() {
            @Override
            public void onError(BleError error) {
                // Any read error ends in the general error dialog, and the page is left without a
                // country.
                wizardActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        showMessage(getString(R.string.wizard_error_general_message), InfoDialog.IconType.WARNING);
                    }
                });
            }

            @Override
            public void onSuccess() {

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A missing or unknown country hides the WiFi list layout; a known one is
                        // stored as countryCode and selected in the spinner.
                        if (findCountryByCode((String) DeviceParameter.COUNTRYCODE.getValue()) == null) {
                            wifiListLayout.setVisibility(View.GONE);
                        } else {
                            countryCode = findCountryByCode((String) DeviceParameter.COUNTRYCODE.getValue());
                            // Selects without animation; the spinner position is the country's
                            // index plus two, so index 5 selects position 7.
                            countrySpinner.setSelection(findCountryByCode((String) DeviceParameter.COUNTRYCODE.getValue()).getIndex() + 2, false);
                        }
                        refreshUi();
                    }
                });

                // Read outside the posted runnable; the runnable below takes them from these
                // fields.
                currentSsid = (String) DeviceParameter.CURRENT_SSID.getValue();
                currentEncryption = (String) DeviceParameter.CURRENT_ENCRYPTION.getValue();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wifiAdapter.selectWifi(currentSsid, currentEncryption, -73);
                        chooseWlanButton.setVisibility(View.VISIBLE);
                        wifiAdapter.notifyDataSetChanged();

                        // A null or empty SSID means the device has no network yet: it picks the
                        // alternative button text and keeps Next disabled.
                        if (currentSsid == null || currentSsid.isEmpty()) {
                            wifiConnected = false;
                            chooseWlanButton.setText(R.string.wizard_fragment_wifi_choose_network2);
                        } else {
                            wifiConnected = true;
                            chooseWlanButton.setText(R.string.wizard_fragment_wifi_choose_network);
                        }
                        refreshUi();
                        hideProgress();
                    }
                });


            }
        });

    }


    /**
     * Replaces the site or asset in the wizard data with a new Asset and, when a country was
     * picked in the spinner, copies countryCode's code into it; other wizard data types go to the
     * next page unchanged.
     */
    @Override
    public void onNextPressed() {

        listLoaded = false;
        if (wizardData instanceof AssetRegistration) {
            ((AssetRegistration) wizardData).setSite(new Asset());
            if (selectedCountry != null) {
                (((AssetRegistration) wizardData).getSite()).setCountry(countryCode.getCode());
            }
        } else if (wizardData instanceof BoxReplacement) {
            ((BoxReplacement) wizardData).setAsset(new Asset());

            if (selectedCountry != null) {
                (((BoxReplacement) wizardData).getAsset()).setCountry(countryCode.getCode());
            }
        }
        wizardActivity.goToNextPage();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        instance = this;

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.wizard_fragment_wifi, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        chooseWlanButton = (Button) rootView.findViewById(R.id.btnChooseWlan);
        testWlanButton = (Button) rootView.findViewById(R.id.btnTestWlan);
        // The test button is hidden, though its click handler is still attached below.
        testWlanButton.setVisibility(View.GONE);
        wifiListLayout = (LinearLayout) rootView.findViewById(R.id.llWifiList);

        countrySpinner = (Spinner) rootView.findViewById(R.id.spCountry);
        reloadImage = (ImageView) rootView.findViewById(R.id.imReload);

        wifiAdapter = new WifiListAdapter(getContext());
        wifiListView = (ListView) rootView.findViewById(R.id.wifi_list_view);
        wifiListView.setAdapter(wifiAdapter);

        countryAdapter = new CountryAdapter(getContext(), null);

        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setOnItemSelectedListener(countrySelectedListener);

        // load application saved value (country code)
        countryAdapter.setSelectedCountry(loadSavedCountry());

        // Reload is shown only when a scan list was loaded earlier.
        if (this.listLoaded) {
            reloadImage.setVisibility(View.VISIBLE);
        } else {
            reloadImage.setVisibility(View.INVISIBLE);
        }

        // Reload scans again only once a country is confirmed; unlike the choose button it leaves
        // listLoaded unchanged and warns only on WIFI_NOT_AVAILABLE.
        reloadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (countryCode != null) {
                    showProgress(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
                    bleClient.loadVisibleWifi(new ResultListener() {

                        @Override
                        public void onError(BleError error) {
                            hideProgress();
                            if (error == BleError.WIFI_NOT_AVAILABLE) {
                                wizardActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showMessage(getString(R.string.dlg_sync_ms_wifi_not_available), InfoDialog.IconType.WARNING);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onSuccess(final List wifiList) {
                            hideProgress();

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    wifiAdapter.setWifiList(wifiList);
                                    chooseWlanButton.setVisibility(View.GONE);
                                }
                            });
                        }
                    });
                }
            }
        });


        // Clicks are ignored while the adapter shows only the chosen network.
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Marks the selected item
                if (!wifiAdapter.isSelectedOnly()) {
                    wifiAdapter.selectPosition(position);

                    // Every row but the last is a scanned network, and the last opens the manual
                    // entry dialog. Example: with 4 rows, positions 0 to 2 connect to scanned
                    // networks, and position 3 calls showPasswordDialog.
                    if (position < wifiAdapter.getCount() - 1) {

                        final String ssid = ((WifiInfo2) wifiAdapter.getItem(position)).getSsid();
                        final String encryption = ((WifiInfo2) wifiAdapter.getItem(position)).getEncryption();
                        // Encryption "open", in any letter case, goes through the warning with an
                        // empty password; anything else asks for a password.
                        if (((WifiInfo2) wifiAdapter.getItem(position)).getEncryption().equalsIgnoreCase("open")) {
                            // notify user: open wifi selected.
                            showOpenNetworkWarning(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    wifiAdapter.showSelectedOnly();
                                    reloadImage.setVisibility(View.INVISIBLE);
                                    chooseWlanButton.setVisibility(View.VISIBLE);
                                    connectWifi(ssid, "", encryption);
                                }
                            });
                        } else {
                            final WifiPasswordDialog dialog = new WifiPasswordDialog(getContext(), ((WifiInfo2) wifiAdapter.getItem(position)).getSsid());

                            dialog.show();
                            // Cancel clears the selected row so another one can be picked.
                            dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    wifiAdapter.clearSelection();
                                }
                            });
                            dialog.getConnectButton().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // After Connect the list collapses to the selection, and the
                                    // choose button returns so the user can pick again.
                                    wifiAdapter.showSelectedOnly();
                                    reloadImage.setVisibility(View.INVISIBLE);
                                    chooseWlanButton.setVisibility(View.VISIBLE);
                                    dialog.dismiss();
                                    final String password = dialog.getPassword();
                                    connectWifi(ssid, password, encryption);

                                }
                            });
                        }
                    } else {
                        showPasswordDialog();
                    }
                }
            }
        });

        chooseWlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The scan is requested only while listLoaded is false.
                if (!listLoaded) {
                    showProgress(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
                    bleClient.loadVisibleWifi(new ResultListener() {
                        @Override
                        public void onError(final BleError error) {
                            hideProgress();
                            wizardActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (error == BleError.WIFI_NOT_AVAILABLE) {
                                        showMessage(getString(R.string.dlg_sync_ms_wifi_not_available), InfoDialog.IconType.WARNING);
                                    } else {
                                        showMessage(getString(R.string.dlg_wificfg_err), InfoDialog.IconType.WARNING);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSuccess(final List wifiList) {
                            hideProgress();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // listLoaded is set only on success, so a failed scan is
                                    // retried on the next click.
                                    listLoaded = true;
                                    wifiAdapter.setWifiList(wifiList);
                                    chooseWlanButton.setVisibility(View.GONE);
                                    wifiListLayout.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    });
                }
                // Runs whether or not a scan was requested: it switches the adapter to the scan
                // list, hides the choose button and shows reload, even before a new list arrives.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        wifiAdapter.showScanList();
                        chooseWlanButton.setVisibility(View.GONE);
                        reloadImage.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        testWlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks the user to confirm the selected item; confirming collapses the list to the
                // selection, and failure clears it.
                ProgressDialogs.showConfirmation(getContext(), wifiAdapter.getSelectedItem(), new ProgressDialogs.ResultCallback() {
                    @Override
                    public void onSuccess() {
                        wifiAdapter.showSelectedOnly();
                        chooseWlanButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailure() {
                        wifiAdapter.clearSelection();
                    }
                });
            }
        });

        return rootView;
    }
}
