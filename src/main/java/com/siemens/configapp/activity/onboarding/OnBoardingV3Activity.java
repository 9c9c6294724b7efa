package com.siemens.configapp.activity.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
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
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import connect.ble.core.BleDevice;
import connect.ble.core.BleSession;
import connect.ble.core.GattClient;
import connect.ble.core.protocol.command.CommandEvent;
import connect.ble.core.protocol.command.CommandListener;
import connect.ble.core.protocol.command.JsonRequestCommand;
import connect.ble.core.protocol.command.SendCommand;
import connect.ble.core.protocol.command.SimpleCommand;
import connect.ble.core.protocol.spec.CommandType;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.MyApplication;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.offboarding.request.OffboardingRequest;
import com.siemens.configapp.activity.onboarding.dialogs.OnBoardingDialogs;
import com.siemens.configapp.activity.onboarding.dialogs.OnboardingProgressDialog;
import com.siemens.configapp.activity.onboarding.dialogs.WaitDialog;
import com.siemens.configapp.activity.onboarding.model.CookieStore;
import com.siemens.configapp.activity.onboarding.model.LoginHelper;
import com.siemens.configapp.activity.onboarding.model.OnboardingOption;
import com.siemens.configapp.activity.onboarding.model.OnboardingRequest;
import com.siemens.configapp.activity.onboarding.model.RegistrationEvent;
import com.siemens.configapp.activity.onboarding.tasks.BaseServerTask.LoginResult;
import com.siemens.configapp.activity.onboarding.tasks.DigitalTwinFetchTask;
import com.siemens.configapp.activity.onboarding.tasks.FaSetTask;
import com.siemens.configapp.activity.onboarding.tasks.OnboardingUploadTask;
import com.siemens.configapp.activity.onboarding.tasks.OptionsFetchTask;
import com.siemens.configapp.activity.onboarding.tasks.ServerFetchTask;
import com.siemens.configapp.activity.onboarding.tasks.SmaboSerialTask;
import com.siemens.configapp.activity.onboarding.tasks.SmaboTask;
import com.siemens.configapp.activity.onboarding.tasks.SyCfgTask;
import com.siemens.configapp.activity.registerddt.MyCaptureActivity;
import com.siemens.configapp.adapter.InfoAdapter;
import com.siemens.configapp.adapter.StepAdapter;
import com.siemens.configapp.data.OnboardingStore;
import com.siemens.configapp.data.OnboardingStore.OnboardingItem;
import com.siemens.configapp.data.OnboardingStore.OnboardingList;
import com.siemens.configapp.data.OnboardingStore.OnboardingState;
import com.siemens.configapp.data.twin.TwinState;
import com.siemens.configapp.ui.decoration.DividerDecoration;
import com.siemens.configapp.util.OfflineMode;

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
public class OnBoardingV3Activity extends BaseActivity implements OnboardingView, DialogInterface.OnClickListener, GattClient.StateListener, CommandListener {
    public static final String TAG = OnBoardingV3Activity.class.getSimpleName();
    public static final Pattern SERIAL_PATTERN = Pattern.compile("(^[a-zA-Z0-9-_.:]+)");
    public static final int RC_MS_LOGIN = 2001;
    public static final int RC_CREATE_MOTOR = 2002;
    private boolean exitedByServer;
    private TwinState onboardingState;
    private List<OnboardingOption> optionItems = new ArrayList<>();
    private int optionIndex = 0;
    private AlertDialog alertDialog = null;
    private List<String> countryCodes = new ArrayList<>();
    private EditText nameEdit;
    private EditText descEdit;
    private EditText locationEdit;
    private Spinner countrySpinner;
    private CookieStore sessionManager = CookieStore.getInstance();
    private EditText serialEdit;
    private EditText mlfbEdit;
    private String serverUrl;
    private boolean useDefaultServer;
    private TextView wholeUrlLabel;
    private EditText tenantEdit;
    private TextView tenantLabel;
    private TextView mspUrlView;
    private TextView mspUrlLabel;
    private String devAddress;
    private ArrayList<AsyncTask> runningTasks;
    private boolean onboardingFinished;
    private boolean finishRequested;
    private DigitalTwin digitalTwin;
    private OptionsFetchTask optionsTask;
    private DigitalTwinFetchTask twinTask;
    private boolean twinFetched;
    private boolean optionsFetched;
    private boolean fetchFailed;
    private OnboardingRequest requestParams;
    private final Handler uiHandler = new Handler();
    private ServerFetchTask fetchTask;
    private OnboardingUploadTask uploadTask;
    private InfoAdapter recAdapter;
    private ScrollView scrollContainer;
    private RecyclerView recView;
    private ImageButton scanButton;
    private Button sendButton;
    private TextView bleNameView;
    private OnboardingProgressDialog progressDialog;
    private boolean progressRunning;
    private int progressIntervalMs;
    private boolean activityResultReceived;
    private Object activityResultData;
    private boolean resumeFlow = false;
    private boolean loginStarted;
    private TextView wholeUrlEdit;
    private StepAdapter stepAdapter;
    private RecyclerView infoRecView;
    private SharedPreferences prefs;
    private Button msLoginButton;
    private OnboardingList sessionList;
    OnboardingItem onboardingItem;
    Context activityContext;

