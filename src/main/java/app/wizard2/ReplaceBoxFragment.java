/*
 * Replaces the box (agent) of an asset whose details come from a BoxReplacement in wizardData.
 * onFirstStart fills the asset views and loads the reason options. onNextPressed saves the reason
 * and comment and asks for confirmation, and performReplace then runs the chain. That chain builds
 * the motor data, either from the asset's digital twin or from MOTOR_DEFAULTS for vibration
 * monitoring, and registers the replacement with SessionManager.replaceAgent. It then parses the
 * onboarding result into the AssetInfo and onboards the device over BLE. Progress is shown in a
 * ReplacementProgressDialog. Success ends in a dialog that disconnects and finishes the wizard,
 * while server errors and exceptions go through handleReplaceError.
 */
package app.wizard2;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.AssetInfo;
import com.siemens.lib_ble_v2.BleConstants;
import com.siemens.lib_ble_v2.LogSource;
import com.siemens.lib_ble_v2.ManagerListener;
import com.siemens.lib_ble_v2.OnboardingStep;

import org.json.simple.JSONObject;

import app.adapter.ReplaceBoxReasonAdapter;
import app.dialog.InfoDialog;
import app.dialog.ModalDialog;
import app.galrino.SessionManager;
import app.motor.BoxReplacement;
import app.motor.BoxReplacementReason;
import app.motor.MotorData;
import app.network.ErrorCallback;
import app.network.ErrorCode;
import app.onboarding.OnboardingConfig;
import app.ui.ReplacementProgressDialog;
import app.helper.DialogHelper;
import regulatory.InactivityTimer;

import java.util.ArrayList;
import java.util.List;

public class ReplaceBoxFragment extends WizardFragment {

    private TextView assetNameView, locationView, serialNumberView, mlfbView;
    private Spinner reasonSpinner;
    private EditText commentEdit;
    private LinearLayout commentLayout;
    private ImageView applicationImage;
    /**
     * Set from wizardData in onCreate with a plain cast, so any other wizardData type throws
     * ClassCastException there.
     */
    BoxReplacement replaceState;
    /**
     * Created on the UI thread at the start of performReplace and dismissed by the success,
     * failure and error paths.
     */
    private ReplacementProgressDialog progressDialog;
    private ReplaceBoxReasonAdapter reasonAdapter;
    /**
     * Shared with reasonAdapter, so refilling this list and notifying the adapter updates the
     * spinner.
     */
    private List<BoxReplacementReason> reasons = new ArrayList<>();

