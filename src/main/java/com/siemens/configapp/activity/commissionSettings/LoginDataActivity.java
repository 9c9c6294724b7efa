/*
 * Lets the user change a device's BLE name, login name and password. onStart reads BLE_NAME and
 * USERNAME over BLE into the name fields. A text watcher on the two password fields checks them
 * against isPasswordValid and against each other, then enables or disables the send button. On
 * send, the changed values are set on the DeviceParameter caches and all three parameters are
 * written in one queue. The result dialog's message depends on which group changed, and its OK
 * button closes the activity.
 */
package com.siemens.configapp.activity.commissionSettings;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.HelpActivity;
import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ResultCallback;
import app.dialog.InfoDialog;

/*
This class is used to change the login data of a SMABO system i.e name and password.
 */

public class LoginDataActivity extends BaseActivity {

    private EditText loginNameField;
    private EditText passwordField;
    private EditText repeatPasswordField;
    private EditText deviceNameField;
    /**
     * Shown when the password and repeat fields differ.
     */
    private LinearLayout mismatchError;
    /**
     * Shown when a non-empty password fails isPasswordValid.
     */
    private LinearLayout requirementsError;
    private Button sendButton;
    private ImageView helpImage;


    private void disableSend(){
        sendButton.setEnabled(false);
    }

    private void enableSend(){
        sendButton.setEnabled(true);
    }

    /**
     * Accepts 6 to 15 characters made only of letters, digits, '-' and '_', with at least one
     * digit, one upper-case and one lower-case letter; the first other character ends the loop
     * with false. Examples: "Abc_12" passes, "abc123" lacks upper case, "Ab1" is too short, "Abc
     * 123" fails at the space. The Character methods are Unicode-aware, so non-ASCII letters and
     * digits also count. An empty string fails the length check and null throws.
     */
    public static boolean isPasswordValid(String password) {
            boolean lenghtValid = false;
            boolean digitIncluded = false;
            boolean upperCaseIncluded = false;
            boolean lowerCaseIncluded = false;
            boolean noForbiddenCharacter = true;

            if(password.length() >= 6 && password.length() <= 15){
                lenghtValid = true;
            }
            for(int i = 0; i < password.length(); i++){
                char current = password.charAt(i);

                if(Character.isDigit(current)){
                    digitIncluded = true;
                }
                else if(Character.isUpperCase(current)){
                    upperCaseIncluded = true;
                }
                else if(Character.isLowerCase(current)){
                    lowerCaseIncluded = true;
                }

                else if(current == '-' || current  == '_'){
                    // No need to take any action, allowed characters
                }
                else{
                    noForbiddenCharacter = false;
                    break;
                }

            }
            return lenghtValid && digitIncluded && upperCaseIncluded && lowerCaseIncluded && noForbiddenCharacter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_data);

