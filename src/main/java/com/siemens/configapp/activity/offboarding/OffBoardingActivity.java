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

import ble.smabo.client.BluetoothConnector;
import ble.smabo.client.SmaboConnection;
import ble.smabo.client.protocol.commands.CommandEvent;
import ble.smabo.client.protocol.commands.CommandListener;
import ble.smabo.client.protocol.commands.CommandRequest;
import ble.smabo.client.protocol.commands.WriteCommandRequest;
import ble.smabo.client.protocol.types.CommandType;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.MyApplication;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.offboarding.dialog.OffboardingProgressDialog;
import com.siemens.configapp.activity.offboarding.request.OffboardingRequest;
import com.siemens.configapp.activity.onboarding.OnBoardingV3LoginActivityWebView;
import com.siemens.configapp.activity.onboarding.dialogs.OnBoardingDialogs;
import com.siemens.configapp.activity.onboarding.login.LoginCheck;
import com.siemens.configapp.activity.onboarding.web.CookieStore;
import com.siemens.configapp.session.MsSession;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

public class OffBoardingActivity extends BaseActivity implements CommandListener, BluetoothConnector.Listener
{
	/**
	 * This request code is matched in onActivityResult to recognise the result of the login web
	 * view.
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
	private String tenant = null;
	private String serialNumber = null;
	private String mlfb = null;
	private String clientId = null;
	private String registrationUrl = null;

	private final Handler uiHandler = new Handler();

	private OffboardingProgressDialog progressDialog;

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
	private SmaboConnection connection;

	/**
	 * This method checks internet access off the UI thread and then opens the login web view for
	 * registrationUrl. registrationUrl must be set beforehand, either from the device or from user
	 * input.
	 */
	private void startGalrinoLogin()
	{
		// The array lets the background Runnable write results that a captured local could not.
		// Only index 1 decides whether the login goes ahead.
		final boolean[] inetWorks = new boolean[] { false, false };
		AsyncTask.execute(new Runnable() {

			@Override
			public void run()
			{
				int findHostTry = 0;
				// There are up to three lookups, with 250 ms of sleep after each failure. When
				// every lookup fails, about 750 ms of sleep passes before the no-internet message.
				while (findHostTry < 3)
				{
					final InetAddress addr;
					try
					{
						// This lookup is a network call, so it runs on the AsyncTask executor
						// rather than the UI thread.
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
				if (!inetWorks[1])
				{
					// Dialogs and activity starts are posted back for the UI thread because this
					// code runs on a background thread.
					mainHandler.post(new Runnable() {
						public void run()
						{
							OnBoardingDialogs.showMessage(OffBoardingActivity.this, R.string.onboarding_message_no_internet_connection);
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

					// If the URL is malformed, url stays null and host stays "". An empty host
					// matches no allowed suffix, so the invalid-URL message is shown.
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
					// The login web view opens only when all three checks pass: well-formed,
					// https, and an allowed host.
					if (URLUtil.isValidUrl(mphUrl) && URLUtil.isHttpsUrl(mphUrl) && isGalrino)
					{
						final String finalUrl = mphUrl;
						mainHandler.post(new Runnable() {
							@Override
							public void run()
							{
								// Cookies are cleared first so that the login page starts without
								// cookies from an earlier session.
								CookieStore.getInstance().clear();

								final Intent intent = new Intent(OffBoardingActivity.this, OnBoardingV3LoginActivityWebView.class);
								intent.putExtra("MS_URL", finalUrl);
								// The idle timer is off while the login web view is in front.
								// onActivityResult turns it back on for RC_MS_LOGIN.
								OffBoardingActivity.this.setIdleTimeoutEnabled(false);
								OffBoardingActivity.this.stopIdleTimer();
								startActivityForResult(intent, RC_MS_LOGIN);

							}
						});

					}
					else
					{
						mainHandler.post(new Runnable() {
							public void run()
							{
								OnBoardingDialogs.showMessage(OffBoardingActivity.this, R.string.onboarding_message_invalid_ms_url);
							}
						});
					}

				}
			}
		});

	}

	/**
	 * The session is checked before offboarding. Only the FINISHED state continues to
	 * startOffboarding. Any other state swaps the offboard button back to the login button and
	 * asks the user to log in again.
	 */
	private void verifyLoginAndOffboard()
	{
		showProgressDialog(getString(R.string.dialog_check_login_title), getString(R.string.dialog_check_login_message));
		MsSession.checkLogin(new MsSession.LoginCallback() {
			@Override
			public void onResult(LoginCheck.LoginState loginState)
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						hideProgressDialog();
					}
				});
				// This switch runs on the callback's thread, so view changes go through
				// runOnUiThread.
				switch (loginState)
				{

					case FINISHED:
						startOffboarding();
						break;

					default:
						runOnUiThread(new Runnable() {
							public void run()
							{
								offboardButton.setVisibility(View.GONE);
								msLoginButton.setVisibility(View.VISIBLE);
							}
						});
						showReloginDialog();

				}

			}
		});
	}

	private void startOffboarding()
	{
		// A new progress dialog is created for every attempt. The request's callbacks update this
		// dialog.
		progressDialog = new OffboardingProgressDialog(this);
		OffboardingRequest offboardingRequest = new OffboardingRequest(registrationUrl, clientId, OffBoardingActivity.this,
				new OffboardingRequest.OffboardingTaskCallback() {
					@Override
					public void onSuccess()
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								progressDialog.hide();
							}
						});
						// The OFFBOARD command is written to the device only after the server-side
						// offboarding succeeds. Its result arrives in onCommandResult.
						new WriteCommandRequest(CommandType.OFFBOARD.getCommand(), connection, OffBoardingActivity.this).send();
					}

