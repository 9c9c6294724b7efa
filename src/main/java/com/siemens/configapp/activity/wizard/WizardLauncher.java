/*
 * Starts WizardActivity for a single WizardType. It packs the extras that activity reads: the
 * type's page list from WizardPages, the type itself, and a PAGE of -1 so the pager stays on its
 * first page.
 */
package com.siemens.configapp.activity.wizard;

import app.motor.MotorData;

import android.content.Context;
import android.content.Intent;

public class WizardLauncher {
		
  public enum WizardType {
    COMMISSIONING,
    REPLACE_MODULE,
    REPLACE_MOTOR,
    RATING_PLATE,
    REPLACE_ASSET
  }
	  
  private WizardType type;
	  
  public WizardLauncher(WizardType type) {
	  this.type = type;
  }
	  
  public void startWizard(Context context){
	Intent i = new Intent(context, WizardActivity.class);
	i.putExtra("PAGES_LIST",  WizardPages.getPages(type));
	i.putExtra("WIZARD_TYPE", type);
	i.putExtra("PAGE", -1);
	context.startActivity(i);
  }
  
  /**
   * The same extras as startWizard, plus DIGITAL_TWIN, which WizardActivity reads only for
   * RATING_PLATE.
   */
  public void startWizardWithTwin(Context context, MotorData twin){
		Intent i = new Intent(context, WizardActivity.class);
		i.putExtra("PAGES_LIST",  WizardPages.getPages(type));
		i.putExtra("WIZARD_TYPE", type);
		
		i.putExtra("DIGITAL_TWIN", twin);
		i.putExtra("PAGE", -1);
		context.startActivity(i);
	  }
}
