/*
 * Defines, for each WizardType, an ordered list of HelpTarget entries, each pairing a page
 * fragment class with its help page. WizardLauncher puts one list into the intent, and
 * WizardActivity builds its pager and its help lookups from it, so list order is page order and
 * index 0 is the page that receives the request object.
 */
package com.siemens.configapp.activity.wizard;

import com.siemens.configapp.HelpActivity.HelpPage;
import com.siemens.configapp.activity.wizard.WizardLauncher.WizardType;

import app.config.HelpTarget;
import app.misavia.ui.MisaViaPage1Fragment;
import app.misavia.ui.MisaViaPage2Fragment;
import app.misavia.ui.MisaViaPage3Fragment;
import app.wizard2.AssetInfoFragment;
import app.wizard2.AssetInfoFragment2;
import app.wizard2.AssetOverviewFragment;
import app.wizard2.FirmwareUpdateFragment;
import app.wizard2.LoginDataFragment;
import app.wizard2.MeasurementSettingsFragment;
import app.wizard2.GalrinoLoginFragment;
import app.wizard2.MotorDetailsFragment;
import app.wizard2.MotorReplacementAssetInfoFragment;
import app.wizard2.ReplaceAssetDetailsFragment;
import app.wizard2.ReplaceAssetInfoFragment;
import app.wizard2.ReplaceBoxFragment;
import app.wizard2.ReplaceMotorDetailsFragment;
import app.wizard2.ReplaceMotorInfoFragment;
import app.wizard2.WifiWizardFragment;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class WizardPages {
	/**
	 * Filled once by the static block below. The map and its lists are public and mutable, so any
	 * change alters every wizard of that type started afterwards in the same process.
	 */
	public static HashMap pagesByType = new HashMap();
	
	static {
	    // Each type first gets an empty list, which is then fetched back and filled. The null
	    // checks below can only fail if a put here is removed.
	    pagesByType.put(WizardType.COMMISSIONING, new ArrayList());
	    pagesByType.put(WizardType.REPLACE_MODULE, new ArrayList());
	    pagesByType.put(WizardType.REPLACE_MOTOR, new ArrayList());
	    pagesByType.put(WizardType.RATING_PLATE, new ArrayList());
	    pagesByType.put(WizardType.REPLACE_ASSET, new ArrayList());

	    ArrayList commList = (ArrayList) pagesByType.get(WizardType.COMMISSIONING);
	    if (commList != null) {
		    // Commissioning has seven pages, from login credentials through to asset info.
		    commList.add(new HelpTarget(LoginDataFragment.class,HelpPage.DEVICE_LOGIN_CREDENTIALS ));
		    commList.add(new HelpTarget(WifiWizardFragment.class,HelpPage.WIFI_SETTINGS ));
		    commList.add(new HelpTarget(FirmwareUpdateFragment.class,HelpPage.FIRMWARE ));
		    commList.add(new HelpTarget(MeasurementSettingsFragment.class,HelpPage.MEASUREMENT_SETTINGS ));
		    commList.add(new HelpTarget(GalrinoLoginFragment.class, HelpPage.GALRINO_ACCESS));
		    commList.add(new HelpTarget(MotorDetailsFragment.class, HelpPage.MOTOR_DETIALS_ONBOARDING));
		    commList.add(new HelpTarget(AssetInfoFragment.class, HelpPage.ASSET_INFO));
	    }
	    
	    ArrayList replaceBoxList = (ArrayList) pagesByType.get(WizardType.REPLACE_MODULE);
	    if (replaceBoxList != null) {
		    // Module replacement shares its first five pages with commissioning and ends with the
		    // asset overview and the replacement reason.
		    replaceBoxList.add(new HelpTarget(LoginDataFragment.class,HelpPage.DEVICE_LOGIN_CREDENTIALS));
		    replaceBoxList.add(new HelpTarget(WifiWizardFragment.class,HelpPage.WIFI_SETTINGS ));
		    replaceBoxList.add(new HelpTarget(FirmwareUpdateFragment.class,HelpPage.FIRMWARE ));
		    replaceBoxList.add(new HelpTarget(MeasurementSettingsFragment.class,HelpPage.MEASUREMENT_SETTINGS ));
		    replaceBoxList.add(new HelpTarget(GalrinoLoginFragment.class, HelpPage.GALRINO_ACCESS));
		    replaceBoxList.add(new HelpTarget(AssetOverviewFragment.class, HelpPage.ASSET_OVERVIEW));
		    replaceBoxList.add(new HelpTarget(ReplaceBoxFragment.class, HelpPage.MODULE_REPLACEMENT_REASON));
	    }
	    
	    ArrayList replaceMotorList = (ArrayList) pagesByType.get(WizardType.REPLACE_MOTOR);
	    if (replaceMotorList != null) {
		    // Motor replacement has three pages and no login, Wi-Fi or firmware steps.
		    replaceMotorList.add(new HelpTarget(ReplaceMotorInfoFragment.class, HelpPage.MOTOR_REPLACEMENT_REASON));
		    replaceMotorList.add(new HelpTarget(ReplaceMotorDetailsFragment.class, HelpPage.MOTOR_DETIALS));
		    replaceMotorList.add(new HelpTarget(MotorReplacementAssetInfoFragment.class, HelpPage.MOTOR_REPLACEMENT_ASSET_INFO));
	    }
	    
	    ArrayList misaViaList = (ArrayList) pagesByType.get(WizardType.RATING_PLATE);
	    if (misaViaList != null) {
	    	// The RATING_PLATE wizard has three pages, each with its own help page.
	    	misaViaList.add(new HelpTarget(MisaViaPage1Fragment.class, HelpPage.MISAVIA_PAGE_1));
	    	misaViaList.add(new HelpTarget(MisaViaPage2Fragment.class, HelpPage.MISAVIA_PAGE_2));
	    	misaViaList.add(new HelpTarget(MisaViaPage3Fragment.class, HelpPage.MISAVIA_PAGE_3));
	    }
	    
	    ArrayList replaceAssetList = (ArrayList) pagesByType.get(WizardType.REPLACE_ASSET);
	    if (replaceAssetList != null) {
	    	// Asset replacement has three pages: reason, details and asset info.
	    	replaceAssetList.add(new HelpTarget(ReplaceAssetInfoFragment.class, HelpPage.ASSET_REPLACEMENT_REASON));
	    	replaceAssetList.add(new HelpTarget(ReplaceAssetDetailsFragment.class, HelpPage.ASSET_REPLACEMENT_DETAILS));
	    	replaceAssetList.add(new HelpTarget(AssetInfoFragment2.class, HelpPage.ASSET_REPLACEMENT_ASSET_INFO));
	    }
	  }
	  
  /**
   * Returns the shared list itself, or null for a type with no entry. ArrayList is Serializable,
   * so it can go into an intent extra, provided its entries are serializable too.
   */
  public static ArrayList getPages(WizardType type) {
    return (ArrayList)WizardPages.pagesByType.get(type);
  }
}
