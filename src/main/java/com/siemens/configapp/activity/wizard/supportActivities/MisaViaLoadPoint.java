/*
 * An Android screen that edits a single load point from a list and hands the result back to the
 * screen that launched it. onCreate reads the load point, its list position and the whole list
 * from the launching intent, then fills four numeric fields. It also fills a spinner with the load
 * point keys that no other entry uses. Each text change sets that field's error state and calls
 * updateSaveButton, which enables saving only when isInputValid passes. Saving writes the fields
 * into misaVia and returns RESULT_OK. The dialog behind removeButton returns code 25 with only the
 * position. The "noload" key hides speed, efficiency and power factor, and then only current is
 * checked.
 */
package com.siemens.configapp.activity.wizard.supportActivities;

import app.motor.MotorData.LoadPoint;
import app.motor.MotorData.Quantity;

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

import androidx.appcompat.app.ActionBar;

import app.dialog.InfoDialog;

import com.siemens.configapp.AppConfig;
import com.siemens.configapp.BaseActivity;
import com.siemens.configapp.HelpActivity;
import com.siemens.configapp.R;
import com.siemens.ui_elements.SiemensEditTextV2;
import com.siemens.ui_elements.SiemensSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MisaViaLoadPoint extends BaseActivity {

    private static final String TAG = "MisaViaLoadPoint";

    /**
     * Index passed in as "LP_Misavia_posisiton" and sent back unchanged in both result intents. If
     * the extra is absent it keeps the int default of 0.
     */
    private int listPosition;
    /**
     * Key of the chosen load point. It stays null until onCreate copies it from misaVia, so
     * isInputValid and saveAndFinish must not run before then.
     */
    private String loadPointKey = null;
    /**
     * Keys kept parallel to the spinner labels, so a spinner position indexes the matching key.
     * buildLoadPointLabels clears and refills it.
     */
    private List<String> loadPointKeys = new ArrayList<>();
    /**
     * The load point being edited, taken from the intent. saveAndFinish updates this same object
     * and returns it.
     */
    private LoadPoint misaVia;
    /**
     * Every load point in the list, used only to hide option keys that another entry already has.
     * It is an empty list when the intent has no "LPs_Misavia" extra.
     */
    private ArrayList loadPoints;

    private Button saveButton, removeButton;
    private ArrayAdapter adapter;
    private SiemensEditTextV2 currentField, speedField, efficiencyField, powerFactorField;
    private SiemensSpinner loadPointSpinner;
    private ImageView helpImage;

    /**
     * Reads the field texts on each call. Double.parseDouble throws NumberFormatException on text
     * such as "." or "-", and the callers catch it and treat it as invalid. All bounds are
     * exclusive.
     */
    private boolean isInputValid() {
        // For "noload" only current counts: it must be non-empty and strictly between 0.01 and
        // 10000. So "0.01" fails and "0.02" passes.
        if (loadPointKey.equals("noload")) {
            return !(currentField.getText().toString().isEmpty()
                    || Double.parseDouble(currentField.getText().toString()) <= 0.01
                    || Double.parseDouble(currentField.getText().toString()) >= 10000);
        }
        // For other keys at least one of the four fields must be filled. After that each filled
        // field is range-checked on its own, so speed "1500" alone with current empty passes.
        if (currentField.getText().toString().isEmpty()
                && speedField.getText().toString().isEmpty()
                && efficiencyField.getText().toString().isEmpty()
                && powerFactorField.getText().toString().isEmpty()) {
            return false;
        }
        if (!currentField.getText().toString().isEmpty() &&
                (Double.parseDouble(currentField.getText().toString()) <= 0.01
                        || Double.parseDouble(currentField.getText().toString()) >= 10000))
            return false;
        // Speed has a lower bound of 0, not 0.01, so "0.001" passes here.
        if (!speedField.getText().toString().isEmpty() &&
                (Double.parseDouble(speedField.getText().toString()) <= 0.0
                        || Double.parseDouble(speedField.getText().toString()) >= 10000))
            return false;
        // Power factor must lie strictly between 0.01 and 1, so "1" and "1.0" fail while "0.95"
        // passes.
        if (!powerFactorField.getText().toString().isEmpty() &&
                (Double.parseDouble(powerFactorField.getText().toString()) <= 0.01
                        || Double.parseDouble(powerFactorField.getText().toString()) >= 1))
            return false;
        // Efficiency is a percentage and must lie strictly between 0.01 and 100, so "100" fails.
        if (!efficiencyField.getText().toString().isEmpty() &&
                (Double.parseDouble(efficiencyField.getText().toString()) <= 0.01
                        || Double.parseDouble(efficiencyField.getText().toString()) >= 100)) {
            new StringBuilder().append("").append(Double.parseDouble(efficiencyField.getText().toString()));
            return false;
        }
        return true;
    }

    /**
     * Not guarded here: a parse failure propagates to the caller, which is why each watcher wraps
     * this call in a try block.
     */
    private void updateSaveButton() {
        saveButton.setEnabled(isInputValid());
    }

    /**
     * Takes the field texts as they are, unparsed apart from power factor. Fields the user emptied
     * leave the value misaVia already held, because only non-empty fields are written.
     */
    private void saveAndFinish() {
        if (misaVia == null) {
            misaVia = new LoadPoint();
        }
        // Current is written for every key, "noload" included, with unit "A".
        misaVia.setCurrent(new Quantity(currentField.getText().toString(), "A"));
        // For "noload" the other three fields are hidden, so they are not written. Whatever
        // misaVia already carries for them stays.
        if (!loadPointKey.equals("noload")) {
            if (efficiencyField.getText() != null && !efficiencyField.getText().toString().isEmpty())
                misaVia.setEfficiency(new Quantity(efficiencyField.getText().toString(), "%"));
            if (powerFactorField.getText() != null && !powerFactorField.getText().toString().isEmpty())
                misaVia.setPowerFactor(Double.parseDouble(powerFactorField.getText().toString()));
            if (speedField.getText() != null && !speedField.getText().toString().isEmpty())
                misaVia.setSpeed(new Quantity(speedField.getText().toString(), "rpm"));
        }
        // The key comes from the spinner selection or, if nothing was picked, from misaVia's own
        // load point set in onCreate.
        misaVia.setLoadPoint(loadPointKey);
        // The caller reads the edited load point under "LP_Misavia" and its slot under
        // "LP_Misavia_posisiton".
        Intent ret = new Intent();
        ret.putExtra("LP_Misavia", misaVia);
        ret.putExtra("LP_Misavia_posisiton", listPosition);
        setResult(RESULT_OK, ret);
        finish();
    }

    private void openHelp() {
        Intent openHelp = new Intent(MisaViaLoadPoint.this, HelpActivity.class);
        openHelp.putExtra("PAGE", HelpActivity.HelpPage.MISAVIA_LOAD_POINT);
        startActivity(openHelp);
    }

    /**
     * Builds labels in the iteration order of AppConfig.loadPointOptions. The plate's own load
     * point is always kept, and options already used by another entry in loadPoints are left out.
     * With options a, b, c, the plate on b and loadPoints holding a and b, the result is the
     * labels for b and c. loadPointKeys gets the keys in the same order.
     */
    private String[] buildLoadPointLabels() {
        List<String> displayNamesList = new ArrayList<>();
        loadPointKeys.clear();
        for (Map.Entry<String, Integer> entry : AppConfig.loadPointOptions.entrySet())
            if (entry.getKey().equals(misaVia.getLoadPoint())) {
                displayNamesList.add(getString(entry.getValue()));
                loadPointKeys.add(entry.getKey());
            } else {
                boolean contian = false;
                for (LoadPoint l : (ArrayList<LoadPoint>) loadPoints) {
                    if (l.getLoadPoint().equals(entry.getKey())) {
                        contian = true;
                    }

                }
                if (contian) continue;
                displayNamesList.add(getString(entry.getValue()));
                loadPointKeys.add(entry.getKey());

            }
        String[] displayNamesStrings = displayNamesList.toArray(new String[0]);
        return displayNamesStrings;
    }


    @Override
    protected void onConnectivityChanged(boolean isConnectionAvailable) {
        //do nothing
    }

    @Override
    public void onBackPressed() {
        // Back navigation saves without asking when the input is valid. Otherwise it asks before
        // leaving, and a parse error counts as invalid.
        boolean valid;
        try {
            valid = isInputValid();
        } catch (NumberFormatException e) {
            valid = false;
        }
        if (valid)
            saveAndFinish();
        else {
            // The positive button finishes without calling setResult, so the caller gets Android's
            // default RESULT_CANCELED and its list stays unchanged. Cancel only closes the dialog.
            InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(this);
            builder.setMessage(getString(R.string.wizard_fragment_misavia_page2_exit_without_save))
                    .setTitle(getString(R.string.wizard_fragment_misavia_page2_exit_without_save_title))
                    .setIconType(InfoDialog.IconType.INFO)
                    .setPositiveButton(R.string.wizard_fragment_misavia_page2_exit_without_save_positive, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
            builder.setNegativeText(android.R.string.cancel);
            InfoDialog dialog = builder.build();
            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_misavia_load_point);
        // initViews is called before the findViewById lookups below, so it cannot rely on these
        // fields yet.
        initViews();

        saveButton = findViewById(R.id.btnSave);
        removeButton = findViewById(R.id.btnRemove);
        currentField = (SiemensEditTextV2) findViewById(R.id.etCurrent);
        speedField = (SiemensEditTextV2) findViewById(R.id.etSpeed);
        efficiencyField = (SiemensEditTextV2) findViewById(R.id.etEfficiency);
        powerFactorField = (SiemensEditTextV2) findViewById(R.id.etPowerFactor);
        loadPointSpinner = (SiemensSpinner) findViewById(R.id.spLoadPoint);
        helpImage = (ImageView) findViewById(R.id.imHelp);

        // show back button
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        helpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHelp();
            }
        });

        // Position and list are read before the load point so that both are set when
        // buildLoadPointLabels runs.
        if (getIntent().hasExtra("LP_Misavia_posisiton"))
            listPosition = getIntent().getIntExtra("LP_Misavia_posisiton", -1);

        if (getIntent().hasExtra("LPs_Misavia"))
            loadPoints = (ArrayList) getIntent().getSerializableExtra("LPs_Misavia");
        else
            loadPoints = new ArrayList();

        // Without "LP_Misavia" the activity is only marked as finishing. finish() does not return
        // early, so the rest of onCreate still runs.
        if (getIntent().hasExtra("LP_Misavia")) {
            misaVia = (LoadPoint) getIntent().getSerializableExtra("LP_Misavia");
            new StringBuilder().append("got ").append(listPosition).append(": ").append(misaVia.toMap().toJSONString());

            // Prefills each field only when a value is present. Setting the text fires the
            // watchers added further down only if they were added first. Here they are not yet
            // attached, so no error messages appear during prefill.
            if (misaVia.getCurrent() != null && misaVia.getCurrent().getValue() != null)
                currentField.setText(misaVia.getCurrent().getValue());
            if (misaVia.getEfficiency() != null && misaVia.getEfficiency().getValue() != null)
                efficiencyField.setText(misaVia.getEfficiency().getValue());
            if (misaVia.getSpeed() != null && misaVia.getSpeed().getValue() != null)
                speedField.setText(misaVia.getSpeed().getValue());
            // A power factor of 0.0 is taken to mean unset and leaves the field empty. For
            // example, 0.85 is shown as "0.85" by string concatenation.
            if (misaVia.getPowerFactor() != 0.0)
                powerFactorField.setText(misaVia.getPowerFactor() + "");
        } else
            finish();

        setTitle(R.string.wizard_fragment_misavia_page2_load_point);

        // set adapter
        adapter = new ArrayAdapter<>(MisaViaLoadPoint.this, R.layout.wizard_rating_plate_list_item, buildLoadPointLabels());
        // The adapter holds the labels from buildLoadPointLabels in the same order as
        // loadPointKeys.
        loadPointSpinner.setAdapter(adapter);
        loadPointSpinner.setDropDownBackgroundResource(android.R.color.transparent);
        loadPointSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long lpId) {
                // loadPointKeys was filled with the labels the adapter holds, so position indexes
                // the key of the chosen label. This holds as long as loadPoints and the plate's
                // load point are unchanged since the adapter was created.
                loadPointKey = loadPointKeys.get(position);
                new StringBuilder().append("selected load point: ").append(loadPointKey);
                // Picking "noload" hides the three fields that isInputValid then ignores. Any
                // other key shows them again with their earlier text intact.
                int visibility = View.VISIBLE;
                if (loadPointKey.equals("noload"))
                    visibility = View.GONE;
                powerFactorField.setVisibility(visibility);
                speedField.setVisibility(visibility);
                efficiencyField.setVisibility(visibility);
                try {
                    updateSaveButton();
                } catch (NumberFormatException e) {
                    saveButton.setEnabled(false);
                }

            }
        });
        // Shows the label for the plate's current key. The item listener runs only when the user
        // picks an entry, so the starting key and field visibility are set directly below.
        // getString would fail if the key were not in AppConfig.loadPointOptions.
        loadPointSpinner.setText(getString(AppConfig.loadPointOptions.get(misaVia.getLoadPoint())), false);
        loadPointKey = misaVia.getLoadPoint();
        int visibility = View.VISIBLE;
        if (loadPointKey.equals("noload"))
            visibility = View.GONE;
        powerFactorField.setVisibility(visibility);
        speedField.setVisibility(visibility);
        efficiencyField.setVisibility(visibility);

        // The confirming positive button returns result code 25 with only the position and no load
        // point, unlike the save path.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoDialog.InfoDialogBuilder builder = new InfoDialog.InfoDialogBuilder(MisaViaLoadPoint.this);
                builder.setMessage(getString(R.string.wizard_fragment_misavia_page2_load_point_remove_dialog))
                        .setTitle(getString(R.string.wizard_fragment_misavia_page2_load_point_remove_dialog_title))
                        .setIconType(InfoDialog.IconType.INFO)
                        .setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent ret = new Intent();
                                ret.putExtra("LP_Misavia_posisiton", listPosition);
                                setResult(25, ret);
                                finish();

                            }
                        });
                builder.setNegativeText(android.R.string.cancel);
                InfoDialog dialog = builder.build();
                dialog.show();
            }
        });

        // The button can only be pressed while updateSaveButton has it enabled, so saveAndFinish
        // sees input that isInputValid accepted.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });

        // Each watcher sets the field's own error text for display, then calls updateSaveButton.
        // The error text alone does not decide whether saving is allowed.
        currentField.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Empty current is always flagged as required. The upper bound is tested
                    // first, so "20000" shows the above-max message.
                    if (currentField.getText().toString().isEmpty())
                        currentField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_required));
                    else
                    if (Double.parseDouble(currentField.getText().toString()) >= 10000)
                        currentField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_above_max));
                    else if (Double.parseDouble(currentField.getText().toString()) <= 0.01)
                        currentField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_below_min));
                    else
                        currentField.setError(false);
                    updateSaveButton();
                } catch (NumberFormatException e) {
                    e.getStackTrace().toString();
                    saveButton.setEnabled(false);
                }
            }
        });
        speedField.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Speed is flagged as required when empty, but isInputValid still passes if
                    // another field is filled.
                    if (speedField.getText().toString().isEmpty())
                        speedField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_required));
                    else
                    if (Double.parseDouble(speedField.getText().toString()) >= 10000)
                        speedField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_above_max));
                    else if (Double.parseDouble(speedField.getText().toString()) <= 0.0)
                        speedField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_below_min));
                    else
                        speedField.setError(false);
                    updateSaveButton();
                } catch (NumberFormatException e) {
                    e.getStackTrace().toString();
                    saveButton.setEnabled(false);
                }
            }
        });
       efficiencyField.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Efficiency and power factor count as required only as a pair. The message
                    // appears here only when both are empty.
                    if (efficiencyField.getText().toString().isEmpty() &&
                            powerFactorField.getText().toString().isEmpty())
                        efficiencyField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_required));
                    else {
                        // A filled efficiency is range-checked against the same 0.01 and 100
                        // bounds as isInputValid. An empty one clears the error because power
                        // factor is filled.
                        if (!efficiencyField.getText().toString().isEmpty()) {
                            if (Double.parseDouble(efficiencyField.getText().toString()) >= 100)
                                efficiencyField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_above_max));
                            else if (Double.parseDouble(efficiencyField.getText().toString()) <= 0.01)
                                efficiencyField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_below_min));
                            else efficiencyField.setError(false);
                        }
                        else efficiencyField.setError(false);

                    }
                    updateSaveButton();
                } catch (NumberFormatException e) {
                    e.getStackTrace().toString();
                    saveButton.setEnabled(false);
                }
            }
        });
        powerFactorField.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Mirrors the efficiency watcher: the required message appears only when both
                    // fields are empty. Editing one field does not refresh the other field's error
                    // state.
                    if (powerFactorField.getText().toString().isEmpty() &&
                            efficiencyField.getText().toString().isEmpty())
                        powerFactorField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_required));
                    else
                    {
                        // A filled power factor is checked against the bounds 0.01 and 1.
                        if (!powerFactorField.getText().toString().isEmpty()){
                        if (Double.parseDouble(powerFactorField.getText().toString()) >= 1)
                            powerFactorField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_above_max));
                        else if (Double.parseDouble(powerFactorField.getText().toString()) <= 0.01)
                            powerFactorField.setErrorMessage(true, getString(R.string.wizard_fragment_misavia_error_below_min));
                        else powerFactorField.setError(false);
                        }
                        else powerFactorField.setError(false);

                    }
                    updateSaveButton();
                } catch (NumberFormatException e) {
                    e.getStackTrace().toString();
                    saveButton.setEnabled(false);
                }
            }
        });
        // Sets the first button state from the prefilled values, after loadPointKey is set. This
        // call sits outside any try block.
        updateSaveButton();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow goes through onBackPressed, so it follows the same
        // save-or-confirm path as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
