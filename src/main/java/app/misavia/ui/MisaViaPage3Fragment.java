package app.misavia.ui;

import app.motor.MisaViaWizard;
import app.motor.TwinData;
import app.motor.TwinError;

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

import app.network.TwinCreationCallback;
import app.network.TwinCreationError;

import com.siemens.configapp.R;
import com.siemens.configapp.MisaViaConstants;
import com.siemens.ui_elements.SiemensEditTextV2;
import com.siemens.ui_elements.SiemensSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.wizard2.WizardFragment;

import app.dialog.MessageDialog;

import app.util2.ViewAnimations;

import app.galrino.TwinService;

/**
 * Third rating plate wizard page. It collects frame or shaft data, mounting type, bearing and
 * optional fields into the wizard's TwinData, then creates the twin through TwinService after the
 * user confirms.
 */
public class MisaViaPage3Fragment extends WizardFragment {
    private SiemensEditTextV2 frameSizeEditText;
    private SiemensSpinner shaftHeightSpinner;
    private SiemensEditTextV2 mountingTypeEditText;
    private MisaViaWizard wizard;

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

    private String thermalClass;
    private String shaftHeight;

    private ArrayAdapter shaftHeightAdapter;
    private ArrayAdapter thermalClassAdapter;

    /**
     * Called from the text watchers, page selection, page refresh and the shaft height picker, so
     * the button follows every required field.
     */
    private void updateNextButton() {
        if (isInputValid()) {
            enableNext();
        } else {
            disableNext();
        }
    }

    /**
     * Rules for enabling Next: IEC needs a shaft height, NEMA needs a frame size, other standards
     * need neither, and mounting type is always required. A relubrication interval is optional,
     * but if given it must be at most 100000, so "100000" passes and "100001" fails.
     */
    private boolean isInputValid() {
        if (wizard.getTwinData().getStandard().equals("IEC")) {
            if (shaftHeight == null || shaftHeight.isEmpty()) {
                return false;
            }
        }
        if (wizard.getTwinData().getStandard().equals("NEMA")) {
            if (frameSizeEditText.getText().toString().isEmpty()) {
                return false;
            }
        }
        if (mountingTypeEditText.getText().toString().isEmpty()) {
            return false;
        }

        // This limit must match the one in the relubrication text watcher, or the field error and
        // the Next button will disagree.
        if (!relubricationIntervalEditText.getText().toString().isEmpty() && Integer.parseInt(relubricationIntervalEditText.getText().toString()) > 100000) {
            return false;
        }

        return true;
    }

    @Override
    public void I0() {
        super.I0();
        updateNextButton();
    }

    @Override
    public void onPreviousClicked() {
        // Going back does not write this page's fields into TwinData. They are saved only on Next.
        activity.showPreviousPage();
    }

    @Override
    protected void onPageSelected() {
        updateNextButton();
    }

