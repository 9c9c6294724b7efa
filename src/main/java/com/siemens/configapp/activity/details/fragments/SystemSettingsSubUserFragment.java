/*
 * Reads the device's user configuration with a getUsCfg request, shows the stored user name, and
 * lets the user set a new password, entered twice, sending user and password as JSON. Text
 * watchers on the three inputs toggle the error layouts and enable the send button only when the
 * passwords match, the password passes isValidPassword and the user name is not empty. After
 * sending, the same read is queued again, so onCmdFinished refreshes the name and clears both
 * password fields. savedUserName keeps the last loaded name, and setUserVisibleHint restores it
 * and discards unsent passwords when the fragment stops being visible.
 */
package com.siemens.configapp.activity.details.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.JsonWriter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import com.siemens.configapp.R;
import com.siemens.configapp.activity.details.parser.UserSettingsParser;

import java.io.IOException;
import java.io.StringWriter;

import com.siemens.configapp.activity.details.command.CommandEvent;
import com.siemens.configapp.activity.details.command.CommandRequest;
import com.siemens.configapp.activity.details.command.JsonRequestCommand;
import com.siemens.lib_ble_v2.BleCommand;

public class SystemSettingsSubUserFragment extends BaseSettingsFragment {

    @Keep
    public static CharSequence getTitle(final Context context)
    {
        return context.getString(R.string.detail_activity_settings_sub_user_title);
    }

    private EditText userNameInput;
    private EditText passwordInput;
    private EditText repeatPasswordInput;
    private LinearLayout errorLayout;
    private Button sendButton;
    private LinearLayout errorUserNameLayout;
    private LinearLayout errorRequirementsLayout;
    private UserSettingsParser parser=new UserSettingsParser();
    /**
     * Last user name received from the device, or null before any reply. It is restored when the
     * fragment is hidden.
     */
    private String savedUserName;

