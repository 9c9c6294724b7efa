/*
 * Shows the asset data stored on a device connected over Bluetooth LE. `onCreate` sets up the
 * action bar and looks up the views. Each `onStart` shows a progress dialog and asks `bleManager`
 * to read the asset name, asset ID, registration URL and tenant. On success the values are taken
 * from the `DeviceParameter` constants and shown on the UI thread. The asset name decides whether
 * the data panel or the "not available" panel is shown, and the dialog is closed on both success
 * and error.
 */
package com.siemens.configapp.activity.commissionSettings;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ResultCallback;

public class AssetInfoActivity extends BaseActivity {


    private TextView assetIdView;
    private TextView assetNameView;
    private TextView tenantView;
    private TextView baseUrlView;
    private LinearLayout dataNotAvailableLayout;
    private LinearLayout onboardingDataLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asset_info);
        initViews();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setTitle(R.string.activity_asset_info_title);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // These lookups must happen in `onCreate`, after `setContentView`, because the success
        // callback in `onStart` writes to these views.
        assetIdView = findViewById(R.id.tfAssetId);
        assetNameView = findViewById(R.id.tfAssetName);
        tenantView = findViewById(R.id.tfTenant);
        baseUrlView = findViewById(R.id.tfBaseUrl);

        dataNotAvailableLayout = findViewById(R.id.info_data_not_available);
        onboardingDataLayout = findViewById(R.id.onboar_data_layout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_menu, menu);
        return true;
    }


    /**
     * Intentionally empty: a change in connectivity does nothing on this screen.
     */
    @Override
    protected void onConnectivityChanged(boolean connected) {
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every `onStart`, so the values are read again from the device each time the
        // screen comes back into view.
        showProgressDialog(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message);
        // The callback carries no data; after `onSuccess` the values are read from each
        // `DeviceParameter` constant through `getValue()`.
        bleManager.read(new DeviceParameter[]{DeviceParameter.ASSET_NAME,DeviceParameter.ASSET_ID,DeviceParameter.REGISTRATION_URL,DeviceParameter.TENANT}, new ResultCallback() {
            @Override
            public void onSuccess() {
                // View updates are posted with `runOnUiThread`, because views may only be changed
                // on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        assetNameView.setText((String) DeviceParameter.ASSET_NAME.getValue());
                        assetIdView.setText((String) DeviceParameter.ASSET_ID.getValue());
                        tenantView.setText((String) DeviceParameter.TENANT.getValue());
                        baseUrlView.setText((String) DeviceParameter.REGISTRATION_URL.getValue());

                        // A null or empty asset name counts as "no onboarding data": only the "not
                        // available" panel is shown. Any other name, even a single character,
                        // shows the data panel.
                        if (DeviceParameter.ASSET_NAME.getValue() == null || ((String) DeviceParameter.ASSET_NAME.getValue()).isEmpty()){

                            dataNotAvailableLayout.setVisibility(View.VISIBLE);
                            onboardingDataLayout.setVisibility(View.GONE);
                        }else {
                            onboardingDataLayout.setVisibility(View.VISIBLE);
                            dataNotAvailableLayout.setVisibility(View.GONE);
                        }
                    }
                });

                // This is called outside the posted `Runnable`, so the dialog may close before the
                // views are filled in.
                dismissProgressDialog();
            }

            @Override
            public void onError(BleError e) {
                // On error only the dialog is closed; the text views and panels keep whatever they
                // showed before.
                dismissProgressDialog();
            }
        });
    }
}//end of class
