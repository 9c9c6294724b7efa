/*
 * Lets the user check and edit the input and output speeds of an asset being replaced, then
 * confirm the replacement. onResume reads the shared wizard data as an AssetReplacement and fills
 * the fields, and text watchers write parsed values back into the asset and re-check the Next
 * button. On Next, a confirmation dialog leads to submitReplacement, which asks the session to
 * replace the monitoring. On success it writes settings to the device over BLE, and a success
 * dialog closes the wizard after disconnecting.
 */
package app.wizard2;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.config.WizardStep;
import app.dialog.InfoDialog;
import app.dialog.ModalDialog;
import org.json.simple.JSONObject;
import app.galrino.SessionManager;
import app.motor.AssetReplacement;
import app.motor.ProtocolRequest;
import app.network.ErrorCallback;
import app.network.ErrorCode;
import app.helper.DialogHelper;

import com.siemens.configapp.R;
import com.siemens.configapp.activity.wizard.WizardLauncher;
import com.siemens.lib_ble_v2.BleConstants;
import com.siemens.lib_ble_v2.LogSource;
import com.siemens.lib_ble_v2.ManagerListener;
import com.siemens.lib_ble_v2.OnboardingStep;

import java.util.ArrayList;
import java.util.List;

public class AssetInfoFragment2 extends WizardFragment {

    /**
     * Set in onResume from the shared wizard data; the text watchers write parsed speeds into its
     * asset, so they rely on onResume having run first.
     */
    private AssetReplacement replaceBox;
    private EditText speed;
    private EditText speedOut;
    private TextView title;
    private TextView speedLbl;
    private TextView speedOutLbl;

