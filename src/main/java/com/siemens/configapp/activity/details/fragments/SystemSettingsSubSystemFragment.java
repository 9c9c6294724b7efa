/*
 * Reads the device's system configuration with a getSyCfg request and shows time, date, timezone,
 * BLE name, NTP server, country code, position, operating hours, battery level and firmware
 * version. When both the writeAccess and serviceAccess feature flags are enabled, the user can
 * also edit the BLE name, NTP server, position and country code and send them back as JSON.
 * loadData queues the read, and onCmdFinished parses the string reply into the shared StatusParser
 * and fills the views on the UI thread. Four error flags are shared by the text watchers and
 * together decide whether the apply button is enabled. The parser's raw country code is reused by
 * the country-code checks when applying.
 */
package com.siemens.configapp.activity.details.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.JsonWriter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.google.android.material.snackbar.Snackbar;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.details.parser.StatusParser;
import app.util2.AppUtils;
import regulatory.CountryCode;

import java.io.IOException;
import java.io.StringWriter;
import java.util.regex.Pattern;

import com.siemens.configapp.activity.details.command.CommandEvent;
import com.siemens.configapp.activity.details.command.CommandRequest;
import com.siemens.configapp.activity.details.command.JsonRequestCommand;
import com.siemens.lib_ble_v2.BleCommand;

public class SystemSettingsSubSystemFragment extends BaseSettingsFragment {

    @Keep
    public static CharSequence getTitle(final Context context)
    {
        return context.getString(R.string.detail_activity_settings_sub_system_title);
    }
    private static final Pattern IP_PATTERN = Pattern.compile(
            "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$"
    );
    /**
     * Used with matches(), so the whole text must be one or more alphanumeric labels, each
     * followed by a dot, and then a letters-only last label. "pool.ntp.org" matches. "localhost"
     * fails because at least one dot is required, and "time-a.example.com" fails because hyphens
     * are not allowed.
     */
    private static final Pattern DOMAIN_PATTERN = Pattern.compile(
            "(([a-zA-Z0-9]+)\\.)+[a-zA-Z]+"
    );

    private TextView sysTimeView;
    private TextView sysDateView;
    private TextView sysTimezoneView;
    private EditText bleNameInput;
    private EditText ntpServerInput;
    private TextView countryCodeView;
    private EditText posXInput;
    private EditText posYInput;
    private TextView operatingHoursView;
    private TextView batteryLevelView;
    private TextView fwVersionView;
    private TextView errPosXView;
    private TextView errPosYView;
    private TextView errNtpView;
    private TextView errBleNameView;
    private Button applyButton;

    /**
     * These flags hold the latest validation result of each input. Every watcher recomputes the
     * apply button from all four flags, so fixing one field cannot re-enable the button while
     * another field is still invalid. The flags start false, so the button stays enabled until a
     * watcher reports an error.
     */
    private boolean posXError = false;
    private boolean posYError = false;
    private boolean ntpError = false;
    private boolean bleNameError = false;

    /**
     * Holds the last parsed getSyCfg reply. Its raw country code is what the apply handler accepts
     * unchanged even when CountryCode does not know it.
     */
    private StatusParser parser = new StatusParser();

    /**
     * Tries to fill the country code automatically from AppUtils.getCountryIso. If
     * CountryCode.fromCode recognizes the result, the view shows the enum's numeric getCode as
     * text. Otherwise the ISO string is shown as it came.
     */
    private void loadCountryCode() {
        String countryCode = AppUtils.getCountryIso(context);
        if(countryCode != null) {
            CountryCode code = CountryCode.fromCode(countryCode);
            if(code != null) {
                countryCode = "" + code.getCode();

            }
        }

        // Both values are read before the view is changed, so the fallback dialog receives the
        // previous state.
        final String rawCountryCode = parser.getRawCountryCode();
        final String smaboCountryCode = countryCodeView.getText().toString();
        // Only a null lookup result falls back to the error message and the manual list. An
        // unrecognized ISO string is still written to the view.
        if(countryCode != null) {
            countryCodeView.setText(countryCode);
        }
        else {
            showMessage(getString(R.string.msg_error_failed_to_fetch_country_code), Snackbar.LENGTH_SHORT);
            showCountryDialog(rawCountryCode, smaboCountryCode);
        }
    }

