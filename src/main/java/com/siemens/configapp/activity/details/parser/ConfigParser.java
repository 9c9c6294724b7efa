package com.siemens.configapp.activity.details.parser;

/**
 * The box's Wi-Fi configuration, the answer to getWfCfg.
 */
public class ConfigParser extends GroupParser {

    public String getSsid() {
        return get("ssid");
    }

    public String getEncryption() {
        return get("encryption");
    }
}
