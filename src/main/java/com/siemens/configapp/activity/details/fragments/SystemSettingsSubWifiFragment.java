/*
 * Reads and changes a device's Wi-Fi settings through BLE commands, and shows them in a settings
 * fragment. loadData queues the getSyCfg and getWfCfg requests, and onCmdFinished feeds each reply
 * to its parser. Once both parsers hold data, the fragment shows the current SSID and encryption
 * and enables or blocks sending. Picking the visible-network option queues getVisWf, and its JSON
 * reply fills the network spinner. The send button builds a JSON payload keyed by the getWfCfg
 * command name and hands it to sendConfiguration, while view updates from command callbacks are
 * posted with runOnUiThread.
 */
package com.siemens.configapp.activity.details.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.siemens.configapp.R;
import com.siemens.configapp.activity.details.adapter.WifiAdapter;
import com.siemens.configapp.activity.details.parser.ConfigParser;
import com.siemens.configapp.activity.details.parser.StatusParser;

import com.siemens.configapp.activity.details.command.CommandEvent;
import com.siemens.configapp.activity.details.command.CommandRequest;
import com.siemens.lib_ble_v2.BleCommand;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class SystemSettingsSubWifiFragment extends BaseSettingsFragment {

    private EditText networkSsidInput;
    private Spinner networkSsidSpinner;
    private EditText passwordInput;
    private TextView encryptionView;
    private Spinner encryptionSpinner;
    private TextView currentSsidView;
    private TextView currentEncryptionView;
    private Button sendButton;
    private RadioGroup wifiRadioGroup;
    private WifiAdapter wifiAdapter;
    private RadioButton manualInputRadio;
    private RadioButton visibleNetworkRadio;
    /**
     * Replaced with a new list on every scan reply, then read by the UI-thread runnable that
     * copies it into wifiAdapter.
     */
    List<WifiAdapter.WifiNetwork> wifiNetworks;
    /**
     * Holds the parsed getSyCfg reply, whose Wi-Fi status decides whether sending is allowed.
     */
    private StatusParser statusParser = new StatusParser();
    private LinearLayout errorLayout;
    /**
     * Holds the parsed getWfCfg reply, which gives the current SSID and encryption shown at the
     * top.
     */
    private ConfigParser configParser = new ConfigParser();

    @Keep
    public static CharSequence getTitle(Context context) {
        return context.getString(R.string.detail_activity_settings_sub_wifi_title);
    }

    /**
     * Resets the mode to manual input, then queues both config reads and runs them together behind
     * one progress dialog.
     */
    @Override
    protected void loadData() {
        manualInputRadio.setChecked(true);
        visibleNetworkRadio.setChecked(false);
        addCommand(new CommandRequest(device, BleCommand.getSyCfg.getName(), listener));
        addCommand(new CommandRequest(device, BleCommand.getWfCfg.getName(), listener));

        showProgressDialog(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_title),
                getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));

        executeCommands();
    }

    @Override
    public void onCmdFinished(CommandEvent event, String cmd, Object response) {
        String message = "onCmdFinished: " + cmd + (String)response;

        // Each reply goes only to the parser that matches its command name, so the two parsers
        // fill up independently and in any order.
        if (response != null) {
            if (cmd.equals(BleCommand.getSyCfg.getName())) {
                statusParser.parse((String) response);

                message = "Parser result: " + statusParser.toString();
            }
        }

        if (response != null) {
            if (cmd.equals(BleCommand.getWfCfg.getName())) {
                configParser.parse((String)response);
                // Clears any typed password whenever a fresh Wi-Fi config arrives, posted to the
                // UI thread because only that thread may touch views.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        passwordInput.setText("");
                    }
                });

                message = "Parser result: " + configParser.toString();
            }
        }

        // Because of the else-if below, the current-settings display refreshes only for non-scan
        // callbacks, and only after both parsers have data. After getSyCfg alone nothing changes;
        // the refresh comes with the later getWfCfg reply.
        if (response != null && cmd.equals(BleCommand.getVisWf.getName())) {
            wifiNetworks = new ArrayList<>();
            JsonReader jsonReader = new JsonReader(new StringReader((String) response));
            WifiAdapter.WifiNetwork wifiNetwork = null;
            wifiAdapter.clear();
            try {
                // The scan reply is expected to be an outer object with one key, whose name is not
                // checked, holding an object of repeated "wlan" entries (from API 5 on, an array
                // of the networks).
                jsonReader.beginObject();
                jsonReader.nextName();
                // The same loop handles both reply shapes by tracking whether the container is an
                // array or an object.
                boolean array = jsonReader.peek() == JsonToken.BEGIN_ARRAY;
                if (array) jsonReader.beginArray(); else jsonReader.beginObject();

                // In object mode the loop stops at the first key that is not "wlan", and nextName
                // has already consumed that key. For example, with {"x":{"wlan":{...},"count":3}}
                // the key "count" is read and the loop ends, leaving its value 3 for the trailing
                // skip loop. In array mode every element is read, so the skip loop never runs.
                while (jsonReader.hasNext() && (array || jsonReader.nextName().equals("wlan"))) {
                    jsonReader.beginObject();
                    wifiNetwork = new WifiAdapter.WifiNetwork();
                    while (jsonReader.hasNext()) {
                        String name = jsonReader.nextName();
                        switch (name) {
                            // Fields may come in any order. Once an empty rssi has set wifiNetwork
                            // to null, later enc and ssid values are still read from the stream
                            // but discarded by the null checks.
                            case "enc":
                                String wifiEnc = jsonReader.nextString();
                                if (wifiNetwork != null) wifiNetwork.setEncryption(wifiEnc);
                                break;
                            case "rssi":
                                String wifiRssi = jsonReader.nextString();
                                // networks without a signal strength are not listed
                                if(wifiRssi == null || wifiRssi.isEmpty()) {
                                    wifiNetwork = null;
                                }
                                else {
                                    wifiNetwork.setRssi(Integer.parseInt(wifiRssi));
                                }
                                break;
                            case "ssid":
                                String wifiSsid = jsonReader.nextString();
                                if (wifiNetwork != null) wifiNetwork.setSsid(wifiSsid);
                                break;
                            default:
                                jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                    // Duplicates are dropped with the list's contains, so what counts as a
                    // duplicate depends on WifiNetwork's equality.
                    if(wifiNetwork != null && !wifiNetworks.contains(wifiNetwork)) {
                        wifiNetworks.add(wifiNetwork);
                    }
                }
                // Entries after the stopping key are skipped so the inner object can be closed.
                while (jsonReader.hasNext()) {
                    jsonReader.skipValue();
                    // After skipping a value, the next key is read so that the following skipValue
                    // lands on a value again, not a name.
                    if (jsonReader.hasNext()) jsonReader.nextName();
                }
                if (array) jsonReader.endArray(); else jsonReader.endObject();
                jsonReader.endObject();

                // The list is fully built before posting, so the runnable adds every network in
                // scan order and then notifies the spinner once.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for(WifiAdapter.WifiNetwork wn : wifiNetworks) {
                            wifiAdapter.add(wn);
                        }
                        wifiAdapter.notifyDataSetChanged();
                    }
                });
            } catch (IOException exc) {
                // A malformed reply ends up here after the adapter has already been cleared, so
                // the spinner stays empty until the next scan.
                exc.printStackTrace();
            }
        } else if(!statusParser.isEmpty() && !configParser.isEmpty()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentSsidView.setText(configParser.getSsid());
                    currentEncryptionView.setText(configParser.getEncryption());
                    // A status of zero or below shows the error layout and disables sending. For
                    // example "0" or "-1" blocks sending, while "1" enables it, and so does a null
                    // or empty status.
                    if(statusParser.getWifiStatus()!=null && !statusParser.getWifiStatus().isEmpty() && (Integer.parseInt(statusParser.getWifiStatus())<=0)) {
                        errorLayout.setVisibility(View.VISIBLE);
                        sendButton.setEnabled(false);
                    } else {
                        errorLayout.setVisibility(View.GONE);
                        sendButton.setEnabled(true);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout is inflated and every view looked up before the listeners are attached,
        // because the listeners use these fields.
        rootView = inflater.inflate(R.layout.fragment_system_settings_sub_wifi, container, false);
        currentSsidView = (TextView)rootView.findViewById(R.id.tfCurrentSsid);
        currentEncryptionView = (TextView)rootView.findViewById(R.id.tfCurrentEncryption);
        networkSsidInput = (EditText)rootView.findViewById(R.id.tfNetworkSsid);
        networkSsidSpinner = (Spinner)rootView.findViewById(R.id.spNetworkSsid);
        passwordInput = (EditText)rootView.findViewById(R.id.tfPassword);
        encryptionView = (TextView)rootView.findViewById(R.id.tfEncryption);
        encryptionSpinner = (Spinner)rootView.findViewById(R.id.spEncryption);
        manualInputRadio = (RadioButton)rootView.findViewById(R.id.rbManualInput);
        visibleNetworkRadio = (RadioButton)rootView.findViewById(R.id.rbSelectVisible);
        errorLayout = (LinearLayout)rootView.findViewById(R.id.layoutError);
        sendButton = (Button)rootView.findViewById(R.id.btnSend);
        wifiRadioGroup = (RadioGroup)rootView.findViewById(R.id.rbgWifi);

        wifiAdapter = new WifiAdapter(getContext());
        networkSsidSpinner.setAdapter(wifiAdapter);
        wifiAdapter.notifyDataSetChanged();
        // Selecting a network copies its SSID into the hidden manual field, because the send
        // handler always reads the SSID from networkSsidInput. The network's encryption goes into
        // encryptionView, which sending uses in visible mode.
        networkSsidSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                networkSsidInput.setText(wifiAdapter.getItem(position).getSsid());
                encryptionView.setText(wifiAdapter.getItem(position).getEncryption());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                networkSsidInput.setText("");
                encryptionView.setText("");
            }
        });
        wifiRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Visible mode swaps the SSID text field for the spinner and the encryption
                // spinner for a read-only label.
                if (checkedId == R.id.rbSelectVisible) {
                    networkSsidInput.setVisibility(View.GONE);
                    networkSsidSpinner.setVisibility(View.VISIBLE);
                    encryptionView.setVisibility(View.VISIBLE);
                    encryptionSpinner.setVisibility(View.GONE);
                    // A scan is requested only while the fragment is user-visible, attached and
                    // has its view, so a mode change made while off screen sends no command.
                    if(userVisible && attached && viewCreated) {
                        String ip = device.getAddress2();
                        addCommand(new CommandRequest(device, BleCommand.getVisWf.getName(), listener));
                        showProgressDialog(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_title),
                                getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
                        executeCommands();
                    }
                }
                // Manual mode restores the free-text SSID and the encryption choice without
                // clearing the values already set.
                if (checkedId == R.id.rbManualInput) {
                    networkSsidInput.setVisibility(View.VISIBLE);
                    networkSsidSpinner.setVisibility(View.GONE);
                    encryptionView.setVisibility(View.GONE);
                    encryptionSpinner.setVisibility(View.VISIBLE);
                }
            }
        } );
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String wlanSsid = networkSsidInput.getText().toString();
                StringWriter jsonGeneratorWriter = new StringWriter();
                JsonWriter jsonGenerator = new JsonWriter(jsonGeneratorWriter);

                // The selected label is compared with the four entries of R.array.WiFiEncryptions:
                // index 0 maps to WPA2, 1 to WPA, 2 to WEP and 3 to Open. A label matching none of
                // them is sent unchanged.
                String encryption = encryptionSpinner.getSelectedItem().toString();

                // map the displayed encryption names to the values the device expects
                if(encryption.equals(getResources().getStringArray(R.array.WiFiEncryptions)[0])) {
                    encryption = "WPA2";
                }
                if(encryption.equals(getResources().getStringArray(R.array.WiFiEncryptions)[1])) {
                    encryption = "WPA";
                }
                if(encryption.equals(getResources().getStringArray(R.array.WiFiEncryptions)[2])) {
                    encryption = "WEP";
                }
                if(encryption.equals(getResources().getStringArray(R.array.WiFiEncryptions)[3])) {
                    encryption = "Open";
                }

                try {
                    // Produces {"<getWfCfg name>":{"password":...,"encryption":...,"ssid":...}}.
                    // In visible mode the encryption comes from the scanned network's label,
                    // otherwise from the mapped spinner value.
                    jsonGenerator.beginObject().name(BleCommand.getWfCfg.getName()).beginObject().
                            name("password").value(passwordInput.getText().toString()).
                            name("encryption").value(visibleNetworkRadio.isChecked()?encryptionView.getText().toString():encryption).
                            name("ssid").value(wlanSsid).endObject().endObject().close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // The JSON text is passed on as one string once the writer is closed.
                sendConfiguration(jsonGeneratorWriter.toString());
            }
        });
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    /**
     * Clears the password whenever the fragment is hidden, so it is not kept on a page the user
     * has left.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        String message = "setUserVisibileHint: visible = " + isVisibleToUser + ", firstView = "
                + firstView + ", attached = " + attached + ", viewCreated = " + viewCreated;
        if(!isVisibleToUser) {
            // This hint can arrive before onCreateView has run, when passwordInput is still null.
            if(passwordInput != null) {
                passwordInput.setText("");
            }
        }
    }
}
