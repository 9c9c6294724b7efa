/*
 * Shows and edits a device's factory data: serial number, mlfb, production site, production date,
 * BLE MAC and WiFi MAC. loadData queues a getFaSet request and shows a progress dialog.
 * onCmdFinished parses the JSON reply into the string fields, then copies them into the EditTexts
 * on the UI thread. The send button and the MAC fields are offered only while the serial number is
 * empty. The send button writes the current field texts back as a JSON object under the getFaSet
 * name and queues it as a JsonRequestCommand. onCreateView binds the views that both the reply
 * handler and the send button use, so it has to run before either of them.
 */
package com.siemens.configapp.activity.details.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.Keep;

import com.siemens.configapp.R;

import com.siemens.configapp.activity.details.command.CommandEvent;
import com.siemens.configapp.activity.details.command.CommandRequest;
import com.siemens.configapp.activity.details.command.JsonRequestCommand;
import com.siemens.lib_ble_v2.BleCommand;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

public class SystemSettingsSubFactoryFragment extends BaseSettingsFragment {

    private EditText serialNumberField;
    private EditText mlfbField;
    private EditText prodSiteField;
    private EditText prodDateField;
    private EditText macBleField;
    private EditText macWifiField;
    private Button sendButton;
    private View divider;

    /**
     * Values parsed from the last reply. A value stays null until a reply contains its key, and
     * keeps its old value when a later reply leaves the key out.
     */
    private String serialNumber;
    private String mlfb;
    private String prodSite;
    private String prodDate;
    private String macBle;
    private String  macWifi;

    @Keep
    static public CharSequence getTitle(Context context) {
        return context.getString(R.string.detail_activity_settings_sub_factory_title);
    }

    /**
     * The request is queued, the progress dialog is shown, and only then is the queue run, so the
     * dialog is already up when the command starts.
     */
    @Override
    protected void loadData() {
        addCommand(new CommandRequest(device,  BleCommand.getFaSet.getName(), listener));

        showProgressDialog(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_title),
                getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
        executeCommands();
    }

    /**
     * Acts only on a non-null reply to getFaSet; replies to any other command, including the JSON
     * request sent by the send button, are ignored here.
     */
    @Override
    public void onCmdFinished(CommandEvent event, String command, Object data) {
        String dbgMsg = "onCmdFinished: "+command+ (String) data;
        if(data != null) {
            if (command.equals(BleCommand.getFaSet.getName())) {
                String jsonResp = (String) data;
                JsonReader reader = new JsonReader(new StringReader(jsonResp));
                try {
                    // Expects one outer object holding one named inner object. The outer key is
                    // read and not checked, so any name works. For example,
                    // {"x":{"sernum":"123","extra":5}} sets serialNumber to 123 and skips extra.
                    reader.beginObject();
                    reader.nextName();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name = reader.nextName();
                        switch (name) {
                            case "sernum": serialNumber=reader.nextString(); break;
                            case "mlfb": mlfb=reader.nextString(); break;
                            case "prodsite": prodSite=reader.nextString(); break;
                            case "proddate": prodDate=reader.nextString(); break;
                            case "macble": macBle=reader.nextString(); break;
                            case "macwifi": macWifi=reader.nextString(); break;
                            // Unknown keys are skipped with skipValue, so added fields or nested
                            // values in the reply do not stop parsing.
                            default: reader.skipValue(); break;
                        }
                    }
                    reader.endObject();
                    reader.endObject();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Posted to the UI thread, because Android views may only be changed from the main
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        serialNumberField.setText(serialNumber);
                        mlfbField.setText(mlfb);
                        prodSiteField.setText(prodSite);
                        prodDateField.setText(prodDate);
                        macBleField.setText(macBle);
                        macWifiField.setText(macWifi);

                        // factory data can only be written while no serial number is set
                        boolean factoryOnly=serialNumber.isEmpty();
                        if(factoryOnly) {
                            divider.setVisibility(View.VISIBLE);
                            sendButton.setVisibility(View.VISIBLE);
                        } else {
                            divider.setVisibility(View.GONE);
                            sendButton.setVisibility(View.GONE);
                        }
                        // Only the MAC fields are locked. The other fields stay editable, but with
                        // the send button hidden, nothing in this class sends their changes.
                        macBleField.setEnabled(factoryOnly);
                        macWifiField.setEnabled(factoryOnly);
                    }
                });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate the layout
        rootView = inflater.inflate(R.layout.fragment_system_settings_sub_factory, container, false);
        serialNumberField=rootView.findViewById(R.id.tfSerialNumber);
        mlfbField=rootView.findViewById(R.id.tfMlfb);
        prodSiteField=rootView.findViewById(R.id.tfPsite);
        prodDateField=rootView.findViewById(R.id.tfPdate);
        macBleField=rootView.findViewById(R.id.tfMacBle);
        macWifiField=rootView.findViewById(R.id.tfMacWifi);
        divider=rootView.findViewById(R.id.divBtn);
        sendButton=rootView.findViewById(R.id.btnSend);

        // Builds the request from the current field texts, in a fixed key order and using the same
        // key names the reply parser reads. For example, it produces
        // {"getFaSet":{"sernum":"123","mlfb":...}}. close() finishes the writer before the text is
        // read.
        sendButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                StringWriter io = new StringWriter();
                JsonWriter jw = new JsonWriter(io);
                try {
                    jw
                            .beginObject().name(BleCommand.getFaSet.getName())
                                .beginObject()
                                    .name("sernum").value(serialNumberField.getText().toString())
                                    .name("mlfb").value(mlfbField.getText().toString())
                                    .name("prodsite").value(prodSiteField.getText().toString())
                                    .name("proddate").value(prodDateField.getText().toString())
                                    .name("macble").value(macBleField.getText().toString())
                                    .name("macwifi").value(macWifiField.getText().toString())
                                .endObject()
                            .endObject().close();
                } catch (IOException e) {
                    // A writer error only prints a stack trace; whatever reached the StringWriter
                    // is still sent.
                    e.printStackTrace();
                }
                String jsonRequest= io.toString();
                // Queued and then run, as in loadData, but without a progress dialog, and the
                // reply is ignored by onCmdFinished because its command is not getFaSet.
                addCommand(new JsonRequestCommand(BleCommand.getFaSet.getName(), jsonRequest, device,null));
                executeCommands();
            }
        });
        // super is called after the fields and listener are set up, and its return value is
        // ignored.
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }
}
