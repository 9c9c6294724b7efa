/*
 * Lets the user pick a regulatory country and a WiFi network for a device reached over BLE, then
 * sends the chosen credentials to it. On start it registers a connection listener that shows a
 * disconnect dialog, reads the device's country code, current SSID and encryption, sets the
 * country spinner and marks the current network in the list. A country selection writes its packed
 * code to the device through fetchWifiList, which then scans for networks once scanRequested is
 * set. Tapping a list entry, or the last entry for a hidden network, ends in connectWifi, which
 * shows the outcome and records WiFi availability on the device version object that onStart reads
 * for the list icon.
 */
package com.siemens.configapp.activity.commissionSettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.HelpActivity;
import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.ConnectionListener;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ResultCallback;
import com.siemens.lib_ble_v2.ResultListener;
import com.siemens.lib_ble_v2.WifiInfo2;

import app.helper.DialogHelper;
import app.dialog.InfoDialog;
import app.ui.WifiOtherDialog;
import app.ui.WifiPasswordDialog;
import app.util.LoggingState;
import app.util2.AppUtils;
import app.wizard.CountryAdapter;
import app.wizard.WifiListAdapter;
import regulatory.CountryCode;
import regulatory.StateHolder;

import java.util.List;

public class WifiActivity extends BaseActivity {

    private Spinner countrySpinner;
    private Button chooseWlanButton, testWlanButton;
    private ImageView reloadImage, helpImage;
    private ListView lv_wifis;

    private boolean init = true;
    /**
     * Only read here: when true, the choose button skips its scan and the reload icon starts
     * visible.
     */
    private boolean isWifiScanned = false;

    /**
     * Set by the reload and choose buttons; once set it stays set, so every later country write in
     * fetchWifiList is also followed by a network scan.
     */
    private boolean scanRequested = false;

    private boolean isConfig = false;

    private StateHolder configStore = new StateHolder();
    private LoggingState configHolder = new LoggingState();

    /**
     * Holds the scanned networks plus a trailing entry that opens the hidden-network dialog, and
     * can switch between the full scan list and the selected network only.
     */
    private WifiListAdapter adapter;

    private CountryAdapter countryAdapter;

    private boolean requestCancelled = false;
    /**
     * Replaced on each onStart and removed in onDestroy, so this activity keeps at most one
     * listener registered with bleManager.
     */
    private ConnectionListener connectionListener;

    /**
     * Filled from the device read in onStart; an SSID of "[]" means the device has no WiFi
     * connection.
     */
    private String curSsid;
    private String curEncryption;

    /**
     * ISO code chosen in the spinner, or "" for the prompt row; fetchWifiList turns it into the
     * packed code it writes, or "0" when it is null or empty.
     */
    private String countryCode;
    private int currentCc = 0;

    /**
     * Returns a CountryCode element for the currently stored country ISO code
     */
    private CountryCode getStoredCountry() {
        // fetch currently used country
        String code = AppUtils.getCountryIso(AppConfig.appContext);
        // When no ISO code is stored, null is returned and later passed on to
        // countryAdapter.selectCountry.
        if (code != null) {
            return CountryCode.fromCode(code);
        }
        return null;
    }

