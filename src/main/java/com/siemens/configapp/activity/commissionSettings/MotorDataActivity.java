/*
 * Shows motor data read over BLE on a screen that only displays it. Each time the screen starts,
 * loadMotorData asks bleManager to read a fixed set of device parameters while a progress dialog
 * is shown. On success, the callback reads each value back from the DeviceParameter constants and
 * writes it into a text view on the UI thread. Rated values are parsed as numbers and given units
 * by formatNumber; the P1 to P8 texts are shown as read, and the operating mode number is turned
 * into a title from AppConfig. Nothing is written back to the device.
 */
package com.siemens.configapp.activity.commissionSettings;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ResultCallback;

public class MotorDataActivity extends BaseActivity {

    /**
     * views
     */
    private TextView mlfbText;

    private TextView serialNumberText;

    private TextView opModeText;

    private TextView circuitText;

    private TextView powerText;

    private TextView speedText;

    private TextView frequencyText;

    private TextView voltageText;

    private TextView currentText;

    private TextView efficiencyText;

    private TextView powerFactorText;

    /**
     * P1 to P8 get the raw parameter strings without parsing, so the views show whatever text the
     * device returned.
     */
    private TextView p1Text;

    private TextView p2Text;

    private TextView p3Text;

    private TextView p4Text;

    private TextView p5Text;

    private TextView p6Text;


    private TextView p7Text;


    private TextView p8Text;

    /**
     * Of the four calibration views, pole pair number and connection show raw strings, while
     * frequency and voltage go through formatNumber and get Hz and V.
     */
    private TextView calPolePairNumText;


    private TextView calFrequencyText;

    private TextView calConnectionText;
    private TextView calVoltageText;

