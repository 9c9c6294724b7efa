/*
 * Holds one process-wide, mutable value for each device setting, tied to a JSON key, a command
 * group, a value type and an access mode. applyJsonResponse parses a device reply for one group
 * and stores each matching value through updateFromDevice. serializeGroup goes the other way and
 * builds a JSON object from one group's writable values. Enum constants are singletons, so value,
 * valid, userModified and listeners are shared by every caller; setValue marks a value as changed
 * by the user, a device update clears that mark, and resetAll wipes all of it. Listeners are
 * called synchronously on whichever thread performs the update.
 */
package com.siemens.lib_ble_v2;

import android.util.JsonReader;

import org.json.simple.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents the device parameters that the app is able to handle with.
 */
public enum DeviceParameter {

    // Factory setup group
    SERIAL_NUMBER("sernum", BleCommand.getFaSet, ValueType.STRING, AccessMode.READ_WRITE),
    MLFB("mlfb", BleCommand.getFaSet, ValueType.STRING, AccessMode.READ_WRITE),
    PROD_SITE("prodsite", BleCommand.getFaSet, ValueType.STRING, AccessMode.READ_WRITE),
    PROD_DATE("proddate", BleCommand.getFaSet, ValueType.STRING, AccessMode.READ_WRITE),
    BLE_MAC("macble", BleCommand.getFaSet, ValueType.STRING, AccessMode.READ_WRITE),
    WIFI_MAC("macwifi", BleCommand.getFaSet, ValueType.STRING, AccessMode.READ_WRITE),

    // System configuration group
    SYSTIME("systime", BleCommand.getSyCfg, ValueType.STRING, AccessMode.READ_WRITE),
    TIMEZONE("timezone", BleCommand.getSyCfg, ValueType.STRING, AccessMode.READ_WRITE),
    COUNTRYCODE("countrycode", BleCommand.getSyCfg, ValueType.STRING, AccessMode.READ_WRITE),
    BLE_NAME("blename", BleCommand.getSyCfg, ValueType.STRING, AccessMode.READ_WRITE),
    NTP_SERVER("ntpserver", BleCommand.getSyCfg, ValueType.STRING, AccessMode.READ_WRITE),
    POS_X("posx", BleCommand.getSyCfg, ValueType.STRING, AccessMode.READ_WRITE),
    POS_Y("posy", BleCommand.getSyCfg, ValueType.STRING, AccessMode.READ_WRITE),
    OPERATING_HOURS("operatinghours", BleCommand.getSyCfg, ValueType.STRING, AccessMode.READ_WRITE),
    BATT_LEVEL("battlevel", BleCommand.getSyCfg, ValueType.STRING, AccessMode.READ_WRITE),
    FW_VERSION("fwvers", BleCommand.getSyCfg, ValueType.STRING, AccessMode.READ_WRITE),

    // WiFi configuration group
    CURRENT_SSID("ssid", BleCommand.getWfCfg, ValueType.STRING, AccessMode.READ_WRITE),
    /**
     * Shares the key "password" with PASSWORD. Matching in applyJsonResponse also filters by group
     * name, so a getWfCfg reply only updates this constant and a getUsCfg reply only updates
     * PASSWORD.
     */
    CURRENT_PASSWORD("password", BleCommand.getWfCfg, ValueType.STRING, AccessMode.WRITE_ONLY),
    CLOUDSTATE("cloudstate", BleCommand.getWfCfg, ValueType.STRING, AccessMode.READ_WRITE),
    CURRENT_ENCRYPTION("encryption", BleCommand.getWfCfg, ValueType.STRING, AccessMode.READ_WRITE),

    // Sensor configuration group
    SENS_INTERVAL("sensinterv", BleCommand.getSeCfg, ValueType.STRING, AccessMode.READ_WRITE),
    SYNC_INTERVAL("syncinterv", BleCommand.getSeCfg, ValueType.STRING, AccessMode.READ_WRITE),
    /**
     * Keys are compared case-sensitively and as whole strings, so "batTimeLeft" must match the
     * device's JSON name exactly.
     */
    BAT_TIME_LEFT("batTimeLeft", BleCommand.getSeCfg, ValueType.STRING, AccessMode.READ_ONLY),

