/*
 * Shows six factory parameters of a connected device and lets a user write new values or lock the
 * device over BLE. Each time the screen starts, onStart calls loadDeviceData, which reads the
 * parameters through bleManager and, on success, copies the values held on the DeviceParameter
 * constants into the read-only text views on the UI thread. The send button copies the six trimmed
 * inputs onto those same constants and queues them for writing, and the lock button calls
 * secureDevice. Both buttons show a progress dialog that each of their callbacks dismisses, and
 * failures appear as a toast. Views are looked up in onCreate, which runs before onStart, so
 * loadDeviceData finds them assigned.
 */
package com.siemens.configapp.activity.maintenancePages;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ResultCallback;

public class FactorySettings extends BaseActivity {
    /**
     * Read-only displays that loadDeviceData fills with the values read from the device, one per
     * parameter.
     */
    private TextView serialNumberView;
    private TextView mlfbView;
    private TextView prodDateView;
    private TextView prodSiteView;
    private TextView wifiMacView;
    private TextView bleMacView;
    /**
     * Edit fields whose trimmed text the send button writes to the device; they are not filled
     * from the read values.
     */
    private EditText serialNumberInput;
    private EditText mlfbInput;
    private EditText prodDateInput;
    private EditText prodSiteInput;
    private EditText wifiMacInput;
    private EditText bleMacInput;
    private View dividerView;
    private Button sendButton;
    private Button lockButton;

    @Override
    protected void onConnectivityChanged(boolean connected) {

    }

    /**
     * Reads all six parameters in one request; onSuccess receives no values and reads them from
     * the DeviceParameter constants instead.
     */
    protected void loadDeviceData() {
        showProgressDialog(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message);
        bleManager.read(
                new DeviceParameter[]{
                        DeviceParameter.SERIAL_NUMBER,
                        DeviceParameter.MLFB,
                        DeviceParameter.PROD_DATE,
                        DeviceParameter.PROD_SITE,
                        DeviceParameter.BLE_MAC,
                        DeviceParameter.WIFI_MAC
                },
                new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        // The callback may arrive off the UI thread, so the view updates are
                        // posted to it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Each value is cast to String, so a constant holding another type
                                // would throw ClassCastException here.
                                serialNumberView.setText((String) DeviceParameter.SERIAL_NUMBER.getValue());
                                mlfbView.setText((String) DeviceParameter.MLFB.getValue());
                                prodDateView.setText((String) DeviceParameter.PROD_DATE.getValue());
                                prodSiteView.setText((String) DeviceParameter.PROD_SITE.getValue());
                                wifiMacView.setText((String) DeviceParameter.WIFI_MAC.getValue());
                                bleMacView.setText((String) DeviceParameter.BLE_MAC.getValue());
                                if (((String) DeviceParameter.SERIAL_NUMBER.getValue()).isEmpty()) {

                                }
                            }
                        });
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(BleError error) {
                        // On a read error the dialog closes and the views keep their previous
                        // text; no message is shown.
                        dismissProgressDialog();
                    }
                }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory_settings);
        initViews();

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setTitle(R.string.fragment_system_sub_factory_title);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        serialNumberView = findViewById(R.id.tfSerialNumber);
        mlfbView = findViewById(R.id.tfMlfb);
        prodSiteView = findViewById(R.id.tfPsite);
        prodDateView = findViewById(R.id.tfPdate);
        bleMacView = findViewById(R.id.tfMacBle);
        wifiMacView = findViewById(R.id.tfMacWifi);

        serialNumberInput = findViewById(R.id.etSerial);
        mlfbInput = findViewById(R.id.etMlfb);
        prodSiteInput = findViewById(R.id.etProdSite);
        prodDateInput = findViewById(R.id.etProdDate);
        bleMacInput = findViewById(R.id.etBleMac);
        wifiMacInput = findViewById(R.id.etWifiMac);


        dividerView = findViewById(R.id.divBtn);
        sendButton = findViewById(R.id.btnSend);
        lockButton = findViewById(R.id.btnLock);

        sendButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                showProgressDialog(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message);

                // The array order fixes the indices used below: 0 SERIAL_NUMBER, 1 MLFB, 2
                // PROD_DATE, 3 PROD_SITE, 4 BLE_MAC, 5 WIFI_MAC; reordering one requires
                // reordering the other.
                DeviceParameter[] deviceParams = {
                        DeviceParameter.SERIAL_NUMBER,
                        DeviceParameter.MLFB,
                        DeviceParameter.PROD_DATE,
                        DeviceParameter.PROD_SITE,
                        DeviceParameter.BLE_MAC,
                        DeviceParameter.WIFI_MAC
                };

                // Values are trimmed but not validated, so an empty field is written as an empty
                // string; setting them on the shared constants also replaces what loadDeviceData
                // last read.
                deviceParams[0].setValue(serialNumberInput.getText().toString().trim());
                deviceParams[1].setValue(mlfbInput.getText().toString().trim());
                deviceParams[2].setValue(prodDateInput.getText().toString().trim());
                deviceParams[3].setValue(prodSiteInput.getText().toString().trim());
                deviceParams[4].setValue(bleMacInput.getText().toString().trim());
                deviceParams[5].setValue(wifiMacInput.getText().toString().trim());


                // All six values go through one write queue with a single callback; on success the
                // dialog closes without a toast, and on error the BleError's string form is
                // appended to "Failed ".
                bleManager.writeDataQueue(deviceParams, new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(BleError error) {
                        dismissProgressDialog();
                        showToast("Failed " + error);
                    }
                });
            }
        });


        // Calls secureDevice with no parameters; the outcome is reported only through the toast.
        lockButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                showProgressDialog(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message);
                bleManager.secureDevice(new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        dismissProgressDialog();
                        showToast("Success");
                    }

                    @Override
                    public void onError(BleError error) {
                        dismissProgressDialog();
                        showToast("Failed " + error);
                    }
                });

            }
        });
        setTitle(R.string.fragment_system_sub_factory_title);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity, but the event is still passed to the superclass,
        // whose return value is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * The write and lock results arrive on the BLE thread; the toast is shown on the UI thread.
     */
    private void showToast(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // FactorySettings.this is needed because inside the Runnable, this refers to the
                // Runnable, not a Context.
                Toast.makeText(FactorySettings.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs loadDeviceData every time the activity becomes visible, so returning to it re-reads the
     * device.
     */
    @Override
    public void onStart(){
        super.onStart();
        loadDeviceData();
    }
}
