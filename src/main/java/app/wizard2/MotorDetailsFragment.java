/*
 * Collects a motor's order number (mlfb) and serial number for one wizard step, either typed into
 * two text fields or filled in from a scanned DATA_MATRIX or QR code, and writes them into
 * whichever wizard data object is active. The scan button checks camera permission, asks for it
 * through a permission launcher when it is missing, and then starts a scan; onActivityResult
 * parses the two codes out of the scanned contents. A shared text watcher keeps Next enabled only
 * while both fields hold text, and onNextPressed repeats that check before saving. onPrevious
 * saves the same values without the check, so edits survive going back.
 */
package app.wizard2;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.siemens.configapp.R;
import com.siemens.configapp.activity.registerddt.MyCaptureActivity;
import com.siemens.configapp.activity.wizard.WizardLauncher;

import app.dialog.InfoDialog;
import app.motor.AssetRegistration;
import app.motor.BoxReplacement;
import app.motor.MotorData;
import app.motor.MotorReplacementReport;
import app.util2.AppUtils;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Relies on the inherited wizardData, wizardActivity, context and rootView fields and on the
 * inherited enableNext and disableNext calls.
 */
public class MotorDetailsFragment extends WizardFragment {

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPrevious() {

        // Each wizard data type keeps the values in a different place: AssetRegistration on its
        // site, BoxReplacement on its asset, MotorReplacementReport on its motor object. With any
        // other type nothing is saved and the page just changes.
        if(wizardData instanceof AssetRegistration){
            ((AssetRegistration) wizardData).getSite().setMlfb(mlfbInput.getText().toString().trim());
            ((AssetRegistration) wizardData).getSite().setSerialNumber(serialNumberInput.getText().toString().trim());

            // The generic vibration flag is only ever set to true here, when the plain option is
            // chosen; with the motor option it keeps whatever value it already had.
            if(plainRadioButton.isChecked()){
                ((AssetRegistration)wizardData).getSite().setGenericVibrationMonitoring(true);
            }

        }else if(wizardData instanceof BoxReplacement){
            ((BoxReplacement) wizardData).getAsset().setMlfb(mlfbInput.getText().toString().trim());
            ((BoxReplacement) wizardData).getAsset().setSerialNumber(serialNumberInput.getText().toString().trim());
        }else if(wizardData instanceof MotorReplacementReport){
            // A report without a motor gets a new MotorData; its constructor takes the serial
            // number first and the mlfb second, the reverse of the setter order in the else
            // branch.
            if(((MotorReplacementReport) wizardData).getMotor() == null){
                ((MotorReplacementReport) wizardData).setMotor(new MotorData(serialNumberInput.getText().toString().trim(),mlfbInput.getText().toString().trim()));
            }else{
                ((MotorReplacementReport) wizardData).getMotor().setProductNumber(mlfbInput.getText().toString().trim());
                ((MotorReplacementReport) wizardData).getMotor().setSerialNumberValue(serialNumberInput.getText().toString().trim());
            }
        }

        wizardActivity.goToPreviousPage();
    }

    @Override
    protected void onFirstStart() {
        // Applies the same rule as the text watcher: Next starts disabled unless both fields
        // already hold text when the step first starts.
        if(mlfbInput.getText().toString().isEmpty() || serialNumberInput.getText().toString().isEmpty()){
            disableNext();
        }
    }

