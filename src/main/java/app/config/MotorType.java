/*
 * Maps application names to motor types, each carrying the drawable resource id of its icon.
 * Compressor, pump and fan have their own icons, and the other four share the default icon.
 */
package app.config;

import com.siemens.configapp.R;

public enum MotorType {

    COMPRESSOR(R.drawable.ic_kompressor),
    PUMP(R.drawable.ic_pumpe),
    FAN(R.drawable.ic_luefter),
    CONVEYOR(R.drawable.motor_default_icon),
    LIFTING(R.drawable.motor_default_icon),
    DRIVEROLLER(R.drawable.motor_default_icon),
    OTHER(R.drawable.motor_default_icon);

    public final static String TAG = MotorType.class.getSimpleName();

    /**
     * Motor type icon resource id
     */
    int iconRes;

    MotorType(int iconRes) {
        this.iconRes = iconRes;
    }

    /**
     * Matching is exact and case-sensitive: "Pump" gives PUMP, but "pump" gives null. A null or
     * unknown name also returns null, so callers must handle that result.
     */
    public static MotorType fromName(String application) {
        if (application == null) {
            return null;
        }
        switch (application) {
            case "Compressor":
                return COMPRESSOR;
            case "Pump":
                return PUMP;
            case "Fan":
                return FAN;
            case "Conveyor":
                return CONVEYOR;
            case "Lifting":
                return LIFTING;
            case "DriveRoller":
                return DRIVEROLLER;
            case "Other":
                return OTHER;
            default:
                return null;
        }
    }

    public int getIconRes() {
        return iconRes;
    }
}
