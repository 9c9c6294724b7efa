/*
 * Collects the remaining rating plate fields (frame size or shaft height, mounting type, bearing,
 * grease, weight, protection, thermal class, service factor, cooling) for the motor held by the
 * wizard's AssetHolder. onCreateView binds the views, fills both spinners from the AppConfig
 * option maps, prefills every field from the stored MotorData, and installs the listeners. Those
 * listeners, like onStart, onPageShown and onDataLoaded, recompute the Next button through
 * isInputValid. onNextPressed copies the fields into the asset and asks for confirmation, and only
 * OK starts the twin creation and its success or error dialog. The spinner selections live in the
 * shaftHeight and thermalClass fields between listener calls and onNextPressed.
 */
package app.misavia.ui;

import app.motor.AssetHolder;
import app.motor.FormattedText;
import app.motor.MotorData;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.network.ErrorCallback;
import app.network.ErrorCode;

import com.siemens.configapp.R;
import com.siemens.configapp.AppConfig;
import com.siemens.ui_elements.SiemensEditTextV2;
import com.siemens.ui_elements.SiemensSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.wizard2.WizardFragment;

import app.dialog.ModalDialog;

import app.util2.AppUtils;

import app.galrino.SessionManager;

/**
 * Third rating plate wizard page. It collects frame or shaft data, mounting type, bearing and
 * optional fields into the wizard's MotorData, then creates the twin through SessionManager after the
 * user confirms.
 */
public class MisaViaPage3Fragment extends WizardFragment {
    private SiemensEditTextV2 frameSizeEditText;
    private SiemensSpinner shaftHeightSpinner;
    private SiemensEditTextV2 mountingTypeEditText;
    /**
     * Assigned only in onCreateView. Every other method reaches MotorData through it, so none of
     * them can run before the view is created without a NullPointerException.
     */
    private AssetHolder wizard;

    private LinearLayout bearingLayout;
    private LinearLayout openBearingLayout;
    private LinearLayout optionalLayout;
    private LinearLayout openOptionalLayout;

    private SiemensEditTextV2 bearingDeEditText;
    private SiemensEditTextV2 bearingNdeEditText;
    private SiemensEditTextV2 relubricationIntervalEditText;

    private SiemensEditTextV2 typeOfGreaseEditText;

    private SiemensEditTextV2 amountOfGreaseDeEditText;
    private SiemensEditTextV2 amountOfGreaseNdeEditText;

    private SiemensEditTextV2 totalWeightEditText;

    private SiemensEditTextV2 degreeOfProtectionEditText;

    private SiemensEditTextV2 serviceFactorEditText;

    private SiemensEditTextV2 coolingMethodEditText;
    private SiemensSpinner thermalClassSpinner;
    private ImageView bearingArrow;
    private ImageView optionalArrow;

    /**
     * Holds a key of AppConfig.thermalClassOptions picked in the spinner, or the value restored
     * from MotorData. It stays null when neither happened, and onNextPressed then skips it.
     */
    private String thermalClass;
    /**
     * Holds a key of AppConfig.shaftHeightOptions, such as "80", not the displayed label "80 mm",
     * or the value restored from MotorData. onNextPressed stores it as the shaft height in
     * millimetres.
     */
    private String shaftHeight;

    private ArrayAdapter shaftHeightAdapter;
    private ArrayAdapter thermalClassAdapter;

    /**
     * Central switch for the Next button, called from the lifecycle hooks and from every listener
     * that changes a required field.
     */
    private void updateNextButton() {
        if (isInputValid()) {
            enableNext();
        } else {
            disableNext();
        }
    }

