/*
 * Collects the asset details for a motor replacement: application, electrical connection,
 * operating mode and, for variable speed drive operation, the inverter voltage and drive mode.
 * Each choice is written into the shared MotorReplacementReport as the user makes it. On resume it
 * starts three independent loads: onboarding options from the session, the digital twin for the
 * motor's serial and product numbers, and the asset id and name over BLE. Pressing Next
 * re-validates, asks the session to replace the motor, writes the twin's selected settings to the
 * device and ends the wizard. updateActionState runs after every input change to toggle Next and
 * the VSD section.
 */
package app.wizard2;

import app.helper.DialogHelper;
import app.config.StringSpinnerAdapter;
import app.config.WizardStep;
import app.dialog.InfoDialog;
import app.dialog.ModalDialog;
import app.motor.IndexedLabel;
import app.motor.MotorData;
import app.motor.MotorReplacementReport;
import app.motor.OperatingMode;
import app.motor.SelectionSet;
import app.motor.VsdOperatingMode;
import app.galrino.SessionManager;
import app.network.ErrorCallback;
import app.network.ErrorCode;
import app.ui.ReplacementProgressDialog;
import app.util2.AppUtils;
import app.wizard.ReasonSpinnerAdapter;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.wizard.WizardLauncher;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.LogSource;
import com.siemens.lib_ble_v2.ManagerListener;
import com.siemens.lib_ble_v2.OnboardingStep;
import com.siemens.lib_ble_v2.ResultCallback;
import regulatory.InactivityTimer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

public class MotorReplacementAssetInfoFragment extends WizardFragment
{

	/**
	 * Request code matched in onActivityResult; results for any other code are ignored there.
	 */
	public static final int RC_CREATE_MOTOR = 2002;

	private TextView titleView;
	private Spinner utilizationSpinner;
	private Spinner connectionSpinner;
	private Spinner operatingPointSpinner;
	private Spinner vfdModeSpinner;
	private LinearLayout vfdOperationLayout;
	private EditText inverterInVoltageField;
	private EditText inverterOutVoltageField;
	private EditText assetNameField;

	private ReasonSpinnerAdapter utilizationAdapter;
	private StringSpinnerAdapter connectionAdapter;
	private ReasonSpinnerAdapter operatingPointAdapter;
	private ReasonSpinnerAdapter vfdModeAdapter;

	/**
	 * The same object as wizardData, cast in onResume; null until then, so listeners that fire
	 * earlier skip their writes.
	 */
	private MotorReplacementReport wizardState;

	/**
	 * Keeps a second cancel dialog from stacking while one is open; cleared when that dialog's
	 * button is pressed.
	 */
	private boolean cancelDialogShown = false;
	/**
	 * Set once onboarding options have loaded, so later resumes skip that fetch; the twin and BLE
	 * reads still run on every resume.
	 */
	private boolean dataLoaded = false;

	/**
	 * Assigned when fetchDigitalTwin succeeds; after a successful replacement its selected
	 * settings are written to the device.
	 */
	private MotorData digitalTwin;

	private ReplacementProgressDialog progressDialog;
	/**
	 * Product and serial number taken from the motor in onResume and passed to fetchDigitalTwin.
	 */
	private String mlfb;
	private String serialNumber;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		// rootView is assigned before the base onCreateView runs, so it is already in place for
		// that call.
		rootView = inflater.inflate(R.layout.wizard_fragment_motor_replacement_asset_info, container, false);
		super.onCreateView(inflater, container, savedInstanceState);

		inverterInVoltageField = rootView.findViewById(R.id.tfInverterInVoltage);
		inverterOutVoltageField = rootView.findViewById(R.id.tfInverterOutVoltage);

