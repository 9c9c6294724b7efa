/*
 * Collects a motor's serial number and mlfb for the replacement wizard, either typed into two
 * fields or read from a scanned DATA_MATRIX or QR code. onCreateView binds the views, starts the
 * camera scan from the button and attaches text watchers that copy each field into the motor of
 * the shared MotorReplacementReport and re-check the fields. onResume takes that report from
 * wizardData, closes the wizard if the data is of another type, and fills the fields from any
 * stored motor. onActivityResult parses the scan into the fields, and the Next button stays
 * enabled only while both fields are non-empty.
 */
package app.wizard2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.siemens.configapp.R;
import com.siemens.configapp.activity.registerddt.MyCaptureActivity;
import com.siemens.configapp.activity.wizard.WizardLauncher;

import app.motor.MotorData;
import app.motor.MotorReplacementReport;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class ReplaceMotorDetailsFragment extends WizardFragment {

	private EditText mlfbField;
	private EditText serialNumberField;
	private TextView titleView;
	private Button scanButton;
	/**
	 * Report shared with the other wizard steps through wizardData and cast in onResume; the
	 * watchers below write the motor into it.
	 */
	private MotorReplacementReport wizardState;

	@Override
	public void onResume() {

		if(wizardData instanceof MotorReplacementReport) {
			wizardState = (MotorReplacementReport) wizardData;
		} else {
			// Any other wizard data type ends the activity, but super.onResume is still called
			// before returning, as a fragment must.
			wizardActivity.finish();
			super.onResume();
			return;
		}

		if(wizardState.getMotor() != null) {
			if(wizardState.getMotor().getSerialNumber() != null) {
				// setText fires the watchers added in onCreateView, which write the same value
				// back into the motor and re-run validateFields.
				serialNumberField.setText(wizardState.getMotor().getSerialNumber());
			}
			if(wizardState.getMotor().getManufacturerProductNumber() != null) {
				mlfbField.setText(wizardState.getMotor().getManufacturerProductNumber());
			}
		}

		// Called directly because a field that is never set fires no watcher, e.g. a report with
		// no motor keeps both fields empty and Next disabled.
		validateFields();

		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 49374 is the request code of the scan started in onCreateView
		if (requestCode == 49374 && resultCode == Activity.RESULT_OK) {

			IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

			if (result != null) {
				if (result.getContents() != null) {
					String content = result.getContents();
					String serialNumber = "";
					String mlfb = "";

					// Each value runs from just after its marker to the next '+' or the end of the
					// string, e.g. "X+S12345+1PABC" gives serial "12345" and mlfb "ABC"; a missing
					// marker leaves that value empty.
					if (result.getFormatName().equals("DATA_MATRIX")) {
						try {
							int serialNumberStartIndex = content.indexOf("+S");
							if (serialNumberStartIndex > -1) {
								serialNumber = content.substring(serialNumberStartIndex + 2);
								int serialNumberEndIndex = serialNumber.indexOf("+");
								if (serialNumberEndIndex > -1) {
									serialNumber = serialNumber.substring(0, serialNumberEndIndex);
								}
							}

							int mlfbStartIndex = content.indexOf("1P");
							if (mlfbStartIndex > -1) {
								mlfb = content.substring(mlfbStartIndex + 2);
								int mlfbEndIndex = mlfb.indexOf("+");
								if (mlfbEndIndex > -1) {
									mlfb = mlfb.substring(0, mlfbEndIndex);
								}
							}

							// Both fields are set even when a value is empty, which clears earlier
							// input; each setText also runs the watchers and validateFields.
							serialNumberField.setText(serialNumber);
							mlfbField.setText(mlfb);

							if(!serialNumberField.getText().toString().isEmpty() && !mlfbField.getText().toString().isEmpty()) {
								enableNext();
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					else if (result.getFormatName().equals("QR_CODE")){

						// Codes containing '+' are read as marker fields; any other code is read
						// as key=value pairs separated by '&'.
						if (content.contains("+")) {
							// FA type code, fields separated by '+'
							int serialNumberStartIndex = content.indexOf("S");
							// Here the serial starts one character after the first 'S' anywhere in
							// the content and ends at the next '+'.
							if (serialNumberStartIndex > -1) {
								serialNumber = content.substring(serialNumberStartIndex + 1);
								int serialNumberEndIndex = serialNumber.indexOf("+");
								if (serialNumberEndIndex > -1) {
									serialNumber = serialNumber.substring(0, serialNumberEndIndex);
								}
							}

							int mlfbStartIndex = content.indexOf("1P");
							if (mlfbStartIndex > -1) {
								mlfb = content.substring(mlfbStartIndex + 2);
								int mlfbEndIndex = mlfb.indexOf("+");
								if (mlfbEndIndex > -1) {
									mlfb = mlfb.substring(0, mlfbEndIndex);
								}
							}
						} else {
							// Example "S=42&1P=AB": the serial is taken after "S=" up to '&',
							// giving "42", and the mlfb after "1P=", giving "AB".
							int serialNumberStartIndex = content.indexOf("S=");
							if (serialNumberStartIndex > -1) {
								serialNumber = content.substring(serialNumberStartIndex + 2);
								int serialNumberEndIndex = serialNumber.indexOf("&");
								if (serialNumberEndIndex > -1) {
									serialNumber = serialNumber.substring(0, serialNumberEndIndex);
								}
							}

							int mlfbStartIndex = content.indexOf("1P=");
							if (mlfbStartIndex > -1) {
								mlfb = content.substring(mlfbStartIndex + 3);
								int mlfbEndIndex = mlfb.indexOf("&");
								if (mlfbEndIndex > -1) {
									mlfb = mlfb.substring(0, mlfbEndIndex);
								}
							}
						}

						// even if stuff is not contained in code, still fill the fields...
						serialNumberField.setText(serialNumber);
						mlfbField.setText(mlfb);

						// Next is enabled only when both values were found; validateFields, run by
						// the watchers, applies the same rule.
						if(!serialNumberField.getText().toString().isEmpty() && !mlfbField.getText().toString().isEmpty()) {
							enableNext();
						}
					}
				} else {
					// A result without contents means the scan screen was left without reading a
					// code.
					Toast.makeText(context, getString(R.string.register_device_activity_toast_scanning_cancelled), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(context, "Scanning datamatrix code failed!", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.wizard_fragment_replace_motor_details, container, false);
		super.onCreateView(inflater, container, savedInstanceState);

		scanButton = (Button) rootView.findViewById(R.id.btnScanCode);
		mlfbField = (EditText) rootView.findViewById(R.id.tfMlfb);
		serialNumberField = (EditText) rootView.findViewById(R.id.tfSerialNumber);

		// Only the REPLACE_MOTOR step retitles the screen; other steps keep the layout's title.
		if(getWizardStep() == WizardLauncher.WizardType.REPLACE_MOTOR) {
			titleView = (TextView) rootView.findViewById(R.id.tvTitle);
			titleView.setText(R.string.wizard_fragment_new_motor_details_title);
		}

		// set click Listener for scanButton
		scanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				IntentIntegrator scanner = new IntentIntegrator(getActivity());
				// Every format the library knows is accepted, though onActivityResult only parses
				// DATA_MATRIX and QR_CODE results.
				scanner.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
				scanner.setPrompt(getString(R.string.ddt_activity_scan_prompt_engine));
				scanner.setCameraId(0);
				scanner.setCaptureActivity(MyCaptureActivity.class);
				scanner.setBeepEnabled(false);
				scanner.setBarcodeImageEnabled(true);
				scanner.setOrientationLocked(true);
				scanner.initiateScan();
			}
		});

		final TextWatcher serialNumberWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// With no motor yet, a new MotorData is made from this field's text and an empty
				// second value; otherwise only the serial number is updated.
				if(wizardState.getMotor() == null) {
					wizardState.setMotor(new MotorData(serialNumberField.getText().toString(), ""));
				} else {
					wizardState.getMotor().setSerialNumberValue(serialNumberField.getText().toString());
				}

				validateFields();
			}
		};

		final TextWatcher mlfbWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Mirror of the serial watcher: a new motor gets an empty first value and this
				// field's text.
				if(wizardState.getMotor() == null) {
					wizardState.setMotor(new MotorData("", mlfbField.getText().toString()));
				} else {
					wizardState.getMotor().setManufacturerProductNumber(mlfbField.getText().toString());
				}

				validateFields();
			}
		};

		mlfbField.addTextChangedListener(mlfbWatcher);
		serialNumberField.addTextChangedListener(serialNumberWatcher);

		return rootView;
	}

	/**
	 * Next is enabled exactly when both fields hold at least one character; whitespace counts as
	 * content.
	 */
	private void validateFields() {
		if (!mlfbField.getText().toString().isEmpty() && !serialNumberField.getText().toString().isEmpty()) {
			enableNext();
		} else {
			disableNext();
		}
	}
}
