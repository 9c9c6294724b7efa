/*
 * Shows a device's onboarding data (client ID, asset name, tenant and registration URL) in
 * read-only text fields. loadData queues one On_Board command, shows a progress dialog and runs
 * the queue. The result then arrives in onCmdFinished as a JSON string. It is parsed into the
 * String fields on the calling thread, and the views are then filled on the UI thread. The views
 * must be bound in onCreateView before a result arrives, because the UI step uses them directly.
 */
package com.siemens.configapp.activity.details.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.JsonReader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.BleCommand;
import com.siemens.configapp.activity.details.command.CommandEvent;
import com.siemens.configapp.activity.details.command.CommandRequest;

import java.io.IOException;
import java.io.StringReader;

public class SystemSettingsSubOnboardDataFragment extends BaseSettingsFragment {

    /**
     * Text fields bound in onCreateView and filled only from the UI-thread runnable in
     * onCmdFinished.
     */
    private EditText clientIdView;
    private EditText assetNameView;
    private EditText tenantView;
    private EditText baseUrlView;
    /**
     * Parsed values are kept between responses, so a key missing from a later response leaves the
     * earlier value in place.
     */
    private String clientId;
    private String assetName;
    private String tenant;
    private String registrationUrl;
    /**
     * One of these two panels is visible: the data fields or the "not available" notice.
     */
    private LinearLayout dataLayout;
    private LinearLayout noDataLayout;

    @Override
    protected void loadData() {

        // The command tag is the On_Board name, and onCmdFinished uses that same name to recognise
        // its response.
        addCommand(new CommandRequest(
            device,
            BleCommand.On_Board.getName(),
            listener
        ));

        showProgressDialog(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_title),
            getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));

        // The dialog is shown before the queue starts so it is already up when the command begins.
        executeCommands();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Keep
    public static CharSequence getTitle(Context context) {

        return context.getString(R.string.detail_activity_settings_sub_onboard_data_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_system_settings_sub_onboard_data, container, false);
        clientIdView = rootView.findViewById(R.id.tfAssetId);
        assetNameView = rootView.findViewById(R.id.tfAssetName);
        tenantView = rootView.findViewById(R.id.tfTenant);
        baseUrlView = rootView.findViewById(R.id.tfBaseUrl);
        noDataLayout = rootView.findViewById(R.id.info_data_not_available);
        dataLayout = rootView.findViewById(R.id.onboar_data_layout);

        // The base class is called only after rootView is inflated and the views are bound, since
        // it works with this fragment's root view.
        super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }

    @Override
    public void onCmdFinished(CommandEvent event, String tag, Object o){

        String logMessage = "onCmdFinished: " + tag + (String)o;
        // A null result means the command returned no data, and the view is left unchanged.
        if(o != null) {
            // Check if the onboard data are loaded
            if (tag.equals(BleCommand.On_Board.getName())) {

                // Expects one outer object wrapping the data object, for example {"anyKey":
                // {"clientId": "a", "assetName": "b", "tenant": "c", "registrationUrl": "d"}}.
                JsonReader reader = new JsonReader(new StringReader((String)o));
                String name;

                try {
                    reader.beginObject();
                    // The wrapper key is read only to advance the reader, so any name is accepted.
                    name = reader.nextName();
                    reader.beginObject();

                    while (reader.hasNext()) {
                        name = reader.nextName();
                        switch(name){

                            case "clientId" :
                                clientId = reader.nextString();
                                break;
                            case "assetName" :
                                assetName = reader.nextString();
                                break;
                            case "tenant" :
                                tenant = reader.nextString();
                                break;
                            case "registrationUrl" :
                                registrationUrl = reader.nextString();
                                break;
                            default:
                                // Unknown keys are skipped so that extra fields in the response do
                                // not break parsing.
                                reader.skipValue();
                        }

                    }

                    reader.endObject();
                    reader.endObject();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Parsing happens on the caller's thread, but views may only be changed on the UI
                // thread.
                getActivity().runOnUiThread (new Runnable() {
                    @Override
                    public void run()
                    {
                        if(FeatureFlags.COMMISSIONING_WIZARD.isEnabled()){

                            // Check assetname if device is onboarded
                            if(assetName == null || assetName.trim().isEmpty()) {
                                noDataLayout.setVisibility(View.VISIBLE);
                                dataLayout.setVisibility(View.GONE);

                            } else {
                                dataLayout.setVisibility(View.VISIBLE);
                                assetNameView.setText(assetName);
                                clientIdView.setText(clientId);
                                tenantView.setText(tenant);
                                baseUrlView.setText(registrationUrl);
                                dataLayout.setVisibility(View.VISIBLE);
                                noDataLayout.setVisibility(View.GONE);

                            }

                        } else {

                            // With the wizard flag off, all four fields show the "not onboarded"
                            // text whatever was parsed, and the no-data panel's visibility is not
                            // changed.
                            dataLayout.setVisibility(View.VISIBLE);
                            clientIdView.setText(getString(R.string.fragment_system_sub_onboard_data_not_onboarded));
                            assetNameView.setText(getString(R.string.fragment_system_sub_onboard_data_not_onboarded));
                            tenantView.setText(getString(R.string.fragment_system_sub_onboard_data_not_onboarded));
                            baseUrlView.setText(getString(R.string.fragment_system_sub_onboard_data_not_onboarded));
                        }
                    }
                });
            }
        }
    }
}
