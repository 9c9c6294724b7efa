/*
 * Login screen for the BLE device held by MyApplication. onStart takes that device and finishes
 * the screen if there is no device, if the inactivity timer has timed out, or if the client is not
 * ready. Otherwise it hides the reset button for API version 0 and registers a listener that
 * reports a lost connection unless loggingOut is set. Login sends the trimmed username and the
 * password as typed: success opens the dashboard, and the known errors switch the error banners.
 * Back, Up and inactivity all go through logout, which disconnects, clears the stored device and
 * the session, and then finishes.
 */
package com.siemens.configapp.activity.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import app.dialog.InfoDialog;
import app.dialog.ResetCredentialsDialog;
import app.galrino.SessionManager;
import app.util2.FeatureRules;
import com.siemens.configapp.AppConfig;
import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.MyApplication;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.dashboard.DashboardActivity;
import com.siemens.lib_ble_v2.BleDevice;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.ConnectionListener;
import com.siemens.lib_ble_v2.ResultCallback;
import app.helper.DialogHelper;
import regulatory.InactivityTimer;

/**
 * The activity is itself a ConnectionListener, and its onStateChanged shows a timeout dialog on
 * disconnect. This is separate from the connectionListener built in onStart. logout and onDestroy
 * remove the activity from the client's listeners.
 */
public class LoginActivity extends BaseActivity implements ConnectionListener {

    private static final String TAG = LoginActivity.class.getSimpleName();
    private EditText usernameEdit;
    private EditText passwordEdit;

    private Button loginButton;
    private Button resetButton;
    private LinearLayout failedErrorLayout;
    private LinearLayout limitErrorLayout;
    /**
     * Set again in each onStart from the application's connected device; onStart finishes the
     * screen when it is null.
     */
    private BleDevice bleClient;
    private ConnectionListener connectionListener;
    /**
     * Once true, the listener from onStart no longer shows the connection-lost dialog. logout and
     * openDashboard set it, and nothing clears it, since the activity finishes right after both.
     */
    private boolean loggingOut = false;
    private TextView bleNameView;
    private boolean bleReconnecting = false;
    private boolean loginFinished = false;

