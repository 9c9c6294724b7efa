/*
 * Runs the onboarding of a BLE-connected box into a cloud backend from one screen, from reading
 * the box's data to sending it the cloud's On_Board command. On start it loads the persisted
 * onboarding items and picks the one keyed by the connected device's BLE address. A new device
 * triggers a chain of box reads (EnSet, then SyCfg/SeCfg, then FaSet) that ends by offering to
 * resume a pending cloud job; a known device refills the form from its item. The user logs in
 * through a web view started for result; the send button then checks the session, fetches the
 * digital twin and its options, asks one dialog per option, registers the asset and uploads the
 * resulting command after checking the box's user level. Callbacks from worker and BLE threads are
 * moved to the main thread with handler or runOnUiThread, and the item list is saved in onDestroy.
 */
package com.siemens.configapp.activity.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import com.siemens.lib_ble_v2.BleCommand;
import com.siemens.lib_ble_v2.BleDevice;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.BleScanner;
import com.siemens.lib_ble_v2.ConnectionListener;
import com.siemens.lib_ble_v2.DeviceInfo;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ObjectCallback;
import com.siemens.lib_ble_v2.ResultCallback;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.MyApplication;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.onboarding.model.LoginHelper;
import com.siemens.configapp.activity.registerddt.MyCaptureActivity;
import com.siemens.configapp.adapter.StepAdapter;
import com.siemens.configapp.data.OnboardingStore;
import com.siemens.configapp.data.OnboardingStore.OnboardingItem;
import com.siemens.configapp.data.OnboardingStore.OnboardingList;
import com.siemens.configapp.data.OnboardingStore.OnboardingState;
import com.siemens.configapp.util.OfflineMode;
import com.siemens.lib_ble_v2.LogSource;

import app.galrino.CookieStore;
import app.galrino.SessionManager;
import app.helper.DialogHelper;
import app.motor.AgentRegistration;
import app.motor.ApplicationCatalog;
import app.motor.Asset;
import app.motor.AssetRegistration;
import app.motor.IndexedLabel;
import app.motor.MotorData;
import app.motor.OperatingMode;
import app.motor.SelectionSet;
import app.network.ErrorCallback;
import app.network.ErrorCode;
import app.network.OnboardingJobClient;
import app.network.RequestCallback;
import app.network.RequestListener;
import app.network.ResponseStatus;
import app.onboarding.OnboardingConfig;
import app.ui.ReplacementProgressDialog;
import dialog.LoadingDialog;
import regulatory.InactivityTimer;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Screen responsible for the onboarding process.
 */
public class OnBoardingV3Activity extends BaseActivity implements OnboardingView, View.OnClickListener, ConnectionListener, ResultCallback {
    public static final String TAG = OnBoardingV3Activity.class.getSimpleName();
    public static final Pattern SERIAL_PATTERN = Pattern.compile("(^[a-zA-Z0-9-_.:]+)");
    /**
     * Request codes for startActivityForResult; onActivityResult tells the web login (RC_MS_LOGIN)
     * and the create-motor page (RC_CREATE_MOTOR) apart by these values, next to the barcode
     * scanner's own IntentIntegrator.REQUEST_CODE.
     */
    public static final int RC_MS_LOGIN = 2001;
    public static final int RC_CREATE_MOTOR = 2002;
    /**
     * Set in onStart when no device is connected. When set, onUploadSuccess and sendGetEnSet
     * disconnect the device after a successful upload.
     */
    private boolean exitedByServer;
    /**
     * Choices asked of the user before the cloud upload: the twin's data sheet first, then the
     * catalog options built by toOptions. showOptionDialog walks it with optionIndex, and
     * createRegistration reads the selections back. It is cleared when a fetch or upload result
     * arrives and on a twin fetch error.
     */
    private List<SelectionSet> optionItems = new ArrayList<>();
    /**
     * Position in optionItems of the dialog now shown. checkFetchComplete resets it to 0 and each
     * pick moves it on by one; reaching optionItems.size() starts the upload.
     */
    private int optionIndex = 0;
    /**
     * Dismissed and cleared in onDestroy when set.
     */
    private AlertDialog alertDialog = null;
    /**
     * Short country codes at the same positions as the names in the country spinner, so the
     * spinner's selected position is also the index of the code stored by setDetails.
     */
    private List<String> countryCodes = new ArrayList<>();
    /**
     * Form fields for the asset; their trimmed text is copied into the item before the cloud
     * upload, and the untrimmed text again in onDestroy.
     */
    private EditText nameEdit;
    private EditText descEdit;
    private EditText locationEdit;
    private Spinner countrySpinner;
    /**
     * Cookie store that the login button clears before it starts a new web login.
     */
    private CookieStore sessionManager = new CookieStore();
    private EditText serialEdit;
    private EditText mlfbEdit;
    /**
     * Base URL of the cloud server. onStart and populateFieldsFromItem set it from the
     * default-server preference; a logged-in session or a successful connection check replaces it.
     * validateInputs accepts it only as a valid https URL and then stores it on the item.
     */
    private String serverUrl;
    /**
     * When true, the URL comes from the PREF_KEY_DEFAULT_SERVER preference and the tenant and
     * whole-URL fields stay hidden. onCreate sets it to false.
     */
    private boolean useDefaultServer;
    /**
     * The tenant form and the whole-URL form are shown one at a time; the URL-building code picks
     * the form by which field is visible, not by a flag.
     */
    private TextView wholeUrlLabel;
    private EditText tenantEdit;
    private TextView tenantLabel;
    private TextView mspUrlView;
    private TextView mspUrlLabel;
    private String devAddress;
    /**
     * Background tasks that onDestroy cancels. runServerFetchTask adds its task here and the task
     * removes itself when it ends or is cancelled.
     */
    private ArrayList<AsyncTask> runningTasks;
    /**
     * Set once the item reaches FINISHED; from then on the back and home actions leave without
     * asking for confirmation.
     */
    private boolean onboardingFinished;
    /**
     * Set when the user confirms leaving. onDestroy then leaves an item in FETCH_EN_SERIAL as it
     * is instead of advancing it.
     */
    private boolean finishRequested;
    /**
     * Twin returned by the cloud, taken in checkFetchComplete. The option dialog writes the user's
     * choices into it, createRegistration sends it, and the upload result reads the adjusted
     * serial number and MLFB from it.
     */
    private MotorData digitalTwin;
    /**
     * Completion flags of the two cloud requests in fetchTwinData; checkFetchComplete goes on only
     * when both are set and fetchFailed is not.
     */
    private boolean twinFetched;
    private boolean optionsFetched;
    private boolean fetchFailed;
    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper. It carries only the progress ticker, which removeCallbacksAndMessages(null) stops
     * without touching other posts.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Non-null while a pending-job fetch runs; runServerFetchTask starts no second fetch until
     * this is cleared again.
     */
    private AsyncTask<Object, Void, ResponseStatus> fetchTask;
    /**
     * Non-null while a cloud registration runs; startUploadTask starts no second registration
     * until the result handler clears it.
     */
    private RequestCallback uploadTask;
    /**
     * Notification listener for the current On_Board upload. sendOnBoard removes the previous one
     * before adding a new one.
     */
    private UploadCallback uploadCallback;
    /**
     * Adapter of recView, which starts hidden; the step messages go to stepAdapter and infoRecView
     * instead.
     */
    private StepAdapter recAdapter;
    private ScrollView scrollContainer;
    private RecyclerView recView;
    private ImageButton scanButton;
    private Button sendButton;
    private TextView bleNameView;
    /**
     * Percent progress dialog shared by the pending-job fetch and the cloud upload; each run
     * replaces it with a new instance.
     */
    private ReplacementProgressDialog progressDialog;
    /**
     * Keeps the progress ticker going; the ticker also stops on its own at 100 %.
     */
    private boolean progressRunning;
    /**
     * Delay between two 1 % ticks: 100 ms for the pending-job fetch and 1800 ms for the cloud
     * upload.
     */
    private int progressIntervalMs;
    private boolean activityResultReceived;
    private Object activityResultData;
    /**
     * Set when the user agrees to resume a pending job. A successful web login then runs the
     * server fetch right away.
     */
    private boolean resumeFlow = false;
    private boolean loginStarted;
    private TextView wholeUrlEdit;
    private StepAdapter stepAdapter;
    private RecyclerView infoRecView;
    private SharedPreferences prefs;
    private Button msLoginButton;
    /**
     * Persisted onboarding items. onStart loads them when this is null; onDestroy saves them and
     * sets this to null so the next start loads them again.
     */
    private OnboardingList sessionList;
    /**
     * Item of the connected device, found by its BLE address. Most steps read from and write to
     * this one object.
     */
    OnboardingItem onboardingItem;
    Context activityContext;

