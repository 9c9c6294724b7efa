/*
 * Saves onboarding progress as one JSON array of per-device items under a single key of a private
 * preferences file, and tells from SessionManager's session URL and tenant name how the cloud
 * session was opened. loadOnboardingList parses the stored array into an OnboardingList, building
 * each OnboardingItem with fromJson; saveOnboardingList writes each item's toJson back as one
 * array, replacing what was stored. Each item carries its step as an OnboardingState, advanced
 * with nextState, and the text values collected along the way, kept non-null so they round-trip as
 * strings.
 */
package com.siemens.configapp.data;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.galrino.GalriNoConstants;
import app.galrino.SessionManager;

/**
 * Keeps the onboarding items of the older onboarding screen, one per device address, in the
 * shared preferences, and tells how the current cloud session was opened. The session itself is
 * held by SessionManager.
 */
public class OnboardingStore {

    /**
     * The file name and key of the one string that holds the whole list; loading and saving must
     * use the same pair.
     */
    private static final String PREFS_NAME = "com.siemens.configapp";
    private static final String PREF_KEY_ONBOARDING_LIST = "PREF_KEY_ONBOARDING_LIST";

    /**
     * 2 when the session was opened with a tenant name, 1 when it was opened with a whole URL,
     * 0 without a session.
     */
    public static int getLoginMethod() {
        String sessionUrl = SessionManager.getSessionUrl();
        if (sessionUrl == null) {
            return 0;
        }
        // A tenant login gives a session URL built from the tenant name and the default path
        // suffix, so a session URL equal to that rebuilt form counts as a tenant login and any
        // other URL as a login by URL.
        String tenantUrl = "https://" + SessionManager.getTenantName() + GalriNoConstants.DEFAULT_MSPH_PATH_SUFFIX;
        return sessionUrl.equals(tenantUrl) ? 2 : 1;
    }

    /**
     * The tenant name for a tenant login, otherwise the session URL.
     */
    public static String getLoginTarget() {
        // Method 0, no session, also takes the URL branch.
        return getLoginMethod() == 2 ? SessionManager.getTenantName() : SessionManager.getSessionUrl();
    }

