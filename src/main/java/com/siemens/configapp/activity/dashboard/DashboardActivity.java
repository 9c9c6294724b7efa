/*
 * Drives the main device screen of a Bluetooth connection: it shows status taken from the device's
 * advertising data and parameters, and offers maintenance actions whose buttons follow
 * FeatureRules gates and AppConfig.ready. onCreate binds the views and click handlers once.
 * onStart refreshes the status, registers the connection listener and the value listeners through
 * listen, and reads a parameter set whose result fills the texts. Cloud actions (offboarding,
 * motor and asset replacement) share registrationUrl, assetId, serialNumber and pendingAction.
 * When no matching SessionManager session exists, verifyConnectivityAndLogin opens the login
 * screen and handleOnboardingResult resumes the action kept in pendingAction. onDestroy removes
 * every listener registered here, disconnects and ends the session.
 */
package com.siemens.configapp.activity.dashboard;

import app.motor.AgentRegistration;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import app.dialog.InfoDialog;
import app.dialog.ModalDialog;
import app.dialog.ResetCredentialsDialog;
import app.galrino.SessionManager;
import app.network.ErrorCode;
import app.network.RequestListener;
import app.util2.FeatureRules;
import app.config.Version;
import regulatory.InactivityTimer;
import regulatory.SyncHelper;
import app.helper.DialogHelper;
import app.ui.ReplacementProgressDialog;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.HelpActivity;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.commissionSettings.AssetInfoActivity;
import com.siemens.configapp.activity.commissionSettings.FirmwareActivity;
import com.siemens.configapp.activity.commissionSettings.IntervalsActivity;
import com.siemens.configapp.activity.commissionSettings.LoginDataActivity;
import com.siemens.configapp.activity.commissionSettings.MotorDataActivity;
import com.siemens.configapp.activity.commissionSettings.NtpServerActivity;
import com.siemens.configapp.activity.commissionSettings.WifiActivity;
import com.siemens.configapp.activity.log.LogActivity;
import com.siemens.configapp.activity.maintenancePages.FactorySettings;
import com.siemens.configapp.activity.wizard.WizardLauncher;
import com.siemens.configapp.activity.wizard.supportActivities.TermsAndConditionsActivity;
import com.siemens.lib_ble_v2.AdvertisingData;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.ConnectionListener;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ResultCallback;
import com.siemens.galrino_connector.activity.MSLoginActivity;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Main dashboard activity showing device status and available actions.
 */
public class DashboardActivity extends BaseActivity
{
    private static final int RC_PERMISSION_REQUEST = 510;

    public static final int RC_MS_LOGIN = 2005;

    private static final long SYNC_MSPH_TIMEOUT = 60000L;

    /**
     * Kinds of login failure passed to showLoginError, which takes no visible action for any of
     * them.
     */
    private enum LoginError
    {
        CLIENT_ID_MISSING,
        CONNECTION_LOST,
        URL_MISSING
    }

    /**
     * Toggles an icon between two drawables while blinking.
     */
    private class BlinkAnimator
    {
        /**
         * Target view of the animation. The timer task never sets it directly; it posts each
         * change through handler, because java.util.Timer runs its tasks on its own background
         * thread, not on the UI thread.
         */
        ImageView blinkImage;

        Drawable drawableOn, drawableOff;

        /**
         * Current phase of the blink. It is set to true on each start, and the first tick 200 ms
         * later flips it to false, so the off drawable is the first change the user sees.
         */
        boolean blinkOn;

        /**
         * True between a starting call and a stopping call of toggleBlink; that method uses it to
         * decide which of the two the current call is.
         */
        boolean blinking;

        /**
         * A new Timer is created on each start because a cancelled java.util.Timer cannot schedule
         * tasks again; the field is null while the icon is not blinking.
         */
        Timer blinkTimer;

        BlinkAnimator(ImageView img, Drawable drawableOn, Drawable drawableOff)
        {
            this.blinkImage = img;
            this.drawableOn = drawableOn;
            this.drawableOff = drawableOff;
        }

