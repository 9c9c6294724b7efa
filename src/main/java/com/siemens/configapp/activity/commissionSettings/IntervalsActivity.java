/*
 * Shows and edits two device intervals through two spinners: the measurement interval in minutes
 * and the sync interval in hours. It also shows the remaining battery time. Each start reads the
 * sync interval, sensor interval and battery time over BLE, and refreshIntervals turns the cached
 * second values into spinner entries. Picking an entry in either spinner writes both intervals
 * back in seconds and re-reads the battery time; if the write fails, the earlier cached values are
 * restored. Spinner listeners are attached only inside refreshIntervals, so no write can start
 * before the first refresh, and a battery level change also triggers a refresh.
 */
package com.siemens.configapp.activity.commissionSettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.HelpActivity;
import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ResultCallback;
import app.helper.DialogHelper;

/*
This class is used to display and edit the measurement settings.
 */

public class IntervalsActivity extends BaseActivity {

    private Spinner measureIntervalSpinner;
    private Spinner syncIntervalSpinner;
    private TextView batteryLeftText;
    private ImageView helpImage;
    private LinearLayout errorLayout;
    /**
     * Spinner positions are computed in refreshIntervals on the calling thread and applied later
     * in the runnable it posts to the UI thread.
     */
    private int syncIndex;
    private int measureIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intervals);
        initViews();

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setTitle(R.string.activity_intervals_title);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        this.helpImage = (ImageView) findViewById(R.id.imHelp);
        this.helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHelp();}});

        this.measureIntervalSpinner = (Spinner) findViewById(R.id.spMInterval);
        this.syncIntervalSpinner = (Spinner) findViewById(R.id.spSInterval);
        this.batteryLeftText = (TextView) findViewById(R.id.tfBattLeft);
        this.errorLayout = (LinearLayout) findViewById(R.id.layoutError);
        // Registered here and removed in onDestroy; every battery level update refreshes the
        // screen from the cached parameter values.
        DeviceParameter.BATT_LEVEL.addListener(batteryLevelListener);
    }

    @Override
    protected void onConnectivityChanged(boolean isConnected) {
    }

    /*
        Get the measurement settings values from the board and refresh them in GUI
     */

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the intervals are read from the device again each time the
        // screen becomes visible.
        fetchIntervals(false);
    }

    /**
     * Any BATT_LEVEL change triggers a refresh that uses the interval values already cached, not a
     * new read; refreshIntervals posts its view updates to the UI thread, so the calling thread
     * does not matter for them.
     */
    private DeviceParameter.ValueListener batteryLevelListener = new DeviceParameter.ValueListener() {
        @Override
        public void onValueChanged(Object value) {
            refreshIntervals();
        }
    };

    /**
     * Expects SYNC_INTERVAL and SENS_INTERVAL to hold numeric strings of seconds; Integer.parseInt
     * throws on null or other text. Integer division truncates: 7200 s gives sync entry "2"
     * (hours), 300 s gives measure entry "5" (minutes), and 5400 s gives "1".
     */
    private void refreshIntervals() {
        String syncIntervalString = String.valueOf(Integer.parseInt((String) DeviceParameter.SYNC_INTERVAL.getValue()) / 3600);
        this.syncIndex = findSpinnerIndex(syncIntervalSpinner, syncIntervalString);
        String measureIntervalString = String.valueOf(Integer.parseInt((String) DeviceParameter.SENS_INTERVAL.getValue()) / 60);
        this.measureIndex = findSpinnerIndex(measureIntervalSpinner, measureIntervalString);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Listeners are removed while the device values are applied and put back
                // afterwards, keeping programmatic selection apart from the user-selection
                // handlers that call writeIntervals.
                detachSpinnerListeners();
                syncIntervalSpinner.setSelection(syncIndex, false);
                measureIntervalSpinner.setSelection(measureIndex, false);
                // BAT_TIME_LEFT is shown as its raw string followed by the months label.
                batteryLeftText.setText((String) DeviceParameter.BAT_TIME_LEFT.getValue() + " " +
                        getString(R.string.fragment_system_sub_sensor_extension_months));
                attachSpinnerListeners();
            }
        });
    }

    /**
     * Returns the first position whose item text equals the given string; with no match it returns
     * 0, so a device value missing from the list shows as the first entry.
     */
    private int findSpinnerIndex(Spinner spinner, String myString){
        new StringBuilder().append("getIndex String = ").append(myString);
        for (int i = 0; i < spinner.getCount(); i++) {
            new StringBuilder().append("current position: ").append(i).append(", string: ").append(spinner.getItemAtPosition(i).toString());
            if (spinner.getItemAtPosition(i).toString().equals(myString))
                return i;
        }
        return 0;
    }

    /**
     * Shows a progress dialog that both callbacks dismiss; the read fills the three
     * DeviceParameter caches that refreshIntervals then uses.
     */
    private void fetchIntervals(final boolean writeAndRead) {

        showProgressDialog(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message);
        final ResultCallback callback = new ResultCallback() {

            @Override
            public void onSuccess() {
                String interval = (String) DeviceParameter.SENS_INTERVAL.getValue();
                new StringBuilder().append("Sens interval: ").append(interval);
                refreshIntervals();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The selected measurement entry is parsed as minutes; values under 5 show
                        // the error layout, the same rule the measurement spinner listener
                        // applies.
                        if (Integer.parseInt(measureIntervalSpinner.getSelectedItem().toString()) < 5) {
                            errorLayout.setVisibility(View.VISIBLE);
                        } else {
                            errorLayout.setVisibility(View.GONE);
                        }
                    }
                });
                dismissProgressDialog();
            }

            @Override
            public void onError(BleError bleError) {
                dismissProgressDialog();
            }
        };
        DeviceParameter[] params = {DeviceParameter.SYNC_INTERVAL, DeviceParameter.SENS_INTERVAL, DeviceParameter.BAT_TIME_LEFT};
        this.bleManager.read(params, callback);
    }

    private void detachSpinnerListeners() {
        measureIntervalSpinner.setOnItemSelectedListener(null);
        syncIntervalSpinner.setOnItemSelectedListener(null);
    }

    /**
     * Writes both intervals together, whichever spinner changed. The cached values are replaced
     * before writing and kept in previousSens and previousSync so onError can restore them.
     */
    private void writeIntervals() {
        showProgressDialog(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message);
        DeviceParameter sens = DeviceParameter.SENS_INTERVAL;
        final Object previousSens = sens.getValue();
        final Object previousSync = DeviceParameter.SYNC_INTERVAL.getValue();
        // Minutes to seconds: entry "15" becomes "900".
        int min = Integer.parseInt(measureIntervalSpinner.getSelectedItem().toString()) * 60;
        sens.setValue(String.valueOf(min));
        DeviceParameter sync = DeviceParameter.SYNC_INTERVAL;
        // Hours to seconds: entry "2" becomes "7200".
        int s = Integer.parseInt(syncIntervalSpinner.getSelectedItem().toString()) * 60 * 60;
        sync.setValue(String.valueOf(s));
        this.bleManager.writeDataQueue(new DeviceParameter[]{sens, sync}, new ResultCallback() {
            @Override
            public void onSuccess() {
                // After a successful write, BAT_TIME_LEFT is read again because it is shown next
                // to the intervals; the refresh that follows shows the new values.
                bleManager.readData(new DeviceParameter[]{DeviceParameter.BAT_TIME_LEFT}, true, new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        refreshIntervals();
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(BleError bleError) {
                        // Here the intervals have already been written; the refresh is skipped, so
                        // only the battery time text stays as it was.
                        dismissProgressDialog();
                    }
                });
            }

            @Override
            public void onError(BleError bleError) {
                // The spinners go back to what the device holds.
                DeviceParameter.SENS_INTERVAL.setValue(previousSens);
                DeviceParameter.SYNC_INTERVAL.setValue(previousSync);
                refreshIntervals();
                dismissProgressDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showToast(IntervalsActivity.this, R.string.device_credentials_change_failed);
                    }
                });
            }
        });
    }

    private void attachSpinnerListeners() {
        measureIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A measurement interval under 5 minutes shows the error layout but is still
                // written.
                if(Integer.parseInt(measureIntervalSpinner.getSelectedItem().toString()) < 5){
                    errorLayout.setVisibility(View.VISIBLE);
                }
                else{
                    errorLayout.setVisibility(View.GONE);
                }
                writeIntervals();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        syncIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                writeIntervals();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /*
        Open the help page
     */

    private void openHelp() {
        Intent help = new Intent(this, HelpActivity.class);
        // The "PAGE" extra selects MEASUREMENT_SETTINGS as the help page to open.
        help.putExtra("PAGE", HelpActivity.HelpPage.MEASUREMENT_SETTINGS);
        startActivity(help);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_menu, menu);
        // Returning true displays the inflated menu.
        return true;
    }

    @Override
    public void onDestroy() {
        // Removes the listener added in onCreate before the activity is torn down, so later
        // battery updates no longer refresh this screen.
        DeviceParameter.BATT_LEVEL.removeListener(batteryLevelListener);
        super.onDestroy();
    }
}
