/*
 * Holds one visible Wi-Fi network (SSID, encryption label, signal strength and a checked flag) and
 * parses the device's network list into such entries. parseWifiList picks the format by box
 * version: before version 5 a streaming JsonReader walks repeated "wlan" objects, and from 5 on
 * json-simple reads an array under the getVisWf command name. Both paths drop entries whose rssi
 * is missing or empty, and caught parse errors return the list built so far.
 */
package com.siemens.lib_ble_v2;

import android.util.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.json.simple.parser.JSONParser;

public class WifiInfo2 {

    private static final String TAG = "a0";

    private String ssid;

    private String encryption;
    private int rssi;
    /**
     * Starts false and changes only through setChecked; parsing never sets it.
     */
    private boolean checked = false;

    public static List parseWifiList(String str, int boxVersion) {
        WifiInfo2 wifiInfo = null;
        List list = new ArrayList();

        // older boxes send nested "wlan" objects, newer ones an array under the getVisWf key
        if (boxVersion < 5) {

            // Expects {"<any key>": {"wlan": {...}, "wlan": {...}, ...}}; the outer key name is
            // read and ignored, and the streaming reader allows the repeated "wlan" keys.
            JsonReader jsonReader = new JsonReader(new StringReader(str));
            try {
                jsonReader.beginObject();
                jsonReader.nextName();
                jsonReader.beginObject();

                // Stops at the first key other than "wlan"; nextName has already consumed that
                // key, so its value is the first thing skipped afterwards.
                while (jsonReader.hasNext() && jsonReader.nextName().equals("wlan")) {
                    jsonReader.beginObject();
                    wifiInfo = new WifiInfo2();

                    while (jsonReader.hasNext()) {
                        String nextName = jsonReader.nextName();
                        switch (nextName) {
                            case "ssid":
                                String ssidValue = jsonReader.nextString();
                                if (wifiInfo != null) {
                                    wifiInfo.ssid = ssidValue;
                                    new StringBuilder().append("ssid: ").append(wifiInfo.getRssi());
                                }
                                break;
                            case "enc":
                                String encValue = jsonReader.nextString();
                                if (wifiInfo != null) {
                                    wifiInfo.encryption = encValue;
                                    new StringBuilder().append("encryption: ").append(wifiInfo.getEncryption());
                                }
                                break;
                            case "rssi":
                                // nextString also accepts a bare JSON number and returns its text,
                                // so "rssi": -67 and "rssi": "-67" both give -67; a non-numeric
                                // string throws NumberFormatException, which is not caught here.
                                String nextString = jsonReader.nextString();
                                if (nextString == null || nextString.isEmpty()) {
                                    // Nulling the entry drops it, and later ssid or enc fields of
                                    // the same object are read but not stored because of their
                                    // null checks.
                                    wifiInfo = null;
                                } else {
                                    wifiInfo.rssi = Integer.parseInt(nextString);
                                    new StringBuilder().append("rssi: ").append(wifiInfo.getRssi());
                                }
                                break;
                            default:
                                jsonReader.skipValue();
                        }
                    }
                    jsonReader.endObject();
                    if (wifiInfo != null && !list.contains(wifiInfo)) {
                        list.add(wifiInfo);
                    }
                }
                // Entries after the stopping key are skipped so the inner object can be closed.
                while (jsonReader.hasNext()) {
                    jsonReader.skipValue();
                    if (jsonReader.hasNext()) jsonReader.nextName();
                }
                jsonReader.endObject();
                jsonReader.endObject();
                return list;

            } catch (IOException ioException) {
                // Malformed JSON raises an IOException subclass; the entries gathered before it
                // are still returned.
                ioException.printStackTrace();
                return list;
            }
        } else {
            try {
                JSONObject vwfObject = (JSONObject) new JSONParser().parse(str);

                // The array sits under the key "getVisWf", taken from the command's wire name.
                JSONArray visibleWifisArray = (JSONArray) vwfObject.get(BleCommand.getVisWf.getName());

                for (Object next : visibleWifisArray) {
                    wifiInfo = new WifiInfo2();
                    wifiInfo.encryption = (String) ((JSONObject) next).get("enc");
                    wifiInfo.ssid = (String) ((JSONObject) next).get("ssid");

                    // Here rssi must be a JSON string: json-simple returns a Long for a bare
                    // number, and this cast then throws ClassCastException.
                    String nextString = (String) ((JSONObject) next).get("rssi");
                    if (nextString == null || nextString.isEmpty()) {
                        wifiInfo = null;
                    } else {
                        wifiInfo.rssi = Integer.parseInt(nextString);
                    }

                    if (wifiInfo != null) {
                        list.add(wifiInfo);
                    }
                }
                return list;
            } catch (ParseException parseException) {
                // ParseException can only come from parse, before any entry is added, so this path
                // returns an empty list.
                parseException.printStackTrace();
            }
        }
        return list;
    }


    public String getEncryption() {
        return encryption;
    }

    public int getRssi() {
        return rssi;
    }

    public String getSsid() {
        return ssid;
    }

    public boolean isEncrypted() {
        // Every label other than "Open", in any case, counts as encrypted, so "OPEN" gives false
        // and "WPA2" gives true; encryption must be non-null.
        return !this.encryption.equalsIgnoreCase("Open");
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setEncryption(String str) {
        this.encryption = str;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setSsid(String str) {
        this.ssid = str;
    }

    @Override
    public String toString() {
        return "Wifi: SSID: " + this.ssid + ", Encryption: " + this.encryption + ", rssi: " + this.rssi;
    }
}