        /**
         * Starts blinking when idle and stops when running, so callers must pair the calls. The
         * engine icon handler calls it once to start and again 3000 ms later to stop, which gives
         * about fifteen 200 ms ticks in between.
         */
        void toggleBlink()
        {
            if (!blinking)
            {
                // Phase and flag are set before the timer exists, so the first tick always starts
                // from the on phase, whatever an earlier run left behind.
                blinkOn = true;
                blinking = true;
                blinkTimer = new Timer();
                // Fixed-delay schedule: the first run comes after 200 ms, then one run every 200
                // ms until cancel; each run flips the phase and posts the matching drawable.
                blinkTimer.schedule(new TimerTask() {
                    @Override
                    public void run()
                    {
                        blinkOn = !blinkOn;
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                blinkImage.setImageDrawable(blinkOn ? drawableOn : drawableOff);
                            }
                        });
                    }
                }, 200, 200);
            }
            else
            {
                blinking = false;
                // After cancelling, the icon is reset to the on drawable, so the view ends in its
                // normal look whichever phase the last tick left it in.
                blinkTimer.cancel();
                blinkTimer = null;
                blinkImage.setImageDrawable(drawableOn);
            }
        }
    }

    private LinearLayout assetNameLayout;

    /**
     * Created and bound in onCreate before any click handler is attached; every later visibility
     * refresh of the action buttons goes through it.
     */
    private MaintenancePanel maintenancePanel;

    /**
     * Status icons filled in onStart; galriNoIcon is also changed by the offboarding, factory
     * reset and sync success paths, and engineIcon by the blink animation and the read result.
     */
    private ImageView batteryIcon, galriNoIcon, wifiIcon;

    private ImageView rssiIcon, engineIcon;

    /**
     * Device texts first filled by the onStart read and kept current afterwards by the value
     * listeners registered through listen.
     */
    private TextView serialNumberText, fwVersionText, devNameText;

    private TextView batteryStateText, assetNameText;

    private ImageView helpIcon;

    /**
     * Progress dialog of the cloud offboarding in checkAssetRegistration; a new instance is made
     * on each call and its progress comes from the listener's onProgress.
     */
    private ReplacementProgressDialog progressDialog2;

    /**
     * Set just before the disconnect that follows a successful factory reset, so stateListener
     * ignores the resulting state changes instead of showing the connection-lost dialog; nothing
     * in this class clears it again.
     */
    private boolean suppressStateChanges = false;

    /**
     * Started in onStart only when bleManager reports a logged-in state.
     */
    private SyncHelper syncHelper = new SyncHelper();

    private boolean sessionActive = false;

    /**
     * Connectivity changes are ignored here; internet access for the login is checked on demand in
     * verifyConnectivityAndLogin instead.
     */
    @Override
    protected void onConnectivityChanged(boolean wifiAvailable)
    {
    }

    private boolean loginInProgress = false;

    private boolean syncPending = false;

    private boolean syncDone = false;

    private boolean permissionRequested = false;

    /**
     * Registration URL of the connected device. It is set by the onStart read, the
     * REGISTRATION_URL value listener and the offboard read, and compared with
     * SessionManager.getSessionUrl() to decide whether the open session belongs to the same URL or
     * a new login is needed.
     */
    private String registrationUrl = null;

    /**
     * Asset id and serial number sent with the cloud offboarding request in
     * checkAssetRegistration; only the offboard button's read sets them.
     */
    private String assetId = null;

    private String serialNumber = null;

    /**
     * Set just before verifyConnectivityAndLogin and consumed by handleOnboardingResult, which
     * puts it back to 0 only after a successful login.
     */
    private int pendingAction = 0; // 0 = none, 1 = replace motor, 2 = offboard, 3 = replace asset

    /**
     * Holds the maintenance buttons with their layouts and updates their visibility.
     */
    private class MaintenancePanel
    {
        // Button views
        Button btnTest, btnCommission, btnOffboard, btnSyncNow;

        Button btnReplaceModule, btnReplaceMotor, btnReplaceBattery;

        Button btnRestart, btnFacReset, btnUsrReset;

        Button btnMessages;

        Button btnFactorysettings;

        Button btnLoginData;

        Button btnWifi;

        Button btnFirmware;

        Button btnIntervals;

        Button btnAssetInfo;

        Button btnMotorData;

        Button btnNtpServer;

        Button btnOffboardUnavailable, btnCommissionUnavailable;

        Button btnReplaceModuleUnavailable, btnReplaceMotorUnavailable;

        Button btnReplaceAsset;

        // Layout views
        View llTestButton, llCommission, llOffboard, llSyncNow;

        View llReplaceModule, llReplaceMotor, llReplaceBattery;

        View llRestart, llFacRes, llUsrReset, llMessages, llFactorysettings, llLoginData, llWifi, llFirmware, llIntervals;

        View llAssetInfo, llMotorData, llNtpServer;

        View llOffboardUnavailable, llCommissionUnavalilable;

        View llReplaceModuleUnavailable, llReplaceMotorUnavailable, llReplaceAsset;

        // Section views
        LinearLayout maintenanceLayout;

        TextView maintenanceTitle;

        View maintenanceDivider;

        /**
         * Set by updateButtonVisibility when at least one entry of the maintenance section (login
         * data, WiFi, firmware, intervals, asset info, motor data, NTP server) is shown; the
         * section's layout, title and divider follow this flag.
         */
        boolean hasVisibleMaintenance;

        /**
         * Must run after setContentView and before updateButtonVisibility or any click handler
         * setup, since every view field starts null and those methods dereference them.
         */
        public void bindViews()
        {
            // Maintenance Section
            maintenanceDivider = findViewById(R.id.maintenanceDivider);
            maintenanceTitle = (TextView) findViewById(R.id.maintenanceTitle);
            maintenanceLayout = (LinearLayout) findViewById(R.id.maintenanceLayout);

            // Buttons
            btnTest = (Button) findViewById(R.id.btnTest);
            btnCommission = (Button) findViewById(R.id.btnCommission);
            btnOffboard = (Button) findViewById(R.id.btnOffboard);
            btnSyncNow = (Button) findViewById(R.id.btnSyncNow);
            btnReplaceModule = (Button) findViewById(R.id.btnReplaceModule);
            btnReplaceMotor = (Button) findViewById(R.id.btnReplaceMotor);
            btnReplaceBattery = (Button) findViewById(R.id.btnReplaceBattery);
            btnRestart = (Button) findViewById(R.id.btnRestart);
            btnFacReset = (Button) findViewById(R.id.btnFacReset);
            btnUsrReset = (Button) findViewById(R.id.btnUsrReset);
            btnMessages = (Button) findViewById(R.id.btnMessages);
            btnFactorysettings = (Button) findViewById(R.id.btnFactorysettings);
            btnLoginData = (Button) findViewById(R.id.btnLoginData);
            btnWifi = (Button) findViewById(R.id.btnWifi);
            btnFirmware = (Button) findViewById(R.id.btnFirmware);
            btnIntervals = (Button) findViewById(R.id.btnIntervals);
            btnAssetInfo = (Button) findViewById(R.id.btnAssetInfo);
            btnMotorData = (Button) findViewById(R.id.btnMotorData);
            btnNtpServer = (Button) findViewById(R.id.btnNtpServer);
            btnOffboardUnavailable = (Button) findViewById(R.id.btnOffboardUnavailable);
            btnCommissionUnavailable = (Button) findViewById(R.id.btnCommissionUnavailable);
            btnReplaceModuleUnavailable = (Button) findViewById(R.id.btnReplaceModuleUnavailable);
            btnReplaceMotorUnavailable = (Button) findViewById(R.id.btnReplaceMotorUnavailable);
            btnReplaceAsset = (Button) findViewById(R.id.btnReplaceAsset);

            // Buttons Layouts
            llTestButton = findViewById(R.id.llTestButton);
            llCommission = findViewById(R.id.llCommission);
            llOffboard = findViewById(R.id.llOffboard);
            llSyncNow = findViewById(R.id.llSyncNow);
            llReplaceModule = findViewById(R.id.llReplaceModule);
            llReplaceMotor = findViewById(R.id.llReplaceMotor);
            llReplaceBattery = findViewById(R.id.llReplaceBattery);
            llRestart = findViewById(R.id.llRestart);
            llFacRes = findViewById(R.id.llFacRes);
            llUsrReset = findViewById(R.id.llUsrReset);
            llMessages = findViewById(R.id.llMessages);
            llFactorysettings = findViewById(R.id.llFactorysettings);
            llLoginData = findViewById(R.id.llLoginData);
            llWifi = findViewById(R.id.llWifi);
            llFirmware = findViewById(R.id.llFirmware);
            llIntervals = findViewById(R.id.llIntervals);
            llAssetInfo = findViewById(R.id.llAssetInfo);
            llMotorData = findViewById(R.id.llMotorData);
            llNtpServer = findViewById(R.id.llNtpServer);
            llOffboardUnavailable = findViewById(R.id.llOffboardUnavailable);
            llCommissionUnavalilable = findViewById(R.id.llCommissionUnavalilable);
            llReplaceModuleUnavailable = findViewById(R.id.llReplaceModuleUnavailable);
            llReplaceMotorUnavailable = findViewById(R.id.llReplaceMotorUnavailable);
            llReplaceAsset = findViewById(R.id.llReplaceAsset);
        }

        /**
         * Recomputes the visibility of each action from the FeatureRules gates and
         * AppConfig.ready, always setting a button and its layout row to the same value. It runs
         * on create, after offboarding or factory reset, and for request codes 601 and 602 in
         * onActivityResult; the onStart read may later override the motor and asset rows.
         */
        public void updateButtonVisibility()
        {
            // Cleared first so that a section whose entries are all hidden by this run is not kept
            // visible by an earlier run.
            hasVisibleMaintenance = false;

            // Test
            btnTest.setVisibility(View.GONE);
            llTestButton.setVisibility(View.GONE);

            // Commission
            if (FeatureRules.gateMinThree1.isAllowed() && !AppConfig.ready) {
                btnCommission.setVisibility(View.VISIBLE);
                llCommission.setVisibility(View.VISIBLE);
            } else {
                btnCommission.setVisibility(View.GONE);
                llCommission.setVisibility(View.GONE);
            }

            if (!FeatureRules.gateMinThree1.isAllowed() && !AppConfig.ready) {
                btnCommissionUnavailable.setVisibility(View.VISIBLE);
                llCommissionUnavalilable.setVisibility(View.VISIBLE);
            } else {
                btnCommissionUnavailable.setVisibility(View.GONE);
                llCommissionUnavalilable.setVisibility(View.GONE);
            }

            // Decomission
            if (FeatureRules.gateMinThree2.isAllowed() && AppConfig.ready) {
                btnOffboard.setVisibility(View.VISIBLE);
                llOffboard.setVisibility(View.VISIBLE);
            } else {
                btnOffboard.setVisibility(View.GONE);
                llOffboard.setVisibility(View.GONE);
            }

            if (FeatureRules.gateMaxTwo2.isAllowed() && AppConfig.ready) {
                btnOffboardUnavailable.setVisibility(View.VISIBLE);
                llOffboardUnavailable.setVisibility(View.VISIBLE);
            } else {
                btnOffboardUnavailable.setVisibility(View.GONE);
                llOffboardUnavailable.setVisibility(View.GONE);
            }

            // Transfer now
            if (FeatureRules.gateTrueOpen2.isAllowed() && AppConfig.ready) {
                btnSyncNow.setVisibility(View.VISIBLE);
                llSyncNow.setVisibility(View.VISIBLE);
            } else {
                btnSyncNow.setVisibility(View.GONE);
                llSyncNow.setVisibility(View.GONE);
            }

            // Replace Module
            if (FeatureRules.gateReplaceModule.isAllowed() && !AppConfig.ready) {
                btnReplaceModule.setVisibility(View.VISIBLE);
                llReplaceModule.setVisibility(View.VISIBLE);
            } else {
                btnReplaceModule.setVisibility(View.GONE);
                llReplaceModule.setVisibility(View.GONE);
            }

            if (!FeatureRules.gateReplaceModule.isAllowed() && !AppConfig.ready) {
                btnReplaceModuleUnavailable.setVisibility(View.VISIBLE);
                llReplaceModuleUnavailable.setVisibility(View.VISIBLE);
            } else {
                btnReplaceModuleUnavailable.setVisibility(View.GONE);
                llReplaceModuleUnavailable.setVisibility(View.GONE);
            }

            // Replace Motor
            if (FeatureRules.gateMinThree3.isAllowed() && AppConfig.ready) {
                btnReplaceMotor.setVisibility(View.VISIBLE);
                llReplaceMotor.setVisibility(View.VISIBLE);
            } else {
                btnReplaceMotor.setVisibility(View.GONE);
                llReplaceMotor.setVisibility(View.GONE);
            }

            // Replace Asset
            if (FeatureRules.gateMinThree4.isAllowed() && AppConfig.ready) {
                btnReplaceAsset.setVisibility(View.VISIBLE);
                llReplaceAsset.setVisibility(View.VISIBLE);
            } else {
                btnReplaceAsset.setVisibility(View.GONE);
                llReplaceAsset.setVisibility(View.GONE);
            }

            if (!FeatureRules.gateMinThree3.isAllowed() && AppConfig.ready) {
                btnReplaceMotorUnavailable.setVisibility(View.VISIBLE);
                llReplaceMotorUnavailable.setVisibility(View.VISIBLE);
            } else {
                btnReplaceMotorUnavailable.setVisibility(View.GONE);
                llReplaceMotorUnavailable.setVisibility(View.GONE);
            }

            // Battery Replace
            if (FeatureRules.gateTrueFrom1.isAllowed()) {
                btnReplaceBattery.setVisibility(View.VISIBLE);
                llReplaceBattery.setVisibility(View.VISIBLE);
            } else {
                btnReplaceBattery.setVisibility(View.GONE);
                llReplaceBattery.setVisibility(View.GONE);
            }

            // Restart Asset
            if (FeatureRules.gateTrueOpen1.isAllowed()) {
                btnRestart.setVisibility(View.VISIBLE);
                llRestart.setVisibility(View.VISIBLE);
            } else {
                btnRestart.setVisibility(View.GONE);
                llRestart.setVisibility(View.GONE);
            }

            // Factory Reset
            if (FeatureRules.gateTrueOpen3.isAllowed()) {
                btnFacReset.setVisibility(View.VISIBLE);
                llFacRes.setVisibility(View.VISIBLE);
            } else {
                btnFacReset.setVisibility(View.GONE);
                llFacRes.setVisibility(View.GONE);
            }

            // Change Password
            if (FeatureRules.gateFalseOpen3.isAllowed()) {
                btnUsrReset.setVisibility(View.VISIBLE);
                llUsrReset.setVisibility(View.VISIBLE);
            } else {
                btnUsrReset.setVisibility(View.GONE);
                llUsrReset.setVisibility(View.GONE);
            }

            // Login Data
            if (AppConfig.ready) {
                if (FeatureRules.gateTrueOpen10.isAllowed()) {
                    hasVisibleMaintenance = true;
                    btnLoginData.setVisibility(View.VISIBLE);
                    llLoginData.setVisibility(View.VISIBLE);
                } else {
                    btnLoginData.setVisibility(View.GONE);
                    llLoginData.setVisibility(View.GONE);
                }
            } else {
                btnLoginData.setVisibility(View.GONE);
                llLoginData.setVisibility(View.GONE);
            }

            // Wifi Settings
            if ((AppConfig.ready && FeatureRules.gateTrueOpen7.isAllowed()) || FeatureRules.gateMaxTwo3.isAllowed()) {
                hasVisibleMaintenance = true;
                btnWifi.setVisibility(View.VISIBLE);
                llWifi.setVisibility(View.VISIBLE);
            } else {
                btnWifi.setVisibility(View.GONE);
                llWifi.setVisibility(View.GONE);
            }

            // Firmware Update
            if ((AppConfig.ready && FeatureRules.gateTrueOpen11.isAllowed()) || FeatureRules.gateMaxTwo1.isAllowed()) {
                hasVisibleMaintenance = true;
                btnFirmware.setVisibility(View.VISIBLE);
                llFirmware.setVisibility(View.VISIBLE);
            } else {
                btnFirmware.setVisibility(View.GONE);
                llFirmware.setVisibility(View.GONE);
            }

            // Intervals
            if (AppConfig.ready && FeatureRules.gateTrueOpen8.isAllowed()) {
                hasVisibleMaintenance = true;
                btnIntervals.setVisibility(View.VISIBLE);
                llIntervals.setVisibility(View.VISIBLE);
            } else {
                btnIntervals.setVisibility(View.GONE);
                llIntervals.setVisibility(View.GONE);
            }

            // Asset Info
            if (AppConfig.ready && FeatureRules.gateTrueMinTwo.isAllowed()) {
                hasVisibleMaintenance = true;
                btnAssetInfo.setVisibility(View.VISIBLE);
                llAssetInfo.setVisibility(View.VISIBLE);
            } else {
                btnAssetInfo.setVisibility(View.GONE);
                llAssetInfo.setVisibility(View.GONE);
            }

            // Motor Data
            if (AppConfig.ready && FeatureRules.gateTrueOpen9.isAllowed()) {
                hasVisibleMaintenance = true;
                btnMotorData.setVisibility(View.VISIBLE);
                llMotorData.setVisibility(View.VISIBLE);
            } else {
                btnMotorData.setVisibility(View.GONE);
                llMotorData.setVisibility(View.GONE);
            }

            // NTP Server
            if (FeatureRules.gateTrueOpen13.isAllowed()) {
                hasVisibleMaintenance = true;
                btnNtpServer.setVisibility(View.VISIBLE);
                llNtpServer.setVisibility(View.VISIBLE);
            } else {
                btnNtpServer.setVisibility(View.GONE);
                llNtpServer.setVisibility(View.GONE);
            }

            // For example, a device that is not ready with gateMaxTwo3, gateMaxTwo1 and
            // gateTrueOpen13 all denied shows no entry, and layout, title and divider are hidden.
            // The messages and factory settings entries are not touched by this method.
            if (hasVisibleMaintenance) {
                maintenanceLayout.setVisibility(View.VISIBLE);
                maintenanceTitle.setVisibility(View.VISIBLE);
                maintenanceDivider.setVisibility(View.VISIBLE);
            } else {
                maintenanceLayout.setVisibility(View.GONE);
                maintenanceTitle.setVisibility(View.GONE);
                maintenanceDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registered as a field initializer, which the Activity Result API allows because registration
     * happens before the activity starts. On grant it launches the camera capture intent through
     * imageCaptureLauncher, which is declared below but assigned long before this callback can
     * run; on denial it only logs.
     */
    private ActivityResultLauncher<String> cameraPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean isGranted) {
                    if (isGranted)
                    {
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        imageCaptureLauncher.launch(takePictureIntent);
                    }
                    else
                    {
                        Log.w(className, "Camera permission denied");
                    }
                }
            });

    /**
     * The result of the camera capture is only logged.
     */
    private ActivityResultLauncher<Intent> imageCaptureLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Log.d(className, result.toString());
                }
            });

    /**
     * Launched by the test button; its result is only logged.
     */
    private ActivityResultLauncher<Intent> twinContractLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Log.d(className, "onResult for twinContract: " + result);
                }
            });

    /**
     * Registered in onCreate rather than here, still before the activity starts;
     * verifyConnectivityAndLogin launches the login screen through it and its result goes to
     * handleOnboardingResult.
     */
    private ActivityResultLauncher onboardingLauncher;

    /**
     * Receives the answers to the location permission request made from the commission button's
     * dialog.
     */
    private ActivityResultLauncher onboardingPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> isGranted) {
                    handleOnboardingPermissions(isGranted);
                }
            });

    /**
     * Starts the commissioning wizard when fine location was granted. With only coarse location it
     * shows a non-closable info dialog, and when neither is granted it does nothing. getOrDefault
     * covers a key absent from the map, and the null checks cover a key mapped to null.
     */
    private void handleOnboardingPermissions(Map<String, Boolean> result)
    {
        Boolean fine = result.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
        Boolean coarse = result.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false);
        if (fine != null && fine) {
            new WizardLauncher(WizardLauncher.WizardType.COMMISSIONING).startWizard(this);
        } else if (coarse != null && coarse) {
            ModalDialog.ModalDialogBuilder b = new ModalDialog.ModalDialogBuilder(this);
            b.setType(ModalDialog.ModalStyle.DEFAULT_INFO)
                    .setPositiveText(android.R.string.ok)
                    .setTitle(R.string.permission_dialog_title)
                    .setMessage(R.string.permission_dialog_only_coarse_location_onboarding_text)
                    .setClosable(false);
            b.build().show();
        }
    }

    /**
     * Handles results of location permission requests for firmware update.
     */
    private ActivityResultLauncher firmwarePermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> isGranted) {
                    handleFirmwarePermissions(isGranted);
                }
            });

    /**
     * Handles location permission results for firmware update.
     */
    private void handleFirmwarePermissions(Map<String, Boolean> result)
    {
        Boolean fine = result.getOrDefault(Manifest.permission.ACCESS_FINE_LOCATION, false);
        Boolean coarse = result.getOrDefault(Manifest.permission.ACCESS_COARSE_LOCATION, false);

        // Launch firmware activity regardless of permission status
        Intent intent = new Intent(this, FirmwareActivity.class);
        startActivity(intent);
    }

    /**
     * Handles the result of the GalriNo login activity.
     */
    private void handleOnboardingResult(ActivityResult activityResult)
    {
        // Closes the progress dialog that the button handlers opened before
        // verifyConnectivityAndLogin, whatever the login's outcome.
        dismissProgressDialog();

        if (activityResult.getResultCode() == Activity.RESULT_OK)
        {
            // Storing the device's registrationUrl as the session URL lets later clicks on replace
            // motor, replace asset and offboard find a matching session and skip the login.
            SessionManager.setSessionUrl(registrationUrl);
            Log.i(className, "set onboarding url = " + registrationUrl);

            // Resumes the action recorded before the login was started; a value of 0 leaves the
            // login without any follow-up action.
            if (pendingAction == 1)
            {
                WizardLauncher wizardLauncher = new WizardLauncher(
                        WizardLauncher.WizardType.REPLACE_MOTOR);
                wizardLauncher.startWizard(this);
            }
            else if (pendingAction == 2)
            {
                checkAssetRegistration();
            }
            else if (pendingAction == 3)
            {
                WizardLauncher wizardLauncher = new WizardLauncher(
                        WizardLauncher.WizardType.REPLACE_ASSET);
                wizardLauncher.startWizard(this);
            }

            // Cleared only on this branch, so after a failed or cancelled login the old value
            // stays until the next action overwrites it.
            pendingAction = 0;
        }
        else
        {
            // Any partial session is dropped so that the next attempt starts from a fresh login.
            SessionManager.logout();
            dismissProgressDialog();
            DialogHelper.showInfo(DashboardActivity.this, R.string.dlg_information_title,
                    R.string.onboarding_login_failed_msg);
        }
    }

    /**
     * Offboards the asset in the cloud and, on success, on the device.
     */
    private void checkAssetRegistration()
    {
        // A new dialog on each call; the inherited progress dialog is closed through the posted
        // runnable, leaving only this dialog on screen during the cloud request.
        progressDialog2 = new ReplacementProgressDialog(this);
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                dismissProgressDialog();
            }
        });
        progressDialog2.show();

        // The request carries assetId and serialNumber captured by the offboard button's read.
        // Every view change made from the listener goes through runOnUiThread or handler.
        SessionManager.offboardAsset(new AgentRegistration(assetId, serialNumber),
                new RequestListener() {
                    @Override
                    public void onError(ErrorCode errorCode)
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                progressDialog2.dismiss();
                            }
                        });

                        // Each error code leads to its own dialog, except NO_LOGIN, which records
                        // offboarding as the pending action and starts the login; after a
                        // successful login handleOnboardingResult calls this method again.
                        switch (errorCode)
                        {
                            // The cloud does not know the asset; the dialog then offers to
                            // offboard the device on its own.
                            case NOT_FOUND:
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        dismissProgressDialog();
                                        showAssetNotFoundDialog();
                                    }
                                });
                                break;
                            // Both rights errors share the not-authorized message.
                            case NO_RIGHTS:
                            case NOT_AUTHORIZED:
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        dismissProgressDialog();
                                        InfoDialog.InfoDialogBuilder builder =
                                                new InfoDialog.InfoDialogBuilder(
                                                        DashboardActivity.this);
                                        builder.setTitle(
                                                getString(R.string.offboarding_activity_error_title))
                                                .setMessage(
                                                        R.string.offboarding_message_error_not_authorized)
                                                .setIconType(InfoDialog.IconType.WARNING)
                                                .setPositiveText(android.R.string.ok)
                                                .build()
                                                .show();
                                    }
                                });
                                break;
                            case NO_LOGIN:
                                // No UI work is posted here; verifyConnectivityAndLogin does its
                                // own thread handling and posts its dialogs through handler.
                                pendingAction = 2;
                                verifyConnectivityAndLogin();
                                break;
                            case SHARING_ASSET:
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        dismissProgressDialog();
                                        InfoDialog.InfoDialogBuilder builder =
                                                new InfoDialog.InfoDialogBuilder(
                                                        DashboardActivity.this);
                                        builder.setTitle(
                                                getString(R.string.offboarding_activity_error_title))
                                                .setMessage(
                                                        R.string.offboarding_message_error_shared_asset)
                                                .setIconType(InfoDialog.IconType.WARNING)
                                                .setPositiveText(android.R.string.ok)
                                                .build()
                                                .show();
                                    }
                                });
                                break;
                            case UPDATE_APP:
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        dismissProgressDialog();
                                        InfoDialog.InfoDialogBuilder builder =
                                                new InfoDialog.InfoDialogBuilder(
                                                        DashboardActivity.this);
                                        builder.setTitle(
                                                getString(R.string.offboarding_activity_error_title))
                                                .setMessage(
                                                        R.string.onboarding_message_error_update_app)
                                                .setIconType(InfoDialog.IconType.WARNING)
                                                .setPositiveText(android.R.string.ok)
                                                .build()
                                                .show();
                                    }
                                });
                                break;
                            default:
                                handler.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        dismissProgressDialog();
                                        DialogHelper.showErrorMessage(DashboardActivity.this,
                                                getString(R.string.wizard_error_general_message));
                                    }
                                });
                                break;
                        }
                    }

                    @Override
                    public void onFinished()
                    {

                    }

                    @Override
                    public void onProgress(final int progress)
                    {
                        // Progress values are logged and passed unchanged to the offboarding
                        // dialog.
                        Log.d(className, "onProgress " + progress);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                progressDialog2.setProgress(progress);
                            }
                        });
                    }

                    @Override
                    public void onStart()
                    {
                        // The cloud step is done, so its progress dialog is closed before the
                        // device step starts.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                progressDialog2.dismiss();
                            }
                        });

                        // SessionManager.offboardAsset calls onStart only once the cloud
                        // offboarding has finished, so the device is offboarded after the cloud.
                        bleManager.offboard(new ResultCallback() {
                            @Override
                            public void onError(BleError error)
                            {
                                // A failed device offboarding only closes the progress dialog; no
                                // message is shown and the local state stays as it was.
                                dismissProgressDialog();
                            }

                            @Override
                            public void onSuccess()
                            {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        // Local state switches to not commissioned: clearing
                                        // AppConfig.ready and recomputing the panel hides the
                                        // actions that need a ready device and shows the
                                        // commissioning ones, and the onboarding-pending flag and
                                        // the status icon are updated to match.
                                        AppConfig.ready = false;
                                        maintenancePanel.updateButtonVisibility();
                                        bleManager.getVersion().setOnboardPending(false);
                                        galriNoIcon.setImageResource(R.drawable.msph_status_offboarded);
                                        dismissProgressDialog();

                                        InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(
                                                DashboardActivity.this);
                                        builder.setTitle(getString(R.string.offboarding_successful_title))
                                                .setMessage(getString(R.string.offboarding_successful_message))
                                                .setIconType(InfoDialog.IconType.INFO)
                                                .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Only while the activity is still alive does the OK
                                                        // button re-run this activity's onStart, which with
                                                        // AppConfig.ready now false reads the short
                                                        // parameter list and hides the asset name row, and
                                                        // then refreshes the panel.
                                                        if (!isFinishing()) {
                                                            dismissProgressDialog();
                                                            DashboardActivity.this.onStart();
                                                            maintenancePanel.updateButtonVisibility();
                                                        }
                                                    }
                                                })
                                                .build()
                                                .show();
                                    }
                                });
                            }
                        });
                    }
                });
    }

    /**
     * Shows dialog when asset is not found in cloud tenant with the option to offboard anyway.
     */
    private void showAssetNotFoundDialog()
    {
        // OK just closes the dialog. The negative button offboards only the device over Bluetooth,
        // with no cloud request, and on success applies the same local state changes as
        // checkAssetRegistration.
        InfoDialog.InfoDialogBuilder b = new InfoDialog.InfoDialogBuilder(this);
        b.setTitle(getString(R.string.onboarding_message_dlg_information_title))
                .setMessage(R.string.offboarding_message_error_asset_not_found)
                .setIconType(InfoDialog.IconType.WARNING)
                .setPositiveText(android.R.string.ok)
                .setNegativeButton(R.string.offboarding_activity_offboard_anyways,
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                bleManager.offboard(new ResultCallback() {
                                    @Override
                                    public void onError(BleError error)
                                    {
                                        // A failed device offboarding only closes the progress
                                        // dialog; the local state is left unchanged.
                                        dismissProgressDialog();
                                    }

                                    @Override
                                    public void onSuccess()
                                    {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                // The same local reset as after a cloud offboarding,
                                                // but the OK button here does not re-run onStart.
                                                AppConfig.ready = false;
                                                maintenancePanel.updateButtonVisibility();
                                                bleManager.getVersion().setOnboardPending(false);
                                                galriNoIcon.setImageResource(R.drawable.msph_status_offboarded);
                                                dismissProgressDialog();

                                                InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(
                                                        DashboardActivity.this);
                                                builder.setTitle(getString(R.string.offboarding_successful_title))
                                                        .setMessage(getString(R.string.offboarding_successful_message))
                                                        .setIconType(InfoDialog.IconType.INFO)
                                                        .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                if (!isFinishing()) {
                                                                    dismissProgressDialog();
                                                                }
                                                            }
                                                        })
                                                        .build()
                                                        .show();
                                            }
                                        });
                                    }
                                });
                            }
                        });
        b.build().show();
    }

    /**
     * Confirms battery replacement action.
     */
    private void confirmBatteryReplace()
    {
        ModalDialog.ModalDialogBuilder b = new ModalDialog.ModalDialogBuilder(this);

        b.setTitle(getString(R.string.dlg_confirm_action_command_title))
                .setType(ModalDialog.ModalStyle.DEFAULT_QUESTION)
                .setMessage(getString(R.string.dlg_confirm_action_batt_replace))
                .setNegativeText(getString(android.R.string.no))
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {

                        showProgressDialog(
                                R.string.onboarding_progress_dlg_fetch_data_from_smabo_message);

                        // Sends the battery replacement command; an error closes the progress
                        // dialog and shows the general error message.
                        bleManager.replaceBattery(new ResultCallback() {
                            @Override
                            public void onError(BleError error)
                            {
                                dismissProgressDialog();
                                showInfoDialog(R.string.dlg_error_title,
                                        R.string.wizard_error_general_message, InfoDialog.IconType.WARNING);
                            }

                            @Override
                            public void onSuccess()
                            {
                                Log.d(className, "Success");

                                // On success the progress dialog stays for another 5000 ms, after
                                // which the cached BATT_LEVEL is set to "100" and the icon
                                // switches to the full battery.
                                handler.postDelayed(new Runnable() {
                                    public void run()
                                    {
                                        DeviceParameter.BATT_LEVEL.setValue("100");
                                        batteryIcon.setImageResource(R.drawable.ic_battery_100);
                                        dismissProgressDialog();
                                    }
                                }, 5000);
                            }
                        });
                    }
                });

        b.build().show();
    }

    /**
     * Confirms factory reset action.
     */
    private void confirmFactoryReset()
    {
        ModalDialog.ModalDialogBuilder b = new ModalDialog.ModalDialogBuilder(this);

        b.setTitle(getString(R.string.dlg_confirm_action_command_title))
                .setType(ModalDialog.ModalStyle.CRITICAL_QUESTION)
                .setMessage(getString(R.string.dlg_confirm_action_factory_reset))
                .setNegativeText(android.R.string.no)
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {

                        showProgressDialog(
                                R.string.onboarding_progress_dlg_fetch_data_from_smabo_message);

                        // On success the progress dialog is closed at once, the not-commissioned
                        // state is applied on the UI thread, and the success dialog follows; its
                        // OK button disconnects and closes the screen.
                        bleManager.factoryReset(new ResultCallback() {
                            @Override
                            public void onError(BleError error)
                            {
                                dismissProgressDialog();
                                showFactoryResetFailed();
                            }

                            @Override
                            public void onSuccess()
                            {
                                dismissProgressDialog();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        AppConfig.ready = false;
                                        maintenancePanel.updateButtonVisibility();
                                        bleManager.getVersion().setOnboardPending(false);
                                        galriNoIcon.setImageResource(R.drawable.msph_status_offboarded);
                                    }
                                });
                                showFactoryResetSuccess();
                            }
                        });
                    }
                });

        b.build().show();
    }

    /**
     * Shows failure dialog for factory reset.
     */
    private void showFactoryResetFailed()
    {
        showInfoDialog(R.string.dlg_information_title, R.string.factory_reset_failed,
                InfoDialog.IconType.INFO);
    }

    /**
     * Shows success dialog for factory reset; confirming disconnects and closes the dashboard.
     */
    private void showFactoryResetSuccess()
    {
        showInfoDialogWithAction(R.string.dlg_information_title,
                R.string.factory_reset_successful, InfoDialog.IconType.INFO,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // Must be set before disconnect; otherwise stateListener would react to
                        // DISCONNECTING or DISCONNECTED with the connection-lost dialog on an
                        // activity that is already closing.
                        suppressStateChanges = true;
                        bleManager.disconnect();
                        finish();
                    }
                });
    }

    /**
     * Shows informational dialog with OK button.
     */
    private void showInfoDialog(final int title, final int message, final InfoDialog.IconType type)
    {
        // No dialog is built for a finishing activity. The rest goes through runOnUiThread, so BLE
        // result callbacks can call this method directly; on the UI thread the runnable runs at
        // once.
        if (isFinishing())
        {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run()
            {
                InfoDialog.InfoDialogBuilder b = new InfoDialog.InfoDialogBuilder(
                        DashboardActivity.this);
                b.setTitle(title)
                        .setMessage(message)
                        .setIconType(type)
                        .setPositiveText(android.R.string.ok)
                        .build()
                        .show();
            }
        });
    }

    /**
     * Shows informational dialog with custom button action.
     */
    private void showInfoDialogWithAction(final int title, final int message,
            final InfoDialog.IconType type, final View.OnClickListener actionListener)
    {
        // Same finishing guard and thread change as showInfoDialog; only the OK button carries the
        // caller's listener.
        if (isFinishing())
        {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run()
            {
                InfoDialog.InfoDialogBuilder b = new InfoDialog.InfoDialogBuilder(
                        DashboardActivity.this);
                b.setTitle(title)
                        .setMessage(message)
                        .setIconType(type)
                        .setPositiveButton(android.R.string.ok, actionListener)
                        .build()
                        .show();
            }
        });
    }

    /**
     * Opens the help activity with appropriate page based on onboard status.
     */
    private void openHelp()
    {
        Intent intent = new Intent(this, HelpActivity.class);
        // The page follows isOnboardingPending: true picks DASHBOARD_ONBOARDED and false picks
        // DASHBOARD, passed to the help screen as the "PAGE" extra.
        boolean isOnboarded = bleManager.getVersion().isOnboardingPending();
        HelpActivity.HelpPage page = isOnboarded ? HelpActivity.HelpPage.DASHBOARD_ONBOARDED : HelpActivity.HelpPage.DASHBOARD;
        intent.putExtra("PAGE", page);
        startActivity(intent);
    }

    /**
     * Shows failure dialog for password reset.
     */
    private void showResetPasswordFailed()
    {
        showInfoDialog(R.string.general_error, R.string.dlg_reset_pw_failed_msg,
                InfoDialog.IconType.WARNING);
    }

    /**
     * Shows success dialog for password reset.
     */
    private void showResetPasswordSuccess()
    {
        showInfoDialog(R.string.general_success, R.string.dlg_reset_pw_success_msg,
                InfoDialog.IconType.INFO);
    }

    /**
     * Shows error dialog when MSPH MCL sync fails.
     */
    private void showSyncMclError()
    {
        showInfoDialog(R.string.dlg_error_title, R.string.dlg_sync_ms_mcl_error,
                InfoDialog.IconType.WARNING);
    }

    /**
     * Shows error dialog when the WiFi part of the MSPH sync fails.
     */
    private void showSyncWifiError()
    {
        showInfoDialog(R.string.dlg_error_title, R.string.dlg_sync_ms_wifi_error,
                InfoDialog.IconType.WARNING);
    }

    /**
     * Shows error dialog when WiFi is not available for the MSPH sync.
     */
    private void showWifiNotAvailable()
    {
        showInfoDialog(R.string.dlg_error_title, R.string.dlg_sync_ms_wifi_not_available,
                InfoDialog.IconType.WARNING);
    }

    /**
     * Shows password reset dialog.
     */
    private void changePassword()
    {
        ResetCredentialsDialog dlg = new ResetCredentialsDialog(this,
                new ResetCredentialsDialog.PasswordListener() {
                    @Override
                    public void onPasswordConfirmed(String password)
                    {
                        // For a device with API version 0 or less, no request is sent and no
                        // message is shown.
                        if (bleManager.getVersion().getApiVersion() > 0)
                        {
                            showProgressDialog(
                                    R.string.onboarding_progress_dlg_fetch_data_from_smabo_message);
                            // The new password goes to the device; on error the progress dialog
                            // closes and the failure message is shown.
                            bleManager.factoryResetPassword(password, new ResultCallback() {
                                public void onError(BleError error)
                                {
                                    dismissProgressDialog();
                                    showResetPasswordFailed();
                                }

                                public void onSuccess()
                                {
                                    dismissProgressDialog();
                                    // After a successful reset the cached USERNAME parameter is
                                    // cleared before the success message.
                                    DeviceParameter.USERNAME.clear();
                                    showResetPasswordSuccess();
                                }
                            });
                        }
                    }
                });
        dlg.show();
    }

    /**
     * Shows dialog indicating firmware is too old for onboarding.
     */
    public void showOldFirmwareDialog()
    {
        // Called from the commission button when gateMinThree1 is denied; nothing is shown while
        // the activity is finishing.
        if (isFinishing()) {
            return;
        }
        InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(this);
        builder.setTitle(R.string.dlg_error_title)
               .setMessage(getString(R.string.fragment_smafu_funct_old_fw_onboarding_desc))
               .setIconType(InfoDialog.IconType.WARNING)
               .setPositiveText(android.R.string.ok)
               .build()
               .show();
    }

    /**
     * Shows confirmation dialog for the device restart action.
     */
    public void confirmSidriveRestart()
    {
        ModalDialog.ModalDialogBuilder b = new ModalDialog.ModalDialogBuilder(this);

        b.setTitle(getString(R.string.dlg_restart_sidrive_title))
                .setType(ModalDialog.ModalStyle.CRITICAL_QUESTION)
                .setMessage(R.string.dlg_restart_sidrive_message)
                .setNegativeText(android.R.string.no)
                .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {

                        // The reboot command is sent and the screen finishes at once, without
                        // waiting for the result; a failure is only logged and success does
                        // nothing further.
                        if (!isFinishing()) {
                            bleManager.rebootDevice(new ResultCallback() {
                                @Override
                                public void onError(BleError error)
                                {
                                    Log.d(className, "reboot failed! " + error);
                                }

                                @Override
                                public void onSuccess()
                                {
                                }
                            });

                            dismissProgressDialog();
                            finish();
                        }
                    }
                });

        b.build().show();
    }

    /**
     * Initiates MSPH sync on the device.
     */
    public void syncNow()
    {
        showProgressDialogWithMessage(getString(R.string.dlg_sync_info_msg));
        // The progress dialog stays until the device reports a result. SYNC_FAILED_MCL,
        // SYNC_FAILED_WIFI and WIFI_NOT_AVAILABLE each get their own message, and every other
        // error is shown as a timeout.
        bleManager.syncMsph(new ResultCallback() {
            @Override
            public void onError(BleError error)
            {
                dismissProgressDialog();
                switch (error)
                {
                    case SYNC_FAILED_MCL:
                        showSyncMclError();
                        break;
                    case SYNC_FAILED_WIFI:
                        showSyncWifiError();
                        break;
                    case WIFI_NOT_AVAILABLE:
                        showWifiNotAvailable();
                        break;
                    default:
                        showSyncTimeout();
                        break;
                }
            }

            @Override
            public void onSuccess()
            {
                // On success the status icon turns to ok on the UI thread before the success
                // dialog appears.
                dismissProgressDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        galriNoIcon.setImageResource(R.drawable.msph_status_ok);
                    }
                });
                showSyncSuccess();
            }
        });
    }

    /**
     * Shows timeout error when MSPH sync times out.
     */
    private void showSyncTimeout()
    {
        showInfoDialog(R.string.dlg_error_title, R.string.dlg_sync_ms_timeout_msg,
                InfoDialog.IconType.WARNING);
    }

    /**
     * Shows success dialog after MSPH sync completes.
     */
    private void showSyncSuccess()
    {
        showInfoDialog(R.string.dlg_information_title, R.string.dlg_sync_ms_success,
                InfoDialog.IconType.INFO);
    }

    /**
     * Verifies internet connectivity and launches the GalriNo login.
     */
    private void verifyConnectivityAndLogin()
    {
        // Flags held in an array so the background Runnable can write them: index 0 marks that the
        // lookup ran without an exception and index 1 that it returned an address. Only index 1
        // decides whether the login can go on.
        final boolean[] inetOk = {false, false};
        // The DNS lookup and the URL checks run on AsyncTask's background executor, since network
        // access is not allowed on the main thread; every UI change goes back through handler.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run()
            {
                String host = "";

                // Up to three lookups of a fixed host name. A successful one leaves the loop at
                // once, and an unknown host waits 250 ms and retries, so a total failure costs
                // three lookups plus 750 ms of sleep.
                for (int i = 0; i < 3; i++)
                {
                    try
                    {
                        InetAddress addr = InetAddress.getByName("www.vendor.example");
                        Log.d(className, "net addr " + addr);
                        inetOk[0] = true;
                        inetOk[1] = addr != null && !addr.equals("");
                    }
                    catch (UnknownHostException e)
                    {
                        e.printStackTrace();
                        try
                        {
                            Thread.sleep(250);
                        }
                        catch (InterruptedException ex)
                        {
                            ex.printStackTrace();
                        }
                        continue;
                    }
                    break;
                }

                // Without internet access the progress dialog is closed, a message is shown, and
                // no login is started.
                if (!inetOk[1])
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            dismissProgressDialog();
                            DialogHelper.showMessage(DashboardActivity.this,
                                    R.string.onboarding_message_no_internet_connection);
                        }
                    });
                    return;
                }

                // registrationUrl is read once into a local, so the checks below all work on the
                // same value even if the value listener changes the field meanwhile.
                String tempUrl = registrationUrl;
                Log.d(className, "temp url is " + tempUrl);

                // A missing URL ends the method through showLoginError, which shows nothing to the
                // user.
                if (tempUrl == null || tempUrl.isEmpty())
                {
                    showLoginError(LoginError.URL_MISSING);
                    return;
                }

                String sUrl = tempUrl;
                if (!sUrl.startsWith("https://"))
                {
                    sUrl = "https://" + sUrl;
                }

                Log.d(className, "Login URL: " + sUrl);

                if (sUrl == null || sUrl.isEmpty())
                {
                    showLoginError(LoginError.URL_MISSING);
                }

                boolean validUrl = false;
                URL url = null;
                // new URL throws for a string it cannot parse; url then stays null, host stays
                // empty and the domain check below fails.
                try
                {
                    URL temp = new URL(sUrl);
                    url = temp;
                }
                catch (MalformedURLException e)
                {
                }
                if (url != null)
                {
                    host = url.getHost();
                }

                // Only hosts under these three region domains pass. For example,
                // "tenant.eu2.galrino.io" passes and "tenant.example.com" fails. Each suffix
                // starts with a dot, so a host like "xeu1.galrino.io" does not match.
                validUrl = host.endsWith(".eu1.galrino.io") ||
                        host.endsWith(".eu2.galrino.io") ||
                        host.endsWith(".cn1.galrino-in.cn");

                Log.d(className, "LOGIN URL: " + sUrl);

                final String finalUrl = sUrl;
                // All three checks must pass: a valid URL, the https scheme and one of the allowed
                // domain suffixes. Otherwise the progress dialog closes, the invalid-URL message
                // is shown, and no login starts.
                if (!URLUtil.isValidUrl(sUrl) || !URLUtil.isHttpsUrl(sUrl) || !validUrl)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            dismissProgressDialog();
                            DialogHelper.showMessage(DashboardActivity.this,
                                    R.string.onboarding_message_invalid_ms_url);
                        }
                    });
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        // The session store is cleared just before the login screen opens, so the
                        // login starts without a previous session. The URL travels as the "MS_URL"
                        // extra, and the result comes back to handleOnboardingResult through
                        // onboardingLauncher.
                        SessionManager.clearStore();

                        Intent intent = new Intent(DashboardActivity.this, MSLoginActivity.class);
                        intent.putExtra("MS_URL", finalUrl);
                        onboardingLauncher.launch(intent);
                    }
                });
            }
        });
    }

    /**
     * Handles a login error by type; no error is shown to the user.
     */
    private void showLoginError(LoginError error)
    {
        switch (error)
        {
            case CLIENT_ID_MISSING:
                break;
            case CONNECTION_LOST:
                break;
            case URL_MISSING:
                break;
        }
    }

    /**
     * Checks if user is currently logged in to GalriNo.
     */
    private boolean hasLoginSession()
    {
        return SessionManager.isLoggedIn2();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request codes 601 and 602 refresh the maintenance panel; every other
        // code is only logged.
        if (requestCode == 601 || requestCode == 602) {
            maintenancePanel.updateButtonVisibility();
        } else {
            Log.w(className, "Unknown requestCode " + requestCode);
        }
    }

     /**
     * Initializes UI widgets and click handlers for the dashboard.
     * Sets up navigation and action buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        // setContentView must come before initViews and every findViewById below, so the views of
        // the layout can be found.
        initViews();
        setTitle(R.string.dashboard_title);

        helpIcon = findViewById(R.id.imHelp);
        helpIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openHelp();
            }
        });

        // The panel is bound and refreshed before any listener is attached, because the click
        // handlers below dereference its button fields.
        maintenancePanel = new MaintenancePanel();
        maintenancePanel.bindViews();
        maintenancePanel.updateButtonVisibility();

        // Status
        batteryIcon = (ImageView) findViewById(R.id.imgBattery);
        galriNoIcon = (ImageView) findViewById(R.id.imgGalriNo);
        rssiIcon = (ImageView) findViewById(R.id.imgRSSI);
        wifiIcon = (ImageView) findViewById(R.id.imgWifi);
        engineIcon = (ImageView) findViewById(R.id.imgEngine);

        batteryStateText = (TextView) findViewById(R.id.tvBatteryState);

        assetNameLayout = (LinearLayout) findViewById(R.id.llAssetName);
        assetNameText = (TextView) findViewById(R.id.tvAssetName);
        // Marquee scrolling for long asset names needs a single line, horizontal scrolling and
        // setSelected(true), without which the marquee does not start; a repeat limit of -1 keeps
        // it scrolling with no end.
        assetNameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        assetNameText.setHorizontallyScrolling(true);
        assetNameText.setMarqueeRepeatLimit(-1);
        assetNameText.setSingleLine(true);
        assetNameText.setSelected(true);

        devNameText = (TextView) findViewById(R.id.tvDevName);
        fwVersionText = (TextView) findViewById(R.id.tvFwVersion);
        serialNumberText = (TextView) findViewById(R.id.tvSerialNumber);

        // Login
        onboardingLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        handleOnboardingResult(result);
                    }
                });

        // Offboarding starts with a non-closable confirmation. On yes the asset and registration
        // parameters are read from the device before any cloud contact.
        maintenancePanel.btnOffboard.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ModalDialog.ModalDialogBuilder b = new ModalDialog.ModalDialogBuilder(DashboardActivity.this);
                b.setType(ModalDialog.ModalStyle.CRITICAL_QUESTION)
                        .setPositiveButton(android.R.string.yes, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Log.d(className, "read offboarding parameter from selected device");

                                showProgressDialogWithMessage(getString(
                                        R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
                                DeviceParameter[] params = new DeviceParameter[]{
                                        DeviceParameter.ASSET_NAME, DeviceParameter.ASSET_ID,
                                        DeviceParameter.MOTOR_SERIAL_NUMBER,
                                        DeviceParameter.MOTOR_MLFB, DeviceParameter.TENANT,
                                        DeviceParameter.REGISTRATION_URL
                                };
                                bleManager.read(params, new ResultCallback() {
                                    @Override
                                    public void onError(BleError error)
                                    {
                                        dismissProgressDialog();
                                    }

                                    @Override
                                    public void onSuccess()
                                    {
                                        // registrationUrl, assetId and serialNumber are kept in
                                        // fields, so checkAssetRegistration and a later login can
                                        // use them after this callback returns.
                                        registrationUrl = (String) DeviceParameter.REGISTRATION_URL.getValue();
                                        assetId = (String) DeviceParameter.ASSET_ID.getValue();
                                        serialNumber = (String) DeviceParameter.SERIAL_NUMBER.getValue();
                                        dismissProgressDialog();

                                        // Without a registration URL the asset is treated as
                                        // unknown to the cloud, and only offboarding of the device
                                        // is offered.
                                        if (registrationUrl == null || registrationUrl.isEmpty())
                                        {
                                            showAssetNotFoundDialog();
                                            return;
                                        }

                                        // An open session on exactly the same registration URL
                                        // goes straight to the cloud offboarding. Otherwise the
                                        // session is dropped and a login is started with
                                        // offboarding as the pending action.
                                        if (hasLoginSession() && registrationUrl.equals(
                                                SessionManager.getSessionUrl()))
                                        {
                                            checkAssetRegistration();
                                        }
                                        else
                                        {
                                            SessionManager.logout();
                                            pendingAction = 2;
                                            verifyConnectivityAndLogin();
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeText(android.R.string.no)
                        .setTitle(R.string.offboarding_activity_title)
                        .setMessage(R.string.offboarding_info_text)
                        .setClosable(false);
                    b.build().show();
            }
        });

        // This entry is hidden by updateButtonVisibility on every run; the click opens the terms
        // screen through twinContractLauncher.
        maintenancePanel.btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, TermsAndConditionsActivity.class);
                twinContractLauncher.launch(intent);
            }
        });

        maintenancePanel.btnCommission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gate is checked again at click time. Both fine and coarse location must be
                // granted before the commissioning wizard starts; otherwise an explanation dialog
                // requests both, and handleOnboardingPermissions continues from the answer.
                if (FeatureRules.gateMinThree1.isAllowed()) {
                    boolean fineLocationGranted = (ContextCompat.checkSelfPermission(DashboardActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                    boolean coarseLocationGranted = (ContextCompat.checkSelfPermission(DashboardActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

                    if (fineLocationGranted && coarseLocationGranted) {
                        new WizardLauncher(WizardLauncher.WizardType.COMMISSIONING).startWizard(DashboardActivity.this);
                    } else {
                        ModalDialog.ModalDialogBuilder b = new ModalDialog.ModalDialogBuilder(DashboardActivity.this);
                        b.setType(ModalDialog.ModalStyle.DEFAULT_INFO)
                                .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Log.d(className, "onboarding permission request");
                                        onboardingPermissionLauncher.launch(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
                                    }
                                })
                                .setTitle(R.string.permission_dialog_title)
                                .setMessage(R.string.permission_dialog_location_for_onboarding_text)
                                .setClosable(false);
                        b.build().show();
                    }
                } else {
                    showOldFirmwareDialog();
                }
            }
        });

        maintenancePanel.btnReplaceModule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new WizardLauncher(WizardLauncher.WizardType.REPLACE_MODULE).startWizard(DashboardActivity.this);
            }
        });

        maintenancePanel.btnReplaceMotor.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A direct start needs a known registration URL and an open session. If the
                // session URL equals registrationUrl, ignoring case, the wizard starts at once; a
                // different URL asks whether to log in again, and yes logs out and starts a login
                // with pendingAction 1. Without a URL or a session, that login starts without
                // asking.
                if (registrationUrl != null && hasLoginSession())
                {
                    if (SessionManager.getSessionUrl().equalsIgnoreCase(registrationUrl))
                    {
                        WizardLauncher wizardLauncher = new WizardLauncher(
                                WizardLauncher.WizardType.REPLACE_MOTOR);
                        wizardLauncher.startWizard(DashboardActivity.this);
                    }
                    else
                    {
                        InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(
                                DashboardActivity.this);
                        builder.setTitle(
                                getString(R.string.offboarding_activity_wrong_tenant_title))
                                .setMessage(getString(R.string.offboarding_activity_wrong_tenant_message))
                                .setIconType(InfoDialog.IconType.INFO)
                                .setPositiveButton(android.R.string.yes, new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        SessionManager.logout();
                                        showProgressDialogWithMessage(getString(
                                                R.string.onboarding_dlg_login_message_prepare));

                                        pendingAction = 1;
                                        verifyConnectivityAndLogin();
                                    }
                                }).setNegativeText(android.R.string.no)
                                .build()
                                .show();
                    }
                }
                else
                {
                    showProgressDialogWithMessage(
                            getString(R.string.onboarding_dlg_login_message_prepare));

                    pendingAction = 1;
                    verifyConnectivityAndLogin();
                }
            }
        });

        // Same flow as replace motor, with pendingAction 3 and the REPLACE_ASSET wizard.
        maintenancePanel.btnReplaceAsset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (registrationUrl != null && hasLoginSession())
                {
                    if (SessionManager.getSessionUrl().equalsIgnoreCase(registrationUrl))
                    {
                        WizardLauncher wizardLauncher = new WizardLauncher(
                                WizardLauncher.WizardType.REPLACE_ASSET);
                        wizardLauncher.startWizard(DashboardActivity.this);
                    }
                    else
                    {
                        InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(
                                DashboardActivity.this);
                        builder.setTitle(
                                getString(R.string.offboarding_activity_wrong_tenant_title))
                                .setMessage(getString(R.string.offboarding_activity_wrong_tenant_message))
                                .setIconType(InfoDialog.IconType.INFO)
                                .setPositiveButton(android.R.string.yes, new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        SessionManager.logout();
                                        showProgressDialogWithMessage(getString(
                                                R.string.onboarding_dlg_login_message_prepare));

                                        pendingAction = 3;
                                        verifyConnectivityAndLogin();
                                    }
                                }).setNegativeText(android.R.string.no)
                                .build()
                                .show();
                    }
                }
                else
                {
                    showProgressDialogWithMessage(
                            getString(R.string.onboarding_dlg_login_message_prepare));

                    pendingAction = 3;
                    verifyConnectivityAndLogin();
                }
            }
        });

        maintenancePanel.btnReplaceBattery.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirmBatteryReplace();
            }
        });

        maintenancePanel.btnSyncNow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                syncNow();
            }
        });

        maintenancePanel.btnRestart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirmSidriveRestart();
            }
        });

        maintenancePanel.btnFacReset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                confirmFactoryReset();
            }
        });

        maintenancePanel.btnUsrReset.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changePassword();
            }
        });

        maintenancePanel.btnMessages.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, LogActivity.class);
                startActivity(intent);
            }
        });

        maintenancePanel.btnFactorysettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, FactorySettings.class);
                startActivity(intent);
            }
        });

        maintenancePanel.btnLoginData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, LoginDataActivity.class);
                startActivity(intent);
            }
        });

        maintenancePanel.btnWifi.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(DashboardActivity.this, WifiActivity.class);
                startActivity(intent);
            }
        });

        maintenancePanel.btnFirmware.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Like commissioning, a firmware update asks for both location permissions when
                // either is missing; handleFirmwarePermissions then opens the firmware screen
                // whatever the answer.
                boolean fineLocationGranted = (ContextCompat.checkSelfPermission(DashboardActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                boolean coarseLocationGranted = (ContextCompat.checkSelfPermission(DashboardActivity.this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

                if (fineLocationGranted && coarseLocationGranted)
                {
                    Intent intent = new Intent(DashboardActivity.this, FirmwareActivity.class);
                    startActivity(intent);
                }
                else
                {
                    ModalDialog.ModalDialogBuilder b = new ModalDialog.ModalDialogBuilder(
                            DashboardActivity.this);
                    b.setType(ModalDialog.ModalStyle.DEFAULT_INFO)
                            .setPositiveButton(android.R.string.ok, new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    Log.d(className, "firmware permission request");
                                    firmwarePermissionLauncher.launch(new String[]{
                                            Manifest.permission.ACCESS_COARSE_LOCATION,
                                            Manifest.permission.ACCESS_FINE_LOCATION
                                    });
                                }
                            })
                            .setTitle(R.string.permission_dialog_title)
                            .setMessage(R.string.permission_dialog_location_for_fw_update_text)
                            .setClosable(false);
                    b.build().show();
                }
            }
        });

        maintenancePanel.btnIntervals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, IntervalsActivity.class);
                startActivity(intent);
            }
        });

        maintenancePanel.btnAssetInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, AssetInfoActivity.class);
                startActivity(intent);
            }
        });

        maintenancePanel.btnMotorData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, MotorDataActivity.class);
                startActivity(intent);
            }
        });

        maintenancePanel.btnNtpServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, NtpServerActivity.class);
                startActivity(intent);
            }
        });

        engineIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the motor icon asks the device to blink its LED. On success the icon
                // blinks with drawables chosen by isEngineDataValid, vibration icons for valid
                // engine data and motor icons otherwise; errors are ignored.
                bleManager.blinkLed(new ResultCallback()
                {
                    @Override
                    public void onSuccess()
                    {
                        Drawable drawableOn, drawableOff;

                        if (bleManager.isEngineDataValid())
                        {
                            drawableOn = getDrawable(R.drawable.ic_vibrate);
                            drawableOff = getDrawable(R.drawable.ic_vibrate_inactive);
                        }
                        else
                        {
                            drawableOn = getDrawable(R.drawable.motor_default_32);
                            drawableOff = getDrawable(R.drawable.motor_inactive_32);
                        }

                        final BlinkAnimator blinkAnimator = new BlinkAnimator(engineIcon, drawableOn, drawableOff);

                        blinkAnimator.toggleBlink();

                        // A main-looper Handler stops the animation after 3000 ms. The animator is
                        // a local, so each tap makes its own and overlapping taps blink
                        // independently.
                        Handler handler1 = new Handler(Looper.getMainLooper());
                        handler1.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                blinkAnimator.toggleBlink();
                            }
                        }, 3000);
                    }

                    @Override
                    public void onError(BleError error)
                    {

                    }
                });
            }
        });

    }

    /**
     * Cleans up resources, disconnects from the device and logs out of the session on destroy.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Value listeners are removed so that DeviceParameter no longer calls back into this
        // destroyed activity.
        dismissProgressDialog();
        for (Map.Entry<DeviceParameter, DeviceParameter.ValueListener> entry : valueListeners.entrySet()) {
            entry.getKey().removeListener(entry.getValue());
        }

        if (bleManager != null)
        {
            // The state listener is removed before disconnecting, so the disconnect cannot raise
            // the connection-lost dialog.
            bleManager.removeListener(stateListener);
            bleManager.disconnect();
        }

        try
        {
            // Sleeps 250 ms on the thread running onDestroy, after the disconnect request.
            Thread.sleep(250);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // Logout happens only when a session is open; the log line reports
        // AppConfig.selectedAssetId.
        if (SessionManager.isLoggedIn2())
        {
            Log.d(className, "Logout from " + AppConfig.selectedAssetId);
            SessionManager.logout();
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles action bar item selections.
     * Finishes activity when home/back button is pressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar's home arrow closes the dashboard; every other item goes to the base
        // class.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Listens for BLE connection state changes.
     * Shows an error dialog that finishes the activity if the connection is lost.
     */
    /**
     * The value listeners of the last start, one a parameter, so a start replaces them and destroy
     * removes them.
     */
    private final Map<DeviceParameter, DeviceParameter.ValueListener> valueListeners = new HashMap<>();

    /**
     * Keeps at most one listener per parameter. For example, a second onStart calling
     * listen(FW_VERSION, L2) first removes L1 from FW_VERSION, then stores and adds L2, so
     * repeated starts do not stack callbacks.
     */
    private void listen(DeviceParameter parameter, DeviceParameter.ValueListener listener) {
        if (valueListeners.containsKey(parameter)) {
            parameter.removeListener(valueListeners.get(parameter));
        }
        valueListeners.put(parameter, listener);
        parameter.addListener(listener);
    }

    private ConnectionListener stateListener = new ConnectionListener()
    {
        @Override
        public void onStateChanged(ConnectionState newState, ConnectionState prev)
        {
            Log.d(className, "onStateChange: prev: " + prev + ", new: " + newState);

            // While suppressStateChanges is set, every state change is only logged.
            if (suppressStateChanges)
            {
                return; // ignore
            }

            // Only DISCONNECTED and DISCONNECTING react, with an error dialog whose action
            // finishes the activity; every other state passes without effect.
            switch (newState)
            {
                case DISCONNECTED:
                case DISCONNECTING:
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            DialogHelper.showErrorWithAction(DashboardActivity.this,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            finish();
                                        }
                                    });
                        }
                    });
                    break;
                }
            }
        }

        // onDisconnected and onLoginFinished take no action; loss of connection is handled through
        // onStateChanged.
        @Override
        public void onDisconnected()
        {

        }

        @Override
        public void onLoginFinished()
        {

        }
    };

    /**
     * Called when the activity becomes visible to the user.
     * Refreshes UI, starts the sync helper, updates battery/GalriNo/WiFi status,
     * and registers listeners for device parameter changes.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The status icons are first filled from the advertising data held by bleManager, before
        // the parameter read below.
        AdvertisingData advData = bleManager.getVersion();
        devNameText.setText(advData.getDeviceName());

        // getStatus2 values 0 to 4 pick the battery icons from 20 to 100 percent in steps of 20,
        // for example 2 shows ic_battery_60; any other value shows the inactive icon.
        switch (advData.getStatus2())
        {
            case 0:
                batteryIcon.setImageResource(R.drawable.ic_battery_20);
                break;
            case 1:
                batteryIcon.setImageResource(R.drawable.ic_battery_40);
                break;
            case 2:
                batteryIcon.setImageResource(R.drawable.ic_battery_60);
                break;
            case 3:
                batteryIcon.setImageResource(R.drawable.ic_battery_80);
                break;
            case 4:
                batteryIcon.setImageResource(R.drawable.ic_battery_100);
                break;
            default:
                batteryIcon.setImageResource(R.drawable.ic_battery_inactive);
                break;
        }

        // Cloud status: onboarding pending and paired gives ok, pending but not paired gives the
        // error icon, and not pending gives offboarded. A device that is not ready is then shown
        // as offboarded whatever the advertising data says.
        if (advData.isOnboardingPending()) {
            if (advData.isPaired()) {
                galriNoIcon.setImageResource(R.drawable.msph_status_ok);
            } else {
                galriNoIcon.setImageResource(R.drawable.msph_status_err);
            }
        } else {
            galriNoIcon.setImageResource(R.drawable.msph_status_offboarded);
        }

        if (!AppConfig.ready)
        {
            galriNoIcon.setImageResource(R.drawable.msph_status_offboarded);
        }

        if (advData.isWifiAvailable()) {
            wifiIcon.setImageResource(R.drawable.ic_wifi_ok);
        } else {
            wifiIcon.setImageResource(R.drawable.ic_wifi_err);
        }

        // Signal strength uses the magnitude of bleManager.getValue(): up to 55 gives the
        // strongest icon, up to 75 the middle one, below 100 the weakest, and 100 or more the
        // inactive icon. For example, -60 becomes 60 and shows the middle icon.
        int rssi = Math.abs(bleManager.getValue());

        if (rssi <= 55)
        {
            rssiIcon.setImageResource(R.drawable.ic_ble_rssi_new_3);
        }
        else if (rssi <= 75)
        {
            rssiIcon.setImageResource(R.drawable.ic_ble_rssi_new_2);
        }
        else if (rssi < 100)
        {
            rssiIcon.setImageResource(R.drawable.ic_ble_rssi_new_1);
        }
        else
        {
            rssiIcon.setImageResource(R.drawable.ic_ble_rssi_new_inactive);
        }

        // The dashboard closes when the inactivity timer has expired or the Bluetooth client is
        // not ready; both checks come before any listener is registered in this call.
        if (InactivityTimer.getInstance().hasTimedOut() == true)
        {
            finish();
            return;
        }

        if (bleManager == null || !bleManager.isClientReady())
        {
            finish();
            return;
        }

        // Added on every start; only onDestroy removes it.
        bleManager.addListener(stateListener);

        if (bleManager != null)
        {
            // AppConfig.mode takes the device's API version.
            AppConfig.mode = bleManager.getVersion().getApiVersion();
        }

        // This progress dialog is closed by the read callback below, on both success and error.
        showProgressDialog(
                R.string.onboarding_progress_dlg_fetch_data_from_smabo_message);

        if (bleManager.isLoggedIn())
        {
            syncHelper.start();
        }

        // The value listeners keep the texts current after the first read; each one changes to the
        // UI thread before touching a view.
        listen(DeviceParameter.FW_VERSION, new DeviceParameter.ValueListener() {
            @Override
            public void onValueChanged(final Object value)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        fwVersionText.setText((String) value);
                        // Firmware older than AppConfig.appVersion turns the version text to the
                        // icon_err color; an equal or newer version keeps the normal text color.
                        Version v1 = new Version((String) value);
                        if (v1.isOlderThan(AppConfig.appVersion))
                        {
                            fwVersionText.setTextColor(getResources().getColor(R.color.icon_err));
                        }
                        else
                        {
                            fwVersionText.setTextColor(getResources().getColor(R.color.siemens_text_level2));
                        }
                    }
                });
            }
        });

        listen(DeviceParameter.BLE_NAME, new DeviceParameter.ValueListener() {
            @Override
            public void onValueChanged(final Object value)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        devNameText.setText((String) value);
                    }
                });
            }
        });

        listen(DeviceParameter.BATT_LEVEL, new DeviceParameter.ValueListener() {
            @Override
            public void onValueChanged(final Object value)
            {
                // A null value is skipped; a value such as "85" is shown as "85%".
                if (value != null)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            String percent = (String) value;
                            if (percent != null)
                            {
                                batteryStateText.setText(percent + "%");
                            }
                        }
                    });
                }
            }
        });

        listen(DeviceParameter.ASSET_NAME, new DeviceParameter.ValueListener()  {
            @Override
            public void onValueChanged(final Object value)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        assetNameText.setText((String) value);
                    }
                });
            }
        });

        listen(DeviceParameter.REGISTRATION_URL, new DeviceParameter.ValueListener()  {
            @Override
            public void onValueChanged(final Object value)
            {
                // registrationUrl is updated on the UI thread, the same thread on which the click
                // handlers read it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        registrationUrl = (String) value;
                    }
                });
            }
        });

        // Asset parameters are only read for commissioned devices
        DeviceParameter[] params = null;
        // The short list is used when the device is not ready or gateAssetName is denied, and the
        // asset name row is then hidden; otherwise PAR_P6 to PAR_P8, REGISTRATION_URL and
        // ASSET_NAME are read as well.
        if (!AppConfig.ready || !FeatureRules.gateAssetName.isAllowed()) {
            params = new DeviceParameter[]{
                    DeviceParameter.BLE_NAME, DeviceParameter.FW_VERSION, DeviceParameter.SERIAL_NUMBER,
                    DeviceParameter.MLFB, DeviceParameter.BATT_LEVEL
            };
            assetNameLayout.setVisibility(View.GONE);
        } else {
            params = new DeviceParameter[]{
                    DeviceParameter.PAR_P6, DeviceParameter.PAR_P7, DeviceParameter.PAR_P8,
                    DeviceParameter.BLE_NAME, DeviceParameter.FW_VERSION, DeviceParameter.SERIAL_NUMBER,
                    DeviceParameter.MLFB, DeviceParameter.BATT_LEVEL, DeviceParameter.REGISTRATION_URL, DeviceParameter.ASSET_NAME
            };
            assetNameLayout.setVisibility(View.VISIBLE);
        }

        // The read stores its results in the DeviceParameter values, which the success branch
        // reads back. An error closes the progress dialog and shows a short toast with the error
        // code.
        bleManager.read(params, new ResultCallback()
        {
            @Override
            public void onError(BleError errorCode)
            {
                dismissProgressDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        Toast.makeText(DashboardActivity.this, "Failed " + errorCode, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess()
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        serialNumberText.setText((String) DeviceParameter.SERIAL_NUMBER.getValue());
                        fwVersionText.setText((String) DeviceParameter.FW_VERSION.getValue());
                        String percent = (String) DeviceParameter.BATT_LEVEL.getValue();
                        if (percent != null) {
                            batteryStateText.setText(percent + "%");
                        }
                        devNameText.setText((String) DeviceParameter.BLE_NAME.getValue());
                        registrationUrl = (String) DeviceParameter.REGISTRATION_URL.getValue();
                        assetNameText.setText((String) DeviceParameter.ASSET_NAME.getValue());
                        // Valid engine data overrides the gate-based panel: motor replacement and
                        // motor data are hidden, asset replacement is shown, and the motor icon
                        // becomes the vibration drawable. Without it only asset replacement is
                        // hidden. A later updateButtonVisibility call restores the gate-based
                        // rows.
                        if (bleManager.isEngineDataValid()) {
                            maintenancePanel.btnReplaceMotor.setVisibility(View.GONE);
                            maintenancePanel.llReplaceMotor.setVisibility(View.GONE);
                            maintenancePanel.btnMotorData.setVisibility(View.GONE);
                            maintenancePanel.llMotorData.setVisibility(View.GONE);
                            maintenancePanel.btnReplaceAsset.setVisibility(View.VISIBLE);
                            maintenancePanel.llReplaceAsset.setVisibility(View.VISIBLE);
                            engineIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_vibrate, getTheme()));
                        } else {
                            maintenancePanel.btnReplaceAsset.setVisibility(View.GONE);
                            maintenancePanel.llReplaceAsset.setVisibility(View.GONE);
                            engineIcon.setImageDrawable(getResources().getDrawable(R.drawable.motor_default_32, getTheme()));
                        }

                        dismissProgressDialog();

                        if (TextUtils.isEmpty((String) DeviceParameter.SERIAL_NUMBER.getValue())
                                || TextUtils.isEmpty((String) DeviceParameter.MLFB.getValue())) {

                        }
                    }
                });
            }
        });
    }
}
