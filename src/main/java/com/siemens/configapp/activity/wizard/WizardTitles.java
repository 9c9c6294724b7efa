/*
 * Maps each WizardType to the string resource id that WizardActivity shows as its action bar
 * title.
 */
package com.siemens.configapp.activity.wizard;

import com.siemens.configapp.R;
import com.siemens.configapp.activity.wizard.WizardLauncher.WizardType;

import java.util.HashMap;

public abstract class WizardTitles {
		
	private static HashMap titlesByType = new HashMap();
	
	static {
		titlesByType.put(WizardLauncher.WizardType.COMMISSIONING, R.string.wizard_title_commission);
		titlesByType.put(WizardType.REPLACE_MOTOR, R.string.wizard_title_replace_motor);
		titlesByType.put(WizardType.REPLACE_MODULE, R.string.wizard_title_replace_module);
		titlesByType.put(WizardType.RATING_PLATE, R.string.wizard_title_misavia);
		titlesByType.put(WizardType.REPLACE_ASSET, R.string.wizard_title_replace_asset);	
	}
	
	public static int getTitle(WizardLauncher.WizardType type) {
	    // The cast unboxes the map value, so a type without an entry throws NullPointerException
	    // instead of returning a default.
	    return (Integer) titlesByType.get(type);
	}
	private static HashMap titleIdsByType = new HashMap();
}
