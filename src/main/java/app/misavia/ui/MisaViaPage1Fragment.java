/*
 * Shows the first wizard step for a motor's rating-plate data: serial number, product number,
 * manufacturer, standard, plus optional designation, type number, ambient temperature range and
 * country of origin. onCreateView takes the shared AssetHolder, gives it a default motor and one
 * default electrical point when empty, copies stored values into the inputs and wires the
 * listeners. Input listeners call refreshNavigation, which turns Next on or off from
 * validateInputs. Choosing a standard rewrites the asset's electrical points at once, while the
 * text fields reach the asset only in onNextPressed.
 */
package app.misavia.ui;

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

import app.motor.AssetHolder;
import app.motor.MotorData;
import app.util2.AppUtils;
import app.wizard2.WizardFragment;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.R;
import com.siemens.ui_elements.SiemensEditTextV2;
import com.siemens.ui_elements.SiemensSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Relies on the inherited rootView, secondaryWizardData, wizardActivity, enableNext and
 * disableNext.
 */
public class MisaViaPage1Fragment extends WizardFragment {

    private SiemensEditTextV2 serialNumberInput, mlfbInput, manufacturerInput, productDesignationInput, motorTypeInput, ambientTempMinInput, ambientTempMaxInput, countryInput;
    private AssetHolder misaViaHolder;
    /**
     * Set by onFlowEvent and installed as the holder's asset by the next onCreateView, replacing
     * the asset there; it is never cleared, so each later view creation installs it again.
     */
    private MotorData pendingMisaVia;
    private ArrayAdapter standardsAdapter;
    private SiemensSpinner standardsSpinner;
    /**
     * Holds a key of AppConfig.standardOptions such as "IEC" or "NEMA", not the displayed label;
     * while null, validateInputs returns false.
     */
    private String selectedStandard;
    /**
     * optionalLayout holds the optional inputs and is shown or hidden by taps on
     * openOptionalLayout.
     */
    private LinearLayout optionalLayout, openOptionalLayout;
    private ImageView arrowImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Attach layout for the wizard step
        rootView = inflater.inflate(R.layout.wizard_rating_plate_page_1, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        // Page 2 casts the same inherited field to AssetHolder and reads its electrical data from
        // it.
        misaViaHolder = (AssetHolder) secondaryWizardData;
        if (pendingMisaVia != null) misaViaHolder.setAsset(pendingMisaVia);
        // Ensures an asset with at least one electrical point, so the standard listener and the
        // operating-point page have a point to work on.
        if (misaViaHolder.getAsset() == null)
            misaViaHolder.setAsset(MotorData.createDefault());
        if (misaViaHolder.getAsset().getElectricalData().isEmpty())
            misaViaHolder.getAsset().addElectricalPoint(MotorData.ElectricalPoint.createDefault());


        serialNumberInput = rootView.findViewById(R.id.etSerialNumber);
        mlfbInput = rootView.findViewById(R.id.etMlfb);
        manufacturerInput = rootView.findViewById(R.id.etManufacturer);
        standardsSpinner = rootView.findViewById(R.id.spStandards);
        optionalLayout = rootView.findViewById(R.id.llOptional);
        openOptionalLayout = rootView.findViewById(R.id.llOpenOptional);
        arrowImage = rootView.findViewById(R.id.imgArrow);

        productDesignationInput = rootView.findViewById(R.id.etManufacturerProductDesignation);
        motorTypeInput = rootView.findViewById(R.id.etMotorTypeNumber);
        ambientTempMinInput = rootView.findViewById(R.id.etAmbientTempMin);
        ambientTempMaxInput = rootView.findViewById(R.id.etAmbientTempMax);
        countryInput = rootView.findViewById(R.id.etCountryOfOrigin);

        // Only non-null stored values are copied in; a fresh default asset leaves these inputs as
        // the layout defines them.
        if (misaViaHolder.getAsset().getSerialNumber() != null)
            serialNumberInput.setText(misaViaHolder.getAsset().getSerialNumber());
        if (misaViaHolder.getAsset().getManufacturerProductNumber() != null)
            mlfbInput.setText(misaViaHolder.getAsset().getManufacturerProductNumber());
        if (misaViaHolder.getAsset().getManufacturerName() != null)
            manufacturerInput.setText(misaViaHolder.getAsset().getManufacturerName());


        if (misaViaHolder.getAsset().getManufacturerProductDesignation() != null)
            productDesignationInput.setText(
                    misaViaHolder.getAsset().getManufacturerProductDesignation());
        if (misaViaHolder.getAsset().getMotorTypeNumber() != null)
            motorTypeInput.setText(misaViaHolder.getAsset().getMotorTypeNumber());
        // A temperature is restored only when the quantity, its value and its unit are all
        // non-null, and the unit is applied only when non-empty; onNextPressed stores these
        // quantities with unit "C".
        if(misaViaHolder.getAsset().getAmbientTemperatureMin()!=null && misaViaHolder.getAsset().getAmbientTemperatureMin().value!=null && misaViaHolder.getAsset().getAmbientTemperatureMin().unit!=null) {
            ambientTempMinInput.setText(misaViaHolder.getAsset()
                    .getAmbientTemperatureMin().value);
            if(!misaViaHolder.getAsset().getAmbientTemperatureMin().unit.isEmpty())
                ambientTempMinInput.setUnit(misaViaHolder.getAsset()
                    .getAmbientTemperatureMin().unit);
        }
        if(misaViaHolder.getAsset().getAmbientTemperatureMax()!=null && misaViaHolder.getAsset().getAmbientTemperatureMax().value!=null && misaViaHolder.getAsset().getAmbientTemperatureMax().unit!=null) {
            ambientTempMaxInput.setText(misaViaHolder.getAsset()
                    .getAmbientTemperatureMax().value);
            if(!misaViaHolder.getAsset().getAmbientTemperatureMax().unit.isEmpty())
                ambientTempMaxInput.setUnit(misaViaHolder.getAsset()
                    .getAmbientTemperatureMax().unit);
        }
        if (misaViaHolder.getAsset().getCountryOfOrigin() != null)
            countryInput.setText(misaViaHolder.getAsset().getCountryOfOrigin());

        // Labels are added in the iteration order of standardOptions.entrySet, each value used as
        // a string resource id; onItemClick turns a position back into a key through keySet of the
        // same map, which iterates in that same order.
        List<String> standards = new ArrayList<>();

        for(Map.Entry<String, Integer> entry : AppConfig.standardOptions.entrySet()) {
            standards.add(getResources().getString(entry.getValue()));
            getResources().getString(entry.getValue());
        }

        standardsAdapter = new ArrayAdapter(requireContext(),
                R.layout.wizard_rating_plate_list_item, standards.toArray(new String[0]));

        standardsSpinner.setAdapter(standardsAdapter);

        // If the stored standard, or "IEC", has no entry in standardOptions, get returns null and
        // unboxing it for getString throws NullPointerException; the catch then leaves the spinner
        // text unset and selectedStandard as it was, null on first creation, which keeps Next
        // disabled.
        try {
            if (misaViaHolder.getAsset().getStandards() != null && !misaViaHolder.getAsset().getStandards().isEmpty()) {
                standardsSpinner.setText(getString(AppConfig.standardOptions.get(misaViaHolder.getAsset().getStandards())), false);
                selectedStandard = misaViaHolder.getAsset().getStandards();
            } else {
                // With no stored standard, IEC is shown and selected but the electrical points are
                // not converted; conversion happens only in onItemClick.
                standardsSpinner.setText(getString(AppConfig.standardOptions.get("IEC")), false);
                selectedStandard = "IEC";
            }
        }
        catch (NullPointerException exc) {
            String error_msg = exc.toString();
        }

        standardsSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String previousStandard = selectedStandard;
                // Position n maps to the n-th key, e.g. position 1 is the second key of
                // standardOptions.
                selectedStandard = (String) AppConfig.standardOptions.keySet().toArray()[position];
                // Re-selecting the current standard changes nothing, so power is converted once.
                if (selectedStandard.equals(previousStandard)) return;
                // Choosing IEC converts every point's power from hp to kW (746 W/hp), stored as
                // text: 10 hp becomes about "7.46". It also overwrites every frequency with 50 and
                // every voltage with 400. Empty power values are left empty.
                if(selectedStandard.equals("IEC")) {
                    // The country hint follows the standard: "Czech Rep." under IEC, "Mexico"
                    // under NEMA.
                    countryInput.setHint("Czech Rep.");
                    for (MotorData.ElectricalPoint point : misaViaHolder.getAsset().getElectricalData()) {
                        // The unit switches even when the value is empty, so empty points also
                        // show kW.
                        point.getOutputPower().unit = "kW";
                        // hp to kW
                        if (!point.getOutputPower().value.isEmpty())
                            point.getOutputPower().value = "" + Double.parseDouble(point.getOutputPower().value) * 0.746;
                        point.getFrequency().value = "50";
                        point.getVoltage().value = "400";
                    }
                }
                // Choosing NEMA converts kW to hp (7.46 kW becomes about 10) and overwrites
                // frequency with 60 and voltage with 460.
                if(selectedStandard.equals("NEMA")) {
                    countryInput.setHint("Mexico");
                    for (MotorData.ElectricalPoint point : misaViaHolder.getAsset().getElectricalData()) {
                        point.getOutputPower().unit = "hp";
                        // kW to hp
                        if (!point.getOutputPower().value.isEmpty())
                            point.getOutputPower().value = "" + Double.parseDouble(point.getOutputPower().value) / 0.746;
                        point.getFrequency().value = "60";
                        point.getVoltage().value = "460";
                    }
                }
                // For a key other than IEC or NEMA, only selectedStandard changes before this
                // check.
                refreshNavigation();
            }
        });



        // Required-field watcher: each keystroke marks the field as errored when it is empty and
        // recomputes Next; the product-number and manufacturer watchers below do the same for
        // their own input.
        serialNumberInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                serialNumberInput.setErrorMessage(serialNumberInput.getText().toString().isEmpty(),
                        getString(R.string.wizard_fragment_misavia_error_required));
                refreshNavigation();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mlfbInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mlfbInput.setErrorMessage(mlfbInput.getText().toString().isEmpty(),
                        getString(R.string.wizard_fragment_misavia_error_required));
                refreshNavigation();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        manufacturerInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                manufacturerInput.setErrorMessage(manufacturerInput.getText().toString().isEmpty(),
                        getString(R.string.wizard_fragment_misavia_error_required));
                refreshNavigation();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Checks the minimum after each edit against -40 to 80 inclusive: "-41" shows the
        // below-min error, "81" the above-max error, "80" clears the error. Text that is not an
        // integer, such as a lone "-" while typing, throws NumberFormatException, which leaves
        // both the error state and Next as they were.
        ambientTempMinInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if(!ambientTempMinInput.getText().toString().isEmpty() && Integer.parseInt(ambientTempMinInput.getText().toString())<-40)
                        ambientTempMinInput.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_below_min));
                    else if (!ambientTempMinInput.getText().toString().isEmpty() && Integer.parseInt(ambientTempMinInput.getText().toString())>80)
                        ambientTempMinInput.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_above_max));
                    else
                        ambientTempMinInput.setError(false);
                    refreshNavigation();
                }
                catch(NumberFormatException exc) {
                    String error_msg = exc.toString();
                }
            }
        });

        // Same range check for the maximum; minimum and maximum are not compared with each other.
        ambientTempMaxInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if(!ambientTempMaxInput.getText().toString().isEmpty() && Integer.parseInt(ambientTempMaxInput.getText().toString())<-40)
                        ambientTempMaxInput.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_below_min));
                    else if (!ambientTempMaxInput.getText().toString().isEmpty() && Integer.parseInt(ambientTempMaxInput.getText().toString())>80)
                        ambientTempMaxInput.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_above_max));
                    else
                        ambientTempMaxInput.setError(false);
                    refreshNavigation();
                }
                catch(NumberFormatException exc) {
                    String error_msg = exc.toString();
                }
            }
        });


        // Expanding rotates the arrow to 180 degrees and collapsing returns it to 0; only GONE
        // counts as collapsed, so the section's visibility in the layout decides the first tap's
        // action.
        openOptionalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                                            if (optionalLayout.getVisibility() == View.GONE) {
                                                AppUtils.expand(optionalLayout);
                                                arrowImage.animate().rotation(180).start();
                                            }
                                            else {
                                                AppUtils.collapse(optionalLayout);
                                                arrowImage.animate().rotation(0).start();
                                            }
                                        }
                                    }
        );

        return rootView;
    }


    /**
     * Single place where Next is toggled; reached from the input listeners and from onResume,
     * onDataLoaded and onFirstStart.
     */
    private void refreshNavigation() {
        if (validateInputs()) {
            enableNext();
        } else {
            disableNext();
        }
    }

    /**
     * Only stores the data; it reaches the holder in the next onCreateView.
     */
    @Override
    public void onFlowEvent(MotorData data) {
        pendingMisaVia = data;
    }

    /**
     * Check if Input values are within valid boundaries.
     *
     * @return Is all entered data valid?
     */
    private boolean validateInputs() {
        // Returns false when either temperature parses as an integer outside -40 to 80. A
        // temperature that does not parse ends the range checks, and the result then rests only on
        // the three required fields and a non-empty selectedStandard.
        try {
            if (!ambientTempMaxInput.getText().toString().isEmpty() && Integer.parseInt(ambientTempMaxInput.getText().toString()) < -40)
                return false;
            else if (!ambientTempMaxInput.getText().toString().isEmpty() && Integer.parseInt(ambientTempMaxInput.getText().toString()) > 80)
                return false;
            else if (!ambientTempMinInput.getText().toString().isEmpty() && Integer.parseInt(ambientTempMinInput.getText().toString()) < -40)
                return false;
            else if (!ambientTempMinInput.getText().toString().isEmpty() && Integer.parseInt(ambientTempMinInput.getText().toString()) > 80)
                return false;
        }
        catch(NumberFormatException exc) {
            String error_msg = exc.toString();
        }
        return !manufacturerInput.getText().toString().isEmpty() &&
                !mlfbInput.getText().toString().isEmpty() &&
                !serialNumberInput.getText().toString().isEmpty() &&
                selectedStandard!=null &&
                !selectedStandard.isEmpty();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshNavigation();
    }

    @Override
    public void onDataLoaded() {
        refreshNavigation();
    }


    @Override
    public void onPrevious() {
        //Nothing to do here
    }


    @Override
    protected void onFirstStart() {
        refreshNavigation();
    }

    @Override
    public void onNextPressed() {

        // Nothing is written or advanced unless validateInputs passes, so an invalid page leaves
        // the asset untouched.
        if (validateInputs()) {

            // Required fields and the standard are written unconditionally, overwriting the
            // asset's values.
            misaViaHolder.getAsset().setSerialNumberValue(serialNumberInput.getText().toString());
            misaViaHolder.getAsset().setProductNumber(mlfbInput.getText().toString());
            misaViaHolder.getAsset().setManufacturerName(manufacturerInput.getText().toString());
            misaViaHolder.getAsset().setStandards(selectedStandard);

            // Optional fields are written only when non-empty, so clearing one leaves the value
            // already in the asset; temperatures are stored with unit "C" whatever unit the input
            // shows.
            if(productDesignationInput.getText()!=null && !productDesignationInput.getText().toString().isEmpty())
                misaViaHolder.getAsset().setManufacturerProductDesignation(productDesignationInput.getText().toString());
            if(countryInput.getText()!=null && !countryInput.getText().toString().isEmpty())
                misaViaHolder.getAsset().setCountryOfOrigin(countryInput.getText().toString());
            if(motorTypeInput.getText()!=null && !motorTypeInput.getText().toString().isEmpty())
                misaViaHolder.getAsset().setMotorTypeNumber(motorTypeInput.getText().toString());
            if(ambientTempMaxInput.getText()!=null && !ambientTempMaxInput.getText().toString().isEmpty())
                misaViaHolder.getAsset().setAmbientTemperatureMax(new MotorData.Quantity(ambientTempMaxInput.getText().toString(), "C"));
            if(ambientTempMinInput.getText()!=null && !ambientTempMinInput.getText().toString().isEmpty())
                misaViaHolder.getAsset().setAmbientTemperatureMin(new MotorData.Quantity(ambientTempMinInput.getText().toString(), "C"));

            wizardActivity.goToNextPage();
        }
    }
}