    /* Checks for internet connectivity before allowing login to MS and inits the login page. */
    private void checkConnectionAndLogin() {
        // Written from the worker thread: index 0 says that a lookup returned, index 1 that it
        // gave an address. An array is used because the anonymous Runnable cannot assign a
        // captured local.
        final boolean[] result = {false, false};

        // Runs on the AsyncTask serial executor off the main thread; every dialog and
        // startActivityForResult call below is posted back through handler.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                boolean validHost = false;
                String host = "";

                // Up to three DNS lookups of one fixed host. Each failure sleeps 250 ms, so three
                // failures add 750 ms of waiting before the no-internet message.
                for (int i = 0; i < 3; i++) {
                    try {
                        InetAddress address = InetAddress.getByName("www.reachability.example");
                        result[0] = true;
                        result[1] = (address != null && !address.equals(""));
                        break;
                    } catch (final UnknownHostException e) {
                        e.printStackTrace();

                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                // Only a lookup that returned an address counts as internet access; three failed
                // lookups fall through to the no-internet message.
                if (result[1]) {
                    //has internet connection

                    String tenant = tenantEdit.getText().toString().trim();
                    String wholeUrl = wholeUrlEdit.getText().toString().trim();

                    String url = null;
                    if (useDefaultServer) {
                        url = prefs.getString("PREF_KEY_DEFAULT_SERVER", "");
                    } else {
                        if (tenantEdit.getVisibility() == View.VISIBLE) {
                            url = "https://" + tenant + AppConfig.DEFAULT_MSPH_PATH_SUFFIX;
                        }

                        if (wholeUrlEdit.getVisibility() == View.VISIBLE) {
                            url = wholeUrl;
                        }
                    }
                    // Empty input is reported before any URL check, and each branch returns so
                    // that no login page opens.
                    if (!useDefaultServer && (tenant == null || tenant.isEmpty()) && tenantEdit.getVisibility() == View.VISIBLE) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showMessage(OnBoardingV3Activity.this,
                                        R.string.onboarding_message_tenant_missing);
                            }
                        });
                        return;
                    } else if (!useDefaultServer && (wholeUrl == null || wholeUrl.isEmpty()) && wholeUrlEdit.getVisibility() == View.VISIBLE) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showMessage(OnBoardingV3Activity.this,
                                        R.string.onboarding_message_url_missing);
                            }
                        });
                        return;
                    }

                    // a whole URL is only accepted for the supported GalriNo regions
                    if (tenantEdit.getVisibility() != View.VISIBLE) {
                        // A malformed URL leaves host as the empty string, which matches none of
                        // the accepted suffixes, so validHost stays false and the invalid-URL
                        // message follows.
                        URL parsedUrl = null;
                        try {
                            parsedUrl = new URL(url);
                        } catch (MalformedURLException e) {
                        }
                        if (parsedUrl != null) {
                            host = parsedUrl.getHost();
                        }
                        if (host.endsWith(".eu1.galrino.io") || host.endsWith(".eu2.galrino.io")
                                || host.endsWith(".cn1.galrino-in.cn")) {
                            validHost = true;
                        } else {
                            host.endsWith(".cn1-cert.galrino-in.cn");
                        }
                    } else {
                        validHost = true;
                    }

                    // Login needs a URL that URLUtil accepts, with the https scheme and an
                    // accepted host. The tenant or whole URL is then saved with commit(); putting
                    // null for PREF_KEY_MSPH_PATH_SUFFIX removes that key, so a later long click
                    // builds the whole URL from the tenant again.
                    if (URLUtil.isValidUrl(url) && URLUtil.isHttpsUrl(url) && validHost) {
                        if (!useDefaultServer) {
                            if (tenantEdit.getVisibility() == View.VISIBLE) {
                                prefs.edit().putString("PREF_KEY_TENANT_NAME", tenant).commit();
                                prefs.edit().putString("PREF_KEY_MSPH_PATH_SUFFIX", null).commit();
                            } else if (wholeUrlEdit.getVisibility() == View.VISIBLE) {
                                prefs.edit().putString("PREF_KEY_MSPH_PATH_SUFFIX", wholeUrl).commit();
                            }
                            // With the default server, serverUrl keeps the value set in onStart or
                            // populateFieldsFromItem.
                            serverUrl = url;
                        }

                        final String loginUrl = url;
                        // On the main thread: cookies are cleared through a new CookieStore, and
                        // the inactivity timeout is stopped while the web view is in front.
                        // onActivityResult restarts it when RC_MS_LOGIN returns.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                new CookieStore().clear();
                                Intent intent = new Intent(OnBoardingV3Activity.this, OnBoardingV3LoginActivityWebView.class);
                                intent.putExtra("MS_URL", loginUrl);
                                noTimer = true;
                                InactivityTimer.getInstance().stopTimeout();
                                startActivityForResult(intent, RC_MS_LOGIN);
                            }
                        });
                    } else {
                        // The message follows the form the user filled in: the default-server URL,
                        // the tenant, or the whole URL.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (useDefaultServer) {
                                    DialogHelper.showMessage(OnBoardingV3Activity.this,
                                            R.string.onboarding_message_invalid_ms_url);
                                } else {
                                    if (tenantEdit.getVisibility() == View.VISIBLE) {
                                        DialogHelper.showMessage(OnBoardingV3Activity.this,
                                                R.string.onboarding_message_tenant_invalid);
                                    }
                                    if (wholeUrlEdit.getVisibility() == View.VISIBLE) {
                                        DialogHelper.showMessage(OnBoardingV3Activity.this,
                                                R.string.onboarding_message_url_invalid);
                                    }
                                }
                            }
                        });
                    }

                } else {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showMessage(OnBoardingV3Activity.this,
                                    R.string.onboarding_message_no_internet_connection);
                        }
                    });

                }
            }
        });
    }


    /* Checks for internet connectivity and opens the page for creating a new motor. */
    private void checkConnectionAndOpenCreateMotor() {
        // Same connection check as checkConnectionAndLogin, but nothing at all happens while
        // offline mode is active.
        final boolean[] result = {false, false};

        if (!OfflineMode.isActive()) {

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {

                    for (int i = 0; i < 3; i++) {
                        try {
                            InetAddress address = InetAddress.getByName("www.reachability.example");
                            result[0] = true;
                            result[1] = (address != null && !address.equals(""));
                            break;
                        } catch (final UnknownHostException e) {
                            e.printStackTrace();

                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }

                    if (result[1]) {
                        //has internet connection

                        String tenant = tenantEdit.getText().toString().trim();
                        String wholeUrl = wholeUrlEdit.getText().toString().trim();

                        String url = null;
                        if (useDefaultServer) {
                            url = prefs.getString("PREF_KEY_DEFAULT_SERVER", "");
                        } else {
                            if (tenantEdit.getVisibility() == View.VISIBLE) {
                                url = "https://" + tenant + AppConfig.DEFAULT_MSPH_PATH_SUFFIX;
                            }

                            if (wholeUrlEdit.getVisibility() == View.VISIBLE) {
                                url = wholeUrl;
                            }
                        }
                        if (!useDefaultServer && (tenant == null || tenant.isEmpty()) && tenantEdit.getVisibility() == View.VISIBLE) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.showMessage(OnBoardingV3Activity.this,
                                            R.string.onboarding_message_tenant_missing);
                                }
                            });
                            return;
                        } else if (!useDefaultServer && (wholeUrl == null || wholeUrl.isEmpty()) && wholeUrlEdit.getVisibility() == View.VISIBLE) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    DialogHelper.showMessage(OnBoardingV3Activity.this,
                                            R.string.onboarding_message_url_missing);
                                }
                            });
                            return;
                        } else if (!URLUtil.isValidUrl(url) || !URLUtil.isHttpsUrl(url)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    if (useDefaultServer) {
                                        DialogHelper.showMessage(OnBoardingV3Activity.this,
                                                R.string.onboarding_message_invalid_ms_url);
                                    } else {
                                        if (tenantEdit.getVisibility() == View.VISIBLE) {
                                            DialogHelper.showMessage(OnBoardingV3Activity.this,
                                                    R.string.onboarding_message_tenant_invalid);
                                        }
                                        if (wholeUrlEdit.getVisibility() == View.VISIBLE) {
                                            DialogHelper.showMessage(OnBoardingV3Activity.this,
                                                    R.string.onboarding_message_url_invalid);

                                        }
                                    }
                                }
                            });

                            return;
                        } else {
                            if (!useDefaultServer) {
                                serverUrl = url;
                            }
                        }

                        // Spaces are swapped for a marker string before URLEncoder runs, because
                        // URLEncoder turns a space into "+"; afterwards the marker becomes "%20".
                        // Example: serial "AB 12" becomes "AB%2012" and "A/B" becomes "A%2FB".
                        String serial = serialEdit.getText().toString();
                        String mlfb = mlfbEdit.getText().toString();
                        serial = serial.replaceAll(" ", "fui2r8t34f6ru9fid83wsbdjhrfjwk3l");
                        mlfb = mlfb.replaceAll(" ", "fui2r8t34f6ru9fid83wsbdjhrfjwk3l");

                        try {
                            serial = URLEncoder.encode(serial, "UTF-8");
                            mlfb = URLEncoder.encode(mlfb, "UTF-8");
                        } catch (Exception e) {


                        }

                        serial = serial.replaceAll("fui2r8t34f6ru9fid83wsbdjhrfjwk3l", "%20");
                        mlfb = mlfb.replaceAll("fui2r8t34f6ru9fid83wsbdjhrfjwk3l", "%20");

                        // Drops one trailing slash so that the base URL plus "/#/misavia?..."
                        // does not contain "//".
                        if (url.endsWith("/")) {
                            url = url.substring(0, url.length() - 1);
                        }

                        // Only the language part of the default locale goes into the URL, for
                        // example "de" for a German locale.
                        String lang = Locale.getDefault().getLanguage();
                        boolean isChinese = lang.startsWith("zh");

                        // Example: serial "A%20B", MLFB "X1" and language "de" give
                        // "/#/misavia?serialNumber=A%20B&manufacturerProductNumber=X1&lang=de".
                        // An empty serial or MLFB leaves its parameter out.
                        final String urlExtension = "/#/misavia?" +
                                ((serial != null && !serial.isEmpty()) ? "serialNumber=" + serial : "") +
                                ((mlfb != null && !mlfb.isEmpty()) ? "&manufacturerProductNumber=" + mlfb : "") +
                                "&lang=" + lang;

                        final String baseUrl = url;

                        // The base URL and the extension travel as separate extras. On RESULT_OK,
                        // onActivityResult decodes the SERIAL_NUMBER and MLFB extras back into the
                        // form.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                Intent intent = new Intent(OnBoardingV3Activity.this, CreateNewMotorActivity.class);

                                intent.putExtra("URL", baseUrl);
                                intent.putExtra("URL_EXTENSION", urlExtension);

                                noTimer = true;
                                InactivityTimer.getInstance().stopTimeout();
                                startActivityForResult(intent, RC_CREATE_MOTOR);
                            }

                        });

                    } else {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showMessage(OnBoardingV3Activity.this,
                                        R.string.onboarding_message_no_internet_connection);

                            }
                        });

                    }
                }
            });
        }
    }


    /* Checks the MS login and fetches the digital twin data if the login is still valid. */
    private void startLoginFlow() {
        // Checks whether the stored server session is still valid. A valid session goes straight
        // on to the twin fetch. Any other result switches back to the login button and asks the user to
        // log in again.
        showProgressDialogWithMessage(getString(R.string.dialog_check_login_message));

        // Both callbacks end in onResult, so a valid session goes on to the twin fetch and an
        // error of any kind leads to the relogin dialog.
        SessionManager.checkRightsThenRun(new ErrorCallback() {
            @Override
            public void onFinished() {
                onResult(true);
            }

            @Override
            public void onError(ErrorCode errorCode) {
                onResult(false);
            }

            // Only the dismissal and the button swap are posted with runOnUiThread; fetchTwinData
            // and showReloginDialog are called on whichever thread delivers the callback.
            private void onResult(boolean loginValid) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();

                    }
                });
                // fetchTwinData shows its own progress dialog, so the dismissal above only clears
                // the check-login message.
                if (loginValid) {
                    fetchTwinData();
                } else {


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Without a valid session, the send button is hidden and the login
                            // button shown, so the next send needs a new login.
                            sendButton.setVisibility(View.GONE);
                            msLoginButton.setVisibility(View.VISIBLE);
                        }
                    });
                    showReloginDialog();
                }
            }

        });
    }

    /**
     * Holds the pending job found by showJobIdFoundDialog; runServerFetchTask and fetchPendingJob
     * read the job and its tenant from it.
     */
    private LoginHelper loginHelper;

    /* Offers to resume a pending job of the connected device. */
    private void showJobIdFoundDialog() {

        // A new helper on each call. Its stored job is keyed by the connected device's address, so
        // a device must be connected here; onStart and fetchFaSet call this only with a device.
        loginHelper = new LoginHelper();

        if (loginHelper.hasPendingJob(MyApplication.getInstance().getConnectedDevice().getAddress2())) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(R.string.onboarding_job_id_found_text)
                    .setTitle(R.string.onboarding_job_id_found_title);

            builder.setCancelable(false);

            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {


                    dialog.dismiss();

                    resumeFlow = true;

                    String msHost = null;


                    if (isLoggedIn()) {


                        if (OnboardingStore.getLoginMethod() == 2) {
                            msHost = OnboardingStore.getLoginTarget();
                        }
                        if (OnboardingStore.getLoginMethod() == 1) {

                            msHost = OnboardingStore.getLoginTarget();
                            if (msHost.startsWith("https://")) {
                                msHost = msHost.substring(8);
                            }

                            if (msHost.indexOf("-") > -1) {
                                msHost = msHost.substring(0, msHost.indexOf("-"));
                            }

                        }
                    }


                    // Same tenant as the job: the job is fetched at once. Another tenant: the
                    // session is dropped and the whole-URL form is refilled with the job's URL for
                    // a new login. Not logged in: the same form and login. With resumeFlow set,
                    // the login result starts the fetch.
                    if (isLoggedIn() && loginHelper.getTenant().equals(msHost)) {

                        runServerFetchTask();
                    }


                    if (isLoggedIn() && !loginHelper.getTenant().equals(msHost)) {

                        SessionManager.logout();

                        wholeUrlEdit.setText(loginHelper.getUrl());
                        wholeUrlEdit.setEnabled(true);
                        tenantEdit.setVisibility(View.GONE);
                        tenantLabel.setVisibility(View.GONE);
                        wholeUrlLabel.setVisibility(View.VISIBLE);
                        wholeUrlEdit.setVisibility(View.VISIBLE);

                        checkConnectionAndLogin();
                    }


                    if (!isLoggedIn()) {

                        wholeUrlEdit.setText(loginHelper.getUrl());
                        wholeUrlEdit.setEnabled(true);
                        tenantEdit.setVisibility(View.GONE);
                        tenantLabel.setVisibility(View.GONE);
                        wholeUrlLabel.setVisibility(View.VISIBLE);
                        wholeUrlEdit.setVisibility(View.VISIBLE);

                        checkConnectionAndLogin();
                    }

                }
            });

            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {


                    // Declining drops the stored job for this device, so the offer is not made
                    // again for it.
                    LoginHelper.clearJob(MyApplication.getInstance().getConnectedDevice().getAddress2());
                    dialog.dismiss();

                }
            });

            builder.create().show();


        }
    }


    /* Resumes the pending job on the server and uploads the result to Smabo. */
    private void runServerFetchTask() {
        // Only one fetch at a time; a second call while fetchTask is set does nothing.
        if (fetchTask == null) {
            // doInBackground runs the cloud request off the main thread; onPostExecute and
            // onCancelled run on the main thread.
            fetchTask = new AsyncTask<Object, Void, ResponseStatus>() {

                @Override
                protected ResponseStatus doInBackground(Object... params) {
                    return fetchPendingJob();
                }

                // Cancellation comes from the ticker at 100 % or from onDestroy. The timeout
                // message is shown only while the activity is still alive.
                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    runningTasks.remove(this);
                    fetchTask = null;
                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                    if (!isFinishing() && !isDestroyed()) {
                        DialogHelper.showErrorMessage(OnBoardingV3Activity.this,
                                getString(R.string.onboarding_message_error_timeout));
                    }
                }

                @Override
                public void onPostExecute(final ResponseStatus result) {

                    super.onPostExecute(result);


                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                    // Stops the ticker so that it cannot cancel a task that has already finished.
                    uiHandler.removeCallbacksAndMessages(null);
                    optionItems.clear();
                    // FINISHED means the cloud registration is done and applyOnboardingResult has
                    // stored the On_Board command, so the stored job is dropped and the box upload
                    // starts. NOT_FOUND and TIMEOUT keep the stored job, so it can be offered
                    // again later.
                    switch (result) {
                        case FINISHED:
                            LoginHelper.clearJob(onboardingItem.getDeviceId());

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    stepAdapter.addMessage(getString(R.string.onboarding_step_3_message));
                                }
                            });


                            uploadToSmabo();

                            break;
                        case NOT_AUTHORIZED:
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                    DialogHelper.showMessage(OnBoardingV3Activity.this, R.string.onboarding_message_error_not_authorized);
                                }
                            });

                            break;
                        default:
                            // A failed job (ERROR) also drops the stored job. The message shows the
                            // server's text when there is one.
                            if (result == ResponseStatus.ERROR) {
                                LoginHelper.clearJob(onboardingItem.getDeviceId());
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();

                                    String extra = "";
                                    if (result.message != null && !result.message.isEmpty()) {
                                        extra = result.message;
                                    }
                                    DialogHelper.showErrorMessage(OnBoardingV3Activity.this,
                                            getString(R.string.onboarding_message_error_job_failed) + " " + extra);

                                }
                            });

                            break;
                    }


                    // Clearing fetchTask lets the next runServerFetchTask call create a new task.
                    runningTasks.remove(this);

                    fetchTask = null;
                }
            };
            runningTasks.add(fetchTask);


            // Any earlier message dialog is dismissed before the percent dialog replaces it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                }
            });

            // The ticker adds 1 % every progressIntervalMs and cancels the fetch at 100 %. At 100
            // ms per tick the server fetch gets about 100 × 100 ms = 10 s before it is
            // cancelled.
            progressIntervalMs = 100;
            progressRunning = true;
            progressDialog = new ReplacementProgressDialog(this);
            progressDialog.show();


            // Each tick adds 1 % and schedules the next one. The tick that reaches 100 % cancels
            // the fetch, which ends in onCancelled.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    progressDialog.setProgress(progressDialog.getProgress() + 1);


                    if (progressRunning && progressDialog.getProgress() < 100) {
                        uiHandler.postDelayed(this, progressIntervalMs);
                    } else {
                        if (fetchTask != null) {
                            fetchTask.cancel(true);

                        }
                    }
                }
            }, progressIntervalMs);
            // The item and helper are passed as parameters, but doInBackground reads the fields
            // directly.
            fetchTask.execute(onboardingItem, loginHelper);
        }
    }


    /*
     * Asks the cloud once for the pending job of loginHelper. A job that succeeded leaves its
     * onboarding configuration on the item and gives FINISHED, a failed one ERROR. A job still
     * running or unreadable gives TIMEOUT, an unknown one NOT_FOUND. Runs off the main thread.
     */
    private ResponseStatus fetchPendingJob() {
        // The request uses the session URL with that URL's cookies and XSRF token.
        String url = SessionManager.getSessionUrl();
        CookieStore cookies = new CookieStore();
        try {
            OnboardingJobClient client = new OnboardingJobClient(loginHelper.getJob());
            OnboardingJobClient.OnboardingJob job = client.fetchJob(url, cookies.getCookies(url), cookies.getXsrfToken(url));
            // The status is compared with "Success" and "Failed" exactly. Any other status, or an
            // exception from the request or from applyOnboardingResult, ends in TIMEOUT.
            if (job == null) {
                return ResponseStatus.NOT_FOUND;
            }
            if ("Success".equals(job.status)) {
                applyOnboardingResult(client.getConfigurationId());
                return ResponseStatus.FINISHED;
            }
            if ("Failed".equals(job.status)) {
                return ResponseStatus.ERROR;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ResponseStatus.TIMEOUT;
    }

    /*
     * Keeps what the box needs from the cloud's onboarding configuration: the On_Board command
     * and the client id of the asset.
     */
    private void applyOnboardingResult(String configuration) throws Exception {
        // Asset name and registration URL are set before toJson, so the stored On_Board command
        // carries both. A parse failure is thrown to the caller.
        OnboardingConfig config = OnboardingConfig.parse(configuration);
        config.setAssetName(onboardingItem.getName());
        config.setRegistrationUrl(SessionManager.getSessionUrl());
        onboardingItem.setOnboardCommand(config.toJson());
        onboardingItem.setAssetId(config.getClientId());
        // registered in the cloud: what is left is the upload to the box
        onboardingItem.setState(OnboardingState.UPLOAD_TO_SMABO);
    }

    /* Removes a trailing slash from the server url. */
    private String getServerUrl() {
        String url = serverUrl;
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        return url;
    }

    private String withTrailingSlash(String url) {
        if (url == null) {
            return "";
        }
        String trimmed = url.trim();
        if (!trimmed.endsWith("/")) {
            trimmed = trimmed + "/";
        }
        return trimmed;
    }

    /* Fetches FaSet data from Smabo and stores it in the onboarding item. */
    private void fetchFaSet() {
        // Last step of the read chain from fetchSerialFromSmabo and fetchSyCfg. Without an item, a
        // device or a device login it stops quietly, and the pending-job dialog is not shown.
        if (onboardingItem == null) {
            return;
        }

        final BleDevice device = (BleDevice) MyApplication.getInstance().getConnectedDevice();

        if (device == null || !device.isLoggedIn()) {
            return;
        }
        showProgressDialogWithMessage(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));

        // One parameter is enough to read the whole getFaSet group again.
        device.readData(new DeviceParameter[]{DeviceParameter.SERIAL_NUMBER}, true, new ResultCallback() {

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The group's values are stored as serialized JSON on the item. Only then
                        // is a pending job offered, because its resumption needs the item
                        // complete.
                        onboardingItem.setFaSet(DeviceParameter.serializeGroup(BleCommand.getFaSet));
                        dismissProgressDialog();
                        showJobIdFoundDialog();
                    }
                });

            }

            @Override
            public void onError(BleError bleError) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        dismissProgressDialog();


                        // A failed read stops the chain; the dialog names the group that could not
                        // be read.
                        DialogHelper.showIndexedDialog(OnBoardingV3Activity.this,
                                R.string.msg_error_json_format_title, null, OnBoardingV3Activity.this,
                                String.format(getString(R.string.msg_error_json_format_set_serial), "getFaSet"));
                    }
                });

            }
        });
    }


    /* Fetches the digital twin and its options from the backend and shows the options dialog. */
    private void fetchTwinData() {
        // Both requests use the same serial and MLFB. checkFetchComplete continues only once both
        // completion flags are set, and it does not matter which request sets which flag. The
        // callbacks run on the main thread, so the flags are not raced.
        final String serial = serialEdit.getText().toString().trim();
        final String mlfb = mlfbEdit.getText().toString().trim();

        // Flags from an earlier run are reset so that they cannot complete this one.
        twinFetched = false;
        optionsFetched = false;
        fetchFailed = false;
        showProgressDialogWithMessage(getResources().getString(R.string.onboarding_message_fetching_data_msg));
        // The options callback is built first but started only from the twin's onFinished, so the
        // two requests run one after the other.
        final ErrorCallback optionsCallback = new ErrorCallback() {

            @Override
            public void onFinished() {
                twinFetched = true;
                checkFetchComplete();
            }

            @Override
            public void onError(final ErrorCode result) {
                switch (result) {
                    default:
                        // fetchFailed stops checkFetchComplete from continuing with partial data.
                        fetchFailed = true;
                        dismissProgressDialog();
                        DialogHelper.showErrorMessage(OnBoardingV3Activity.this, getResources().getString(R.string.notify_no_err));
                        optionItems.clear();
                        break;
                }
            }
        };
        SessionManager.fetchDigitalTwin(serial, mlfb, new ErrorCallback() {

            @Override
            public void onFinished() {
                optionsFetched = true;
                // The options are asked for once the twin is in: the cloud calls hand their
                // answers over in one shared status, so two at once can swap them.
                SessionManager.fetchOnboardingOptions(optionsCallback);
            }

            @Override
            public void onError(final ErrorCode result) {
                // Not-found and no-template offer a choice dialog that shows the serial and MLFB;
                // this activity is passed as the dialog's listener. These cases and the next two
                // do not set fetchFailed.
                switch (result) {
                    case NOT_FOUND:
                    case NO_TEMPLATE:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                DialogHelper.showChoiceDialog(OnBoardingV3Activity.this, getString(R.string.onboarding_message_error_serial_or_mlfb_not_found,
                                        serialEdit.getText().toString(), mlfbEdit.getText().toString()), OnBoardingV3Activity.this, null);
                            }
                        });

                        break;

                    case NOT_ACCEPTABLE:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                DialogHelper.showErrorMessage(OnBoardingV3Activity.this,
                                        getString(R.string.onboarding_message_error_dt_unplausibel));
                            }
                        });

                        break;

                    case MOTOR_CREATED_BY_OTHER_TENANT:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dismissProgressDialog();
                                DialogHelper.showMessage(OnBoardingV3Activity.this,
                                        R.string.onboarding_message_error_motor_created_by_other_tenant);

                            }
                        });

                        break;
                    default:
                        fetchFailed = true;
                        dismissProgressDialog();
                        DialogHelper.showErrorMessage(OnBoardingV3Activity.this, getResources().getString(R.string.notify_no_err));
                        optionItems.clear();

                        break;
                }
            }
        });

    }


    /* Fetches EnSet data from Smabo and prefills the layout fields. */
    private void fetchSerialFromSmabo() {
        // Called from onStart only with a connected device. Items are looked up by the device's
        // BLE address.
        final BleDevice device = (BleDevice) MyApplication.getInstance().getConnectedDevice();
        onboardingItem = sessionList.findByDeviceId(device.getAddress2());

        // fetch only if item not found or state matches else skip fetch
        if (onboardingItem != null && onboardingItem.getState() != OnboardingState.FETCH_EN_SERIAL) {
            return;
        }

        // First step of the read chain: EnSet here, then fetchSyCfg, then fetchFaSet.
        showProgressDialogWithMessage(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));

        // The serial number and MLFB read with the EnSet are also stored on the item as EnMlfb and
        // EnSerialNumber.
        device.readData(new DeviceParameter[]{DeviceParameter.MOTOR_SERIAL_NUMBER}, true, new ResultCallback() {

            @Override
            public void onSuccess() {
                // The read values sit on the static DeviceParameter constants; they are taken on
                // the callback thread before the UI work is posted.
                final String serialNumber = (String) DeviceParameter.MOTOR_SERIAL_NUMBER.getValue();
                final String mlfb = (String) DeviceParameter.MOTOR_MLFB.getValue();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        // A device seen for the first time gets a new item, which is added to the
                        // persisted list. Items are keyed by the device's BLE address.
                        if (onboardingItem == null) {

                            onboardingItem = new OnboardingItem(device.getAddress2());
                            onboardingItem.setBleName(device.getName());
                            sessionList.add(onboardingItem);
                        }


                        // A blank value is stored on the item as null and leaves the form field
                        // unchanged. A value read from the box replaces whatever the field held.
                        if (serialNumber != null && !serialNumber.trim().isEmpty()) {
                            serialEdit.setText(serialNumber);
                            onboardingItem.setSerialNumber(serialNumber);
                        } else {
                            onboardingItem.setSerialNumber(null);
                        }


                        if (mlfb != null && !mlfb.trim().isEmpty()) {
                            mlfbEdit.setText(mlfb);

                            onboardingItem.setMlfb(mlfb);
                        } else {

                            onboardingItem.setMlfb(null);
                        }
                        // The En values keep the raw read, null or blank included, separately from
                        // the editable serial and MLFB.
                        onboardingItem.setEnMlfb(mlfb);
                        onboardingItem.setEnSerialNumber(serialNumber);


                        onboardingItem.setEnSet(DeviceParameter.serializeGroup(BleCommand.getEnSet));


                        fetchSyCfg();
                    }
                });


            }

            @Override
            public void onError(BleError bleError) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A failed read stops the chain; later groups are not read and no job is
                        // offered.
                        dismissProgressDialog();
                        DialogHelper.showIndexedDialog(OnBoardingV3Activity.this,
                                R.string.msg_error_json_format_title, null, OnBoardingV3Activity.this,
                                String.format(getString(R.string.msg_error_json_format_set_serial), "getEnSet"));
                    }
                });

            }
        });
    }

    /* Fetches SyCfg data from Smabo and stores it in the onboarding item. */
    private void fetchSyCfg() {
        // Second step of the read chain; it stops quietly without an item, a device or a device
        // login.
        if (onboardingItem == null) {
            return;
        }

        final BleDevice device = (BleDevice) MyApplication.getInstance().getConnectedDevice();

        if (device == null || !device.isLoggedIn()) {
            return;
        }
        showProgressDialogWithMessage(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));

        // Reads the system configuration (getSyCfg) and the sensor settings (getSeCfg) groups.
        device.readData(new DeviceParameter[]{DeviceParameter.SYSTIME, DeviceParameter.SENS_INTERVAL}, true, new ResultCallback() {

            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();

                        // Two groups come back from one read and are stored separately on the item
                        // as serialized JSON.
                        onboardingItem.setSystemConfig(DeviceParameter.serializeGroup(BleCommand.getSyCfg));
                        onboardingItem.setSystemSettings(DeviceParameter.serializeGroup(BleCommand.getSeCfg));


                        fetchFaSet();
                    }
                });
            }

            @Override
            public void onError(BleError bleError) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        dismissProgressDialog();


                        DialogHelper.showIndexedDialog(OnBoardingV3Activity.this,
                                R.string.msg_error_json_format_title, null, OnBoardingV3Activity.this,
                                String.format(getString(R.string.msg_error_json_format_set_serial), "getSyCfg"));
                    }
                });

            }
        });
    }


    // Shows the upload success message and advances the onboarding item
    final void onUploadSuccess(final BleDevice device) {

        // Both posts go through the same handler, so the success message appears before the
        // delayed step runs 1500 ms later.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showProgressDialogWithMessage(getString(R.string.onboarding_message_upload_success_message));

            }
        });

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();

                if (exitedByServer) {
                    device.disconnect();

                }
                // The item moves on one state. Only when this reaches FINISHED, and the activity
                // is not finishing, are the final message and the onboardingFinished flag set.
                onboardingItem.nextState();

                if (onboardingItem.getState() == OnboardingState.FINISHED && !isFinishing()) {
                    DialogHelper.showInfo(OnBoardingV3Activity.this, R.string.dlg_information_title, R.string.onboarding_step_finished_message);
                    onboardingFinished = true;
                }
            }
        }, 1500);
    }

    private OnboardingItem findItemByState(OnboardingState state) {
        // Returns the first item in list order that has the given state, or null when there is
        // none or the list is not loaded.
        if (sessionList != null) {
            for (OnboardingItem i : sessionList) {
                if (i.getState() == state) {
                    return i;
                }
            }
        }

        return null;
    }

    // Loads data from item into UI
    private void populateFieldsFromItem() {
        // Without an item the form keeps its current contents.
        if (onboardingItem == null) {
            return;
        }

        bleNameView.setText(onboardingItem.getBleName());
        nameEdit.setText(onboardingItem.getName());
        descEdit.setText(onboardingItem.getDescription());
        serialEdit.setText(onboardingItem.getSerialNumber());
        locationEdit.setText(onboardingItem.getLocation());
        mlfbEdit.setText(onboardingItem.getMlfb());
        // serverUrl is reset to the default server here; onStart replaces it afterwards when a
        // session exists and the default server is not used.
        serverUrl = withTrailingSlash(prefs.getString("PREF_KEY_DEFAULT_SERVER", ""));


        // The stored country code is matched case-insensitively against countryCodes; without a
        // match the spinner keeps its current selection.
        String country = onboardingItem.getCountry().toLowerCase();
        for (int i = 0; i < countryCodes.size(); i++) {
            String item = countryCodes.get(i).toLowerCase();
            if (item.equals(country)) {
                countrySpinner.setSelection(i);
                break;
            }
        }

    }


    // Shows the progress while a command that reports to this activity runs
    private void onCommandStart() {
        // Progress shown before a box command whose result reaches this activity's onSuccess,
        // which dismisses it.
        showProgressDialogWithMessage(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
    }

    // Checks the server url and if all onboarding fields are filled
    private boolean validateInputs() {
        // The first failing check wins, in this order: URL, serial, MLFB, name, location,
        // description, tenant. Example: an invalid URL reports only that, even when every field is
        // empty.
        int errorResId = 0;


        String url = serverUrl;
        // serverUrl is stored on the item only when it passes this check.
        if (!URLUtil.isValidUrl(url) || !URLUtil.isHttpsUrl(url)) {
            errorResId = R.string.onboarding_message_invalid_ms_url;
        } else {
            onboardingItem.setServerUrl(url);
        }


        String serial = serialEdit.getText().toString();
        if (errorResId == 0 && (serial == null || serial.trim().isEmpty())) {
            errorResId = R.string.onboarding_message_serial_number_missing;
        }


        String mlfb = mlfbEdit.getText().toString();
        if (errorResId == 0 && (mlfb == null || mlfb.trim().isEmpty())) {
            errorResId = R.string.onboarding_message_mlfb_missing;
        }

        String name = nameEdit.getText().toString();
        if (errorResId == 0 && (name == null || name.trim().isEmpty())) {
            errorResId = R.string.onboarding_message_name_missing;
        }

        String loc = locationEdit.getText().toString();
        if (errorResId == 0 && (loc == null || loc.trim().isEmpty())) {
            errorResId = R.string.onboarding_message_location_missing;
        }


        String desc = descEdit.getText().toString();
        if (errorResId == 0 && (desc == null || desc.trim().isEmpty())) {
            errorResId = R.string.onboarding_message_desc_missing;
        }

        String tenant = tenantEdit.getText().toString();
        // The tenant is required when useDefaultServer is false and the tenant field is visible.
        if (!useDefaultServer && errorResId == 0 && tenantEdit.getVisibility() == View.VISIBLE
                && (tenant == null || tenant.trim().isEmpty())) {
            errorResId = R.string.onboarding_message_tenant_missing;
        }

        // Shows one message and returns false, or returns true when every check passed.
        if (errorResId != 0) {

            DialogHelper.showMessage(this, errorResId);
        } else {
            return true;
        }

        return false;
    }


    private boolean isLoggedIn() {
        return SessionManager.isLoggedIn2();
    }


    // Starts offboarding when the box's log names the error of the failed onboarding
    final void handleLoginResult(BleDevice device, LogSource loginEvent) {
        // The flag controls both steps: server offboarding and the reset command.
        startOffboarding(device, loginEvent.isLog(), loginEvent.isLog());
    }

    // Offboards the asset on the server and/or sends the reset command to the engine
    final void startOffboarding(final BleDevice device, final boolean processOn, final boolean processOff) {

        // Shown only while the cloud offboarding runs; the box command shows its own progress.
        final LoadingDialog progress = new LoadingDialog(this);

        // onFinished is called when the request starts and onStart when the cloud has offboarded
        // the asset.
        final RequestListener offboarding = new RequestListener() {
            @Override
            public void onFinished() {
            }

            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onStart() {
                progress.hide();
                        // The box command runs only after the cloud has accepted the offboarding.
                        if (processOff) {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // This activity is the command's listener, so success ends in
                                    // onSuccess, which shows the undo-changes result. OFFBOARD
                                    // takes back what On_Board changed on the box.
                                    onCommandStart();
                                    device.offboard(OnBoardingV3Activity.this);
                                }
                            });
                        }
            }

            @Override
            public void onError(ErrorCode result) {
                progress.hide();
                        // A cloud error shows its message and the box command is not sent.
                        DialogHelper.showErrorMessage(OnBoardingV3Activity.this, getResources().getString(messageResId(result)));
            }
        };

        // processOn: cloud offboarding first, then the box command if processOff. Only processOff:
        // box command alone. Both false: nothing happens.
        if (processOn) {
            progress.show();
            // The agent is given by the asset id stored on the item and the box's own serial
            // number from the last read.
            SessionManager.offboardAsset(new AgentRegistration(onboardingItem.getAssetId(),
                    (String) DeviceParameter.SERIAL_NUMBER.getValue()), offboarding);
        } else {
            if (processOff) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onCommandStart();
                        device.offboard(OnBoardingV3Activity.this);
                    }
                });
            }
        }
    }


    // Starts upload
    private void startUploadTask() {
        // Only one registration at a time; a second call while uploadTask is set does nothing.
        if (uploadTask == null) {
            uploadTask = new RequestCallback() {

                // Called when the request starts.
                @Override
                public void onCancel() {
                }

                @Override
                public void onProgress(int progress) {
                }

                // Both outcomes go to onPostExecute; a null argument stands for success.
                @Override
                public void onSuccess() {
                    onPostExecute(null);
                }

                @Override
                public void onError(ErrorCode errorCode) {
                    onPostExecute(errorCode);
                }

                public void onPostExecute(final ErrorCode result) {


                    // Hides the percent dialog and stops its ticker before any result dialog
                    // appears.
                    progressDialog.hide();
                    uiHandler.removeCallbacksAndMessages(null);
                    optionItems.clear();
                    // A null result is the cloud's success; every error comes as its ErrorCode.
                    if (result == null) {
                            // The cloud's onboarding configuration and the twin's motor data are
                            // what the box gets. The twin carries the serial number and MLFB as the
                            // cloud knows them.
                            try {
                                // If parsing fails, the item keeps whatever On_Board command it
                                // held and the flow goes on.
                                applyOnboardingResult(SessionManager.getOnboardingResult());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The twin's selected data and the serial number and MLFB known to the
                            // cloud are stored on the item for the box.
                            onboardingItem.setEngineData(digitalTwin.toSelectedJson());
                            onboardingItem.setAdjustedSerialNumber(digitalTwin.getSerialNumber());
                            onboardingItem.setAdjustedMlfb(digitalTwin.getManufacturerProductNumber());

                            LoginHelper.clearJob(onboardingItem.getDeviceId());

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    stepAdapter.addMessage(getString(R.string.onboarding_step_3_message));
                                }
                            });




                            // compare serial numbers and mlfb
                            String oldSerialNo = onboardingItem.getSerialNumber();
                            // The item still holds the values entered by the user, copied there
                            // before the request; the twin holds the cloud's values.
                            String newSerialNo = onboardingItem.getAdjustedSerialNumber();
                            String oldMlfb = onboardingItem.getMlfb();
                            String newMlfb = onboardingItem.getAdjustedMlfb();

                            // adjusted serial no and mlfb
                            if ((!newSerialNo.isEmpty() && !newSerialNo.equals(oldSerialNo)) ||
                                    (!newMlfb.isEmpty() && !newMlfb.equals(oldMlfb))) {
                                // Both changed: one combined dialog. Only the serial: the serial
                                // dialog. Only the MLFB: the MLFB dialog. The box upload waits for
                                // OK. Example: entered "S1", twin "S2", same MLFB gives the serial
                                // dialog. An empty or equal cloud value leads straight to the
                                // upload below.
                                if (!newSerialNo.equals(oldSerialNo) && !newMlfb.equals(oldMlfb)) {
                                    onboardingItem.setSerialNumber(newSerialNo);
                                    onboardingItem.setMlfb(newMlfb);
                                    dismissProgressDialog();
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(OnBoardingV3Activity.this);
                                    builder.setTitle(getString(R.string.dlg_information_title));
                                    builder.setIcon(R.drawable.ic_info_default_32dp);
                                    builder.setMessage(String.format(getString(R.string.onboarding_message_serial_number_and_mlfb_adjusted),
                                            oldSerialNo, newSerialNo, oldMlfb, newMlfb));
                                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            uploadToSmabo();
                                        }
                                    });
                                    builder.setCancelable(false);
                                    builder.show();
                                    // Clearing the field before return allows a new upload. The
                                    // return skips the shared cleanup at the end.
                                    uploadTask = null;
                                    return;
                                } else if (!newSerialNo.equals(oldSerialNo)) {
                                    onboardingItem.setSerialNumber(newSerialNo);

                                    dismissProgressDialog();
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(OnBoardingV3Activity.this);
                                    builder.setTitle(getString(R.string.dlg_information_title));
                                    builder.setIcon(R.drawable.ic_info_default_32dp);
                                    builder.setMessage(String.format(getString(R.string.onboarding_message_serial_number_adjusted),
                                            oldSerialNo, newSerialNo));
                                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            uploadToSmabo();
                                        }
                                    });
                                    builder.setCancelable(false);
                                    builder.show();

                                }

                                if (!newMlfb.equals(oldMlfb)) {
                                    onboardingItem.setMlfb(newMlfb);

                                    dismissProgressDialog();
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(OnBoardingV3Activity.this);
                                    builder.setTitle(getString(R.string.dlg_information_title));
                                    builder.setIcon(R.drawable.ic_info_default_32dp);
                                    builder.setMessage(String.format(getString(R.string.onboarding_message_mlfb_adjusted),
                                            oldMlfb, newMlfb));
                                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            uploadToSmabo();
                                        }
                                    });
                                    builder.setCancelable(false);
                                    builder.show();

                                }

                                uploadTask = null;

                                return;

                            }

                            // Nothing was adjusted, so the box upload starts right away.
                            uploadToSmabo();

                            uploadTask = null;
                            return;
                    }
                    // From here on result is an error code, and each group chooses the kind of
                    // dialog its message goes in.
                    switch (result) {

                        case MOTOR_CREATED_BY_OTHER_TENANT:
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                    DialogHelper.showMessage(OnBoardingV3Activity.this, messageResId(result));

                                }
                            });

                            break;

                        case NOT_FOUND:
                        case NO_TEMPLATE:
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                    DialogHelper.showChoiceDialog(OnBoardingV3Activity.this, getString(messageResId(result),
                                            serialEdit.getText().toString(),
                                            mlfbEdit.getText().toString()), OnBoardingV3Activity.this, null);
                                }
                            });

                            break;
                        case NO_LOGIN:
                        case LOGIN_EXPIRED:
                        case NO_RIGHTS:
                        case NOT_AUTHORIZED:
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                    DialogHelper.showMessage(OnBoardingV3Activity.this, messageResId(result));
                                }
                            });

                            break;
                        case NOT_ACCEPTABLE:
                        case ALREADY_DEFINED:
                        case QUOTA_EXCEEDED:
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();
                                    DialogHelper.showErrorMessage(OnBoardingV3Activity.this,
                                            getString(messageResId(result)));

                                }
                            });

                            break;
                        default:
                            // ERROR also covers a job that the cloud reported as failed.
                            if (result == ErrorCode.ERROR) {
                                // A failed job is dropped so it is not offered again; the server's
                                // text, if any, is added to the message.
                                LoginHelper.clearJob(onboardingItem.getDeviceId());
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissProgressDialog();

                                    String extra = "";
                                    if (result.message != null && !result.message.isEmpty()) {
                                        extra = result.message;
                                    }
                                    DialogHelper.showErrorMessage(OnBoardingV3Activity.this,
                                            getString(messageResId(result)) + " " + extra);

                                }
                            });

                            break;
                    }


                    // Clearing uploadTask allows a new registration after an error.
                    uploadTask = null;
                }
            };

            // Any earlier message dialog is dismissed before the percent dialog replaces it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissProgressDialog();
                }
            });

            // At 1800 ms per tick, 100 ticks take about 100 × 1.8 s = 180 s. The ticker stops there;
            // the cloud request ends by its own timeout.
            progressIntervalMs = 1800;
            progressRunning = true;
            progressDialog = new ReplacementProgressDialog(this);
            progressDialog.show();


            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    progressDialog.setProgress(progressDialog.getProgress() + 1);

                    // Unlike the fetch ticker, this one cancels nothing at 100 %; it only stops
                    // moving.
                    if (progressRunning && progressDialog.getProgress() < 100) {
                        uiHandler.postDelayed(this, progressIntervalMs);
                    }
                }
            }, progressIntervalMs);


            // Form values are copied into the item before the request. The adjusted values are
            // emptied so that the later comparison sees only what the cloud returns.
            onboardingItem.setLocation(locationEdit.getText().toString().trim());
            onboardingItem.setMlfb(mlfbEdit.getText().toString().trim());
            onboardingItem.setSerialNumber(serialEdit.getText().toString().trim());
            onboardingItem.setAdjustedSerialNumber("");
            onboardingItem.setAdjustedMlfb("");
            onboardingItem.setFirmwareApiVersion(((BleDevice) MyApplication.getInstance().getConnectedDevice()).getVersion().getApiVersion());
            // The country code is taken at the spinner's position in countryCodes.
            onboardingItem.setDetails(nameEdit.getText().toString().trim(),
                    locationEdit.getText().toString().trim(),
                    descEdit.getText().toString().trim(),
                    countryCodes.get(countrySpinner.getSelectedItemPosition()));

            // Sends the registration; the answer comes through uploadTask.
            SessionManager.onboardAsset(createRegistration(), uploadTask);
        }
    }

    /*
     * Builds the cloud registration from the item, the chosen options and the twin. The box is the
     * agent, known by its own serial number.
     */
    private AssetRegistration createRegistration() {
        // The catalog fetched in fetchTwinData turns an option's list position into the catalog
        // entry's own index.
        ApplicationCatalog catalog = SessionManager.getOnboardingOptions();
        Asset site = new Asset();
        site.setAssetName(onboardingItem.getName());
        site.setDescription(onboardingItem.getDescription());
        site.setCountry(onboardingItem.getCountry());
        site.setStreetAddress(onboardingItem.getLocation());
        site.setSerialNumber(onboardingItem.getSerialNumber());
        site.setMlfb(onboardingItem.getMlfb());
        site.setAgentSerialNumber((String) DeviceParameter.SERIAL_NUMBER.getValue());

        AssetRegistration registration = new AssetRegistration();
        // Sets with a negative selection, where nothing was chosen, are skipped. Electrical data
        // keeps the position as it is; operating mode and application map it through the catalog.
        // Example: application position 1 sends getApplications().get(1).getIndex().
        for (SelectionSet option : optionItems) {
            if (option.getSelection() < 0) {
                continue;
            }
            if ("electricalData".equals(option.getKey())) {
                site.setElectricalDataIndex(option.getSelection());
            } else if ("operatingMode".equals(option.getKey())) {
                site.setOperatingModeIndex(((OperatingMode) catalog.getOperatingModes().get(option.getSelection())).getIndex());
            } else if ("application".equals(option.getKey())) {
                registration.setApplicationIndex(((IndexedLabel) catalog.getApplications().get(option.getSelection())).getIndex());
            }
        }
        registration.setSite(site);
        // The twin carries the selected electrical data and operating mode written by the option
        // dialog.
        registration.setMotor(digitalTwin);
        registration.setFirmwareProtocolVersion(MyApplication.getInstance().getConnectedDevice().getVersion().getApiVersion());
        return registration;
    }

    /*
     * The options the cloud offers for an onboarding: the application and the operating mode.
     * Each choice keeps the position in the catalog's list.
     */
    private List<SelectionSet> toOptions(ApplicationCatalog catalog) {
        // A null catalog gives an empty list, so only the twin's data sheet is asked about.
        List<SelectionSet> options = new ArrayList<>();
        if (catalog == null) {
            return options;
        }
        SelectionSet application = new SelectionSet();
        application.setHousing("OnboardingModel");
        application.setKey("application");
        // Option i is labelled with the display name of catalog entry i, which keeps the positions
        // that createRegistration maps back.
        for (int i = 0; i < catalog.getApplications().size(); i++) {
            application.addOption(i, ((IndexedLabel) catalog.getApplications().get(i)).getDisplayName(this));
        }
        SelectionSet operatingMode = new SelectionSet();
        operatingMode.setHousing("OnboardingModel");
        operatingMode.setKey("operatingMode");
        for (int i = 0; i < catalog.getOperatingModes().size(); i++) {
            operatingMode.addOption(i, ((OperatingMode) catalog.getOperatingModes().get(i)).getDisplayName(this));
        }
        // A set with no entries is left out so that no empty dialog appears; applications come
        // before operating modes.
        if (!catalog.getApplications().isEmpty()) {
            options.add(application);
        }
        if (!catalog.getOperatingModes().isEmpty()) {
            options.add(operatingMode);
        }
        return options;
    }

    /* The message for an error the cloud reported. */
    private static int messageResId(ErrorCode error) {
        // Codes that are not listed, ERROR among them, fall back to the unknown-error message.
        switch (error) {
            case NO_LOGIN:
            case LOGIN_EXPIRED:
                return R.string.onboarding_message_error_not_logged_in;
            case NO_RIGHTS:
            case NOT_AUTHORIZED:
                return R.string.onboarding_message_error_not_authorized;
            case UPDATE_APP:
                return R.string.onboarding_message_error_update_app;
            case UPDATE_FW:
                return R.string.onboarding_message_error_update_fw;
            case QUOTA_EXCEEDED:
                return R.string.onboarding_message_error_quota_exceeded;
            case ALREADY_DEFINED:
                return R.string.onboarding_message_error_already_defined;
            case NOT_FOUND:
            case NO_TEMPLATE:
                return R.string.onboarding_message_error_serial_or_mlfb_not_found;
            case NOT_ACCEPTABLE:
                return R.string.onboarding_message_error_dt_unplausibel;
            case MOTOR_CREATED_BY_OTHER_TENANT:
                return R.string.onboarding_message_error_motor_created_by_other_tenant;
            case TIMEOUT:
                return R.string.onboarding_message_error_timeout;
            case SHARING_ASSET:
                return R.string.offboarding_message_error_shared_asset;
            default:
                return R.string.onboarding_message_error_unknown;
        }
    }

    // Processes fetched digital twin and options
    private void checkFetchComplete() {
        // Runs after each of the two fetch callbacks; the work is done once both flags are set and
        // fetchFailed is not.
        if (twinFetched && optionsFetched && !fetchFailed) {
            MotorData twin = SessionManager.getDigitalTwin();
            List<SelectionSet> options = toOptions(SessionManager.getOnboardingOptions());

            digitalTwin = twin;

            // The twin's data sheet comes first, so the first dialog asks for its choice.
            optionItems.add(twin.toDataSheet());

            for (SelectionSet option : options) {
                optionItems.add(option);
            }

            dismissProgressDialog();

            // The flags are reset so that a late repeated callback cannot rebuild the list and
            // show the dialogs again.
            optionsFetched = false;
            twinFetched = false;
            optionIndex = 0;
            showOptionDialog();
        } else if (fetchFailed) {

        }
    }

    // Displays a dialog for each digital twin option that user has to select
    private void showOptionDialog() {
        // An empty list shows nothing and never starts the upload.
        if (optionItems.size() == 0) {
            return;
        }

        if (optionIndex < optionItems.size()) {
            if (isFinishing()) {
                return;
            }

            // One non-cancelable list dialog per set; the user has to pick before the flow can go
            // on.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.onboarding_message_select_engine_option));

            // show options
            String options[] = optionItems.get(optionIndex).getOptionLabels(this);

            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // The pick is stored on the set for createRegistration; the two cases below
                    // also write it into the twin.
                    optionItems.get(optionIndex).select(which);

                    if (optionItems.get(optionIndex).getHousing().equals("DigitalTwinInfo")
                            && optionItems.get(optionIndex).getKey().equals("electricalData")) {
                        // Electrical data stores the chosen index as it is. The operating mode
                        // below is stored zero-based and sent one-based, so the first label gives 1.
                        digitalTwin.setSelectedElectricalIndex(which);
                    }
                    if (optionItems.get(optionIndex).getHousing().equals("OnboardingModel")
                            && optionItems.get(optionIndex).getKey().equals("operatingMode")) {
                        digitalTwin.setSelectedOperatingMode(which);
                    }
                    optionIndex++;
                    dialog.dismiss();
                    if (isFinishing()) {
                        return;
                    }

                    // After the last set the cloud upload starts; otherwise the next dialog opens.
                    // Example: three sets give three dialogs, then startUploadTask.
                    if (optionIndex >= optionItems.size()) {

                        startUploadTask();

                    } else {
                        showOptionDialog();
                    }
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Cancelable, so dismissing it leaves the login button visible without starting a login.
     */
    private void showReloginDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.dialog_relogin_title));

        builder.setIcon(R.drawable.ic_info_default_32dp);
        builder.setMessage(getString(R.string.dialog_relogin_text));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // OK starts the connection check and the web login again.
                checkConnectionAndLogin();
            }
        });

        builder.setCancelable(true);

        builder.show();


    }

    // Sends EnSet data to engine and shows the upload progress
    final void sendGetEnSet(final BleDevice device, final String enSetJson) {
        // Wraps the DeviceInfo JSON under the key "getEnSet" and sends it with a callback.
        String jsonCmd = "{\"getEnSet\":" + new DeviceInfo(enSetJson).toJson() + "}";
        device.getConnection().sendJsonWithCallback(jsonCmd, true, new ObjectCallback() {
            @Override
            public void onComplete() {


                // onComplete shows the upload message; the result callback below replaces it with
                // the success message.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialogWithMessage(getString(R.string.onboarding_message_upload_message));

                    }
                });
            }

            @Override
            public void onResult(Object result) {


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialogWithMessage(getString(R.string.onboarding_message_upload_success_message));

                    }
                });


                // Same finishing step as onUploadSuccess: after 1500 ms, disconnect if
                // exitedByServer, advance the item and finish on FINISHED.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();

                        if (exitedByServer) {
                            device.disconnect();

                        }
                        onboardingItem.nextState();

                        if (onboardingItem.getState() == OnboardingState.FINISHED) {
                            DialogHelper.showInfo(OnBoardingV3Activity.this, R.string.dlg_information_title, R.string.onboarding_step_finished_message);
                            onboardingFinished = true;
                        }
                    }
                }, 1500);
            }
        }, false);
    }


    // Checks the user level of the engine before sending the onboarding data
    private void uploadToSmabo() {


        // The progress is posted first, then the user level is read from the box.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showProgressDialogWithMessage(getString(R.string.onboarding_message_uploading_to_smabo));

            }
        });


        final BleDevice device = (BleDevice) MyApplication.getInstance().getConnectedDevice();
        if (device != null) {
            // The box must have a logged-in session; otherwise the not-logged-in dialog follows.
            if (device.isLoggedIn()) {

                device.readData(new DeviceParameter[]{DeviceParameter.USERTYPE}, true, new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        onUserLevel(DeviceParameter.USERTYPE.getValue());
                    }

                    @Override
                    public void onError(BleError bleError) {
                        onUserLevel(null);
                    }

                    // The user type the box reports with getUsCfg is its user level.
                    private void onUserLevel(Object result) {

                        if (result != null) {
                            // The level is parsed from a String or taken from an Integer; any
                            // other type leaves 0. Example: "2" sends On_Board, "0" shows the
                            // wrong-level dialog and "x" throws and shows the failed-fetch dialog.
                            int level = 0;
                            try {
                                if (result instanceof String) {
                                    level = Integer.parseInt((String) result);
                                } else if (result instanceof Integer) {
                                    level = (Integer) result;
                                }

                                // Level 1 or above may receive the On_Board command.
                                if (level >= 1) {
                                    sendOnBoard(device);

                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogHelper.showIndexedDialog(OnBoardingV3Activity.this,
                                                    R.string.onboarding_message_dlg_information_title, null, OnBoardingV3Activity.this,
                                                    getString(R.string.onboarding_message_wrong_userlevel_message));

                                        }
                                    });

                                }


                            } catch (Exception e) {
                                e.printStackTrace();

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogHelper.showIndexedDialog(OnBoardingV3Activity.this,
                                                R.string.onboarding_message_dlg_information_title, null, OnBoardingV3Activity.this,
                                                getString(R.string.onboarding_message_failed_fetch_userlevel_message));

                                    }
                                });

                            }
                        } else {

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.showIndexedDialog(OnBoardingV3Activity.this,
                                            R.string.onboarding_message_dlg_information_title, null, OnBoardingV3Activity.this,
                                            getString(R.string.onboarding_message_failed_fetch_userlevel_message));

                                }
                            });

                        }
                    }
                });


            } else {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.showIndexedDialog(OnBoardingV3Activity.this,
                                R.string.onboarding_message_dlg_information_title, null, OnBoardingV3Activity.this,
                                getString(R.string.onboarding_message_not_logged_in_message));

                    }
                });
            }
        }
    }


    // Sends the On_Board command with the onboarding data to the engine
    private void sendOnBoard(final BleDevice device) {
        // The previous progress is dismissed before the upload message is shown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
                showProgressDialogWithMessage(getString(R.string.onboarding_message_uploading_to_smabo));

            }
        });

        // Counter shared with UploadCallback: reset in onComplete and raised for each reply, so
        // the callback can tell the reply from the later notification.
        final int retryCount[] = {0};
        // Removes the earlier listener so that only one UploadCallback reacts to this upload.
        if (uploadCallback != null) {
            device.getConnection().removeNotifyListener(uploadCallback);
        }

        uploadCallback = new UploadCallback(this, retryCount, device);
        // The listener is registered for the library's error codes before the command goes out, so
        // an early notification is not missed.
        device.getConnection().addNotifyListener(com.siemens.lib_ble_v2.ErrorCode.errorCodes(), false, uploadCallback);

        // Sends the On_Board command stored on the item by applyOnboardingResult.
        device.getConnection().sendJsonWithCallback(onboardingItem.getOnboardCommand(), true, new ObjectCallback() {
            @Override
            public void onComplete() {

                retryCount[0] = 0;

            }

            @Override
            public void onResult(Object data) {
                // The box's answer to On_Board is the reply (step 0); its result follows as a
                // notification.
                retryCount[0]++;
            }
        }, false);
    }

    @Override
    protected void onConnectivityChanged(boolean isConnected) {
    }


    @Override
    public void resumeOnboarding() {

        // Refills the form from the first item waiting for cloud registration. Without one it
        // tells whether a device is connected.
        onboardingItem = findItemByState(OnboardingState.REGISTER_MS);
        if (onboardingItem != null) {
            stepAdapter.addMessage(getString(R.string.onboarding_step_2_message));
            populateFieldsFromItem();
        } else {
            int state = (MyApplication.getInstance().getConnectedDevice() != null) ?
                    R.string.onboarding_step_fetch_en_serial_message : R.string.onboarding_step_no_device_message;
            DialogHelper.showInfo(this, R.string.dlg_information_title, state);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_v3_activity);
        activityContext = this;



        // With useDefaultServer false, the tenant form below is the one shown.
        onboardingFinished = false;
        useDefaultServer = false;

        BleScanner.getInstance(this);

        initViews();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);

            actionBar.setTitle(R.string.onboarding_title);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setSubtitle(R.string.onboarding_subtitle);
        }

        prefs = MyApplication.getInstance().getPreferences();

        // Step messages appear in this list; swiping one away removes it, and the list is hidden
        // once it is empty.
        infoRecView = (RecyclerView) findViewById(R.id.infoRecView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        infoRecView.setLayoutManager(linearLayoutManager);
        infoRecView.setItemAnimator(null);




        infoRecView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        stepAdapter = new StepAdapter(this);
        infoRecView.setAdapter(stepAdapter);


        // Swipe left or right only; onMove returns false, so dragging never reorders.
        ItemTouchHelper.SimpleCallback itemTouchHelper = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                //Remove item from backing list here


                stepAdapter.removeItem(viewHolder);

                if (stepAdapter.getItemCount() == 0) {
                    infoRecView.setVisibility(View.GONE);
                }

            }
        };

        new ItemTouchHelper(itemTouchHelper).attachToRecyclerView(infoRecView);
        stepAdapter.addMessage(getString(R.string.onboarding_step_1_message));
        stepAdapter.refresh();

        serialEdit = (EditText) findViewById(R.id.tvEngineSerial);
        // Leaving a non-empty field copies it into the item; an emptied field does not clear the
        // stored value.
        serialEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && onboardingItem != null && serialEdit.getText().toString() != null && !serialEdit.getText().toString().isEmpty()) {

                    onboardingItem.setSerialNumber(serialEdit.getText().toString());
                }
            }
        });
        mlfbEdit = (EditText) findViewById(R.id.tvMLFB);

        mlfbEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && onboardingItem != null && mlfbEdit.getText().toString() != null && !mlfbEdit.getText().toString().isEmpty()) {

                    onboardingItem.setMlfb(mlfbEdit.getText().toString());
                }
            }
        });
        scanButton = (ImageButton) findViewById(R.id.btnScanEngine);
        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Scans any barcode format with the custom capture activity; the result arrives in
                // onActivityResult under IntentIntegrator.REQUEST_CODE.
                final IntentIntegrator scanInt = new IntentIntegrator(OnBoardingV3Activity.this);
                scanInt.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                scanInt.setPrompt(getString(R.string.ddt_activity_scan_prompt_engine));
                scanInt.setCameraId(0);
                scanInt.setCaptureActivity(MyCaptureActivity.class);
                scanInt.setBeepEnabled(false);
                scanInt.setBarcodeImageEnabled(true);
                scanInt.setOrientationLocked(true);
                scanInt.initiateScan();
            }
        });

        msLoginButton = (Button) findViewById(R.id.btnMSLogin);
        msLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only when not logged in: the cookie store is cleared and the connection check
                // with web login runs.
                if (!isLoggedIn()) {
                    sessionManager.clear();
                    checkConnectionAndLogin();
                }
            }
        });
        sendButton = (Button) findViewById(R.id.btnSendToSmabo);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The first press while the form is hidden only shows the form and hides recView.
                if (scrollContainer.getVisibility() == View.GONE) {

                    scrollContainer.setVisibility(View.VISIBLE);
                    recView.setVisibility(View.GONE);
                    return;
                }



                if (!validateInputs()) {
                    return;
                }


                // An item already registered in the cloud goes straight to the box upload,
                // skipping the login and twin steps.
                if (onboardingItem != null) {
                    if (onboardingItem.getState() == OnboardingState.UPLOAD_TO_SMABO) {


                        uploadToSmabo();

                        return;
                    }
                }

                // Needs a session and a network connection; startLoginFlow then checks the session
                // with the server.
                if (SessionManager.isLoggedIn2()) {
                    stepAdapter.addMessage(getString(R.string.onboarding_step_2_message));
                    if (checkConnection()) {
                        startLoginFlow();
                    }
                } else {
                    Toast.makeText(OnBoardingV3Activity.this,
                            R.string.onboarding_message_error_login_ms_missing, Toast.LENGTH_SHORT).show();

                }
            }
        });

        tenantLabel = (TextView) findViewById(R.id.lblTenant);
        tenantEdit = (EditText) findViewById(R.id.etTenant);
        mspUrlLabel = (TextView) findViewById(R.id.lblMSPHUrl);
        mspUrlView = (TextView) findViewById(R.id.tvMSPHUrl);
        wholeUrlLabel = (TextView) findViewById(R.id.lblWholeUrl);

        wholeUrlEdit = (TextView) findViewById(R.id.etWholeUrl);


        tenantEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && tenantEdit.getText() != null && tenantEdit.getText().toString().isEmpty()) {
                    tenantEdit.setText("");
                }
            }
        });

        wholeUrlEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && wholeUrlEdit.getText() != null && wholeUrlEdit.getText().toString().isEmpty()) {
                    wholeUrlEdit.setText("https://" + AppConfig.DEFAULT_MSPH_PATH_SUFFIX);
                }
            }
        });


        // Default server: only the read-only URL from PREF_KEY_MSPH_URL is shown. Otherwise: the
        // tenant form, prefilled with the last saved tenant.
        if (useDefaultServer) {
            tenantEdit.setVisibility(View.GONE);
            tenantLabel.setVisibility(View.GONE);
            mspUrlView.setVisibility(View.VISIBLE);
            mspUrlLabel.setVisibility(View.VISIBLE);
            wholeUrlLabel.setVisibility(View.GONE);
            wholeUrlEdit.setVisibility(View.GONE);

            mspUrlView.setText(prefs.getString("PREF_KEY_MSPH_URL", "error"));

        } else {

            tenantEdit.setVisibility(View.VISIBLE);
            tenantLabel.setVisibility(View.VISIBLE);
            mspUrlView.setVisibility(View.GONE);
            mspUrlLabel.setVisibility(View.GONE);
            wholeUrlLabel.setVisibility(View.GONE);
            wholeUrlEdit.setVisibility(View.GONE);

            tenantEdit.setText(prefs.getString("PREF_KEY_TENANT_NAME", ""));
        }


        // a long click on the tenant switches to entering the whole URL
        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            public boolean onLongClick(View view) {

                tenantLabel.setVisibility(View.GONE);
                tenantEdit.setVisibility(View.GONE);

                String tenantUrl = prefs.getString("PREF_KEY_MSPH_PATH_SUFFIX", "https://" +
                        (tenantEdit.getText().toString() != null &&
                                !tenantEdit.getText().toString().isEmpty() ? tenantEdit.getText().toString() : "") + AppConfig.DEFAULT_MSPH_PATH_SUFFIX);

                wholeUrlEdit.setText(tenantUrl);
                wholeUrlLabel.setVisibility(View.VISIBLE);
                wholeUrlEdit.setVisibility(View.VISIBLE);


                return true;
            }
        };

        int method = OnboardingStore.getLoginMethod();
        int loginMethod = OnboardingStore.getLoginMethod();

        tenantEdit.setLongClickable(true);
        tenantLabel.setLongClickable(true);
        tenantEdit.setOnLongClickListener(longClickListener);
        tenantLabel.setOnLongClickListener(longClickListener);

        // The login button and the send button are never both visible.
        msLoginButton.setVisibility(isLoggedIn() ? View.GONE : View.VISIBLE);
        sendButton.setVisibility(isLoggedIn() ? View.VISIBLE : View.GONE);

        recView = (RecyclerView) findViewById(R.id.recView);
        recView.setVisibility(View.GONE);

        LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(getApplicationContext());
        recView.setLayoutManager(linearLayoutManager1);
        recView.setItemAnimator(null);


        recView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recAdapter = new StepAdapter(this);
        recView.setAdapter(recAdapter);


        nameEdit = (EditText) findViewById(R.id.etName);
        descEdit = (EditText) findViewById(R.id.etDesc);
        countrySpinner = (Spinner) findViewById(R.id.spCountry);
        locationEdit = (EditText) findViewById(R.id.etLocation);
        bleNameView = (TextView) findViewById(R.id.tvBLEName);

        // Names and codes are read from two arrays that share positions, so one spinner position
        // indexes both.
        String[] items = getResources().getStringArray(R.array.countries);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, items);
        countrySpinner.setAdapter(adapter);

        countryCodes = Arrays.asList(getResources().getStringArray(R.array.countries_short));

        String lang = Locale.getDefault().getLanguage().toLowerCase();
        // Position 10 is the fallback; the loop then selects the first code equal to the device
        // language, for example "de".
        countrySpinner.setSelection(10);

        for (int i = 0; i < countryCodes.size(); i++) {
            String item = countryCodes.get(i).toLowerCase();
            if (item.equals(lang)) {
                countrySpinner.setSelection(i);
                break;
            }
        }

        if (getIntent().hasExtra("DEV_ADDRESS")) {
            devAddress = getIntent().getStringExtra("DEV_ADDRESS");
        }

        scrollContainer = (ScrollView) findViewById(R.id.scrollView);
        scrollContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isKeyboardShown()) {
                    hideKeyboard();
                }
            }
        });

        // Returning false leaves the touch to the ScrollView, so it still scrolls after the
        // keyboard is hidden.
        scrollContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (isKeyboardShown()) {
                    hideKeyboard();
                }
                return false;
            }
        });


        // runningTasks must exist before any fetch starts and before onDestroy cancels tasks.
        runningTasks = new ArrayList<>();
        finishRequested = false;
        noTimer = false;
        // Starts the inactivity timeout; the login and create-motor pages stop it while they are
        // in front.
        InactivityTimer.getInstance().startTimeout();
        hideKeyboard();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Leaving without confirmation advances an item still in FETCH_EN_SERIAL;
        // fetchSerialFromSmabo reads from the box only in that state.
        if (!finishRequested) {
            if (onboardingItem != null) {
                if (onboardingItem.getState() == OnboardingState.FETCH_EN_SERIAL) {
                    onboardingItem.nextState();
                }
            }
        }

        if (onboardingItem != null) {
            // The form's current values are kept on the item before the whole list is saved.
            onboardingItem.setDetails(nameEdit.getText().toString(),
                    locationEdit.getText().toString(),
                    descEdit.getText().toString(),
                    countryCodes.get(countrySpinner.getSelectedItemPosition()));
            OnboardingStore.saveOnboardingList(this, sessionList);
        }
        sessionList = null;

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        // Cancels every task still running; an exception from cancel is ignored so the rest are
        // still cancelled.
        while (!runningTasks.isEmpty()) {
            AsyncTask task = runningTasks.remove(0);
            try {
                task.cancel(true);
            } catch (Exception e) {
            }
        }

        final BleDevice device = (BleDevice) MyApplication.getInstance().getConnectedDevice();
        if (device != null) {
            // Undoes the addListener made in onStart.
            device.removeListener(this);
        }
    }


    @Override
    public void onClick(View view) {

        // Any click routed to this listener opens the create-motor page after the connection and
        // URL checks.
        checkConnectionAndOpenCreateMotor();
    }

    private boolean isKeyboardShown() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // isAcceptingText is true while an editor is connected to the input method.
        return imm != null && imm.isAcceptingText();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    // True with a network connection; otherwise the no-internet message is shown
    private boolean checkConnection() {
        // Checks only the active network, without the DNS lookups used by the login check.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = (cm != null) ? cm.getActiveNetworkInfo() : null;
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return true;
        }
        DialogHelper.showMessage(this, R.string.onboarding_message_no_internet_connection);
        return false;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Recorded for every result; the scanned text is stored later when there is one.
        activityResultReceived = true;
        activityResultData = null;

        if (requestCode == RC_MS_LOGIN) {
            noTimer = false;
            // The inactivity timeout is restarted whatever the login result.
            InactivityTimer.getInstance().startTimeout();
            hideKeyboard();
            if (resultCode == Activity.RESULT_OK) {
                // Login successful; the session starts with the URL stored below.

                if (tenantEdit.getVisibility() == View.VISIBLE) {
                    // The visible form's text becomes the session's tenant or URL; with the
                    // default server, the shown default URL is used.
                    SessionManager.setTenantOrOnboardingUrl(tenantEdit.getText().toString());
                }

                if (wholeUrlEdit.getVisibility() == View.VISIBLE) {
                    SessionManager.setTenantOrOnboardingUrl(wholeUrlEdit.getText().toString());
                }

                if (useDefaultServer) {
                    SessionManager.setTenantOrOnboardingUrl(mspUrlView.getText().toString());
                }


                msLoginButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);

                if (!useDefaultServer) {
                    // The fields are locked so that the session's tenant cannot change under it.
                    tenantEdit.setEnabled(false);
                    wholeUrlEdit.setEnabled(false);
                }

                if (resumeFlow) {

                    // A pending job the user chose to resume is fetched once the login has
                    // succeeded.
                    runServerFetchTask();


                }
            } else {
                // A failed or cancelled login drops the session and unlocks the fields.
                SessionManager.logout();

                dismissProgressDialog();

                DialogHelper.showInfo(this,
                        R.string.dlg_information_title,
                        R.string.onboarding_login_failed_msg);

                if (!useDefaultServer) {
                    tenantEdit.setEnabled(true);
                    wholeUrlEdit.setEnabled(true);
                }
            }
        } else if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            final IntentResult scanRes = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

            String errorStr = "";

            if (scanRes != null) {
                activityResultData = scanRes.getContents();
                if (scanRes.getContents() != null) {


                    String content = scanRes.getContents();
                    String serial = "";
                    String mlfb = "";


                    try {
                        // The serial follows "+S" and the MLFB follows "1P", each up to the next
                        // "+". Example: "1PABC+S123+X" gives MLFB "ABC" and serial "123". A
                        // missing marker gives "", which clears the field and the item value.
                        String toFind = "+S";
                        int index = content.indexOf(toFind);
                        if (index > -1) {
                            serial = content.substring(index + toFind.length());
                            index = serial.indexOf("+");
                            if (index > -1) {
                                serial = serial.substring(0, index);
                            }
                        }

                        toFind = "1P";
                        index = content.indexOf(toFind);

                        if (index > -1) {
                            mlfb = content.substring(index + toFind.length());
                            index = mlfb.indexOf("+");
                            if (index > -1) {
                                mlfb = mlfb.substring(0, index);
                            }
                        }

                        if (onboardingItem != null) {
                            onboardingItem.setMlfb(mlfb);
                            onboardingItem.setSerialNumber(serial);
                        }

                        serialEdit.setText(serial);
                        mlfbEdit.setText(mlfb);

                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                } else {
                    // A scan without contents counts as cancelled.
                    errorStr = getString(R.string.register_device_activity_toast_scanning_cancelled);
                    Toast.makeText(this, errorStr, Toast.LENGTH_LONG).show();
                }
            } else {
                errorStr = "Scanning datamatrix code failed!";
                Toast.makeText(this,
                        errorStr, Toast.LENGTH_LONG).show();
            }
        }


        if (requestCode == RC_CREATE_MOTOR) {

            // Cancelling the create-motor page shows a warning dialog and nothing else changes.
            if (resultCode == Activity.RESULT_CANCELED) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.onboarding_message_dlg_cancel_create_motor_dialog_title))
                        .setMessage(getString(R.string.onboarding_message_dlg_cancel_create_motor_dialog_message))
                        .setIcon(R.drawable.ic_warning_old)
                        .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.cancel();

                            }
                        })
                        .create().show();
            }


            if (resultCode == Activity.RESULT_OK) {

                String serialNo = "";
                String mlfbNo = "";
                try {
                    // Missing extras or a decoding failure leave "" and the field unchanged.
                    // URLDecoder turns "%20" and "+" back into spaces, so "A%20B" gives "A B".
                    serialNo = URLDecoder.decode(data.getExtras().
                            getString("SERIAL_NUMBER"), "UTF-8");
                    mlfbNo = URLDecoder.decode(data.getExtras().
                            getString("MLFB"), "UTF-8");
                } catch (Exception e) {

                }

                if (serialNo != null && !serialNo.isEmpty()) {
                    serialEdit.setText(serialNo);
                }

                if (mlfbNo != null && !mlfbNo.isEmpty()) {
                    mlfbEdit.setText(mlfbNo);
                }


            }
        }
    }

    // Opens dialog that allows user to confirm onboarding abort before leaving activity
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Before FINISHED the user must confirm leaving. The confirmation sets finishRequested
            // so that onDestroy does not advance the item.
            if (!onboardingFinished) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.onboarding_message_dlg_cancel_dialog_title))
                        .setMessage(getString(R.string.onboarding_message_dlg_cancel_dialog_message))
                        .setIcon(R.drawable.ic_question)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finishRequested = true;
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
                // While the confirmation dialog is open, false is returned.
                return false;
            }
            else {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        // Same confirmation as the home button, but the dialog cannot be dismissed by back or an
        // outside tap.
        if (!onboardingFinished) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.onboarding_message_dlg_cancel_dialog_title)
                    .setMessage(R.string.onboarding_message_dlg_cancel_dialog_message)
                    .setIcon(R.drawable.ic_question)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finishRequested = true;
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }


    @Override
    public void onStart() {
        super.onStart();

        boolean needsFetching = false;
        // The list is loaded only when onDestroy has cleared it or on first start.
        if (sessionList == null) {
            sessionList = OnboardingStore.loadOnboardingList(this);
        }

        final BleDevice device = (BleDevice) MyApplication.getInstance().getConnectedDevice();
        if (device != null) {
            // This activity now receives the device's connection changes; onStateChanged closes
            // the screen on disconnect.
            device.addListener(this);

            loginStarted = false;
            if (onboardingItem == null) {
                onboardingItem = sessionList.findByDeviceId(device.getAddress2());
                if (onboardingItem != null) {
                    populateFieldsFromItem();

                    // The step message and buttons follow the stored state: UPLOAD_TO_SMABO shows
                    // step 3, REGISTER_MS step 2.
                    if (onboardingItem.getState() == OnboardingState.UPLOAD_TO_SMABO) {
                        stepAdapter.addMessage(getString(R.string.onboarding_step_3_message));
                        msLoginButton.setVisibility(isLoggedIn() ? View.GONE : View.VISIBLE);
                        sendButton.setVisibility(isLoggedIn() ? View.VISIBLE : View.GONE);
                    } else if (onboardingItem.getState() == OnboardingState.REGISTER_MS) {
                        stepAdapter.addMessage(getString(R.string.onboarding_step_2_message));
                        msLoginButton.setVisibility(isLoggedIn() ? View.GONE : View.VISIBLE);
                        sendButton.setVisibility(isLoggedIn() ? View.VISIBLE : View.GONE);
                    }

                } else {

                    // New device: a fresh form and the box read chain, which creates the item
                    // after the EnSet read.
                    bleNameView.setText(device.getName());
                    msLoginButton.setVisibility(isLoggedIn() ? View.GONE : View.VISIBLE);
                    sendButton.setVisibility(isLoggedIn() ? View.VISIBLE : View.GONE);


                    stepAdapter.addMessage(getString(R.string.onboarding_step_1_message));
                    serverUrl = withTrailingSlash(
                            prefs.getString("PREF_KEY_DEFAULT_SERVER", ""));

                    // start fetching the EnSet
                    fetchSerialFromSmabo();

                    // The chain itself ends in the pending-job offer, so the direct offer at the
                    // end is skipped.
                    needsFetching = true;


                }

                // With a session, the form is locked to the stored login: method 2 fills the
                // tenant form and method 1 the whole-URL form, each also giving serverUrl.
                if (isLoggedIn() && !useDefaultServer) {

                    if (OnboardingStore.getLoginMethod() == 2) {
                        tenantEdit.setText(OnboardingStore.getLoginTarget());
                        tenantEdit.setEnabled(false);
                        serverUrl = "https://" + OnboardingStore.getLoginTarget() + AppConfig.DEFAULT_MSPH_PATH_SUFFIX;



                        tenantEdit.setVisibility(View.VISIBLE);
                        tenantLabel.setVisibility(View.VISIBLE);
                        wholeUrlLabel.setVisibility(View.GONE);
                        wholeUrlEdit.setVisibility(View.GONE);
                    }

                    if (OnboardingStore.getLoginMethod() == 1) {
                        wholeUrlEdit.setText(OnboardingStore.getLoginTarget());
                        wholeUrlEdit.setEnabled(false);
                        serverUrl = OnboardingStore.getLoginTarget();



                        tenantEdit.setVisibility(View.GONE);
                        tenantLabel.setVisibility(View.GONE);
                        wholeUrlLabel.setVisibility(View.VISIBLE);
                        wholeUrlEdit.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {

            // No device: uploads from here on disconnect afterwards. Without stored items there is
            // nothing to resume and the screen closes.
            exitedByServer = true;


            if (sessionList.isEmpty()) {
                finish();

            } else {

                msLoginButton.setVisibility(isLoggedIn() ? View.GONE : View.VISIBLE);
                sendButton.setVisibility(isLoggedIn() ? View.VISIBLE : View.GONE);
                loginStarted = true;

                DialogHelper.showInfo(this, R.string.dlg_information_title, R.string.onboarding_resume_message);
                resumeOnboarding();
            }
        }

        // A known device with no read chain gets the pending-job offer right away.
        if (!needsFetching && device != null) {
            showJobIdFoundDialog();
        }

    }

    @Override
    public void onSuccess() {
        // Success of a box command sent with this activity as callback, such as the offboard
        // command; the pending-undo flag is cleared.
        AppConfig.undoChangesPending = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();

                new AlertDialog.Builder(OnBoardingV3Activity.this)
                        .setTitle(getString(R.string.undo_changes_progress_title))
                        .setMessage(getString(R.string.undo_changes_success))
                        .setIcon(R.drawable.ic_info_default_32dp)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (!isFinishing()) {
                                    dismissProgressDialog();
                                }
                            }
                        })
                        .create().show();
            }
        });
    }

    @Override
    public void onError(BleError bleError) {
    }

    @Override
    public void onStateChanged(ConnectionListener.ConnectionState newState,
                              ConnectionListener.ConnectionState oldState) {
        // Disconnecting or disconnected closes the screen on the main thread; other states are
        // ignored.
        switch (newState) {
            case DISCONNECTING:
            case DISCONNECTED:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        finish();
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onLoginFinished() {

    }
}