    private LinearLayout paramsLayout;

    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_motor_data);
        initViews();

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setTitle(R.string.activity_motor_data_title);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // These lookups must come after setContentView, because before it findViewById finds none
        // of these ids.
        mlfbText = (TextView) findViewById(R.id.tfMlfb);
        serialNumberText = (TextView) findViewById(R.id.tfSerialNumber);
        opModeText = (TextView) findViewById(R.id.tfOpMode);
        circuitText = (TextView) findViewById(R.id.tfCircuit);
        powerText = (TextView) findViewById(R.id.tfPower);
        speedText = (TextView) findViewById(R.id.tfSpeed);
        frequencyText = (TextView) findViewById(R.id.tfFrequency);
        voltageText = (TextView) findViewById(R.id.tfVoltage);
        currentText = (TextView) findViewById(R.id.tfCurrent);
        efficiencyText = (TextView) findViewById(R.id.tfEfficiency);
        powerFactorText = (TextView) findViewById(R.id.tfPowerFactor);
        p1Text = (TextView) findViewById(R.id.tfP1);
        p2Text = (TextView) findViewById(R.id.tfP2);
        p3Text = (TextView) findViewById(R.id.tfP3);
        p4Text = (TextView) findViewById(R.id.tfP4);
        p5Text = (TextView) findViewById(R.id.tfP5);
        p6Text = (TextView) findViewById(R.id.tfP6);
        p7Text = (TextView) findViewById(R.id.tfP7);
        p8Text = (TextView) findViewById(R.id.tfP8);

        calPolePairNumText = (TextView) findViewById(R.id.tfCalPolePairNum);
        calFrequencyText = (TextView) findViewById(R.id.tfCalFrequency);
        calConnectionText = (TextView) findViewById(R.id.tfCalConnection);
        calVoltageText = (TextView) findViewById(R.id.tfCalVoltage);
        paramsLayout = (LinearLayout) findViewById(R.id.layoutParams);

        sendButton = (Button) findViewById(R.id.btnSend);
        // Both stay hidden for the whole life of the screen: it only shows what it reads, the
        // P1 to P8 and calibration views included.
        sendButton.setVisibility(View.GONE);
        paramsLayout.setVisibility(View.GONE);

        // Only the eleven identity and rated views are disabled; the P and calibration views are
        // left as they are, because their container was hidden above.
        mlfbText.setEnabled(false);
        serialNumberText.setEnabled(false);
        opModeText.setEnabled(false);
        circuitText.setEnabled(false);
        powerText.setEnabled(false);
        powerFactorText.setEnabled(false);
        speedText.setEnabled(false);
        frequencyText.setEnabled(false);
        currentText.setEnabled(false);
        voltageText.setEnabled(false);
        efficiencyText.setEnabled(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated user_menu appear.
        getMenuInflater().inflate(R.menu.user_menu, menu);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reading in onStart rather than onCreate refreshes every field each time the screen
        // becomes visible again, for example after coming back from another screen.
        loadMotorData();
    }

    private void loadMotorData() {
        showProgressDialog(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message);
        // Twenty-three parameters are read in one request. The callback looks up each constant by
        // name, so the array order does not decide which view gets which value.
        DeviceParameter[] dps = {DeviceParameter.MOTOR_MLFB, DeviceParameter.MOTOR_SERIAL_NUMBER, DeviceParameter.OPERATING_MODE,
                DeviceParameter.CONNECTION,
                DeviceParameter.RATED_POWER, DeviceParameter.RATED_SPEED, DeviceParameter.RATED_CURRENT,
                DeviceParameter.RATED_FREQ, DeviceParameter.VOLTAGE, DeviceParameter.NOMINAL_EFFICIENCY,
                DeviceParameter.POWER_FACTOR, DeviceParameter.CAL_CONNECTION, DeviceParameter.CAL_FREQ,
                DeviceParameter.CAL_POLE_PAIR_NUMBER, DeviceParameter.CAL_VOLTAGE,
                DeviceParameter.PAR_P1, DeviceParameter.PAR_P2, DeviceParameter.PAR_P3,
                DeviceParameter.PAR_P4, DeviceParameter.PAR_P5, DeviceParameter.PAR_P6,
                DeviceParameter.PAR_P7, DeviceParameter.PAR_P8};
        // onSuccess receives no values as arguments; it reads each one back with getValue on the
        // same constants passed in here.
        bleManager.read(dps, new ResultCallback() {
            @Override
            public void onSuccess() {
                // The dialog closes before any parsing. A value that cannot be parsed leaves its
                // field empty.
                dismissProgressDialog();

                // runOnUiThread runs the block at once if already on the main thread and posts it
                // otherwise, so the text views are only touched from the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mlfbText.setText((String) DeviceParameter.MOTOR_MLFB.getValue());
                        serialNumberText.setText((String) DeviceParameter.MOTOR_SERIAL_NUMBER.getValue());
                        circuitText.setText((String) DeviceParameter.CONNECTION.getValue());
                        // Numeric values arrive as text. A null, empty or non-numeric value leaves the
                        // field empty.
                        // %s prints the float's default form, e.g. "1500" shows as "1500.0 1/min" and
                        // "7.5" as "7.5 kW".
                        powerText.setText(formatNumber(DeviceParameter.RATED_POWER.getValue(), "%s kW"));
                        speedText.setText(formatNumber(DeviceParameter.RATED_SPEED.getValue(), "%s 1/min"));
                        frequencyText.setText(formatNumber(DeviceParameter.RATED_FREQ.getValue(), "%s Hz"));
                        voltageText.setText(formatNumber(DeviceParameter.VOLTAGE.getValue(), "%s V"));
                        currentText.setText(formatNumber(DeviceParameter.RATED_CURRENT.getValue(), "%s A"));
                        efficiencyText.setText(formatNumber(DeviceParameter.NOMINAL_EFFICIENCY.getValue(), "%s %%"));
                        powerFactorText.setText(formatNumber(DeviceParameter.POWER_FACTOR.getValue(), "%s"));
                        p1Text.setText((String) DeviceParameter.PAR_P1.getValue());
                        p2Text.setText((String) DeviceParameter.PAR_P2.getValue());
                        p3Text.setText((String) DeviceParameter.PAR_P3.getValue());
                        p4Text.setText((String) DeviceParameter.PAR_P4.getValue());
                        p5Text.setText((String) DeviceParameter.PAR_P5.getValue());
                        p6Text.setText((String) DeviceParameter.PAR_P6.getValue());
                        p7Text.setText((String) DeviceParameter.PAR_P7.getValue());
                        p8Text.setText((String) DeviceParameter.PAR_P8.getValue());

                        calPolePairNumText.setText((String) DeviceParameter.CAL_POLE_PAIR_NUMBER.getValue());
                        calFrequencyText.setText(formatNumber(DeviceParameter.CAL_FREQ.getValue(), "%s Hz"));
                        calConnectionText.setText((String) DeviceParameter.CAL_CONNECTION.getValue());
                        calVoltageText.setText(formatNumber(DeviceParameter.CAL_VOLTAGE.getValue(), "%s V"));

                        // The operating mode is handled last because a parse failure returns from
                        // run(); by then every other field has already been set.
                        int opMode;
                        try {
                            // Integer.parseInt throws NumberFormatException for null as well as
                            // for non-numeric text, so both cases end in an empty field.
                            opMode = Integer.parseInt((String) DeviceParameter.OPERATING_MODE.getValue());
                        } catch (NumberFormatException e) {
                            opModeText.setText("");
                            return;
                        }
                        // clamp the operating mode to the known range 1..2
                        if (opMode == 0) {
                            opMode = 1;
                        }

                        if (opMode > 2) {
                            opMode = 2;
                        }
                        // The clamped number is a key into AppConfig.operatingModeTitles: a null
                        // entry gives empty text, and any other entry is resolved as a string
                        // resource with getString. For example, 0 becomes 1 and 5 becomes 2, while
                        // a negative value reaches the lookup unchanged.
                        opModeText
                                .setText(AppConfig.operatingModeTitles.get(opMode) != null ? getString(AppConfig.operatingModeTitles.get(opMode))
                                        : "");
                    }
                });
            }

            @Override
            public void onError(BleError error) {
                // On a failed read only the dialog closes. The fields keep their previous text,
                // which is empty on a first start, and no error is shown.
                dismissProgressDialog();
            }
        });
    }

    /**
     * Parses the raw value as a float and puts it into format. For example, "92.5" with "%s %%"
     * gives "92.5 %" because %% prints one percent sign, and "abc" or null gives "". Only the two
     * caught exceptions map to an empty string.
     */
    private static String formatNumber(Object value, String format) {
        try {
            return String.format(format, Float.parseFloat((String) value));
        } catch (NumberFormatException | NullPointerException e) {
            return "";
        }
    }

    @Override
    protected void onConnectivityChanged(boolean connected) {

    }
}