    /**
     * An empty list when nothing is stored or the stored text cannot be read.
     */
    public static OnboardingList loadOnboardingList(Context context) {
        // The list is created first so every failure path still returns a list, never null.
        OnboardingList list = new OnboardingList();
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String text = prefs.getString(PREF_KEY_ONBOARDING_LIST, null);
        if (text == null) {
            return list;
        }
        try {
            // Parse errors, a top level that is not an array, and bad entries inside fromJson all
            // land in the catch below; items added before the failure stay in the returned list.
            JSONArray array = (JSONArray) new JSONParser().parse(text);
            for (Object o : array) {
                // Entries that are not objects are skipped.
                if (o instanceof JSONObject) {
                    list.add(OnboardingItem.fromJson((JSONObject) o));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * A null list stores nothing.
     */
    public static void saveOnboardingList(Context context, OnboardingList list) {
        if (list == null) {
            return;
        }
        JSONArray array = new JSONArray();
        // Every item is written, so saving a loaded list after one change rewrites the whole
        // stored array; apply commits the edit in the background.
        for (OnboardingItem item : list) {
            array.add(item.toJson());
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREF_KEY_ONBOARDING_LIST, array.toJSONString()).apply();
    }

    /**
     * Steps of one onboarding, in the order nextState() walks them.
     */
    public enum OnboardingState {
        /**
         * The order of these constants is the order of the steps, since nextState moves by
         * ordinal; reordering or inserting one changes which step follows which, while stored
         * items keep their step by name.
         */
        FETCH_EN_SERIAL,
        REGISTER_MS,
        UPLOAD_TO_SMABO,
        FINISHED
    }

    public static class OnboardingList implements Iterable<OnboardingItem> {

        /**
         * Items keep the order they were added in, which decides which one the find methods return
         * when several match.
         */
        private final List<OnboardingItem> items = new ArrayList<>();

        public void add(OnboardingItem item) {
            items.add(item);
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        /**
         * The first item for the device address, or null.
         */
        public OnboardingItem findByDeviceId(String deviceId) {
            for (OnboardingItem item : items) {
                // Items without a device id never match, and a null argument matches none, since
                // equals(null) is false.
                if (item.getDeviceId() != null && item.getDeviceId().equals(deviceId)) {
                    return item;
                }
            }
            return null;
        }

        /**
         * The first item in that state, or null.
         */
        public OnboardingItem findByState(OnboardingState state) {
            for (OnboardingItem item : items) {
                if (item.getState() == state) {
                    return item;
                }
            }
            return null;
        }

        @Override
        public Iterator<OnboardingItem> iterator() {
            return items.iterator();
        }
    }

    /**
     * What one device's onboarding has collected so far: values read from the box, the form, and
     * the cloud's answer. Text values are never null, an unset one is "".
     */
    public static class OnboardingItem {

        private final String deviceId;
        /**
         * A new item starts at the first step.
         */
        private OnboardingState state = OnboardingState.FETCH_EN_SERIAL;
        private String bleName = "";
        private String serialNumber = "";
        private String mlfb = "";
        private String enSerialNumber = "";
        private String enMlfb = "";
        private String enSet = "";
        private String systemConfig = "";
        private String systemSettings = "";
        private String faSet = "";
        private String name = "";
        private String location = "";
        private String description = "";
        private String country = "";
        private String serverUrl = "";
        private String assetId = "";
        /**
         * Not text, so the non-null rule does not cover it; it stays 0 until set or read from
         * storage.
         */
        private int firmwareApiVersion;
        private String adjustedSerialNumber = "";
        private String adjustedMlfb = "";
        private String onboardCommand = "";
        private String engineData = "";

        /**
         * The device address identifies the item and cannot change after creation; it may be null.
         */
        public OnboardingItem(String deviceId) {
            this.deviceId = deviceId;
        }

        /**
         * Maps null to "" so every text field keeps the never-null rule; every text setter and
         * fromJson pass their values through here.
         */
        private static String text(String value) {
            return value == null ? "" : value;
        }

        public String getDeviceId() {
            return deviceId;
        }

        public OnboardingState getState() {
            return state;
        }

        public void setState(OnboardingState state) {
            this.state = state;
        }

        /**
         * Moves one step on; FINISHED stays FINISHED.
         */
        public void nextState() {
            // Example: FETCH_EN_SERIAL, ordinal 0, becomes REGISTER_MS; FINISHED has ordinal 3,
            // equal to the length 4 minus one, so the condition fails and it stays.
            if (state.ordinal() < OnboardingState.values().length - 1) {
                state = OnboardingState.values()[state.ordinal() + 1];
            }
        }

        public String getBleName() {
            return bleName;
        }

        public void setBleName(String bleName) {
            this.bleName = text(bleName);
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(String serialNumber) {
            this.serialNumber = text(serialNumber);
        }

        public String getMlfb() {
            return mlfb;
        }

        public void setMlfb(String mlfb) {
            this.mlfb = text(mlfb);
        }

        public void setEnSerialNumber(String enSerialNumber) {
            this.enSerialNumber = text(enSerialNumber);
        }

        public void setEnMlfb(String enMlfb) {
            this.enMlfb = text(enMlfb);
        }

        public void setEnSet(String enSet) {
            this.enSet = text(enSet);
        }

        public void setSystemConfig(String systemConfig) {
            this.systemConfig = text(systemConfig);
        }

        public void setSystemSettings(String systemSettings) {
            this.systemSettings = text(systemSettings);
        }

        public void setFaSet(String faSet) {
            this.faSet = text(faSet);
        }

        public String getName() {
            return name;
        }

        public String getLocation() {
            return location;
        }

        public void setLocation(String location) {
            this.location = text(location);
        }

        public String getDescription() {
            return description;
        }

        public String getCountry() {
            return country;
        }

        /**
         * Sets the four form values together; a null in any of them becomes "".
         */
        public void setDetails(String name, String location, String description, String country) {
            this.name = text(name);
            this.location = text(location);
            this.description = text(description);
            this.country = text(country);
        }

        public void setServerUrl(String serverUrl) {
            this.serverUrl = text(serverUrl);
        }

        public String getAssetId() {
            return assetId;
        }

        public void setAssetId(String assetId) {
            this.assetId = text(assetId);
        }

        public void setFirmwareApiVersion(int firmwareApiVersion) {
            this.firmwareApiVersion = firmwareApiVersion;
        }

        public String getAdjustedSerialNumber() {
            return adjustedSerialNumber;
        }

        public void setAdjustedSerialNumber(String adjustedSerialNumber) {
            this.adjustedSerialNumber = text(adjustedSerialNumber);
        }

        public String getAdjustedMlfb() {
            return adjustedMlfb;
        }

        public void setAdjustedMlfb(String adjustedMlfb) {
            this.adjustedMlfb = text(adjustedMlfb);
        }

        /**
         * The {"On_Board":{...}} text for the box.
         */
        public String getOnboardCommand() {
            return onboardCommand;
        }

        public void setOnboardCommand(String onboardCommand) {
            this.onboardCommand = text(onboardCommand);
        }

        /**
         * The motor data the box gets after On_Board, "" when there is none.
         */
        public String getEngineData() {
            return engineData;
        }

        public void setEngineData(String engineData) {
            this.engineData = text(engineData);
        }

        /**
         * Writes every field under its own name; the state is stored by name, so the stored form
         * does not depend on the order of the constants.
         */
        JSONObject toJson() {
            JSONObject o = new JSONObject();
            o.put("deviceId", deviceId);
            o.put("state", state.name());
            o.put("bleName", bleName);
            o.put("serialNumber", serialNumber);
            o.put("mlfb", mlfb);
            o.put("enSerialNumber", enSerialNumber);
            o.put("enMlfb", enMlfb);
            o.put("enSet", enSet);
            o.put("systemConfig", systemConfig);
            o.put("systemSettings", systemSettings);
            o.put("faSet", faSet);
            o.put("name", name);
            o.put("location", location);
            o.put("description", description);
            o.put("country", country);
            o.put("serverUrl", serverUrl);
            o.put("assetId", assetId);
            // Stored as a long because the JSON parser reads whole numbers back as Long, which is
            // the type fromJson checks for.
            o.put("firmwareApiVersion", (long) firmwareApiVersion);
            o.put("adjustedSerialNumber", adjustedSerialNumber);
            o.put("adjustedMlfb", adjustedMlfb);
            o.put("onboardCommand", onboardCommand);
            o.put("engineData", engineData);
            return o;
        }

        static OnboardingItem fromJson(JSONObject o) {
            // A missing deviceId gives an item with a null id.
            OnboardingItem item = new OnboardingItem((String) o.get("deviceId"));
            if (o.get("state") != null) {
                // valueOf throws for a name that is no constant, and a non-string value fails the
                // cast; either ends the whole load in loadOnboardingList's catch, while a missing
                // state keeps FETCH_EN_SERIAL.
                item.state = OnboardingState.valueOf((String) o.get("state"));
            }
            // A missing key gives null, stored as ""; a value of another JSON type fails the
            // String cast and ends the load.
            item.bleName = text((String) o.get("bleName"));
            item.serialNumber = text((String) o.get("serialNumber"));
            item.mlfb = text((String) o.get("mlfb"));
            item.enSerialNumber = text((String) o.get("enSerialNumber"));
            item.enMlfb = text((String) o.get("enMlfb"));
            item.enSet = text((String) o.get("enSet"));
            item.systemConfig = text((String) o.get("systemConfig"));
            item.systemSettings = text((String) o.get("systemSettings"));
            item.faSet = text((String) o.get("faSet"));
            item.name = text((String) o.get("name"));
            item.location = text((String) o.get("location"));
            item.description = text((String) o.get("description"));
            item.country = text((String) o.get("country"));
            item.serverUrl = text((String) o.get("serverUrl"));
            item.assetId = text((String) o.get("assetId"));
            // Only a whole number, read as Long, is taken; a missing value or one read as a
            // fraction leaves 0.
            if (o.get("firmwareApiVersion") instanceof Long) {
                item.firmwareApiVersion = ((Long) o.get("firmwareApiVersion")).intValue();
            }
            item.adjustedSerialNumber = text((String) o.get("adjustedSerialNumber"));
            item.adjustedMlfb = text((String) o.get("adjustedMlfb"));
            item.onboardCommand = text((String) o.get("onboardCommand"));
            item.engineData = text((String) o.get("engineData"));
            return item;
        }
    }
}