    @Override
    protected void loadData() {
        // Get User Data
        addCommand(new CommandRequest(device, BleCommand.getUsCfg.getName(), listener));
        showProgressDialog(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_title),
                getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
        executeCommands();
    }
    /**
     * Handles both the initial read and the read-back queued after sending. Clearing the password
     * fields triggers the password watcher, which disables the send button because an empty
     * password fails the length check.
     */
    @Override
    public void onCmdFinished(final CommandEvent variant, String command, Object result){
        if(result!=null){
            if (command.equals(BleCommand.getUsCfg.getName())) {
                String tmp = (String) result;
                parser.parse(tmp);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        savedUserName = parser.getUserName();
                        userNameInput.setText(parser.getUserName());
                        passwordInput.setText("");
                        repeatPasswordInput.setText("");
                    }
                });
            }
        }
    }
    /**
     * Requires a length of 6 to 15 and at least one digit, one uppercase and one lowercase letter.
     * Any other character must be '-' or '_'; special starts true and only turns false on a
     * disallowed character, so those two are optional. For example, "Abc123" passes, "abc123"
     * fails (no uppercase), "Abc12!" fails, and "Ab-1" is too short. The Character checks are
     * Unicode-aware, so a letter like 'Ä' counts as uppercase.
     */
    private boolean isValidPassword(String pass){
        if(pass.length() >= 6 && pass.length() <= 15){
            boolean digit = false;
            boolean special = true;
            boolean upper = false;
            boolean lower = false;
            String specials = "-_";
            for(int i = 0; i < pass.length(); i++){
                if(Character.isDigit(pass.charAt(i))){
                    digit = true;
                }else if(Character.isUpperCase(pass.charAt(i))){
                    upper = true;
                }else if(Character.isLowerCase(pass.charAt(i))){
                    lower = true;
                }else{
                    boolean correct_sign = false;
                    for(int j = 0 ;j<specials.length();j++){
                        if(pass.charAt(i)== specials.charAt(j)){
                            correct_sign = true;
                        }
                    }
                    if(!correct_sign){
                        special = false;
                    }
                }
            }
            if(digit && upper && lower && special){
                return true;}
        }
        return false;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_system_settings_sub_user, container, false);

        // Save input and displays to variables
        userNameInput = rootView.findViewById(R.id.tfUserName);
        passwordInput = rootView.findViewById(R.id.tfPassword);
        repeatPasswordInput = rootView.findViewById(R.id.tfRepeatPassword);
        errorLayout = rootView.findViewById(R.id.layoutError);
        sendButton = rootView.findViewById(R.id.btnSend);
        errorRequirementsLayout = rootView.findViewById(R.id.layoutErrorRequirements);
        errorUserNameLayout = rootView.findViewById(R.id.layoutErrorUserName);


        // Runs after every change to the user name. It repeats the full send condition also used
        // by the password watcher, so editing any of the three fields recomputes the complete
        // state.
        TextWatcher usernameChecker = new TextWatcher() {
                // Check if Username is empty
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String userName = userNameInput.getText().toString();
                    // toString never returns null, so only the emptiness test decides. Unlike the
                    // BLE name in the system tab, a name of spaces counts as valid here.
                    if(userName!=null && !userNameInput.getText().toString().isEmpty()){
                        errorUserNameLayout.setVisibility(View.GONE);
                    }
                    else{
                        errorUserNameLayout.setVisibility(View.VISIBLE);
                    }
                    // enable Send Button
                    if(passwordInput.getText().toString().equals(repeatPasswordInput.getText().toString()) && isValidPassword(passwordInput.getText().toString())&& !userNameInput.getText().toString().isEmpty()) {
                        sendButton.setEnabled(true);
                    }
                    else{
                        sendButton.setEnabled(false);
                    }
                }
            };
        userNameInput.addTextChangedListener(usernameChecker);

        // Shared by both password fields. It shows the mismatch error, recomputes the send button,
        // and shows the requirements hint only for a non-empty password that fails
        // isValidPassword, so an empty field shows no hint.
        TextWatcher passwordChecker = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Check if passwords are the same
                if (passwordInput.getText().toString().equals(repeatPasswordInput.getText().toString())) {
                    errorLayout.setVisibility(View.GONE);
                } else{
                    errorLayout.setVisibility(View.VISIBLE);
                }
                // enable Send Button
                if (passwordInput.getText().toString().equals(repeatPasswordInput.getText().toString()) && isValidPassword(passwordInput.getText().toString()) && !userNameInput.getText().toString().isEmpty())  {
                    sendButton.setEnabled(true);
                } else {
                    sendButton.setEnabled(false);
                }
                //Show Password Requirements
                if(!isValidPassword(passwordInput.getText().toString()) && !passwordInput.getText().toString().isEmpty()){
                    errorRequirementsLayout.setVisibility(View.VISIBLE);
                }else{
                    errorRequirementsLayout.setVisibility(View.GONE);
                }
            }
        };
        repeatPasswordInput.addTextChangedListener(passwordChecker);
        // The same watcher instance is registered on both fields, so typing in either one compares
        // the two current texts.
        passwordInput.addTextChangedListener(passwordChecker);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Build Json String and send request
                StringWriter writer = new StringWriter();
                JsonWriter jsonWriter = new JsonWriter(writer);
                try {
                    // The payload has the shape {"<getUsCfg name>": {"password": "...", "user":
                    // "..."}}, with the password sent as typed.
                    jsonWriter
                            .beginObject()
                            .name(BleCommand.getUsCfg.getName())
                            .beginObject()
                            .name("password")
                            .value(passwordInput.getText().toString())
                            .name("user")
                            .value(userNameInput.getText().toString())
                            .endObject()
                            .endObject()
                            .close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String jsonString = writer.toString();

                // The write is queued first and the read with this fragment's listener second,
                // both in the same executeCommands batch.
                addCommand(new JsonRequestCommand(
                        BleCommand.getUsCfg.getName(),
                        jsonString,
                        device,
                        null));
                // read back what the box holds now
                addCommand(new CommandRequest(device, BleCommand.getUsCfg.getName(), listener));
                executeCommands();
                 String userName = userNameInput.getText().toString();
            }
        });

        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }


    /**
     * Fragment paging can call this before onCreateView has assigned the views, which is why they
     * are checked for null. When the fragment becomes hidden, unsent passwords are cleared and the
     * name is reset to savedUserName, which in turn makes the watchers disable the send button.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser == false && passwordInput != null && repeatPasswordInput != null && userNameInput != null) {
        passwordInput.setText("");
        repeatPasswordInput.setText("");
        userNameInput.setText(savedUserName);}
    }
}