    /**
     * Required fields depend on the motor standard: IEC needs a shaft height, NEMA needs a frame
     * size, and every standard needs a mounting type and a relubrication interval that is empty or
     * in range. For example, IEC with shaftHeight "80", mounting "B3" and an empty interval is
     * valid, while NEMA with an empty frame size is not. A standard that is neither IEC nor NEMA
     * only checks the last two rules.
     */
    private boolean isInputValid() {
        if (wizard.getAsset().getStandards().equals("IEC")) {
            if (shaftHeight == null || shaftHeight.isEmpty()) {
                return false;
            }
        }
        if (wizard.getAsset().getStandards().equals("NEMA")) {
            if (frameSizeEditText.getText().toString().isEmpty()) {
                return false;
            }
        }
        if (mountingTypeEditText.getText().toString().isEmpty()) {
            return false;
        }

        if (isRelubricationAboveMax()) {
            return false;
        }

        return true;
    }

    /**
     * An empty field counts as acceptable because the interval is optional. Otherwise the text
     * must parse as an int no greater than 100000: "100000" passes and "100001" fails. Text that
     * cannot be parsed, such as "12.5" or a number too large for an int, throws
     * NumberFormatException and is treated as above the maximum, which blocks Next.
     */
    private boolean isRelubricationAboveMax() {
        String text = relubricationIntervalEditText.getText().toString();
        if (text.isEmpty()) {
            return false;
        }
        try {
            return Integer.parseInt(text) > 100000;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-evaluates on start because the fields may already have been prefilled in
        // onCreateView.
        updateNextButton();
    }

    @Override
    public void onPrevious() {
        // Going back does not write this page's fields into MotorData. They are saved only on Next.
        wizardActivity.goToPreviousPage();
    }

    @Override
    public void onPageShown() {
        // Re-evaluates each time the wizard shows the page, since earlier pages may have changed
        // the standard that decides the required fields.
        updateNextButton();
    }

    @Override
    public void onNextPressed() {
        // Repeats the required field checks, and nothing is written to MotorData unless they pass.
        // shaftHeight is not null here once onCreateView has run: "80" or the stored shaft height.
        if (isInputValid()) {
            if (!mountingTypeEditText.getText().toString().isEmpty()) {
                // The mounting type is written as typed. A stored "IM B3" is shown as "B3" in
                // onCreateView, so after Next the asset holds "B3".
                wizard.getAsset().setTypeOfMounting(mountingTypeEditText.getText().toString());

                // Only the field that matches the standard is written, so a frame size typed under
                // IEC or a shaft height under NEMA never reaches MotorData.
                if (wizard.getAsset().getStandards().equals("NEMA")) {
                    wizard.getAsset().setFrameSize(frameSizeEditText.getText().toString());
                }

                if (wizard.getAsset().getStandards().equals("IEC")) {
                    // The unit is fixed to "mm" and the value is the map key, for example
                    // Quantity("80", "mm").
                    wizard.getAsset().setShaftHeight(new MotorData.Quantity(shaftHeight, "mm"));
                }

                // Optional fields are written only when non-empty, so clearing a field leaves any
                // earlier MotorData value in place.
                if (bearingDeEditText.getText() != null && !bearingDeEditText.getText().toString().isEmpty()) {
                    wizard.getAsset().setBearingDE(bearingDeEditText.getText().toString());
                }

                if (bearingNdeEditText.getText() != null && !bearingNdeEditText.getText().toString().isEmpty()) {
                    wizard.getAsset().setBearingNDE(bearingNdeEditText.getText().toString());
                }

                if (amountOfGreaseDeEditText.getText() != null && !amountOfGreaseDeEditText.getText().toString().isEmpty()) {
                    // Quantities are always built with the fixed units "g", "h" and "kg" below. A
                    // different unit restored through setUnit in onCreateView is therefore
                    // replaced by the fixed one when the page is saved.
                    wizard.getAsset().setAmountOfGreaseDE(new MotorData.Quantity(amountOfGreaseDeEditText.getText().toString(), "g"));
                }

                if (amountOfGreaseNdeEditText.getText() != null && !amountOfGreaseNdeEditText.getText().toString().isEmpty()) {
                    wizard.getAsset().setAmountOfGreaseNDE(new MotorData.Quantity(amountOfGreaseNdeEditText.getText().toString(), "g"));
                }

                if (relubricationIntervalEditText.getText() != null && !relubricationIntervalEditText.getText().toString().isEmpty()) {
                    wizard.getAsset().setRelubricationInterval(new MotorData.Quantity(relubricationIntervalEditText.getText().toString(), "h"));
                }

                if (typeOfGreaseEditText.getText() != null && !typeOfGreaseEditText.getText().toString().isEmpty()) {
                    wizard.getAsset().setTypeOfGrease(typeOfGreaseEditText.getText().toString());
                }

                if (degreeOfProtectionEditText.getText() != null && !degreeOfProtectionEditText.getText().toString().isEmpty()) {
                    wizard.getAsset().setDegreeOfProtection(degreeOfProtectionEditText.getText().toString());
                }

                if (totalWeightEditText.getText() != null && !totalWeightEditText.getText().toString().isEmpty()) {
                    wizard.getAsset().setTotalWeight(new MotorData.Quantity(totalWeightEditText.getText().toString(), "kg"));
                }

                // thermalClass is written as the map key chosen in the spinner, or as the value
                // restored from MotorData.
                if (thermalClass != null && !thermalClass.isEmpty()) {
                    wizard.getAsset().setThermalClass(thermalClass);
                }

                // A value that Double.parseDouble rejects, such as "1,15", is dropped without a
                // message and leaves the earlier service factor in MotorData. This is why
                // onCreateView formats the stored factor with a dot.
                if (serviceFactorEditText.getText() != null && !serviceFactorEditText.getText().toString().isEmpty()) {
                    try {
                        wizard.getAsset().setServiceFactor(Double.parseDouble(serviceFactorEditText.getText().toString()));
                    } catch (NumberFormatException e) {
                        e.toString();
                    }
                }

                if (coolingMethodEditText.getText() != null && !coolingMethodEditText.getText().toString().isEmpty()) {
                    wizard.getAsset().setCoolingMethod(coolingMethodEditText.getText().toString());
                }

                new StringBuilder().append("---------------CREATED TWIN---------------\n").append(wizard.getAsset().toString()).append("\n\n");

                // MotorData is already updated at this point, but nothing is sent until the user
                // presses OK in this confirmation dialog.
                ModalDialog.ModalDialogBuilder builder = new ModalDialog.ModalDialogBuilder(context);
                builder.setMessage(context.getString(R.string.wizard_fragment_misavia_page3_start_creation_dialog_text))
                        .setTitle(context.getString(R.string.wizard_fragment_misavia_page3_start_creation_dialog_title))
                        .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The progress indicator opened here is closed by hideProgress in
                                // both onFinished and onError, so every outcome removes it.
                                showProgress(getString(R.string.wizard_fragment_misavia_page3_dialog_create_twin));

                                // Sends the same MotorData object that this page and the earlier
                                // pages filled in.
                                SessionManager.createDigitalTwin(wizard.getAsset(), new ErrorCallback() {
                                    @Override
                                    public void onFinished() {
                                        String logTag = tag;
                                        hideProgress();

                                        // The success dialog's only action is OK, which finishes
                                        // the host activity and so leaves the wizard.
                                        ModalDialog.ModalDialogBuilder builder = new ModalDialog.ModalDialogBuilder(context);
                                        builder.setMessage(context.getString(R.string.wizard_fragment_misavia_page3_twin_creation_success))
                                                .setTitle(context.getString(R.string.general_success))
                                                .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        activity.finish();
                                                    }
                                                });
                                        builder.setClosable(false);
                                        builder.build().show();
                                    }

                                    @Override
                                    public void onError(ErrorCode error) {
                                        String logTag = tag;
                                        hideProgress();

                                        // Default message, kept for error codes that the switch
                                        // below does not name.
                                        String errorText = context.getString(R.string.wizard_fragment_misavia_page3_twin_creation_failed);

                                        // Only CREATION_FAILED and PLAUSICHECK_FAILED list
                                        // details. For each detail they add a header once, then a
                                        // marker character and the detail's formatted text, with a
                                        // blank line after each. Two details therefore give
                                        // header, first detail, second detail, each separated by a
                                        // blank line. Each element of error.details must be a
                                        // FormattedText, or the cast throws ClassCastException.
                                        switch (error) {
                                            case CREATION_FAILED:
                                                errorText = context.getString(R.string.wizard_fragment_misavia_failed_dialog_creation_failed);
                                                if (!error.details.isEmpty()) {
                                                    errorText += "\n\n" + getString(R.string.wizard_fragment_misavia_failed_dialog_creation_failed_errors) + "\n" + "\n";
                                                    for (Object twinError : error.details) {
                                                        errorText += "\u2981 " + ((FormattedText) twinError).format(requireContext()) + "\n" + "\n";
                                                    }
                                                }
                                                break;
                                            case PLAUSICHECK_FAILED:
                                                errorText = context.getString(R.string.wizard_fragment_misavia_failed_dialog_plausicheck_failed);
                                                if (!error.details.isEmpty()) {
                                                    errorText += "\n\n" + getString(R.string.wizard_fragment_misavia_failed_dialog_creation_failed_errors) + "\n" + "\n";
                                                    for (Object twinError : error.details) {
                                                        errorText += "\u2981 " + ((FormattedText) twinError).format(requireContext()) + "\n" + "\n";
                                                    }
                                                }
                                                break;
                                            case NOT_AUTHORIZED:
                                                errorText = context.getString(R.string.wizard_fragment_misavia_failed_dialog_not_authorized);
                                                break;
                                            case NO_RIGHTS:
                                                errorText = context.getString(R.string.wizard_fragment_misavia_failed_dialog_no_rights);
                                                break;
                                            case NOT_ACCEPTABLE:
                                                errorText = context.getString(R.string.wizard_fragment_misavia_failed_dialog_not_acceptable);
                                                break;
                                            default:
                                                break;
                                        }

                                        // The OK handler does nothing more, so the activity is not
                                        // finished and the user stays on this page with the fields
                                        // already written, ready to try Next again.
                                        ModalDialog.ModalDialogBuilder builder = new ModalDialog.ModalDialogBuilder(context);
                                        builder.setMessage(errorText)
                                                .setTitle(context.getString(R.string.general_error))
                                                .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {

                                                    }
                                                });
                                        builder.setClosable(false);
                                        builder.setType(ModalDialog.ModalStyle.DEFAULT_WARNING);
                                        builder.build().show();
                                    }
                                });
                            }
                        });
                builder.setClosable(false);
                builder.build().show();
            }
        }
    }

    @Override
    public void onDataLoaded() {
        // Revalidates when the wizard reports loaded data, because the standard or stored values
        // may have changed after the view was built.
        updateNextButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wizard_rating_plate_page_3, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        // The wizard comes from a static shared reference. It must be an AssetHolder, or this
        // cast throws.
        wizard = (AssetHolder) WizardFragment.secondaryWizardData;

        frameSizeEditText = (SiemensEditTextV2) rootView.findViewById(R.id.etFrameSize);
        shaftHeightSpinner = (SiemensSpinner) rootView.findViewById(R.id.spShaftHeight);
        mountingTypeEditText = (SiemensEditTextV2) rootView.findViewById(R.id.etMountingType);
        bearingLayout = (LinearLayout) rootView.findViewById(R.id.llBearing);
        openBearingLayout = (LinearLayout) rootView.findViewById(R.id.llOpenBearing);
        optionalLayout = (LinearLayout) rootView.findViewById(R.id.llOptional);
        openOptionalLayout = (LinearLayout) rootView.findViewById(R.id.llOpenOptional);
        bearingArrow = (ImageView) rootView.findViewById(R.id.imgArrow);
        optionalArrow = (ImageView) rootView.findViewById(R.id.imgArrow2);

        bearingDeEditText = (SiemensEditTextV2) rootView.findViewById(R.id.etBearingDE);
        bearingNdeEditText = (SiemensEditTextV2) rootView.findViewById(R.id.etBearingNDE);

        relubricationIntervalEditText = (SiemensEditTextV2) rootView.findViewById(R.id.etRelubricationInterval);

        typeOfGreaseEditText = (SiemensEditTextV2) rootView.findViewById(R.id.etTypeOfGrease);

        amountOfGreaseDeEditText = (SiemensEditTextV2) rootView.findViewById(R.id.etAmountOfGreaseDE);
        amountOfGreaseNdeEditText = (SiemensEditTextV2) rootView.findViewById(R.id.etAmountOfGreaseNDE);

        totalWeightEditText = (SiemensEditTextV2) rootView.findViewById(R.id.etTotalWeight);

        degreeOfProtectionEditText = (SiemensEditTextV2) rootView.findViewById(R.id.etDegreeOfProtection);

        thermalClassSpinner = (SiemensSpinner) rootView.findViewById(R.id.spThermalClass);

        serviceFactorEditText = (SiemensEditTextV2) rootView.findViewById(R.id.etServiceFactor);

        coolingMethodEditText = (SiemensEditTextV2) rootView.findViewById(R.id.etCoolingMethod);

        // Spinner labels are the resource strings of shaftHeightOptions values with " mm"
        // appended, in entrySet order. The click listener below maps a position back through
        // keySet().toArray(), so both rely on the map iterating keys and entries in the same
        // order.
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : AppConfig.shaftHeightOptions.entrySet()) {
            list.add(getResources().getString(entry.getValue()) + " mm");
            new StringBuilder().append(getResources().getString(entry.getValue())).append(" mm");
        }

        shaftHeightAdapter = new ArrayAdapter<String>(requireContext(), R.layout.wizard_rating_plate_list_item, list.toArray(new String[0]));
        shaftHeightSpinner.setAdapter(shaftHeightAdapter);


        // Starts every page at the "80" entry. shaftHeightOptions must contain the key "80",
        // because a missing key makes get return null and the unboxing for getString throws.
        shaftHeightSpinner.setText(getString(AppConfig.shaftHeightOptions.get("80")) + " mm", false);
        shaftHeight = "80";

        shaftHeightSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position to key: if the keys iterate as "63", "71", "80", then clicking position
                // 2 sets shaftHeight to "80".
                shaftHeight = (String) AppConfig.shaftHeightOptions.keySet().toArray()[position];
                updateNextButton();
            }
        });


        // Only frame size, mounting type and relubrication interval have watchers, because they
        // are the only text fields that isInputValid reads. The optional fields do not affect the
        // Next button.
        frameSizeEditText.addTextWatcher(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                updateNextButton();
            }
        });

        mountingTypeEditText.addTextWatcher(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                updateNextButton();
            }
        });

        relubricationIntervalEditText.addTextWatcher(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // The error state is set before updateNextButton, so the field shows why Next is
                // disabled at the same moment it is disabled.
                if (isRelubricationAboveMax()) {
                    relubricationIntervalEditText.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_above_max));
                } else {
                    relubricationIntervalEditText.setError(false);
                }
                updateNextButton();
            }
        });

        // Expand or collapse the bearing section and turn its arrow
        openBearingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bearingLayout.getVisibility() == View.GONE) {
                    AppUtils.expand(bearingLayout);
                    bearingArrow.animate().rotation(180).start();
                } else {
                    AppUtils.collapse(bearingLayout);
                    bearingArrow.animate().rotation(0).start();
                }
            }
        });

        // Works like the bearing section but on its own layout and arrow, so the two sections open
        // and close independently.
        openOptionalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionalLayout.getVisibility() == View.GONE) {
                    AppUtils.expand(optionalLayout);
                    optionalArrow.animate().rotation(180).start();
                } else {
                    AppUtils.collapse(optionalLayout);
                    optionalArrow.animate().rotation(0).start();
                }
            }
        });

        // Under IEC the shaft height spinner replaces the frame size field. A stored shaft height
        // overrides the "80" default only when it has a value and a non-empty unit. The spinner
        // then shows the raw stored value, for example "90", without the " mm" suffix that the
        // list labels carry.
        if (wizard.getAsset().getStandards().equals("IEC")) {
            frameSizeEditText.setVisibility(View.GONE);
            shaftHeightSpinner.setVisibility(View.VISIBLE);

            if (wizard.getAsset().getShaftHeight() != null) {
                if (wizard.getAsset().getShaftHeight().value != null && wizard.getAsset().getShaftHeight().unit != null && !wizard.getAsset().getShaftHeight().unit.isEmpty()) {
                    shaftHeightSpinner.setText(wizard.getAsset().getShaftHeight().value, false);
                    shaftHeight = wizard.getAsset().getShaftHeight().value;
                }
            }
        }

        // Under NEMA the frame size field is shown instead, prefilled with any stored frame size.
        // shaftHeight keeps its "80" default, but isInputValid ignores it here.
        if (wizard.getAsset().getStandards().equals("NEMA")) {
            frameSizeEditText.setVisibility(View.VISIBLE);
            shaftHeightSpinner.setVisibility(View.GONE);

            if (wizard.getAsset().getFrameSize() != null) {
                frameSizeEditText.setText(wizard.getAsset().getFrameSize());
            }
        }

        // The field holds the mounting type without its "IM" prefix
        if (wizard.getAsset().getTypeOfMounting() != null && !wizard.getAsset().getTypeOfMounting().isEmpty()) {
            // "IM " is checked before "IM" so that "IM B3" becomes "B3". Checking "IM" first would
            // cut only two characters and leave " B3" with a leading space. "IMB3" also gives
            // "B3", and "B3" is shown unchanged.
            if (wizard.getAsset().getTypeOfMounting().startsWith("IM ")) {
                mountingTypeEditText.setText(wizard.getAsset().getTypeOfMounting().substring(3));
            } else if (wizard.getAsset().getTypeOfMounting().startsWith("IM")) {
                mountingTypeEditText.setText(wizard.getAsset().getTypeOfMounting().substring(2));
            } else {
                mountingTypeEditText.setText(wizard.getAsset().getTypeOfMounting());
            }
        }

        if (wizard.getAsset().getBearingDE() != null) {
            bearingDeEditText.setText(wizard.getAsset().getBearingDE());
        }

        if (wizard.getAsset().getBearingNDE() != null) {
            bearingNdeEditText.setText(wizard.getAsset().getBearingNDE());
        }

        // A stored quantity is shown only when both its value and unit are non-null. Its unit is
        // applied to the field only when it is not empty, otherwise the field keeps its own unit.
        if (wizard.getAsset().getRelubricationInterval() != null) {
            if (wizard.getAsset().getRelubricationInterval().value != null && wizard.getAsset().getRelubricationInterval().unit != null) {
                relubricationIntervalEditText.setText(wizard.getAsset().getRelubricationInterval().value);
                if (!wizard.getAsset().getRelubricationInterval().unit.isEmpty()) {
                    relubricationIntervalEditText.setUnit(wizard.getAsset().getRelubricationInterval().unit);
                }
            }
        }

        if (wizard.getAsset().getTypeOfGrease() != null) {
            typeOfGreaseEditText.setText(wizard.getAsset().getTypeOfGrease());
        }

        if (wizard.getAsset().getAmountOfGreaseDE() != null) {
            if (wizard.getAsset().getAmountOfGreaseDE().value != null && wizard.getAsset().getAmountOfGreaseDE().unit != null) {
                amountOfGreaseDeEditText.setText(wizard.getAsset().getAmountOfGreaseDE().value);
                if (!wizard.getAsset().getAmountOfGreaseDE().unit.isEmpty()) {
                    amountOfGreaseDeEditText.setUnit(wizard.getAsset().getAmountOfGreaseDE().unit);
                }
            }
        }

        if (wizard.getAsset().getAmountOfGreaseNDE() != null) {
            if (wizard.getAsset().getAmountOfGreaseNDE().value != null && wizard.getAsset().getAmountOfGreaseNDE().unit != null) {
                amountOfGreaseNdeEditText.setText(wizard.getAsset().getAmountOfGreaseNDE().value);
                if (!wizard.getAsset().getAmountOfGreaseNDE().unit.isEmpty()) {
                    amountOfGreaseNdeEditText.setUnit(wizard.getAsset().getAmountOfGreaseNDE().unit);
                }
            }
        }

        if (wizard.getAsset().getTotalWeight() != null) {
            if (wizard.getAsset().getTotalWeight().value != null && wizard.getAsset().getTotalWeight().unit != null) {
                totalWeightEditText.setText(wizard.getAsset().getTotalWeight().value);
                if (!wizard.getAsset().getTotalWeight().unit.isEmpty()) {
                    totalWeightEditText.setUnit(wizard.getAsset().getTotalWeight().unit);
                }
            }
        }

        if (wizard.getAsset().getDegreeOfProtection() != null) {
            // Drops a leading "IP", so "IP55" is shown as "55". onNextPressed writes the text back
            // as typed, so after Next the asset holds "55".
            degreeOfProtectionEditText.setText(wizard.getAsset().getDegreeOfProtection().startsWith("IP") ? wizard.getAsset().getDegreeOfProtection().substring(2) : wizard.getAsset().getDegreeOfProtection());
        }

        // A service factor of 0.0 is treated as not set and leaves the field empty.
        if (wizard.getAsset().getServiceFactor() != 0.0) {
            // String.format uses the default locale, which may write a decimal comma. 1.15 can
            // become "1,15", and replacing the comma gives "1.15", which Double.parseDouble in
            // onNextPressed accepts.
            serviceFactorEditText.setText(String.format("%.2f", wizard.getAsset().getServiceFactor()).replace(",", "."));
        }

        if (wizard.getAsset().getCoolingMethod() != null) {
            coolingMethodEditText.setText(wizard.getAsset().getCoolingMethod());
        }

        // Labels come from thermalClassOptions values, and clicks are resolved through its keys
        // in the same order.
        List<String> temperatureList = new ArrayList<>();
        // Labels are looked up from the map's resource ids in entrySet order, so a label's
        // position equals its key's position in keySet.
        for (Map.Entry<String, Integer> entry : AppConfig.thermalClassOptions.entrySet()) {
            temperatureList.add(getResources().getString(entry.getValue()));
            new StringBuilder().append(getResources().getString(entry.getValue()));
        }

        thermalClassAdapter = new ArrayAdapter<String>(requireContext(), R.layout.wizard_rating_plate_list_item, temperatureList.toArray(new String[0]));
        thermalClassSpinner.setAdapter(thermalClassAdapter);

        thermalClassSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions beyond the thermalClassOptions keys leave thermalClass unchanged.
                if (position < AppConfig.thermalClassOptions.keySet().toArray().length) {
                    thermalClass = (String) AppConfig.thermalClassOptions.keySet().toArray()[position];
                } else {
                    // Restore the previous selection
                    if (thermalClass != null) {
                        // thermalClassOptions maps the stored class key to its label string id.
                        thermalClassSpinner.setText(getString(AppConfig.thermalClassOptions.get(thermalClass)), false);
                    }
                }
            }
        });


        // The stored thermal class is shown as its raw value, not as its resource label, and
        // thermalClass is set to it so that Next writes it back unchanged unless the user picks
        // another entry.
        if (wizard.getAsset().getThermalClass() != null && !wizard.getAsset().getThermalClass().isEmpty()) {
            thermalClassSpinner.setText(wizard.getAsset().getThermalClass(), false);
            thermalClass = wizard.getAsset().getThermalClass();
        }

        return rootView;
    }
}