    // Engine Nameplate data
    MOTOR_SERIAL_NUMBER("SerialNumber", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    MOTOR_MLFB("MLFB", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    OPERATING_MODE("OperatingMode", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    VOLTAGE("Voltage", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    RATED_FREQ("RatedFrequency", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    CONNECTION("Connection", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    RATED_POWER("RatedPower", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    RATED_SPEED("RatedSpeed", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    RATED_CURRENT("RatedCurrent", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    POWER_FACTOR("PowerFactor", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    NOMINAL_EFFICIENCY("NominalEfficiency", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    /**
     * The dot is part of the literal JSON name; applyJsonResponse compares the whole name, so
     * "Cal.Voltage" is not treated as a nested path.
     */
    CAL_VOLTAGE("Cal.Voltage", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    CAL_FREQ("Cal.Frequency", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    CAL_CONNECTION("Cal.Connection", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    CAL_POLE_PAIR_NUMBER("Cal.PolePairNumber", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    PAR_P1("Par.P1", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    PAR_P2("Par.P2", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    PAR_P3("Par.P3", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    PAR_P4("Par.P4", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    PAR_P5("Par.P5", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    PAR_P6("Par.P6", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    PAR_P7("Par.P7", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),
    PAR_P8("Par.P8", BleCommand.getEnSet, ValueType.STRING, AccessMode.READ_WRITE),


    // User config group
    USERNAME("user", BleCommand.getUsCfg, ValueType.STRING, AccessMode.READ_WRITE),
    PASSWORD("password", BleCommand.getUsCfg, ValueType.STRING, AccessMode.WRITE_ONLY),
    USERTYPE("usertype", BleCommand.getUsCfg, ValueType.STRING, AccessMode.READ_ONLY),

    // onboarding request of information
    ASSET_NAME("assetName", BleCommand.On_Board, ValueType.STRING, AccessMode.READ_ONLY),
    /**
     * The device field read here is "clientId"; the constant name differs from the key.
     */
    ASSET_ID("clientId", BleCommand.On_Board, ValueType.STRING, AccessMode.READ_ONLY),
    TENANT("tenant", BleCommand.On_Board, ValueType.STRING, AccessMode.READ_ONLY),
    REGISTRATION_URL("registrationUrl", BleCommand.On_Board, ValueType.STRING, AccessMode.READ_ONLY);

    private static final String TAG = DeviceParameter.class.getSimpleName();

    /**
     * In applyJsonResponse, ValueType picks which typed JsonReader method reads the value; every
     * constant declared above uses STRING.
     */
    public enum ValueType {STRING, INTEGER, DOUBLE, BOOLEAN, LONG}
    /**
     * Only serializeGroup reads accessMode: READ_ONLY values are left out of outgoing JSON, while
     * WRITE_ONLY and READ_WRITE values are included.
     */
    public enum AccessMode {READ_WRITE, READ_ONLY, WRITE_ONLY}

    // type of value (String, Integer, ...)
    private ValueType valueType;
    // if user is allowed to modify the value or not
    private AccessMode accessMode;
    // group that the parameter belongs to
    private BleCommand group;
    // key of the parameter in the JSON data
    private String key;

    // parameter holds a value
    private boolean valid = false;

    // parametervalue (depends on valueType)
    private Object value;
    // indicates that the user modifed/written a value to the parameter
    private boolean userModified = false;

    /**
     * Stays null until the first addListener call. removeListener replaces the whole list, while
     * clear empties it in place.
     */
    private List<ValueListener> listeners;

    public interface ValueListener {
        public void onValueChanged(Object newValue);
    }

    /**
     * The argument named modifiable is stored as the access mode.
     */
    DeviceParameter(String key, BleCommand group, ValueType valueType, AccessMode modifiable) {
        this.key = key;
        this.group = group;
        this.valueType = valueType;
        accessMode = modifiable;
    }

    /**
     * Builds {"<gs name>":{key:value,...}} from every constant of the group that is not READ_ONLY.
     * Values never set are written as JSON null. For getUsCfg the inner object gets "user" and
     * "password" but not "usertype".
     */
    public static String serializeGroup(BleCommand gs) {


        JSONObject topLevelObj = new JSONObject();
        JSONObject innerObj = new JSONObject();

        for (DeviceParameter param : DeviceParameter.values()) {
            if (param.group.equals(gs))
                if (param.accessMode != AccessMode.READ_ONLY) {
                    innerObj.put(param.getKey(), param.getValue());
                }
        }

        topLevelObj.put(gs.getName(), innerObj);

        return topLevelObj.toJSONString();
    }

    /**
     * data must be a String of the form {"<name>":{key:value,...}}. The command argument, compared
     * with each group's name, decides which constants can match.
     */
    public static void applyJsonResponse(String command, Object data) {
        if (data == null) return;

        JsonReader reader = new JsonReader(new StringReader((String) data));

        try {
            // open API
            reader.beginObject();
            // The outer name is read and discarded without being checked against command.
            reader.nextName();
            // open command that was passed to this method
            reader.beginObject();

            while (reader.hasNext()) {
                String paramKey = reader.nextName();

                boolean isFound = false;

                // The scan continues after a match, and each match consumes one value from the
                // reader. So keys must stay unique within a group, or the reader would fall out of
                // step with the names.
                for (DeviceParameter param : DeviceParameter.values()) {
                    if (param.getGroup().getName().equals(command) &&
                            paramKey.equals(param.getKey())) {
                        isFound = true;

                        // For STRING, Android's nextString also accepts a JSON number and returns
                        // its text form, so a numeric value like 42 is stored as "42".
                        switch (param.getValueType()) {
                            case STRING:
                                param.updateFromDevice(reader.nextString());
                                break;
                            case LONG:
                                param.updateFromDevice(reader.nextLong());
                                break;
                            case DOUBLE:
                                param.updateFromDevice(reader.nextDouble());
                                break;
                            case BOOLEAN:
                                param.updateFromDevice(reader.nextBoolean());
                                break;
                            case INTEGER:
                                param.updateFromDevice(reader.nextInt());
                                break;
                            default:
                                reader.skipValue();
                                break;
                        }
                    }
                }

                // Skipping the value of an unknown key keeps the reader positioned on the next
                // name.
                if (!isFound) {
                    reader.skipValue();
                }
            }

            // close inner group and api finished
            reader.endObject();
            reader.endObject();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * clear also drops each parameter's listeners, so anything observing values has to register
     * again after a reset.
     */
    public static void resetAll() {
        for (DeviceParameter param : values()) {
            param.clear();
        }
    }

    /**
     * Device data always overwrites, even with an equal value, and clears userModified. Every
     * matching key in a reply therefore notifies the listeners.
     */
    private void updateFromDevice(Object value) {
        this.value = value;
        valid = true;
        userModified = false;

        if (listeners != null) {
            for (ValueListener listener : listeners) {
                if (listener != null) {
                    listener.onValueChanged(value);
                }
            }
        }
    }

    /**
     * Duplicates are detected with equals through contains, so registering the same listener twice
     * notifies it once.
     */
    public void addListener(ValueListener valueListener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        if (!listeners.contains(valueListener)) {
            listeners.add(valueListener);
        }
    }

    /**
     * Swaps in a copy without the listener, so a notification running on the Bluetooth thread
     * goes on over the old list.
     */
    public void removeListener(ValueListener valueListener) {
        if (listeners != null) {
            List<ValueListener> copy = new ArrayList<>(listeners);
            copy.remove(valueListener);
            listeners = copy;
        }
    }

    /**
     * Group of the parameter ... (sys,fa,sens,wifi)
     */
    public BleCommand getGroup() {
        return group;
    }

    public String getKey() {
        return key;
    }

    public ValueType getValueType() {
        return valueType;
    }

    /**
     * @return Raw value of the property from the device
     */
    public Object getValue() {
        return value;
    }

    /**
     * @return true if the property was modified by the user
     */
    public boolean isUserModified() {
        return userModified;
    }

    /**
     * @return true if the property holds a value and can be displayed
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * No listener is told about the reset, because the list is emptied before any notification
     * could run.
     */
    public void clear() {
        value = null;
        userModified = false;
        valid = false;
        if (listeners != null) {
            listeners.clear();
        }
    }

    /**
     * An equal non-null value returns early, leaving the flags unchanged and notifying nobody. For
     * example, with value "5", setValue("5") does nothing, while setValue("6") sets userModified
     * and notifies. With value null, setValue(null) still runs, marking the parameter valid and
     * user-modified.
     */
    public void setValue(Object value) {
        if (this.value != null && this.value.equals(value)) {
            return;
        }

        this.value = value;
        valid = true;
        userModified = true;

        if (listeners != null) {
            for (ValueListener listener : listeners) {
                if (listener != null) {
                    listener.onValueChanged(value);
                }
            }
        }
    }

    /**
     * Replays the current value to the listeners without touching any flag. Nothing fires while
     * valid is false, which is the state before any data arrives and after clear.
     */
    public void notifyListeners() {
        if (valid && listeners != null) {
            for (ValueListener listener : listeners) {
                if (listener != null) {
                    listener.onValueChanged(value);
                }
            }
        }
    }
}