		utilizationSpinner = (Spinner) rootView.findViewById(R.id.spUtilization);
		connectionSpinner = (Spinner) rootView.findViewById(R.id.spConnection);
		operatingPointSpinner = (Spinner) rootView.findViewById(R.id.spOperatingPoint);
		vfdModeSpinner = (Spinner) rootView.findViewById(R.id.spVfdMode);
		vfdOperationLayout = rootView.findViewById(R.id.vlVfdOperation);
		assetNameField = (EditText) rootView.findViewById(R.id.tfAssetName);

		titleView = rootView.findViewById(R.id.tvTitle);

		// Adapters start empty; onResume fills them once the session and twin data arrive.
		utilizationAdapter = new ReasonSpinnerAdapter(context);
		connectionAdapter = new StringSpinnerAdapter(context);
		operatingPointAdapter = new ReasonSpinnerAdapter(context);
		vfdModeAdapter = new ReasonSpinnerAdapter(context);

		utilizationSpinner.setAdapter(utilizationAdapter);
		connectionSpinner.setAdapter(connectionAdapter);
		operatingPointSpinner.setAdapter(operatingPointAdapter);
		vfdModeSpinner.setAdapter(vfdModeAdapter);

		TextWatcher inputVoltageListener = new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

				// output voltage is estimated as 95 % of the input voltage
				if (!inverterInVoltageField.getText().toString().isEmpty())
				{
					try
					{
						// Example: an input of 400 gives 380, formatted without decimals; text
						// that does not parse, such as "4a", clears the output field instead.
						double outputVoltage = Double.parseDouble(inverterInVoltageField.getText().toString());
						outputVoltage *= 0.95;
						inverterOutVoltageField.setText(String.format(Locale.ENGLISH, "%.0f", outputVoltage));
					} catch (NumberFormatException e)
					{
						inverterOutVoltageField.setText("");
					}
				} else
				{
					inverterOutVoltageField.setText("");
				}

				// Only a non-empty, parseable input is stored, so emptying the field leaves the
				// previously stored voltage in wizardState unchanged.
				if (wizardState != null && !inverterInVoltageField.getText().toString().isEmpty())
				{
					try
					{
						wizardState.setInverterInputVoltage(Double.parseDouble(inverterInVoltageField.getText().toString()));
					} catch (NumberFormatException e)
					{
					}
				}