    /**
     * The list items come from R.array.smabo_countries, and the tapped index selects
     * CountryCode.values()[which]. The array must therefore keep the enum's order and must not be
     * longer than the enum, or the index goes out of bounds.
     */
    private void showCountryDialog(String rawCountryCode, String selectedTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.dlg_select_country_code_title));
        builder.setItems(R.array.smabo_countries, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String num = "" + CountryCode.values()[which].getCode();
                countryCodeView.setText(num);
            }
        });
        // Cancelling with back or an outside tap closes the list and leaves the country code view
        // unchanged.
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Queues a single getSyCfg read with this fragment's listener and shows the progress dialog
     * before executing. The reply is handled in onCmdFinished.
     */
    @Override
    protected void loadData() {
        addCommand(new CommandRequest(device, BleCommand.getSyCfg.getName(), listener));
        showProgressDialog(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_title),
                getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
        executeCommands();
    }

    @Override
    public void onCmdFinished(final CommandEvent variant, String command, Object result) {
        if(result != null) {
            if (command.equals(BleCommand.getSyCfg.getName())) {
                String tmp = (String) result;
                parser.parse(tmp);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sysTimeView.setText(parser.getTime());
                        sysDateView.setText(parser.getDate());
                        sysTimezoneView.setText(parser.getTimezone());
                        // Setting text on the EditTexts fires their watchers, so the error flags
                        // and the apply button state are recomputed from the values just loaded.
                        bleNameInput.setText(parser.getBleName());
                        ntpServerInput.setText(parser.getNtpServer());
                        countryCodeView.setText(parser.getCountryCode());
                        posXInput.setText(parser.getPosX());
                        posYInput.setText(parser.getPosY());
                        operatingHoursView.setText(parser.getOperatingHours(context));
                        batteryLevelView.setText(parser.getBatteryLevel());
                        fwVersionView.setText(parser.getFwVersion());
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

        rootView = inflater.inflate(R.layout.fragment_system_settings_sub_system, container, false);

        sysTimeView = rootView.findViewById(R.id.tfSysTime);
        sysDateView = rootView.findViewById(R.id.tfSysDate);
        sysTimezoneView = rootView.findViewById(R.id.tfSysTimezone);
        bleNameInput = rootView.findViewById(R.id.tfSysBlename);
        ntpServerInput = rootView.findViewById(R.id.tfSysNtpServer);
        countryCodeView = rootView.findViewById(R.id.tfSysCountrycode);
        posXInput = rootView.findViewById(R.id.tfSysPosx);
        posYInput = rootView.findViewById(R.id.tfSysPosy);
        operatingHoursView = rootView.findViewById(R.id.tfSysOperatinghours);
        batteryLevelView = rootView.findViewById(R.id.tfSysBattlevel);
        fwVersionView = rootView.findViewById(R.id.tfSysFwversion);
        errNtpView = rootView.findViewById(R.id.errNtp);
        errPosXView = rootView.findViewById(R.id.errPosx);
        errPosYView = rootView.findViewById(R.id.errPosy);
        applyButton = rootView.findViewById(R.id.btnApply);
        errBleNameView = rootView.findViewById(R.id.errBleName);

        // The country code view only becomes clickable and focusable when both flags are enabled.
        // Its click listeners are also registered only in that case, below.
        if(FeatureFlags.writeAccess.isEnabled() && FeatureFlags.serviceAccess.isEnabled()) {
            countryCodeView.setClickable(true);
            countryCodeView.setFocusable(true);
        }

        // Without both flags the screen is read-only: apply is hidden and every input is disabled.
        if(!FeatureFlags.serviceAccess.isEnabled() || !FeatureFlags.writeAccess.isEnabled()) {
            applyButton.setVisibility(View.GONE);
            bleNameInput.setEnabled(false);
            posXInput.setEnabled(false);
            posYInput.setEnabled(false);
            ntpServerInput.setEnabled(false);
        }
        else{
            applyButton.setVisibility(View.VISIBLE);
            bleNameInput.setEnabled(true);
            posXInput.setEnabled(true);
            posYInput.setEnabled(true);
            ntpServerInput.setEnabled(true);
            // A short tap tries automatic detection first and opens the manual list only when
            // detection fails. A long press opens the manual list directly.
            countryCodeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadCountryCode();
                }
            });
            countryCodeView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showCountryDialog(parser.getRawCountryCode(), countryCodeView.getText().toString());
                    // Returning true consumes the long press, so no normal click follows on
                    // release.
                    return true;
                }
            });
        }
        // The listener is set in both modes, but it can only be reached when the button is
        // visible, which requires both flags.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Build Json String and send request
                StringWriter writer = new StringWriter();
                JsonWriter jsonWriter = new JsonWriter(writer);

                String countryCodeNumeric = countryCodeView.getText().toString();
                // An empty country code is sent as "0". Otherwise the code shown in the view is
                // converted to the enum's getPackedCode(), which is the value the device receives.
                if(countryCodeNumeric == null || countryCodeNumeric.isEmpty()) {
                    countryCodeNumeric = "0";
                }
                else{
                    // On success the code shown in the view is replaced by the enum's packed code.
                    // For example, a code that fromCode maps to an enum constant is sent as that
                    // constant's getPackedCode rather than the displayed number.
                    CountryCode code = CountryCode.fromCode(countryCodeNumeric);
                    if(code != null) {
                        countryCodeNumeric = "" + code.getPackedCode();
                    }
                    // The box's own code, unknown to the enum, goes back as it came.
                    else if(!countryCodeNumeric.equals(parser.getRawCountryCode())) {
                        showMessage(getString(R.string.msg_error_failed_to_fetch_country_code), Snackbar.LENGTH_SHORT);
                        // Returning here aborts the apply without queuing anything, so the device
                        // receives no partial update.
                        return;
                    }
                }

                // The payload has the shape {"<getSyCfg name>": {"posx": "...", "posy": "...",
                // "ntpserver": "...", "countrycode": "...", "blename": "..."}}. Every value is
                // written as a JSON string, so a position of 12.5 is sent as "12.5".
                try {
                    jsonWriter
                            .beginObject()
                                .name(BleCommand.getSyCfg.getName())
                                .beginObject()
                                    .name("posx")
                                    .value(posXInput.getText().toString())
                                    .name("posy")
                                    .value(posYInput.getText().toString())
                                    .name("ntpserver")
                                    .value(ntpServerInput.getText().toString())
                                    .name("countrycode")
                                    .value(countryCodeNumeric)
                                    .name("blename")
                                    .value(bleNameInput.getText().toString())
                                .endObject()
                            .endObject()
                            .close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String jsonString = writer.toString();

                // Unlike the user fragment, no getSyCfg read is queued after this write. The views
                // therefore keep the typed values rather than showing what the device stored.
                addCommand(new JsonRequestCommand(
                        BleCommand.getSyCfg.getName(),
                        jsonString,
                        device,
                        null));
                executeCommands();
            }
        });

        bleNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming makes a name of only spaces count as empty, though the untrimmed text
                // is what gets sent.
                if(s.toString().trim().isEmpty()) {
                    errBleNameView.setVisibility(View.VISIBLE);
                    bleNameError = true;
                }else{
                    errBleNameView.setVisibility(View.GONE);
                    bleNameError=false;
                }
                if(ntpError || posYError || posXError || bleNameError)  {
                    applyButton.setEnabled(false);
                } else {
                    applyButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        posXInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean valid;
                try {
                    // Accepts values from -180 to 180 inclusive. Float.parseFloat also accepts
                    // forms like "1e2" (100, valid) and "10f", and trims surrounding spaces. "NaN"
                    // parses, but every comparison with it is false, so it is rejected, as is
                    // "181".
                    valid = !s.toString().isEmpty() && Float.parseFloat(s.toString()) >= -180 && (Float.parseFloat(s.toString())) <= 180;
                } catch (NumberFormatException e) {
                    // Incomplete input such as "-" or "."
                    valid = false;
                }
                if (valid) {
                    errPosXView.setVisibility(View.GONE);
                    posXError = false;
                }else {
                    errPosXView.setVisibility(View.VISIBLE);
                    posXError = true;
                }
                if(ntpError || posYError || posXError || bleNameError)  {
                    applyButton.setEnabled(false);
                } else {
                    applyButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        posYInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean valid;
                try {
                    // Same check as posX with the range -90 to 90 inclusive, so "90" passes and
                    // "90.5" fails.
                    valid = !s.toString().isEmpty() && Float.parseFloat(s.toString()) >= -90 && Float.parseFloat(s.toString()) <= 90;
                } catch (NumberFormatException e) {
                    // Incomplete input such as "-" or "."
                    valid = false;
                }
                if (valid) {
                    errPosYView.setVisibility(View.GONE);
                    posYError = false;
                } else{
                    errPosYView.setVisibility(View.VISIBLE);
                    posYError = true;
                }
                if(ntpError || posYError || posXError || bleNameError)  {
                    applyButton.setEnabled(false);
                } else {
                    applyButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        ntpServerInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.toString().isEmpty() && (IP_PATTERN.matcher(s).matches() || DOMAIN_PATTERN.matcher(s).matches())) {
                    errNtpView.setVisibility(View.GONE);
                    ntpError = false;
                } else {
                    errNtpView.setVisibility(View.VISIBLE);
                    ntpError = true;
                }
                if(ntpError || posYError || posXError || bleNameError)  {
                    applyButton.setEnabled(false);
                } else {
                    applyButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The superclass is called after all views and listeners are set. Its return value is
        // ignored in favor of the rootView inflated here.
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }


}
