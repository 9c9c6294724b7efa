/*
 * Shows the wizard page where the user enters a tenant name or onboarding URL, checks it through
 * SessionManager, and starts a login activity through an activity result launcher. The typed value
 * goes from onNextPressed to submitTenant to loginLauncher to handleLoginResult. The result
 * handler hands off to TenantCheckRunnable or to one of the failure runnables on the UI thread.
 * Those helpers reach back into loginInProgress, logoutButton and the wizard's progress and
 * navigation methods, so this fragment and its helpers share that state. The launcher must be
 * registered in onCreate before any submit can use it.
 */
package app.wizard2;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import app.dialog.InfoDialog;
import app.galrino.SessionManager;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import com.siemens.configapp.MyApplication;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.wizard.WizardLauncher;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ResultCallback;
import com.siemens.galrino_connector.activity.MSLoginActivity;
import regulatory.InactivityTimer;

public class GalrinoLoginFragment extends WizardFragment {

    private EditText tenantNameField;
    /**
     * Package-private so TenantCheckCallback can enable it after a successful rights check.
     */
    Button logoutButton;
    private CheckBox saveCheckBox;
    private Button devIqButton;
    private Button devPreButton;
    private LinearLayout devOptionsLayout;
    private ActivityResultLauncher loginLauncher;
    private SharedPreferences preferences;
    private GalrinoLoginFragment self;
    /**
     * Set true while one of the login error dialogs is showing and cleared by that dialog's OK
     * listener, so repeated failure callbacks show at most one of these dialogs at a time.
     */
    boolean loginInProgress = false;

    public GalrinoLoginFragment() {
        // Read once at construction from the application singleton, so it is ready before onResume
        // uses it.
        this.preferences = MyApplication.getInstance().getPreferences();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A saved tenant is restored only when the saved flag is set. If SessionManager rejects
        // the stored value, the box is unticked, and the checkbox listener then also clears the
        // saved flag if the state changed.
        if(isSaveForFutureEnabled()) {
            if (SessionManager.setTenantOrOnboardingUrl(preferences.getString("PREF_KEY_TENANT_NAME", ""))) {
                tenantNameField.setText(SessionManager.getTenantName());
                saveCheckBox.setChecked(true);
            } else {
                saveCheckBox.setChecked(false);
            }
        }

        // When replacing a motor, the tenant is read from the device over BLE. The read is
        // asynchronous, so the Next check below still sees the old text, and the text watcher
        // enables Next once the device value is filled in.
        if (getWizardStep() == WizardLauncher.WizardType.REPLACE_MOTOR) {
            showProgress(getActivity().getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));

            bleClient.read(new DeviceParameter[]{DeviceParameter.TENANT}, new ResultCallback() {
                @Override
                public void onSuccess() {
                    tenantNameField.setText((String) DeviceParameter.TENANT.getValue());
                    hideProgress();
                }

                @Override
                public void onError(BleError error) {
                    hideProgress();
                }
            });
        }

