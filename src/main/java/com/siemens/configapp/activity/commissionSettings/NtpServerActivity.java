/*
 * Lets the user view and change the device's NTP server setting over BLE. onStart reads the
 * current value into the text field. Every edit checks the text against an IPv4 pattern and a host
 * name pattern, then shows or hides the error row and enables or disables send. A tap on send
 * stores the trimmed text in DeviceParameter.NTP_SERVER and writes it; a failed write puts the old
 * value back on that shared constant.
 */
package com.siemens.configapp.activity.commissionSettings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ResultCallback;

import java.util.regex.Pattern;
import app.helper.DialogHelper;

public class NtpServerActivity extends BaseActivity {

    /**
     * Four dot-separated numbers from 0 to 255, each one to three digits long. Leading zeros pass,
     * so 007 is a valid part, while 256 or a fifth group fails.
     */
    private static final Pattern IPV4_PATTERN =
            Pattern.compile(
                    "^(" + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "){3}" + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])" + "$");

    /**
     * One or more letter-and-digit labels, each followed by a dot, then a last label of letters
     * only. The whole string must match, so names with a hyphen, an underscore or no dot fail.
     */
    private static final Pattern HOSTNAME_PATTERN =
            Pattern.compile("(([a-zA-Z0-9]+)\\.)+[a-zA-Z]+");

    /**
     * views
     */
    private EditText ntpServerField;

    private LinearLayout errorLayout;
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ntp_server);

        initViews();

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setTitle(R.string.activity_ntp_server_title);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        ntpServerField = (EditText) findViewById(R.id.tfNtpServer);

        errorLayout = (LinearLayout) findViewById(R.id.layoutErrorFailed);

        sendButton = (Button) findViewById(R.id.btnSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message);
                final DeviceParameter parameter = DeviceParameter.NTP_SERVER;
                // writeDataQueue is given only the constant, so the new value must be set on it
                // first. The old value is kept so it can be put back if the write fails.
                final String previousValue = (String) parameter.getValue();
                parameter.setValue(ntpServerField.getText().toString().trim());
                bleManager.writeDataQueue(new DeviceParameter[]{parameter}, new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        dismissProgressDialog();
                    }

                    @Override
                    public void onError(BleError error) {
                        parameter.setValue(previousValue);
                        dismissProgressDialog();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showToast(NtpServerActivity.this, R.string.device_credentials_change_failed);
                            }
                        });
                    }
                });
            }
        });

        ntpServerField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This runs on every edit and also when onStart's setText loads the device value.
                // A stored value that fails both patterns therefore shows the error row and
                // disables send at once.
                boolean isValid = !s.toString().isEmpty() &&
                        (IPV4_PATTERN.matcher(s).matches() || HOSTNAME_PATTERN.matcher(s).matches());
                if(isValid) {
                    errorLayout.setVisibility(View.GONE);
                    sendButton.setEnabled(true);
                }
                else {
                    errorLayout.setVisibility(View.VISIBLE);
                    sendButton.setEnabled(false);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_menu, menu);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        showProgressDialog(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message);
        // On success the field is filled on the UI thread and the dialog closed; on error only the
        // dialog closes and the field keeps its text.
        bleManager.read(new DeviceParameter[]{DeviceParameter.NTP_SERVER}, new ResultCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ntpServerField.setText((String)DeviceParameter.NTP_SERVER.getValue());
                    }
                });
                dismissProgressDialog();
            }

            @Override
            public void onError(BleError error) {
                dismissProgressDialog();
            }
        });
    }

    @Override
    protected void onConnectivityChanged(boolean connected) {

    }
}