				// Re-evaluates Next and the visibility of the VSD section after each edit.
				updateActionState();
			}
		};

		inverterInVoltageField.addTextChangedListener(inputVoltageListener);

		operatingPointSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{

				// VSD is recognised only by an exact match on the mode's display name; any other
				// name, or no selection, clears the VSD flag.
				if (operatingPointSpinner.getSelectedItem() != null && ((OperatingMode) operatingPointSpinner.getSelectedItem()).getName().equals("variable speed drive (VSD)"))
				{
					if (wizardState != null)
					{
						wizardState.setVsdOperation(true);
					}
				} else
				{
					if (wizardState != null)
					{
						wizardState.setVsdOperation(false);
					}
				}
				if (wizardState != null)
				{
					// Stores the OperatingMode's own index, not the spinner position.
					wizardState.setOperatingModeIndex(((OperatingMode) operatingPointSpinner.getSelectedItem()).getIndex());
				}
				updateActionState();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				updateActionState();
			}
		});

		connectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if (wizardState != null)
				{
					// updateActionState never accepts position 0, so the stored index is shifted
					// down by one: position 3 stores 2, while position 0 stores -1.
					wizardState.setElectricalDataIndex(position - 1);
				}
				updateActionState();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});


		utilizationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{

				if (wizardState != null)
				{
					// Stores the label's own index rather than the spinner position.
					wizardState.setApplicationIndex(((IndexedLabel) utilizationSpinner.getSelectedItem()).getIndex());
				}
				updateActionState();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		vfdModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{

				if (wizardState != null && vfdModeSpinner.getSelectedItem() != null)
				{
					wizardState.setVsdOperatingModeIndex(((VsdOperatingMode) vfdModeSpinner.getSelectedItem()).getIndex());
				}
				updateActionState();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}
		});

		return rootView;
	}

	/**
	 * Enables Next only when application and operating mode are selected and the connection
	 * position lies between 1 and count - 1. In VSD mode it also needs an input voltage that
	 * parses above zero and a selected drive mode. Any missing item disables Next. The VSD section
	 * is shown only while VSD is selected.
	 */
	private void updateActionState()
	{
		boolean isEnabled = true;

		if (utilizationSpinner.getSelectedItem() == null)
		{
			isEnabled = false;
		}

		if (operatingPointSpinner.getSelectedItem() == null)
		{
			isEnabled = false;
		}

		// Example: with 4 connection entries, only positions 1 to 3 pass; position 0 and an
		// invalid position of -1 fail.
		if (connectionSpinner.getSelectedItemPosition() <= 0 || connectionSpinner.getSelectedItemPosition() >= connectionAdapter.getCount())
		{
			isEnabled = false;
		}

		if (operatingPointSpinner.getSelectedItem() != null && ((OperatingMode) operatingPointSpinner.getSelectedItem()).getName().equals("variable speed drive (VSD)"))
		{
			vfdOperationLayout.setVisibility(View.VISIBLE);

			try
			{
				double inputVoltage = Double.parseDouble(inverterInVoltageField.getText().toString());

				// "0" or "-5" disables Next; an empty field throws NumberFormatException and also
				// disables it.
				if (inputVoltage <= 0)
				{
					isEnabled = false;
				}

			} catch (NumberFormatException e)
			{
				isEnabled = false;
			}

			if (vfdModeSpinner.getSelectedItem() == null)
			{
				isEnabled = false;
			}

		} else
		{
			vfdOperationLayout.setVisibility(View.GONE);
		}

		if (isEnabled)
		{
			enableNext();
		} else
		{
			disableNext();
		}

	}

	/**
	 * Acts only for the REPLACE_MOTOR wizard type; for any other type, pressing Next does nothing
	 * here.
	 */
	@Override
	public void onNextPressed()
	{

		if (getWizardStep() == WizardLauncher.WizardType.REPLACE_MOTOR)
		{
			showReplaceMotorDialog();
		}
	}

	private void showReplaceMotorDialog()
	{
		Dialog rmd;

		// Repeats the required-field checks; a gap shows a warning instead of the confirmation.
		// Here the voltage field is tested only for being empty, not for its value.
		if ((((OperatingMode) operatingPointSpinner.getSelectedItem()).getName().equals("variable speed drive (VSD)")
				&& inverterInVoltageField.getText().toString().isEmpty())
				|| utilizationSpinner.getSelectedItem() == null || connectionSpinner.getSelectedItemPosition()
				== 0 || operatingPointSpinner.getSelectedItem() == null || (((OperatingMode) operatingPointSpinner.getSelectedItem())
				.getName().equals("variable speed drive (VSD)") && vfdModeSpinner.getSelectedItem() == null))
		{
			InfoDialog.InfoDialogBuilder emptyDialogBuilder = new InfoDialog.InfoDialogBuilder(context);
			emptyDialogBuilder.setMessage(context.getString(R.string.dialog_onboarding_empty_fields_message))
							  .setTitle(context.getString(R.string.dialog_onboarding_empty_fields_title))
							  .setIconType(InfoDialog.IconType.WARNING)
							  .setPositiveText(android.R.string.ok);

			rmd = emptyDialogBuilder.build();
		} else
		{
			ModalDialog.ModalDialogBuilder onboardBuilder = new ModalDialog.ModalDialogBuilder(context);
			// The confirmation message shows the serial and product number of the motor currently
			// held in wizardState.
			onboardBuilder.setTitle(R.string.dialog_complete_motor_replacement_title)
						  .setType(ModalDialog.ModalStyle.DEFAULT_INFO)
						  .setMessage(getContext().getString(R.string.dialog_complete_motor_replacement_message, wizardState.getMotor()
																												   .getSerialNumber(), wizardState.getMotor()
																																				  .getManufacturerProductNumber()))
						  .setNegativeText(R.string.dialog_complete_motor_replacement_btn_cancel)
						  .setPositiveButton(R.string.dialog_complete_motor_replacement_btn_replace, new View.OnClickListener()
						  {
							  @Override
							  public void onClick(View v)
							  {
								  // The progress dialog is shown only while the activity is alive
								  // and not finishing.
								  if (getActivity() != null && !getActivity().isFinishing())
								  {
									  progressDialog = new ReplacementProgressDialog(context);
									  progressDialog.show();
								  }
								  // The inactivity timeout is stopped during the server and BLE
								  // work and restarted only on the error path.
								  InactivityTimer.getInstance().stopTimeout();
								  // wizardData is the same object as wizardState, so all spinner
								  // and voltage choices are sent.
								  SessionManager.replaceMotor((MotorReplacementReport) wizardData, new ErrorCallback()
								  {
									  @Override
									  public void onFinished()
									  {
										  // The twin takes the operating mode one higher than
										  // wizardState's index: index 0 is written as 1.
										  digitalTwin.setSelectedElectricalIndex(wizardState.getElectricalDataIndex());
										  digitalTwin.setSelectedOperatingMode(wizardState.getOperatingModeIndex() + 1);
										  Log.d(tag, digitalTwin.toSelectedJson());
										  // UI work from this listener's callbacks is posted
										  // through runOnUiThread before any dialog is touched.
										  bleClient.writeEngineSettings(digitalTwin.toSelectedJson(), new ManagerListener()
										  {
											  @Override
											  public void onReady()
											  {
												  activity.runOnUiThread(new Runnable()
												  {
													  @Override
													  public void run()
													  {
														  progressDialog.dismiss();
														  InfoDialog.InfoDialogBuilder infoDialogBuilder = new InfoDialog.InfoDialogBuilder(context);
														  infoDialogBuilder.setMessage(context.getString(R.string.wizard_replace_motor_finished_message))
																		   .setTitle(context.getString(R.string.wizard_replace_motor_finished_title))
																		   .setPositiveButton(android.R.string.ok, new View.OnClickListener()
																		   {
																			   @Override
																			   public void onClick(View v)
																			   {
																				   // The flag is set before disconnecting, then the
																				   // activity is finished.
																				   wizardActivity.finishOnDisconnect = true;
																				   bleClient.disconnect();
																				   wizardActivity.finish();
																			   }
																		   });
														  infoDialogBuilder.build().show();
													  }
												  });
											  }

											  @Override
											  public void onDeviceFound(OnboardingStep deviceFound)
											  {
											  }

											  // A data-read callback during this write is handled
											  // as a failure: progress closes and a general error
											  // appears, whose button disconnects.
											  @Override
											  public void onDataRead(LogSource readInfo)
											  {
												  activity.runOnUiThread(new Runnable()
												  {
													  @Override
													  public void run()
													  {
														  progressDialog.dismiss();
														  DialogHelper.showError(getActivity(),
																  context.getString(R.string.wizard_error_general_message),
																  new View.OnClickListener()
																  {
																	  @Override
																	  public void onClick(View v)
																	  {
																		  bleClient.disconnect();
																	  }
																  }
														  );
													  }
												  });
											  }
										  });
									  }

									  @Override
									  public void onError(ErrorCode error)
									  {
										  // Progress closes before showErrorOptions runs with the
										  // two steps below.
										  Log.d(tag, "onboard Failed " + error);
										  progressDialog.dismiss();
										  ArrayList<WizardStep> stepList = new ArrayList<>();

										  // NOT_ACCEPTABLE and QUOTA_EXCEEDED each get a finishing
										  // step with their own message.
										  stepList.add((
												  new WizardStep(ErrorCode.NOT_ACCEPTABLE, WizardStep.StepAction.FINISH,
														  R.string.onboarding_message_error_same_motor
												  )
										  ));
										  stepList.add(new WizardStep(ErrorCode.QUOTA_EXCEEDED, WizardStep.StepAction.FINISH, R.string.onboarding_message_error_quota_exceeded));
										  showErrorOptions(error, stepList);

										  // The timeout is restarted so inactivity is tracked
										  // again after a failed replacement.
										  InactivityTimer.getInstance().startTimeout();

									  }
								  });
							  }
						  });
			rmd = onboardBuilder.build();
		}
		rmd.show();

	}

	/**
	 * Shown when the twin lookup reports NOT_FOUND; the message names the serial and product
	 * number. Retry closes the dialog and progress, then re-runs checkNetworkAndLaunch; the other
	 * button closes both and finishes the wizard.
	 */
	private void showSerialOrMlfbError()
	{
		DialogHelper.showRetryDialog(context, context.getString(
				R.string.onboarding_message_error_serial_or_mlfb_not_found,
				((MotorReplacementReport) wizardData).getMotor().getSerialNumber(),
				((MotorReplacementReport) wizardData).getMotor().getManufacturerProductNumber()
		), new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogHelper.dismissDialog();
				dismissProgress();
				checkNetworkAndLaunch();
			}
		}, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				DialogHelper.dismissDialog();
				dismissProgress();
				wizardActivity.finish();
			}
		});
	}

	/**
	 * Runs on a background task. It first resolves a fixed host name to confirm internet access,
	 * then checks that the session URL is present and uses HTTPS. Only then does it launch the
	 * rating plate wizard with a default twin carrying the current serial and product number. Each
	 * failure posts its own message to the UI thread and stops.
	 */
	private void checkNetworkAndLaunch()
	{

		// An array lets the runnable write both flags; only the second, "usable address", decides
		// whether to continue.
		final boolean[] networkStatus = new boolean[]{false, false};

		AsyncTask.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// up to three lookup attempts, 250 ms apart
				for (int i = 0; i < 3; i++)
				{
					try
					{
						InetAddress internetAddress = InetAddress.getByName("www.vendor.example");
						Log.d(tag, "net addr " + internetAddress);
						networkStatus[0] = true;
						networkStatus[1] = internetAddress != null && !internetAddress.equals("");
						// The loop stops on the first successful lookup. Each failed attempt
						// sleeps 250 ms, so three failures cost three lookups plus 750 ms.
						break;
					} catch (UnknownHostException e)
					{
						e.printStackTrace();
					}

					try
					{
						Thread.sleep(250);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}

				if (!networkStatus[1])
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							DialogHelper.showMessage(context, R.string.onboarding_message_no_internet_connection);
						}
					});
					return;
				}

				String url = SessionManager.getSessionUrl();
				Log.d(tag, "Login URL: " + url);

				if (url == null || url.isEmpty())
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							DialogHelper.showMessage(context, R.string.onboarding_message_tenant_missing);
						}
					});

					return;
				}

				boolean validURL = URLUtil.isValidUrl(url) && URLUtil.isHttpsUrl(url);

				if (validURL)
				{
					String mlfb = wizardState.getMotor().getManufacturerProductNumber();
					String serial = wizardState.getMotor().getSerialNumber();
					// The new twin starts from defaults; only the serial and product number come
					// from the replaced motor.
					MotorData motorData =  MotorData.createDefault();
					motorData.setSerialNumberValue(serial);
					motorData.setProductNumber(mlfb);
					Log.d(tag,"starting misavia with serial " + serial + " and mlfb " + mlfb);
					new WizardLauncher(WizardLauncher.WizardType.RATING_PLATE).startWizardWithTwin(getContext(), motorData);
				} else
				{
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							DialogHelper.showMessage(context, R.string.onboarding_message_invalid_ms_url);
						}
					});
				}
			}
		});
	}

	/**
	 * Each resume re-reads wizardState and starts the loads, showing progress until all three have
	 * reported.
	 */
	@Override
	public void onResume()
	{
		super.onResume();


		// Any other kind of wizard data finishes the wizard and stops here.
		if (wizardData instanceof MotorReplacementReport)
		{
			wizardState = (MotorReplacementReport) wizardData;
		}
		else
		{
			wizardActivity.finish();
			return;
		}

		if (wizardState.getMotor() != null)
		{
			mlfb = wizardState.getMotor().getManufacturerProductNumber();
			serialNumber = wizardState.getMotor().getSerialNumber();

			// An empty product or serial number finishes the wizard.
			if (mlfb.isEmpty() || serialNumber.isEmpty())
			{
				wizardActivity.finish();
			}
		}
		else
		{
			wizardActivity.finish();
		}

		showFetchProgress();

		// completion flags: onboarding options, digital twin, device parameters
		final boolean[] fetchResult = new boolean [3];
		fetchResult[0] = false;
		fetchResult[1] = false;
		fetchResult[2] = false;

		// Options are fetched only on the first resume; afterwards flag 0 is marked done at once.
		if (!dataLoaded)
		{

			SessionManager.fetchOnboardingOptions(new ErrorCallback()
			{
				@Override
				public void onFinished()
				{
					utilizationAdapter.setItems(
							SessionManager.getOnboardingOptions().getApplications()
					);

					operatingPointAdapter.setItems(
							SessionManager.getOnboardingOptions().getOperatingModes()
					);

					vfdModeAdapter.setItems(
							SessionManager.getOnboardingOptions().getVsdOperatingModes()
					);

					dataLoaded = true;
					fetchResult[0] = true;

					// Each callback sets its own flag and checks all three, so progress closes
					// when the last load reports, whether it succeeded or failed.
					if (AppUtils.allTrue(fetchResult))
					{
						dismissProgress();
					}
				}

				@Override
				public void onError(ErrorCode error)
				{
					fetchResult[0] = true;

					if (AppUtils.allTrue(fetchResult))
					{
						dismissProgress();
					}

					// The error dialog is shown after the flag is set, so a failed options fetch
					// still lets progress close.
					showErrorDialog(error);
				}
			});
		} else
		{
			fetchResult[0] = true;
			if (AppUtils.allTrue(fetchResult))
			{
				dismissProgress();
			}
		}


		// Runs on every resume, using the serial and product number read above.
		SessionManager.fetchDigitalTwin(serialNumber, mlfb, new ErrorCallback()
		{
			@Override
			public void onFinished()
			{

				digitalTwin = SessionManager.getDigitalTwin();
				SelectionSet selectionSet = SessionManager.getDigitalTwin().toDataSheet();
				// The motor in wizardState is replaced by the fetched twin, so later serial and
				// product lookups read from the twin.
				wizardState.setMotor(digitalTwin);

				// Connection options are filled only for an "electricalData" data sheet. Otherwise
				// the adapter keeps its previous items; if it is empty, the position check keeps
				// Next disabled.
				if (selectionSet.getKey().equals("electricalData"))
				{
					Log.d(tag,"found " + selectionSet.getKey());
					connectionAdapter.setItems(
							selectionSet.getOptionLabels(getContext())
					);
				}


				fetchResult[1] = true;

				if (AppUtils.allTrue(fetchResult))
				{
					dismissProgress();
				}

			}
			@Override
			public void onError(ErrorCode error)
			{
				Log.d(tag, "twin failed:  " + error);

				ArrayList<WizardStep> stepList = new ArrayList<>();
				// NOT_ACCEPTABLE maps to the implausible-twin message; NOT_FOUND opens the retry
				// dialog.
				stepList.add(new WizardStep(ErrorCode.NOT_ACCEPTABLE, R.string.onboarding_message_error_dt_unplausibel));
				stepList.add(new WizardStep(ErrorCode.NOT_FOUND,
						new WizardStep.StepRunner()
					{
						@Override
						public void run()
						{
							showSerialOrMlfbError();
						}
					}));

				fetchResult[1] = true;

				if (AppUtils.allTrue(fetchResult))
				{
					dismissProgress();
				}
				showErrorOptions(error, stepList);
			}
		});

		// Values arrive through the DeviceParameter constants themselves and are read from them
		// once onSuccess is called.
		bleClient.read(new DeviceParameter[]{DeviceParameter.ASSET_ID, DeviceParameter.ASSET_NAME},
				new ResultCallback()
				{
					@Override
					public void onSuccess()
					{
						assetNameField.setText((String) DeviceParameter.ASSET_NAME.getValue());
						titleView.setText(getString(R.string.wizard_fragment_replacement_asset_info_title,
								(String) DeviceParameter.ASSET_NAME.getValue()));

						// The device's asset id is stored in wizardState.
						wizardState.setAgentAssetId((String) DeviceParameter.ASSET_ID.getValue());
						fetchResult[2] = true;

						if (AppUtils.allTrue(fetchResult))
						{
							dismissProgress();
						}
					}

					@Override
					public void onError(BleError error)
					{
						// A BLE failure only marks the load done; the name field and title stay as
						// they were.
						fetchResult[2] = true;

						if (AppUtils.allTrue(fetchResult))
						{
							dismissProgress();
						}
					}
				});

		// Runs right away so Next reflects the current inputs before any of the loads finish.
		updateActionState();
	}

	/**
	 * Handles only RC_CREATE_MOTOR. It restarts the timeout and closes progress first. A result
	 * other than OK shows one cancel warning at a time. An OK result takes URL-encoded serial and
	 * product numbers from the extras into the motor.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == RC_CREATE_MOTOR)
		{
			InactivityTimer.getInstance().startTimeout();
			dismissProgress();
			if (resultCode != Activity.RESULT_OK)
			{
				if (!cancelDialogShown)
				{
					new InfoDialog.InfoDialogBuilder(context)
							.setTitle(context.getString(R.string.onboarding_message_dlg_cancel_create_motor_dialog_title))
							.setMessage(context.getString(R.string.onboarding_message_dlg_cancel_create_motor_dialog_message))
							.setIconType(InfoDialog.IconType.WARNING)
							.setNegativeButton(android.R.string.ok, new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									cancelDialogShown = false;
									dismissProgress();
								}
							})
							.build()
							.show();

					cancelDialogShown = true;
				}
			}

			if (resultCode == Activity.RESULT_OK)
			{
				String skippedMLFB = "";
				String skippedSerialNumber = "";
				try
				{
					Bundle extras = data.getExtras();

					String fullString = extras.getString("SERIAL_NUMBER");
					// Example: "A%20B" decodes to "A B". Any exception, such as missing data or
					// extras, leaves both values empty.
					fullString = URLDecoder.decode(fullString, "UTF-8");
					skippedSerialNumber = fullString;

					fullString = extras.getString("MLFB");
					fullString = URLDecoder.decode(fullString, "UTF-8");
					skippedMLFB = fullString;

				} catch (Exception e)
				{

				}

				Log.d(tag,skippedSerialNumber + " " + skippedMLFB);

				// Only non-empty values overwrite the motor's data, so a value that fails to
				// decode keeps the existing one.
				if (skippedSerialNumber != null && !skippedSerialNumber.isEmpty())
				{
					wizardState.getMotor().setSerialNumberValue(skippedSerialNumber);
				}
				if (skippedMLFB != null && !skippedMLFB.isEmpty())
				{
					wizardState.getMotor().setProductNumber(skippedMLFB);
				}

			}
		}
	}
}