					@Override
					public void onError(OffboardingRequest.OffboardingError errorCode, final String errorMessage)
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								progressDialog.hide();
							}
						});
						switch (errorCode)
						{
							case CLIENT_ID_NOT_FOUND:
								mainHandler.post(new Runnable() {
									public void run()
									{
										hideProgressDialog();
										AlertDialog dialogAlert;
										AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(OffBoardingActivity.this);
										dialogBuilder.r(getString(R.string.onboarding_message_dlg_information_title));
										dialogBuilder.i(R.string.offboarding_message_error_asset_not_found);
										dialogBuilder.d(false);
										dialogBuilder.f(R.drawable.ic_warning_old);
										dialogBuilder.n(android.R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id)
											{
												dialog.dismiss();
											}
										});
										// When the server does not know the client ID, this button
										// sends OFFBOARD to the device directly and skips the
										// server step.
										dialogBuilder.k(R.string.offboarding_activity_offboard_anyways, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id)
											{
												WriteCommandRequest commandRequest = new WriteCommandRequest(CommandType.OFFBOARD.getCommand(), connection, OffBoardingActivity.this);
												dialog.dismiss();
												commandRequest.send();
											}
										});
										dialogAlert = dialogBuilder.t();
									}
								});
								break;
							case NOT_AUTHORIZED:
								mainHandler.post(new Runnable() {
									public void run()
									{
										hideProgressDialog();
										AlertDialog dialogAlert;
										AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(OffBoardingActivity.this);
										dialogBuilder.r(getString(R.string.offboarding_activity_error_title));
										dialogBuilder.i(R.string.offboarding_message_error_not_authorized);
										dialogBuilder.d(false);
										dialogBuilder.f(R.drawable.ic_warning);
										dialogBuilder.n(android.R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id)
											{
												dialog.dismiss();
											}
										});
										dialogAlert = dialogBuilder.t();
									}
								});
								break;
							case UPDATE_APP:
								mainHandler.post(new Runnable() {
									public void run()
									{
										hideProgressDialog();
										AlertDialog dialogAlert;
										AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(OffBoardingActivity.this);
										dialogBuilder.r(getString(R.string.offboarding_activity_error_title));
										dialogBuilder.i(R.string.onboarding_message_error_update_app);
										dialogBuilder.d(false);
										dialogBuilder.f(R.drawable.ic_warning);
										dialogBuilder.n(android.R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id)
											{
												dialog.dismiss();
											}
										});
										dialogAlert = dialogBuilder.t();
									}
								});
								break;
							case INTERNAL_SERVER_ERROR:
								mainHandler.post(new Runnable() {
									public void run()
									{
										hideProgressDialog();
										AlertDialog dialogAlert;
										AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(OffBoardingActivity.this);
										dialogBuilder.r(getString(R.string.offboarding_activity_error_title));
										dialogBuilder.i(R.string.offboarding_message_error_internal_server_error);
										dialogBuilder.d(false);
										dialogBuilder.f(R.drawable.ic_warning);
										dialogBuilder.n(android.R.string.ok, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id)
											{
												dialog.dismiss();
											}
										});
										dialogAlert = dialogBuilder.t();
									}
								});
								break;
							default:
								mainHandler.post(new Runnable() {

									public void run()
									{
										hideProgressDialog();
										OnBoardingDialogs.showErrorMessage(OffBoardingActivity.this, errorMessage);
									}

								});

						}
					}

					@Override
					public void onProgress(final int percentCompleted)
					{
						runOnUiThread(new Runnable() {
							public void run()
							{
								progressDialog.updateProgress(percentCompleted);
							}
						});

					}

				});
		mainHandler.post(new Runnable() {
			public void run()
			{
				hideProgressDialog();
			}
		});
		// The dialog is shown before the request starts so that the first onProgress update has a
		// visible dialog to update.
		progressDialog.show();
		offboardingRequest.start();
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

	private boolean isLoggedIn()
	{
		return MsSession.isLoggedIn();
	}

	@Override
	protected void onLoginStateChanged(boolean loggedIn)
	{}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offboarding_activity);

		setupToolbar();

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{

			actionBar.s(true);
			actionBar.u(true);
			actionBar.t(false);
			actionBar.C(R.string.offboarding_activity_title);
			actionBar.v(true);
			actionBar.A(R.string.offboarding_activity_subtitle);
		}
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
					if (wholeUrlField.getText() != null && wholeUrlField.getText().toString().isEmpty())
					{
						// If the whole-URL field is left empty, it is refilled with the scheme and
						// the default suffix when it loses focus.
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

		// Exactly one of the login and offboard buttons is visible, depending on the session.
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
				showProgressDialog(getString(R.string.onboarding_dlg_login_message_title), getString(R.string.onboarding_dlg_login_message_prepare));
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

		connection = (SmaboConnection) MyApplication.getInstance().getConnection();
		if (connection == null) reportError(ErrorCode.CONNECTION_LOST);

		// This starts the device reads. The APP_INFO result triggers MOTOR_INFO.
		new CommandRequest(connection, CommandType.APP_INFO.getCommand(), this).send();

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		scrollView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (isIdleTimeoutEnabled()) restartIdleTimer();
			}
		});
		// Any touch restarts the idle timer. Returning false leaves the touch to the ScrollView,
		// so scrolling still works.
		scrollView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				if (isIdleTimeoutEnabled()) restartIdleTimer();
				return false;
			}
		});
		setIdleTimeoutEnabled(true);
		restartIdleTimer();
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
	protected void onStart()
	{
		super.onStart();
		// While logged in, the input fields are locked and show the session's login target.
		if (isLoggedIn())
		{
			wholeUrlField.setEnabled(false);
			tenantInputField.setEnabled(false);
			// login type 2: logged in with a tenant
			if (MsSession.getLoginType() == 2)
			{
				tenantInputField.setText(MsSession.getLoginTarget());
				tenantInputField.setEnabled(false);
			}
			// login type 1: logged in with a whole URL
			if (MsSession.getLoginType() == 1)
			{
				wholeUrlField.setText(MsSession.getLoginTarget());
				wholeUrlField.setEnabled(false);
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

		if (requestCode == RC_MS_LOGIN)
		{
			hideProgressDialog();
			setIdleTimeoutEnabled(true);
			restartIdleTimer();
			// On success, the session stores the device's registration URL if one is present.
			// Otherwise it stores the value from whichever input field is visible.
			if (resultCode == RESULT_OK)
			{
				MsSession.setLoggedIn(true);
				if (registrationUrl != null && !registrationUrl.isEmpty())
				{
					MsSession.setUrl(registrationUrl);
				}
				else
				{
					if (tenantInputField.getVisibility() == View.VISIBLE) MsSession.setTenant(tenantInputField.getText().toString());
					if (wholeUrlField.getVisibility() == View.VISIBLE) MsSession.setUrl(wholeUrlField.getText().toString());
				}
				msLoginButton.setVisibility(View.GONE);
				offboardButton.setVisibility(View.VISIBLE);
			}
			else
			{
				// Any result other than RESULT_OK, including the user backing out of the web view,
				// ends the session.
				MsSession.logout();
				hideProgressDialog();
				OnBoardingDialogs.showInfoDialog(this, R.string.dlg_information_title, R.string.onboarding_login_failed_msg);
			}
		}
	}

	@Override
	public void onBluetoothPairingFail(BluetoothConnector bluetoothConnector, int trialCount)
	{
	}

	@Override
	public void onStateChange(BluetoothConnector bluetoothConnector, BluetoothConnector.State newState, BluetoothConnector.State prevState)
	{
		// DISCONNECTING and DISCONNECTED lead to the same dialog. Pressing OK closes this
		// activity.
		switch (newState)
		{
			case DISCONNECTING:
			case DISCONNECTED:
				runOnUiThread(new Runnable() {
					public void run()
					{
						hideProgressDialog();
						AlertDialog dialogAlert;
						AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(OffBoardingActivity.this);
						dialogBuilder.r(getString(R.string.ble_error_title));
						dialogBuilder.j(getString(R.string.ble_error_msg_connection_timeout));
						dialogBuilder.f(R.drawable.ic_warning_old);
						dialogBuilder.n(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id)
							{
								// The isFinishing check keeps finish from being called again if
								// the activity is already closing.
								if (!isFinishing())
								{
									hideProgressDialog();
									finish();
								}
							}
						});
						dialogAlert = dialogBuilder.a();
						dialogAlert.show();
					}
				});
				break;
			default:
				break;

		}
	}

	@Override
	public void onCommandStart(CommandEvent event, String command)
	{
		showProgressDialog(getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_title), getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));

	}

	@Override
	public void onCommandProgress(CommandEvent event, String command, int percentage, int remainingTime)
	{

	}

	@Override
	public void onCommandResult(CommandEvent event, String command, Object result)
	{

		// These are independent ifs, and each command name matches exactly one branch. The result
		// is expected to be a JSON string shaped like {"someKey": {...}}. The outer key name is
		// read and discarded.
		if (command.equals(CommandType.APP_INFO.getCommand()))
		{
			// Load App Info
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
						case "clientId":
							// Unknown keys are skipped with skipValue, so nested objects or arrays
							// in the app info do not stop the parse.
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
				// After a parse error, any fields read before the error keep their values. The UI
				// update below and the MOTOR_INFO request still run.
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
					if (registrationUrl != null && !registrationUrl.isEmpty())
					{
						// check if the user's account fits...
						assetDataLayout.setVisibility(View.VISIBLE);

						boolean handleAssetNotFound = false; // make sure user is logged in on correct tenant...
						// login type 2: logged in with a tenant
						if (MsSession.getLoginType() == 2)
						{
							// The comparison is an exact string match. A device URL that differs
							// only in case or a trailing character counts as the wrong tenant.
							String generatedUrl = "https://" + MsSession.getLoginTarget() + AppConfig.DEFAULT_MSPH_PATH_SUFFIX;
							if (!registrationUrl.equals(generatedUrl))
							{
								handleAssetNotFound = true;
							}
						}

						// login type 1: logged in with a whole URL
						if (MsSession.getLoginType() == 1)
						{
							if (registrationUrl.equals(MsSession.getLoginTarget()))
							{
								handleAssetNotFound = false;
							}
							else
							{
								handleAssetNotFound = true;
							}
						}

						if (handleAssetNotFound)
						{
							new AlertDialog.Builder(OffBoardingActivity.this).r(getString(R.string.offboarding_activity_wrong_tenant_title))
									.j(getString(R.string.offboarding_activity_wrong_tenant_message)).f(R.drawable.ic_info_default_32dp)
									.n(android.R.string.yes, new DialogInterface.OnClickListener() {
										// Choosing yes logs out and brings back the login button
										// so the user can log in on the device's tenant. Choosing
										// no leaves the session as it is.
										public void onClick(DialogInterface dialog, int id)
										{
											MsSession.logout();
											offboardButton.setVisibility(View.GONE);
											msLoginButton.setVisibility(View.VISIBLE);
										}
									}).k(android.R.string.no, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id)
										{

										}
									}).a().show();
						}
					}
					else
					{
						// When the device reports no registration URL, the manual tenant or URL
						// entry is shown instead of the asset data.
						tenantInputField.setText("");
						msphUrlLayout.setVisibility(View.VISIBLE);
					}

				}
			});
			// MOTOR_INFO is requested only after APP_INFO has been handled, so the two device
			// reads run one after the other.
			new CommandRequest(connection, CommandType.MOTOR_INFO.getCommand(), this).send();
		}
		if (command.equals(CommandType.MOTOR_INFO.getCommand()))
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
					// The motor section appears only when both the serial number and the MLFB were
					// read.
					if (serialNumber != null && mlfb != null)
					{
						motorDataLayout.setVisibility(View.VISIBLE);
					}

					// This closes the progress dialog opened by onCommandStart for the device
					// reads.
					hideProgressDialog();
				}
			});
		}
		if (command.equals(CommandType.OFFBOARD.getCommand()))
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					// The app is marked as not onboarded only after the device has confirmed the
					// OFFBOARD command.
					AppConfig.onboarded = false;
					hideProgressDialog();
					AlertDialog dialogAlert;
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(OffBoardingActivity.this);
					dialogBuilder.r(getString(R.string.offboarding_successful_title));
					dialogBuilder.j(getString(R.string.offboarding_successful_message));
					dialogBuilder.f(R.drawable.ic_info_default_32dp);
					dialogBuilder.n(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							if (!isFinishing())
							{
								hideProgressDialog();
								finish();
							}
						}
					});
					dialogAlert = dialogBuilder.a();
					dialogAlert.show();

				}
			});


		}
	}

	private void showReloginDialog()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(OffBoardingActivity.this);
		builder.r(getString(R.string.dialog_relogin_title));
		builder.f(R.drawable.ic_info_default_32dp);
		builder.j(getString(R.string.dialog_relogin_text));

		// Pressing OK restarts the whole login flow, including the internet check.
		builder.n(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
				startGalrinoLogin();
			}
		});
		builder.d(true);

		builder.t();
	}
}
