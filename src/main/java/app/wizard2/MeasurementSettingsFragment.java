/*
 * Shows the wizard page for the measurement interval in minutes, the sync interval in hours, and
 * the battery time left that the device reports for them. onFirstStart reads the three values over
 * BLE and sets both spinners. After that, each user selection or a press on the calculate button
 * goes through calculateBattery, which writes both intervals to the device and reads them back to
 * refresh the page. Values travel through the shared DeviceParameter constants, whose getValue and
 * setValue hold the last value read or written.
 */
package app.wizard2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ResultCallback;
import app.helper.DialogHelper;

public class MeasurementSettingsFragment extends WizardFragment {

    private Spinner minuteSpinner;
    private Spinner syncSpinner;
    private Button calcBatteryButton;
    private TextView batteryTimeLeftText;
    private LinearLayout errorLayout;
    private MeasurementSettingsFragment self;

    /**
     * Positions in the spinners' item lists, found by findPosition from the device values.
     */
    private int selectedMinuteIndex;
    private int selectedSyncIndex;
    /**
     * Device values kept as strings: the two intervals are in seconds, and the battery time is
     * shown followed by a months label.
     */
    private String sensInterval;
    private String syncInterval;
    private String batteryTimeLeft;

    // The first selection event of each spinner comes from the initial layout and is ignored
    private boolean[] skipSelectionFlags = {
            true,
            true
    };

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Next is always enabled on this page because the settings are written to the device as
        // they change, not on Next.
        enableNext();
    }

    @Override
    public void onPrevious() {
        wizardActivity.goToPreviousPage();
    }

    @Override
    protected void onFirstStart() {
        showProgress(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
        DeviceParameter[] params = new DeviceParameter[] {DeviceParameter.SENS_INTERVAL, DeviceParameter.SYNC_INTERVAL, DeviceParameter.BAT_TIME_LEFT};
        bleClient.read(params, new ResultCallback() {
            @Override
            public void onSuccess() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // write stores the results on the DeviceParameter constants, so
                        // the values are read back from them.
                        sensInterval = (String) DeviceParameter.SENS_INTERVAL.getValue();
                        syncInterval = (String) DeviceParameter.SYNC_INTERVAL.getValue();
                        batteryTimeLeft = (String) DeviceParameter.BAT_TIME_LEFT.getValue();

                        // Seconds are converted to spinner units by integer division: a sync value
                        // of 7200 gives "2" hours, a sensing value of 300 gives "5" minutes, and
                        // 90 would truncate to "1". parseInt throws NumberFormatException if the
                        // device value is not a plain integer.
                        int  nSyncInterval = Integer.parseInt(syncInterval);
                        selectedSyncIndex = findPosition(syncSpinner, String.valueOf(nSyncInterval/3600));
                        syncSpinner.setSelection(selectedSyncIndex);

                        int nSensInterval = Integer.parseInt(sensInterval);
                        selectedMinuteIndex = findPosition(minuteSpinner, String.valueOf(nSensInterval/60));
                        minuteSpinner.setSelection(selectedMinuteIndex);

                        batteryTimeLeftText.setText(batteryTimeLeft+" "+ getString(R.string.fragment_system_sub_sensor_extension_months));

                        // Intervals under 5 minutes show the error row. The minute spinner
                        // listener runs the same check on user changes.
                        if (Integer.parseInt(minuteSpinner.getSelectedItem().toString()) < 5)
                            errorLayout.setVisibility(View.VISIBLE);
                        else
                            errorLayout.setVisibility(View.GONE);
                    }
                });

                // hideProgress runs right after the UI update is posted, so the progress may close
                // before the spinners change.
                hideProgress();
            }

            @Override
            public void onError(BleError error) {
                hideProgress();
            }
        });
    }

    @Override
    public void onNextPressed() {
        wizardActivity.goToNextPage();
    }

    /**
     * Scans every item and keeps the last one whose text equals the value. If none matches, it
     * returns 0, so an unlisted device value selects the first item.
     */
    private int findPosition(Spinner spinner, String myStringn){
        int index = 0;

        for (int i=0;i<spinner.getCount();i++){
            if (spinner.getItemAtPosition(i).toString().equals(myStringn)){
                index = i;
            }
        }
        return index;
    }

    private void calculateBattery() {
        // The previous values are saved so they can be put back if the write fails.
        DeviceParameter syncValue = DeviceParameter.SENS_INTERVAL;
        final Object previousSens = syncValue.getValue();
        final Object previousSync = DeviceParameter.SYNC_INTERVAL.getValue();
        // Spinner units are converted back to seconds: "10" minutes becomes "600", and below, "2"
        // hours becomes "7200".
        syncValue.setValue(String.valueOf(Integer.parseInt(minuteSpinner.getSelectedItem().toString())*60));

        DeviceParameter valueParam = DeviceParameter.SYNC_INTERVAL;
        valueParam.setValue(String.valueOf(Integer.parseInt(syncSpinner.getSelectedItem().toString())*60*60));


        showProgressMessage(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_title), getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));

        DeviceParameter[] params = new DeviceParameter[] {syncValue, valueParam};
        // Write, then read back. The spinners are reset from what the device reports rather than
        // from what was sent, so a value the device changes shows up here.
        bleClient.writeDataQueue(params, new ResultCallback() {
            @Override
            public void onSuccess() {
                bleClient.readData(new DeviceParameter[]{DeviceParameter.SENS_INTERVAL, DeviceParameter.SYNC_INTERVAL, DeviceParameter.BATT_LEVEL}, true, new ResultCallback() {
                            @Override
                            public void onSuccess() {
                                hideProgress();
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sensInterval = (String) DeviceParameter.SENS_INTERVAL.getValue();
                                        syncInterval = (String) DeviceParameter.SYNC_INTERVAL.getValue();
                                        batteryTimeLeft = (String) DeviceParameter.BAT_TIME_LEFT.getValue();

                                        int nSensInterval = Integer.parseInt(sensInterval);
                                        int  nSyncInterval = Integer.parseInt(syncInterval);
                                        selectedMinuteIndex = findPosition(minuteSpinner, String.valueOf(nSensInterval/60));
                                        selectedSyncIndex = findPosition(syncSpinner, String.valueOf(nSyncInterval/3600));
                                        minuteSpinner.setSelection(selectedMinuteIndex);
                                        syncSpinner.setSelection(selectedSyncIndex);

                                        batteryTimeLeftText.setText(batteryTimeLeft+" "+getString(R.string.fragment_system_sub_sensor_extension_months));
                                    }
                                });
                            }

                            @Override
                            public void onError(BleError error) {
                                hideProgress();
                            }
                        }
                );
            }

            @Override
            public void onError(BleError error) {
                // On a failed write, the constants return to the saved values so they still match
                // the device, and a toast reports the failure.
                DeviceParameter.SENS_INTERVAL.setValue(previousSens);
                DeviceParameter.SYNC_INTERVAL.setValue(previousSync);
                hideProgress();
                wizardActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showToast(wizardActivity, R.string.device_credentials_change_failed);
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        self = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wizard_fragment_measurement_settings, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        minuteSpinner = rootView.findViewById(R.id.spMInterval);
        syncSpinner = rootView.findViewById(R.id.spSInterval);
        calcBatteryButton = rootView.findViewById(R.id.btn_calc_battery);
        batteryTimeLeftText = rootView.findViewById(R.id.tfBattLeft);
        errorLayout = rootView.findViewById(R.id.layoutError);

        // The button repeats the write and read with the current selections.
        calcBatteryButton.setOnClickListener(v -> calculateBattery());

        minuteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (skipSelectionFlags[0]) {
                    skipSelectionFlags[0] = false;
                    return;
                }

                // A minute value below 5 shows the error row, but the new value is still written.
                if (Integer.parseInt(minuteSpinner.getSelectedItem().toString()) < 5)
                    errorLayout.setVisibility(View.VISIBLE);
                else
                    errorLayout.setVisibility(View.GONE);
                // Every accepted selection starts a device write and a read back.
                calculateBattery();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        syncSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (skipSelectionFlags[1]) {
                    skipSelectionFlags[1] = false;
                    return;
                }

                calculateBattery();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return rootView;
    }

}
