/*
 * Checks when a motor's electrical operating point counts as complete, and that a twin built from
 * JSON with no general data keeps a serial number set on it later.
 */
package app.motor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MotorDataTest {

    /**
     * Starts from the default point and fixes speed and current, so each case differs only in
     * voltage, connection, power, cos phi or efficiency.
     */
    static MotorData.ElectricalPoint point(String volt, String connection, String power, double cosPhi, String efficiency) {
        MotorData.ElectricalPoint p = MotorData.ElectricalPoint.createDefault();
        p.getVoltage().value = volt;
        p.setConnection(connection);
        p.getOutputPower().value = power;
        p.getSpeed().value = "1460";
        p.getCurrent().value = "28.5";
        p.setPowerFactor(cosPhi);
        p.getEfficiency().value = efficiency;
        return p;
    }

    /** A point is complete (no warning, Next allowed) with cos phi in (0.01, 1) or efficiency in (0.01, 100). */
    @Test
    public void operatingPointValidity() {
        assertFalse(MotorData.ElectricalPoint.createDefault().isValid());
        assertTrue(point("400", "D", "15", 0.85, "").isValid());
        assertTrue(point("400", "Y", "15", 0, "89.4").isValid());
        // Cos phi 0 and efficiency 150 leave neither value in range, so the point fails.
        assertFalse(point("400", "D", "15", 0, "150").isValid());
        assertFalse(point("400", "D", "15", 1.2, "").isValid());
        // This fails on the voltage alone, because its cos phi of 0.85 passes in the line above.
        assertFalse(point("14000", "D", "15", 0.85, "").isValid());
        assertFalse(point("400", "X", "15", 0.85, "").isValid());
        assertFalse(point("400", "D", "", 0.85, "").isValid());
    }

    /** A cloud twin without general data takes the serial number it is given. */
    @Test
    public void serialNumberOfATwinWithoutGeneralData() {
        // The JSON carries only the two flags, so the twin has no general data block when the
        // serial number is set.
        MotorData twin = new MotorData("{\"isTemplate\":true,\"passedPlausibilityCheck\":true}");
        twin.setSerialNumber("M24-778812");
        assertEquals("M24-778812", twin.getSerialNumber());
    }
}
