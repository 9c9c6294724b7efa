/*
 * Removes a connected device's asset from its cloud registration and resets the device itself. On
 * creation it reads the device's onboarding data with the On_Board command, and that result
 * triggers a getEnSet read, so asset and motor fields fill in order. If no session exists, the
 * login button opens a web view for result, and a successful result swaps it for the offboard
 * button. Offboarding checks session rights, calls SessionManager.offboardAsset, and after cloud
 * success writes OFFBOARD to the device. The fields parsed from the device (clientId,
 * registrationUrl and others) are shared state that the login and offboard paths read later.
 */
package com.siemens.configapp.activity.offboarding;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.JsonReader;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.siemens.lib_ble_v2.BleCommand;
import com.siemens.lib_ble_v2.BleDevice;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.ConnectionListener;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ObjectCallback;
import com.siemens.lib_ble_v2.ResultCallback;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.MyApplication;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.onboarding.OnBoardingV3LoginActivityWebView;
import com.siemens.configapp.data.OnboardingStore;

import app.galrino.CookieStore;
import app.galrino.SessionManager;
import app.helper.DialogHelper;
import app.motor.AgentRegistration;
import app.network.ErrorCallback;
import app.network.RequestListener;
import app.ui.ReplacementProgressDialog;
import regulatory.InactivityTimer;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class OffBoardingActivity extends BaseActivity implements ConnectionListener
{
	/**
	 * Request code for the login web view; onActivityResult acts only on results carrying this
	 * code.
	 */
	public static final int RC_MS_LOGIN = 2001;

	// UI details
	private LinearLayout msphUrlLayout;

	private TextView wholeUrlLabel;
	private EditText wholeUrlField;

	private TextView tenantLabel;
	private EditText tenantInputField;

	private LinearLayout assetDataLayout;
	private LinearLayout motorDataLayout;

	private EditText assetNameField;
	private EditText tenantField;
	private EditText serialNumberField;
	private EditText mlfbField;

	private Button msLoginButton;
	private Button offboardButton;

	private ScrollView scrollView;

	// Data from SMABO
	private String assetName = null;
	/**
	 * These values come from the device's JSON in onCommandResult. registrationUrl can also be
	 * filled from typed input when the login button is pressed.
	 */
	private String tenant = null;
	private String serialNumber = null;
	private String mlfb = null;
	private String clientId = null;
	private String registrationUrl = null;

	private final Handler uiHandler = new Handler();

	/**
	 * Created anew in each startOffboarding call. The offboarding request's progress callbacks
	 * write percent values into it.
	 */
	private ReplacementProgressDialog progressDialog;

	/**
	 * Categories passed to reportError from the create, login and offboard paths.
	 */
	private enum ErrorCode
	{

		/** no client ID found */
		CLIENT_ID_MISSING,

		/** connection lost */
		CONNECTION_LOST,

		/** no URL for login url */
		URL_MISSING

	}

	// Connection to the Smabo
	private BleDevice connection;

	/**
	 * Runs off the main thread through AsyncTask.execute. It first checks that a name lookup
	 * works, then builds and checks the login URL, and posts one of three outcomes to the handler:
	 * a no-internet message, an invalid-URL message, or the login web view. Both message outcomes
	 * dismiss the progress dialog. The web view outcome leaves it open, and onActivityResult
	 * dismisses it.
	 */
	private void startGalrinoLogin()
	{
		// An array is used because the anonymous Runnable cannot assign captured locals, but it
		// can write their elements. Index 0 records that the lookup returned, and index 1 decides
		// the outcome below.
		final boolean[] inetWorks = new boolean[] { false, false };
		AsyncTask.execute(new Runnable() {

			@Override
			public void run()
			{
				// Up to three attempts. Each failure sleeps 250 ms, so three failed lookups add
				// 750 ms of pauses before the no-internet message is posted.
				int findHostTry = 0;
				while (findHostTry < 3)
				{
					final InetAddress addr;
					try
					{
						addr = InetAddress.getByName("www.siemens.com");
						inetWorks[0] = true;
						inetWorks[1] = addr != null && !addr.equals("");
						break;
					}
					catch (final UnknownHostException e)
					{
						inetWorks[0] = false;
						inetWorks[1] = false;
						e.printStackTrace();
						try
						{
							Thread.sleep(250);
						}
						catch (final InterruptedException e1)
						{
							e1.printStackTrace();
						}
					}
					findHostTry++;
				}
				// Still false only if every attempt threw UnknownHostException.
				if (!inetWorks[1])
				{
					handler.post(new Runnable() {
						public void run()
						{
							dismissProgressDialog();
							DialogHelper.showMessage(OffBoardingActivity.this, R.string.onboarding_message_no_internet_connection);
						}
					});
				}
				else
				{
					String mphUrl = registrationUrl;

					if (mphUrl != null && !mphUrl.startsWith("https://")) mphUrl = "https://" + mphUrl;

					if (mphUrl == null || mphUrl.isEmpty())
					{
						reportError(ErrorCode.URL_MISSING);
					}

					// If the string cannot be parsed, url stays null and host stays "". No suffix
					// then matches, so the invalid-URL message is shown.
					URL url = null;

					try
					{
						url = new URL(mphUrl);
					}
					catch (final MalformedURLException e)
					{

					}
					String host = "";
					if (url != null) host = url.getHost();
					boolean isGalrino = false;
					// Each suffix starts with a dot, so a subdomain is required.
					// "acme.eu1.galrino.io" passes, but "eu1.galrino.io" alone does not.
					if (host.endsWith(".eu1.galrino.io") || host.endsWith(".eu2.galrino.io") || host.endsWith(".cn1.galrino-in.cn")) isGalrino = true;
					// cn1-cert hosts are not accepted as login hosts
					if (host.endsWith(".eu1.galrino.io") || host.endsWith(".cn1.galrino-in.cn") || host.endsWith(".cn1-cert.galrino-in.cn"))
					{
					}
					// All three checks must pass: a valid URL, an https scheme, and an accepted
					// host suffix.
					if (URLUtil.isValidUrl(mphUrl) && URLUtil.isHttpsUrl(mphUrl) && isGalrino)
					{
						final String finalUrl = mphUrl;
						handler.post(new Runnable() {
							@Override
							public void run()
							{
								new CookieStore().clear();

								final Intent intent = new Intent(OffBoardingActivity.this, OnBoardingV3LoginActivityWebView.class);
								intent.putExtra("MS_URL", finalUrl);
								// While noTimer is true, touches on the scroll view no longer
								// reset the inactivity timer. onActivityResult clears the flag and
								// restarts the timeout when the web view returns.
								OffBoardingActivity.this.noTimer = true;
								InactivityTimer.getInstance().stopTimeout();
								startActivityForResult(intent, RC_MS_LOGIN);

							}
						});

					}
					else
					{
						handler.post(new Runnable() {
							public void run()
							{
								dismissProgressDialog();
								DialogHelper.showMessage(OffBoardingActivity.this, R.string.onboarding_message_invalid_ms_url);
							}
						});
					}

				}
			}
		});

	}

	/**
	 * The session is checked before offboarding. Only a valid session continues to
	 * startOffboarding. Any other result swaps the offboard button back to the login button and
	 * asks the user to log in again.
	 */
	private void verifyLoginAndOffboard()
	{
		// This dialog is dismissed in onResult on the UI thread, whichever way the rights check
		// ends.
		showProgressDialogWithMessage(getString(R.string.dialog_check_login_message));
		SessionManager.checkRightsThenRun(new ErrorCallback() {
			@Override
			public void onFinished()
			{
				onResult(true);
			}

			@Override
			public void onError(app.network.ErrorCode errorCode)
			{
				onResult(false);
			}

			// Both callback outcomes end here, so dismissal and branching are written once.
			private void onResult(boolean loginValid)
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						dismissProgressDialog();
					}
				});
				// This branch runs on the callback's thread, so view changes go through
				// runOnUiThread.
				if (loginValid)
				{
					// Cloud offboarding starts only after a successful rights check.
					startOffboarding();
				}
				else
				{
					runOnUiThread(new Runnable() {
						public void run()
						{
							offboardButton.setVisibility(View.GONE);
							msLoginButton.setVisibility(View.VISIBLE);
						}
					});
					// The dialog's OK button calls startGalrinoLogin again. Cancelling it leaves
					// the login button visible for a manual retry.
					showReloginDialog();

				}

			}
		});
	}

	/**
	 * Queues dismissProgressDialog to the handler, then shows a fresh progress dialog for the
	 * cloud request. On cloud success the device command follows through sendOffboard. On failure
	 * the error code selects which dialog explains it.
	 */
	private void startOffboarding()
	{
		progressDialog = new ReplacementProgressDialog(this);
		handler.post(new Runnable() {
			public void run()
			{
				dismissProgressDialog();
			}
		});
		progressDialog.show();
		// The box's serial number identifies the agent next to its client ID.
		SessionManager.offboardAsset(new AgentRegistration(clientId, (String) DeviceParameter.SERIAL_NUMBER.getValue()),
				new RequestListener() {
					@Override
					public void onFinished()
					{
					}

					// Called when the cloud offboarding has succeeded.
					@Override
					public void onStart()
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								progressDialog.hide();
							}
						});
						sendOffboard();
					}

					@Override
					public void onError(final app.network.ErrorCode errorCode)
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								progressDialog.hide();
							}
						});
						// NOT_FOUND is the only case that lets the user continue. Its negative
						// button still sends OFFBOARD, so the device is reset even though the
						// cloud had no matching asset. The other cases only offer OK.
						switch (errorCode)
						{
							case NOT_FOUND:
								handler.post(new Runnable() {
									public void run()
									{
										dismissProgressDialog();
										AlertDialog dialogAlert;
										AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(OffBoardingActivity.this);
										dialogBuilder.setTitle(getString(R.string.onboarding_message_dlg_information_title));
										dialogBuilder.setMessage(R.string.offboarding_message_error_asset_not_found);
										dialogBuilder.setCancelable(false);
										dialogBuilder.setIcon(R.drawable.ic_warning_old);
										dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id)
											{
												dialog.dismiss();
											}
										});
										dialogBuilder.setNegativeButton(R.string.offboarding_activity_offboard_anyways, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id)
											{
												dialog.dismiss();
												sendOffboard();
											}
										});
										dialogAlert = dialogBuilder.show();
									}
								});
								break;
							case NOT_AUTHORIZED:
								handler.post(new Runnable() {
									public void run()
									{
										dismissProgressDialog();
										AlertDialog dialogAlert;
										AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(OffBoardingActivity.this);
										dialogBuilder.setTitle(getString(R.string.offboarding_activity_error_title));
										dialogBuilder.setMessage(R.string.offboarding_message_error_not_authorized);
										dialogBuilder.setCancelable(false);
										dialogBuilder.setIcon(R.drawable.ic_warning);
										dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id)
											{
												dialog.dismiss();
											}
										});
										dialogAlert = dialogBuilder.show();
									}
								});
								break;
							case UPDATE_APP:
								handler.post(new Runnable() {
									public void run()
									{
										dismissProgressDialog();
										AlertDialog dialogAlert;
										AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(OffBoardingActivity.this);
										dialogBuilder.setTitle(getString(R.string.offboarding_activity_error_title));
										dialogBuilder.setMessage(R.string.onboarding_message_error_update_app);
										dialogBuilder.setCancelable(false);
										dialogBuilder.setIcon(R.drawable.ic_warning);
										dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id)
											{
												dialog.dismiss();
											}
										});
										dialogAlert = dialogBuilder.show();
									}
								});
								break;
							case INTERNAL_ERROR:
								handler.post(new Runnable() {
									public void run()
									{
										dismissProgressDialog();
										AlertDialog dialogAlert;
										AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(OffBoardingActivity.this);
										dialogBuilder.setTitle(getString(R.string.offboarding_activity_error_title));
										dialogBuilder.setMessage(R.string.offboarding_message_error_internal_server_error);
										dialogBuilder.setCancelable(false);
										dialogBuilder.setIcon(R.drawable.ic_warning);
										dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id)
											{
												dialog.dismiss();
											}
										});
										dialogAlert = dialogBuilder.show();
									}
								});
								break;
							// Any other code shows its own message if it has one, and falls back
							// to the general wizard error text otherwise.
							default:
								handler.post(new Runnable() {

									public void run()
									{
										dismissProgressDialog();
										DialogHelper.showErrorMessage(OffBoardingActivity.this, errorCode.message != null
												? errorCode.message : getString(R.string.wizard_error_general_message));
									}

								});

						}
					}

					// Forwards the request's percent value to the progress dialog on the UI
					// thread.
					@Override
					public void onProgress(final int percentCompleted)
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								progressDialog.setProgress(percentCompleted);
							}
						});

					}

				});
	}

	/**
	 * Writes OFFBOARD to the device. Its confirmation arrives in onCommandResult.
	 */
	private void sendOffboard()
	{
		// Without a device the box's part fails as a box error does.
		if (connection == null) {
			runOnUiThread(new Runnable() {
				public void run()
				{
					dismissProgressDialog();
					DialogHelper.showErrorMessage(OffBoardingActivity.this, getString(R.string.wizard_error_general_message));
				}
			});
			return;
		}
		// On success the confirmation is routed into onCommandResult under the OFFBOARD name with
		// a null result. The OFFBOARD branch there never reads the result, so null is fine.
		connection.offboard(new ResultCallback() {
			@Override
			public void onSuccess()
			{
				onCommandResult(BleCommand.OFFBOARD.getName(), null);
			}

			@Override
			public void onError(BleError bleError)
			{
				runOnUiThread(new Runnable() {
					public void run()
					{
						dismissProgressDialog();
						DialogHelper.showErrorMessage(OffBoardingActivity.this, getString(R.string.wizard_error_general_message));
					}
				});
			}
		});
	}

	/**
	 * Reads one group from the device. The start and the answer are passed to onCommandStart and
	 * onCommandResult with the command name.
	 */
	private void sendCommand(final String command)
	{
		// Needs a non-null connection; onCreate only calls this after checking for one. onComplete
		// opens the fetch dialog, and onResult hands the device's answer on for parsing.
		connection.getConnection().sendStringQueued(command, true, new ObjectCallback() {
			@Override
			public void onComplete()
			{
				onCommandStart(command);
			}

			@Override
			public void onResult(Object result)
			{
				onCommandResult(command, result);
			}
		});
	}

	private void reportError(ErrorCode c)
	{
		switch (c)
		{
			case CONNECTION_LOST:
				break;

			case URL_MISSING:
				break;

			case CLIENT_ID_MISSING:
				break;
		}
	}

	/**
	 * Read in onCreate to choose which of the two buttons shows, and in onStart to lock the URL
	 * inputs.
	 */
	private boolean isLoggedIn()
	{
		return SessionManager.isLoggedIn2();
	}

	@Override
	protected void onConnectivityChanged(boolean isConnected)
	{}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offboarding_activity);

		initViews();

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setTitle(R.string.offboarding_activity_title);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setSubtitle(R.string.offboarding_activity_subtitle);
		}
		// These lookups must run before the listeners below and before onStart, which reads the
		// same fields.
		assetNameField = (EditText) findViewById(R.id.tfAssetName);
		tenantField = (EditText) findViewById(R.id.tfTenant);
		serialNumberField = (EditText) findViewById(R.id.tfSerialNumber);
		mlfbField = (EditText) findViewById(R.id.tfMlfb);

		msLoginButton = (Button) findViewById(R.id.btnMSLogin);
		offboardButton = (Button) findViewById(R.id.btnOffboard);

		wholeUrlField = (EditText) findViewById(R.id.etWholeUrl3);
		tenantInputField = (EditText) findViewById(R.id.etTenant2);
		wholeUrlLabel = (TextView) findViewById(R.id.lblWholeUrl3);
		tenantLabel = (TextView) findViewById(R.id.lblTenant2);
		assetDataLayout = (LinearLayout) findViewById(R.id.llAssetData);
		motorDataLayout = (LinearLayout) findViewById(R.id.llMotorData);
		msphUrlLayout = (LinearLayout) findViewById(R.id.llMsphUrl);

		tenantInputField.setText("");

		tenantInputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				if (!hasFocus)
				{
					if (tenantInputField.getText() != null && tenantInputField.getText().toString().isEmpty())
					{
						tenantInputField.setText("");
					}
				}
			}
		});

		wholeUrlField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				if (!hasFocus)
				{
					// An empty whole-URL field is refilled on losing focus with the scheme and
					// path suffix, leaving the tenant part blank.
					if (wholeUrlField.getText() != null && wholeUrlField.getText().toString().isEmpty())
					{
						wholeUrlField.setText("https://" + AppConfig.DEFAULT_MSPH_PATH_SUFFIX);
					}
				}
			}
		});

		final View.OnLongClickListener enableWholeUrlFeature = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view)
			{
				tenantLabel.setVisibility(View.GONE);
				tenantInputField.setVisibility(View.GONE);
				String tenant = "";
				if (tenantInputField.getText().toString() != null && !tenantInputField.getText().toString().isEmpty())
				{
					tenant = tenantInputField.getText().toString();
				}
				String initUrl = "https://" + tenant + AppConfig.DEFAULT_MSPH_PATH_SUFFIX;
				wholeUrlField.setText(initUrl);
				wholeUrlLabel.setVisibility(View.VISIBLE);
				wholeUrlField.setVisibility(View.VISIBLE);
				return true;
			}
		};
		tenantInputField.setLongClickable(true);
		tenantLabel.setLongClickable(true);
		tenantInputField.setOnLongClickListener(enableWholeUrlFeature);
		tenantLabel.setOnLongClickListener(enableWholeUrlFeature);

		// The two buttons are always set to opposite visibility. Later swaps in this class keep
		// exactly one of them visible.
		msLoginButton.setVisibility(isLoggedIn() ? View.GONE : View.VISIBLE);
		offboardButton.setVisibility(isLoggedIn() ? View.VISIBLE : View.GONE);

		msLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				// A registration URL read from the device takes precedence over typed input. If
				// both input fields are visible, the tenant wins because it is assigned last. The
				// tenant form has no scheme; startGalrinoLogin adds one.
				if (registrationUrl == null || registrationUrl.isEmpty())
				{
					if (wholeUrlField.getVisibility() == View.VISIBLE)
					{
						registrationUrl = wholeUrlField.getText().toString();
					}
					if (tenantInputField.getVisibility() == View.VISIBLE)
					{
						registrationUrl = tenantInputField.getText().toString() + AppConfig.DEFAULT_MSPH_PATH_SUFFIX;
					}
				}
				// startGalrinoLogin dismisses this dialog on its failure outcomes; otherwise
				// onActivityResult dismisses it.
				showProgressDialogWithMessage(getString(R.string.onboarding_dlg_login_message_prepare));
				startGalrinoLogin();
			}
		});

		offboardButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{

				if (clientId == null || clientId.isEmpty()) reportError(ErrorCode.CLIENT_ID_MISSING);

				if (registrationUrl == null || registrationUrl.isEmpty()) reportError(ErrorCode.URL_MISSING);

				verifyLoginAndOffboard();
			}

		});

		// With no connected device no data is read, the fields stay empty, and a later
		// sendOffboard shows the general error.
		connection = MyApplication.getInstance().getConnectedDevice();
		if (connection == null) reportError(ErrorCode.CONNECTION_LOST);

		// Starts the read chain. The On_Board result itself sends getEnSet, so the two reads never
		// overlap.
		if (connection != null) sendCommand(BleCommand.On_Board.getName());

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		// Clicks and touches on the scroll view restart the inactivity timer unless the login web
		// view is open. The touch listener returns false so that scrolling still works.
		scrollView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!noTimer) InactivityTimer.getInstance().reset();
			}
		});
		scrollView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				if (!noTimer) InactivityTimer.getInstance().reset();
				return false;
			}
		});
		// Each creation re-arms the inactivity timer with the flag cleared.
		noTimer = false;
		InactivityTimer.getInstance().reset();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
			// Handler on the logo for backward navigation
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// onStart also runs when the login web view returns. Inputs are locked whenever a session
		// exists, and the stored login method chooses which input shows the stored target.
		if (isLoggedIn())
		{
			wholeUrlField.setEnabled(false);
			tenantInputField.setEnabled(false);
			// login type 2: logged in with a tenant
			if (OnboardingStore.getLoginMethod() == 2)
			{
				tenantInputField.setText(OnboardingStore.getLoginTarget());
				tenantInputField.setEnabled(false);
			}
			// login type 1: logged in with a whole URL
			if (OnboardingStore.getLoginMethod() == 1)
			{
				wholeUrlField.setText(OnboardingStore.getLoginTarget());
				wholeUrlField.setEnabled(false);
				// Login method 1 gives the same layout as the long-press switch, but with the
				// field disabled.
				tenantInputField.setVisibility(View.GONE);
				wholeUrlLabel.setVisibility(View.VISIBLE);
				tenantLabel.setVisibility(View.GONE);
				wholeUrlField.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Results for other request codes are passed to the superclass only.
		if (requestCode == RC_MS_LOGIN)
		{
			dismissProgressDialog();
			noTimer = false;
			InactivityTimer.getInstance().startTimeout();
			if (resultCode == RESULT_OK)
			{
				// Stores the target that was used. A device-provided registrationUrl comes first.
				// Otherwise the visible input is used, and if both inputs are visible the whole
				// URL wins because it is set last, which is the opposite order to the login
				// button's handler.
				if (registrationUrl != null && !registrationUrl.isEmpty())
				{
					SessionManager.setTenantOrOnboardingUrl(registrationUrl);
				}
				else
				{
					if (tenantInputField.getVisibility() == View.VISIBLE) SessionManager.setTenantOrOnboardingUrl(tenantInputField.getText().toString());
					if (wholeUrlField.getVisibility() == View.VISIBLE) SessionManager.setTenantOrOnboardingUrl(wholeUrlField.getText().toString());
				}
				msLoginButton.setVisibility(View.GONE);
				offboardButton.setVisibility(View.VISIBLE);
			}
			else
			{
				// Any result other than RESULT_OK, including backing out of the web view, ends the
				// session.
				SessionManager.logout();
				dismissProgressDialog();
				DialogHelper.showInfo(this, R.string.dlg_information_title, R.string.onboarding_login_failed_msg);
			}
		}
	}

	@Override
	public void onDisconnected()
	{
	}

	@Override
	public void onLoginFinished()
	{
	}

	/**
	 * Only the disconnecting and disconnected states react; every other state is ignored. The
	 * dialog's OK button closes the activity. The dialog is cancellable by default, and dismissing
	 * it that way keeps the activity open.
	 */
	@Override
	public void onStateChanged(ConnectionListener.ConnectionState newState, ConnectionListener.ConnectionState prevState)
	{
		switch (newState)
		{
			case DISCONNECTING:
			case DISCONNECTED:
				runOnUiThread(new Runnable() {
					public void run()
					{
						dismissProgressDialog();
						AlertDialog dialogAlert;
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(OffBoardingActivity.this);
						dialogBuilder.setTitle(getString(R.string.ble_error_title));
						dialogBuilder.setMessage(getString(R.string.ble_error_msg_connection_timeout));
						dialogBuilder.setIcon(R.drawable.ic_warning_old);
						dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id)
							{
								// The guard stops a second finish call when the activity is
								// already closing.
								if (!isFinishing())
								{
									dismissProgressDialog();
									finish();
								}
							}
						});
						dialogAlert = dialogBuilder.create();
						dialogAlert.show();
					}
				});
				break;
			default:
				break;

		}
	}

	/**
	 * The command name is not used, so both device reads show the same message. The getEnSet
	 * branch of onCommandResult dismisses it.
	 */
	private void onCommandStart(String command)
	{
		showProgressDialogWithMessage(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));

	}

	/**
	 * Dispatches on the command name through three separate checks, and only one of them can match
	 * a given name. Device reads carry a JSON string in result; OFFBOARD carries null.
	 */
	private void onCommandResult(String command, Object result)
	{

		if (command.equals(BleCommand.On_Board.getName()))
		{
			// Load App Info
			final JsonReader reader = new JsonReader(new StringReader((String) result));
			try
			{
				// The expected shape is an outer object whose first member holds the data object,
				// for example {"x":{"clientId":"c1","tenant":"t"}}. The first member's name is
				// read and discarded. Unknown keys are skipped with skipValue, so their values may
				// be of any JSON type.
				reader.beginObject();
				reader.nextName();

				reader.beginObject();
				while (reader.hasNext())
				{
					final String name = reader.nextName();
					switch (name)
					{
						case "clientId":
							clientId = reader.nextString();
							break;
						case "assetName":
							assetName = reader.nextString();
							break;
						case "tenant":
							tenant = reader.nextString();
							break;
						case "registrationUrl":
							registrationUrl = reader.nextString();
							break;
						default:
							reader.skipValue();
							break;
					}

				}
				reader.endObject();
				reader.endObject();
			}
			catch (final IOException e)
			{
				// Values parsed before the exception are kept, and the screen update below still
				// runs with them.
				e.printStackTrace();
			}

			runOnUiThread(new Runnable() {
				public void run()
				{
					if (assetName != null)
					{
						assetNameField.setText(assetName);
					}
					if (tenant != null)
					{
						tenantField.setText(tenant);
					}
					// If the device holds a registration URL, the asset data is shown and checked
					// against the current login. Otherwise the manual URL entry area is shown.
					if (registrationUrl != null && !registrationUrl.isEmpty())
					{
						// check if the user's account fits...
						assetDataLayout.setVisibility(View.VISIBLE);

						boolean handleAssetNotFound = false; // make sure user is logged in on correct tenant...
						// login type 2: logged in with a tenant
						if (OnboardingStore.getLoginMethod() == 2)
						{
							String generatedUrl = "https://" + OnboardingStore.getLoginTarget() + AppConfig.DEFAULT_MSPH_PATH_SUFFIX;
							if (!registrationUrl.equals(generatedUrl))
							{
								handleAssetNotFound = true;
							}
						}

						// login type 1: logged in with a whole URL
						if (OnboardingStore.getLoginMethod() == 1)
						{
							// Login method 1 compares the stored whole URL directly with the
							// device's URL.
							if (registrationUrl.equals(OnboardingStore.getLoginTarget()))
							{
								handleAssetNotFound = false;
							}
							else
							{
								handleAssetNotFound = true;
							}
						}

						// Yes ends the session and shows the login button again. No keeps the
						// current session and buttons.
						if (handleAssetNotFound)
						{
							new AlertDialog.Builder(OffBoardingActivity.this).setTitle(getString(R.string.offboarding_activity_wrong_tenant_title))
									.setMessage(getString(R.string.offboarding_activity_wrong_tenant_message)).setIcon(R.drawable.ic_info_default_32dp)
									.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id)
										{
											SessionManager.logout();
											offboardButton.setVisibility(View.GONE);
											msLoginButton.setVisibility(View.VISIBLE);
										}
									}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id)
										{

										}
									}).create().show();
						}
					}
					else
					{
						tenantInputField.setText("");
						msphUrlLayout.setVisibility(View.VISIBLE);
					}

				}
			});
			// Sent from within the On_Board handling, after the screen update is queued, which
			// keeps the two reads in sequence.
			sendCommand(BleCommand.getEnSet.getName());
		}
		if (command.equals(BleCommand.getEnSet.getName()))
		{
			// Load Motor info
			final JsonReader reader = new JsonReader(new StringReader((String) result));
			try
			{
				reader.beginObject();
				reader.nextName();

				reader.beginObject();
				while (reader.hasNext())
				{
					final String name = reader.nextName();
					switch (name)
					{
						case "SerialNumber":
							serialNumber = reader.nextString();
							break;
						case "MLFB":
							mlfb = reader.nextString();
							break;
						default:
							// other values are read and ignored
							reader.nextString();
							break;
					}

				}
				reader.endObject();
				reader.endObject();
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}

			runOnUiThread(new Runnable() {
				public void run()
				{
					if (mlfb != null)
					{
						mlfbField.setText(mlfb);

					}
					if (serialNumber != null)
					{
						serialNumberField.setText(serialNumber);
					}
					// The motor section appears only once both values have arrived.
					if (serialNumber != null && mlfb != null)
					{
						motorDataLayout.setVisibility(View.VISIBLE);
					}

					// Closes the fetch dialog that onCommandStart opened.
					dismissProgressDialog();
				}
			});
		}
		if (command.equals(BleCommand.OFFBOARD.getName()))
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					// The onboarded flag is cleared only after the device confirms OFFBOARD, not
					// on cloud success alone.
					AppConfig.onboarded = false;
					dismissProgressDialog();
					AlertDialog dialogAlert;
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(OffBoardingActivity.this);
					dialogBuilder.setTitle(getString(R.string.offboarding_successful_title));
					dialogBuilder.setMessage(getString(R.string.offboarding_successful_message));
					dialogBuilder.setIcon(R.drawable.ic_info_default_32dp);
					dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							if (!isFinishing())
							{
								dismissProgressDialog();
								finish();
							}
						}
					});
					dialogAlert = dialogBuilder.create();
					dialogAlert.show();

				}
			});


		}
	}

	/**
	 * Offered when the rights check fails.
	 */
	private void showReloginDialog()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(OffBoardingActivity.this);
		builder.setTitle(getString(R.string.dialog_relogin_title));
		builder.setIcon(R.drawable.ic_info_default_32dp);
		builder.setMessage(getString(R.string.dialog_relogin_text));

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				startGalrinoLogin();
			}
		});
		builder.setCancelable(true);

		builder.show();
	}
}