    private void onNextReplacement() {
        // Only the positive button starts submitReplacement; nothing is sent until the user
        // confirms here.
        new ModalDialog.ModalDialogBuilder(context)
                .setTitle(R.string.dialog_complete_asset_replacement_title)
                .setType(ModalDialog.ModalStyle.DEFAULT_INFO)
                .setMessage(getContext().getString(R.string.dialog_complete_asset_replacement_message))
                .setNegativeText(R.string.dialog_complete_motor_replacement_btn_cancel)
                .setPositiveButton(R.string.dialog_complete_motor_replacement_btn_replace, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        submitReplacement();
                    }
                })
                .build().show();
    }

    private void submitReplacement() {
        // The progress dialog stays up through both the server call and the BLE write, and is
        // hidden in whichever callback ends the flow.
        showProgress(context.getString(R.string.replace_box_progress_title));
        SessionManager.replaceGenericVibrationMonitoring((AssetReplacement) wizardData, new ErrorCallback() {

            @Override
            public void onError(ErrorCode errorResult) {
                // Only NOT_ACCEPTABLE gets a custom dialog that sends the user back a page; any
                // other code falls through showErrorOptions to the generic error dialog.
                List<WizardStep> options = new ArrayList<>();
                options.add(new WizardStep(ErrorCode.NOT_ACCEPTABLE, WizardStep.StepAction.PREV_PAGE, R.string.wizard_replace_asset_failed_same_data, new String[0]));

                showErrorOptions(errorResult, options);
            }

            @Override
            public void onFinished() {
                // The device settings start from the motor default JSON object, and the replaced
                // asset's serial number and MLFB are put on top before sending.
                JSONObject data = BleConstants.MOTOR_DEFAULTS;
                data.put("SerialNumber", replaceBox.getAsset().getSerialNumber());
                data.put("MLFB", replaceBox.getAsset().getMlfb());

                // The BLE write reports its outcome through ManagerListener; each handler below
                // switches to the UI thread before touching dialogs.
                bleClient.writeEngineSettings(data.toJSONString(), new ManagerListener() {
                    @Override
                    public void onReady() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                new InfoDialog.InfoDialogBuilder(context)
                                        .setMessage(context.getString(R.string.wizard_replace_asset_finished_message))
                                        .setTitle(context.getString(R.string.wizard_replace_asset_finished_title))
                                        .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // The flag is set before disconnecting, so the
                                                // activity can tell that this disconnect was
                                                // expected and should end the wizard.
                                                wizardActivity.finishOnDisconnect = true;
                                                bleClient.disconnect();
                                                wizardActivity.finish();
                                            }
                                        }).build().show();
                            }
                        });
                    }

                    @Override
                    public void onDeviceFound(OnboardingStep onboardingStep) {

                    }

                    @Override
                    public void onDataRead(LogSource logSource) {
                        // Reaching this callback after the write is treated as a failure: a
                        // general error is shown and the device is disconnected when the user
                        // dismisses it.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();

                                DialogHelper.showDialog(getActivity(), context.getString(R.string.wizard_error_general_message), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        bleClient.disconnect();
                                    }
                                });

                            }
                        });
                    }
                });

            }
        });
    }

    @Override
    public void onResume() {
        ProtocolRequest r = wizardData;

        // Any other request type means this page was opened from the wrong wizard, so the activity
        // is closed without touching the views.
        if (r instanceof AssetReplacement) {
            replaceBox = (AssetReplacement) r;
        } else {
            wizardActivity.finish();
            // super.onResume must still run on this early exit, because Android requires it from
            // every onResume override.
            super.onResume();
            return;
        }

        title.setText(getString(R.string.wizard_fragment_replacement_asset_info_title, replaceBox.getAsset().getAssetName()));

        // A speed of -1 marks an asset without a known speed. Disabling the field before setting
        // "0.0" makes the speed watcher skip parsing, so the asset keeps -1.
        if (replaceBox.getAsset().getSpeed() == -1) {
            speed.setEnabled(false);
            speed.setText("0.0");

        } else {
            // Setting the text fires the speed watcher, which parses the same value back into the
            // asset and refreshes the Next button.
            speed.setText(String.valueOf(replaceBox.getAsset().getSpeed()));
        }


        // An output speed other than -1 means the asset has two speeds, so the first field is
        // relabelled as input speed and the output field is shown.
        if (replaceBox.getAsset().getSpeedOut() != -1) {
            speedLbl.setText(R.string.wizard_fragment_asset_info_speed_in);
            speedOut.setText(String.valueOf(replaceBox.getAsset().getSpeedOut()));
            speedOutLbl.setVisibility(View.VISIBLE);
            speedOut.setVisibility(View.VISIBLE);
        } else {
            speedLbl.setText(R.string.wizard_fragment_asset_info_speed);
            speedOutLbl.setVisibility(View.GONE);
            speedOut.setVisibility(View.GONE);
        }

        updateNavigation();


        // Called last, so the base class's one-time onFirstStart runs after the fields are filled.
        super.onResume();
    }

    @Override
    public void onNextPressed() {

        // Next only acts in the REPLACE_ASSET wizard; in any other wizard type the press does
        // nothing, because the base goToNextPage is not called.
        if (getWizardStep() == WizardLauncher.WizardType.REPLACE_ASSET) {
            onNextReplacement();
        }

    }


    /**
     * Enables Next only when the speed is filled, and for equipment whose type is exactly "Gear
     * Box" the output speed too. For example, a gear box with speed "1500" and an empty output
     * field keeps Next disabled. Only emptiness is checked here; a field showing a parse error
     * still counts as filled.
     */
    public void updateNavigation() {


        // a gear box also needs the output speed
        if ((speed.getText().toString().isEmpty() ||
                (((AssetReplacement) wizardData).getAsset().getEquipmentType().equals("Gear Box") &&
                        speedOut.getText().toString().isEmpty()))) {
            disableNext();
        } else {
            enableNext();
        }


    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView must be assigned before super.onCreateView, because the base class looks up the
        // page counter inside it.
        rootView = inflater.inflate(R.layout.wizard_fragment_asset_replacement_asset_info, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        speed = rootView.findViewById(R.id.tfSpeed);
        speedOut = rootView.findViewById(R.id.tfSpeedOut);
        speedLbl = rootView.findViewById(R.id.lblSpeed);
        speedOutLbl = rootView.findViewById(R.id.lblSpeedOut);
        title = rootView.findViewById(R.id.tvTitle);

        // On each edit the text is parsed with Double.parseDouble. On success the asset's speed is
        // updated and the error cleared; on failure, such as "12,5" or an empty field, an error is
        // shown and the asset keeps its last valid value.
        TextWatcher speedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A disabled field holds the "0.0" placeholder for an unknown speed and must not
                // overwrite the asset's -1.
                if (speed.isEnabled()) {
                    try {
                        replaceBox.getAsset().setSpeed(Double.parseDouble(speed.getText().toString()));
                        speed.setError(null);
                    } catch (Exception e) {
                        speed.setError(getString(R.string.text_double_wrong_value));
                    }
                }
                updateNavigation();
            }
        };

        // Same parse-and-store logic as the speed watcher, applied to the output speed.
        TextWatcher speedOutListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (speedOut.isEnabled()) {
                    try {
                        replaceBox.getAsset().setSpeedOut(Double.parseDouble(speedOut.getText().toString()));
                        speedOut.setError(null);
                    } catch (Exception e) {
                        speedOut.setError(getString(R.string.text_double_wrong_value));
                    }
                }
                updateNavigation();
            }
        };

        // Watchers are attached here, before onResume fills the fields, so the initial setText
        // calls also go through them.
        speed.addTextChangedListener(speedListener);
        speedOut.addTextChangedListener(speedOutListener);
        return rootView;
    }
}
