/*
 * Shows a motor's nameplate, calibration and parameter data read from a connected device, and lets
 * a user with write and service access send it back. loadData queues a getEnSet request and runs
 * it. onCmdFinished parses the JSON reply into the string fields, then fills the text fields on
 * the UI thread, adding units and turning the mode index into its title. buildRequestJson undoes
 * that formatting: it strips units, maps the title back to an index and writes the same keys. The
 * send button sends that text as a getEnSet command. The string fields keep their values between
 * replies, so the form always reflects the most recent successful parse.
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
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Keep;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.details.command.ConfigCommand;
import com.siemens.lib_ble_v2.BleCommand;
import com.siemens.configapp.activity.details.command.CommandEvent;
import com.siemens.configapp.activity.details.command.CommandRequest;
import com.siemens.configapp.activity.details.command.JsonRequestCommand;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

/**
 * Ties a layout of read-only nameplate fields and editable calibration and parameter fields to one
 * request/reply cycle on the device.
 */
public class SystemSettingsSubMotordataFragment extends BaseSettingsFragment {

    /**
     * serialNumber and mlfb start as "" rather than null, so the emptiness check in onCmdFinished
     * works before any reply has set them; the other values start null.
     */
    private String serialNumber = "";
    private String mlfb = "";
    private String operatingMode;
    private String voltage;
    private String ratedFrequency;
    private String connection;
    private String ratedPower;
    private String ratedSpeed;
    private String ratedCurrent;
    private String powerFactor;
    private String nominalEfficiency;

    /**
     * Calibration and P1 to P8 values are kept exactly as received and shown without a unit,
     * except that the calibration voltage and frequency go through formatNumber.
     */
    private String calVoltageValue;
    private String calFrequencyValue;
    private String calConnectionValue;
    private String calPolePairNumberValue;
    private String p1Value;
    private String p2Value;
    private String p3Value;
    private String p4Value;
    private String p5Value;
    private String p6Value;
    private String p7Value;
    private String p8Value;

    private EditText mlfbField;
    private EditText serialNumberField;
    private EditText operatingModeField;
    private EditText connectionField;
    private EditText ratedPowerField;
    private EditText ratedSpeedField;
    private EditText ratedFrequencyField;
    private EditText voltageField;
    private EditText ratedCurrentField;
    private EditText efficiencyField;
    private EditText powerFactorField;

    private EditText p1Field;
    private EditText p2Field;
    private EditText p3Field;
    private EditText p4Field;
    private EditText p5Field;
    private EditText p6Field;
    private EditText p7Field;
    private EditText p8Field;

    private EditText calPolePairNumField;
    private EditText calFrequencyField;
    private EditText calConnectionField;
    private EditText calVoltageField;

    private LinearLayout paramsLayout;
    private Button sendButton;
    private Button updateButton;