    /**
     * Maps a server error code to a message and restarts the inactivity timeout that
     * performReplace stopped. The progress dialog is dismissed first, on the thread that delivered
     * the error; each message is then shown on the UI thread. For example, TIMEOUT shows the
     * timeout message, while ERROR or any unlisted code falls to default and shows the general
     * message.
     */
    private void handleReplaceError(final ErrorCode error) {
        Log.e(tag, "replace failed" + error);
        progressDialog.dismiss();

        switch (error) {
            case TIMEOUT:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        DialogHelper.showMessage(getActivity(), context.getString(R.string.onboarding_message_error_timeout));
                    }
                });
                break;
            case UPDATE_FW:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        DialogHelper.showMessage(getActivity(), context.getString(R.string.onboarding_message_error_update_fw));
                    }
                });
                break;
            case UPDATE_APP:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        DialogHelper.showMessage(getActivity(), context.getString(R.string.onboarding_message_error_update_app));
                    }
                });
                break;
            case NO_RIGHTS:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        DialogHelper.showMessage(getActivity(), context.getString(R.string.onboarding_message_error_no_rights));
                    }
                });
                break;
            case NOT_ACCEPTABLE:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        DialogHelper.showMessage(getActivity(), R.string.offboarding_message_error_not_acceptable);
                    }
                });
                break;
            default:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogHelper.showMessage(getActivity(), context.getString(R.string.wizard_error_general_message));
                    }
                });
        }
        // Runs for every error code, after the message has been posted to the UI thread.
        InactivityTimer.getInstance().startTimeout();
    }

    /**
     * Error path for an exception while preparing or starting the onboarding: the general message,
     * as for any other error code.
     */
    private void handleReplaceException(Exception e) {
        e.printStackTrace();
        // ERROR is not one of the listed cases, so it falls into the default branch.
        handleReplaceError(ErrorCode.ERROR);
    }

    private void performReplace() {
        // performReplace is called from the confirm button's click handler on the UI thread, so
        // runOnUiThread runs this block at once and progressDialog exists before any callback can
        // use it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ReplacementProgressDialog(context);
                progressDialog.show();

            }
        });
        // The inactivity timeout is paused for the whole replacement. In this class it is started
        // again only on the failure paths, while the success paths finish the wizard.
        InactivityTimer.getInstance().stopTimeout();
        // Vibration monitoring assets skip the digital twin fetch; every other asset needs its
        // twin, looked up by serial number and MLFB.
        if(!replaceState.getAsset().isGenericVibrationMonitoring()) {
            SessionManager.fetchDigitalTwin(replaceState.getAsset().getSerialNumber(), replaceState.getAsset().getMlfb(), new ErrorCallback() {
                @Override
                public void onFinished() {
                    // Final so the nested callbacks can fill it in two stages: the request data
                    // now, and the data source once replaceAgent has returned the onboarding
                    // result.
                    final AssetInfo assetInfo = new AssetInfo();
                    try {
                        MotorData data = SessionManager.getDigitalTwin();

                        // The asset's saved electrical data and operating mode indexes are applied
                        // before toSelectedJson, so the JSON sent reflects the asset's selections.
                        data.setSelectedElectricalIndex(replaceState.getAsset().getElectricalDataIndex());
                        data.setSelectedOperatingMode(replaceState.getAsset().getOperatingModeIndex());

                        assetInfo.setAssetRequestData(data.toSelectedJson());
                        // Sends replaceState, which already holds the reason and comment saved in
                        // onNextPressed.
                        SessionManager.replaceAgent(replaceState, new ErrorCallback() {
                            @Override
                            public void onFinished() {
                                try {
                                    // The onboarding result comes from the replaceAgent call just
                                    // finished; the asset name and registration URL are then
                                    // overwritten from the local state and session.
                                    OnboardingConfig onboardingConfig = OnboardingConfig.parse(SessionManager.getOnboardingResult());
                                    onboardingConfig.setAssetName(replaceState.getAsset().getAssetName());
                                    onboardingConfig.setRegistrationUrl(SessionManager.getSessionUrl());
                                    assetInfo.setDataSource(onboardingConfig);

                                    // Over BLE, onDeviceFound reports progress steps, onReady
                                    // reports success and onDataRead is the failure path, with or
                                    // without a device log.
                                    bleClient.onboard(assetInfo, new ManagerListener() {
                                        @Override
                                        public void onReady() {
                                            // Dismissed before branching, so neither the auto
                                            // update call nor the finished dialog runs behind the
                                            // progress bar.
                                            progressDialog.dismiss();
                                            // For an accepted replacement, auto firmware update is
                                            // activated for the onboarded asset's client id first. The
                                            // finished dialog is shown from that call's
                                            // onFinished.
                                            if (replaceState.isAccepted()) {
                                                SessionManager.activateAutoFwUpdate(onboardingConfig.getClientId(), new ErrorCallback() {
                                                    @Override
                                                    public void onFinished() {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                final InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(context);
                                                                builder.setMessage(context.getString(R.string.wizard_box_replacement_finished_message))
                                                                        .setTitle(context.getString(R.string.wizard_box_replacement_finished_title))
                                                                        .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View view) {
                                                                                // The flag is set and wizardData cleared before
                                                                                // disconnect is called, so both are already in place
                                                                                // when any disconnect handling reads them; the
                                                                                // activity is finished afterwards.
                                                                                wizardActivity.finishOnDisconnect = true;
                                                                                wizardData = null;
                                                                                bleClient.disconnect();
                                                                                wizardActivity.finish();
                                                                            }
                                                                        });
                                                                builder.build().show();
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onError(ErrorCode error) {
                                                        // The box is replaced: as with the
                                                        // onboarding's auto update, a failure is
                                                        // only logged.
                                                        Log.d(tag, "auto fw update failed: " + error);
                                                        // Calling onFinished directly shows the same
                                                        // finished dialog, so the user sees the replacement
                                                        // as done.
                                                        onFinished();
                                                    }
                                                });
                                            } else {

                                                // For a replacement that is not accepted, no auto
                                                // firmware update is requested and the finished
                                                // dialog is shown at once.
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        final InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(context);
                                                        builder.setMessage(context.getString(R.string.wizard_box_replacement_finished_message))
                                                                .setTitle(context.getString(R.string.wizard_box_replacement_finished_title))
                                                                .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View view) {
                                                                        wizardActivity.finishOnDisconnect = true;
                                                                        wizardData = null;
                                                                        bleClient.disconnect();
                                                                        wizardActivity.finish();
                                                                    }
                                                                });
                                                        builder.build().show();
                                                    }
                                                });
                                            }
                                        }

                                        @Override
                                        public void onDeviceFound(final OnboardingStep step) {
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Steps not listed leave the bar unchanged; the
                                                    // listed ones move it to 20, 50, 55 and 100 in turn.
                                                    switch (step) {
                                                        case STARTED:
                                                            progressDialog.setProgress(20);
                                                            break;
                                                        case UPLOADED_ONBOARD_DATA:
                                                            progressDialog.setProgress(50);
                                                            break;
                                                        case ONBOARD_DATA_PROCESSED:
                                                            progressDialog.setProgress(55);
                                                            break;
                                                        case UPLOADED_ENGINE_DATA:
                                                            progressDialog.setProgress(100);
                                                            break;
                                                    }
                                                }
                                            });
                                        }

                                        @Override
                                        public void onDataRead(final LogSource log) {
                                            // A null log means the device gave no details, so only
                                            // the general message is shown. OK disconnects BLE but
                                            // does not finish the activity here.
                                            if (log == null) {
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressDialog.dismiss();
                                                        DialogHelper.showMessageWithAction(getActivity(),
                                                                context.getString(R.string.wizard_error_general_message),
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View view) {
                                                                        bleClient.disconnect();
                                                                    }
                                                                });
                                                    }
                                                });

                                            } else {
                                                // readLog is called twice, once for the log line and
                                                // once for the dialog text.
                                                Log.e(tag, "failed due to " + log.readLog(getContext()));
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressDialog.dismiss();
                                                        DialogHelper.showMessageWithAction(getActivity(),
                                                                context.getString(R.string.wizard_error_general_message) + "\n" + log.readLog(getContext()),
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View view) {
                                                                        bleClient.disconnect();
                                                                    }
                                                                });
                                                    }
                                                });
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    // An exception while parsing the onboarding result or starting
                                    // the onboard goes to the general error message.
                                    handleReplaceException(e);
                                }
                            }

                            @Override
                            public void onError(ErrorCode error) {
                                handleReplaceError(error);
                            }
                        });
                    } catch (Exception e) {
                        // Any exception from reading the digital twin through starting
                        // replaceAgent is handled the same way.
                        handleReplaceException(e);
                    }
                }

                @Override
                public void onError(ErrorCode error) {
                    handleReplaceError(error);
                }
            });
        } else {
            // vibration sensors send the default motor data instead of a digital twin
            final AssetInfo assetInfo = new AssetInfo();
            try {
                // This is the shared static defaults object, not a copy; put writes this asset's
                // serial number and MLFB into it, replacing any earlier values.
                JSONObject motorDefaults = BleConstants.MOTOR_DEFAULTS;
                motorDefaults.put("SerialNumber", replaceState.getAsset().getSerialNumber());
                motorDefaults.put("MLFB", replaceState.getAsset().getMlfb());
                assetInfo.setAssetRequestData(motorDefaults.toJSONString());
                SessionManager.replaceAgent(replaceState, new ErrorCallback() {
                    @Override
                    public void onFinished() {
                        try {
                            OnboardingConfig onboardingConfig = OnboardingConfig.parse(SessionManager.getOnboardingResult());
                            onboardingConfig.setAssetName(replaceState.getAsset().getAssetName());
                            onboardingConfig.setRegistrationUrl(SessionManager.getSessionUrl());
                            assetInfo.setDataSource(onboardingConfig);

                            bleClient.onboard(assetInfo, new ManagerListener() {
                                @Override
                                public void onReady() {
                                    // This branch shows the finished dialog directly; no auto
                                    // firmware update is requested, whatever isAccepted returns.
                                    progressDialog.dismiss();
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(context);
                                            builder.setMessage(context.getString(R.string.wizard_box_replacement_finished_message))
                                                    .setTitle(context.getString(R.string.wizard_box_replacement_finished_title))
                                                    .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            wizardActivity.finishOnDisconnect = true;
                                                            wizardData = null;
                                                            bleClient.disconnect();
                                                            wizardActivity.finish();
                                                        }
                                                    });
                                            builder.build().show();
                                        }
                                    });

                                }

                                @Override
                                public void onDeviceFound(final OnboardingStep step) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            switch (step) {
                                                case STARTED:
                                                    progressDialog.setProgress(20);
                                                    break;
                                                case UPLOADED_ONBOARD_DATA:
                                                    progressDialog.setProgress(50);
                                                    break;
                                                case ONBOARD_DATA_PROCESSED:
                                                    progressDialog.setProgress(55);
                                                    break;
                                                case UPLOADED_ENGINE_DATA:
                                                    progressDialog.setProgress(100);
                                                    break;
                                            }
                                        }
                                    });


                                }

                                @Override
                                public void onDataRead(final LogSource log) {
                                    // Without a log only the general message is shown, as in the
                                    // digital twin branch; the dialog is shown on the UI thread.
                                    Log.e(tag, "failed due to " + (log == null ? null : log.readLog(getContext())));
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            progressDialog.dismiss();
                                            DialogHelper.showMessageWithAction(getActivity(),
                                                    context.getString(R.string.wizard_error_general_message) + (log == null ? "" : "\n" + log.readLog(getContext())),
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            bleClient.disconnect();
                                                        }
                                                    });
                                        }
                                    });
                                }
                            });
                        } catch (Exception e) {
                            handleReplaceException(e);
                        }
                    }

                    @Override
                    public void onError(ErrorCode error) {
                        handleReplaceError(error);
                    }
                });
            } catch (Exception e) {
                // An exception here is only printed.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        // Position 0 is the no-choice row, so next stays disabled until a reason is picked;
        // onStart runs the same check.
        if (reasonSpinner.getSelectedItemPosition() == 0) {
            disableNext();
        } else {
            enableNext();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        if (reasonSpinner.getSelectedItemPosition() == 0) {
            disableNext();
        } else {
            enableNext();
        }
        super.onStart();
    }


    @Override
    public void onPrevious() {
        // Goes straight back to the previous page; nothing in the state is reset.
        wizardActivity.goToPreviousPage();
    }


    @Override
    protected void onFirstStart() {
        // Fills the read-only asset details from the replacement state; for vibration monitoring
        // assets the application image is swapped.
        assetNameView.setText(replaceState.getAsset().getAssetName());
        locationView.setText(replaceState.getAsset().getStreetAddress());
        serialNumberView.setText(replaceState.getAsset().getSerialNumber());
        mlfbView.setText(replaceState.getAsset().getMlfb());
        if (replaceState.getAsset().isGenericVibrationMonitoring()) {
            applicationImage.setImageDrawable(getContext().getDrawable(R.drawable.ic_vibrate));
        }
        showProgress(getString(R.string.wizard_fragment_asset_overview_get_data_dialog));
        // Reasons come from the agent options. On error the list stays as it was, which is empty
        // on first start, and only the progress dialog is hidden.
        SessionManager.fetchAgentOptions(new ErrorCallback() {
            @Override
            public void onFinished() {
                reasons.clear();
                reasons.addAll(SessionManager.getAgentOptions());
                reasonAdapter.notifyDataSetChanged();
                hideProgress();
            }

            @Override
            public void onError(ErrorCode error) {
                reasonAdapter.notifyDataSetChanged();
                hideProgress();
            }
        });
    }

    @Override
    public void onNextPressed() {
        // Confirm does nothing unless the asset is set, has an electrical data index, and a
        // reason beyond position 0 is chosen. Reason and comment are saved into the state first,
        // so performReplace sends them. The comment is saved even when its field is hidden.
        if (replaceState.getAsset() != null && replaceState.getAsset().getElectricalDataIndex() != -1 && reasonSpinner.getSelectedItemPosition() > 0) {
            // Saved here rather than in the spinner listener, so the state holds the reason on
            // screen when the replacement starts.
            replaceState.setReason((BoxReplacementReason) reasonSpinner.getSelectedItem());
            replaceState.setComment(commentEdit.getText().toString());
            // The replacement starts only from the positive button; the negative text just closes
            // the dialog without changing the state.
            final ModalDialog.ModalDialogBuilder dialog = new ModalDialog.ModalDialogBuilder(context);
            dialog.setTitle(R.string.replace_module_start_dialog_title)
                    .setMessage(R.string.replace_module_start_dialog_text)
                    .setType(ModalDialog.ModalStyle.DEFAULT_INFO)
                    .setNegativeText(R.string.dialog_complete_commission_btn_cancel)
                    .setPositiveButton(R.string.replace_module_start_dialog_btn, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            performReplace();

                        }
                    });
            dialog.build().show();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // wizardData must already hold a BoxReplacement when the fragment is created, since
        // onFirstStart and onNextPressed read it.
        replaceState = (BoxReplacement) wizardData;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wizard_fragment_replace_box, container, false);

        super.onCreateView(inflater, container, savedInstanceState);


        assetNameView = rootView.findViewById(R.id.tvAssetName);
        locationView = rootView.findViewById(R.id.tvLocation);
        serialNumberView = rootView.findViewById(R.id.tvSerialNumber);
        mlfbView = rootView.findViewById(R.id.tvMlfb);
        reasonSpinner = rootView.findViewById(R.id.spReason);
        commentEdit = rootView.findViewById(R.id.etComment);
        commentLayout = rootView.findViewById(R.id.llComment);
        applicationImage = rootView.findViewById(R.id.imgApplication);

        // The adapter wraps the reasons field itself, which is empty until onFirstStart fills it.
        reasonAdapter = new ReplaceBoxReasonAdapter(getContext(), reasons);
        reasonSpinner.setAdapter(reasonAdapter);

        // Unlike the asset info step, the selection is not saved to state here; onNextPressed
        // reads it from the spinner. The comment field appears for the max-index reason but is not
        // required.
        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Next is toggled by position alone; the comment's content is not checked on this
                // step.
                if (position > 0) {
                    enableNext();
                } else {
                    disableNext();
                }

                if (position > 0) {
                    BoxReplacementReason reason = (BoxReplacementReason) reasonAdapter.getItem(position);
                    if (reason.getIndex() == BoxReplacementReason.getMaxIndex()) {
                        // the comment field is only shown for the last reason
                        commentLayout.setVisibility(View.VISIBLE);
                    } else {
                        commentLayout.setVisibility(View.GONE);
                    }
                } else {
                    commentLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing.
            }
        });
        return rootView;
    }

}
