/*
 * Holds the data for one asset: a set of text fields, an OnboardingConfig source, a progress step
 * from DataSheet and a retry counter. Only the request data, data source and title can be read
 * back. Only the request data and data source can be set. setAssetRequestData rejects null or
 * empty input by throwing, so a stored request value is never empty. toString joins the text
 * fields into a bracketed summary that spans several lines.
 */
package com.siemens.lib_ble_v2;

import app.onboarding.OnboardingConfig;

public class AssetInfo {
    /**
     * Short fixed key strings, one per asset attribute, kept as constants alongside the matching
     * fields below.
     */
    private static final String KEY_NAME = "name";
    private static final String KEY_LOCATION = "loc";
    private static final String KEY_DESC = "desc";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_DEV_NAME = "devname";
    private static final String KEY_MSPH_URL = "msphurl";
    private static final String KEY_LONGITUDE = "long";
    private static final String KEY_LATITUDE = "lat";
    private static final String KEY_SMABO_SERIAL = "smaboserial";
    private static final String KEY_OPMODE = "opmode";
    private static final String KEY_ASSET_DATA = "assetdata";
    private static final String KEY_RES_PROPS = "resprops";
    private static final String KEY_MAC = "mac";
    private static final String KEY_MLFB = "enmlfb";
    private static final String KEY_ENSERIAL = "enserial";
    private static final String KEY_STATE = "state";
    private static final String KEY_SMABO_DATA = "smabodata";

    private OnboardingConfig dataSource;

    private String title;
    private String name;
    private String location;
    private String description;
    private String country;
    private String device;
    private String msphUrl;
    private String longitude;
    private String latitude;
    private String smaboSerial;
    private String opMode;
    private String assetRequestData;
    private String resultProps;
    /**
     * Starts at FETCH_EN_SERIAL, the first constant of DataSheet.
     */
    private DataSheet state = DataSheet.FETCH_EN_SERIAL;
    /**
     * Starts at -1, below any count of zero or more.
     */
    private int retriesCount = -1;

    public AssetInfo() {
    }

    public String getAssetRequestData() {
        return assetRequestData;
    }

    public OnboardingConfig getDataSource() {
        return dataSource;
    }

    public String getTitle() {
        return title;
    }

    public void setAssetRequestData(String assetRequestData) throws Exception {
        // Only null and length zero are rejected, so a string of spaces is accepted. On rejection
        // the previous value stays in place.
        if (assetRequestData == null || assetRequestData.isEmpty()) {
            throw new Exception("Empty Asset Data");
        }
        this.assetRequestData = assetRequestData;
    }

    public void setDataSource(OnboardingConfig dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String toString() {
        // Leaves out title, dataSource, state and retriesCount. Fields that are null print as the
        // text null.
        return "[name: " + name + ", loc: " + location + ", desc: " + description + ", \n"
                + "country: " + country + ", device: " + device + ", \n"
                + "msph_url: " + msphUrl + ", \n"
                + "long: " + longitude + ", lat: " + latitude + ", \n"
                + "smabo_serial: " + smaboSerial + ", \n"
                + "op_mode: " + opMode + ", \n"
                + "asset_request_data: " + assetRequestData + ", \n"
                + "result_props: " + resultProps + "]";
    }
}
