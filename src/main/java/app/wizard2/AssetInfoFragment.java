/*
 * Wizard page that collects asset name, description, location, operating data and photos, then
 * starts onboarding. Launchers registered at construction handle the camera, gallery and asset
 * picker results. onResume loads or builds the motor twin into the shared wizardData, and
 * onFirstStart fills the option spinners and reads the device serial number over BLE.
 * saveAndCommission validates either the GVS form or the normal form, writes it into the
 * AssetRegistration and shows the commission dialog, whose confirm button hands off to
 * ConfirmClickListener. The package-private fields are the state that the helper classes in this
 * package read and write, and finishOnboarding is where that chain ends.
 */
package app.wizard2;

import app.config.StringSpinnerAdapter;
import app.dialog.InfoDialog;
import app.dialog.ModalDialog;
import app.helper.DialogHelper;
import app.ui.ReplacementProgressDialog;
import app.galrino.SessionManager;
import app.motor.AssetRegistration;
import app.motor.BoxReplacement;
import app.motor.EquipmentType;
import app.motor.IndexedLabel;
import app.motor.MotorData;
import app.motor.OperatingMode;
import app.motor.SelectionSet;
import app.motor.VsdOperatingMode;
import app.network.ErrorCallback;
import app.network.ErrorCode;
import app.onboarding.OnboardingConfig;
import app.ui.ImageEditDialog;
import app.util2.AppUtils;
import app.wizard.ImageAdapter;
import app.wizard.ReasonSpinnerAdapter;

import regulatory.InactivityTimer;
import regulatory.LocationData;
import regulatory.LocationListener2;
import regulatory.StateHolder;

