/*
 * Shared static constants for the BLE layer: GATT service and characteristic UUIDs, JSON keys for
 * credentials and onboarding, operation timeouts, default motor parameters and a list of log
 * entries.
 */
package com.siemens.lib_ble_v2;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.simple.JSONObject;
import log.LogEntry;

public abstract class BleConstants {

    /**
     * Tail of the Bluetooth base UUID; prefixing a 16-bit assigned number written as eight hex
     * digits yields the full 128-bit UUID, so "00001800" gives Generic Access.
     */
    public static final String BASE_UUID = "-0000-1000-8000-00805F9B34FB";
    public static final UUID DEVICE_INFO_SERVICE_ATTR = UUID.fromString("00001801" + BASE_UUID);
    public static final UUID GENERIC_ACCESS_SERVICE = UUID.fromString("00001800" + BASE_UUID);
    public static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a" + BASE_UUID);

    /**
     * Custom 128-bit family: the service and its read, write and notify characteristics differ
     * only in the last two digits of the first group, f0 to f3.
     */
    public static final String BASE_UUID_POSTFIX = "-f44c-11e6-9598-0800200c9a66";
    public static final UUID SERVICE_UUID = UUID.fromString("5c2613f0" + BASE_UUID_POSTFIX);
    public static final UUID WRITE_CHARACTERISTIC = UUID.fromString("5c2613f2" + BASE_UUID_POSTFIX);
    public static final UUID READ_CHARACTERISTIC = UUID.fromString("5c2613f1" + BASE_UUID_POSTFIX);
    public static final UUID NOTIFY_CHARACTERISTIC = UUID.fromString("5c2613f3" + BASE_UUID_POSTFIX);

    public static final UUID CUSTOM_SERVICE_2222 = UUID.fromString("00002222" + BASE_UUID);
    public static final UUID SERVICE_CHANGED = UUID.fromString("00002A05" + BASE_UUID);

    /**
     * Standard Device Information characteristics, 0x2A23 to 0x2A29.
     */
    public static final UUID MANUFACTURER_NAME = UUID.fromString("00002A29" + BASE_UUID);    // MANUFACTURER_NAME Char
    public static final UUID MODEL_NUMBER = UUID.fromString("00002A24" + BASE_UUID);         // MODEL_NUMBER Char
    public static final UUID SERIAL_NUMBER = UUID.fromString("00002A25" + BASE_UUID);
    public static final UUID HARDWARE_REVISION = UUID.fromString("00002A27" + BASE_UUID);
    public static final UUID FIRMWARE_REVISION = UUID.fromString("00002A26" + BASE_UUID);
    public static final UUID SOFTWARE_REVISION = UUID.fromString("00002A28" + BASE_UUID);
    public static final UUID SYSTEM_ID = UUID.fromString("00002A23" + BASE_UUID);

    /**
     * Standard Generic Access characteristics, 0x2A00 to 0x2A04.
     */
    public static final UUID DEVICE_NAME = UUID.fromString("00002A00" + BASE_UUID);
    public static final UUID APPEARANCE = UUID.fromString("00002A01" + BASE_UUID);
    public static final UUID PERIPHERAL_PRIVACY = UUID.fromString("00002A02" + BASE_UUID);
    public static final UUID RECONNECTION_ADDRESS = UUID.fromString("00002A03" + BASE_UUID);
    public static final UUID PERIPHERAL_PREFERRED_CONNECTION = UUID.fromString("00002A04" + BASE_UUID);

    /**
     * Standard Client Characteristic Configuration descriptor, which a client writes to enable
     * notifications or indications; UUID.fromString ignores case, so this equals the BASE_UUID
     * form.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    /**
     * Keys for Wi-Fi and box credentials inside JSON payloads.
     */
    public static final String JSON_KEY_WIFI_PASSWORD = "wifipw";
    public static final String JSON_KEY_BOX_USERNAME = "user";
    public static final String JSON_KEY_BOX_PASSWORD = "password";
    /**
     * Matches the wire name of BleCommand.On_Board.
     */
    public static final String ONBOARDING_DATA_KEY_ONBOARD = "On_Board";
    /**
     * Field names expected in onboarding data JSON.
     */
    public static final String ONBOARDING_DATA_KEY_BASEURL = "baseUrl";
    public static final String ONBOARDING_DATA_KEY_ONBOARD_URL = "registrationUrl";
    public static final String ONBOARDING_DATA_KEY_TENANT = "tenant";
    public static final String ONBOARDING_DATA_KEY_IAT = "iat";
    public static final String ONBOARDING_DATA_KEY_CCP = "clientCredentialProfile";
    public static final String ONBOARDING_DATA_KEY_EXCHANGEURL = "simoticsConnectManagementUrl";
    public static final String ONBOARDING_DATA_KEY_CLIENT_ID = "clientId";
    public static final String ONBOARDING_DATA_KEY_CLIENT_NAME = "assetName";
    public static final String ONBOARDING_DATA_KEY_DEVICE_ID = "deviceId";


