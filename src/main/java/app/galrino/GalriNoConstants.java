/*
 * Holds the fixed values shared across the app: a host-name suffix, REST endpoint paths, flavor
 * names, protocol version keys, preference key prefixes and a map from onboarding option labels to
 * string resource ids. The class is abstract and every member is static, so callers read these
 * values through the class name and never create an instance.
 */
package app.galrino;

import java.util.HashMap;

public abstract class GalriNoConstants {


	public static final String DEFAULT_TENANT_NAME = "";
	/**
	 * Host-name text that starts with a hyphen and has no scheme or path, unlike the endpoint
	 * constants, which all start with '/'.
	 */
	public static final String DEFAULT_MSPH_PATH_SUFFIX = "-iqfleet-iqops.eu1.galrino.io";
	public static final String MSPH_ONBOARDING_OPTIONS_ENDPOINT = "/registration/api/onboarding/options/v2";
	public static final String MSPH_ONBOARDING_JOB_ENDPOINT = "/registration/api/onboardingJob";
	public static final String MSPH_OFFBOARDING_JOB_ENDPOINT = "/registration/api/offboardingJob";
	public static final String MSPH_ASSETS_LIST_ENDPOINT = "/AssetManagement/api/assets";
	public static final String MSPH_IMAGE_UPLOAD_ENDPOINT = "/AssetManagement/api/assets/images";

	/**
	 * The base ends with '/' and the endpoint starts with '/', so text placed between them gives a
	 * single path; joining the two directly would produce '//'.
	 */
	public static final String MSPH_AUTO_FW_UPDATE_BASE = "/SettingsManagement/api/v2/Agents/";
	public static final String MSPH_AUTO_FW_UPDATE_ENDPOINT = "/AutoFwUpdate/Activate";

	public static final String FLAVOR_CHINESE = "chinese";
	public static final String FLAVOR_STANDARD = "standard";
	public static final String ONBOARDING_API_VERSION_KEY = "onboardingProtocolVersion";
	public static final String ONBOARDING_SMABO_API_VERSION_KEY = "firmwareProtocolVersion";
	/**
	 * Kept as an int, while the two keys above are strings, so it is a value to pair with one of
	 * those keys.
	 */
	public static final int ONBOARDING_API_VERSION = 7;
	/**
	 * The onboarding and offboarding prefixes differ, so keys built from the same job id for each
	 * kind cannot collide.
	 */
	public static final String ONBOARDING_JOBID_PREF_KEY_PREFIX = "OnboardingJob";
	public static final String OFFBOARDING_JOBID_PREF_KEY_PREFIX = "OffboardingJob";

	/**
	 * Built with double-brace initialization, which creates an anonymous HashMap subclass. The map
	 * is public, static and not final, so any caller can change its contents. Lookups match the
	 * label text exactly, case and spaces included. An unknown label gives null, and unboxing that
	 * null to int throws a NullPointerException.
	 */
	public static HashMap<String, Integer> optionResources = new HashMap<String, Integer>() {{
		put("Fan", ReplacementStrings.onboarding_options_fan);
		put("Pump", ReplacementStrings.onboarding_options_pump);
		put("Compressor", ReplacementStrings.onboarding_options_compressor);
		put("Other", ReplacementStrings.onboarding_options_other);

		put("direct-on-line operation (DOL)", ReplacementStrings.onboarding_options_dol);
		put("variable speed drive (VSD)", ReplacementStrings.onboarding_options_vsd);
		put("V/f", ReplacementStrings.asset_info_inverter_mode_v_f);
		put("Vector Control", ReplacementStrings.asset_info_inverter_mode_vector);

		put("Gear Box", ReplacementStrings.onboarding_options_gearbox);
		put("Coupling", ReplacementStrings.onboarding_options_coupling);
		put("Pillow Block Bearing", ReplacementStrings.onboarding_options_pillow_block_bearing);
		put("Other Non-Rotating", ReplacementStrings.onboarding_options_other_non_rotating);
		put("Other Rotating", ReplacementStrings.onboarding_options_other_rotating);

		put("Lifting", ReplacementStrings.onboarding_options_lifting);
		put("Conveyor", ReplacementStrings.onboarding_options_conveyor);
		put("DriveRoller", ReplacementStrings.onboarding_options_drive_roller);
		put("Belt", ReplacementStrings.onboarding_options_belt);
		put("Other Transmission", ReplacementStrings.onboarding_options_other_transmission);
		put("Other Application", ReplacementStrings.onboarding_options_other_application);
	}};

	/**
	 * The agent and motor option paths are their replacement paths below with '/options' added.
	 */
	public static final String MSPH_BOX_REPLACEMENT_REASON_ENDPOINT = "/registration/api/replace/agent/options";
	public static final String MSPH_MOTOR_REPLACEMENT_REASON_ENDPOINT = "/registration/api/replace/motor/options";
	public static final String MSPH_ASSET_REPLACEMENT_REASON_ENDPOINT = "/registration/api/replace/equipment/options";
	public static final String MSPH_BOX_REPLACEMENT_ENDPOINT = "/registration/api/replace/agent";
	public static final String MSPH_MOTOR_REPLACEMENT_ENDPOINT = "/registration/api/replace/motor";
	public static final String MSPH_GVS_REPLACEMENT_ENDPOINT = "/registration/api/replace/genericVibrationMonitoring";

	public static final String MSPH_ONBOARDING_DIGITAL_TWIN_ENDPOINT = "/Iqdigitaltwin/v2/machine";
	public static final String MSPH_SPECIFIC_ASSET_DATA_ENDPOINT = "/InstanceManagement/api/v2/Instances";
}