    @Override
    public void onNextPressed() {
        // Untrimmed text is tested here, so a field holding only spaces passes this check and is
        // then saved as an empty string after trim.
        if (mlfbInput.getText().toString().isEmpty() || serialNumberInput.getText().toString().isEmpty()) {
            // The warning dialog is built and shown on the UI thread, and the wizard stays on this
            // page until both fields are filled.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    InfoDialog.InfoDialogBuilder replaceMotorDialogBuilder = new InfoDialog.InfoDialogBuilder(getContext());
                    replaceMotorDialogBuilder.setMessage(getString(R.string.dialog_onboarding_no_motor_message))
                            .setTitle(getString(R.string.dialog_onboarding_no_motor_title))
                            .setIconType(InfoDialog.IconType.WARNING)
                            .setPositiveText(android.R.string.ok);
                    replaceMotorDialogBuilder.build().show();
                }
            });
        } else {
            // Same per-type saving as in onPrevious, done only after both fields are known to be
            // non-empty.
            if (wizardData instanceof AssetRegistration) {
                ((AssetRegistration) wizardData).getSite().setMlfb(mlfbInput.getText().toString().trim());
                ((AssetRegistration) wizardData).getSite().setSerialNumber(serialNumberInput.getText().toString().trim());

                if(plainRadioButton.isChecked()){
                    ((AssetRegistration)wizardData).getSite().setGenericVibrationMonitoring(true);
                }

            } else if (wizardData instanceof BoxReplacement) {
                ((BoxReplacement) wizardData).getAsset().setMlfb(mlfbInput.getText().toString().trim());
                ((BoxReplacement) wizardData).getAsset().setSerialNumber(serialNumberInput.getText().toString().trim());
            } else if (wizardData instanceof MotorReplacementReport) {
                    if(((MotorReplacementReport) wizardData).getMotor() == null){
                        ((MotorReplacementReport) wizardData).setMotor(new MotorData(serialNumberInput.getText().toString().trim(),mlfbInput.getText().toString().trim()));
                    }else{
                        ((MotorReplacementReport) wizardData).getMotor().setProductNumber(mlfbInput.getText().toString().trim());
                        ((MotorReplacementReport) wizardData).getMotor().setSerialNumberValue(serialNumberInput.getText().toString().trim());
                    }
            }

            // Moves on only after the values have been written into the wizard data, so later
            // steps read the updated objects.
            wizardActivity.goToNextPage();

        }
    }

    /**
     * Launcher for the camera permission request; its callback starts the scan itself once
     * permission is granted.
     */
    private ActivityResultLauncher scanLauncher;
    private Button scanButton;
    private EditText mlfbInput;
    private EditText serialNumberInput;

    private RadioGroup commissionTypeGroup;
    private RadioButton motorRadioButton;
    private RadioButton plainRadioButton;

    private LinearLayout motorDetailsLayout;
    private TextView titleView;

    private MotorDetailsFragment instance;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // if the scan result is null then toast a failure message,
        // if it has no contents the scan was cancelled
        if (requestCode == 49374 && resultCode == Activity.RESULT_OK) {
            // With another request code or a non-OK result status none of the parsing below runs,
            // including the toasts.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                if (result.getContents() == null) {
                    Toast.makeText(context, getString(R.string.register_device_activity_toast_scanning_cancelled), Toast.LENGTH_LONG).show();
                } else {
                    String contents = result.getContents();
                    // Only DATA_MATRIX and QR_CODE contents are parsed; a code of any other format
                    // leaves the fields untouched with no message, which can happen when the scan
                    // was started through the permission callback with all formats allowed.
                    if(result.getFormatName().equals("DATA_MATRIX")){
                        // The motor serial number starts at +S; ends at + or end of line
                        // The mlfb starts with 1P. It ends at "+" or end of line
                        String motorSerialNumber = "";
                        String motorMlfNumber = "";
                        try {
                            // Example: contents "XYZ+S12345+1PABC-9" give serial "12345" (text
                            // after the first "+S" up to the next "+") and mlfb "ABC-9" (text
                            // after the first "1P" to the end). A missing marker leaves that value
                            // empty.
                            int index = contents.indexOf("+S");
                            if (index > -1) {
                                String tmp = contents.substring(index + 2);
                                int index2 = tmp.indexOf("+");
                                if(index2 > -1){
                                    tmp = tmp.substring(0, index2);
                                }
                                motorSerialNumber = tmp;
                            }
                            index = contents.indexOf("1P");
                            if (index > -1) {
                                String tmp = contents.substring(index + 2);
                                int index2 = tmp.indexOf("+");
                                if(index2 > -1){
                                    tmp = tmp.substring(0, index2);
                                }
                                motorMlfNumber = tmp;
                            }

                            // Writing the fields fires the text watcher, which already enables or
                            // disables Next; an empty parsed value therefore clears its field and
                            // disables Next.
                            serialNumberInput.setText(motorSerialNumber);
                            mlfbInput.setText(motorMlfNumber);

                            if(!serialNumberInput.getText().toString().isEmpty() && !mlfbInput.getText().toString().isEmpty()){
                                enableNext();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else if(result.getFormatName().equals("QR_CODE")){
                        String motorSerialNumber = "";
                        String motorMlfNumber = "";
                        // A "+" marks the path style, where the codes sit in the last "/" segment;
                        // without one the query style with "S=" and "1P=" keys is assumed.
                        if(contents.contains("+")){
                            if(contents.endsWith("/")){
                                // Dropping one trailing slash keeps the last path segment from
                                // coming out empty.
                                contents = contents.substring(0,contents.length()-1);
                            }
                            // the codes are in the last path segment, separated by "+"
                            String parsing = contents.substring(contents.lastIndexOf("/")+1);

                            // Example: "a/b/1PABC+S123/" reduces to "1PABC+S123", which splits
                            // into "1PABC" and "S123", giving mlfb "ABC" and serial "123". Only
                            // "&"-separated chunks that contain "+" are read, and a later match
                            // overwrites an earlier one.
                            String[] main  = parsing.split("&");
                            for(String m : main){
                                if(m.contains("+")){
                                    String[] parts = m.split("[+]");
                                    for(String p : parts){
                                        // Any piece starting with "S" counts as the serial; "1P"
                                        // pieces start with "1", so they always fall through to
                                        // the next test.
                                        if(p.startsWith("S")){
                                            motorSerialNumber = p.substring(1);
                                        }else if(p.startsWith("1P")){
                                            motorMlfNumber = p.substring(2);
                                        }
                                    }
                                }
                            }

                        }else{
                            // query style: S=<serial>&1P=<mlfb>
                            int index = contents.indexOf("S=");
                            // Example: "S=12&1P=AB" gives serial "12" and mlfb "AB"; each value
                            // runs from its key to the next "&" or to the end.
                            if (index > -1) {
                                String tmp = contents.substring(index + 2);
                                int index2 = tmp.indexOf("&");
                                if(index2 > -1){
                                    tmp = tmp.substring(0, index2);
                                }
                                motorSerialNumber = tmp;
                            }

                            index = contents.indexOf("1P=");
                            if (index > -1) {
                                String tmp = contents.substring(index + 3);
                                int index2 = tmp.indexOf("&");
                                if(index2 > -1){
                                    tmp = tmp.substring(0, index2);
                                }
                                motorMlfNumber = tmp;
                            }
                        }



                        serialNumberInput.setText(motorSerialNumber);
                        mlfbInput.setText(motorMlfNumber);
                        if(!serialNumberInput.getText().toString().isEmpty() && !mlfbInput.getText().toString().isEmpty()){
                            enableNext();
                        }
                    }
                }
            } else {
                // Reached when the scanner library cannot turn the returned intent into a scan
                // result.
                Toast.makeText(context, "Scanning datamatrix code failed!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so this one has to
     * exist.
     */
    public MotorDetailsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wizard_fragment_motor_details, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        scanButton = rootView.findViewById(R.id.btnScanCode);

        mlfbInput = rootView.findViewById(R.id.tfMlfb);
        serialNumberInput = rootView.findViewById(R.id.tfSerialNumber);
        commissionTypeGroup = rootView.findViewById(R.id.rgCommissionType);
        motorRadioButton = rootView.findViewById(R.id.rbCommissionMotor);
        plainRadioButton = rootView.findViewById(R.id.rbCommissionPlain);

        motorDetailsLayout = rootView.findViewById(R.id.llMotorDetails);

        // permission handling
        scanLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean result) {
                onPermissionResult(result);
            }

            // On grant the scan starts with all code types allowed, unlike the button path, which
            // limits it to DATA_MATRIX and QR_CODE; on denial nothing happens and no message is
            // shown.
            public void onPermissionResult(boolean isGranted) {
                if (isGranted) {
                    IntentIntegrator barcodeScanner = new IntentIntegrator(getActivity());
                    barcodeScanner.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                    barcodeScanner.setPrompt(getString(R.string.ddt_activity_scan_prompt_engine));
                    barcodeScanner.setCameraId(0);
                    barcodeScanner.setCaptureActivity(MyCaptureActivity.class);
                    barcodeScanner.setBeepEnabled(false);
                    barcodeScanner.setBarcodeImageEnabled(true);
                    barcodeScanner.setOrientationLocked(true);
                    barcodeScanner.initiateScan();
                }
            }
        });

        // Only the motor replacement wizard retitles the page, and the title view is looked up
        // only in that case.
        if (getWizardStep() == WizardLauncher.WizardType.REPLACE_MOTOR) {
            titleView = rootView.findViewById(R.id.tvTitle);
            titleView.setText(R.string.wizard_fragment_new_motor_details_title);
        }

        AppUtils.allNotNull(scanButton, mlfbInput, serialNumberInput, commissionTypeGroup, motorRadioButton, plainRadioButton, motorDetailsLayout);

        this.scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With permission already granted the scan starts at once; otherwise the launcher
                // asks first and its callback starts the scan.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    if (scanLauncher != null) {
                        scanLauncher.launch(Manifest.permission.CAMERA);
                    }
                } else {
                    IntentIntegrator barcodeScanner = new IntentIntegrator(getActivity());
                    // Apart from the format list, these scanner settings match the ones used in
                    // the permission callback.
                    barcodeScanner.setDesiredBarcodeFormats("DATA_MATRIX", "QR_CODE");
                    barcodeScanner.setPrompt(getString(R.string.ddt_activity_scan_prompt_engine));
                    barcodeScanner.setCameraId(0);
                    barcodeScanner.setCaptureActivity(MyCaptureActivity.class);
                    barcodeScanner.setBeepEnabled(false);
                    barcodeScanner.setBarcodeImageEnabled(true);
                    barcodeScanner.setOrientationLocked(true);
                    barcodeScanner.initiateScan();
                }
            }
        });

        commissionTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The motor option shows the scan button and the plain option hides it; the text
                // fields stay editable in both cases.
                if(motorRadioButton.isChecked()){
                    scanButton.setVisibility(View.VISIBLE);
                }
                if(plainRadioButton.isChecked()){
                    scanButton.setVisibility(View.GONE);
                }
            }
        });

        // One watcher serves both fields, so an edit to either field re-checks both.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same emptiness rule as in onFirstStart and onNextPressed, tested on untrimmed
                // text.
                if(mlfbInput.getText().toString().isEmpty() || serialNumberInput.getText().toString().isEmpty()){
                    disableNext();
                }else{
                    enableNext();
                }
            }
        };

        mlfbInput.addTextChangedListener(textWatcher);
        serialNumberInput.addTextChangedListener(textWatcher);

        return this.rootView;
    }

}