    /**
     * The ISO code of the country at a spinner position, "" for the prompt row (no country).
     */
    private String countryCodeAt(int position) {
        CountryCode country = countryAdapter.getItem(position);
        // The result is stored in countryCode, so choosing the prompt row makes fetchWifiList
        // write "0" to the device.
        return country != null ? country.getCode() : "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);

        initViews();

        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setTitle(R.string.activity_wifi_title);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        helpImage = findViewById(R.id.imHelp);
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp();
            }
        });

        chooseWlanButton = findViewById(R.id.btnChooseWlan);
        testWlanButton = findViewById(R.id.btnTestWlan);
        testWlanButton.setVisibility(View.GONE);
        countrySpinner = findViewById(R.id.spCountry);
        reloadImage = findViewById(R.id.imReload);

        adapter = new WifiListAdapter(this);
        lv_wifis = findViewById(R.id.wifi_list_view);
        lv_wifis.setAdapter(adapter);
        // Force "current" Wifi SSID
        adapter.selectWifi("[]", "Open", -73);
        adapter.notifyDataSetChanged();

        countryAdapter = new CountryAdapter(this, null);
        countrySpinner.setAdapter(countryAdapter);

        // The reload icon stays hidden until the user has asked for the scan list, since before
        // that there is nothing to reload.
        if (isWifiScanned)
            reloadImage.setVisibility(View.VISIBLE);
        else
            reloadImage.setVisibility(View.INVISIBLE);

        reloadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reload takes the spinner's current country, writes it to the device again and
                // rescans, because scanRequested is now set.
                scanRequested = true;
                int c = countrySpinner.getSelectedItemPosition();
                // The country adapter lists CountryCode.values() in order after its header rows.
                countryCode = countryCodeAt(c);

                fetchWifiList();
            }
        });

        chooseWlanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A scan is started only the first time, but the list switches to the scan view on
                // every click; setWifiList fills it later, when the scan result arrives.
                if (!isWifiScanned) {
                    scanRequested = true;
                    int c = countrySpinner.getSelectedItemPosition();
                    countryCode = countryCodeAt(c);

                    fetchWifiList();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.showScanList();
                        chooseWlanButton.setVisibility(View.GONE);
                        reloadImage.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        if (isWifiScanned)
            reloadImage.setVisibility(View.VISIBLE);
        else
            reloadImage.setVisibility(View.INVISIBLE);

        lv_wifis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // since we craft a fake wifiinfo to force a SSID, we use this to "disable" this
                // item temporarily
                if (adapter.isSelectedOnly())
                    return;

                // Highlights the tapped row before any dialog opens; cancelling the password
                // dialog clears it again.
                adapter.selectPosition(position);
                // the last entry opens the hidden network dialog
                if (position < adapter.getCount()-1) {
                    final String ssid = ((WifiInfo2) adapter.getItem(position)).getSsid();
                    final String encryption = ((WifiInfo2) adapter.getItem(position)).getEncryption();
                    // Worked case: with three scanned networks the adapter count is 4, so
                    // positions 0 to 2 are networks and position 3 opens the hidden-network
                    // dialog. Open networks connect at once with an empty password; any other
                    // encryption asks for a password first.
                    if (((WifiInfo2) adapter.getItem(position)).getEncryption().equalsIgnoreCase("open")) {
                        adapter.showSelectedOnly();
                        reloadImage.setVisibility(View.INVISIBLE);
                        chooseWlanButton.setVisibility(View.VISIBLE);
                        connectWifi(ssid, "", encryption);
                    } else {
                        final WifiPasswordDialog dialog = new WifiPasswordDialog(WifiActivity.this, ((WifiInfo2) adapter.getItem(position)).getSsid());
                        dialog.show();
                        dialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                adapter.clearSelection();
                            }
                        });
                        dialog.getConnectButton().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Collapses the list to the chosen network and shows the choose
                                // button again, so the user can go back to the full list if the
                                // connection fails.
                                adapter.showSelectedOnly();
                                reloadImage.setVisibility(View.INVISIBLE);
                                chooseWlanButton.setVisibility(View.VISIBLE);
                                dialog.dismiss();

                                connectWifi(ssid, dialog.getPassword(), encryption);
                            }
                        });
                    }
                } else
                    showHiddenNetworkDialog();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.user_menu, menu);
        return true;
    }

    @Override
    protected void onConnectivityChanged(boolean isConnected) {
        // nothing to do
    }

    @Override
    public void onStart() {
        super.onStart();

        // This progress dialog is closed by the device read callback below, on success and on
        // error alike.
        showProgressDialog(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message);

        // listen to device state changes so we can monitor disconnects and
        // related cases
        if (connectionListener != null) {
            bleManager.removeListener(connectionListener);
        }
        connectionListener = new ConnectionListener() {
            @Override
            public void onDisconnected() {

            }

            @Override
            public void onStateChanged(ConnectionListener.ConnectionState connectionState, ConnectionListener.ConnectionState previous) {
                switch (connectionState) {
                    case DISCONNECTING:
                    case DISCONNECTED:
                        // Both DISCONNECTING and DISCONNECTED lead to the same dialog; the
                        // isFinishing check keeps it from opening on an activity that is already
                        // closing.
                        if (!isFinishing()) {
                            // show the disconnect dialog, closing it finishes this activity
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.showDisconnectedDialog(
                                            WifiActivity.this,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    finish();
                                                }
                                            });
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onLoginFinished() {

            }
        };
        bleManager.addListener(connectionListener);

        // The three parameters are read in one request; onSuccess then takes their values from the
        // DeviceParameter constants through getValue.
        bleManager.read(new DeviceParameter[] {DeviceParameter.COUNTRYCODE, DeviceParameter.CURRENT_SSID, DeviceParameter.CURRENT_ENCRYPTION}, new ResultCallback() {
            @Override
            public void onSuccess() {
                // got current country code from device
                DeviceParameter param = DeviceParameter.COUNTRYCODE;

                // Integer.parseInt throws if the stored value is not a decimal string. A packed
                // value of 0, or one that is no known country, maps to spinner position 0. Any other
                // value is unpacked to an ISO code and then turned into its spinner index.
                if (Integer.parseInt((String) param.getValue()) == 0
                        || CountryCode.fromPackedCode(Integer.parseInt((String) param.getValue())) == null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            countrySpinner.setSelection(0);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The spinner index is the code's position in CountryCode order plus
                            // CountryAdapter.HEADER_ROWS; for example, index 2 with HEADER_ROWS of
                            // 1 gives selection 3. Passing false selects the row without
                            // animation.
                            countrySpinner.setSelection(CountryCode.indexOfCode(CountryCode.fromPackedCode((Integer.parseInt((String) DeviceParameter.COUNTRYCODE.getValue()))).getCode()) + CountryAdapter.HEADER_ROWS, false);
                        }
                    });
                }

                // Set only after a successful read, so country changes reach the device only once
                // its current code is known. Every selection, including the prompt row, rewrites
                // the country and rescans once scanRequested is set.
                countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String cc = countryCodeAt(position);
                        countryCode = cc;
                        fetchWifiList();

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hands the app's stored country, or null when none is stored, to the
                        // adapter.
                        countryAdapter.selectCountry(getStoredCountry());
                    }
                });

                // Current SSID "[]" in WifiList indicates that the device is not connected
                curSsid = (String) DeviceParameter.CURRENT_SSID.getValue();
                curEncryption = (String) DeviceParameter.CURRENT_ENCRYPTION.getValue();
                // Replaces the "[]" entry with the device's current network and shows the choose
                // button, which the list needs before the user can start a scan.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.selectWifi(curSsid, curEncryption, -73);
                        chooseWlanButton.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                    }
                });

                dismissProgressDialog();
            }

            @Override
            public void onError(BleError bleError) {
                // After a failed read no spinner listener is set, so country changes are not
                // written to the device, and the list keeps its "[]" entry.
                dismissProgressDialog();
            }
        });
        // This uses the availability flag as it is now, not the result of the read above, which is
        // still pending; connectWifi updates the flag after each attempt.
        if (bleManager.getVersion().isWifiAvailable() == false) {
            adapter.useErrorIcon();
        } else {
            adapter.useCheckIcon();
        }
    }

    /**
     * Sends the country code to the device and, if a scan was requested, fetches the
     * available WiFi networks.
     */
    private void fetchWifiList() {
        // Example: a null or empty countryCode writes "0", meaning no country; any other code
        // writes its packed code as a decimal string.
        String val = "0";
        if ((countryCode != null) && !countryCode.isEmpty())
            val = ("" + CountryCode.fromCode(countryCode).getPackedCode());

        final DeviceParameter param = DeviceParameter.COUNTRYCODE;
        // COUNTRYCODE is a shared constant whose value onStart also reads, so a failed write puts
        // the earlier value back instead of keeping one the device never received.
        final Object previousValue = param.getValue();
        param.setValue(val);

        showProgressDialog(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message);
        bleManager.writeDataQueue(new DeviceParameter[]{param}, new ResultCallback() {

            @Override
            public void onError(BleError bleError) {
                param.setValue(previousValue);
                dismissProgressDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showToast(WifiActivity.this, R.string.device_credentials_change_failed);
                    }
                });
            }

            @Override
            public void onSuccess() {
                // The scan starts only after the device has accepted the country write; without a
                // scan request the write alone ends the progress dialog.
                if (scanRequested) {
                    bleManager.loadVisibleWifi(new ResultListener() {
                        @Override
                        public void onError(final BleError bleError) {
                            dismissProgressDialog();
                            // Only WIFI_NOT_AVAILABLE shows a message; any other scan error just
                            // closes the progress dialog.
                            if (bleError == BleError.WIFI_NOT_AVAILABLE) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showMessage(getString(R.string.dlg_sync_ms_wifi_not_available), InfoDialog.IconType.WARNING);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onSuccess(final List wifis) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The list is changed on the UI thread, while the progress
                                    // dialog is closed from the callback thread.
                                    adapter.setWifiList(wifis);
                                }
                            });
                            dismissProgressDialog();
                        }

                    });
                } else
                    dismissProgressDialog();
            }
        });
    }


    /**
     * Sends the credentials to the device, with an empty password for open networks. Success and
     * failure both set the list icon and the version's WiFi flag, which onStart later reads to
     * pick the icon.
     */
    private void connectWifi(String ssid, String password, String encryption) {
        showProgressDialogWithMessage(getString(R.string.dlg_wificfg_wait_finishing));
        // start WiFi connection
        bleManager.setWifi(ssid, password, encryption, new ResultCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.useCheckIcon();
                        dismissProgressDialog();
                        bleManager.getVersion().setWifiAvailable(true);
                        showMessage(getString(R.string.dlg_wificfg_success), InfoDialog.IconType.DEFAULT);
                    }
                });
            }

            @Override
            public void onError(final BleError bleError) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.useErrorIcon();
                        adapter.notifyDataSetChanged();
                        dismissProgressDialog();
                        bleManager.getVersion().setWifiAvailable(false);
                        // WIFI_NOT_AVAILABLE gets its own message; every other error gets the
                        // generic configuration error text.
                        if (bleError == BleError.WIFI_NOT_AVAILABLE)
                            showMessage(getString(R.string.dlg_sync_ms_wifi_not_available), InfoDialog.IconType.WARNING);
                        else
                            showMessage(getString(R.string.dlg_wificfg_err), InfoDialog.IconType.WARNING);
                    }
                });
            }
        });
    }

    private void openHelp() {
        Intent settingsIntent = new Intent(WifiActivity.this, HelpActivity.class);
        // The "PAGE" extra tells HelpActivity to open on its WiFi settings page.
        settingsIntent.putExtra("PAGE", HelpActivity.HelpPage.WIFI_SETTINGS);
        WifiActivity.this.startActivity(settingsIntent);
    }

    private void showHiddenNetworkDialog() {
        // Skips the dialog while the activity is finishing, since a dialog cannot be shown on a
        // closing window.
        if (isFinishing())
            return;
        final WifiOtherDialog dialog = new WifiOtherDialog(WifiActivity.this);
        dialog.show();
        dialog.getConnectButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // SSID, password and encryption come from what the user typed, and the list
                // switches to selected-only just as it does for a network picked from the scan.
                adapter.showSelectedOnly();
                reloadImage.setVisibility(View.INVISIBLE);
                chooseWlanButton.setVisibility(View.VISIBLE);

                dialog.dismiss();

                connectWifi(dialog.getSsid(), dialog.getPassword(), dialog.getEncryption());
            }
        });
    }

    private void showMessage(String message, InfoDialog.IconType iconType) {
        // The guard matters because this runs from BLE callbacks that can arrive after the
        // activity has begun to close.
        if (isFinishing())
            return;
        InfoDialog.InfoDialogBuilder infoDialogBuilder = new InfoDialog.InfoDialogBuilder(WifiActivity.this);
        infoDialogBuilder.setTitle(getString(R.string.dlg_wificfg_title));
        // A null icon type falls back to DEFAULT, so callers may pass null.
        infoDialogBuilder.setIconType(iconType != null ? iconType : InfoDialog.IconType.DEFAULT);
        infoDialogBuilder.setMessage(message);
        infoDialogBuilder.setPositiveText(android.R.string.ok);
        infoDialogBuilder.build().show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops bleManager from calling into this destroyed activity on later
        // connection state changes.
        if (connectionListener != null) {
            bleManager.removeListener(connectionListener);
        }
    }
}
