/*
 * Lets the user pick a reason for an asset replacement and, for the highest-index reason, type a
 * required comment, keeping both in the AssetReplacement held in wizardData. onCreateView builds
 * the spinner on a reasons list that the adapter shares. onResume loads that list from
 * SessionManager once, restores the saved reason and comment, reads the device's ASSET_ID over BLE
 * and looks the asset up by that id. The next button is enabled only when a reason past position 0
 * is selected and, for the highest-index reason, the comment is not empty.
 */
package app.wizard2;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.siemens.configapp.R;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ResultCallback;

import app.helper.DialogHelper;

import app.adapter.ReplaceAssetReasonAdapter;
import app.config.WizardStep;
import app.galrino.SessionManager;
import app.motor.AssetReplacement;
import app.motor.AssetReplacementReason;
import app.network.ErrorCallback;
import app.network.ErrorCode;

import java.util.ArrayList;
import java.util.List;

public class ReplaceAssetInfoFragment extends WizardFragment {

    private Spinner reasonSpinner;
    private EditText commentEdit;
    private LinearLayout commentLayout;
    /**
     * Taken from wizardData in onResume; the spinner and text listeners write the reason and
     * comment into it, and the BLE read adds the agent asset id and asset.
     */
    private AssetReplacement state;
    private ReplaceAssetReasonAdapter reasonAdapter;
    /**
     * The adapter is built on this same list object, so clearing it, refilling it and calling
     * notifyDataSetChanged updates the spinner without a new adapter.
     */
    private List<AssetReplacementReason> reasons = new ArrayList<>();
    /**
     * Set only after the options fetch succeeds, so an error leaves it false and the next onResume
     * fetches again.
     */
    private boolean dataLoaded = false;


    /**
     * Applies the same next-button and comment rules as the spinner listener, but reads the
     * current selection and saves nothing to state. Enable or disable is set first and the
     * highest-index case overrides it: with that reason selected and an empty comment, enableNext
     * runs and then disableNext, so next ends disabled.
     */
    private void updateCommentVisibility() {
        if (reasonSpinner.getSelectedItemPosition() > 0) {
            enableNext();
        } else {
            disableNext();
        }
        if (reasonSpinner.getSelectedItemPosition() > 0) {
            AssetReplacementReason reason = (AssetReplacementReason) reasonAdapter.getItem(reasonSpinner.getSelectedItemPosition());
            if (reason.getIndex() == AssetReplacementReason.getMaxIndex()) {
                // the comment field is only shown for the last reason
                commentLayout.setVisibility(View.VISIBLE);
                // a comment is required for this reason, so next stays disabled while it is empty
                if (commentEdit.getText().toString().isEmpty()) {
                    disableNext();
                } else {
                    enableNext();
                }
            } else {
                commentLayout.setVisibility(View.GONE);
            }
        } else {
            commentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        // Any other wizardData type finishes the activity; super.onResume is still called before
        // returning, as the lifecycle requires.
        if(wizardData instanceof AssetReplacement) {
            state = (AssetReplacement) wizardData;
        }
        else {
           wizardActivity.finish();
           super.onResume();
           return;
        }

        // The fetch runs once per fragment instance; later resumes only restore the selection from
        // state.
        if(!dataLoaded) {
            showProgress(getString(R.string.wizard_fragment_asset_overview_get_data_dialog));
            SessionManager.fetchEquipmentOptions(new ErrorCallback() {
                @Override
                public void onFinished() {
                    // Clearing first means a repeated successful fetch replaces the options
                    // instead of appending duplicates.
                    reasons.clear();
                    reasons.addAll(SessionManager.getEquipmentOptions());
                    reasonAdapter.notifyDataSetChanged();
                    // The saved reason is restored at its position in the fetched options, after
                    // the prompt row.
                    if(state.getReason() != null) {
                        // If the saved reason is not in the fetched list, indexOf returns -1 and
                        // the selection becomes 0, the no-choice row.
                        reasonSpinner.setSelection(reasons.indexOf(state.getReason()) + 1);
                    }
                    dataLoaded = true;
                    hideProgress();
                    // The BLE read starts only after the options have loaded, so the asset lookup
                    // never overlaps the progress dialog.
                    bleClient.read(new DeviceParameter[]{DeviceParameter.ASSET_ID}, new ResultCallback() {
                        @Override
                        public void onSuccess() {
                            // The same ASSET_ID value is both stored as the agent asset id and
                            // used as the external id for the asset lookup.
                            state.setAgentAssetId((String) DeviceParameter.ASSET_ID.getValue());
                            SessionManager.fetchInstanceByExternalId((String) DeviceParameter.ASSET_ID.getValue(), new ErrorCallback() {
                                @Override
                                public void onFinished() {
                                    state.setAsset(SessionManager.getAsset());
                                }

                                @Override
                                public void onError(ErrorCode error) {
                                    Log.e(tag, "failed loading specific asset, reason: " + error);
                                    List<WizardStep> errorSteps = new ArrayList<>();
                                    // NOT_FOUND is mapped to a step that finishes the wizard with
                                    // the asset-not-found message; this list is what
                                    // showErrorOptions gets for the returned error.
                                    errorSteps.add(new WizardStep(ErrorCode.NOT_FOUND, WizardStep.StepAction.FINISH, R.string.offboarding_message_error_asset_not_found, new String[0]));
                                    showErrorOptions(error, errorSteps);
                                }
                            });
                        }

                        @Override
                        public void onError(BleError error) {
                            // If the device read fails, a general error message is shown and its
                            // action finishes the wizard.
                            DialogHelper.showMessageWithAction(getActivity(),
                                    context.getString(R.string.wizard_error_general_message),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            wizardActivity.finish();
                                        }
                                    });
                        }
                    });
                }

                @Override
                public void onError(ErrorCode error) {
                    // The list is unchanged here; dataLoaded stays false, so the fetch is retried
                    // on the next resume.
                    reasonAdapter.notifyDataSetChanged();
                    hideProgress();
                    showErrorDialog(error);
                }
            });
        }
        else {
            if(state.getReason() != null) {
                reasonSpinner.setSelection(reasons.indexOf(state.getReason()) + 1);
            }
        }

