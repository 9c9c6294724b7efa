package app.wizard2;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ResultCallback;

import app.dialog.InfoDialog;
import com.siemens.configapp.activity.commissionSettings.LoginDataActivity;

/**
 * Wizard page for the device's BLE name and login credentials, the page form of
 * LoginDataActivity: the same parameters are read when the page first starts and written on Next,
 * under the same input rules. Next moves on once the write succeeded, or at once when nothing was
 * changed.
 */
public class LoginDataFragment extends WizardFragment {

    private EditText loginNameField;
    private EditText passwordField;
    private EditText repeatPasswordField;
    private EditText deviceNameField;
    private LinearLayout mismatchError;
    private LinearLayout requirementsError;

    /**
     * Next needs a non-empty login name with a valid, repeated password, or both password fields
     * empty, which keeps the current password.
     */
    private void updateInputState() {
        String password = passwordField.getText().toString();
        String repeated = repeatPasswordField.getText().toString();
        mismatchError.setVisibility(password.equals(repeated) ? View.GONE : View.VISIBLE);
        requirementsError.setVisibility(password.isEmpty() || LoginDataActivity.isPasswordValid(password) ? View.GONE : View.VISIBLE);

        if ((password.isEmpty() && repeated.isEmpty())
                || (password.equals(repeated) && LoginDataActivity.isPasswordValid(password) && !loginNameField.getText().toString().isEmpty())) {
            enableNext();
        } else {
            disableNext();
        }
    }

    /**
     * Each time the page is shown again (after Back from a page that disabled Next), Next follows
     * this page's input.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateInputState();
    }

    @Override
    protected void onFirstStart() {
        showProgress(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
        // Only the device name and login name are read; the password fields start empty.
        bleClient.read(new DeviceParameter[]{DeviceParameter.BLE_NAME, DeviceParameter.USERNAME}, new ResultCallback() {
            @Override
            public void onSuccess() {
                hideProgress();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loginNameField.setText((String) DeviceParameter.USERNAME.getValue());
                        deviceNameField.setText((String) DeviceParameter.BLE_NAME.getValue());
                    }
                });
            }

            @Override
            public void onError(BleError bleError) {
                hideProgress();
            }
        });
    }

    @Override
    public void onNextPressed() {
        boolean changed = false;
        // As in LoginDataActivity: the name is written when it differs from the value read, the
        // credentials when the login name differs or a new password was typed.
        if (!deviceNameField.getText().toString().isEmpty()
                && !deviceNameField.getText().toString().trim().equals((String) DeviceParameter.BLE_NAME.getValue())) {
            DeviceParameter.BLE_NAME.setValue(deviceNameField.getText().toString().trim());
            changed = true;
        }
        if (!loginNameField.getText().toString().equals((String) DeviceParameter.USERNAME.getValue())
                || !passwordField.getText().toString().isEmpty()) {
            DeviceParameter.USERNAME.setValue(loginNameField.getText().toString().trim());
            DeviceParameter.PASSWORD.setValue(passwordField.getText().toString().trim());
            changed = true;
        }
        if (!changed) {
            wizardActivity.goToNextPage();
            return;
        }

        showProgress(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
        bleClient.writeDataQueue(new DeviceParameter[]{DeviceParameter.BLE_NAME, DeviceParameter.USERNAME, DeviceParameter.PASSWORD}, new ResultCallback() {
            @Override
            public void onSuccess() {
                hideProgress();
                wizardActivity.goToNextPage();
            }

            @Override
            public void onError(BleError bleError) {
                hideProgress();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        InfoDialog.InfoDialogBuilder dialogBuilder = new InfoDialog.InfoDialogBuilder(getContext());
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wizard_fragment_login_data, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        deviceNameField = rootView.findViewById(R.id.tfModuleName);
        loginNameField = rootView.findViewById(R.id.tfModuleLoginName);
        passwordField = rootView.findViewById(R.id.tfModulePassword);
        repeatPasswordField = rootView.findViewById(R.id.tfRepeatPassword);
        mismatchError = rootView.findViewById(R.id.layoutError);
        requirementsError = rootView.findViewById(R.id.layoutErrorRequirements);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateInputState();
            }
        };
        loginNameField.addTextChangedListener(watcher);
        passwordField.addTextChangedListener(watcher);
        repeatPasswordField.addTextChangedListener(watcher);

        return rootView;
    }
}