        // Next is enabled for an existing session even with an empty field. When logged in, the
        // field shows the tenant name, or the session URL if the name is null or empty.
        if (isLoggedIn() || !tenantNameField.getText().toString().isEmpty()) {
            enableNext();
            tenantNameField.setEnabled(true);

            if (isLoggedIn())
                tenantNameField.setText(SessionManager.getTenantName() != null && !SessionManager.getTenantName().isEmpty() ? SessionManager.getTenantName() : SessionManager.getSessionUrl());
        } else {
            disableNext();
            tenantNameField.setEnabled(true);
        }
    }

    @Override
    public void onPrevious() {
        wizardActivity.goToPreviousPage();
    }

    @Override
    protected void onFirstStart() {
        disableNext();
    }

    @Override
    public void onNextPressed() {
        // When logged in, an entry equal to the current tenant name or session URL goes straight
        // to the next page without a new login. The comparison trims but does not lowercase, so
        // "Tenant" against a stored "tenant" counts as changed and starts a new login.
        boolean isLoggedIn = isLoggedIn();
        String lastTenantName = SessionManager.getTenantName();
        String sessionUrl = SessionManager.getSessionUrl();
        //If the user is already logged in
        if (isLoggedIn) {
            if(!tenantNameField.getText().toString().trim().equals(lastTenantName) && !tenantNameField.getText().toString().trim().equals(sessionUrl)) {
                // Input is trimmed and lowercased before validation, so "  MyTenant " becomes
                // "mytenant". If the value is rejected, a warning dialog is shown and nothing else
                // changes.
                boolean valid = SessionManager.setTenantOrOnboardingUrl(tenantNameField.getText().toString().trim().toLowerCase());
                if(!valid) {
                    final InfoDialog.InfoDialogBuilder eventDialogBuilder = new InfoDialog.InfoDialogBuilder(this.getContext());
                    eventDialogBuilder.setMessage(this.getString(R.string.dialog_onboarding_wrong_tenant_or_url_message)).setTitle(this.getString(R.string.dialog_onboarding_wrong_tenant_or_url_title)).setIconType(InfoDialog.IconType.WARNING).setPositiveText(android.R.string.ok);

                    final Dialog eventDialog = eventDialogBuilder.build();
                    eventDialog.show();
                    return;
                }
                submitTenant();
            }
            else
                wizardActivity.goToNextPage();
        } else {
            boolean valid = SessionManager.setTenantOrOnboardingUrl(tenantNameField.getText().toString().trim().toLowerCase());
            if(!valid) {
                final InfoDialog.InfoDialogBuilder eventDialogBuilder = new InfoDialog.InfoDialogBuilder(this.getContext());
                eventDialogBuilder.setMessage(this.getString(R.string.dialog_onboarding_wrong_tenant_or_url_message)).setTitle(this.getString(R.string.dialog_onboarding_wrong_tenant_or_url_title)).setIconType(InfoDialog.IconType.WARNING).setPositiveText(android.R.string.ok);

                final Dialog eventDialog = eventDialogBuilder.build();
                eventDialog.show();
                return;
            }
            // Disabling Next before submitting keeps a second press from launching the login
            // twice. The text watcher or a successful rights check enables it again.
            disableNext();

            submitTenant();
        }
    }

    /**
     * Check if the user choose to save for future commissioning
     * @return if the option is enabled
     */
    private boolean isSaveForFutureEnabled() {
        return this.preferences.getBoolean("PREF_KEY_SAVE_FOR_FUTURE_COMMISSIONING", false);
    }

    /**
     * Login Result handler
     *
     * @param result result
     */
    private void handleLoginResult(final ActivityResult result) {
        // Result code -1 equals Activity.RESULT_OK and leads to the rights check. Code 5 reports a
        // timeout to InactivityTimer before the failure dialog. Any other code drops the session
        // URL and restarts the timer that submitTenant stopped. Every branch posts its follow-up
        // to the UI thread, where it touches views and dialogs.
        if (result.getResultCode() == -1)
            getActivity().runOnUiThread(new TenantCheckRunnable(this));
        else if (result.getResultCode() == 5) {
            InactivityTimer.getInstance().onTimeout();
            getActivity().runOnUiThread(new LoginFailedRunnable(this));
        } else {
            SessionManager.setSessionUrl(null);
            InactivityTimer.getInstance().startTimeout();
            getActivity().runOnUiThread(new LoginFailedFallbackRunnable(this));
        }
    }

    /**
     * Check the tenant is valid, store the preferences and start the login
     */
    private void submitTenant() {
        // Validates again because this is reached from both branches of onNextPressed. The value
        // SessionManager keeps is the one that gets stored and sent.
        boolean valid = SessionManager.setTenantOrOnboardingUrl(tenantNameField.getText().toString().trim().toLowerCase());
        if(!valid) {
            final InfoDialog.InfoDialogBuilder eventDialogBuilder = new InfoDialog.InfoDialogBuilder(this.getContext());
            eventDialogBuilder.setMessage(this.getString(R.string.dialog_onboarding_wrong_tenant_or_url_message)).setTitle(this.getString(R.string.dialog_onboarding_wrong_tenant_or_url_title)).setIconType(InfoDialog.IconType.WARNING).setPositiveText(android.R.string.ok);

            final Dialog eventDialog = eventDialogBuilder.build();
            eventDialog.show();
            return;
        }

        if (saveCheckBox.isChecked()) {
            // Stores the session URL that SessionManager derived, not the raw text, so onResume
            // can restore it through setTenantOrOnboardingUrl. An unticked box clears both the
            // value and the flag.
            preferences.edit().putString("PREF_KEY_TENANT_NAME", SessionManager.getSessionUrl()).apply();
            preferences.edit().putBoolean("PREF_KEY_SAVE_FOR_FUTURE_COMMISSIONING", true).apply();
        } else {
            preferences.edit().putString("PREF_KEY_TENANT_NAME", "").apply();
            preferences.edit().putBoolean("PREF_KEY_SAVE_FOR_FUTURE_COMMISSIONING", false).apply();
        }

        // The inactivity timer is stopped while the login activity is in front. The result
        // handling starts it again or fires its timeout.
        InactivityTimer.getInstance().stopTimeout();

        showProgressMessage(context.getString(R.string.onboarding_dlg_login_message_title), context.getString(R.string.onboarding_dlg_login_message_prepare));

        // The login activity receives the session URL under the "MS_URL" extra and answers through
        // loginLauncher.
        final Intent intent = new Intent(this.getActivity(), MSLoginActivity.class);
        intent.putExtra("MS_URL", SessionManager.getSessionUrl());
        loginLauncher.launch(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        self = this;

        // Registration happens in onCreate because the ActivityResult API requires launchers to be
        // registered before the fragment is started. The cast is needed because the launcher field
        // is a raw type.
        this.loginLauncher = this.registerForActivityResult(new StartActivityForResult(), result -> handleLoginResult((ActivityResult) result));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wizard_fragment_galrino_access, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        tenantNameField = rootView.findViewById(R.id.tfTenantName);
        logoutButton = rootView.findViewById(R.id.btnMSLogout);
        saveCheckBox = rootView.findViewById(R.id.cbSave);
        devIqButton = rootView.findViewById(R.id.btnIqDev);
        devPreButton = rootView.findViewById(R.id.btnIqPre);
        devOptionsLayout = rootView.findViewById(R.id.llDevOptions);

        // Next follows the field: any non-empty text, even only spaces, enables it, and the value
        // itself is judged only when Next is pressed.
        tenantNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (tenantNameField.getText().toString().isEmpty()) {
                    disableNext();
                } else {
                    enableNext();
                }
            }
        });

        // Logout ends the session and clears the field, which also makes the watcher disable Next.
        // The button then disables itself until a later rights check succeeds.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionManager.logout();
                disableNext();
                tenantNameField.setText("");
                logoutButton.setEnabled(false);
            }
        });

        // The developer options row is always hidden here, and its two buttons get no listeners.
        devOptionsLayout.setVisibility(View.GONE);

        saveCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is written as soon as the box changes, including changes made by
                // onResume. The tenant value is written only in submitTenant.
                preferences.edit().putBoolean("PREF_KEY_SAVE_FOR_FUTURE_COMMISSIONING", isChecked).apply();
            }
        });

        // Logout is offered only if a session exists at the time the view is built.
        if (isLoggedIn())
            logoutButton.setEnabled(true);
        else
            logoutButton.setEnabled(false);

        return rootView;
    }

}