        // The comment is restored before updateCommentVisibility runs, so the required-comment
        // check sees it. setText also fires afterTextChanged, which toggles next by emptiness
        // alone; the call that follows then applies the reason rules.
        if(state.getComment() != null) {
            commentEdit.setText(state.getComment());
        }
        updateCommentVisibility();

        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is assigned before the super call.
        rootView = inflater.inflate(R.layout.wizard_fragment_replace_asset_info, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        reasonSpinner = rootView.findViewById(R.id.spReason);
        commentEdit = rootView.findViewById(R.id.etComment);
        commentLayout = rootView.findViewById(R.id.llComment);
        // The adapter wraps the reasons field itself, which is empty until the fetch in onResume
        // fills it.
        reasonAdapter = new ReplaceAssetReasonAdapter(getContext(), reasons);
        reasonSpinner.setAdapter(reasonAdapter);

        // Unlike updateCommentVisibility, this uses the position passed in and also writes the
        // selected item into state on every selection, including position 0.
        reasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    enableNext();
                } else {
                    disableNext();
                }
                if (position > 0) {
                    AssetReplacementReason reason = (AssetReplacementReason) reasonAdapter.getItem(position);
                    if (reason.getIndex() == AssetReplacementReason.getMaxIndex()) {
                        // the comment field is only shown for the last reason
                        commentLayout.setVisibility(View.VISIBLE);
                        // a comment is required for this reason, so next stays disabled while it is empty
                        if (commentEdit.getText().toString().isEmpty()) {
                            disableNext();
                        } else {
                            enableNext();
                        }
                    } else {
                        commentLayout.setVisibility(View.GONE);
                    }
                } else {
                    commentLayout.setVisibility(View.GONE);
                }
                state.setReason((AssetReplacementReason) reasonSpinner.getSelectedItem());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing.
            }
        });

        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // do nothing.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // do nothing.
            }

            @Override
            public void afterTextChanged(Editable s) {
                // on every text change, check if it is empty or not
                if (!commentEdit.getText().toString().isEmpty()) {
                    enableNext();
                } else {
                    disableNext();
                }
                state.setComment(commentEdit.getText().toString());
            }
        });
        return rootView;
    }
}
