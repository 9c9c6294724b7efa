/*
 * Base class for the wizard's pages: it holds the request shared by all pages, links each page to
 * its WizardActivity and BLE device, and routes navigation, progress and error dialogs through
 * that activity. The host must call attachWizard, setPageInfo and setWizardData before the
 * fragment is attached and its view is created, because onAttach and onCreateView read the values
 * they store. Subclasses override the empty hooks (onFirstStart, onNextPressed, onFlowEvent and
 * others). They must assign rootView before calling super.onCreateView. Errors go through
 * showErrorOptions, which either runs a page-specific WizardStep or falls back to
 * showErrorDialog's per-code handling.
 */
package app.wizard2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.config.WizardStep;
import app.dialog.InfoDialog;
import app.galrino.SessionManager;
import app.motor.MotorData;
import app.motor.ProtocolRequest;
import app.network.ErrorCode;
import app.helper.DialogHelper;

import com.siemens.configapp.HelpActivity;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.wizard.WizardActivity;
import com.siemens.configapp.activity.wizard.WizardLauncher;
import com.siemens.lib_ble_v2.BleDevice;

import java.util.List;

public abstract class WizardFragment extends Fragment {
    /**
     * Static, so every page of every wizard reads and replaces one shared request; a later
     * setWizardData on any fragment changes what all pages see.
     */
    protected static ProtocolRequest wizardData;
    protected static ProtocolRequest secondaryWizardData;

    private WizardLauncher.WizardType wizardStep;
    /**
     * Tracks whether the fragment is between onAttach and onDetach; showFetchProgress uses it to
     * decide whether to show now or defer.
     */
    private boolean attached;
    /**
     * Set when a fetch progress was requested before attachment; onAttach clears it and shows the
     * dialog.
     */
    private boolean pendingLoad = false;
    protected final String tag = getClass().getSimpleName();
    /**
     * Per-instance, so onFirstStart fires once for each fragment object, not once per wizard.
     */
    private boolean firstStart = true;
    protected int pageIndex;
    protected int pageCount;
    protected WizardActivity wizardActivity;
    protected BleDevice bleClient;
    protected Context context;
    protected Activity activity;
    protected View rootView;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onResume() {
        super.onResume();

        if (firstStart == true) {
            firstStart = false;
            onFirstStart();
        }

    }

    /**
     * Both Next-button helpers do nothing until attachWizard has supplied the activity.
     */
    protected void disableNext() {
        if (wizardActivity != null) {
            wizardActivity.disableNextButton();
        }
    }

    protected void enableNext() {
        if (wizardActivity != null) {
            wizardActivity.enableNextButton();
        }
    }

    public HelpActivity.HelpPage getHelpPage() {
        return null;
    }

    /**
     * Returns null until attachWizard has run.
     */
    protected WizardLauncher.WizardType getWizardStep() {
        return wizardStep;
    }

