/*
 * Assembles the asset onboarding request JSON. It draws on the site Asset, the MotorData and this
 * object's own indexes, speeds and VSD settings. toJson dereferences both site and motor, so both
 * must be set before it is called. Optional blocks appear only when their switch is on: the VSD
 * block when vsdOperation is set, and the equipment type and speeds when the site has generic
 * vibration monitoring. The order of setter calls matters only for the VSD flag.
 */
package app.motor;

import java.util.TimeZone;

import org.json.simple.JSONObject;

public class AssetRegistration extends ProtocolRequest {

    private Asset site;
    private String assetReference = null;
    private String serialNumber;
    private String comment = null;
    private int equipmentTypeIndex;
    /**
     * A value of -1 means no speed was given. toJson writes a speed only when it is 0 or more, so
     * 0 is still sent.
     */
    private float speed = -1;
    private float speedOut = -1f;
    private int applicationIndex;
    private boolean vsdOperation;
    /**
     * This stays -1 unless it is set, and it is written whenever the VSD block is written.
     */
    private int vsdOperatingModeIndex = -1;
    private double inverterInputVoltage;
    /**
     * This flag is read only by isVibrationMonitoring. The JSON flag comes from
     * site.isGenericVibrationMonitoring() instead.
     */
    private boolean vibrationMonitoring = false;

    private MotorData motor;


    public Asset getSite() {
        return site;
    }
    /**
     * @return the assetReference or null
     */
    public String getAssetReference() {
        return assetReference;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String toJson() {
        JSONObject requestJson = new JSONObject();
        //Asset data
        requestJson.put("assetName", site.getAssetName());
        requestJson.put("description", site.getDescription());
        JSONObject locationJson = new JSONObject();
        locationJson.put("countryCode", site.getCountry());
        locationJson.put("latitude", site.getLatitude());
        locationJson.put("longitude", site.getLongitude());
        locationJson.put("location", site.getStreetAddress());
        requestJson.put("location", locationJson);
        requestJson.put("operatingModeIndex", site.getOperatingModeIndex());

        // The onboarding protocol version is fixed at 7. The firmware version is inherited from
        // ProtocolRequest, stays 0 unless setFirmwareProtocolVersion was called, and is sent here
        // as a number.
        requestJson.put("onboardingProtocolVersion", 7);
        requestJson.put("firmwareProtocolVersion", firmwareProtocolVersion);
        // The time zone ID comes from the device default zone at the moment of serialization, not
        // from the site.
        requestJson.put("timezone", TimeZone.getDefault().getID());

        requestJson.put("agentSerialNumber", site.getAgentSerialNumber());
        requestJson.put("applicationIndex", applicationIndex);

        //DigitalTwinData
        JSONObject digitalTwinInfo = new JSONObject();
        digitalTwinInfo.put("serialNumber", motor.getSerialNumber());
        digitalTwinInfo.put("manufacturerProductNumber", motor.getManufacturerProductNumber());
        digitalTwinInfo.put("MotorVersion",  motor.getMotorVersion());
        digitalTwinInfo.put("electricalDataIndex", site.getElectricalDataIndex());
        requestJson.put("digitalTwinInfo", digitalTwinInfo);

        // Example: after setInverterInputVoltage(400) with no mode index set, the JSON holds
        // "VSDOperation":{"operatingModeIndex":-1,"inverterInputVoltage":400.0}.
        if(vsdOperation) {
            JSONObject vsdOperationData = new JSONObject();
            vsdOperationData.put("operatingModeIndex", vsdOperatingModeIndex);
            vsdOperationData.put("inverterInputVoltage", inverterInputVoltage);
            requestJson.put("VSDOperation", vsdOperationData);
        }

        requestJson.put("genericVibrationMonitoring", site.isGenericVibrationMonitoring());

        // Both this flag and the one written just above are read from the site, so they always
        // agree.
        if (site.isGenericVibrationMonitoring()) {
            requestJson.put("equipmentTypeIndex", equipmentTypeIndex);

            // Example: speed 1500 is written as 1500.0. The default of -1 omits the key, and so
            // does any negative value.
            if (speed >= 0) {
                requestJson.put("speed", speed);
            }
            if (speedOut >= 0) {
                requestJson.put("speedOut", speedOut);
            }

        }

        return requestJson.toJSONString();
    }

    public MotorData getMotor() {
        return motor;
    }

    /**
     * @return the comment or null
     */
    public String getComment() {
        return comment;
    }

    public boolean isVibrationMonitoring() {
        return vibrationMonitoring;
    }

    public boolean isGenericVibrationMonitoring() {
        // This check tolerates a null site, but toJson does not.
        return site == null? false : site.isGenericVibrationMonitoring();
    }

    public void setApplicationIndex(int applicationIndex) {
        this.applicationIndex = applicationIndex;
    }

    public void setSite(Asset site) {
        this.site = site;
    }

    public void setVibrationMonitoring(boolean vibrationMonitoring) {
        this.vibrationMonitoring = vibrationMonitoring;
    }

    public void setAssetReference(String assetReference) {
        this.assetReference = assetReference;
    }

    public void setEquipmentTypeIndex(int equipmentTypeIndex) {
        this.equipmentTypeIndex = equipmentTypeIndex;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setSpeedOut(float speedOut) {
        this.speedOut = speedOut;
    }

    public void setMotor(MotorData motor) {
        this.motor = motor;
    }

    /**
     * Calling setVsdOperation(false) after setInverterInputVoltage turns the VSD block off again,
     * so the last call wins.
     */
    public void setVsdOperation(boolean vsdOperation) {
        this.vsdOperation = vsdOperation;
    }

    // Setting the inverter input voltage also enables VSD operation
    public void setInverterInputVoltage(double inverterInputVoltage) {
        this.vsdOperation = true;
        this.inverterInputVoltage = inverterInputVoltage;
    }

    public void setVsdOperatingModeIndex(int vsdOperatingModeIndex) {
        this.vsdOperatingModeIndex = vsdOperatingModeIndex;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }
}