    /**
     * Adds nothing to the base class; state is set up in onCreateView and loadData.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView is an inherited field; it is filled here before any lookup below, because every
        // findViewById relies on it.
        rootView = inflater.inflate(R.layout.fragment_system_settings_sub_motordata, container, false);

        mlfbField = rootView.findViewById(R.id.tfMlfb);
        serialNumberField = rootView.findViewById(R.id.tfSerialNumber);
        operatingModeField = rootView.findViewById(R.id.tfOpMode);
        connectionField = rootView.findViewById(R.id.tfCircuit);
        ratedPowerField = rootView.findViewById(R.id.tfPower);
        ratedSpeedField = rootView.findViewById(R.id.tfSpeed);
        ratedFrequencyField = rootView.findViewById(R.id.tfFrequency);
        voltageField = rootView.findViewById(R.id.tfVoltage);
        ratedCurrentField = rootView.findViewById(R.id.tfCurrent);
        efficiencyField = rootView.findViewById(R.id.tfEfficiency);
        powerFactorField = rootView.findViewById(R.id.tfPowerFactor);
        p1Field = rootView.findViewById(R.id.tfP1);
        p2Field = rootView.findViewById(R.id.tfP2);
        p3Field = rootView.findViewById(R.id.tfP3);
        p4Field = rootView.findViewById(R.id.tfP4);
        p5Field = rootView.findViewById(R.id.tfP5);
        p6Field = rootView.findViewById(R.id.tfP6);
        p7Field = rootView.findViewById(R.id.tfP7);
        p8Field = rootView.findViewById(R.id.tfP8);
        calPolePairNumField = rootView.findViewById(R.id.tfCalPolePairNum);
        calFrequencyField = rootView.findViewById(R.id.tfCalFrequency);
        calConnectionField = rootView.findViewById(R.id.tfCalConnection);
        calVoltageField = rootView.findViewById(R.id.tfCalVoltage);
        paramsLayout = rootView.findViewById(R.id.layoutParams);
        sendButton = rootView.findViewById(R.id.btnSend);
        updateButton = rootView.findViewById(R.id.btnUpdate);
        // The update button stays hidden; the send button and the parameter block show only with
        // write and service access, as the system page's inputs do.
        updateButton.setVisibility(View.GONE);

        sendButton.setVisibility(FeatureFlags.writeAccess.isEnabled() && FeatureFlags.serviceAccess.isEnabled() ? View.VISIBLE : View.GONE);
        // The parameter block copies the send button's visibility, so the editable calibration and
        // P fields only appear when sending is possible.
        paramsLayout.setVisibility(sendButton.getVisibility());

        // Only the nameplate fields are locked; the calibration and P fields stay editable, and
        // those are the values a user changes before sending.
        mlfbField.setEnabled(false);
        serialNumberField.setEnabled(false);
        operatingModeField.setEnabled(false);
        connectionField.setEnabled(false);
        ratedPowerField.setEnabled(false);
        powerFactorField.setEnabled(false);
        ratedSpeedField.setEnabled(false);
        ratedFrequencyField.setEnabled(false);
        ratedCurrentField.setEnabled(false);
        voltageField.setEnabled(false);
        efficiencyField.setEnabled(false);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request reuses the getEnSet name for both the command and the JSON outer
                // key, and it is built from whatever the fields show at the moment of the click.
                addCommand(new JsonRequestCommand(BleCommand.getEnSet.getName(),
                        buildRequestJson(), device, null));

                refresh();
            }
        });
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This handler builds the same JSON but wraps it in a ConfigCommand that also
                // takes the context; it only fires if the hidden button is made visible.
                addCommand(new ConfigCommand(buildRequestJson(), device, null,
                        getContext()));

                refresh();
            }
        });

        // The base call's return value is not used; the view inflated here is the one returned.
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    /**
     * Builds the request in the same shape as a fetch response: one outer key, the FETCH_DATA
     * command name, holding an object of string values. Each unit-bearing field is cut at its
     * first space, so "400.0 V" is sent as "400.0". A field without a space is sent whole.
     * If the writer throws, the partial text written so far is returned.
     */
    private String buildRequestJson() {
        StringWriter stringWriter = new StringWriter();
        // JsonWriter writes into the StringWriter, and close() at the end of the chain finishes
        // the document so toString() returns complete JSON.
        JsonWriter writer = new JsonWriter(stringWriter);

        try {
            writer.beginObject()
                    .name(BleCommand.getEnSet.getName())
                        .beginObject()
                            .name("SerialNumber")
                            .value(serialNumberField.getText().toString())
                            .name("MLFB")
                            .value(mlfbField.getText().toString())
                        .name("OperatingMode")
                        .value(String.valueOf(findModeIndex(operatingModeField.getText().toString())))
                        .name("Voltage")
                        .value(cutAtSpace(voltageField.getText().toString()))
                        .name("RatedFrequency")
                        .value(cutAtSpace(ratedFrequencyField.getText().toString()))
                        .name("Connection")
                        .value(connectionField.getText().toString())
                        .name("RatedPower")
                        .value(cutAtSpace(ratedPowerField.getText().toString()))
                        .name("RatedSpeed")
                        .value(cutAtSpace(ratedSpeedField.getText().toString()))
                        .name("RatedCurrent")
                        .value(cutAtSpace(ratedCurrentField.getText().toString()))
                        .name("PowerFactor")
                        .value(powerFactorField.getText().toString())
                        .name("NominalEfficiency")
                        .value(cutAtSpace(efficiencyField.getText().toString()))
                        .name("Cal.Voltage")
                        .value(calVoltageField.getText().toString())
                        .name("Cal.Frequency")
                        .value(calFrequencyField.getText().toString())
                        .name("Cal.Connection")
                        .value(calConnectionField.getText().toString())
                        .name("Cal.PolePairNumber")
                        .value(calPolePairNumField.getText().toString())
                        .name("Par.P1")
                        .value(p1Field.getText().toString())
                        .name("Par.P2")
                        .value(p2Field.getText().toString())
                        .name("Par.P3")
                        .value(p3Field.getText().toString())
                        .name("Par.P4")
                        .value(p4Field.getText().toString())
                        .name("Par.P5")
                        .value(p5Field.getText().toString())
                        .name("Par.P6")
                        .value(p6Field.getText().toString())
                        .name("Par.P7")
                        .value(p7Field.getText().toString())
                        .name("Par.P8")
                        .value(p8Field.getText().toString())
                        .endObject()
                    .endObject().close();
        } catch (IOException e) {
            // The error is only printed; the caller still receives whatever text was written
            // before the failure.
            e.printStackTrace();
        }

        return stringWriter.toString();
    }

