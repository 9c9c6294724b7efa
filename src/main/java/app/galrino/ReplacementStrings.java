/*
 * Gathers string resource ids for cloud labels into one constants holder. Each constant is set
 * from the R.string id of the same name, so callers can pass it to Context.getString or
 * TextView.setText(int) without naming R. The class has no state and cannot be instantiated, so it
 * acts only as a namespace.
 */
package app.galrino;

import com.siemens.configapp.R;

/**
 * String resource ids of the cloud labels (option names, replacement reasons, twin creation
 * errors), under the names their callers use.
 */
public final class ReplacementStrings {

	/**
	 * Labels for the two inverter modes; the text is resolved through the resource system, so
	 * localized variants apply where the resources provide them.
	 */
	public static final int asset_info_inverter_mode_v_f = R.string.asset_info_inverter_mode_v_f;
	public static final int asset_info_inverter_mode_vector = R.string.asset_info_inverter_mode_vector;
	/**
	 * Onboarding option names, in alphabetical order of name. Each new constant needs a string
	 * resource of the same name, or R.string has no such field and this line does not compile.
	 */
	public static final int onboarding_options_belt = R.string.onboarding_options_belt;
	public static final int onboarding_options_compressor = R.string.onboarding_options_compressor;
	public static final int onboarding_options_conveyor = R.string.onboarding_options_conveyor;
	public static final int onboarding_options_coupling = R.string.onboarding_options_coupling;
	public static final int onboarding_options_dol = R.string.onboarding_options_dol;
	public static final int onboarding_options_drive_roller = R.string.onboarding_options_drive_roller;
	public static final int onboarding_options_fan = R.string.onboarding_options_fan;
	public static final int onboarding_options_gearbox = R.string.onboarding_options_gearbox;
	public static final int onboarding_options_lifting = R.string.onboarding_options_lifting;
	/**
	 * The plain "other" entry and its application, non-rotating, rotating and transmission
	 * variants are separate ids, so each can have its own text.
	 */
	public static final int onboarding_options_other = R.string.onboarding_options_other;
	public static final int onboarding_options_other_application = R.string.onboarding_options_other_application;
	public static final int onboarding_options_other_non_rotating = R.string.onboarding_options_other_non_rotating;
	public static final int onboarding_options_other_rotating = R.string.onboarding_options_other_rotating;
	public static final int onboarding_options_other_transmission = R.string.onboarding_options_other_transmission;
	public static final int onboarding_options_pillow_block_bearing = R.string.onboarding_options_pillow_block_bearing;
	public static final int onboarding_options_pump = R.string.onboarding_options_pump;
	public static final int onboarding_options_vsd = R.string.onboarding_options_vsd;
	/**
	 * Reasons for replacing an asset. Each constant name is copied exactly from its resource name
	 * as declared in R.string.
	 */
	public static final int replace_asset_reason_drop_in_speed = R.string.replace_asset_reason_drop_in_speed;
	public static final int replace_asset_reason_excessive_vibration = R.string.replace_asset_reason_excessive_vibration;
	public static final int replace_asset_reason_imbalance_of_preassure = R.string.replace_asset_reason_imbalance_of_preassure;
	public static final int replace_asset_reason_leakage = R.string.replace_asset_reason_leakage;
	public static final int replace_asset_reason_movement_difficulty = R.string.replace_asset_reason_movement_difficulty;
	public static final int replace_asset_reason_other = R.string.replace_asset_reason_other;
	public static final int replace_asset_reason_overheatin = R.string.replace_asset_reason_overheatin;
	public static final int replace_asset_reason_rotating_parts_not_moving = R.string.replace_asset_reason_rotating_parts_not_moving;
	public static final int replace_asset_reason_unusua_noises = R.string.replace_asset_reason_unusua_noises;
	public static final int replace_asset_reason_visible_deformation = R.string.replace_asset_reason_visible_deformation;
	/**
	 * Reasons for replacing a box: four ids, one of them a catch-all other.
	 */
	public static final int replace_box_reason_electrical_defect = R.string.replace_box_reason_electrical_defect;
	public static final int replace_box_reason_mechanical_damage = R.string.replace_box_reason_mechanical_damage;
	public static final int replace_box_reason_other = R.string.replace_box_reason_other;
	public static final int replace_box_reason_upgrade_to_new_type = R.string.replace_box_reason_upgrade_to_new_type;
	/**
	 * Reasons for replacing a motor, which also include an other entry.
	 */
	public static final int replace_motor_reason_bearing_damage = R.string.replace_motor_reason_bearing_damage;
	public static final int replace_motor_reason_fan_defect = R.string.replace_motor_reason_fan_defect;
	public static final int replace_motor_reason_other = R.string.replace_motor_reason_other;
	public static final int replace_motor_reason_winding_defect = R.string.replace_motor_reason_winding_defect;
	/**
	 * Five error message ids of the wizard fragment, one for each named creation failure.
	 */
	public static final int wizard_fragment_misavia_creation_error_calc_error = R.string.wizard_fragment_misavia_creation_error_calc_error;
	public static final int wizard_fragment_misavia_creation_error_inconsistent_op = R.string.wizard_fragment_misavia_creation_error_inconsistent_op;
	public static final int wizard_fragment_misavia_creation_error_op_plauscheck_failed = R.string.wizard_fragment_misavia_creation_error_op_plauscheck_failed;
	public static final int wizard_fragment_misavia_creation_error_wrong_ef = R.string.wizard_fragment_misavia_creation_error_wrong_ef;
	public static final int wizard_fragment_misavia_creation_error_wrong_pf = R.string.wizard_fragment_misavia_creation_error_wrong_pf;

	/**
	 * Private, so the class cannot be instantiated from outside and is used only through its
	 * static fields.
	 */
	private ReplacementStrings() {
	}
}
