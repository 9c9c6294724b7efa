/*
 * Serializes a motor replacement report as flat JSON. It combines the agent asset id, the chosen
 * reason, the catalog indexes and the motor identity, together with protocol and firmware
 * versions. toJson dereferences reason and motor, so both must be set before it is called. Unlike
 * asset registration, nothing here turns on VSD implicitly, so setVsdOperation(true) must be
 * called for the VSD fields to appear.
 */
package app.motor;

import org.json.simple.JSONObject;

public class MotorReplacementReport extends ProtocolRequest {

    private String agentAssetId;
    private String comment;
    private MotorReplacementReason reason;
    private int applicationIndex;
    private int operatingModeIndex;
    private int electricalDataIndex;
    private boolean vsdOperation;
    /**
     * This stays -1 unless it is set, and it is sent whenever vsdOperation is true.
     */
    private int vsdOperatingModeIndex = -1;
    private double inverterInputVoltage;

    private MotorData motor;

    public String getComment() {
        return comment;
    }

    public int getElectricalDataIndex() {
        return electricalDataIndex;
    }

    public int getOperatingModeIndex() {
        return operatingModeIndex;
    }

    public MotorReplacementReason getReason() {
        return reason;
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("agentAssetId", agentAssetId);
        // A null comment is still written, as a JSON null value.
        jsonObject.put("comment", comment);
        jsonObject.put("reasonIndex", reason.getIndex());
        jsonObject.put("operatingModeIndex", operatingModeIndex);
        jsonObject.put("applicationIndex", applicationIndex);
        jsonObject.put("serialNumber",  motor.getSerialNumber());
        jsonObject.put("manufacturerProductNumber",  motor.getManufacturerProductNumber());
        jsonObject.put("motorVersion",  motor.getMotorVersion());
        jsonObject.put("electricalDataIndex", electricalDataIndex);

        jsonObject.put("onboardingProtocolVersion", 7);
        // The firmware version is sent as a string here through concatenation, so version 3
        // becomes "3".
        jsonObject.put("firmwareProtocolVersion", "" + firmwareProtocolVersion);


        // The VSD fields go at the top level of the object, not in a nested block. Setting only
        // the inverter voltage does not include them.
        if(vsdOperation) {
            jsonObject.put("vsdOperatingModeIndex", vsdOperatingModeIndex);
            jsonObject.put("inverterInputVoltage", inverterInputVoltage);
        }
        return jsonObject.toJSONString();
    }

    public MotorData getMotor() {
        return motor;
    }

    public void setApplicationIndex(int applicationIndex) {
        this.applicationIndex = applicationIndex;
    }

    public void setAgentAssetId(String agentAssetId) {
        this.agentAssetId = agentAssetId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setElectricalDataIndex(int electricalDataIndex) {
        this.electricalDataIndex = electricalDataIndex;
    }

    public void setInverterInputVoltage(double inverterInputVoltage) {
        this.inverterInputVoltage = inverterInputVoltage;
    }

    public void setOperatingModeIndex(int operatingModeIndex) {
        this.operatingModeIndex = operatingModeIndex;
    }

    public void setReason(MotorReplacementReason reason) {
        this.reason = reason;
    }

    public void setMotor(MotorData motor) {
        this.motor = motor;
    }

    public void setVsdOperation(boolean vsdOperation) {
        this.vsdOperation = vsdOperation;
    }

    public void setVsdOperatingModeIndex(int vsdOperatingModeIndex) {
        this.vsdOperatingModeIndex = vsdOperatingModeIndex;
    }
}