    /**
     * The progress dialog is dismissed first for every code. Login problems, a missing template
     * and a motor from another tenant send the user back one page; app update, firmware update,
     * missing rights, timeout and any other code close the wizard.
     */
    protected void showErrorDialog(final ErrorCode errorResult) {
        dismissProgress();

        switch (errorResult) {
            case NO_LOGIN:
            case LOGIN_EXPIRED:
                // The dialog is posted to the UI thread because this method is called from network
                // callbacks.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        hideProgress();
                        DialogHelper.showDialog(getActivity(), context.getString(R.string.onboarding_message_error_not_logged_in), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DialogHelper.dismiss();
                                dismissProgress();
                                wizardActivity.goToPreviousPage();
                            }
                        });
                    }
                });
                break;

            case UPDATE_APP:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        hideProgress();
                        DialogHelper.showDialog(getActivity(), context.getString(R.string.onboarding_message_error_update_app), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                wizardActivity.finish();
                            }
                        });
                    }
                });
                break;

            case UPDATE_FW:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        hideProgress();
                        DialogHelper.showDialog(getActivity(), context.getString(R.string.onboarding_message_error_update_fw), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                wizardActivity.finish();
                            }
                        });
                    }
                });
                break;

            case NO_RIGHTS:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        hideProgress();
                        DialogHelper.showDialog(getActivity(), context.getString(R.string.onboarding_message_error_no_rights), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                wizardActivity.finish();
                            }
                        });
                    }
                });
                break;

            case TIMEOUT:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        hideProgress();
                        DialogHelper.showDialog(getActivity(), context.getString(R.string.onboarding_message_error_timeout), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                wizardActivity.finish();
                            }
                        });
                    }
                });
                break;

            case NO_TEMPLATE:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        hideProgress();
                        DialogHelper.showDialog(getActivity(), context.getString(R.string.onboarding_message_error_motor_same_serial_no_template), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DialogHelper.dismiss();
                                dismissProgress();
                                wizardActivity.goToPreviousPage();
                            }
                        });
                    }
                });
                break;
            // Goes back one page, using the resource-based dialog with the context rather than
            // getActivity().
            case MOTOR_CREATED_BY_OTHER_TENANT:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        hideProgress();
                        DialogHelper.showDialogRes(context, R.string.onboarding_message_error_motor_created_by_other_tenant, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DialogHelper.dismiss();
                                dismissProgress();
                                wizardActivity.goToPreviousPage();
                            }
                        });
                    }
                });
                break;

            default:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        DialogHelper.showDialog(getActivity(), context.getString(R.string.wizard_error_general_message), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                wizardActivity.finish();
                            }
                        });
                    }
                });
                break;
        }
    }

    /**
     * Picks the first step whose page equals the error code. For example, NOT_ACCEPTABLE with a
     * label and PREV_PAGE shows that label and goes back on click. A matching step whose label is
     * -1 runs its runner directly when its action is RUNNER; otherwise the error goes to
     * showErrorDialog, as does a code that matches no step.
     */
    protected void showErrorOptions(final ErrorCode result, List<WizardStep> steps) {
        boolean handled = false;
        for (final WizardStep step : steps) {
            if (step.getPage() == result) {
                // this error code has a specific action
                if (step.getLabelRes() == -1) {
                    // action without any warning; anything but a runner falls back to the default error dialog
                    if (step.getAction() == WizardStep.StepAction.RUNNER) {
                        handled = true;
                        step.getRunner().run();
                    }
                    // Stops at the first matching step even when it was not handled, so later
                    // steps with the same code are never tried.
                    break;
                }
                handled = true;
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogHelper.dismiss();
                        dismissProgress();
                        switch (step.getAction()) {
                            case FINISH:
                                wizardActivity.finish();
                                break;

                            case PREV_PAGE:
                                wizardActivity.goToPreviousPage();
                                break;

                            case RUNNER:
                                step.getRunner().run();
                                break;
                        }
                    }
                };
                // An index other than -1 selects the indexed dialog variant; both variants format
                // the label with the step's arguments.
                if (step.getIndex() != -1) {
                    DialogHelper.showIndexedDialog(getContext(), step.getIndex(), listener, context, getString(step.getLabelRes(), step.getArgs()));
                } else {
                    DialogHelper.showDialog(getContext(), getString(step.getLabelRes(), step.getArgs()), listener);
                }
                break;
            }
        }

        if (!handled) {
            showErrorDialog(result);
        }
    }

    protected void dismissProgress() {
        if (wizardActivity != null) {
            wizardActivity.dismissProgressDialog();
        }
    }

    /**
     * Behaves the same as dismissProgress, but is public so callbacks and other classes can use
     * it.
     */
    public void hideProgress() {
        if (wizardActivity != null) {
            wizardActivity.dismissProgressDialog();
        }

    }

    protected boolean isLoggedIn() {
        return SessionManager.isLoggedIn2();
    }

    public void onPrevious() {
        wizardActivity.goToPreviousPage();
    }

    protected void onFirstStart() {
    }

    public void onNextPressed() {
        wizardActivity.goToNextPage();
    }

    public void onPageShown() {
    }

    public void onDataLoaded() {

    }


    /**
     * Must run before onAttach, because onAttach copies this activity into the activity field used
     * for runOnUiThread.
     */
    public void attachWizard(WizardActivity wizardActivity) {
        this.wizardActivity = wizardActivity;
        this.wizardStep = wizardActivity.getWizardType();
    }

    public void setWizardData(ProtocolRequest data) {
        this.wizardData = data;
    }

    public void setSecondaryWizardData(ProtocolRequest data) {
        this.secondaryWizardData = data;
    }

    /**
     * Read in onCreateView to fill the "index/count" page label, so it must be called before the
     * view is created.
     */
    public void setPageInfo(int current, int count, BleDevice client) {
        this.pageIndex = current;
        this.pageCount = count;
        this.bleClient = client;
    }

    public void onFlowEvent(final MotorData motorData) {
    }

    protected void showWarning(int title, int description) {

        InfoDialog.InfoDialogBuilder b = new InfoDialog.InfoDialogBuilder(wizardActivity);
        b.setTitle(title);
        b.setMessage(description);
        b.setIconType(InfoDialog.IconType.WARNING);
        b.setPositiveText(android.R.string.ok);
        b.build().show();
    }


    /**
     * Without attachment there is no activity to take the string from, so the request is
     * remembered and repeated from onAttach.
     */
    protected void showFetchProgress() {
        if (attached) {
            if (wizardActivity != null) {
                wizardActivity.showProgressDialogWithMessage(getActivity().getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
            }
        } else {
            // shown once the fragment is attached
            pendingLoad = true;
        }
    }

    public void showProgress(String message) {
        if (wizardActivity != null) {
            wizardActivity.showProgressDialogWithMessage(message);
        }

    }

    /**
     * Only the message reaches the activity; the title argument is not used.
     */
    public void showProgressMessage(String title, String message) {
        if (wizardActivity != null) {
            wizardActivity.showProgressDialogWithMessage(message);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        // Takes the activity from attachWizard rather than from the context argument, so it stays
        // null if attachWizard has not been called.
        this.activity = wizardActivity;
        attached = true;

        if (pendingLoad) {
            pendingLoad = false;
            showFetchProgress();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Relies on the subclass having inflated rootView before calling this method; the returned
        // view comes from Fragment's default implementation.
        TextView paging = rootView.findViewById(R.id.page_num);
        paging.setText(pageIndex + "/" + pageCount);
        new StringBuilder().append("set page as ").append(pageIndex).append("/").append(pageCount);
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the flag makes later showFetchProgress calls defer until the next attach.
        attached = false;
    }

}