    /**
     * Maps a displayed mode name back to its index in AppConfig.operatingModeTitles by comparing the
     * resolved string of each entry. If names repeat, the last match wins. An unknown or empty
     * name gives 0, so the first mode is sent.
     */
    private int findModeIndex(final String mode) {
        // Starting at 0 makes the first mode the fallback when no title matches.
        int pos = 0;

        for (int i = 0; i < AppConfig.operatingModeTitles.size(); i++) {
            // The list holds string resource ids, so each entry is resolved in the current locale
            // before the exact, case-sensitive comparison with the shown text.
            if (getString(AppConfig.operatingModeTitles.get(i)).equals(mode)) {
                pos = i;
            }
        }

        return pos;
    }

    /**
     * Undoes the unit suffix that formatNumber adds: "1450.0 1/min" becomes "1450.0" and "92.5 %"
     * becomes "92.5". Empty text or text without a space, such as a power factor of "0.85", is
     * returned unchanged.
     */
    private static String cutAtSpace(String text) {
        int space = text.indexOf(" ");
        return space < 0 ? text : text.substring(0, space);
    }

    /**
     * Null or blank gives "", so missing values leave the field empty. Otherwise the value goes
     * through Float.parseFloat and back to text before the unit is appended: "400" with " V" gives
     * "400.0 V", and "0.850" with "" gives "0.85". A value that is not a number makes parseFloat
     * throw.
     */
    private static String formatNumber(String value, String unit) {
        if (value == null || value.trim().isEmpty()) {
            return "";
        }
        return Float.parseFloat(value) + unit;
    }