        this.helpImage = (ImageView) findViewById(R.id.imHelp);
        this.helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openHelp();}
        });

        this.deviceNameField = findViewById(R.id.tfModuleName);
        this.loginNameField = (EditText) findViewById(R.id.tfModuleLoginName);
        this.passwordField = (EditText) findViewById(R.id.tfModulePassword);
        this.repeatPasswordField = (EditText) findViewById(R.id.tfRepeatPassword);
        this.mismatchError = findViewById(R.id.layoutError);
        this.requirementsError = findViewById(R.id.layoutErrorRequirements);
        this.sendButton = findViewById(R.id.btnSend);



        initViews();

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setTitle(R.string.dashboard_menu_credentials);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // One watcher serves both password fields; it is not attached to the login name field, so
        // editing the name alone does not re-evaluate the send button.
        final TextWatcher loginTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable editable) {

                    if(passwordField.getText().toString().equals(repeatPasswordField.getText().toString())){
                        mismatchError.setVisibility(View.GONE);
                    }
                    else{
                        mismatchError.setVisibility(View.VISIBLE);
                    }

                // Send is enabled only when both entries match, the password passes
                // isPasswordValid and the login name is not empty.
                if(passwordField.getText().toString().equals(repeatPasswordField.getText().toString())
                        && isPasswordValid(passwordField.getText().toString())
                        && !loginNameField.getText().toString().isEmpty()){
                    enableSend();
                }
                else{
                    disableSend();
                }


                // Runs after the check above and overrides it: with both password fields empty,
                // send is enabled even with an empty login name, so a change to the names alone
                // can be sent.
                if(passwordField.getText().toString().isEmpty() && repeatPasswordField.getText().toString().isEmpty()){
                    enableSend();
                }
                // The requirements hint stays hidden for an empty password, so clearing the field
                // does not show an error.
                if(isPasswordValid((passwordField.getText().toString())) || passwordField.getText().toString().isEmpty()){
                    requirementsError.setVisibility(View.GONE);
                }
                else{
                    requirementsError.setVisibility(View.VISIBLE);
                }

            }
        };
        this.repeatPasswordField.addTextChangedListener(loginTextWatcher);
        this.passwordField.addTextChangedListener(loginTextWatcher);


        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // index 0: device name changed, index 1: login credentials changed
                final boolean[] changes = {false, false};
                // changes is an array so the anonymous callbacks below can read flags set here. An
                // empty device name field leaves BLE_NAME as it is; otherwise the trimmed text is
                // compared with the cached name and stored only if it differs.
                if(!deviceNameField.getText().toString().isEmpty()){
                    if(!deviceNameField.getText().toString().trim().equals((String) DeviceParameter.BLE_NAME.getValue())){
                        DeviceParameter.BLE_NAME.setValue(deviceNameField.getText().toString().trim());
                        changes[0] = true;
                    }
                }
                // Credentials count as changed when the login name differs from the cached
                // USERNAME or any password was typed; USERNAME and PASSWORD are then both set from
                // the trimmed fields.
                if(!loginNameField.getText().toString().equals((String) DeviceParameter.USERNAME.getValue()) ||
                        !passwordField.getText().toString().isEmpty()){
                    DeviceParameter.USERNAME.setValue(loginNameField.getText().toString().trim());
                    DeviceParameter.PASSWORD.setValue(passwordField.getText().toString().trim());
                    changes[1] = true;
                }
                // When neither flag is set, nothing is written and no dialog appears.
                if(changes[0] || changes[1]){
                    showProgressDialog(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message);
                    // All three parameters are sent each time, the unchanged ones carrying
                    // whatever value their cache already holds.
                    bleManager.writeDataQueue(new DeviceParameter[]{DeviceParameter.BLE_NAME, DeviceParameter.USERNAME, DeviceParameter.PASSWORD}, new ResultCallback() {
                        @Override
                        public void onSuccess() {

                            // The progress dialog is closed before the result dialog is posted to
                            // the UI thread.
                            dismissProgressDialog();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    InfoDialog.InfoDialogBuilder dialogBuilder = new InfoDialog.InfoDialogBuilder(LoginDataActivity.this);
                                    dialogBuilder.setIconType(InfoDialog.IconType.INFO);
                                    dialogBuilder.setTitle(R.string.general_success);
                                    dialogBuilder.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The screen closes only after the user confirms the
                                            // success dialog.
                                            finish();
                                        }
                                    });
                                    // The outer check ensures at least one flag is set, so one of
                                    // these three messages is always chosen.
                                    if(changes[0] && !changes[1]){
                                        dialogBuilder.setMessage(R.string.device_credentials_ble_name_change_successful);
                                    }
                                    else if(!changes[0] && changes[1]){
                                        dialogBuilder.setMessage(R.string.device_credentials_password_change_successful);
                                    }
                                    else if(changes[0] && changes[1]){
                                        dialogBuilder.setMessage(R.string.device_credentials_both_change_successful);
                                    }
                                    InfoDialog dialog = dialogBuilder.build();
                                    dialog.show();
                                }
                            });

                        }

                        @Override
                        public void onError(BleError bleError) {
                            // On failure the activity stays open with the user's input, and the
                            // DeviceParameter caches keep the values set before the write.
                            dismissProgressDialog();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    InfoDialog.InfoDialogBuilder dialogBuilder = new InfoDialog.InfoDialogBuilder(LoginDataActivity.this);
                                    dialogBuilder.setIconType(InfoDialog.IconType.WARNING);
                                    dialogBuilder.setTitle(R.string.dlg_error_title);
                                    dialogBuilder.setPositiveText(android.R.string.ok);
                                    dialogBuilder.setMessage(R.string.device_credentials_change_failed);
                                    dialogBuilder.build().show();
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /*
        Open the help page
     */

    private void openHelp() {
        Intent help = new Intent(this, HelpActivity.class);
        // The "PAGE" extra selects the login-credentials help page.
        help.putExtra("PAGE", HelpActivity.HelpPage.DEVICE_LOGIN_CREDENTIALS);
        startActivity(help);
    }
    /*
        Get the current login name and device name from board and show them
     */

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so after a successful read the name fields are refilled from the
        // device each time the screen becomes visible, replacing typed name changes.
        showProgressDialog(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message);
        this.bleManager.read(new DeviceParameter[]{DeviceParameter.BLE_NAME, DeviceParameter.USERNAME}, new ResultCallback() {
            @Override
            public void onSuccess() {
                dismissProgressDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the names are filled, because the password is not read and the
                        // password fields are left as they are.
                        loginNameField.setText((String) DeviceParameter.USERNAME.getValue());
                        deviceNameField.setText((String) DeviceParameter.BLE_NAME.getValue());
                    }
                });

            }

            @Override
            public void onError(BleError bleError) {
                // A failed read leaves the name fields empty or with their previous text.
                dismissProgressDialog();
            }
        });
    }

    @Override
    protected void onConnectivityChanged(boolean isConnected) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_menu, menu);
        // Returning true displays the inflated menu.
        return true;
    }

}