    /* Checks for internet connectivity before allowing login to MS and inits the login page. */
    private void checkConnectionAndLogin() {
        // One-element arrays let the anonymous Runnable write to locals, which must be effectively
        // final to be captured. Index 0 records that a lookup returned, index 1 that it yielded an
        // address. Only index 1 decides the outcome.
        final boolean[] result = {false, false};

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                boolean validHost = false;
                String host = "";

                // Tries the DNS lookup up to 3 times, waiting 250 ms after each failure. The
                // no-internet error therefore appears after 3 failed lookups plus about 750 ms of
                // sleep. Android does not allow network lookups on the main thread, which is why
                // this runs on AsyncTask's background executor.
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
                    // Only the field that is currently visible must be non-empty. The early return
                    // skips the login entirely, and the error is posted back because dialogs need
                    // the main thread.
                    if (!useDefaultServer && (tenant == null || tenant.isEmpty()) && tenantEdit.getVisibility() == View.VISIBLE) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                OnBoardingDialogs.showError(OnBoardingV3Activity.this,
                                        R.string.onboarding_message_tenant_missing);
                            }
                        });
                        return;
                    } else if (!useDefaultServer && (wholeUrl == null || wholeUrl.isEmpty()) && wholeUrlEdit.getVisibility() == View.VISIBLE) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                OnBoardingDialogs.showError(OnBoardingV3Activity.this,
                                        R.string.onboarding_message_url_missing);
                            }
                        });
                        return;
                    }

                    // a whole URL is only accepted for the supported GalriNo regions
                    if (tenantEdit.getVisibility() != View.VISIBLE) {
                        // A malformed URL leaves host as "", so validHost stays false and the
                        // invalid-URL error is shown.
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
                        // In tenant mode the host comes from the configured suffix, so it is
                        // accepted without the region check.
                        validHost = true;
                    }

                    // Login starts only for a syntactically valid https URL, so an http address is
                    // rejected even on an accepted host.
                    if (URLUtil.isValidUrl(url) && URLUtil.isHttpsUrl(url) && validHost) {
                        if (!useDefaultServer) {
                            if (tenantEdit.getVisibility() == View.VISIBLE) {
                                prefs.edit().putString("PREF_KEY_TENANT_NAME", tenant).commit();
                                // Putting null removes the key. The whole-URL long click then
                                // falls back to building its text from the tenant. In whole-URL
                                // mode the URL itself is stored and preloaded on the next long
                                // click.
                                prefs.edit().putString("PREF_KEY_MSPH_PATH_SUFFIX", null).commit();
                            } else if (wholeUrlEdit.getVisibility() == View.VISIBLE) {
                                prefs.edit().putString("PREF_KEY_MSPH_PATH_SUFFIX", wholeUrl).commit();
                            }
                            // serverUrl is replaced only outside default-server mode. In
                            // default-server mode it keeps the value taken from the default-server
                            // preference.
                            serverUrl = url;
                        }

                        final String loginUrl = url;
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clears stored cookies before the login page opens, so the web
                                // view starts a new session. The result returns through
                                // onActivityResult with RC_MS_LOGIN.
                                CookieStore.getInstance().clear();
                                Intent intent = new Intent(OnBoardingV3Activity.this, OnBoardingV3LoginActivityWebView.class);
                                intent.putExtra("MS_URL", loginUrl);
                                setScreenActive(false);
                                prepareExternalActivity();
                                startActivityForResult(intent, RC_MS_LOGIN);
                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (useDefaultServer) {
                                    OnBoardingDialogs.showError(OnBoardingV3Activity.this,
                                            R.string.onboarding_message_invalid_ms_url);
                                } else {
                                    if (tenantEdit.getVisibility() == View.VISIBLE) {
                                        OnBoardingDialogs.showError(OnBoardingV3Activity.this,
                                                R.string.onboarding_message_tenant_invalid);
                                    }
                                    if (wholeUrlEdit.getVisibility() == View.VISIBLE) {
                                        OnBoardingDialogs.showError(OnBoardingV3Activity.this,
                                                R.string.onboarding_message_url_invalid);
                                    }
                                }
                            }
                        });
                    }

                } else {

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            OnBoardingDialogs.showError(OnBoardingV3Activity.this,
                                    R.string.onboarding_message_no_internet_connection);
                        }
                    });

                }
            }
        });
    }


    /* Checks for internet connectivity and opens the page for creating a new motor. */
    private void checkConnectionAndOpenCreateMotor() {
        final boolean[] result = {false, false};

        // In offline mode this does nothing and shows no message.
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
                        // Same field rules as the login check, but without the region check on the
                        // host. serverUrl is updated only after the URL has passed.
                        if (!useDefaultServer && (tenant == null || tenant.isEmpty()) && tenantEdit.getVisibility() == View.VISIBLE) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    OnBoardingDialogs.showError(OnBoardingV3Activity.this,
                                            R.string.onboarding_message_tenant_missing);
                                }
                            });
                            return;
                        } else if (!useDefaultServer && (wholeUrl == null || wholeUrl.isEmpty()) && wholeUrlEdit.getVisibility() == View.VISIBLE) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    OnBoardingDialogs.showError(OnBoardingV3Activity.this,
                                            R.string.onboarding_message_url_missing);
                                }
                            });
                            return;
                        } else if (!URLUtil.isValidUrl(url) || !URLUtil.isHttpsUrl(url)) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    if (useDefaultServer) {
                                        OnBoardingDialogs.showError(OnBoardingV3Activity.this,
                                                R.string.onboarding_message_invalid_ms_url);
                                    } else {
                                        if (tenantEdit.getVisibility() == View.VISIBLE) {
                                            OnBoardingDialogs.showError(OnBoardingV3Activity.this,
                                                    R.string.onboarding_message_tenant_invalid);
                                        }
                                        if (wholeUrlEdit.getVisibility() == View.VISIBLE) {
                                            OnBoardingDialogs.showError(OnBoardingV3Activity.this,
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

                        String serial = serialEdit.getText().toString();
                        String mlfb = mlfbEdit.getText().toString();
                        // URLEncoder.encode turns a space into "+", not "%20". Spaces are first
                        // swapped for an alphanumeric marker, which encoding leaves untouched, and
                        // the marker becomes "%20" after encoding. Example: serial "1AB 2" becomes
                        // "1AB%202" rather than "1AB+2".
                        serial = serial.replaceAll(" ", "fui2r8t34f6ru9fid83wsbdjhrfjwk3l");
                        mlfb = mlfb.replaceAll(" ", "fui2r8t34f6ru9fid83wsbdjhrfjwk3l");

                        try {
                            serial = URLEncoder.encode(serial, "UTF-8");
                            mlfb = URLEncoder.encode(mlfb, "UTF-8");
                        } catch (Exception e) {


                        }

                        // The swap back works only while the marker never occurs in the typed
                        // serial or MLFB. If it did, that text would also turn into "%20".
                        serial = serial.replaceAll("fui2r8t34f6ru9fid83wsbdjhrfjwk3l", "%20");
                        mlfb = mlfb.replaceAll("fui2r8t34f6ru9fid83wsbdjhrfjwk3l", "%20");

                        // Drops one trailing slash so that the base URL plus "/#/misavia?..."
                        // does not contain "//".
                        if (url.endsWith("/")) {
                            url = url.substring(0, url.length() - 1);
                        }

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

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                Intent intent = new Intent(OnBoardingV3Activity.this, CreateNewMotorActivity.class);

                                intent.putExtra("URL", baseUrl);
                                intent.putExtra("URL_EXTENSION", urlExtension);

                                setScreenActive(false);
                                prepareExternalActivity();
                                startActivityForResult(intent, RC_CREATE_MOTOR);
                            }

                        });

                    } else {

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                OnBoardingDialogs.showError(OnBoardingV3Activity.this,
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
        // Checks whether the stored server session is still valid. FINISHED goes straight on to
        // the twin fetch. Any other result switches back to the login button and asks the user to
        // log in again.
        showProgress(getString(R.string.dialog_check_login_title), getString(R.string.dialog_check_login_message));

        OnboardingStore.checkLogin(new OnboardingStore.LoginCheckCallback() {
            @Override
            public void onResult(LoginResult result) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();

                    }
                });
                if (result == LoginResult.FINISHED) {
                    fetchTwinData();
                } else {


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            sendButton.setVisibility(View.GONE);
                            msLoginButton.setVisibility(View.VISIBLE);
                        }
                    });
                    showReloginDialog();
                }
            }

        });
    }

    private LoginHelper loginHelper;

    /* Offers to resume a pending job of the connected device. */
    private void showJobIdFoundDialog() {

        // Shows the dialog only when LoginHelper holds a pending job for this device's address.
        // With no job nothing happens.
        loginHelper = new LoginHelper();

        if (loginHelper.hasPendingJob(MyApplication.getInstance().getDevice().getAddress())) {

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.i(R.string.onboarding_job_id_found_text)
                    .q(R.string.onboarding_job_id_found_title);

            builder.setCancelable(false);

            builder.n(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {


                    dialog.dismiss();

                    // resumeFlow makes a successful login in onActivityResult continue with
                    // runServerFetchTask.
                    resumeFlow = true;

                    String msHost = null;


                    if (isLoggedIn()) {


                        // Method 2 is the tenant login and stores the tenant itself. Method 1 is
                        // the whole-URL login and stores a URL, which is reduced to a tenant.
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


                    // If the session belongs to the job's tenant, the job resumes directly. For
                    // another tenant, the user is logged out and logs in again against the job's
                    // URL. With no session, the user logs in against the job's URL. The
                    // isLoggedIn() test comes first, so msHost is compared only after it has been
                    // set.
                    if (isLoggedIn() && loginHelper.getTenant().equals(msHost)) {

                        runServerFetchTask();
                    }


                    if (isLoggedIn() && !loginHelper.getTenant().equals(msHost)) {

                        OnboardingStore.logout();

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

            builder.k(android.R.string.no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {


                    // Declining drops the pending job for this device, so it is not offered again.
                    LoginHelper.clearJob(MyApplication.getInstance().getDevice().getAddress());
                    dialog.dismiss();

                }
            });

            builder.a().show();


        }
    }


    /* Resumes the pending job on the server and uploads the result to Smabo. */
    private void runServerFetchTask() {
        // Only one server fetch runs at a time. onPostExecute clears fetchTask to allow the next
        // one.
        if (fetchTask == null) {
            fetchTask = new ServerFetchTask(sessionManager) {

                @Override
                public void onPostExecute(final LoginResult result) {

                    super.onPostExecute(result);


                    if (progressDialog != null) {
                        progressDialog.hide();
                    }
                    // Passing null removes every pending post on uiHandler, which stops the
                    // progress ticker. Without this it would keep running and later call abort()
                    // on a task that has already finished.
                    uiHandler.removeCallbacksAndMessages(null);
                    optionItems.clear();
                    switch (result) {
                        case FINISHED:
                            // A finished job is dropped from LoginHelper before the Smabo upload,
                            // so it is not offered for resuming again.
                            LoginHelper.clearJob(onboardingItem.getDeviceId());

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    stepAdapter.addMessage(getString(R.string.onboarding_step_3_message));
                                }
                            });


                            uploadToSmabo();

                            break;
                        case NOT_AUTHORIZED:
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    OnBoardingDialogs.showError(OnBoardingV3Activity.this, result.messageResId);
                                }
                            });

                            break;
                        default:
                            // Result code 5 also drops the stored job. The message shows errorText
                            // when there is one, otherwise codes above 5 are appended as a number.
                            if (result.code == 5) {
                                LoginHelper.clearJob(onboardingItem.getDeviceId());
                            }
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();

                                    String extra = "";
                                    if (result.errorText != null && !result.errorText.isEmpty()) {
                                        extra = result.errorText;
                                    } else if (result.code > 5) {
                                        extra = getString(R.string.onboarding_message_error_http_code, Integer.toString(result.code));
                                    }
                                    OnBoardingDialogs.showErrorMessage(OnBoardingV3Activity.this,
                                            getString(result.messageResId) + " " + extra);

                                }
                            });

                            break;
                    }


                    runningTasks.remove(this);

                    fetchTask = null;
                }
            };
            runningTasks.add(fetchTask);


            // Hides the previous wait dialog before the progress dialog replaces it.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                }
            });

            // The ticker adds 1 % every progressIntervalMs and aborts the fetch at 100 %. At 100
            // ms per tick the server fetch gets about 100 × 100 ms = 10 s before abort() is
            // called.
            progressIntervalMs = 100;
            progressRunning = true;
            progressDialog = new OnboardingProgressDialog(this);
            progressDialog.show();


            // uiHandler was created on the thread that built the activity, so the ticker runs on
            // the main thread and may touch the dialog. It stops when progressRunning turns false
            // or progress reaches 100.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    progressDialog.setProgress(progressDialog.getProgress() + 1);


                    if (progressRunning && progressDialog.getProgress() < 100) {
                        uiHandler.postDelayed(this, progressIntervalMs);
                    } else {
                        if (fetchTask != null) {
                            fetchTask.abort();

                        }
                    }
                }
            }, progressIntervalMs);
            fetchTask.execute(onboardingItem, loginHelper);
        }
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
        // With no item, or a device that is not logged in, the method returns silently and the
        // pending-job dialog is never offered.
        if (onboardingItem == null) {
            return;
        }

        final BleDevice device = (BleDevice) MyApplication.getInstance().getDevice();

        if (device == null || !device.isLoggedIn()) {
            return;
        }
        FaSetTask task = new FaSetTask(this, device, new SmaboTask.Callback<FaSetTask.Result>() {
            @Override
            public void onStart() {
                showProgress(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_title),
                        getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));

            }

            @Override
            public void onFormatError() {

                hideProgress();


                OnBoardingDialogs.showInfoDialog(OnBoardingV3Activity.this,
                        R.string.msg_error_json_format_title,
                        String.format(getString(R.string.msg_error_json_format_set_serial), "getFaSet"));

            }

            @Override
            public void onSuccess(FaSetTask.Result d) {

                // The FaSet is stored before the pending-job dialog, so a resumed job carries it.
                onboardingItem.setFaSet(d.faSet);
                hideProgress();
                showJobIdFoundDialog();

            }

            @Override
            public void onError(String errorMessage) {

                hideProgress();


                OnBoardingDialogs.showInfoDialog(OnBoardingV3Activity.this,
                        R.string.msg_error_json_format_title,
                        String.format(getString(R.string.msg_error_json_format_set_serial), "getFaSet"));

            }

            @Override
            public void onIdentifiers(String v, String u) {


            }
        }) {
            @Override
            protected void onPostExecute(SmaboTask.Result result) {
                super.onPostExecute(result);


                runningTasks.remove(this);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                runningTasks.remove(this);
            }
        };
        runningTasks.add(task);
        task.execute();
    }


    /* Fetches the digital twin and its options from the backend and shows the options dialog. */
    private void fetchTwinData() {
        // Both tasks use the same request. checkFetchComplete continues only once both completion
        // flags are set, and it does not matter which task sets which flag. onPostExecute runs on
        // the main thread, so the flags are not raced.
        requestParams = new OnboardingRequest(serialEdit.getText().toString().trim(),
                mlfbEdit.getText().toString().trim(), getServerUrl());

        twinFetched = false;
        optionsFetched = false;
        fetchFailed = false;
        twinTask = new DigitalTwinFetchTask(this) {

            @Override
            public void onPostExecute(final LoginResult result) {
                switch (result) {
                    case FINISHED:
                        optionsFetched = true;
                        checkFetchComplete();
                        break;

                    case SERIAL_NOT_FOUND:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                // This activity is the dialog's click listener, so a click leads
                                // to onClick and opens the create-motor page.
                                OnBoardingDialogs.showCreateMotorDialog(OnBoardingV3Activity.this, getString(R.string.onboarding_message_error_serial_or_mlfb_not_found,
                                        serialEdit.getText().toString(), mlfbEdit.getText().toString()), OnBoardingV3Activity.this);
                            }
                        });

                        break;

                    case NOT_ACCEPTABLE:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                OnBoardingDialogs.showErrorMessage(OnBoardingV3Activity.this,
                                        getString(R.string.onboarding_message_error_dt_unplausibel));
                            }
                        });

                        break;

                    case MOTOR_CREATED_BY_OTHER_TENANT:
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                OnBoardingDialogs.showWarning(OnBoardingV3Activity.this,
                                        R.string.onboarding_message_error_motor_created_by_other_tenant);

                            }
                        });

                        break;
                    default:
                        // Other results show an error and drop collected options. The completion
                        // flag for this task stays false, so the option dialogs never start.
                        OnBoardingDialogs.showErrorMessage(OnBoardingV3Activity.this, getResources().getString(R.string.notify_no_err));
                        optionItems.clear();

                        break;
                }
            }
        };
        optionsTask = new OptionsFetchTask(this) {

            @Override
            public void onPostExecute(final LoginResult result) {
                switch (result) {
                    case FINISHED:
                        twinFetched = true;
                        checkFetchComplete();
                        break;
                    default:
                        OnBoardingDialogs.showErrorMessage(OnBoardingV3Activity.this, getResources().getString(R.string.notify_no_err));
                        optionItems.clear();
                        break;
                }
            }
        };

        showProgress(getResources().getString(R.string.onboarding_message_fetching_data_title),
                getResources().getString(R.string.onboarding_message_fetching_data_msg));
        twinTask.execute(requestParams);
        optionsTask.execute(requestParams);

    }


    /* Fetches EnSet data from Smabo and prefills the layout fields. */
    private void fetchSerialFromSmabo() {
        final BleDevice device = (BleDevice) MyApplication.getInstance().getDevice();
        onboardingItem = sessionList.findByDeviceId(device.getAddress());

        // fetch only if item not found or state matches else skip fetch
        if (onboardingItem != null && onboardingItem.getState() != OnboardingState.FETCH_EN_SERIAL) {
            return;
        }

        // The anonymous callback keeps the identifiers passed to onIdentifiers and stores them on
        // the item as EnMlfb and EnSerialNumber in onSuccess.
        SmaboSerialTask task = new SmaboSerialTask(this, device, new SmaboTask.Callback<SmaboSerialTask.Result>() {

            String serialNumber;
            String mlfb;

            @Override
            public void onStart() {
                showProgress(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_title),
                        getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));

            }

            @Override
            public void onFormatError() {

                OnBoardingDialogs.showInfoDialog(OnBoardingV3Activity.this,
                        R.string.msg_error_json_format_title,
                        String.format(getString(R.string.msg_error_json_format_set_serial), "getEnSet"));

            }

            @Override
            public void onSuccess(SmaboSerialTask.Result d) {


                // A device seen for the first time gets a new item, which is added to the
                // persisted list.
                if (onboardingItem == null) {

                    onboardingItem = new OnboardingItem(mlfb);
                    sessionList.add(onboardingItem);
                }


                // A blank serial from the device clears the item's serial but leaves the text
                // field as it is. The MLFB below follows the same rule.
                if (d.serialNumber != null && !d.serialNumber.trim().isEmpty()) {
                    serialEdit.setText(d.serialNumber);
                    onboardingItem.setSerialNumber(d.serialNumber);
                } else {
                    onboardingItem.setSerialNumber(null);
                }


                if (d.mlfb != null && !d.mlfb.trim().isEmpty()) {
                    mlfbEdit.setText(d.mlfb);

                    onboardingItem.setMlfb(d.mlfb);
                } else {

                    onboardingItem.setMlfb(null);
                }
                onboardingItem.setEnMlfb(mlfb);
                onboardingItem.setEnSerialNumber(serialNumber);


                onboardingItem.setEnSet(d.enSet.toString());


                // This is step one of a fixed chain: SyCfg on success leads to FaSet, and FaSet on
                // success leads to the pending-job dialog. A failure at any step stops the chain.
                fetchSyCfg();


            }

            @Override
            public void onError(String errorMessage) {

                OnBoardingDialogs.showInfoDialog(OnBoardingV3Activity.this,
                        R.string.msg_error_json_format_title,
                        String.format(getString(R.string.msg_error_json_format_set_serial), "getEnSet"));

            }

            @Override
            public void onIdentifiers(String v, String u) {

                this.serialNumber = v;
                this.mlfb = u;
            }
        }) {
            @Override
            protected void onPostExecute(SmaboTask.Result result) {
                super.onPostExecute(result);


                runningTasks.remove(this);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                runningTasks.remove(this);
            }
        };
        runningTasks.add(task);
        task.execute();
    }

    /* Fetches SyCfg data from Smabo and stores it in the onboarding item. */
    private void fetchSyCfg() {
        // Without an item or a logged-in device, SyCfg is skipped and the FaSet step never starts.
        if (onboardingItem == null) {
            return;
        }

        final BleDevice device = (BleDevice) MyApplication.getInstance().getDevice();

        if (device == null || !device.isLoggedIn()) {
            return;
        }
        SyCfgTask task = new SyCfgTask(this, device, new SmaboTask.Callback<SyCfgTask.Result>() {
            @Override
            public void onStart() {
                showProgress(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_title),
                        getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));

            }

            @Override
            public void onFormatError() {

                hideProgress();


                OnBoardingDialogs.showInfoDialog(OnBoardingV3Activity.this,
                        R.string.msg_error_json_format_title,
                        String.format(getString(R.string.msg_error_json_format_set_serial), "getSyCfg"));

            }

            @Override
            public void onSuccess(SyCfgTask.Result d) {
                hideProgress();

                // Both values are stored before the FaSet step so that the item is complete when
                // the job dialog appears.
                onboardingItem.setSystemConfig(d.systemConfig);
                onboardingItem.setSystemSettings(d.systemSettings);


                fetchFaSet();
            }

            @Override
            public void onError(String errorMessage) {

                hideProgress();


                OnBoardingDialogs.showInfoDialog(OnBoardingV3Activity.this,
                        R.string.msg_error_json_format_title,
                        String.format(getString(R.string.msg_error_json_format_set_serial), "getSyCfg"));

            }

            @Override
            public void onIdentifiers(String v, String u) {


            }
        }) {
            @Override
            protected void onPostExecute(SmaboTask.Result result) {
                super.onPostExecute(result);


                runningTasks.remove(this);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                runningTasks.remove(this);
            }
        };
        runningTasks.add(task);
        task.execute();
    }


    // Shows the upload success message and advances the onboarding item
    final void onUploadSuccess(final BleDevice device) {

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showProgress(getString(R.string.onboarding_message_upload_success_title),
                        getString(R.string.onboarding_message_upload_success_message));

            }
        });

        // The success message stays for 1500 ms before the item advances. The finished dialog
        // appears only if that step reached FINISHED and the screen is not closing.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideProgress();

                if (exitedByServer) {
                    device.disconnect();

                }
                // Advances by one state per successful upload. Earlier states remain until later
                // uploads.
                onboardingItem.nextState();

                if (onboardingItem.getState() == OnboardingState.FINISHED && !isFinishing()) {
                    OnBoardingDialogs.showStepDialog(OnBoardingV3Activity.this, OnBoardingDialogs.Step.FINISHED);
                    onboardingFinished = true;
                }
            }
        }, 1500);
    }

    /**
     * Returns the first item in list order with that state, or null when the list is not loaded or
     * nothing matches.
     */
    private OnboardingItem findItemByState(OnboardingState state) {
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
        if (onboardingItem == null) {
            return;
        }

        bleNameView.setText(onboardingItem.getBleName());
        nameEdit.setText(onboardingItem.getName());
        descEdit.setText(onboardingItem.getDescription());
        serialEdit.setText(onboardingItem.getSerialNumber());
        locationEdit.setText(onboardingItem.getLocation());
        mlfbEdit.setText(onboardingItem.getMlfb());
        // serverUrl is reset to the default server with one trailing slash. onStart may then
        // replace it from the active login.
        serverUrl = withTrailingSlash(prefs.getString("PREF_KEY_DEFAULT_SERVER", ""));


        // Country codes are matched case-insensitively. With no match the spinner keeps its
        // current selection.
        String country = onboardingItem.getCountry().toLowerCase();
        for (int i = 0; i < countryCodes.size(); i++) {
            String item = countryCodes.get(i).toLowerCase();
            if (item.equals(country)) {
                countrySpinner.setSelection(i);
                break;
            }
        }

    }


    @Override
    public void onCommandStart(final CommandEvent event, final String message) {
        showProgress(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_title),
                getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
    }

    // Checks the server url and if all onboarding fields are filled
    private boolean validateInputs() {
        int errorResId = 0;


        // The first failing check wins, in this order: URL, serial, MLFB, name, location,
        // description, tenant. Only that message is shown.
        String url = serverUrl;
        if (!URLUtil.isValidUrl(url) || !URLUtil.isHttpsUrl(url)) {
            errorResId = R.string.onboarding_message_invalid_ms_url;
        } else {
            // A valid https URL is written to the item even when a later field check fails.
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
        // The tenant is required whenever useDefaultServer is false, whichever of the two server
        // fields is visible.
        if (!useDefaultServer && errorResId == 0 && (tenant == null || tenant.trim().isEmpty())) {
            errorResId = R.string.onboarding_message_tenant_missing;
        }

        if (errorResId != 0) {

            OnBoardingDialogs.showError(this, errorResId);
        } else {
            return true;
        }

        return false;
    }


    private boolean isLoggedIn() {
        return OnboardingStore.isLoggedIn();
    }


    // Starts offboarding with the registration flag of the given event
    final void handleLoginResult(BleDevice device, RegistrationEvent loginEvent) {
        // The registration flag controls both steps: server offboarding and the reset command.
        startOffboarding(device, loginEvent.isRegistered(), loginEvent.isRegistered());
    }

    // Offboards the asset on the server and/or sends the reset command to the engine
    final void startOffboarding(final BleDevice device, final boolean processOn, final boolean processOff) {

        final WaitDialog progress = new WaitDialog(this);

        final OffboardingRequest offboarding = new OffboardingRequest(getServerUrl(),
                onboardingItem.getAssetId(), this, new OffboardingRequest.Callback() {
            @Override
            public void onResult(LoginResult result) {
                progress.hide();
                switch (result) {

                    case FINISHED:
                        if (processOff) {

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // This activity is the command's listener, so success ends in
                                    // onCommandFinished, which shows the undo-changes result.
                                    new SimpleCommand(CommandType.RESET_CHANGES.getName(),
                                            device, OnBoardingV3Activity.this).send();
                                }
                            });
                        }
                        break;
                    default:
                        OnBoardingDialogs.showErrorMessage(OnBoardingV3Activity.this, getResources().getString(result.messageResId));
                        break;
                }
            }
        });

        // With processOn set, the server offboarding runs first and the reset command is sent only
        // after it returns FINISHED with processOff set. Without processOn, only the reset command
        // is sent.
        if (processOn) {
            progress.show();
            offboarding.send();
        } else {
            if (processOff) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new SimpleCommand(CommandType.RESET_CHANGES.getName(),
                                device, OnBoardingV3Activity.this).send();
                    }
                });
            }
        }
    }


    // Starts upload
    private void startUploadTask() {
        if (uploadTask == null) {
            uploadTask = new OnboardingUploadTask(sessionManager) {

                @Override
                public void onPostExecute(final LoginResult result) {

                    super.onPostExecute(result);


                    progressDialog.hide();
                    uiHandler.removeCallbacksAndMessages(null);
                    optionItems.clear();
                    // These cases are ordinal positions of LoginResult, not named constants.
                    // Reordering or inserting constants in that enum changes which branch runs for
                    // a result.
                    switch (result.ordinal()) {
                        case 0:

                            LoginHelper.clearJob(onboardingItem.getDeviceId());

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    stepAdapter.addMessage(getString(R.string.onboarding_step_3_message));
                                }
                            });




                            // compare serial numbers and mlfb
                            String oldSerialNo = onboardingItem.getSerialNumber();
                            // The adjusted values were reset to "" before upload. A non-empty
                            // adjusted value that differs from the entered one therefore comes
                            // from this upload's result.
                            String newSerialNo = onboardingItem.getAdjustedSerialNumber();
                            String oldMlfb = onboardingItem.getMlfb();
                            String newMlfb = onboardingItem.getAdjustedMlfb();

                            // adjusted serial no and mlfb
                            if ((!newSerialNo.isEmpty() && !newSerialNo.equals(oldSerialNo)) ||
                                    (!newMlfb.isEmpty() && !newMlfb.equals(oldMlfb))) {
                                if (!newSerialNo.equals(oldSerialNo) && !newSerialNo.equals(oldMlfb)) {
                                    onboardingItem.setSerialNumber(newSerialNo);
                                    onboardingItem.setMlfb(newMlfb);
                                    hideProgress();
                                    // The Smabo upload waits until the user acknowledges the
                                    // change with OK, because the dialog cannot be cancelled.
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(OnBoardingV3Activity.this);
                                    builder.r(getString(R.string.dlg_information_title));
                                    builder.f(R.drawable.ic_info_default_32dp);
                                    builder.j(String.format(getString(R.string.onboarding_message_serial_number_and_mlfb_adjusted),
                                            oldSerialNo, newSerialNo, oldMlfb, newMlfb));
                                    builder.n(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            uploadToSmabo();
                                        }
                                    });
                                    builder.setCancelable(false);
                                    builder.t();
                                    // Removing the task and clearing the field before return
                                    // allows a new upload. The return skips the shared cleanup at
                                    // the end.
                                    runningTasks.remove(this);
                                    uploadTask = null;
                                    return;
                                } else if (!newSerialNo.equals(oldSerialNo)) {
                                    onboardingItem.setSerialNumber(newSerialNo);

                                    hideProgress();
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(OnBoardingV3Activity.this);
                                    builder.r(getString(R.string.dlg_information_title));
                                    builder.f(R.drawable.ic_info_default_32dp);
                                    builder.j(String.format(getString(R.string.onboarding_message_serial_number_adjusted),
                                            oldSerialNo, newSerialNo));
                                    builder.n(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            uploadToSmabo();
                                        }
                                    });
                                    builder.setCancelable(false);
                                    builder.t();

                                }

                                if (!newSerialNo.equals(oldMlfb)) {
                                    onboardingItem.setMlfb(newMlfb);

                                    hideProgress();
                                    final AlertDialog.Builder builder = new AlertDialog.Builder(OnBoardingV3Activity.this);
                                    builder.r(getString(R.string.dlg_information_title));
                                    builder.f(R.drawable.ic_info_default_32dp);
                                    builder.j(String.format(getString(R.string.onboarding_message_mlfb_adjusted),
                                            oldMlfb, newMlfb));
                                    builder.n(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                            uploadToSmabo();
                                        }
                                    });
                                    builder.setCancelable(false);
                                    builder.t();

                                }

                                runningTasks.remove(this);
                                uploadTask = null;

                                return;

                            }

                            // With nothing adjusted, the upload to Smabo continues without asking.
                            uploadToSmabo();

                            runningTasks.remove(this);
                            uploadTask = null;
                            return;

                        case 11:
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    OnBoardingDialogs.showWarning(OnBoardingV3Activity.this, result.messageResId);

                                }
                            });

                            break;

                        case 3:
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    OnBoardingDialogs.showCreateMotorDialog(OnBoardingV3Activity.this, getString(result.messageResId,
                                            serialEdit.getText().toString(),
                                            mlfbEdit.getText().toString()), OnBoardingV3Activity.this);
                                }
                            });

                            break;
                        case 1:
                        case 2:
                        case 4:
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    OnBoardingDialogs.showError(OnBoardingV3Activity.this, result.messageResId);
                                }
                            });

                            break;
                        case 5:
                            // This branch keeps the state returned by the server and resets the
                            // option walk without showing a dialog.
                            optionIndex = 0;
                            onboardingState = result.onboardingState;

                            runningTasks.remove(this);

                            uploadTask = null;
                            return;

                        case 8:
                        case 10:
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                    OnBoardingDialogs.showErrorMessage(OnBoardingV3Activity.this,
                                            getString(result.messageResId));

                                }
                            });

                            break;
                        default:
                            if (result.code == 5) {
                                LoginHelper.clearJob(onboardingItem.getDeviceId());
                            }
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();

                                    String extra = "";
                                    if (result.errorText != null && !result.errorText.isEmpty()) {
                                        extra = result.errorText;
                                    } else if (result.code > 5) {
                                        extra = getString(R.string.onboarding_message_error_http_code, Integer.toString(result.code));
                                    }
                                    OnBoardingDialogs.showErrorMessage(OnBoardingV3Activity.this,
                                            getString(result.messageResId) + " " + extra);

                                }
                            });

                            break;
                    }


                    runningTasks.remove(this);
                    uploadTask = null;
                }
            };
            // Registered so that onDestroy can cancel it if the screen closes mid-upload.
            runningTasks.add(uploadTask);

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                }
            });

            // At 1800 ms per tick, 100 ticks give the upload about 100 × 1.8 s = 180 s before the
            // ticker calls abort().
            progressIntervalMs = 1800;
            progressRunning = true;
            progressDialog = new OnboardingProgressDialog(this);
            progressDialog.show();


            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    progressDialog.setProgress(progressDialog.getProgress() + 1);

                    if (progressRunning && progressDialog.getProgress() < 100) {
                        uiHandler.postDelayed(this, progressIntervalMs);
                    } else {
                        if (uploadTask != null) {

                            uploadTask.abort();

                        }
                    }
                }
            }, progressIntervalMs);


            // Values from the form are written to the item just before upload. The adjusted fields
            // are cleared so the comparison after upload sees only this run's changes.
            onboardingItem.setLocation(locationEdit.getText().toString().trim());
            onboardingItem.setMlfb(mlfbEdit.getText().toString().trim());
            onboardingItem.setSerialNumber(serialEdit.getText().toString().trim());
            onboardingItem.setAdjustedSerialNumber("");
            onboardingItem.setAdjustedMlfb("");
            // Requires a connected BleDevice. The firmware API version is sent along with the
            // onboarding data.
            onboardingItem.setFirmwareApiVersion(((BleDevice) MyApplication.getInstance().getDevice()).getFirmwareInfo().getApiVersion());

            uploadTask.execute(onboardingItem,
                    nameEdit.getText().toString().trim(),
                    descEdit.getText().toString().trim(),
                    countryCodes.get(countrySpinner.getSelectedItemPosition()),
                    getServerUrl(), optionItems, digitalTwin);
        }
    }

    // Processes fetched digital twin and options
    private void checkFetchComplete() {
        if (twinFetched && optionsFetched && !fetchFailed) {
            DigitalTwin twin = twinTask.getTwin();
            List<OnboardingOption> options = optionsTask.getOptions();

            // The twin is kept for the option callbacks and for the upload.
            digitalTwin = twin;

            // The twin's own option comes first, then the fetched options. showOptionDialog walks
            // this list by index.
            optionItems.add(twin.getOnboardingOption());

            for (OnboardingOption option : options) {
                optionItems.add(option);
            }

            hideProgress();

            // The flags are reset so that a later fetch has to set both again before the dialogs
            // reopen.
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

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.r(getString(R.string.onboarding_message_select_engine_option));

            // show options
            String options[] = optionItems.get(optionIndex).getOptionLabels();

            builder.setItems(options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    optionItems.get(optionIndex).select(which);

                    if (optionItems.get(optionIndex).getModelName().equals("DigitalTwinInfo")
                            && optionItems.get(optionIndex).getPropertyName().equals("electricalData")) {
                        // Electrical data stores the chosen index as it is. The operating mode
                        // below is one-based, so the first label gives 1.
                        digitalTwin.setElectricalDataIndex(which);
                    }
                    if (optionItems.get(optionIndex).getModelName().equals("OnboardingModel")
                            && optionItems.get(optionIndex).getPropertyName().equals("operatingMode")) {
                        digitalTwin.setOperatingMode(which + 1);
                    }
                    // Each choice moves on to the next option. After the last one the upload
                    // starts. The dialog cannot be cancelled, so no option can be skipped.
                    optionIndex++;
                    dialog.dismiss();
                    if (isFinishing()) {
                        return;
                    }

                    if (optionIndex >= optionItems.size()) {

                        startUploadTask();

                    } else {
                        showOptionDialog();
                    }
                }
            });
            builder.setCancelable(false);
            builder.t();
        }
    }

    private void showReloginDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.r(getString(R.string.dialog_relogin_title));

        builder.f(R.drawable.ic_info_default_32dp);
        builder.j(getString(R.string.dialog_relogin_text));

        builder.n(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                checkConnectionAndLogin();
            }
        });

        builder.setCancelable(true);

        builder.t();


    }

    // Sends EnSet data to engine and shows the upload progress
    final void sendGetEnSet(final BleDevice device, final String enSetJson) {
        // Wraps the converted EnSet as {"getEnSet": ...}.
        String jsonCmd = "{\"getEnSet\":" + new EnSetJson(enSetJson).toJson() + "}";
        new JsonRequestCommand("getEnSet", jsonCmd, device, new CommandListener() {
            @Override
            public void onCommandStart(CommandEvent event, String message) {


                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(getString(R.string.onboarding_message_upload_success_title),
                                getString(R.string.onboarding_message_upload_message));

                    }
                });
            }

            @Override
            public void onCommandFinished(CommandEvent event, String message, Object result) {


                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(getString(R.string.onboarding_message_upload_success_title),
                                getString(R.string.onboarding_message_upload_success_message));

                    }
                });


                // The success text stays for 1500 ms, then the item advances one state. The
                // finished dialog appears only on FINISHED.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();

                        if (exitedByServer) {
                            device.disconnect();

                        }
                        onboardingItem.nextState();

                        if (onboardingItem.getState() == OnboardingState.FINISHED) {
                            OnBoardingDialogs.showStepDialog(OnBoardingV3Activity.this, OnBoardingDialogs.Step.FINISHED);
                            onboardingFinished = true;
                        }
                    }
                }, 1500);
            }

            @Override
            public void onCommandError(CommandEvent event, String message, int errorResId, int errorCode) {


            }
        }).send();
    }


    // Checks the user level of the engine before sending the onboarding data
    private void uploadToSmabo() {


        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                showProgress(getString(R.string.onboarding_message_dlg_information_title),
                        getString(R.string.onboarding_message_uploading_to_smabo));

            }
        });


        final BleDevice device = (BleDevice) MyApplication.getInstance().getDevice();
        // Without a device, nothing beyond the progress message is shown.
        if (device != null) {
            if (device.isLoggedIn()) {

                SendCommand cmd = new SendCommand(device, new CommandListener() {
                    @Override
                    public void onCommandStart(CommandEvent event, String message) {
                    }

                    @Override
                    public void onCommandFinished(CommandEvent event, String message, Object result) {

                        // The user level can come back as a String or an Integer. Any other type
                        // counts as 0. A non-numeric string throws and shows the failed-fetch
                        // message.
                        if (result != null) {
                            int level = 0;
                            try {
                                if (result instanceof String) {
                                    level = Integer.parseInt((String) result);
                                } else if (result instanceof Integer) {
                                    level = (Integer) result;
                                }

                                // At least level 1 is needed before the On_Board command is sent.
                                if (level >= 1) {
                                    sendOnBoard(device);

                                } else {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            OnBoardingDialogs.showInfoDialog(OnBoardingV3Activity.this,
                                                    R.string.onboarding_message_dlg_information_title,
                                                    getString(R.string.onboarding_message_wrong_userlevel_message));

                                        }
                                    });

                                }


                            } catch (Exception e) {
                                e.printStackTrace();

                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        OnBoardingDialogs.showInfoDialog(OnBoardingV3Activity.this,
                                                R.string.onboarding_message_dlg_information_title,
                                                getString(R.string.onboarding_message_failed_fetch_userlevel_message));

                                    }
                                });

                            }
                        } else {

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    OnBoardingDialogs.showInfoDialog(OnBoardingV3Activity.this,
                                            R.string.onboarding_message_dlg_information_title,
                                            getString(R.string.onboarding_message_failed_fetch_userlevel_message));

                                }
                            });

                        }
                    }

                    @Override
                    public void onCommandError(CommandEvent event, String message, int errorResId, int errorCode) {

                    }
                });
                cmd.send();


            } else {

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        OnBoardingDialogs.showInfoDialog(OnBoardingV3Activity.this,
                                R.string.onboarding_message_dlg_information_title,
                                getString(R.string.onboarding_message_not_logged_in_message));

                    }
                });
            }
        }
    }


    // Sends the On_Board command with the onboarding data to the engine
    private void sendOnBoard(final BleDevice device) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                showProgress(getString(R.string.onboarding_message_dlg_information_title),
                        getString(R.string.onboarding_message_uploading_to_smabo));

            }
        });

        final int retryCount[] = {0};
        // Removes earlier listeners so that only one UploadCallback reacts to this upload.
        device.getUploadChannel().clearListeners();

        device.getUploadChannel().addListener(new UploadCallback(this, retryCount, device));

        final JsonRequestCommand command = new JsonRequestCommand("On_Board", onboardingItem.getOnboardCommand(), device, new CommandListener() {
            @Override
            public void onCommandStart(CommandEvent event, String message) {

                // The retry counter is shared with UploadCallback through the array and restarts
                // at 0 for each send.
                retryCount[0] = 0;

            }

            @Override
            public void onCommandFinished(CommandEvent event, String message, Object data) {

            }

            @Override
            public void onCommandError(CommandEvent event, String message, int errorResId, int errorCode) {
            }
        });


        command.send();
    }

    @Override
    protected void onConnectionChanged(boolean loginInfo) {
    }


    @Override
    public void resumeOnboarding() {

        // An item waiting in REGISTER_MS continues at step 2. Otherwise the step dialog depends on
        // whether a device is connected.
        onboardingItem = findItemByState(OnboardingState.REGISTER_MS);
        if (onboardingItem != null) {
            stepAdapter.addMessage(getString(R.string.onboarding_step_2_message));
            populateFieldsFromItem();
        } else {
            OnBoardingDialogs.Step state = (MyApplication.getInstance().getDevice() != null) ?
                    OnBoardingDialogs.Step.FETCH_EN_SERIAL : OnBoardingDialogs.Step.NO_DEVICE;
            OnBoardingDialogs.showStepDialog(this, state);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_v3_activity);
        activityContext = this;



        onboardingFinished = false;
        useDefaultServer = false;

        BleSession.init(this);

        setupToolbar();

        // The screen is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.s(true);
            actionBar.u(true);
            actionBar.t(false);

            actionBar.C(R.string.onboarding_title);
            actionBar.v(true);
            actionBar.A(R.string.onboarding_subtitle);
        }

        prefs = MyApplication.getInstance().getPreferences();

        infoRecView = (RecyclerView) findViewById(R.id.infoRecView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        infoRecView.setLayoutManager(linearLayoutManager);
        infoRecView.setItemAnimator(null);




        infoRecView.h(new DividerDecoration(this));
        stepAdapter = new StepAdapter(this);
        infoRecView.setAdapter(stepAdapter);


        // A swipe in either direction removes a step message. The list is hidden once it is empty.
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
        serialEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only a non-empty value is copied to the item when focus leaves, so clearing the
                // field keeps the stored serial. The MLFB listener below follows the same rule.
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
                final IntentIntegrator scanInt = new IntentIntegrator(OnBoardingV3Activity.this);
                scanInt.setDesiredBarcodeFormats(IntentIntegrator.c);
                scanInt.p(getString(R.string.ddt_activity_scan_prompt_engine));
                scanInt.l(0);
                scanInt.setCaptureActivity(MyCaptureActivity.class);
                scanInt.k(false);
                scanInt.j(true);
                scanInt.o(true);
                scanInt.f();
            }
        });

        msLoginButton = (Button) findViewById(R.id.btnMSLogin);
        msLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

                // The first press only reveals the form when it is hidden. No validation or upload
                // happens then.
                if (scrollContainer.getVisibility() == View.GONE) {

                    scrollContainer.setVisibility(View.VISIBLE);
                    recView.setVisibility(View.GONE);
                    return;
                }



                if (!validateInputs()) {
                    return;
                }


                if (onboardingItem != null) {
                    // An item already in UPLOAD_TO_SMABO goes straight to the Smabo upload without
                    // the server step.
                    if (onboardingItem.getState() == OnboardingState.UPLOAD_TO_SMABO) {


                        uploadToSmabo();

                        return;
                    }
                }

                if (OnboardingStore.isLoggedIn()) {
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


        // Exactly one of the three server inputs is shown. Login, validation and result handling
        // decide the mode by which field is visible.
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

                // The stored whole URL is preloaded when there is one. Otherwise the URL is built
                // from the current tenant text plus the suffix.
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

        msLoginButton.setVisibility(isLoggedIn() ? View.GONE : View.VISIBLE);
        sendButton.setVisibility(isLoggedIn() ? View.VISIBLE : View.GONE);

        recView = (RecyclerView) findViewById(R.id.recView);
        recView.setVisibility(View.GONE);

        LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(getApplicationContext());
        recView.setLayoutManager(linearLayoutManager1);
        recView.setItemAnimator(null);


        recView.h(new DividerDecoration(this));
        recAdapter = new InfoAdapter(this);
        recView.setAdapter(recAdapter);


        nameEdit = (EditText) findViewById(R.id.etName);
        descEdit = (EditText) findViewById(R.id.etDesc);
        countrySpinner = (Spinner) findViewById(R.id.spCountry);
        locationEdit = (EditText) findViewById(R.id.etLocation);
        bleNameView = (TextView) findViewById(R.id.tvBLEName);

        String[] items = getResources().getStringArray(R.array.countries);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, items);
        countrySpinner.setAdapter(adapter);

        // These codes line up with the countries array by position. Spinner positions index into
        // this list.
        countryCodes = Arrays.asList(getResources().getStringArray(R.array.countries_short));

        String lang = Locale.getDefault().getLanguage().toLowerCase();
        // Index 10 is the fallback when no short code equals the device language, e.g. "de". The
        // countries array needs more than 10 entries.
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

        scrollContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (isKeyboardShown()) {
                    hideKeyboard();
                }
                return false;
            }
        });


        runningTasks = new ArrayList<>();
        finishRequested = false;
        setScreenActive(true);
        hideKeyboard();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // finishRequested is set only when the user confirms the abort dialog. Any other way of
        // leaving advances an item still in FETCH_EN_SERIAL, so the next start does not fetch the
        // EnSet again.
        if (!finishRequested) {
            if (onboardingItem != null) {
                if (onboardingItem.getState() == OnboardingState.FETCH_EN_SERIAL) {
                    onboardingItem.nextState();
                }
            }
        }

        // Saves the edited form into the item and persists the whole list. sessionList is then
        // cleared so that onStart reloads it from the store.
        if (onboardingItem != null) {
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

        // Cancels every task still registered, interrupting if running. Each task also removes
        // itself in onPostExecute or onCancelled, so the list only holds live tasks. Exceptions
        // from cancel are ignored so that one failure does not stop the loop.
        while (!runningTasks.isEmpty()) {
            AsyncTask task = runningTasks.remove(0);
            try {
                task.cancel(true);
            } catch (Exception e) {
            }
        }

        final BleDevice device = (BleDevice) MyApplication.getInstance().getDevice();
        if (device != null) {
            // Pairs with addStateListener in onStart, so a finished screen gets no more GATT state
            // callbacks.
            device.removeStateListener(this);
        }
    }


    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        checkConnectionAndOpenCreateMotor();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // The result data is reset on every return. Only a scan sets it again.
        activityResultReceived = true;
        activityResultData = null;

        if (requestCode == RC_MS_LOGIN) {
            setScreenActive(true);
            hideKeyboard();
            if (resultCode == Activity.RESULT_OK) {
                // Login successful
                OnboardingStore.setLoggedIn(true);

                // The value of whichever login field is visible is stored. onStart uses it to
                // restore and lock that field.
                if (tenantEdit.getVisibility() == View.VISIBLE) {
                    OnboardingStore.setTenant(tenantEdit.getText().toString());
                }

                if (wholeUrlEdit.getVisibility() == View.VISIBLE) {
                    OnboardingStore.setUrl(wholeUrlEdit.getText().toString());
                }

                if (useDefaultServer) {
                    OnboardingStore.setUrl(mspUrlView.getText().toString());
                }


                msLoginButton.setVisibility(View.GONE);
                sendButton.setVisibility(View.VISIBLE);

                if (!useDefaultServer) {
                    tenantEdit.setEnabled(false);
                    wholeUrlEdit.setEnabled(false);
                }

                // Set from the pending-job dialog, this continues the job once the login has
                // succeeded.
                if (resumeFlow) {

                    runServerFetchTask();


                }
            } else {
                // A failed or cancelled login clears the session and unlocks the server fields for
                // another try.
                OnboardingStore.logout();

                hideProgress();

                OnBoardingDialogs.showInfoDialogFromRes(this,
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
                activityResultData = scanRes.a();
                if (scanRes.a() != null) {


                    String content = scanRes.a();
                    String serial = "";
                    String mlfb = "";


                    try {
                        String toFind = "+S";
                        // The serial is the text after "+S" up to the next "+". The MLFB is the
                        // text after the first "1P" anywhere in the content. Example:
                        // "X+SAB1+1PM2+Z" gives serial "AB1" and MLFB "M2".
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

                        // A missing marker leaves its value "", and that empty value still
                        // overwrites the item and the field.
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

            if (resultCode == Activity.RESULT_CANCELED) {
                new AlertDialog.Builder(this)
                        .r(getString(R.string.onboarding_message_dlg_cancel_create_motor_dialog_title))
                        .j(getString(R.string.onboarding_message_dlg_cancel_create_motor_dialog_message))
                        .f(R.drawable.ic_warning_old)
                        .k(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                dialog.cancel();

                            }
                        })
                        .a().show();
            }


            if (resultCode == Activity.RESULT_OK) {

                String serialNo = "";
                String mlfbNo = "";
                // Values from the create-motor page are URL-decoded. A missing extra throws, is
                // ignored, and leaves both fields as they were.
                try {
                    serialNo = URLDecoder.decode(data.getExtras().
                            getString("SERIAL_NUMBER"), "UTF-8");
                    mlfbNo = URLDecoder.decode(data.getExtras().
                            getString("MLFB"), "UTF-8");
                } catch (Exception e) {

                }

                // Empty results do not overwrite the fields.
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
            if (!onboardingFinished) {
                new AlertDialog.Builder(this)
                        .r(getString(R.string.onboarding_message_dlg_cancel_dialog_title))
                        .j(getString(R.string.onboarding_message_dlg_cancel_dialog_message))
                        .f(R.drawable.ic_question)
                        .n(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Marks a deliberate abort so that onDestroy does not advance the
                                // item.
                                finishRequested = true;
                                dialog.dismiss();
                                finish();
                            }
                        })
                        .k(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .a().show();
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
        if (!onboardingFinished) {
            new AlertDialog.Builder(this)
                    .q(R.string.onboarding_message_dlg_cancel_dialog_title)
                    .i(R.string.onboarding_message_dlg_cancel_dialog_message)
                    .f(R.drawable.ic_question)
                    .setCancelable(false)
                    .n(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finishRequested = true;
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .k(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .a().show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }


    @Override
    protected void onStart() {
        super.onStart();

        boolean needsFetching = false;
        // The list is loaded only when absent, i.e. on first start or after onDestroy cleared it.
        if (sessionList == null) {
            sessionList = OnboardingStore.loadOnboardingList(this);
        }

        final BleDevice device = (BleDevice) MyApplication.getInstance().getDevice();
        if (device != null) {
            device.addStateListener(this);

            loginStarted = false;
            if (onboardingItem == null) {
                // Items are keyed by the device's BLE address. A known item restores its fields
                // and step message.
                onboardingItem = sessionList.findByDeviceId(device.getAddress());
                if (onboardingItem != null) {
                    populateFieldsFromItem();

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

                    bleNameView.setText(device.getName());
                    msLoginButton.setVisibility(isLoggedIn() ? View.GONE : View.VISIBLE);
                    sendButton.setVisibility(isLoggedIn() ? View.VISIBLE : View.GONE);


                    stepAdapter.addMessage(getString(R.string.onboarding_step_1_message));
                    serverUrl = withTrailingSlash(
                            prefs.getString("PREF_KEY_DEFAULT_SERVER", ""));

                    // start fetching the EnSet
                    fetchSerialFromSmabo();

                    needsFetching = true;


                }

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

            finish();
            exitedByServer = true;


            if (sessionList.isEmpty()) {
                finish();

            } else {

                msLoginButton.setVisibility(isLoggedIn() ? View.GONE : View.VISIBLE);
                sendButton.setVisibility(isLoggedIn() ? View.VISIBLE : View.GONE);
                loginStarted = true;

                OnBoardingDialogs.showResumeDialog(this, sessionList.findByState(OnboardingState.REGISTER_MS));
                resumeOnboarding();
            }
        }

        // When the EnSet fetch was started, the job dialog is opened at the end of the EnSet →
        // SyCfg → FaSet chain instead. This check keeps it from being offered twice.
        if (!needsFetching && device != null) {
            showJobIdFoundDialog();
        }

    }

    @Override
    public void onCommandFinished(CommandEvent event, String message, Object result) {
        // Reached when a command that uses this activity as listener finishes, such as the reset
        // sent during offboarding.
        AppConfig.undoChangesPending = false;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();

                new AlertDialog.Builder(OnBoardingV3Activity.this)
                        .r(getString(R.string.undo_changes_progress_title))
                        .j(getString(R.string.undo_changes_success))
                        .f(R.drawable.ic_info_default_32dp)
                        .n(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (!isFinishing()) {
                                    hideProgress();
                                }
                            }
                        })
                        .a().show();
            }
        });
    }

    @Override
    public void onCommandError(CommandEvent event, String message, int errorResId, int errorCode) {
    }

    @Override
    public void onStateChange(GattClient gattService, GattClient.State newState,
                              GattClient.State oldState) {
        // Losing the BLE connection closes the screen after hiding any progress dialog.
        switch (newState) {
            case DISCONNECTING:
            case DISCONNECTED:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        finish();
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(GattClient gattService, int errorCode) {

    }
}