    @Override
    protected void loadData() {
        // The fetch request goes out first, then the progress dialog is shown and executeCommands is
        // called.
        addCommand(new CommandRequest(device,
                BleCommand.getEnSet.getName(), listener));

        showProgressDialog(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_title),
                getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));

        executeCommands();
    }

    @Override
    public void onCmdFinished(CommandEvent event, String command, Object returnValue) {
        // Casts returnValue to String, so a non-string result fails here before any other check.
        String logMessage = "onCmdFinished: " + command + (String)returnValue;

        // A failed updEnSet, signalled by a null result, is reported to the user; the check below
        // then returns.
        if (command.equals("updEnSet")
                && returnValue == null) {
            Toast.makeText(getContext(), R.string.toast_text_updEnSet_failed, Toast.LENGTH_LONG).show();
        }

        // Because && binds tighter than ||, the method returns when the result is null or when the
        // command is neither getEnSet nor updEnSet. A null getEnSet result therefore returns
        // without a message and without changing any field.
        if (returnValue == null || (!command.equals(BleCommand.getEnSet.getName()))
                    && (!command.equals("updEnSet"))) {
            return;
        }

        // The reply must be an object with one outer key whose value is an object of fields. The
        // outer key's name is read and ignored, so both commands' replies are parsed the same way.
        JsonReader reader = new JsonReader(new StringReader((String)returnValue));

        try {
            reader.beginObject();

            /*** skip command ***/
            reader.nextName();

            reader.beginObject();
            while (reader.hasNext()) {
                // nextString also returns numbers in their text form, so the device may send
                // values as JSON strings or numbers. Keys missing from this reply are not reset
                // and keep the values from an earlier one.
                switch (reader.nextName()) {
                    case "SerialNumber":
                        serialNumber = reader.nextString();
                        break;

                    case "MLFB":
                        mlfb = reader.nextString();
                        break;

                    case "OperatingMode":
                        operatingMode = reader.nextString();
                        break;

                    case "Voltage":
                        voltage = reader.nextString();
                        break;

                    case "RatedFrequency":
                        ratedFrequency = reader.nextString();
                        break;

                    case "Connection":
                        connection = reader.nextString();
                        break;

                    case "RatedPower":
                        ratedPower = reader.nextString();
                        break;

                    case "RatedSpeed":
                        ratedSpeed = reader.nextString();
                        break;

                    case "RatedCurrent":
                        ratedCurrent = reader.nextString();
                        break;

                    case "PowerFactor":
                        powerFactor = reader.nextString();
                        break;

                    case "NominalEfficiency":
                        nominalEfficiency = reader.nextString();
                        break;

                    case "Cal.Voltage":
                        calVoltageValue = reader.nextString();
                        break;

                    case "Cal.Frequency":
                        calFrequencyValue = reader.nextString();
                        break;

                    case "Cal.Connection":
                        calConnectionValue = reader.nextString();
                        break;

                    case "Cal.PolePairNumber":
                        calPolePairNumberValue = reader.nextString();
                        break;

                    case "Par.P1":
                        p1Value = reader.nextString();
                        break;

                    case "Par.P2":
                        p2Value = reader.nextString();
                        break;

                    case "Par.P3":
                        p3Value = reader.nextString();
                        break;

                    case "Par.P4":
                        p4Value = reader.nextString();
                        break;

                    case "Par.P5":
                        p5Value = reader.nextString();
                        break;

                    case "Par.P6":
                        p6Value = reader.nextString();
                        break;

                    case "Par.P7":
                        p7Value = reader.nextString();
                        break;

                    case "Par.P8":
                        p8Value = reader.nextString();
                        break;

                    default:
                        // Unknown keys are skipped, so extra fields from the device do not break
                        // parsing.
                        reader.skipValue();
                        break;
                }
            }

            reader.endObject();
            reader.endObject();
        } catch (IOException e) {
            // After a parse error, the values read before it are kept and the UI update below
            // still runs with them.
            e.printStackTrace();
        }

        // The views are changed only inside runOnUiThread, which posts to the UI thread or runs at
        // once if already on it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A reply with no serial number or no MLFB clears every field instead of showing
                // partial data; the stored string values are left as they are.
                if (serialNumber.isEmpty() || mlfb.isEmpty()
                        || serialNumber == null
                        || mlfb == null) {
                    // Clearing also blanks the editable calibration and P fields, so a later send
                    // would carry empty strings for them.
                    serialNumberField.setText("");
                    mlfbField.setText("");
                    operatingModeField.setText("");
                    voltageField.setText("");
                    ratedFrequencyField.setText("");
                    connectionField.setText("");
                    ratedPowerField.setText("");
                    ratedSpeedField.setText("");
                    ratedCurrentField.setText("");
                    powerFactorField.setText("");
                    efficiencyField.setText("");

                    calVoltageField.setText("");
                    calFrequencyField.setText("");
                    calConnectionField.setText("");
                    calPolePairNumField.setText("");

                    p1Field.setText("");
                    p2Field.setText("");
                    p3Field.setText("");
                    p4Field.setText("");
                    p5Field.setText("");
                    p6Field.setText("");
                    p7Field.setText("");
                    p8Field.setText("");
                }
                else {
                    serialNumberField.setText(serialNumber);
                    mlfbField.setText(mlfb);
                    // The device sends the mode as an index string. The list entry at that index
                    // is resolved as a resource id, so "2" shows the text of the third mode. A
                    // missing mode shows nothing.
                    operatingModeField.setText(operatingMode == null || operatingMode.trim().isEmpty()
                            ? "" : getString(AppConfig.operatingModeTitles.get(
                            Integer.parseInt(operatingMode))));
                    // Units are added for display only; buildRequestJson strips them again with
                    // cutAtSpace before sending.
                    voltageField.setText(formatNumber(voltage, " V"));
                    ratedFrequencyField.setText(formatNumber(ratedFrequency, " Hz"));
                    // Connection has no unit and is shown and sent as received; a null value shows
                    // as an empty field.
                    connectionField.setText(connection);
                    ratedPowerField.setText(formatNumber(ratedPower, " kW"));
                    ratedSpeedField.setText(formatNumber(ratedSpeed, " 1/min"));
                    ratedCurrentField.setText(formatNumber(ratedCurrent, " A"));
                    powerFactorField.setText(formatNumber(powerFactor, ""));
                    efficiencyField.setText(formatNumber(nominalEfficiency, " %"));

                    // The calibration voltage and frequency are normalised as floats without a
                    // unit, while the calibration connection and pole pair number are shown as
                    // received.
                    calVoltageField.setText(formatNumber(calVoltageValue, ""));
                    calFrequencyField.setText(formatNumber(calFrequencyValue, ""));
                    calConnectionField.setText(calConnectionValue);
                    calPolePairNumField.setText(calPolePairNumberValue);

                    // P1 to P8 are shown exactly as received, so they are sent back unchanged
                    // unless the user edits them.
                    p1Field.setText(p1Value);
                    p2Field.setText(p2Value);
                    p3Field.setText(p3Value);
                    p4Field.setText(p4Value);
                    p5Field.setText(p5Value);
                    p6Field.setText(p6Value);
                    p7Field.setText(p7Value);
                    p8Field.setText(p8Value);
                }
            }
        });
    }

    @Keep
    public static CharSequence getTitle(Context context) {
        return context.getString(R.string.detail_activity_settings_sub_motordata_title);
    }
}