    /**
     * Per-operation timeout values: firmware download has the longest, and the quick user-data,
     * battery and blink commands share the shortest.
     */
    public static final int TIMEOUT_BOX_LOGIN = 10000;
    public static final int TIMEOUT_DATA_PAGE = 15000;
    public static final int TIMEOUT_GET_VISIBLE_WIFI = 30000;
    public static final int TIMEOUT_SET_WIFI = 40000;
    public static final int TIMEOUT_FW_UPDATE = 100000;
    public static final int TIMEOUT_FW_INSTALL = 60000;
    public static final int TIMEOUT_RES_USERDATA = 5000;
    public static final int TIMEOUT_BATT_REPL = 5000;
    public static final int TIMEOUT_BLINK = 5000;
    public static final int TIMEOUT_FAC_RES = 20000;
    public static final int TIMEOUT_MSPH_SYNC = 60000;
    public static final int TIMEOUT_ONBOARD = 60000;
    public static final int TIMEOUT_OFFBOARDING = 10000;

    /**
     * Eight values that feed Par.P1 to Par.P8 below; the last three equal GVS_PAR_6 to GVS_PAR_8.
     * The array must stay declared above MOTOR_DEFAULTS, because static fields initialise in
     * textual order and the loop there reads it.
     */
    public static final double[] DEFAULT_MOTOR_PARAMS = {66.0, 1.67, 1.05, 1.3, 0.005, 71.123001, 86.456001, 83.789001};
    public static final double GVS_PAR_6 = 71.123001;
    public static final double GVS_PAR_7 = 86.456001;
    public static final double GVS_PAR_8 = 83.789001;
    /**
     * json-simple's JSONObject is a HashMap, so serialised key order is not the insertion order;
     * every value is stored as a string.
     */
    public static final JSONObject MOTOR_DEFAULTS = new JSONObject() {   // new JSONObject block executes setup at construction time
        {
            put("OperatingMode", "1");
            put("RatedCurrent", "365.0");
            put("PowerFactor", "0.8");
            put("RatedFrequency", "50");
            put("RatedPower", "200.0");
            put("RatedSpeed", "992.0");
            put("Voltage", "400.0");
            put("Connection", "D");
            put("NominalEfficiency", "97.0");
            for (int i = 0; i < 8; i++) {   // Par.P1 - Par.P8
                // String concatenation uses Double.toString, so 66.0 becomes "66.0" and 0.005
                // becomes "0.005"; the bound 8 must match the array length.
                put("Par.P" + (i + 1), "" + DEFAULT_MOTOR_PARAMS[i]);
            }
            put("Cal.PolePairNumber", "3");
            put("Cal.Frequency", "50.0");
            put("Cal.Connection", "D");
            put("Cal.Voltage", "400.0");
        }
    };

    /**
     * Raw, mutable list of LogEntry values built once in the static block below; each entry is
     * made from three ints.
     */
    public static List ERROR_CODES = new ArrayList<>();

    static {
        ERROR_CODES.add(new LogEntry(8, 3, 260));
        ERROR_CODES.add(new LogEntry(8, 3, 261));
        ERROR_CODES.add(new LogEntry(9, 3, -12008));
        ERROR_CODES.add(new LogEntry(9, 3, -12001));
        ERROR_CODES.add(new LogEntry(9, 3, -12009));
        ERROR_CODES.add(new LogEntry(9, 3, 1));
        ERROR_CODES.add(new LogEntry(9, 3, 3));
        ERROR_CODES.add(new LogEntry(9, 3, 4));
        ERROR_CODES.add(new LogEntry(9, 3, 15));
        ERROR_CODES.add(new LogEntry(9, 3, 20));
        ERROR_CODES.add(new LogEntry(9, 3, 22));
        ERROR_CODES.add(new LogEntry(9, 3, 23));
        ERROR_CODES.add(new LogEntry(9, 3, 24));
        ERROR_CODES.add(new LogEntry(9, 3, 25));
        ERROR_CODES.add(new LogEntry(9, 3, 26));
        ERROR_CODES.add(new LogEntry(9, 3, 27));
        ERROR_CODES.add(new LogEntry(9, 3, 28));
        ERROR_CODES.add(new LogEntry(9, 3, 29));
        ERROR_CODES.add(new LogEntry(9, 3, 30));
        ERROR_CODES.add(new LogEntry(9, 3, 33));
        ERROR_CODES.add(new LogEntry(9, 3, 37));
        ERROR_CODES.add(new LogEntry(9, 3, 38));
        ERROR_CODES.add(new LogEntry(9, 3, 39));
        ERROR_CODES.add(new LogEntry(8, 3, 0));
        ERROR_CODES.add(new LogEntry(8, 1073741826, 1024));
        ERROR_CODES.add(new LogEntry(8, 3, 0));
        ERROR_CODES.add(new LogEntry(9, 4, 24));
    }

}