    /**
     * The flag is set first, so the disconnect that follows is not reported as a lost connection.
     * This listener is removed before disconnecting. The 250 ms and 500 ms pauses block the
     * calling thread, which for Back and Up is the UI thread.
     */
    private void logout() {
        loggingOut = true;
        if (bleClient != null) {
            bleClient.removeListener(this);
            bleClient.disconnect();
        }
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // With the stored device cleared, a later onStart of this screen finds none and finishes
        // at once.
        MyApplication.getInstance().setConnectedDevice(null);

        if (SessionManager.isLoggedIn2()) {
            SessionManager.logout();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        finish();


    }

    private void openDashboard() {
        Intent i = new Intent(LoginActivity.this, DashboardActivity.class);
        // The box stays connected for the dashboard: its later disconnect is not this screen's to report.
        loggingOut = true;
        // Called from the login success callback, so the login progress dialog is dismissed here
        // before the dashboard starts.
        dismissProgressDialog();
        startActivity(i);
        finish();
    }


    /**
     * Returns early when the activity is finishing, so no dialog is built on a closing screen.
     * Otherwise the building is posted to the UI thread, which lets the reset callbacks call it
     * directly.
     */
    private void showResultDialog(final int titleResId, final int messageResId, final InfoDialog.IconType iconType) {
        if (isFinishing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(LoginActivity.this);
                builder.setTitle(titleResId);
                builder.setMessage(messageResId);
                builder.setIconType(iconType);
                builder.setPositiveText(android.R.string.ok);
                InfoDialog d = builder.build();
                d.show();
            }
        });
    }

    private void showResetFailed() {
        showResultDialog(R.string.general_error, R.string.dlg_reset_pw_failed_msg, InfoDialog.IconType.WARNING);
    }

    private void showResetSuccess() {
        showResultDialog(R.string.general_success, R.string.dlg_reset_pw_success_msg, InfoDialog.IconType.INFO);
    }

    @Override
    protected void onConnectivityChanged(boolean connectionEstablished) {

    }

    @Override
    public void onDisconnected() {
        // not implemented
    }

    @Override
    public void onInactivity() {
        logout();
    }

    @Override
    public void onStateChanged(ConnectionState newState, final ConnectionState prevState) {
        // Both DISCONNECTING and DISCONNECTED show the timeout dialog, and its OK button finishes
        // the screen unless it is already finishing. Other states are ignored.
        switch (newState) {
            case DISCONNECTING:
            case DISCONNECTED:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();

                        new InfoDialog.InfoDialogBuilder(LoginActivity.this)
                                .setTitle(getString(R.string.ble_error_title))
                                .setMessage(getString(R.string.ble_error_msg_connection_timeout))
                                .setIconType(InfoDialog.IconType.WARNING)
                                .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        if (isFinishing()) {
                                            return;
                                        }

                                        dismissProgressDialog();
                                        finish();
                                    }
                                })
                                .build()
                                .show();
                    }
                });
                break;
        }
    }

    @Override
    public void onLoginFinished() {
    }


    /**
     * The dialog collects a password, and the reset is sent only when the device API version is
     * above 0, which matches onStart hiding the button for version 0. The progress dialog is shown
     * before the request and dismissed in both outcomes before the result dialog.
     */
    public void resetUserData() {

        ResetCredentialsDialog d = new ResetCredentialsDialog(this, new ResetCredentialsDialog.PasswordListener() {
            @Override
            public void onPasswordConfirmed(String password) {

                if (bleClient.getVersion().getApiVersion() > 0) {
                    showProgressDialog(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message);
                    bleClient.factoryResetPassword(password, new ResultCallback() {
                        @Override
                        public void onSuccess() {
                            dismissProgressDialog();
                            showResetSuccess();
                        }

                        @Override
                        public void onError(BleError error) {
                            dismissProgressDialog();
                            showResetFailed();
                        }
                    });
                }
            }
        });
        d.show();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling, so the device is disconnected and the session ended
        // before the screen closes.
        logout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initViews();

        // set actionbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);

            // set title
            actionBar.setTitle(R.string.login_activity_title);

            actionBar.setDisplayShowTitleEnabled(true);
        }

        usernameEdit = (EditText) findViewById(R.id.etUsername);
        passwordEdit = (EditText) findViewById(R.id.etPassword);
        loginButton = (Button) findViewById(R.id.btnLogin);
        resetButton = findViewById(R.id.btnResetUserdata);
        failedErrorLayout = (LinearLayout) findViewById(R.id.layoutErrorFailed);
        limitErrorLayout = (LinearLayout) findViewById(R.id.layoutErrorLimit);
        bleNameView = findViewById(R.id.tvBleName);


        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialogWithMessage(getString(R.string.login_activity_progress_message));
                // The username is trimmed but the password is sent exactly as typed. The progress
                // dialog stays up on success until openDashboard dismisses it.
                bleClient.login(usernameEdit.getText().toString().trim(), passwordEdit.getText().toString(), new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        openDashboard();
                    }

                    @Override
                    public void onError(BleError error) {
                        // The progress dialog is dismissed for every error. LOGIN_FAILED shows
                        // only the failed banner, LOGIN_LIMIT shows only the limit banner, and
                        // TIMEOUT hides both; all three clear the password. Any other error leaves
                        // the banners and the password as they were.
                        dismissProgressDialog();
                        if (error == BleError.LOGIN_FAILED) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    failedErrorLayout.setVisibility(View.VISIBLE);
                                    limitErrorLayout.setVisibility(View.GONE);
                                    passwordEdit.setText("");
                                }
                            });
                        } else if (error == BleError.LOGIN_LIMIT) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    limitErrorLayout.setVisibility(View.VISIBLE);
                                    failedErrorLayout.setVisibility(View.GONE);
                                    passwordEdit.setText("");
                                }
                            });
                        } else if (error == BleError.TIMEOUT) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    limitErrorLayout.setVisibility(View.GONE);
                                    failedErrorLayout.setVisibility(View.GONE);
                                    passwordEdit.setText("");
                                }
                            });
                        }
                    }
                });
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetUserData();
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // This activity's listener is removed only while the client reports itself ready.
        if (bleClient != null && bleClient.isClientReady()) {
            bleClient.removeListener(this);
        }
        // Unlike the activity's own listener, connectionListener is removed whenever both objects
        // exist, whether or not the client is ready.
        if (bleClient != null && connectionListener != null) {
            bleClient.removeListener(connectionListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up goes through the same logout as Back, and returning true marks the item as
            // handled.
            case android.R.id.home:
                logout();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        bleClient = MyApplication.getInstance().getConnectedDevice();
        // Without a connected device there is nothing to log in to.
        if (bleClient == null) {
            finish();
            return;
        }
        FeatureRules.setBleManager(bleClient);
        // API version 0 hides the reset button, which matches the version check in resetUserData.
        if (bleClient.getVersion().getApiVersion() == 0) {
            resetButton.setVisibility(View.GONE);
        }
        bleNameView.setText(bleClient.getVersion().getDeviceName());

        // An expired inactivity timer closes the screen before any listener is registered.
        if (InactivityTimer.getInstance().hasTimedOut()) {
            finish();
            return;
        }

        // bleClient is already known to be non-null here. The listener is registered only while
        // the client is ready; otherwise the screen finishes.
        if (bleClient != null && bleClient.isClientReady()) {
            // Removing the previous listener before creating a new one keeps exactly one
            // registered, even when onStart runs several times.
            if (connectionListener != null) {
                bleClient.removeListener(connectionListener);
            }
            connectionListener = new ConnectionListener() {
                @Override
                public void onDisconnected() {
                    // not implemented
                }

                @Override
                public void onStateChanged(ConnectionState newState, ConnectionState prevState) {
                    switch (newState) {
                        case DISCONNECTING:
                        case DISCONNECTED:
                            // loggingOut suppresses the dialog for the disconnects that logout or
                            // the dashboard handoff cause. Any other disconnect shows the
                            // connection-lost dialog, whose button finishes the screen.
                            if (!loggingOut) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogHelper.showConnectionLostDialog((Context) LoginActivity.this, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                finish();
                                            }
                                        });
                                    }
                                });
                            }
                            break;
                    }

                }

                @Override
                public void onLoginFinished() {
                    // not implemented
                }
            };
            bleClient.addListener(connectionListener);

            View.OnClickListener okClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogHelper.dismissDialog();
                    finish();
                }
            };
        } else {
            finish();
        }
    }
}
