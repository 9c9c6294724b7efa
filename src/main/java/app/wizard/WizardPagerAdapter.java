/*
 * Builds every wizard page up front. Each page descriptor, cast to HelpTarget, names a fragment
 * class that is created by reflection. Each fragment is told its 1-based page number, the page
 * total and the BLE device, then attached to the activity. Activity results go to every fragment,
 * and motor data goes only to the first.
 */
package app.wizard;

import android.content.Intent;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.config.HelpTarget;
import app.motor.MotorData;
import app.wizard2.WizardFragment;

import com.siemens.configapp.activity.wizard.WizardActivity;
import com.siemens.lib_ble_v2.BleDevice;

import java.util.ArrayList;
import java.util.List;

public class WizardPagerAdapter extends FragmentPagerAdapter {
    private WizardActivity activity;
    private BleDevice bleDevice;
    private List fragments;
    private List pageDescriptors;
    private final String tag = getClass().getSimpleName();

    public WizardPagerAdapter(List pageDescriptors, FragmentManager fragmentManager, WizardActivity wizardActivity, BleDevice bleDevice) {
        // Flag 1 selects the androidx behaviour in which only the current page's fragment is
        // resumed.
        super(fragmentManager, 1);
        this.pageDescriptors = pageDescriptors;
        this.activity = wizardActivity;
        this.bleDevice = bleDevice;
        // A failed instantiation is only printed. That leaves fragments holding just the pages
        // built before it, and getItem() returns null for the rest.
        try {
            createFragments();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    private void createFragments() throws IllegalAccessException, InstantiationException {
        this.fragments = new ArrayList();
        for (int i = 0; i < this.pageDescriptors.size(); i++) {
            // newInstance needs an accessible no-argument constructor. With three descriptors, the
            // pages are numbered 1, 2 and 3 of 3. A descriptor that is not a HelpTarget throws
            // ClassCastException, which the constructor does not catch.
            this.fragments.add((WizardFragment) ((HelpTarget) this.pageDescriptors.get(i)).getTargetClass().newInstance());
            ((WizardFragment) this.fragments.get(i)).setPageInfo(i + 1, this.pageDescriptors.size(), this.bleDevice);
            ((WizardFragment) this.fragments.get(i)).attachWizard(this.activity);
        }
    }

    // Page count
    @Override
    public int getCount() {
        // Counts descriptors, not built fragments, so the count can exceed what getItem returns.
        return this.pageDescriptors.size();
    }

    // Fragment for the given page
    @Override
    public WizardFragment getItem(int position) {
        new StringBuilder().append("get Item ").append(position);
        if (position < 0 || position >= this.fragments.size()) {
            return null;
        }
        return (WizardFragment) this.fragments.get(position);
    }

    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        if (this.fragments != null && !this.fragments.isEmpty()) {
            // Every fragment receives every result, so each one has to filter by requestCode
            // itself.
            for (WizardFragment fragment : (List<WizardFragment>) this.fragments) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Throws IndexOutOfBoundsException when no fragment was built.
     */
    public void forwardState(MotorData motorData) {
        ((WizardFragment) this.fragments.get(0)).onFlowEvent(motorData);
    }
}
