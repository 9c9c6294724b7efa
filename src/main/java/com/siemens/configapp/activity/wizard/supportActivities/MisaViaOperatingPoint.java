/*
 * Edits one electrical operating point of a motor: voltage, connection, frequency, output power,
 * current, speed, efficiency and power factor, plus a list of load points when it is the first
 * point. onCreate reads the point, its position, the rating standard and the load point list from
 * the launching intent, fills the fields, and attaches a text watcher to each numeric field. The
 * watchers record range errors in fieldErrors and re-derive efficiency or power factor from the
 * relation P = √3·U·I·cosφ·η before re-enabling the save button through isInputValid. Saving goes
 * through saveWithConfirmation, which may first offer a computed value for an empty efficiency or
 * power factor, then saveOperatingPoint returns the point, its position and the load point list
 * with RESULT_OK. Removing the point returns result code 25 instead, and load points are edited in
 * a separate activity whose results onLoadPointResult folds back into the shared loadPoints list.
 */
package com.siemens.configapp.activity.wizard.supportActivities;

import app.wizard.LoadPointAdapter;
import app.dialog.InfoDialog;
import app.motor.MotorData.ElectricalPoint;
import app.motor.MotorData.LoadPoint;
import app.motor.MotorData.Quantity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.HelpActivity;
import com.siemens.configapp.R;
import com.siemens.ui_elements.SiemensEditTextV2;
import com.siemens.ui_elements.SiemensSpinner;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MisaViaOperatingPoint extends BaseActivity
{
    private static final String TAG = MisaViaOperatingPoint.class.getSimpleName();

    /**
     * The text in these fields is the working state while the screen is open; operatingPoint is
     * only written from it in saveOperatingPoint.
     */
    private SiemensEditTextV2 voltageField;
    private SiemensSpinner connectionSpinner;
    private SiemensEditTextV2 frequencyField;
    private SiemensEditTextV2 outputPowerField;
    private SiemensEditTextV2 currentField;
    private SiemensEditTextV2 speedField;
    private SiemensEditTextV2 efficiencyField;
    private SiemensEditTextV2 powerFactorField;
    private ListView loadPointList;
    private Button addButton;
    private Button saveButton;
    private LinearLayout layoutView;
    /**
     * Load points received under "LPs_Misavia"; the add button, the list adapter and load point
     * results all change this same list, and it is passed back on save.
     */
    private ArrayList loadPoints;
    private LoadPointAdapter loadPointAdapter;
    /**
     * Point being edited, read from the "OP_Misavia" extra; saveWithConfirmation creates an empty
     * one if none arrived before anything is written to it.
     */
    private ElectricalPoint operatingPoint;
    /**
     * Index of this operating point in the caller's list, -1 if the intent carries none; index 0
     * shows the load point list and hides the remove button.
     */
    private int position = -1;

    /**
     * True while the matching field holds a value the user typed; it stops updateEfficiency or
     * updatePowerFactor from overwriting that value with a computed one.
     */
    private boolean powerFactorEdited = false;
    private boolean efficiencyEdited = false;
    private Button removeButton;
    private ImageView helpImage;
    /**
     * Key from AppConfig.connectionOptions, set to "D" in onCreate, then replaced by the stored
     * connection or by a spinner choice; isInputValid accepts only "D" or "Y".
     */
    private String connectionType;
    /**
     * "IEC" makes output power count in kW (×1000 W); any other value, null included, counts it in
     * hp (×746 W).
     */
    private String ratingStandard;

    /**
     * Display strings for the connection spinner, in the iteration order of
     * AppConfig.connectionOptions.
     */
    private List connectionLabels = new ArrayList();
    private ArrayAdapter connectionAdapter;

    /**
     * One error flag per field, indexed by the constants below; the watchers set them and
     * areRequiredFieldsFilled reads the first three.
     */
    private boolean fieldErrors[] = {false, false, false, false, false, false, false};
    private static int voltageErrorIndex = 0;
    private static int outputPowerErrorIndex = 1;
    private static int currentErrorIndex = 2;
    private static int speedErrorIndex = 3;
    private static int frequencyErrorIndex = 4;
    private static int efficiencyErrorIndex = 5;
    private static int powerFactorErrorIndex = 6;

    /**
     * Decides whether save is allowed by reparsing every field rather than reading fieldErrors:
     * current, voltage, frequency, output power and speed must all be inside their open ranges,
     * the connection must be "D" or "Y", and at least one of efficiency and power factor must be
     * in range so the other can be derived.
     */
    private boolean isInputValid()
    {
        // Text starting with "." would parse (".5" gives 0.5) and text starting with "," would
        // not, so both are rejected before parsing; the bounds are exclusive, so a current of
        // exactly 0.01 fails.
        if(currentField.getText().toString().isEmpty()
                || currentField.getText().toString().startsWith(".")
                || currentField.getText().toString().startsWith(",")
                || (Double.parseDouble(currentField.getText().toString()) <= 0.01)
                || (Double.parseDouble(currentField.getText().toString()) >= 10000))
        {
            return false;
        }
        else if(voltageField.getText().toString().isEmpty()
                || voltageField.getText().toString().startsWith(".")
                || voltageField.getText().toString().startsWith(",")
                || (Double.parseDouble(voltageField.getText().toString()) <= 0)
                || (Double.parseDouble(voltageField.getText().toString()) >= 14000))
        {
            return false;
        }

        // Any connection other than "D" or "Y", for example a stored value not found in the
        // spinner options, blocks saving.
        if(connectionType.equals("D") || connectionType.equals("Y"))
        {
            if(frequencyField.getText().toString().isEmpty()
                    || frequencyField.getText().toString().startsWith(".")
                    || frequencyField.getText().toString().startsWith(",")
                    || (Double.parseDouble(frequencyField.getText().toString()) <= 0.01)
                    || (Double.parseDouble(frequencyField.getText().toString()) >= 1000))
            {
                return false;
            }
            else if(outputPowerField.getText().toString().isEmpty()
                    || outputPowerField.getText().toString().startsWith(".")
                    || outputPowerField.getText().toString().startsWith(",")
                    || (Double.parseDouble(outputPowerField.getText().toString()) <= 0.01)
                    || (Double.parseDouble(outputPowerField.getText().toString()) >= 10000))
            {
                return false;
            }
            else if(speedField.getText().toString().isEmpty()
                    || speedField.getText().toString().startsWith(".")
                    || speedField.getText().toString().startsWith(",")
                    || (Double.parseDouble(speedField.getText().toString()) <= 0)
                    || (Double.parseDouble(speedField.getText().toString()) >= 10000))
            {
                return false;
            }
            else if(powerFactorField.getText().toString().startsWith(".")
                    || powerFactorField.getText().toString().startsWith(","))
            {
                return false;
            }
            else if(efficiencyField.getText().toString().isEmpty()
                    && !powerFactorField.getText().toString().isEmpty()
                    && !isPowerFactorValid())
            {
                return false;
            }
            else if(!isPowerFactorValid() && !isEfficiencyValid())
            {
                return false;
            }
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Registered as a field initializer so the registration happens during construction, before
     * the activity starts, as the activity result API requires; results go through
     * loadPointResultHandler to onLoadPointResult.
     */
    ActivityResultLauncher loadPointLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> loadPointResultHandler(this, result));

    /**
     * Checks that the three inputs of the efficiency and power factor formulas, voltage, output
     * power and current, have no recorded error and are not empty.
     */
    private boolean areRequiredFieldsFilled()
    {
        // Indices 0 to 2 are voltageErrorIndex, outputPowerErrorIndex and currentErrorIndex; the
        // loop depends on those three constants staying first.
        for(int i=0; i < 3; i++)
        {
            if(fieldErrors[i])
            {
                return false;
            }
        }
        if(voltageField.getText().toString().isEmpty())
        {
            return false;
        }
        if(outputPowerField.getText().toString().isEmpty())
        {
            return false;
        }
        if(currentField.getText().toString().isEmpty())
        {
            return false;
        }
        return true;
    }

    /**
     * Derives efficiency in percent from output power, current, voltage and power factor and
     * writes it into the efficiency field, but only when the three inputs are usable, the power
     * factor is in range, and the user has not typed an efficiency.
     */
    private void updateEfficiency()
    {
        if(!areRequiredFieldsFilled())
        {
            return;
        }

        // A typed, non-empty efficiency wins over the computed one; clearing the field resets
        // efficiencyEdited in its watcher, so recomputation resumes.
        if(!efficiencyField.getText().toString().isEmpty() && efficiencyEdited)
        {
            return;
        }

        if(isPowerFactorValid())
        {
            double powerWatt = 0;
            // convert kW or hp to W
            if(ratingStandard != null && ratingStandard.equals("IEC"))
            {
                powerWatt = Double.parseDouble(outputPowerField.getText().toString()) * 1000;
            } else
            {
                // Non-IEC ratings are taken as horsepower at 746 W each, e.g. 246 hp gives 183516
                // W.
                powerWatt = Double.parseDouble(outputPowerField.getText().toString()) * 746;
            }
            // η = P / (√3·I·U·cosφ) × 100; with IEC values 160 kW, 275 A, 400 V and cosφ 0.87 this
            // is 160000 / 165757.3 × 100 ≈ 96.53.
            double efficiencyValue =  powerWatt / (Math.sqrt(3) * Double.parseDouble(currentField.getText().toString()) * Double.parseDouble(voltageField.getText().toString()) * +Double.parseDouble(powerFactorField.getText().toString())) * 100;
            // String.format uses the default locale, which may write a decimal comma; replacing it
            // keeps the text parseable by Double.parseDouble in the later checks.
            efficiencyField.setText(String.format("%.2f", efficiencyValue).replace(",", "."));
            // setText runs the efficiency watcher, which sets efficiencyEdited, so the flag is
            // cleared afterwards to mark the value as computed and keep it open to later
            // recalculation.
            efficiencyEdited = false;
        }
    }

    /**
     * Same calculation as updateEfficiency, but it returns the formatted value instead of writing
     * it; saveWithConfirmation shows the result in its dialog and writes it only if the user
     * confirms.
     */
    private String formatComputedEfficiency()
    {

        if(!areRequiredFieldsFilled())
        {
            // "0.0" is the result whenever no value can be computed: required inputs missing, a
            // typed efficiency present, or an invalid power factor.
            return "0.0";
        }

        if((!efficiencyField.getText().toString().isEmpty() && efficiencyEdited))
        {
            return "0.0";
        }
        if(isPowerFactorValid())
        {
            double powerWatt = 0;
            // convert kW or hp to W
            if(ratingStandard != null && ratingStandard.equals("IEC"))
            {
                powerWatt = Double.parseDouble(outputPowerField.getText().toString()) * 1000;
            } else
            {
                powerWatt = Double.parseDouble(outputPowerField.getText().toString()) * 746;
            }
            double efficiencyValue = powerWatt / (Math.sqrt(3) * Double.parseDouble(currentField.getText().toString()) * Double.parseDouble(voltageField.getText().toString()) * +Double.parseDouble(powerFactorField.getText().toString())) * 100;
            return String.format("%.2f", efficiencyValue).replace(",", ".");
        } else
        {
            return "0.0";
        }
    }

    /**
     * Mirror of updateEfficiency: derives the power factor from output power, current, voltage and
     * efficiency, and leaves a power factor the user typed untouched.
     */
    private void updatePowerFactor()
    {
        if(!areRequiredFieldsFilled())
        {
            return;
        }

        if(!powerFactorField.getText().toString().isEmpty() && powerFactorEdited)
        {
            return;
        }

        if(isEfficiencyValid())
        {
            double powerWatt = 0;
            // convert kW or hp to W
            if(ratingStandard != null && ratingStandard.equals("IEC"))
            {
                powerWatt = Double.parseDouble(outputPowerField.getText().toString()) * 1000;
            } else
            {
                powerWatt = Double.parseDouble(outputPowerField.getText().toString()) * 746;
            }
            // cosφ = P / (√3·I·U·η/100); with 160 kW, 275 A, 400 V and 95.8 % this is 160000 /
            // 182523.5 ≈ 0.8766, written as "0.88".
            double powerFactorValue = powerWatt / (Math.sqrt(3) * Double.parseDouble(currentField.getText().toString()) * Double.parseDouble(voltageField.getText().toString()) * ((Double.parseDouble(efficiencyField.getText().toString()) / 100)));
            String debug = "calculating efficiency: \n" + Double.parseDouble(outputPowerField.getText().toString()) + "/(" + Math.sqrt(3) + "*" + Double.parseDouble(currentField.getText().toString()) + "*" + Double.parseDouble(voltageField.getText().toString()) + "*" + Double.parseDouble(efficiencyField.getText().toString()) + ") = " + powerFactorValue;
            powerFactorField.setText(String.format("%.2f", powerFactorValue).replace(",", "."));
            // Cleared after setText for the same reason as efficiencyEdited in updateEfficiency,
            // since the power factor watcher marks any text change as edited.
            powerFactorEdited = false;
        }
    }

    /**
     * Returns the power factor updatePowerFactor would compute, formatted to two decimals, or
     * "0.0" when it cannot be computed; used by the save dialog.
     */
    private String formatComputedPowerFactor()
    {
        if(!areRequiredFieldsFilled())
        {
            return "0.0";
        }

        if((!powerFactorField.getText().toString().isEmpty() && powerFactorEdited))
        {
            return "0.0";
        }
        if(isEfficiencyValid())
        {
            double powerWatt = 0;
            // convert kW or hp to W
            if(ratingStandard != null && ratingStandard.equals("IEC"))
            {
                powerWatt = Double.parseDouble(outputPowerField.getText().toString()) * 1000;
            } else
            {
                powerWatt = Double.parseDouble(outputPowerField.getText().toString()) * 746;
            }

            double powerFactorValue = powerWatt / (Math.sqrt(3) * Double.parseDouble(currentField.getText().toString()) * Double.parseDouble(voltageField.getText().toString()) * ((Double.parseDouble(efficiencyField.getText().toString()) / 100)));
            String debug = "calculating efficiency: \n" + Double.parseDouble(outputPowerField.getText().toString()) + "/(" + Math.sqrt(3) + "*" + Double.parseDouble(currentField.getText().toString()) + "*" + Double.parseDouble(voltageField.getText().toString()) + "*" + Double.parseDouble(efficiencyField.getText().toString()) + ") = " + powerFactorValue;
            return String.format("%.2f", powerFactorValue).replace(",", ".");
        } else
        {
            return "0.0";
        }


    }

    /**
     * Called at the end of most watchers and once at the end of onCreate, so the button tracks
     * isInputValid after every edit.
     */
    private void updateSaveButton()
    {
        saveButton.setEnabled(isInputValid());
    }

    /**
     * True only for a non-empty efficiency that parses and lies strictly between 0.01 and 100;
     * non-numeric text gives false instead of an exception.
     */
    private boolean isEfficiencyValid()
    {

        if(efficiencyField.getText().toString() == null
                || efficiencyField.getText().toString().isEmpty())
        {
            return false;
        } else
        {
            try
            {
                // Both bounds are exclusive: 100 itself is rejected, and so is 0.01.
                if((Double.parseDouble(efficiencyField.getText().toString()) <= 0.01)
                        || (Double.parseDouble(efficiencyField.getText().toString()) >= 100))
                {
                    return false;
                }
            } catch(NumberFormatException nfe)
            {
                // A parse failure is treated as an invalid value.
                String unparsable = nfe.toString();
                return false;
            }
        }
        return true;
    }
    /**
     * The accepted range here is (0.01, 1), as isInputValid requires. Non-numeric text gives false
     * instead of throwing.
     */
    private boolean isPowerFactorValid()
    {
        if(powerFactorField.getText().toString() == null
                || powerFactorField.getText().toString().isEmpty())
        {
            return false;
        } else
        {
            try
            {
                if((Double.parseDouble(powerFactorField.getText().toString()) <= 0.01)
                        || (Double.parseDouble(powerFactorField.getText().toString()) >= 1))
                {
                    return false;
                }
            } catch(NumberFormatException nfe)
            {
                String unparsable = nfe.toString();
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the field text into operatingPoint with fixed units, returns it to the caller with
     * RESULT_OK and closes the screen; it is reached only from saveWithConfirmation once
     * efficiency and power factor are both non-empty.
     */
    private void saveOperatingPoint()
    {
        operatingPoint.setVoltage(new Quantity(voltageField.getText().toString(), "V"));
        operatingPoint.setConnection(connectionType);
        operatingPoint.setFrequency(new Quantity(frequencyField.getText().toString(), "Hz"));
        // The output power unit follows the same rule as the kW/hp conversion in the efficiency
        // formulas.
        if(ratingStandard != null && ratingStandard.equals("IEC"))
        {
            operatingPoint.setOutputPower(new Quantity(outputPowerField.getText().toString(), "kW"));
        } else
        {
            operatingPoint.setOutputPower(new Quantity(outputPowerField.getText().toString(), "hp"));
        }
        operatingPoint.setCurrent(new Quantity(currentField.getText().toString(), "A"));
        operatingPoint.setSpeed(new Quantity(speedField.getText().toString(), "1/m"));
        operatingPoint.setEfficiency(new Quantity(efficiencyField.getText().toString(), "%"));
        // The power factor is stored as a number, unlike the other values, so the field must hold
        // parseable text here; the callers' checks for an empty field and for a leading separator
        // cover that.
        operatingPoint.setPowerFactor(Double.parseDouble(powerFactorField.getText().toString()));
        String debug = "operatingpoint saved: \n" + operatingPoint.toString();

        // The caller gets back the edited point, its position and the load point list, including
        // any load points added, edited or removed here.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("OP_Misavia", operatingPoint);
        returnIntent.putExtra("OP_Misavia_position", position);
        returnIntent.putExtra("LPs_Misavia", loadPoints);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Folds a result from the load point editor back into loadPoints and refreshes the list;
     * results without a usable position are dropped without touching the list.
     */
    private void onLoadPointResult(ActivityResult result)
    {
        dismissProgressDialog();
        // An edited load point is checked first, so a result that carries "LP_Misavia" is
        // treated as an edit whatever its result code.
        if(result.getData() != null && result.getData().hasExtra("LP_Misavia"))
        {
            LoadPoint loadPoint = (LoadPoint)result.getData().getSerializableExtra("LP_Misavia");
            // The editor is expected to echo back the position sent under the same key in the list
            // click handler; -1 means it did not.
            int position = result.getData().getIntExtra("LP_Misavia_posisiton",-1);
            if(position == -1)
            {
                return;
            }
            String debug = "edited load point: "+ loadPoint.toMap().toJSONString();
            // Replaces the entry in place, so the list keeps its order and size.
            loadPoints.set(position,loadPoint);
        }
        else if(result.getResultCode() == 25)
        {
            // remove load point
            int position = result.getData().getIntExtra("LP_Misavia_posisiton",-1);
            // Result code 25 means the load point at the returned position was removed; as with
            // edits, a missing position leaves the list as it is.
            if(position == -1)
            {
                return;
            }
            loadPoints.remove(position);
            // A removal frees one load point type, so the add button is enabled again whenever the
            // list is shorter than the number of options.
            addButton.setEnabled(loadPoints.size() < AppConfig.loadPointOptions.size());
        }
        else
        {
            // Returning here also skips the adapter refresh, since nothing changed.
            return; // ignore other results
        }
        // Only reached after a set or a remove, so the list view redraws with the changed data.
        loadPointAdapter.notifyDataSetChanged();
    }

    /**
     * Finds the first load point type in AppConfig.loadPointOptions that no entry in loadPoints
     * uses yet, or returns null if every type is taken; e.g. with options A, B, C and load points
     * A and C it returns B.
     */
    private String nextUnusedLoadPointType()
    {
        String nextLoadPoint = null;
        // Options are tried in the map's iteration order, which therefore decides which type a
        // newly added load point gets.
        for(Map.Entry<String, Integer> loadPointOption : AppConfig.loadPointOptions.entrySet())
        {
            nextLoadPoint = loadPointOption.getKey();
            for(LoadPoint lp : (ArrayList<LoadPoint>) loadPoints)
            {
                if(lp.getLoadPoint().equals(loadPointOption.getKey()))
                {
                    // Setting null both marks this option as used and lets the outer loop go on to
                    // the next option.
                    nextLoadPoint = null;
                    break;
                }
            }
            if(nextLoadPoint != null)
            {
                break;
            }
        }
        // Holds null only when the last option tried was already used.
        return nextLoadPoint;
    }
    @Override
    protected void onConnectivityChanged(boolean isConnected)
    {

    }

    /**
     * Back never calls the superclass: with valid input it runs the normal save flow, which may
     * still ask for confirmation; otherwise it asks before discarding the changes.
     */
    @Override
    public void onBackPressed()
    {
        if(isInputValid())
        {
            saveWithConfirmation();
            return;
        }
        // Only the positive button finishes the activity; cancelling keeps the user on the screen
        // with the input intact.
        InfoDialog.InfoDialogBuilder backDialogBuilder = new InfoDialog.InfoDialogBuilder(this);
        backDialogBuilder.setMessage(getString(R.string.wizard_fragment_misavia_page2_exit_without_save))
                .setTitle(getString(R.string.wizard_fragment_misavia_page2_exit_without_save_title))
                .setIconType(InfoDialog.IconType.INFO)
                .setPositiveButton(R.string.wizard_fragment_misavia_page2_exit_without_save_positive, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        finish();
                    }
                });

        backDialogBuilder.setNegativeText(android.R.string.cancel);
        backDialogBuilder.build().show();
    }

    /**
     * Reads the extras, sets up the widgets and the spinner, fills the fields from the stored
     * point, then attaches listeners and watchers; the final updateSaveButton sets the initial
     * button state from the pre-filled values.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_misavia_operating_point);
        initViews();

        voltageField = findViewById(R.id.etVoltage);
        connectionSpinner = findViewById(R.id.spConnection);
        frequencyField = findViewById(R.id.etFrequency);
        outputPowerField = findViewById(R.id.etOutputPower);
        currentField = findViewById(R.id.etCurrent);
        speedField = findViewById(R.id.etSpeed);
        efficiencyField = findViewById(R.id.etEfficiency);
        powerFactorField = findViewById(R.id.etPowerFactor);
        loadPointList = findViewById(R.id.lvLoadPoints);
        addButton = findViewById(R.id.btnAdd);
        saveButton = findViewById(R.id.btnSave);
        layoutView = findViewById(R.id.llView);
        removeButton = findViewById(R.id.btnRemove);
        helpImage = findViewById(R.id.imHelp);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }
        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openHelp();
            }
        });

        // All four extras are optional as far as this method is concerned; missing ones leave
        // operatingPoint and ratingStandard null and position -1.
        if(getIntent().hasExtra("OP_Misavia"))
        {
            operatingPoint = (ElectricalPoint)getIntent().getSerializableExtra("OP_Misavia");
        }
        if(getIntent().hasExtra("OP_Misavia_position"))
        {
            position = (int)getIntent().getIntExtra("OP_Misavia_position",-1);
        }
        if(getIntent().hasExtra("Misavia_standard"))
        {
            ratingStandard = getIntent().getStringExtra("Misavia_standard");
        }
        // The first operating point cannot be removed, so its remove button is hidden.
        if(position == 0)
        {
           removeButton.setVisibility(View.GONE);
        }
        // The adapter wraps the same list object that the add button and onLoadPointResult change,
        // so notifyDataSetChanged is enough to refresh it.
        if(getIntent().hasExtra("LPs_Misavia"))
        {
            loadPoints = (ArrayList) getIntent().getSerializableExtra("LPs_Misavia");
            loadPointAdapter = new LoadPointAdapter(this, R.layout.fragment_misavia_page2_item, loadPoints);
            loadPointList.setAdapter(loadPointAdapter);
        } else
        {
            loadPointList.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
        }
        // Load points are shown only for the first operating point; for any other position the
        // list and the add button stay hidden even when the list extra was passed.
        if(position != 0)
        {
            loadPointList.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
        }
        // The title shows a 1-based number, e.g. position 0 is shown as operating point 1.
        setTitle(getString(R.string.wizard_fragment_misavia_page2_operating_point_with_number, "" + (position + 1)));
        if(operatingPoint != null)
        {
            if(operatingPoint.getVoltage() != null)
            {
                if(operatingPoint.getVoltage().getValue() != null)
                {
                    voltageField.setText(operatingPoint.getVoltage().getValue());
                }
            }
        }
        // populate connection options for spinner
        for(Map.Entry<String, Integer> connectionOption : AppConfig.connectionOptions.entrySet())
        {
            // Labels are added in the map's iteration order, which the spinner click handler
            // depends on when it turns an index back into a key.
            connectionLabels.add(getResources().getString(connectionOption.getValue()));
            String violation = getResources().getString(connectionOption.getValue());
        }

        connectionAdapter = new ArrayAdapter(this, R.layout.wizard_rating_plate_list_item, connectionLabels.toArray(new String[0]));
        connectionSpinner.setAdapter(connectionAdapter);
        connectionSpinner.setDropDownBackgroundResource(android.R.color.transparent);


        // Starts on the label for "D"; the stored connection, if any, replaces it below.
        connectionSpinner.setText(getString(AppConfig.connectionOptions.get("D")), false);
        connectionType = "D";


        connectionSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
            {
                // The clicked index is mapped back to a key through the keySet order, which
                // matches connectionLabels only as long as both come from the same map iteration.
                connectionType = (String) AppConfig.connectionOptions.keySet().toArray()[position];
                String debug = "selected connection: " + connectionType;
            }
        });
        // Each field shows the unit stored in its quantity, so a point saved as hp keeps "hp" on
        // the output power field.
        if(operatingPoint.getVoltage().getUnit() != null)
        {
            voltageField.setUnit(operatingPoint.getVoltage().getUnit());
        }
        if(operatingPoint.getFrequency().getUnit() != null)
        {
            frequencyField.setUnit(operatingPoint.getFrequency().getUnit());
        }
        if(operatingPoint.getOutputPower().getUnit() != null)
        {
            outputPowerField.setUnit(operatingPoint.getOutputPower().getUnit());
        }
        if(operatingPoint.getCurrent().getUnit() != null)
        {
            currentField.setUnit(operatingPoint.getCurrent().getUnit());
        }
        if(operatingPoint.getSpeed().getUnit() != null)
        {
            speedField.setUnit(operatingPoint.getSpeed().getUnit());
        }
        if(operatingPoint.getEfficiency().getUnit() != null)
        {
            efficiencyField.setUnit(operatingPoint.getEfficiency().getUnit());
        }
        // Setting the text here fires the watchers attached further down only if they already
        // existed, which they do not yet, so these values are checked by the final
        // updateSaveButton call.
        if(operatingPoint.getVoltage().getValue() != null)
        {
            voltageField.setText(operatingPoint.getVoltage().getValue());
        }
        if(operatingPoint.getFrequency().getValue() != null)
        {
            frequencyField.setText(operatingPoint.getFrequency().getValue());
        }
        if(operatingPoint.getOutputPower().getValue() != null)
        {
            outputPowerField.setText(operatingPoint.getOutputPower().getValue());
        }
        if(operatingPoint.getCurrent().getValue() != null)
        {
            currentField.setText(operatingPoint.getCurrent().getValue());
        }
        if(operatingPoint.getSpeed().getValue() != null)
        {
            speedField.setText(operatingPoint.getSpeed().getValue());
        }
        if(operatingPoint.getEfficiency().getValue() != null)
        {
            efficiencyField.setText(operatingPoint.getEfficiency().getValue());
        }
        // A power factor of 0 counts as not set, and the field is left empty.
        if(operatingPoint.getPowerFactor() != 0)
        {
            powerFactorField.setText("" + operatingPoint.getPowerFactor());
        }
        // A stored connection missing from AppConfig.connectionOptions is shown as its raw text
        // and kept as connectionType.
        if(operatingPoint.getConnection() != null && !operatingPoint.getConnection().isEmpty())
        {
            connectionSpinner.setText(AppConfig.connectionOptions.containsKey(operatingPoint.getConnection()) ? getString(AppConfig.connectionOptions.get(operatingPoint.getConnection())) : operatingPoint.getConnection(), false);
            connectionType = operatingPoint.getConnection();
        }


        // Saving always goes through saveWithConfirmation, the same path as back navigation with
        // valid input.
        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveWithConfirmation();
            }

        });
        // Asks for confirmation, then reports the removal to the caller instead of saving.
        removeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                InfoDialog.InfoDialogBuilder removeDialogBuilder = new InfoDialog.InfoDialogBuilder(MisaViaOperatingPoint.this);
                removeDialogBuilder.setMessage(getString(R.string.wizard_fragment_misavia_page2_operating_point_remove_dialog))
                        .setTitle(getString(R.string.wizard_fragment_misavia_page2_operating_point_remove_dialog_title))
                        .setIconType(InfoDialog.IconType.INFO)
                        .setPositiveButton(android.R.string.ok, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("OP_Misavia_position", position);
                                // Result code 25 with the position lets the caller remove this
                                // operating point; no point data is returned.
                                setResult(25, returnIntent);
                                finish();
                            }
                        })
                        .setNegativeText(android.R.string.cancel);
                removeDialogBuilder.build().show();
            }
        });

        // Appends a load point of the next unused type and disables the button once every type is
        // used; e.g. with 3 options and 2 load points, one click adds the third and disables the
        // button.
        addButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(loadPoints.size() < AppConfig.loadPointOptions.size())
                {
                    loadPoints.add(new LoadPoint(nextUnusedLoadPointType()));
                    String debug = "loadpoints size: "+loadPoints.size();
                    loadPointAdapter.notifyDataSetChanged();
                }
                if(loadPoints.size() >= AppConfig.loadPointOptions.size())
                {
                    addButton.setEnabled(false);
                }
            }
        });
        // Opens the load point editor for the clicked item, sending the item, the whole list and
        // its position; onLoadPointResult applies the result.
        loadPointList.setOnItemClickListener(new ListView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent editIntent = new Intent(MisaViaOperatingPoint.this, MisaViaLoadPoint.class);
                String debug = "selected "+position+": "+((LoadPoint) loadPoints.get(position)).toMap().toJSONString();
                editIntent.putExtra("LP_Misavia", (Serializable) loadPoints.get(position));
                editIntent.putExtra("LPs_Misavia", loadPoints);
                // The position goes out under this key and comes back under the same one in
                // onLoadPointResult.
                editIntent.putExtra("LP_Misavia_posisiton", position);
                loadPointLauncher.launch(editIntent);
            }
        });

        // Voltage must lie in (0, 14000); after flagging the field, efficiency and power factor
        // are recomputed because voltage is one of their inputs.
        voltageField.addTextWatcher(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                try
                {
                    // check if voltage is empty
                    if(voltageField.getText().toString().isEmpty())
                    {
                        voltageField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_required));
                        fieldErrors[voltageErrorIndex] = true;
                    }
                    // check if voltage is valid
                    else if(Double.parseDouble(voltageField.getText().toString()) >= 14000.0)
                    {
                        voltageField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_above_max));
                        fieldErrors[voltageErrorIndex] = true;
                    } else if(Double.parseDouble(voltageField.getText().toString()) <= 0)
                    {
                        voltageField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_below_min));
                        fieldErrors[voltageErrorIndex] = true;
                    } else
                    {
                        voltageField.setError(false);
                        fieldErrors[voltageErrorIndex] = false;
                    }
                    // The order matters: efficiency is derived from power factor first, then power
                    // factor from efficiency, and only then is the save button updated from the
                    // final values.
                    updateEfficiency();
                    updatePowerFactor();
                    updateSaveButton();
                } catch(NumberFormatException nfe)
                {
                    // Text that does not parse, such as "-" alone, only disables save; the error
                    // message shown on the field is not changed.
                    String unparsable = nfe.toString();
                    saveButton.setEnabled(false);
                }
            }
        });
        // Frequency must lie in (0.01, 1000); it is not used in the formulas, so only the save
        // button is updated.
        frequencyField.addTextWatcher(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                try
                {
                    // check if frequency is empty
                    if(frequencyField.getText().toString().isEmpty())
                    {
                        frequencyField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_required));
                        fieldErrors[frequencyErrorIndex] = true;
                    }
                    // check if frequency is valid
                    else if(Double.parseDouble(frequencyField.getText().toString()) >= 1000.0)
                    {
                        frequencyField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_above_max));
                        fieldErrors[frequencyErrorIndex] = true;
                    } else if(Double.parseDouble(frequencyField.getText().toString()) <= 0.01)
                    {
                        frequencyField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_below_min));
                        fieldErrors[frequencyErrorIndex] = true;
                    } else
                    {
                        frequencyField.setError(false);
                        fieldErrors[frequencyErrorIndex] = false;
                    }
                    updateSaveButton();
                } catch(NumberFormatException nfe)
                {
                    String unparsable = nfe.toString();
                    saveButton.setEnabled(false);
                }
            }
        });
        // Output power must lie in (0.01, 10000) in kW or hp; like voltage, it feeds both derived
        // values.
        outputPowerField.addTextWatcher(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                try
                {
                    // check if output power is empty
                    if(outputPowerField.getText().toString().isEmpty())
                    {
                        outputPowerField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_required));
                        fieldErrors[outputPowerErrorIndex] = true;
                    }
                    // check if output power is valid
                    else if(Double.parseDouble(outputPowerField.getText().toString()) >= 10000.0)
                    {
                        outputPowerField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_above_max));
                        fieldErrors[outputPowerErrorIndex] = true;
                    } else if(Double.parseDouble(outputPowerField.getText().toString()) <= 0.01)
                    {
                        outputPowerField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_below_min));
                        fieldErrors[outputPowerErrorIndex] = true;
                    } else
                    {
                        outputPowerField.setError(false);
                        fieldErrors[outputPowerErrorIndex] = false;
                    }
                    updateEfficiency();
                    updatePowerFactor();
                    updateSaveButton();
                } catch(NumberFormatException nfe)
                {
                    String unparsable = nfe.toString();
                    saveButton.setEnabled(false);
                }
            }
        });
        // Current must lie in (0.01, 10000) A; like voltage, it feeds both derived values.
        currentField.addTextWatcher(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                try
                {
                    // check if current is empty
                    if(currentField.getText().toString().isEmpty())
                    {
                        currentField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_required));
                        fieldErrors[currentErrorIndex] = true;
                    } else if(Double.parseDouble(currentField.getText().toString()) >= 10000.0)
                    {
                        currentField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_above_max));
                        fieldErrors[currentErrorIndex] = true;
                    } else if(Double.parseDouble(currentField.getText().toString()) <= 0.01)
                    {
                        currentField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_below_min));
                        fieldErrors[currentErrorIndex] = true;
                    } else
                    {
                        currentField.setError(false);
                        fieldErrors[currentErrorIndex] = false;
                    }
                    updateEfficiency();
                    updatePowerFactor();
                    updateSaveButton();
                } catch(NumberFormatException nfe)
                {
                    String unparsable = nfe.toString();
                    saveButton.setEnabled(false);
                }
            }
        });
        // Speed must lie in (0, 10000); it is not used in the formulas, so nothing is recomputed.
        speedField.addTextWatcher(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                try
                {
                    // check if speed is empty
                    if(speedField.getText().toString().isEmpty())
                    {
                        speedField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_required));
                        fieldErrors[speedErrorIndex] = true;
                    } else if(Double.parseDouble(speedField.getText().toString()) >= 10000.0)
                    {
                        speedField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_above_max));
                        fieldErrors[speedErrorIndex] = true;
                    } else if(Double.parseDouble(speedField.getText().toString()) <= 0)
                    {
                        speedField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_below_min));
                        fieldErrors[speedErrorIndex] = true;
                    } else
                    {
                        speedField.setError(false);
                        fieldErrors[speedErrorIndex] = false;
                    }
                } catch(NumberFormatException nfe)
                {
                    String unparsable = nfe.getStackTrace().toString();
                    saveButton.setEnabled(false);
                }
                updateSaveButton();
            }
        });
        // Any change marks efficiency as user-edited, which stops updateEfficiency from
        // overwriting it; in-range values then drive the power factor.
        efficiencyField.addTextWatcher(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // user is editing efficiency
                efficiencyEdited = true;
                try
                {
                    // check if efficiency is empty
                    if(efficiencyField.getText().toString().isEmpty())
                    {
                        // Efficiency is optional, so an empty field is no error, and the edited
                        // flag is cleared so the value can be computed again from the power
                        // factor.
                        efficiencyField.setError(false);
                        fieldErrors[efficiencyErrorIndex] = false;
                        efficiencyEdited = false;
                    } else if(Double.parseDouble(efficiencyField.getText().toString()) >= 100.0)
                    {
                        efficiencyField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_above_max));
                        fieldErrors[efficiencyErrorIndex] = true;
                    } else if(Double.parseDouble(efficiencyField.getText().toString()) <= 0.01)
                    {
                        efficiencyField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_below_min));
                        fieldErrors[efficiencyErrorIndex] = true;
                    } else
                    {
                        efficiencyField.setError(false);
                        fieldErrors[efficiencyErrorIndex] = false;
                    }
                    // Only the power factor is recomputed here, since it is the value derived from
                    // efficiency.
                    updatePowerFactor();
                    updateSaveButton();
                } catch(NumberFormatException nfe)
                {
                    String unparsable = nfe.getStackTrace().toString();
                    saveButton.setEnabled(false);
                }
            }
        });
        // Mirror of the efficiency watcher: any change marks the power factor as user-edited, and
        // an empty field is allowed and re-enables computing it.
        powerFactorField.addTextWatcher(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // user is editing power factor
                powerFactorEdited = true;
                try
                {
                    // check if power factor is empty
                    if(powerFactorField.getText().toString().isEmpty())
                    {
                        powerFactorField.setError(false);
                        fieldErrors[powerFactorErrorIndex] = false;
                        powerFactorEdited = false;
                    } else if(Double.parseDouble(powerFactorField.getText().toString()) >= 1.0)
                    {
                        powerFactorField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_above_max));
                        fieldErrors[powerFactorErrorIndex] = true;
                    } else if(Double.parseDouble(powerFactorField.getText().toString()) <= 0.01)
                    {
                        powerFactorField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_below_min));
                        fieldErrors[powerFactorErrorIndex] = true;
                    } else
                    {
                        powerFactorField.setError(false);
                        fieldErrors[powerFactorErrorIndex] = false;
                    }
                    // A new power factor is used to recompute efficiency, the reverse of the
                    // efficiency watcher.
                    updateEfficiency();
                    updateSaveButton();
                } catch(NumberFormatException nfe)
                {
                    String unparsable = nfe.getStackTrace().toString();
                    saveButton.setEnabled(false);
                    // After a parse failure the power factor error is cleared, while save stays
                    // disabled.
                    fieldErrors[powerFactorErrorIndex] = false;
                }
            }
        });
        // The hints are sample values in the units of each standard; any other standard leaves the
        // fields without hints.
        if(ratingStandard != null && ratingStandard.equals("IEC"))
        {
            voltageField.setHint("400");
            frequencyField.setHint("50");
            currentField.setHint("275");
            outputPowerField.setHint("160");
            powerFactorField.setHint("0.87");
            speedField.setHint("1490");
            efficiencyField.setHint("95.8");

        }else if(ratingStandard != null && ratingStandard.equals("NEMA"))
        {
            voltageField.setHint("460");
            frequencyField.setHint("60");
            currentField.setHint("275");
            outputPowerField.setHint("246");
            powerFactorField.setHint("0.88");
            speedField.setHint("1788");
            efficiencyField.setHint("96.2");
        }

        updateSaveButton();
    }

    /**
     * Runs the save flow: if efficiency or power factor is empty, it shows the computed value and
     * asks before saving; on OK it writes the value into the field and calls itself again, so at
     * most two dialogs are shown before saveOperatingPoint.
     */
    private void saveWithConfirmation()
    {
        // saveOperatingPoint writes into operatingPoint, so there must be an object even when the
        // intent carried none.
        if(operatingPoint == null)
        {
            operatingPoint = new ElectricalPoint();
        }
        // Invalid input does nothing here; the caller's button or back handling decides what the
        // user sees.
        if(isInputValid())
        {
            InfoDialog.InfoDialogBuilder saveDialogBuilder;
            if(efficiencyField.getText().toString().isEmpty())
            {
                // The value is computed once, before the dialog opens, and that same string is
                // written on OK; e.g. with power factor 0.87 and the IEC hint values it is
                // "96.53".
                String computedEfficiency = formatComputedEfficiency();
                Object[] args = { computedEfficiency };
                saveDialogBuilder = new InfoDialog.InfoDialogBuilder(this);
                saveDialogBuilder.setMessage(getString(R.string.wizard_fragment_misavia_page2_operating_point_save_without_efficiency, args))
                        .setTitle(R.string.general_information)
                        .setPositiveButton(android.R.string.ok, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // After this setText the efficiency field is no longer empty, so
                                // the recursive call moves on to the power factor check or to
                                // saving.
                                efficiencyField.setText(computedEfficiency);
                                saveWithConfirmation();
                            }
                        })
                        .setNegativeText(android.R.string.cancel);
                saveDialogBuilder.setIconType(InfoDialog.IconType.WARNING);
                saveDialogBuilder.build().show();
            } else if(powerFactorField.getText().toString().isEmpty())
            {
                // Only reached with efficiency filled in, so the proposed power factor is derived
                // from it, e.g. "0.88" for 95.8 % with the IEC hint values.
                String computedPowerFactor = formatComputedPowerFactor();
                Object[] args = { computedPowerFactor };
                saveDialogBuilder = new InfoDialog.InfoDialogBuilder(this);
                saveDialogBuilder.setMessage(getString(R.string.wizard_fragment_misavia_page2_operating_point_save_without_power_factor, args))
                        .setTitle(R.string.general_information)
                        .setPositiveButton(android.R.string.ok, new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                powerFactorField.setText(computedPowerFactor);
                                saveWithConfirmation();
                            }
                        })
                        .setNegativeText(android.R.string.cancel);
                saveDialogBuilder.setIconType(InfoDialog.IconType.WARNING);
                saveDialogBuilder.build().show();
            } else
            {
                // Both values are present here, which saveOperatingPoint needs in order to parse
                // the power factor.
                saveOperatingPoint();
            }

        }
    }

    /**
     * Opens the help screen on the page for this activity; this activity stays on the back stack
     * underneath.
     */
    private void openHelp()
    {
        Intent help = new Intent(this, HelpActivity.class);
        help.putExtra("PAGE", HelpActivity.HelpPage.MISAVIA_OPERATING_POINT);
        startActivity(help);

    }

    /**
     * The action bar's up arrow goes through onBackPressed, so it gets the same save or discard
     * handling as the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemID = item.getItemId();
        if (itemID == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static bridge used by the loadPointLauncher callback; it forwards the result to the given
     * instance's onLoadPointResult.
     */
    public static void loadPointResultHandler(MisaViaOperatingPoint instance, ActivityResult result)
    {
        instance.onLoadPointResult(result);
    }
}
