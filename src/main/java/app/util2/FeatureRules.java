/*
 * Gates features on the connected BLE device's API version and, for some features, on whether the
 * user is logged in. Each FeatureRule adds itself to the shared static list when it is built, so
 * the constants at the bottom join that list in declaration order when the class loads. isAllowed
 * reads the device stored by setBleManager, so setBleManager must be called before any check.
 */
package app.util2;

import com.siemens.lib_ble_v2.BleDevice;

import java.util.ArrayList;
import java.util.List;

public abstract class FeatureRules {

    private static final String TAG = FeatureRules.class.getSimpleName();
    private static BleDevice BleDevice_bleManager;
    /**
     * A raw list that receives every FeatureRule ever constructed, in construction order.
     */
    private static List rules = new ArrayList();

    /**
     * An inclusive integer range in which NOT_DEFINED (-1) leaves a bound open.
     */
    private static class IntRange {

        private static final String TAG = "a$b";
        public static final int NOT_DEFINED = -1;
        private int min;
        private int max;
        private List allowedValues;

        public IntRange(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * The list branch is taken only when allowedValues is non-null and both bounds are open.
         */
        public boolean inRange(int value) {
            boolean output;
            if (allowedValues != null && min == NOT_DEFINED && this.max == NOT_DEFINED) {
                output = allowedValues.contains(value);
            } else {
                // Because && binds tighter than ||, the three clauses cover an open max, an open
                // min and a closed range. Examples: (3, open) admits 5 but not 2; (0, 2) admits 2
                // but not 3; (2, 2) admits only 2. With both bounds open and no list, every value
                // passes.
                output = value >= min && max == NOT_DEFINED ||
                        value <= max && min == NOT_DEFINED ||
                        value >= min && value <= max;
            }

            return output;
        }

    }


    public static class FeatureRule {

        private IntRange range;
        private boolean enabled;

        public FeatureRule(IntRange range, boolean enabled) {
            this.range = range;
            this.enabled = enabled;
            rules.add(this);
        }

        public boolean isAllowed() {
            // When enabled is true the user must be logged in; when it is false the login state is
            // ignored. The API version is checked in both cases and is read from the device on
            // each call.
            return (enabled && BleDevice_bleManager.isLoggedIn() || !enabled) &&
                    range.inRange(FeatureRules.BleDevice_bleManager.getVersion().getApiVersion());
        }

    }

    /**
     * Replaces the device that every rule reads; a null device makes later isAllowed calls throw.
     */
    public static void setBleManager(BleDevice BleDevice) {
        FeatureRules.BleDevice_bleManager = BleDevice;

    }


    /**
     * Built and registered in this order when the class loads; the range and the login requirement
     * are fixed for the life of the process.
     */
    public static final FeatureRules.FeatureRule
            gateFalseOpen1 = new FeatureRule(new IntRange(0, IntRange.NOT_DEFINED), false),

            gateFalseOpen2 = new FeatureRule(new IntRange(0, IntRange.NOT_DEFINED), false),
            gateTrueOpen1 = new FeatureRule(new IntRange(0, IntRange.NOT_DEFINED), true),
            gateTrueOpen2 = new FeatureRule(new IntRange(0, IntRange.NOT_DEFINED), true),

            gateMinThree1 = new FeatureRule(new IntRange(3, IntRange.NOT_DEFINED), true),
            gateMaxTwo1 = new FeatureRule(new IntRange(0, 2), true),
            gateMinThree2 = new FeatureRule(new IntRange(3, IntRange.NOT_DEFINED), true),
            gateMinThree3 = new FeatureRule(new IntRange(3, IntRange.NOT_DEFINED), true),
            gateMinThree4 = new FeatureRule(new IntRange(3, IntRange.NOT_DEFINED), true),
            gateMaxOne1 = new FeatureRule(new IntRange(0, 1), true),
            gateMinThree5 = new FeatureRule(new IntRange(3, IntRange.NOT_DEFINED), true),
            gateMinThree6 = new FeatureRule(new IntRange(3, IntRange.NOT_DEFINED), true),
            gateRangeTwo1 = new FeatureRule(new IntRange(2, 2), true),
            gateMaxTwo2 = new FeatureRule(new IntRange(0, 2), true),
            gateMaxOne2 = new FeatureRule(new IntRange(0, 1), true),

            gateFalseOpen3 = new FeatureRule(new IntRange(0, IntRange.NOT_DEFINED), false),
            gateFalseFrom1 = new FeatureRule(new IntRange(1, IntRange.NOT_DEFINED), false),
            gateTrueOpen3 = new FeatureRule(new IntRange(0, IntRange.NOT_DEFINED), true),
            gateTrueFrom1 = new FeatureRule(new IntRange(1, IntRange.NOT_DEFINED), true),
            gateTrueOpen4 = new FeatureRule(new IntRange(0, IntRange.NOT_DEFINED), true),
            gateTrueOpen5 = new FeatureRule(new IntRange(0, IntRange.NOT_DEFINED), true),

            gateFalseOpen4 = new FeatureRule(new IntRange(0, IntRange.NOT_DEFINED), false),

            gateTrueOpen6 = new FeatureRule(new IntRange(0, IntRange.NOT_DEFINED), true),

            gateTrueOpen7 = new FeatureRule(new IntRange(0, IntRange.NOT_DEFINED), true),
            gateMaxTwo3 = new FeatureRule(new IntRange(0, 2), true),
            gateTrueOpen8 = new FeatureRule(new IntRange(0, IntRange.NOT_DEFINED), true),
            gateTrueFrom2 = new FeatureRule(new IntRange(1, IntRange.NOT_DEFINED), true),
            gateTrueOpen9 = new FeatureRule(new IntRange(0, IntRange.NOT_DEFINED), true),
            gateTrueOpen10 = new FeatureRule(new IntRange(0, IntRange.NOT_DEFINED), true),
            gateTrueOpen11 = new FeatureRule(new IntRange(0, IntRange.NOT_DEFINED), true),
            gateTrueOpen12 = new FeatureRule(new IntRange(0, IntRange.NOT_DEFINED), true),
            gateTrueMinTwo = new FeatureRule(new IntRange(2, IntRange.NOT_DEFINED), true),
            gateTrueOpen13 = new FeatureRule(new IntRange(0, IntRange.NOT_DEFINED), true),
            gateMinThree7 = new FeatureRule(new IntRange(3, IntRange.NOT_DEFINED), true),
            // replacing a module is a cloud wizard like commissioning: API 3 and above, logged in
            gateReplaceModule = new FeatureRule(new IntRange(3, IntRange.NOT_DEFINED), true),
            // the asset name comes from the On_Board group, read from API 2 on like Asset Info
            gateAssetName = new FeatureRule(new IntRange(2, IntRange.NOT_DEFINED), true);
}