    @Override
    public void onNextClicked() {
        // Repeats the required field checks, and nothing is written to TwinData unless they pass.
        // shaftHeight is not null here once onCreateView has run, because it starts as "80".
        if ((!frameSizeEditText.getText().toString().isEmpty() && wizard.getTwinData().getStandard().equals("NEMA")) || (!shaftHeight.isEmpty() && wizard.getTwinData().getStandard().equals("IEC"))) {
            if (!mountingTypeEditText.getText().toString().isEmpty()) {
                wizard.getTwinData().setMountingType(mountingTypeEditText.getText().toString());

                if (wizard.getTwinData().getStandard().equals("NEMA")) {
                    wizard.getTwinData().setFrameSize(frameSizeEditText.getText().toString());
                }

                if (wizard.getTwinData().getStandard().equals("IEC")) {
                    // shaftHeight holds the map key, for example "80", not the spinner label "…
                    // mm". The unit is attached here.
                    wizard.getTwinData().setShaftHeight(new TwinData.ValueWithUnit(shaftHeight, "mm"));
                }

                // Optional fields are written only when non-empty, so clearing a field leaves any
                // earlier TwinData value in place.
                if (bearingDeEditText.getText() != null && !bearingDeEditText.getText().toString().isEmpty()) {
                    wizard.getTwinData().setBearingDE(bearingDeEditText.getText().toString());
                }

                if (bearingNdeEditText.getText() != null && !bearingNdeEditText.getText().toString().isEmpty()) {
                    wizard.getTwinData().setBearingNDE(bearingNdeEditText.getText().toString());
                }

                if (amountOfGreaseDeEditText.getText() != null && !amountOfGreaseDeEditText.getText().toString().isEmpty()) {
                    wizard.getTwinData().setAmountOfGreaseDE(new TwinData.ValueWithUnit(amountOfGreaseDeEditText.getText().toString(), "g"));
                }

                if (amountOfGreaseNdeEditText.getText() != null && !amountOfGreaseNdeEditText.getText().toString().isEmpty()) {
                    wizard.getTwinData().setAmountOfGreaseNDE(new TwinData.ValueWithUnit(amountOfGreaseNdeEditText.getText().toString(), "g"));
                }

                if (relubricationIntervalEditText.getText() != null && !relubricationIntervalEditText.getText().toString().isEmpty()) {
                    wizard.getTwinData().setRelubricationInterval(new TwinData.ValueWithUnit(relubricationIntervalEditText.getText().toString(), "h"));
                }

                if (typeOfGreaseEditText.getText() != null && !typeOfGreaseEditText.getText().toString().isEmpty()) {
                    wizard.getTwinData().setTypeOfGrease(typeOfGreaseEditText.getText().toString());
                }

                if (degreeOfProtectionEditText.getText() != null && !degreeOfProtectionEditText.getText().toString().isEmpty()) {
                    wizard.getTwinData().setDegreeOfProtection(degreeOfProtectionEditText.getText().toString());
                }

                if (totalWeightEditText.getText() != null && !totalWeightEditText.getText().toString().isEmpty()) {
                    wizard.getTwinData().setTotalWeight(new TwinData.ValueWithUnit(totalWeightEditText.getText().toString(), "kg"));
                }

                if (thermalClass != null && !thermalClass.isEmpty()) {
                    wizard.getTwinData().setThermalClass(thermalClass);
                }

                // Text that is not a valid double is dropped, and the earlier service factor
                // stays.
                if (serviceFactorEditText.getText() != null && !serviceFactorEditText.getText().toString().isEmpty()) {
                    try {
                        wizard.getTwinData().setServiceFactor(Double.parseDouble(serviceFactorEditText.getText().toString()));
                    } catch (NumberFormatException e) {
                        e.toString();
                    }
                }

                if (coolingMethodEditText.getText() != null && !coolingMethodEditText.getText().toString().isEmpty()) {
                    wizard.getTwinData().setCoolingMethod(coolingMethodEditText.getText().toString());
                }

                new StringBuilder().append("---------------CREATED TWIN---------------\n").append(wizard.getTwinData().toDebugString()).append("\n\n");

                // Creation starts only from this dialog's OK button. The dialog cannot be
                // dismissed by back or an outside tap.
                MessageDialog.Builder builder = new MessageDialog.Builder(context);
                builder.setMessage(context.getString(R.string.wizard_fragment_misavia_page3_start_creation_dialog_text))
                        .setTitle(context.getString(R.string.wizard_fragment_misavia_page3_start_creation_dialog_title))
                        .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Progress is shown before the asynchronous call, and both
                                // callbacks hide it before showing their own dialog.
                                showProgress(R(R.string.wizard_fragment_misavia_page3_dialog_create_twin));

                                // Sends the same TwinData object that this page and the earlier
                                // pages filled in.
                                TwinService.createTwin(wizard.getTwinData(), new TwinCreationCallback() {
                                    @Override
                                    public void onSuccess() {
                                        String tag = TAG;
                                        hideProgress();

                                        MessageDialog.Builder builder = new MessageDialog.Builder(context);
                                        builder.setMessage(context.getString(R.string.wizard_fragment_misavia_page3_twin_creation_success))
                                                .setTitle(context.getString(R.string.general_success))
                                                .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // Success ends the whole wizard activity, not just
                                                        // this page.
                                                        activity.finish();
                                                    }
                                                });
                                        builder.setCancelable(false);
                                        builder.create().show();
                                    }

                                    @Override
                                    public void onFailure(TwinCreationError error) {
                                        String tag = TAG;
                                        hideProgress();

                                        // This general text stays for any error kind the switch
                                        // does not list.
                                        String errorText = context.getString(R.string.wizard_fragment_misavia_page3_twin_creation_failed);

                                        switch (error) {
                                            case CREATION_FAILED:
                                                errorText = context.getString(R.string.wizard_fragment_misavia_failed_dialog_creation_failed);
                                                // For CREATION_FAILED and PLAUSICHECK_FAILED, a
                                                // header line is added, then each TwinError message
                                                // on its own prefixed line, separated by blank
                                                // lines. Two errors give a header followed by two
                                                // entries.
                                                if (!error.errors.isEmpty()) {
                                                    errorText += "\n\n" + R(R.string.wizard_fragment_misavia_failed_dialog_creation_failed_errors) + "\n" + "\n";
                                                    // The errors collection is untyped, so each element
                                                    // is cast to TwinError. Any other element type
                                                    // throws ClassCastException.
                                                    for (Object twinError : error.errors) {
                                                        errorText += "\u2981 " + ((TwinError) twinError).getMessage(q()) + "\n" + "\n";
                                                    }
                                                }
                                                break;
                                            case PLAUSICHECK_FAILED:
                                                errorText = context.getString(R.string.wizard_fragment_misavia_failed_dialog_plausicheck_failed);
                                                if (!error.errors.isEmpty()) {
                                                    errorText += "\n\n" + R(R.string.wizard_fragment_misavia_failed_dialog_creation_failed_errors) + "\n" + "\n";
                                                    for (Object twinError : error.errors) {
                                                        errorText += "\u2981 " + ((TwinError) twinError).getMessage(q()) + "\n" + "\n";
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

                                        MessageDialog.Builder builder = new MessageDialog.Builder(context);
                                        builder.setMessage(errorText)
                                                .setTitle(context.getString(R.string.general_error))
                                                .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                                                    // OK only closes the dialog. The page and its inputs
                                                    // stay, so the user can correct them and press Next
                                                    // again.
                                                    @Override
                                                    public void onClick(View v) {

                                                    }
                                                });
                                        builder.setCancelable(false);
                                        builder.setType(MessageDialog.Type.WARNING);
                                        builder.create().show();
                                    }
                                });
                            }
                        });
                builder.setCancelable(false);
                builder.create().show();
            }
        }
    }

    @Override
    public void onPageRefreshed() {
        updateNextButton();
    }

    @Override
    public void n0(Bundle savedInstanceState) {
        super.n0(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wizard_rating_plate_page_3, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        // The wizard comes from a static shared reference. It must be a MisaViaWizard, or this
        // cast throws.
        wizard = (MisaViaWizard) WizardFragment.currentWizard;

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

        // Spinner rows follow SHAFT_HEIGHTS iteration order. The click handler maps a position
        // back through keySet() order, so both iterations must keep the same order.
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : MisaViaConstants.SHAFT_HEIGHTS.entrySet()) {
            list.add(L().getString(entry.getValue()) + " mm");
            new StringBuilder().append(L().getString(entry.getValue())).append(" mm");
        }

        shaftHeightAdapter = new ArrayAdapter<String>(q(), R.layout.wizard_rating_plate_list_item, list.toArray(new String[0]));
        shaftHeightSpinner.setAdapter(shaftHeightAdapter);


        // The default label and the shaftHeight field are set together, so an IEC page can pass
        // validation before the user picks anything.
        shaftHeightSpinner.setSelectedText(R(MisaViaConstants.SHAFT_HEIGHTS.get("80")) + " mm", false);
        shaftHeight = "80";

        shaftHeightSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the key array in the same order the labels were added. For
                // example, position 0 gives the first key, not the label text.
                shaftHeight = (String) MisaViaConstants.SHAFT_HEIGHTS.keySet().toArray()[position];
                updateNextButton();
            }
        });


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
                // Shows the above-max error on the field itself. Empty text clears it, the same as
                // any value at or below 100000.
                if (!relubricationIntervalEditText.getText().toString().isEmpty() && Integer.parseInt(relubricationIntervalEditText.getText().toString()) > 100000) {
                    relubricationIntervalEditText.showError(true, R(R.string.wizard_fragment_misavia_error_above_max));
                } else {
                    relubricationIntervalEditText.setError(false);
                }
            }
        });

        // Expand or collapse the bearing section and turn its arrow
        openBearingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A GONE section is treated as collapsed. Expanding turns the arrow to 180
                // degrees, and collapsing turns it back to 0.
                if (bearingLayout.getVisibility() == View.GONE) {
                    ViewAnimations.expand(bearingLayout);
                    bearingArrow.animate().rotation(180).start();
                } else {
                    ViewAnimations.collapse(bearingLayout);
                    bearingArrow.animate().rotation(0).start();
                }
            }
        });

        openOptionalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionalLayout.getVisibility() == View.GONE) {
                    ViewAnimations.expand(optionalLayout);
                    optionalArrow.animate().rotation(180).start();
                } else {
                    ViewAnimations.collapse(optionalLayout);
                    optionalArrow.animate().rotation(0).start();
                }
            }
        });

        // Only one of frame size and shaft height is visible, matching which one the validation
        // requires for the standard.
        if (wizard.getTwinData().getStandard().equals("IEC")) {
            frameSizeEditText.setVisibility(View.GONE);
            shaftHeightSpinner.setVisibility(View.VISIBLE);

            if (wizard.getTwinData().getShaftHeight() != null) {
                if (wizard.getTwinData().getShaftHeight().value != null && wizard.getTwinData().getShaftHeight().unit != null && !wizard.getTwinData().getShaftHeight().unit.isEmpty()) {
                    shaftHeightSpinner.setSelectedText(wizard.getTwinData().getShaftHeight().value, false);
                }
            }
        }

        if (wizard.getTwinData().getStandard().equals("NEMA")) {
            frameSizeEditText.setVisibility(View.VISIBLE);
            shaftHeightSpinner.setVisibility(View.GONE);

            if (wizard.getTwinData().getFrameSize() != null) {
                frameSizeEditText.setText(wizard.getTwinData().getFrameSize());
            }
        }

        // The field holds the mounting type without its "IM" prefix
        if (wizard.getTwinData().getMountingType() != null && !wizard.getTwinData().getMountingType().isEmpty()) {
            // "IM " is tested before "IM", so "IM B3" becomes "B3" and not " B3". "IMB3" also
            // becomes "B3".
            if (wizard.getTwinData().getMountingType().startsWith("IM ")) {
                mountingTypeEditText.setText(wizard.getTwinData().getMountingType().substring(3));
            } else if (wizard.getTwinData().getMountingType().startsWith("IM")) {
                mountingTypeEditText.setText(wizard.getTwinData().getMountingType().substring(2));
            } else {
                mountingTypeEditText.setText(wizard.getTwinData().getMountingType());
            }
        }

        if (wizard.getTwinData().getBearingDE() != null) {
            bearingDeEditText.setText(wizard.getTwinData().getBearingDE());
        }

        if (wizard.getTwinData().getBearingNDE() != null) {
            bearingNdeEditText.setText(wizard.getTwinData().getBearingNDE());
        }

        if (wizard.getTwinData().getRelubricationInterval() != null) {
            if (wizard.getTwinData().getRelubricationInterval().value != null && wizard.getTwinData().getRelubricationInterval().unit != null) {
                relubricationIntervalEditText.setText(wizard.getTwinData().getRelubricationInterval().value);
                if (!wizard.getTwinData().getRelubricationInterval().unit.isEmpty()) {
                    relubricationIntervalEditText.setUnit(wizard.getTwinData().getRelubricationInterval().unit);
                }
            }
        }

        if (wizard.getTwinData().getTypeOfGrease() != null) {
            typeOfGreaseEditText.setText(wizard.getTwinData().getTypeOfGrease());
        }

        if (wizard.getTwinData().getAmountOfGreaseDE() != null) {
            if (wizard.getTwinData().getAmountOfGreaseDE().value != null && wizard.getTwinData().getAmountOfGreaseDE().unit != null) {
                amountOfGreaseDeEditText.setText(wizard.getTwinData().getAmountOfGreaseDE().value);
                if (!wizard.getTwinData().getAmountOfGreaseDE().unit.isEmpty()) {
                    amountOfGreaseDeEditText.setUnit(wizard.getTwinData().getAmountOfGreaseDE().unit);
                }
            }
        }

        if (wizard.getTwinData().getAmountOfGreaseNDE() != null) {
            if (wizard.getTwinData().getAmountOfGreaseNDE().value != null && wizard.getTwinData().getAmountOfGreaseNDE().unit != null) {
                amountOfGreaseNdeEditText.setText(wizard.getTwinData().getAmountOfGreaseNDE().value);
                if (!wizard.getTwinData().getAmountOfGreaseNDE().unit.isEmpty()) {
                    amountOfGreaseNdeEditText.setUnit(wizard.getTwinData().getAmountOfGreaseNDE().unit);
                }
            }
        }

        if (wizard.getTwinData().getTotalWeight() != null) {
            if (wizard.getTwinData().getTotalWeight().value != null && wizard.getTwinData().getTotalWeight().unit != null) {
                totalWeightEditText.setText(wizard.getTwinData().getTotalWeight().value);
                if (!wizard.getTwinData().getTotalWeight().unit.isEmpty()) {
                    totalWeightEditText.setUnit(wizard.getTwinData().getTotalWeight().unit);
                }
            }
        }

        if (wizard.getTwinData().getDegreeOfProtection() != null) {
            // A stored "IP55" is shown as "55". Values without the prefix are shown unchanged.
            degreeOfProtectionEditText.setText(wizard.getTwinData().getDegreeOfProtection().startsWith("IP") ? wizard.getTwinData().getDegreeOfProtection().substring(2) : wizard.getTwinData().getDegreeOfProtection());
        }

        // 0.0 counts as unset. The value is shown with two decimals, and a locale decimal comma is
        // turned into a point, so 1.15 appears as "1.15" and Double.parseDouble can read it back
        // on Next.
        if (wizard.getTwinData().getServiceFactor() != 0.0) {
            serviceFactorEditText.setText(String.format("%.2f", wizard.getTwinData().getServiceFactor()).replace(",", "."));
        }

        if (wizard.getTwinData().getCoolingMethod() != null) {
            coolingMethodEditText.setText(wizard.getTwinData().getCoolingMethod());
        }

        // Labels come from THERMAL_CLASS_NAMES, but clicks are resolved through THERMAL_CLASSES
        // keys. Both maps must list classes in the same order.
        List<String> temperatureList = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : MisaViaConstants.THERMAL_CLASS_NAMES.entrySet()) {
            temperatureList.add(L().getString(entry.getValue()));
            new StringBuilder().append(L().getString(entry.getValue()));
        }

        thermalClassAdapter = new ArrayAdapter<String>(q(), R.layout.wizard_rating_plate_list_item, temperatureList.toArray(new String[0]));
        thermalClassSpinner.setAdapter(thermalClassAdapter);

        thermalClassSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions beyond the THERMAL_CLASSES keys leave thermalClass unchanged.
                if (position < MisaViaConstants.THERMAL_CLASSES.keySet().toArray().length) {
                    thermalClass = (String) MisaViaConstants.THERMAL_CLASSES.keySet().toArray()[position];
                } else {
                    // Restore the previous selection
                    if (thermalClass != null) {
                        // THERMAL_CLASS_NAME_IDS maps the stored class key to its label string id.
                        thermalClassSpinner.setSelectedText(R(MisaViaConstants.THERMAL_CLASS_NAME_IDS.get(thermalClass)), false);
                    }
                }
            }
        });


        // The saved class is selected after the listener is set, and it is also kept in
        // thermalClass, so Next writes it back even if the user never opens the spinner.
        if (wizard.getTwinData().getThermalClass() != null && !wizard.getTwinData().getThermalClass().isEmpty()) {
            thermalClassSpinner.setSelectedText(wizard.getTwinData().getThermalClass(), false);
            thermalClass = wizard.getTwinData().getThermalClass();
        }

        return rootView;
    }
}