import com.siemens.configapp.HelpActivity;
import com.siemens.configapp.R;
import com.siemens.configapp.activity.wizard.WizardActivity;
import com.siemens.configapp.activity.wizard.WizardLauncher;
import com.siemens.configapp.activity.wizard.supportActivities.SelectAssetForTwinActivity;
import com.siemens.lib_ble_v2.BleError;
import com.siemens.lib_ble_v2.DeviceParameter;
import com.siemens.lib_ble_v2.ResultCallback;

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public class AssetInfoFragment extends WizardFragment {
    protected Handler handler = new Handler();
    /**
     * Request code checked in onActivityResult; a result with this code is expected to carry
     * SERIAL_NUMBER and MLFB extras.
     */
    public static final int RC_CREATE_MOTOR = 2002;


    /**
     * Disabled while a photo is being saved, and by updateImageSection whenever five images are
     * held.
     */
    Button addImageButton;
    /**
     * Regex that matches any text without a slash, backslash, single quote or double quote; the
     * name, description and location watchers trim input until it matches.
     */
    private final String allowedNamePattern = "[^/\\\\\'\"]*";
    /**
     * Motor data for this asset. onResume builds it locally for GVS or a skipped lookup and
     * otherwise takes the fetched twin; OnboardCallback reads it to build the upload data.
     */
    MotorData twin;
    private TextView speedLabel;
    private TextView speedOutLabel;
    private TextView speedInLabel;
    /**
     * Set by the location callback registered in onCreateView; saveAndCommission waits on it
     * before copying latitude and longitude into the site.
     */
    private boolean locationReceived;

    private EditText inverterInVoltageField;
    private EditText assetDescriptionField;
    private EditText assetNameField;
    private LinearLayout vfdOperationLayout;
    private TextView gvsUtilizationLabel;
    private LinearLayout gvsLayout;
    private LinearLayout normalLayout;
    private EditText speedField;
    private EditText speedOutField;
    private EditText speedInField;

    private LinearLayout speedLayout;
    private LinearLayout speedOutLayout;
    private LinearLayout speedInLayout;

    private EditText locationField;
    private Spinner utilizationSpinner;
    private Spinner connectionSpinner;
    private Spinner operatingPointSpinner;
    private Spinner vfdModeSpinner;
    private Spinner equipmentTypeSpinner;
    private Spinner gvsUtilizationSpinner;
    /**
     * These adapters hold typed items (IndexedLabel, OperatingMode, VsdOperatingMode,
     * EquipmentType), which saveAndCommission and the equipment type listener cast getSelectedItem
     * or getItem to.
     */
    private ReasonSpinnerAdapter utilizationAdapter;
    private StringSpinnerAdapter connectionAdapter;
    private ReasonSpinnerAdapter operatingPointAdapter;
    private ReasonSpinnerAdapter vfdModeAdapter;

    private ReasonSpinnerAdapter equipmentTypeAdapter;
    private ReasonSpinnerAdapter gvsUtilizationAdapter;
    /**
     * Last coordinates delivered by the location callback; they keep the default 0.0 until it
     * fires.
     */
    private double latitude;
    private double longitude;

    /**
     * serialNumber and mlfb are copied from the wizard data on every onResume and used for the
     * twin fetch or the locally built twin.
     */
    private String serialNumber;

    private RecyclerView imageList;
    /**
     * Shows imageFiles; UploadListener, AddUploadedFileRunnable and the camera callback toggle its
     * loading state and notify insertions.
     */
    ImageAdapter imageAdapter;
    private EditText inverterOutVoltageField;
    /**
     * True when the AssetRegistration uses generic vibration monitoring. onResume sets it, and it
     * selects the validation branch, the help page and, in OnboardCallback, the kind of upload
     * data.
     */
    boolean isGvs = false;

    /**
     * Saved photos, handed to ImageAdapter and ImageEditDialog. Its size names the next camera
     * file and is passed as the index when saving, and updateImageSection disables adding once it
     * holds five.
     */
    ArrayList<File> imageFiles = new ArrayList<>();
    /**
     * Content URI given to the camera app as EXTRA_OUTPUT; the cameraLauncher callback maps it
     * back to a file path.
     */
    private Uri cameraImageUri;

    private String mlfb;
    /**
     * Keeps the cancel warning in onActivityResult from being shown again while it is open; the
     * warning's OK button clears it.
     */
    private boolean twinSelectPending;
    private AssetInfoFragment fragmentInstance;
    /**
     * One-shot flag. It is set when the user chooses to pick an existing asset, so the next
     * onResume builds a local twin instead of fetching one. onResume clears it at its end.
     */
    private boolean skipTwinLookup = false;
    private ActivityResultLauncher<Intent> selectAssetLauncher;
    private StateHolder stateHolder;

    /**
     * Launchers are registered here and in field initializers because androidx requires
     * registerForActivityResult to be called before the fragment is created.
     */
    public AssetInfoFragment() {
        selectAssetLauncher = registerForActivityResult(new StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // On RESULT_OK the picked twin is completed with the serial number and
                        // mlfb of the current wizard data. Wizard data of any other type leaves
                        // both as empty strings.
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            MotorData data = (MotorData) result.getData().getSerializableExtra("TWIN");
                            Log.d(tag, data.toString());
                            String mlfb = "";
                            String serialNumber = "";
                            if (wizardData instanceof AssetRegistration) {
                                mlfb = ((AssetRegistration) wizardData).getSite().getMlfb();
                                serialNumber = ((AssetRegistration) wizardData).getSite().getSerialNumber();
                            } else if (wizardData instanceof BoxReplacement) {
                                mlfb = ((BoxReplacement) wizardData).getAsset().getMlfb();
                                serialNumber = ((BoxReplacement) wizardData).getAsset().getSerialNumber();
                            }
                            data.setSerialNumberValue(serialNumber);
                            data.setProductNumber(mlfb);
                            // A twin without a standard gets one inferred. A non-empty frame size
                            // gives NEMA, otherwise a non-empty shaft height gives IEC, and
                            // otherwise the user is told the model is incorrect and no wizard
                            // starts.
                            if (data.getStandards() == null || data.getStandards().isEmpty()) {
                                Log.d(tag, "missing standard!");
                                if (data.getFrameSize() != null && !data.getFrameSize().isEmpty()) {
                                    data.setStandards("NEMA");
                                } else if (data.getShaftHeight() != null && !data.getShaftHeight().isEmpty2()) {
                                    data.setStandards("IEC");
                                } else {
                                    Log.d(tag, "failed to determine standard");
                                    DialogHelper.showMessage(requireContext(), getString(R.string.dialog_motor_model_incorrect));
                                    return;
                                }
                            }
                            Log.d(tag, data.toString());
                            // The completed twin seeds a new rating plate wizard.
                            WizardLauncher launcher = new WizardLauncher(WizardLauncher.WizardType.RATING_PLATE);
                            launcher.startWizardWithTwin(requireContext(), data);
                        } else {
                            Log.d(tag, "selectAssetLauncher failed");
                        }
                    }
                });
        stateHolder = new StateHolder();
    }

    /**
     * Camera permission result. When permission is granted it repeats the capture steps of the add
     * image dialog's camera button; a denial is only logged.
     */
    private ActivityResultLauncher<String> cameraPermissionLauncher =
            registerForActivityResult(new RequestPermission(), new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean granted) {

                    if (granted) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // The capture target is temp/fotoN.jpg in the app's external files
                        // directory, where N is the current image count; with two images held the
                        // camera writes to temp/foto2.jpg.
                        File imagePath = new File(requireContext().getExternalFilesDir(null), "temp");
                        File imageFile = new File(imagePath, "foto"+imageFiles.size()+".jpg");
                        // The directory has to exist before createNewFile, which throws
                        // IOException for a missing parent; such a failure is only printed.
                        imagePath.mkdirs();

                        try {
                            imageFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // getUriForFile throws if the authority or the file location does not
                        // match a configured FileProvider.
                        Uri uri = FileProvider.getUriForFile(requireContext(),
                                "com.siemens.cameraprovider", imageFile
                        );
                        cameraImageUri = uri;
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        // The camera writes into the file behind this URI; the cameraLauncher
                        // callback picks it up from there.
                        cameraLauncher.launch(intent);
                    } else {
                        Log.d(tag, "camera permission denied");
                    }
                }
            });

    /**
     * Camera result handler. It shows the loading state and then saves a processed copy of the
     * captured file through AppUtils.savePhotoFromUri. Success appends that copy to imageFiles;
     * failure only restores the UI.
     */
    final ActivityResultLauncher<Intent> cameraLauncher = registerForActivityResult(
            new StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                        // Loading is shown and the add button disabled before the save starts, so
                        // no second image can be requested while this one is processed.
                        imageAdapter.setLoading(true);
                        addImageButton.setEnabled(false);

                        imageList.setVisibility(View.VISIBLE);
                    if (cameraImageUri == null) {
                        Log.d(tag, "canceled");
                        imageAdapter.setLoading(false);
                        addImageButton.setEnabled(true);
                        updateImageSection();
                        return;
                    }
                    // The file is located by appending the content URI's path to the external
                    // files directory, so that path has to mirror the file's place under the
                    // directory.
                    Uri uri = Uri.fromFile(new File(requireContext().getExternalFilesDir(null)+ cameraImageUri.getPath()));
                    // The current image count is passed as the new photo's index. Both outcome
                    // handlers post their view changes through runOnUiThread.
                    AppUtils.savePhotoFromUri(uri, requireContext(), imageFiles.size(),new AppUtils.PhotoCallback() {
                        @Override
                        public void onLoaded() {
                            Log.d(tag, "loaded");
                        }

                        @Override
                        public void onResized() {
                            Log.d(tag, "resized");
                        }

                        @Override
                        public void onSuccess(File file) {
                            Log.d(tag, "written");
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageAdapter.setLoading(false);
                                    addImageButton.setEnabled(true);
                                    // The file reported by the save is the one listed; notifying
                                    // only the last position inserts just the new item.
                                    imageFiles.add(file);
                                    imageAdapter.notifyItemInserted(imageFiles.size()-1);
                                    updateImageSection();
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imageAdapter.setLoading(false);
                                    addImageButton.setEnabled(true);
                                    updateImageSection();
                                }
                            });
                        }
                    });
                }

            }
    );


    /**
     * Photo picker results go to uploadSelectedImage; a pick with no selection delivers a null
     * Uri.
     */
    final ActivityResultLauncher<PickVisualMediaRequest> galleryLauncher = registerForActivityResult(
            new PickVisualMedia(),
            this::uploadSelectedImage);

    /**
     * Runs on a background thread. It confirms network access by resolving a fixed host name,
     * checks the session URL, then starts the rating plate wizard with a default twin carrying the
     * current serial number and mlfb. Each failed check ends in a toast posted to the UI thread.
     */
    private void checkNetworkAndStartMisaVia() {
        // An array so the anonymous Runnable can write the results. Element 1 is set only after a
        // lookup succeeds, and it is the one the checks below use.
        final boolean[] networkAvailable = {false, false};
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Up to three lookups with a 250 ms sleep after each failure, so an unreachable
                // network costs about 750 ms of sleep plus lookup time before the toast.
                for (int i = 0; i < 3; i++) {
                    try {
                        InetAddress addr = InetAddress.getByName("www.vendor.example");
                        Log.d(tag, "net addr " + addr);
                        networkAvailable[0] = true;
                        networkAvailable[1] = addr != null && !addr.equals("");
                        break;
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                Log.d(tag, "network test done");
                if (!networkAvailable[1]) {
                    // no network access tell the user that.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showToast(context, R.string.onboarding_message_no_internet_connection);
                        }
                    });
                } else {
                    // A missing session URL and a URL that is not a valid https URL get different
                    // toasts; both stop the flow.
                    String motherUrl = SessionManager.getSessionUrl();
                    Log.d(tag, "Login URL: " + motherUrl);
                    if (motherUrl == null || motherUrl.isEmpty()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showToast(context, R.string.onboarding_message_tenant_missing);
                            }
                        });
                    } else if (!URLUtil.isValidUrl(motherUrl) || !URLUtil.isHttpsUrl(motherUrl)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showToast(context, R.string.onboarding_message_invalid_ms_url);
                            }
                        });
                    } else {
                        String mlfb = "";
                        String serialNumber = "";

                        if (wizardData instanceof AssetRegistration) {
                            mlfb = ((AssetRegistration) wizardData).getSite().getMlfb();
                            serialNumber = ((AssetRegistration) wizardData).getSite().getSerialNumber();
                        } else if (wizardData instanceof BoxReplacement) {
                            mlfb = ((BoxReplacement) wizardData).getAsset().getMlfb();
                            serialNumber = ((BoxReplacement) wizardData).getAsset().getSerialNumber();
                        }
                        // createDefault gives a blank twin. Only the serial number and product
                        // number are filled, and both are empty strings when wizardData is neither
                        // a registration nor a replacement.
                        MotorData templateTwin = MotorData.createDefault();
                        templateTwin.setSerialNumberValue(serialNumber);
                        templateTwin.setProductNumber(mlfb);
                        Log.d(tag, "starting misavia with serial " + serialNumber + " and mlfb " + mlfb);
                        WizardLauncher launcher = new WizardLauncher(WizardLauncher.WizardType.RATING_PLATE);
                        launcher.startWizardWithTwin(requireContext(), templateTwin);
                    }
                }
            }
        });
    }
    /**
     * Same network and session URL checks as checkNetworkAndStartMisaVia. On success it opens
     * the asset picker, whose result goes to selectAssetLauncher.
     */
    private void checkNetworkAndSelectAsset() {
        final boolean[] networkAvailable = {false, false};
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {


                // Same lookup loop as checkNetworkAndStartMisaVia: three tries with 250 ms pauses,
                // stopping at the first success.
                for (int i = 0; i < 3; i++) {
                    try {
                        InetAddress addr = InetAddress.getByName("www.vendor.example");
                        Log.d(tag, "net addr " + addr);
                        networkAvailable[0] = true;
                        networkAvailable[1] = addr != null && !addr.equals("");
                        break;
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                Log.d(tag, "network test done");
                if (!networkAvailable[1]) {
                    // no network access tell the user that.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.showToast(context, R.string.onboarding_message_no_internet_connection);
                        }
                    });
                } else {
                    String motherUrl = SessionManager.getSessionUrl();
                    Log.d(tag, "Login URL: " + motherUrl);
                    if (motherUrl == null || motherUrl.isEmpty()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showToast(context, R.string.onboarding_message_tenant_missing);
                            }
                        });
                    } else if (!URLUtil.isValidUrl(motherUrl) || !URLUtil.isHttpsUrl(motherUrl)) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.showToast(context, R.string.onboarding_message_invalid_ms_url);
                            }
                        });
                    } else {
                        // The chosen asset comes back through selectAssetLauncher. skipTwinLookup
                        // is set by the caller before this, so the onResume after the picker
                        // builds a local twin instead of fetching.
                        Intent selectIntent = new Intent(requireContext(), SelectAssetForTwinActivity.class);
                        selectAssetLauncher.launch(selectIntent);
                    }
                }
            }
        });
    }


    /**
     * Syncs the image row with imageFiles. The row is hidden when the list is empty and shown
     * otherwise, and the add button stays enabled only below five images: four leave it enabled,
     * five disable it. It is called after every add, failure and edit.
     */
    final void updateImageSection() {
        if (imageFiles.size() == 0) {
            imageList.setVisibility(View.GONE);
        } else {
            imageList.setVisibility(View.VISIBLE);
        }
        addImageButton.setEnabled(imageFiles.size() < 5);
    }

    /**
     * Only an AssetRegistration is saved and commissioned; other wizard data does nothing on this
     * step.
     */
    private void onNextStep() {
        if (wizardData instanceof AssetRegistration) {
            saveAndCommission();
        }

    }

    /**
     * Last confirmation before onboarding. The commission button hands the flow to
     * ConfirmClickListener, and no listener is attached to the cancel text.
     */
    private void showCommissionDialog() {
        ModalDialog.ModalDialogBuilder modalDialogBuilder = new ModalDialog.ModalDialogBuilder(context);
        modalDialogBuilder.setTitle(R.string.dialog_complete_commission_title).setMessage(R.string.dialog_complete_commission_message).setType(ModalDialog.ModalStyle.DEFAULT_INFO)
                .setNegativeText(R.string.dialog_complete_commission_btn_cancel).setPositiveButton(R.string.dialog_complete_commission_btn_commission, new ConfirmClickListener(this));
        modalDialogBuilder.build().show();
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }


    /**
     * Gallery pick handler. A null Uri means nothing was picked, so only hideProgress runs.
     * Otherwise the loading state is shown and the photo is saved under the current image count,
     * and UploadListener then adds it or restores the UI.
     */
    private void uploadSelectedImage(Uri uri) {
        if (uri != null) {
            Log.d(tag,"Selected URI: " + uri);
        } else {
            hideProgress();
            return;
        }
        imageAdapter.setLoading(true);
        addImageButton.setEnabled(false);

        imageList.setVisibility(View.VISIBLE);

        AppUtils.savePhotoFromUri(uri, requireContext(), imageFiles.size(), new UploadListener(this));
    }

    /**
     * Shown for NOT_FOUND from the twin fetch. The first dialog names the serial number and mlfb;
     * its cancel goes back a page and its OK opens a second, non-closable question. In that
     * question the positive button, labelled no, starts the rating plate wizard from a default
     * twin. The negative button, labelled yes, sets skipTwinLookup and opens the asset picker.
     * wizardData is cast to AssetRegistration for the message.
     */
    private void showMotorNotFoundDialog() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hide the progress dialog and the choice dialog
                DialogHelper.dismissDialog();
                // The choice dialog and the progress indicator are both dismissed before the
                // second question appears.
                dismissProgress();

                // Show the second dialog
                ModalDialog.ModalDialogBuilder alertDialogBuilder = new ModalDialog.ModalDialogBuilder(requireContext());
                alertDialogBuilder.setType(ModalDialog.ModalStyle.DEFAULT_QUESTION);
                alertDialogBuilder.setClosable(false);
                alertDialogBuilder.setTitle(R.string.fragment_wizard_asset_info_dialog_create_motor_type_title);
                alertDialogBuilder.setMessage(R.string.fragment_wizard_asset_info_dialog_create_motor_type_message);
                alertDialogBuilder.setPositiveButton(android.R.string.no, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkNetworkAndStartMisaVia();
                    }
                });
                alertDialogBuilder.setNegativeButton(android.R.string.yes, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                skipTwinLookup = true;
                                checkNetworkAndSelectAsset();
                            }
                        });
                alertDialogBuilder.build().show();
            }
        };

        // Show the choice dialog
        DialogHelper.showChoiceDialog(
                getActivity(),
                context.getString(
                        R.string.onboarding_message_error_serial_or_mlfb_not_found,
                        ((AssetRegistration) wizardData).getSite().getSerialNumber(),
                        ((AssetRegistration) wizardData).getSite().getMlfb()
                ),
                onClickListener, // OK button
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancel button: Dismiss dialogs and go back to the previous step
                        DialogHelper.dismissDialog();
                        dismissProgress();
                        wizardActivity.goToPreviousPage();
                    }
                }
        );
    }
    /**
     * Created and shown in OnboardCallback.onCancel. onProgress moves it through 0 to 50,
     * OnboardStepRunnable through 52 to 85, and finishOnboarding sets 100.
     */
    ReplacementProgressDialog progressDialog;

    /**
     * Final step once BLE onboarding reports ready, after the firmware update call for vibration
     * monitoring. Without images it goes straight to 100 %; with images it first uploads them
     * under the config's client id. On success the finished dialog appears 500 ms after the bar
     * reaches 100. Its OK sets finishOnDisconnect, disconnects BLE and finishes the activity.
     */
    final void finishOnboarding(OnboardingConfig config) {

        if (imageFiles.isEmpty()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.setProgress(100);
                    // The 500 ms delay leaves the full bar on screen briefly before it is
                    // dismissed.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            InfoDialog.InfoDialogBuilder infoDialogBuilder = new InfoDialog.InfoDialogBuilder(context);
                            infoDialogBuilder.setMessage(context.getString(R.string.wizard_onboarding_finished_message)).setTitle(context.getString(R.string.wizard_onboarding_finished_title))
                                    .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            wizardActivity.finishOnDisconnect = true;
                                            bleClient.disconnect();
                                            wizardActivity.finish();
                                        }
                                    });
                            infoDialogBuilder.build().show();
                        }
                    }, 500);

                }
            });
        } else {
            // imageFiles is read again in both callbacks, so the files deleted are the ones that
            // were uploaded.
            SessionManager.uploadAssetImages(imageFiles, config.getClientId(), new ErrorCallback() {
                @Override
                public void onFinished() {
                    Log.d(tag, "onboarding images uploaded to ms!");
                    // Local photos are deleted after a successful upload; the log records whether
                    // each delete worked.
                    for (File file : imageFiles) {
                        Log.d(tag, "deleting file " + file.getName() + "state: " + file.delete());
                    }
                    final Handler handler = new Handler();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setProgress(100);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    InfoDialog.InfoDialogBuilder infoDialogBuilder = new InfoDialog.InfoDialogBuilder(context);
                                    infoDialogBuilder.setMessage(context.getString(R.string.wizard_onboarding_finished_message)).setTitle(context.getString(R.string.wizard_onboarding_finished_title))
                                            .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    wizardActivity.finishOnDisconnect = true;
                                                    bleClient.disconnect();
                                                    wizardActivity.finish();
                                                }
                                            });
                                    infoDialogBuilder.build().show();
                                }
                            }, 500);
                        }
                    });

                }

                @Override
                public void onError(ErrorCode error) {
                    Log.d(tag, "image upload failed!");
                    // Photos are deleted after a failed upload as well, so none are left behind in
                    // either case.
                    for (File file : imageFiles) {
                        Log.d(tag, "deleting file " + file.getName() + "state: " + file.delete());
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.hide();
                            hideProgress();
                            // INTERNAL_ERROR appends error.message to the upload failure text,
                            // while any other code shows the plain text. Both dialogs end the
                            // wizard the same way the success path does.
                            if (error == ErrorCode.INTERNAL_ERROR) {
                                DialogHelper.showMessageDialog(getActivity(), context.getString(R.string.onboarding_error_image_upload_failed)+" " + context.getString(R.string.onboarding_error_500, error.message), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        wizardActivity.finishOnDisconnect = true;
                                        bleClient.disconnect();
                                        wizardActivity.finish();
                                    }
                                });
                            } else {
                                DialogHelper.showMessageDialog(getActivity(), context.getString(R.string.onboarding_error_image_upload_failed), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        wizardActivity.finishOnDisconnect = true;
                                        bleClient.disconnect();
                                        wizardActivity.finish();
                                    }
                                });
                            }
                        }
                    });
                    InactivityTimer.getInstance().startTimeout();
                }
            });
        }
    }

    /**
     * Runs each time the page shows. It leaves if there is no BLE client, refreshes mlfb and
     * serial number from the wizard data, picks the GVS or normal layout and then obtains a twin.
     * GVS and a skipped lookup build a local twin with index 0. Otherwise the twin is fetched, and
     * a plausible template is first created as machine data. Errors go to showErrorDialog.
     */
    @Override
    public void onResume() {
        // Without a BLE client the page cannot work, so the hosting activity is finished;
        // super.onResume still runs afterwards.
        if (bleClient == null && wizardActivity != null) {
            wizardActivity.finish();
        } else if(bleClient == null && getActivity() != null){
            getActivity().finish();
        }
        super.onResume();
        scrollView.scrollTo(0, scrollView.getTop());
        if(wizardData instanceof AssetRegistration) {
            mlfb = ((AssetRegistration) wizardData).getSite().getMlfb();
            serialNumber = ((AssetRegistration) wizardData).getSite().getSerialNumber();
            if(((AssetRegistration) wizardData).isGenericVibrationMonitoring()) {
                normalLayout.setVisibility(View.GONE);
                gvsLayout.setVisibility(View.VISIBLE);
                isGvs = true;
            } else {
                normalLayout.setVisibility(View.VISIBLE);
                gvsLayout.setVisibility(View.GONE);
                isGvs = false;
            }
        } else if(wizardData instanceof BoxReplacement) {
            mlfb = ((BoxReplacement) wizardData).getAsset().getMlfb();
            serialNumber = ((BoxReplacement) wizardData).getAsset().getSerialNumber();
        }
        // Fetch progress is shown before either branch. Each branch ends it with dismissProgress
        // or through showErrorDialog.
        showFetchProgress();
        Log.d(tag, "twin: "+twin);
        // This branch casts wizardData to AssetRegistration, so it expects a registration; index 0
        // picks the first electrical data set and the first operating mode.
        if(isGvs || skipTwinLookup) {
            twin = new MotorData(serialNumber, mlfb);
            twin.setSelectedElectricalIndex(0);
            Log.d(tag, twin.toString());
            ((AssetRegistration) wizardData).setMotor(twin);
            ((AssetRegistration) wizardData).getSite().setElectricalDataIndex(0);
            ((AssetRegistration) wizardData).getSite().setOperatingModeIndex(0);
            dismissProgress();
        } else {
        SessionManager.fetchDigitalTwin(serialNumber, mlfb, new ErrorCallback() {
            @Override
            public void onFinished() {
                Log.d(tag, "twin fetch finished!");
                twin = SessionManager.getDigitalTwin();

                dismissProgress();
                // toDataSheet gives the twin's selection set. Its labels go into the connection
                // spinner only when the key is electricalData, and saveAndCommission rejects
                // position 0 there and stores the position minus one.
                SelectionSet tempSet = SessionManager.getDigitalTwin().toDataSheet();

                if(wizardData instanceof AssetRegistration) {
                    ((AssetRegistration) wizardData).setMotor(twin);
                }
                if (tempSet.getKey().equals("electricalData")) {
                    Log.d(tag, "found " + tempSet.getKey());
                    connectionAdapter.setItems(tempSet.getOptionLabels(requireContext()));
                }
                // A template twin that passes isPlausible is stored as machine data; the returned
                // version, serial number and product number are copied back into twin.
                if (twin.isTemplate() && twin.isPlausible()) {
                    Log.d(tag, "twin is template, need to create motor!");
                    twin.setSerialNumber(serialNumber);
                    SessionManager.createMachineData(twin, new ErrorCallback() {
                        @Override
                        public void onFinished() {
                            twin.setMotorVersion(SessionManager.getMachineData().getVersion());
                            twin.setSerialNumberValue(SessionManager.getMachineData().getSerialNumber());
                            twin.setProductNumber(SessionManager.getMachineData().getManufacturerProductNumber());
                            scrollView.scrollTo(0, scrollView.getTop());

                            dismissProgress();
                        }

                        @Override
                        public void onError(ErrorCode error) {
                            Log.d(tag, "create twin failed:  " + error);
                            showErrorDialog(error);
                        }
                    });
                } else {
                    scrollView.scrollTo(0, scrollView.getTop());

                    dismissProgress();
                }

            }

            @Override
            public void onError(ErrorCode error) {
                Log.d(tag, "twin failed:  " + error);
                showErrorDialog(error);
            }
        });
        }
        scrollView.scrollTo(0, scrollView.getTop());
        // Cleared after use, so only the resume right after the asset picker skips the fetch.
        skipTwinLookup = false;
    }

    /**
     * The GVS layout has its own help page.
     */
    @Override
    public HelpActivity.HelpPage getHelpPage() {
        if(isGvs) {
            return HelpActivity.HelpPage.ASSET_INFO_GVS;
        } else {
            return HelpActivity.HelpPage.ASSET_INFO;
        }
    }


    /**
     * Maps an error code to a message dialog. TIMEOUT, QUOTA_EXCEEDED, NO_RIGHTS, UPDATE_APP,
     * UPDATE_FW and unlisted codes finish the wizard when acknowledged. NO_TEMPLATE, NO_LOGIN,
     * LOGIN_EXPIRED, MOTOR_CREATED_BY_OTHER_TENANT and NOT_ACCEPTABLE go back one page, and
     * NOT_FOUND opens the motor not found choice. A switch on a null enum throws
     * NullPointerException, so callers must pass a code.
     */
    @Override
    protected void showErrorDialog(ErrorCode error) {
        dismissProgress();
        // Most cases post the dialog through runOnUiThread; NOT_FOUND and the default case show it
        // from the calling thread.
        switch (error) {
            case TIMEOUT:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        DialogHelper.showMessageDialog(getActivity(), context.getString(R.string.onboarding_message_error_timeout), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                wizardActivity.finish();
                            }
                        });
                    }
                });

                break;
            case QUOTA_EXCEEDED:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        DialogHelper.showMessageDialog(getActivity(), context.getString(R.string.onboarding_message_error_quota_exceeded), new View.OnClickListener() {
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
                        DialogHelper.showMessageDialog(getActivity(), context.getString(R.string.onboarding_message_error_no_rights), new View.OnClickListener() {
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
                        DialogHelper.showMessageDialog(getActivity(), context.getString(R.string.onboarding_message_error_motor_same_serial_no_template), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DialogHelper.dismissDialog();
                                dismissProgress();
                                wizardActivity.goToPreviousPage();
                            }
                        });
                    }
                });
                break;
            case NOT_FOUND:
                showMotorNotFoundDialog();
                break;
            case NO_LOGIN:
            case LOGIN_EXPIRED:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        DialogHelper.showMessageDialog(getActivity(), context.getString(R.string.onboarding_message_error_not_logged_in), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DialogHelper.dismissDialog();
                                dismissProgress();
                                wizardActivity.goToPreviousPage();
                            }
                        });
                    }
                });

                break;
            case MOTOR_CREATED_BY_OTHER_TENANT:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        DialogHelper.showMessageDialog(getActivity(), R.string.onboarding_message_error_motor_created_by_other_tenant, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DialogHelper.dismissDialog();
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
                        DialogHelper.showMessageDialog(getActivity(), context.getString(R.string.onboarding_message_error_update_app), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                wizardActivity.finish();
                            }
                        });
                    }
                });

                break;
            case NOT_ACCEPTABLE:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        DialogHelper.showMessageDialog(getActivity(), context.getString(R.string.onboarding_message_error_dt_unplausibel), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                DialogHelper.dismissDialog();
                                dismissProgress();
                                wizardActivity.goToPreviousPage();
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
                        DialogHelper.showMessageDialog(getActivity(), context.getString(R.string.onboarding_message_error_update_fw), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                wizardActivity.finish();
                            }
                        });
                    }
                });

                break;
            default:
                DialogHelper.showMessageDialog(getActivity(), context.getString(R.string.wizard_error_general_message), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        wizardActivity.finish();
                    }
                });

                break;

        }
    }

    @Override
    public void onPrevious() {
        wizardActivity.goToPreviousPage();
    }

    /**
     * Fills the five option spinners from the session's onboarding options. At the same time it
     * reads the device serial number over BLE into the agent serial number of the registration or
     * replacement. A fetch error goes to showErrorDialog, while a BLE read error is only logged.
     */
    @Override
    protected void onFirstStart() {
        showFetchProgress();
        SessionManager.fetchOnboardingOptions(new ErrorCallback() {
            @Override
            public void onFinished() {
                // Both utilization spinners get the same applications list, which lets the
                // equipment type listener apply a position from utilizationAdapter to
                // gvsUtilizationSpinner.
                utilizationAdapter.setItems(SessionManager.getOnboardingOptions().getApplications());
                gvsUtilizationAdapter.setItems(SessionManager.getOnboardingOptions().getApplications());
                operatingPointAdapter.setItems(SessionManager.getOnboardingOptions().getOperatingModes());
                vfdModeAdapter.setItems(SessionManager.getOnboardingOptions().getVsdOperatingModes());
                equipmentTypeAdapter.setItems(SessionManager.getOnboardingOptions().getEquipmentTypes());
                dismissProgress();
            }

            @Override
            public void onError(ErrorCode error) {
                Log.d(tag, "fetch failed: "+error);
                showErrorDialog(error);
            }
        });
        // The BLE read shows its own progress message while the options fetch may still be
        // running; each request ends its own indicator.
        showProgressMessage(context.getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_title),
                context.getString(R.string.onboarding_progress_dlg_fetch_data_from_smabo_message));
        bleClient.read(new DeviceParameter[] {
                DeviceParameter.SERIAL_NUMBER
        }, new ResultCallback() {
            @Override
            public void onSuccess() {
                // After success DeviceParameter.SERIAL_NUMBER holds the read value, which is cast
                // to String for either wizard type.
                if(wizardData instanceof  AssetRegistration) {
                    ((AssetRegistration) wizardData).getSite().setAgentSerialNumber((String) DeviceParameter.SERIAL_NUMBER.getValue());
                } else if(wizardData instanceof  BoxReplacement) {
                    ((BoxReplacement) wizardData).getAsset().setAgentSerialNumber((String) DeviceParameter.SERIAL_NUMBER.getValue());
                }
                hideProgress();
            }

            @Override
            public void onError(BleError bleError) {
                Log.d(tag, "read error");
                hideProgress();
            }
        });
    }

    /**
     * Acts only in the commissioning wizard; other wizard types pass through without saving.
     */
    @Override
    public void onNextPressed() {
        if(getWizardStep() == WizardLauncher.WizardType.COMMISSIONING) {
            onNextStep();
        }
    }

    /**
     * Validates the visible form, copies it into the AssetRegistration and asks for commissioning.
     * The GVS and normal forms have separate required fields, and any gap shows the empty fields
     * warning and returns before anything is written. After the copy, coordinates of exactly 0 and
     * 0 trigger a yes or no question first, and yes leads to showCommissionDialog.
     */
    public void saveAndCommission() {
        if(isGvs) {
            // The GVS form requires an equipment type, a name, a location and a description. Each
            // visible speed row must be filled unless the type marks speed optional, and a GVS
            // utilization is needed when the type links no application (link 0 or less). The null
            // equipment type test comes first, so the casts after it never see null.
            if (equipmentTypeSpinner.getSelectedItem() == null || assetNameField.getText().toString().isEmpty()
                    ||
                    locationField.getText().toString().isEmpty()
                    ||  assetDescriptionField.getText().toString().isEmpty()
                    || (speedLayout.getVisibility() == View.VISIBLE &&speedField.getText().toString().isEmpty()) && !((EquipmentType)equipmentTypeSpinner.getSelectedItem()).isSpeedOptional()
                    || (speedOutLayout.getVisibility() == View.VISIBLE && speedOutField.getText().toString().isEmpty()) && !((EquipmentType)equipmentTypeSpinner.getSelectedItem()).isSpeedOptional()
                    || (speedInLayout.getVisibility() == View.VISIBLE && speedInField.getText().toString().isEmpty()) && !((EquipmentType)equipmentTypeSpinner.getSelectedItem()).isSpeedOptional()
                    || (((EquipmentType)equipmentTypeSpinner.getSelectedItem()).getLinkToApplication() <= 0 && gvsUtilizationSpinner.getSelectedItem() == null)

            ) {

                // The same warning is shown for every missing field; it does not say which one.
                InfoDialog.InfoDialogBuilder infoDialogBuilder = new InfoDialog.InfoDialogBuilder(context);
                infoDialogBuilder.setMessage(context.getString(R.string.dialog_onboarding_empty_fields_message)).setTitle(context.getString(R.string.dialog_onboarding_empty_fields_title))
                        .setIconType(InfoDialog.IconType.WARNING)
                        .setPositiveText(android.R.string.ok);
                infoDialogBuilder.build().show();
                return;
            }

            if(wizardData instanceof AssetRegistration) {
                ((AssetRegistration) wizardData).getSite().setDescription(assetDescriptionField.getText().toString());
                ((AssetRegistration) wizardData).getSite().setStreetAddress(locationField.getText().toString());

                ((AssetRegistration) wizardData).getSite().setAssetName(assetNameField.getText().toString());
                // An empty speed is stored as -1 only when the equipment type marks speed
                // optional, because validation has already rejected an empty required speed. Other
                // text is parsed, e.g. "1480" becomes 1480.0.
                if(speedLayout.getVisibility() == View.VISIBLE) {
                    if (((EquipmentType) equipmentTypeSpinner.getSelectedItem()).isSpeedOptional() &&
                        speedField.getText().toString().isEmpty()) {
                        ((AssetRegistration) wizardData).setSpeed(-1);
                    } else {
                        ((AssetRegistration) wizardData).setSpeed(Float.parseFloat(speedField.getText().toString()));
                    }
                }
                // The speed in row is stored through setSpeed as well; only speed out has its own
                // setter.
                if(speedInLayout.getVisibility() == View.VISIBLE) {
                    if (((EquipmentType) equipmentTypeSpinner.getSelectedItem()).isSpeedOptional() &&
                            speedInField.getText().toString().isEmpty()) {
                        ((AssetRegistration) wizardData).setSpeed(-1);
                    } else {
                        ((AssetRegistration) wizardData).setSpeed(Float.parseFloat(speedInField.getText().toString()));
                    }

                }
                if(speedOutLayout.getVisibility() == View.VISIBLE) {
                    if (((EquipmentType) equipmentTypeSpinner.getSelectedItem()).isSpeedOptional() &&
                            speedOutField.getText().toString().isEmpty()) {
                        ((AssetRegistration) wizardData).setSpeedOut(-1);
                    } else {
                        ((AssetRegistration) wizardData).setSpeedOut(Float.parseFloat(speedOutField.getText().toString()));
                    }
                }
                // block until the location callback has delivered coordinates
                while (!locationReceived) {
                }
                ((AssetRegistration) wizardData).getSite().setLatitude(""+latitude);
                ((AssetRegistration) wizardData).getSite().setLongitude(""+longitude);

                // Coordinates are kept as strings built from the doubles, e.g. 48.1 becomes
                // "48.1"; the zero check at the end parses them back.
                if(((AssetRegistration) wizardData).getSite().getLongitude().isEmpty()) {
                    ((AssetRegistration) wizardData).getSite().setLongitude("0.0");
                }
                if (((AssetRegistration) wizardData).getSite().getLatitude().isEmpty()) {
                    ((AssetRegistration) wizardData).getSite().setLatitude("0.0");
                }
                // A linked application from the equipment type takes precedence; otherwise the
                // index of the GVS utilization choice is used. With a link of 3, application index
                // 3 is stored whatever the spinner shows.
                if(((EquipmentType)equipmentTypeSpinner.getSelectedItem()).getLinkToApplication() > 0) {
                    ((AssetRegistration) wizardData).setApplicationIndex(((EquipmentType) equipmentTypeSpinner.getSelectedItem()).getLinkToApplication());
                } else {
                    ((AssetRegistration) wizardData).setApplicationIndex(((IndexedLabel)gvsUtilizationSpinner.getSelectedItem()).getIndex());
                }
                ((AssetRegistration) wizardData).setEquipmentTypeIndex(((EquipmentType)equipmentTypeSpinner.getSelectedItem()).getIndex());
            }
        } else {
            // The normal form requires an input voltage when the operating point spinner is at
            // position 2, the position that shows the inverter section. It also requires a name,
            // location, description, utilization, a connection past position 0 and an operating
            // point. The operating mode named variable speed drive (VSD) additionally needs a VSD
            // mode.
            if ((operatingPointSpinner.getSelectedItemPosition() == 2 && inverterInVoltageField.getText().toString().isEmpty()) || assetNameField.getText().toString().isEmpty()
                    ||
                    locationField.getText().toString().isEmpty()
                    ||  assetDescriptionField.getText().toString().isEmpty()
                    ||
                    utilizationSpinner.getSelectedItem() == null
                    ||
                    connectionSpinner.getSelectedItemPosition() == 0
                    ||
                    operatingPointSpinner.getSelectedItem() == null
                    ||
                    (
                            ((OperatingMode)operatingPointSpinner.getSelectedItem()).getName().equals("variable speed drive (VSD)")
                                    &&
                                    vfdModeSpinner.getSelectedItem() == null
                    )


            ) {

                InfoDialog.InfoDialogBuilder infoDialogBuilder = new InfoDialog.InfoDialogBuilder(context);
                infoDialogBuilder.setMessage(context.getString(R.string.dialog_onboarding_empty_fields_message)).setTitle(context.getString(R.string.dialog_onboarding_empty_fields_title))
                        .setIconType(InfoDialog.IconType.WARNING)
                        .setPositiveText(android.R.string.ok);
                infoDialogBuilder.build().show();
                return;
            }
            // A non-numeric voltage is caught here and reported with the same empty fields
            // warning, before anything is written.
            if(operatingPointSpinner.getSelectedItemPosition() == 2) {
                try {
                    if(wizardData instanceof AssetRegistration) {
                        ((AssetRegistration) wizardData).setInverterInputVoltage(Double.parseDouble(inverterInVoltageField.getText().toString()));
                    }
                } catch (NumberFormatException e) {
                    InfoDialog.InfoDialogBuilder infoDialogBuilder = new InfoDialog.InfoDialogBuilder(context);
                    infoDialogBuilder.setMessage(context.getString(R.string.dialog_onboarding_empty_fields_message)).setTitle(context.getString(R.string.dialog_onboarding_empty_fields_title))
                            .setIconType(InfoDialog.IconType.WARNING)
                            .setPositiveText(android.R.string.ok);
                    infoDialogBuilder.build().show();
                    return;
                }
            }

            // Copies the form into the site and registration. The electrical data index is the
            // connection position minus one, so position 3 becomes index 2. The operating mode and
            // utilization indexes come from the selected items.
            if(wizardData instanceof AssetRegistration ) {
                ((AssetRegistration) wizardData).getSite().setDescription(assetDescriptionField.getText().toString());
                ((AssetRegistration) wizardData).getSite().setStreetAddress(locationField.getText().toString());

                ((AssetRegistration) wizardData).getSite().setAssetName(assetNameField.getText().toString());
                // block until the location callback has delivered coordinates
                while (!locationReceived) {
                }
                ((AssetRegistration) wizardData).getSite().setLatitude(""+latitude);
                ((AssetRegistration) wizardData).getSite().setLongitude(""+longitude);

                if(((AssetRegistration) wizardData).getSite().getLongitude().isEmpty()) {
                    ((AssetRegistration) wizardData).getSite().setLongitude("0.0");
                }
                if (((AssetRegistration) wizardData).getSite().getLatitude().isEmpty()) {
                    ((AssetRegistration) wizardData).getSite().setLatitude("0.0");
                }
                ((AssetRegistration) wizardData).getSite().setElectricalDataIndex(connectionSpinner.getSelectedItemPosition() - 1);
                ((AssetRegistration) wizardData).getSite().setOperatingModeIndex(((OperatingMode)operatingPointSpinner.getSelectedItem()).getIndex());

                ((AssetRegistration) wizardData).setApplicationIndex(((IndexedLabel)utilizationSpinner.getSelectedItem()).getIndex());

                // A match on the VSD name sets VSD operation, its mode index and the inverter
                // input voltage, which is parsed again from the field.
                if (((OperatingMode) operatingPointSpinner.getSelectedItem()).getName().equals("variable speed drive (VSD)")) {
                    ((AssetRegistration) wizardData).setVsdOperation(true);

                    ((AssetRegistration) wizardData).setVsdOperatingModeIndex(((VsdOperatingMode)vfdModeSpinner.getSelectedItem()).getIndex());
                    ((AssetRegistration) wizardData).setInverterInputVoltage(Double.parseDouble(inverterInVoltageField.getText().toString()));
                }

            }
        }

        // If both coordinates are exactly 0 the user must confirm before the commission dialog
        // appears; answering no leaves the page as it is.
        if(Double.parseDouble(((AssetRegistration) wizardData).getSite().getLongitude()) == 0 && Double.parseDouble(((AssetRegistration) wizardData).getSite().getLatitude()) == 0){
            new InfoDialog.InfoDialogBuilder(requireContext())
                    .setTitle(getString(R.string.dlg_information_title))
                    .setMessage(getString(R.string.onboarding_error_coordinates_zero))
                    .setIconType(InfoDialog.IconType.QUESTION)
                    .setPositiveButton(android.R.string.yes, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showCommissionDialog();
                        }
                    })
                    .setNegativeText(android.R.string.no)
                    .build().show();


        } else {
            showCommissionDialog();

        }
    }

    /**
     * Handles RC_CREATE_MOTOR only, and any result for it restarts the inactivity timer. A non-OK
     * result shows a cancel warning, at most once at a time. An OK result URL-decodes the
     * SERIAL_NUMBER and MLFB extras, so AB%2F12+X becomes AB/12 X, and writes the non-empty values
     * into the registration site or the replacement asset.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == RC_CREATE_MOTOR) {
            String serialNumber = "";
            String mlfb = "";
            InactivityTimer.getInstance().startTimeout();
            dismissProgress();
            if(resultCode != Activity.RESULT_OK && !twinSelectPending) {
                InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(context);
                builder.setTitle(context.getString(R.string.onboarding_message_dlg_cancel_create_motor_dialog_title))
                        .setMessage(context.getString(R.string.onboarding_message_dlg_cancel_create_motor_dialog_message))
                        .setIconType(InfoDialog.IconType.WARNING)
                        .setNegativeButton(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                twinSelectPending = false;
                                dismissProgress();
                            }
                        });
                builder.build().show();
                // Set right after show, so another non-OK result while the warning is open does
                // not stack a second one.
                twinSelectPending = true;
            }
            if(resultCode == Activity.RESULT_OK) {

                // A missing extra or a bad encoding throws inside the try. The exception is
                // ignored, and the value stays empty or keeps what was decoded before the failure,
                // which the checks below treat as absent.
                try {
                    serialNumber = URLDecoder.decode(data.getExtras().getString("SERIAL_NUMBER"), "UTF-8");
                    mlfb = URLDecoder.decode(data.getExtras().getString("MLFB"), "UTF-8");
                } catch (Exception ignored) {

                }
                Log.d(tag, ""+serialNumber+" "+mlfb);
                if(wizardData instanceof  AssetRegistration) {
                    if(mlfb != null && !mlfb.isEmpty()) {
                        ((AssetRegistration) wizardData).getSite().setMlfb(mlfb);
                    }
                    // Without a serial number the method returns, although a non-empty mlfb has
                    // already been stored.
                    if(serialNumber != null && !serialNumber.isEmpty()) {
                        ((AssetRegistration) wizardData).getSite().setSerialNumber(serialNumber);
                    } else {
                        return;
                    }
                } else if(wizardData instanceof  BoxReplacement) {

                    if(mlfb != null && !mlfb.isEmpty()) {
                        ((BoxReplacement) wizardData).getAsset().setMlfb(mlfb);
                    }
                    if(serialNumber != null && !serialNumber.isEmpty()) {
                        ((BoxReplacement) wizardData).getAsset().setSerialNumber(serialNumber);
                    } else {
                        return;
                    }
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentInstance = this;
    }
    private ScrollView scrollView;

    /**
     * Binds the views, picks the GVS or normal layout, installs the input filters, spinner
     * adapters and listeners, and asks the activity for the location. It then sets up the
     * horizontal image list and the add image dialog. Spinner items arrive later from onFirstStart
     * and onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wizard_fragment_asset_info, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        assetNameField = rootView.findViewById(R.id.tfAssetName);
        assetDescriptionField = rootView.findViewById(R.id.tfAssetDescription);
        locationField = rootView.findViewById(R.id.tfLocation);
        inverterInVoltageField = rootView.findViewById(R.id.tfInverterInVoltage);
        inverterOutVoltageField = rootView.findViewById(R.id.tfInverterOutVoltage);
        speedField = rootView.findViewById(R.id.tfSpeed);
        speedOutField = rootView.findViewById(R.id.tfSpeedOut);
        speedInField = rootView.findViewById(R.id.tfSpeedIn);
        utilizationSpinner = rootView.findViewById(R.id.spUtilization);
        gvsUtilizationSpinner = rootView.findViewById(R.id.spGVSUtilization);
        connectionSpinner = rootView.findViewById(R.id.spConnection);
        operatingPointSpinner = rootView.findViewById(R.id.spOperatingPoint);
        vfdModeSpinner = rootView.findViewById(R.id.spVfdMode);
        equipmentTypeSpinner = rootView.findViewById(R.id.spEquipmentType);
        vfdOperationLayout = rootView.findViewById(R.id.vlVfdOperation);
        gvsLayout = rootView.findViewById(R.id.vlGVS);
        normalLayout = rootView.findViewById(R.id.vlNormal);
        speedLabel = rootView.findViewById(R.id.lblSpeed);

        speedOutLabel = rootView.findViewById(R.id.lblSpeedOut);
        speedInLabel = rootView.findViewById(R.id.lblSpeedIn);
        gvsUtilizationLabel = rootView.findViewById(R.id.lblGVSUtilization);
        speedLayout = rootView.findViewById(R.id.llSpeed);
        speedOutLayout = rootView.findViewById(R.id.llSpeedOut);
        speedInLayout = rootView.findViewById(R.id.llSpeedIn);
        imageList = rootView.findViewById(R.id.lvImage);
        addImageButton = rootView.findViewById(R.id.btnAddImage);
        scrollView = rootView.findViewById(R.id.svAssetInfoView);


        // wizardData may still be null here. Anything other than a GVS registration gets the
        // normal layout, and onResume makes the same choice again.
        if(wizardData != null && wizardData instanceof  AssetRegistration) {
            if(((AssetRegistration) wizardData).isGenericVibrationMonitoring()) {
                normalLayout.setVisibility(View.GONE);
                gvsLayout.setVisibility(View.VISIBLE);
            } else {
                normalLayout.setVisibility(View.VISIBLE);
                gvsLayout.setVisibility(View.GONE);
            }
        } else {
            normalLayout.setVisibility(View.VISIBLE);
            gvsLayout.setVisibility(View.GONE);
        }
        assetNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Removes the last character while the whole text contains a forbidden character.
                // A change made inside afterTextChanged calls it again, so pasting a/b gives a/
                // and then a.
                String str = editable.toString();
                int len = str.length();
                if(len > 0 && !Pattern.matches(allowedNamePattern, str)) {
                    editable.delete(len-1, len);
                }
                // These errors only mark the field. saveAndCommission does its own empty checks
                // and no length check.
                if (editable.toString().isEmpty()) {
                    assetNameField.setError("Asset name is required!");
                } else if(editable.length() > 128) {
                    assetNameField.setError("This field only accepts a maximum length of 128 !");
                }
            }
        });
        assetDescriptionField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String str = editable.toString();
                int len = str.length();
                if(len > 0 && !Pattern.matches(allowedNamePattern, str)) {
                    editable.delete(len-1, len);
                }
                // Description and location accept 255 characters before the error marker appears.
                if (editable.toString().isEmpty()) {
                    assetDescriptionField.setError("Asset description is required!");
                } else if(editable.length() > 255) {
                    assetDescriptionField.setError("This field only accepts a maximum length of 128 !");
                }
            }
        });
        locationField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String str = editable.toString();
                int len = str.length();
                if(len > 0 && !Pattern.matches(allowedNamePattern, str)) {
                    editable.delete(len-1, len);
                }
                if (editable.toString().isEmpty()) {
                    locationField.setError("Asset location is required!");
                } else if(editable.length() > 255) {
                    locationField.setError("This field only accepts a maximum length of 128 !");
                }
            }
        });

        // The adapters start empty and are filled in onFirstStart, with the connection adapter
        // filled in onResume.
        utilizationAdapter = new ReasonSpinnerAdapter(context);
        connectionAdapter = new StringSpinnerAdapter(context);
        operatingPointAdapter = new ReasonSpinnerAdapter(context);
        vfdModeAdapter = new ReasonSpinnerAdapter(context);
        equipmentTypeAdapter = new ReasonSpinnerAdapter(context);
        gvsUtilizationAdapter = new ReasonSpinnerAdapter(context);

        utilizationSpinner.setAdapter(utilizationAdapter);
        connectionSpinner.setAdapter(connectionAdapter);
        operatingPointSpinner.setAdapter(operatingPointAdapter);
        vfdModeSpinner.setAdapter(vfdModeAdapter);
        equipmentTypeSpinner.setAdapter(equipmentTypeAdapter);
        gvsUtilizationSpinner.setAdapter(gvsUtilizationAdapter);

        // Shows the inverter output voltage as 95 % of the input, rounded to a whole number with
        // English formatting. An input of 400 gives 380, and empty or non-numeric input clears the
        // field.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String outputVoltage;
                if(!inverterInVoltageField.getText().toString().isEmpty()) {
                    try {
                        double value = Double.parseDouble(inverterInVoltageField.getText().toString());
                        outputVoltage = String.format(Locale.ENGLISH, "%.0f", value * 0.95);
                    } catch (NumberFormatException e) {
                        outputVoltage = "";
                    }
                } else {
                    outputVoltage = "";
                }
                // setText on the output field does not re-trigger this watcher, which is attached
                // only to the input field.
                inverterOutVoltageField.setText(outputVoltage);
            }
        };

        inverterInVoltageField.addTextChangedListener(textWatcher);
        // Position 2 is the operating point that shows the VFD section, matching the position 2
        // checks in saveAndCommission.
        operatingPointSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(i == 2) {
                    vfdOperationLayout.setVisibility(View.VISIBLE);
                } else {
                    vfdOperationLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                vfdOperationLayout.setVisibility(View.GONE);
            }
        });
        // Shows the speed, speed out and speed in rows that the selected type asks for. A type
        // with a linked application preselects that application in the GVS utilization spinner and
        // hides it; otherwise the user must choose one.
        equipmentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {

                    EquipmentType selected = (EquipmentType) equipmentTypeAdapter.getItem(pos);
                    // A null item is logged and ignored, which leaves the rows and the spinner as
                    // they were.
                    if(selected == null) {
                        Log.e(tag, "selected null in equipment type adapter!");
                        return;
                    }
                    Log.d(tag, "selected: "+selected.toString());
                    if(selected.isSpeed()) {
                        speedLayout.setVisibility(View.VISIBLE);
                        speedLabel.setVisibility(View.VISIBLE);
                    } else {
                        speedLayout.setVisibility(View.GONE);
                        speedLabel.setVisibility(View.GONE);
                    }
                    if(selected.isSpeedOut()) {
                        speedOutLayout.setVisibility(View.VISIBLE);
                        speedOutLabel.setVisibility(View.VISIBLE);

                    } else {
                        speedOutLayout.setVisibility(View.GONE);
                        speedOutLabel.setVisibility(View.GONE);

                    }
                    if(selected.isSpeedIn()) {
                        speedInLayout.setVisibility(View.VISIBLE);
                        speedInLabel.setVisibility(View.VISIBLE);
                    } else {
                        speedInLayout.setVisibility(View.GONE);
                        speedInLabel.setVisibility(View.GONE);
                    }
                    if(selected.getLinkToApplication() > 0) {
                        // The position comes from utilizationAdapter but is applied to
                        // gvsUtilizationSpinner; both adapters hold the same applications list, so
                        // the positions agree.
                        gvsUtilizationSpinner.setSelection(utilizationAdapter.getPositionOf(selected.getLinkToApplication()));
                        gvsUtilizationLabel.setVisibility(View.GONE);
                        gvsUtilizationSpinner.setVisibility(View.GONE);
                    } else {
                        gvsUtilizationLabel.setVisibility(View.VISIBLE);
                        gvsUtilizationSpinner.setVisibility(View.VISIBLE);
                    }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Coordinates come from the activity's fetchCountryCode callback, and saveAndCommission
        // cannot finish until this callback has fired.
        if (getActivity() != null) {
            ((WizardActivity) getActivity()).fetchCountryCode(new LocationListener2() {
                @Override
                public void onLocationDetected(LocationData data) {
                    Log.d(tag, "got loc: "+data.getLongitude()+" - "+data.getLatitude());
                    latitude = data.getLatitude();
                    longitude = data.getLongitude();
                    locationReceived = true;
                }
            });
        }

        // The horizontal manager set second replaces this one and is the one the list uses.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        imageList.setLayoutManager(layoutManager);
        LinearLayoutManager listManager = new LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL
                , false);
        imageList.setLayoutManager(listManager);
        // The adapter is given imageFiles itself, so code that adds to that list then notifies the
        // adapter.
        imageAdapter = new ImageAdapter(imageFiles, requireContext(), new ImageAdapter.ImageActionListener() {
            @Override
            public void onAddImage() {
                // The adapter's own add action skips the camera choice and opens the gallery
                // picker directly.
                galleryLauncher.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(new PickVisualMedia.SingleMimeType("image/jpeg"))
                        .build());
            }

            // The edit dialog works on imageFiles. On dismiss the adapter is refreshed and the
            // section rechecked, so visibility and the five image limit follow any change.
            @Override
            public void onImageClicked(int index) {
                ImageEditDialog dialog =  new ImageEditDialog(requireContext(), imageFiles, index);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        imageAdapter.refresh();
                        updateImageSection();
                    }
                });
                dialog.show();
            }
        });
        imageList.setAdapter(imageAdapter);
        imageAdapter.setEditable(false);
        updateImageSection();

        // Add image offers the camera or the gallery. The camera requests permission first when it
        // is missing, and with permission it captures at once; the gallery opens the picker
        // limited to image/jpeg.
        addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(requireContext());

                    builder.setTitle(getString(R.string.dialog_add_image_title))
                            .setMessage(getString(R.string.dialog_add_image_text))

                            .setIconType(InfoDialog.IconType.QUESTION)
                            .setPositiveButton(R.string.dialog_add_image_camera, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Without CAMERA permission the request is made, and the
                                    // capture then continues in the permission callback.
                                    int permission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA);
                                    if (permission != PackageManager.PERMISSION_GRANTED) {
                                        cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
                                    } else {
                                        // Same capture steps as the permission callback:
                                        // temp/fotoN.jpg, a FileProvider URI, EXTRA_OUTPUT and
                                        // cameraLauncher.
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                        File imagePath = new File(requireContext().getExternalFilesDir(null), "temp");
                                        File imageFile = new File(imagePath, "foto"+imageFiles.size()+".jpg");
                                        imagePath.mkdirs();

                                        try {
                                            imageFile.createNewFile();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                        Uri uri = FileProvider.getUriForFile(requireContext(),
                                                "com.siemens.cameraprovider", imageFile
                                        );
                                        cameraImageUri = uri;
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                        cameraLauncher.launch(intent);
                                    }
                                }
                            })
                            .setNegativeButton(R.string.dialog_add_image_gallery, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            galleryLauncher.launch(new PickVisualMediaRequest.Builder()
                                                    .setMediaType(new PickVisualMedia.SingleMimeType("image/jpeg"))
                                                    .build());
                                        }
                                    }
                            );

                    builder.build().show();

            }
        });


        return rootView;
    }

}
