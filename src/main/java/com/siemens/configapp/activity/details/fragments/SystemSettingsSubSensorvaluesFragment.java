/*
 * Shows and edits a device's sensor-measurement and sync intervals through two spinners, and
 * optionally its remaining battery time. loadData queues a getSeCfg read, and onCmdFinished parses
 * the JSON reply and maps the device's seconds back to spinner entries in minutes and hours. The
 * save button queues a write of the selected values, followed by a fresh read. That read arrives
 * in the same onCmdFinished and refreshes the UI. The saved flag links the two paths: battery time
 * is shown only after a read that follows a save.
 */
package com.siemens.configapp.activity.details.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.BleCommand;
import com.siemens.configapp.activity.details.command.CommandEvent;
import com.siemens.configapp.activity.details.command.CommandRequest;
import com.siemens.configapp.activity.details.command.JsonRequestCommand;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

public class SystemSettingsSubSensorvaluesFragment extends BaseSettingsFragment {

    private Spinner minuteSpinner;
    private Spinner syncSpinner;
    private TextView batteryTimeView;
    private Button saveButton;
    /**
     * Spinner positions matching the device's stored values, set in onCmdFinished. The selection
     * listeners compare against them to detect a change made by the user.
     */
    private int minuteIndex;
    private int syncIndex;
    /**
     * Raw string values from the device: both intervals in seconds, and the battery time in months
     * as shown with the months suffix.
     */
    private String sensInterval;
    private String syncInterval;
    private String batteryTimeLeft;

    /**
     * False after loadData and true once the user saves. It decides whether the battery time or
     * the reload hint is displayed.
     */
    private boolean saved;
    private LinearLayout batteryLayout;


    @Override
    protected void loadData() {


        addCommand(new CommandRequest(
            device,
            BleCommand.getSeCfg.getName(),
            listener
        ));

        showProgressDialog(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_title),
            getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));

        // Reset here so that the first read after opening shows the reload hint instead of a
        // battery figure.
        saved = false;

        executeCommands();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Keep
    public static CharSequence getTitle(Context context) {

        return context.getString(R.string.detail_activity_settings_sub_sensor_values_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_system_settings_sub_sensor_values, container, false);

        minuteSpinner = rootView.findViewById(R.id.spMInterval);
        syncSpinner = rootView.findViewById(R.id.spSInterval);
        batteryTimeView = rootView.findViewById(R.id.tfBattTimeLeft);
        saveButton = rootView.findViewById(R.id.btnSave);

        batteryLayout = rootView.findViewById(R.id.layoutBattLeft);

        // set Visiblity corresponding to Batterytime enabled or disabled
        if(FeatureFlags.BATTERY_TIME.isEnabled()) {
            batteryLayout.setVisibility(View.VISIBLE);
        }
        else {
            batteryLayout.setVisibility(View.GONE);
        }

        minuteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Picking a value other than the stored one makes the shown battery time stale, so
                // the reload hint replaces it. Re-selecting the stored index, as setSelection in
                // onCmdFinished does, leaves the text alone.
                if(position != minuteIndex){
                    batteryTimeView.setText(getString(R.string.fragment_system_sub_sensor_hint_reload));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        syncSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if(position != syncIndex){
                    batteryTimeView.setText(getString(R.string.fragment_system_sub_sensor_hint_reload));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                JsonRequestCommand requestCommand;
                StringWriter sw = new StringWriter();
                JsonWriter writer = new JsonWriter(sw);

                try {

                    // Spinner entries must be numeric text, since Integer.parseInt is applied to
                    // them. Minutes become seconds and hours become seconds, for example "15"
                    // becomes "900" and "2" becomes "7200".
                    writer.beginObject()
                        .name(BleCommand.getSeCfg.getName())
                            .beginObject()
                                .name("sensinterv").value(String.valueOf(Integer.parseInt(minuteSpinner.getSelectedItem().toString()) * 60))
                                .name("syncinterv").value(String.valueOf(Integer.parseInt(syncSpinner.getSelectedItem().toString()) * 60*60))
                            .endObject()
                        .endObject()
                        .close();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                String requestParams = sw.toString();
                // The write command gets no listener, so only the read queued after it reports
                // back.
                requestCommand = new JsonRequestCommand(BleCommand.getSeCfg.getName(), requestParams, device, null);
                addCommand(requestCommand);

                // The read is queued after the write so that it returns the values the device now
                // holds. Its result refreshes the spinners and, with saved set, the battery time.
                addCommand(new CommandRequest(device, BleCommand.getSeCfg.getName(), listener));
                saved = true;
                executeCommands();
                return;
            }
        });

        super.onCreateView(inflater, container, savedInstanceState);

        return rootView;

    }


    @Override
    public void onCmdFinished(CommandEvent event, String tag, Object o){

        String logMessage = "onCmdFinished: " + tag + (String)o;
        if(o != null) {
            // Check if the sensor values are loaded
            if (tag.equals(BleCommand.getSeCfg.getName())) {
                // Same layout as the write: an outer object whose key is not checked, wrapping
                // sensinterv, syncinterv and batTimeLeft.
                JsonReader reader = new JsonReader(new StringReader((String)o));
                String name;

                try {
                    reader.beginObject();
                    name = reader.nextName();
                    reader.beginObject();

                    while (reader.hasNext()) {
                        name = reader.nextName();
                        switch(name){
                            case "sensinterv" :
                                sensInterval = reader.nextString();
                                break;
                            case "syncinterv" :
                                syncInterval = reader.nextString();
                                break;
                            case "batTimeLeft" :
                                batteryTimeLeft = reader.nextString();
                                break;
                            default:
                                reader.skipValue();
                        }

                    }

                    reader.endObject();
                    reader.endObject();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Unlike the write path, a parse error stops here and the UI is not updated.
                    return;
                }
                getActivity().runOnUiThread (new Runnable() {
                    @Override
                    public void run()
                    {

                        // Both values are in seconds. For example, "900" / 60 gives 15 minutes,
                        // and "7200" / 3600 gives 2 hours. Integer division truncates, so 5400
                        // seconds maps to 1 hour.
                        int minuteStored = Integer.parseInt(sensInterval);
                        int secondsStored = Integer.parseInt(syncInterval);

                        // calculate index of corresponding item in spinner
                        minuteIndex = indexOfItem(minuteSpinner, String.valueOf(minuteStored/60));
                        syncIndex = indexOfItem(syncSpinner, String.valueOf(secondsStored/3600));

                        // Setting the selection to the stored indexes first keeps the listeners
                        // from treating this as a user change.
                        minuteSpinner.setSelection(minuteIndex);
                        syncSpinner.setSelection(syncIndex);

                        if(FeatureFlags.BATTERY_TIME.isEnabled()) {
                            // Only a read that follows a save shows the battery time in months.
                            // The initial load shows the reload hint instead.
                            if(saved) {
                                batteryTimeView.setText(batteryTimeLeft + " " + getString(R.string.fragment_system_sub_sensor_extension_months));
                            }
                            else {
                                batteryTimeView.setText(getString(R.string.fragment_system_sub_sensor_hint_reload));
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Compares each entry's text with str and returns the last matching position. With no match it
     * returns 0, so an unlisted device value selects the first entry.
     */
    private int indexOfItem(Spinner spin, String str){
        int index = 0;
        for (int i = 0; i < spin.getCount(); i++) {

            if (spin.getItemAtPosition(i).toString().equals(str)) {
                index = i;
            }
        }
        return index;
    }
}
