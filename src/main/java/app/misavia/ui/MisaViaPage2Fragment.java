/*
 * Lists the motor's electrical operating points from the shared AssetHolder and lets the user add,
 * edit and remove them. The ListView's adapter is given the asset's own electrical data list, and
 * changes to that list are followed by notifyDataSetChanged. Tapping a point starts
 * MisaViaOperatingPoint through editorLauncher, and onEditorResult writes back an edited point or
 * removes one, depending on what the activity returns. refreshNavigation enables Next only when at
 * least one point exists and each point reports isValid.
 */
package app.misavia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.motor.AssetHolder;
import app.motor.MotorData;
import app.wizard.MisaViaAdapter;
import app.wizard2.WizardFragment;

import com.siemens.configapp.R;
import com.siemens.configapp.activity.wizard.supportActivities.MisaViaOperatingPoint;

import java.io.Serializable;
import java.util.ArrayList;

public class MisaViaPage2Fragment extends WizardFragment {

    private ListView operatingPointList;
    private Button addButton;
    private AssetHolder misaViaHolder;
    private MisaViaAdapter operatingPointAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Attach layout for the wizard step
        rootView = inflater.inflate(R.layout.wizard_rating_plate_page_2, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        misaViaHolder = (AssetHolder) secondaryWizardData;

        operatingPointList = rootView.findViewById(R.id.lvOperatingPoints);
        addButton = rootView.findViewById(R.id.btnAdd);

        // The adapter receives the asset's list object itself, which add and onEditorResult then
        // modify directly.
        MisaViaAdapter adapter = new MisaViaAdapter(requireContext(),
                R.layout.fragment_misavia_page2_item, misaViaHolder.getAsset().getElectricalData());
        operatingPointAdapter = adapter;
        operatingPointList.setAdapter(adapter);
        operatingPointList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String logTag = tag;
                String message = "clicked " + position;
                Intent intent = new Intent(requireContext(), MisaViaOperatingPoint.class);
                if (misaViaHolder == null) {
                    String nullTag = tag;
                }
                // The point, its index, the asset's load data and the standard go out as extras;
                // onEditorResult reads the index back under the same key to place the result.
                intent.putExtra("OP_Misavia", (Serializable) misaViaHolder.getAsset().getElectricalData().get(position));
                intent.putExtra("OP_Misavia_position", position);
                intent.putExtra("LPs_Misavia", misaViaHolder.getAsset().getLoadData());
                intent.putExtra("Misavia_standard", misaViaHolder.getAsset().getStandards());

                editorLauncher.launch(intent);
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (misaViaHolder == null) {
                    String nullTag = tag;
                }
                // At most 10 points: adding works below 10, and once the count reaches 10 the
                // button is disabled, e.g. the add that makes the tenth point turns it off until a
                // removal.
                if (misaViaHolder.getAsset().getElectricalData().size() < 10) {
                    MotorData.ElectricalPoint newPoint = MotorData.ElectricalPoint.createDefault();
                    // Under NEMA a new point gets 460 V, 60 Hz and hp, matching what page 1 writes
                    // when NEMA is chosen; other standards keep createDefault's values.
                    if(misaViaHolder.getAsset().getStandards().equals("NEMA")) {
                        String logTag = tag;
                        newPoint.getVoltage().value = "460";
                        newPoint.getFrequency().value = "60";
                        newPoint.getOutputPower().unit = "hp";
                    }
                    misaViaHolder.getAsset().getElectricalData().add(newPoint);
                    operatingPointAdapter.notifyDataSetChanged();
                }
                if(misaViaHolder.getAsset().getElectricalData().size()>=10) {
                    addButton.setEnabled(false);
                }
            }
        });

        return rootView;
    }

    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult to be
     * called before the fragment is created.
     */
    ActivityResultLauncher<Intent> editorLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onEditorResult);


    private void refreshNavigation() {
        if (allPointsValid()) {
            enableNext();
        } else {
            disableNext();
        }
    }


    /**
     * A result carrying OP_Misavia is an edit: the point at the returned index is replaced and the
     * load data taken from the result. Otherwise result code 25 removes the point at that index
     * and re-enables Add when fewer than 10 remain. A missing index (-1) returns before
     * notifyDataSetChanged.
     */
    private void onEditorResult(ActivityResult activityResult) {
        hideProgress();

        if (activityResult.getData() != null && activityResult.getData().hasExtra("OP_Misavia")) {
            MotorData.ElectricalPoint operatingPoint = (MotorData.ElectricalPoint) activityResult.getData().getSerializableExtra("OP_Misavia");
            int position = activityResult.getData().getIntExtra("OP_Misavia_position", -1);

            ArrayList loadpoints = (ArrayList) activityResult.getData().getSerializableExtra("LPs_Misavia");

            if(position==-1)
                return;

            String pointNow = "op now:\n" + operatingPoint.toMap().toJSONString();
            String pointBefore = "op before:\n" + misaViaHolder.getAsset().getElectricalData().get(position).toMap().toJSONString();

            // Store the edited point in the holder
            misaViaHolder.getAsset().getElectricalData().set(position, operatingPoint);


            misaViaHolder.getAsset().setLoadData(loadpoints);

            refreshNavigation();
        }
        // result code 25: remove the point at the returned position
        else if(activityResult.getResultCode() == 25) {
            int position = activityResult.getData().getIntExtra("OP_Misavia_position", -1);
            if(position==-1)
                return;
            misaViaHolder.getAsset().getElectricalData().remove(position);
            if(misaViaHolder.getAsset().getElectricalData().size() < 10) {
                addButton.setEnabled(true);
            }
            refreshNavigation();
        }
        operatingPointAdapter.notifyDataSetChanged();
    }

    /**
     * An empty list counts as invalid, so Next stays off until a point exists; otherwise each
     * point's own isValid decides.
     */
    private boolean allPointsValid() {
        if(misaViaHolder != null && misaViaHolder.getAsset().getElectricalData().isEmpty())
            return false;
        for (MotorData.ElectricalPoint operatingPoint : misaViaHolder.getAsset().getElectricalData()) {
            if (!operatingPoint.isValid()) {
                return false;
            }
        }
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        refreshNavigation();
    }


    @Override
    public void onPrevious() {
        super.onPrevious();
    }


    @Override
    protected void onFirstStart() {
        refreshNavigation();
    }

    @Override
    public void onNextPressed() {
        // Advances without calling allPointsValid here.
        wizardActivity.goToNextPage();
    }

    @Override
    public void onDataLoaded() {
        refreshNavigation();
    }

}
